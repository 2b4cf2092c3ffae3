// Stand-in for the uni-app runtime (the host program that loads this module): only what the module uses.
package io.dcloud.feature.uniapp.bridge;

/** A JS function handed to a module method; the runtime passes what it is invoked with back to JS. */
public interface UniJSCallback {
    void invoke(Object data);
}

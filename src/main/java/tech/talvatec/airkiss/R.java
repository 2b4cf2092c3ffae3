package tech.talvatec.airkiss;

public final class R {

    private R() {
    }
}

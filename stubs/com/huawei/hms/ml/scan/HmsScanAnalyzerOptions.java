// Stand-in for Huawei Scan Kit (not served by any registry here): only the members the scan plugin uses.
package com.huawei.hms.ml.scan;

/** Which code types the scan screen reads, and how its title looks. */
public class HmsScanAnalyzerOptions {
    public final int scanTypes;
    public final int viewType;

    private HmsScanAnalyzerOptions(int scanTypes, int viewType) {
        this.scanTypes = scanTypes;
        this.viewType = viewType;
    }

    public static class Creator {
        private int scanTypes = HmsScan.ALL_SCAN_TYPE;
        private int viewType;

        public Creator setHmsScanTypes(int scanTypes) {
            this.scanTypes = scanTypes;
            return this;
        }

        public Creator setViewType(int viewType) {
            this.viewType = viewType;
            return this;
        }

        public HmsScanAnalyzerOptions create() {
            return new HmsScanAnalyzerOptions(scanTypes, viewType);
        }
    }
}

/*
 * Records and reads a version string per known file and SDK version. `SoftwareUpdaterFile` lists
 * the file names that take part in this tracking.
 */
package com.telteno.psp.service.su;

public interface FileVersionStore {

    /**
     * Set file version
     */
    void setFileVersion(SoftwareUpdaterFile file, SoftwareUpdaterVersion sdkVersion, String version);

    /**
     * Get file version
     */
    String getFileVersion(SoftwareUpdaterFile file, SoftwareUpdaterVersion sdkVersion);

    public enum SoftwareUpdaterFile {
        PARTNER_MANIFEST("partner.manifest.xml");

        private final String fileName;

        private SoftwareUpdaterFile(String fileName) {
            this.fileName = fileName;
        }

        public String getFileName() {
            return fileName;
        }

        /**
         * Matching ignores case, so `Partner.Manifest.XML` resolves to `PARTNER_MANIFEST`. Any
         * name not listed returns `null` instead of throwing, and callers must handle that.
         */
        public static SoftwareUpdaterFile byFileName(String fileName) {
            for (SoftwareUpdaterFile file : values()) {
                if (file.fileName.equalsIgnoreCase(fileName)) {
                    return file;
                }
            }
            // Ignore this file
            return null;
        }
    }
}

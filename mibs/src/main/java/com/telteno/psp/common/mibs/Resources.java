/*
 * Each constant fixes a list of base package names, which callers read either as an array or as a
 * stream.
 */
package com.telteno.psp.common.mibs;

import java.util.Arrays;
import java.util.stream.Stream;

public enum Resources {
    MIBS_PM("com.telteno.mib.common", "com.telteno.mib.pm"),
    MIBS_PSB("com.telteno.mib.common", "com.telteno.mib.psb"),
    /**
     * Holds every package that MIBS_PM and MIBS_PSB list, with the common package only once.
     */
    MIBS_ALL("com.telteno.mib.common", "com.telteno.mib.pm", "com.telteno.mib.psb"),
    STRING_TABLES("com.telteno.mib.stringtables.localized", "com.telteno.mib.stringtables.nonlocalized"),
    COSMOS_SCHEMA("com.telteno.cosmos");
    
    private final String[] basePackages;
    
    private Resources(String...basePackages) {
        this.basePackages = basePackages;
    }
    
    /**
     * Returns the stored array itself, not a copy, so every caller shares it.
     */
    public String[] getBasePackages() {
        return basePackages;
    }
    
    public Stream<String> getPackageStream() {
        return Arrays.stream(basePackages);
    }
}

/*
 * Checks the base packages that two Resources sets report: MIBS_ALL's package stream and
 * COSMOS_SCHEMA's array.
 */
package com.telteno.psp.common.mibs;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ResourcesTest {

    @Test
    void namesBasePackagesOfEachSet() {
        // Comparing against a List also checks the order in which the stream yields the packages.
        assertEquals(List.of("com.telteno.mib.common", "com.telteno.mib.pm", "com.telteno.mib.psb"),
                Resources.MIBS_ALL.getPackageStream().collect(Collectors.toList()));
        assertArrayEquals(new String[]{"com.telteno.cosmos"}, Resources.COSMOS_SCHEMA.getBasePackages());
    }
}

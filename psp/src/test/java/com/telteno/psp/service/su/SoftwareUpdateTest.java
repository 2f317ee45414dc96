/*
 * Checks SoftwareUpdate and its helpers on three updates made with SoftwareUpdateBuilder: a
 * security update whose digest is computed, a non-security update with an explicit digest, and a
 * service pack. The tests cover the install parameter string, including how a length limit splits
 * it into entries. They also cover SQL filter building, equality by digest, software naming by
 * category and building a CVE link.
 */
package com.telteno.psp.service.su;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SoftwareUpdateTest {
    // The digest that stubs/catalog.sql holds for this update.
    static final String WINDOWS_DIGEST = "PBSUWTZA0ZA9+PHGNG0TDA==";

    /**
     * No digest is given here, so the build computes it and digestIdentifiesUpdate expects it to
     * equal WINDOWS_DIGEST; the java update instead keeps its explicit digest verbatim.
     */
    final SoftwareUpdate windows = SoftwareUpdateBuilder.securityUpdate("MS24-001", "Windows 11", "", "KB5034123")
            .withSeverity(Severity.CRITICAL).withCveId("CVE-2024-0001").issuedBy("Microsoft").build(1);
    final SoftwareUpdate java = SoftwareUpdateBuilder.nonSecurityUpdate("JRE-8u401", "Java Runtime Environment 8", "", "jre-8u401")
            .withDigest("EXPLICIT").build(2);
    final SoftwareUpdate officeServicePack = SoftwareUpdateBuilder.servicePack("Office 2021", "SP1").build(3);
    final String officeDigest = SoftwareUpdate.computeDigest("", "Office 2021", "SP1", "");

    @Test
    void describesUpdatesForInstallationAndFiltering() {
        // The expected form is "ID=" followed by each digest in list order, joined by "&", and
        // then ";ALLOW_UNSIGNED".
        assertEquals("ID=" + WINDOWS_DIGEST + "&EXPLICIT&" + officeDigest + ";ALLOW_UNSIGNED",
                SoftwareUpdateUtils.createInstallUpdateParameters(List.of(windows, java, officeServicePack)));
        assertEquals("SP1", officeServicePack.getUpdateName());
        assertEquals(Category.SERVICE_PACK, officeServicePack.getCategory());

        SqlFilter filter = SoftwareUpdateFilterBuilder.createFilter(Category.NON_SECURITY_UPDATE, Severity.CRITICAL);
        assertEquals("software_updates.category = :category AND software_updates.severity = :severity", filter.getClause());
        // NON_SECURITY_UPDATE and CRITICAL both become the parameter value 1, bound by name to the
        // placeholders in the clause.
        assertEquals(Map.of("category", 1, "severity", 1), filter.getParameters());
    }

    @Test
    void installParametersStartNewEntryOncePastLimit() {
        List<SoftwareUpdate> updates = List.of(windows, java, officeServicePack);
        // "ID=" and a 24-character digest make 27 characters: at the limit the entry goes on.
        assertEquals(Map.of(Set.of(windows, java), "ID=" + WINDOWS_DIGEST + "&EXPLICIT;ALLOW_UNSIGNED",
                        Set.of(officeServicePack), "ID=" + officeDigest + ";ALLOW_UNSIGNED"),
                SoftwareUpdateUtils.createInstallUpdateParameters(updates, 27));
        // With a limit of 26, "ID=" and the Windows digest already make 27 characters, so java
        // opens a new entry; "ID=EXPLICIT" is 11 characters, so the Office digest still joins it.
        assertEquals(Map.of(Set.of(windows), "ID=" + WINDOWS_DIGEST + ";ALLOW_UNSIGNED",
                        Set.of(java, officeServicePack), "ID=EXPLICIT&" + officeDigest + ";ALLOW_UNSIGNED"),
                SoftwareUpdateUtils.createInstallUpdateParameters(updates, 26));
        // An empty list yields an empty string, not "ID=;ALLOW_UNSIGNED".
        assertEquals("", SoftwareUpdateUtils.createInstallUpdateParameters(List.of()));
    }

    @Test
    void digestIdentifiesUpdate() {
        assertEquals(WINDOWS_DIGEST, windows.getDigest());
        assertEquals("EXPLICIT", java.getDigest());
        SoftwareUpdate sameDigest = SoftwareUpdateBuilder.securityTool("Other", "Other", "", "Other").withDigest(WINDOWS_DIGEST).build(9);
        // Equality goes by digest alone: this update differs in every other field yet equals
        // windows, and propertiesDiffer is the check that reports those differences.
        assertEquals(windows, sameDigest);
        assertTrue(windows.propertiesDiffer(sameDigest));
        // Only the KB number differs from windows, and that is enough for the two updates not to
        // be equal.
        assertNotEquals(windows, new SoftwareUpdate(1, "MS24-001", "Windows 11", "", "KB5034124"));
    }

    @Test
    void softwareNameHidesServicePackOfServicePacks() {
        // The update name is appended to the product except for service packs; a blank product,
        // such as a single space, leaves only the update name.
        assertEquals("Office SP2", SoftwareUpdate.getSoftware("Office", "SP2", Category.NON_SECURITY_UPDATE));
        assertEquals("Office", SoftwareUpdate.getSoftware("Office", "SP2", Category.SERVICE_PACK));
        assertEquals("SP2", SoftwareUpdate.getSoftware(" ", "SP2", Category.SECURITY_UPDATE));
        assertEquals("Windows 11", windows.getSoftware());
    }

    @Test
    void cveUriPointsToOneCveOrListsSeveral() {
        assertEquals(URI.create("http://cve.mitre.org/cgi-bin/cvename.cgi?name=CVE-2024-0001"), windows.getCveUri());
        // A comma-separated CVE id is split and trimmed into a list; several ids give a viewCveIds
        // URI joined by commas, one id gives the MITRE link, and none gives null.
        SoftwareUpdate several = SoftwareUpdateBuilder.securityUpdate("B", "P", "", "X").withCveId("CVE-1, CVE-2").build();
        assertEquals(List.of("CVE-1", "CVE-2"), several.getCveIds());
        assertEquals(URI.create("viewCveIds:CVE-1,CVE-2"), several.getCveUri());
        assertNull(java.getCveUri());
    }
}

/*
 * Describes a parsed partner manifest and offers static helpers that read per-file data from its
 * XML with XPath. Each helper finds a file element by its name attribute under partnerManifest and
 * files, matching element names by local name only, so namespaced and plain documents both match.
 * Implementations call these helpers while building themselves from a parsed document.
 */
package com.telteno.psp.service.su.manifest;

import com.telteno.common.util.xml.XPathUtils;
import com.telteno.psp.service.su.SoftwareUpdaterVersion;
import com.telteno.psp.service.su.downloading.FileEntry;

import java.time.Duration;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

public interface BaseManifest {
    FileEntry getOemCatalog();

    Long getUpdatesReleaseDate();

    List<FileEntry> getManifestEntries();

    SoftwareUpdaterVersion getManifestVersion();

    /**
     * Pairs the file's download URI with its SHA-1 digest value, read by two separate queries on
     * the same file element.
     */
    static FileEntry extractVerifiableUrl(Document doc, String filename) throws XPathExpressionException {
        return new FileEntry(
                extractFileDownloadUrl(doc, filename),
                extractFileDigest(doc, filename),
                null
        );
    }

    static String extractFileDownloadUrl(Document doc, String filename) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();

        String expr = xpathForFileAttribute(filename, "downloadUri");

        // STRING evaluation yields an empty string, not null, when the file or attribute is
        // absent, and the first match in document order when several files share the name.
        return (String) xpath.evaluate(expr, doc, XPathConstants.STRING);
    }

    static String extractFileDigest(Document doc, String filename) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();

        // Only a digest child whose algorithm is the XML-DSig SHA-1 URI counts; digests with other
        // algorithms are ignored.
        String expression = String.format(
                "/*[local-name() = 'partnerManifest']/*[local-name() = 'files']/*[local-name() = 'file']" +
                        "[@name=\"%s\"]/*[local-name() = 'digest'][@algorithm='http://www.w3.org/2000/09/xmldsig#sha1']/@value",
                filename);

        return (String) xpath.evaluate(expression, doc, XPathConstants.STRING);
    }


    static String xpathForFileAttribute(String filename, String attribute) {
        return String.format("/*[local-name() = 'partnerManifest']/*[local-name() = 'files']/*[local-name() = 'file']" +
                                "[@name=\"%s\"]/@%s", filename, attribute);
    }

    static Long extractFileDate(Document doc, String filename) {
        String expr = xpathForFileAttribute(filename, "date");
        String dateAsString = XPathUtils.evalString(doc, expr);
        try {
            // Single-letter month and day accept unpadded values; for example "1970-1-2" is epoch
            // day 1, which becomes 86,400,000 milliseconds.
            long epochDays = DateTimeFormatter.ofPattern("yyyy-M-d")
                    .withZone(ZoneOffset.UTC)
                    .parse(dateAsString).getLong(ChronoField.EPOCH_DAY);
            return Duration.ofDays(epochDays).toMillis();
        } catch (DateTimeParseException e) {
            // Text that doesn't fit the pattern gives null instead of an exception.
            return null;
        }
    }

}

/*
 * Reads a partner manifest reported as IVANTI_9_3 from an already validated document once, in the
 * constructor, and serves the results through the getters. It keeps the OEM catalog's URL and
 * digest, the patch data release date and the download URL of every listed file.
 */
package com.telteno.psp.service.su.manifest;

import com.telteno.psp.service.su.SoftwareUpdaterVersion;
import com.telteno.psp.service.su.downloading.FileEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ManifestV93 implements BaseManifest {
    private final FileEntry oemCatalog;
    private final Long dbReleaseDate;
    private final List<String> manifestUrls;

    public ManifestV93(Document doc) throws XPathExpressionException {
        this.oemCatalog = BaseManifest.extractVerifiableUrl(doc, "OemCatalogWpd.zip");
        // A missing or unparseable date on WindowsPatchData.zip leaves dbReleaseDate null.
        this.dbReleaseDate = BaseManifest.extractFileDate(doc, "WindowsPatchData.zip");
        this.manifestUrls = extractFileEntries(doc);
    }

    private static List<String> extractFileEntries(Document doc) throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        String expression = "/*[local-name() = 'partnerManifest']/*[local-name() = 'files']/*[local-name() = 'file']/@name";

        // Name attributes come back in document order, and each name is then queried again for its
        // download URI.
        NodeList nodeList = (NodeList) xpath.evaluate(expression, doc, XPathConstants.NODESET);

        List<String> fileEntryUrls = new ArrayList<>();
        for (int i = 0; i < nodeList.getLength(); i++) {
            // Files sharing a name each add an entry, but each such entry holds the URI of the
            // first file with that name.
            String fileName = nodeList.item(i).getNodeValue();
            fileEntryUrls.add(BaseManifest.extractFileDownloadUrl(doc, fileName));
        }

        return fileEntryUrls;
    }

    @Override
    public FileEntry getOemCatalog() {
        return oemCatalog;
    }

    @Nullable
    @Override
    public Long getUpdatesReleaseDate() {
        return dbReleaseDate;
    }

    @Override
    public List<FileEntry> getManifestEntries() {
        return Collections.emptyList();
    }

    @Override
    public SoftwareUpdaterVersion getManifestVersion() {
        return SoftwareUpdaterVersion.IVANTI_9_3;
    }

    public List<String> getManifestUrls() {
        return manifestUrls;
    }

}

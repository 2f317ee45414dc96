/*
 * Immutable description of a file to download: its URL, an optional expected digest and an
 * optional version, with value equality over all three fields.
 */
package com.telteno.psp.service.su.downloading;

import com.telteno.common.lang.ObjectUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class FileEntry {

    /**
     * Copies url and digest into a new entry carrying the given version; the passed entry stays
     * unchanged because its fields are final.
     */
    public static FileEntry setVersion(FileEntry entry, String version) {
        return new FileEntry(entry.url, entry.digest, version);
    }

    public final String url;
    public final String digest;
    public final String version;

    public FileEntry(String url) {
        this(url, null);
    }

    public FileEntry(String url, String digest) {
        this(url, digest, null);
    }

    public FileEntry(String url, String digest, String version) {
        this.url = url;
        this.digest = digest;
        this.version = version;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        FileEntry fileEntry = (FileEntry) o;

        // Digest and version may be null and then match only null, while url is dereferenced
        // unchecked, so an entry with a null url throws NullPointerException here and in hashCode.
        if (digest != null ? !digest.equals(fileEntry.digest) : fileEntry.digest != null) return false;
        if (!url.equals(fileEntry.url)) return false;
        if (version != null ? !version.equals(fileEntry.version) : fileEntry.version != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = url.hashCode();
        result = 31 * result + (digest != null ? digest.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        return result;
    }

    /**
     * False whenever this entry has no digest, even if value is null, so content for such an entry
     * never passes ValidatingFileDownloader.
     */
    public boolean isDigestEqual(String value) {
        return digest != null && digest.equals(value);
    }

    public String basename() throws MalformedURLException {

        return new File(new URL(url).getPath()).getName();
    }

    @Override
    public String toString() {
        return ObjectUtils.reflectionToString(this);
    }
}

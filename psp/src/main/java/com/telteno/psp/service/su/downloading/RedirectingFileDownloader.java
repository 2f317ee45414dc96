/*
 * Rewrites a file entry's URL before handing it to a wrapped downloader, using two lookup tables
 * filled by redirectUrl and redirectFile. Digest and version are carried over unchanged, so any
 * digest check further down still applies to the redirected content.
 */
package com.telteno.psp.service.su.downloading;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RedirectingFileDownloader implements FileDownloader {

    private final FileDownloader delegate;
    private final Map<String, String> redirectUrls = new HashMap<>();
    private final Map<String, String> redirectFiles = new HashMap<>();

    public RedirectingFileDownloader(FileDownloader delegate) {
        this.delegate = delegate;
    }

    @Override
    public <R> R transform(FileEntry fe, ContentTransformer<R> transformer) throws IOException {
        return delegate.transform(redirectedFileEntry(fe), transformer);
    }

    /**
     * An exact URL mapping takes precedence over a file-name mapping; with neither, the same entry
     * instance is passed on.
     */
    private FileEntry redirectedFileEntry(FileEntry fe) {
        if(redirectUrls.containsKey(fe.url)) {
            return new FileEntry(redirectUrls.get(fe.url), fe.digest, fe.version);
        }

        final String file = extractFileName(fe.url);
        if(redirectFiles.containsKey(file)) {
            return new FileEntry(redirectFiles.get(file), fe.digest, fe.version);
        }

        return fe;
    }

    private String extractFileName(final String url) {

        final int index = url.lastIndexOf('/');

        if(index != -1) {
            return url.substring(index + 1);
        }

        return url;
    }

    public void redirectUrl(String origUrl, String redirectUrl) {
        redirectUrls.put(origUrl, redirectUrl);
    }

    public void redirectFile(String fileName, String redirectUrl) {
        redirectFiles.put(fileName, redirectUrl);
    }
}

package com.telteno.psp.service.su;

import com.telteno.common.io.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds local copies of downloaded files under a root folder.
 */
public class LocalFileCache {

    private final File localRoot;


    public LocalFileCache(File localRoot) {
        this.localRoot = localRoot;
    }

    /**
     * Updates new copy of file
     */
    public void updateFile(byte[] bytes, String name) throws IOException {
        updateFile(new ByteArrayInputStream(bytes), name);
    }

    /**
     * Updates new copy of file
     */
    public void updateFile(InputStream stream, String name) throws IOException {
        // Creates the root on first write so callers need not prepare it.
        IOUtils.mkdirs(localRoot);

        // The existing file is truncated and overwritten; a failed copy leaves a partial file
        // behind.
        try (FileOutputStream outputStream = new FileOutputStream(cachedFile(name))) {
            IOUtils.copyStream(stream, outputStream, 8 * 1024);

        }
    }

    /**
     * Access method for local file
     */
    public File cachedFile(String name) {
        return new File(localRoot, name);
    }

    /**
     * Loads file
     */
    public void loadFile(String name, OutputStream out) throws IOException {
        try (InputStream in = getFileStream(name)) {
            IOUtils.copyStream(in, out, 8 * 1024);
        }
    }

    /**
     * get input stream of cached file
     */
    public InputStream getFileStream(String name) throws IOException {
        // Throws FileNotFoundException when the file is not cached; check exists first if that is
        // expected.
        return new FileInputStream(cachedFile(name));
    }

    public boolean exists(String name) {
        return new File(localRoot, name).exists();
    }

}

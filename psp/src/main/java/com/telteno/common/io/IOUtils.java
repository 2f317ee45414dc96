package com.telteno.common.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.FileUtils;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Creates the folder and its missing parents; throws when it can't.
     */
    public static void mkdirs(File folder) throws IOException {
        // An existing folder is fine; a plain file at that path makes it throw.
        FileUtils.forceMkdir(folder);
    }

    /**
     * Copies the whole stream; neither stream is closed.
     */
    public static void copyStream(InputStream in, OutputStream out, int bufferSize) throws IOException {
        org.apache.commons.io.IOUtils.copy(in, out, bufferSize);
    }

    /**
     * A new empty file in the system temp folder, deleted at the latest when the JVM exits.
     */
    public static File createDeletableTempFile(String prefix) throws IOException {
        // A null suffix gives the file name the ending ".tmp".
        File file = File.createTempFile(prefix, null);
        // Only a normal JVM exit deletes it; a killed JVM leaves it behind.
        file.deleteOnExit();
        return file;
    }

    /**
     * Deletes the folder with all it holds.
     */
    public static void deleteDir(File folder) throws IOException {
        // A folder that does not exist is ignored.
        FileUtils.deleteDirectory(folder);
    }
}

/*
 * Small file helpers that copy a stream or a string into a file, compute a file's MD5 as hex, and
 * create directories. Both writers first run prepareDestination. It either refuses or deletes an
 * existing target according to overwrite, and then makes sure the parent directory exists. The
 * output is opened only after that folder is in place.
 */
package ru.vl.chat.map.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jetbrains.annotations.NotNull;

public final class FsUtil {

    /**
     * Copies in 1 KB chunks until read returns -1. Only the output file is closed here; the source
     * stream stays the caller's to close.
     */
    public static void writeInputStreamToFile(@NotNull InputStream source, @NotNull File destination,
                                              boolean overwrite) throws IOException {
        prepareDestination(destination, overwrite);

        final OutputStream output = new FileOutputStream(destination);
        try {
            int read;
            byte[] buffer = new byte[1024];

            while ((read = source.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            output.close();
        }
    }

    public static void writeStringToFile(@NotNull String string, @NotNull File destination, boolean overwrite)
            throws IOException {
        prepareDestination(destination, overwrite);

        // FileWriter encodes the string with the platform default charset.
        Writer writer = new BufferedWriter(new FileWriter(destination));
        try {
            writer.write(string);
        } finally {
            writer.close();
        }
    }

    private static void prepareDestination(@NotNull File destination, boolean overwrite) throws IOException {
        if (destination.exists()) {
            if (overwrite) {
                IoUtil.deleteSurely(destination);
            } else {
                throw new IOException("Destination file already exists");
            }
        }
        // The absolute form is needed because a bare name such as "a.txt" has a null parent, while
        // its absolute path's parent is the working directory.
        createDir(destination.getAbsoluteFile().getParentFile());
    }

    /**
     * Return MD5 checksum of file
     *
     * @param filename input file
     * @return md5 checksum
     */
    @NotNull
    public static String md5(@NotNull String filename) {
        String output;

        try {
            MessageDigest md = MessageDigest.getInstance("md5");

            md.reset();
            InputStream fis = new FileInputStream(filename);
            try {
                byte[] buffer = new byte[1024];
                int numRead;
                do {
                    numRead = fis.read(buffer);
                    if (numRead > 0) {
                        md.update(buffer, 0, numRead);
                    }
                } while (numRead != -1);
            } finally {
                fis.close();
            }
            // BigInteger drops leading zero digits, so a digest whose first byte is 0x00 prints as
            // 30 hex characters, and the loop pads it back to 32.
            output = new BigInteger(1, md.digest()).toString(16);
            while (output.length() < 32) {
                output = "0" + output;
            }

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            // A missing or unreadable file surfaces as an unchecked RuntimeException, not an
            // IOException.
            throw new RuntimeException(e);
        }

        return output;
    }

    public static void createDir(@NotNull File directory) throws IOException {
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Making dirs failed: " + directory.getAbsolutePath());
        }
    }
}

/*
 * Fetches a URL's content as a string, declared non-null, or throws IOException.
 */
package ru.vl.chat.map.download;

import java.io.IOException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public interface StringDownloader {

    @NotNull
    String download(@NotNull URL url) throws IOException;

}

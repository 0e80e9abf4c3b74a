/*
 * Fetches a URL's content into a named file and returns that file.
 */
package ru.vl.chat.map.download;

import java.io.File;
import java.io.IOException;
import java.net.URL;

public interface FileDownloader {

    File download(URL url, String destinationFileName) throws IOException;

}

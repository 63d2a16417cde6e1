/*
 * Copies a text file line by line, first creating any missing parent directories of the target.
 */
package com.torretix.products.gateway.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

public class FileUtil {

    /**
     * Copies the text file src to dest, line by line; append adds to dest instead of replacing it.
     */
    public static void copyTextFile(String src, String dest, boolean append) throws IOException {
        File destFile = new File(dest);
        if (destFile.getParentFile() != null) {
            destFile.getParentFile().mkdirs();
        }
        // The nested try blocks close the writer and then the reader, even when opening the writer
        // fails.
        BufferedReader reader = new BufferedReader(new FileReader(src));
        try {
            PrintWriter writer = new PrintWriter(new FileWriter(destFile, append));
            try {
                String line = reader.readLine();
                while (line != null) {
                    // println writes the platform line separator, so every line of the copy ends
                    // with it, the last one included.
                    writer.println(line);
                    line = reader.readLine();
                }
            }
            finally {
                writer.close();
            }
        }
        finally {
            reader.close();
        }
    }
}

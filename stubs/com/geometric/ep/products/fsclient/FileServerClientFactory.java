/*
 * STUB: stands in for the file-server client library, which is not served by any public
 * registry. The "file server" is a local folder, named by the setting root in the client's
 * configuration file (relative paths are taken from that file's folder).
 */
package com.geometric.ep.products.fsclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class FileServerClientFactory {
    private static FileServerClientFactory instance = null;
    private File root;

    private FileServerClientFactory() {
    }

    public static synchronized FileServerClientFactory getInstance() {
        if (instance == null) {
            instance = new FileServerClientFactory();
        }
        return instance;
    }

    public synchronized void initialize(String configPath) throws IOException {
        File configFile = new File(configPath);
        Properties config = new Properties();
        InputStream in = new FileInputStream(configFile);
        try {
            config.load(in);
        }
        finally {
            in.close();
        }
        File rootDir = new File(config.getProperty("root", "."));
        if (!rootDir.isAbsolute()) {
            rootDir = new File(configFile.getAbsoluteFile().getParentFile(), rootDir.getPath());
        }
        root = rootDir;
    }

    public synchronized FileServerClient getFileServerClient() {
        if (root == null) {
            throw new IllegalStateException("FileServerClientFactory is not initialized");
        }
        return new FileServerClient(root);
    }
}

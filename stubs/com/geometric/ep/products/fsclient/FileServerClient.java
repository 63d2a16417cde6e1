/*
 * STUB: stands in for the file-server client library (see FileServerClientFactory); it works
 * on the local folder that stands for the file server's root.
 */
package com.geometric.ep.products.fsclient;

import com.geometric.ep.products.fsclient.exception.FileServerConnectionException;
import com.geometric.ep.products.fsclient.exception.FileTransferException;

import java.io.File;

public class FileServerClient {
    private File root;
    private boolean connected = false;

    FileServerClient(File root) {
        this.root = root;
    }

    public void connect() throws FileServerConnectionException {
        if (!root.isDirectory()) {
            throw new FileServerConnectionException("File server root " + root + " is not a folder");
        }
        connected = true;
    }

    /**
     * Deletes the folder dir, relative to the file server's root, with all it holds.
     */
    public void deleteDir(String dir) throws FileTransferException {
        if (!connected) {
            throw new FileTransferException("Not connected to the file server");
        }
        File target = new File(root, dir);
        if (!target.isDirectory() || !delete(target)) {
            throw new FileTransferException("Folder " + dir + " could not be deleted on the file server");
        }
    }

    private boolean delete(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                delete(files[i]);
            }
        }
        return file.delete();
    }

    public void disconnect() throws FileServerConnectionException {
        if (!connected) {
            throw new FileServerConnectionException("Not connected to the file server");
        }
        connected = false;
    }
}

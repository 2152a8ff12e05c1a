/*
 * Stand-in for Firebase Storage's StorageReference: a file name in the bucket that the stand-in
 * service serves (GET <serviceUrl>/storage/<name>).
 */
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "");
        return new StorageReference(path.isEmpty() ? child : path + "/" + child);
    }

    /** Starts downloading the file into destinationFile on a background thread. */
    public FileDownloadTask getFile(File destinationFile) {
        // Downloads only; the real reference's uploads, metadata and deletion are absent.
        return new FileDownloadTask(path, destinationFile);
    }
}

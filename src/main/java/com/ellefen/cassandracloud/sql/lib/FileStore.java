/*
 * Maps names to files under one directory and checks, deletes or opens them as byte streams; each
 * method resolves its name through file() first.
 */
package com.ellefen.cassandracloud.sql.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** The files of a database; relative names are taken from its directory. */
public class FileStore {

    private final File directory;

    public FileStore(String directory) {
        this.directory = new File(directory);
    }

    private File file(String name) {
        File f = new File(name);
        // An absolute name is used as it stands; a relative one such as "a.log" becomes that name
        // inside the directory.
        return f.isAbsolute() ? f : new File(directory, name);
    }

    public boolean exists(String name) {
        return file(name).exists();
    }

    public boolean delete(String name) {
        return file(name).delete();
    }

    public InputStream openInput(String name) throws IOException {
        return new FileInputStream(file(name));
    }

    public OutputStream openOutput(String name) throws IOException {
        return new FileOutputStream(file(name));
    }
}

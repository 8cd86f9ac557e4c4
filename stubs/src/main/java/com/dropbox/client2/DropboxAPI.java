// Stand-in for the Dropbox Core SDK v1 class com.dropbox.client2.DropboxAPI (the real SDK and the
// v1 service are not available; only the members this app uses).
package com.dropbox.client2;

import android.app.ActivityThread;
import android.app.Application;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The account's files are a local folder: the Java system property "dropbox.root", else
 * "dropbox" in the app's files dir (java.io.tmpdir when no app is running). Dropbox path "/a/b"
 * is the file a/b under that folder. metadata lists it and getFile copies a file out, for real.
 * Both need a linked session (DropboxUnlinkedException otherwise); a missing path gives
 * DropboxServerException 404.
 */
public class DropboxAPI<SESS_T extends Session> {

    /** One file or folder. modified is RFC 1123 ("Sat, 21 Aug 2010 22:31:20 +0000"). */
    public static class Entry {
        public long bytes;
        public String modified;
        public String path;
        public boolean isDir;
        public boolean isDeleted;
        /** The folder's children when listed, else null. */
        public List<Entry> contents;

        /** The last name in path ("" for the root). */
        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }

        /** The path up to and including its last slash: "/a/b" gives "/a/", "/a" gives "/", the root "". */
        public String parentPath() {
            if (path.equals("/"))
                return "";
            return path.substring(0, path.lastIndexOf('/') + 1);
        }
    }

    private final SESS_T session;

    public DropboxAPI(SESS_T session) {
        this.session = session;
    }

    public SESS_T getSession() {
        return session;
    }

    /** The local folder that stands for the account's root. */
    private static File getRoot() {
        String root = System.getProperty("dropbox.root");
        if (root != null && root.length() > 0)
            return new File(root);
        Application app = ActivityThread.currentApplication();
        File base = app != null ? app.getFilesDir() : new File(System.getProperty("java.io.tmpdir"));
        return new File(base, "dropbox");
    }

    /** Describes path; a folder's children too when list is true. hash and rev are not used. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
        File file = localFile(path);
        Entry entry = entryOf(normalize(path), file);
        if (list && entry.isDir) {
            entry.contents = new ArrayList<Entry>();
            String[] names = file.list();
            if (names != null) {
                Arrays.sort(names);
                for (String name : names) {
                    String childPath = entry.path.equals("/") ? "/" + name : entry.path + "/" + name;
                    entry.contents.add(entryOf(childPath, new File(file, name)));
                }
            }
        }
        return entry;
    }

    /** Copies the file at path into os, telling listener (may be null) after each block. rev is not used. */
    public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
        File file = localFile(path);
        if (file.isDirectory())
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path is a folder: " + path);
        long total = file.length();
        long done = 0;
        byte[] buffer = new byte[8192];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            while (true) {
                int n;
                try {
                    n = in.read(buffer);
                } catch (IOException e) {
                    throw new DropboxIOException(e);
                }
                if (n < 0)
                    break;
                try {
                    os.write(buffer, 0, n);
                } catch (IOException e) {
                    throw new DropboxPartialFileException(done);
                }
                done += n;
                if (listener != null)
                    listener.onProgress(done, total);
            }
            try {
                os.flush();
            } catch (IOException e) {
                throw new DropboxPartialFileException(done);
            }
        } catch (IOException e) {
            throw new DropboxIOException(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private File localFile(String path) throws DropboxException {
        if (!session.isLinked())
            throw new DropboxUnlinkedException();
        File root = getRoot();
        root.mkdirs();
        String p = normalize(path);
        File file = p.equals("/") ? root : new File(root, p.substring(1));
        if (!file.exists())
            throw new DropboxServerException(DropboxServerException._404_NOT_FOUND, "Path not found: " + path);
        return file;
    }

    /** "/" for the root, else a leading slash and no trailing one. */
    private static String normalize(String path) {
        String p = path == null ? "" : path;
        if (!p.startsWith("/"))
            p = "/" + p;
        while (p.length() > 1 && p.endsWith("/"))
            p = p.substring(0, p.length() - 1);
        return p;
    }

    private static Entry entryOf(String path, File file) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        Entry entry = new Entry();
        entry.path = path;
        entry.isDir = file.isDirectory();
        entry.isDeleted = false;
        entry.bytes = entry.isDir ? 0 : file.length();
        entry.modified = format.format(new Date(file.lastModified()));
        return entry;
    }
}

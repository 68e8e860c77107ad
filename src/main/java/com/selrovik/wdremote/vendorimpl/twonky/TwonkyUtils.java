/*
 * Unpacks a zip archive from the app's assets into the app's data directory. installLicense reads
 * the entries in order and passes each to writeFile, which creates its parent directories through
 * createDir; entries whose names end in '/' only create directories.
 */
package com.selrovik.wdremote.vendorimpl.twonky;

import android.content.Context;

import com.selrovik.wdremote.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class TwonkyUtils {

    private static final String tag = TwonkyUtils.class.getName();

    /**
     * An IOException from opening the asset or from any entry reaches the caller, and the stream
     * is closed only after the last entry.
     */
    public static void installLicense(Context context, String zipFileName) throws IOException {
        String dirname = context.getApplicationInfo().dataDir;
        InputStream is = context.getAssets().open(zipFileName);
        ZipInputStream zs = new ZipInputStream(is);
        ZipEntry ze = null;
        while ((ze = zs.getNextEntry()) != null) {
            writeFile(zs, ze.getName(), dirname);
        }
        zs.close();
    }

    /**
     * Copies in 4096-byte chunks until the zip stream signals the end of the current entry. For
     * example, entry "a/b.txt" under data directory D gives the path "D/a/b.txt" and first creates
     * "D/a".
     */
    private static void writeFile (InputStream is, String filename, String path) throws IOException {
        byte[] buffer = new byte[4096];
        String s = path + "/" + filename;
        if (!s.endsWith("/")) {
            createDir(s.substring(0, s.lastIndexOf('/')));
            Log.v(tag, "Creating file: " + s);
            OutputStream os = new FileOutputStream(s);

            int read = 0;
            while ((read = is.read(buffer)) > 0) {
                os.write(buffer, 0, read);
            }
            os.close();

        } else {
            Log.v(tag, "Creating directory: " + s);
            createDir(s);
        }
    }

    /**
     * Never throws; a false result from mkdirs is only logged.
     */
    private static void createDir(String dir) {
        File f = new File(dir);
        if (f.exists() && f.isDirectory()) {
            Log.d(tag, "Directory already exists: " + dir);
        } else {
            if (f.mkdirs()) {
                Log.d(tag, "Created directory: " + dir);
            } else {
                Log.d(tag, "Did not need to create directory: " + dir);
            }
        }
    }
}

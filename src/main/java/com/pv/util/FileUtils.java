/*
 * Hands out temporary directories under the context's cache directory, keyed by a normalized
 * subdirectory name and memoized in a static map guarded by LOCK; deleteFile does the recursive
 * removal that empties a subdirectory the first time it is requested.
 */
package com.pv.util;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class FileUtils
{
    public static File getTempDirectory(Context context, String subdir)
    {
        if (subdir == null)
        {
            subdir = "";
        }
        // Strips every leading and trailing separator so that "/logs/", "logs/" and "logs" all map
        // to one cache key.
        while (subdir.startsWith(File.separator))
        {
            subdir = subdir.substring(1);
        }
        while (subdir.endsWith(File.separator))
        {
            subdir = subdir.substring(0, subdir.length() - 1);
        }
        
        File dir;
        synchronized (LOCK)
        {
            dir = sTempDirectories.get(subdir);
            if (dir == null)
            {
                // The empty key holds the cache directory itself; it is recorded once and, unlike
                // subdirectories, is never wiped.
                dir = sTempDirectories.get("");
                if (dir == null)
                {
                    dir = context.getCacheDir();
                    sTempDirectories.put("", dir);
                }
                if (! TextUtils.isEmpty(subdir))
                {
                    dir = new File(dir + File.separator + subdir);
                    // Only the first request for a subdirectory in this process clears it; later
                    // requests return the cached File untouched.
                    FileUtils.deleteFile(dir);
                    dir.mkdirs();
                    sTempDirectories.put(subdir, dir);
                }
            }
        }
        return dir;
    }
    
    
    public static void deleteFile(File file)
    {
        if (file.exists())
        {
            if (file.isDirectory())
            {
                File[] files = file.listFiles();
                for (File f : files)
                {
                    deleteFile(f);
                }
            }
            file.delete();
        }
    }


    private static Map<String, File> sTempDirectories;
    private static final Object LOCK;
    
    static
    {
        sTempDirectories = new HashMap<String, File>();
        LOCK = new Object();
    }
}

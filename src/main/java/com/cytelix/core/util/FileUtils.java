/*
 * Builds and cleans folders under the app cache and writes, checks and deletes files, with
 * failures in the delete and save helpers printed or swallowed rather than thrown.
 * getDirectoryAppCache picks the cache root and creates a named subfolder; the export helpers nest
 * temp and output folders under its export subfolder, and clearExportTempFiles removes the temp
 * one recursively through deleteDirectory.
 */
package com.cytelix.core.util;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    public static File getDirectoryAppCache(Context context, String dirName) {
        String cachePath = "";
        // The external cache is used when external storage is mounted or not removable, otherwise
        // the internal cache; either way the named subfolder is created if absent.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalCacheDir().getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }
        File dir = new File(cachePath + File.separator + dirName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static String getExportTempDirectory(Context context) {
        // For a cache root R this gives R/export/temp; both levels are created on demand.
        File dir = new File(getDirectoryAppCache(context, "export").getAbsolutePath() + File.separator + "temp");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getExportOutputDirectory(Context context) {
        File dir = new File(getDirectoryAppCache(context, "export").getAbsolutePath() + File.separator + "output");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Deletes the export temp directory; the output files stay, as an upload or album copy may still read them.
     */
    public static void clearExportTempFiles(Context context) {
        File tempDir = new File(getExportTempDirectory(context));
        deleteDirectory(tempDir);
    }

    public static void deleteDirectory(File dir)
    {
        if (dir == null)
            return;
        try {
            // Children are removed before the parent because File.delete fails on a non-empty
            // directory.
            if (dir.isDirectory()) {
                // Each level has its own catch, so if listFiles returns null here only this
                // directory stays in place and the caller's loop goes on with its siblings.
                for (File file : dir.listFiles())
                    deleteDirectory(file);
                dir.delete();
            } else {
                dir.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveFile(byte[] data, String path, String name) {
        BufferedOutputStream bos = null;
        FileOutputStream fos = null;
        try {
            File dir = new File(path);
            if (!dir.exists()) {//判断文件目录是否存在
                dir.mkdirs();
            }
            File file = new File(path + File.separator + name);
            // An existing file of that name is overwritten, not appended to.
            fos = new FileOutputStream(file);
            bos = new BufferedOutputStream(fos);
            // Errors are only printed, so callers cannot tell whether the file was written.
            bos.write(data);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public static void deleteFile(String path) {
        try {
            // The boolean result of delete and any exception are dropped, so a missing path is a
            // silent no-op.
            new File(path).delete();
        } catch (Exception e) {

        }

    }

    public static Boolean exist(String path) {
        return new File(path).exists();
    }
}

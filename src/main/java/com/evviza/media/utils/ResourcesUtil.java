/*
 * Copies app resources out to files, either re-encoding a drawable as JPEG or streaming a raw
 * resource byte for byte.
 */
package com.evviza.media.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourcesUtil {

    public static void resourceToFile(Resources resources, int id, File file) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeResource(resources, id);
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        // Quality 100 is the highest JPEG setting, but the output is still a re-encoded JPEG,
        // whatever format the resource had.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
        fileOutputStream.flush();
        fileOutputStream.close();
    }

    public static void rawResourceToFile(Resources resources, int id, File file) throws IOException {
        InputStream inputStream = resources.openRawResource(id);
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fileOutputStream = new FileOutputStream(file);

        try {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at the end of the stream; a read of 0 bytes would also end the copy.
            while ((read = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, read);
            }
        } catch (IOException exception) {
            Log.e("rawResourceToFile", String.format("Saving raw resource failed.%s", exception.getMessage()));
            throw exception;
        } finally {
            // Runs on both success and failure, so both streams are closed even after the logged
            // exception is rethrown.
            inputStream.close();
            fileOutputStream.flush();
            fileOutputStream.close();
        }
    }
}

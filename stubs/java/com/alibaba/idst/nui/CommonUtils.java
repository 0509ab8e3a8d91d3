// Stand-in for the Aliyun NUI speech SDK's CommonUtils (com.alibaba.idst.nui): sets up the SDK's workspace folder.
package com.alibaba.idst.nui;

import android.content.Context;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommonUtils {
    private static final String WORKSPACE = "asr_my";

    /** Copies the app's assets under asr_my/ (if any) into the workspace, creating it; initialize needs it. */
    public static boolean copyAssetsData(Context context) {
        File workspace = new File(getModelPath(context));
        workspace.mkdirs();
        try {
            String[] names = context.getAssets().list(WORKSPACE);
            for (String name : names == null ? new String[0] : names) {
                try (InputStream in = context.getAssets().open(WORKSPACE + "/" + name);
                     OutputStream out = new FileOutputStream(new File(workspace, name))) {
                    in.transferTo(out);
                }
            }
        } catch (IOException e) {
            return false;
        }
        return workspace.isDirectory();
    }

    public static String getModelPath(Context context) {
        return new File(context.getFilesDir(), WORKSPACE).getAbsolutePath();
    }
}

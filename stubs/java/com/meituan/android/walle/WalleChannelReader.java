// Stand-in for com.meituan.android.walle (not served). Walle reads a channel written into a signed
// APK's signing block; this host runs the app without an APK, so no channel is ever found.
package com.meituan.android.walle;

import android.content.Context;

public final class WalleChannelReader {
    private WalleChannelReader() {
    }

    public static String getChannel(Context context, String defaultChannel) {
        return defaultChannel;
    }
}

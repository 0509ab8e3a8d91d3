/*
 * Returns the install channel that WalleChannelReader reads from the APK, or "default" when none
 * is found, and caches the first result in a static field.
 */
package com.cytelix.explain.util;

import android.content.Context;

import com.meituan.android.walle.WalleChannelReader;

public class ChannelUtil {
    public static final String DEFAULT_CHANNEL = "default";

    private static String channel = null;

    public static String getWalleChannel(Context context){
        if(channel ==null){
            channel = WalleChannelReader.getChannel(context, DEFAULT_CHANNEL);
        }
        return channel;
    }
}

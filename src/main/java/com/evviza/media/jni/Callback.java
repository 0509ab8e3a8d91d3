/*
 * Prints to standard output when it is built and for each code and message it receives.
 */
package com.evviza.media.jni;

class Callback {
    public Callback() {
        System.out.println("native init");
    }

    public void callback(int code, String msg) {
        System.out.println("native callback >>> code = " + code + ", msg = " + msg);
    }
}

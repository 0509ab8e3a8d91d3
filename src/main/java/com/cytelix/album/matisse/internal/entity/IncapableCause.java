/*
 * Pairs a rejection message with how it should be presented, either TOAST or DIALOG. Both values
 * are fixed at construction.
 */
package com.cytelix.album.matisse.internal.entity;

/**
 * 不可选的原因：展示方式与提示文字
 */
public class IncapableCause {
    public static final int TOAST = 0x00;
    public static final int DIALOG = 0x01;

    /**
     * Meant to hold TOAST or DIALOG, but the constructor accepts any int without checking.
     */
    private final int mForm;
    private final String mMessage;

    public IncapableCause(int form, String message) {
        mForm = form;
        mMessage = message;
    }

    public int getForm() {
        return mForm;
    }

    public String getMessage() {
        return mMessage;
    }
}

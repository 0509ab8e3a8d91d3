/*
 * Shows toasts through one static Toast that most methods reuse: a call updates the cached toast's
 * text and duration, or creates it when the field is null. cancelToast hides the cached toast and
 * clears the field, and showToast(Context, String) and showXMToast call it first, so they always
 * start fresh. The color variant builds its own toast and leaves the cache alone.
 */
package com.cytelix.explain.util;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cytelix.explain.App;

public class ToastUtil {

    private static Toast toast;

    /**
     * The context argument is not used; a first call creates the toast from App.instance(), and
     * later calls only change its text and duration.
     */
    public static void showToast(Context context, String message, int duration) {
        if (toast == null) {
            toast = Toast.makeText(App.instance(), message, duration);
        } else {
            toast.setText(message);
            toast.setDuration(duration);
        }

        toast.show();
    }


    /**
     * Builds a fresh Toast that is never cached, so cancelToast cannot cancel it and later calls
     * do not replace it. A color of 0 keeps the default.
     */
    public static void showToast(Context context, String message, int backgroundColor, int textColor) {
        Toast toast = Toast.makeText(App.instance(), "", Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // Looks up the platform's own message TextView by its system id so it can be centered; the
        // null check covers a view without that id.
        final TextView message_view = toast.getView().findViewById(Resources.getSystem().getIdentifier("message", "id", "android"));
        if (message_view != null) {
            message_view.setGravity(Gravity.CENTER);
        }
        if (textColor != 0 && message_view != null) {
            message_view.setTextColor(textColor);
        }
        toast.setText(message);
        toast.setDuration(Toast.LENGTH_SHORT);
        if (backgroundColor != 0) {
            toast.getView().setBackgroundColor(backgroundColor);
        }
        toast.show();
    }


    public static void showToast(Context context, String message) {
        cancelToast();
        // Since cancelToast has just set the field to null, this branch builds a new centered
        // toast from the given context on each call.
        if (toast == null) {
            toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            final TextView message_view = toast.getView().findViewById(Resources.getSystem().getIdentifier("message", "id", "android"));
            if (message_view != null) {
                message_view.setGravity(Gravity.CENTER);
            }
            toast.setText(message);
        } else {
            toast.setText(message);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public static void showXMToast(String message) {
        cancelToast();
        if (toast == null) {
            // A toast made with new Toast has no view, so the view of a throwaway makeText toast
            // is borrowed to give setText a message view.
            View view = Toast.makeText(App.instance(), "", Toast.LENGTH_SHORT)
                    .getView();
            toast = new Toast(App.instance());
            toast.setView(view);
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        toast.setText(message);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }



    public static void showToast(Context context, int resId, int duration) {
        if (toast == null) {
            toast = Toast.makeText(App.instance(), resId, duration);
        } else {
            toast.setText(resId);
            toast.setDuration(duration);
        }
        toast.show();
    }

    /**
     * Unlike the duration variant, a first call builds the toast from the given context; later
     * calls reuse it with a short duration.
     */
    public static void showToast(Context context, int resId) {
        if (toast == null) {
            toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        } else {
            toast.setText(resId);
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        toast.show();
    }

    public static void showToast(String message) {
        showToast(App.instance(), message);
    }


    /**
     * Clearing the field after cancel makes the next call build a new toast instead of reusing the
     * dismissed one.
     */
    public static void cancelToast() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

}

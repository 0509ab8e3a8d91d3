// Stand-in for XPopup's com.lxj.xpopup.core.BasePopupView (not served by any registry here):
// a full-window overlay added to the activity's decor view, holding the layout getImplLayoutId names.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class BasePopupView extends FrameLayout {

    public PopupInfo popupInfo = new PopupInfo();
    private View contentView;
    private boolean showing = false;

    public BasePopupView(Context context) {
        super(context);
    }

    protected int getImplLayoutId() {
        return 0;
    }

    /** Where the content sits in the overlay. */
    protected int getContentGravity() {
        return Gravity.CENTER;
    }

    /** The overlay's place in the decor view: the whole window. */
    protected FrameLayout.LayoutParams getOverlayLayoutParams() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /** Called once, when the popup is first shown and its layout is inflated. */
    protected void onCreate() {
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    public boolean isShow() {
        return showing;
    }

    /** Like XPopup, callable from any thread: off the main thread the popup is shown by a post to it. */
    public BasePopupView show() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(this::show);
            return this;
        }
        if (showing) return this;
        ViewGroup decor = (ViewGroup) findActivity(getContext()).getWindow().getDecorView();
        boolean firstShow = contentView == null;
        if (firstShow) {
            contentView = LayoutInflater.from(getContext()).inflate(getImplLayoutId(), this, false);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
            lp.gravity = getContentGravity();
            contentView.setClickable(true); // taps on the content are not taps outside
            addView(contentView, lp);
            setOnClickListener(v -> {
                if (popupInfo.dismissOnTouchOutside) dismiss();
            });
            setFocusableInTouchMode(true);
        }
        setBackgroundColor(popupInfo.hasShadowBg ? 0x7F000000 : 0);
        decor.addView(this, getOverlayLayoutParams());
        showing = true;
        requestFocus();
        if (firstShow) onCreate();
        onShow();
        return this;
    }

    public void dismiss() {
        if (!showing) return;
        showing = false;
        doAfterDismiss();
    }

    protected void doAfterDismiss() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        onDismiss();
    }

    /** Back closes the popup when allowed and never reaches the activity while it shows. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && popupInfo.dismissOnBackPressed) dismiss();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private static Activity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) return (Activity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        throw new IllegalStateException("a popup needs an Activity context");
    }
}

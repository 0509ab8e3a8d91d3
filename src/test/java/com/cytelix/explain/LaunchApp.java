package com.cytelix.explain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cytelix.core.widget.window.FrameSnapshotsPreparingWindow;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * "Start the app", the host's part: launches the manifest's launcher activity as Android would, runs
 * the main looper, follows the activities it starts and prints the screen it reaches (visible texts
 * and a PNG screenshot). Not a test: its name matches no Surefire pattern. Optional taps by view id
 * name: -Dtaps=new_video,next_step (or the dialog's buttons, e.g. dialog_confirm_button); id[n] taps the
 * n-th item of the list with that id; id~ms holds the view pressed for ms; back presses the back key.
 * Permission requests are answered as a user who taps Allow.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    private static final String PACKAGE = "com.cytelix.explain";
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Test
    public void start() throws Exception {
        com.cytelix.explain.host.Backend.start();
        com.cytelix.explain.host.MediaStoreHost.setUp();
        com.cytelix.explain.host.Microphone.feed(com.cytelix.explain.host.Microphone.speech("hello world. this is my first video.", new java.io.File("target/microphone.wav")));
        com.cytelix.explain.host.Speaker.playInRealTime();
        com.cytelix.explain.host.MusicPlayerHost.install();
        com.cytelix.explain.host.CameraHost.stream();
        Intent main = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(PACKAGE);
        Activity current = launch(main);
        String taps = System.getProperty("taps", "");
        for (String tap : taps.split(",")) {
            if (tap.trim().isEmpty()) continue;
            String[] press = tap.trim().split("~");
            View v = press[0].equals("back") ? null : find(current, press[0]);
            System.out.println("tap #" + tap);
            Thread.sleep(1000); // a user's pace: the app's debounces count real time
            if (v == null) {
                screenRoot(current).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)); // the top window takes it
                screenRoot(current).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            } else if (press.length > 1) {
                hold(v, Long.parseLong(press[1]));
            } else {
                v.performClick();
            }
            current = follow(current);
        }
        print(current);
    }

    /**
     * The covered activity is paused, then stopped once the new one is resumed (and destroyed if it is finishing).
     * A singleTask activity already running gets the intent as a new one and is resumed, and the ones above it finish.
     */
    private Activity launch(Intent intent) {
        ActivityInfo info = activityInfo(intent);
        ActivityController<? extends Activity> covered = started.isEmpty() ? null : started.get(started.size() - 1).pause();
        for (int i = started.size() - 1; i >= 0 && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK; i--) {
            if (!started.get(i).get().getClass().getName().equals(info.name) || started.get(i).get().isFinishing()) continue;
            started.get(i).restart().newIntent(intent).resume();
            while (started.size() > i + 1) started.remove(started.size() - 1).stop().destroy();
            return follow(started.get(i).get());
        }
        ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(info), intent).setup().visible();
        started.add(c);
        if (covered != null && covered.stop().get().isFinishing()) started.remove(covered.destroy());
        return follow(c.get());
    }

    /**
     * Runs the looper (delayed posts included), moves to the activity started last, if any, and back to the
     * one below (restarted and resumed) when the current one finishes; waits while a progress window is up (up to 2 minutes).
     * Grants what the current activity asks for, as a user who taps Allow.
     */
    private Activity follow(Activity current) {
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            for (int i = started.size() - 1; i >= 0 && next == null; i--) {
                next = Shadows.shadowOf(started.get(i).get()).getNextStartedActivity();
            }
            if (next != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                String[] asked = next.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
                Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
                Shadows.shadowOf(current).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.length])); // all PERMISSION_GRANTED (0)
                continue;
            }
            if (next != null) return launch(next);
            if (!current.isFinishing()) {
                if (!busy(current)) return current;
                sleep(100);
                continue;
            }
            System.out.println(current.getClass().getSimpleName() + " finished");
            if (started.size() < 2) return current;
            ActivityController<? extends Activity> finished = started.remove(started.size() - 1).pause();
            current = started.get(started.size() - 1).restart().resume().get();
            finished.stop().destroy();
        }
        return current;
    }

    private static boolean busy(Activity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof FrameSnapshotsPreparingWindow) return true;
        }
        return false;
    }

    /** "id", or "id[n]" for the n-th item of the list (RecyclerView) with that id once it has one. */
    private static View find(Activity current, String tap) {
        int bracket = tap.indexOf('[');
        String name = bracket < 0 ? tap : tap.substring(0, bracket);
        View v = screenRoot(current).findViewById(current.getResources().getIdentifier(name, "id", PACKAGE));
        if (v == null) throw new IllegalStateException("no view #" + name + " on " + current.getClass().getSimpleName());
        if (bracket < 0) return v;
        int n = Integer.parseInt(tap.substring(bracket + 1, tap.length() - 1));
        RecyclerView list = (RecyclerView) v;
        for (long end = System.currentTimeMillis() + 60_000; list.getAdapter() == null || list.getAdapter().getItemCount() <= n; sleep(50)) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("no item " + n + " in #" + name);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        list.scrollToPosition(n);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(n).itemView;
    }

    /** Presses v, holds it for ms of real time with the main looper running, then releases it. */
    private static void hold(View v, long ms) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; sleep(50)) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(ActivityInfo info) {
        try {
            return (Class<? extends Activity>) Class.forName(info.name);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static ActivityInfo activityInfo(Intent intent) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static View screenRoot(Activity a) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) return d.getWindow().getDecorView();
        return a.getWindow().getDecorView();
    }

    private static void print(Activity a) throws Exception {
        View root = screenRoot(a);
        System.out.println("Screen: " + a.getClass().getName() + (root != a.getWindow().getDecorView() ? " (dialog on top)" : ""));
        texts(root, "  ");
        View shot = a.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, shot.getWidth()), Math.max(1, shot.getHeight()), Bitmap.Config.ARGB_8888);
        shot.draw(new Canvas(bitmap));
        if (root != shot) {
            root.draw(new Canvas(bitmap));
        }
        File png = new File(System.getProperty("screenshot", "target/screen.png")).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }

    private static void texts(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String id = v.getId() == View.NO_ID || v.getId() < 0x7f000000 ? "" : "#" + v.getResources().getResourceEntryName(v.getId()) + " ";
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + id + "\"" + ((TextView) v).getText() + "\"");
        } else if (!id.isEmpty()) {
            System.out.println(indent + id + v.getClass().getSimpleName());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), indent);
        }
    }

}

/*
 * Runs the whole app inside Robolectric for a set time, acting as the Android system around it.
 * After starting the backend, health-code and broker servers and setting the board serial and two
 * front cameras, it builds HomeActivity, then loops about every 100 ms. Each pass prints the
 * visible view tree of live activities and the latest dialog when that text changes, destroys
 * finished activities, builds every activity and service the app started, prints new toasts and
 * runs the main looper's pending tasks.
 */
package com.rennotec.lyz.virus;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennotec.lyz.virus.mvp.ui.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.server.BackendServer;
import stubs.server.Broker;
import stubs.server.HealthCodeServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start run: Robolectric is the host. It starts the stand-in servers and the broker, lets
 * Robolectric boot the Application from the manifest, launches the launcher activity, and then does
 * what Android would: it starts the activities and services the app asks for and runs the main
 * looper, printing what each screen shows, for run.seconds seconds.
 * Run: mvn test -Dtest=Start [-Drun.seconds=8] [-Dboard.id=...]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // Started before the app boots, so its first requests find them listening.
        BackendServer.start();
        HealthCodeServer.start();
        Broker.start();
        // the board's ID and its front camera (the device's part)
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", System.getProperty("board.id", "RT3288-0001"));
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera IDs 1 and 0 both report a front-facing camera, so a lookup by either finds one.
        ShadowCamera.addCameraInfo(1, info);
        ShadowCamera.addCameraInfo(0, info);

        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application " + app.getClass().getName());
        List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        // setup() drives the activity through create, start and resume before the loop begins.
        activities.add(Robolectric.buildActivity(HomeActivity.class).setup());

        // Example: -Drun.seconds=8 sets the deadline 8000 ms from now, checked before each pass.
        long end = System.currentTimeMillis() + 1000L * Long.getLong("run.seconds", 8);
        // The last printed screen text; a pass prints only when its text differs, so a steady
        // screen prints once.
        String shown = "";
        String toast = null;
        while (System.currentTimeMillis() < end) {
            StringBuilder screen = new StringBuilder();
            for (ActivityController<? extends Activity> c : activities) {
                Activity a = c.get();
                // Destroyed activities stay in the list and are skipped here.
                if (!a.isDestroyed()) {
                    screen.append("[screen] ").append(a.getClass().getSimpleName()).append('\n');
                    describe(a.getWindow().getDecorView().findViewById(android.R.id.content), "  ", screen);
                }
            }
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) {
                screen.append("[dialog]\n");
                describe(d.getWindow().getDecorView(), "  ", screen);
            }
            if (!screen.toString().equals(shown)) {
                shown = screen.toString();
                System.out.print(shown);
            }
            // a finished activity is destroyed, a started one is created and shown
            for (ActivityController<? extends Activity> c : activities) {
                // The loop itself takes an activity that called finish through pause, stop and
                // destroy; the isDestroyed check makes that happen only once.
                if (c.get().isFinishing() && !c.get().isDestroyed()) {
                    System.out.println("[start] finish activity " + c.get().getClass().getSimpleName());
                    c.pause().stop().destroy();
                }
            }
            Intent next;
            // Drains every activity intent the app started since the last pass; the class is
            // loaded from the intent's component, so each intent must name one.
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                System.out.println("[start] start activity " + cls.getSimpleName());
                // The intent is passed on, so its extras reach the new activity.
                activities.add(Robolectric.buildActivity(cls, next).setup());
            }
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Service.class);
                System.out.println("[start] start service " + cls.getSimpleName());
                // Create, then startCommand with flags 0 and start ID 1; the service is not kept
                // or destroyed afterwards.
                Robolectric.buildService(cls, next).create().startCommand(0, 1);
            }
            String t = ShadowToast.getTextOfLatestToast();
            // Only a text different from the last printed toast is printed, so a repeat of the
            // same text shows once.
            if (t != null && !t.equals(toast)) {
                toast = t;
                System.out.println("[toast] " + t);
            }
            // The sleep gives background threads time to deliver; idle then runs everything posted
            // to the main looper, such as results observed on the main thread.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("[start] stopped after " + Long.getLong("run.seconds", 8) + " s");
    }

    private static void describe(View v, String indent, StringBuilder out) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        out.append(indent).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // An ID that is not a resource ID makes the lookup throw, and the view is then printed
            // without a name.
            try {
                out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
            } catch (RuntimeException ignored) {
            }
        }
        if (v instanceof TextView) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof ImageView) {
            Drawable img = ((ImageView) v).getDrawable();
            // Only bitmap drawables print a size, such as "image 32x32"; other drawables add
            // nothing.
            if (img instanceof BitmapDrawable) {
                out.append(" image ").append(((BitmapDrawable) img).getBitmap().getWidth()).append('x')
                        .append(((BitmapDrawable) img).getBitmap().getHeight());
            }
        }
        out.append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Each child is printed two spaces deeper than its parent.
            for (int i = 0; i < g.getChildCount(); i++) {
                describe(g.getChildAt(i), indent + "  ", out);
            }
        }
    }
}

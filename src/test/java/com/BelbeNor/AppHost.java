package com.BelbeNor;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host part shared by the tests: external storage mounted, AsyncTasks run in turn on the main
 * thread, and the app's own database, files, toasts and dialogs within reach.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.GpsStatusForOldTargets.class)
public abstract class AppHost {

    /**
     * The device's part for GpsStatus: the platform blocks GpsStatus.Listener only for apps that
     * target above API 30 (this one targets 22), while Robolectric's shadow refuses it on every
     * SDK above 30. This keeps the listeners so a test can send the first fix.
     */
    @Implements(LocationManager.class)
    public static class GpsStatusForOldTargets extends ShadowLocationManager {
        final List<GpsStatus.Listener> listeners = new ArrayList<>();

        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return listeners.add(listener);
        }

        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
            listeners.remove(listener);
        }
    }

    /** The app folder on external storage, AUSBirdingChecklist. */
    protected File root;

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        root = new File(Environment.getExternalStorageDirectory(), "AUSBirdingChecklist");
    }

    /** BelbeNor started as the launcher starts it, with its first load finished. */
    protected static BelbeNor startMain() {
        BelbeNor main = Robolectric.buildActivity(BelbeNor.class).setup().get();
        idle();
        return main;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static SQLiteDatabase db() {
        return ((MyApplication) RuntimeEnvironment.getApplication()).getChecklistdb().getWritableDatabase();
    }

    /** The first column of the first row, or null when there is no row. */
    protected static String query1(String sql, String... args) {
        try (Cursor c = db().rawQuery(sql, args)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    /** The activity that from started last, checked to be of class cls and created. */
    protected static <T extends Activity> T started(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        T next = Robolectric.buildActivity(cls, i).setup().get();
        idle();
        return next;
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    protected static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    protected static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The texts of the views, joined by "|". */
    protected static String texts(Activity a, int... ids) {
        String all = text(a, ids[0]);
        for (int k = 1; k < ids.length; k++) {
            all += "|" + text(a, ids[k]);
        }
        return all;
    }

    /** Writes text to a file under the app folder, making its folders. */
    protected File write(String path, String text) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(f)) {
            out.write(text);
        }
        return f;
    }

    protected String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(root, path).toPath()), StandardCharsets.UTF_8);
    }
}

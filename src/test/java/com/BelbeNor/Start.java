/*
 * Boots the main activity as a device would with storage mounted, lets its first load finish,
 * prints the status line and each main-list row's name and marks, then draws the window into a PNG
 * under target.
 */
package com.BelbeNor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: BelbeNor created as a device would with its storage mounted, the first load let
 * finish, the main list's rows printed and the main screen saved as target/main-screen.png.
 * Run by `mvn test -Dtest=Start` (plain `mvn test` leaves it out).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Async tasks run inline on the calling thread, so the first load completes within setup
        // instead of waiting on a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // visible() attaches the window, which gives the decor view the size the bitmap takes.
        BelbeNor main = Robolectric.buildActivity(BelbeNor.class).setup().visible().get();
        // Draining the main looper runs posted results before the list is read.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) main.findViewById(R.id.lstMain);
        ListAdapter rows = list.getAdapter();
        System.out.println(((TextView) main.findViewById(R.id.txtStatus)).getText() + ": " + rows.getCount() + " rows");
        for (int k = 0; k < rows.getCount(); k++) {
            View row = rows.getView(k, null, list);
            System.out.println(((TextView) row.findViewById(R.id.rowname)).getText()
                    + "  " + ((TextView) row.findViewById(R.id.rowmarks)).getText());
        }

        View screen = main.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // A relative path, resolved against the working directory, which under Maven is the
        // project root.
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/main-screen.png");
    }
}

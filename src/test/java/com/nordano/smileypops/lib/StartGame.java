package com.nordano.smileypops.lib;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Android's part, played by Robolectric. Starts SmileyPopsActivity as Android does
 * (create, start, resume, a drawing surface), lets the game thread run through the splash to the
 * main menu and writes what the screen shows, the open dialog on top, to target/screen.png.
 * Run with: mvn test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BitmapSurfaceViewShadow.class, qualifiers = "w320dp-h533dp-hdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartGame {

    @Test
    public void start() throws Exception {
        GameHost host = GameHost.launch();
        host.run(500);
        // the last frame stands whole once the thread is stopped
        host.stop();

        BitmapSurfaceViewShadow surface = Shadow.extract(host.view);
        Bitmap screen = surface.bitmapHolder().bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View decor = dialog.getWindow().getDecorView();
            decor.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth() * 9 / 10, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(screen.getHeight() * 9 / 10, View.MeasureSpec.AT_MOST));
            decor.layout(0, 0, decor.getMeasuredWidth(), decor.getMeasuredHeight());
            Canvas canvas = new Canvas(screen);
            canvas.translate((screen.getWidth() - decor.getWidth()) / 2f, (screen.getHeight() - decor.getHeight()) / 2f);
            decor.draw(canvas);
        }
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The game shows its main menu: target/screen.png");
    }
}

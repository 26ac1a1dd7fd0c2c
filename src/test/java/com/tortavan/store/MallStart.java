package com.tortavan.store;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start, not a test: `mvn -q test -Dtest=MallStart [-Dmall.data=FILE]`. Starts the
 * stand-in server with the data file, opens the workspace as the launcher would, prints the texts
 * that it shows and writes target/mall-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MallStart extends MallTestBase {
    @Test public void start() throws Exception {
        System.out.println("Mall server stand-in: " + server.url());
        View screen = workspace().getWindow().getDecorView();
        print(screen);
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream output = new FileOutputStream(new File("target/mall-start.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        System.out.println("Screenshot: target/mall-start.png");
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            System.out.println("| " + ((TextView) view).getText());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}

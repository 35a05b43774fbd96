package com.zenneza.cloudmarkets;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: MainActivity, the launcher, with nothing saved, runs its splash and opens Register.
 * Run alone (see the README) it is the app's start command: it writes target/screenshot.png of
 * the screen the start reaches.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest extends AppTest {

    @Test
    public void firstStartOpensRegister() throws Exception {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleFor(6000);

        Intent next = started(main);
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());

        Activity reached = Robolectric.buildActivity(RegisterActivity.class, next).setup().get();
        idle();
        View screen = reached.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", "screenshot.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

package nz.co.norvoza.myorder.mybidfood;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import shopstub.ShopServer;

/**
 * The host's part of a start: the stand-in shop on 127.0.0.1, the server setting pointed at it, and LoginActivity
 * launched by Robolectric, as a device would launch it. The screen is written to target/screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShopServer shop = new ShopServer();
        shop.start(0);
        System.setProperty("myorder.server", shop.url());
        try {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            View view = activity.getWindow().getDecorView();
            File file = new File("target", "screen.png");
            write(view, file);
            System.out.println("Screen: " + file.getAbsolutePath());
        } finally {
            System.clearProperty("myorder.server");
            shop.stop();
        }
    }

    static void write(View view, File file) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

/*
 * Draws one frame of the app with native graphics. The activity starts against a local KeyServer,
 * the server field is filled, the main looper is idled, and the decor view is drawn into a bitmap
 * written as a lossless PNG. No request is sent, so the printed status is just the one on screen;
 * the server is stopped in finally even if drawing fails.
 */
package br.com.renmelin.assistido;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.KeyServer;

import static org.robolectric.Shadows.shadowOf;

/** The start: mvn test -Dtest=StartApp launches the app, draws it to target/screen.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
  @Test
  public void start() throws Exception {
    HttpServer server = KeyServer.start(0);
    try {
      MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      InstallerUi ui = (InstallerUi) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
      ui.endpoint.setText("http://127.0.0.1:" + server.getAddress().getPort());
      View window = activity.getWindow().getDecorView();
      // Runs the work still queued on the main looper before the window's size is read for the
      // bitmap.
      shadowOf(Looper.getMainLooper()).idle();
      Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
      window.draw(new Canvas(screen));
      try (FileOutputStream output = new FileOutputStream("target/screen.png")) {
        screen.compress(Bitmap.CompressFormat.PNG, 100, output);
      }
      System.out.println("Status: " + ui.getResponse());
    } finally {
      server.stop(0);
    }
  }
}

/*
 * Runs UnisonActivity through its whole lifecycle one step at a time, printing each step and
 * saving a rendering of the window. It can optionally launch from a deep link given by the url
 * system property. It is a manual tool written as a test and asserts nothing.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the host would: mvn -q test -Dtest=StartApp [-Durl=unison://open?id=1]
 * Prints each lifecycle step and writes the screen to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		String url = System.getProperty("url");
		if (url != null && !url.isEmpty()) {
			// A non-empty url turns the launch into ACTION_VIEW with that URI as data; otherwise a
			// plain ACTION_MAIN is used.
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		ActivityController<UnisonActivity> app = Robolectric.buildActivity(UnisonActivity.class, intent);
		System.out.println("start: " + intent);
		app.create();
		System.out.println("created: " + app.get().getClass().getName());
		app.start();
		System.out.println("started");
		app.resume().visible();
		// Runs the work the activity posted while starting, so the deep link has been stored
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("resumed");
		if (url != null && !url.isEmpty()) {
			System.out.println("stored deep link: " + jp.co.pelvimex.lib.PermanentStorage.staticGetBinaryStringForKey(Uri.parse(url).getScheme()));
		}

		View screen = app.get().getWindow().getDecorView();
		// visible() has attached and laid out the decor view, which matters because createBitmap
		// rejects a zero width or height. Native graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		File png = new File("target/start-screen.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png);

		app.pause();
		System.out.println("paused");
		app.stop();
		System.out.println("stopped");
		app.destroy();
		System.out.println("destroyed");
	}
}

package com.sybenex.catalog;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start: the backend replacement on this machine, and MainActivity launched
 * against it with the SERVER extra, run to the first page after connect. It saves
 * target/start.png and prints the page.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestBase {
	@Test
	public void run() throws Exception {
		String login = System.getProperty("login");
		if (login != null) storeUser(login.split(":")[0], login.split(":")[1]);
		start();
		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Page shown: " + page() + ", server https://localhost:" + server.getPort() + "/apps; screenshot target/start.png");
	}
}

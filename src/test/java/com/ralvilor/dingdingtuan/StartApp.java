package com.ralvilor.dingdingtuan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: the stub shop server on this machine, LoadActivity as the launcher
 * opens it, and the main screen it leads to is printed and saved to target/main-screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

	@Test
	public void start() throws Exception {
		// This is the same intent the home screen sends to the launcher activity.
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.ralvilor.dingdingtuan", LoadActivity.class.getName());
		LoadActivity load = start(LoadActivity.class, launcher);
		final DDTMainActivity main = follow(load, DDTMainActivity.class);
		// This waits four seconds so the ads can load before the screen is drawn.
		runFor(4000);

		View screen = main.getWindow().getDecorView();
		System.out.println("Main screen shows:");
		print(screen);
		// The decor view must already be laid out, since a zero width or height makes createBitmap
		// throw. Native graphics mode makes the drawing produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target directory must exist. The stream is left open if compress throws.
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Picture of the main screen: target/main-screen.png");
	}

	/**
	 * Prints each shown TextView's text, depth first in layout order.
	 */
	private static void print(View view) {
		if (view instanceof TextView && view.isShown()) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

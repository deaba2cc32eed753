/*
 * Builds MainActivity once under Robolectric with native graphics, so drawing yields real pixels,
 * walks the window's view tree printing each app view's id name and what it shows, then renders
 * the whole window into a PNG.
 */
package itz.cod3r.mtkport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The host's part of starting the app, outside the normal test run: Robolectric builds and
 * resumes MainActivity on the stand-in phone, prints what each view shows and saves the screen
 * as target/screen.png. Run with: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View screen = activity.getWindow().getDecorView();
		print(screen);

		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The target folder must already exist, as it does under a Maven build; otherwise
		// FileOutputStream throws.
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen saved as target/screen.png");
	}

	private static void print(View view) {
		// App resource ids carry the package byte 0x7f in their top eight bits, as 0x7f0a0012 >>>
		// 24 = 0x7f shows; framework ids and View.NO_ID, which is -1 and fails the > 0 test, give
		// no name.
		String name = view.getId() > 0 && (view.getId() >>> 24) == 0x7f
				? view.getResources().getResourceEntryName(view.getId()) : null;
		if (name == null) {
			// not one of MainActivity's views
		} else if (view instanceof TextView) {
			System.out.println(name + " (" + view.getClass().getSimpleName() + "): "
					+ ((TextView) view).getText());
		} else if (view instanceof Spinner) {
			System.out.println(name + " (Spinner): " + ((Spinner) view).getSelectedItem());
		} else if (view instanceof ProgressBar) {
			System.out.println(name + " (ProgressBar): " + ((ProgressBar) view).getProgress() + "%");
		}
		// A Spinner is a ViewGroup, but its children are adapter item views already summed up by
		// getSelectedItem, so they are not walked.
		if (view instanceof ViewGroup && !(view instanceof Spinner)) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

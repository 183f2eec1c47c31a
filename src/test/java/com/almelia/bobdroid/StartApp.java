/*
 * The stored "hyperion" flag picks which of two network service classes to create. Its binder is
 * then registered for that class's component name before MainActivity is set up, so the activity's
 * bind request has a binder to receive. The screen is drawn only after the main looper has run the
 * work queued during startup.
 */
package com.almelia.bobdroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app the way Android would (mvn test -Dtest=StartApp): creates the network service
 * MainActivity starts, hands its binder to bindService, launches MainActivity and writes a
 * screenshot to target/bobdroid.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		// With nothing stored, the default false selects BoblightNetworkService.
		boolean hyperion = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("hyperion", false);
		Class<? extends Service> type = hyperion ? HyperionNetworkService.class : BoblightNetworkService.class;
		Service service = Robolectric.setupService(type);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), type), service.onBind(null));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the tasks queued on the main looper during startup, so the screenshot shows their
		// results.
		shadowOf(Looper.getMainLooper()).idle();
		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's size; a width or height of zero would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// FileOutputStream throws if the target directory does not exist.
		try (FileOutputStream png = new FileOutputStream("target/bobdroid.png")) {
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
		}
		System.out.println("BobDroid started; screenshot in target/bobdroid.png");
	}
}

package uk.co.dralaza.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import standin.StandInServer;
import uk.co.dralaza.mobile.application.Application;
import uk.co.dralaza.mobile.workmobile.android.MainActivity;

/**
 * The README's start: the stand-in server, then the host's part alone (the real application and
 * MainActivity, the device's id and network) and the app left to run. Each screen the app reaches is
 * printed as a user sees it and drawn to target/start/screen-N.png. Not a test (no Surefire pattern):
 * {@code mvn -B test -Dtest=StartDriver -Dsurefire.failIfNoSpecifiedTests=false}.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartDriver {

	@Test
	public void start() throws Exception {
		TestApp.server = StandInServer.start(StandInServer.DEFAULT_PORT, new File("target/server-data/start"));
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "start-device");
		TestApp.network(true);
		TestApp.activity = Robolectric.buildActivity(MainActivity.class).setup();
		// The app runs until its screen stays the same for 5 seconds (the splash shows for 3.5).
		Object shown = null;
		int n = 0;
		long still = System.currentTimeMillis();
		while (System.currentTimeMillis() - still < 5000) {
			if (Application.getDisplayManager().getScreen() != shown) {
				shown = Application.getDisplayManager().getScreen();
				show(++n);
				still = System.currentTimeMillis();
			}
			TestApp.idle();
		}
	}

	private static void show(int n) throws Exception {
		View decor = TestApp.activity.get().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start/screen-" + n + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("SCREEN " + n + ": " + TestApp.screen() + "\n  -> " + png.getPath());
	}
}

/*
 * Prints a snapshot of the launcher screen. It resolves the launcher activity from the manifest,
 * builds it with AsyncTasks run inline, and idles the main looper so thumbnails are set. It then
 * prints the title and, for each grid tile, its pixel size and the photo it shows.
 */
package kawasaki.ninja;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// The app's start: `mvn test -Dtest=Launch` opens the launcher screen in Robolectric and prints it.
@RunWith(RobolectricTestRunner.class)
public class Launch {
	/**
	 * Must match the prefix the app builds in Gallery132409_Content and the one GalleryTest uses.
	 */
	static final String DIR = "Gallery132409/gallery_758199_353652_132409/";

	@Test
	public void start() throws Exception {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class comes from the launch intent, so whichever screen the manifest marks as
		// launcher is opened.
		Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(screen, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("title: " + activity.getSupportActionBar().getTitle());
		// Candidate photos come from the index-file array, not the full photo-file array.
		String[] photos = app.getResources().getStringArray(R.array.Gallery132409_photo_index_files);
		RecyclerView grid = activity.findViewById(R.id.recycler);
		for (int i = 0; i < grid.getChildCount(); i++) {
			ImageView tile = grid.getChildAt(i).findViewById(R.id.thumbnail);
			Bitmap shown = ((BitmapDrawable) tile.getDrawable()).getBitmap();
			// A tile that matches no index photo prints "?".
			String name = "?";
			for (String photo : photos) {
				// If several assets decode to the same bitmap, the last match wins.
				if (BitmapFactory.decodeStream(app.getAssets().open(DIR + photo)).sameAs(shown)) name = photo;
			}
			System.out.printf("tile %d: %dx%d px, shows %s%n", i + 1, tile.getWidth(), tile.getHeight(), name);
		}
	}
}

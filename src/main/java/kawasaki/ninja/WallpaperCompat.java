package kawasaki.ninja;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

public final class WallpaperCompat {
	// ACTION_ATTACH_DATA exists from API 9 on.
	public static boolean canAttachData() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	// The app ships no screen of its own for when no app takes ACTION_ATTACH_DATA.
	public static boolean hasFallback() {
		return false;
	}

	public static void openFallback(Activity activity) {
		activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
	}
}

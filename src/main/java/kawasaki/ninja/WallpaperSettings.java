package kawasaki.ninja;

public final class WallpaperSettings {
	// The app's switch for the "set as wallpaper" action, which is on.
	public static boolean isDisabled() {
		return false;
	}
}

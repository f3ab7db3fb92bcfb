// Stand-in, on the test class path only: Robolectric 4.18.1's wallpaper shadow names this API 36
// class, which android-all 15 lacks. Empty; WallpaperManager works with it present.
package android.app.wallpaper;

public final class WallpaperDescription {
}

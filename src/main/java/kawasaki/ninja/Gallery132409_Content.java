/*
 * Detail screen showing one gallery photo at full size. It reads the tapped index from the
 * "index_position" extra, builds the asset path from the photo-file array, and asks the shared
 * ThumbnailCache for it. A cache hit is shown at once; a miss starts a ThumbnailLoader, which sets
 * the image later only if the view's tag still names this path. Up navigation targets the first
 * class in activity_000_classes that is not this one.
 */
package kawasaki.ninja;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

public class Gallery132409_Content extends AndromoActivity {
	/**
	 * Shared by all instances; it has no state of its own.
	 */
	private static AndromoActivity.ParentNavigation parentNavigation = new AndromoActivity.ParentNavigation();

	@Override
	protected boolean isParentReachable() {
		return parentNavigation.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Photo Content";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery132409_Content_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_content_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Gallery132409_Content_activity_title);

		// The same asset folder as Gallery132409.getPhotoPath.
		int position = getIntent().getIntExtra("index_position", 0);
		// A missing extra gives index 0, the first photo; an index past the array's end throws.
		String path = "Gallery132409/gallery_758199_353652_132409/"
				+ getResources().getStringArray(R.array.Gallery132409_photo_files)[position];
		ImageView photo = findViewById(R.id.photo);
		// Marks the pending path, so a late loader result can check that it is still wanted.
		photo.setTag(path);
		BitmapDrawable value = ThumbnailCache.getInstance(this).get(path, new ThumbnailLoader(photo, path));
		if (value != null) {
			photo.setImageDrawable(value);
			// On a hit no loader runs, so the marker is cleared here, as the loader does after
			// setting an image.
			photo.setTag(null);
		}
	}
}

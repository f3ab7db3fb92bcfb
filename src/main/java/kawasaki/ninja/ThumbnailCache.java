package kawasaki.ninja;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;

// One memory cache of decoded photos for the whole app, keyed by asset path.
public final class ThumbnailCache {
	private static ThumbnailCache instance;

	private final LruCache<String, BitmapDrawable> cache =
			new LruCache<String, BitmapDrawable>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String path, BitmapDrawable value) {
					return value.getBitmap().getByteCount();
				}
			};

	public static synchronized ThumbnailCache getInstance(Context context) {
		if (instance == null) {
			instance = new ThumbnailCache();
		}
		return instance;
	}

	// Answers the cached drawable, or starts the task that loads it and answers null.
	public BitmapDrawable get(String path, ThumbnailLoader task) {
		BitmapDrawable value = cache.get(path);
		if (value == null) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		return value;
	}

	void put(String path, BitmapDrawable value) {
		cache.put(path, value);
	}
}

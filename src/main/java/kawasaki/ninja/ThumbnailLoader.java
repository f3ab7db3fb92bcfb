package kawasaki.ninja;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

// Decodes an asset off the main thread, caches it, and shows it if the view still waits for it.
public class ThumbnailLoader extends AsyncTask<Void, Void, BitmapDrawable> {
	private final ImageView imageView;
	private final String path;

	public ThumbnailLoader(ImageView imageView, String path) {
		this.imageView = imageView;
		this.path = path;
	}

	@Override
	protected BitmapDrawable doInBackground(Void... params) {
		Resources resources = imageView.getResources();
		InputStream in = null;
		try {
			in = resources.getAssets().open(path);
			BitmapDrawable value = new BitmapDrawable(resources, BitmapFactory.decodeStream(in));
			ThumbnailCache.getInstance(imageView.getContext()).put(path, value);
			return value;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException ignore) {
			}
		}
	}

	@Override
	protected void onPostExecute(BitmapDrawable value) {
		// The holder may have been bound to another photo since: its tag then names another path.
		if (value != null && path.equals(imageView.getTag())) {
			imageView.setImageDrawable(value);
			imageView.setTag(null);
		}
	}
}

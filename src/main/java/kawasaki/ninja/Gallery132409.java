/*
 * Shows the gallery's photos as a grid of square thumbnails loaded from app assets. A tap opens a
 * detail screen, and a long press offers a context menu to set the photo as wallpaper or to share
 * it. onCreate sizes the thumbnails from the display and wires PhotoAdapter, which fetches
 * thumbnails through the shared ThumbnailCache. Each menu item carries the adapter position as its
 * item id and the action as its group id. The wallpaper path may first wait for a storage
 * permission, then copies the asset to a public Pictures folder, registers it with MediaStore and
 * opens an ACTION_ATTACH_DATA chooser, falling back to WallpaperManager.setStream.
 * wallpaperPending links setWallpaper to WallpaperReceiver so the success toast follows only
 * changes this screen started.
 */
package kawasaki.ninja;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery132409 extends AndromoActivity implements OnIndexItemClickListener {
	/**
	 * Computed once at class load and read by the static view holder to decide which context menu
	 * entries exist.
	 */
	private static boolean wallpaperEnabled = !WallpaperSettings.isDisabled();
	private static boolean shareEnabled = true;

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
		return false;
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
		return "Photo Index";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Gallery132409_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.photo_index_main);
	}

    protected RecyclerView recyclerView;
    protected RecyclerView.LayoutManager layoutManager;
    PhotoAdapter adapter;
    /**
     * -1 means not yet chosen; onCreate fills it from DisplayModeHelper only while it still holds
     * -1.
     */
    int displayMode = -1;

	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or the
	 * second one fails.
	 */
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();

	private final class WallpaperReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The toast appears only when the WallpaperManager fallback set the flag; wallpaper
			// changes from elsewhere pass silently, and clearing the flag limits it to one toast
			// per request.
			if (wallpaperPending) {
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
				wallpaperPending = false;
			}
		}
	}

    private int thumbSize = 0;
    private int columnCount = 0;
    /**
     * 1 selects a grid; 0 or any other value gives a single-column list.
     */
    private int layoutType = 1;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Register wallpaper receiver
		final IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		registerReceiver(wallpaperReceiver, filter);

		if(displayMode == -1) {
			displayMode = DisplayModeHelper.getDisplayMode(this);
		}

		setToolbarTitle(R.string.Gallery132409_activity_title);

        recyclerView = findViewById(R.id.recycler);
        if (recyclerView != null) {
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            // Columns are rounded up so whole thumbnails fill the width exactly. For 1000x1920:
            // min(333, 640) = 333, 1000 / 333 = 3, but 3 < 3.003 so 4 columns and a final size of
            // 250. For 1080x1920 the size stays 360 with 3 columns.
            thumbSize = Math.min(display.getWidth() / 3, display.getHeight() / 3);
            columnCount = display.getWidth() / thumbSize;
            if(columnCount < (double) display.getWidth() / thumbSize) columnCount+=1;
            thumbSize = display.getWidth() / columnCount;

            recyclerView.setHasFixedSize(true);

            switch (layoutType) {
                case 0 :
                    layoutManager = new LinearLayoutManager(this);
                    break;
                case 1 :
                    layoutManager = new GridLayoutManager(this, columnCount);
                    break;
                default:
                    layoutManager = new LinearLayoutManager(this);
                    break;
            }

            recyclerView.setLayoutManager(layoutManager);
            // The activity is passed as the click listener, so a tap reaches onIndexItemClick.
            adapter = new PhotoAdapter(this, thumbSize, this);
            if (layoutType == 1)
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4f));
            recyclerView.setAdapter(adapter);
        }

		ContentAds.load(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(wallpaperReceiver);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    /**
     * Static, so it keeps no reference to the activity beyond the listener it is given. The
     * file-name array is read once in the constructor, and its length is the item count.
     */
    public static final class PhotoAdapter extends RecyclerView.Adapter {
		private final LayoutInflater inflater;
        private OnIndexItemClickListener listener;

    	public static final class ThumbnailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
			View.OnCreateContextMenuListener {

			private OnIndexItemClickListener listener;
			ImageView thumbnail = null;

			public ThumbnailViewHolder(View itemView, int thumbSize, OnIndexItemClickListener listener) {
                super(itemView);

				this.listener = listener;

                itemView.setOnClickListener(this);
                // With both actions disabled no context menu listener is set, so a long press
                // shows nothing.
                if (wallpaperEnabled || shareEnabled) {
                    itemView.setOnCreateContextMenuListener(this);
                }

				thumbnail = itemView.findViewById(R.id.thumbnail);

				if (thumbnail != null) {
                    // Forces a square thumbSize by thumbSize thumbnail, matching the column width
                    // computed in onCreate.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(thumbSize, thumbSize);
                    thumbnail.setLayoutParams(lp);
                }
			}

			@Override
			public void onClick(View view) {
				if(this.listener != null) {
					// getAdapterPosition can be RecyclerView.NO_POSITION for an unbound holder; it
					// is passed to the listener unchanged.
					int position = getAdapterPosition();
					listener.onIndexItemClick(position);
				}
			}

			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// The position becomes the item id so onContextItemSelected can tell which photo
				// was pressed. The group id picks the action: ContextMenu.FIRST for wallpaper and
				// 3 for share.
				final int id = getAdapterPosition();
				menu.setHeaderTitle(R.string.photo_context_menu_title);
				if (wallpaperEnabled)
					menu.add(ContextMenu.FIRST, id, 0, R.string.photo_context_menu_wallpaper);
				if (shareEnabled)
					menu.add(3, id, 0, R.string.photo_context_menu_share);
			}
		}

        private int thumbSize;
    	Resources resources;
    	String[] photoPaths;
    	private ThumbnailCache imageCache = null;
    	int photoIndexArrayId = R.array.Gallery132409_photo_index_files;

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ThumbnailViewHolder thumbnailHolder = (ThumbnailViewHolder) holder;
            if (thumbnailHolder == null || thumbnailHolder.thumbnail == null) return;

            // Asset-relative path made of the gallery folder prefix and the file name at this
            // position.
            String path =  "Gallery132409/gallery_758199_353652_132409/" + photoPaths[position];

            final ThumbnailLoader task = new ThumbnailLoader(thumbnailHolder.thumbnail, path);
            // The tag records the path the view now expects. ThumbnailCache.get gets the loader
            // task with the path; a non-null return is a cached drawable shown at once, after
            // which the tag is cleared.
            thumbnailHolder.thumbnail.setTag(path);

            BitmapDrawable value = imageCache.get(path, task);
            if(value != null) {
                thumbnailHolder.thumbnail.setImageDrawable(value);
                thumbnailHolder.thumbnail.setTag(null);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);
            return new ThumbnailViewHolder(itemView, thumbSize, listener);
        }

        public PhotoAdapter(Context context, int thumbSize, OnIndexItemClickListener listener) {
                inflater = LayoutInflater.from(context);
                imageCache = ThumbnailCache.getInstance(context);
                resources = context.getResources();
                // Indices of this array are the adapter positions shown by the grid.
                photoPaths = resources.getStringArray(photoIndexArrayId);

                this.thumbSize = thumbSize;
                this.listener = listener;
        }

        @Override
        public int getItemCount() {
                return photoPaths.length;
        }
    }

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the adapter position set in onCreateContextMenu.
		final int id = item.getItemId();
		// getAdapterPosition() returns NO_POSITION when the holder is not bound, so there is
		// no photo to act on.
		if (id != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				case ContextMenu.FIRST:
					if (wallpaperEnabled) {
						// Both values are kept so onRequestPermissionsResult can finish the
						// wallpaper request after the permission dialog returns.
						permissionRequestCode = 2;
						pendingItemId = id;
						final int writePermissionResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
						// Without the permission, the break leaves the switch and the method
						// returns true; the wallpaper is set later only if permission is then
						// granted.
						if (writePermissionResult != PackageManager.PERMISSION_GRANTED) {
							// Only the OK button requests the permission; Cancel does nothing and
							// the pending id stays stored.
							if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
								String permissionRequestText = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
											case DialogInterface.BUTTON_POSITIVE:
												ActivityCompat.requestPermissions(Gallery132409.this,
													new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
												break;
											default:
												break;
										}
									}
								};
								new AlertDialog.Builder(this)
									.setMessage(permissionRequestText)
									.setPositiveButton(android.R.string.ok, listener)
									.setNegativeButton(android.R.string.cancel, listener)
									.create().show();
							} else {
								// The literal 2 matches the case handled in
								// onRequestPermissionsResult.
								ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									2);
							}
							break;
						}
						setWallpaper(pendingItemId);
					}
					break;
				// Group 2 is consumed without any action.
				case 2:
					break;
				case 3:
					if (shareEnabled) {
						Intent chooserIntent;
						if (shareEnabled) {
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("image/jpeg");
							// getPhotoPath reads a different array from the adapter's, so both
							// arrays must list the same photos in the same order.
							String photoPath = getPhotoPath(id);
							if(photoPath != "") {
								shareIntent.putExtra(Intent.EXTRA_STREAM,
				                    Uri.parse("content://kawasaki.ninja.provider.FileAssetProvider/" + photoPath));
								chooserIntent = Intent.createChooser(shareIntent, getString(R.string.share_using));
							} else {
								chooserIntent = null;
							}
						} else {
							chooserIntent = null;
						}
					if (chooserIntent != null) {
						startActivity(chooserIntent);
					}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	private int pendingItemId;
	int permissionRequestCode;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 2 is handled here. An empty grantResults, as when the request is
		// interrupted, sets no wallpaper.
		switch (requestCode) {
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setWallpaper(pendingItemId);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Maps a position to its asset path, or "" when that entry is empty. For the entry "a.jpg" the
	 * result is the gallery folder prefix followed by "/a.jpg".
	 */
	private String getPhotoPath(int itemId) {
		Resources resources = getResources();
		String[] photoPaths = resources.getStringArray(R.array.Gallery132409_photo_files);
		if (photoPaths[itemId] != "") {
			return "Gallery132409/gallery_758199_353652_132409/" + photoPaths[itemId];
		}
		return "";
	}

	private int pendingId = -1;
	private boolean wallpaperPending = false;

	private void setWallpaper(int id) {
		if (wallpaperEnabled) {
			// On Gingerbread or newer, or when WallpaperCompat allows it, the photo is handed to a
			// "set as" chooser; otherwise it is written directly with WallpaperManager.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD || WallpaperCompat.canAttachData()) {
				if (wallpaperEnabled) {
					String photoPath = getPhotoPath(id);
					if (!photoPath.equals("")) {
						Uri uri = prepareWallpaperUri(id, wallpaperEnabled);
						Uri result = null;
						File file = new File(uri.getPath());
						String filePath = file.getAbsolutePath();
						ContentResolver cr = getContentResolver();
						// Looks for an existing MediaStore row whose DATA column equals the copied
						// file's path; if none exists and the file is present, a new row is
						// inserted, so repeated requests for the same file reuse one entry.
						Cursor imageCursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								new String[]{MediaStore.Images.ImageColumns._ID}, MediaStore.Images.ImageColumns.DATA + "=? ",
								new String[]{filePath}, null);
						if (imageCursor != null && imageCursor.moveToFirst()) {
							int mediaId = imageCursor.getInt(imageCursor.getColumnIndex(MediaStore.MediaColumns._ID));
							result = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(mediaId));
						} else {
							if (file.exists()) {
								ContentValues values = new ContentValues();
								values.put(MediaStore.Images.ImageColumns.DATA, filePath);
								result = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
							}
						}
						if (imageCursor != null) {
							imageCursor.close();
						}
						if (result != null) {
							Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
							intent.setDataAndType(result, "image/*");
							intent.putExtra("mimeType", "image/*");
							// Lets whichever app is chosen read and write the MediaStore entry.
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
							Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
							chooserIntent.addFlags(
									Intent.FLAG_ACTIVITY_NEW_TASK);
							getActivityTitleForAnalytics();
							try {
								startActivity(chooserIntent);
							} catch (ActivityNotFoundException e) {
								if (WallpaperCompat.hasFallback()) {
									WallpaperCompat.openFallback(this);
								} else {
									try {
										if (!photoPath.equals("")) {
											try {
												// Set before setStream so the
												// ACTION_WALLPAPER_CHANGED broadcast it causes finds
												// the flag; reset on failure so a later outside
												// change shows no toast.
												wallpaperPending = true;
												InputStream imageStream = getResources().getAssets().open(photoPath);
												WallpaperManager manager = WallpaperManager.getInstance(this);
												try {
													manager.setStream(imageStream);
												} finally {
													// The asset stream is closed even when setStream
													// throws.
													imageStream.close();
												}
												getActivityTitleForAnalytics();
											} catch (IOException e2) {
												wallpaperPending = false;
												Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
											}
										}
									} catch (NullPointerException ignore) {
									}
								}

							}
						}
					}
				}
			} else {
				if (wallpaperEnabled) {
					String photoPath = getPhotoPath(id);
					if (!photoPath.equals("")) {
						try {
							wallpaperPending = true;
							InputStream imageStream = getResources().getAssets().open(photoPath);
							WallpaperManager manager = WallpaperManager.getInstance(this);
							try {
								manager.setStream(imageStream);
							} finally {
								imageStream.close();
							}
							getActivityTitleForAnalytics();
						} catch (IOException e) {
							wallpaperPending = false;
							Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	private Uri prepareWallpaperUri(int id, boolean forWallpaper) {
		File file = null;
		Uri uri = null;

		String photoPath = getPhotoPath(id);
		if (!photoPath.equals("")) {
			Uri dstUri = Uri.parse(photoPath);
			if (dstUri != null) {
				String lastSegment = dstUri.getLastPathSegment();
				int indexOfExtension = lastSegment.lastIndexOf(".");
				String ext = lastSegment.substring(indexOfExtension);
				String prefixForMissingFileName = forWallpaper ? "wallpaper" : "image";
				if (lastSegment != null && !"".equals(lastSegment)) {
					indexOfExtension = lastSegment.lastIndexOf(".");
					ext = lastSegment.substring(indexOfExtension);
					if (forWallpaper) {
						lastSegment = "wallpaper";
					}
				} else {
					lastSegment = prefixForMissingFileName;
					ext = ".jpg";
				}

				File dir = null;
				// Froyo and newer use the system's public Pictures directory; older versions build
				// the same location by hand under external storage.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Kawasaki Ninja Wallpaper");
				} else {
					dir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Kawasaki Ninja Wallpaper");
				}
				if (!dir.exists()) {
					// Creates the folder and any missing parents before the copy writes into it.
					dir.mkdirs();
				}

				String finalFilename = dir.getAbsolutePath();
				if (finalFilename != null) {
					finalFilename = uniqueFilePath(finalFilename, lastSegment, ext);
				}
				if (finalFilename != null) {
					uri = Uri.parse(finalFilename);
					if (uri != null) {
						file = new File(uri.getPath());
					}
				}
				if (file != null) {
					try {
						// openFd works only for assets stored uncompressed; otherwise an
						// IOException is printed and the URI is still returned without the copy.
						copyAsset(getResources().getAssets().openFd(photoPath), file);
						// Asks the media scanner to index the new file so gallery apps can see it.
						Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
						sendBroadcast(mediaScanIntent);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return uri;
	}

	private static String uniqueFilePath(String path, String name, String ext) {
		String currentName = name + ext;
		File file = new File(path, currentName);
		int i = 0;
		while(file.exists()) {
			i++;
			currentName = name + i + ext;
			file = new File(path, currentName);
		}
		return "file://" + (path + File.separator + currentName);
	}

	/**
	 * Copies the asset in 8 KB chunks through buffered streams. Failures are printed and rethrown
	 * to the caller. The finally block closes input before output, and closing the output flushes
	 * its buffer.
	 */
	private static void copyAsset(AssetFileDescriptor assetFd, File outputFile) throws IOException {
		InputStream in = null;
		OutputStream out = null;
		try {
			byte[] buffer = new byte[8192];
			in = new BufferedInputStream(assetFd.createInputStream());
			out = new BufferedOutputStream(new FileOutputStream(outputFile));

			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
		}
	}

	@Override
	public final void onIndexItemClick(int index) {
		try {
			// The detail activity is found by name at run time; if the class is missing, the tap
			// is silently ignored.
			Class<?> cls = Class.forName("kawasaki.ninja.Gallery132409_Content");
			Intent intent = new Intent(this, cls);
			// CLEAR_TOP brings an existing detail screen in this task to the top instead of
			// stacking another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// Pass the tapped position so the selected photo is shown
			intent.putExtra("index_position", index);
			ActivityLauncher.start(this, intent);
		} catch (ClassNotFoundException ignore) {
		}
	}
}

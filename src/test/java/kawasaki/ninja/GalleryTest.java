/*
 * Robolectric tests that drive the gallery from end to end. They cover launch, the grid layout for
 * each display width, a tap through to the detail screen and back up, and the long-press menu.
 * They also cover the wallpaper flow with its storage-permission request and rationale, direct
 * wallpaper setting with a single toast, and sharing through FileAssetProvider. setUp runs
 * AsyncTasks inline so thumbnails load during the test, and idle() drains the main looper after
 * each step so posted work, dialogs and broadcasts take effect before the assertions. Expected
 * images are decoded from the same assets the app reads and compared with Bitmap.sameAs.
 */
package kawasaki.ninja;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
	Application app;
	String[] photos;

	@Before
	public void setUp() {
		// Runs each AsyncTask inline on the calling thread, so a ThumbnailLoader finishes before a
		// test checks any image.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		app = RuntimeEnvironment.getApplication();
		// The array Gallery132409_Content indexes into; tile i is expected to show photos[i].
		photos = app.getResources().getStringArray(R.array.Gallery132409_photo_files);
	}

	@Test
	public void launcherOpensGalleryWithTitleAndOneSquareTilePerPhoto() throws IOException {
		// Uses the manifest's launcher intent, so this also checks that the gallery is the
		// launcher screen.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Gallery132409 gallery = Robolectric.buildActivity(Gallery132409.class, launch).setup().get();
		// Lets posted loader results reach the tiles before their drawables are read.
		idle();
		assertEquals(app.getString(R.string.Gallery132409_activity_title), gallery.getSupportActionBar().getTitle());
		RecyclerView grid = gallery.findViewById(R.id.recycler);
		assertEquals(photos.length, grid.getChildCount());
		for (int i = 0; i < photos.length; i++) {
			ImageView tile = grid.getChildAt(i).findViewById(R.id.thumbnail);
			assertEquals(tile.getWidth(), tile.getHeight());
			// The photo name is the failure message, which identifies the tile that differs.
			assertTrue(photos[i], decode(photos[i]).sameAs(((BitmapDrawable) tile.getDrawable()).getBitmap()));
		}
	}

	@Test
	public void columnsFillTheDisplayWidth() {
		// At mdpi one dp is one px: 1000dp gives 4 columns of 250 px and 1080dp gives 3 columns of
		// 360 px, each filling the width exactly.
		RuntimeEnvironment.setQualifiers("w1000dp-h1920dp-mdpi");
		assertGrid(gallery(), 4, 250);
		RuntimeEnvironment.setQualifiers("w1080dp-h1920dp-mdpi");
		assertGrid(gallery(), 3, 360);
	}

	@Test
	public void tapOpensThatPhotoWhoseUpArrowReturnsToGallery() throws IOException {
		Gallery132409 gallery = gallery();
		// The gallery shows no up arrow; the detail screen checked below does.
		assertEquals(0, gallery.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
		grid(gallery).getChildAt(1).performClick();
		Intent tap = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Gallery132409_Content.class.getName(), tap.getComponent().getClassName());
		// The second tile passes index 1; the default of -1 makes a missing extra fail.
		assertEquals(1, tap.getIntExtra("index_position", -1));

		// Builds the detail screen from the exact intent the tap produced.
		Gallery132409_Content content = Robolectric.buildActivity(Gallery132409_Content.class, tap).setup().get();
		idle();
		ImageView photo = content.findViewById(R.id.photo);
		assertTrue(decode(photos[1]).sameAs(((BitmapDrawable) photo.getDrawable()).getBitmap()));

		assertTrue((content.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		// A handled result, the started gallery and the finishing flag together show that the up
		// path ran rather than the default handling.
		assertTrue(shadowOf(content).clickMenuItem(android.R.id.home));
		assertEquals(Gallery132409.class.getName(), shadowOf(content).getNextStartedActivity().getComponent().getClassName());
		assertTrue(content.isFinishing());
	}

	@Test
	public void longPressOffersWallpaperAndShare() {
		AlertDialog menu = longPress(gallery(), 0);
		assertEquals(app.getString(R.string.photo_context_menu_title), shadowOf(menu).getTitle());
		// Item 0 is wallpaper and item 1 is share; the choose() calls below rely on this order.
		assertEquals(app.getString(R.string.photo_context_menu_wallpaper), item(menu, 0));
		assertEquals(app.getString(R.string.photo_context_menu_share), item(menu, 1));
	}

	@Test
	public void wallpaperCopiesPhotoIntoPicturesAndOffersSetAs() throws IOException {
		shadowOf(app).grantPermissions(WRITE);
		Gallery132409 gallery = gallery();
		choose(gallery, 2, 0);
		// The first copy is named wallpaper.jpg; a second copy of the same photo gets
		// wallpaper1.jpg instead of overwriting the first.
		assertSetAsStarted(gallery, "wallpaper.jpg", photos[2]);
		choose(gallery, 2, 0);
		assertSetAsStarted(gallery, "wallpaper1.jpg", photos[2]);

		// A MediaStore row with _ID 7 for the images URI makes the next choice reuse that entry,
		// giving .../media/7, and the cursor must then be closed.
		RoboCursor row = new RoboCursor();
		row.setColumnNames(List.of(MediaStore.Images.ImageColumns._ID));
		row.setResults(new Object[][]{{7}});
		shadowOf(gallery.getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		choose(gallery, 2, 0);
		Intent setAs = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content://media/external/images/media/7", setAs.getData().toString());
		assertTrue(row.getCloseWasCalled());
	}

	@Test
	public void wallpaperAsksForPermissionAndGoesOnOnlyOnAGrant() throws IOException {
		Gallery132409 gallery = gallery();
		choose(gallery, 1, 0);
		// Without a grant, choosing wallpaper requests WRITE with request code 2.
		assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
		assertArrayEquals(new String[]{WRITE}, shadowOf(gallery).getLastRequestedPermission().requestedPermissions);
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(gallery).getNextStartedActivity().getAction());

		// A denial and an empty result, as after an interrupted request, must both start nothing.
		gallery.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_DENIED});
		gallery.onRequestPermissionsResult(2, new String[]{WRITE}, new int[0]);
		assertNull(shadowOf(gallery).getNextStartedActivity());

		shadowOf(app).grantPermissions(WRITE);
		// Only a grant resumes the flow, and it resumes with the photo chosen earlier, index 1.
		gallery.onRequestPermissionsResult(2, new String[]{WRITE}, new int[]{PackageManager.PERMISSION_GRANTED});
		assertSetAsStarted(gallery, "wallpaper.jpg", photos[1]);
	}

	@Test
	public void wallpaperRationaleDialogRequestsPermissionOnOk() {
		// Forces the rationale path, so a dialog appears before any permission request.
		shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE, true);
		Gallery132409 gallery = gallery();
		choose(gallery, 0, 0);
		android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.file_save_permission_request),
				((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
		// No request yet, because the rationale dialog has to come first.
		assertNull(shadowOf(gallery).getLastRequestedPermission());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the OK button's handling run before the request is checked.
		idle();
		assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);
	}

	@Test
	public void withoutSetAsAppWallpaperIsSetDirectlyAndToastedOnce() throws IOException {
		shadowOf(app).grantPermissions(WRITE);
		// Makes starting an unresolvable intent fail, so no set-as app exists and the app must set
		// the wallpaper itself.
		shadowOf(app).checkActivities(true);
		choose(gallery(), 3, 0);
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertTrue(decode(photos[3]).sameAs(wallpaper));
		// No toast appears until the system reports the change.
		assertEquals(0, ShadowToast.shownToastCount());

		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		idle();
		assertEquals(app.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
		// A second change broadcast must not toast again, so the count stays at 1.
		app.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
		idle();
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void shareHandsOnAUriThatReadsThePhoto() throws IOException {
		Gallery132409 gallery = gallery();
		choose(gallery, 1, 1);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(app.getString(R.string.share_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The share URI is the provider authority followed by the asset path.
		assertEquals("content://kawasaki.ninja.provider.FileAssetProvider/" + Launch.DIR + photos[1], stream.toString());
		// Reading through the resolver must yield the asset's exact bytes.
		assertArrayEquals(asset(photos[1]), app.getContentResolver().openInputStream(stream).readAllBytes());
	}

	@Test(expected = FileNotFoundException.class)
	public void sharedUriOfNoAssetFailsToOpen() throws IOException {
		// A path that names no asset must fail to open.
		app.getContentResolver().openInputStream(Uri.parse("content://kawasaki.ninja.provider.FileAssetProvider/none.jpg"));
	}

	private void assertSetAsStarted(Gallery132409 gallery, String name, String photo) throws IOException {
		// Copies land in a subfolder of the public Pictures directory.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Kawasaki Ninja Wallpaper/" + name);
		assertArrayEquals(asset(photo), new FileInputStream(copy).readAllBytes());
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		Intent setAs = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
		assertTrue(setAs.getData().toString().startsWith("content://media/external/images/media/"));
		int grants = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
		// Both the read and the write URI grants must be set on the set-as intent.
		assertEquals(grants, setAs.getFlags() & grants);
	}

	private void assertGrid(Gallery132409 gallery, int columns, int size) {
		// The span count is the number of columns.
		assertEquals(columns, ((GridLayoutManager) grid(gallery).getLayoutManager()).getSpanCount());
		ImageView tile = grid(gallery).getChildAt(0).findViewById(R.id.thumbnail);
		// Layout size is in px; with mdpi qualifiers it equals the dp value.
		assertEquals(size, tile.getLayoutParams().width);
		assertEquals(size, tile.getLayoutParams().height);
	}

	private Gallery132409 gallery() {
		Gallery132409 gallery = Robolectric.buildActivity(Gallery132409.class).setup().get();
		idle();
		return gallery;
	}

	private static RecyclerView grid(Gallery132409 gallery) {
		return gallery.findViewById(R.id.recycler);
	}

	private static AlertDialog longPress(Gallery132409 gallery, int tile) {
		grid(gallery).getChildAt(tile).performLongClick();
		idle();
		// The long press shows the context menu as an alert dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void choose(Gallery132409 gallery, int tile, int item) {
		// Clicks the given menu row, then drains the looper so its action runs.
		shadowOf(longPress(gallery, tile)).clickOnItem(item);
		idle();
	}

	private static String item(AlertDialog menu, int i) {
		// Menu rows are MenuItems; their titles are compared with string resources.
		return ((MenuItem) menu.getListView().getAdapter().getItem(i)).getTitle().toString();
	}

	private Bitmap decode(String photo) throws IOException {
		// Uses the same folder prefix the app uses for photo paths.
		return BitmapFactory.decodeStream(app.getAssets().open(Launch.DIR + photo));
	}

	private byte[] asset(String photo) throws IOException {
		return app.getAssets().open(Launch.DIR + photo).readAllBytes();
	}

	private static void idle() {
		// Runs everything queued on the main looper: posted loads, dialog clicks and broadcast
		// receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}
}

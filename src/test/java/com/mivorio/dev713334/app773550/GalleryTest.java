/*
 * Robolectric tests drive the gallery activity through browsing, caption toggling, sharing through
 * its content provider and setting a wallpaper. Each test starts from an activity opened at index
 * position 1 and drawn with native graphics, so real pixels and sizes can be checked. Tests reach
 * live pages through the activity's adapter. They call idle() between steps so that work the
 * gallery posts has landed before they assert. The wallpaper tests register MediaIndex under the
 * "media" authority, so that the gallery's media-store lookup sees the file it wrote.
 */
package com.mivorio.dev713334.app773550;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
    /**
     * JUnit builds a new test-class instance for each test, so every test gets its own fully
     * set-up activity, opened with index_position 1.
     */
    private ActivityController<Gallery194881_Content> controller = Robolectric.buildActivity(Gallery194881_Content.class,
            new Intent(RuntimeEnvironment.getApplication(), Gallery194881_Content.class).putExtra("index_position", 1)).setup();
    /**
     * Reassigned after recreate(), because recreation yields a new activity object whose pages
     * replace the old ones.
     */
    private Gallery194881_Content gallery = controller.get();

    /**
     * Goes through the adapter's pages entry for the position and then that entry's get(), so it
     * only works for pages the adapter has already created.
     */
    private View page(int position) {
        return gallery.adapter.pages.get(position).get().getView();
    }

    /**
     * Each of the 20 rounds advances the main looper's clock by 10 ms and then sleeps 10 ms of
     * real time. Delayed posts therefore run, and work on other threads gets time to finish and
     * post back. One call is about 200 ms of each clock.
     */
    private void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    @Test
    public void browsesFromTheIndexAndGoesUp() throws Exception {
        View page = page(1);
        ImageView image = page.findViewById(R.id.photo_image);
        // The photo arrives later than setup, so this waits until the image has a drawable and no
        // pending layout. It gives up after 100 idle() calls, which is about 20 s of real sleep.
        for (int i = 0; i < 100 && (image.getDrawable() == null || image.isLayoutRequested()); i++) {
            idle();
        }
        assertEquals(1, gallery.pager.getCurrentItem());
        // The expected height is three quarters of the width using integer division: a width of
        // 400 must give a height of 300.
        assertEquals(image.getWidth() * 3 / 4, image.getHeight());
        Bitmap drawn = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
        image.draw(new Canvas(drawn));
        // The image is drawn into its own bitmap and the centre pixel is sampled. For a green
        // square on white, that pixel must be strongly green (over 120) and weakly red (under
        // 100).
        int centre = drawn.getPixel(drawn.getWidth() / 2, drawn.getHeight() / 2);
        assertTrue(Color.green(centre) > 120 && Color.red(centre) < 100);
        int[] photoAt = new int[2];
        image.getLocationInWindow(photoAt);
        int barHeight = gallery.getActionBar().getHeight();
        // The photo's top in window coordinates must lie at or below the action bar's height, so
        // the bar does not cover it.
        assertTrue(barHeight > 0 && photoAt[1] >= barHeight);
        assertEquals("Green square", ((TextView) page.findViewById(R.id.photo_title)).getText().toString());
        assertEquals("A green square on white.", ((TextView) page.findViewById(R.id.photo_caption)).getText().toString());

        // The home item is the up button, and it must start Activity000.
        shadowOf(gallery).clickMenuItem(android.R.id.home);
        assertEquals(Activity000.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void captionsToggleOnLivePagesAndSurviveRecreation() throws Exception {
        // One click turns captions off. Positions 0 to 2 (the pages around index 1 that already
        // exist) must all hide their caption, which shows that the toggle reaches live pages and
        // not only new ones.
        shadowOf(gallery).clickMenuItem(R.id.captions);
        idle();
        for (int i = 0; i < 3; i++) {
            assertEquals(View.GONE, page(i).findViewById(R.id.photo_caption).getVisibility());
        }
        // recreate() rebuilds the activity as on a configuration change, so captions still being
        // hidden shows the setting is restored. The second click must show them again at once,
        // with no idle().
        gallery = controller.recreate().get();
        idle();
        assertEquals(View.GONE, page(1).findViewById(R.id.photo_caption).getVisibility());
        shadowOf(gallery).clickMenuItem(R.id.captions);
        assertEquals(View.VISIBLE, page(2).findViewById(R.id.photo_caption).getVisibility());
    }

    @Test
    public void sharesThroughTheProvider() throws Exception {
        // Share starts a chooser. The real send intent is the chooser's EXTRA_INTENT, and its
        // EXTRA_STREAM is the provider uri.
        shadowOf(gallery).clickMenuItem(R.id.share);
        Intent send = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        ContentResolver resolver = gallery.getContentResolver();
        // substring(1) drops the leading slash, so a path "/photo2.jpg" opens the asset
        // "photo2.jpg".
        byte[] photo = read(gallery.getAssets().open(uri.getPath().substring(1)));
        // The provider's row must report the display name, a size equal to the asset's byte count,
        // and the JPEG type.
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("photo2.jpg", row.getString(row.getColumnIndex("_display_name")));
            assertEquals(photo.length, row.getLong(row.getColumnIndex("_size")));
            assertEquals("image/jpeg", row.getString(row.getColumnIndex("mime_type")));
        }
        assertArrayEquals(photo, read(resolver.openAssetFileDescriptor(uri, "r").createInputStream()));

        // Appending a segment yields a uri that names no asset. The open must fail with
        // FileNotFoundException, whose message is unable_to_open_file formatted with that uri.
        Uri missing = Uri.withAppendedPath(uri, "none.jpg");
        try {
            resolver.openAssetFileDescriptor(missing, "r");
            fail();
        } catch (FileNotFoundException e) {
            assertEquals(gallery.getString(R.string.unable_to_open_file, missing), e.getMessage());
        }
    }

    /**
     * Android's media store as the gallery asks it: it has indexed each file written into
     * Pictures, as Android does when the file is made (Robolectric's doesn't), under id 7.
     */
    public static class MediaIndex extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Treats the first selection argument as a file path. It returns one row only if a file
         * exists there, and otherwise an empty cursor. The row holds a single value, so the
         * projection is expected to name one column.
         */
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            if (new File(a[0]).isFile()) c.addRow(new Object[]{7});
            return c;
        }
        /**
         * The remaining operations do nothing.
         */
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void setsWallpaperFromTheContextMenuAfterThePermission() throws Exception {
        // "media" is the media store's authority, so the gallery's queries reach MediaIndex.
        Robolectric.setupContentProvider(MediaIndex.class, "media");
        // With the rationale flag set, the flow goes long click, then the first item of the
        // context dialog, then the positive button of the latest dialog, which must end in a
        // permission request with code 2.
        shadowOf(gallery.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        assertTrue(page(1).findViewById(R.id.photo_image).performLongClick());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, shadowOf(gallery).getLastRequestedPermission().requestCode);

        // Robolectric does not answer requestPermissions by itself, so the test grants the
        // permission and delivers the result by hand, using the same request code.
        shadowOf(gallery.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        gallery.onRequestPermissionsResult(2, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent attach = shadowOf(gallery).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_ATTACH_DATA, attach.getAction());
        // Id 7 is the one MediaIndex reports for any existing file, so this uri shows the saved
        // file was found in the index.
        assertEquals(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7"), attach.getData());
    }

    @Test
    public void setsWallpaperDirectlyWhereNoAppTakesIt() throws Exception {
        Robolectric.setupContentProvider(MediaIndex.class, "media");
        shadowOf(gallery.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // With activity checking on, an intent that no activity resolves is not started. This
        // pushes the gallery onto its direct WallpaperManager path.
        shadowOf(gallery.getApplication()).checkActivities(true);
        shadowOf(gallery).clickMenuItem(R.id.set_as_wallpaper);
        assertNotNull(shadowOf(WallpaperManager.getInstance(gallery)).getBitmap(WallpaperManager.FLAG_SYSTEM));
        // The test sends the wallpaper-changed broadcast itself, and the gallery must then show
        // the success toast.
        gallery.sendBroadcast(new Intent(Intent.ACTION_WALLPAPER_CHANGED));
        idle();
        assertEquals(gallery.getString(R.string.wallpaper_set_successfully), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reads the stream to its end and closes it, even when reading fails.
     */
    private static byte[] read(InputStream in) throws Exception {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}

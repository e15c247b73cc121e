/*
 * Shows a fixed set of bundled asset photos in a swipeable pager, one PhotoViewerFragment per
 * page, and offers caption toggling, sharing and "use as wallpaper" from the options and context
 * menus. The photo_files string array drives everything: getPhotoPath turns a page position into
 * an asset path, the adapter builds fragments from it, and both the share and wallpaper flows
 * start from it. Setting a wallpaper first goes through setWallpaper's storage-permission check
 * (request code 2), then applyWallpaper either streams the asset into WallpaperManager or copies
 * it to Pictures and opens an "attach data" chooser. captionsOn is shared by every page and kept
 * across recreation under "CaptionState". A receiver registered in onCreate and unregistered in
 * onDestroy confirms wallpaper changes this activity started.
 */
package com.mivorio.dev713334.app773550;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class Gallery194881_Content extends MivorioActivity implements ViewPager.OnPageChangeListener {
    /**
     * Created in onCreate; the captions toggle reads its pages map to reach live fragments.
     */
    PhotoPagerAdapter adapter;

    /**
     * When true, onCreate starts the pager at the "index_position" extra of the launching intent.
     */
    private boolean readIntentIndex = true;
    /**
     * Request code used by the rationale dialog's button; setWallpaper sets it to 2 so it matches
     * the case handled in onRequestPermissionsResult.
     */
    private int permissionRequest;
    /**
     * Read once at construction; gates the wallpaper menu entries and all of applyWallpaper.
     */
    private boolean wallpaperEnabled = WallpaperSupport.isAvailable();
    private boolean shareEnabled = true;
    private boolean captionsDefault = true;
    /**
     * Must stay registered only between onCreate and onDestroy, which pair the register and
     * unregister calls.
     */
    private final BroadcastReceiver wallpaperReceiver = new WallpaperChangedReceiver();
    /**
     * Set just before WallpaperManager.setStream and cleared on failure or by the receiver, so the
     * success toast only appears for a change this activity made.
     */
    private boolean wallpaperPending = false;
    /**
     * Caption visibility for all pages; new fragments get it in getItem, and the captions menu
     * item flips it.
     */
    private boolean captionsOn = captionsDefault;
    private AdHelper adHelper = null;

    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
    PhotoViewPager pager;
    
    int pendingPosition = -1;

    private static String uniqueFileUri(String externalStorageDirectory, String baseName, String extension) {
        String fileName = baseName+extension;
        File file = new File(externalStorageDirectory, fileName);
        
        int suffix = 0;

        while(file.exists()) {
            suffix++;
            fileName = baseName+suffix+extension;
            file = new File(externalStorageDirectory, fileName);
        }

        return "file://"+externalStorageDirectory+File.separator+fileName;
    }
    
    private Uri copyToPictures(int position, boolean asWallpaper) {
        String assetUri = getPhotoPath(position);
        
        if ( assetUri != "" ) {
            
            Uri assetPathUri = Uri.parse(assetUri);
            
            if ( assetPathUri != null ) {
                File destination;
                
                // For "Gallery194881/gallery_773550_713334_194881/a.png" the last segment is
                // "a.png" and the extension below, taken from the last dot, is ".png" with the dot
                // included.
                String fileName = assetPathUri.getLastPathSegment();
                int extensionStart = fileName.lastIndexOf(".");
                String extension = fileName.substring(extensionStart);
                
                // Wallpaper copies are renamed "wallpaper" but keep the source extension, so
                // repeated uses give wallpaper.png, wallpaper1.png and so on; other copies keep
                // the segment as their base name.
                if ( asWallpaper ) {
                    if ( fileName == null || "".equals(fileName) ) {
                        fileName = "wallpaper";
                        extension = ".jpg";
                    } else {
                        extensionStart = fileName.lastIndexOf(".");
                        extension = fileName.substring(extensionStart);
                        fileName = "wallpaper";
                    }
                } else {
                    if ( fileName == null || "".equals(fileName) ) {
                        fileName = "image";
                        extension = ".jpg";
                    }
                }
                
                // getExternalStoragePublicDirectory exists from API 8 (FROYO); older builds
                // assemble the same Pictures path by hand under the storage root.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                    destination = new File(
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                            File.separator+"Harris J Full Mp3 Songs");
                } else {
                    destination = new File(Environment.getExternalStorageDirectory() +
                            File.separator+"Pictures"+File.separator+"Harris J Full Mp3 Songs");
                }
                // mkdirs also creates missing parent folders, which must exist before the copy can
                // open the target file.
                if (!destination.exists()) {
                    destination.mkdirs();
                }

                Uri uri = null;

                String externalStoragePath = destination.getAbsolutePath();

                if (externalStoragePath != null) {
                    externalStoragePath = uniqueFileUri(externalStoragePath, fileName, extension);
                }

                if ( externalStoragePath != null ) {
                    uri = Uri.parse(externalStoragePath);
                }

                File destFile = null;

                if ( uri != null ) {
                    destFile = new File(uri.getPath());
                }

                if (destFile != null) {
                    //
                    // Copy the source asset to the destination file, then scan it.
                    //
                    try {
                        // Copy the asset.
                        copyAsset(getResources().getAssets().openFd(assetUri), destFile);

                        //
                        // Scan the destination.
                        //
                        Intent scanPhotoIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri);
                        sendBroadcast(scanPhotoIntent);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                return uri;
            }
        }
        
        return null;
    }
    
    /**
     * Entry point from both menus. If write-storage permission is already granted, it applies the
     * current page as wallpaper at once; otherwise it requests the permission, after a rationale
     * dialog when the system asks for one, and onRequestPermissionsResult finishes the job once
     * the permission is granted.
     */
    private void setWallpaper() {
        permissionRequest = 2;
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial; the dialog's OK button requests again, while Cancel
            // does nothing because the switch handles only the positive button.
            if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String description = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener dialogHandler = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            //
                            // Request the permission...
                            //
                            Gallery194881_Content.this.requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    permissionRequest);
                            break;
                        }
                    }
                };
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                    .setMessage(description)
                    .setPositiveButton(android.R.string.ok, dialogHandler)
                    .setNegativeButton(android.R.string.cancel, dialogHandler);
                android.app.AlertDialog alert = builder.create();
                alert.show();

            } else {
                //
                // No explanation needed, we can request the permission.
                //
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);

                // request is asynchronous.
            }
        } else {
            applyWallpaper(pager.getCurrentItem());
        }
    }
    
    /**
     * Uses one of two strategies. Before Gingerbread, unless CompatHelper reports stream support,
     * it writes the asset straight into WallpaperManager. Otherwise it copies the photo to
     * Pictures, finds or creates its MediaStore row, and offers an ACTION_ATTACH_DATA chooser. If
     * no activity can take that chooser, it falls back to CompatHelper's dialog or to the direct
     * stream.
     */
    private void applyWallpaper(int position) {
        if ( wallpaperEnabled ) {
            // The direct path sets wallpaperPending first, so the ACTION_WALLPAPER_CHANGED
            // broadcast that follows triggers the success toast.
            if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD && !CompatHelper.supportsStreamWallpaper() ) {
                //
                // Set the wallpaper directly from the asset stream.
                //
                String photoUri = getPhotoPath(position);

                if (photoUri != "") {
                    try {
                        wallpaperPending = true;

                        AssetManager assets = getResources().getAssets();

                        InputStream stream = assets.open(photoUri);

                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                        wallpaperManager.setStream(stream);
                        stream.close();

                        getActivityTitleForAnalytics();
                    } catch (IOException e) {
                        wallpaperPending = false;

                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                    }
                }
                // Returning here keeps this branch from also running the copy-and-chooser path.
                return;
            }

            if ( wallpaperEnabled ) {
                String photoUri = getPhotoPath(position);

                if (photoUri != "") {
                    //
                    // Save the image in the pictures directory and let the user choose
                    // an app to set it with.
                    //
                    Uri uri = copyToPictures(position, wallpaperEnabled);
                    File file = new File(uri.getPath());
                    String filePath = file.getAbsolutePath();
                    // Selects the row whose DATA column equals the copied file's absolute path,
                    // giving a content URI that other apps can open.
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[]{MediaStore.Images.Media._ID},
                            MediaStore.Images.Media.DATA + "=? ", new String[]{filePath}, null);
                    Uri mediaUri;
                    if (cursor != null && cursor.moveToFirst()) {
                        int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));

                        mediaUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
                    } else if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, filePath);
                        mediaUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    } else {
                        mediaUri = null;
                    }
                    // Closed on every branch once the id has been read.
                    if (cursor != null) cursor.close();

                    if (mediaUri != null) {
                        // ACTION_ATTACH_DATA with an image type lets the user pick which app uses
                        // the image. The read and write grant flags give that app access to the
                        // MediaStore URI, and the "mimeType" extra repeats the type for receivers
                        // that read it from extras.
                        Intent newWallIntent =
                        new Intent(Intent.ACTION_ATTACH_DATA);
                        newWallIntent.setDataAndType(mediaUri, "image/*");
                        newWallIntent.putExtra("mimeType", "image/*");
                        newWallIntent.addFlags(
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                        Intent i = Intent.createChooser(newWallIntent, getString(R.string.set_as_chooser_title));
                        // This path does not set wallpaperPending, so any wallpaper change made
                        // through the chosen app shows no toast from this activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        getActivityTitleForAnalytics();

                        try {
                            startActivity(i);
                            return;
                        } catch (ActivityNotFoundException e) {
                            // When no activity matches, CompatHelper's dialog takes over if it
                            // asks for that; otherwise the asset is streamed into WallpaperManager
                            // exactly as in the pre-Gingerbread branch.
                            if (CompatHelper.needsFallbackDialog()) {
                                CompatHelper.showFallbackDialog(this);
                                return;
                            }

                            //
                            // No app can handle the request, so fall back to the wallpaper manager.
                            //
                            try {
                                if (photoUri != "") {
                                    try {
                                        wallpaperPending = true;

                                        AssetManager assets = getResources().getAssets();

                                        InputStream stream = assets.open(photoUri);

                                        WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                                        wallpaperManager.setStream(stream);
                                        stream.close();

                                        getActivityTitleForAnalytics();
                                        return;
                                    } catch (IOException e2) {
                                        wallpaperPending = false;

                                        Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                }
                                return;
                            } catch (NullPointerException e2) {
                                return;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Copies in 8 KB chunks until read returns -1, which marks the end of the stream. Both streams
     * are closed in finally, and any IOException from copying or closing is printed and then
     * rethrown to the caller.
     */
    private static void copyAsset(AssetFileDescriptor source, File destination) throws IOException {
        InputStream input = null;
        OutputStream output = null;

        try {
            input = new BufferedInputStream(source.createInputStream());
            output = new BufferedOutputStream(new FileOutputStream(destination));

            byte[] buffer = new byte[8192];

            while (true) {
                int length = input.read(buffer);

                if (length == -1) {
                    break;
                }

                output.write(buffer, 0, length);
            }
        } catch (IOException e) {
            e.printStackTrace();

            throw e;
        } finally {
            try {
                if ( input != null ) {
                    input.close();
                }

                if ( output != null ) {
                    output.close();
                }

            } catch (IOException e) {
                e.printStackTrace();

                throw e;
            }
        }
    }

    /**
     * Shows the toast only while wallpaperPending is set and clears it afterwards, so each direct
     * set produces one toast and changes from elsewhere produce none.
     */
    private class WallpaperChangedReceiver extends BroadcastReceiver {
    	@Override
        public void onReceive(Context context, Intent intent) {
			if(wallpaperPending){
	            Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();
	            wallpaperPending = false;
			}
        }
    }
    
    private Intent createShareIntent(int position) {
        Intent shareIntent = null;

        if ( shareEnabled ) {
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");

            String photoPath = getPhotoPath(position);

            if ( photoPath != "" ) {
                shareIntent.putExtra(Intent.EXTRA_STREAM,

                        Uri.parse("content://"+"com.mivorio.dev713334.app773550"+".provider.FileAssetProvider/" + photoPath));
            } else {
                shareIntent = null;
            }
        }

        if ( shareIntent != null ) {
            return Intent.createChooser(shareIntent, getString(R.string.share_using));
        }

        return null;
    }
    
    /**
     * Maps a page position to an asset path by prefixing the gallery folder onto that entry of
     * photo_files. Example: position 0 with entry "p1.jpg" gives
     * "Gallery194881/gallery_773550_713334_194881/p1.jpg", while position -1 or one past the end
     * gives "", which every caller treats as "no photo".
     */
    private String getPhotoPath(int position) {
        String photoPath = "";

        Resources resources = getResources();

        String[] photosArray = resources.getStringArray(R.array.Gallery194881_photo_files);
        if ( position >= 0 && position < photosArray.length ) {
            String photoUri = photosArray[position];
            if ( photoUri != "" ) {
                photoPath = "Gallery194881/gallery_773550_713334_194881/"+photoUri;
            }
        }

        return photoPath;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = pager.getCurrentItem();

        if (position != -1) {
            // Items are told apart by the group ids set in onCreateContextMenu: 1 for wallpaper
            // and 3 for share; group 2 is consumed with no action.
            switch (item.getGroupId()) {
                case 1:
                    if ( wallpaperEnabled ) {
                        setWallpaper();
                    }
                    return true;

                case 2:
                    return true;

                case 3: {
                    if ( shareEnabled ) {
                        Intent intent = createShareIntent(position);
                        if ( intent != null ) {
                            startActivity(intent);
                        }
                    }
                    return true;
                }
            }
        }

        return super.onContextItemSelected(item);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // R.id.share is added in code by onCreateOptionsMenu, while the other two ids come from
        // the inflated menu resource.
        switch (itemId) {
            case R.id.set_as_wallpaper:
                setWallpaper();
                return true;

            case R.id.share: {
                int position = this.pager.getCurrentItem();
                Intent intent = createShareIntent(position);
                startActivity(intent);
                return true;
            }

            case R.id.captions: {
                // The current page animates its caption change. Every other page still held
                // through a weak reference switches without animation, cleared references are
                // skipped, and pages created later pick up captionsOn in getItem.
                captionsOn = !captionsOn;

                int current = this.pager.getCurrentItem();

                updatePage(current, captionsOn, true);

                for (int i = 0; i < this.adapter.getCount(); ++i) {
                    Fragment page = null;
                    WeakReference<Fragment> fref = this.adapter.pages.get(i);
                    if (fref != null) {
                        page = fref.get();
                    }
                    PhotoViewerFragment fragment = (PhotoViewerFragment) page;
                    if ((i != current) && (fragment != null)) {
                        fragment.setCaptionVisible(captionsOn, false);
                    }
                }
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * instantiateItem returns the fragment the adapter already holds for position, or creates
     * one. The bounds check lets callers pass position + 1 on the last page.
     */
    private void updatePage(int position, boolean enabled, boolean animate) {
        if ((position >= 0) && (position < this.adapter.getCount())) {
            // Going through instantiateItem also refreshes the adapter's weak reference for this
            // position.
            PhotoViewerFragment fragment = (PhotoViewerFragment) this.adapter.instantiateItem(this.pager, position);
            if (fragment != null) {
                fragment.setCaptionVisible(enabled, animate);
            }
        }
    }

    /**
     * Swaps the two unpinned detail styles for their pinned counterparts and returns any other
     * style unchanged.
     */
    @Override
    protected int getDetailOverridesResId() {
        int detailOverridesResId = super.getDetailOverridesResId();
        if (detailOverridesResId == R.style.DetailOverrides_UnpinnedWithBackgroundImage) {
            return R.style.DetailOverrides_PinnedWithBackgroundImage;
        }
        return detailOverridesResId == R.style.DetailOverrides_UnpinnedNoImage
                ? R.style.DetailOverrides_PinnedNoImage : detailOverridesResId;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.photo_main);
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
    protected String getActivityTypeForAnalytics() {
        return "Photo";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Gallery194881_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation is reported as reachable only when themeHelper.hasStyle finds "material"
        // for this activity.
        return themeHelper.hasStyle(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Order matters here: captionsOn is restored before the adapter exists, so the first fragments
     * receive the right flag; the receiver is registered to match the unregister in onDestroy; and
     * the starting position is applied only after the adapter is attached.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Gallery194881_activity_title);

        if ( savedInstanceState != null ) {
            captionsOn = savedInstanceState.getBoolean("CaptionState", true);
        } else {
            captionsOn = captionsDefault;
        }
        
        // Initialize the ads helper...
        //
        adHelper = AdHelper.create(this);
        
        IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
        registerReceiver(wallpaperReceiver, filter);
        
        adapter = new PhotoPagerAdapter(getSupportFragmentManager());
        
        pager = findViewById(R.id.pager);
        // Converts 16dp to pixels for the current density, so a 2.0 density screen gets a 32px gap
        // between pages.
        pager.setPageMargin((int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics()));
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(this);
        
        if ( readIntentIndex ) {
            //
            // Set the initial position from the intent extras if we have one.
            //
            Intent intent = getIntent();
            Bundle extras = intent.getExtras();
            
            int position = -1;
            
            if ( extras != null ) {
                // The default of -1 leaves the pager on its first page when the extra is missing.
                position = extras.getInt("index_position", -1);
            }
            
            if ( position != -1 ) {
                pager.setCurrentItem(position, false);
            }
        }

        // Initialize the banner ad...
        //
        BannerAds.show(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Initialize the banner ad...
        //
        BannerAds.show(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdSettings.Position.CONTENT);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_viewer_options_menu, menu);
        
        // The captions item is removed when captionsDefault is false and the wallpaper item when
        // wallpaper is unavailable; share is then added as an always-visible toolbar action with
        // its icon.
        if ( menu != null ) {
            if ( !captionsDefault ) {
                menu.removeItem(R.id.captions);
            }
            
            if ( !wallpaperEnabled ) {
                menu.removeItem(R.id.set_as_wallpaper);
            }
        }
        
        if ( shareEnabled ) {
            MenuItem shareItem =
            menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
                
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Pairs with registerReceiver in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(wallpaperReceiver);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        //
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is killed and restarted.
        //
        if ( savedInstanceState != null ) {
            // Read back in onCreate and onRestoreInstanceState, both defaulting to true when the
            // key is absent.
            savedInstanceState.putBoolean("CaptionState", captionsOn);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if ( savedInstanceState != null ) {
            // Runs after onStart, so it re-applies the value onCreate already read from the same
            // bundle.
            captionsOn = savedInstanceState.getBoolean("CaptionState", true);
        }
        //
        // Always call the superclass so it can restore the view hierarchy
        //
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only code 2 from setWallpaper is handled here; a denial or an empty result array does
        // nothing, and other codes go to the superclass.
        switch (requestCode) {
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //
                    // Permission granted, set the wallpaper...
                    //
                    applyWallpaper(pager.getCurrentItem());
                }
                return;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Group ids 1 and 3 must match the cases in onContextItemSelected; both items use item id 0,
     * so only the group tells them apart.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu,
                                    View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.setHeaderTitle(R.string.photo_context_menu_title);
        
        if ( wallpaperEnabled ) {
            menu.add(1, 0, 0, R.string.photo_context_menu_wallpaper);
        }

        if ( shareEnabled ) {
            menu.add(3, 0, 0, R.string.photo_context_menu_share);
        }
    }
    
    /**
     * FragmentStatePagerAdapter creates page fragments on demand and destroys off-screen ones. The
     * pages map keeps a weak reference per position so the activity can reach live fragments
     * without keeping them alive.
     */
    public final class PhotoPagerAdapter extends FragmentStatePagerAdapter
    {
        Map<Integer, WeakReference<Fragment>> pages = new HashMap<>();


        public PhotoPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            super.destroyItem(container, position, object);

            // The cleared reference stays in the map, so the captions toggle reads null for this
            // page and skips it.
            WeakReference<Fragment> fref = pages.get(position);
            if (fref != null)
                fref.clear();
        }

        @Override
        public final int getCount() {
            // Re-reads the array on each call; the page count always equals the number of photo
            // files.
            String[] array = getResources().getStringArray(R.array.Gallery194881_photo_files);
            return array.length;
        }
        
        @Override
        public final Fragment getItem(int position)
        {
            Fragment fragment = null;
            Resources resources = getResources();
            
            if ( resources != null ) {
                String[] pictures = resources.getStringArray(R.array.Gallery194881_photo_files);
                String[] titles = resources.getStringArray(R.array.Gallery194881_photo_titles);
                String[] captions = resources.getStringArray(R.array.Gallery194881_photo_captions);
                
                if ( pictures != null && titles != null && captions != null ) {                    
                    fragment = PhotoViewerFragment.newInstance("Gallery194881/gallery_773550_713334_194881/"+pictures[position],
                            titles[position], captions[position], captionsOn, adHelper);
                }
            }
        
            return fragment;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // super returns the fragment the FragmentManager already holds or one from getItem;
            // any older reference for the position is cleared and replaced with one to this
            // result.
            Object result = super.instantiateItem(container, position);

            if (result != null){
                PhotoViewerFragment fragment = (PhotoViewerFragment) result;

                // Clean up the weak reference first..
                //
                WeakReference<Fragment> fref = pages.get(position);
                if (fref != null)
                    fref.clear();

                pages.put(position, new WeakReference<Fragment>(fragment));
            }

            return result;
        }
    }
    
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While dragging, both the page at position and the one after it are on screen, so both
        // get the caption state; updatePage ignores position + 1 past the last page.
        updatePage(position, captionsOn, false);
        updatePage(position + 1, captionsOn, false);
    }
    @Override
    public void onPageSelected(int position) {
        // Resets the pager's currentPageState before refreshing the caption of the newly selected
        // page.
        pager.currentPageState = null;

        updatePage(position, captionsOn, false);
    }
    @Override
    public void onPageScrollStateChanged(int state) {}
}

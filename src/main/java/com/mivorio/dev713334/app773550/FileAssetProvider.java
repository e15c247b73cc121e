/*
 * Serves files from the app's assets to content URI callers, mapping each URI path onto an asset
 * name, and changes nothing on insert, update or delete. onCreate caches the AssetManager, which
 * openAssetFile, openTypedAssetFile and query all read through. A failed open becomes a
 * FileNotFoundException with a localized message. query opens the asset only to learn its length
 * and returns a one-row cursor describing it.
 */
package com.mivorio.dev713334.app773550;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider {

	/**
	 * Set once in onCreate and used by every open and query.
	 */
	private AssetManager assets;

	/**
	 * The text comes from the application's string resources with the URI filled in.
	 */
	private static String buildErrorMessage(Uri uri) {
		return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);
	}

	@Override
	public boolean onCreate() {
		this.assets = this.getContext().getAssets();
		// Returning true reports the provider as loaded.
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every asset served here is reported as a JPEG image.
		return "image/jpeg";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) {
		// Assets are served through AssetFileDescriptors instead.
		return null;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		// The asset path is the URI path without its leading slash.
		String assetId = uri.getPath().substring(1);
		if (assetId == null)
		{
			throw new FileNotFoundException(buildErrorMessage(uri));
		}

		try {
			// An IOException here, for example for an absent asset, is rethrown as the
			// FileNotFoundException that ContentResolver callers expect.
			return this.assets.openFd(assetId);
		} catch (IOException e) {
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		// Same mapping as openAssetFile; the MIME filter and options are not consulted, so every
		// requested type gets the same bytes.
		String assetId = uri.getPath().substring(1);
		if (assetId == null)
		{
			throw new FileNotFoundException(buildErrorMessage(uri));
		}

		try {
			return this.assets.openFd(assetId);
		} catch (IOException e) {
			throw new FileNotFoundException(buildErrorMessage(uri));
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Size is 0 whenever the asset cannot be opened, which also drops the size column below.
		long size;
		String assetId = uri.getPath().substring(1);
		if (assetId != null)
		{
			try {
				AssetFileDescriptor connection = this.assets.openFd(assetId);
				if (connection != null) {
					// The descriptor is opened only to read this byte count and is closed at once.
					size = connection.getLength();
					try {
						connection.close();
					} catch (IOException e) {
						// The length is already known; a failed close is ignored.
					}
				} else size = 0;
			} catch (IOException e) {
				size = 0;
			}
		} else size = 0;

		// The _size column is left out when the length is unknown.
		String[] columns = (size == 0) ? new String[] {OpenableColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.Media.DATA} : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.Images.Media.DATA};
		MatrixCursor cursor = new MatrixCursor(columns);
		// Values must follow the column order chosen above; a path /photos/cat.jpg puts cat.jpg in
		// both the display name and the data column.
		cursor.addRow((size == 0) ? new Object[] {uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment()} : new Object[] {uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment()});

		return cursor;
	}
}

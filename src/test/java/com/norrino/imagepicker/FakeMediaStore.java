/*
 * Stands in for the device's media provider in Robolectric tests. register attaches it to the
 * application and routes the MediaStore authority to it. From then on every content-resolver query
 * gets a cursor of the fixed rows, and every file open gets the one photo. Each query records its
 * URI and sort order, so tests can check what the code under test asked for.
 */
package com.norrino.imagepicker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Robolectric has no MediaStore: this provider, registered for its authority, answers every query
 * with the given rows of the asked columns and serves one photo for each content URI.
 */
class FakeMediaStore extends ContentProvider {
    private final File photo;
    private final String[] columns;
    /**
     * Each row is one Object[] whose values follow the order of columns; MatrixCursor.addRow
     * throws if a row's length differs from the column count.
     */
    private final Object[][] rows;
    /**
     * Only the last query's URI and sort order are kept, because each new query overwrites them.
     */
    Uri queriedUri;
    String queriedSortOrder;

    FakeMediaStore(File photo, String[] columns, Object[]... rows) {
        this.photo = photo;
        this.columns = columns;
        this.rows = rows;
    }

    FakeMediaStore register() {
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // attachInfo binds the provider to the application context and, as ContentProvider does,
        // calls onCreate; registering then sends this authority's resolver calls here.
        attachInfo(RuntimeEnvironment.getApplication(), info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, this);
        return this;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        queriedUri = uri;
        queriedSortOrder = sortOrder;
        // Projection, selection and arguments are ignored, and sortOrder is only recorded, so rows
        // always come back in constructor order whatever the caller asks.
        MatrixCursor cursor = new MatrixCursor(columns);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The URI and mode are ignored: every content URI opens the same photo, read-only.
        return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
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
}

package com.norrino.imagepicker;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class LimitedMediaPicker {
    private static final String TAG = "ImagePicker";
    /**
     * With only selected-photo access, MediaStore returns just the images the user chose, so no
     * selection filter is needed. Always returns a list, never null: it is empty when the
     * permission is missing or the query fails.
     */
    public static List<Uri> getUserSelectedPhotos(Context context) {
        List<Uri> photos = new ArrayList<>();

        // Проверяем, что у нас есть частичный доступ (Android 14+)
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                !=PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "getUserSelectedPhotos: Permission READ_MEDIA_VISUAL_USER_SELECTED not granted");
            return photos;
        }

        // Запрашиваем изображения через MediaStore
        Uri queryUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
        String[] projection = {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME
        };

        // Newest first, so the grid starts with the latest images.
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        try (Cursor cursor = context.getContentResolver().query(
                queryUri, projection, null, null, sortOrder)) {
            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);

                while (cursor.moveToNext()) {
                    long id = cursor.getLong(idColumn);
                    // Each URI is rebuilt from _ID on the external images collection.
                    Uri contentUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                    photos.add(contentUri);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getUserSelectedPhotos: Query failed: " + e.getMessage(), e);
        }

        return photos;
    }
}

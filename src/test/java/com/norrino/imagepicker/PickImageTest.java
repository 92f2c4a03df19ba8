package com.norrino.imagepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class PickImageTest {

    @Test
    public void pickedPhotoIsReportedResizedWithItsExif() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(4000, 2000, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setLatLong(-33.5, -70.25);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:03:05 10:20:30");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        ImagePickerPlugin.pickImage(true, true);
        ImagePickerActivity picker = Robolectric.buildActivity(
                ImagePickerActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        assertEquals(0, ShadowImagePickerActivity.result);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ShadowImagePickerActivity.resizedPath, bounds);
        assertEquals(3072, bounds.outWidth);
        assertEquals(1536, bounds.outHeight);
        JSONObject json = new JSONObject(ShadowImagePickerActivity.exifJson);
        assertEquals(-33.5, json.getDouble("latitude"), 1e-4);
        assertEquals(-70.25, json.getDouble("longitude"), 1e-4);
        assertEquals("2024:03:05 10:20:30", json.getString("creationTime"));
        assertEquals(6, json.getInt("orientation"));
        assertTrue(picker.isFinishing());
    }
}

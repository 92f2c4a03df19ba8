/*
 * Drives whole picks through the Picks helpers and reads what ImagePickerActivity reports from the
 * shadow's static fields. The tests cover a successful pick with resizing and EXIF, the codes for
 * cancel and failure, the permission request below Android 13, EXIF fields left out on request or
 * when absent, and the creation time taken from MediaStore columns. Each test starts a fresh game
 * and picker, because the shadow's fields are shared static state.
 */
package com.norrino.imagepicker;

import static android.Manifest.permission.ACCESS_MEDIA_LOCATION;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.exifinterface.media.ExifInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PickImageTest {

    @Test
    public void pickedPhotoIsReportedResizedWithItsExif() throws Exception {
        // The 4000 x 2000 photo carries GPS, a DateTimeOriginal and orientation 6, and the report
        // must echo all of them.
        File photo = tagged(Picks.jpeg("photo.jpg", 4000, 2000), -33.5, -70.25);

        ImagePickerActivity picker = Picks.start(true, true);
        Picks.answer(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        assertEquals(0, ShadowImagePickerActivity.result);
        BitmapFactory.Options bounds = Picks.bounds(ShadowImagePickerActivity.resizedPath);
        // The expected 3072 x 1536 keeps the source's 2:1 ratio, so the picker both shrank the
        // photo and kept its aspect.
        assertEquals(3072, bounds.outWidth);
        assertEquals(1536, bounds.outHeight);
        JSONObject json = new JSONObject(ShadowImagePickerActivity.exifJson);
        assertEquals(-33.5, json.getDouble("latitude"), 1e-4);
        assertEquals(-70.25, json.getDouble("longitude"), 1e-4);
        // The date comes back exactly as written in EXIF's own format, and the orientation tag
        // comes back as its number.
        assertEquals("2024:03:05 10:20:30", json.getString("creationTime"));
        assertEquals(6, json.getInt("orientation"));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void cancelAndFailuresReportTheirCodesAndFinish() {
        // Three rounds run in turn: a cancel with no data, an OK with no data, and an OK naming a
        // file that does not exist. The reported array holds the code expected for each round: 1
        // for the cancel and 3 for both failures.
        Intent[] answers = {null, null, new Intent().setData(Uri.fromFile(new File("/no/such.jpg")))};
        int[] resultCodes = {Activity.RESULT_CANCELED, Activity.RESULT_OK, Activity.RESULT_OK};
        int[] reported = {1, 3, 3};
        for (int i = 0; i < answers.length; i++) {
            // Picks.start resets result to -1, so a code left over from the previous round cannot
            // satisfy the assertion.
            ImagePickerActivity picker = Picks.start(true, true);
            Intent pick = Picks.answer(picker, resultCodes[i], answers[i]);
            // Without the SDK override used in the next test, the picker launches the system photo
            // picker action.
            assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
            assertEquals(reported[i], ShadowImagePickerActivity.result);
            // No resized file is reported on a cancel or a failure.
            assertNull(ShadowImagePickerActivity.resizedPath);
            assertTrue(picker.isFinishing());
        }
    }

    @Test
    public void belowAndroid13TheGalleryOpensOnlyOnceReadingIsGranted() {
        int sdk = Build.VERSION.SDK_INT;
        // Setting SDK_INT to 30 selects the path below Android 13. The finally block restores it
        // because the field is static and later tests read it.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            // The picker must request storage reading and media location together, in this order.
            String[] permissions = {READ_EXTERNAL_STORAGE, ACCESS_MEDIA_LOCATION};
            int[] denials = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
            ImagePickerActivity denied = Picks.start(true, true);
            PermissionsRequest request = shadowOf(denied).getLastRequestedPermission();
            assertArrayEquals(permissions, request.requestedPermissions);
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS,
                    shadowOf(denied).getNextStartedActivityForResult().intent.getAction());
            // Denying both permissions reports code 2 and finishes without opening a gallery.
            denied.onRequestPermissionsResult(request.requestCode, permissions, denials);
            assertEquals(2, ShadowImagePickerActivity.result);
            assertTrue(denied.isFinishing());

            ImagePickerActivity granted = Picks.start(true, true);
            request = shadowOf(granted).getLastRequestedPermission();
            // Granting READ_EXTERNAL_STORAGE alone is enough: media location stays denied, yet the
            // gallery still opens. The grant is made in the application as well as in the results
            // array.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_EXTERNAL_STORAGE);
            granted.onRequestPermissionsResult(request.requestCode, permissions,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
            Intent pick = Picks.answer(granted, Activity.RESULT_CANCELED, null);
            assertEquals(Intent.ACTION_PICK, pick.getAction());
            assertEquals("image/*", pick.getType());
            assertEquals(1, ShadowImagePickerActivity.result);
            assertTrue(granted.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void exifFieldsAreLeftOutWhenNotAskedForOrAbsent() throws Exception {
        File tagged = tagged(Picks.jpeg("tagged.jpg", 40, 30), 10, 20);
        // With both flags off only the orientation is reported, even though the photo has GPS and
        // a date.
        assertEquals("{\"orientation\":6}", pickedExif(Uri.fromFile(tagged), false, false));

        // GPS written as 0, 0 is treated like a photo with no GPS at all, and is left out even
        // when location is asked for.
        File zeroGps = tagged(Picks.jpeg("zero-gps.jpg", 40, 30), 0, 0);
        for (File photo : new File[]{Picks.jpeg("no-gps.jpg", 40, 30), zeroGps}) {
            JSONObject json = new JSONObject(pickedExif(Uri.fromFile(photo), false, true));
            assertFalse(json.has("latitude"));
            assertFalse(json.has("longitude"));
        }
    }

    @Test
    public void creationTimeFallsBackToDateTakenThenDateAdded() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The expected strings are in UTC, so the default zone is pinned here and restored in
        // finally for the other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            File photo = Picks.jpeg("no-date.jpg", 40, 30);
            // A MediaStore content URI routes the pick through the fake provider, which serves a
            // photo with no EXIF date, so the date has to come from its columns.
            Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
            String[] columns = {MediaStore.Images.Media.DATE_ADDED, MediaStore.Images.Media.DATE_TAKEN};
            // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds. The first row has both and
            // DATE_TAKEN wins: 1700000000000 ms gives 2023:11:14 22:13:20. The second row has no
            // DATE_TAKEN, so DATE_ADDED 1600000000 s gives 2020:09:13 12:26:40.
            Object[][] rows = {{1600000000L, 1700000000000L}, {1600000000L, null}};
            String[] expected = {"2023:11:14 22:13:20", "2020:09:13 12:26:40"};
            for (int i = 0; i < rows.length; i++) {
                // A new fake is registered each round and replaces the previous one for the
                // MediaStore authority.
                FakeMediaStore mediaStore = new FakeMediaStore(photo, columns, rows[i]).register();
                String json = pickedExif(picked, true, false);
                assertEquals(picked, mediaStore.queriedUri);
                assertEquals(expected[i], new JSONObject(json).getString("creationTime"));
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Picks the given photo with the given flags and returns the reported EXIF JSON. */
    private static String pickedExif(Uri photo, boolean creationTime, boolean location) {
        // Checking code 0 first makes a failed pick stop the test here, instead of returning the
        // previous pick's stale JSON.
        Picks.answer(Picks.start(creationTime, location), Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(0, ShadowImagePickerActivity.result);
        return ShadowImagePickerActivity.exifJson;
    }

    /** Writes GPS at the given place, a DateTimeOriginal and orientation 6 into the photo. */
    private static File tagged(File photo, double latitude, double longitude) throws Exception {
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setLatLong(latitude, longitude);
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2024:03:05 10:20:30");
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        // saveAttributes rewrites the file in place, so the same File is returned with the tags
        // inside it.
        exif.saveAttributes();
        return photo;
    }
}

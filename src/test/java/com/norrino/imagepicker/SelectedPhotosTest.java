/*
 * Tests the limited-access path under READ_MEDIA_VISUAL_USER_SELECTED. LimitedMediaPicker lists
 * the user-selected photos from MediaStore, newest first, and only when that permission is
 * granted. A grid of PhotoAdapter tiles then lets a tap pick one photo, which ends in the same
 * report as a system-picker answer. FakeMediaStore serves both the listing and the photo.
 */
package com.norrino.imagepicker;

import static android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SelectedPhotosTest {
    private static final String[] COLUMNS = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME};

    private static Uri image(long id) {
        // Appends the _ID to the external images URI, giving the form that the listing returns and
        // the tap opens.
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Test
    public void tappedTileIsPickedAndReported() throws Exception {
        File photo = Picks.jpeg("tile.jpg", 40, 30);
        // The rows are given newest first, because the fake ignores the sort order and returns
        // them as listed.
        FakeMediaStore mediaStore = new FakeMediaStore(photo, COLUMNS,
                new Object[]{12L, "c.jpg"}, new Object[]{7L, "b.jpg"}, new Object[]{3L, "a.jpg"}).register();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_MEDIA_VISUAL_USER_SELECTED);
        ImagePickerActivity picker = Picks.start(true, false);

        RecyclerView grid = (RecyclerView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The test attaches its own adapter over the listing, so the child at index 1 is the tile
        // for _ID 7.
        grid.setAdapter(new PhotoAdapter(LimitedMediaPicker.getUserSelectedPhotos(picker), picker));
        // Running the main looper lets the RecyclerView lay out its three tiles before they are
        // counted and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, grid.getChildCount());
        grid.getChildAt(1).performClick();

        // The last query the fake saw was for the tapped image's own URI, not for a neighbouring
        // tile.
        assertEquals(image(7), mediaStore.queriedUri);
        assertEquals(0, ShadowImagePickerActivity.result);
        // A width of 40 shows the small photo from the fake's openFile came through at its own
        // size.
        assertEquals(40, Picks.bounds(ShadowImagePickerActivity.resizedPath).outWidth);
        assertTrue(picker.isFinishing());
    }

    @Test
    public void selectedPhotosNeedTheirPermissionAndComeNewestFirst() {
        FakeMediaStore mediaStore = new FakeMediaStore(null, COLUMNS,
                new Object[]{12L, "c.jpg"}, new Object[]{3L, "a.jpg"}).register();
        Application app = RuntimeEnvironment.getApplication();
        // Without the permission the listing is empty.
        assertTrue(LimitedMediaPicker.getUserSelectedPhotos(app).isEmpty());

        shadowOf(app).grantPermissions(READ_MEDIA_VISUAL_USER_SELECTED);
        assertEquals(List.of(image(12), image(3)), LimitedMediaPicker.getUserSelectedPhotos(app));
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaStore.queriedUri);
        // The listing queries the images collection itself, sorted by DATE_ADDED descending. The
        // fake only records that order, so the expected list simply matches the rows as given.
        assertEquals(MediaStore.Images.Media.DATE_ADDED + " DESC", mediaStore.queriedSortOrder);
    }
}

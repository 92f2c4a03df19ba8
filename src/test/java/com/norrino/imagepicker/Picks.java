/*
 * Plays both outside parties of a pick. start acts as the game: it sets a bare activity as
 * UnityPlayer.currentActivity, calls the plugin, and builds the picker from the intent the game
 * was asked to start. answer then plays the system picker by feeding a result back to whatever the
 * picker started for a result. The test photos are blank bitmaps compressed into the app's files
 * directory.
 */
package com.norrino.imagepicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** What the tests share: the game's start of a pick, the picker's answer, and photos to pick. */
final class Picks {
    private Picks() {}

    /** Starts a pick as the Unity game does and returns the created picker activity. */
    static ImagePickerActivity start(boolean creationTime, boolean location) {
        // Only the result code is reset; resizedPath and exifJson keep the previous pick's values
        // until a new report arrives.
        ShadowImagePickerActivity.result = -1;
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        ImagePickerPlugin.pickImage(creationTime, location);
        // Robolectric does not launch started activities by itself, so the intent the plugin
        // started is taken from the game's shadow and used to build and set up the picker.
        return Robolectric.buildActivity(
                ImagePickerActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
    }

    /** Answers the activity that the picker started for a result; returns the intent it started. */
    static Intent answer(ImagePickerActivity picker, int resultCode, Intent data) {
        // The picker's pending request is taken off its shadow, and receiveResult delivers the
        // answer back to the picker as a real activity result would.
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(pick, resultCode, data);
        return pick;
    }

    static File jpeg(String name, int width, int height) throws IOException {
        return image(name, width, height, Bitmap.CompressFormat.JPEG);
    }

    static File image(String name, int width, int height, Bitmap.CompressFormat format) throws IOException {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // The pixels are blank ARGB_8888 at quality 80, since only the size and format matter
            // to the tests.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 80, out);
        }
        return photo;
    }

    static BitmapFactory.Options bounds(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the header is read: with inJustDecodeBounds set, decodeFile fills outWidth and
        // outHeight without decoding pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return bounds;
    }
}

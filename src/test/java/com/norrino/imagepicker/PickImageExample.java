package com.norrino.imagepicker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: plays the Unity game's part of a pick and answers the system photo picker. Run with
 * {@code mvn -q test -Dtest=PickImageExample -Dimage=photo.jpg}; without -Dimage the pick is
 * cancelled. -DcreationTime=false and -Dlocation=false leave those EXIF fields out.
 */
@RunWith(RobolectricTestRunner.class)
public class PickImageExample {

    @Test
    public void pick() {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
        ImagePickerPlugin.pickImage(
                Boolean.parseBoolean(System.getProperty("creationTime", "true")),
                Boolean.parseBoolean(System.getProperty("location", "true")));

        ImagePickerActivity picker = Robolectric.buildActivity(
                ImagePickerActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
        Intent pick = shadowOf(picker).getNextStartedActivityForResult().intent;
        String image = System.getProperty("image");
        if (image == null) {
            shadowOf(picker).receiveResult(pick, Activity.RESULT_CANCELED, null);
            return;
        }
        shadowOf(picker).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(image).getAbsoluteFile())));

        if (ShadowImagePickerActivity.resizedPath != null) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(ShadowImagePickerActivity.resizedPath, bounds);
            System.out.println("Resized: " + bounds.outWidth + " x " + bounds.outHeight);
        }
    }
}

/*
 * Runs one pick end to end without a device. It starts the picker as the game would, then answers
 * the system picker with the file named by the image property, or with a cancel when that property
 * is absent. If a resized path was reported, it prints that file's size.
 */
package com.norrino.imagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        ImagePickerActivity picker = Picks.start(
                Boolean.parseBoolean(System.getProperty("creationTime", "true")),
                Boolean.parseBoolean(System.getProperty("location", "true")));
        String image = System.getProperty("image");
        if (image == null) {
            Picks.answer(picker, Activity.RESULT_CANCELED, null);
            return;
        }
        Picks.answer(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(image).getAbsoluteFile())));

        if (ShadowImagePickerActivity.resizedPath != null) {
            BitmapFactory.Options bounds = Picks.bounds(ShadowImagePickerActivity.resizedPath);
            System.out.println("Resized: " + bounds.outWidth + " x " + bounds.outHeight);
        }
    }
}

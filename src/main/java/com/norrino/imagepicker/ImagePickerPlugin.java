package com.norrino.imagepicker;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class ImagePickerPlugin {
    public static boolean needLocation = false;
    public static boolean needCreationTime = false;

    public static void pickImage(boolean reqCreationTime, boolean reqLocation) {
        Activity activity = UnityPlayer.currentActivity;
        Intent intent = new Intent(activity, ImagePickerActivity.class);
        // Stored as statics before the start because getImageExif reads them later; a newer call
        // overwrites them.
        needLocation = reqLocation;
        needCreationTime = reqCreationTime;
        activity.startActivity(intent);
    }
}

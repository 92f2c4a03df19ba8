// Stand-in for the game's native library libImagePickerActivityJNI, which implements
// ImagePickerActivity.OnImagePick in a real game. Here a Robolectric shadow receives each report,
// keeps the last one for the example and the tests to read, and prints it as one line.
package com.norrino.imagepicker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(ImagePickerActivity.class)
public class ShadowImagePickerActivity extends ShadowActivity {
    public static String resizedPath;
    public static String exifJson;
    /** Result code of the last report, or -1 when none has arrived. */
    public static int result = -1;

    @Implementation
    protected void OnImagePick(String resizedPath, String exifJson, int result) {
        ShadowImagePickerActivity.resizedPath = resizedPath;
        ShadowImagePickerActivity.exifJson = exifJson;
        ShadowImagePickerActivity.result = result;
        System.out.println("OnImagePick: code " + result + ", path " + resizedPath + ", exif " + exifJson);
    }
}

/*
 * Checks ImageResizer.resizeJpegKeepAspect on images written to the app's files directory. An
 * oversized image is scaled to fit the bounds and written as JPEG, one already inside them is
 * copied byte for byte, and a missing source returns false.
 */
package com.norrino.imagepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImageResizerTest {
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void largerImageShrinksIntoTheBoundsAsJpeg() throws Exception {
        File png = Picks.image("tall.png", 150, 300, Bitmap.CompressFormat.PNG);
        String dest = new File(dir, "out.jpg").getPath();

        // Fitting 150 x 300 into 100 x 100 makes the height the limit, so the scale is 100/300 and
        // the width becomes 150 * 100 / 300 = 50.
        assertTrue(ImageResizer.resizeJpegKeepAspect(png.getPath(), dest, 100, 100));
        BitmapFactory.Options bounds = Picks.bounds(dest);
        assertEquals(50, bounds.outWidth);
        assertEquals(100, bounds.outHeight);
        byte[] bytes = Files.readAllBytes(new File(dest).toPath());
        // The first two bytes must be FF D8, the JPEG start-of-image marker, which shows the PNG
        // source was re-encoded as JPEG.
        assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
    }

    @Test
    public void imageWithinTheBoundsIsCopiedAsItIs() throws Exception {
        File photo = Picks.jpeg("small.jpg", 100, 40);
        File dest = new File(dir, "out.jpg");

        assertTrue(ImageResizer.resizeJpegKeepAspect(photo.getPath(), dest.getPath(), 100, 100));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void missingSourceFails() {
        assertFalse(ImageResizer.resizeJpegKeepAspect(new File(dir, "none.jpg").getPath(),
                new File(dir, "out.jpg").getPath(), 100, 100));
    }
}

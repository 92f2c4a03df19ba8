package com.norrino.imagepicker;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageResizer {

    private static final String TAG = "ImageResizer";

    /**
     * Меняет размер JPEG изображения, сохраняя пропорции, и сохраняет его в новый файл.
     *
     * @param srcPath     путь к исходному JPEG-файлу
     * @param destPath    путь, куда сохранить изменённый JPEG
     * @param maxWidth    максимальная ширина в пикселях
     * @param maxHeight   максимальная высота в пикселях
     * @return true, если операция прошла успешно
     */
    public static boolean resizeJpegKeepAspect(String srcPath, String destPath, int maxWidth, int maxHeight) {
        // Считываем размеры изображения без загрузки самого Bitmap в память
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);

        // If the bounds cannot be decoded, both values are -1, so the file takes the copy branch
        // unchanged.
        int width = options.outWidth;
        int height = options.outHeight;

        // Если изображение уже меньше или равно целевому размеру, просто копируем файл
        if (width <= maxWidth && height <= maxHeight) {
            try {
                copyFile(srcPath, destPath);
                Log.d(TAG, "Image is smaller than target, copied original file to " + destPath);
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Error copying file: " + e.getMessage());
                return false;
            }
        }

        // Вычисляем коэффициент масштабирования с сохранением пропорций
        float ratio = Math.min((float) maxWidth / width, (float) maxHeight / height);
        int newWidth = Math.round(width * ratio);
        int newHeight = Math.round(height * ratio);

        // Вычисляем inSampleSize для эффективной загрузки
        options.inSampleSize = calculateInSampleSize(options, newWidth, newHeight);
        options.inJustDecodeBounds = false;

        // Загружаем изображение с учётом inSampleSize
        Bitmap srcBitmap = BitmapFactory.decodeFile(srcPath, options);
        if (srcBitmap == null) {
            Log.e(TAG, "Failed to decode image: " + srcPath);
            return false;
        }

        // Точное масштабирование до целевых размеров
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap, newWidth, newHeight, true);
        // createScaledBitmap can return the same instance when sizes already match; recycling it
        // then would destroy the result.
        if (scaledBitmap != srcBitmap) {
            srcBitmap.recycle(); // освобождаем исходный битмап, если createScaledBitmap создал новый
        }

        // Сохраняем результат в файл
        try (FileOutputStream out = new FileOutputStream(new File(destPath))) {
            // Можно настраивать качество (0-100)
            int quality = 90;
            // Output is always JPEG at quality 90, whatever the source format. A failed encode or
            // write returns false and is reported as an error.
            if (!scaledBitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                throw new IOException("JPEG encoding failed");
            }
            Log.d(TAG, "Saved resized image to " + destPath + " (" + newWidth + "x" + newHeight + ")");
        } catch (IOException e) {
            Log.e(TAG, "Error saving image: " + e.getMessage());
            return false;
        } finally {
            scaledBitmap.recycle();
        }

        return true;
    }

    /**
     * Вычисляет inSampleSize для эффективной загрузки изображения.
     */
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Finds the largest power of two for which half the source still covers the target on both
        // sides. Stays 1 when the image already fits.
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Простое копирование файла.
     */
    private static void copyFile(String src, String dest) throws IOException {
        try (FileInputStream fis = new FileInputStream(src);
             FileOutputStream fos = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, len);
            }
        }
    }
}

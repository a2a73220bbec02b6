package com.torrirex.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes a smaller JPEG copy of an image for upload.
 */
public class ImageCompressor {
    private static final int MAX_SIZE = 1024;
    private static final int QUALITY = 80;

    /**
     * Decodes the image at path scaled down by powers of two until its longer side is at most
     * MAX_SIZE, and writes it as a JPEG under Pictures/SmartSecurity/Images/Compressed, beside
     * the pickers' Originals folder. Returns the new file's path, or the original path when the
     * image can't be decoded or written.
     */
    public static String compress(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass reads only the size.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / inSampleSize > MAX_SIZE) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            return path;

        File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SmartSecurity/Images/Compressed");
        if (!directory.exists())
            directory.mkdirs();
        File compressedFile;
        try {
            // createTempFile gives each copy a name of its own, even within one millisecond.
            compressedFile = File.createTempFile("IMG_", ".jpg", directory);
            FileOutputStream outputStream = new FileOutputStream(compressedFile);
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, outputStream);
            outputStream.flush();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return path;
        }
        return compressedFile.getAbsolutePath();
    }
}

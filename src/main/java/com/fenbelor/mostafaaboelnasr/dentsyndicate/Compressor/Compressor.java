package com.fenbelor.mostafaaboelnasr.dentsyndicate.Compressor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes a smaller JPEG copy of a picked picture before it is shown and uploaded.
 */
public class Compressor {
    private static final int MAX_WIDTH = 612;
    private static final int MAX_HEIGHT = 816;
    private static final int QUALITY = 75;
    private Context context;

    public Compressor(Context context) {
        this.context = context;
    }

    /**
     * Decodes the picture at no more than MAX_WIDTH x MAX_HEIGHT (halving it while it is larger),
     * writes it as JPEG into the app's cache and returns the new file.
     */
    public File compressToFile(File imageFile) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass reads only the size, without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        options.inSampleSize = 1;
        // The sample size stays a power of two. For example, 3000x4000 needs 8, which gives
        // 375x500.
        while (options.outWidth / options.inSampleSize > MAX_WIDTH || options.outHeight / options.inSampleSize > MAX_HEIGHT) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        // An undecodable file leaves the size at -1 and skips the loop, so the failure shows up
        // here as null.
        if (bitmap == null) {
            throw new IOException("Not a picture: " + imageFile);
        }
        File folder = new File(context.getCacheDir(), "compressed");
        folder.mkdirs();
        // Only the last extension is replaced. A picture with the same base name overwrites the
        // earlier copy.
        String name = imageFile.getName().replaceFirst("\\.[^.]*$", "") + ".jpg";
        File compressed = new File(folder, name);
        FileOutputStream out = new FileOutputStream(compressed);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out);
        } finally {
            // The stream is closed even when compressing throws.
            out.close();
        }
        return compressed;
    }
}

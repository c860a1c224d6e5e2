package com.fenbelor.mostafaaboelnasr.dentsyndicate.Compressor;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked Uri into a file of the app, which Compressor can read.
 */
public class FileUtil {

    /**
     * Copies what the Uri holds into a file in the app's cache and returns that file.
     */
    public static File from(Context context, Uri uri) throws IOException {
        // A content provider may answer null instead of throwing, so that case is turned into an
        // IOException.
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        // getName keeps only the final part, so the copy always lands directly in the cache
        // folder. With no segment the name is "picked". The same name overwrites the earlier copy.
        String name = uri.getLastPathSegment() == null ? "picked" : new File(uri.getLastPathSegment()).getName();
        File file = new File(context.getCacheDir(), "picked_" + name);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }
}

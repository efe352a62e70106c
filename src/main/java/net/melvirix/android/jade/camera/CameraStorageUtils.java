package net.melvirix.android.jade.camera;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the camera writes the photos, and the way back from a photo's Uri to its file.
 */
public class CameraStorageUtils {

    /**
     * Creates an empty file for a new photo in the app's pictures folder: the external one when
     * there is one, else one in the internal files folder.
     */
    public static File createImageFile(Context context) throws IOException {
        File folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if(folder == null) {
            folder = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if(!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Could not create folder " + folder);
        }
        String name = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_";
        return File.createTempFile(name, ".jpg", folder);
    }

    /**
     * The file path of a file:// Uri, or the MediaStore DATA column of a content:// Uri; null
     * otherwise or when the content row has none.
     */
    public static String getRealPath(ContentResolver contentResolver, Uri picture) {
        if(picture == null) return null;
        if(ContentResolver.SCHEME_FILE.equals(picture.getScheme())) {
            return picture.getPath();
        }
        if(ContentResolver.SCHEME_CONTENT.equals(picture.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            Cursor cursor = contentResolver.query(picture, projection, null, null, null);
            if(cursor == null) return null;
            try {
                if(cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                }
            } finally {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Deletes the photo: the file of a file:// Uri, or the row of a content:// Uri. A null Uri
     * does nothing.
     */
    public static void removeImage(ContentResolver contentResolver, Uri picture) {
        if(picture == null) return;
        if(ContentResolver.SCHEME_FILE.equals(picture.getScheme())) {
            new File(picture.getPath()).delete();
        } else if(ContentResolver.SCHEME_CONTENT.equals(picture.getScheme())) {
            contentResolver.delete(picture, null, null);
        }
    }
}

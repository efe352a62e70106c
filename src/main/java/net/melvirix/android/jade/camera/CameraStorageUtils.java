package net.melvirix.android.jade.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Where the camera writes the photos (the shared pictures collection), and the way back from a
 * photo's Uri to its file.
 */
public class CameraStorageUtils {

    /**
     * A new, empty photo in the shared pictures collection, for the camera app to write into.
     */
    public static Uri createImageUri(ContentResolver contentResolver) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * The file path of a photo, from the MediaStore DATA column; null when the row has none.
     */
    public static String getRealPath(ContentResolver contentResolver, Uri picture) {
        if(picture == null) return null;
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
        return null;
    }

    /**
     * Deletes the photo. A null Uri does nothing.
     */
    public static void removeImage(ContentResolver contentResolver, Uri picture) {
        if(picture == null) return;
        contentResolver.delete(picture, null, null);
    }
}

/*
 * Stand-in for the device's gallery, a media store provider: it holds pictures of QR codes at
 * content://device.gallery/images/<n>, answers their DATA column with the file's path, and opens
 * them for reading, as a picker's answer is read.
 */
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class Gallery extends ContentProvider {
    private static final String AUTHORITY = "device.gallery";
    private static final List<File> pictures = new ArrayList<>();

    /** Puts a picture of the code (a blank one for null text) in the gallery and gives its address. */
    public static synchronized Uri add(Context context, String text) throws Exception {
        Robolectric.setupContentProvider(Gallery.class, AUTHORITY);
        pictures.add(Scene.picture(text, File.createTempFile("code", ".png", context.getCacheDir())));
        return Uri.parse("content://" + AUTHORITY + "/images/" + pictures.size());
    }

    private static synchronized File picture(Uri uri) throws FileNotFoundException {
        int index = Integer.parseInt(uri.getLastPathSegment()) - 1;
        if (index < 0 || index >= pictures.size()) throw new FileNotFoundException(uri.toString());
        return pictures.get(index);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        try {
            cursor.addRow(new Object[]{picture(uri).getPath()});
        } catch (FileNotFoundException e) {
            // no such picture: an empty answer
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(picture(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}

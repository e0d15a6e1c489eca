// Stand-in for the device's media store, which Robolectric does not provide: the host registers it
// for authority "media". It keeps each row's values in memory; the files are real.
package com.galvevex.dailyoperations;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider
{
    private final Map<Long, ContentValues> rows = new HashMap<>();
    private long lastId;

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        ContentValues row = new ContentValues(values);
        // As on the device, a row given no file gets one in Pictures, named after its display name.
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            pictures.mkdirs();
            row.put(MediaStore.MediaColumns.DATA, new File(pictures, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        }
        rows.put(++lastId, row);
        return ContentUris.withAppendedId(uri, lastId);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        // Selection, arguments and sort order are ignored here, and the row is found only by the
        // URI's ID, whereas the device's media store filters by them.
        MatrixCursor cursor = new MatrixCursor(projection);
        ContentValues row = row(uri);
        if (row != null) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        ContentValues row = row(uri);
        if (row == null)
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        ContentValues row = row(uri);
        if (row == null)
            return 0;
        row.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        // Only the in-memory row is removed and the file stays on disk, whereas the device's media
        // store also deletes the file.
        return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    private ContentValues row(Uri uri)
    {
        return rows.get(ContentUris.parseId(uri));
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }
}

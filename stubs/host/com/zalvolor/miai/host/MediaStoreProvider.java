package com.zalvolor.miai.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric lacks: its
 * audio playlists table (MediaStore.Audio.Playlists _id, name, date_modified), kept in memory.
 * Lists the playlists, inserts one (a new _id each time) and deletes one by the _id ending its URI.
 */
public class MediaStoreProvider extends ContentProvider {
    static final String[] COLUMNS = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME,
            MediaStore.Audio.Playlists.DATE_MODIFIED};

    final List<Object[]> rows = new ArrayList<Object[]>();

    long nextId = 1;

    public boolean onCreate() {
        return true;
    }

    /** Every playlist, with all its columns. */
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        return cursor;
    }

    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.add(new Object[]{id, values.getAsString(COLUMNS[1]), values.getAsLong(COLUMNS[2])});
        return ContentUris.withAppendedId(uri, id);
    }

    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        for (Object[] row : rows) {
            if ((Long) row[0] == id) {
                rows.remove(row);
                return 1;
            }
        }
        return 0;
    }

    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    public String getType(Uri uri) {
        return null;
    }
}

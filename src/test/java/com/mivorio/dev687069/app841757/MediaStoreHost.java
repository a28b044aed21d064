/*
 * Keeps media store rows in memory in a list, where a row's id is its index plus one, so ids start
 * at 1. insert stores a copy made by stored(), query and update pick rows through find(), and
 * query answers with a MatrixCursor of the asked columns. insert, query and update are
 * synchronized on the provider, so calls from several threads share one list. delete throws, so
 * rows are only ever added or changed.
 */
package com.mivorio.dev687069.app841757;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;

/**
 * The host's media store, which Robolectric leaves out: the entries that apps add, kept in
 * memory, in one table, as the store's database keeps them (true and false as 1 and 0), and found
 * by the id at the end of a URI or by a selection of one column ("column=?").
 */
public class MediaStoreHost extends ContentProvider {
    /**
     * Row id n is rows.get(n - 1); ids stay stable because nothing is removed.
     */
    private final List<ContentValues> rows = new ArrayList<>();

    /** Puts it in place for MediaStore's authority. */
    public static void install() {
        // After this, ContentResolver calls on media store addresses in the test reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        rows.add(stored(values));
        // The new row's id is the list size after adding, so the third insert returns the given
        // URI with /3 appended.
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String order) {
        // projection can't be null: it sets both the cursor's columns and the width of each row.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int id : find(uri, selection, args)) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // _ID is answered from the row's position, since the stored values never hold it.
                row[i] = BaseColumns._ID.equals(projection[i]) ? id : rows.get(id - 1).get(projection[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<Integer> ids = find(uri, selection, args);
        // Each matching row takes on the new values, with booleans already turned into 1 and 0.
        for (int id : ids) {
            rows.get(id - 1).putAll(stored(values));
        }
        // Counts the rows matched, whether or not their values changed.
        return ids.size();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException("delete " + uri);
    }

    private List<Integer> find(Uri uri, String selection, String[] args) {
        String last = uri.getLastPathSegment();
        // Only the text before the first '=' is read, as the column name, so a selection must
        // compare one column with ?, and args[0] holds its value.
        String column = selection == null ? null : selection.substring(0, selection.indexOf('=')).trim();
        List<Integer> ids = new ArrayList<>();
        for (int id = 1; id <= rows.size(); id++) {
            // A last segment of digits picks only that id; any other last segment allows every
            // row. With selection is_music=? and args {"1"}, a URI ending in /2 matches row 2 only
            // if its is_music was stored as 1.
            if ((!last.matches("\\d+") || Integer.parseInt(last) == id)
                    && (column == null || args[0].equals(rows.get(id - 1).getAsString(column)))) {
                ids.add(id);
            }
        }
        return ids;
    }

    private static ContentValues stored(ContentValues values) {
        // The copy leaves the caller's ContentValues as it was; only the copy's Booleans become 1
        // or 0, as a database would return them.
        ContentValues row = new ContentValues(values);
        for (String key : values.keySet()) {
            if (values.get(key) instanceof Boolean) {
                row.put(key, values.getAsBoolean(key) ? 1 : 0);
            }
        }
        return row;
    }
}

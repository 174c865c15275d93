/*
 * Stands in for the MediaStore provider. insert adds a Row with a new id and a file in a temporary
 * folder, and openFile opens that file by the id at the end of the URI. getType and update answer
 * from the same rows, and tests read rows directly to check names, paths and bytes.
 */
package com.prinevik.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Robolectric has no MediaStore: this provider keeps the inserted rows and their files. */
public class FakeMediaStore extends ContentProvider {
    /**
     * Keeps the display name, relative path and MIME type given at insert.
     */
    static final class Row {
        final long id;
        final String name, relativePath, mime;
        final File file;

        Row(long id, ContentValues values, File file) {
            this.id = id;
            this.name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            this.relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            this.mime = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
            this.file = file;
        }
    }

    final List<Row> rows = new ArrayList<>();
    private File dir;

    @Override
    public boolean onCreate() {
        try {
            // Each provider instance gets its own temporary folder.
            dir = Files.createTempDirectory("mediastore").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private Row row(Uri uri) {
        // Finds a row by the URI's trailing id, scanning the list; an unknown id gives null.
        long id = ContentUris.parseId(uri);
        for (Row row : rows) if (row.id == id) return row;
        return null;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        // Ids count up from 1 by list size and stay unique because delete removes nothing: the
        // second insert gets id 2 and a URI ending in /2. The id prefix keeps two rows with one
        // display name from sharing a file, and synchronized stops two inserts from taking the
        // same id.
        long id = rows.size() + 1;
        rows.add(new Row(id, values, new File(dir, id + "-" + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        Row row = row(uri);
        if (row == null) throw new java.io.FileNotFoundException(uri.toString());
        // An unknown id throws. Otherwise the mode string is parsed into open flags, so writers
        // and readers share the row's file.
        return ParcelFileDescriptor.open(row.file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        Row row = row(uri);
        return row == null ? null : row.mime;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Reports one row changed when the id exists but ignores the values.
        return row(uri) == null ? 0 : 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Returns an empty cursor with only an _ID column.
        return new MatrixCursor(new String[]{MediaStore.MediaColumns._ID});
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}

/*
 * Builds each answer from the files that one folder holds at the time of the query, instead of
 * from a stored media index.
 */
package ru.ralnenix.photocleaner.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in for the device's media provider (authority "media"), which Robolectric lacks. It
 * answers queries of MediaStore.Images.Media.EXTERNAL_CONTENT_URI over the image files of the
 * folder that the system property "photocleaner.photos" names: DATA is the file's path,
 * DATE_TAKEN its modification time in ms, BUCKET_DISPLAY_NAME its folder's name. The start and
 * the tests register it.
 */
public class PhotoFolderProvider extends ContentProvider {
    public static final String FOLDER_PROPERTY = "photocleaner.photos";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and its arguments are ignored here, unlike the platform media provider, which
        // filters its rows by them.
        if (!MediaStore.Images.Media.EXTERNAL_CONTENT_URI.equals(uri)) return null;
        List<File> files = new ArrayList<>();
        File[] listed = new File(System.getProperty(FOLDER_PROPERTY, ".")).listFiles();
        if (listed != null) {
            for (File file : listed) {
                String name = file.getName().toLowerCase();
                if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")
                        || name.endsWith(".webp") || name.endsWith(".gif") || name.endsWith(".bmp"))) {
                    files.add(file);
                }
            }
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        if (sortOrder != null) {
            String[] parts = sortOrder.trim().split("\\s+");
            Comparator<File> order = Comparator.comparing(file -> (Comparable) value(file, parts[0]));
            files.sort(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? order.reversed() : order);
        }
        for (File file : files) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) row[i] = value(file, projection[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    private static Object value(File file, String column) {
        switch (column) {
            case MediaStore.Images.Media.DATA:
                return file.getPath();
            case MediaStore.Images.Media.DATE_TAKEN:
                return file.lastModified();
            case MediaStore.Images.Media.BUCKET_DISPLAY_NAME:
                return file.getParentFile().getName();
            default:
                throw new IllegalArgumentException("No column " + column);
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every write throws in this stub, whereas the platform media provider accepts inserts,
        // updates and deletes.
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("read only");
    }
}

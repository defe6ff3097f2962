/*
 * Replaces the contacts provider in tests. install fills a static number-to-name map and registers
 * this class under the contacts authority. query returns a one-column cursor with the display name
 * saved for the number at the end of the uri, or an empty cursor.
 */
package com.sytero.headsetaudio;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

/** The phone's contacts for tests: answers a phone lookup with the name saved for that number. */
public class FakeContacts extends ContentProvider {
    /**
     * Static because Robolectric creates the provider instance itself, so install cannot reach it
     * directly.
     */
    private static final Map<String, String> names = new HashMap<>();

    /** Registers the provider for the contacts authority with one known number. */
    public static void install(String number, String name) {
        // Clearing first keeps entries from earlier tests out, so only the given number resolves.
        names.clear();
        names.put(number, name);
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME});
        // The last path segment is taken as the number, for example "5551234"; an unknown number
        // gives a cursor with no rows, never null.
        String name = names.get(uri.getLastPathSegment());
        if (name != null) {
            cursor.addRow(new Object[]{name});
        }
        return cursor;
    }

    /**
     * Returning true marks the provider ready; the write and type methods are unused and return
     * null or 0.
     */
    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

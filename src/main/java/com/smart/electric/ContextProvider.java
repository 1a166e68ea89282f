/*
 * Keeps the one provider instance Android creates at app start in a static field, so library code
 * can reach a context through get() without being handed one. Every data operation is an empty
 * stub that returns null or 0.
 */
package com.smart.electric;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Created by Android when the app starts (it is registered in the library's manifest), so that
 * ElectricSDK can take the app context without the caller handing one in. It serves no data.
 */
public class ContextProvider extends ContentProvider {

    private static ContextProvider sInstance;

    /**
     * Returns null until Android has called onCreate.
     */
    public static ContextProvider get() {
        return sInstance;
    }

    @Override
    public boolean onCreate() {
        sInstance = this;
        // Returning true reports a successful start, and nothing else is set up.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}

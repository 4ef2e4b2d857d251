/*
 * Serves one cached JPEG through a content URI so it can be handed to other components by URI. The
 * File is resolved once from a Context and kept in a static field shared by uriFor and openFile.
 * Every URI maps to that same file whatever its path.
 */
package com.evravan.anghamivoice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Exposes the single cached odometer photo ({@code cache/odo-shot.jpg}) through a
 * {@code content://} URI. Only this one file is served; query/insert/update/delete do nothing.
 */
public class PhotoProvider extends ContentProvider {
    public static final String AUTHORITY = "com.evravan.anghamivoice.photos";
    /**
     * Built lazily on the first call and reused afterwards, so later calls ignore their Context
     * argument.
     */
    public static File target(Context ctx) {
        if (target == null) target = new File(ctx.getCacheDir(), "odo-shot.jpg");
        return target;
    }

    private static File target;

    /** Returns the canonical content:// URI for the current cached odometer photo. */
    public static Uri uriFor(Context ctx) {
        target(ctx); // ensure initialised
        // The path segment only mirrors the file name; openFile ignores the URI and always opens
        // target.
        return Uri.parse("content://" + AUTHORITY + "/odo-shot.jpg");
    }

    /**
     * Nothing to set up; the file is resolved on first use.
     */
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Opened in the requested mode: "w" creates and truncates it for the camera, "r" reads it.
        return ParcelFileDescriptor.open(target(getContext()), ParcelFileDescriptor.parseMode(mode));
    }

    /**
     * Every URI reports image/jpeg, matching the single file served.
     */
    @Override public String getType(Uri uri) { return "image/jpeg"; }

    // Unsupported — this provider exposes exactly one cached file, nothing else.
    @Override public Cursor query(Uri u, String[] p, String sel, String[] args, String sort) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String sel, String[] args) { return 0; }
    @Override public int update(Uri u, ContentValues v, String sel, String[] args) { return 0; }
}

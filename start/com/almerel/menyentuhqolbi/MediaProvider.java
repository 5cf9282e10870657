package com.almerel.menyentuhqolbi;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

// Stands for the media provider of the devices the app targets (SDK 27), which takes a file's path: Robolectric's
// own is a newer Android's and refuses it. The Host registers it for MediaStore.AUTHORITY; it keeps what is inserted.
public class MediaProvider extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<>();

    public boolean onCreate() { return true; }
    public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    public String getType(Uri uri) { return null; }
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(values);
        return ContentUris.withAppendedId(uri, rows.size());
    }
    public int delete(Uri u, String s, String[] a) { return 0; }
    public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}

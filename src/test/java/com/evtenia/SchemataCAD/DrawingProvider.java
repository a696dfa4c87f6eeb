/*
 * Serves one drawing to content-uri tests: every query returns a single row whose display name is
 * Plan.dxf, whatever the uri. openFile opens the shared test drawing read-only for any uri and
 * mode. getType, insert, delete and update do nothing.
 */
package com.evtenia.SchemataCAD;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

/** A provider that serves the test drawing under the display name Plan.dxf. */
public class DrawingProvider extends ContentProvider
{
  @Override public boolean onCreate() { return true; }
  @Override public Cursor query(Uri uri,String[] projection,String selection,String[] args,String order)
  {
    // Only the DISPLAY_NAME column is offered, whatever projection is asked for.
    MatrixCursor cursor=new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
    cursor.addRow(new Object[]{"Plan.dxf"});
    return cursor;
  }
  @Override public ParcelFileDescriptor openFile(Uri uri,String mode) throws FileNotFoundException
  {
    return ParcelFileDescriptor.open(Viewer.DRAWING,ParcelFileDescriptor.MODE_READ_ONLY);
  }
  @Override public String getType(Uri uri) { return null; }
  @Override public Uri insert(Uri uri,ContentValues values) { return null; }
  @Override public int delete(Uri uri,String selection,String[] args) { return 0; }
  @Override public int update(Uri uri,ContentValues values,String selection,String[] args) { return 0; }
}

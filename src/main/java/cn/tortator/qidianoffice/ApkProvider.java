/*
 * Serves one file, update.apk in the app-specific external files directory, through a content URI.
 * openFile hands out a read-only descriptor for it, query reports its display name and size, and
 * getType labels it an Android package archive. Insert, delete and update do nothing.
 */
package cn.tortator.qidianoffice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public class ApkProvider extends ContentProvider {
  public static final String AUTHORITY="cn.tortator.qidianoffice.files", APK_NAME="update.apk";
  @Override public boolean onCreate(){return true;}
  private File apk(){return new File(getContext().getExternalFilesDir(null),APK_NAME);}
  /**
   * Only mode "r" and the exact path "/update.apk" pass; the authority is not checked.
   */
  @Override public ParcelFileDescriptor openFile(Uri uri,String mode)throws FileNotFoundException{if(!"r".equals(mode)||!("/"+APK_NAME).equals(uri.getPath()))throw new FileNotFoundException("Unsupported URI or mode");return ParcelFileDescriptor.open(apk(),ParcelFileDescriptor.MODE_READ_ONLY);}
  /**
   * A null projection defaults to name and size, and unknown columns get null. The size is read at
   * query time, so it is 0 if the file does not exist, and the display name is fixed, not taken
   * from the stored file.
   */
  @Override public Cursor query(Uri uri,String[] projection,String selection,String[] selectionArgs,String sortOrder){if(projection==null)projection=new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE};MatrixCursor cursor=new MatrixCursor(projection,1);Object[] row=new Object[projection.length];for(int i=0;i<projection.length;i++){if(OpenableColumns.DISPLAY_NAME.equals(projection[i]))row[i]="qidian-ai-office.apk";else if(OpenableColumns.SIZE.equals(projection[i]))row[i]=apk().length();else row[i]=null;}cursor.addRow(row);return cursor;}
  @Override public String getType(Uri uri){return "application/vnd.android.package-archive";}
  @Override public Uri insert(Uri uri,ContentValues values){return null;}
  @Override public int delete(Uri uri,String selection,String[] selectionArgs){return 0;}
  @Override public int update(Uri uri,ContentValues values,String selection,String[] selectionArgs){return 0;}
}

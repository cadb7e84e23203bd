/*
 * Checks ApkProvider through the app's ContentResolver. The file ApkProvider.APK_NAME in the
 * external files directory is listed with a display name and its byte size, opened for reading and
 * typed as an Android package archive. Write mode, a ".." path and any other name each fail with
 * FileNotFoundException.
 */
package cn.tortator.qidianoffice;

import static org.junit.Assert.*;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/** The installer's view of update.apk: served read-only, nothing else. */
@RunWith(RobolectricTestRunner.class)
public class ApkProviderTest {
    private final Uri apk = Uri.parse("content://" + ApkProvider.AUTHORITY + "/" + ApkProvider.APK_NAME);

    @Test public void servesUpdateApkReadOnlyWithNameAndSize() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File file = new File(context.getExternalFilesDir(null), ApkProvider.APK_NAME);
        // The 7 bytes of "package" are what the size column and the later read must report.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write("package".getBytes(StandardCharsets.UTF_8)); }
        ContentResolver resolver = context.getContentResolver();
        try (Cursor cursor = resolver.query(apk, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("qidian-ai-office.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(7, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor fd = resolver.openFileDescriptor(apk, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals("package", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(apk));
    }

    @Test public void refusesOtherPathsAndWriteModes() {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // Mode "w" is refused even for the file that is served.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(apk, "w"));
        // A path climbing out with ".." toward the app's preference files is refused rather than
        // resolved.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(
                Uri.parse("content://" + ApkProvider.AUTHORITY + "/../shared_prefs/x.xml"), "r"));
        // Only the one file name is served; any other name under the authority is refused.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(
                Uri.parse("content://" + ApkProvider.AUTHORITY + "/other.apk"), "r"));
    }
}

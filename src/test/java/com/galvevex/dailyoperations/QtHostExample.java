/*
 * Runs every ShareUtils call once for each file named in the files system property and prints each
 * result rather than asserting it, with Robolectric acting as the device. An activity is
 * registered with QtNative and the media-store provider is registered before the loop, because
 * ShareUtils gets its activity from QtNative and resolves picked URIs through that provider. Each
 * file is copied into emulated external storage and indexed in the media store. The storage path
 * then feeds the path-based calls, and the returned content URI feeds the picked-URI calls. A name
 * ending in .pdf takes the PDF calls and any other name takes the image calls.
 */
package com.galvevex.dailyoperations;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The start: does the Qt host's part and runs every ShareUtils job on the user's files.
//     mvn test -Dtest=QtHostExample -Dfiles=/path/photo.jpg,/path/doc.pdf
@RunWith(RobolectricTestRunner.class)
public class QtHostExample
{
    @Test
    public void run() throws Exception
    {
        // The Qt runtime's part: the activity that ShareUtils works in.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QtNative.setActivity(activity);
        // The device's part: its media store, and each file on its storage, indexed as a picker would.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");

        // The files property must be set, or getProperty gives null and split throws. Each
        // comma-separated entry is handled as one file.
        for (String given : System.getProperty("files").split(",")) {
            // Only the file name is kept, so two inputs with the same name in different folders
            // both land on one storage file, and REPLACE_EXISTING lets the later copy overwrite
            // the earlier one.
            File file = new File(Environment.getExternalStorageDirectory(), new File(given).getName());
            Files.copy(new File(given).toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            String path = file.getPath();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
            // The provider registered for authority media answers this insert and returns the URI
            // with the new row's ID appended. That URI is passed on as the picked URI.
            String picked = activity.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values).toString();
            System.out.println("\nfile: " + given + " as " + path + ", picked as " + picked);

            // The Qt code's part: the calls that the app makes.
            String shared = ShareUtils.getPath(path);
            print("getPath", shared);
            print("getPathFromFile", ShareUtils.getPathFromFile(Uri.parse(path)));
            print("getFileBinaryData", base64(ShareUtils.getFileBinaryData(path)));
            if (path.endsWith(".pdf")) {
                print("viewPDF", ShareUtils.viewPDF(shared));
                // getNextStartedActivity removes the intent it returns, so each file prints the
                // intent its own viewer call started.
                print("started", shadowOf(activity).getNextStartedActivity());
                print("getPdfRealPath", ShareUtils.getPdfRealPath(picked));
                print("getPdfBinaryData", base64(ShareUtils.getPdfBinaryData(picked)));
            } else {
                print("viewImage", ShareUtils.viewImage(shared));
                print("started", shadowOf(activity).getNextStartedActivity());
                print("getImageRealPath", ShareUtils.getImageRealPath(picked));
                print("getImageBinaryData", base64(ShareUtils.getImageBinaryData(picked)));
                print("correctImageRotation", ShareUtils.correctImageRotation(path, file.getName()));
            }
            ShareUtils.deleteAndScanFile(path);
            List<Intent> broadcasts = shadowOf(activity).getBroadcastIntents();
            // The last broadcast is the one deleteAndScanFile just sent, and file.exists() shows
            // whether the delete took effect.
            print("deleteAndScanFile", (file.exists() ? "kept, " : "gone, ") + broadcasts.get(broadcasts.size() - 1));
        }
        System.out.println();
        // These two calls take no file, so they run once after the loop.
        print("getExternalUri", ShareUtils.getExternalUri());
        print("getSupportedMimeTypes", Arrays.toString(ShareUtils.getSupportedMimeTypes()));
    }

    private static void print(String name, Object result)
    {
        System.out.println(name + ": " + result);
    }

    private static String base64(String data)
    {
        // Shortens a Base64 result to its length and first 60 characters, so a 200-character
        // string prints as "200 characters, " followed by 60 characters. A null result stays null
        // and prints as null.
        return data == null ? null : data.length() + " characters, " + data.substring(0, Math.min(60, data.length()));
    }
}

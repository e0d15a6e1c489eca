/*
 * Static helpers, reached through QtNative.activity(), turn file paths and content URIs into forms
 * the Qt side can use: FileProvider content URIs, filesystem paths read from a provider's DATA
 * column, Base64 text of file or image bytes, and ACTION_VIEW intents that open PDFs or images in
 * another app. Every method needs the Qt activity to be running. The methods share no state.
 * getImageBinaryData and getPdfBinaryData repeat the DATA lookup of the real-path methods and then
 * read the file themselves, while getFileBinaryData reads a path the caller already holds.
 * correctImageRotation relies on rotateImage.
 */
package com.galvevex.dailyoperations;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

import org.qtproject.qt5.android.QtNative;

public class ShareUtils
{
    /**
     * Maps a filesystem path to a content URI under the app's FileProvider authority and grants
     * the app's own package read and write access to it. getUriForFile throws
     * IllegalArgumentException for a path outside the provider's configured roots, and this method
     * does not catch it.
     */
    public static String getPath(String inputpath)
    {
        File file = new File(inputpath);
        Uri contentUri = FileProvider.getUriForFile(QtNative.activity(), "com.galvevex.dailyoperations.fileprovider", file);

        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION |
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

        QtNative.activity().grantUriPermission(
                QtNative.activity().getPackageName(),
                contentUri,
                flags
        );

        Log.i("ShareUtils", "path==========" + contentUri);

        return contentUri.toString();
    }

    /**
     * The File is built from the whole string form of the URI, scheme included, and getUriForFile
     * then maps that path against the provider's configured roots.
     */
    public static String getPathFromFile(Uri inputUri)
    {
        File file = new File(inputUri.toString());

        Uri contentUri = FileProvider.getUriForFile(QtNative.activity(), "com.galvevex.dailyoperations.fileprovider", file);

        return contentUri.toString();
    }

    /**
     * Opens the URI in an app that handles application/pdf, putting the read grant on the intent
     * so the receiving app can open it. Returns "done" once startActivity returns; with no
     * matching app, startActivity throws ActivityNotFoundException to the caller.
     */
    public static String viewPDF(String pathstring)
    {
        Uri myUri = Uri.parse(pathstring);
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

        String type = "application/pdf";

        QtNative.activity().grantUriPermission
                (QtNative.activity().getPackageName(), myUri, flags);

        Intent intent = new Intent(
                Intent.ACTION_VIEW)
                .setDataAndType(myUri, type)
                .addFlags(flags);

        QtNative.activity().startActivity(intent);

        return "done";
    }

    public static String viewImage(String pathstring)
    {
        Uri myUri = Uri.parse(pathstring);

        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

        String type = "image/*";

        QtNative.activity().grantUriPermission
                (QtNative.activity().getPackageName(), myUri, flags);

        Intent intent = new Intent(
                Intent.ACTION_VIEW)
                .setDataAndType(myUri, type)
                .addFlags(flags);

        QtNative.activity().startActivity(intent);

        return "done";
    }

    /**
     * Reads the provider's DATA column, which holds a filesystem path for media-store style URIs.
     * Returns the empty string when the query gives no cursor or no rows. getColumnIndexOrThrow
     * throws IllegalArgumentException if the provider lacks that column.
     */
    public static String getImageRealPath(String myUri)
    {
        Uri uri = Uri.parse(myUri);

        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

        QtNative.activity().grantUriPermission
                (QtNative.activity().getPackageName(), uri, flags);

        String fileName = "";

        String[] proj = { MediaStore.Images.Media.DATA };

        Cursor cursor = QtNative.activity().getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null)
            return fileName;
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        if (cursor.moveToFirst()) {
            fileName = cursor.getString(column_index);
        }

        cursor.close();
        return fileName;
    }

    /**
     * Asks for the display name and the DATA path in one query. Any exception, such as a missing
     * display-name column, is logged and null is returned; otherwise the result is always a
     * string.
     */
    public static String getPdfRealPath(String myUri)
    {
        try
        {
            Uri uri = Uri.parse(myUri);

            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION;

            QtNative.activity().grantUriPermission
                    (QtNative.activity().getPackageName(), uri, flags);

            String fileName = "";
            String dataPath = null;

            String[] proj = { OpenableColumns.DISPLAY_NAME, MediaStore.Images.Media.DATA };

            Cursor cursor = QtNative.activity().getContentResolver().query(uri, proj, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                System.out.println("column_index======" + column_index);
                fileName = cursor.getString(column_index);
                System.out.println("filePath======" + fileName);
                // Unlike getColumnIndexOrThrow, getColumnIndex returns -1 for an absent column, so
                // providers without DATA fall back to the display-name path below.
                int data_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (data_index >= 0)
                    dataPath = cursor.getString(data_index);
            }

            if (cursor != null)
                cursor.close();

            // The returned path is the file's own path where the provider gives its DATA column;
            // else it is the external storage root joined with the display name, so a document
            // named "a.pdf" yields something like "/storage/emulated/0/a.pdf".
            String storage_path = Environment.getExternalStorageDirectory() + "/";

            return dataPath != null ? dataPath : storage_path + fileName;
        }
        catch(Exception e)
        {
            Log.i("ShareUtils", "Error==========" +e.getMessage());
        }

        return null;
    }

    /**
     * Finds the DATA path as getImageRealPath does, decodes the file to a Bitmap and re-encodes it
     * as PNG at quality 100, so JPEG input comes back as PNG bytes rather than the file's own
     * bytes. Base64.DEFAULT breaks the text into lines, unlike the NO_WRAP used by the other
     * encoders. A failed decode or compress is caught, and "" is returned.
     */
    public static String getImageBinaryData(String myUri)
    {
        Uri uri = Uri.parse(myUri);

        String fileName = "";

        String[] proj = { MediaStore.Images.Media.DATA };

        Cursor cursor = QtNative.activity().getContentResolver().query(uri, proj, null, null, null);
        if (cursor == null)
            return "";
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();

        if (cursor.moveToFirst())
        {
            fileName = cursor.getString(column_index);
            // Only the path string is needed from the row, so the cursor is closed before the
            // slower decode.
            cursor.close();

            try
            {
                Bitmap bm = BitmapFactory.decodeFile(fileName);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.PNG, 100, baos); //bm is the bitmap object
                byte[] byteArrayImage = baos.toByteArray();

                return Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
        else
            cursor.close();

        return "";
    }

    /**
     * Returns the raw bytes of the file at the DATA path as single-line Base64. It returns "" when
     * there is no row or the read fails, and null when an exception escapes, such as from the
     * query or the column lookup.
     */
    public static String getPdfBinaryData(String myUri)
    {
        try
        {
            Uri uri = Uri.parse(myUri);

            Log.i("ShareUtils", "myUri==========" + uri);

            String[] proj = { MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATA,
                    MediaStore.Images.ImageColumns.ORIENTATION };

            Activity currentActivity = QtNative.activity();

            Log.i("ShareUtils", "path=====" +uri.getPath());

            // This first cursor is only logged and closed. The data comes from the repeat query
            // below.
            Cursor loggedCursor = currentActivity.getContentResolver().query(uri, proj, null, null, null);

            Log.i("ShareUtils", "lololollool===" + loggedCursor);

            if (loggedCursor != null)
                loggedCursor.close();

            Cursor cursor = currentActivity.getContentResolver().query(uri, proj, null, null, null);

            if (cursor == null) {
                Log.i("ShareUtils", "importImageFromContentUri: Query failed");
            }

            Log.i("ShareUtils", "lalalal");

            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            Log.i("ShareUtils", "column_index==========" +column_index);

            Log.i("ShareUtils", "moveToFirst==========" +cursor.moveToFirst());

            cursor.moveToFirst();

            String fileName = "";

            if (cursor.moveToFirst()) {
                fileName = cursor.getString(column_index);
                cursor.close();
                Log.i("ShareUtils", "filePath==========" +fileName);
                File file = new File(fileName);

                //init array with file length
                byte[] bytesArray = new byte[(int) file.length()];

                try (FileInputStream fis = new FileInputStream(file))
                {
                    fis.read(bytesArray); //read file into bytes[]

                    return Base64.encodeToString(bytesArray, Base64.NO_WRAP);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
            }
            else
                cursor.close();

            return "";
        }
        catch(Exception e)
        {
            Log.i("ShareUtils", "Error==========" +e.getMessage());
        }

        return null;
    }

    /**
     * Reads a plain filesystem path into a buffer sized from its length. A missing file makes the
     * FileInputStream constructor throw FileNotFoundException, which the inner catch turns into
     * "".
     */
    public static String getFileBinaryData(String fileName)
    {
        try {
            File file = new File(fileName);

            //init array with file length
            byte[] bytesArray = new byte[(int) file.length()];

            try (FileInputStream fis = new FileInputStream(file))
            {
                fis.read(bytesArray); //read file into bytes[]

                return Base64.encodeToString(bytesArray, Base64.NO_WRAP);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }


            return "";
        }
        catch(Exception e)
        {
            Log.i("ShareUtils", "Error=" +e.getMessage());
        }

        return null;
    }

    /**
     * Decodes the image, reads its EXIF orientation and rotates the pixels so the picture shows
     * upright without the tag. It then inserts the result into MediaStore under imageTitle and
     * returns insertImage's URI string. Any exception yields "".
     */
    public static String correctImageRotation(String imageLocation, String imageTitle)
    {
        try
        {
            Bitmap bitmap = BitmapFactory.decodeFile(imageLocation);
            ExifInterface ei = new ExifInterface(imageLocation);
            // When the tag is absent, ORIENTATION_UNDEFINED falls to the default case, so no
            // rotation is done. Flipped or transposed values also fall there and stay unrotated.
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }

            return MediaStore.Images.Media.insertImage(QtNative.activity().getContentResolver(), bitmap, imageTitle, null);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * postRotate turns about the origin. createBitmap applies the matrix with filtering and places
     * the result at 0,0. For 90 or 270 degrees the dimensions swap, so 4000x3000 becomes
     * 3000x4000.
     */
    public static Bitmap rotateImage(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Deletes the file, then broadcasts a scan request so the media store can drop its entry for
     * the missing file. The broadcast is sent even when no file existed. KITKAT and later use a
     * single-file scan, and older releases send ACTION_MEDIA_MOUNTED.
     */
    public static void deleteAndScanFile(String targetFile)
    {
        File file = new File(targetFile);

        if (file.exists() && file.isFile())
            file.delete();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(file);
            scanIntent.setData(contentUri);
            QtNative.activity().sendBroadcast(scanIntent);
        }
        else
        {
            QtNative.activity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse(file.getAbsolutePath())));
        }
    }

    /**
     * Joins the external storage root with a trailing slash and parses it with no scheme, for
     * example "/storage/emulated/0/".
     */
    public static Uri getExternalUri()
    {
        String path = Environment.getExternalStorageDirectory() + "/";

        return Uri.parse(path);
    }

    /**
     * Lists the two MIME types that viewImage and viewPDF pass, the image wildcard first and then
     * PDF.
     */
    public static String[] getSupportedMimeTypes()
    {
        String[] mimetypes = {"image/*", "application/pdf"};

        return mimetypes;
    }
}

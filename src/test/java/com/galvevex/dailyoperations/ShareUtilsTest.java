/*
 * Checks each public ShareUtils call under Robolectric, using files written into an emulated
 * external storage directory. setUp points external storage at one temporary folder shared by all
 * tests, builds a fresh activity, and registers both it and the media-store provider so that
 * ShareUtils can reach them. Helpers write raw bytes, write small JPEGs with an optional EXIF
 * orientation, and index files in the media store to get the content URIs a picker would give. The
 * expected FileProvider URIs are the provider prefix followed by the file's path under the storage
 * root.
 */
package com.galvevex.dailyoperations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.QtNative;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest
{
    /**
     * A file at the storage root maps to this prefix plus its name, so report.pdf is expected as
     * PROVIDER + "report.pdf".
     */
    private static final String PROVIDER = "content://com.galvevex.dailyoperations.fileprovider/external/";

    // FileProvider caches its roots for the life of the class loader, so every test keeps one storage.
    private static Path storage;

    private Activity activity;
    private String root;

    @Before
    public void setUp() throws Exception
    {
        // The folder is created once and reused, so files from earlier tests stay on disk, and a
        // repeated name such as photo.jpg is simply overwritten.
        if (storage == null)
            storage = Files.createTempDirectory("storage");
        ShadowEnvironment.setExternalStorageDirectory(storage);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        QtNative.setActivity(activity);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The trailing slash lets helpers build paths as root + name. It also stays in the URI
        // that getExternalUri is expected to return.
        root = Environment.getExternalStorageDirectory() + "/";
    }

    private File write(String name, byte[] bytes) throws Exception
    {
        // Parent folders must already exist because Files.write does not create them, which is why
        // the Download test makes its folder first.
        File file = new File(root + name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    // Indexes the file in the media store as a gallery does, giving the URI that a picker hands on.
    private String pick(File file)
    {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        // The returned URI ends in the new row's ID. The provider keys rows by that ID alone, so
        // the images table here behaves like the files table.
        return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values).toString();
    }

    private File jpeg(String name, String orientation) throws Exception
    {
        File file = new File(root + name);
        try (OutputStream out = new FileOutputStream(file)) {
            // The bitmap is 4x2, wider than tall, so a 90-degree turn shows up as 2x4 in the size
            // checks.
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // With null the JPEG has no orientation tag. EXIF orientation 6 means the image must be
        // rotated 90 degrees clockwise.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }

    private static void assertSize(int width, int height, Bitmap bitmap)
    {
        // The two sizes are compared as one "WxH" string, so a failure shows both, for example
        // expected 2x4 but was 4x2.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    @Test
    public void getPathAndGetPathFromFileGiveFileProviderUris() throws Exception
    {
        String path = write("report.pdf", new byte[] { 1 }).getPath();

        assertEquals(PROVIDER + "report.pdf", ShareUtils.getPath(path));
        assertEquals(PROVIDER + "report.pdf", ShareUtils.getPathFromFile(Uri.parse(path)));
        // A path outside external storage falls under no FileProvider root, so FileProvider
        // rejects it with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> ShareUtils.getPath("/etc/hosts"));
        assertThrows(IllegalArgumentException.class, () -> ShareUtils.getPathFromFile(Uri.parse("/etc/hosts")));
    }

    @Test
    public void viewPdfAndViewImageStartViewers()
    {
        // Only the returned string and the started intent are checked, so no file with this name
        // needs to exist.
        assertEquals("done", ShareUtils.viewPDF(PROVIDER + "a.pdf"));
        assertViewed(PROVIDER + "a.pdf", "application/pdf");
        assertEquals("done", ShareUtils.viewImage(PROVIDER + "a.jpg"));
        assertViewed(PROVIDER + "a.jpg", "image/*");
    }

    private void assertViewed(String uri, String type)
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(uri), intent.getData());
        assertEquals(type, intent.getType());
        // Without the read grant, the viewer app could not open the FileProvider URI.
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void getPdfRealPathGivesThePickedFileElseStorageRootAndDisplayName() throws Exception
    {
        String uri = ShareUtils.getPath(write("invoice.pdf", new byte[] { 1 }).getPath());
        // The picked file sits in a subfolder, so its real path differs from storage root plus
        // display name. This proves that the path comes from the media-store row.
        new File(root + "Download").mkdir();
        File pdf = write("Download/statement.pdf", new byte[] { 1 });

        assertEquals(pdf.getPath(), ShareUtils.getPdfRealPath(pick(pdf)));
        assertEquals(root + "invoice.pdf", ShareUtils.getPdfRealPath(uri));
        // An authority that no provider answers yields only the storage root, which is root plus
        // an empty name.
        assertEquals(root, ShareUtils.getPdfRealPath("content://nobody/1"));
    }

    @Test
    public void getFileBinaryDataEncodesTheFileOrGivesEmpty() throws Exception
    {
        // 200 bytes encode to 268 characters. Matching NO_WRAP output checks that no line breaks
        // are added. The nonzero last byte makes a dropped or zeroed final byte fail.
        byte[] bytes = new byte[200];
        bytes[199] = 7;

        assertEquals(Base64.encodeToString(bytes, Base64.NO_WRAP), ShareUtils.getFileBinaryData(write("a.bin", bytes).getPath()));
        // A missing file gives an empty string, not null.
        assertEquals("", ShareUtils.getFileBinaryData(root + "missing.bin"));
    }

    @Test
    public void deleteAndScanFileDeletesFilesOnlyAndAlwaysBroadcasts() throws Exception
    {
        File file = write("old.jpg", new byte[] { 1 });
        File dir = new File(root + "folder");
        dir.mkdir();

        ShareUtils.deleteAndScanFile(file.getPath());
        ShareUtils.deleteAndScanFile(dir.getPath());

        assertFalse(file.exists());
        assertTrue(dir.isDirectory());
        List<Intent> broadcasts = shadowOf(activity).getBroadcastIntents();
        // There is one broadcast per call, so the scan is sent even when nothing was deleted, as
        // with the directory.
        assertEquals(2, broadcasts.size());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, broadcasts.get(0).getAction());
        assertEquals(Uri.fromFile(file), broadcasts.get(0).getData());
        assertEquals(Uri.fromFile(dir), broadcasts.get(1).getData());
    }

    @Test
    public void externalUriAndMimeTypes()
    {
        assertEquals(Uri.parse(root), ShareUtils.getExternalUri());
        assertArrayEquals(new String[] { "image/*", "application/pdf" }, ShareUtils.getSupportedMimeTypes());
    }

    @Test
    public void getImageRealPathGivesThePickedFile() throws Exception
    {
        File file = jpeg("photo.jpg", null);

        assertEquals(file.getPath(), ShareUtils.getImageRealPath(pick(file)));
    }

    @Test
    public void getImageBinaryDataGivesThePickedImageAsPng() throws Exception
    {
        byte[] png = Base64.decode(ShareUtils.getImageBinaryData(pick(jpeg("photo.jpg", null))), Base64.DEFAULT);

        // The decoded bytes are read back as a bitmap, and 4x2 shows that the picked image kept
        // its size.
        assertSize(4, 2, BitmapFactory.decodeByteArray(png, 0, png.length));
    }

    @Test
    public void getPdfBinaryDataGivesThePickedFileOrNull() throws Exception
    {
        byte[] pdf = "%PDF-1.4 body".getBytes();

        assertArrayEquals(pdf, Base64.decode(ShareUtils.getPdfBinaryData(pick(write("doc.pdf", pdf))), Base64.NO_WRAP));
        // Unlike getPdfRealPath, an unresolvable URI gives null here rather than a fallback.
        assertNull(ShareUtils.getPdfBinaryData("content://nobody/1"));
    }

    @Test
    public void correctImageRotationStoresTheTurnedImage() throws Exception
    {
        ContentResolver resolver = activity.getContentResolver();
        String turned = ShareUtils.correctImageRotation(jpeg("turned.jpg", "6").getPath(), "turned");
        String upright = ShareUtils.correctImageRotation(jpeg("upright.jpg", null).getPath(), "upright");

        // The result is a media-store content URI, so openInputStream goes through the provider's
        // openFile to the file recorded for that row.
        assertTrue(turned.startsWith("content://media/"));
        // Orientation 6 turns the 4x2 image into 2x4. The upright image keeps 4x2, and it too
        // comes back as a readable URI.
        assertSize(2, 4, BitmapFactory.decodeStream(resolver.openInputStream(Uri.parse(turned))));
        assertSize(4, 2, BitmapFactory.decodeStream(resolver.openInputStream(Uri.parse(upright))));
        // ExifInterface throws on a directory as on a missing file, which Robolectric's decodeFile would create.
        assertEquals("", ShareUtils.correctImageRotation(root, "folder"));
    }
}

/*
 * Robolectric tests of AppActivity's photo features against a media provider registered before
 * each test. Photos are written as JPEG files under the public DCIM folder and indexed with the
 * media scanner to get their media ids. They are then picked, captured, saved, listed or
 * thumbnailed through AppActivity's static calls. Results are read from NativeHalf's record of
 * native callbacks, mostly after idle(); file paths from picking and the camera come from a worker
 * thread, so those are polled with awaitNative.
 */
package com.elmevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;

public class PhotoTest extends StartedApp {
    /**
     * Public DCIM folder; the album and listing tests expect photo paths under it.
     */
    private final File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

    @Before
    public void registerMediaProvider() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    private static File jpeg(File dir, String name, int width, int height, long modified) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The modified time orders photos: twoAlbums sets 1000000, 2000000 and 3000000, so
        // newest-first listings give 3, 2, 1.
        file.setLastModified(modified);
        return file;
    }

    /** Indexes a file with the device's media scanner and gives its media id. */
    private String index(File file) {
        final Uri[] scanned = new Uri[1];
        // The id is read right after scanFile returns, so this relies on the scanner's callback
        // having already run; otherwise scanned[0] is null and the test fails with an exception.
        MediaScannerConnection.scanFile(activity, new String[] { file.getPath() }, null, (path, uri) -> scanned[0] = uri);
        return scanned[0].getLastPathSegment();
    }

    /** Waits for a callback that the app sends from a worker thread. */
    private static Object[] awaitNative(String name) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, running idle() each time so main-thread
        // work can proceed; a null result makes the following assertion fail instead of hanging.
        for (int i = 0; i < 500 && NativeHalf.last(name) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        return NativeHalf.last(name);
    }

    private ShadowActivity.IntentForResult nextStartedForResult() {
        idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void pickFromGalleryOrCancel() throws Exception {
        File photo = jpeg(new File(dcim, "Camera"), "p.jpg", 4, 4, 1000000);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        String id = index(photo);

        File target = new File(activity.getFilesDir(), "picked.jpg");
        assertTrue(AppActivity.showImagePicker(target.getPath()));
        ShadowActivity.IntentForResult picker = nextStartedForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // The picker's answer is a content URI of the photo's media id, as a gallery app returns
        // it.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)));
        assertArrayEquals("native code may delete a copy, never the user's photo",
                new Object[] { 0, "camera", 5, target.getPath(), true }, awaitNative("nativeOnPhotoFilePath"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(target.toPath()));

        AppActivity.showImagePicker("/target.jpg");
        // The cancelled pick delivers no data at all.
        shadowOf(activity).receiveResult(nextStartedForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertArrayEquals(new Object[] { 0, "" }, NativeHalf.last("nativeOnPhotoCancel"));
    }

    @Test
    public void takePhotoWithTheCameraApp() throws Exception {
        File target = new File(activity.getFilesDir(), "camera.jpg");
        AppActivity.showCamera(target.getPath());
        idle();
        // With no activity for ACTION_IMAGE_CAPTURE the camera is not started, and (1, "no
        // camera") is reported instead.
        assertArrayEquals("no camera app", new Object[] { 1, "no camera" }, NativeHalf.last("nativeOnPhotoCancel"));

        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capturing = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents only match activity filters with CATEGORY_DEFAULT, so without it the
        // camera stays invisible to showCamera.
        capturing.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, capturing);
        AppActivity.showCamera(target.getPath());
        ShadowActivity.IntentForResult capture = nextStartedForResult();
        // The app names the output file through EXTRA_OUTPUT as a file URI; the test writes a JPEG
        // there as a camera would and returns null data, since the image is at that path.
        File shot = new File(((Uri) capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        jpeg(shot.getParentFile(), shot.getName(), 3, 3, 2000000);
        byte[] photo = Files.readAllBytes(shot.toPath());
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);

        assertArrayEquals(new Object[] { 0, "camera", 0, target.getPath(), true }, awaitNative("nativeOnPhotoFilePath"));
        assertArrayEquals(photo, Files.readAllBytes(target.toPath()));
        assertFalse("the temporary Pictures file is removed", shot.exists());
    }

    @Test
    public void saveToAlbum() {
        // Four ARGB pixels fill the 2×2 image saved as DCIM/Album/name.jpg.
        assertTrue(AppActivity.saveImageToAlbum(new int[] { 0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff }, 2, 2, "Album", "name", "desc"));
        idle();
        assertArrayEquals(new Object[] { 0, "" }, NativeHalf.last("nativeOnPhotoSaved"));
        Bitmap saved = BitmapFactory.decodeFile(new File(dcim, "Album/name.jpg").getPath());
        assertEquals(2, saved.getWidth());
        assertEquals(2, saved.getHeight());

        // One pixel is too few for a 2×2 image, and error code 1 is expected.
        AppActivity.saveImageToAlbum(new int[] { 0 }, 2, 2, "Album", "short", "desc");
        idle();
        assertEquals(1, NativeHalf.last("nativeOnPhotoSaved")[0]);
    }

    @Test
    public void addFileThatNativeCodeWroteToTheGallery() throws Exception {
        // The method is private, so it is reached by reflection; a file that does not exist is
        // expected to give (1, "# error").
        Method add = AppActivity.class.getDeclaredMethod("addImageToGalleryForNative", String.class);
        add.setAccessible(true);
        add.invoke(null, jpeg(new File(dcim, "Native"), "n.jpg", 2, 2, 1000000).getPath());
        idle();
        assertArrayEquals(new Object[] { 0, "" }, NativeHalf.last("nativeOnPhotoSaved"));

        add.invoke(null, new File(dcim, "missing.jpg").getPath());
        idle();
        assertArrayEquals(new Object[] { 1, "# error" }, NativeHalf.last("nativeOnPhotoSaved"));
    }

    /** Two albums of three photos; gives their ids, oldest first. */
    private String[] twoAlbums() throws IOException {
        return new String[] {
                index(jpeg(new File(dcim, "A"), "1.jpg", 2, 2, 1000000)),
                index(jpeg(new File(dcim, "A"), "2.jpg", 2, 2, 2000000)),
                index(jpeg(new File(dcim, "B"), "3.jpg", 2, 2, 3000000)) };
    }

    @Test
    public void albumList() throws Exception {
        twoAlbums();
        assertTrue(AppActivity.getAlbumList());
        idle();
        Object[] albums = NativeHalf.last("nativeOnAlbumList");
        assertEquals(0, albums[0]);
        // Folders A and B give two entries split by ';'. Each is a bucket id that may be negative,
        // the folder name and a photo path in it.
        String[] entries = ((String) albums[2]).split(";");
        assertEquals(2, entries.length);
        assertTrue(entries[0].matches("-?\\d+,[AB]," + dcim.getPath() + "/[AB]/\\d.jpg"));
    }

    @Test
    public void photoListOfOneAlbumOrAll() throws Exception {
        String[] ids = twoAlbums();
        // Computed from the hash of the folder's lowercased path, which must match album A's
        // bucket id. A lists newest first with a trailing ';', and an empty id lists all three.
        String bucketA = String.valueOf(new File(dcim, "A").getPath().toLowerCase().hashCode());
        assertTrue(AppActivity.loadGallery(bucketA));
        idle();
        assertArrayEquals(new Object[] { 0, "", ids[1] + ";" + ids[0] + ";" }, NativeHalf.last("nativeOnPhotoList"));

        AppActivity.loadGallery("");
        idle();
        assertEquals(ids[2] + ";" + ids[1] + ";" + ids[0] + ";", NativeHalf.last("nativeOnPhotoList")[2]);
    }

    @Test
    public void thumbnail() throws Exception {
        String id = index(jpeg(dcim, "big.jpg", 512, 384, 1000000));
        assertTrue(AppActivity.loadPhotoThumb(id));
        idle();
        Object[] thumb = NativeHalf.last("nativeOnPhotoThumbData");
        assertEquals(0, thumb[0]);
        // 512×384 is scaled to height 128: 512 × 128 / 384 = 170.67, cut to 170. Then 170 × 128 ×
        // 4 bytes per pixel = 87040, the length given twice.
        assertEquals(170, thumb[3]);
        assertEquals(128, thumb[4]);
        assertEquals(87040, ((byte[]) thumb[5]).length);
        assertEquals(87040, thumb[6]);

        // An unknown id gives code 1, echoes the id and returns no data.
        AppActivity.loadPhotoThumb("x");
        idle();
        thumb = NativeHalf.last("nativeOnPhotoThumbData");
        assertEquals(1, thumb[0]);
        assertEquals("x", thumb[1]);
        assertNull(thumb[5]);
    }

    @Test
    public void originalPhotoPath() throws Exception {
        File photo = jpeg(dcim, "o.jpg", 2, 2, 1000000);
        String id = index(photo);
        assertTrue(AppActivity.loadPhotoOriginal(id));
        idle();
        // The original file path is reported directly, with the last element false where the
        // picked and camera copies had true.
        assertArrayEquals(new Object[] { 0, id, 0, photo.getPath(), false }, NativeHalf.last("nativeOnPhotoFilePath"));
    }
}

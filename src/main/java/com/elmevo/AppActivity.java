/*
 * Bridges a Qt-based Android app's native layer to platform services: picking or shooting photos,
 * listing gallery albums and images, making thumbnails, saving and sharing images, opening outside
 * links, analytics, Remote Config values and interstitial ads. The public static entry points post
 * their work to the main-thread Handler made in onCreate and return at once. Results come back
 * later through the native* methods, and every call to them runs inside a runOnUiThread block.
 * State is held in static fields, so onCreate must run before any entry point is used. Photo
 * requests save their target paths in static fields, and onActivityResult reads them when the
 * picker or camera returns.
 */
package com.elmevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.WindowManager;

import com.facebook.appevents.AppEventsLogger;
import com.facebook.messenger.MessengerUtils;
import com.facebook.messenger.ShareToMessengerParams;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

import org.qtproject.qt5.android.bindings.QtActivity;

/**
 * Single activity for the app. onCreate publishes it in the static mActivity field, and the static
 * helpers use that field for content resolvers, package lookups and starting other activities.
 */
public class AppActivity extends QtActivity
{
    /**
     * Log tag for every Log call in this class; onCreate also passes it to
     * InAppBillingNativeHelper.init.
     */
    public final static String mTag = "[Elmevo]";
    /**
     * Compile-time switch. While false, the verbose Log.d calls in the album, gallery and
     * thumbnail code are skipped.
     */
    private static final boolean mDebugLog = false;

    /**
     * Set in onCreate before any other work. Every static helper dereferences it, so calling one
     * before onCreate fails.
     */
    public static Activity mActivity = null;
    /**
     * Destination path the native side asked for in _showImagePicker or _showCamera.
     * onActivityResult copies the picked or captured image here. Only one field exists, so only
     * one photo request can be pending at a time.
     */
    public static String mCurrentImageTemporaryFile = "";
    /**
     * Absolute path of the temporary file that the camera writes into. It is set in _showCamera,
     * and onActivityResult copies it and then deletes it.
     */
    public static String mCurrentImageTargetFile = "";
    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI
     * thread.
     */
    protected static Handler mHandler = null;

    /**
     * Remote Config values. They stay "" until fetchStoreUrl reads them, and the getters further
     * down return them unchanged.
     */
    private static String mStoreUrl = "";
    private static String mStoreDataVersion = "";

    private static String mTestStoreUrl = "";
    private static String mTestStoreDataVersion = "";
    private static String mTestDeviceUIDList = "";
    private static String mNoticeData = "";
    private static String mTestNoticeData = "";

    /**
     * Request codes that tell the results apart in onActivityResult. The same codes are first
     * offered to InAppBillingNativeHelper.onActivityResult.
     */
    public static final int REQUEST_IMAGE_GALLERY     = 12301;
    public static final int REQUEST_CAMERA            = 12302;
    public static final int REQUEST_CODE_SHARE_TO_MESSENGER   = 12303;

    private static final String mAdMobID = "ca-app-pub-0000000000000000~0000000000";
    private static final String mAdMobInterstialUnitID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * True from the moment _loadInterstitial issues a request until the ad is shown, fails to
     * load, is closed or is destroyed. loadInterstitial only starts a new request while it is
     * false.
     */
    private static boolean mRequestInterstitial = false;
    private static InterstitialAd mInterstitialAd = null;

    private static FirebaseAnalytics mFirebaseAnalytics = null;
    private static FirebaseRemoteConfig mFirebaseRemoteConfig = null;


    public static final String CONFIG_STORE_DATA_URL = "store_data_url";
    public static final String CONFIG_STORE_DATA_VERSION = "store_data_version";
    public static final String CONFIG_TEST_STORE_DATA_URL = "test_store_data_url";
    public static final String CONFIG_TEST_STORE_DATA_VERSION = "test_store_data_version";
    public static final String CONFIG_NOTICE_DATA = "notice_data";
    public static final String CONFIG_TEST_NOTICE_DATA = "test_notice_data";
    public static final String CONFIG_TEST_DEVICE_UIDLIST = "test_device_uid_list";

    private static boolean bInitAdView = false;
    private static boolean mAdVisible = false;

    /**
     * Both stay false unless onCreate finds the one package name it checks. While false, the ad
     * and app-event calls in this class do nothing.
     */
    private static boolean useMobileAds = false;
    private static boolean useFacebookMessengerSDK = false;

    /**
     * Records whether the current intent carried the fb_messenger extra. _shareImage reads it to
     * pick between two Messenger share paths.
     */
    private static boolean mCallFromFBActivity = false;



    /**
     * Publishes the activity and handler before anything else, because the ad, remote-config and
     * billing steps after them, and any later static call, depend on those fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        printLog(">> onCreate");

        mActivity = this;
        mHandler = new Handler();

        // Keeps the display from sleeping while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        /* Use portrait always */
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Both instances must exist before fetchStoreUrl runs, because that method dereferences
        // mFirebaseRemoteConfig right away.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();


        // Ads and Messenger/app-event features are turned on only for this package name; other
        // builds keep both flags false.
        if( mActivity.getPackageName().equals( "com.elmevo.lungo" ) ) {

            useMobileAds = true;
            useFacebookMessengerSDK = true;
        }

        if( useMobileAds ) {

            initMobileAds();
        }

        // Reads the cached values at once and starts a background fetch that replaces them later.
        fetchStoreUrl();

        InAppBillingNativeHelper.init(this, true, mTag);

        // Checks the launching intent; onNewIntent repeats the check for each later intent sent to
        // this instance.
        checkCallFromFBActivity(getIntent());
    }

    /**
     * Runs when an intent arrives while this activity already exists, so the Messenger flag
     * follows the newest intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);

        printLog(">>> onNewIntent");

        checkCallFromFBActivity(intent);
    }

    /**
     * Sets mCallFromFBActivity from the boolean fb_messenger extra. A missing extra reads as
     * false.
     */
    public void checkCallFromFBActivity( Intent intent ) {

        // Cleared first, so a launch without the extra drops a flag left over from an earlier
        // intent. If reading the extra throws, the flag stays false.
        mCallFromFBActivity = false;

        try {

            boolean fb_messenger = intent.getBooleanExtra("fb_messenger", false);

            if (fb_messenger) {

                mCallFromFBActivity = true;

                printLog(">>> call from FBActivity");
            }
            else {

                printLog(">>> call from other");
            }
        }
        catch(Exception ee) {

            ee.printStackTrace();
        }
    }

    /**
     * Starts the mobile ads SDK with the app ID and resets the interstitial state, so the first
     * loadInterstitial call always issues a new request.
     */
    public void initMobileAds() {

        MobileAds.initialize(getApplicationContext(), mAdMobID);

        mRequestInterstitial = false;

        bInitAdView = false;

        mInterstitialAd = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    //////////////////////////////////////////////////////////////////////////
    @Override public void onPause() {

        super.onPause();

        // Mirrors onResume: app-event logging is paused only when the Messenger SDK flag is on,
        // and any failure is ignored so the lifecycle goes on.
        if( useFacebookMessengerSDK ) {

            try {

                AppEventsLogger.deactivateApp(this);
            }
            catch(Exception ee) {
            }
        }
    }
    @Override public void onStart() { super.onStart(); }
    @Override public void onStop() {super.onStop(); }
    /**
     * Closes billing before super.onDestroy, while the activity is still valid. An exception from
     * the helper is swallowed so destruction always completes.
     */
    @Override public void onDestroy() {

        try {

            InAppBillingNativeHelper.closeInAppBilling();
        }
        catch(Exception ee) {
        }
        super.onDestroy();
    }

    //////////////////////////////////////////////////////////////////////////
    @Override public void onResume() {

        super.onResume();
        // Reports app activation only when the Messenger SDK flag is set; errors are ignored.
        if( useFacebookMessengerSDK ) {

            try {

                AppEventsLogger.activateApp(this);
            }
            catch(Exception ee) {
            }
        }
    }


    /**
     * Sends every result to the billing helper first, then handles the gallery and camera request
     * codes. Other codes get no further handling here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // Wrapped so that a billing failure can't stop the photo handling below.
            InAppBillingNativeHelper.onActivityResult(requestCode, resultCode, data);
        }
        catch(Exception ee) {
        }

        if( requestCode == REQUEST_IMAGE_GALLERY || requestCode == REQUEST_CAMERA ) {

            // Any result other than RESULT_OK, including a user cancel, takes the else branch and
            // reports onPhotoCancel(0, "").
            if( resultCode == RESULT_OK ) {

                if( requestCode == REQUEST_IMAGE_GALLERY )  {

                    // Turns the returned URI into a file path. For a content URI this reads the
                    // MediaStore DATA column; if the lookup fails it yields "", and the copy on
                    // the worker thread then throws.
                    final String imagepath = getRealPathFromURI(AppActivity.mActivity, data.getData());
                    final String copiedtemppath = mCurrentImageTemporaryFile;
                    // The path lookup runs on the UI thread. Like the camera flow, the picked photo
                    // is copied to the path native code asked for, so native code may delete the
                    // copy and the user's original stays. The copy, EXIF reading and the native
                    // hand-off run on a worker thread; onPhotoFilePath posts back to the UI thread.
                    Thread thread = new Thread(new Runnable() {
                        public void run() {

                            try {

                                copyfile(new File(imagepath), new File(copiedtemppath));
                                onUserSelectedImage(copiedtemppath);
                            }
                            catch( Exception e1 ) {

                                // Any copy or hand-off failure reports error 1 with the message
                                // "file error" to native code.
                                onPhotoCancel(1, "file error");
                            }
                        }
                    });
                    thread.start();
                }
                else if( requestCode == REQUEST_CAMERA ) {

                    // The camera already wrote its image to mCurrentImageTargetFile because
                    // _showCamera passed that file as EXTRA_OUTPUT.
                    try  {

                        final String imagepath = mCurrentImageTargetFile;
                        final String copiedtemppath = mCurrentImageTemporaryFile;

                        // The copy runs on the UI thread here, unlike the gallery branch. A
                        // failure skips the delete and the worker thread and ends in the catch
                        // below.
                        copyfile(new File(imagepath), new File(copiedtemppath));

                        // Removes the camera's temporary file and its MediaStore row, so only the
                        // copy at the requested path remains.
                        deleteTempGalleryImage( imagepath );

                        // Only the EXIF read and the native hand-off move to a worker thread; the
                        // file is already in place.
                        Thread thread = new Thread(new Runnable() {
                            public void run() {

                                onUserSelectedImage(copiedtemppath);
                            }
                        });
                        thread.start();
                    }
                    catch( Exception e1 ) {

                        /* Failed to copy the camera image */
                        onPhotoCancel(0, "");
                    }
                }
            }
            else {

                // _showCamera made an empty temp file before the camera opened, so a cancel must
                // remove it here.
                if( requestCode == REQUEST_CAMERA ) {

                    /* Remove created temporary file when user cancelled */
                    deleteTempGalleryImage( mCurrentImageTargetFile );
                }
                onPhotoCancel(0, "");
            }
        }
    }

    /**
     * Best-effort removal of an image: first its MediaStore row matched by the DATA path, then the
     * file itself. Each step ignores its own failure, so a missing row or file doesn't stop the
     * other step.
     */
    public static void deleteTempGalleryImage( String imagepath ) {

        try {

            mActivity.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{imagepath});
        }
        catch (Exception e) {
        }

        try {

            File file = new File(imagepath);
            file.delete();
        }
        catch (Exception e) {
        }
    }

    /*
     * 앱의 버전을 가져온다.
     */
    public static String getAppVersion() {

        /* Get the version name from the package info */
        PackageManager manager = mActivity.getPackageManager();
        // Returned when the package lookup throws, so callers always get a non-null-or-initial
        // string unless versionName itself is null.
        String versionName = "Unknown Version";

        try {

            PackageInfo info = manager.getPackageInfo(mActivity.getPackageName(), 0);
            versionName = info.versionName;
        }
        catch(Exception e) {
        }
        return versionName;
    }

    //////////////////////////////////////////////////////////////////////////
    public void onUserSelectedImage( String imagefile ) {

        // Called on a worker thread from both photo branches of onActivityResult. It sends the id
        // "camera" and mustDelete true, because the file is a copy owned by the native side.
        Log.i(mTag, "### User Image=" + imagefile);

        try {

            // The numeric orientation code comes from getExifOrientation; 0 also covers unreadable
            // files.
            int exiforientation = getExifOrientation(imagefile);
            onPhotoFilePath(0, "camera", exiforientation, imagefile, true);
        }
        catch(Exception e) {
        	Log.e(mTag, e.getLocalizedMessage());
        	e.printStackTrace();

        	// EXIF or hand-off failures reach native code as error 1 with the exception message.
        	onPhotoCancel(1, e.getLocalizedMessage());
        }
    }

    /**
     * Maps the EXIF orientation tag to a code that is the EXIF value minus one. For example,
     * ROTATE_90 (EXIF 6) returns 5 and ROTATE_270 (EXIF 8) returns 7. NORMAL (1), a missing tag,
     * undefined values and any read failure all return 0.
     */
    public static int getExifOrientation( String imagepath ) {

        try {

            ExifInterface exif = new ExifInterface(imagepath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {

                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    return 1;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 2;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return 3;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 5;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    return 4;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 7;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    return 6;
                default:
                    return 0;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /*
     * Decodes the image and applies its EXIF orientation.
     */
    public static Bitmap checkBitmapOrientation( String imagepath ) {

        // Decodes the whole file, then builds a matrix only for the two flips and three rotations.
        // TRANSPOSE, TRANSVERSE and NORMAL leave the matrix as the identity, and the bitmap is
        // returned unchanged.
        Bitmap bitmap = BitmapFactory.decodeFile(imagepath);
        Matrix m = new Matrix();

        try  {

            ExifInterface exif = new ExifInterface(imagepath);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    // Rotation pivots on the bitmap centre; createBitmap then places the rotated
                    // result at the origin, so width and height swap for 90 and 270 degrees.
                    m.setRotate(180, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_90:
                    m.setRotate(90, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    m.setRotate(270, (float) bitmap.getWidth() / 2, (float) bitmap.getHeight() / 2);
                    break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    m.preScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    m.preScale(1, -1);
                    break;
            }

            /* Re-set bitmap if a valid transformed Matrix was found */
            if (false == m.isIdentity()) {

                // createBitmap may return the same object when nothing changes. The source is
                // recycled only when a new bitmap was produced, so the returned bitmap is never a
                // recycled one.
                Bitmap bitmap2 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
                if( bitmap != bitmap2 ) {

                    bitmap.recycle();
                    bitmap = bitmap2;
                }
            }
        }
        catch(Exception e) {

            e.printStackTrace();
        }

        return bitmap;
    }

    /**
     * Resolves a picker URI to a file path. A content URI is looked up through the MediaStore DATA
     * column; any other scheme gives its path part. Any exception leaves the value found so far,
     * "" at first, and the cursor is closed in finally in every case.
     */
    public String getRealPathFromURI(Context context, Uri contentUri)
    {
        String filePath = "";
        Cursor cursor = null;

        try {

            if ("content".equals(contentUri.getScheme())) {

                String[] proj = { MediaStore.Images.Media.DATA };
                cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read; a picker URI names one image.
                cursor.moveToFirst();
                filePath = cursor.getString(column_index);

            }
            else {

                filePath = contentUri.getPath();
            }
        }
        catch(Exception e) {

            e.printStackTrace();
        }
        finally {

            if(cursor != null) {

                cursor.close();
            }
        }
        return filePath;
    }

    //////////////////////////////////////////////////////////////////////////
    public static boolean showImagePicker( final String targetpath) {

        // Returns true as soon as the work is queued; the picker result arrives later through
        // onActivityResult. Exceptions from starting the picker are swallowed, so native code then
        // gets no callback.
        mHandler.post(new Runnable() {
            public void run() {

                try {

                    _showImagePicker(targetpath);
                }
                catch(Exception e) {
                }
            }
        });

        return true;
    }

    public static void _showImagePicker( final String targetpath) {

        // A gallery result is copied to the target path.
        mCurrentImageTemporaryFile = targetpath;

        // ACTION_PICK on the external images collection shows the gallery picker; the chosen image
        // comes back as a content URI in the result data.
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType(MediaStore.Images.Media.CONTENT_TYPE);
        intent.setData( MediaStore.Images.Media.EXTERNAL_CONTENT_URI );

        mActivity.startActivityForResult(intent, REQUEST_IMAGE_GALLERY);
    }

    //////////////////////////////////////////////////////////////////////////
    public static boolean showCamera( final String targetpath ) {

        // Same pattern as showImagePicker: queues _showCamera on the UI thread and reports success
        // right away.
        mHandler.post(new Runnable() {
            public void run() {

                try {

                    _showCamera(targetpath);
                }
                catch(Exception e) {
                }
            }
        });

        return true;
    }

    /**
     * Records the requested destination, creates an empty temp file for the camera to write into,
     * and starts the capture activity. If no temp file can be created, or no app handles
     * ACTION_IMAGE_CAPTURE, native code gets error 1 with "file error" or "no camera".
     */
    public static void _showCamera( final String targetpath ) {

        mCurrentImageTemporaryFile = targetpath;

        File file = null;
        try{

            file = createImageFile();
        }
        catch (Exception e) {

            onPhotoCancel(1, "file error");
            return;
        }

        // Saved so that onActivityResult can copy the capture and then delete this file on success
        // or cancel.
        mCurrentImageTargetFile = file.getAbsolutePath();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full-size image into this file instead of
        // returning a small bitmap in the result data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        // resolveActivity returns null when no installed app handles the intent; checking first
        // avoids an exception from startActivityForResult.
        if( intent.resolveActivity(mActivity.getPackageManager()) != null ) {
            mActivity.startActivityForResult(intent, REQUEST_CAMERA);
        }
        else {
            onPhotoCancel(1, "no camera");
        }
    }

    /**
     * Creates a new empty JPEG file in the public Pictures directory. createTempFile inserts a
     * generated part between the prefix and the suffix, so repeated calls never reuse a name.
     */
    private static File createImageFile() throws IOException {

        // Create an image file name
        String imageFileName = "camera_original";
        File storageDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );

        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        return image;
    }

    //////////////////////////////////////////////////////////////////////////
    public static boolean saveImageToAlbum(final int []argbdata, final int width, final int height, final String album, final String imageName, final String desc)
    {
        // Queues the save on the UI thread and returns true at once; the outcome reaches native
        // code through nativeOnPhotoSaved.
        mHandler.post(new Runnable()
        {
            public void run() {

                try {
                    _saveImageToAlbum(argbdata, width, height, album, imageName, desc);
                }
                catch(Exception e) {
                }
            }
        });

        return true;
    }

    /**
     * Builds a bitmap from the ARGB ints, writes it as DCIM/<album>/<name>.jpg, asks the media
     * scanner to index it and reports error 0. Any exception along the way reports error 1 with
     * the exception message.
     */
    public static boolean _saveImageToAlbum(final int []argbdata, final int width, final int height, final String album, final String name, final String desc)
    {
        int error   = 0;
        String mesg = "";
        try {

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // Offset 0 and stride width read the array row by row. The array must hold at least
            // width*height ints; for example 100x50 needs 5000, and a shorter array throws and
            // turns into error 1.
            bitmap.setPixels(argbdata, 0, width, 0, 0, width, height);

            String uri = saveImageToExternal(album, name, bitmap);
            // The scan runs asynchronously and its result is only logged, so the success report
            // below doesn't wait for the gallery to index the file.
            addImageToGallery(uri);
            // Recycled only after the JPEG is written, since compress reads the pixels.
            bitmap.recycle();

            Log.i(mTag, "### Saved Image : " + uri);
        }
        catch (Exception e) {

            error = 1;
            mesg  = e.getLocalizedMessage();
            e.printStackTrace();
        }

        // Copied into final locals so the Runnable below can capture them.
        final int finalError = error;
        final String finalMesg = mesg;

        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                nativeOnPhotoSaved(finalError, finalMesg);
            }
        });
        return true;
    }

    /**
     * Returns the absolute path of the public DCIM directory; nothing is created.
     */
    public static String getDCIMDirectory () {

        final File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);

        return path.getAbsolutePath();
    }

    /**
     * Scan variant whose result reaches native code. The work is posted to the UI thread, and a
     * scan that yields no URI reports onPhotoSaved(1, "# error").
     */
    private static void addImageToGalleryForNative(final String filepath) {

        mHandler.post(new Runnable() {
            public void run() {

                _addImageToGalleryForNative(filepath);
            }
        });
    }

    private static void _addImageToGalleryForNative(final String filepath) {

        MediaScannerConnection.scanFile( mActivity, new String[] { filepath }, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {

                        Log.i(mTag, "### Scanned : " + uri);

                        // A null URI means the scanner did not add the file to MediaStore, so
                        // native code gets error 1; any URI counts as success.
                        if( uri == null ) {

                            AppActivity.onPhotoSaved(1, "# error");
                        }
                        else {

                            AppActivity.onPhotoSaved(0, "");
                        }
                    }
                });
    }

    /**
     * Asks the media scanner to index one file. The completion only logs, and callers don't wait
     * for it.
     */
    private static void addImageToGallery(final String filepath) {

        MediaScannerConnection.scanFile( mActivity, new String[] { filepath }, null,
                new MediaScannerConnection.OnScanCompletedListener() {

                    public void onScanCompleted(String path, Uri uri) {

                        Log.i(mTag, "### Scanned : " + uri);
                    }
                });
    }

    /**
     * Writes the bitmap as a JPEG under DCIM/<album> and returns the file's absolute path. The
     * file name is imgName plus ".jpg", so saving the same name twice overwrites the first file.
     */
    public static String saveImageToExternal(String album, String imgName, Bitmap bm) throws IOException {

        File     path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/" + album);

        // The result of mkdirs is ignored; if the directory is still missing, opening the stream
        // below throws an IOException to the caller.
        path.mkdirs();

        File imageFile = new File(path, imgName + ".jpg");
        FileOutputStream out = new FileOutputStream(imageFile);

        try {

            // Quality 100 is the highest JPEG setting, which gives the largest files.
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();


        } catch (Exception e) {

            // Any compress or write error closes the file and becomes an IOException with no
            // message, which _saveImageToAlbum reports as error 1.
            try { out.close(); } catch (Exception ee) {}
            throw new IOException();

        }
        return imageFile.getAbsolutePath();
    }

    // share images to other apps
    public static void shareImage(final String target, final String srcfile ) {

        // Queues the share on the UI thread. The outcome reaches native code through
        // onPhotoShared.
        mHandler.post(new Runnable() {
            public void run() {

                _shareImage(target, srcfile);
            }
        });
    }

    /**
     * Shares the fixed file share_image.jpg from the app's files directory through a FileProvider
     * content URI. The "fb_messenger" target goes through Messenger; every other target builds an
     * ACTION_SEND intent and pins it to a matching app when one is found.
     */
    private static void _shareImage(final String targetApp, final String srcfile ) {

        try {
            File imagePath = new File( mActivity.getFilesDir(), "/");
            File newFile = new File( imagePath, "share_image.jpg" );

            //////////////////////////////////////////////////
            String providername =  mActivity.getPackageName() + ".fileprovider";

            // The authority must equal the one declared for the FileProvider. Otherwise
            // getUriForFile throws, nothing is shared, and native code gets error 1.
            Uri uri = FileProvider.getUriForFile(mActivity, providername, newFile);

            //////////////////////////////////////////////////
            if( targetApp.equals("fb_messenger") ) {

                // The content URI and JPEG MIME type form the Messenger share parameters, which
                // are used only on the branch that calls MessengerUtils.
                String mimeType = "image/jpeg";

                ShareToMessengerParams shareToMessengerParams =
                        ShareToMessengerParams.newBuilder(uri, mimeType).build();

                // When the app was opened through FBActivity, the URI goes back to that activity
                // as an extra instead of starting a new Messenger share.
                if( mCallFromFBActivity ) {

                    Intent resultIntent = new Intent(mActivity, FBActivity.class);
                    resultIntent.putExtra("call_by_lungo", true);
                    resultIntent.putExtra("uri", uri.toString());
                    mActivity.startActivity(resultIntent);
                    // Cleared so that later shares use MessengerUtils unless a new intent sets the
                    // flag again.
                    mCallFromFBActivity = false;
                }
                else {

                    // The request code lets a Messenger result be recognised in onActivityResult,
                    // which doesn't handle it beyond the billing helper.
                    MessengerUtils.shareToMessenger(mActivity, REQUEST_CODE_SHARE_TO_MESSENGER, shareToMessengerParams);
                }
            }
            else {

                Intent targetedShare = new Intent(Intent.ACTION_SEND);
                targetedShare.setType("image/*");
                targetedShare.putExtra(Intent.EXTRA_STREAM, uri);
                // The grant flags let the receiving app open the FileProvider URI without any
                // storage permission of its own.
                targetedShare.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                String findPackageName = "";
                // Three short aliases map to fixed package names; any other value is used as given
                // as the search text.
                if( targetApp.equals("instagram") ) {

                    findPackageName = "com.instagram.android";
                }
                else if( targetApp.equals("kakao") ) {

                    findPackageName = "com.kakao.talk";
                }
                else if( targetApp.equals("facebook") ) {

                    findPackageName = "com.facebook.katana";
                }
                else {

                    findPackageName = targetApp;
                }
                boolean exist = false;
                {
                    // Queries every activity that accepts a bare image share, so the match below
                    // only considers apps that can receive the intent.
                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setType("image/*");

                    List<ResolveInfo> resInfo = mActivity.getPackageManager().queryIntentActivities(share, 0);
                    if (!resInfo.isEmpty()) {
                        for (ResolveInfo info : resInfo) {

                            // Matches by substring on the lower-cased package name or activity
                            // class name. The first match pins the intent with setPackage; for
                            // example the alias "facebook" pins to the first handler whose package
                            // contains its mapped package name.
                            if (info.activityInfo.packageName.toLowerCase().contains(findPackageName) ||
                                    info.activityInfo.name.toLowerCase().contains(findPackageName)) {

                                targetedShare.setPackage(info.activityInfo.packageName);
                                exist = true;
                                break;
                            }
                        }
                    }
                }

                if (exist) {

                    mActivity.startActivity(targetedShare);
                }
                else {

                    // Without a match, the system chooser lets the user pick any app that accepts
                    // the image.
                    mActivity.startActivity(Intent.createChooser(targetedShare, "Share"));
                }
            }
        }
        catch(Exception e) {

            // A FileProvider, lookup or start failure all reach native code as error 1 with "share
            // error", and the success report below is then skipped.
            onPhotoShared(1, "share error");
            return;
        }

        // Native code receives error 0 once the share intent was handed on.
        onPhotoShared(0, "");
    }

    //////////////////////////////////////////////////////////////////////////
    public static boolean loadGallery(final String bucketID) {

        // Queues the image-id listing for one album on the UI thread and returns true at once; an
        // empty bucket id lists every image.
        mHandler.post(new Runnable() {
            public void run() {

                _loadGallery( bucketID);
            }
        });

        return true;
    }

    /**
     * Queues the album listing on the UI thread and returns true at once; the result arrives
     * through nativeOnAlbumList.
     */
    public static boolean getAlbumList() {

        mHandler.post(new Runnable() {
            public void run() {

                _getAlbumList();
            }
        });

        return true;
    }

    /**
     * Lists image albums as "bucketId,displayName,path;" entries, where the path is one image from
     * that album. Any failure reports error 1 with an empty list, and the cursor is closed in
     * finally.
     */
    private static void _getAlbumList() {

        Cursor cursor = null;
        try {

            final Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            final String[] projection = {MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN, MediaStore.MediaColumns.DATA};

            final String BUCKET_ORDER_BY = "date_modified DESC";
            // This selection text carries a GROUP BY. Inside the WHERE clause's parentheses it
            // reads "(1) GROUP BY 1,(2)", so rows collapse to one per pair of bucket id and
            // display name, the first two projected columns.
            final String BUCKET_GROUP_BY = "1) GROUP BY 1,(2";

            cursor = mActivity.getContentResolver().query(images, projection, BUCKET_GROUP_BY, null, BUCKET_ORDER_BY);

            StringBuffer buffer = new StringBuffer();

            // Rows are read by position in the sort order, so albums come out ordered by
            // date_modified, newest first.
            for (int i = 0; i < cursor.getCount(); i++) {

                cursor.moveToPosition(i);

                final String bucketID = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
                final String bucketDisplayName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
                final String image = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));

                if( AppActivity.mDebugLog ) {
                    Log.d(mTag, "@album :" + bucketDisplayName + ":" + image + ":" + bucketID);
                }

                // Each album adds one entry ending in ';'. For two albums the string is
                // "id1,name1,path1;id2,name2,path2;". With no albums it is "" and error 0.
                buffer.append(bucketID + "," + bucketDisplayName + "," + image + ";");
            }

        	onAlbumList(0, "", buffer.toString());
        }
        catch(Exception e) {

        	onAlbumList(1, "", "");
        	Log.e(mTag, e.getMessage());
        }
        finally {

            if( cursor != null ) {

                cursor.close();
            }
        }
    }

    /**
     * Collects MediaStore image ids, newest DATE_ADDED first, as "id;" entries, for example
     * "42;17;". It reports them once through onPhotoList, after the cursor is closed.
     */
    private static void _loadGallery(final String bucketID) {

        Cursor cursor = null;
    	int  error = 0;
    	StringBuffer ids = new StringBuffer();
    	String mesg = "";
    	try {

			String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };

    		// A non-empty bucket id limits the query to that album by a bound parameter; an empty
    		// one queries every external image.
    		if( bucketID.length() > 0 ) {

                cursor = mActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "bucket_id=?", new String[]{ bucketID }, MediaStore.Images.Media.DATE_ADDED + " DESC");
            }
    		else {

                cursor = mActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
            }
            // A null cursor or an empty result skips the loop and reports error 0 with "".
            if (cursor != null && cursor.moveToFirst()) {

                final int idCol   = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                final int dataCol = cursor.getColumnIndex(MediaStore.Images.Media.DATA);

                do
                {
                    final String id = cursor.getString(idCol);
                    final String path = cursor.getString(dataCol);

                    if( AppActivity.mDebugLog ) {

                    	Log.d(mTag, "Id: " + id + " path : " + path);
                    }

                    // Rows with a null id are skipped, so every entry in the list is a real id.
                    if( id != null ) {

                        ids.append( id + ";" );
                    }

                } while (cursor.moveToNext());
            }
        }
        catch( Exception e ) {

            // The partial list is cleared on failure, so native code never gets ids alongside
            // error 1.
            error = 1;
            mesg = e.getMessage();
            ids.setLength(0);
        }
        finally {

            if( cursor != null ) {

                cursor.close();
            }
        }

        onPhotoList(error, mesg, ids.toString());
    }

	/**
	 * Fills the static config fields in two passes. First it reads the values that are already
	 * active, so the getters have data right away. Then it starts a fetch and reads every key
	 * again when the fetch completes, whether or not it succeeded.
	 */
	public void fetchStoreUrl() {

		mStoreUrl = mFirebaseRemoteConfig.getString(CONFIG_STORE_DATA_URL );
		mStoreDataVersion = mFirebaseRemoteConfig.getString(CONFIG_STORE_DATA_VERSION );

		mTestStoreUrl = mFirebaseRemoteConfig.getString(CONFIG_TEST_STORE_DATA_URL );
		mTestStoreDataVersion = mFirebaseRemoteConfig.getString(CONFIG_TEST_STORE_DATA_VERSION );

		mNoticeData = mFirebaseRemoteConfig.getString(CONFIG_NOTICE_DATA );
		mTestNoticeData = mFirebaseRemoteConfig.getString(CONFIG_TEST_NOTICE_DATA );

		mTestDeviceUIDList = mFirebaseRemoteConfig.getString(CONFIG_TEST_DEVICE_UIDLIST );

		// Values fetched within the last 3600 seconds are served from cache instead of the
		// network.
		long cacheExpiration = 3600; // 1 hour in seconds.
		// If developer mode is enabled reduce cacheExpiration to 0 so that each fetch goes to the
		// server.
		if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
			cacheExpiration = 0;
		}
		mFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(Task<Void> task) {
				if (task.isSuccessful()) {
					// Only a successful fetch is activated. After a failure the re-read below
					// returns the values that were already active.
					mFirebaseRemoteConfig.activateFetched();
				}

				// Runs on the task's completion callback, so the getters may return the older
				// values until this point.
				mStoreUrl = mFirebaseRemoteConfig.getString(CONFIG_STORE_DATA_URL );
				mStoreDataVersion = mFirebaseRemoteConfig.getString(CONFIG_STORE_DATA_VERSION );

				mTestStoreUrl = mFirebaseRemoteConfig.getString(CONFIG_TEST_STORE_DATA_URL );
				mTestStoreDataVersion = mFirebaseRemoteConfig.getString(CONFIG_TEST_STORE_DATA_VERSION );

				mNoticeData = mFirebaseRemoteConfig.getString(CONFIG_NOTICE_DATA );
				mTestNoticeData = mFirebaseRemoteConfig.getString(CONFIG_TEST_NOTICE_DATA );

				mTestDeviceUIDList = mFirebaseRemoteConfig.getString(CONFIG_TEST_DEVICE_UIDLIST );
			}
		});
	}

	/**
	 * Returns the value read by fetchStoreUrl, or "" before the first read.
	 */
	public static String getTestDeviceUIDList() {
		return mTestDeviceUIDList;
	}

	public static String getStoreUrl() {
		return mStoreUrl;
	}

	public static String getStoreDataVersion() {
		return mStoreDataVersion;
	}

	public static String getTestStoreUrl() {
		return mTestStoreUrl;
	}

	public static String getTestNoticeData() {
		return mTestNoticeData;
	}

	public static String getNoticeData() {
		return mNoticeData;
	}

	public static String getTestStoreDataVersion() {
		return mTestStoreDataVersion;
	}

	/**
	 * Queues an analytics event on the UI thread. The info string is logged under the parameter
	 * key "info".
	 */
	public static void addEvent( final String event, final String info ) {

        mHandler.post(new Runnable() {
            public void run() {

                _addEvent(event, info);
            }
        });
    }

    public static void _addEvent( String event, String info ) {

        Bundle bundle = new Bundle();
        bundle.putString("info", info);
        // The event name is passed as given; mFirebaseAnalytics must have been set in onCreate.
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    public static void addEventForAsset( final String assetid, final String name ) {

        mHandler.post(new Runnable() {
            public void run() {

                _addEventForAsset(assetid, name);
            }
        });
    }

    /**
     * Logs an analytics event named "a_" followed by the asset id, with the name as a parameter.
     * For example, asset id "17" logs the event "a_17".
     */
    public static void _addEventForAsset( String assetid, String name ) {

        Bundle bundle = new Bundle();
        bundle.putString("name", name);
        mFirebaseAnalytics.logEvent("a_" + assetid, bundle);
    }

    //////////////////////////////////////////////////////////////////////////
    /**
     * Loads the thumbnail of the given media id and hands its RGBA pixels to native code.
     */
    public static boolean loadPhotoThumb(final String id) {

        // Queues the thumbnail work on the UI thread and returns true; pixels or an error arrive
        // through nativeOnPhotoThumbData.
        mHandler.post(new Runnable() {
            public void run() {

                _loadPhotoThumb(id);
            }
        });

        return true;
    }

    /**
     * Fetches the MINI_KIND thumbnail for a numeric MediaStore id, scales it so its shorter side
     * is 128 pixels, and sends the raw pixel bytes to native code. Any exception, such as a
     * non-numeric id, reports error 1 with size 0 and null data.
     */
    private static void _loadPhotoThumb(String id) {

    	if( AppActivity.mDebugLog ) {

    		Log.d(mTag, "_loadPhotoThumb by id = " + id);
        }
        try {

            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(mActivity.getContentResolver(), Integer.parseInt(id), MediaStore.Images.Thumbnails.MINI_KIND, null);

            float scalex = 128.0f / bitmap.getWidth();
            float scaley = 128.0f / bitmap.getHeight();

            // Taking the larger factor makes the shorter side exactly 128. For example, 512x384
            // gives factors 0.25 and 0.333; 0.333 wins, so the result is 170x128 after the int
            // casts truncate 170.67.
            float scale = Math.max(scalex, scaley);
            float width = scale * bitmap.getWidth();
            float height = scale * bitmap.getHeight();

            bitmap = Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);

            // Bytebuffer 를 생성
            int iBytes = bitmap.getWidth() * bitmap.getHeight() * 4;
            // Sized for four bytes per pixel; for the 170x128 example that is 87040 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(iBytes);

            // Move the byte data to the buffer
            bitmap.copyPixelsToBuffer(buffer);

            // The length sent is getByteCount, which matches the buffer size only when the bitmap
            // uses four bytes per pixel.
            onPhotoThumbData(0, id, "", bitmap.getWidth(), bitmap.getHeight(), buffer.array(), bitmap.getByteCount());
        }
        catch(Exception e) {

            onPhotoThumbData(1, id, e.getMessage(), 0, 0, null, 0);
        }
    }

    /**
     * Queues _loadPhotoFilePath, so native code gets the file path and orientation code for the id
     * rather than decoded pixels.
     */
    public static boolean loadPhotoOriginal(final String id) {

        mHandler.post(new Runnable() {
            public void run() {

                _loadPhotoFilePath(id);
            }
        });

        return true;
    }

    /**
     * Resolves the id to its MediaStore path and reports it with error 0. mustDelete is false
     * because the path is the user's own gallery file, not a copy.
     */
    private static void _loadPhotoFilePath(String id) {

        final String imagepath = getImagePath(id);
        final int exiforientation = getExifOrientation(imagepath);

        onPhotoFilePath(0, id, exiforientation, imagepath, false);
    }

    /**
     * Decodes the full image on a worker thread, applies its EXIF orientation with
     * checkBitmapOrientation, and sends the raw pixels through onPhotoOriginalData. Any decode
     * failure reports error 1 with the exception message.
     */
    private static void _loadPhotoOriginal(final String id) {

    	if( AppActivity.mDebugLog ) {

    		Log.d(mTag, "_loadGalleryPhoto by id = " + id);
        }

    	// The path lookup runs on the calling thread; only decoding moves to the worker thread.
    	final String imagepath = getImagePath(id);

    	Thread thread = new Thread(new Runnable() {
            public void run() {

                try  {

                    Bitmap bitmap = checkBitmapOrientation(imagepath);

                    // Buffer size follows the four-bytes-per-pixel rule used for thumbnails,
                    // measured after rotation, so a 90-degree turn swaps width and height.
                    int iBytes = bitmap.getWidth() * bitmap.getHeight() * 4;
                    ByteBuffer buffer = ByteBuffer.allocate(iBytes);

                    bitmap.copyPixelsToBuffer(buffer);

                    onPhotoOriginalData(0, id, "", bitmap.getWidth(), bitmap.getHeight(), buffer.array(), bitmap.getByteCount());
                }
                catch(Exception e) {

                    onPhotoOriginalData(1, id, e.getMessage(), 0, 0, null, 0);
                }
            }
        });
    	thread.start();
    }

    /**
     * Looks up the DATA path for one MediaStore id through a bound "_ID=?" selection. It returns
     * null when the query returns no rows.
     */
    private static String getImagePath(String id) {

    	String  imagepath = null;

    	String[] proj = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
        Cursor cursor = mActivity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, "_ID=?", new String[]{ id }, null);
        if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {

       		int dataCol = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
       		imagepath = cursor.getString(dataCol);

    		if( AppActivity.mDebugLog ) {

    			Log.d(mTag, "## path = " + imagepath);
    		}
    	}

        // Closed whether or not a row was found; a failing query throws to the caller before this
        // point.
        if( cursor != null ) {

            cursor.close();
        }

        return imagepath;
    }

    /**
     * Copies the whole of src to output and replaces any existing output file. An error while
     * opening or copying reaches the caller as an IOException.
     */
    public static void copyfile(File src, File output) throws IOException
    {
        // Opened before the try, so when the source can't be opened the method throws before
        // output is touched.
        FileInputStream fis = new FileInputStream(src);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(output);
            byte[] buffer = new byte[4096];
            int readcount = 0;
            // Copies in 4096-byte chunks until read returns -1. Both streams are closed in
            // finally, whether the copy ends normally or throws (even when the output can't be
            // opened), and close failures are ignored.
            while (true) {
                readcount = fis.read(buffer, 0, buffer.length);
                if (readcount == -1) {
                    return;
                }
                fos.write(buffer, 0, readcount);
            }
        }
        finally {
            try{
                fis.close();
            }catch (Exception e) {}
            try{
                fos.close();
            }catch (Exception e) {}
        }
    }

    /**
     * Returns "Android " followed by the platform release string.
     */
    public static String getOSName() {

        return "Android " + Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {

        return Build.MODEL;
    }

    /**
     * Returns the Settings.Secure ANDROID_ID value for this device.
     */
    public static String getDeviceID() {

        return Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Opens a link given as a single URL, or as two URLs joined by a comma. The first URL is tried
     * in a matching app; the second URL, or the same one when there is no comma, is the fallback
     * opened with a plain ACTION_VIEW. Every failure is swallowed.
     */
    public static void openConditionUrl( final String url ) {

        mHandler.post(new Runnable() {
            public void run() {

                try {

                    String firstUrl = url;
                    String secondUrl = url;

                    // Splits at the first comma only, so for "A,B,C" the first URL is "A" and the
                    // fallback is "B,C".
                    if( url.contains(",")) {

                        int index = url.indexOf(",");

                        firstUrl = url.substring(0, index);
                        secondUrl = url.substring(index+1);
                    }
                    Uri uri = Uri.parse(firstUrl);

                    if( firstUrl.startsWith("fb://")) {

                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            mActivity.startActivity(intent);
                            return;
                        }
                        catch(Exception e) {
                        }
                    }

                    // Links containing instagram.com are pinned to one package; if that package is
                    // missing, control falls through to the fallback URL.
                    if( firstUrl.contains("instagram.com") ) {

                        try {
                            Intent instagram = new Intent(Intent.ACTION_VIEW, uri);
                            instagram.setPackage("com.instagram.android");
                            mActivity.startActivity(instagram);
                            return;
                        }
                        catch(Exception e) {
                        }
                    }

                    // Reached when neither special case started an activity, including a
                    // comma-free URL of some other kind.
                    uri = Uri.parse(secondUrl);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    mActivity.startActivity(i);
                }
                catch( Exception e ) {
                }
            }
        });
    }

    public static void gotoReview( final String appid ) {

        mHandler.post(new Runnable() {
            public void run() {

                try {

                    Uri marketUri = Uri.parse("market://details?id=" + appid);
                    Intent i = new Intent(Intent.ACTION_VIEW, marketUri);
                    mActivity.startActivity(i);
                }
                catch( Exception e ) {
                }
            }
        });
    }

    // gotoInstagram for showing the user's Instagram page
    public static void gotoInstagram(final String userid ) {

        // Opens the user's page in the package-pinned app first, through the "_u/" profile path.
        // If that start throws, it opens the web profile page in any browser.
        mHandler.post(new Runnable() {
            public void run() {

                try
                {
                    Uri uri = Uri.parse("http://instagram.com/_u/" + userid);
                    Intent instagram = new Intent(Intent.ACTION_VIEW,  uri);
                    instagram.setPackage("com.instagram.android");

                    mActivity.startActivity(instagram);
                }
                catch (Exception e)
                {
                    try
                    {
                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW,  Uri.parse("https://www.instagram.com/" + userid)));
                    }
                    catch( Exception e2 )
                    {
                    }
                }

            }
        });
    }

    public static void gotoFacebook(final String pageid, final String pagename ) {

        mHandler.post(new Runnable() {
            public void run() {

                try {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageid));
                    mActivity.startActivity(intent);
                }
                catch(Exception e) {

                    try {

                        mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/" + pagename)));
                    }
                    catch(Exception e2) {
                    }
                }
            }
        });
    }

    /**
     * Opens the given URI with ACTION_VIEW, which for a mailto: URI lets a mail app compose a
     * message; failures are swallowed.
     */
    public static void openMail( final String url ) {

        mHandler.post(new Runnable() {
            public void run() {

                try {
                    mActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                catch( Exception e ) {
                }
            }
        });
    }

    /**
     * Builds an ACTION_SEND mail through the system chooser. Recipient lists are comma-separated,
     * and any exception, such as a null argument, is swallowed.
     */
    public static void openMail( final String to, final String cc, final String title, final String message ) {

        mHandler.post(new Runnable() {
            public void run() {

                try {

                    Intent intent = new Intent(Intent.ACTION_SEND);

                    // Splits on commas without trimming, so "a, b" keeps the leading space on the
                    // second address.
                    String[] tolist = to.split(",");

                    intent.putExtra(Intent.EXTRA_EMAIL, tolist);

                    // CC is added only when the string is non-empty; an empty string means no CC
                    // extra.
                    if (cc.length() > 0) {

                        String[] cclist = cc.split(",");

                        intent.putExtra(Intent.EXTRA_CC, cclist);
                    }

                    intent.putExtra(Intent.EXTRA_SUBJECT, title);
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    // The text/html type narrows the chooser to apps that accept that MIME type.
                    intent.setType("text/html");

                    mActivity.startActivity(Intent.createChooser(intent, "E-Mail"));
                }
                catch( Exception e ) {
                }
            }
        });
    }
    /**
     * Starts an interstitial request only when ads are enabled and no request is pending. Repeated
     * calls while a request is pending do nothing.
     */
    public static void loadInterstitial() {

        if( useMobileAds ) {

            if( mRequestInterstitial == false ) {

                mHandler.post(new Runnable() {
                    public void run() {

                        _loadInterstitial();
                    }
                });
            }
        }
    }

    /**
     * Shows the pending ad when one was requested. Otherwise it starts a request, so the first
     * call after startup or after an ad closes only loads, and a later call shows.
     */
    public static void showInterstitial() {

        if( useMobileAds ) {

            if (mInterstitialAd != null && mRequestInterstitial) {

                mHandler.post(new Runnable() {
                    public void run() {

                        _showInterstitial();
                    }
                });

            } else {

                if (mRequestInterstitial == false) {

                    loadInterstitial();
                }
            }
        }
    }

    /**
     * Shows the ad only once it has finished loading. Calling too early leaves the state
     * unchanged, so a later showInterstitial tries again.
     */
    public static void _showInterstitial() {

        try {

            if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {

                mInterstitialAd.show();
                // Clearing the flag after show lets the next loadInterstitial request a new ad.
                mRequestInterstitial = false;
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Drops any earlier ad and its listener, then creates a new InterstitialAd and requests it.
     * The flag is set only after loadAd succeeds; on an exception destroyFullBanner resets the
     * state again.
     */
    public static void _loadInterstitial() {

        try {
            destroyFullBanner();

            mInterstitialAd = new InterstitialAd(mActivity);
            mInterstitialAd.setAdUnitId(mAdMobInterstialUnitID);

            // Marks the emulator as a test device, so emulator runs receive test ads.
            AdRequest adRequest = new AdRequest.Builder()
                    .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
                    .build();

            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(mInterstitialAdListener);
            mRequestInterstitial = true;

            printLog("> Interstital is requested.");
        } catch (Exception e) {

            printLog("> & requestFullBanner error" + e.getMessage());
            destroyFullBanner();
        }
    }

    /**
     * Resets the request flag and detaches the listener from the current ad before dropping it, so
     * callbacks from that ad no longer change the shared state.
     */
    public static void destroyFullBanner() {

        try {
            mRequestInterstitial = false;

            if (mInterstitialAd != null) {

                mInterstitialAd.setAdListener(null);
                mInterstitialAd = null;
            }
        } catch (Exception e) {
        }
    }
    /**
     * Shared by every interstitial this class creates. Its callbacks keep mRequestInterstitial in
     * step with the ad's life cycle.
     */
    private static AdListener mInterstitialAdListener = new AdListener() {
        @Override
        public void onAdLoaded() {

            printLog("> received admob interstial ad");
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {

            // Clearing the flag lets the next showInterstitial start a new request.
            mRequestInterstitial = false;
            // getErrorReason maps the SDK's error code to text; unknown codes give an empty
            // reason.
            String message = String.format("onAdFailedToLoad (%s)", getErrorReason(errorCode));
            printLog("> failed to receive full banner ad : " + message);
        }

        @Override
        public void onAdOpened() {

        }

        @Override
        public void onAdClosed() {

            printLog("> closed full banner.");

            // The flag is cleared first so that loadInterstitial, which only runs while it is
            // false, preloads the next ad right away.
            mRequestInterstitial = false;
            loadInterstitial();
        }

        @Override
        public void onAdLeftApplication() {
        }
    };
    /**
     * Debug-level log under the shared tag; printLog below logs at info level.
     */
    public static void printDebug(String log) {

        Log.d(mTag, log);
    }
    public static void printLog(String log) {

        Log.i(mTag, log);
    }
    /**
     * Gets a string error reason from an error code.
     */
    private static String getErrorReason(int errorCode) {

        // Returned as "" for any code not listed below.
        String errorReason = "";

        switch (errorCode)
        {
            case AdRequest.ERROR_CODE_INTERNAL_ERROR:

                errorReason = "Internal error";
                break;

            case AdRequest.ERROR_CODE_INVALID_REQUEST:

                errorReason = "Invalid request";
                break;

            case AdRequest.ERROR_CODE_NETWORK_ERROR:

                errorReason = "Network Error";
                break;

            case AdRequest.ERROR_CODE_NO_FILL:

                errorReason = "No fill";
                break;
        }

        return errorReason;
    }

    //////////////////////////////////////////////////////////////////////////
    public static void onAlbumList(final int error, final String mesg, final String folder) {

		// Delivers the album list on the UI thread. runOnUiThread calls the native method at once
		// when already on that thread, otherwise it posts it.
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				nativeOnAlbumList( error, mesg, folder );
			}
		});
	}

	////////////////////////////////////////////////////////////////////////////////////////////////
	public static void onPhotoList(final int error, final String mesg, final String folder) {

		// Delivers the ';'-joined id list built by _loadGallery, on the UI thread.
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				nativeOnPhotoList( error, mesg, folder );
			}
		});
	}

    /**
     * Called from worker threads in the picker and camera flows and from the UI thread in
     * _loadPhotoFilePath. Either way the native method runs on the UI thread.
     */
    public static void onPhotoFilePath(final int error, final String id, final int exifOrientation, final String filepath, final boolean mustDelete ) {

        mActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                nativeOnPhotoFilePath(error, id, exifOrientation, filepath, mustDelete );
            }
        });
    }

	public static void onPhotoOriginalData(final int error, final String id, final String infos, final int width, final int height, final byte[] data, final int length)
	{
		// The pixel array is handed over as is, and the Runnable holds it until the native call
		// runs.
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				nativeOnPhotoOriginalData( error, id, infos, width, height, data, length );
			}
		});
	}

	public static void onPhotoThumbData(final int error, final String id, final String infos, final int width, final int height, final byte[] data, final int length)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				nativeOnPhotoThumbData( error, id, infos, width, height, data, length );
			}
		});
	}

	/**
	 * Error 0 marks a user cancel or a failed camera copy. Error 1 carries a reason such as "file
	 * error" or "no camera".
	 */
	public static void onPhotoCancel(final int error, final String mesg) {

		mActivity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				nativeOnPhotoCancel(error, mesg);
			}
		});
	}

	public static void onPhotoSaved(final int error, final String mesg) {
		
		mActivity.runOnUiThread(new Runnable()
		{
			public void run() 
			{
				nativeOnPhotoSaved(error, mesg);
			}
		});
	}

	public static void onPhotoShared(final int error, final String mesg) {

		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				nativeOnPhotoShared(error, mesg);
			}
		});
	}

	/**
	 * Implemented in the native library that QtActivity loads. Each is called only from Runnables
	 * that run on the UI thread.
	 */
	public static native void nativeOnAlbumList(int error, String mesg, String folder);
	public static native void nativeOnPhotoList(int error, String mesg, String folder);
    public static native void nativeOnPhotoFilePath(int error, String id, int exifOrientation, String filepath, boolean mustDelete);
	public static native void nativeOnPhotoOriginalData(int error, String id, String infos, int width, int height, byte[] data, int size);
	public static native void nativeOnPhotoThumbData(int error, String id, String infos, int width, int height, byte[] data, int size);
	public static native void nativeOnPhotoCancel(int error, String mesg);
	public static native void nativeOnPhotoSaved(int error, String mesg);
	public static native void nativeOnPhotoShared(int error, String mesg);
}

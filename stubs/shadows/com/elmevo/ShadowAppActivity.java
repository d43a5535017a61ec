// Part of the native half's stand-in (see NativeHalf): AppActivity's native callbacks.
package com.elmevo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(AppActivity.class)
public class ShadowAppActivity extends ShadowActivity {
    /**
     * Each callback here only records its name and arguments in NativeHalf.calls and returns; the
     * native code of AppActivity is not run.
     */
    @Implementation
    protected static void nativeOnAlbumList(int error, String mesg, String folder) {
        NativeHalf.receive("nativeOnAlbumList", error, mesg, folder);
    }

    @Implementation
    protected static void nativeOnPhotoList(int error, String mesg, String folder) {
        NativeHalf.receive("nativeOnPhotoList", error, mesg, folder);
    }

    @Implementation
    protected static void nativeOnPhotoFilePath(int error, String id, int exifOrientation, String filepath, boolean mustDelete) {
        NativeHalf.receive("nativeOnPhotoFilePath", error, id, exifOrientation, filepath, mustDelete);
    }

    @Implementation
    protected static void nativeOnPhotoOriginalData(int error, String id, String infos, int width, int height, byte[] data, int size) {
        NativeHalf.receive("nativeOnPhotoOriginalData", error, id, infos, width, height, data, size);
    }

    @Implementation
    protected static void nativeOnPhotoThumbData(int error, String id, String infos, int width, int height, byte[] data, int size) {
        NativeHalf.receive("nativeOnPhotoThumbData", error, id, infos, width, height, data, size);
    }

    @Implementation
    protected static void nativeOnPhotoCancel(int error, String mesg) {
        NativeHalf.receive("nativeOnPhotoCancel", error, mesg);
    }

    @Implementation
    protected static void nativeOnPhotoSaved(int error, String mesg) {
        NativeHalf.receive("nativeOnPhotoSaved", error, mesg);
    }

    @Implementation
    protected static void nativeOnPhotoShared(int error, String mesg) {
        NativeHalf.receive("nativeOnPhotoShared", error, mesg);
    }
}

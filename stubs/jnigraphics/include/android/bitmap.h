/*
 * Stand-in for the Android NDK header <android/bitmap.h> (libjnigraphics), written from the NDK's
 * documented API so the app's native library builds and runs on a desktop JVM (Robolectric).
 * Only the members the app uses are declared.
 */
#ifndef ANDROID_BITMAP_H
#define ANDROID_BITMAP_H

#include <stdint.h>
#include <jni.h>

#ifdef __cplusplus
extern "C" {
#endif

/** AndroidBitmap functions result code. */
enum {
    ANDROID_BITMAP_RESULT_SUCCESS = 0,
    ANDROID_BITMAP_RESULT_BAD_PARAMETER = -1,
    ANDROID_BITMAP_RESULT_JNI_EXCEPTION = -2,
    ANDROID_BITMAP_RESULT_ALLOCATION_FAILED = -3,
};

/** Bitmap pixel format. */
enum AndroidBitmapFormat {
    ANDROID_BITMAP_FORMAT_NONE = 0,
    /** Red, green, blue, alpha bytes in that order in memory, alpha premultiplied. */
    ANDROID_BITMAP_FORMAT_RGBA_8888 = 1,
    /** 16 bits per pixel: red in the top 5 bits, green 6, blue in the low 5 bits. */
    ANDROID_BITMAP_FORMAT_RGB_565 = 4,
    ANDROID_BITMAP_FORMAT_RGBA_4444 = 7,
    ANDROID_BITMAP_FORMAT_A_8 = 8,
    ANDROID_BITMAP_FORMAT_RGBA_F16 = 9,
    ANDROID_BITMAP_FORMAT_RGBA_1010102 = 10,
};

/** Bitmap alpha format, in AndroidBitmapInfo.flags. */
enum {
    ANDROID_BITMAP_FLAGS_ALPHA_PREMUL = 0,
    ANDROID_BITMAP_FLAGS_ALPHA_OPAQUE = 1,
    ANDROID_BITMAP_FLAGS_ALPHA_UNPREMUL = 2,
    ANDROID_BITMAP_FLAGS_ALPHA_MASK = 0x3,
    ANDROID_BITMAP_FLAGS_ALPHA_SHIFT = 0,
};

/** Bitmap info, see AndroidBitmap_getInfo(). */
typedef struct {
    /** The bitmap width in pixels. */
    uint32_t width;
    /** The bitmap height in pixels. */
    uint32_t height;
    /** The number of bytes per row. */
    uint32_t stride;
    /** The bitmap pixel format. See AndroidBitmapFormat. */
    int32_t format;
    /** Alpha format bits (ANDROID_BITMAP_FLAGS_ALPHA_*). */
    uint32_t flags;
} AndroidBitmapInfo;

/** Given a java bitmap object, fill out the AndroidBitmapInfo struct for it. */
int AndroidBitmap_getInfo(JNIEnv* env, jobject jbitmap, AndroidBitmapInfo* info);

/**
 * Given a java bitmap object, attempt to lock the pixel address. On success *addrPtr holds the
 * address of the pixels; call AndroidBitmap_unlockPixels() once for each successful lock.
 */
int AndroidBitmap_lockPixels(JNIEnv* env, jobject jbitmap, void** addrPtr);

/** Call this to balance a successful call to AndroidBitmap_lockPixels. */
int AndroidBitmap_unlockPixels(JNIEnv* env, jobject jbitmap);

#ifdef __cplusplus
}
#endif

#endif

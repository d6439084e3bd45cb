/*
 * Helpers shared by the native image operations (editor.c, filters*.c).
 *
 * Conventions: pixels are handled as bytes R,G,B,A (ARGB_8888 in Android's memory order, alpha
 * premultiplied); the temp-file / stream format is the same 4 bytes per pixel, headerless,
 * row-major, top row first. Every helper that fails leaves a Java exception pending and returns 0;
 * callers then clean up (unlock, free) and return to Java.
 */
#ifndef NIP_COMMON_H
#define NIP_COMMON_H

#include <jni.h>
#include <stdint.h>
#include <android/bitmap.h>

/* ---- exceptions ---- */

/* Throws a new exception of the given class ("java/lang/IllegalArgumentException"...) with a
 * printf-style message, unless one is already pending. Always returns 0. */
int throwJava(JNIEnv *env, const char *className, const char *fmt, ...);
/* Shortcut: IllegalArgumentException. */
#define throwIllegalArgument(env, ...) throwJava(env, "java/lang/IllegalArgumentException", __VA_ARGS__)

/* ---- bitmaps ---- */

typedef struct {
    jobject bitmap;          /* the Java Bitmap */
    AndroidBitmapInfo info;  /* width, height, stride (bytes per row), format */
    uint8_t *pixels;         /* row y starts at pixels + y * info.stride; NULL when not locked */
} LockedBitmap;

/* Reads the info and locks the pixels. Accepts RGBA_8888 and RGB_565 only when allow565 is set,
 * otherwise RGBA_8888 only. On failure (null or recycled bitmap, other format) throws and
 * returns 0 with lb->pixels == NULL. */
int lockBitmap(JNIEnv *env, jobject bitmap, LockedBitmap *lb, int allow565);
/* Unlocks (writes the pixels back into the Java bitmap); does nothing when not locked.
 * Safe with an exception pending. */
void unlockBitmap(JNIEnv *env, LockedBitmap *lb);

/* Pointer to the first byte of row y. */
#define BITMAP_ROW(lb, y) ((lb)->pixels + (size_t) (y) * (lb)->info.stride)
/* Copies row y as RGBA bytes (width * 4) into dst, converting RGB_565 (alpha 255). */
void readRowRGBA(const LockedBitmap *lb, int y, uint8_t *dst);
/* Stores width RGBA pixels from src into row y, converting to RGB_565 if needed. */
void writeRowRGBA(LockedBitmap *lb, int y, const uint8_t *src);

/* ---- progress (IProgressBar pd may be NULL) ---- */

typedef struct {
    JNIEnv *env;
    jobject pd;
    jmethodID update;   /* IProgressBar.updateProgress(int) */
    int last;           /* last percentage reported, -1 at start */
} Progress;

void progressInit(JNIEnv *env, Progress *p, jobject pd);
/* Reports done/total as a percentage (0..100) when it changed. Returns 0 if a Java exception is
 * pending (the caller should stop). */
int progressUpdate(Progress *p, long done, long total);

/* ---- streams ---- */

/* Writes pixels to a java.io.OutputStream with write(byte[]) only, each array a whole number of
 * pixels; buffers up to a fixed number of pixels per write; never flushes or closes the stream. */
typedef struct {
    JNIEnv *env;
    jobject out;
    jmethodID write;
    jbyteArray array;   /* reused array of capacity pixels */
    uint8_t *buf;       /* pixels not yet written */
    int capacity;       /* in pixels */
    int count;          /* pixels in buf */
} PixelWriter;

/* capacity = a hint (e.g. one row); at least 65536 pixels are buffered. Returns 0 on failure
 * (exception pending, e.g. NullPointerException for a null stream). */
int writerInit(JNIEnv *env, PixelWriter *w, jobject out, int capacity);
/* Appends count RGBA pixels, writing each full buffer. Returns 0 on exception. */
int writerWrite(PixelWriter *w, const uint8_t *rgba, int count);
/* Writes what is buffered (unless an exception is pending) and frees the writer; call it on every
 * path after a successful writerInit. Returns 0 if an exception is pending. */
int writerEnd(PixelWriter *w);

/* Reads bytes from a java.io.InputStream with read(byte[]); a result of 0 or less ends it. */
typedef struct {
    JNIEnv *env;
    jobject in;
    jmethodID read;
    jbyteArray array;   /* passed to read(byte[]) */
    int capacity;       /* its size in bytes */
    uint8_t *buf;       /* bytes read and not yet taken: buf[pos .. len) */
    int pos, len;
    int ended;
} ByteReader;

/* Returns 0 on failure (exception pending). */
int readerInit(JNIEnv *env, ByteReader *r, jobject in, int capacity);
/* Fills dst with up to n bytes, reading as often as needed; returns the count read (less than n
 * only at the end of the stream), or -1 if a Java exception is pending. */
int readerRead(ByteReader *r, uint8_t *dst, int n);
void readerEnd(ByteReader *r);

#endif

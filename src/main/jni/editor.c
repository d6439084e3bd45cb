/*
 * The editor's native operations of com.brivenor.tools.NativeImageProcessing: temp file <-> bitmap,
 * crop, resize, rotate by quarter turns or any angle, flip. The temp-file format is headerless
 * raw pixels, 4 bytes R,G,B,A (premultiplied, as ARGB_8888 lies in memory) per pixel, row-major,
 * top row first; sizes are kept by the callers.
 */
#include "common.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

#define JNI_NAME(name) Java_com_brivenor_tools_NativeImageProcessing_##name

/* Copies pixel (x, y) of a locked RGBA_8888 or RGB_565 bitmap as RGBA bytes. */
static inline void pixelAt(const LockedBitmap *lb, int x, int y, uint8_t *dst) {
    const uint8_t *row = BITMAP_ROW(lb, y);
    if (lb->info.format == ANDROID_BITMAP_FORMAT_RGBA_8888) {
        memcpy(dst, row + (size_t) x * 4, 4);
    } else {
        unsigned v = ((const uint16_t *) row)[x], r = v >> 11, g = (v >> 5) & 0x3f, b = v & 0x1f;
        dst[0] = (uint8_t) ((r << 3) | (r >> 2));
        dst[1] = (uint8_t) ((g << 2) | (g >> 4));
        dst[2] = (uint8_t) ((b << 3) | (b >> 2));
        dst[3] = 255;
    }
}

/*
 * Common frame of the stream writers, after the source is locked: opens the writer for rows of
 * rowPixels and allocates one output row. Returns the row buffer, or NULL (with an exception
 * pending and everything released, the source unlocked) on failure.
 */
static uint8_t *beginWrite(JNIEnv *env, LockedBitmap *src, jobject out, jobject pd, int rowPixels,
        PixelWriter *w, Progress *p) {
    progressInit(env, p, pd);
    uint8_t *row = NULL;
    if (writerInit(env, w, out, rowPixels)) {
        row = malloc((size_t) (rowPixels > 0 ? rowPixels : 1) * 4);
        if (row == NULL) {
            throwJava(env, "java/lang/OutOfMemoryError", "no memory for a row of %d pixels", rowPixels);
        }
    }
    if (row == NULL) {
        writerEnd(w);
        unlockBitmap(env, src);
    }
    return row;
}

static void endWrite(JNIEnv *env, uint8_t *row, LockedBitmap *src, PixelWriter *w, Progress *p) {
    if (writerEnd(w)) {
        progressUpdate(p, 1, 1);
    }
    free(row);
    unlockBitmap(env, src);
}

JNIEXPORT void JNICALL JNI_NAME(loadTempFileToBitmap)(JNIEnv *env, jclass cls, jobject input, jobject outBitmap) {
    LockedBitmap dst;
    ByteReader r;
    if (!lockBitmap(env, outBitmap, &dst, 1)) {
        return;
    }
    int w = (int) dst.info.width, h = (int) dst.info.height;
    uint8_t *row = malloc((size_t) (w > 0 ? w : 1) * 4);
    if (readerInit(env, &r, input, 65536) && row == NULL) {
        throwJava(env, "java/lang/OutOfMemoryError", "no memory for a row of %d pixels", w);
    } else if (row != NULL && r.buf != NULL) {
        for (int y = 0; y < h; y++) {
            readRowRGBA(&dst, y, row);
            int got = readerRead(&r, row, w * 4);
            if (got <= 0) {
                break;
            }
            writeRowRGBA(&dst, y, row);
            if (got < w * 4) {
                break;
            }
        }
    }
    readerEnd(&r);
    free(row);
    unlockBitmap(env, &dst);
}

JNIEXPORT void JNICALL JNI_NAME(writeBytesToBitmap)(JNIEnv *env, jclass cls, jbyteArray buffer, jint pixelOffset, jobject bitmap) {
    if (buffer == NULL) {
        throwJava(env, "java/lang/NullPointerException", "buffer is null");
        return;
    }
    if (pixelOffset < 0) {
        throwIllegalArgument(env, "negative pixel offset %d", pixelOffset);
        return;
    }
    LockedBitmap dst;
    if (!lockBitmap(env, bitmap, &dst, 1)) {
        return;
    }
    long total = (long) dst.info.width * dst.info.height;
    long count = (*env)->GetArrayLength(env, buffer) / 4;
    if (pixelOffset + count > total) {
        count = pixelOffset > total ? 0 : total - pixelOffset;
    }
    jbyte *bytes = count > 0 ? (*env)->GetByteArrayElements(env, buffer, NULL) : NULL;
    if (bytes != NULL) {
        int w = (int) dst.info.width;
        for (long i = 0; i < count; ) {
            long index = pixelOffset + i;
            int y = (int) (index / w), x = (int) (index % w);
            int n = w - x;
            if (n > count - i) n = (int) (count - i);
            const uint8_t *src = (const uint8_t *) bytes + i * 4;
            if (dst.info.format == ANDROID_BITMAP_FORMAT_RGBA_8888) {
                memcpy(BITMAP_ROW(&dst, y) + (size_t) x * 4, src, (size_t) n * 4);
            } else {
                uint16_t *p = (uint16_t *) BITMAP_ROW(&dst, y) + x;
                for (int k = 0; k < n; k++, src += 4) {
                    p[k] = (uint16_t) (((src[0] >> 3) << 11) | ((src[1] >> 2) << 5) | (src[2] >> 3));
                }
            }
            i += n;
        }
        (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    }
    unlockBitmap(env, &dst);
}

/* Callers pass the rectangle as (top, right, bottom, left); a full copy is (0, w, h, 0). Pixels of
 * the rectangle outside the bitmap are written transparent. */
JNIEXPORT void JNICALL JNI_NAME(cropBitmapToTempFile)(JNIEnv *env, jclass cls, jobject bitmap,
        jint top, jint right, jint bottom, jint left, jobject out, jobject pd) {
    if (right < left || bottom < top) {
        throwIllegalArgument(env, "bad crop rectangle top %d right %d bottom %d left %d", top, right, bottom, left);
        return;
    }
    LockedBitmap src;
    PixelWriter w;
    Progress p;
    int cw = right - left, ch = bottom - top;
    if (!lockBitmap(env, bitmap, &src, 1)) {
        return;
    }
    uint8_t *row = beginWrite(env, &src, out, pd, cw, &w, &p);
    if (row == NULL) {
        return;
    }
    int sw = (int) src.info.width, sh = (int) src.info.height;
    for (int y = 0; y < ch; y++) {
        int sy = top + y;
        memset(row, 0, (size_t) cw * 4);
        if (sy >= 0 && sy < sh) {
            for (int x = 0; x < cw; x++) {
                int sx = left + x;
                if (sx >= 0 && sx < sw) {
                    pixelAt(&src, sx, sy, row + (size_t) x * 4);
                }
            }
        }
        if (!writerWrite(&w, row, cw) || !progressUpdate(&p, y, ch)) {
            break;
        }
    }
    endWrite(env, row, &src, &w, &p);
}

/* Resampling weights of one axis: output i takes source [start[i], start[i] + count[i]) with
 * weights weight[i * taps + k]. Box (area) filter when shrinking, linear when enlarging. */
typedef struct {
    int *start, *count, taps;
    float *weight;
} Axis;

static int axisInit(Axis *a, int srcSize, int dstSize) {
    double scale = (double) srcSize / dstSize;
    a->taps = scale > 1 ? (int) ceil(scale) + 1 : 2;
    a->start = malloc(sizeof(int) * dstSize);
    a->count = malloc(sizeof(int) * dstSize);
    a->weight = malloc(sizeof(float) * dstSize * a->taps);
    if (!a->start || !a->count || !a->weight) {
        return 0;
    }
    for (int i = 0; i < dstSize; i++) {
        float *wt = a->weight + (size_t) i * a->taps;
        if (scale > 1) {
            double s0 = i * scale, s1 = (i + 1) * scale;
            int j0 = (int) floor(s0), j1 = (int) ceil(s1);
            if (j1 > srcSize) j1 = srcSize;
            if (j1 - j0 > a->taps) j1 = j0 + a->taps;
            a->start[i] = j0;
            a->count[i] = j1 - j0;
            for (int j = j0; j < j1; j++) {
                double lo = j > s0 ? j : s0, hi = j + 1 < s1 ? j + 1 : s1;
                wt[j - j0] = (float) ((hi - lo) / scale);
            }
        } else {
            double c = (i + 0.5) * scale - 0.5;
            int j0 = (int) floor(c);
            double f = c - j0;
            if (j0 < 0) { j0 = 0; f = 0; }
            if (j0 >= srcSize - 1) { j0 = srcSize - 1; f = 0; }
            a->start[i] = j0;
            a->count[i] = f > 0 ? 2 : 1;
            wt[0] = (float) (1 - f);
            wt[1] = (float) f;
        }
    }
    return 1;
}

static void axisFree(Axis *a) {
    free(a->start);
    free(a->count);
    free(a->weight);
}

JNIEXPORT void JNICALL JNI_NAME(resizeBitmapToTempFile)(JNIEnv *env, jclass cls, jobject bitmap, jobject out,
        jint width, jint height, jobject pd) {
    if (width <= 0 || height <= 0) {
        throwIllegalArgument(env, "bad size %d x %d", width, height);
        return;
    }
    LockedBitmap src;
    PixelWriter w;
    Progress p;
    if (!lockBitmap(env, bitmap, &src, 1)) {
        return;
    }
    uint8_t *row = beginWrite(env, &src, out, pd, width, &w, &p);
    if (row == NULL) {
        return;
    }
    int sw = (int) src.info.width, sh = (int) src.info.height;
    Axis ax = {0}, ay = {0};
    float *acc = malloc(sizeof(float) * 4 * width);
    uint8_t *srcRow = malloc((size_t) (sw > 0 ? sw : 1) * 4);
    if (sw <= 0 || sh <= 0) {
        throwIllegalArgument(env, "empty bitmap");
    } else if (!acc || !srcRow || !axisInit(&ax, sw, width) || !axisInit(&ay, sh, height)) {
        throwJava(env, "java/lang/OutOfMemoryError", "no memory to resize to %d x %d", width, height);
    } else {
        for (int y = 0; y < height; y++) {
            memset(acc, 0, sizeof(float) * 4 * width);
            const float *wy = ay.weight + (size_t) y * ay.taps;
            for (int k = 0; k < ay.count[y]; k++) {
                readRowRGBA(&src, ay.start[y] + k, srcRow);
                for (int x = 0; x < width; x++) {
                    const float *wx = ax.weight + (size_t) x * ax.taps;
                    const uint8_t *s = srcRow + (size_t) ax.start[x] * 4;
                    float r = 0, g = 0, b = 0, a = 0;
                    for (int j = 0; j < ax.count[x]; j++, s += 4) {
                        r += wx[j] * s[0]; g += wx[j] * s[1]; b += wx[j] * s[2]; a += wx[j] * s[3];
                    }
                    float *d = acc + (size_t) x * 4;
                    d[0] += wy[k] * r; d[1] += wy[k] * g; d[2] += wy[k] * b; d[3] += wy[k] * a;
                }
            }
            for (int i = 0; i < width * 4; i++) {
                float v = acc[i] + 0.5f;
                row[i] = (uint8_t) (v < 0 ? 0 : v > 255 ? 255 : v);
            }
            if (!writerWrite(&w, row, width) || !progressUpdate(&p, y, height)) {
                break;
            }
        }
    }
    axisFree(&ax);
    axisFree(&ay);
    free(acc);
    free(srcRow);
    endWrite(env, row, &src, &w, &p);
}

/* 90 = clockwise, 270 (or -90) = counter-clockwise, 180; 90 and 270 write height x width. */
JNIEXPORT void JNICALL JNI_NAME(rotateBitmapToTempFile)(JNIEnv *env, jclass cls, jobject bitmap, jobject out,
        jint angle, jobject pd) {
    int turn = ((angle % 360) + 360) % 360;
    if (turn % 90 != 0) {
        throwIllegalArgument(env, "angle %d is not a multiple of 90", angle);
        return;
    }
    LockedBitmap src;
    PixelWriter w;
    Progress p;
    if (!lockBitmap(env, bitmap, &src, 1)) {
        return;
    }
    int sw = (int) src.info.width, sh = (int) src.info.height;
    int ow = turn % 180 ? sh : sw, oh = turn % 180 ? sw : sh;
    uint8_t *row = beginWrite(env, &src, out, pd, ow, &w, &p);
    if (row == NULL) {
        return;
    }
    for (int y = 0; y < oh; y++) {
        for (int x = 0; x < ow; x++) {
            int sx, sy;
            switch (turn) {
                case 90:  sx = y;          sy = sh - 1 - x; break;
                case 180: sx = sw - 1 - x; sy = sh - 1 - y; break;
                case 270: sx = sw - 1 - y; sy = x;          break;
                default:  sx = x;          sy = y;          break;
            }
            pixelAt(&src, sx, sy, row + (size_t) x * 4);
        }
        if (!writerWrite(&w, row, ow) || !progressUpdate(&p, y, oh)) {
            break;
        }
    }
    endWrite(env, row, &src, &w, &p);
}

/*
 * Straighten: the angle is in radians, positive = clockwise (on screen). The image is rotated about
 * its centre and the centred width x height area of the result is written (bilinear sampling;
 * outside the image is transparent).
 */
JNIEXPORT void JNICALL JNI_NAME(rotateBitmapToAnyAngleTempFile)(JNIEnv *env, jclass cls, jobject bitmap, jobject out,
        jdouble angle, jint width, jint height, jobject pd) {
    if (width <= 0 || height <= 0) {
        throwIllegalArgument(env, "bad size %d x %d", width, height);
        return;
    }
    LockedBitmap src;
    PixelWriter w;
    Progress p;
    if (!lockBitmap(env, bitmap, &src, 1)) {
        return;
    }
    uint8_t *row = beginWrite(env, &src, out, pd, width, &w, &p);
    if (row == NULL) {
        return;
    }
    int sw = (int) src.info.width, sh = (int) src.info.height;
    double c = cos(angle), s = sin(angle);
    for (int y = 0; y < height; y++) {
        double dy = y + 0.5 - height / 2.0;
        for (int x = 0; x < width; x++) {
            double dx = x + 0.5 - width / 2.0;
            /* the inverse (counter-clockwise) rotation gives the source point */
            double fx = dx * c + dy * s + sw / 2.0 - 0.5;
            double fy = -dx * s + dy * c + sh / 2.0 - 0.5;
            uint8_t *d = row + (size_t) x * 4;
            if (fx <= -1 || fy <= -1 || fx >= sw || fy >= sh) {
                memset(d, 0, 4);
                continue;
            }
            int x0 = (int) floor(fx), y0 = (int) floor(fy);
            double ax = fx - x0, ay = fy - y0;
            int x1 = x0 + 1 < sw ? x0 + 1 : sw - 1, y1 = y0 + 1 < sh ? y0 + 1 : sh - 1;
            if (x0 < 0) x0 = 0;
            if (y0 < 0) y0 = 0;
            uint8_t p00[4], p10[4], p01[4], p11[4];
            pixelAt(&src, x0, y0, p00);
            pixelAt(&src, x1, y0, p10);
            pixelAt(&src, x0, y1, p01);
            pixelAt(&src, x1, y1, p11);
            for (int k = 0; k < 4; k++) {
                double v = (p00[k] * (1 - ax) + p10[k] * ax) * (1 - ay) + (p01[k] * (1 - ax) + p11[k] * ax) * ay;
                d[k] = (uint8_t) (v + 0.5);
            }
        }
        if (!writerWrite(&w, row, width) || !progressUpdate(&p, y, height)) {
            break;
        }
    }
    endWrite(env, row, &src, &w, &p);
}

/* Mirror left-right (horizontal != 0) or top-bottom. */
static void flipToFile(JNIEnv *env, jobject bitmap, jobject out, jobject pd, int horizontal) {
    LockedBitmap src;
    PixelWriter w;
    Progress p;
    if (!lockBitmap(env, bitmap, &src, 1)) {
        return;
    }
    int sw = (int) src.info.width, sh = (int) src.info.height;
    uint8_t *row = beginWrite(env, &src, out, pd, sw, &w, &p);
    if (row == NULL) {
        return;
    }
    for (int y = 0; y < sh; y++) {
        if (horizontal) {
            for (int x = 0; x < sw; x++) {
                pixelAt(&src, sw - 1 - x, y, row + (size_t) x * 4);
            }
        } else {
            readRowRGBA(&src, sh - 1 - y, row);
        }
        if (!writerWrite(&w, row, sw) || !progressUpdate(&p, y, sh)) {
            break;
        }
    }
    endWrite(env, row, &src, &w, &p);
}

JNIEXPORT void JNICALL JNI_NAME(flipHorizontallyToFile)(JNIEnv *env, jclass cls, jobject bitmap, jobject out, jobject pd) {
    flipToFile(env, bitmap, out, pd, 1);
}

JNIEXPORT void JNICALL JNI_NAME(flipVerticallyToFile)(JNIEnv *env, jclass cls, jobject bitmap, jobject out, jobject pd) {
    flipToFile(env, bitmap, out, pd, 0);
}

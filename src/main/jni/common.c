/* Helpers shared by the native image operations; see common.h. */
#include "common.h"

#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

int throwJava(JNIEnv *env, const char *className, const char *fmt, ...) {
    if ((*env)->ExceptionCheck(env)) {
        return 0;
    }
    char msg[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(msg, sizeof msg, fmt, ap);
    va_end(ap);
    jclass cls = (*env)->FindClass(env, className);
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        cls = (*env)->FindClass(env, "java/lang/RuntimeException");
    }
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
        (*env)->DeleteLocalRef(env, cls);
    }
    return 0;
}

/* ---- bitmaps ---- */

int lockBitmap(JNIEnv *env, jobject bitmap, LockedBitmap *lb, int allow565) {
    lb->bitmap = bitmap;
    lb->pixels = NULL;
    if (bitmap == NULL) {
        return throwJava(env, "java/lang/NullPointerException", "bitmap is null");
    }
    int res = AndroidBitmap_getInfo(env, bitmap, &lb->info);
    if (res != ANDROID_BITMAP_RESULT_SUCCESS) {
        return throwIllegalArgument(env, "AndroidBitmap_getInfo failed: %d", res);
    }
    if (lb->info.format != ANDROID_BITMAP_FORMAT_RGBA_8888
            && !(allow565 && lb->info.format == ANDROID_BITMAP_FORMAT_RGB_565)) {
        return throwIllegalArgument(env, "unsupported bitmap format %d", lb->info.format);
    }
    void *addr = NULL;
    res = AndroidBitmap_lockPixels(env, bitmap, &addr);
    if (res != ANDROID_BITMAP_RESULT_SUCCESS || addr == NULL) {
        return throwIllegalArgument(env, "AndroidBitmap_lockPixels failed: %d", res);
    }
    lb->pixels = addr;
    return 1;
}

void unlockBitmap(JNIEnv *env, LockedBitmap *lb) {
    if (lb->pixels != NULL) {
        AndroidBitmap_unlockPixels(env, lb->bitmap);
        lb->pixels = NULL;
    }
}

void readRowRGBA(const LockedBitmap *lb, int y, uint8_t *dst) {
    const uint8_t *row = BITMAP_ROW(lb, y);
    int w = (int) lb->info.width;
    if (lb->info.format == ANDROID_BITMAP_FORMAT_RGBA_8888) {
        memcpy(dst, row, (size_t) w * 4);
        return;
    }
    const uint16_t *p = (const uint16_t *) row;
    for (int x = 0; x < w; x++, dst += 4) {
        unsigned v = p[x], r = v >> 11, g = (v >> 5) & 0x3f, b = v & 0x1f;
        dst[0] = (uint8_t) ((r << 3) | (r >> 2));
        dst[1] = (uint8_t) ((g << 2) | (g >> 4));
        dst[2] = (uint8_t) ((b << 3) | (b >> 2));
        dst[3] = 255;
    }
}

void writeRowRGBA(LockedBitmap *lb, int y, const uint8_t *src) {
    uint8_t *row = BITMAP_ROW(lb, y);
    int w = (int) lb->info.width;
    if (lb->info.format == ANDROID_BITMAP_FORMAT_RGBA_8888) {
        memcpy(row, src, (size_t) w * 4);
        return;
    }
    uint16_t *p = (uint16_t *) row;
    for (int x = 0; x < w; x++, src += 4) {
        p[x] = (uint16_t) (((src[0] >> 3) << 11) | ((src[1] >> 2) << 5) | (src[2] >> 3));
    }
}

/* ---- progress ---- */

void progressInit(JNIEnv *env, Progress *p, jobject pd) {
    p->env = env;
    p->pd = pd;
    p->update = NULL;
    p->last = -1;
    if (pd != NULL) {
        jclass cls = (*env)->GetObjectClass(env, pd);
        p->update = (*env)->GetMethodID(env, cls, "updateProgress", "(I)V");
        (*env)->DeleteLocalRef(env, cls);
        if (p->update == NULL) {
            (*env)->ExceptionClear(env);
        }
    }
}

int progressUpdate(Progress *p, long done, long total) {
    JNIEnv *env = p->env;
    if (p->update == NULL) {
        return !(*env)->ExceptionCheck(env);
    }
    int percent = total > 0 ? (int) (done * 100 / total) : 100;
    if (percent < 0) percent = 0;
    if (percent > 100) percent = 100;
    if (percent != p->last) {
        p->last = percent;
        (*env)->CallVoidMethod(env, p->pd, p->update, percent);
    }
    return !(*env)->ExceptionCheck(env);
}

/* ---- streams ---- */

int writerInit(JNIEnv *env, PixelWriter *w, jobject out, int capacity) {
    w->env = env;
    w->out = out;
    w->array = NULL;
    w->buf = NULL;
    w->count = 0;
    w->capacity = capacity < 65536 ? 65536 : capacity;
    if (out == NULL) {
        return throwJava(env, "java/lang/NullPointerException", "output stream is null");
    }
    jclass cls = (*env)->GetObjectClass(env, out);
    w->write = (*env)->GetMethodID(env, cls, "write", "([B)V");
    (*env)->DeleteLocalRef(env, cls);
    if (w->write == NULL) {
        return 0;
    }
    jbyteArray a = (*env)->NewByteArray(env, w->capacity * 4);
    if (a == NULL) {
        return 0;
    }
    w->array = (*env)->NewGlobalRef(env, a);
    (*env)->DeleteLocalRef(env, a);
    w->buf = malloc((size_t) w->capacity * 4);
    if (w->buf == NULL) {
        return throwJava(env, "java/lang/OutOfMemoryError", "no memory for a write buffer");
    }
    return 1;
}

/* One write(byte[]) of the buffered pixels: the stream takes the whole array, so a partial buffer
 * goes out in an array of its exact size. */
static int writerFlush(PixelWriter *w) {
    JNIEnv *env = w->env;
    if (w->count == 0) {
        return 1;
    }
    jbyteArray a = w->array;
    if (w->count != w->capacity) {
        a = (*env)->NewByteArray(env, w->count * 4);
        if (a == NULL) {
            return 0;
        }
    }
    (*env)->SetByteArrayRegion(env, a, 0, w->count * 4, (const jbyte *) w->buf);
    (*env)->CallVoidMethod(env, w->out, w->write, a);
    if (a != w->array) {
        (*env)->DeleteLocalRef(env, a);
    }
    w->count = 0;
    return !(*env)->ExceptionCheck(env);
}

int writerWrite(PixelWriter *w, const uint8_t *rgba, int count) {
    while (count > 0) {
        int n = w->capacity - w->count;
        if (n > count) n = count;
        memcpy(w->buf + (size_t) w->count * 4, rgba, (size_t) n * 4);
        w->count += n;
        rgba += (size_t) n * 4;
        count -= n;
        if (w->count == w->capacity && !writerFlush(w)) {
            return 0;
        }
    }
    return 1;
}

int writerEnd(PixelWriter *w) {
    JNIEnv *env = w->env;
    if (w->buf != NULL && !(*env)->ExceptionCheck(env)) {
        writerFlush(w);
    }
    if (w->array != NULL) {
        (*env)->DeleteGlobalRef(env, w->array);
        w->array = NULL;
    }
    free(w->buf);
    w->buf = NULL;
    return !(*env)->ExceptionCheck(env);
}

int readerInit(JNIEnv *env, ByteReader *r, jobject in, int capacity) {
    r->env = env;
    r->in = in;
    r->array = NULL;
    r->buf = NULL;
    r->capacity = capacity;
    r->pos = r->len = 0;
    r->ended = 0;
    if (in == NULL) {
        return throwJava(env, "java/lang/NullPointerException", "input stream is null");
    }
    jclass cls = (*env)->GetObjectClass(env, in);
    r->read = (*env)->GetMethodID(env, cls, "read", "([B)I");
    (*env)->DeleteLocalRef(env, cls);
    if (r->read == NULL) {
        return 0;
    }
    jbyteArray a = (*env)->NewByteArray(env, capacity);
    if (a == NULL) {
        return 0;
    }
    r->array = (*env)->NewGlobalRef(env, a);
    (*env)->DeleteLocalRef(env, a);
    r->buf = malloc((size_t) capacity);
    if (r->buf == NULL) {
        return throwJava(env, "java/lang/OutOfMemoryError", "no memory for a read buffer");
    }
    return 1;
}

int readerRead(ByteReader *r, uint8_t *dst, int n) {
    JNIEnv *env = r->env;
    int got = 0;
    while (got < n) {
        if (r->pos == r->len) {
            if (r->ended) {
                break;
            }
            jint k = (*env)->CallIntMethod(env, r->in, r->read, r->array);
            if ((*env)->ExceptionCheck(env)) {
                return -1;
            }
            if (k <= 0) {
                r->ended = 1;
                break;
            }
            if (k > r->capacity) k = r->capacity;
            (*env)->GetByteArrayRegion(env, r->array, 0, k, (jbyte *) r->buf);
            r->pos = 0;
            r->len = k;
        }
        int take = r->len - r->pos;
        if (take > n - got) take = n - got;
        memcpy(dst + got, r->buf + r->pos, (size_t) take);
        r->pos += take;
        got += take;
    }
    return got;
}

void readerEnd(ByteReader *r) {
    if (r->array != NULL) {
        (*r->env)->DeleteGlobalRef(r->env, r->array);
        r->array = NULL;
    }
    free(r->buf);
    r->buf = NULL;
}

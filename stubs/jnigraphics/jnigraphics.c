/*
 * Stand-in for Android's libjnigraphics (AndroidBitmap_* of <android/bitmap.h>), which does not
 * exist on a desktop JVM. It works over JNI calls on the android.graphics.Bitmap it is given (real
 * pixels under Robolectric's NATIVE graphics mode):
 * - lockPixels copies the pixels with Bitmap.getPixels into a buffer laid out as Android keeps them
 *   in memory: ARGB_8888 as bytes R,G,B,A (alpha premultiplied unless the bitmap is not
 *   premultiplied), RGB_565 as native-endian 16-bit words; stride = width * bytes per pixel.
 * - unlockPixels writes the changed bands of rows back (Bitmap.setPixels for mutable bitmaps, the
 *   private static Bitmap.nativeSetPixels for immutable ones) and frees the buffer. Pixels left
 *   untouched keep their exact original value. Nested locks of one bitmap share one buffer.
 * Other formats (4444, A_8, F16, 1010102, HARDWARE) are refused with BAD_PARAMETER.
 */
#include <android/bitmap.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define BAND_ROWS 64

typedef struct Locked {
    jobject ref;            /* global reference to the bitmap */
    uint8_t *pixels;
    uint8_t *snapshot;      /* the pixels as locked, to find the rows the caller changed */
    AndroidBitmapInfo info;
    int count;              /* nested locks */
    struct Locked *next;
} Locked;

static Locked *lockedList = NULL;
static pthread_mutex_t lockedMutex = PTHREAD_MUTEX_INITIALIZER;

static int callInt(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()I");
    (*env)->DeleteLocalRef(env, cls);
    return m ? (*env)->CallIntMethod(env, obj, m) : 0;
}

static jboolean callBool(JNIEnv *env, jobject obj, const char *name) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "()Z");
    (*env)->DeleteLocalRef(env, cls);
    return m ? (*env)->CallBooleanMethod(env, obj, m) : JNI_FALSE;
}

/* Compares the bitmap's Config with the Config constant of the given name. */
static int isConfig(JNIEnv *env, jobject config, jclass configClass, const char *name) {
    jfieldID f = (*env)->GetStaticFieldID(env, configClass, name, "Landroid/graphics/Bitmap$Config;");
    if (f == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    jobject c = (*env)->GetStaticObjectField(env, configClass, f);
    int same = (*env)->IsSameObject(env, c, config);
    (*env)->DeleteLocalRef(env, c);
    return same;
}

int AndroidBitmap_getInfo(JNIEnv* env, jobject jbitmap, AndroidBitmapInfo* info) {
    if (env == NULL || jbitmap == NULL || info == NULL) {
        return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
    }
    jclass cls = (*env)->GetObjectClass(env, jbitmap);
    jmethodID getConfig = (*env)->GetMethodID(env, cls, "getConfig", "()Landroid/graphics/Bitmap$Config;");
    (*env)->DeleteLocalRef(env, cls);
    if (getConfig == NULL) {
        return ANDROID_BITMAP_RESULT_JNI_EXCEPTION;
    }
    info->width = (uint32_t) callInt(env, jbitmap, "getWidth");
    info->height = (uint32_t) callInt(env, jbitmap, "getHeight");
    jobject config = (*env)->CallObjectMethod(env, jbitmap, getConfig);
    if ((*env)->ExceptionCheck(env)) {
        return ANDROID_BITMAP_RESULT_JNI_EXCEPTION;
    }
    info->format = ANDROID_BITMAP_FORMAT_NONE;
    info->stride = 0;
    if (config != NULL) {
        jclass configClass = (*env)->GetObjectClass(env, config);
        if (isConfig(env, config, configClass, "ARGB_8888")) {
            info->format = ANDROID_BITMAP_FORMAT_RGBA_8888;
            info->stride = info->width * 4;
        } else if (isConfig(env, config, configClass, "RGB_565")) {
            info->format = ANDROID_BITMAP_FORMAT_RGB_565;
            info->stride = info->width * 2;
        } else if (isConfig(env, config, configClass, "ARGB_4444")) {
            info->format = ANDROID_BITMAP_FORMAT_RGBA_4444;
            info->stride = info->width * 2;
        } else if (isConfig(env, config, configClass, "ALPHA_8")) {
            info->format = ANDROID_BITMAP_FORMAT_A_8;
            info->stride = info->width;
        } else if (isConfig(env, config, configClass, "RGBA_F16")) {
            info->format = ANDROID_BITMAP_FORMAT_RGBA_F16;
            info->stride = info->width * 8;
        }
        (*env)->DeleteLocalRef(env, configClass);
        (*env)->DeleteLocalRef(env, config);
    }
    if (!callBool(env, jbitmap, "hasAlpha")) {
        info->flags = ANDROID_BITMAP_FLAGS_ALPHA_OPAQUE;
    } else if (callBool(env, jbitmap, "isPremultiplied")) {
        info->flags = ANDROID_BITMAP_FLAGS_ALPHA_PREMUL;
    } else {
        info->flags = ANDROID_BITMAP_FLAGS_ALPHA_UNPREMUL;
    }
    return (*env)->ExceptionCheck(env) ? ANDROID_BITMAP_RESULT_JNI_EXCEPTION : ANDROID_BITMAP_RESULT_SUCCESS;
}

/* Skia's rounding a * c / 255. */
static inline uint8_t mul255(unsigned a, unsigned c) {
    unsigned p = a * c + 128;
    return (uint8_t) ((p + (p >> 8)) >> 8);
}

/* Encodes one unpremultiplied 0xAARRGGBB colour in the buffer's format. */
static void encode(const AndroidBitmapInfo *info, uint32_t c, uint8_t *dst) {
    unsigned a = c >> 24, r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
    if (info->format == ANDROID_BITMAP_FORMAT_RGB_565) {
        *(uint16_t *) dst = (uint16_t) (((r >> 3) << 11) | ((g >> 2) << 5) | (b >> 3));
        return;
    }
    if (info->flags == ANDROID_BITMAP_FLAGS_ALPHA_PREMUL && a != 255) {
        r = mul255(a, r); g = mul255(a, g); b = mul255(a, b);
    }
    dst[0] = (uint8_t) r; dst[1] = (uint8_t) g; dst[2] = (uint8_t) b; dst[3] = (uint8_t) a;
}

/* Decodes one buffer pixel to an unpremultiplied 0xAARRGGBB colour. */
static uint32_t decode(const AndroidBitmapInfo *info, const uint8_t *src) {
    unsigned a, r, g, b;
    if (info->format == ANDROID_BITMAP_FORMAT_RGB_565) {
        uint16_t v = *(const uint16_t *) src;
        r = v >> 11; g = (v >> 5) & 0x3f; b = v & 0x1f;
        return 0xff000000u | (((r << 3) | (r >> 2)) << 16) | (((g << 2) | (g >> 4)) << 8) | ((b << 3) | (b >> 2));
    }
    r = src[0]; g = src[1]; b = src[2]; a = src[3];
    if (info->flags == ANDROID_BITMAP_FLAGS_ALPHA_PREMUL && a != 255) {
        if (a == 0) {
            r = g = b = 0;
        } else {
            r = (r > a ? a : r) * 255 + a / 2; r /= a;
            g = (g > a ? a : g) * 255 + a / 2; g /= a;
            b = (b > a ? a : b) * 255 + a / 2; b /= a;
        }
    }
    return (a << 24) | (r << 16) | (g << 8) | b;
}

static Locked *findLocked(JNIEnv *env, jobject jbitmap) {
    for (Locked *l = lockedList; l != NULL; l = l->next) {
        if ((*env)->IsSameObject(env, l->ref, jbitmap)) {
            return l;
        }
    }
    return NULL;
}

/* Bitmap.getPixels for rows [y, y + rows) into a Java int array of at least width * rows. */
static int getBand(JNIEnv *env, jobject jbitmap, jintArray arr, int width, int y, int rows) {
    jclass cls = (*env)->GetObjectClass(env, jbitmap);
    jmethodID m = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, cls);
    if (m == NULL) {
        return 0;
    }
    (*env)->CallVoidMethod(env, jbitmap, m, arr, 0, width, 0, y, width, rows);
    return !(*env)->ExceptionCheck(env);
}

int AndroidBitmap_lockPixels(JNIEnv* env, jobject jbitmap, void** addrPtr) {
    if (env == NULL || jbitmap == NULL) {
        return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
    }
    pthread_mutex_lock(&lockedMutex);
    Locked *l = findLocked(env, jbitmap);
    if (l != NULL) {
        l->count++;
        if (addrPtr) *addrPtr = l->pixels;
        pthread_mutex_unlock(&lockedMutex);
        return ANDROID_BITMAP_RESULT_SUCCESS;
    }
    pthread_mutex_unlock(&lockedMutex);

    AndroidBitmapInfo info;
    int res = AndroidBitmap_getInfo(env, jbitmap, &info);
    if (res != ANDROID_BITMAP_RESULT_SUCCESS) {
        return res;
    }
    if (info.format != ANDROID_BITMAP_FORMAT_RGBA_8888 && info.format != ANDROID_BITMAP_FORMAT_RGB_565) {
        return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
    }
    if (callBool(env, jbitmap, "isRecycled")) {
        return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
    }
    int bpp = info.format == ANDROID_BITMAP_FORMAT_RGB_565 ? 2 : 4;
    uint8_t *pixels = malloc((size_t) info.stride * info.height + 4);
    uint8_t *snapshot = malloc((size_t) info.stride * info.height + 4);
    l = calloc(1, sizeof(Locked));
    jintArray arr = (*env)->NewIntArray(env, (jsize) (info.width * BAND_ROWS));
    jint *band = malloc(sizeof(jint) * info.width * BAND_ROWS + 4);
    if (pixels == NULL || snapshot == NULL || l == NULL || arr == NULL || band == NULL) {
        free(pixels); free(snapshot); free(l); free(band);
        if (arr) (*env)->DeleteLocalRef(env, arr);
        return (*env)->ExceptionCheck(env) ? ANDROID_BITMAP_RESULT_JNI_EXCEPTION : ANDROID_BITMAP_RESULT_ALLOCATION_FAILED;
    }
    for (uint32_t y = 0; y < info.height; y += BAND_ROWS) {
        int rows = info.height - y < BAND_ROWS ? (int) (info.height - y) : BAND_ROWS;
        if (!getBand(env, jbitmap, arr, info.width, y, rows)) {
            free(pixels); free(snapshot); free(l); free(band);
            (*env)->DeleteLocalRef(env, arr);
            return ANDROID_BITMAP_RESULT_JNI_EXCEPTION;
        }
        (*env)->GetIntArrayRegion(env, arr, 0, info.width * rows, band);
        for (int r = 0; r < rows; r++) {
            uint8_t *row = pixels + (size_t) (y + r) * info.stride;
            for (uint32_t x = 0; x < info.width; x++) {
                encode(&info, (uint32_t) band[r * info.width + x], row + x * bpp);
            }
        }
    }
    free(band);
    (*env)->DeleteLocalRef(env, arr);
    memcpy(snapshot, pixels, (size_t) info.stride * info.height);

    l->ref = (*env)->NewGlobalRef(env, jbitmap);
    l->pixels = pixels;
    l->snapshot = snapshot;
    l->info = info;
    l->count = 1;
    pthread_mutex_lock(&lockedMutex);
    l->next = lockedList;
    lockedList = l;
    pthread_mutex_unlock(&lockedMutex);
    if (addrPtr) *addrPtr = pixels;
    return ANDROID_BITMAP_RESULT_SUCCESS;
}

/* Writes rows [y, y + rows) of arr back into the bitmap. */
static int setBand(JNIEnv *env, jobject jbitmap, jintArray arr, int width, int y, int rows) {
    jclass cls = (*env)->GetObjectClass(env, jbitmap);
    if (callBool(env, jbitmap, "isMutable")) {
        jmethodID m = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
        if (m != NULL) {
            (*env)->CallVoidMethod(env, jbitmap, m, arr, 0, width, 0, y, width, rows);
        }
    } else {
        jmethodID inst = (*env)->GetMethodID(env, cls, "getNativeInstance", "()J");
        jmethodID set = (*env)->GetStaticMethodID(env, cls, "nativeSetPixels", "(J[IIIIIII)V");
        if (inst != NULL && set != NULL) {
            jlong ptr = (*env)->CallLongMethod(env, jbitmap, inst);
            if (!(*env)->ExceptionCheck(env)) {
                (*env)->CallStaticVoidMethod(env, cls, set, ptr, arr, 0, width, 0, y, width, rows);
            }
        }
    }
    (*env)->DeleteLocalRef(env, cls);
    return !(*env)->ExceptionCheck(env);
}

int AndroidBitmap_unlockPixels(JNIEnv* env, jobject jbitmap) {
    if (env == NULL || jbitmap == NULL) {
        return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
    }
    pthread_mutex_lock(&lockedMutex);
    Locked *l = findLocked(env, jbitmap);
    if (l == NULL) {
        pthread_mutex_unlock(&lockedMutex);
        return ANDROID_BITMAP_RESULT_BAD_PARAMETER;
    }
    if (--l->count > 0) {
        pthread_mutex_unlock(&lockedMutex);
        return ANDROID_BITMAP_RESULT_SUCCESS;
    }
    Locked **p = &lockedList;
    while (*p != l) p = &(*p)->next;
    *p = l->next;
    pthread_mutex_unlock(&lockedMutex);

    /* A Java exception pending from the caller is kept aside while the pixels are written. */
    jthrowable pending = (*env)->ExceptionOccurred(env);
    if (pending) (*env)->ExceptionClear(env);

    int res = ANDROID_BITMAP_RESULT_SUCCESS;
    AndroidBitmapInfo *info = &l->info;
    int bpp = info->format == ANDROID_BITMAP_FORMAT_RGB_565 ? 2 : 4;
    jintArray arr = (*env)->NewIntArray(env, (jsize) (info->width * BAND_ROWS));
    jint *band = malloc(sizeof(jint) * info->width * BAND_ROWS + 4);
    if (arr == NULL || band == NULL) {
        res = ANDROID_BITMAP_RESULT_ALLOCATION_FAILED;
    }
    for (uint32_t y = 0; res == ANDROID_BITMAP_RESULT_SUCCESS && y < info->height; y += BAND_ROWS) {
        int rows = info->height - y < BAND_ROWS ? (int) (info->height - y) : BAND_ROWS;
        size_t offset = (size_t) y * info->stride;
        if (memcmp(l->pixels + offset, l->snapshot + offset, (size_t) rows * info->stride) == 0) {
            continue;
        }
        if (!getBand(env, jbitmap, arr, info->width, y, rows)) {
            res = ANDROID_BITMAP_RESULT_JNI_EXCEPTION;
            break;
        }
        (*env)->GetIntArrayRegion(env, arr, 0, info->width * rows, band);
        int changed = 0;
        for (int r = 0; r < rows; r++) {
            size_t o = (size_t) (y + r) * info->stride;
            const uint8_t *row = l->pixels + o, *before = l->snapshot + o;
            if (memcmp(row, before, info->stride) == 0) {
                continue;
            }
            for (uint32_t x = 0; x < info->width; x++) {
                const uint8_t *p = row + x * bpp, *q = before + x * bpp;
                if (p[0] != q[0] || p[1] != q[1] || (bpp == 4 && (p[2] != q[2] || p[3] != q[3]))) {
                    band[r * info->width + x] = (jint) decode(info, p);
                    changed = 1;
                }
            }
        }
        if (changed) {
            (*env)->SetIntArrayRegion(env, arr, 0, info->width * rows, band);
            if (!setBand(env, jbitmap, arr, info->width, y, rows)) {
                res = ANDROID_BITMAP_RESULT_JNI_EXCEPTION;
            }
        }
    }
    free(band);
    if (arr) (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteGlobalRef(env, l->ref);
    free(l->pixels);
    free(l->snapshot);
    free(l);
    if (pending) {
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        (*env)->Throw(env, pending);
        (*env)->DeleteLocalRef(env, pending);
    }
    return res;
}

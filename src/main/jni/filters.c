/*
 * The filter screen's native operations (FilterActivity's filters and the editor's apply of them).
 *
 * Every operation reads the source bitmap and writes the output bitmap, or the source itself when
 * the output is null (in place); filterGrayscaleToFile writes to a stream instead. Pixels are bytes
 * R,G,B,A premultiplied (common.h); colours handed in as NativeImageProcessing.BGR gives them have
 * red in the low byte. Each adjustment at its neutral setting leaves the pixels as they were.
 */
#include "common.h"

#include <math.h>
#include <stdlib.h>
#include <string.h>

/* ---- small colour helpers (components 0..255, unpremultiplied) ---- */

/* NaN (a curve table from the caller may hold one) gives 0: it is used as a table index. */
static inline int clamp255(float v) {
    return v >= 255.f ? 255 : v > 0.f ? (int) (v + 0.5f) : 0;
}

static inline float clampf(float v, float lo, float hi) {
    return v < lo ? lo : v > hi ? hi : v;
}

static inline float luminance(const float *c) {
    return 0.299f * c[0] + 0.587f * c[1] + 0.114f * c[2];
}

/* Colour given as NativeImageProcessing.BGR(color): red in the low byte; the top byte is ignored. */
static void bgrToRGB(int bgr, float *c) {
    c[0] = (float) (bgr & 0xff);
    c[1] = (float) ((bgr >> 8) & 0xff);
    c[2] = (float) ((bgr >> 16) & 0xff);
}

/* h in degrees, s and v in 0..1 -> c in 0..255. */
static void hsvToRGB(float h, float s, float v, float *c) {
    h = fmodf(h, 360.f);
    if (h < 0) h += 360.f;
    float f = h / 60.f;
    int i = (int) f;
    f -= (float) i;
    float p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
    float r, g, b;
    switch (i) {
        case 0: r = v; g = t; b = p; break;
        case 1: r = q; g = v; b = p; break;
        case 2: r = p; g = v; b = t; break;
        case 3: r = p; g = q; b = v; break;
        case 4: r = t; g = p; b = v; break;
        default: r = v; g = p; b = q; break;
    }
    c[0] = r * 255.f;
    c[1] = g * 255.f;
    c[2] = b * 255.f;
}

/* c in 0..255 -> hue in degrees (0 for greys) and HSL saturation 0..1. */
static void hueSaturationHSL(const float *c, float *h, float *s) {
    float r = c[0] / 255.f, g = c[1] / 255.f, b = c[2] / 255.f;
    float mx = fmaxf(r, fmaxf(g, b)), mn = fminf(r, fminf(g, b)), d = mx - mn, l = (mx + mn) / 2;
    *h = 0;
    *s = 0;
    if (d <= 0) return;
    *s = l > 0.5f ? d / (2 - mx - mn) : d / (mx + mn);
    if (mx == r) *h = 60.f * fmodf((g - b) / d + 6.f, 6.f);
    else if (mx == g) *h = 60.f * ((b - r) / d + 2.f);
    else *h = 60.f * ((r - g) / d + 4.f);
}

static float hslPart(float p, float q, float t) {
    if (t < 0) t += 1;
    if (t > 1) t -= 1;
    if (t < 1.f / 6) return p + (q - p) * 6 * t;
    if (t < 0.5f) return q;
    if (t < 2.f / 3) return p + (q - p) * (2.f / 3 - t) * 6;
    return p;
}

/* h in degrees, s and l in 0..1 -> c in 0..255. */
static void hslToRGB(float h, float s, float l, float *c) {
    if (s <= 0) {
        c[0] = c[1] = c[2] = l * 255.f;
        return;
    }
    float q = l < 0.5f ? l * (1 + s) : l + s - l * s, p = 2 * l - q, hh = h / 360.f;
    c[0] = hslPart(p, q, hh + 1.f / 3) * 255.f;
    c[1] = hslPart(p, q, hh) * 255.f;
    c[2] = hslPart(p, q, hh - 1.f / 3) * 255.f;
}

/* Lightness of the pixel with the hue and saturation of the colour (the "colour" blend). */
static void colorizeAt(const float *pixel, float h, float s, float *out) {
    float r = pixel[0] / 255.f, g = pixel[1] / 255.f, b = pixel[2] / 255.f;
    float l = (fmaxf(r, fmaxf(g, b)) + fminf(r, fminf(g, b))) / 2;
    hslToRGB(h, s, l, out);
}

/* Soft light of base a with blend b (both 0..255); b = 128 leaves a nearly as it is. */
static inline float softLight(float a, float b) {
    a /= 255.f;
    b /= 255.f;
    return ((1 - 2 * b) * a * a + 2 * b * a) * 255.f;
}

/* Squared distance from the image centre: 0 in the centre, 1 in the corners. */
static inline float centreDistance2(int x, int y, int w, int h) {
    float dx = (x + 0.5f - w / 2.f) / (w / 2.f), dy = (y + 0.5f - h / 2.f) / (h / 2.f);
    return (dx * dx + dy * dy) / 2.f;
}

/* ---- per-pixel runner ---- */

typedef struct PixelOp PixelOp;
/* Changes c (3 floats 0..255, unpremultiplied) of the pixel at x, y of a w x h image. */
typedef void (*PixelFn)(const PixelOp *op, float *c, int x, int y, int w, int h);
struct PixelOp {
    PixelFn fn;
    float f[8];
    int i[8];
    float lut[4][256];
};

static int lockInOut(JNIEnv *env, jobject src, jobject dst, LockedBitmap *in, LockedBitmap *out,
        LockedBitmap **o) {
    if (!lockBitmap(env, src, in, 1)) return 0;
    *o = in;
    if (dst != NULL) {
        if (!lockBitmap(env, dst, out, 1)) {
            unlockBitmap(env, in);
            return 0;
        }
        if (out->info.width != in->info.width || out->info.height != in->info.height) {
            throwIllegalArgument(env, "output bitmap %dx%d differs from source %dx%d",
                    out->info.width, out->info.height, in->info.width, in->info.height);
            unlockBitmap(env, out);
            unlockBitmap(env, in);
            return 0;
        }
        *o = out;
    }
    return 1;
}

static void unlockInOut(JNIEnv *env, LockedBitmap *in, LockedBitmap *out, LockedBitmap *o) {
    if (o != in) unlockBitmap(env, out);
    unlockBitmap(env, in);
}

/* Applies op to one RGBA pixel, undoing and redoing the alpha premultiplication. */
static inline void applyPixel(const PixelOp *op, uint8_t *p, int x, int y, int w, int h) {
    int a = p[3];
    if (a == 0) return;
    float c[3];
    for (int k = 0; k < 3; k++) c[k] = a == 255 ? p[k] : p[k] * 255.f / a;
    op->fn(op, c, x, y, w, h);
    for (int k = 0; k < 3; k++) {
        int v = clamp255(c[k]);
        p[k] = (uint8_t) (a == 255 ? v : (v * a + 127) / 255);
    }
}

static void runPixelOp(JNIEnv *env, jobject src, jobject dst, jobject pd, const PixelOp *op) {
    LockedBitmap in, out, *o;
    if (!lockInOut(env, src, dst, &in, &out, &o)) return;
    int w = (int) in.info.width, h = (int) in.info.height;
    uint8_t *row = malloc((size_t) w * 4);
    Progress progress;
    progressInit(env, &progress, pd);
    if (row == NULL) {
        throwJava(env, "java/lang/OutOfMemoryError", "no memory for a row");
    } else {
        for (int y = 0; y < h; y++) {
            readRowRGBA(&in, y, row);
            for (int x = 0; x < w; x++) applyPixel(op, row + x * 4, x, y, w, h);
            writeRowRGBA(o, y, row);
            if (!progressUpdate(&progress, y + 1, h)) break;
        }
        free(row);
    }
    unlockInOut(env, &in, &out, o);
}

/* ---- basic adjustments ---- */

/* f0: percent -100..100; toward white above 0, toward black below. */
static void lightnessFn(const PixelOp *op, float *c, int x, int y, int w, int h) {
    float p = op->f[0] / 100.f;
    for (int k = 0; k < 3; k++) c[k] = p >= 0 ? c[k] + (255.f - c[k]) * p : c[k] * (1 + p);
}

/* Applies the table lut[0] to r, g and b. */
static void lutFn(const PixelOp *op, float *c, int x, int y, int w, int h) {
    for (int k = 0; k < 3; k++) c[k] = op->lut[0][clamp255(c[k])];
}

/* f0: saturation percent, 0 grey, 100 unchanged, 200 double. */
static void saturationFn(const PixelOp *op, float *c, int x, int y, int w, int h) {
    float l = luminance(c), s = op->f[0] / 100.f;
    for (int k = 0; k < 3; k++) c[k] = l + (c[k] - l) * s;
}

static void runIntParam(JNIEnv *env, jobject src, jobject dst, jobject pd, PixelFn fn, float p) {
    PixelOp op;
    op.fn = fn;
    op.f[0] = p;
    runPixelOp(env, src, dst, pd, &op);
}

JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_basic_BrightnessFilter_filterLightness(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint percent, jobject pd) {
    runIntParam(env, src, dst, pd, lightnessFn, (float) percent);
}

/* Exposure in stops: percent 100 = two stops brighter, -100 = two stops darker. */
JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_basic_ExposureFilter_filterExposure(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint percent, jobject pd) {
    PixelOp op;
    op.fn = lutFn;
    float gain = powf(2.f, percent / 50.f);
    for (int v = 0; v < 256; v++) op.lut[0][v] = v * gain;
    runPixelOp(env, src, dst, pd, &op);
}

/* Contrast around the middle grey: percent 100 = 4x steeper, -100 = flat grey. */
JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_basic_ContrastFilter_filterContrast(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint percent, jobject pd) {
    PixelOp op;
    op.fn = lutFn;
    float k = (100.f + percent) / 100.f;
    k *= k;
    for (int v = 0; v < 256; v++) op.lut[0][v] = (v - 127.5f) * k + 127.5f;
    runPixelOp(env, src, dst, pd, &op);
}

JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_basic_SaturationFilter_filterSaturation(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint amount, jobject pd) {
    runIntParam(env, src, dst, pd, saturationFn, (float) amount);
}

/* Input levels: shadow -> 0, highlight -> 255, the midtone level -> 127 (a gamma curve). */
JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_basic_LevelsFilter_filterLevels(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint shadow, jint midtone, jint highlight) {
    PixelOp op;
    op.fn = lutFn;
    float range = (float) (highlight - shadow);
    if (range < 1) range = 1;
    float m = clampf((midtone - shadow) / range, 0.01f, 0.99f);
    float gamma = logf(127.f / 255.f) / logf(m);
    for (int v = 0; v < 256; v++) {
        float t = clampf((v - shadow) / range, 0, 1);
        op.lut[0][v] = 255.f * powf(t, gamma);
    }
    runPixelOp(env, src, dst, NULL, &op);
}

/* A 256 x 100 picture of the red, green and blue histograms (additive, on transparent). */
JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_basic_LevelsFilter_generateColorHistogramBitmap(
        JNIEnv *env, jclass cls, jobject src, jobject dst) {
    LockedBitmap in, out;
    if (!lockBitmap(env, src, &in, 1)) return;
    if (!lockBitmap(env, dst, &out, 0)) {
        unlockBitmap(env, &in);
        return;
    }
    int w = (int) in.info.width, h = (int) in.info.height;
    int ow = (int) out.info.width, oh = (int) out.info.height;
    long counts[3][256];
    memset(counts, 0, sizeof counts);
    uint8_t *row = malloc((size_t) (w > ow ? w : ow) * 4);
    if (row == NULL) {
        throwJava(env, "java/lang/OutOfMemoryError", "no memory for a row");
    } else {
        for (int y = 0; y < h; y++) {
            readRowRGBA(&in, y, row);
            for (int x = 0; x < w; x++) {
                for (int k = 0; k < 3; k++) counts[k][row[x * 4 + k]]++;
            }
        }
        long max = 1;
        for (int k = 0; k < 3; k++) {
            for (int v = 0; v < 256; v++) if (counts[k][v] > max) max = counts[k][v];
        }
        for (int y = 0; y < oh; y++) {
            int level = oh - y; /* bar height reaching this row */
            for (int x = 0; x < ow; x++) {
                int v = x * 256 / ow, a = 0;
                uint8_t *p = row + x * 4;
                for (int k = 0; k < 3; k++) {
                    int bar = (int) (counts[k][v] * oh / max);
                    p[k] = bar >= level ? 255 : 0;
                    if (p[k]) a = 255;
                }
                p[3] = (uint8_t) a;
            }
            writeRowRGBA(&out, y, row);
        }
        free(row);
    }
    unlockBitmap(env, &out);
    unlockBitmap(env, &in);
}

/* Each channel through its own curve, then through the RGB curve. */
static void curvesFn(const PixelOp *op, float *c, int x, int y, int w, int h) {
    for (int k = 0; k < 3; k++) c[k] = op->lut[0][clamp255(op->lut[k + 1][clamp255(c[k])])];
}

JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_basic_CurvesFilter_filterCurves(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jfloatArray rgb, jfloatArray red,
        jfloatArray green, jfloatArray blue, jobject pd) {
    PixelOp op;
    op.fn = curvesFn;
    jfloatArray curves[4] = {rgb, red, green, blue};
    for (int k = 0; k < 4; k++) {
        if (curves[k] == NULL || (*env)->GetArrayLength(env, curves[k]) < 256) {
            throwIllegalArgument(env, "curve %d must hold 256 values", k);
            return;
        }
        (*env)->GetFloatArrayRegion(env, curves[k], 0, 256, op.lut[k]);
    }
    runPixelOp(env, src, dst, pd, &op);
}

/* f0: intensity 0..1 at the corners; f1..f3: the colour the edges fade to. */
static void vignettingFn(const PixelOp *op, float *c, int x, int y, int w, int h) {
    float t = op->f[0] * centreDistance2(x, y, w, h);
    for (int k = 0; k < 3; k++) c[k] += (op->f[1 + k] - c[k]) * t;
}

JNIEXPORT void JNICALL Java_com_brivenor_tools_NativeImageProcessing_filterVignetting(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint intensity, jint color, jobject pd) {
    PixelOp op;
    op.fn = vignettingFn;
    op.f[0] = clampf(intensity / 100.f, 0, 1);
    bgrToRGB(color, op.f + 1);
    runPixelOp(env, src, dst, pd, &op);
}

/* ---- colour filters ---- */

/* Warm tone (red up, blue down) and a dark vignetting of f0 (0..1). */
static void warmFn(const PixelOp *op, float *c, int x, int y, int w, int h) {
    c[0] = c[0] + (255.f - c[0]) * 0.15f;
    c[1] = c[1] + (255.f - c[1]) * 0.05f;
    c[2] = c[2] * 0.82f;
    float t = op->f[0] * centreDistance2(x, y, w, h);
    for (int k = 0; k < 3; k++) c[k] *= 1 - t;
}

JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_color_Warm1Filter_filterWarm1(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint vignetting, jobject pd) {
    runIntParam(env, src, dst, pd, warmFn, clampf(vignetting / 100.f, 0, 1));
}

/* f0, f1: hue and saturation of the colour; f2: amount 0..1. */
static void colorizeFn(const PixelOp *op, float *c, int x, int y, int w, int h) {
    float col[3];
    colorizeAt(c, op->f[0], op->f[1], col);
    for (int k = 0; k < 3; k++) c[k] += (col[k] - c[k]) * op->f[2];
}

JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_color_ColorColorizeFilter_effectColorize(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint color, jint amount, jobject pd) {
    PixelOp op;
    float col[3];
    op.fn = colorizeFn;
    bgrToRGB(color, col);
    hueSaturationHSL(col, &op.f[0], &op.f[1]);
    op.f[2] = clampf(amount / 100.f, 0, 1);
    runPixelOp(env, src, dst, pd, &op);
}

/* Multiplies by the colour f0..f2. */
static void multiplyFn(const PixelOp *op, float *c, int x, int y, int w, int h) {
    for (int k = 0; k < 3; k++) c[k] = c[k] * op->f[k] / 255.f;
}

/* Colour fill: multiply by the colour of the hue and saturation (percent) at full value; the
 * last int is not used. */
JNIEXPORT void JNICALL Java_com_brivenor_tools_NativeImageProcessing_blendingMultiply(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint hue, jint saturation, jint unused,
        jobject pd) {
    PixelOp op;
    op.fn = multiplyFn;
    hsvToRGB((float) hue, clampf(saturation / 100.f, 0, 1), 1.f, op.f);
    runPixelOp(env, src, dst, pd, &op);
}

/* Cross processing: red and green S-curves, blue lifted and flattened, contrast f0 (0..1), a tint
 * of hue f1 and strength f2 (0..1), dark vignetting f3 (0..1). */
static void crossFn(const PixelOp *op, float *c, int x, int y, int w, int h) {
    float tint[3];
    c[0] = op->lut[0][clamp255(c[0])];
    c[1] = op->lut[1][clamp255(c[1])];
    c[2] = op->lut[2][clamp255(c[2])];
    hsvToRGB(op->f[1], 1.f, 1.f, tint);
    float t = op->f[3] * centreDistance2(x, y, w, h);
    for (int k = 0; k < 3; k++) {
        float v = (c[k] - 127.5f) * (1 + op->f[0]) + 127.5f;
        v += (softLight(clampf(v, 0, 255), tint[k]) - v) * op->f[2];
        c[k] = v * (1 - t);
    }
}

static float sCurve(float v, float strength) {
    float t = v / 255.f, s = t * t * (3 - 2 * t);
    return (t + (s - t) * strength) * 255.f;
}

JNIEXPORT void JNICALL Java_com_brivenor_tools_NativeImageProcessing_effectCrossProcessing2(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint vignetting, jint contrast, jint hue,
        jint saturation, jobject pd) {
    PixelOp op;
    op.fn = crossFn;
    for (int v = 0; v < 256; v++) {
        op.lut[0][v] = sCurve(v, 0.8f);
        op.lut[1][v] = sCurve(v, 0.5f);
        op.lut[2][v] = 40.f + v * 0.7f;
    }
    op.f[0] = clampf(contrast / 100.f, 0, 1);
    op.f[1] = (float) hue;
    op.f[2] = clampf(saturation / 100.f, 0, 1);
    op.f[3] = clampf(vignetting / 100.f, 0, 1);
    runPixelOp(env, src, dst, pd, &op);
}

/* Aged photo: partly desaturated, yellowed, faded blacks, lower contrast, vignetting f0 (0..1). */
static void agedFn(const PixelOp *op, float *c, int x, int y, int w, int h) {
    float l = luminance(c);
    float t = op->f[0] * centreDistance2(x, y, w, h);
    static const float tone[3] = {1.08f, 1.0f, 0.72f};
    for (int k = 0; k < 3; k++) {
        float v = l + (c[k] - l) * 0.4f;
        v = 30.f + v * 0.8f;
        c[k] = v * tone[k] * (1 - t);
    }
}

/* The three zeros after the vignetting are not parameters. */
JNIEXPORT void JNICALL Java_com_brivenor_tools_NativeImageProcessing_effectCrossProcessingYellow(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint vignetting, jint unused1,
        jint unused2, jint unused3, jobject pd) {
    runIntParam(env, src, dst, pd, agedFn, clampf(vignetting / 100.f, 0, 1));
}

/* Two-colour gradient: f0..f2 colour 1, f3..f5 colour 2, f6/f7 their amounts (0..1); i0 angle in
 * degrees (colour 1 on the side the angle points away from), i1 midpoint percent, i2 blend. */
static void gradientFn(const PixelOp *op, float *c, int x, int y, int w, int h) {
    float a = op->i[0] * (float) M_PI / 180.f, dx = cosf(a), dy = sinf(a);
    /* projection of the pixel onto the direction, 0..1 over the image */
    float ext = (fabsf(dx) * w + fabsf(dy) * h) / 2.f;
    float p = ((x + 0.5f - w / 2.f) * dx + (y + 0.5f - h / 2.f) * dy) / (ext > 0 ? ext : 1);
    float t = clampf((p + 1) / 2, 0, 1), m = clampf(op->i[1] / 100.f, 0.01f, 0.99f);
    float u = t < m ? 0.5f * t / m : 0.5f + 0.5f * (t - m) / (1 - m);
    float col[3], out[3];
    for (int k = 0; k < 3; k++) col[k] = op->f[k] + (op->f[3 + k] - op->f[k]) * u;
    float amount = op->f[6] + (op->f[7] - op->f[6]) * u;
    if (op->i[2] == 1) {
        for (int k = 0; k < 3; k++) out[k] = softLight(c[k], col[k]);
    } else {
        float hue, sat;
        hueSaturationHSL(col, &hue, &sat);
        colorizeAt(c, hue, sat, out);
    }
    for (int k = 0; k < 3; k++) c[k] += (out[k] - c[k]) * amount;
}

JNIEXPORT void JNICALL Java_com_brivenor_tools_NativeImageProcessing_effectTwoColorGradient(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint color1, jint amount1, jint color2,
        jint amount2, jint angle, jint midpoint, jint blend, jobject pd) {
    PixelOp op;
    op.fn = gradientFn;
    bgrToRGB(color1, op.f);
    bgrToRGB(color2, op.f + 3);
    op.f[6] = clampf(amount1 / 100.f, 0, 1);
    op.f[7] = clampf(amount2 / 100.f, 0, 1);
    op.i[0] = angle;
    op.i[1] = midpoint;
    op.i[2] = blend;
    runPixelOp(env, src, dst, pd, &op);
}

/* Toning by lightness: the highlight colour (hue f0, saturation f1, strength f2) on light pixels,
 * the shadow colour (f3, f4, f5) on dark ones. */
static void duoFn(const PixelOp *op, float *c, int x, int y, int w, int h) {
    float l = luminance(c) / 255.f, hi[3], lo[3];
    colorizeAt(c, op->f[0], op->f[1], hi);
    colorizeAt(c, op->f[3], op->f[4], lo);
    float wh = l * op->f[2], ws = (1 - l) * op->f[5];
    for (int k = 0; k < 3; k++) c[k] = c[k] * (1 - wh - ws) + hi[k] * wh + lo[k] * ws;
}

JNIEXPORT void JNICALL Java_com_brivenor_tools_NativeImageProcessing_effectDuoColorToning(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint hHue, jint hSaturation, jint hValue,
        jint sHue, jint sSaturation, jint sValue, jobject pd) {
    PixelOp op;
    op.fn = duoFn;
    op.f[0] = (float) hHue;
    op.f[1] = clampf(hSaturation / 100.f, 0, 1);
    op.f[2] = clampf(hValue / 100.f, 0, 1);
    op.f[3] = (float) sHue;
    op.f[4] = clampf(sSaturation / 100.f, 0, 1);
    op.f[5] = clampf(sValue / 100.f, 0, 1);
    runPixelOp(env, src, dst, pd, &op);
}

/* Rainbow: the hue follows the pixel's lightness (contrast f2 spreads it), saturation f0, mixed
 * in by amount f1 (all 0..1). */
static void rainbowFn(const PixelOp *op, float *c, int x, int y, int w, int h) {
    float l = luminance(c) / 255.f, col[3];
    float spread = clampf((l - 0.5f) * (1 + 2 * op->f[2]) + 0.5f, 0, 1);
    colorizeAt(c, 300.f * (1 - spread), op->f[0], col);
    for (int k = 0; k < 3; k++) c[k] += (col[k] - c[k]) * op->f[1];
}

JNIEXPORT void JNICALL Java_com_brivenor_tools_NativeImageProcessing_effectRainbowColorToning(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jint saturation, jint amount,
        jint contrast, jobject pd) {
    PixelOp op;
    op.fn = rainbowFn;
    op.f[0] = clampf(saturation / 100.f, 0, 1);
    op.f[1] = clampf(amount / 100.f, 0, 1);
    op.f[2] = clampf(contrast / 100.f, 0, 1);
    runPixelOp(env, src, dst, pd, &op);
}

/* Black and white weighted by hue: params are 7 (hue degrees, offset -255..255) pairs with rising
 * hues; a pixel's grey is its luminance plus the offset at its hue, scaled by its chroma. */
JNIEXPORT void JNICALL Java_com_brivenor_tools_NativeImageProcessing_filterGrayscaleToFile(
        JNIEnv *env, jclass cls, jobject src, jobject output, jintArray params, jobject pd) {
    jint pts[14];
    if (params == NULL || (*env)->GetArrayLength(env, params) < 14) {
        throwIllegalArgument(env, "params must hold 7 (hue, offset) pairs");
        return;
    }
    (*env)->GetIntArrayRegion(env, params, 0, 14, pts);
    LockedBitmap in;
    if (!lockBitmap(env, src, &in, 1)) return;
    int w = (int) in.info.width, h = (int) in.info.height;
    PixelWriter writer;
    uint8_t *row = malloc((size_t) w * 4);
    Progress progress;
    progressInit(env, &progress, pd);
    if (row == NULL) {
        throwJava(env, "java/lang/OutOfMemoryError", "no memory for a row");
    } else if (writerInit(env, &writer, output, w)) {
        for (int y = 0; y < h; y++) {
            readRowRGBA(&in, y, row);
            for (int x = 0; x < w; x++) {
                uint8_t *p = row + x * 4;
                int a = p[3];
                if (a == 0) continue;
                float c[3], hue, sat;
                for (int k = 0; k < 3; k++) c[k] = a == 255 ? p[k] : p[k] * 255.f / a;
                float mx = fmaxf(c[0], fmaxf(c[1], c[2])), mn = fminf(c[0], fminf(c[1], c[2]));
                hueSaturationHSL(c, &hue, &sat);
                float offset = (float) pts[13];
                for (int i = 0; i < 6; i++) {
                    if (hue >= pts[i * 2] && hue <= pts[i * 2 + 2]) {
                        float span = (float) (pts[i * 2 + 2] - pts[i * 2]);
                        float t = span > 0 ? (hue - pts[i * 2]) / span : 0;
                        offset = pts[i * 2 + 1] + (pts[i * 2 + 3] - pts[i * 2 + 1]) * t;
                        break;
                    }
                }
                int v = clamp255(luminance(c) + offset * (mx - mn) / 255.f * 0.5f);
                v = a == 255 ? v : (v * a + 127) / 255;
                p[0] = p[1] = p[2] = (uint8_t) v;
            }
            if (!writerWrite(&writer, row, w)) break;
            if (!progressUpdate(&progress, y + 1, h)) break;
        }
        writerEnd(&writer);
    }
    free(row);
    unlockBitmap(env, &in);
}

/* ---- graduated blurs ---- */

/* Share 0..1 of the full radius at x, y of a w x h image. */
typedef float (*BlurShape)(int x, int y, int w, int h);

static float ramp(float v) {
    return clampf(v, 0, 1);
}
static float shapeTop(int x, int y, int w, int h) { return ramp(1 - (y + 0.5f) / (h / 2.f)); }
static float shapeBottom(int x, int y, int w, int h) { return ramp((y + 0.5f) / (h / 2.f) - 1); }
static float shapeLeft(int x, int y, int w, int h) { return ramp(1 - (x + 0.5f) / (w / 2.f)); }
static float shapeRight(int x, int y, int w, int h) { return ramp((x + 0.5f) / (w / 2.f) - 1); }
/* a sharp band across the middle fifth, blur growing toward the two edges */
static float shapeHorizontal(int x, int y, int w, int h) {
    return ramp((fabsf(y + 0.5f - h / 2.f) / (h / 2.f) - 0.2f) / 0.8f);
}
static float shapeVertical(int x, int y, int w, int h) {
    return ramp((fabsf(x + 0.5f - w / 2.f) / (w / 2.f) - 0.2f) / 0.8f);
}
/* sharp centre, blur growing toward the edges and corners */
static float shapeVignetting(int x, int y, int w, int h) {
    return ramp((sqrtf(centreDistance2(x, y, w, h)) - 0.2f) / 0.8f);
}

/* Box average of each pixel over a window of the pixel's own radius: a horizontal pass then a
 * vertical one (prefix sums, so any radius costs the same). Premultiplied bytes average as they
 * are. */
static void blurGraduated(JNIEnv *env, jobject src, jobject dst, float radius, jobject pd,
        BlurShape shape) {
    LockedBitmap in, out, *o;
    if (!lockInOut(env, src, dst, &in, &out, &o)) return;
    int w = (int) in.info.width, h = (int) in.info.height, n = w > h ? w : h;
    size_t size = (size_t) w * h * 4;
    uint8_t *img = malloc(size), *tmp = malloc(size);
    uint32_t *sums = malloc(((size_t) n + 1) * 4 * sizeof(uint32_t));
    Progress progress;
    progressInit(env, &progress, pd);
    if (img == NULL || tmp == NULL || sums == NULL) {
        throwJava(env, "java/lang/OutOfMemoryError", "no memory for the blur");
        goto done;
    }
    for (int y = 0; y < h; y++) readRowRGBA(&in, y, img + (size_t) y * w * 4);
    if (radius < 0.5f) radius = 0; /* the filters pass 0.1 for amount 0: no blur */
    /* pass 1: rows of img into tmp; pass 2: columns of tmp back into img */
    for (int pass = 0; pass < 2; pass++) {
        const uint8_t *from = pass == 0 ? img : tmp;
        uint8_t *to = pass == 0 ? tmp : img;
        int lines = pass == 0 ? h : w, len = pass == 0 ? w : h;
        size_t step = pass == 0 ? 4 : (size_t) w * 4;
        for (int line = 0; line < lines; line++) {
            size_t base = pass == 0 ? (size_t) line * w * 4 : (size_t) line * 4;
            memset(sums, 0, 4 * sizeof(uint32_t));
            for (int i = 0; i < len; i++) {
                const uint8_t *p = from + base + i * step;
                for (int k = 0; k < 4; k++) sums[(i + 1) * 4 + k] = sums[i * 4 + k] + p[k];
            }
            for (int i = 0; i < len; i++) {
                int x = pass == 0 ? i : line, y = pass == 0 ? line : i;
                /* a fractional radius mixes the averages of the two whole radii around it */
                float rf = radius * shape(x, y, w, h), f = rf - floorf(rf), avg[2][4];
                for (int j = 0; j < 2; j++) {
                    int r = (int) rf + j;
                    int lo = i - r < 0 ? 0 : i - r, hi = i + r >= len ? len - 1 : i + r;
                    float cnt = (float) (hi - lo + 1);
                    for (int k = 0; k < 4; k++) avg[j][k] = (sums[(hi + 1) * 4 + k] - sums[lo * 4 + k]) / cnt;
                }
                uint8_t *q = to + base + i * step;
                for (int k = 0; k < 4; k++) q[k] = (uint8_t) clamp255(avg[0][k] + (avg[1][k] - avg[0][k]) * f);
            }
            if (!progressUpdate(&progress, (long) pass * h + line + 1, (long) h + w)) goto done;
        }
    }
    for (int y = 0; y < h; y++) writeRowRGBA(o, y, img + (size_t) y * w * 4);
done:
    free(img);
    free(tmp);
    free(sums);
    unlockInOut(env, &in, &out, o);
}

JNIEXPORT void JNICALL Java_com_brivenor_tools_NativeImageProcessing_filterBlurVignettingToFile(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jfloat radius, jobject pd) {
    blurGraduated(env, src, dst, radius, pd, shapeVignetting);
}

JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_blur_BlurTopFilter_filterBlurTop(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jfloat radius, jobject pd) {
    blurGraduated(env, src, dst, radius, pd, shapeTop);
}

JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_blur_BlurBottomFilter_filterBlurBottom(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jfloat radius, jobject pd) {
    blurGraduated(env, src, dst, radius, pd, shapeBottom);
}

JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_blur_BlurLeftFilter_filterBlurLeft(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jfloat radius, jobject pd) {
    blurGraduated(env, src, dst, radius, pd, shapeLeft);
}

JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_blur_BlurRightFilter_filterBlurRight(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jfloat radius, jobject pd) {
    blurGraduated(env, src, dst, radius, pd, shapeRight);
}

JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_blur_BlurHorizontalFilter_filterBlurHorizontal(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jfloat radius, jobject pd) {
    blurGraduated(env, src, dst, radius, pd, shapeHorizontal);
}

JNIEXPORT void JNICALL Java_com_brivenor_image_filter2_impl_blur_BlurVerticalFilter_filterBlurVertical(
        JNIEnv *env, jclass cls, jobject src, jobject dst, jfloat radius, jobject pd) {
    blurGraduated(env, src, dst, radius, pd, shapeVertical);
}

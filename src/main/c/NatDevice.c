/*
 * NatDevice: the native side of api.natsuite.natdevice.
 * - PixelBufferAttachment.copyFrame: YUV_420_888 camera images to RGBA, turned and mirrored.
 * - NativePixelBufferHandler / NativeSampleBufferHandler: hand frames and samples to the engine's
 *   C callbacks, with the context it gave, unchanged.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>

typedef void (*FrameCallback) (void* context, void* pixels, int32_t width, int32_t height, int64_t timestamp);
typedef void (*SampleCallback) (void* context, float* samples, int32_t sampleCount, int64_t timestamp);

static uint8_t clamp (int value) {
    return value < 0 ? 0 : value > 255 ? 255 : (uint8_t)value;
}

/*
 * Packs the planes into `yuv` as I420 (Y, then U, then V, each without padding), then writes RGBA
 * (BT.601 video range) into `outRGBA`. `orientation` is the number of clockwise quarter turns;
 * odd turns swap width and height. `mirror` flips the turned image left to right.
 */
JNIEXPORT void JNICALL Java_api_natsuite_natdevice_internal_PixelBufferAttachment_copyFrame (
    JNIEnv* env, jobject self,
    jobject inY, jint strideY, jobject inU, jint strideU, jobject inV, jint strideV, jint strideUV,
    jobject outRGBA, jobject yuvBuffer, jint width, jint height, jint orientation, jboolean mirror
) {
    const uint8_t* srcY = (*env)->GetDirectBufferAddress(env, inY);
    const uint8_t* srcU = (*env)->GetDirectBufferAddress(env, inU);
    const uint8_t* srcV = (*env)->GetDirectBufferAddress(env, inV);
    uint8_t* rgba = (*env)->GetDirectBufferAddress(env, outRGBA);
    uint8_t* yuv = (*env)->GetDirectBufferAddress(env, yuvBuffer);
    const int chromaWidth = width / 2, chromaHeight = height / 2;
    uint8_t* y = yuv;
    uint8_t* u = y + width * height;
    uint8_t* v = u + chromaWidth * chromaHeight;
    for (int row = 0; row < height; ++row)
        memcpy(y + row * width, srcY + row * strideY, width);
    for (int row = 0; row < chromaHeight; ++row)
        for (int col = 0; col < chromaWidth; ++col) {
            u[row * chromaWidth + col] = srcU[row * strideU + col * strideUV];
            v[row * chromaWidth + col] = srcV[row * strideV + col * strideUV];
        }
    const int turns = ((orientation % 4) + 4) % 4;
    const int outWidth = turns % 2 ? height : width;
    const int outHeight = turns % 2 ? width : height;
    for (int oy = 0; oy < outHeight; ++oy)
        for (int ox = 0; ox < outWidth; ++ox) {
            const int tx = mirror ? outWidth - 1 - ox : ox;
            int sx, sy;
            switch (turns) {
                case 1: sx = oy; sy = height - 1 - tx; break;
                case 2: sx = width - 1 - tx; sy = height - 1 - oy; break;
                case 3: sx = width - 1 - oy; sy = tx; break;
                default: sx = tx; sy = oy; break;
            }
            const int c = 298 * (y[sy * width + sx] - 16);
            const int d = u[(sy / 2) * chromaWidth + sx / 2] - 128;
            const int e = v[(sy / 2) * chromaWidth + sx / 2] - 128;
            uint8_t* pixel = rgba + 4 * (oy * outWidth + ox);
            pixel[0] = clamp((c + 409 * e + 128) >> 8);
            pixel[1] = clamp((c - 100 * d - 208 * e + 128) >> 8);
            pixel[2] = clamp((c + 516 * d + 128) >> 8);
            pixel[3] = 255;
        }
}

JNIEXPORT void JNICALL Java_api_natsuite_natdevice_internal_NativePixelBufferHandler_onFrame (
    JNIEnv* env, jobject self, jlong callback, jlong context, jobject nativeBuffer, jint width, jint height, jlong timestamp
) {
    void* pixels = (*env)->GetDirectBufferAddress(env, nativeBuffer);
    ((FrameCallback)(intptr_t)callback)((void*)(intptr_t)context, pixels, width, height, timestamp);
}

JNIEXPORT void JNICALL Java_api_natsuite_natdevice_internal_NativeSampleBufferHandler_onSampleBuffer (
    JNIEnv* env, jobject self, jlong callback, jlong context, jfloatArray data, jlong timestamp
) {
    const jsize sampleCount = (*env)->GetArrayLength(env, data);
    float* samples = (*env)->GetFloatArrayElements(env, data, NULL);
    ((SampleCallback)(intptr_t)callback)((void*)(intptr_t)context, samples, sampleCount, timestamp);
    (*env)->ReleaseFloatArrayElements(env, data, samples, JNI_ABORT);
}

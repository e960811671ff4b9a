/*
 * NatCorder: the native side of api.natsuite.natcorder.
 * HardwareRecorder.copyFrame: an RGBA frame (width * height * 4 bytes) into the encoder's Y, U and
 * V planes, in BT.601 video range. Each 2x2 block shares the chroma of its averaged pixels.
 */
#include <jni.h>
#include <stdint.h>

JNIEXPORT void JNICALL Java_api_natsuite_natcorder_internal_HardwareRecorder_copyFrame (
    JNIEnv* env, jobject self, jobject pixelBuffer,
    jobject yBuffer, jint yRowStride, jobject uBuffer, jint uRowStride, jobject vBuffer, jint vRowStride,
    jint uvPixelStride, jint width, jint height
) {
    const uint8_t* rgba = (*env)->GetDirectBufferAddress(env, pixelBuffer);
    uint8_t* y = (*env)->GetDirectBufferAddress(env, yBuffer);
    uint8_t* u = (*env)->GetDirectBufferAddress(env, uBuffer);
    uint8_t* v = (*env)->GetDirectBufferAddress(env, vBuffer);
    for (int row = 0; row < height; ++row)
        for (int col = 0; col < width; ++col) {
            const uint8_t* p = rgba + 4 * (row * width + col);
            y[row * yRowStride + col] = (uint8_t)(((66 * p[0] + 129 * p[1] + 25 * p[2] + 128) >> 8) + 16);
        }
    for (int row = 0; row < height / 2; ++row)
        for (int col = 0; col < width / 2; ++col) {
            int r = 0, g = 0, b = 0;
            for (int dy = 0; dy < 2; ++dy)
                for (int dx = 0; dx < 2; ++dx) {
                    const uint8_t* p = rgba + 4 * ((2 * row + dy) * width + 2 * col + dx);
                    r += p[0]; g += p[1]; b += p[2];
                }
            r = (r + 2) / 4; g = (g + 2) / 4; b = (b + 2) / 4;
            u[row * uRowStride + col * uvPixelStride] = (uint8_t)(((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
            v[row * vRowStride + col * uvPixelStride] = (uint8_t)(((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        }
}

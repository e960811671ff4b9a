/* Test helper: the engine's native callbacks, which keep what NatDevice hands them. */
#include <jni.h>
#include <stdint.h>
#include <string.h>

static int64_t received[4];
static uint8_t data[4096];
static int32_t dataLength;

static void keep (void* context, int32_t a, int32_t b, int64_t timestamp, const void* bytes, int32_t length) {
    received[0] = (int64_t)(intptr_t)context; received[1] = a; received[2] = b; received[3] = timestamp;
    dataLength = length < (int32_t)sizeof(data) ? length : (int32_t)sizeof(data);
    memcpy(data, bytes, dataLength);
}

static void onFrame (void* context, void* pixels, int32_t width, int32_t height, int64_t timestamp) {
    keep(context, width, height, timestamp, pixels, width * height * 4);
}

static void onSamples (void* context, float* samples, int32_t sampleCount, int64_t timestamp) {
    keep(context, sampleCount, 0, timestamp, samples, sampleCount * (int32_t)sizeof(float));
}

JNIEXPORT jlong JNICALL Java_api_natsuite_natdevice_internal_NativeHandlerTest_frameCallback (JNIEnv* env, jclass cls) {
    return (jlong)(intptr_t)&onFrame;
}

JNIEXPORT jlong JNICALL Java_api_natsuite_natdevice_internal_NativeHandlerTest_sampleCallback (JNIEnv* env, jclass cls) {
    return (jlong)(intptr_t)&onSamples;
}

/* {context, width or sample count, height, timestamp} of the last call */
JNIEXPORT jlongArray JNICALL Java_api_natsuite_natdevice_internal_NativeHandlerTest_received (JNIEnv* env, jclass cls) {
    jlongArray result = (*env)->NewLongArray(env, 4);
    (*env)->SetLongArrayRegion(env, result, 0, 4, (const jlong*)received);
    return result;
}

/* the bytes of the last frame or samples */
JNIEXPORT jbyteArray JNICALL Java_api_natsuite_natdevice_internal_NativeHandlerTest_receivedData (JNIEnv* env, jclass cls) {
    jbyteArray result = (*env)->NewByteArray(env, dataLength);
    (*env)->SetByteArrayRegion(env, result, 0, dataLength, (const jbyte*)data);
    return result;
}

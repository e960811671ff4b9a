/*
 * Stand-in for WebRTC's native engine (libjingle_peerconnection_so), which ships only for Android.
 * It holds just the JNI functions that PeerConnectionFactory.initialize calls, and each does
 * nothing, so that WebRTC's Java layer can start here. See README.md.
 */
#include <jni.h>

JNIEXPORT void JNICALL Java_org_webrtc_PeerConnectionFactory_nativeInitializeAndroidGlobals (JNIEnv* env, jclass cls) { }

JNIEXPORT void JNICALL Java_org_webrtc_PeerConnectionFactory_nativeInitializeFieldTrials (JNIEnv* env, jclass cls, jstring fieldTrials) { }

JNIEXPORT void JNICALL Java_org_webrtc_PeerConnectionFactory_nativeDeleteLoggable (JNIEnv* env, jclass cls) { }

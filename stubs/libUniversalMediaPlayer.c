/*
 * Stand-in for libUniversalMediaPlayer, the native bridge between the media player and Unity's
 * renderer, which is not rebuilt here. No GL context exists: each texture is only a fresh name,
 * and the texture matrix and texture clearing are accepted and dropped.
 */
#include <jni.h>

static jint lastTexture;

JNIEXPORT void JNICALL
Java_qualetec_universalmediaplayer_core_UniversalMediaPlayer_nativeInit(JNIEnv *env, jobject self) {
}

JNIEXPORT jint JNICALL
Java_qualetec_universalmediaplayer_core_UniversalMediaPlayer_genSurfaceTexturePointer(JNIEnv *env, jobject self, jint index) {
    return ++lastTexture;
}

JNIEXPORT void JNICALL
Java_qualetec_universalmediaplayer_core_UniversalMediaPlayer_setSurfaceTextureMatrix(JNIEnv *env, jobject self, jint index, jfloatArray matrix) {
}

JNIEXPORT void JNICALL
Java_qualetec_universalmediaplayer_core_UniversalMediaPlayer_clearMediaPlayerTexture(JNIEnv *env, jobject self, jint texture) {
}

/*
 * STAND-IN for the native protection library (librsv-native.so), which is not available here.
 * It implements the natives that protection/NativeBridge declares so the plug-in can load it and
 * initialise, but it never grants anything: no session key is ever issued (every request is
 * refused with RSV_ERR_LICENSE_NOT_FOUND), no class is decrypted, no stub check passes and no
 * trial is signed. The machine id is left to the Java probes. The licence server's address is
 * the setting RSV_LICENSE_URL (environment), by default the licence server stand-in on loopback.
 */
#include <jni.h>
#include <stdlib.h>

#define RSV_OK 0
#define RSV_ERR_ALREADY_INITIALIZED 1
#define RSV_ERR_LICENSE_NOT_FOUND 200
#define DEFAULT_LICENSE_URL "http://127.0.0.1:8790/license"

#define NB(name) Java_com_mivatix_edt_rsv_protection_NativeBridge_##name

static int initialized = 0;
static int last_error = RSV_OK;
static const char *last_message = NULL;

JNIEXPORT jint JNICALL NB(nativeInit)(JNIEnv *env, jclass cls) {
	if (initialized) return RSV_ERR_ALREADY_INITIALIZED;
	initialized = 1;
	last_error = RSV_OK;
	last_message = NULL;
	return RSV_OK;
}

JNIEXPORT void JNICALL NB(nativeShutdown)(JNIEnv *env, jclass cls) {
	initialized = 0;
}

JNIEXPORT jboolean JNICALL NB(nativeIsInitialized)(JNIEnv *env, jclass cls) {
	return initialized ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL NB(nativeLastError)(JNIEnv *env, jclass cls) {
	return last_error;
}

JNIEXPORT jstring JNICALL NB(nativeLastErrorMessage)(JNIEnv *env, jclass cls) {
	return last_message ? (*env)->NewStringUTF(env, last_message) : NULL;
}

JNIEXPORT jstring JNICALL NB(nativeVersion)(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jstring JNICALL NB(nativeGetMachineId)(JNIEnv *env, jclass cls) {
	return NULL;
}

JNIEXPORT jint JNICALL NB(nativeRequestSessionKey)(JNIEnv *env, jclass cls,
		jstring a, jstring b, jstring c) {
	last_error = RSV_ERR_LICENSE_NOT_FOUND;
	last_message = "license_not_found";
	return RSV_ERR_LICENSE_NOT_FOUND;
}

JNIEXPORT jboolean JNICALL NB(nativeHasSession)(JNIEnv *env, jclass cls) {
	return JNI_FALSE;
}

JNIEXPORT jstring JNICALL NB(nativeGetTier)(JNIEnv *env, jclass cls) {
	return NULL;
}

JNIEXPORT jbyteArray JNICALL NB(nativeDecryptClass)(JNIEnv *env, jclass cls, jbyteArray encrypted) {
	return NULL;
}

JNIEXPORT jstring JNICALL NB(nativeGetWebhookUrl)(JNIEnv *env, jclass cls) {
	const char *url = getenv("RSV_LICENSE_URL");
	return (*env)->NewStringUTF(env, url && *url ? url : DEFAULT_LICENSE_URL);
}

JNIEXPORT jstring JNICALL NB(nativeGetProxyWebhookUrl)(JNIEnv *env, jclass cls) {
	return NULL;
}

JNIEXPORT jstring JNICALL NB(nativeGetProxy2WebhookUrl)(JNIEnv *env, jclass cls) {
	return NULL;
}

JNIEXPORT jstring JNICALL NB(nativeGetExpiresAt)(JNIEnv *env, jclass cls) {
	return NULL;
}

JNIEXPORT jboolean JNICALL NB(nativeVerifyStubs)(JNIEnv *env, jclass cls, jbyteArray a, jbyteArray b) {
	return JNI_FALSE;
}

JNIEXPORT jstring JNICALL NB(nativeSignTrial)(JNIEnv *env, jclass cls, jstring a, jstring b, jlong c) {
	return NULL;
}

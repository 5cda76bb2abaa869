/* Stand-in for the native library libucpaysdk.so: Initialize checks that the assets hold
 * images/pay.png; decode is not written and throws UnsupportedOperationException. */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL Java_cn_uc_paysdk_common_utils_NativeApi_decode(JNIEnv *env, jclass clz, jbyteArray data) {
    jclass ex = (*env)->FindClass(env, "java/lang/UnsupportedOperationException");
    (*env)->ThrowNew(env, ex, "native decode is not available");
    return NULL;
}

JNIEXPORT jint JNICALL Java_cn_uc_paysdk_common_utils_NativeApi_Initialize(JNIEnv *env, jclass clz,
        jobject ctx, jobject bundle, jobject assets, jstring filesDir) {
    jclass amClz = (*env)->GetObjectClass(env, assets);
    jmethodID open = (*env)->GetMethodID(env, amClz, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    jobject in = (*env)->CallObjectMethod(env, assets, open, (*env)->NewStringUTF(env, "images/pay.png"));
    if ((*env)->ExceptionCheck(env) || in == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jmethodID close = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, in), "close", "()V");
    (*env)->CallVoidMethod(env, in, close);
    (*env)->ExceptionClear(env);
    return 0;
}

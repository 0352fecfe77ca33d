/* Stand-in for the game's native library (libgame.so), which is not here: the two native methods of
 * MyAppActivity. loginCallBack hands the account to the game, which here writes it to android.util.Log;
 * exitApp ends the game by finishing MyAppActivity.activityInstance. */
#include <jni.h>
#include <stdio.h>

JNIEXPORT void JNICALL Java_com_velleto_gs_m4399_MyAppActivity_loginCallBack(JNIEnv *env, jclass cls, jstring name, jstring psk) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL), *p = (*env)->GetStringUTFChars(env, psk, NULL);
    char text[512];
    snprintf(text, sizeof text, "loginCallBack name=%s psk=%s", n, p);
    (*env)->ReleaseStringUTFChars(env, name, n);
    (*env)->ReleaseStringUTFChars(env, psk, p);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID d = (*env)->GetStaticMethodID(env, log, "d", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, d, (*env)->NewStringUTF(env, "game"), (*env)->NewStringUTF(env, text));
}

JNIEXPORT void JNICALL Java_com_velleto_gs_m4399_MyAppActivity_exitApp(JNIEnv *env, jclass cls) {
    jfieldID f = (*env)->GetStaticFieldID(env, cls, "activityInstance", "Lcom/velleto/gs/m4399/MyAppActivity;");
    jobject activity = (*env)->GetStaticObjectField(env, cls, f);
    (*env)->CallVoidMethod(env, activity, (*env)->GetMethodID(env, cls, "finish", "()V"));
}

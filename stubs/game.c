/*
 * Stand-in for the game's native library (libgame.so). The real engine and the game's C++ are not
 * rebuilt; this implements only VeeCommon's native configWithUrlData and hands the launch link's
 * data on to android.util.Log under the tag "game". The Maven build compiles it with gcc.
 */
#include <jni.h>

JNIEXPORT void JNICALL
Java_com_belretor_VeeCommon_VeeCommon_configWithUrlData(JNIEnv *env, jclass clazz, jstring urlData)
{
	jclass log = (*env)->FindClass(env, "android/util/Log");
	jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
	(*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "game"), urlData);
}

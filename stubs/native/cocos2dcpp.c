/*
 * Stand-in for the game's native library libcocos2dcpp (the Cocos2d-x game itself is not rebuilt
 * here). Every native method that the Java side declares is implemented here and reports its
 * call to android.util.Log under the tag "cocos2dcpp", as "Class.method" and its arguments,
 * tab-separated; byte arrays are reported by their length. Cocos2dxPhotoReader.callback returns
 * true, and isReadCallback is true only for an id that callback has delivered for that reader tag.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static void report(JNIEnv *env, const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *msg = malloc(n + 1);
    va_start(ap, fmt);
    vsnprintf(msg, n + 1, fmt, ap);
    va_end(ap);

    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "cocos2dcpp");
    jstring text = (*env)->NewStringUTF(env, msg);
    (*env)->CallStaticIntMethod(env, log, info, tag, text);
    (*env)->DeleteLocalRef(env, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
    free(msg);
}

/* A Java string as a malloc'd C string ("(null)" for null); the caller frees it. */
static char *chars(JNIEnv *env, jstring s)
{
    if (s == NULL) {
        return strdup("(null)");
    }
    const char *utf = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(utf);
    (*env)->ReleaseStringUTFChars(env, s, utf);
    return copy;
}

static jint length(JNIEnv *env, jbyteArray bytes)
{
    return bytes == NULL ? -1 : (*env)->GetArrayLength(env, bytes);
}

/* "tag\tid" of every image that Cocos2dxPhotoReader.callback has delivered */
static pthread_mutex_t read_lock = PTHREAD_MUTEX_INITIALIZER;
static char **read_ids = NULL;
static size_t read_count = 0;

/* The "tag\tid" key of an image for a reader; the caller frees it. */
static char *read_key(jint tag, const char *id)
{
    char *key = malloc(strlen(id) + 16);
    sprintf(key, "%d\t%s", tag, id);
    return key;
}

static int was_read(const char *key)
{
    for (size_t i = 0; i < read_count; i++) {
        if (strcmp(read_ids[i], key) == 0) {
            return 1;
        }
    }
    return 0;
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxDatePickerHelper_didChange(JNIEnv *env, jclass cls, jint tag, jint year, jint month, jint day)
{
    report(env, "Cocos2dxDatePickerHelper.didChange\t%d\t%d\t%d\t%d", tag, year, month, day);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxTimePickerHelper_didChange(JNIEnv *env, jclass cls, jint tag, jint hour, jint minute)
{
    report(env, "Cocos2dxTimePickerHelper.didChange\t%d\t%d\t%d", tag, hour, minute);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxTextViewHelper_didBeginEditing(JNIEnv *env, jclass cls, jint tag, jint len)
{
    report(env, "Cocos2dxTextViewHelper.didBeginEditing\t%d\t%d", tag, len);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxTextViewHelper_didEndEditing(JNIEnv *env, jclass cls, jint tag, jint len)
{
    report(env, "Cocos2dxTextViewHelper.didEndEditing\t%d\t%d", tag, len);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxTextViewHelper_didChange(JNIEnv *env, jclass cls, jint tag, jint len)
{
    report(env, "Cocos2dxTextViewHelper.didChange\t%d\t%d", tag, len);
}

JNIEXPORT jboolean JNICALL Java_org_cocos2dx_lib_Cocos2dxPhotoReader_callback(JNIEnv *env, jclass cls, jint tag, jbyteArray buff, jint size,
        jstring title, jfloat width, jfloat height, jstring id, jstring date)
{
    char *t = chars(env, title), *i = chars(env, id), *d = chars(env, date);
    report(env, "Cocos2dxPhotoReader.callback\t%d\t%d\t%d\t%s\t%g\t%g\t%s\t%s", tag, length(env, buff), size, t, width, height, i, d);

    char *key = read_key(tag, i);
    pthread_mutex_lock(&read_lock);
    if (!was_read(key)) {
        read_ids = realloc(read_ids, (read_count + 1) * sizeof(char *));
        read_ids[read_count++] = key;
        key = NULL;
    }
    pthread_mutex_unlock(&read_lock);
    free(key);
    free(t);
    free(i);
    free(d);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_org_cocos2dx_lib_Cocos2dxPhotoReader_isReadCallback(JNIEnv *env, jclass cls, jint tag, jstring id)
{
    char *i = chars(env, id);
    char *key = read_key(tag, i);
    pthread_mutex_lock(&read_lock);
    int read = was_read(key);
    pthread_mutex_unlock(&read_lock);
    report(env, "Cocos2dxPhotoReader.isReadCallback\t%d\t%s\t%s", tag, i, read ? "true" : "false");
    free(key);
    free(i);
    return read ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxPhotoReader_authErrorCallback(JNIEnv *env, jclass cls, jint tag)
{
    report(env, "Cocos2dxPhotoReader.authErrorCallback\t%d", tag);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxPhotoReader_errorCallback(JNIEnv *env, jclass cls, jint tag)
{
    report(env, "Cocos2dxPhotoReader.errorCallback\t%d", tag);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxPhotoReader_trimErrorCallback(JNIEnv *env, jclass cls, jint tag)
{
    report(env, "Cocos2dxPhotoReader.trimErrorCallback\t%d", tag);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxPhotoReader_trimCallback(JNIEnv *env, jclass cls, jint tag, jbyteArray data, jint size,
        jfloat width, jfloat height)
{
    report(env, "Cocos2dxPhotoReader.trimCallback\t%d\t%d\t%d\t%g\t%g", tag, length(env, data), size, width, height);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxPhotoWriter_callback(JNIEnv *env, jclass cls, jint tag, jstring fullPath, jstring url,
        jfloat width, jfloat height)
{
    char *p = chars(env, fullPath), *u = chars(env, url);
    report(env, "Cocos2dxPhotoWriter.callback\t%d\t%s\t%s\t%g\t%g", tag, p, u, width, height);
    free(p);
    free(u);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxPhotoWriter_errorCallback(JNIEnv *env, jclass cls, jint tag)
{
    report(env, "Cocos2dxPhotoWriter.errorCallback\t%d", tag);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lib_Cocos2dxPhotoWriter_authErrorCallback(JNIEnv *env, jclass cls, jint tag)
{
    report(env, "Cocos2dxPhotoWriter.authErrorCallback\t%d", tag);
}

JNIEXPORT void JNICALL Java_com_zennovio_totsukitoka_GcmIntentService_callReceiveNotification(JNIEnv *env, jclass cls, jstring locKey,
        jint notificationFlag, jstring exData)
{
    char *k = chars(env, locKey), *x = chars(env, exData);
    report(env, "GcmIntentService.callReceiveNotification\t%s\t%d\t%s", k, notificationFlag, x);
    free(k);
    free(x);
}

JNIEXPORT void JNICALL Java_com_zennovio_totsukitoka_AlarmInitService_requestInitLocalNotification(JNIEnv *env, jclass cls)
{
    report(env, "AlarmInitService.requestInitLocalNotification");
}

/*
 * Stand-in for the game engine's native library libClient.so.
 *
 * It implements the JNI entry points the Java side calls: MainActivity's three natives (it keeps
 * global references to the activity and asset manager it is handed and releases them) and the
 * natives com.core.GameLayout uses to hand the engine its messages, typed text, frame-rate cap and
 * lifecycle. It renders nothing: it prints what it receives and keeps the last MAX_RECEIVED
 * "key=value" strings, which stubs.engine.Engine reads back for the tests.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_RECEIVED 256

static jobject g_main_activity;
static jobject g_asset_manager;

/* ring of the last MAX_RECEIVED messages, oldest at g_first */
static char *g_received[MAX_RECEIVED];
static int g_first;
static int g_count;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;

/* prints one line of what the engine is told */
static void say(const char *text) {
    printf("[engine] %s\n", text);
    fflush(stdout);
}

static void keep(const char *key, const char *value) {
    size_t size = strlen(key) + strlen(value) + 2;
    char *entry = malloc(size);
    if (entry == NULL) {
        return;
    }
    snprintf(entry, size, "%s=%s", key, value);
    say(entry);

    pthread_mutex_lock(&g_lock);
    if (g_count == MAX_RECEIVED) {
        free(g_received[g_first]);
        g_received[g_first] = entry;
        g_first = (g_first + 1) % MAX_RECEIVED;
    } else {
        g_received[(g_first + g_count) % MAX_RECEIVED] = entry;
        g_count++;
    }
    pthread_mutex_unlock(&g_lock);
}

/* keeps key=<the Java string>; a null string counts as "" */
static void keep_string(JNIEnv *env, const char *key, jstring value) {
    const char *chars = value == NULL ? NULL : (*env)->GetStringUTFChars(env, value, NULL);
    keep(key, chars == NULL ? "" : chars);
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static void set_global(JNIEnv *env, jobject *slot, jobject value) {
    if (*slot != NULL) {
        (*env)->DeleteGlobalRef(env, *slot);
        *slot = NULL;
    }
    if (value != NULL) {
        *slot = (*env)->NewGlobalRef(env, value);
    }
}

/* com.game.MainActivity */

JNIEXPORT void JNICALL
Java_com_game_MainActivity_nativeSetMainActivity(JNIEnv *env, jobject thiz, jobject activity) {
    (void) thiz;
    set_global(env, &g_main_activity, activity);
    say("main activity set");
}

JNIEXPORT void JNICALL
Java_com_game_MainActivity_nativeReleaseMainActivity(JNIEnv *env, jobject thiz) {
    (void) thiz;
    set_global(env, &g_main_activity, NULL);
    set_global(env, &g_asset_manager, NULL);
    say("main activity released");
}

JNIEXPORT void JNICALL
Java_com_game_MainActivity_nativeSetAssetsManager(JNIEnv *env, jobject thiz, jobject manager) {
    (void) thiz;
    set_global(env, &g_asset_manager, manager);
    say("asset manager set");
}

/* com.core.GameLayout */

JNIEXPORT void JNICALL
Java_com_core_GameLayout_nativeInit(JNIEnv *env, jclass clazz, jstring language) {
    (void) clazz;
    keep_string(env, "init", language);
}

JNIEXPORT void JNICALL
Java_com_core_GameLayout_nativeGameMessage(JNIEnv *env, jclass clazz, jstring key, jstring value) {
    const char *chars = key == NULL ? NULL : (*env)->GetStringUTFChars(env, key, NULL);
    (void) clazz;
    keep_string(env, chars == NULL ? "" : chars, value);
    if (chars != NULL) {
        (*env)->ReleaseStringUTFChars(env, key, chars);
    }
}

JNIEXPORT void JNICALL
Java_com_core_GameLayout_nativeInsertText(JNIEnv *env, jclass clazz, jstring text) {
    (void) clazz;
    keep_string(env, "text", text);
}

JNIEXPORT void JNICALL
Java_com_core_GameLayout_nativeSetFPS(JNIEnv *env, jclass clazz, jint fps) {
    char value[16];
    (void) env;
    (void) clazz;
    snprintf(value, sizeof value, "%d", (int) fps);
    keep("MaxFPS", value);
}

JNIEXPORT void JNICALL
Java_com_core_GameLayout_nativeLifecycle(JNIEnv *env, jclass clazz, jstring state) {
    (void) clazz;
    keep_string(env, "lifecycle", state);
}

/* stubs.engine.Engine: what the tests read back */

JNIEXPORT jobjectArray JNICALL
Java_stubs_engine_Engine_received(JNIEnv *env, jclass clazz) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jobjectArray result;
    int i;
    (void) clazz;
    if (string_class == NULL) {
        return NULL;
    }
    pthread_mutex_lock(&g_lock);
    result = (*env)->NewObjectArray(env, g_count, string_class, NULL);
    for (i = 0; result != NULL && i < g_count; i++) {
        jstring s = (*env)->NewStringUTF(env, g_received[(g_first + i) % MAX_RECEIVED]);
        if (s == NULL) {
            break;
        }
        (*env)->SetObjectArrayElement(env, result, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_unlock(&g_lock);
    return result;
}

JNIEXPORT void JNICALL
Java_stubs_engine_Engine_clear(JNIEnv *env, jclass clazz) {
    int i;
    (void) env;
    (void) clazz;
    pthread_mutex_lock(&g_lock);
    for (i = 0; i < g_count; i++) {
        free(g_received[(g_first + i) % MAX_RECEIVED]);
        g_received[(g_first + i) % MAX_RECEIVED] = NULL;
    }
    g_first = 0;
    g_count = 0;
    pthread_mutex_unlock(&g_lock);
}

/*
 * Stand-in for libmbm-keif, the device's kernel interface library that MbmKEInterface loads.
 * The kernel module behind it is not rebuilt here: this small JNI library gives the natives
 * that MbmKEInterface declares their plain work on a Linux host. Interface counters come from
 * /proc/net/dev; there is no kernel side to send messages to or to report capabilities.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define KE(name) Java_com_velnovel_android_mdmpaid_engine_MbmKEInterface_##name

JNIEXPORT jint JNICALL KE(initialize)(JNIEnv *env, jobject self) { return 0; }

JNIEXPORT void JNICALL KE(deinit)(JNIEnv *env, jobject self) { }

JNIEXPORT jint JNICALL KE(getCapabilities)(JNIEnv *env, jobject self, jint type) { return 0; }

JNIEXPORT jint JNICALL KE(sendMbmMessage)(JNIEnv *env, jobject self, jobject msg) { return -1; }

/* Counters of the interfaces in /proc/net/dev whose name equals one of names (NULL-terminated),
 * or match when names is NULL, as MbmTetherInfo objects of the class given in slash form. */
static jobjectArray read_stats(JNIEnv *env, jstring className, const char *match, const char **names)
{
    const char *cls = (*env)->GetStringUTFChars(env, className, NULL);
    jclass infoClass = (*env)->FindClass(env, cls);
    (*env)->ReleaseStringUTFChars(env, className, cls);
    if (infoClass == NULL)
        return NULL;
    jmethodID ctor = (*env)->GetMethodID(env, infoClass, "<init>", "(Ljava/lang/String;JJ)V");
    char ifn[64][32];
    unsigned long long rx[64], tx[64];
    int count = 0;
    FILE *f = fopen("/proc/net/dev", "r");
    if (f != NULL) {
        char line[512];
        while (count < 64 && fgets(line, sizeof line, f) != NULL) {
            char *colon = strchr(line, ':');
            if (colon == NULL)
                continue;
            *colon = '\0';
            char *name = line;
            while (*name == ' ')
                name++;
            unsigned long long v[9];
            if (sscanf(colon + 1, "%llu %llu %llu %llu %llu %llu %llu %llu %llu",
                       &v[0], &v[1], &v[2], &v[3], &v[4], &v[5], &v[6], &v[7], &v[8]) != 9)
                continue;
            int wanted = 0;
            if (names == NULL)
                wanted = match == NULL || strcmp(name, match) == 0;
            else
                for (const char **n = names; *n != NULL; n++)
                    wanted |= strcmp(name, *n) == 0;
            if (!wanted)
                continue;
            snprintf(ifn[count], sizeof ifn[count], "%s", name);
            rx[count] = v[0];
            tx[count] = v[8];
            count++;
        }
        fclose(f);
    }
    jobjectArray result = (*env)->NewObjectArray(env, count, infoClass, NULL);
    for (int i = 0; i < count; i++) {
        jstring n = (*env)->NewStringUTF(env, ifn[i]);
        jobject info = (*env)->NewObject(env, infoClass, ctor, n, (jlong) rx[i], (jlong) tx[i]);
        (*env)->SetObjectArrayElement(env, result, i, info);
    }
    return result;
}

JNIEXPORT jobjectArray JNICALL KE(getTetherInfo)(JNIEnv *env, jobject self, jstring className)
{
    static const char *tether[] = { "usb0", "wl0.1", NULL };
    return read_stats(env, className, NULL, tether);
}

JNIEXPORT jobjectArray JNICALL KE(getIfStats)(JNIEnv *env, jobject self, jstring className, jstring match)
{
    const char *m = match == NULL ? NULL : (*env)->GetStringUTFChars(env, match, NULL);
    jobjectArray result = read_stats(env, className, m, NULL);
    if (m != NULL)
        (*env)->ReleaseStringUTFChars(env, match, m);
    return result;
}

/*
 * Stand-in for the embedded PHP runtime behind PHPBridge's native methods (libphp), which can't be had
 * here. Boot succeeds only when the bootstrap file exists; each Artisan command line is appended to
 * artisan.log beside that file and echoed as the output; shutdown ends the boot.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <libgen.h>

static char log_path[4096];
static int booted;

JNIEXPORT jint JNICALL Java_com_meltetro_mobile_bridge_PHPBridge_nativeEphemeralBoot(JNIEnv *env, jobject self, jstring path) {
    const char *bootstrap = (*env)->GetStringUTFChars(env, path, NULL);
    char dir[4096];
    snprintf(dir, sizeof dir, "%s", bootstrap);
    booted = access(bootstrap, F_OK) == 0;
    (*env)->ReleaseStringUTFChars(env, path, bootstrap);
    if (!booted) return 1;
    snprintf(log_path, sizeof log_path, "%s/artisan.log", dirname(dir));
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_meltetro_mobile_bridge_PHPBridge_nativeEphemeralArtisan(JNIEnv *env, jobject self, jstring command) {
    if (!booted) return (*env)->NewStringUTF(env, "error: runtime not booted");
    const char *line = (*env)->GetStringUTFChars(env, command, NULL);
    char output[8192];
    FILE *log = fopen(log_path, "a");
    if (log) {
        fprintf(log, "%s\n", line);
        fclose(log);
    }
    snprintf(output, sizeof output, "ran: %s", line);
    (*env)->ReleaseStringUTFChars(env, command, line);
    return (*env)->NewStringUTF(env, output);
}

JNIEXPORT void JNICALL Java_com_meltetro_mobile_bridge_PHPBridge_nativeEphemeralShutdown(JNIEnv *env, jobject self) {
    booted = 0;
}

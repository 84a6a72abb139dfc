/*
 * Stand-in of the proxy kernel (libatlas_core.so): the real kernel is a whole engine that can't
 * be had here. It answers io.atlas.app.core.Core's three native methods, and computes every
 * answer from what it is given:
 * - invokeAction reads "id", "method" and "data" of the request and calls the callback once, on
 *   the calling thread, with {"id":...,"method":...,"code":0 or -1,"data":"..."}.
 *   initClash: 0 when data's "home-dir" is a directory. getConfig: 0 with the text of the file
 *   that data names, which it keeps. setupConfig: 0 once a config was read. startListener: 0 once
 *   setup was done. Any other method: 0, data as it arrived.
 * - getTraffic: {"up":U,"down":D}, the bytes of all requests received and of all answers sent.
 * - forceGC forgets the config and the listener.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static char *config_text;
static int setup_done;
static int listener_started;
static long long traffic_up;
static long long traffic_down;

/* A growing byte buffer. */
typedef struct {
    char *bytes;
    size_t length;
    size_t capacity;
} buffer;

static void append(buffer *out, const char *bytes, size_t length) {
    if (out->length + length + 1 > out->capacity) {
        out->capacity = (out->length + length + 1) * 2;
        out->bytes = realloc(out->bytes, out->capacity);
    }
    memcpy(out->bytes + out->length, bytes, length);
    out->length += length;
    out->bytes[out->length] = '\0';
}

static void append_text(buffer *out, const char *text) {
    append(out, text, strlen(text));
}

/* Appends text as the inside of a JSON string. */
static void append_escaped(buffer *out, const char *text) {
    for (const unsigned char *c = (const unsigned char *) text; *c; c++) {
        char escape[8];
        switch (*c) {
            case '"': append_text(out, "\\\""); break;
            case '\\': append_text(out, "\\\\"); break;
            case '\n': append_text(out, "\\n"); break;
            case '\r': append_text(out, "\\r"); break;
            case '\t': append_text(out, "\\t"); break;
            default:
                if (*c < 0x20) {
                    snprintf(escape, sizeof escape, "\\u%04x", *c);
                    append_text(out, escape);
                } else {
                    append(out, (const char *) c, 1);
                }
        }
    }
}

/* The string value of "key" in a JSON object, with \" \\ \n \r \t \/ undone; NULL when absent. */
static char *string_field(const char *json, const char *key) {
    buffer pattern = {0};
    append_text(&pattern, "\"");
    append_text(&pattern, key);
    append_text(&pattern, "\"");
    const char *at = strstr(json, pattern.bytes);
    free(pattern.bytes);
    if (at == NULL) {
        return NULL;
    }
    at += strlen(key) + 2;
    while (*at == ' ' || *at == ':') {
        at++;
    }
    if (*at != '"') {
        return NULL;
    }
    buffer value = {0};
    append(&value, "", 0);
    for (at++; *at && *at != '"'; at++) {
        if (*at == '\\' && at[1]) {
            at++;
            char plain = *at == 'n' ? '\n' : *at == 'r' ? '\r' : *at == 't' ? '\t' : *at;
            append(&value, &plain, 1);
        } else {
            append(&value, at, 1);
        }
    }
    return value.bytes;
}

static char *read_file(const char *path) {
    FILE *file = fopen(path, "rb");
    if (file == NULL) {
        return NULL;
    }
    buffer text = {0};
    char chunk[4096];
    size_t count;
    append(&text, "", 0);
    while ((count = fread(chunk, 1, sizeof chunk, file)) > 0) {
        append(&text, chunk, count);
    }
    fclose(file);
    return text.bytes;
}

/* Runs one kernel method; returns its code and sets *data to its answer (to be freed). */
static int run_method(const char *method, const char *request_data, char **data) {
    struct stat info;
    if (strcmp(method, "initClash") == 0) {
        char *home_dir = string_field(request_data, "home-dir");
        int ok = home_dir != NULL && stat(home_dir, &info) == 0 && S_ISDIR(info.st_mode);
        free(home_dir);
        *data = strdup(ok ? "" : "home-dir is not a directory");
        return ok ? 0 : -1;
    }
    if (strcmp(method, "getConfig") == 0) {
        char *text = read_file(request_data);
        if (text == NULL) {
            *data = strdup("config file can't be read");
            return -1;
        }
        free(config_text);
        config_text = text;
        *data = strdup(text);
        return 0;
    }
    if (strcmp(method, "setupConfig") == 0) {
        setup_done = config_text != NULL;
        *data = strdup(setup_done ? "" : "no config read");
        return setup_done ? 0 : -1;
    }
    if (strcmp(method, "startListener") == 0) {
        listener_started = setup_done;
        *data = strdup(listener_started ? "" : "config not set up");
        return listener_started ? 0 : -1;
    }
    *data = strdup(request_data);
    return 0;
}

/* A Java string's UTF-8 bytes, NUL-terminated (to be freed). */
static char *utf8_of(JNIEnv *env, jstring text) {
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID get_bytes = (*env)->GetMethodID(env, string_class, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (*env)->CallObjectMethod(env, text, get_bytes, (*env)->NewStringUTF(env, "UTF-8"));
    jsize length = (*env)->GetArrayLength(env, bytes);
    char *result = malloc(length + 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) result);
    result[length] = '\0';
    return result;
}

/* A Java string made from UTF-8 bytes. */
static jstring string_of(JNIEnv *env, const char *utf8) {
    jsize length = (jsize) strlen(utf8);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, (const jbyte *) utf8);
    jclass string_class = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, string_class, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, string_class, init, bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

JNIEXPORT void JNICALL
Java_io_atlas_app_core_Core_invokeAction(JNIEnv *env, jobject self, jstring action, jobject callback) {
    char *request = utf8_of(env, action);
    traffic_up += (long long) strlen(request);
    char *id = string_field(request, "id");
    char *method = string_field(request, "method");
    char *request_data = string_field(request, "data");
    char *data;
    int code = run_method(method ? method : "", request_data ? request_data : "", &data);

    char code_text[16];
    snprintf(code_text, sizeof code_text, "%d", code);
    buffer answer = {0};
    append_text(&answer, "{\"id\":\"");
    append_escaped(&answer, id ? id : "");
    append_text(&answer, "\",\"method\":\"");
    append_escaped(&answer, method ? method : "");
    append_text(&answer, "\",\"code\":");
    append_text(&answer, code_text);
    append_text(&answer, ",\"data\":\"");
    append_escaped(&answer, data);
    append_text(&answer, "\"}");
    traffic_down += (long long) answer.length;
    free(request);
    free(id);
    free(method);
    free(request_data);
    free(data);

    jstring response = string_of(env, answer.bytes);
    free(answer.bytes);
    jclass function_class = (*env)->FindClass(env, "java/util/function/Function");
    jmethodID apply = (*env)->GetMethodID(env, function_class, "apply", "(Ljava/lang/Object;)Ljava/lang/Object;");
    (*env)->CallObjectMethod(env, callback, apply, response);
}

JNIEXPORT void JNICALL
Java_io_atlas_app_core_Core_forceGC(JNIEnv *env, jobject self) {
    free(config_text);
    config_text = NULL;
    setup_done = 0;
    listener_started = 0;
}

JNIEXPORT jstring JNICALL
Java_io_atlas_app_core_Core_getTraffic(JNIEnv *env, jobject self, jboolean only_statistics_proxy) {
    char traffic[64];
    snprintf(traffic, sizeof traffic, "{\"up\":%lld,\"down\":%lld}", traffic_up, traffic_down);
    return (*env)->NewStringUTF(env, traffic);
}

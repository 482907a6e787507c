/*
 * Stand-in for libStreamSender, the native half of com.pi.StreamSender. The product's library
 * stitches the camera streams, watermarks, encodes and sends RTMP; this one does none of that.
 * Each camera-data receiver counts the packets written into its descriptor as frames and hands
 * their bytes to the running sender, which writes them raw (no muxing, no RTMP handshake) to a TCP
 * connection to the RTMP URL's host and port. Every setting that arrives is only logged through
 * android.util.Log (tag "StreamSender").
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

enum { STOPPED, CONNECTING, SENDING };
enum { ERROR_NONE = 0, DNS_NOT_REACHABLE = -6, SOCKET_CONNECT_FAIL = -7, CONNECTION_LOST = -14,
       URL_MISSING_PROTOCOL = -22, URL_MISSING_HOSTNAME = -23, URL_INCORRECT_PORT = -24 };

/* Counts per wall-clock second; last is the count of the last whole second. */
typedef struct { long count, last; time_t second; } Meter;
typedef struct { int fd[2]; pthread_t thread; Meter frames; } Receiver;
typedef struct { int sock, state, error; pthread_t thread; char host[256], port[8]; Meter bits; } Sender;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Sender *running;

static long meterAdd(Meter *m, long n) {
    time_t now = time(NULL);
    if (now != m->second) {
        m->last = now == m->second + 1 ? m->count : 0;
        m->count = 0;
        m->second = now;
    }
    m->count += n;
    return m->last;
}

static long meterRead(Meter *m) {
    pthread_mutex_lock(&lock);
    long last = meterAdd(m, 0);
    pthread_mutex_unlock(&lock);
    return last;
}

static void logi(JNIEnv *env, const char *format, ...) {
    char message[512];
    va_list args;
    va_start(args, format);
    vsnprintf(message, sizeof message, format, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, i, (*env)->NewStringUTF(env, "StreamSender"), (*env)->NewStringUTF(env, message));
}

static void utf(JNIEnv *env, jstring string, char *out, size_t size) {
    if (!string) {
        snprintf(out, size, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
}

static void *receive(void *arg) {
    Receiver *r = arg;
    char packet[65536];
    ssize_t n;
    while ((n = recv(r->fd[0], packet, sizeof packet, 0)) > 0) {
        pthread_mutex_lock(&lock);
        meterAdd(&r->frames, 1);
        if (running && running->state == SENDING) {
            if (send(running->sock, packet, n, MSG_NOSIGNAL) == n) {
                meterAdd(&running->bits, n * 8);
            } else {
                running->state = STOPPED;
                running->error = CONNECTION_LOST;
            }
        }
        pthread_mutex_unlock(&lock);
    }
    return NULL;
}

static jlong cameraDataStart(JNIEnv *env, jint index) {
    Receiver *r = calloc(1, sizeof *r);
    socketpair(AF_UNIX, SOCK_SEQPACKET, 0, r->fd);
    pthread_create(&r->thread, NULL, receive, r);
    logi(env, "cameraDataStart index=%d fd=%d", index, r->fd[1]);
    return (jlong) (intptr_t) r;
}

static void cameraDataStop(jlong handle) {
    Receiver *r = (Receiver *) (intptr_t) handle;
    if (!r) return;
    shutdown(r->fd[1], SHUT_WR);
    pthread_join(r->thread, NULL);
    close(r->fd[0]);
    close(r->fd[1]);
    free(r);
}

#define RECEIVER(CLASS) \
JNIEXPORT jlong JNICALL Java_com_pi_StreamSender_##CLASS##_cameraDataStart(JNIEnv *env, jobject self, jint index) { \
    return cameraDataStart(env, index); } \
JNIEXPORT jint JNICALL Java_com_pi_StreamSender_##CLASS##_getCameraDataShareMemoryFd(JNIEnv *env, jobject self, jlong handle) { \
    return handle ? ((Receiver *) (intptr_t) handle)->fd[1] : 0; } \
JNIEXPORT jdouble JNICALL Java_com_pi_StreamSender_##CLASS##_getCameraDataAvgFps(JNIEnv *env, jobject self, jlong handle) { \
    return handle ? meterRead(&((Receiver *) (intptr_t) handle)->frames) : 0; } \
JNIEXPORT void JNICALL Java_com_pi_StreamSender_##CLASS##_cameraDataStop(JNIEnv *env, jobject self, jlong handle) { \
    cameraDataStop(handle); }

RECEIVER(MediaRecorderUnstitched)
RECEIVER(MediaRecorderStitched)

static void *connectToHost(void *arg) {
    Sender *s = arg;
    struct addrinfo hints = { .ai_socktype = SOCK_STREAM }, *addresses, *a;
    int sock = -1, error = DNS_NOT_REACHABLE;
    if (getaddrinfo(s->host, s->port, &hints, &addresses) == 0) {
        for (a = addresses; a && sock < 0; a = a->ai_next) {
            sock = socket(a->ai_family, a->ai_socktype, a->ai_protocol);
            if (sock >= 0 && connect(sock, a->ai_addr, a->ai_addrlen) != 0) {
                close(sock);
                sock = -1;
            }
        }
        freeaddrinfo(addresses);
        error = SOCKET_CONNECT_FAIL;
    }
    pthread_mutex_lock(&lock);
    s->sock = sock;
    s->state = sock < 0 ? STOPPED : SENDING;
    s->error = sock < 0 ? error : ERROR_NONE;
    pthread_mutex_unlock(&lock);
    return NULL;
}

/* Reads protocol://host[:port]/app/stream; returns an RTMP_ERROR_* code or ERROR_NONE. */
static int parseUrl(Sender *s, const char *url) {
    const char *host = strstr(url, "://");
    char *end;
    if (!host) return URL_MISSING_PROTOCOL;
    host += 3;
    size_t length = strcspn(host, ":/");
    if (length == 0 || length >= sizeof s->host) return URL_MISSING_HOSTNAME;
    memcpy(s->host, host, length);
    strcpy(s->port, "1935");
    if (host[length] == ':') {
        long port = strtol(host + length + 1, &end, 10);
        if (end == host + length + 1 || (*end && *end != '/') || port < 1 || port > 65535) return URL_INCORRECT_PORT;
        snprintf(s->port, sizeof s->port, "%ld", port);
    }
    return ERROR_NONE;
}

JNIEXPORT jlong JNICALL Java_com_pi_StreamSender_StreamSender_streamStart(JNIEnv *env, jobject self, jstring url,
        jint width, jint height, jint fps, jboolean isH265, jboolean hasCamera, jstring watermarkFilename,
        jfloat watermarkSize, jstring model, jboolean focusAreaMode) {
    char address[1024], watermark[512], modelName[128];
    utf(env, url, address, sizeof address);
    utf(env, watermarkFilename, watermark, sizeof watermark);
    utf(env, model, modelName, sizeof modelName);
    logi(env, "streamStart url=%s size=%dx%d fps=%d isH265=%d hasCamera=%d watermark=%s watermarkSize=%f model=%s focusAreaMode=%d",
         address, width, height, fps, isH265, hasCamera, watermark, watermarkSize, modelName, focusAreaMode);
    Sender *s = calloc(1, sizeof *s);
    s->sock = -1;
    s->error = parseUrl(s, address);
    if (s->error == ERROR_NONE) {
        s->state = CONNECTING;
        pthread_create(&s->thread, NULL, connectToHost, s);
    }
    pthread_mutex_lock(&lock);
    running = s;
    pthread_mutex_unlock(&lock);
    return (jlong) (intptr_t) s;
}

JNIEXPORT void JNICALL Java_com_pi_StreamSender_StreamSender_streamStop(JNIEnv *env, jobject self, jlong handle, jboolean isPause) {
    Sender *s = (Sender *) (intptr_t) handle;
    logi(env, "streamStop isPause=%d", isPause);
    if (!s) return;
    if (s->thread) pthread_join(s->thread, NULL);
    pthread_mutex_lock(&lock);
    if (running == s) running = NULL;
    pthread_mutex_unlock(&lock);
    if (s->sock >= 0) close(s->sock);
    free(s);
}

JNIEXPORT jint JNICALL Java_com_pi_StreamSender_StreamSender_getCurrentStreamBitrate(JNIEnv *env, jobject self, jlong handle) {
    return handle ? meterRead(&((Sender *) (intptr_t) handle)->bits) : 0;
}

JNIEXPORT jint JNICALL Java_com_pi_StreamSender_StreamSender_getStreamState(JNIEnv *env, jobject self, jlong handle) {
    return handle ? ((Sender *) (intptr_t) handle)->state : STOPPED;
}

JNIEXPORT jint JNICALL Java_com_pi_StreamSender_StreamSender_getStreamError(JNIEnv *env, jobject self, jlong handle) {
    return handle ? ((Sender *) (intptr_t) handle)->error : ERROR_NONE;
}

JNIEXPORT void JNICALL Java_com_pi_StreamSender_StreamSender_setStitchingDistance(JNIEnv *env, jobject self, jlong handle, jfloat distance) {
    logi(env, "setStitchingDistance %f", distance);
}

JNIEXPORT void JNICALL Java_com_pi_StreamSender_StreamSender_setFocusVectorQueue(JNIEnv *env, jobject self, jlong handle, jlong queue) {
    logi(env, "setFocusVectorQueue %lld", (long long) queue);
}

JNIEXPORT void JNICALL Java_com_pi_StreamSender_StreamSender_setCommandBuffer(JNIEnv *env, jobject self, jlong handle, jbyteArray buffer) {
    char hex[2 * 200 + 1] = "";
    jsize length = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
    jbyte *bytes = buffer ? (*env)->GetByteArrayElements(env, buffer, NULL) : NULL;
    for (jsize i = 0; i < length && i < 200; i++) sprintf(hex + 2 * i, "%02x", (unsigned char) bytes[i]);
    if (bytes) (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    logi(env, "setCommandBuffer %d bytes %s", length, hex);
}

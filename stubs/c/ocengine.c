/*
 * Stand-in for libocengine, the own VPN engine's native data plane (the natives of
 * app.evvatro.vpn.own.OwnEngine). It keeps handles and counters and moves no packets: it never
 * reads the tunnel descriptor, opens no socket and calls nothing back in OwnEngineService (the
 * service's state listener, MappingFunction kind 20, does nothing with the state anyway).
 *
 * nativeStart(service, fd, privateKey, peerPublicKey, presharedKey, endpoint, port, keepalive, mtu)
 *   returns a new nonzero handle when the arguments are sane: fd >= 0, 32-byte private and peer
 *   keys, a preshared key null or 32 bytes, endpoint null or an IPv4/IPv6 literal (then port
 *   1..65535), keepalive 0..65535, mtu 576..65535. Otherwise 0, which TunnelManager reads as no
 *   engine.
 * nativeStats(handle) returns {rx bytes, tx bytes, handshakes, last handshake epoch ms}, or null
 *   for a handle that is not live. TunnelManager.awaitHandshake reads [3]. An engine with an
 *   endpoint reports a handshake at its start (and again after a replace or a network change), as a
 *   peer that answers would; one without an endpoint cannot start a handshake and reports 0.
 *   Byte counters stay 0: no packet moves.
 * nativeReplace(handle, ...same keys and options...) returns true when the handle is live and the
 *   arguments are sane, and takes them over; false otherwise, leaving the engine as it was.
 * nativeNetworkChanged(handle) re-stamps the handshake of a live engine with an endpoint.
 * nativeStop(handle) frees the handle; unknown or stopped handles are ignored.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

struct engine {
    jlong handle;
    int has_endpoint;
    jlong rx, tx, handshakes, last_handshake_ms;
    struct engine *next;
};

static pthread_mutex_t engines_lock = PTHREAD_MUTEX_INITIALIZER;
static struct engine *engines;
static jlong next_handle = 1;

static jlong now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (jlong) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int key_ok(JNIEnv *env, jbyteArray key, int may_be_null)
{
    if (key == NULL)
        return may_be_null;
    return (*env)->GetArrayLength(env, key) == 32;
}

/* 1 when the arguments are sane; *has_endpoint says whether an endpoint was given. */
static int args_ok(JNIEnv *env, jbyteArray first, jbyteArray second, jbyteArray third, jstring endpoint,
                   jint port, jint keepalive, jint mtu, int *has_endpoint)
{
    unsigned char addr[16];
    const char *ip;
    int ok;

    if (!key_ok(env, first, 0) || !key_ok(env, second, 0) || !key_ok(env, third, 1)
        || keepalive < 0 || keepalive > 65535 || mtu < 576 || mtu > 65535)
        return 0;
    *has_endpoint = endpoint != NULL;
    if (endpoint == NULL)
        return 1;
    if (port < 1 || port > 65535)
        return 0;
    ip = (*env)->GetStringUTFChars(env, endpoint, NULL);
    if (ip == NULL) {
        (*env)->ExceptionClear(env);
        return 0;
    }
    ok = inet_pton(AF_INET, ip, addr) == 1 || inet_pton(AF_INET6, ip, addr) == 1;
    (*env)->ReleaseStringUTFChars(env, endpoint, ip);
    return ok;
}

/* The live engine for handle, or NULL; call with engines_lock held. */
static struct engine *find(jlong handle)
{
    struct engine *e;
    for (e = engines; e != NULL; e = e->next)
        if (e->handle == handle)
            return e;
    return NULL;
}

static void handshake(struct engine *e)
{
    if (e->has_endpoint) {
        e->handshakes++;
        e->last_handshake_ms = now_ms();
    }
}

JNIEXPORT jlong JNICALL Java_app_evvatro_vpn_own_OwnEngine_nativeStart(JNIEnv *env, jclass cls, jobject service, jint fd,
                                                                        jbyteArray first, jbyteArray second,
                                                                        jbyteArray third, jstring endpoint, jint port,
                                                                        jint keepalive, jint mtu)
{
    struct engine *e;
    int has_endpoint = 0;
    jlong handle;

    (void) cls;
    if (service == NULL || fd < 0 || !args_ok(env, first, second, third, endpoint, port, keepalive, mtu, &has_endpoint))
        return 0;
    e = calloc(1, sizeof *e);
    if (e == NULL)
        return 0;
    e->has_endpoint = has_endpoint;
    pthread_mutex_lock(&engines_lock);
    handle = e->handle = next_handle++;
    handshake(e);
    e->next = engines;
    engines = e;
    pthread_mutex_unlock(&engines_lock);
    return handle;
}

JNIEXPORT jlongArray JNICALL Java_app_evvatro_vpn_own_OwnEngine_nativeStats(JNIEnv *env, jclass cls, jlong handle)
{
    struct engine *e;
    jlong stats[4];
    jlongArray out;

    (void) cls;
    pthread_mutex_lock(&engines_lock);
    e = find(handle);
    if (e != NULL) {
        stats[0] = e->rx;
        stats[1] = e->tx;
        stats[2] = e->handshakes;
        stats[3] = e->last_handshake_ms;
    }
    pthread_mutex_unlock(&engines_lock);
    if (e == NULL)
        return NULL;
    out = (*env)->NewLongArray(env, 4);
    if (out == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    (*env)->SetLongArrayRegion(env, out, 0, 4, stats);
    return out;
}

JNIEXPORT jboolean JNICALL Java_app_evvatro_vpn_own_OwnEngine_nativeReplace(JNIEnv *env, jclass cls, jlong handle,
                                                                             jbyteArray first, jbyteArray second,
                                                                             jbyteArray third, jstring endpoint,
                                                                             jint port, jint keepalive, jint mtu)
{
    struct engine *e;
    int has_endpoint = 0;

    (void) cls;
    if (!args_ok(env, first, second, third, endpoint, port, keepalive, mtu, &has_endpoint))
        return JNI_FALSE;
    pthread_mutex_lock(&engines_lock);
    e = find(handle);
    if (e != NULL) {
        /* New keys or a new endpoint mean a new handshake. */
        e->has_endpoint = has_endpoint;
        handshake(e);
    }
    pthread_mutex_unlock(&engines_lock);
    return e != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_app_evvatro_vpn_own_OwnEngine_nativeNetworkChanged(JNIEnv *env, jclass cls, jlong handle)
{
    struct engine *e;

    (void) env;
    (void) cls;
    pthread_mutex_lock(&engines_lock);
    e = find(handle);
    if (e != NULL)
        handshake(e);
    pthread_mutex_unlock(&engines_lock);
}

JNIEXPORT void JNICALL Java_app_evvatro_vpn_own_OwnEngine_nativeStop(JNIEnv *env, jclass cls, jlong handle)
{
    struct engine **p, *e = NULL;

    (void) env;
    (void) cls;
    pthread_mutex_lock(&engines_lock);
    for (p = &engines; *p != NULL; p = &(*p)->next) {
        if ((*p)->handle == handle) {
            e = *p;
            *p = e->next;
            break;
        }
    }
    pthread_mutex_unlock(&engines_lock);
    free(e);
}

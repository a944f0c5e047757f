/*
 * Stand-in for libDeviceSerialPort, the vendor JNI library of the CTID QR device
 * (cn.galtatix.device.DeviceSerialPort): a serial port for the scanner plus the secure element's
 * SN, signing and identity encryption.
 *
 * The port is the device path given to init (raw mode when it is a terminal). The secure element is
 * played by a keyed hash: khash(key, msg, n) gives 8 bytes per block number n (FNV-1a 64 over
 * key, n and msg, then the splitmix64 finaliser). With the element's key SE_KEY:
 *   getSN        = block 0 of khash(SE_KEY, device path)
 *   getLT        = hex of blocks 0..1 of khash(SE_KEY, "LT" + SN)
 *   signData, signQrCode, signIdentity = blocks 0..7 of khash(SE_KEY, data) (64 bytes)
 *   encryptIdInfo = data XOR the key stream blocks 0.. of khash(key1 + key2, "")
 *   getQrCodeType = 1 digits only, 2 a URL ("://"), 3 anything else
 */
#define _DEFAULT_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

static const char SE_KEY[] = "ctid-se-standin-key";

static int fd = -1;
static char dev_path[512];

static uint64_t khash(const unsigned char *key, size_t klen, const unsigned char *msg, size_t mlen,
                      uint64_t n) {
    uint64_t h = 0xcbf29ce484222325ULL;
    size_t i;
    for (i = 0; i < klen; i++) { h ^= key[i]; h *= 0x100000001b3ULL; }
    for (i = 0; i < 8; i++) { h ^= (unsigned char) (n >> (8 * i)); h *= 0x100000001b3ULL; }
    for (i = 0; i < mlen; i++) { h ^= msg[i]; h *= 0x100000001b3ULL; }
    h ^= h >> 30; h *= 0xbf58476d1ce4e5b9ULL;
    h ^= h >> 27; h *= 0x94d049bb133111ebULL;
    h ^= h >> 31;
    return h;
}

static void put_block(uint64_t v, unsigned char *out) {
    int i;
    for (i = 0; i < 8; i++) out[i] = (unsigned char) (v >> (56 - 8 * i));
}

/* 64-byte signature of msg into the Java array; -1 when the device is closed or the array is short. */
static int sign64(JNIEnv *env, jstring data, jbyteArray out) {
    unsigned char sig[64];
    const char *msg;
    int i;
    if (fd < 0 || data == NULL || out == NULL || (*env)->GetArrayLength(env, out) < 64) return -1;
    msg = (*env)->GetStringUTFChars(env, data, NULL);
    for (i = 0; i < 8; i++)
        put_block(khash((const unsigned char *) SE_KEY, strlen(SE_KEY), (const unsigned char *) msg,
                        strlen(msg), i), sig + 8 * i);
    (*env)->ReleaseStringUTFChars(env, data, msg);
    (*env)->SetByteArrayRegion(env, out, 0, 64, (jbyte *) sig);
    return 64;
}

static void sn_bytes(unsigned char sn[8]) {
    put_block(khash((const unsigned char *) SE_KEY, strlen(SE_KEY), (const unsigned char *) dev_path,
                    strlen(dev_path), 0), sn);
}

JNIEXPORT jint JNICALL Java_cn_galtatix_device_DeviceSerialPort_init(JNIEnv *env, jobject obj, jstring name) {
    const char *path;
    struct termios tio;
    if (name == NULL) return -1;
    if (fd >= 0) { close(fd); fd = -1; }
    path = (*env)->GetStringUTFChars(env, name, NULL);
    fd = open(path, O_RDWR | O_NOCTTY);
    if (fd >= 0) snprintf(dev_path, sizeof dev_path, "%s", path);
    (*env)->ReleaseStringUTFChars(env, name, path);
    if (fd < 0) return -1;
    if (tcgetattr(fd, &tio) == 0) {
        cfmakeraw(&tio);
        tcsetattr(fd, TCSANOW, &tio);
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_cn_galtatix_device_DeviceSerialPort_getLT(JNIEnv *env, jobject obj) {
    unsigned char sn[8];
    char msg[2 + 8], hex[33];
    int i;
    if (fd < 0) return NULL;
    sn_bytes(sn);
    memcpy(msg, "LT", 2);
    memcpy(msg + 2, sn, 8);
    for (i = 0; i < 2; i++)
        snprintf(hex + 16 * i, 17, "%016llx", (unsigned long long)
                 khash((const unsigned char *) SE_KEY, strlen(SE_KEY), (const unsigned char *) msg, sizeof msg, i));
    return (*env)->NewStringUTF(env, hex);
}

JNIEXPORT jint JNICALL Java_cn_galtatix_device_DeviceSerialPort_getSN(JNIEnv *env, jobject obj, jbyteArray out) {
    unsigned char sn[8];
    if (fd < 0 || out == NULL || (*env)->GetArrayLength(env, out) < 8) return -1;
    sn_bytes(sn);
    (*env)->SetByteArrayRegion(env, out, 0, 8, (jbyte *) sn);
    return 8;
}

JNIEXPORT jint JNICALL Java_cn_galtatix_device_DeviceSerialPort_read(JNIEnv *env, jobject obj, jbyteArray data,
                                                                    jint timeout, jint length) {
    struct pollfd p;
    unsigned char buf[4096];
    int n, max;
    if (fd < 0 || data == NULL) return -1;
    max = (*env)->GetArrayLength(env, data);
    if (length < max) max = length;
    if (max > (int) sizeof buf) max = sizeof buf;
    if (max <= 0) return 0;
    p.fd = fd;
    p.events = POLLIN;
    p.revents = 0;
    n = poll(&p, 1, timeout);
    if (n <= 0) return n == 0 || errno == EINTR ? 0 : -1;
    if (!(p.revents & POLLIN)) return -1;
    n = read(fd, buf, max);
    if (n < 0) return errno == EAGAIN || errno == EINTR ? 0 : -1;
    (*env)->SetByteArrayRegion(env, data, 0, n, (jbyte *) buf);
    return n;
}

JNIEXPORT jint JNICALL Java_cn_galtatix_device_DeviceSerialPort_signData(JNIEnv *env, jobject obj, jstring data,
                                                                        jbyteArray out) {
    return sign64(env, data, out) == 64 ? 1 : -1;
}

JNIEXPORT jint JNICALL Java_cn_galtatix_device_DeviceSerialPort_encryptIdInfo(JNIEnv *env, jobject obj, jstring data,
                                                                             jstring key1, jstring key2,
                                                                             jbyteArray out) {
    const char *d, *k1, *k2;
    unsigned char *key, *enc, ks[8];
    size_t len, l1, l2, i;
    if (fd < 0 || data == NULL || key1 == NULL || key2 == NULL || out == NULL) return -1;
    d = (*env)->GetStringUTFChars(env, data, NULL);
    len = strlen(d);
    if (len > (size_t) (*env)->GetArrayLength(env, out)) {
        (*env)->ReleaseStringUTFChars(env, data, d);
        return -1;
    }
    k1 = (*env)->GetStringUTFChars(env, key1, NULL);
    k2 = (*env)->GetStringUTFChars(env, key2, NULL);
    l1 = strlen(k1);
    l2 = strlen(k2);
    key = malloc(l1 + l2 + 1);
    enc = malloc(len + 1);
    memcpy(key, k1, l1);
    memcpy(key + l1, k2, l2);
    for (i = 0; i < len; i++) {
        if (i % 8 == 0) put_block(khash(key, l1 + l2, NULL, 0, i / 8), ks);
        enc[i] = (unsigned char) d[i] ^ ks[i % 8];
    }
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) len, (jbyte *) enc);
    free(key);
    free(enc);
    (*env)->ReleaseStringUTFChars(env, key2, k2);
    (*env)->ReleaseStringUTFChars(env, key1, k1);
    (*env)->ReleaseStringUTFChars(env, data, d);
    return (jint) len;
}

JNIEXPORT jint JNICALL Java_cn_galtatix_device_DeviceSerialPort_getQrCodeType(JNIEnv *env, jobject obj, jstring data) {
    const char *d;
    size_t i;
    int type = 1;
    if (data == NULL) return 0;
    d = (*env)->GetStringUTFChars(env, data, NULL);
    if (strstr(d, "://") != NULL) {
        type = 2;
    } else {
        for (i = 0; d[i] != '\0'; i++) {
            if (d[i] < '0' || d[i] > '9') { type = 3; break; }
        }
    }
    (*env)->ReleaseStringUTFChars(env, data, d);
    return type;
}

JNIEXPORT jint JNICALL Java_cn_galtatix_device_DeviceSerialPort_signQrCode(JNIEnv *env, jobject obj, jstring data,
                                                                          jbyteArray out) {
    return sign64(env, data, out);
}

JNIEXPORT jint JNICALL Java_cn_galtatix_device_DeviceSerialPort_clearBuf(JNIEnv *env, jobject obj) {
    if (fd < 0) return -1;
    return tcflush(fd, TCIFLUSH) == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_cn_galtatix_device_DeviceSerialPort_close(JNIEnv *env, jobject obj) {
    int r;
    if (fd < 0) return -1;
    r = close(fd);
    fd = -1;
    return r == 0 ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_cn_galtatix_device_DeviceSerialPort_signIdentity(JNIEnv *env, jobject obj, jstring data,
                                                                            jbyteArray out) {
    return sign64(env, data, out);
}

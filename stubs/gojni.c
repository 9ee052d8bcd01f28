/* Stand-in for the native core behind the config and mobile bindings, which this project does not
   hold: a table of native objects by refnum and the fields of each. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int refs, b[2];
    char *s[4];
    pthread_rwlock_t rw;
} obj;

/* The table and every object's fields are guarded by mu. */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static obj **tab;
static int *freed, cap, used, nfreed;

static obj *at(jint r) {
    pthread_mutex_lock(&mu);
    obj *o = tab[r];
    pthread_mutex_unlock(&mu);
    return o;
}

/* The object of a proxy, found by the proxy's refnum field. */
static obj *self(JNIEnv *e, jobject t) {
    return at((*e)->GetIntField(e, t, (*e)->GetFieldID(e, (*e)->GetObjectClass(e, t), "refnum", "I")));
}

/* A new object with one reference, under a free refnum. */
static jint put(void) {
    obj *o = calloc(1, sizeof *o);
    o->refs = 1;
    pthread_rwlock_init(&o->rw, NULL);
    pthread_mutex_lock(&mu);
    if (!nfreed && used == cap) {
        cap = cap ? 2 * cap : 64;
        tab = realloc(tab, cap * sizeof *tab);
        freed = realloc(freed, cap * sizeof *freed);
    }
    jint r = nfreed ? freed[--nfreed] : used++;
    tab[r] = o;
    pthread_mutex_unlock(&mu);
    return r;
}

JNIEXPORT void JNICALL Java_go_Seq_incRef(JNIEnv *e, jclass c, jint r) {
    pthread_mutex_lock(&mu);
    tab[r]->refs++;
    pthread_mutex_unlock(&mu);
}

JNIEXPORT void JNICALL Java_go_Seq_destroyRef(JNIEnv *e, jclass c, jint r) {
    pthread_mutex_lock(&mu);
    obj *o = tab[r];
    if (--o->refs == 0) {
        tab[r] = NULL;
        freed[nfreed++] = r;
        for (int i = 0; i < 4; i++)
            free(o->s[i]);
        pthread_rwlock_destroy(&o->rw);
        free(o);
    }
    pthread_mutex_unlock(&mu);
}

static jstring get(JNIEnv *e, jobject t, int i) {
    obj *o = self(e, t);
    pthread_mutex_lock(&mu);
    jstring r = (*e)->NewStringUTF(e, o->s[i] ? o->s[i] : "");
    pthread_mutex_unlock(&mu);
    return r;
}

/* Keeps its own copy of v. */
static void set(obj *o, int i, const char *v) {
    char *d = strdup(v);
    pthread_mutex_lock(&mu);
    free(o->s[i]);
    o->s[i] = d;
    pthread_mutex_unlock(&mu);
}

static void setj(JNIEnv *e, jobject t, int i, jstring v) {
    const char *c = v ? (*e)->GetStringUTFChars(e, v, NULL) : "";
    set(self(e, t), i, c);
    if (v)
        (*e)->ReleaseStringUTFChars(e, v, c);
}

/* 64 random bytes as 128 hex characters into k[129]; the public key is its last 64. */
static void keys(char *k) {
    unsigned char b[64];
    FILE *f = fopen("/dev/urandom", "rb");
    fread(b, 1, sizeof b, f);
    fclose(f);
    for (int i = 0; i < 64; i++)
        sprintf(k + 2 * i, "%02x", b[i]);
}

#define NEW(P, C) JNIEXPORT jint JNICALL Java_##P##_##C##__1_1New(JNIEnv *e, jclass c) { return put(); }
#define GET(P, C, F, I) JNIEXPORT jstring JNICALL Java_##P##_##C##_get##F(JNIEnv *e, jobject t) { return get(e, t, I); }
#define STR(C, F, I) GET(config, C, F, I) \
    JNIEXPORT void JNICALL Java_config_##C##_set##F(JNIEnv *e, jobject t, jstring v) { setj(e, t, I, v); }
#define BOOL(C, F, I) \
    JNIEXPORT jboolean JNICALL Java_config_##C##_get##F(JNIEnv *e, jobject t) { return self(e, t)->b[I]; } \
    JNIEXPORT void JNICALL Java_config_##C##_set##F(JNIEnv *e, jobject t, jboolean v) { self(e, t)->b[I] = v; }
#define RW(F, X) JNIEXPORT void JNICALL Java_config_NodeConfig_##F(JNIEnv *e, jobject t) { X(&self(e, t)->rw); }

JNIEXPORT void JNICALL Java_config_Config__1init(JNIEnv *e, jclass c) {}

NEW(config, NodeConfig)
STR(NodeConfig, AdminListen, 0)
STR(NodeConfig, PublicKey, 1)
STR(NodeConfig, PrivateKey, 2)
STR(NodeConfig, IfName, 3)
BOOL(NodeConfig, NodeInfoPrivacy, 0)
RW(lock, pthread_rwlock_wrlock)
RW(unlock, pthread_rwlock_unlock)
RW(rLock, pthread_rwlock_rdlock)
RW(rUnlock, pthread_rwlock_unlock)

JNIEXPORT void JNICALL Java_config_NodeConfig_newKeys(JNIEnv *e, jobject t) {
    obj *o = self(e, t);
    char k[129];
    keys(k);
    set(o, 1, k + 64);
    set(o, 2, k);
}

NEW(config, MulticastInterfaceConfig)
STR(MulticastInterfaceConfig, Regex, 0)
BOOL(MulticastInterfaceConfig, Beacon, 0)
BOOL(MulticastInterfaceConfig, Listen, 1)

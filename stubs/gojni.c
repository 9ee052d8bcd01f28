/* Stand-in for the native core behind the config and mobile bindings, which this project does not
   hold: a table of native objects by refnum and the fields of each. Every running mesh of this process
   is a node on one shared in-process link, with no sockets. */
#include <arpa/inet.h>
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct pkt {
    struct pkt *next;
    jsize n;
    jbyte d[];
} pkt;

typedef struct {
    int refs, b[2], running, order;
    char *s[4];
    jlong mtu;
    unsigned char addr[16];
    pkt *head, *tail;
    pthread_rwlock_t rw;
} obj;

/* The table and every object's fields are guarded by mu. */
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t queued = PTHREAD_COND_INITIALIZER;
static obj **tab;
static int *freed, cap, used, nfreed, started;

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
        for (pkt *p = o->head, *n; p; p = n) {
            n = p->next;
            free(p);
        }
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

/* Keeps its own copy of v; the caller holds mu. */
static void set(obj *o, int i, const char *v) {
    free(o->s[i]);
    o->s[i] = strdup(v);
}

static void setj(JNIEnv *e, jobject t, int i, jstring v) {
    const char *c = v ? (*e)->GetStringUTFChars(e, v, NULL) : "";
    obj *o = self(e, t);
    pthread_mutex_lock(&mu);
    set(o, i, c);
    pthread_mutex_unlock(&mu);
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
    pthread_mutex_lock(&mu);
    set(o, 1, k + 64);
    set(o, 2, k);
    pthread_mutex_unlock(&mu);
}

NEW(config, MulticastInterfaceConfig)
STR(MulticastInterfaceConfig, Regex, 0)
BOOL(MulticastInterfaceConfig, Beacon, 0)
BOOL(MulticastInterfaceConfig, Listen, 1)

static void fail(JNIEnv *e, const char *m) {
    (*e)->ThrowNew(e, (*e)->FindClass(e, "java/lang/Exception"), m);
}

/* A config with a fresh key pair, as JSON into j[400]. */
static void config(char *j) {
    char k[129];
    keys(k);
    sprintf(j, "{\"PrivateKey\":\"%s\",\"PublicKey\":\"%s\",\"AdminListen\":\"none\",\"IfName\":\"none\","
            "\"NodeInfoPrivacy\":false,\"IfMTU\":65535}", k, k + 64);
}

JNIEXPORT void JNICALL Java_mobile_Mobile__1init(JNIEnv *e, jclass c) {}

JNIEXPORT jbyteArray JNICALL Java_mobile_Mobile_generateConfigJSON(JNIEnv *e, jclass c) {
    char j[400];
    config(j);
    jsize n = strlen(j);
    jbyteArray r = (*e)->NewByteArray(e, n);
    (*e)->SetByteArrayRegion(e, r, 0, n, (jbyte *) j);
    return r;
}

JNIEXPORT jstring JNICALL Java_mobile_Mobile_getVersion(JNIEnv *e, jclass c) {
    return (*e)->NewStringUTF(e, VERSION);
}

/* Starts the mesh of t from a JSON config: its address and subnet come from the public key. */
static void start(JNIEnv *e, jobject t, const char *json) {
    obj *o = self(e, t);
    char key[65], end = 0, a[INET6_ADDRSTRLEN], s[INET6_ADDRSTRLEN + 3];
    unsigned char addr[16] = {2}, net[16] = {3};
    jlong mtu = 65535;
    const char *p = strstr(json, "\"PublicKey\"");
    if (!p || sscanf(p + 11, " : \"%64[0-9a-fA-F]%c", key, &end) != 2 || end != '"' || strlen(key) != 64) {
        fail(e, "config needs a PublicKey of 64 hex characters");
        return;
    }
    if ((p = strstr(json, "\"IfMTU\"")))
        sscanf(p + 7, " : %ld", &mtu);
    for (int i = 0; i < 15; i++)
        sscanf(key + 2 * i, "%2hhx", &addr[i + 1]);
    memcpy(net + 1, addr + 1, 7);
    inet_ntop(AF_INET6, addr, a, sizeof a);
    inet_ntop(AF_INET6, net, s, sizeof s);
    strcat(s, "/64");
    pthread_mutex_lock(&mu);
    int running = o->running;
    if (!running) {
        o->running = 1;
        o->order = ++started;
        o->mtu = mtu;
        memcpy(o->addr, addr, 16);
        set(o, 0, a);
        set(o, 1, s);
        set(o, 2, key);
    }
    pthread_mutex_unlock(&mu);
    if (running)
        fail(e, "mesh is already running");
}

JNIEXPORT void JNICALL Java_mobile_Mesh_startJSON(JNIEnv *e, jobject t, jbyteArray b) {
    jsize n = (*e)->GetArrayLength(e, b);
    char *j = calloc(n + 1, 1);
    (*e)->GetByteArrayRegion(e, b, 0, n, (jbyte *) j);
    start(e, t, j);
    free(j);
}

JNIEXPORT void JNICALL Java_mobile_Mesh_startAutoconfigure(JNIEnv *e, jobject t) {
    char j[400];
    config(j);
    start(e, t, j);
}

NEW(mobile, Mesh)
GET(mobile, Mesh, AddressString, 0)
GET(mobile, Mesh, SubnetString, 1)
GET(mobile, Mesh, PublicKeyString, 2)

JNIEXPORT jlong JNICALL Java_mobile_Mesh_getMTU(JNIEnv *e, jobject t) {
    return self(e, t)->mtu;
}

JNIEXPORT jstring JNICALL Java_mobile_Mesh_getCoordsString(JNIEnv *e, jobject t) {
    char c[16];
    sprintf(c, "[%d]", self(e, t)->order);
    return (*e)->NewStringUTF(e, c);
}

/* The running meshes as a JSON array, t's own among them when all is set. */
static jstring nodes(JNIEnv *e, jobject t, int all) {
    obj *me = self(e, t);
    pthread_mutex_lock(&mu);
    char *j = malloc(used * 160 + 3), *p = j + sprintf(j, "[");
    for (int i = 0; i < used; i++)
        if (tab[i] && tab[i]->running && (all || tab[i] != me))
            p += sprintf(p, "%s{\"PublicKey\":\"%s\",\"Address\":\"%s\"}", p > j + 1 ? "," : "",
                         tab[i]->s[2], tab[i]->s[0]);
    strcpy(p, "]");
    pthread_mutex_unlock(&mu);
    jstring r = (*e)->NewStringUTF(e, j);
    free(j);
    return r;
}

JNIEXPORT jstring JNICALL Java_mobile_Mesh_getPeersJSON(JNIEnv *e, jobject t) {
    return nodes(e, t, 0);
}

JNIEXPORT jstring JNICALL Java_mobile_Mesh_getDHTJSON(JNIEnv *e, jobject t) {
    return nodes(e, t, 1);
}

/* Queues a copy of the packet for the running mesh with its destination address, if any. */
JNIEXPORT void JNICALL Java_mobile_Mesh_send(JNIEnv *e, jobject t, jbyteArray b) {
    obj *me = self(e, t), *to = NULL;
    jsize n = (*e)->GetArrayLength(e, b);
    pkt *k = malloc(sizeof *k + n);
    (*e)->GetByteArrayRegion(e, b, 0, n, k->d);
    k->n = n;
    k->next = NULL;
    pthread_mutex_lock(&mu);
    const char *err = !me->running ? "mesh is not running" : n < 40 ? "packet is shorter than an IPv6 header" : NULL;
    for (int i = 0; !err && !to && i < used; i++)
        if (tab[i] && tab[i]->running && !memcmp(tab[i]->addr, k->d + 24, 16))
            to = tab[i];
    if (to) {
        if (to->tail)
            to->tail->next = k;
        else
            to->head = k;
        to->tail = k;
        pthread_cond_broadcast(&queued);
    }
    pthread_mutex_unlock(&mu);
    if (!to)
        free(k);
    if (err)
        fail(e, err);
}

/* Waits for a packet; throws once the mesh is stopped and none is queued. */
JNIEXPORT jbyteArray JNICALL Java_mobile_Mesh_recv(JNIEnv *e, jobject t) {
    obj *o = self(e, t);
    pthread_mutex_lock(&mu);
    while (!o->head && o->running)
        pthread_cond_wait(&queued, &mu);
    pkt *k = o->head;
    if (k && !(o->head = k->next))
        o->tail = NULL;
    pthread_mutex_unlock(&mu);
    if (!k)
        return fail(e, "mesh is stopped"), NULL;
    jbyteArray r = (*e)->NewByteArray(e, k->n);
    (*e)->SetByteArrayRegion(e, r, 0, k->n, k->d);
    free(k);
    return r;
}

JNIEXPORT void JNICALL Java_mobile_Mesh_stop(JNIEnv *e, jobject t) {
    obj *o = self(e, t);
    pthread_mutex_lock(&mu);
    o->running = 0;
    pthread_cond_broadcast(&queued);
    pthread_mutex_unlock(&mu);
}

NEW(mobile, MobileLogger)

JNIEXPORT jlong JNICALL Java_mobile_MobileLogger_write(JNIEnv *e, jobject t, jbyteArray b) {
    jsize n = (*e)->GetArrayLength(e, b);
    jbyte *p = (*e)->GetByteArrayElements(e, b, NULL);
    size_t w = fwrite(p, 1, n, stderr);
    (*e)->ReleaseByteArrayElements(e, b, p, JNI_ABORT);
    if (fflush(stderr) || w < (size_t) n)
        fail(e, "writing to standard error failed");
    return w;
}

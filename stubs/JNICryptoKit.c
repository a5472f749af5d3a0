/* Stand-in for CFCA's native library JNICryptoKit.EBidding and its USB keys, on OpenSSL (README.md) */
#include <jni.h>
#include <dirent.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/pem.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_cfca_EBidding_CryptoKit_JNI##name
#define ARGS JNIEnv *e, jobject o, jlong ctx
#define S ((Session *)(intptr_t)ctx)

typedef struct {
    char token[256], pin[256], err[512]; /* chosen signing token, its PIN, last failure */
    X509 *signCert, *encCert;
    EVP_PKEY *key; /* opened by validatePin */
} Session;

static int fail(Session *s, const char *what) {
    snprintf(s->err, sizeof s->err, "%s", what);
    return 0;
}

static char *str(JNIEnv *e, jstring j) {
    const char *c = (*e)->GetStringUTFChars(e, j, NULL);
    char *r = strdup(c);
    (*e)->ReleaseStringUTFChars(e, j, c);
    return r;
}

static jstring jstr(JNIEnv *e, char *c) { /* frees c */
    jstring j = c ? (*e)->NewStringUTF(e, c) : NULL;
    OPENSSL_free(c);
    return j;
}

static char *b64(const unsigned char *p, int n) {
    char *r = OPENSSL_malloc(4 * ((n + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *)r, p, n);
    return r;
}

static char *tokenPath(char *buf, const char *token, const char *file) {
    const char *root = getenv("CRYPTOKIT_TOKENS");
    snprintf(buf, 1024, "%s/%s/%s", root ? root : ".", token, file);
    return buf;
}

/* a token's certificate, or with pin its private key */
static void *readPem(const char *token, const char *file, const char *pin) {
    char path[1024];
    FILE *f = fopen(tokenPath(path, token, file), "r");
    void *v = NULL;
    if (f) v = pin ? (void *)PEM_read_PrivateKey(f, NULL, NULL, (void *)pin) : (void *)PEM_read_X509(f, NULL, NULL, NULL);
    if (f) fclose(f);
    return v;
}

static char *certText(X509 *x, const char *type) {
    unsigned char *der = NULL;
    char *r = NULL;
    BIGNUM *bn = ASN1_INTEGER_to_BN(X509_get0_serialNumber(x), NULL);
    int n;
    if (!strcmp(type, "SubjectDN") || !strcmp(type, "IssuerDN")) r = X509_NAME_oneline(*type == 'S' ? X509_get_subject_name(x) : X509_get_issuer_name(x), NULL, 0);
    else if (!strcmp(type, "SerialNumber")) r = BN_bn2hex(bn);
    else if (!strcmp(type, "CertContent") && (n = i2d_X509(x, &der)) > 0) r = b64(der, n);
    BN_free(bn);
    OPENSSL_free(der);
    return r;
}

static jstring certInfo(JNIEnv *e, Session *s, X509 *x, jstring jtype) {
    char *type = str(e, jtype), *r = x ? certText(x, type) : NULL;
    if (!r) fail(s, x ? "unknown certificate info type" : "no certificate chosen");
    free(type);
    return jstr(e, r);
}

static int meets(X509 *x, const char *type, const char *filter, int exact) {
    char *t = *filter ? certText(x, type) : NULL;
    int ok = !t || (exact ? !OPENSSL_strcasecmp(t, filter) : strstr(t, filter) != NULL);
    OPENSSL_free(t);
    return ok;
}

/* visits the tokens of list (joined by ||; all when empty) in name order until visit returns 1 */
static int eachToken(Session *s, const char *list, int (*visit)(Session *, const char *, void *), void *arg) {
    struct dirent **names;
    char path[1024], in[1024], name[300];
    int n = scandir(tokenPath(path, "", ""), &names, NULL, alphasort), i, done = 0;
    snprintf(in, sizeof in, "||%s||", list);
    for (i = 0; i < n; i++) {
        snprintf(name, sizeof name, "||%s||", names[i]->d_name);
        if (!done && *names[i]->d_name != '.' && (!*list || strstr(in, name))) done = visit(s, names[i]->d_name, arg);
        free(names[i]);
    }
    if (n >= 0) free(names);
    return done;
}

typedef struct { const char *file; char *subject, *issuer, *serial, *token; X509 *cert; } Choice;

static int choose(Session *s, const char *token, void *arg) {
    Choice *c = arg;
    X509 *x = readPem(token, c->file, NULL);
    if (x && meets(x, "SubjectDN", c->subject, 0) && meets(x, "IssuerDN", c->issuer, 0) && meets(x, "SerialNumber", c->serial, 1)) {
        c->cert = x;
        if (c->token) snprintf(c->token, 256, "%s", token);
        return 1;
    }
    X509_free(x);
    return 0;
}

/* chooses file (sign.crt, enc.crt) into slot; for signing, its token into token, and drops the old key */
static int selectCert(JNIEnv *e, Session *s, const char *file, X509 **slot, char *token, jstring subject, jstring issuer, jstring serial, jstring jlist) {
    Choice c = {file, str(e, subject), str(e, issuer), str(e, serial), token, NULL};
    char *list = str(e, jlist);
    if (eachToken(s, list, choose, &c)) {
        X509_free(*slot);
        *slot = c.cert;
        if (token) {
            EVP_PKEY_free(s->key);
            s->key = NULL;
        }
    } else fail(s, "no certificate meets the filters");
    free(c.subject); free(c.issuer); free(c.serial); free(list);
    return c.cert != NULL;
}

FN(jlong, createSession)(ARGS) { return (jlong)(intptr_t)calloc(1, sizeof(Session)); }

FN(void, releaseSession)(ARGS) {
    X509_free(S->signCert); X509_free(S->encCert); EVP_PKEY_free(S->key);
    free(S);
}

FN(jboolean, selectSignCert)(ARGS, jstring subject, jstring issuer, jstring serial, jstring list) {
    return selectCert(e, S, "sign.crt", &S->signCert, S->token, subject, issuer, serial, list);
}

FN(jstring, getSignCertInfo)(ARGS, jstring type) { return certInfo(e, S, S->signCert, type); }

FN(jboolean, validatePin)(ARGS, jstring jpin) {
    char *pin = str(e, jpin);
    EVP_PKEY *k = readPem(S->token, "sign.key", pin);
    if (k) {
        EVP_PKEY_free(S->key);
        S->key = k;
        snprintf(S->pin, sizeof S->pin, "%s", pin);
    } else fail(S, "wrong PIN");
    free(pin);
    return k != NULL;
}

FN(jstring, getLastErrorDesc)(ARGS) { return (*e)->NewStringUTF(e, S->err); }

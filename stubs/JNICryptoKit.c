/* Stand-in for CFCA's native library JNICryptoKit.EBidding and its USB keys, on OpenSSL (README.md) */
#include <jni.h>
#include <dirent.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/cms.h>
#include <openssl/pem.h>
#include <openssl/rand.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_cfca_EBidding_CryptoKit_JNI##name
#define ARGS JNIEnv *e, jobject o, jlong ctx
#define S ((Session *)(intptr_t)ctx)
#define CMS ASN1_ITEM_rptr(CMS_ContentInfo)
#define TEXT -1
#define PATH -2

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

static jstring derB64(JNIEnv *e, void *v, const ASN1_ITEM *it) {
    unsigned char *der = NULL;
    int n = ASN1_item_i2d(v, &der, it);
    jstring j = n > 0 ? jstr(e, b64(der, n)) : NULL;
    OPENSSL_free(der);
    return j;
}

static unsigned char *unb64(JNIEnv *e, jstring j, int *n) {
    char *c = str(e, j);
    int len = strlen(c);
    unsigned char *r = malloc(len / 4 * 3 + 1);
    *n = EVP_DecodeBlock(r, (unsigned char *)c, len);
    while (*n > 0 && c[--len] == '=') --*n; /* less the padding */
    free(c);
    return r;
}

static void *fromB64(JNIEnv *e, jstring j, const ASN1_ITEM *it) {
    int n;
    unsigned char *der = unb64(e, j, &n);
    const unsigned char *p = der;
    void *v = n > 0 ? ASN1_item_d2i(NULL, &p, n, it) : NULL;
    free(der);
    return v;
}

static unsigned char *readFile(Session *s, const char *path, long *n) {
    FILE *f = fopen(path, "rb");
    unsigned char *p = NULL;
    if (f && !fseek(f, 0, SEEK_END) && (*n = ftell(f)) >= 0 && !fseek(f, 0, SEEK_SET) && (p = malloc(*n + 1)) && fread(p, 1, *n, f) != (size_t)*n) {
        free(p);
        p = NULL;
    }
    if (f) fclose(f);
    if (!p) fail(s, "cannot read file");
    return p;
}

/* the first len bytes of the byte[] j, the String j's text (TEXT) or the file it names (PATH) */
static unsigned char *source(JNIEnv *e, Session *s, jobject j, long *len) {
    unsigned char *p = *len < 0 ? (unsigned char *)str(e, j) : malloc(*len + 1), *text = p;
    if (*len == PATH) {
        p = readFile(s, (char *)text, len);
        free(text);
    } else if (*len == TEXT) *len = strlen((char *)p);
    else (*e)->GetByteArrayRegion(e, j, 0, *len, (jbyte *)p);
    return p;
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

/* a hash or, with cipher, a cipher by name */
static const void *algorithm(JNIEnv *e, Session *s, jstring jname, int cipher) {
    char *name = str(e, jname);
    const void *a = cipher ? (const void *)EVP_get_cipherbyname(name) : (const void *)EVP_get_digestbyname(name);
    if (!a) fail(s, cipher ? "unknown cipher algorithm" : "unknown hash algorithm");
    free(name);
    return a;
}

/* signs src as PKCS#1 (p7 < 0) or as PKCS#7, detached when p7 > 0 */
static jstring sign(JNIEnv *e, Session *s, jobject src, long len, jstring hash, int p7) {
    const EVP_MD *md = algorithm(e, s, hash, 0);
    unsigned char sig[1024], *data = source(e, s, src, &len);
    size_t n = sizeof sig;
    int flags = CMS_BINARY | CMS_PARTIAL | (p7 > 0 ? CMS_DETACHED : 0);
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    BIO *in = BIO_new_mem_buf(data, len);
    CMS_ContentInfo *cms = NULL;
    jstring j = NULL;
    if (!s->key) fail(s, "PIN not validated");
    else if (!md || !data) ; /* failed already */
    else if (p7 < 0 && EVP_DigestSignInit(c, NULL, md, NULL, s->key) > 0 && EVP_DigestSign(c, sig, &n, data, len) > 0) j = jstr(e, b64(sig, n));
    else if (p7 >= 0 && (cms = CMS_sign(NULL, NULL, NULL, NULL, flags)) && CMS_add1_signer(cms, s->signCert, s->key, md, 0) && CMS_final(cms, in, NULL, flags))
        j = derB64(e, cms, CMS);
    else fail(s, "signing failed");
    EVP_MD_CTX_free(c); CMS_ContentInfo_free(cms); BIO_free(in); free(data);
    return j;
}

/* with the signer certificate it carries; no trust store, no chain */
static jboolean verifyP7(JNIEnv *e, Session *s, jstring jsig, jobject src, long len) {
    CMS_ContentInfo *cms = fromB64(e, jsig, CMS);
    unsigned char *data = source(e, s, src, &len);
    BIO *in = data ? BIO_new_mem_buf(data, len) : NULL;
    int ok = cms && in && CMS_verify(cms, NULL, NULL, in, NULL, CMS_BINARY | CMS_NO_SIGNER_CERT_VERIFY) == 1;
    if (!ok && data) fail(s, "signature does not verify");
    CMS_ContentInfo_free(cms); BIO_free(in); free(data);
    return ok;
}

/* encrypts (enc) src to dst as a random IV and the ciphertext, or decrypts that back */
static jboolean symFile(JNIEnv *e, Session *s, jstring src, jstring alg, jstring jkey, jstring jdst, int enc) {
    const EVP_CIPHER *c = algorithm(e, s, alg, 1);
    char *hex = str(e, jkey), *dst = str(e, jdst);
    long n = PATH, kn = 0;
    unsigned char *key = OPENSSL_hexstr2buf(hex, &kn), *in = c ? source(e, s, src, &n) : NULL, *out = malloc(n + 64);
    int iv = c ? EVP_CIPHER_get_iv_length(c) : 0, skip = enc ? 0 : iv, head = enc ? iv : 0, m = 0, f = 0, ok = 0;
    EVP_CIPHER_CTX *x = EVP_CIPHER_CTX_new();
    FILE *fo;
    if (!in) ; /* failed already */
    else if (kn != EVP_CIPHER_get_key_length(c)) fail(s, "bad symmetric key");
    else if (n < skip || (enc && RAND_bytes(out, iv) != 1) || !EVP_CipherInit_ex(x, c, NULL, key, enc ? out : in, enc)
             || !EVP_CipherUpdate(x, out + head, &m, in + skip, n - skip) || !EVP_CipherFinal_ex(x, out + head + m, &f))
        fail(s, enc ? "encryption failed" : "decryption failed");
    else if (!(fo = fopen(dst, "wb"))) fail(s, "cannot write file");
    else {
        ok = fwrite(out, 1, head + m + f, fo) == (size_t)(head + m + f);
        fclose(fo);
    }
    EVP_CIPHER_CTX_free(x); OPENSSL_free(key); free(in); free(out); free(hex); free(dst);
    return ok;
}

typedef struct { CMS_ContentInfo *cms; BIO *out; } Envelope;

static int openEnvelope(Session *s, const char *token, void *arg) {
    Envelope *v = arg;
    EVP_PKEY *k = readPem(token, "enc.key", s->pin);
    X509 *x = readPem(token, "enc.crt", NULL);
    int ok = k && x && CMS_decrypt(v->cms, k, x, NULL, v->out, CMS_BINARY) == 1;
    EVP_PKEY_free(k); X509_free(x);
    return ok;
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

FN(jstring, signByteMsgPKCS1)(ARGS, jobject data, jlong len, jstring hash) { return sign(e, S, data, len, hash, -1); }

FN(jboolean, verifyByteMsgPKCS1)(ARGS, jstring jsig, jstring jtype, jobject data, jlong len, jstring hash, jstring cert) {
    const EVP_MD *md = algorithm(e, S, hash, 0);
    char *type = str(e, jtype);
    int n, ok = 0;
    unsigned char *sig = unb64(e, jsig, &n), *p = source(e, S, data, &len);
    X509 *x = fromB64(e, cert, ASN1_ITEM_rptr(X509));
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    if (strcmp(type, "Base64")) fail(S, "unknown signature type");
    else if (md && p && !(ok = EVP_DigestVerifyInit(c, NULL, md, NULL, X509_get0_pubkey(x)) > 0 && EVP_DigestVerify(c, sig, n > 0 ? n : 0, p, len) == 1))
        fail(S, "signature does not verify");
    EVP_MD_CTX_free(c); X509_free(x); free(sig); free(p); free(type);
    return ok;
}

FN(jstring, signMsgPKCS7)(ARGS, jstring text, jstring hash, jboolean withSource) { return sign(e, S, text, TEXT, hash, !withSource); }

FN(jboolean, verifyMsgSignaturePKCS7Detached)(ARGS, jstring sig, jstring text) { return verifyP7(e, S, sig, text, TEXT); }

FN(jstring, signFilePKCS1)(ARGS, jstring path, jstring hash) { return sign(e, S, path, PATH, hash, -1); }

FN(jboolean, verifyFileSignaturePKCS1)(ARGS, jstring sig, jstring type, jstring path, jstring hash, jstring cert) {
    return Java_cfca_EBidding_CryptoKit_JNIverifyByteMsgPKCS1(e, o, ctx, sig, type, path, PATH, hash, cert);
}

FN(jstring, signFilePKCS7Detached)(ARGS, jstring path, jstring hash) { return sign(e, S, path, PATH, hash, 1); }

FN(jboolean, verifyFileSignaturePKCS7Detached)(ARGS, jstring sig, jstring path) { return verifyP7(e, S, sig, path, PATH); }

FN(jboolean, selectEncryptCert)(ARGS, jstring subject, jstring issuer, jstring serial, jstring list) {
    return selectCert(e, S, "enc.crt", &S->encCert, NULL, subject, issuer, serial, list);
}

FN(jboolean, setEncryptCert)(ARGS, jstring cert) {
    X509 *x = fromB64(e, cert, ASN1_ITEM_rptr(X509));
    if (!x) return fail(S, "not a certificate");
    X509_free(S->encCert);
    S->encCert = x;
    return 1;
}

FN(jstring, getEncryptCertInfo)(ARGS, jstring type) { return certInfo(e, S, S->encCert, type); }

FN(jstring, encryptMsgCMSEnvelope)(ARGS, jstring message, jstring alg) {
    const EVP_CIPHER *c = algorithm(e, S, alg, 1);
    char *m = str(e, message);
    BIO *in = BIO_new_mem_buf(m, -1);
    STACK_OF(X509) *to = sk_X509_new_null();
    CMS_ContentInfo *cms = NULL;
    jstring j = NULL;
    if (c && S->encCert && sk_X509_push(to, S->encCert) && (cms = CMS_encrypt(to, in, c, CMS_BINARY))) j = derB64(e, cms, CMS);
    else if (c) fail(S, "encryption failed");
    CMS_ContentInfo_free(cms); sk_X509_free(to); BIO_free(in); free(m);
    return j;
}

/* opens with the first token of list whose enc.key the session's PIN opens */
FN(jstring, decryptMsgCMSEnvelope)(ARGS, jstring envelope, jstring jlist) {
    Envelope v = {fromB64(e, envelope, CMS), BIO_new(BIO_s_mem())};
    char *list = str(e, jlist), *text;
    jstring j = NULL;
    if (v.cms && eachToken(S, list, openEnvelope, &v) && BIO_write(v.out, "", 1) && BIO_get_mem_data(v.out, &text)) j = (*e)->NewStringUTF(e, text);
    else fail(S, "no token's key opens the envelope");
    CMS_ContentInfo_free(v.cms); BIO_free(v.out); free(list);
    return j;
}

FN(jstring, genSymKey)(ARGS, jstring alg) {
    const EVP_CIPHER *c = algorithm(e, S, alg, 1);
    unsigned char key[EVP_MAX_KEY_LENGTH];
    char hex[2 * EVP_MAX_KEY_LENGTH + 1];
    int n = c ? EVP_CIPHER_get_key_length(c) : 0;
    return c && RAND_bytes(key, n) == 1 && OPENSSL_buf2hexstr_ex(hex, sizeof hex, NULL, key, n, 0) ? (*e)->NewStringUTF(e, hex) : NULL;
}

FN(jboolean, symEncryptFile)(ARGS, jstring src, jstring alg, jstring key, jstring dst) { return symFile(e, S, src, alg, key, dst, 1); }

FN(jboolean, symDecryptFile)(ARGS, jstring src, jstring alg, jstring key, jstring dst) { return symFile(e, S, src, alg, key, dst, 0); }

FN(jstring, getSealImage)(ARGS, jstring name) {
    char *token = str(e, name), path[1024];
    long n;
    unsigned char *p = readFile(S, tokenPath(path, token, "seal.png"), &n);
    jstring j = p ? jstr(e, b64(p, n)) : NULL;
    free(p); free(token);
    return j;
}

FN(jstring, getLastErrorDesc)(ARGS) { return (*e)->NewStringUTF(e, S->err); }

/*
 * libocvault: the vault's crypto core, the six native methods of app.evvatro.vpn.Vault, on libsodium.
 *
 * Vault file ("box"), version 1, as VaultStore reads and writes it:
 *
 *   offset  size   field
 *   0       4      magic "OCV1"
 *   4       4      Argon2id memory cost in KiB, uint32 big-endian (the callers use 65536 = 64 MiB)
 *   8       4      Argon2id iterations, uint32 big-endian (the callers use 3)
 *   12      16     Argon2id salt (VaultStore reads it back as copyRange(12, 28))
 *   28      24     XChaCha20-Poly1305 nonce
 *   52      n+16   XChaCha20-Poly1305 ciphertext of the UTF-8 JSON, then the 16-byte tag;
 *                  the associated data is bytes [0, 52), so header, salt and nonce are bound too
 *
 * Key derivation: Argon2id v1.3 (crypto_pwhash, parallelism 1), 32-byte key, with the memory (KiB)
 * and iterations the callers pass. Costs are accepted in [8192, 262144] KiB and [1, 16] iterations,
 * on reading as on writing: a restored backup is any file the user picks.
 *
 * Every method returns null (secretKind: 0) on bad input, and never throws into Java. Copies of
 * keys, passwords and clear text made here are wiped with sodium_memzero before they are freed.
 *
 * seal(key, salt, memory, iterations, nonce, clear), as VaultStore.sealItems calls it: argument 2
 * is the 16-byte salt, 5 the 24-byte nonce, 6 the clear text.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <sodium.h>
#include <limits.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define OCV_MAGIC "OCV1"
#define OCV_SALT_AT 12
#define OCV_SALT_LEN 16
#define OCV_NONCE_AT 28
#define OCV_NONCE_LEN 24
#define OCV_HEAD_LEN 52
#define OCV_TAG_LEN 16
#define OCV_MIN_LEN (OCV_HEAD_LEN + OCV_TAG_LEN)
#define OCV_KEY_LEN 32
#define OCV_MEM_MIN 8192
#define OCV_MEM_MAX 262144
#define OCV_ITER_MIN 1
#define OCV_ITER_MAX 16

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    (void) vm;
    (void) reserved;
    /* A failed init fails loadLibrary, so Vault.isAvailable() reads false: no crypto available. */
    if (sodium_init() < 0)
        return JNI_ERR;
    return JNI_VERSION_1_6;
}

static int costs_ok(jint memory, jint iterations)
{
    return memory >= OCV_MEM_MIN && memory <= OCV_MEM_MAX
        && iterations >= OCV_ITER_MIN && iterations <= OCV_ITER_MAX;
}

static uint32_t get_be32(const unsigned char *p)
{
    return ((uint32_t) p[0] << 24) | ((uint32_t) p[1] << 16) | ((uint32_t) p[2] << 8) | (uint32_t) p[3];
}

static void put_be32(unsigned char *p, uint32_t v)
{
    p[0] = (unsigned char) (v >> 24);
    p[1] = (unsigned char) (v >> 16);
    p[2] = (unsigned char) (v >> 8);
    p[3] = (unsigned char) v;
}

/* Copies a Java array of exactly want bytes into out; -1 for null or any other length. */
static int get_fixed(JNIEnv *env, jbyteArray array, unsigned char *out, jsize want)
{
    if (array == NULL || (*env)->GetArrayLength(env, array) != want)
        return -1;
    (*env)->GetByteArrayRegion(env, array, 0, want, (jbyte *) out);
    return (*env)->ExceptionCheck(env) ? -1 : 0;
}

/* Copies a whole Java array into fresh memory (at least one byte allocated); NULL on failure. */
static unsigned char *get_all(JNIEnv *env, jbyteArray array, jsize *len)
{
    unsigned char *buf;

    if (array == NULL)
        return NULL;
    *len = (*env)->GetArrayLength(env, array);
    buf = malloc((size_t) *len + 1);
    if (buf == NULL)
        return NULL;
    (*env)->GetByteArrayRegion(env, array, 0, *len, (jbyte *) buf);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        free(buf);
        return NULL;
    }
    return buf;
}

/* A new Java array holding len bytes of buf; NULL (no pending exception) on failure. */
static jbyteArray new_array(JNIEnv *env, const unsigned char *buf, size_t len)
{
    jbyteArray out;

    if (len > (size_t) INT_MAX)
        return NULL;
    out = (*env)->NewByteArray(env, (jsize) len);
    if (out == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    (*env)->SetByteArrayRegion(env, out, 0, (jsize) len, (const jbyte *) buf);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    return out;
}

/* The costs of a box of len bytes, or -1 when it is not a version 1 box within the bounds. */
static int read_costs(const unsigned char *head, jsize len, jint *memory, jint *iterations)
{
    uint32_t m, t;

    if (len < OCV_MIN_LEN || memcmp(head, OCV_MAGIC, 4) != 0)
        return -1;
    m = get_be32(head + 4);
    t = get_be32(head + 8);
    if (m > (uint32_t) OCV_MEM_MAX || t > (uint32_t) OCV_ITER_MAX || !costs_ok((jint) m, (jint) t))
        return -1;
    *memory = (jint) m;
    *iterations = (jint) t;
    return 0;
}

/* int[] cost(byte[] blob): {memory KiB, iterations} from the header, or null. */
JNIEXPORT jintArray JNICALL Java_app_evvatro_vpn_Vault_cost(JNIEnv *env, jobject self, jbyteArray blob)
{
    unsigned char head[12];
    jint costs[2];
    jintArray out;

    (void) self;
    if (blob == NULL || (*env)->GetArrayLength(env, blob) < OCV_MIN_LEN)
        return NULL;
    (*env)->GetByteArrayRegion(env, blob, 0, (jsize) sizeof head, (jbyte *) head);
    if (read_costs(head, (*env)->GetArrayLength(env, blob), &costs[0], &costs[1]) != 0)
        return NULL;
    out = (*env)->NewIntArray(env, 2);
    if (out == NULL) {
        (*env)->ExceptionClear(env);
        return NULL;
    }
    (*env)->SetIntArrayRegion(env, out, 0, 2, costs);
    return out;
}

/* byte[] key(byte[] password, byte[] salt, int memory, int iterations): the 32-byte Argon2id key. */
JNIEXPORT jbyteArray JNICALL Java_app_evvatro_vpn_Vault_key(JNIEnv *env, jobject self, jbyteArray password,
                                                             jbyteArray salt, jint memory, jint iterations)
{
    unsigned char s[OCV_SALT_LEN];
    unsigned char key[OCV_KEY_LEN];
    unsigned char *pw;
    jsize pwlen = 0;
    jbyteArray out = NULL;
    int rc;

    (void) self;
    if (!costs_ok(memory, iterations) || get_fixed(env, salt, s, OCV_SALT_LEN) != 0)
        return NULL;
    pw = get_all(env, password, &pwlen);
    if (pw == NULL)
        return NULL;
    rc = crypto_pwhash(key, sizeof key, (const char *) pw, (unsigned long long) pwlen, s,
                       (unsigned long long) iterations, (size_t) memory * 1024u, crypto_pwhash_ALG_ARGON2ID13);
    sodium_memzero(pw, (size_t) pwlen + 1);
    free(pw);
    if (rc == 0)
        out = new_array(env, key, sizeof key);
    sodium_memzero(key, sizeof key);
    return out;
}

/*
 * byte[] seal(byte[] key, byte[] salt, int memory, int iterations, byte[] nonce, byte[] clear), in
 * the caller's order (see the top of this file): the whole box, or null.
 */
JNIEXPORT jbyteArray JNICALL Java_app_evvatro_vpn_Vault_seal(JNIEnv *env, jobject self, jbyteArray key,
                                                              jbyteArray salt, jint memory, jint iterations,
                                                              jbyteArray nonce, jbyteArray clear)
{
    unsigned char k[OCV_KEY_LEN];
    unsigned char *msg, *box;
    jsize mlen = 0;
    size_t boxlen;
    unsigned long long clen = 0;
    jbyteArray out = NULL;

    (void) self;
    if (!costs_ok(memory, iterations) || clear == NULL
        || (*env)->GetArrayLength(env, clear) > INT_MAX - OCV_MIN_LEN)
        return NULL;
    if (get_fixed(env, key, k, OCV_KEY_LEN) != 0)
        goto wipe_key;
    msg = get_all(env, clear, &mlen);
    if (msg == NULL)
        goto wipe_key;
    boxlen = (size_t) mlen + OCV_MIN_LEN;
    box = malloc(boxlen);
    if (box != NULL) {
        memcpy(box, OCV_MAGIC, 4);
        put_be32(box + 4, (uint32_t) memory);
        put_be32(box + 8, (uint32_t) iterations);
        if (get_fixed(env, salt, box + OCV_SALT_AT, OCV_SALT_LEN) == 0
            && get_fixed(env, nonce, box + OCV_NONCE_AT, OCV_NONCE_LEN) == 0
            && crypto_aead_xchacha20poly1305_ietf_encrypt(box + OCV_HEAD_LEN, &clen, msg, (unsigned long long) mlen,
                                                          box, OCV_HEAD_LEN, NULL, box + OCV_NONCE_AT, k) == 0
            && clen == (unsigned long long) mlen + OCV_TAG_LEN)
            out = new_array(env, box, boxlen);
        free(box);
    }
    sodium_memzero(msg, (size_t) mlen + 1);
    free(msg);
wipe_key:
    sodium_memzero(k, sizeof k);
    return out;
}

/* byte[] open(byte[] key, byte[] blob): the clear text, or null for a wrong key or a bad box. */
JNIEXPORT jbyteArray JNICALL Java_app_evvatro_vpn_Vault_open(JNIEnv *env, jobject self, jbyteArray key, jbyteArray blob)
{
    unsigned char k[OCV_KEY_LEN];
    unsigned char *box, *msg;
    jsize len = 0;
    jint memory, iterations;
    unsigned long long mlen = 0;
    jbyteArray out = NULL;

    (void) self;
    if (get_fixed(env, key, k, OCV_KEY_LEN) != 0)
        goto wipe_key;
    box = get_all(env, blob, &len);
    if (box == NULL)
        goto wipe_key;
    if (read_costs(box, len, &memory, &iterations) == 0) {
        msg = malloc((size_t) (len - OCV_MIN_LEN) + 1);
        if (msg != NULL) {
            if (crypto_aead_xchacha20poly1305_ietf_decrypt(msg, &mlen, NULL, box + OCV_HEAD_LEN,
                                                           (unsigned long long) (len - OCV_HEAD_LEN),
                                                           box, OCV_HEAD_LEN, box + OCV_NONCE_AT, k) == 0)
                out = new_array(env, msg, (size_t) mlen);
            sodium_memzero(msg, (size_t) (len - OCV_MIN_LEN) + 1);
            free(msg);
        }
    }
    free(box);
wipe_key:
    sodium_memzero(k, sizeof k);
    return out;
}

/*
 * byte[] generate(int length, int mode, byte[] seed): a password of length ASCII characters, or null.
 *
 * mode is a set of character classes: 1 lower case a-z, 2 upper case A-Z, 4 digits 0-9, 8 symbols
 * from "!#$%&*+-=?@^_~". TunnelTask.kt passes 15, all four. Other bits, or none of these, give null.
 * length is 1..1024 (TunnelTask.kt passes 20).
 *
 * seed is the caller's randomness, 64 bytes a character (TunnelTask.kt feeds 1280 SecureRandom
 * bytes for 20): shorter or null gives null. Character i is (u + s) mod n over the alphabet of n
 * characters, where u = randombytes_uniform(n) is libsodium's unbiased draw and s is seed bytes
 * [64i, 64i+64) read as a big-endian number mod n. The sum is uniform as long as either source is,
 * so the caller's bytes add to libsodium's and never bias them.
 *
 * When length is at least the number of classes chosen, every class appears at least once:
 * passwords missing one are drawn again (fresh u each time), which keeps the choice uniform among
 * the passwords that have them all.
 */
JNIEXPORT jbyteArray JNICALL Java_app_evvatro_vpn_Vault_generate(JNIEnv *env, jobject self, jint length, jint mode,
                                                                  jbyteArray seed)
{
    static const char *const sets[4] = {
        "abcdefghijklmnopqrstuvwxyz", "ABCDEFGHIJKLMNOPQRSTUVWXYZ", "0123456789", "!#$%&*+-=?@^_~"
    };
    char alphabet[96];
    unsigned char cls[96];
    unsigned char *sd, *out_chars = NULL, *offsets = NULL;
    jsize sdlen = 0;
    uint32_t n = 0;
    int classes = 0, c, i, attempt;
    jbyteArray out = NULL;

    (void) self;
    if (length < 1 || length > 1024 || (mode & ~15) != 0 || (mode & 15) == 0)
        return NULL;
    for (c = 0; c < 4; c++) {
        if (mode & (1 << c)) {
            size_t k, w = strlen(sets[c]);
            for (k = 0; k < w; k++) {
                alphabet[n] = sets[c][k];
                cls[n++] = (unsigned char) c;
            }
            classes++;
        }
    }
    sd = get_all(env, seed, &sdlen);
    if (sd == NULL)
        return NULL;
    if ((long) sdlen < 64L * length)
        goto done;
    out_chars = malloc((size_t) length);
    offsets = malloc((size_t) length);
    if (out_chars == NULL || offsets == NULL)
        goto done;
    for (i = 0; i < length; i++) {
        uint32_t r = 0;
        int b;
        for (b = 0; b < 64; b++)
            r = (r * 256u + sd[64 * i + b]) % n;
        offsets[i] = (unsigned char) r;
    }
    for (attempt = 0; attempt < 1000; attempt++) {
        int seen = 0;
        for (i = 0; i < length; i++) {
            uint32_t idx = (randombytes_uniform(n) + offsets[i]) % n;
            out_chars[i] = (unsigned char) alphabet[idx];
            seen |= 1 << cls[idx];
        }
        if (length < classes || seen == (mode & 15)) {
            out = new_array(env, out_chars, (size_t) length);
            break;
        }
    }
done:
    if (out_chars != NULL) {
        sodium_memzero(out_chars, (size_t) length);
        free(out_chars);
    }
    if (offsets != NULL) {
        sodium_memzero(offsets, (size_t) length);
        free(offsets);
    }
    sodium_memzero(sd, (size_t) sdlen + 1);
    free(sd);
    return out;
}

static int is_blank(unsigned char c)
{
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f' || c == '\v';
}

static int is_digit(unsigned char c)
{
    return c >= '0' && c <= '9';
}

static int is_lower(unsigned char c)
{
    return c >= 'a' && c <= 'z';
}

static int is_upper(unsigned char c)
{
    return c >= 'A' && c <= 'Z';
}

static int is_alnum(unsigned char c)
{
    return is_digit(c) || is_lower(c) || is_upper(c);
}

static int is_hex(unsigned char c)
{
    return is_digit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
}

static int is_b64(unsigned char c)
{
    return is_alnum(c) || c == '+' || c == '/';
}

/* Characters of API tokens, JWTs and base64/base64url text. */
static int is_token_char(unsigned char c)
{
    return is_alnum(c) || c == '_' || c == '+' || c == '/' || c == '=' || c == '.' || c == '-';
}

/* Punctuation that joins words, paths, dates and names, so it does not count as a password symbol. */
static int is_joiner(unsigned char c)
{
    return c == '-' || c == '_' || c == '.' || c == '/' || c == ':' || c == ',' || c == ';';
}

/* 4 to 8 digits, or two groups of 3 or 4 digits joined by one space or '-'. */
static int is_code(const unsigned char *s, size_t n)
{
    size_t i, sep = 0, seps = 0;

    for (i = 0; i < n; i++) {
        if (s[i] == ' ' || s[i] == '-') {
            sep = i;
            seps++;
        } else if (!is_digit(s[i])) {
            return 0;
        }
    }
    if (seps == 0)
        return n >= 4 && n <= 8;
    return seps == 1 && sep >= 3 && sep <= 4 && n - sep - 1 >= 3 && n - sep - 1 <= 4;
}

/* 13 to 19 digits, single spaces or '-' between them, passing the Luhn check: a card number. */
static int is_card(const unsigned char *s, size_t n)
{
    unsigned char d[19];
    size_t i, count = 0;
    int sum = 0;

    for (i = 0; i < n; i++) {
        if (is_digit(s[i])) {
            if (count == sizeof d)
                return 0;
            d[count++] = (unsigned char) (s[i] - '0');
        } else if ((s[i] != ' ' && s[i] != '-') || i == 0 || !is_digit(s[i - 1]) || i + 1 == n) {
            return 0;
        }
    }
    if (count < 13)
        return 0;
    for (i = 0; i < count; i++) {
        int v = d[count - 1 - i];
        if (i % 2 == 1) {
            v *= 2;
            if (v > 9)
                v -= 9;
        }
        sum += v;
    }
    return sum % 10 == 0;
}

/* local@domain.tld with a letters-only top-level domain of two or more. */
static int is_email(const unsigned char *s, size_t n)
{
    const unsigned char *at = memchr(s, '@', n);
    size_t i, a, dot = 0;

    if (at == NULL || at == s)
        return 0;
    a = (size_t) (at - s);
    for (i = 0; i < a; i++)
        if (!is_alnum(s[i]) && s[i] != '.' && s[i] != '_' && s[i] != '%' && s[i] != '+' && s[i] != '-')
            return 0;
    for (i = a + 1; i < n; i++) {
        if (s[i] == '.')
            dot = i;
        else if (!is_alnum(s[i]) && s[i] != '-')
            return 0;
    }
    if (dot <= a + 1 || n - dot - 1 < 2)
        return 0;
    for (i = dot + 1; i < n; i++)
        if (is_digit(s[i]) || s[i] == '-')
            return 0;
    return 1;
}

/*
 * int secretKind(byte[] utf8): 0 plain text, 1 a one-time code, 2 a secret (password, key, token,
 * card number). ClipsActivity labels 1 "Code" and 2 "Secret" and shows both as dots; ClipboardHelper
 * stores a clip flagged sensitive that rates 0 as 2; ActionTask copies any nonzero kind as sensitive.
 * The text is judged with surrounding white space trimmed:
 *   2  it holds "-----BEGIN" and "PRIVATE KEY" (PEM, OpenSSH, PGP private keys);
 *   1  4-8 digits, or 3-4 digits, one space or '-', 3-4 digits ("123456", "123 456");
 *   2  13-19 digits (single spaces or '-' between) that pass the Luhn check;
 *   0  anything holding white space inside, a byte outside printable ASCII, "://", or an e-mail;
 *   2  44 base64 characters ending in '=' (a WireGuard key);
 *   2  32+ hex digits with at least one letter and one digit;
 *   2  20+ characters of [A-Za-z0-9_+/=.-] with upper case, lower case and digits (API tokens, JWTs);
 *   2  8-128 characters using at least 3 of lower case, upper case, digits and symbols (a symbol is
 *      punctuation other than the joiners - _ . / : , ;);
 *   0  everything else.
 */
JNIEXPORT jint JNICALL Java_app_evvatro_vpn_Vault_secretKind(JNIEnv *env, jobject self, jbyteArray text)
{
    unsigned char *buf, *s;
    jsize len = 0;
    size_t n, i;
    int lower = 0, upper = 0, digit = 0, symbol = 0, hex = 1, b64 = 1, token = 1;
    jint kind = 0;

    (void) self;
    buf = get_all(env, text, &len);
    if (buf == NULL)
        return 0;
    s = buf;
    n = (size_t) len;
    if (memmem(s, n, "-----BEGIN", 10) != NULL && memmem(s, n, "PRIVATE KEY", 11) != NULL) {
        kind = 2;
        goto done;
    }
    while (n > 0 && is_blank(s[0])) {
        s++;
        n--;
    }
    while (n > 0 && is_blank(s[n - 1]))
        n--;
    if (n == 0)
        goto done;
    if (is_code(s, n)) {
        kind = 1;
        goto done;
    }
    if (is_card(s, n)) {
        kind = 2;
        goto done;
    }
    for (i = 0; i < n; i++) {
        unsigned char c = s[i];
        if (c < 0x21 || c > 0x7e)
            goto done;
        lower |= is_lower(c);
        upper |= is_upper(c);
        digit |= is_digit(c);
        symbol |= !is_alnum(c) && !is_joiner(c);
        hex &= is_hex(c);
        b64 &= is_b64(c) || (c == '=' && i + 1 == n);
        token &= is_token_char(c);
    }
    if (memmem(s, n, "://", 3) != NULL || is_email(s, n))
        goto done;
    if ((n == 44 && b64 && s[43] == '=')
        || (n >= 32 && hex && digit && (lower || upper))
        || (n >= 20 && token && lower && upper && digit)
        || (n >= 8 && n <= 128 && lower + upper + digit + symbol >= 3))
        kind = 2;
done:
    sodium_memzero(buf, (size_t) len + 1);
    free(buf);
    return kind;
}

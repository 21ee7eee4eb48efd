/*
 * Stand-in for Android's "AndroidKeyStore" JCA provider, which Robolectric does not have.
 * A plain software provider under that name, with the three services the app uses:
 *   - KeyStore "AndroidKeyStore": load(null), getKey, getCertificate, containsAlias, deleteEntry,
 *     aliases, size;
 *   - KeyGenerator "AES": init with a KeyGenParameterSpec (read for its alias and key size), and
 *     generateKey, which stores the new key under that alias;
 *   - KeyPairGenerator "EC": initialize with a KeyGenParameterSpec (read for its alias and curve),
 *     and generateKeyPair, which stores the private key under that alias with a certificate that
 *     carries the public key (the presence passport reads it back).
 * Keys are plain software keys kept in memory for the life of the process (a real device keeps them
 * in secure hardware and never hands out their bytes). The tests and the start call install() once.
 */
package standin;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.InvalidAlgorithmParameterException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.PublicKey;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {
    public static final String NAME = "AndroidKeyStore";

    /** Every key made or set, by alias, for the whole process. */
    static final ConcurrentHashMap<String, Key> KEYS = new ConcurrentHashMap<>();
    /** The certificate of each key pair made, by alias. */
    static final ConcurrentHashMap<String, Certificate> CERTIFICATES = new ConcurrentHashMap<>();
    static final ConcurrentHashMap<String, Date> MADE = new ConcurrentHashMap<>();

    public AndroidKeyStoreStandIn() {
        super(NAME, "1.0", "Software stand-in for the AndroidKeyStore (keys in memory)");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null));
        putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null));
        putService(new Service(this, "KeyPairGenerator", "EC", PairGenerator.class.getName(), null, null));
    }

    /** Registers the provider once per process; later calls do nothing. */
    public static synchronized void install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(new AndroidKeyStoreStandIn());
    }

    /** The KeyStore service: a view of KEYS. */
    public static final class Store extends KeyStoreSpi {
        public Store() {
        }

        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return CERTIFICATES.get(alias); }
        @Override public Date engineGetCreationDate(String alias) { return MADE.get(alias); }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            if (!(key instanceof SecretKey)) throw new KeyStoreException("only secret keys are kept here");
            KEYS.put(alias, (SecretKey) key);
            MADE.put(alias, new Date());
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("encoded key entries are not supported");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("certificate entries are not supported");
        }

        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); CERTIFICATES.remove(alias); MADE.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException("the AndroidKeyStore cannot be exported");
        }

        /** Like the real one, it is loaded with null; there is nothing to read. */
        @Override public void engineLoad(InputStream stream, char[] password) {
        }
    }

    /** The AES KeyGenerator service: makes a key and stores it under the spec's alias. */
    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        public Generator() {
        }

        /**
         * Takes android.security.keystore.KeyGenParameterSpec; read by reflection, so the stand-in
         * works whichever class loader loaded that class.
         */
        @Override
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params == null || !params.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec"))
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            try {
                Method aliasOf = params.getClass().getMethod("getKeystoreAlias");
                Method sizeOf = params.getClass().getMethod("getKeySize");
                String a = (String) aliasOf.invoke(params);
                int size = (Integer) sizeOf.invoke(params);
                if (a == null || a.isEmpty()) throw new InvalidAlgorithmParameterException("no keystore alias");
                if (size == -1) size = 256;   // -1 is the spec's "not set"
                if (size != 128 && size != 192 && size != 256)
                    throw new InvalidAlgorithmParameterException("unsupported AES key size " + size);
                alias = a;
                bits = size;
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            if (random != null) this.random = random;
        }

        @Override
        protected void engineInit(SecureRandom random) {
            throw new IllegalStateException("the AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected void engineInit(int keysize, SecureRandom random) {
            throw new IllegalStateException("the AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        protected SecretKey engineGenerateKey() {
            if (alias == null) throw new IllegalStateException("not initialised");
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            KEYS.put(alias, key);
            CERTIFICATES.remove(alias);
            MADE.put(alias, new Date());
            return key;
        }
    }

    /** The EC KeyPairGenerator service: makes a pair (in software) and stores it under the spec's alias. */
    public static final class PairGenerator extends KeyPairGeneratorSpi {
        private String alias;
        private AlgorithmParameterSpec curve = new ECGenParameterSpec("secp256r1");
        private SecureRandom random = new SecureRandom();

        public PairGenerator() {
        }

        /** Takes android.security.keystore.KeyGenParameterSpec, read by reflection as in Generator. */
        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params == null || !params.getClass().getName().equals("android.security.keystore.KeyGenParameterSpec"))
                throw new InvalidAlgorithmParameterException("a KeyGenParameterSpec is required");
            try {
                String a = (String) params.getClass().getMethod("getKeystoreAlias").invoke(params);
                Object spec = params.getClass().getMethod("getAlgorithmParameterSpec").invoke(params);
                if (a == null || a.isEmpty()) throw new InvalidAlgorithmParameterException("no keystore alias");
                alias = a;
                if (spec != null) curve = (AlgorithmParameterSpec) spec;
            } catch (ReflectiveOperationException e) {
                throw new InvalidAlgorithmParameterException(e);
            }
            if (random != null) this.random = random;
        }

        @Override
        public void initialize(int keysize, SecureRandom random) {
            throw new IllegalStateException("the AndroidKeyStore needs a KeyGenParameterSpec");
        }

        @Override
        public KeyPair generateKeyPair() {
            if (alias == null) throw new IllegalStateException("not initialised");
            try {
                // Another provider's EC (under Robolectric Conscrypt's comes first; the JDK's then
                // finds no curve parameters), never this one.
                KeyPairGenerator software = null;
                for (Provider other : Security.getProviders("KeyPairGenerator.EC")) {
                    if (!other.getName().equals(NAME) && software == null) software = KeyPairGenerator.getInstance("EC", other);
                }
                if (software == null) throw new java.security.NoSuchAlgorithmException("no EC key pair generator");
                software.initialize(curve, random);
                KeyPair pair = software.generateKeyPair();
                KEYS.put(alias, pair.getPrivate());
                CERTIFICATES.put(alias, new KeyCertificate(pair.getPublic()));
                MADE.put(alias, new Date());
                return pair;
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The certificate of a stored pair: it carries the public key (a device's is self-signed X.509). */
    static final class KeyCertificate extends Certificate {
        private final PublicKey key;

        KeyCertificate(PublicKey key) {
            super("X.509");
            this.key = key;
        }

        @Override public byte[] getEncoded() { return key.getEncoded(); }
        @Override public void verify(PublicKey signer) throws java.security.SignatureException { throw new java.security.SignatureException("not signed"); }
        @Override public void verify(PublicKey signer, String provider) throws java.security.SignatureException { verify(signer); }
        @Override public String toString() { return "stand-in certificate of " + key.getAlgorithm() + " key"; }
        @Override public PublicKey getPublicKey() { return key; }
    }
}

package de.taldania.pd.common.cryptography;

import com.google.common.io.BaseEncoding;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service for cryptographic tasks. Key loading/saving, encryption/decryption, signing/signature verification.
 */
@SuppressWarnings("restriction")
public class CryptoService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptoService.class);

    public static final String PRIVATE_KEY_DEFAULT_FILE_NAME = "private_key_asym";
    public static final String PUBLIC_KEY_DEFAULT_FILE_NAME = "public_key_asym";
    public static final String PRIVATE_SYM_KEY_DEFAULT_FILE_NAME = "private_key_sym";

    static final String HASH_ALGO_DEFAULT = "SHA-256";
    static final String ASY_CRYPTO_ALGO_DEFAULT = "RSA";
    static final String SYM_CRYPTO_ALGO_DEFAULT = "DES";
    static final String SIGN_ALGO_DEFAULT = "NONEwithRSA";

    private final String hashAlgo;
    private final String asyCryptoAlgo;
    private final String symCryptoAlgo;
    private final String signAlgo;

    private static final char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();

    /**
     * Create with the given algorithms.
     * @param hashAlgo Hash algorithm.
     * @param asyCryptoAlgo Asymmetrical crypto algorithm.
     * @param symCryptoAlgo Symmetrical crypto algorithm.
     * @param signAlgo Signature algorithm.
     */
    public CryptoService(String hashAlgo, String asyCryptoAlgo, String symCryptoAlgo, String signAlgo) {
        addIbmCryptoNoTypeCheck();
        this.hashAlgo = hashAlgo;
        this.asyCryptoAlgo = asyCryptoAlgo;
        this.symCryptoAlgo = symCryptoAlgo;
        this.signAlgo = signAlgo;
    }

    /**
     * Create with the default algorithms.
     */
    public CryptoService() {
        addIbmCryptoNoTypeCheck();
        this.hashAlgo = HASH_ALGO_DEFAULT;
        this.asyCryptoAlgo = ASY_CRYPTO_ALGO_DEFAULT;
        this.symCryptoAlgo = SYM_CRYPTO_ALGO_DEFAULT;
        this.signAlgo = SIGN_ALGO_DEFAULT;
    }

    private static void addIbmCryptoNoTypeCheck() {
        // disable the RSA key type checking of the IBM crypto provider
        System.setProperty("com.ibm.crypto.provider.DoRSATypeChecking", "false");
    }

    /**
     * Check if the given key match the crypto-algorithm used by this class.
     *
     * @param key Key to check.
     * @return Unchanged key if check gives no problems.
     * @throws CryptoException Key and algorithm does not match.
     */
    private Key checkKey(final Key key) throws CryptoException {
        if (!key.getAlgorithm().equals(getSymCryptoAlgo())
                && !key.getAlgorithm().equals(getAsyCryptoAlgo())) {
            throw new CryptoException("Key does not match the Crypto-Algorthims used by this service: "
                    + key.getAlgorithm() + " not in " + getSymCryptoAlgo() + ", " + getAsyCryptoAlgo());
        }
        return key;
    }

    /**
     * Decryption. Takes encrypted data and decrypts it to same format.
     * @param m Data to decrypt. Must be encrypted with corresponding key.
     * @param key Key to be used for decryption.
     * @return Decrypted data same format as encrypted data.
     * @throws CryptoException Thrown when decryption is not possible.
     */
    public byte[] decrypt(byte[] m, Key key) throws CryptoException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(m);
        try (InputStream resultStream = decryptedInputStream(inputStream, key)) {
            return IOUtils.toByteArray(resultStream);
        } catch (IOException ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * Encrypt using a symmetrical or asymmetrical key. There is no type ckeck for asymmetrical keys!
     * @param m - String to encrypt.
     * encoding is always {@link StandardCharsets#ISO_8859_1} (to keep the crypto binary!)
     * @param key - the key to encrypt the message with. MUST be generated or created with the field algorithm
     * specified as member of the crypto service.
     * @return a base64 encoded encrypted String using the key and the algorithm.
     * @throws CryptoException when encryption faild badly.
     */
    public String encrypt(final String m, final Key key) throws CryptoException {
        byte[] mbytes = m.getBytes(StandardCharsets.ISO_8859_1);
        byte[] encryptedBytes = encrypt(mbytes, key);
        return BaseEncoding.base64().encode(encryptedBytes);
    }

    /**
     * Decrypt using a symmetrical or asymmetrical key. There is no type ckeck for asymmetrical keys!
     * @param mAsBase64 - String to decrypt. Use the output of {@link #encrypt} to get a fitting String.
     * (encoding is always {@link StandardCharsets#ISO_8859_1} (to keep the crypto binary!)
     * @param key - the key to decrypt the message with. MUST be generated or created with the field algorithm
     * specified as member of the crypto service.
     * @return the decrypted String, or the given String unchanged if it is not base64 of more than 8 characters.
     * @throws CryptoException when decryption faild badly.
     */
    public String decrypt(final String mAsBase64, final Key key) throws CryptoException {
        if (BaseEncoding.base64().canDecode(mAsBase64)
                && (mAsBase64.length() > 8 || mAsBase64.isEmpty())) {
            final byte[] encryptedBytes = BaseEncoding.base64().decode(mAsBase64);
            final byte[] decryptedBytes = decrypt(encryptedBytes, key);
            return new String(decryptedBytes, StandardCharsets.ISO_8859_1);
        }
        return mAsBase64;
    }

    /**
     * Encrypt using a symmetrical or asymmetrical key. There is no type ckeck for asymmetrical keys!
     * @param m - Bytes to encrypt.
     * @param key - the key to encrypt the message with. MUST be generated or created with the field algorithm
     * specified as member of the crypto service.
     * @return the encrypted bytes using the key and the algorithm.
     * @throws CryptoException when encryption faild badly.
     */
    public byte[] encrypt(byte[] m, Key key) throws CryptoException {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(m);
        try (InputStream resultStream = encryptedInputStream(inputStream, key)) {
            return IOUtils.toByteArray(resultStream);
        } catch (IOException | NullPointerException ex) {
            throw new CryptoException(ex);
        }
    }

    /**
     * Access the encrypted (write) part of the given OutputStream. Encrypts symmetrical and asymmetrical keys!
     *
     * @param stream (Parent) stream to be decorated.
     * @param pK Key to encrypt the stream.
     * @return Encrypted OutputStream.
     * @throws CryptoException Thrown if there is a problem with the key.
     */
    public OutputStream encryptedOutputStream(final OutputStream stream, final Key pK)
            throws CryptoException {
        return outputStream(stream, checkKey(pK), Cipher.ENCRYPT_MODE);
    }

    /**
     * Access the decrypted (write) part of the given OutputStream. Decrypts symmetrical and asymmetrical keys!
     *
     * @param stream (Parent) stream to be decorated.
     * @param pK Key to decrypt the stream.
     * @return decrypted OutputStream.
     * @throws CryptoException Thrown if there is a problem with the key.
     */
    public OutputStream decryptedOutputStream(final OutputStream stream, final Key pK)
            throws CryptoException {
        return outputStream(stream, checkKey(pK), Cipher.DECRYPT_MODE);
    }

    /**
     * Decorate the given input stream with encryption. Encrypts symmetrical and asymmetrical keys!
     *
     * @param stream InputStream to be decorated with encryption.
     * @param pK Key to encrypt the stream.
     * @return Decorated Stream with encryption.
     * @throws CryptoException Thrown if there is a problem with the key.
     */
    public InputStream encryptedInputStream(final InputStream stream, final Key pK)
            throws CryptoException {
        return inputStream(stream, checkKey(pK), Cipher.ENCRYPT_MODE);
    }

    /**
     * Decorate the given input stream with decryption. Decrypts symmetrical and asymmetrical keys!
     *
     * @param stream InputStream to be decorated with decryption.
     * @param pK Key to decrypt the stream.
     * @return Decorated Stream with decryption.
     * @throws CryptoException Thrown if there is a problem with the key.
     */
    public InputStream decryptedInputStream(final InputStream stream, final Key pK)
            throws CryptoException {
        return inputStream(stream, checkKey(pK), Cipher.DECRYPT_MODE);
    }

    /**
     * Transparently wrap the given OutputStream with a cipher. Works with symmetrical and asymmetrical keys!
     *
     * @param stream (Parent) stream to be decorated.
     * @param key Key for the cipher.
     * @param mode Cipher mode (encryption or decryption).
     * @return Decorated OutputStream.
     * @throws CryptoException Thrown if there is a problem with the crypto configuration.
     */
    private static OutputStream outputStream(final OutputStream stream, final Key key, final int mode)
            throws CryptoException {
        try {
            final Cipher cipher = Cipher.getInstance(key.getAlgorithm());
            cipher.init(mode, key);
            return new CipherOutputStream(stream, cipher);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Transparently wrap the given InputStream with a cipher. Works with symmetrical and asymmetrical keys!
     *
     * @param stream (Parent) stream to be decorated.
     * @param key Key for the cipher.
     * @param mode Cipher mode (encryption or decryption).
     * @return Decorated InputStream.
     * @throws CryptoException Thrown if there is a problem with the crypto configuration.
     */
    private static InputStream inputStream(final InputStream stream, final Key key, final int mode)
            throws CryptoException {
        try {
            final Cipher cipher = Cipher.getInstance(key.getAlgorithm());
            cipher.init(mode, key);
            return new CipherInputStream(stream, cipher);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Sign the hash of a message with the PKCS#8 encoded private key from the given file.
     *
     * @param m Message to sign.
     * @param privateKeyFile Private key file.
     * @return Signature of the message in hex format.
     * @throws CryptoException Thrown if there are any problems with the private key.
     */
    public String sign(final String m, final String privateKeyFile) throws CryptoException {
        return bytesToHex(sign(m.getBytes(StandardCharsets.UTF_8), privateKeyFile));
    }

    /**
     * Sign the hash of a message with the PKCS#8 encoded private key from the given file.
     *
     * @param m Message to sign.
     * @param privateKeyFile Private key file.
     * @return Signature of the message.
     * @throws CryptoException Thrown if there are any problems with the private key.
     */
    public byte[] sign(final byte[] m, final String privateKeyFile) throws CryptoException {
        return sign(m, loadAsymPrivateKey(privateKeyFile));
    }

    /**
     * Sign the hash of a message with the given private key.
     *
     * @param m Message to sign.
     * @param pK Private key.
     * @return Signature of the message.
     * @throws CryptoException Thrown if signature is not successful.
     */
    public byte[] sign(final byte[] m, final PrivateKey pK) throws CryptoException {
        try {
            final Signature rsaSig = Signature.getInstance(getSignAlgo());
            rsaSig.initSign(pK);
            final byte[] mHash = hash(m);
            rsaSig.update(mHash);
            return rsaSig.sign();
        } catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Verify the signature of the message.
     *
     * @param sign Hex format signature.
     * @param publicKeyFile X.509 encoded public key file.
     * @param original The message for verification.
     * @return True if the signature matches the message.
     * @throws CryptoException Thrown when the signature could not be checked.
     */
    public boolean verify(final String sign, final String publicKeyFile, final String original) throws CryptoException {
        return this.verify(hexStringToByteArray(sign), publicKeyFile, original.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Verify the signature of the message.
     *
     * @param sign Signature.
     * @param publicKeyFile X.509 encoded public key file.
     * @param original The message for verification.
     * @return True if the signature matches the message.
     * @throws CryptoException Thrown when the signature could not be checked.
     */
    public boolean verify(final byte[] sign, final String publicKeyFile, final byte[] original)
            throws CryptoException {
        return verify(sign, loadPublicKey(publicKeyFile), original);
    }

    /**
     * Verify the signature of the message.
     *
     * @param sign Signature.
     * @param pK Public key.
     * @param original The message for verification.
     * @return True if the signature matches the message, false also if the signature is malformed.
     * @throws CryptoException Thrown when the signature could not be checked.
     */
    public boolean verify(final byte[] sign, final PublicKey pK, final byte[] original)
            throws CryptoException {
        try {
            final Signature rsaSig = Signature.getInstance(getSignAlgo());
            rsaSig.initVerify(pK);
            rsaSig.update(hash(original));

            return rsaSig.verify(sign);
        } catch (SignatureException e) {
            LOGGER.error("Failed verify. Returning FALSE! " + e.getMessage(), e);
            return false;
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }
    }

    static String bytesToHex(final byte[] bytes) {
        final char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            final int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    private static final int RADIX_HEX = 16;
    private static byte[] hexStringToByteArray(String s) {
        // pad odd-length input to full bytes
        if (s.length() % 2 != 0) {
            s += "0";
        }
        final int len = s.length();
        final byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), RADIX_HEX) << 4)
                    + Character.digit(s.charAt(i + 1), RADIX_HEX));
        }
        return data;
    }

    /**
     * Hash the given data.
     *
     * @param data Data to be hashed.
     * @return Hashed data.
     * @throws CryptoException No valid hash algorithm found.
     */
    public byte[] hash(final byte[] data) throws CryptoException {
        try {
            final MessageDigest md = MessageDigest.getInstance(getHashAlgo());
            md.update(data);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Load a PKCS#8 encoded private key file.
     *
     * @param source File to load the private key from.
     * @return Loaded private key instance.
     * @throws CryptoException Thrown if any problem occured.
     */
    public PrivateKey loadAsymPrivateKey(final String source) throws CryptoException {
        try {
            final byte[] key = load(source);
            final KeyFactory keyFactory = KeyFactory.getInstance(getAsyCryptoAlgo());
            final PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(key);
            return keyFactory.generatePrivate(keySpec);
        } catch (IOException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Load a raw symmetrical key file.
     *
     * @param source File to load the key from.
     * @return Loaded secret key instance.
     * @throws CryptoException Thrown if any problem occured.
     */
    public SecretKey loadSymPrivateKey(final String source) throws CryptoException {
        try {
            final byte[] key = load(source);
            final KeySpec keySpec;

            if ("DES".equals(getSymCryptoAlgo())) {
                keySpec = new DESKeySpec(key);
            } else {
                keySpec = new SecretKeySpec(key, getSymCryptoAlgo());
            }

            final SecretKeyFactory skf = SecretKeyFactory.getInstance(getSymCryptoAlgo());
            return skf.generateSecret(keySpec);
        } catch (IOException | InvalidKeySpecException | NoSuchAlgorithmException
                | InvalidKeyException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Load an X.509 encoded public key file.
     *
     * @param source File to load the public key from.
     * @return Loaded public key instance.
     * @throws CryptoException Thrown if any problem occured.
     */
    public PublicKey loadPublicKey(final String source) throws CryptoException {
        try {
            final byte[] key = load(source);
            final X509EncodedKeySpec keySpec = new X509EncodedKeySpec(key);
            final KeyFactory keyFactory = KeyFactory.getInstance(getAsyCryptoAlgo());
            return keyFactory.generatePublic(keySpec);
        } catch (IOException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Low level key loading.
     * @param source File to read.
     * @return Content of the file.
     * @throws java.io.IOException Thrown if the file could not be read.
     */
    private static byte[] load(final String source) throws IOException {
        try (FileInputStream stream = new FileInputStream(source)) {
            byte[] key = new byte[stream.available()];
            stream.read(key);
            return key;
        }
    }

    /**
     * Generate new asymmetrical {@link KeyPair KeyPairs} and save them encoded without any PEM blocks.
     *
     * @param size Key size (in bits) to generate.
     * @param keyPrefix Prefix of the file name. Can also be a path (with trailing '/').
     * @return The generated keypairs.
     * @throws CryptoException Thrown if any problem occured.
     */
    public KeyPair generateAndSaveAsymKeys(final int size, final String keyPrefix)
            throws CryptoException {
        try {
            final KeyPairGenerator keyGen = KeyPairGenerator.getInstance(getAsyCryptoAlgo());
            final SecureRandom random = new SecureRandom();
            keyGen.initialize(size, random);

            final KeyPair keyPair = keyGen.generateKeyPair();
            final PKCS8EncodedKeySpec privateSpec =
                    new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded());
            final X509EncodedKeySpec publicSpec =
                    new X509EncodedKeySpec(keyPair.getPublic().getEncoded());

            save(privateSpec.getEncoded(), keyPrefix + PRIVATE_KEY_DEFAULT_FILE_NAME);
            save(publicSpec.getEncoded(), keyPrefix + PUBLIC_KEY_DEFAULT_FILE_NAME);
            return keyPair;
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Generate a new symmetrical key and save it raw without any PEM blocks.
     *
     * @param size Key size (in bits) to generate.
     * @param keyPrefix Prefix of the file name. Can also be a path (with trailing '/').
     * @return Generated key.
     * @throws CryptoException Thrown if any problem occured.
     */
    public Key generateAndSaveSymKey(final int size, final String keyPrefix) throws CryptoException {
        try {
            final KeyGenerator keyGen = KeyGenerator.getInstance(getSymCryptoAlgo());
            final SecureRandom random = new SecureRandom();
            keyGen.init(size, random);

            final SecretKey key = keyGen.generateKey();
            save(key.getEncoded(), keyPrefix + PRIVATE_SYM_KEY_DEFAULT_FILE_NAME);
            return key;
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Get a symmetrical key directly from the given String.
     * @param key Key material, read as ISO-8859-1 bytes.
     * @return Secret key for the symmetrical algorithm.
     */
    public Key getSymKey(String key){
        return new SecretKeySpec(key.getBytes(StandardCharsets.ISO_8859_1), getSymCryptoAlgo());
    }

    private static void save(final byte[] data, final String target) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(target)) {
            stream.write(data);
        }
    }

    private String getHashAlgo() {
        return hashAlgo;
    }

    private String getSignAlgo() {
        return signAlgo;
    }

    private String getAsyCryptoAlgo() {
        return asyCryptoAlgo;
    }

    private String getSymCryptoAlgo() {
        return symCryptoAlgo;
    }

}

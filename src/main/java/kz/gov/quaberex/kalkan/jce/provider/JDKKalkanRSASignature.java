/*
 * A JCA SignatureSpi for RSA over SHA-1. Data goes into a SHA1Digest, and the final hash is passed
 * with the key bytes and the fixed identifier HashAlg to native SignHash or VerifyHash. Signing
 * needs a JDKKalkanRSAPrivateKey, while verifying takes any RSAPublicKey, whose encoded form is
 * shortened before it reaches native code. engineSign reverses the native signature bytes, and
 * engineVerify reverses its input back, so native code always sees its own byte order. Parameter
 * setters throw, and the getters return null.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;

import kz.gov.quaberex.kalkan.crypto.Digest;
import kz.gov.quaberex.kalkan.crypto.digests.SHA1Digest;
import kz.gov.quaberex.kalkan.util.ByteUtils;

public class JDKKalkanRSASignature extends SignatureSpi {

    private Digest digest = new SHA1Digest();

    private JDKKalkanRSAPrivateKey privKey = null;
    private PublicKey pubKey = null;

    /**
     * Passed unchanged to both native calls as the hash algorithm identifier.
     */
    private static final int HashAlg = 0x8004;

    private native int SignHash(byte[] hash, int hashLength, int hashAlg, byte[] privateKey, int privateKeyLength, byte[] signature, int[] signatureSize);

    private native int VerifyHash(byte[] hash, int hashLength, int hashAlg, byte[] publicKey, int publicKeyLength, byte[] signature, int signatureLength);


    protected void engineInitVerify(PublicKey publicKey) throws java.security.InvalidKeyException {
        if (!(publicKey instanceof RSAPublicKey)) {
            throw new InvalidKeyException("Supplied key (" + getType(publicKey)
                    + ") is not a RSAPublicKey instance");
        }
        this.pubKey = publicKey;
        // Resetting here discards any data fed before this init.
        digest.reset();
    }

    protected void engineInitSign(PrivateKey privateKey) throws java.security.InvalidKeyException {
        if (!(privateKey instanceof JDKKalkanRSAPrivateKey)) {
            throw new InvalidKeyException("Supplied key (" + getType(privateKey)
                    + ") is not a JDKKalkanRSAPrivateKey instance");
        }
        this.privKey = (JDKKalkanRSAPrivateKey) privateKey;
        digest.reset();
    }

    /**
     * Null-safe, so a null key yields the message "Supplied key (null) is not a RSAPublicKey
     * instance".
     */
    private String getType(Object o) {
        if (o == null) {
            return null;
        }
        return o.getClass().getName();
    }

    protected void engineUpdate(byte b) throws SignatureException {
        digest.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        digest.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
        if (this.privKey == null)
            throw new SignatureException("Signer is not ready: private key is empty");

        byte[] hash = new byte[digest.getDigestSize()];

        digest.doFinal(hash, 0);

        int[] signSize = new int[16];
        // 1024 is the buffer capacity passed in; native code writes the actual signature length
        // back into signSize[0], which the trim below uses.
        signSize[0] = 1024;

        byte[] signature = new byte[signSize[0]];

        byte[] privateKeyBytes = this.privKey.getEncoded();
        int result = SignHash(hash, hash.length, HashAlg, privateKeyBytes, privateKeyBytes.length, signature, signSize);
        // if not success throw exception;
        if (result != 0) {
            throw new SignatureException("Signature error: " + result);
        }
        // trim to the actual signature size and reverse the byte order
        byte[] sigBytes = new byte[signSize[0]];
        System.arraycopy(signature, 0, sigBytes, 0, signSize[0]);
        // The caller receives the trimmed signature with its bytes in reverse order.
        return ByteUtils.inverseCopyByte(sigBytes, 0, sigBytes.length);
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        // Undoes the reversal done by engineSign so native code gets the byte order it produced.
        byte[] reversedSigBytes = ByteUtils.inverseCopyByte(sigBytes, 0, sigBytes.length);

        if (this.pubKey == null)
            throw new SignatureException("Signer is not ready: public key is empty");

        byte[] hash = new byte[digest.getDigestSize()];

        digest.doFinal(hash, 0);

        // Verification uses the key's standard encoded form, which must be at least 24 bytes for
        // the strip below.
        byte[] key = this.pubKey.getEncoded();

        // strip the encoding header after the first two bytes before passing the key to native code
        int toStrip = key.length >= 293 ? 24 : 22;
        // Example: a 294-byte key gives toStrip 24 and a 270-byte result holding bytes 0–1 then
        // bytes 26–293; a 162-byte key gives toStrip 22 and a 140-byte result.
        byte[] strippedKey = new byte[key.length - toStrip];

        System.arraycopy(key, 0, strippedKey, 0, 2);
        System.arraycopy(key, toStrip + 2, strippedKey, 2, key.length - toStrip - 2);

        int result = VerifyHash(hash, hash.length, HashAlg, strippedKey, strippedKey.length, reversedSigBytes, reversedSigBytes.length);

        if (result < 0)
            throw new SignatureException("Verify error");

        // 0 means valid; a positive code returns false without throwing.
        return (result == 0);
    }

    @SuppressWarnings("deprecation")
    protected void engineSetParameter(AlgorithmParameterSpec arg0) {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    @Override
    protected void engineSetParameter(String s, Object obj) {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    @Override
    protected Object engineGetParameter(String s) {
        // No parameters are exposed, so callers get null rather than an exception, unlike the
        // setters.
        return null;
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }
}

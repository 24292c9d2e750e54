/*
 * A JCA SignatureSpi that hashes incoming bytes with a Java Digest and passes the finished hash to
 * native routines that sign or verify it. initVerify takes key bytes, algorithm OID and parameter
 * bytes from a JCEECPublicKey, while initSign keeps the encoded JCEECPrivateKey; both reset the
 * digest. The update methods feed that digest, and sign or verify finish it, so each result covers
 * the data fed since the last init or finish. The nested class binds the GOST 34.11 digest and
 * gives the no-argument constructor that provider lookup needs.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.security.InvalidKeyException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.X509ObjectIdentifiers;
import kz.gov.quaberex.kalkan.crypto.Digest;
import kz.gov.quaberex.kalkan.crypto.digests.KalkanGOST3411Digest;

public class JDKKalkanGOST3410Signer extends SignatureSpi implements PKCSObjectIdentifiers, X509ObjectIdentifiers {

    /**
     * One digest serves both signing and verifying; init resets it, and doFinal in engineSign or
     * engineVerify ends each run.
     */
    Digest digest = null;
    byte[] publicKeyBytes = null;

    byte[] privateKeyBytes = null;

    String publicKeyAlgOid = "";
    /**
     * Null when the key has no parameter bytes; engineVerify replaces that with a one-byte
     * placeholder of declared length 0.
     */
    byte[] publicKeyParams = null;

    /**
     * Returns 0 on success; signatureSize[0] carries the buffer capacity into the call.
     */
    private native int SignHash(byte[] hash, int hashLength, byte[] privateKey, int privateKeyLength, byte[] signature, int[] signatureSize);


    /**
     * engineVerify reads a negative result as an error, 0 as a valid signature and any positive
     * value as invalid.
     */
    private native int VerifyHashEx(byte[] hash, int hashLength, String publicKeyAlgOid, byte[] publicKeyParams, int paramsLen, byte[] publicKey, int publicKeyLength, byte[] signature, int[] signatureSize);

    protected JDKKalkanGOST3410Signer(Digest digest) {
        this.digest = digest;
    }

    protected void engineInitVerify(PublicKey publicKey) throws java.security.InvalidKeyException {
        if (publicKey instanceof JCEECPublicKey)   {
            publicKeyBytes = ((JCEECPublicKey)publicKey).getKeyBytes();
            publicKeyAlgOid = ((JCEECPublicKey)publicKey).getAlgOid();
            publicKeyParams = ((JCEECPublicKey)publicKey).getParamsBytes();
            digest.reset();
        }
        else  {
            throw new InvalidKeyException("Can't recognize key " + publicKey.toString());
        }
    }

    /**
     * The random source is ignored; signing state depends only on the key.
     */
    protected void engineInitSign(PrivateKey privateKey, SecureRandom random) throws java.security.InvalidKeyException {
        engineInitSign(privateKey);
    }

    protected void engineInitSign(PrivateKey privateKey) throws java.security.InvalidKeyException {
        if (privateKey instanceof JCEECPrivateKey) {
            // The encoded private key is handed to native code unchanged.
            privateKeyBytes = privateKey.getEncoded();
            digest.reset();
        }
        else {
            throw new InvalidKeyException("Can't recognize key " + privateKey.toString());
        }
    }

    protected void engineUpdate(byte b) throws SignatureException {
        digest.update(b);
    }

    protected void engineUpdate(byte[] b, int off, int len) throws SignatureException {
        digest.update(b, off, len);
    }

    protected byte[] engineSign() throws SignatureException {
        if (privateKeyBytes == null)
        {
            throw new SignatureException("The private key is empty");
        }

        byte[] hash = new byte[digest.getDigestSize()];

        digest.doFinal(hash, 0);

        // Only element 0 is used, as the size passed in; the full 64-byte buffer is returned
        // whatever the call writes there.
        int[] signSize = new int[16];
        signSize[0] = 64;

        byte[] signature = new byte[signSize[0]];

        // Any nonzero code is reported in the exception message, e.g. "Signature error: 5".
        int result = SignHash(hash, hash.length, privateKeyBytes, privateKeyBytes.length, signature, signSize);
        //if not success throw exception;
        if (result != 0)
        {
            throw new SignatureException("Signature error: " + result);
        }

        return signature;
    }

    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (publicKeyBytes == null)
        {
            throw new SignatureException("The public key is empty");
        }

        byte[] hash = new byte[digest.getDigestSize()];

        digest.doFinal(hash, 0);

        int paramsLen = 0;
        byte[] params = publicKeyParams;

        // Native code always gets a non-null array; when the key has no parameters, a single zero
        // byte is passed with paramsLen 0.
        if (params == null)
        {
            params = new byte[1];
            params[0] = 0;
        }
        else
        {
            paramsLen = params.length;
        }

        int[] signSize = new int[16];
        // The real signature length is passed so native code knows how many bytes to read.
        signSize[0] = sigBytes.length;

        int result = VerifyHashEx(hash, hash.length, publicKeyAlgOid, params, paramsLen, publicKeyBytes, publicKeyBytes.length, sigBytes, signSize);
        //if not success throw exception;
        if (result < 0)
        {
            throw new SignatureException("Verify error");
        }
        // Result 0 gives true; any positive code gives false without throwing.
        return (result == 0);
    }

    /**
     * All parameter methods throw, so the only configuration is the key passed at init.
     */
    protected void engineSetParameter(AlgorithmParameterSpec params) {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    /**
     * @deprecated
     */
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    /**
     * @deprecated
     */
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException("engineSetParameter unsupported");
    }

    /**
     * Fixes the digest to KalkanGOST3411Digest behind a public no-argument constructor, the form a
     * provider instantiates by reflection.
     */
    static public class Kalkanecgost3410 extends JDKKalkanGOST3410Signer {

        public Kalkanecgost3410() {
            super(new KalkanGOST3411Digest());
        }
    }

}

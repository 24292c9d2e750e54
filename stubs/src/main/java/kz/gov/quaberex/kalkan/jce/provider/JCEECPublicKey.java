package kz.gov.quaberex.kalkan.jce.provider;

import java.io.IOException;
import java.security.interfaces.ECPublicKey;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * Stand-in for the KALKAN library's EC public key: Bouncy Castle's, with the parts its native GOST engine
 * reads.
 */
public class JCEECPublicKey extends org.bouncycastle.jce.provider.JCEECPublicKey {

    public JCEECPublicKey(ECPublicKey key) {
        super(key);
    }

    /**
     * The bits of the public key.
     */
    public byte[] getKeyBytes() {
        return keyInfo().getPublicKeyData().getBytes();
    }

    public String getAlgOid() {
        return keyInfo().getAlgorithmId().getObjectId().getId();
    }

    /**
     * The DER of the key's parameters, null if it has none.
     */
    public byte[] getParamsBytes() {
        DEREncodable parameters = keyInfo().getAlgorithmId().getParameters();
        return parameters == null ? null : parameters.getDERObject().getDEREncoded();
    }

    private SubjectPublicKeyInfo keyInfo() {
        try {
            return SubjectPublicKeyInfo.getInstance(ASN1Object.fromByteArray(getEncoded()));
        } catch (IOException e) {
            throw new IllegalStateException("Malformed public key", e);
        }
    }
}

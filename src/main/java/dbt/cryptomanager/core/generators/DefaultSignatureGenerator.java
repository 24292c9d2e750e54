/*
 * Turns a byte array into a Base64 CMS SignedData signature, using the key and certificate from a
 * KeyLoader and adding no extra attribute tables. sign chooses the digest through
 * extractSignAlgorithm, registers the single signer, attaches a store holding the signer
 * certificate, then encodes the result. Each call builds a fresh generator, so calls share no
 * state. Both CertStore.getInstance and generate ask for the provider named KALKAN, so a provider
 * with that name must already be registered.
 */
package dbt.cryptomanager.core.generators;

import dbt.cryptomanager.core.keys.KeyLoader;

import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessable;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedDataGenerator;

public class DefaultSignatureGenerator implements SignatureGenerator {

    @Override
    public String sign(KeyLoader keyLoader, byte[] dataForSign) throws Exception {

        X509Certificate certificate = keyLoader.getCertificate();
        PrivateKey privateKey = keyLoader.getPrivateKey();


        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

        String algorithm = extractSignAlgorithm(certificate);
        generator.addSigner(privateKey, certificate, algorithm);

        CertStore chainStore = createCertStore(certificate);
        generator.addCertificatesAndCRLs(chainStore);

        CMSProcessable content = new CMSProcessableByteArray(dataForSign);

        CMSSignedData messageProtocol7;
        byte[] sign;
        try {
            // Any failure in generation or encoding is replaced by a plain Exception with a fixed
            // message, so callers get no cause attached.
            messageProtocol7 = generator.generate(content, false, "KALKAN");
            sign = messageProtocol7.getEncoded();
        } catch (Exception e) {
            throw new Exception("Не удалось сформировать подпись!");
        }

        return Base64.getEncoder().encodeToString(sign);
    }

    /**
     * Maps the certificate's signature algorithm OID to a digest constant. sha1WithRSA gives SHA1,
     * sha256WithRSA gives SHA256, and the KNCA GOST 34.311-95/34.310-2004 OID gives GOST34311_95.
     * Every other OID, including unknown ones, falls through to GOST3411_GT.
     */
    private static String extractSignAlgorithm(X509Certificate certificate) {
        String algorithm;
        if (certificate.getSigAlgOID().equals(PKCSObjectIdentifiers.sha1WithRSAEncryption.getId())) {
            algorithm = CMSSignedDataGenerator.DIGEST_SHA1;
        }
        else if (certificate.getSigAlgOID().equals(PKCSObjectIdentifiers.sha256WithRSAEncryption.getId()))
        {
            algorithm = CMSSignedDataGenerator.DIGEST_SHA256;
        }
        else if (certificate.getSigAlgOID().equals(KNCAObjectIdentifiers.gost34311_95_with_gost34310_2004.getId()))
        {
            algorithm = CMSSignedDataGenerator.DIGEST_GOST34311_95;
        }
        else
        {
            algorithm = CMSSignedDataGenerator.DIGEST_GOST3411_GT;
        }
        return algorithm;
    }

    /**
     * Wraps only the signing certificate in a Collection store; no issuer certificates are added.
     */
    private static CertStore createCertStore(X509Certificate certificate) throws Exception {
        List<X509Certificate> list = new ArrayList<>();
        list.add(certificate);
        return CertStore.getInstance("Collection", new CollectionCertStoreParameters(list), "KALKAN");
    }

}

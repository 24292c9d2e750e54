/*
 * Builds a Base64 CMS SignedData signature for the signer. The signer carries an attribute table
 * fixed at construction, plus an unsigned table made from a time-stamp response. sign asks
 * TimeStampSender for a time stamp over the raw data and converts it with
 * TimeStampToAttributeTableConverter. It then hands both tables, the certificate and the chosen
 * digest to the project's SignedDataGenerator, and passes signatureField along when generating.
 * The KeyLoader supplies only the certificate here; no private key is read from it.
 */
package dbt.cryptomanager.core.generators;

import dbt.cryptomanager.core.generators.extended.SignedDataGenerator;
import dbt.cryptomanager.core.keys.KeyLoader;
import dbt.cryptomanager.core.utils.TimeStampSender;
import dbt.cryptomanager.core.utils.TimeStampToAttributeTableConverter;

import java.io.IOException;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.asn1.cms.AttributeTable;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessable;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.quaberex.kalkan.tsp.TimeStampResponse;

public class EsedoCryptoleaderSignatureGenerator implements SignatureGenerator {

    /**
     * Set once by a constructor and given to addSigner on every sign call, so every signature from
     * one instance shares it.
     */
    private final AttributeTable attributes;
    private final String signatureField;

    /**
     * Expects attributes as Base64 of a DER-encoded ASN.1 SET, which
     * convertByteArrayToAttributeTable parses. A string that is not valid Base64 makes decode
     * throw IllegalArgumentException.
     */
    public EsedoCryptoleaderSignatureGenerator(String attributes, String signatureField) throws IOException {
        Base64.Decoder decoder = Base64.getDecoder();
        this.attributes = convertByteArrayToAttributeTable(decoder.decode(attributes));
        this.signatureField = signatureField;
    }

    /**
     * Takes a ready table as is; the reference is stored without copying or checking.
     */
    public EsedoCryptoleaderSignatureGenerator(AttributeTable attributes, String signatureField) {
        this.attributes = attributes;
        this.signatureField = signatureField;
    }

    @Override
    public String sign(KeyLoader keyLoader, byte[] dataForSign) throws Exception {
        SignedDataGenerator signedDataGenerator = new SignedDataGenerator();
        CMSProcessable content = new CMSProcessableByteArray(dataForSign);

        X509Certificate certificate = keyLoader.getCertificate();

        String algorithm = extractSignAlgorithm(certificate);

        // TimeStamp request
        TimeStampResponse timeStampResponse = TimeStampSender.sendRequest(certificate, dataForSign);

        // The time stamp is fetched before addSigner because its converted table is one of
        // addSigner's arguments.
        AttributeTable unsignedAttr = TimeStampToAttributeTableConverter.convert(timeStampResponse);

        signedDataGenerator.addSigner(certificate, algorithm, attributes, unsignedAttr);

        CertStore chainStore = createCertStore(certificate);
        signedDataGenerator.addCertificatesAndCRLs(chainStore);

        CMSSignedData signedData = signedDataGenerator.generate(content, false, signatureField, "KALKAN");

        Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(signedData.getEncoded());
    }

    /**
     * Parses the bytes as one ASN.1 object, views it as a SET and wraps that set in an
     * AttributeTable.
     */
    private static AttributeTable convertByteArrayToAttributeTable(byte[] bytes) throws IOException {
        ASN1Object asn1Object = ASN1Object.fromByteArray(bytes);
        ASN1Set instance = ASN1Set.getInstance(asn1Object);
        return new AttributeTable(instance);
    }

    /**
     * Same OID-to-digest mapping as the default generator; unmatched OIDs get DIGEST_GOST3411_GT.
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

    private static CertStore createCertStore(X509Certificate certificate) throws Exception {
        List<X509Certificate> list = new ArrayList<>();
        list.add(certificate);
        return CertStore.getInstance("Collection", new CollectionCertStoreParameters(list), "KALKAN");
    }

}

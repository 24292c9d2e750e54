/*
 * Produces a Base64 CMS SignedData signature. Its signer holds signed attributes built from an
 * OCSP response, the file names and the signing date, plus an unsigned time-stamp table. sign runs
 * in a fixed order: it reads the certificate and key and fetches the OCSP response through
 * OCSPManager. It feeds that response, filesNames and signDate into AttributeGenerator, then
 * requests a time stamp over the raw data. Finally it registers the signer with both tables,
 * attaches a single-certificate store and generates with the provider named KALKAN.
 * getEncodedSignedAttributes is a separate static helper that DER-encodes a set.
 */
package dbt.cryptomanager.core.generators;

import dbt.cryptomanager.core.keys.KeyLoader;
import dbt.cryptomanager.core.utils.AttributeGenerator;
import dbt.cryptomanager.core.utils.OCSPManager;
import dbt.cryptomanager.core.utils.TimeStampSender;
import dbt.cryptomanager.core.utils.TimeStampToAttributeTableConverter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kz.gov.quaberex.kalkan.asn1.DEROutputStream;
import kz.gov.quaberex.kalkan.asn1.DERSet;
import kz.gov.quaberex.kalkan.asn1.cms.AttributeTable;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessable;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.quaberex.kalkan.tsp.TimeStampResponse;

public class EsedoSignatureGenerator implements SignatureGenerator {

    /**
     * filesNames and signDate are passed unchanged to AttributeGenerator.generate on every sign
     * call; this class never parses them.
     */
    private final String filesNames;
    private final String signDate;

    public EsedoSignatureGenerator(String filesNames, String signDate) {
        this.filesNames = filesNames;
        this.signDate = signDate;
    }

    @Override
    public String sign(KeyLoader keyLoader, byte[] dataForSign) throws Exception {

        X509Certificate certificate = keyLoader.getCertificate();
        PrivateKey privateKey = keyLoader.getPrivateKey();

        OCSPManager ocspManager = new OCSPManager(certificate);

        byte[] ocspResponse = ocspManager.getBinaryOCSPResponse();

        AttributeGenerator attributeGenerator = new AttributeGenerator();
        // generate and the getter on the next line act on the same fresh AttributeGenerator, so
        // keep generate first.
        attributeGenerator.generate(certificate, ocspResponse, filesNames, signDate);
        final AttributeTable signedAttributesTable = attributeGenerator.getLastGeneratedTableAsAttributeTable();

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();

        String algorithm = extractSignAlgorithm(certificate);

        // TimeStamp request
        TimeStampResponse timeStampResponse = TimeStampSender.sendRequest(certificate, dataForSign);

        // Passed as the last addSigner argument, next to the signed table built from the OCSP
        // data.
        AttributeTable unsignedAttr = TimeStampToAttributeTableConverter.convert(timeStampResponse);

        generator.addSigner(privateKey, certificate, algorithm, signedAttributesTable, unsignedAttr);

        CertStore chainStore = createCertStore(certificate);
        generator.addCertificatesAndCRLs(chainStore);

        CMSProcessable content = new CMSProcessableByteArray(dataForSign);

        CMSSignedData messageProtocol7;
        byte[] sign;
        try {
            messageProtocol7 = generator.generate(content, false, "KALKAN");
            sign = messageProtocol7.getEncoded();
        } catch (Exception e) {
            // Only failures from generate and getEncoded are wrapped in this fixed-message
            // Exception. OCSP, attribute and time-stamp errors earlier in sign propagate
            // unchanged.
            throw new Exception("Не удалось сформировать подпись!");
        }

        return Base64.getEncoder().encodeToString(sign);
    }

    /**
     * DER-encodes the given set through a DEROutputStream into a fresh byte array; a null set
     * yields null rather than an exception.
     */
    public static byte[] getEncodedSignedAttributes(DERSet signedAttributes) throws IOException {
        if (signedAttributes != null) {
            ByteArrayOutputStream bOut = new ByteArrayOutputStream();
            DEROutputStream aOut = new DEROutputStream(bOut);
            aOut.writeObject(signedAttributes);
            return bOut.toByteArray();
        }
        return null;
    }

    /**
     * Digest choice mirrors the other generators: only the three listed OIDs map to SHA1, SHA256
     * or GOST34311_95, and everything else maps to GOST3411_GT.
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
     * The store carries just the signing certificate.
     */
    private static CertStore createCertStore(X509Certificate certificate) throws Exception {
        List<X509Certificate> list = new ArrayList<>();
        list.add(certificate);
        return CertStore.getInstance("Collection", new CollectionCertStoreParameters(list), "KALKAN");
    }

}

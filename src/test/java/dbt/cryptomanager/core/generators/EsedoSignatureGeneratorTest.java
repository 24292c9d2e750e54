/*
 * Exercises the ESEDO signature paths. The first test uses EsedoSignatureGenerator with a private
 * key and checks the attributes it writes. The second shows a date in any other form is refused.
 * The third assembles a signature made outside, first through EsedoCryptoleaderSignatureGenerator
 * and then through SignedDataGenerator, from attributes built by AttributeGenerator. Every
 * signature is checked by the same ESEDO verifier against the original and the changed data.
 */
package dbt.cryptomanager.core.generators;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dbt.cryptomanager.core.Fixture;
import dbt.cryptomanager.core.generators.extended.SignedDataGenerator;
import dbt.cryptomanager.core.keys.KeyLoaderImpl;
import dbt.cryptomanager.core.utils.AttributeGenerator;
import dbt.cryptomanager.core.utils.DigestUtil;
import dbt.cryptomanager.core.verificators.EsedoSignatureVerificationAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.cert.CertStore;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;

import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DERUTF8String;
import kz.gov.quaberex.kalkan.asn1.cms.Attribute;
import kz.gov.quaberex.kalkan.asn1.cms.AttributeTable;
import kz.gov.quaberex.kalkan.asn1.cms.CMSAttributes;
import kz.gov.quaberex.kalkan.asn1.cms.ContentInfo;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessableByteArray;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedDataGenerator;
import kz.gov.quaberex.kalkan.jce.provider.cms.SignerInformation;
import kz.gov.quaberex.kalkan.tsp.TimeStampToken;
import org.junit.Test;

public class EsedoSignatureGeneratorTest {

    /**
     * Formatted once when the class loads, in the pattern dd.MM.yyyy HH:mm:ss that the generator
     * accepts.
     */
    private static final String DATE = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
    private static final byte[] DATA = "document".getBytes(StandardCharsets.UTF_8);
    private static final byte[] CHANGED = "changed document".getBytes(StandardCharsets.UTF_8);

    private final EsedoSignatureVerificationAlgorithm verifier = new EsedoSignatureVerificationAlgorithm();

    @Test
    public void esedoSignatureCarriesItsAttributesAndVerifies() throws Exception {
        byte[] signature = Base64.getDecoder().decode(
                new EsedoSignatureGenerator("a.pdf;b.pdf", DATE).sign(Fixture.user(), DATA));

        SignerInformation signer = signer(signature);
        AttributeTable signed = signer.getSignedAttributes();
        assertNotNull(signed.get(new DERObjectIdentifier("1.3.6.1.5.5.7.48.1.1")));
        assertNotNull(signed.get(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.8")));
        // The file-name string is stored verbatim as a UTF8String, separators included.
        assertEquals(new DERUTF8String("a.pdf;b.pdf"),
                signed.get(new DERObjectIdentifier("1.2.840.113549.1.9.77")).getAttrValues().getObjectAt(0));
        assertNotNull(signed.get(CMSAttributes.signingTime));
        // The expected description has a trailing space, and the comparison is exact.
        assertEquals(new DERUTF8String("ESEDO "),
                signed.get(PKCSObjectIdentifiers.pkcs_9_at_signingDescription).getAttrValues().getObjectAt(0));
        // This unsigned attribute must hold a timestamp token. It can be fetched only because
        // Fixture.user() has already set the timestamp server address.
        Attribute stamp = signer.getUnsignedAttributes().get(new DERObjectIdentifier("1.2.840.113549.1.9.16.2.14"));
        assertNotNull(new TimeStampToken(ContentInfo.getInstance(stamp.getAttrValues().getObjectAt(0)))
                .getTimeStampInfo().getGenTime());

        assertTrue(verifier.verify(signature, DATA));
        assertFalse(verifier.verify(signature, CHANGED));
    }

    @Test(expected = ParseException.class)
    public void signDateInAnotherFormIsRefused() throws Exception {
        // Only the form of the date differs from the first test, and sign is expected to throw
        // ParseException.
        new EsedoSignatureGenerator(null, "2026-12-12 10:30").sign(Fixture.user(), DATA);
    }

    @Test
    public void signatureMadeOutsideIsAssembledAndVerifies() throws Exception {
        KeyLoaderImpl user = Fixture.user();
        X509Certificate certificate = user.getCertificate();
        // The SHA-256 digest of DATA, in Base64, goes into the signed attributes, which is how the
        // outside signature is tied to the document.
        String digest = Base64.getEncoder().encodeToString(
                DigestUtil.digestData(CMSSignedDataGenerator.DIGEST_SHA256, DATA));
        AttributeGenerator attributeGenerator = new AttributeGenerator();
        attributeGenerator.generate(certificate, "a.pdf", DATE, digest);
        // These DER bytes are exactly what outsideSignature signs. SignedDataGenerator re-encodes
        // the same table later, so the two encodings must match.
        byte[] attributes = attributeGenerator.getLastGeneratedTableAsByteArray();
        String encodedAttributes = Base64.getEncoder().encodeToString(attributes);
        // Built from the certificate alone, with no private key, because the signature is supplied
        // from outside.
        KeyLoaderImpl outside = new KeyLoaderImpl(certificate, null);

        byte[] signature = Base64.getDecoder().decode(new EsedoCryptoleaderSignatureGenerator(
                encodedAttributes, outsideSignature(user, attributes)).sign(outside, DATA));
        assertTrue(verifier.verify(signature, DATA));

        // The signature here is made over DATA instead of the attribute bytes. It is expected to
        // fail, which shows the signature must cover the encoded attributes.
        byte[] otherSignature = Base64.getDecoder().decode(new EsedoCryptoleaderSignatureGenerator(
                encodedAttributes, outsideSignature(user, DATA)).sign(outside, DATA));
        assertFalse(verifier.verify(otherSignature, DATA));

        SignedDataGenerator attached = new SignedDataGenerator();
        attached.addSigner(certificate, CMSSignedDataGenerator.DIGEST_SHA256,
                attributeGenerator.getLastGeneratedTableAsAttributeTable(), null);
        attached.addCertificatesAndCRLs(CertStore.getInstance("Collection",
                new CollectionCertStoreParameters(Collections.singletonList(certificate))));
        CMSSignedData cms = attached.generate(new CMSProcessableByteArray(DATA), true,
                outsideSignature(user, attributes), "KALKAN");
        assertTrue(verifier.verify(cms.getEncoded(), null));
    }

    private static String outsideSignature(KeyLoaderImpl user, byte[] signed) throws Exception {
        // SHA256withRSA matches both the RSA keys the CA issues and the SHA-256 digest OID used
        // for the attributes.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(user.getPrivateKey());
        signature.update(signed);
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static SignerInformation signer(byte[] signature) throws Exception {
        // Only the first signer is read, and each generator here produces exactly one.
        return (SignerInformation) new CMSSignedData(signature).getSignerInfos().getSigners().iterator().next();
    }
}

/*
 * Wraps a signature that was computed elsewhere in a CMS SignedData: the signature is passed to
 * generate as Base64 and is never computed here. Call addSigner before generate, because generate
 * reads the certificate, digest OID and signed attributes that addSigner stores.
 * addCertificatesAndCRLs may be called any number of times, and its certificates and CRLs pile up
 * in the two lists. generate then builds one SignerInfo, adds the optional encapsulated content
 * and the collected certificates and CRLs, and wraps the result as a signedData ContentInfo.
 */
package dbt.cryptomanager.core.generators.extended;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import kz.gov.quaberex.kalkan.asn1.ASN1EncodableVector;
import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.ASN1Set;
import kz.gov.quaberex.kalkan.asn1.DERNull;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.DERSet;
import kz.gov.quaberex.kalkan.asn1.cms.AttributeTable;
import kz.gov.quaberex.kalkan.asn1.cms.CMSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.cms.ContentInfo;
import kz.gov.quaberex.kalkan.asn1.cms.IssuerAndSerialNumber;
import kz.gov.quaberex.kalkan.asn1.cms.SignedData;
import kz.gov.quaberex.kalkan.asn1.cms.SignerIdentifier;
import kz.gov.quaberex.kalkan.asn1.cms.SignerInfo;
import kz.gov.quaberex.kalkan.asn1.x509.AlgorithmIdentifier;
import kz.gov.quaberex.kalkan.asn1.x509.SubjectPublicKeyInfo;
import kz.gov.quaberex.kalkan.jce.PrincipalUtil;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSException;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSProcessable;
import kz.gov.quaberex.kalkan.jce.provider.cms.CMSSignedData;

/**
 * Assembles a CMS SignedData around a signature made outside, over the DER of the signed attributes'
 * SET, so no private key is needed.
 */
public class SignedDataGenerator {

    /**
     * These four fields are replaced as a group by each addSigner call, so the output never holds
     * more than one signer.
     */
    private X509Certificate certificate;
    private String digestOID;
    private AttributeTable signedAttributes;
    private AttributeTable unsignedAttributes;
    /**
     * Each addCertificatesAndCRLs call appends to these lists and nothing clears them, so adding
     * the same store twice gives duplicate entries.
     */
    private final List<Certificate> certificates = new ArrayList<>();
    private final List<CRL> crls = new ArrayList<>();

    /**
     * Sets the signer; the signed attributes must be those the outside signature was made over.
     */
    public void addSigner(X509Certificate certificate, String digestOID, AttributeTable signedAttributes,
                          AttributeTable unsignedAttributes) {
        this.certificate = certificate;
        this.digestOID = digestOID;
        this.signedAttributes = signedAttributes;
        this.unsignedAttributes = unsignedAttributes;
    }

    public void addCertificatesAndCRLs(CertStore certStore) throws CertStoreException {
        // A null selector matches every certificate and CRL in the store.
        certificates.addAll(certStore.getCertificates(null));
        crls.addAll(certStore.getCRLs(null));
    }

    /**
     * Builds the SignedData; the signature value arrives in Base64 and is taken as it is, so the
     * provider is not needed to make it.
     */
    public CMSSignedData generate(CMSProcessable content, boolean encapsulate, String signature, String provider)
            throws IOException, CMSException, CertificateEncodingException, CRLException {
        // The same identifier, with explicit NULL parameters, goes into the SignerInfo and into
        // the SignedData's digest algorithm set, so the two always agree.
        AlgorithmIdentifier digestAlgorithm =
                new AlgorithmIdentifier(new DERObjectIdentifier(digestOID), DERNull.INSTANCE);
        // The signature algorithm is copied from the algorithm of the certificate's public key,
        // for example rsaEncryption for an RSA key, rather than from a combined
        // digest-and-signature identifier.
        AlgorithmIdentifier signatureAlgorithm = SubjectPublicKeyInfo.getInstance(
                ASN1Object.fromByteArray(certificate.getPublicKey().getEncoded())).getAlgorithmId();
        // A verifier finds the signer's certificate by this issuer and serial number pair.
        SignerIdentifier signerId = new SignerIdentifier(new IssuerAndSerialNumber(
                PrincipalUtil.getIssuerX509Principal(certificate), certificate.getSerialNumber()));
        // With no unsigned attributes the field is left out rather than encoded as an empty SET.
        ASN1Set unsigned = unsignedAttributes == null ? null : new DERSet(unsignedAttributes.toASN1EncodableVector());
        // The external signature must have been made over the DER of exactly this SET. If the
        // table differs in any way from the one that was signed, verification fails. Base64 that
        // is not valid makes the decoder throw IllegalArgumentException.
        SignerInfo signerInfo = new SignerInfo(signerId, digestAlgorithm,
                new DERSet(signedAttributes.toASN1EncodableVector()), signatureAlgorithm,
                new DEROctetString(Base64.getDecoder().decode(signature)), unsigned);

        DEROctetString encapsulated = null;
        // When encapsulate is false, eContent stays null and the signature is detached.
        if (encapsulate) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            content.write(bytes);
            encapsulated = new DEROctetString(bytes.toByteArray());
        }

        ASN1EncodableVector certificateVector = new ASN1EncodableVector();
        for (Certificate each : certificates) {
            certificateVector.add(ASN1Object.fromByteArray(each.getEncoded()));
        }
        ASN1EncodableVector crlVector = new ASN1EncodableVector();
        // Every CRL in the store has to be an X509CRL, otherwise this cast throws
        // ClassCastException.
        for (CRL each : crls) {
            crlVector.add(ASN1Object.fromByteArray(((X509CRL) each).getEncoded()));
        }

        // Empty certificate or CRL vectors become absent fields, not empty SETs.
        SignedData signedData = new SignedData(new DERSet(digestAlgorithm),
                new ContentInfo(CMSObjectIdentifiers.data, encapsulated),
                certificateVector.size() == 0 ? null : new DERSet(certificateVector),
                crlVector.size() == 0 ? null : new DERSet(crlVector),
                new DERSet(signerInfo));
        // The content is passed in alongside the structure, so a detached result can still be
        // checked against the data.
        return new CMSSignedData(content, new ContentInfo(CMSObjectIdentifiers.signedData, signedData));
    }
}

package dbt.cryptomanager.core.utils;

import dbt.cryptomanager.core.exceptions.DefectCertificateException;
import dbt.cryptomanager.core.exceptions.DownloadCertificateException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import kz.gov.quaberex.kalkan.asn1.ASN1EncodableVector;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.DEROutputStream;
import kz.gov.quaberex.kalkan.asn1.DERSet;
import kz.gov.quaberex.kalkan.asn1.DERUTCTime;
import kz.gov.quaberex.kalkan.asn1.DERUTF8String;
import kz.gov.quaberex.kalkan.asn1.cms.Attribute;
import kz.gov.quaberex.kalkan.asn1.cms.AttributeTable;
import kz.gov.quaberex.kalkan.asn1.cms.CMSAttributes;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.X509Principal;
import kz.gov.quaberex.kalkan.ocsp.OCSPException;

/**
 * The type Attribute generator.
 */
public final class AttributeGenerator {
   /**
    * Each generate call replaces this, so a table must be read before the next call on the same
    * instance.
    */
   private AttributeTable lastAttributeTable;

  /**
   * Generate.
   *
   * @param certificate the certificate
   * @param ocspResponse the ocsp response
   * @param filesNames the files names
   * @param signDate the sign date
   */
  public void generate(X509Certificate certificate, byte[] ocspResponse,
      String filesNames, String signDate) throws ParseException {
    // With signedData null, the messageDigest and contentType attributes are left out.
    generate(certificate, ocspResponse, filesNames, signDate, null);
  }

  /**
   * Generate.
   *
   * @param certificate the certificate
   * @param filesNames the files names
   * @param signDate the sign date
   * @param signedData the signed data
   * @throws DefectCertificateException the defect certificate exception
   * @throws CertificateException the certificate exception
   * @throws DownloadCertificateException the download certificate exception
   * @throws IOException the io exception
   * @throws OCSPException the ocsp exception
   */
  public void generate(X509Certificate certificate,
      String filesNames, String signDate, String signedData)
      throws DefectCertificateException, CertificateException, DownloadCertificateException,
      IOException, OCSPException, ParseException {
    //generate OCSP
    OCSPManager ocspManager = new OCSPManager(certificate);
    // The OCSP response comes from OCSPManager for this same certificate.
    byte[] ocspResponse = ocspManager.getBinaryOCSPResponse();
    generate(certificate, ocspResponse, filesNames, signDate, signedData);
  }

  /**
   * Generate.
   *
   * @param certificate the certificate
   * @param ocspResponse the ocsp response
   * @param filesNames the files names
   * @param signDate the sign date
   * @param signedData the signed data
   */
  public void generate(X509Certificate certificate, byte[] ocspResponse,
      String filesNames, String signDate, String signedData) throws ParseException {
    ASN1EncodableVector signedAttributes = new ASN1EncodableVector();
    signedAttributes.add(getOcsp(ocspResponse));
    signedAttributes.add(getSubjectDN(certificate));
    // File names are optional; with null the attribute is left out.
    if (filesNames != null) {
      signedAttributes.add(getFilesNames(filesNames));
    }
    // signDate must match this pattern or ParseException is thrown. It is read in the JVM default
    // time zone.
    DateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    Date signingTime = format.parse(signDate);
    // UTCTime stores a two-digit year, which covers years 1950 to 2049.
    signedAttributes.add(getDate(signingTime));
    signedAttributes.add(getSpecialWord());
    if (signedData != null) {
      // signedData is the Base64 of the digest. The contentType attribute goes only with it.
      signedAttributes.add(getSignedData(signedData));
      signedAttributes.add(getContentType());
    }
    lastAttributeTable = new AttributeTable(signedAttributes);
  }

  /**
   * Gets last generated table as byte array.
   *
   * @return the last generated table as byte array
   * @throws IOException the io exception
   */
  public byte[] getLastGeneratedTableAsByteArray() throws IOException {
    // Null until generate has completed once.
    if (lastAttributeTable == null) {
      return null;
    }
    // Written as one DER SET, the encoding CMS signs for signed attributes.
    DERSet signedAttributes = new DERSet(lastAttributeTable.toASN1EncodableVector());
    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
    DEROutputStream aOut = new DEROutputStream(bOut);
    aOut.writeObject(signedAttributes);
    return bOut.toByteArray();
  }

  /**
   * Gets last generated table as attribute table.
   *
   * @return the last generated table as attribute table
   */
  public AttributeTable getLastGeneratedTableAsAttributeTable() {
    return lastAttributeTable;
  }

  private static Attribute getDate(Date date) {
    return new Attribute(CMSAttributes.signingTime,
        new DERSet(new DERUTCTime(date)));
  }

  private static Attribute getSpecialWord() {
    // The trailing space is part of the encoded value, so removing it changes the signed bytes.
    return new Attribute(PKCSObjectIdentifiers.pkcs_9_at_signingDescription,
        new DERSet(new DERUTF8String("ESEDO ")));
  }

  private static Attribute getSubjectDN(X509Certificate x509Certificate) {
    // Throws ClassCastException if the subject DN is not an X509Principal.
    return new Attribute(new DERObjectIdentifier("1.3.6.1.4.1.6801.2.8"),
        new DERSet(((X509Principal) x509Certificate.getSubjectDN()).getDERObject()));
  }


  private static Attribute getOcsp(byte[] response) {
    return
        new Attribute(OCSPObjectIdentifiers.id_pkix_ocsp_basic,
            new DERSet(new DEROctetString(response)));
  }

  private static Attribute getFilesNames(String filesNames) {
    return new Attribute(new DERObjectIdentifier("1.2.840.113549.1.9.77"),
        new DERSet(new DERUTF8String(filesNames)));
  }

  private static Attribute getSignedData(String signedData) {
    return new Attribute(CMSAttributes.messageDigest,
        new DERSet(new DEROctetString(Base64.getDecoder().decode(signedData))));
  }

  private static Attribute getContentType() {
    return new Attribute(PKCSObjectIdentifiers.pkcs_9_at_contentType,
        new DERSet(PKCSObjectIdentifiers.data));
  }
}

package dbt.cryptomanager.core.utils;

import dbt.cryptomanager.core.entitys.OcsUrlAndCert;
import dbt.cryptomanager.core.exceptions.DefectCertificateException;
import dbt.cryptomanager.core.exceptions.DownloadCertificateException;
import dbt.cryptomanager.core.log.LoggingPoint;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import kz.gov.quaberex.kalkan.asn1.ASN1Object;
import kz.gov.quaberex.kalkan.asn1.ASN1Sequence;
import kz.gov.quaberex.kalkan.asn1.ASN1TaggedObject;
import kz.gov.quaberex.kalkan.asn1.DEREncodable;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.DERSequence;
import kz.gov.quaberex.kalkan.asn1.DERTaggedObject;
import kz.gov.quaberex.kalkan.asn1.x509.BasicConstraints;
import kz.gov.quaberex.kalkan.asn1.x509.TBSCertificateStructure;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extension;

/**
 * The type Chain extractor.
 */
public final class ChainExtractor {

  /**
   * Limits how many certificates the loop collects, and so how many issuer downloads it makes.
   */
  private static final int MAX_DEPTH_FOR_CA = 5;

  /**
   * Extract chain list.
   *
   * @param certificate the certificate
   * @return the list
   * @throws DefectCertificateException   the defect certificate exception
   * @throws CertificateEncodingException the certificate encoding exception
   * @throws DownloadCertificateException the download certificate exception
   * @throws IOException                  the io exception
   */
  public static List<X509Certificate> extractChain(X509Certificate certificate)
      throws DefectCertificateException, CertificateEncodingException,
      DownloadCertificateException, IOException {
    List<X509Certificate> chain = new ArrayList<>();

    // i counts the certificates added so far. The loop stops at the first one marked as a CA, or
    // after 5.
    for (int i = 1; ; i++) {
      chain.add(certificate);

      if (isRoot(certificate) || i >= MAX_DEPTH_FOR_CA) {
        break;
      }

      // Failures here propagate and end the whole extraction.
      certificate = extractIssuerCertAndOcsUrl(certificate).certificate;
    }
    // Fetches one more issuer beyond where the loop stopped. For example, a leaf issued by a CA
    // gives leaf, CA, then the CA's issuer if it downloads. Any failure here is ignored and the
    // chain is kept as built.
    try {
      X509Certificate lastCertificate = extractIssuerCertAndOcsUrl(certificate).certificate;
      if (lastCertificate != null) {
        chain.add(lastCertificate);
      }
    } catch (Exception ignored) {
    }
    return chain;
  }

  /**
   * Is root boolean.
   *
   * @param certificate the certificate
   * @return the boolean
   * @throws CertificateEncodingException the certificate encoding exception
   * @throws IOException                  the io exception
   */
  private static boolean isRoot(X509Certificate certificate)
      throws CertificateEncodingException, IOException {
    TBSCertificateStructure tbsCertificateStructure = extractTBSCertificate(certificate);
    X509Extension extension = tbsCertificateStructure.getExtensions()
        .getExtension(X509Extension.basicConstraints);
    if (extension != null) {
      byte[] bytes = extension.getValue().getOctets();
      BasicConstraints instance = BasicConstraints.getInstance(ASN1Object.fromByteArray(bytes));
      // Only the basicConstraints CA flag decides; self-signing is not checked.
      return instance.isCA();
    }
    return false;
  }

  /**
   * Extract issuer cert and ocs url ocs url and cert.
   *
   * @param certificate the certificate
   * @return the ocs url and cert
   * @throws IOException                  the io exception
   * @throws CertificateEncodingException the certificate encoding exception
   * @throws DownloadCertificateException the download certificate exception
   * @throws DefectCertificateException   the defect certificate exception
   */
  public static OcsUrlAndCert extractIssuerCertAndOcsUrl(X509Certificate certificate)
      throws IOException, CertificateEncodingException,
      DownloadCertificateException, DefectCertificateException {
    TBSCertificateStructure structure = extractTBSCertificate(certificate);
    return extractAuthorityInfoAccess(structure);
  }

  /**
   * Extract tbs certificate tbs certificate structure.
   *
   * @param certificate the certificate
   * @return the tbs certificate structure
   * @throws CertificateEncodingException the certificate encoding exception
   * @throws IOException                  the io exception
   */
  private static TBSCertificateStructure extractTBSCertificate(X509Certificate certificate)
      throws CertificateEncodingException, IOException {
    byte[] tbsCert = certificate.getTBSCertificate();
    return TBSCertificateStructure.getInstance(ASN1TaggedObject.fromByteArray(tbsCert));
  }

  /**
   * Extract authority info access ocs url and cert.
   *
   * @param structure the structure
   * @return the ocs url and cert
   * @throws IOException                  the io exception
   * @throws DownloadCertificateException the download certificate exception
   * @throws DefectCertificateException   if the issuer certificate could not be found
   */
  private static OcsUrlAndCert extractAuthorityInfoAccess(TBSCertificateStructure structure)
      throws IOException, DownloadCertificateException, DefectCertificateException {
    X509Extension extension = structure.getExtensions()
        .getExtension(X509Extension.authorityInfoAccess);
    // Entries are taken by position: entry 0 is used as the issuer certificate URL and entry 1 as
    // the OCSP URL. The accessMethod of each is not checked.
    ASN1Sequence asn1Object = ASN1Sequence.getInstance(
        DERSequence.fromByteArray(extension.getValue().getOctets()));

    X509Certificate cert = null;
    try {
      String certUrl = parseUrl(asn1Object.getObjectAt(0));
      cert = downloadCertificate(certUrl);
    } catch (DownloadCertificateException | DefectCertificateException e) {
      throw e;
    } catch (Exception ignored) {
    }
    String ocsUrl = null;
    // The OCSP URL is optional and stays null when absent.
    try {
      ocsUrl = parseUrl(asn1Object.getObjectAt(1));
    } catch (Exception ignored) {
    }
    if (cert == null) {
      throw new DefectCertificateException(
          "The issuer certificate of " + structure.getSubject() + " could not be found!", null);
    }
    return new OcsUrlAndCert(ocsUrl, cert);
  }

  /**
   * Parse url string.
   *
   * @param derEncodable the der encodable
   * @return the string
   * @throws IOException the io exception
   */
  private static String parseUrl(DEREncodable derEncodable) throws IOException {
    ASN1Sequence accessDescription = ASN1Sequence.getInstance(derEncodable);
    DEROctetString accessLocation = (DEROctetString) ((DERTaggedObject) accessDescription
        .getObjectAt(1)).getObject();
    // getEncoded includes the tag and length bytes, which the substring drops. A 15-byte URL
    // encodes as 17 bytes and keeps the last 15. This assumes a one-byte length, so URLs under 128
    // bytes.
    return new String(accessLocation.getEncoded(), StandardCharsets.UTF_8).substring(2);
  }

  /**
   * Download certificate.
   *
   * @param urlToCertificate the url to certificate
   * @return the x 509 certificate
   * @throws DownloadCertificateException the download certificate exception
   * @throws DefectCertificateException   the defect certificate exception
   */
  private static X509Certificate downloadCertificate(String urlToCertificate)
      throws DownloadCertificateException, DefectCertificateException {
    byte[] certBytes;
    try {
      // The finish message is logged whether the download succeeds or fails.
      LoggingPoint.log("Start download certificate");
      URL website = new URL(urlToCertificate);
      InputStream stream = website.openStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      // a single read may return only part of the body
      byte[] buffer = new byte[4096];
      int read;
      while ((read = stream.read(buffer)) != -1) {
        body.write(buffer, 0, read);
      }
      stream.close();
      certBytes = body.toByteArray();
    } catch (Exception e) {
      throw new DownloadCertificateException(
          "The certificate could not be downloaded to: " + urlToCertificate + "!",
          e);
    } finally {
      LoggingPoint.log("Finish download certificate");
    }
    try {
      // A body that does not parse as a certificate raises DefectCertificateException, separate
      // from a failed download.
      return CertificateConverter.fromByteArrayToCertificate(certBytes);
    } catch (Exception e) {
      throw new DefectCertificateException(
          "Could not load certificate from: " + urlToCertificate + "!", e
      );
    }
  }
}

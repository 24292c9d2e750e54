package dbt.cryptomanager.core.utils;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Base64;

import kz.gov.quaberex.kalkan.jce.provider.X509CertParser;
import kz.gov.quaberex.kalkan.x509.util.StreamParsingException;

/**
 * The type Certificate converter.
 */
public class CertificateConverter {

  /**
   * From base 64 to certificate x 509 certificate.
   *
   * @param certificate the certificate
   * @return the x 509 certificate
   * @throws StreamParsingException the stream parsing exception
   */
  public static X509Certificate fromBase64ToCertificate(String certificate)
      throws StreamParsingException {
    // The basic Base64 decoder rejects line breaks and PEM header lines with
    // IllegalArgumentException.
    return fromByteArrayToCertificate(Base64.getDecoder().decode(certificate));
  }

  /**
   * From byte array to certificate x 509 certificate.
   *
   * @param certificate the certificate
   * @return the x 509 certificate
   * @throws StreamParsingException the stream parsing exception
   */
  public static X509Certificate fromByteArrayToCertificate(byte[] certificate)
      throws StreamParsingException {
    X509CertParser x509CertParser = new X509CertParser();
    ByteArrayInputStream certificateInputStream = new ByteArrayInputStream(certificate);
    x509CertParser.engineInit(certificateInputStream);
    // Reads only the first certificate in the input.
    return (X509Certificate) x509CertParser.engineRead();
  }

  /**
   * From certificate to base 64 string string.
   *
   * @param certificate the certificate
   * @return the string
   * @throws CertificateEncodingException the certificate encoding exception
   */
  public static String fromCertificateToBase64String(X509Certificate certificate)
      throws CertificateEncodingException {
    // DER bytes, encoded as standard Base64 on a single line.
    byte[] encoded = certificate.getEncoded();
    return Base64.getEncoder().encodeToString(encoded);
  }
}

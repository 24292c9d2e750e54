package dbt.cryptomanager.core.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import kz.gov.quaberex.kalkan.jce.provider.JDKMessageDigest;

/**
 * The type Digest util.
 */
public class DigestUtil {

  /**
   * Digest data byte [ ].
   *
   * @param digestAlgOID the digest alg oid
   * @param signedData the signed data
   * @return the byte []
   * @throws NoSuchProviderException the no such provider exception
   * @throws NoSuchAlgorithmException the no such algorithm exception
   */
  public static byte[] digestData(String digestAlgOID, byte[] signedData)
      throws NoSuchProviderException, NoSuchAlgorithmException {
    // Needs the KALKAN provider registered. digestAlgOID must be an algorithm name or OID that it
    // accepts.
    MessageDigest messageDigest = JDKMessageDigest.getInstance(digestAlgOID, "KALKAN");
    messageDigest.reset();
    return messageDigest.digest(signedData);
  }
}

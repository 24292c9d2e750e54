package kz.gov.quaberex.provider.utils;

import java.io.ByteArrayInputStream;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Stand-in for the KALKAN library's certificate helper.
 */
public final class X509Util {

    private X509Util() {
    }

    public static X509Certificate getX509Certificate(byte[] encoded, Provider provider) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509", provider)
                .generateCertificate(new ByteArrayInputStream(encoded));
    }
}

/*
 * Pairs a URL string with an X509Certificate in two public final fields. The constructor sets them
 * without copying or checking, so either may be null.
 */
package dbt.cryptomanager.core.entitys;

import java.security.cert.X509Certificate;

public final class OcsUrlAndCert {

    public final String ocsUrl;
    public final X509Certificate certificate;

    public OcsUrlAndCert(final String url, final X509Certificate cert) {

        ocsUrl = url;
        certificate = cert;
    }
}

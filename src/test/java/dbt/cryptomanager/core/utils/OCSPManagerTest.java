/*
 * Runs OCSP, chain building and timestamping against the local CertificationAuthority. OCSPManager
 * asks the responder named in a certificate for its status. ChainExtractor downloads the issuer
 * from the address in the certificate's authority information access extension. TimeStampSender
 * sends a data digest to the timestamp server. One test swaps in a log action to catch
 * OCSPManager's log lines, and it restores the action afterwards.
 */
package dbt.cryptomanager.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import dbt.cryptomanager.core.Fixture;
import dbt.cryptomanager.core.ProviderManager;
import dbt.cryptomanager.core.entitys.OcsUrlAndCert;
import dbt.cryptomanager.core.exceptions.DownloadCertificateException;
import dbt.cryptomanager.core.keys.KeyLoaderImpl;
import dbt.cryptomanager.core.log.LoggingPoint;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import kz.gov.quaberex.ca.CertificationAuthority;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.quaberex.kalkan.ocsp.BasicOCSPResp;
import kz.gov.quaberex.kalkan.ocsp.CertificateStatus;
import kz.gov.quaberex.kalkan.ocsp.OCSPResp;
import kz.gov.quaberex.kalkan.ocsp.RevokedStatus;
import kz.gov.quaberex.kalkan.tsp.TimeStampResponse;
import org.junit.Test;

public class OCSPManagerTest {

    private static final char[] PASSWORD = "secret".toCharArray();

    @Test
    public void statusIsGoodUntilTheCertificateIsRevoked() throws Exception {
        CertificationAuthority authority = Fixture.authority();
        // A fresh certificate is issued so that revoking it cannot change the status of the
        // fixture user that other tests share.
        X509Certificate certificate =
                new KeyLoaderImpl(authority.issuePkcs12("CN=Revoked", PASSWORD), PASSWORD).getCertificate();
        OCSPManager manager = new OCSPManager(certificate);

        OCSPResp response = manager.getOCSPResponse();
        assertEquals(CertificateStatus.GOOD, OCSPManager.getCertificateStatusFromResponse(response));
        // The CA echoes a nonce only when the request carries one, so this shows OCSPManager sends
        // a nonce.
        assertNotNull(((BasicOCSPResp) response.getResponseObject())
                .getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId()));
        authority.revoke(certificate.getSerialNumber());
        // The test expects a response obtained after revocation to report RevokedStatus.
        assertTrue(OCSPManager.getCertificateStatusFromResponse(
                new OCSPResp(manager.getBinaryOCSPResponse())) instanceof RevokedStatus);
    }

    @Test
    public void everyKindOfCertificateIdReachesTheResponder() throws Exception {
        // This test makes its own authorities, so it registers the provider directly instead of
        // going through Fixture.
        ProviderManager.init();
        // The CertificationAuthority code shown issues RSA keys whatever its name, so the three
        // runs differ only in the issuer name.
        for (String name : new String[] {"CN=Root (GOST)", "CN=Root (RSA)", "CN=Root"}) {
            try (CertificationAuthority authority = new CertificationAuthority(name)) {
                X509Certificate certificate =
                        new KeyLoaderImpl(authority.issuePkcs12("CN=User", PASSWORD), PASSWORD).getCertificate();
                // The CA name is the assertion message, so a failure shows which authority failed.
                assertEquals(name, CertificateStatus.GOOD, OCSPManager.getCertificateStatusFromResponse(
                        new OCSPManager(certificate).getOCSPResponse()));
            }
        }
    }

    @Test
    public void chainLeadsToTheAuthority() throws Exception {
        CertificationAuthority authority = Fixture.authority();
        X509Certificate certificate = Fixture.user().getCertificate();

        List<X509Certificate> chain = ChainExtractor.extractChain(certificate);
        // Two entries are expected: the user's certificate first, then the CA certificate
        // downloaded from the issuer address.
        assertEquals(2, chain.size());
        assertEquals(certificate, chain.get(0));
        assertEquals(authority.getCertificate(), chain.get(1));

        OcsUrlAndCert issuer = ChainExtractor.extractIssuerCertAndOcsUrl(certificate);
        assertEquals(authority.getCertificate(), issuer.certificate);
        assertTrue(issuer.ocsUrl.endsWith("/ocsp"));
    }

    @Test(expected = DownloadCertificateException.class)
    public void unreachableIssuerIsReported() throws Exception {
        X509Certificate certificate;
        // The authority is closed before extractChain runs, so downloading the issuer fails and
        // DownloadCertificateException is expected.
        try (CertificationAuthority authority = new CertificationAuthority("CN=Closed")) {
            certificate = new KeyLoaderImpl(authority.issuePkcs12("CN=User", PASSWORD), PASSWORD).getCertificate();
        }
        ChainExtractor.extractChain(certificate);
    }

    @Test
    public void logLinesReachTheCallersAction() throws Exception {
        X509Certificate certificate = Fixture.user().getCertificate();
        List<String> lines = new ArrayList<>();
        LoggingPoint.setLogAction(lines::add);
        try {
            new OCSPManager(certificate).getOCSPResponse();
        } finally {
            // The log action is reset in finally, so later tests do not keep writing into this
            // list.
            LoggingPoint.setLogAction(null);
        }
        // Only the endings of the lines are matched, so any prefix the logger adds does not
        // matter.
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.endsWith("Start download certificate")));
        assertTrue(lines.toString(), lines.stream().anyMatch(line -> line.endsWith("Start send OCSP request")));
    }

    @Test
    public void timeStampIsGrantedForTheDataDigest() throws Exception {
        X509Certificate certificate = Fixture.user().getCertificate();
        byte[] data = "stamped".getBytes(StandardCharsets.UTF_8);

        TimeStampResponse response = TimeStampSender.sendRequest(certificate, data);
        // A status of 0 means the timestamp was granted.
        assertEquals(0, response.getStatus());
        assertNotNull(response.getTimeStampToken());
        // The message imprint must equal the SHA-1 digest of the data, so TimeStampSender hashes
        // with SHA-1.
        assertTrue(MessageDigest.isEqual(MessageDigest.getInstance("SHA-1").digest(data),
                response.getTimeStampToken().getTimeStampInfo().getMessageImprintDigest()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void timeStampServerAddressIsRequired() {
        TimeStampSender.setTimeStampServerAddress(null);
    }
}

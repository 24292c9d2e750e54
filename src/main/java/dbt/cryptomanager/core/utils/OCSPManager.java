/*
 * Checks a certificate's revocation status online over OCSP. The constructor resolves the issuer
 * certificate and responder URL once. getOCSPResponse then builds a request holding one
 * certificate ID and a fresh random nonce, posts its DER encoding to the responder, and accepts
 * the reply only if its status is successful and its nonce and signature checks pass. The nonce is
 * kept in an instance field between building and checking, so a request and its validation belong
 * to the same call on the same object. getCertificateStatusFromResponse reads the status of the
 * first answer in a response obtained this way.
 */
package dbt.cryptomanager.core.utils;

import dbt.cryptomanager.core.entitys.OcsUrlAndCert;
import dbt.cryptomanager.core.exceptions.DefectCertificateException;
import dbt.cryptomanager.core.exceptions.DownloadCertificateException;
import dbt.cryptomanager.core.log.LoggingPoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;

import kz.gov.quaberex.kalkan.asn1.ASN1InputStream;
import kz.gov.quaberex.kalkan.asn1.DERObject;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.ocsp.OCSPObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.x509.KeyPurposeId;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extension;
import kz.gov.quaberex.kalkan.asn1.x509.X509Extensions;
import kz.gov.quaberex.kalkan.ocsp.BasicOCSPResp;
import kz.gov.quaberex.kalkan.ocsp.CertificateID;
import kz.gov.quaberex.kalkan.ocsp.CertificateStatus;
import kz.gov.quaberex.kalkan.ocsp.OCSPException;
import kz.gov.quaberex.kalkan.ocsp.OCSPReq;
import kz.gov.quaberex.kalkan.ocsp.OCSPReqGenerator;
import kz.gov.quaberex.kalkan.ocsp.OCSPResp;
import kz.gov.quaberex.kalkan.ocsp.OCSPRespStatus;
import kz.gov.quaberex.kalkan.ocsp.SingleResp;

/**
 * Менеджер для работы с OCSP-сервером.
 *
 */
public final class OCSPManager {

    /**
     * Nonce of the latest request. generateNonce sets it and verifySecuredNumber reads it, so it
     * is null until the first request is built, and each new request replaces it.
     */
    private byte[] randomSecuredNumber;
    private final X509Certificate certificate;
    private final X509Certificate issuerCertificate;
    private final String serverUrl;

    /**
     * Конструктор.
     *
     * @param certificate сертификат.
     * @throws java.security.cert.CertificateException если ошибка разбора
     * информации о сертификаты.
     * @throws IOException если ошибка разбора информации о сертификате.
     * @throws
     * dbt.cryptomanager.core.exceptions.DownloadCertificateException если
     * скачивания сертификат не удался.
     * @throws dbt.cryptomanager.core.exceptions.DefectCertificateException
     * если ошибка дефекта (проблемный сертификат).
     */
    public OCSPManager(X509Certificate certificate) throws CertificateException,
            IOException, DownloadCertificateException,
            DefectCertificateException {

        // The issuer certificate and responder URL come from ChainExtractor. Any exception it
        // throws leaves the constructor, so no instance is created.
        OcsUrlAndCert ocsUrlAndCert = ChainExtractor
                .extractIssuerCertAndOcsUrl(certificate);
        this.issuerCertificate = ocsUrlAndCert.certificate;
        this.serverUrl = ocsUrlAndCert.ocsUrl;
        this.certificate = certificate;
    }

    /**
     * Возвращает объект ответ-сервера.
     *
     * @return объект {@link kz.gov.quaberex.kalkan.ocsp.OCSPResp}.
     * @throws kz.gov.quaberex.kalkan.ocsp.OCSPException если ошибка OCSP.
     * @throws IOException если ошибка ввода-вывода
     */
    public OCSPResp getOCSPResponse() throws OCSPException, IOException {
        // Order matters: building the request sets the nonce that validationResponse compares with
        // the reply. Validation throws OCSPException for a non-successful status and
        // SecurityException for a nonce or signature mismatch, so a returned response has passed
        // every check.
        OCSPReq ocspReq = createOCSPReq();
        OCSPResp response = sendRequest(ocspReq);
        validationResponse(response);
        return response;
    }

    /**
     * Возвращает структуру OCSP-ответ-сервера в виде бинарных данных.
     *
     * @return закодированный OCSP-ответ.
     * @throws kz.gov.quaberex.kalkan.ocsp.OCSPException если ошибка OCSP.
     * @throws IOException если ошибка ввода-вывода.
     */
    public byte[] getBinaryOCSPResponse() throws OCSPException, IOException {
        // Runs the full request and validation, then returns the DER encoding of the validated
        // response.
        OCSPResp response = getOCSPResponse();
        return response.getEncoded();
    }

    /**
     * Возвращает статус сертификата.
     *
     * @param response полученный ответ от OCSP-сервера.
     * @return {@link kz.gov.quaberex.kalkan.ocsp.CertificateStatus}.
     * @throws kz.gov.quaberex.kalkan.ocsp.OCSPException если ошибка OCSP.
     */
    public static CertificateStatus getCertificateStatusFromResponse(OCSPResp response)
            throws OCSPException {

        // Assumes the response body is a basic OCSP response; any other type fails the cast with
        // ClassCastException.
        BasicOCSPResp basicOCSPResp = (BasicOCSPResp) response.getResponseObject();
        SingleResp singleResp[] = basicOCSPResp.getResponses();

        // Only the first single response is read, which matches the single certificate ID that
        // createOCSPReq puts in each request. An empty array throws
        // ArrayIndexOutOfBoundsException.
        SingleResp firstSingleResp = singleResp[0];
        return (CertificateStatus) firstSingleResp.getCertStatus();
    }

    private static CertificateID createCertificateID(X509Certificate certificate,
            X509Certificate issuerCertificate) throws OCSPException {
        // The hash is chosen from the issuer certificate's own issuer DN string. A DN containing
        // GOST selects the GOST 34.311 hash, one containing RSA selects SHA-1, and any other DN
        // falls back to an ID built from the ASN.1 form of a GostCertID. A DN containing both
        // words matches GOST first.
        String issuerDN = issuerCertificate.getIssuerDN().toString();
        CertificateID certificateID;

        if (issuerDN.contains("GOST")) {
            certificateID = new CertificateID(CertificateID.HASH_GOST34311, issuerCertificate, certificate.getSerialNumber(), "KALKAN");
        } else if (issuerDN.contains("RSA")) {
            certificateID = new CertificateID(CertificateID.HASH_SHA1, issuerCertificate, certificate.getSerialNumber(), "KALKAN");
        } else {
            GostCertID newCertID = new GostCertID(issuerCertificate, certificate.getSerialNumber());
            certificateID = new CertificateID(newCertID.toASN1Object());
        }
        return certificateID;
    }

    private X509Extensions generateNonce() {

        // Sixteen random bytes are stored in the field before they are wrapped, so the same value
        // can be compared with the responder's copy later.
        SecureRandom sr = new SecureRandom();
        this.randomSecuredNumber = new byte[16];
        sr.nextBytes(randomSecuredNumber);

        Hashtable<DERObjectIdentifier, X509Extension> extensions = new Hashtable<>();
        // The nonce is wrapped in two OCTET STRING layers and marked non-critical;
        // verifySecuredNumber unwraps the same two layers.
        X509Extension nonceExtension = new X509Extension(false,
                new DEROctetString(new DEROctetString(randomSecuredNumber)));
        extensions.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonceExtension);

        return new X509Extensions(extensions);
    }

    private OCSPReq createOCSPReq() throws OCSPException {
        // Each request carries exactly one certificate ID plus the nonce extension, and calling
        // this replaces the stored nonce.
        CertificateID certificateID = createCertificateID(certificate, issuerCertificate);
        OCSPReqGenerator gen = new OCSPReqGenerator();
        gen.addRequest(certificateID);
        gen.setRequestExtensions(generateNonce());
        return gen.generate();
    }

    private OCSPResp sendRequest(OCSPReq request) throws IOException {
        OCSPResp response = null;
        // Both log lines are written even when encoding or sending throws, and the exception then
        // propagates to getOCSPResponse.
        LoggingPoint.log("Start send OCSP request");
        try {
            byte[] encoded = request.getEncoded();
            response = sendPostRequest(encoded);
        } finally {
            LoggingPoint.log("Finish download certificate");
        }
        return response;
    }

    private OCSPResp sendGetRequest(byte[] encoded) throws IOException {
        URL url = new URL(this.serverUrl + "/" + Base64.getEncoder().encodeToString(encoded));
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("GET");
        InputStream in = con.getInputStream();
        OCSPResp response = new OCSPResp(in);
        in.close();
        con.disconnect();
        return response;
    }

    private OCSPResp sendPostRequest(byte[] encoded) throws IOException {
        // The DER request is the POST body, sent with the OCSP request content type. The reply
        // stream is parsed into an OCSPResp before the connection is closed, and an HTTP error
        // status makes getInputStream throw IOException.
        URL url = new URL(this.serverUrl);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        OutputStream os = con.getOutputStream();
        os.write(encoded);
        os.close();

        InputStream in = con.getInputStream();
        OCSPResp response = new OCSPResp(in);
        in.close();
        con.disconnect();
        return response;
    }

    private boolean verifySecuredNumber(BasicOCSPResp response) throws IOException {
        byte[] respNonceExt = response.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());

        if (respNonceExt == null) {
            return true;
        }

        // The extension value arrives still DER-encoded as an OCTET STRING, so two reads are
        // needed: this outer layer, then the inner one that generateNonce added.
        ASN1InputStream asn1In = new ASN1InputStream(respNonceExt);
        DERObject derObj = asn1In.readObject();
        asn1In.close();
        byte[] extV = DEROctetString.getInstance(derObj).getOctets();

        asn1In = new ASN1InputStream(extV);

        derObj = asn1In.readObject();
        asn1In.close();
        // Compares byte for byte with the stored nonce; a stored null against a present response
        // nonce gives false.
        return Arrays.equals(randomSecuredNumber, DEROctetString.getInstance(derObj).getOctets());
    }

    private void validationResponse(OCSPResp response) throws OCSPException,
            IOException, SecurityException {

        // Any status other than SUCCESSFUL, for example an error status from the responder, stops
        // here with OCSPException before the body is read.
        if (response.getStatus() != OCSPRespStatus.SUCCESSFUL) {
            throw new OCSPException("Unsuccessful  request! Статус: " + response.getStatus());
        }
        BasicOCSPResp basicOCSPResp = (BasicOCSPResp) response.getResponseObject();

        // The nonce is checked first and the signature only when the nonce passes. Either failure
        // throws the unchecked SecurityException rather than OCSPException.
        if (!verifySecuredNumber(basicOCSPResp) || !verifySignature(basicOCSPResp)) {
            throw new SecurityException("Receive fake response!");
        }
    }

    /**
     * Проверяет подпись ответа: ключом издателя или ключом OCSP-сертификата,
     * выданного издателем.
     */
    private boolean verifySignature(BasicOCSPResp response) throws OCSPException {
        try {
            // By default the issuer's public key verifies the response.
            X509Certificate signer = issuerCertificate;
            X509Certificate[] certs = response.getCerts("KALKAN");
            // Only the first embedded certificate is considered. When it differs from the issuer,
            // it must be signed by the issuer key and carry the OCSP-signing extended key usage to
            // become the signer; a missing usage list or a list without that purpose gives false.
            if (certs.length > 0 && !certs[0].equals(issuerCertificate)) {
                certs[0].verify(issuerCertificate.getPublicKey());
                List<String> usage = certs[0].getExtendedKeyUsage();
                if (usage == null || !usage.contains(KeyPurposeId.id_kp_OCSPSigning.getId())) {
                    return false;
                }
                signer = certs[0];
            }
            return response.verify(signer.getPublicKey(), "KALKAN");
        } catch (SignatureException e) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new OCSPException("Could not verify the response!", e);
        }
    }
}

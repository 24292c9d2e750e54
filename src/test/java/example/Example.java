/*
 * Walks the whole library once against a local CA that runs inside the try block. A key is loaded
 * from PKCS#12 bytes, and the same key is put on a virtual token and loaded again by reader name.
 * The token key makes a default CMS signature and the file key makes an ESEDO signature, and each
 * is verified. Finally the certificate's status is asked by OCSP.
 */
package example;

import dbt.cryptomanager.core.ProviderManager;
import dbt.cryptomanager.core.generators.DefaultSignatureGenerator;
import dbt.cryptomanager.core.generators.EsedoSignatureGenerator;
import dbt.cryptomanager.core.keys.KeyLoader;
import dbt.cryptomanager.core.keys.KeyLoaderImpl;
import dbt.cryptomanager.core.utils.OCSPManager;
import dbt.cryptomanager.core.utils.TimeStampSender;
import dbt.cryptomanager.core.utils.TokenLoader;
import dbt.cryptomanager.core.verificators.DefaultSignatureVerificationAlgorithm;
import dbt.cryptomanager.core.verificators.EsedoSignatureVerificationAlgorithm;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kz.gov.quaberex.ca.CertificationAuthority;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.ocsp.CertificateStatus;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

/**
 * Signs and verifies a short text with a PKCS#12 key and a token key, against the stand-ins.
 */
public final class Example {

    public static void main(String[] args) throws Exception {
        char[] password = "123456".toCharArray();
        byte[] text = "Hello, Security".getBytes(StandardCharsets.UTF_8);
        // try-with-resources stops the CA's servers when the example ends.
        try (CertificationAuthority authority = new CertificationAuthority("CN=Example CA (RSA)")) {
            ProviderManager.init();
            TimeStampSender.setTimeStampServerAddress(authority.getTimeStampUrl());

            KeyLoader fileKey = new KeyLoaderImpl(authority.issuePkcs12("CN=Example User", password), password);
            System.out.println("PKCS#12 key: " + fileKey.getCertificate().getSubjectDN());

            // stand-in call: a KAZTOKEN holding the same key, in a virtual reader
            Map<String, String> info = new HashMap<>();
            info.put("IIN", "123456789012");
            info.put("FULLNAME", "Example User");
            TokenDispatcher.INSTANCE.insertToken("DigiFlow LLP. KAZTOKEN 0", new AKToken(Storage.KAZTOKEN.getName(),
                    password, "sign", fileKey.getPrivateKey(), fileKey.getCertificate(), info));

            // With one KAZTOKEN reader this returns its name alone. With several it would return
            // names joined by "<:>", which is not a single reader name.
            String slot = TokenLoader.loadSlotList(Storage.KAZTOKEN.getName());
            KeyLoader tokenKey = new KeyLoaderImpl(slot, password);
            System.out.println("Token key in " + slot + ": " + tokenKey.getCertificate().getSubjectDN());

            String cms = new DefaultSignatureGenerator().sign(tokenKey, text);
            System.out.println("CMS signature verified: "
                    + new DefaultSignatureVerificationAlgorithm().verify(Base64.getDecoder().decode(cms), text));

            // EsedoSignatureGenerator accepts only this date pattern and throws ParseException for
            // any other.
            String date = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date());
            String esedo = new EsedoSignatureGenerator("hello.txt", date).sign(fileKey, text);
            System.out.println("ESEDO signature verified: "
                    + new EsedoSignatureVerificationAlgorithm().verify(Base64.getDecoder().decode(esedo), text));

            CertificateStatus status = OCSPManager.getCertificateStatusFromResponse(
                    new OCSPManager(fileKey.getCertificate()).getOCSPResponse());
            // GOOD is compared by identity. Any other status is printed through its toString.
            System.out.println("OCSP status: " + (status == CertificateStatus.GOOD ? "good" : status));
        }
    }
}

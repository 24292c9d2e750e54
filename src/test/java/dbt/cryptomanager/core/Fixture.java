/*
 * Builds, once per JVM, the state every test shares. authority() registers the provider, creates
 * the CA, issues the user's PKCS#12 and points the timestamp sender at the CA. pkcs12, user and
 * insertToken all go through authority(), so tests may call them in any order.
 */
package dbt.cryptomanager.core;

import dbt.cryptomanager.core.keys.KeyLoaderImpl;
import dbt.cryptomanager.core.utils.TimeStampSender;

import java.util.HashMap;
import java.util.Map;

import kz.gov.quaberex.ca.CertificationAuthority;
import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

/**
 * The provider, one certification authority stand-in and a user's PKCS#12 key store, shared by the tests.
 */
public final class Fixture {

    public static final char[] PASSWORD = "123456".toCharArray();
    public static final String KAZTOKEN_READER = "DigiFlow LLP. KAZTOKEN 0";

    private static CertificationAuthority authority;
    private static byte[] pkcs12;

    private Fixture() {
    }

    /**
     * Synchronized so that tests running in parallel cannot create two authorities. The authority
     * is never closed, so its servers live as long as the JVM.
     */
    public static synchronized CertificationAuthority authority() throws Exception {
        if (authority == null) {
            ProviderManager.init();
            authority = new CertificationAuthority("CN=Test CA (RSA)");
            pkcs12 = authority.issuePkcs12("CN=User, SERIALNUMBER=IIN123456789012", PASSWORD);
            // Signature generators that attach a timestamp depend on this address, so they need
            // authority() to have run first.
            TimeStampSender.setTimeStampServerAddress(authority.getTimeStampUrl());
        }
        return authority;
    }

    public static byte[] pkcs12() throws Exception {
        // Called only for its side effect, which fills pkcs12 on the first call.
        authority();
        return pkcs12;
    }

    public static KeyLoaderImpl user() throws Exception {
        return new KeyLoaderImpl(pkcs12(), PASSWORD);
    }

    /**
     * Puts the user's key on a virtual token of that storage type in the reader.
     */
    public static void insertToken(String reader, Storage storage) throws Exception {
        KeyLoaderImpl user = user();
        Map<String, String> info = new HashMap<>();
        info.put("IIN", "123456789012");
        info.put("FULLNAME", "User");
        // The key goes in under alias "sign", and TokenLoaderTest looks it up by that alias.
        TokenDispatcher.INSTANCE.insertToken(reader, new AKToken(storage.getName(), PASSWORD, "sign",
                user.getPrivateKey(), user.getCertificate(), info));
    }
}

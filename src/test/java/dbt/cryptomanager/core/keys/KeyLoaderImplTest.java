/*
 * Checks that KeyLoaderImpl gets a key and certificate from PKCS#12 bytes and from a token found
 * by reader name. A wrong password or PIN must surface as WrongPasswordException. A key loaded
 * from a token is also used to sign, and the signature is verified.
 */
package dbt.cryptomanager.core.keys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import dbt.cryptomanager.core.Fixture;
import dbt.cryptomanager.core.ProviderManager;
import dbt.cryptomanager.core.exceptions.WrongPasswordException;
import dbt.cryptomanager.core.generators.DefaultSignatureGenerator;
import dbt.cryptomanager.core.verificators.DefaultSignatureVerificationAlgorithm;

import java.nio.charset.StandardCharsets;
import java.security.Security;
import java.util.Base64;

import kz.gov.quaberex.kalkan.Storage;
import org.junit.Test;

public class KeyLoaderImplTest {

    @Test
    public void initRegistersTheKalkanProvider() throws Exception {
        // Fixture.authority() calls ProviderManager.init on its first use.
        Fixture.authority();
        assertEquals("KALKAN", ProviderManager.getProvider().getName());
        // The provider must be the same instance that is registered globally under the name
        // KALKAN.
        assertSame(ProviderManager.getProvider(), Security.getProvider("KALKAN"));
    }

    @Test
    public void loadsKeyAndCertificateFromPkcs12() throws Exception {
        KeyLoaderImpl loader = new KeyLoaderImpl(Fixture.pkcs12(), Fixture.PASSWORD);
        assertEquals("RSA", loader.getPrivateKey().getAlgorithm());
        assertTrue(loader.getCertificate().getSubjectDN().toString().contains("CN=User"));
    }

    @Test(expected = WrongPasswordException.class)
    public void wrongPkcs12PasswordIsReported() throws Exception {
        new KeyLoaderImpl(Fixture.pkcs12(), "wrong".toCharArray());
    }

    @Test
    public void loadsKeyFromTokenAndSignsWithIt() throws Exception {
        // The token must be in the reader before the loader opens it. For tokens, the password
        // argument is the PIN.
        Fixture.insertToken(Fixture.KAZTOKEN_READER, Storage.KAZTOKEN);
        KeyLoaderImpl loader = new KeyLoaderImpl(Fixture.KAZTOKEN_READER, Fixture.PASSWORD);
        assertNotNull(loader.getPrivateKey());
        byte[] data = "token data".getBytes(StandardCharsets.UTF_8);
        String signature = new DefaultSignatureGenerator().sign(loader, data);
        assertTrue(new DefaultSignatureVerificationAlgorithm().verify(Base64.getDecoder().decode(signature), data));
    }

    @Test(expected = WrongPasswordException.class)
    public void wrongTokenPinIsReported() throws Exception {
        Fixture.insertToken(Fixture.KAZTOKEN_READER, Storage.KAZTOKEN);
        // This PIN differs from Fixture.PASSWORD, which was set on the token.
        new KeyLoaderImpl(Fixture.KAZTOKEN_READER, "000000".toCharArray());
    }
}

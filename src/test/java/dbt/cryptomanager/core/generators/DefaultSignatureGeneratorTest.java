/*
 * Signs bytes with the fixture user through DefaultSignatureGenerator and decodes the Base64 CMS
 * it returns. The verifier must then accept the original bytes and reject different ones, which
 * shows the signature is checked against the data passed to verify.
 */
package dbt.cryptomanager.core.generators;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import dbt.cryptomanager.core.Fixture;
import dbt.cryptomanager.core.verificators.DefaultSignatureVerificationAlgorithm;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class DefaultSignatureGeneratorTest {

    @Test
    public void detachedSignatureVerifiesOnlyAgainstTheSignedData() throws Exception {
        byte[] data = "data to sign".getBytes(StandardCharsets.UTF_8);
        byte[] signature = Base64.getDecoder().decode(new DefaultSignatureGenerator().sign(Fixture.user(), data));

        DefaultSignatureVerificationAlgorithm verifier = new DefaultSignatureVerificationAlgorithm();
        assertTrue(verifier.verify(signature, data));
        assertFalse(verifier.verify(signature, "changed data".getBytes(StandardCharsets.UTF_8)));
    }
}

package kz.gov.quaberex.kalkan.jce.provider;

import java.security.Provider;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import kz.gov.quaberex.kalkan.pcsc.TokenKeyStore;
import kz.gov.quaberex.kalkan.pcsc.VirtualTerminalFactory;

/**
 * Stand-in for the KALKAN provider: every Bouncy Castle service, the GOST names the project asks for,
 * the token key stores and the virtual card readers. GOST and RSA signatures run through Bouncy Castle.
 */
public final class KalkanProvider extends Provider {

    private static final String[] TOKEN_STORES = {
        "AKKaztokenStore", "AKKZIDCardStore", "AKEToken72KStore", "AKJaCartaStore", "AKAKEYStore"
    };

    public KalkanProvider() {
        super("KALKAN", 1.0, "KALKAN stand-in on Bouncy Castle");
        putAll(new BouncyCastleProvider());
        put("Alg.Alias.MessageDigest.1.2.398.3.10.1.3.1", "GOST3411");
        put("Alg.Alias.Signature.ECGOST34310", "ECGOST3410");
        put("Alg.Alias.Signature.2.16.840.1.101.3.4.2.1with1.2.840.113549.1.1.11", "SHA256WithRSAEncryption");
        put("TerminalFactory.PC/SC", VirtualTerminalFactory.class.getName());
        for (final String storageName : TOKEN_STORES) {
            putService(new Service(this, "KeyStore", storageName, TokenKeyStore.class.getName(), null, null) {
                @Override
                public Object newInstance(Object parameter) {
                    return new TokenKeyStore(storageName);
                }
            });
        }
    }
}

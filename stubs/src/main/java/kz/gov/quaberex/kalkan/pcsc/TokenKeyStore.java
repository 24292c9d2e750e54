package kz.gov.quaberex.kalkan.pcsc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;

import org.bouncycastle.util.io.Streams;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

/**
 * Stand-in for the KALKAN library's token key stores: loading reads the slot (reader) name from the
 * stream and opens that reader's virtual token of this storage type with the PIN. Read-only.
 */
public final class TokenKeyStore extends KeyStoreSpi {

    private final String storageName;
    private AKToken token;

    public TokenKeyStore(String storageName) {
        this.storageName = storageName;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        String slot = new String(Streams.readAll(stream), StandardCharsets.UTF_8);
        try {
            token = TokenDispatcher.INSTANCE.instantiateToken(storageName, slot, password);
        } catch (KalkanException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(Collections.singletonList(token.alias));
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return token.alias.equals(alias);
    }

    @Override
    public int engineSize() {
        return 1;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return engineContainsAlias(alias) ? token.key : null;
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        return engineContainsAlias(alias) ? token.certificate : null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return engineContainsAlias(alias) ? new Certificate[] {token.certificate} : null;
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        return token.certificate.equals(cert) ? token.alias : null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        throw new UnsupportedOperationException("A token keeps no creation date");
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException("The virtual token is read-only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("The virtual token is read-only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        throw new UnsupportedOperationException("The virtual token is read-only");
    }

    @Override
    public void engineDeleteEntry(String alias) {
        throw new UnsupportedOperationException("The virtual token is read-only");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("The virtual token is read-only");
    }
}

/*
 * Fills a certificate and private key pair in one of three ways: parsing a PKCS#12 byte array
 * through the KALKAN provider, opening a KAZTOKEN store in a given slot, or taking both objects
 * directly. The two loading constructors mostly rethrow NoSuchProviderException, raise
 * WrongPasswordException when the failure looks like a bad password, and wrap anything else in
 * KeyLoadException. The getters return whatever the constructor stored.
 */
package dbt.cryptomanager.core.keys;

import dbt.cryptomanager.core.exceptions.KeyLoadException;
import dbt.cryptomanager.core.exceptions.WrongPasswordException;
import dbt.cryptomanager.core.utils.KeyStoreUtil;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import kz.gov.quaberex.kalkan.Storage;

/**
 * The type Key loader.
 */
public class KeyLoaderImpl implements KeyLoader {

    private X509Certificate certificate;
    private PrivateKey privateKey;

    /**
     * Instantiates a new Key loader.
     *
     * @param key      the key
     * @param password the password
     * @throws KeyLoadException the load certificate exception
     */
    public KeyLoaderImpl(byte[] key, char[] password) throws KeyLoadException, NoSuchProviderException, WrongPasswordException {
        try {
            // KALKAN must already be registered with Security, otherwise getInstance throws
            // NoSuchProviderException, which the catch passes on unless its message matches the
            // password text.
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "KALKAN");
            ByteArrayInputStream keyStream = new ByteArrayInputStream(key);
            keyStore.load(keyStream, password);
            Enumeration<String> aliases = keyStore.aliases();
            String alias = null;
            // Stops at the alias "Users private key" if present; otherwise alias ends as the last
            // one listed, and stays null for an empty store.
            while (aliases.hasMoreElements()) {
                String value = aliases.nextElement();
                alias = value;
                if (value.equals("Users private key"))
                    break;
            }
            // The store password also serves as the key password.
            privateKey = (PrivateKey) keyStore.getKey(alias, password);
            certificate = (X509Certificate) keyStore.getCertificate(alias);
        } catch (Exception e) {
            // String.valueOf turns a null message into "null", so this check cannot throw; a bad
            // password is recognised only by this message text.
            if (String.valueOf(e.getMessage()).contains("wrong password or corrupted file")) {
                throw new WrongPasswordException(e);
            } else if (e instanceof NoSuchProviderException)
                throw (NoSuchProviderException) e;
            else
                throw new KeyLoadException("Could not load key!", e);
        }
    }

    public KeyLoaderImpl(String slot, char[] password) throws KeyLoadException, NoSuchProviderException, WrongPasswordException {
        try {

            Storage storage = Storage.KAZTOKEN;
            // Security.getProvider returns null when no provider named KALKAN is registered.
            Provider provider = Security.getProvider("KALKAN");
            KeyStore keyStore = KeyStoreUtil.getKeyStore(storage, slot, password, provider);
            Enumeration<String> aliases = null;
            try {
                // Any failure while listing aliases is reported as a wrong password.
                aliases = keyStore.aliases();
            } catch (Exception e) {
                throw new WrongPasswordException(e);
            }
            // Keeps the first alias that yields both a key and a certificate; aliases that throw
            // or give only one of the two are skipped, so both fields end null if none qualifies.
            while (aliases.hasMoreElements()) {
                String aliasApplicant = aliases.nextElement();

                try {
                    privateKey = (PrivateKey) keyStore.getKey(aliasApplicant, password);
                    certificate = (X509Certificate) keyStore.getCertificate(aliasApplicant);
                    if (privateKey != null && certificate != null)
                        break;
                    else {
                        // Clearing both stops a half-filled pair from one alias surviving into the
                        // next iteration or the result.
                        privateKey = null;
                        certificate = null;
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        } catch (WrongPasswordException | NoSuchProviderException e) {
            // Rethrown unchanged so the generic handler below does not wrap them in
            // KeyLoadException.
            throw e;
        } catch (Exception e) {
            // As in the byte-array constructor, a bad password is detected only by text in the
            // message, here a different phrase.
            if (String.valueOf(e.getMessage()).contains("Неверный пароль"))
                throw new WrongPasswordException(e);
            else
                throw new KeyLoadException("Could not load key!", e);
        }
    }

    /**
     * Stores the given objects as they are, without checking that they belong together; either may
     * be null.
     */
    public KeyLoaderImpl(X509Certificate certificate, PrivateKey key) {
        this.certificate = certificate;
        this.privateKey = key;
    }

    /**
     * Gets certificate.
     *
     * @return the certificate
     */
    @Override
    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Gets private key.
     *
     * @return the private key
     */
    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}

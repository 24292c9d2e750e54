package dbt.cryptomanager.core.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.util.io.Streams;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.provider.exception.ProviderUtilExceptionCode;
import kz.gov.quaberex.reference.KeyStoreEntry;

/**
 * Набор инструментальных методов для работы с KeyStore.
 *
 */
public class KeyStoreUtil {

    /**
     * Возвращает заполненный экземпляр {@link java.security.KeyStore}
     *
     * @param storage тип хранилища ключей
     * @param container путь к хранилищу ключей (если файл); слот токена (если
     * токен)
     * @param password пароль к хранилищу ключей
     * @param provider провайдер. Пример: {@link kz.gov.quaberex.kalkan.jce.provider.KalkanProvider}
     * или BouncyCastle
     * @return {@link java.security.KeyStore}
     * @throws java.security.KeyStoreException если ошибка работы с хранилищем
     * ключей
     * @throws java.security.NoSuchProviderException если провайдер не найден
     * @throws kz.gov.quaberex.provider.exception.ProviderUtilException если
     * неверный или заблокированный пароль
     * @throws java.io.IOException если ошибка ввода-вывода
     * @throws java.security.NoSuchAlgorithmException если нет такого алгоритма
     * @throws java.security.cert.CertificateException если ошибка работы с
     * сертификатом
     */
    public static KeyStore getKeyStore(Storage storage, String container,
            char[] password, Provider provider) throws KeyStoreException,
            NoSuchProviderException, ProviderUtilException, IOException,
            NoSuchAlgorithmException, CertificateException {
        // Both the store type and the provider are looked up by name, so the provider must already
        // be registered or NoSuchProviderException is thrown.
        KeyStore ks = KeyStore.getInstance(storage.getName(), provider.getName());

        try {
            // Every IOException from loading is classified below. Only password and PIN failures
            // become ProviderUtilException; anything else is rethrown unchanged.
            loadKeyStore(storage, container, ks, password);
        } catch (IOException e) {
            String msg = "Неверный пароль.";
            // A message mentioning "password" is treated as a wrong file-store password. No
            // attempt count is known here, hence -1.
            if (e.getMessage().contains("password")) {
                throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD, -1, msg, e);
            } else {
                // Token failures arrive as a KalkanException wrapped in the IOException. Its error
                // code separates a wrong PIN from a blocked one.
                if (e.getCause() instanceof KalkanException) {
                    KalkanException ke = (KalkanException) e.getCause();
                    if (ke.getErrorCode().equals(PCSCCode.WRONG_PIN)
                            || ke.getErrorCode().equals(PCSCCode.INVALID_PIN_VALUE)) {
                        // The "SW" value is appended to the message as a code only when the
                        // exception carries one.
                        Object sw = ke.get("SW");
                        if (sw != null) {
                            msg += " Код: " + sw;
                        }

                        // RetryCount is passed on as the remaining-attempts value, or -1 when
                        // absent. The cast requires it to be stored as an Integer.
                        Object o = ke.get("RetryCount");
                        if (o != null) {
                            Integer retryCount = (Integer) o;
                            throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD,
                                    retryCount, msg, ke);
                        } else {
                            throw new ProviderUtilException(ProviderUtilExceptionCode.WRONG_KEYSTORE_PASSWORD,
                                    -1, msg, ke);
                        }
                    } else if (ke.getErrorCode().equals(PCSCCode.BLOCKED_PIN)) {
                        // A blocked PIN gets its own code, so a locked token can be told apart
                        // from a mistyped PIN.
                        throw new ProviderUtilException(ProviderUtilExceptionCode.BLOCKED_KEYSTORE_PASSWORD,
                                "Пароль заблокирован.", ke);
                    }
                }
            }
            // Other token error codes and non-Kalkan causes reach this point and propagate as the
            // original IOException.
            throw e;
        }

        return ks;
    }

    /**
     * Возвращает коллекцию записей хранилища в виде карт.
     *
     * @param storage тип хранилища ключей
     * @param container путь к хранилищу ключей (если хранилище-файл); слот
     * токена (если хранилище-токен)
     * @param password пароль к хранилищу (пустой масив если без пароля)
     * @param provider пример
     * {@link kz.gov.quaberex.kalkan.jce.provider.KalkanProvider} или BouncyCastle
     * @return {@link java.util.Map} алиас записи и
     * {@link kz.gov.quaberex.reference.KeyStoreEntry}
     * @throws IOException если файл хранилища не существует или при ошибках
     * ядра
     * @throws KeyStoreException если ошибка работы с хранилищем ключей
     * @throws java.security.NoSuchProviderException если провайдер не найден
     * @throws java.security.NoSuchAlgorithmException если алгоритм не
     * поддерживается
     * @throws java.security.cert.CertificateException если ошибка работы с
     * сертификатом
     * @throws kz.gov.quaberex.provider.exception.ProviderUtilException если
     * неверный или заблокированный пароль
     * @throws java.security.UnrecoverableKeyException если данный ключ не
     * восстанавливается
     */
    @Deprecated
    public static Map<String, KeyStoreEntry> getKeyStoreEntries(Storage storage,
            String container, char[] password, Provider provider) throws IOException,
            KeyStoreException, NoSuchProviderException, NoSuchAlgorithmException,
            CertificateException, ProviderUtilException, UnrecoverableKeyException {

        // The result is keyed by alias. The same password opens the store and recovers keys.
        KeyStore keyStore = KeyStoreUtil.getKeyStore(storage, container, password, provider);
        Map<String, KeyStoreEntry> result = new HashMap<>();
        Enumeration<String> e = keyStore.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            // Every certificate entry must be an X509Certificate, or this cast fails.
            X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
            if (cert != null) {
                result.put(alias, new KeyStoreEntry(alias,
                        cert.getPublicKey().getAlgorithm(), cert));
            } else {
                // An entry without a certificate takes the algorithm name from the key itself,
                // recovered with the store password.
                result.put(alias, new KeyStoreEntry(alias,
                        keyStore.getKey(alias, password).getAlgorithm(), null));
            }
        }

        return result;
    }

    /**
     * For a token, the container string is handed to the store as stream content. For a file, it
     * is a path. A null path on a file store yields an empty store, and the password is not used.
     */
    private static void loadKeyStore(Storage storage, String container,
            KeyStore keyStore, char[] password) throws NoSuchAlgorithmException,
            IOException, CertificateException {

        InputStream inputStream = null;
        if (storage.isToken()) {
            inputStream = Streams.fromString(container);
        } else {
            if (container != null) {
                inputStream = new FileInputStream(container);
            } else {
                // The single-argument load with null initializes an empty store with no source.
                keyStore.load(null);
                return;
            }
        }

        try {
            keyStore.load(inputStream, password);
        } finally {
            // The stream is closed whether or not loading succeeds.
            inputStream.close();
        }
    }
}

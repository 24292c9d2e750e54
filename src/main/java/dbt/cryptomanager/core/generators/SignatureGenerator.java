package dbt.cryptomanager.core.generators;

import dbt.cryptomanager.core.keys.KeyLoader;

/**
 * Интерфейс генератора подписей.
 */
public interface SignatureGenerator {

    /**
     * Формирует электронную подпись.
     * @param keyLoader хранилище приватного ключа.
     * @param dataForSign данные для создания подписи.
     * @return строка в BASE64 содержащая электронную подпись.
     * @throws Exception может быть выброшено в любой момент формирования подписи.
     */
    String sign(KeyLoader keyLoader, byte[] dataForSign) throws Exception;

}

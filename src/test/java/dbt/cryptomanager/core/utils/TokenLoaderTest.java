/*
 * Inserts tokens into the static TokenDispatcher, then lists them. TokenLoader.loadSlotList finds
 * readers by storage type. KeyStoreUtil lists the entries of a token or a PKCS#12 file, and it
 * must refuse a wrong password with a ProviderUtilException that keeps its cause. Tokens inserted
 * here stay in the dispatcher after each test.
 */
package dbt.cryptomanager.core.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import dbt.cryptomanager.core.Fixture;
import dbt.cryptomanager.core.ProviderManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.provider.exception.ProviderUtilException;
import kz.gov.quaberex.reference.KeyStoreEntry;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TokenLoaderTest {

    private static final String ID_CARD_READER = "ACS CCID USB Reader 0";

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void slotsAreListedByTokenType() throws Exception {
        Fixture.insertToken(Fixture.KAZTOKEN_READER, Storage.KAZTOKEN);
        Fixture.insertToken(ID_CARD_READER, Storage.KZIDCARD);

        // Each storage type matches only the readers holding that type, and a type with no reader
        // gives null.
        assertEquals(Fixture.KAZTOKEN_READER, TokenLoader.loadSlotList(Storage.KAZTOKEN.getName()));
        assertEquals(ID_CARD_READER, TokenLoader.loadSlotList(Storage.KZIDCARD.getName()));
        assertNull(TokenLoader.loadSlotList(Storage.JACARTA.getName()));

        Fixture.insertToken("DigiFlow LLP. KAZTOKEN 1", Storage.KAZTOKEN);
        // Two readers of one type come back as a single string joined by "<:>", with reader 0
        // before reader 1 here.
        assertEquals(Fixture.KAZTOKEN_READER + "<:>DigiFlow LLP. KAZTOKEN 1",
                TokenLoader.loadSlotList(Storage.KAZTOKEN.getName()));
    }

    @Test
    public void entriesOfTokenAndFileAreListed() throws Exception {
        Fixture.insertToken(Fixture.KAZTOKEN_READER, Storage.KAZTOKEN);
        Map<String, KeyStoreEntry> tokenEntries = KeyStoreUtil.getKeyStoreEntries(Storage.KAZTOKEN,
                Fixture.KAZTOKEN_READER, Fixture.PASSWORD, ProviderManager.getProvider());
        // The token holds one entry, under the alias "sign" that Fixture.insertToken gives it.
        assertEquals(1, tokenEntries.size());
        KeyStoreEntry entry = tokenEntries.get("sign");
        assertEquals("RSA", entry.getAlgorithm());
        assertEquals(Fixture.user().getCertificate(), entry.getCertificate());

        File file = folder.newFile("user.p12");
        // Storage.PKCS12 takes a file path, so the fixture bytes are written to a temporary file,
        // which the rule deletes after the test.
        Files.write(file.toPath(), Fixture.pkcs12());
        Map<String, KeyStoreEntry> fileEntries = KeyStoreUtil.getKeyStoreEntries(Storage.PKCS12,
                file.getPath(), Fixture.PASSWORD, ProviderManager.getProvider());
        // Only the first entry of the file is compared, so its alias is never checked.
        assertEquals(Fixture.user().getCertificate(), fileEntries.values().iterator().next().getCertificate());
    }

    @Test
    public void wrongPasswordOrPinIsRefused() throws Exception {
        File file = folder.newFile("user.p12");
        Files.write(file.toPath(), Fixture.pkcs12());
        Fixture.insertToken(Fixture.KAZTOKEN_READER, Storage.KAZTOKEN);
        for (Storage storage : new Storage[] {Storage.PKCS12, Storage.KAZTOKEN}) {
            // For a token the container is the reader name, and for a file it is the path.
            String container = storage.isToken() ? Fixture.KAZTOKEN_READER : file.getPath();
            try {
                KeyStoreUtil.getKeyStore(storage, container, "wrong".toCharArray(), ProviderManager.getProvider());
                // The test is reached only when the wrong password is accepted, so this fails it.
                fail(storage.getName());
            } catch (ProviderUtilException expected) {
                assertNotNull(expected.getCause());
            }
        }
    }
}

/*
 * Finds the smart-card readers that hold a token of a requested storage type. On Windows,
 * loadSlotList first tries to replace the PC/SC context through reflection so the reader list is
 * read afresh. It then walks the terminals, probes each reader that has a card by trying to
 * instantiate a token of that type, and joins the matching reader names with "<:>".
 */
package dbt.cryptomanager.core.utils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public class TokenLoader {

    /**
     * Returns null when no reader matches; two matches give, for example, "ReaderA<:>ReaderB". An
     * unknown storage name yields "UNKNOWN_SMARTCARD" once any reader has a card, and null
     * otherwise.
     */
    public static String loadSlotList(String storageName) throws CardException {

        String sl = null;

        try {
            // A failure to refresh the context is printed and ignored, so listing continues with
            // the existing context.
            establishNewContext();

        } catch (Exception e) {
            System.out.println(e.getMessage());
        }

        TerminalFactory factory = TerminalFactory.getDefault();
        CardTerminals terminals = factory.terminals();
        List<CardTerminal> lReaders = terminals.list();

        for (CardTerminal terminal : lReaders) {
            String tName = terminal.getName();

            System.out.println(tName + " = isPresent = " + terminal.isCardPresent());

            // Readers without a card are skipped before any token probe.
            if (terminal.isCardPresent()) {

                // The KAZTOKEN branch probes every reader. The other known types skip readers
                // whose name starts with the KAZTOKEN reader prefix before probing.
                if (storageName.equals(Storage.KAZTOKEN.getName())) {
                    if (isSpecifiedToken(tName, Storage.KAZTOKEN.getName())) {
                        sl = (sl == null) ? tName : sl + "<:>" + tName;
                    }
                } else if (storageName.equals(Storage.KZIDCARD.getName())) {
                    // считыватели kaztoken пропускаются
                    if (tName.startsWith("DigiFlow LLP. KAZTOKEN") == false) {
                        // An ID card counts only if the type probe succeeds and its public IIN and
                        // full name can also be read.
                        if (isSpecifiedToken(tName, Storage.KZIDCARD.getName())
                                && getPublicPartInfo(tName) != null) {
                            sl = (sl == null) ? tName : sl + "<:>" + tName;
                        }
                    }
                } else if (storageName.equals(Storage.ETOKEN_72K.getName())) {
                    if (tName.startsWith("DigiFlow LLP. KAZTOKEN") == false) {
                        if (isSpecifiedToken(tName, Storage.ETOKEN_72K.getName())) {
                            sl = (sl == null) ? tName : sl + "<:>" + tName;
                        }
                    }
                } else if (storageName.equals(Storage.JACARTA.getName())) {
                    if (tName.startsWith("DigiFlow LLP. KAZTOKEN") == false) {
                        if (isSpecifiedToken(tName, Storage.JACARTA.getName())) {
                            sl = (sl == null) ? tName : sl + "<:>" + tName;
                        }
                    }
                } else if (storageName.equals(Storage.AKEY.getName())) {
                    if (tName.startsWith("DigiFlow LLP. KAZTOKEN") == false) {
                        if (isSpecifiedToken(tName, Storage.AKEY.getName())) {
                            sl = (sl == null) ? tName : sl + "<:>" + tName;
                        }
                    }
                } else {
                    // Overwrites any earlier result, so the method returns this marker.
                    System.err.println("Smartcard type is unknown!");
                    sl = "UNKNOWN_SMARTCARD";
                }
            }
        }
        return sl;
    }

    private static String getPublicPartInfo(String terminalName) {
        try {
            // loadSlotList uses only whether this returns null; any exception while instantiating
            // the token or reading its data gives null.
            AKToken token = TokenDispatcher.INSTANCE.instantiateToken(Storage.KZIDCARD.getName(),
                    terminalName, null);
            TokenDispatcher.INSTANCE.removeToken(token);
            return "IIN" + token.getPublicPartInfo("IIN") + " "
                    + token.getPublicPartInfo("FULLNAME");
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean isSpecifiedToken(String tName, String type) {
        try {
            // A type mismatch shows up as KalkanException and gives false. The probe token is
            // removed from the dispatcher at once, so probing leaves none registered. Other
            // exceptions propagate to loadSlotList.
            AKToken at = TokenDispatcher.INSTANCE.instantiateToken(type, tName, null);
            TokenDispatcher.INSTANCE.removeToken(at);
        } catch (KalkanException e) {
            return false;
        }
        return true;
    }

    private static void establishNewContext()
            throws NoSuchFieldException, SecurityException, IllegalArgumentException,
            IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {

        // Only Windows is handled; on any other OS the method does nothing.
        String osname = System.getProperty("os.name").toLowerCase();
        boolean isWindows = osname.contains("windows");
        if (isWindows) {
            Class<?> pcscterminal = Class.forName("sun.security.smartcardio.PCSCTerminals");
            Field contextId = pcscterminal.getDeclaredField("contextId");
            contextId.setAccessible(true);

            // A contextId of zero skips the replacement. Otherwise a new user-scope context is
            // established and stored in its place.
            if (contextId.getLong(pcscterminal) != 0L) {
                // First get a new Description of the class
                Class<?> pcsc = Class.forName("sun.security.smartcardio.PCSC");
                // Get the SCardEstablishContext method
                Method SCardEstablishContext = pcsc.getDeclaredMethod("SCardEstablishContext", int.class);
                // Allow us to Access the method even if it is private
                SCardEstablishContext.setAccessible(true);
                // Get the needed Scope value
                Field SCARD_SCOPE_USER = pcsc.getDeclaredField("SCARD_SCOPE_USER");
                // Allow us to Access the field even if it is private
                SCARD_SCOPE_USER.setAccessible(true);
                // Call SCardEstablishContext with the Scope value
                long newId = (long) SCardEstablishContext.invoke(pcsc, SCARD_SCOPE_USER.getInt(pcsc));
                // Set the new id
                contextId.setLong(pcscterminal, newId);

                // The default factory's terminals object is the receiver whose internal terminals
                // and stateMap maps are emptied after the context switch.
                TerminalFactory factory = TerminalFactory.getDefault();
                CardTerminals terminals = factory.terminals();

                // Get the map
                Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
                fieldTerminals.setAccessible(true);
                Class<?> classMap = Class.forName("java.util.Map");
                Method clearMap = classMap.getDeclaredMethod("clear");
                // The terminals map is cleared through the Map interface's clear method, and the
                // same method object is reused for stateMap.
                clearMap.invoke(fieldTerminals.get(terminals));

                Field fieldStateMap = pcscterminal.getDeclaredField("stateMap");
                fieldStateMap.setAccessible(true);
                clearMap.invoke(fieldStateMap.get(terminals));
            }
        }
    }
}

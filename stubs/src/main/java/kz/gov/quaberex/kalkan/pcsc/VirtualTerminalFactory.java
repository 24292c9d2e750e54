package kz.gov.quaberex.kalkan.pcsc;

import java.util.ArrayList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

/**
 * Stand-in for the card readers (devices, not rebuilt): a reader for each virtual token of
 * {@link TokenDispatcher}, with a card present.
 */
public final class VirtualTerminalFactory extends TerminalFactorySpi {

    public VirtualTerminalFactory(Object parameter) {
    }

    @Override
    protected CardTerminals engineTerminals() {
        return new CardTerminals() {
            @Override
            public List<CardTerminal> list(State state) {
                List<CardTerminal> terminals = new ArrayList<>();
                for (String reader : TokenDispatcher.INSTANCE.readers()) {
                    terminals.add(new VirtualTerminal(reader));
                }
                return terminals;
            }

            @Override
            public boolean waitForChange(long timeout) {
                return false;
            }
        };
    }

    private static final class VirtualTerminal extends CardTerminal {

        private final String name;

        VirtualTerminal(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Card connect(String protocol) throws CardException {
            // Always throws, unlike a PC/SC reader, which connects to the card present.
            throw new CardException("A virtual reader speaks no card protocol");
        }

        @Override
        public boolean isCardPresent() {
            return true;
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            return true;
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            return false;
        }
    }
}

/*
 * Talks to a card applet over one APDU channel, either inside the jCardSim simulator or on the
 * first PC/SC reader. Every operation sends a class 0x80 command whose instruction byte selects
 * the action. get returns the response data when the status word is 0x9000 and throws otherwise,
 * and isOk turns that outcome into a boolean. Encryption prepends the IV and pads the data to
 * whole 16-byte blocks, and decryption strips that padding using the last byte. The dh methods
 * expose the steps of a key agreement, which the test runs in order: init, read p, read g, send
 * the host value, read the card value, then test.
 */
package jpass.smartcard;

import com.licel.jcardsim.smartcardio.*;
import com.licel.jcardsim.utils.AIDUtil;
import java.nio.ByteBuffer;
import java.util.Arrays;
import javax.smartcardio.*;

public class JavaCard {

    /**
     * Applet identifier used both to install the applet in the simulator and to select it, so the
     * two uses must stay equal.
     */
    private static final String AID = "6A70617373";
    /**
     * These numbers travel as the INS byte and must match the values the applet switches on.
     */
    static final byte INS_SET_PIN = 1, INS_VERIFY_PIN = 2, INS_PIN_STATUS = 3;
    static final byte INS_ENCRYPT = 4, INS_DECRYPT = 5, INS_TEST_SECURE = 6;
    static final byte INS_DH_INIT = 7, INS_DH_GET = 8, INS_DH_GET2 = 9;
    static final byte INS_DH_SET_Y = 10, INS_DH_DO_FINAL = 11, INS_DH_TEST = 12;

    private final CardChannel channel;

    public JavaCard(boolean simulator) throws Exception {
        CardTerminal terminal;
        if (simulator) {
            CardSimulator card = new CardSimulator();
            card.installApplet(AIDUtil.create(AID), CardApplet.class);
            terminal = CardTerminalSimulator.terminal(card);
        } else {
            // Takes the first listed reader; with no reader attached, get(0) throws
            // IndexOutOfBoundsException.
            terminal = TerminalFactory.getDefault().terminals().list().get(0);
        }
        // "*" lets the reader pick any available protocol.
        channel = terminal.connect("*").getBasicChannel();
        // Selects the applet so that later commands on this basic channel reach it.
        channel.transmit(new CommandAPDU(AIDUtil.select(AID)));
    }

    /**
     * Any exception, whether a status other than 0x9000 or a transmit failure, becomes false, so
     * both kinds of failure look alike to callers.
     */
    private boolean isOk(byte ins, byte[] data) {
        try {
            get(ins, data);
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private byte[] get(byte ins, byte[] data) throws Exception {
        // A null data array sends a command with no body, and Ne 65536 asks for the largest
        // extended-length response.
        ResponseAPDU response = channel.transmit(new CommandAPDU(0x80, ins, 0, 0, data, 65536));
        if (response.getSW() != 0x9000)
            throw new Exception("SW " + Integer.toHexString(response.getSW()));
        return response.getData();
    }

    public boolean isPinUnlocked() {
        return isOk(INS_PIN_STATUS, null);
    }

    public boolean setPin(byte[] pin) {
        return isOk(INS_SET_PIN, pin);
    }

    public boolean verifyPin(byte[] pin) {
        return isOk(INS_VERIFY_PIN, pin);
    }

    public byte[] encryptBytes(byte[] IV, byte[] data) throws Exception {
        // pad is always between 1 and 16: 20 bytes give 20 % 16 = 4 and a pad of 12, making 32,
        // while 32 bytes get a whole extra block of 16. This guarantees the padding can always be
        // found and removed again.
        int pad = 16 - data.length % 16;
        byte[] command = ByteBuffer.allocate(IV.length + data.length + pad).put(IV).put(data).array();
        // Each pad byte holds the pad count, which decryptBytes reads back.
        Arrays.fill(command, IV.length + data.length, command.length, (byte) pad);
        return get(INS_ENCRYPT, command);
    }

    public byte[] decryptBytes(byte[] IV, byte[] data) throws Exception {
        byte[] plain = get(INS_DECRYPT, ByteBuffer.allocate(IV.length + data.length).put(IV).put(data).array());
        // The last plaintext byte gives how many bytes to drop; for example, 32 bytes ending in 12
        // leave 20.
        return Arrays.copyOf(plain, plain.length - plain[plain.length - 1]);
    }

    public byte[] testSecure(byte[] data) throws Exception {
        return get(INS_TEST_SECURE, data);
    }

    public boolean dhInit() {
        return isOk(INS_DH_INIT, null);
    }

    public byte[] dhGet() throws Exception {
        return get(INS_DH_GET, null);
    }

    public byte[] dhGet2() throws Exception {
        return get(INS_DH_GET2, null);
    }

    public boolean dhSetY(byte[] data) {
        return isOk(INS_DH_SET_Y, data);
    }

    public byte[] dhDoFinal() throws Exception {
        return get(INS_DH_DO_FINAL, null);
    }

    public byte[] dhTest() throws Exception {
        // Sends one all-zero 16-byte block.
        return get(INS_DH_TEST, new byte[16]);
    }
}

/*
 * Runs CardsManager and DocumentHelper end to end against the card. The first test checks that a
 * document file only ever holds card-encrypted bytes, that reads and writes need a verified PIN,
 * and that a file the helper must reject raises DocumentProcessException. The second performs the
 * Diffie-Hellman exchange by hand and shows that the host and the card derive the same AES session
 * key.
 */
package jpass;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.nio.file.*;
import javax.crypto.*;
import javax.crypto.spec.*;
import jpass.data.*;
import jpass.smartcard.CardsManager;
import org.junit.*;

public class SecurityTest {

    /**
     * Exactly 16 bytes, so it also serves as a single AES block in the no-padding comparison.
     */
    private static final byte[] PIN = "0123456789abcdef".getBytes();
    private final CardsManager cards = CardsManager.getInstance();

    @Before
    public void unlock() {
        // Every test starts with the PIN set and verified.
        assertTrue(cards.initalizeCard() && cards.setPin(PIN) && cards.verifyPin(PIN) && cards.isPinUnlocked());
    }

    @Test
    public void documentGoesThroughTheCard() throws Exception {
        Path file = Path.of("target/test.jpass");
        DocumentHelper helper = DocumentHelper.newInstance(file.toString());
        String xml = "<entries>" + "<entry><title>banks</title></entry>".repeat(2) + "</entries>";
        // Writes the file directly with a zero IV, so the helper's first read starts from
        // card-encrypted data.
        Files.write(file, cards.encryptBytes(new byte[16], xml.getBytes()));
        helper.writeDocumentCard(helper.readDocumentCard());
        // After the round trip the file must not contain the plaintext titles.
        assertFalse(new String(Files.readAllBytes(file)).contains("bank"));
        // A wrong PIN must fail and leave the card locked, so the following write has to throw.
        assertFalse(cards.verifyPin(new byte[4]) || cards.isPinUnlocked());
        assertThrows(DocumentProcessException.class, () -> helper.writeDocumentCard(new jpass.xml.bind.Entries()));
        cards.verifyPin(PIN);
        // Re-verifying unlocks the card again, and get(1) reads the second of the two entries.
        assertEquals("banks", helper.readDocumentCard().getEntry().get(1).getTitle());
        // The test expects this document to be refused when it is read.
        Files.write(file, cards.encryptBytes(new byte[16], "<entries><x/></entries>".getBytes()));
        assertThrows(DocumentProcessException.class, helper::readDocumentCard);
    }

    @Test
    public void keyAgreementGivesSecureChannel() throws Exception {
        assertTrue(cards.dhInit());
        // p comes from dhGet and g from dhGet2, and x = 10^150 is the host's private exponent.
        BigInteger p = new BigInteger(1, cards.dhGet()), x = BigInteger.TEN.pow(150);
        assertTrue(cards.dhSetY(new BigInteger(1, cards.dhGet2()).modPow(x, p).toByteArray()));
        // Raising the card's value to x gives the shared g^(xy) mod p.
        byte[] secret = new BigInteger(1, cards.dhDoFinal()).modPow(x, p).toByteArray();
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        // Uses the last 16 bytes as the AES-128 key, which stay the same even when toByteArray
        // adds a leading sign byte.
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(secret, secret.length - 16, 16, "AES"));
        // Matching ECB output for a zero block and for the PIN shows that the card holds the same
        // key.
        assertArrayEquals(aes.doFinal(new byte[16]), cards.dhTest());
        assertArrayEquals(aes.doFinal(PIN), cards.testSecure(PIN));
    }
}

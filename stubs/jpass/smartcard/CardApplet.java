// Stand-in applet: jCardSim runs it in place of a real smart card.
package jpass.smartcard;

import static jpass.smartcard.JavaCard.*;

import javacard.framework.*;
import javacard.security.*;
import javacardx.apdu.ExtendedLength;
import javacardx.crypto.Cipher;

public class CardApplet extends Applet implements ExtendedLength {

    private final OwnerPIN pin = new OwnerPIN((byte) 3, (byte) 32);
    private final AESKey key = newKey(), sessionKey = newKey();
    private final Cipher cipher = Cipher.getInstance(Cipher.ALG_AES_BLOCK_128_CBC_NOPAD, false);
    private final KeyPair dh = new KeyPair(KeyPair.ALG_DH, (short) 1024);
    private final DHPublicKey publicKey = (DHPublicKey) dh.getPublic();
    private final KeyAgreement agreement = KeyAgreement.getInstance(KeyAgreement.ALG_DH_PLAIN, false);

    private static AESKey newKey() {
        return (AESKey) KeyBuilder.buildKey(KeyBuilder.TYPE_AES, KeyBuilder.LENGTH_AES_128, false);
    }

    public static void install(byte[] array, short offset, byte length) {
        new CardApplet().register();
    }

    public void process(APDU apdu) {
        if (selectingApplet())
            return;
        byte[] buffer = apdu.getBuffer();
        byte ins = buffer[ISO7816.OFFSET_INS];
        short length = apdu.setIncomingAndReceive(), data = apdu.getOffsetCdata(), out = 0;
        if (ins == INS_VERIFY_PIN && pin.check(buffer, data, (byte) length)) {
            MessageDigest.getInstance(MessageDigest.ALG_SHA_256, false).doFinal(buffer, data, length, buffer, data);
            key.setKey(buffer, data);
        }
        if (ins != INS_SET_PIN && !pin.isValidated())
            ISOException.throwIt(ISO7816.SW_SECURITY_STATUS_NOT_SATISFIED);
        switch (ins) {
        case INS_SET_PIN:
            pin.update(buffer, data, (byte) length);
            break;
        case INS_ENCRYPT:
        case INS_DECRYPT:
            cipher.init(key, ins == INS_ENCRYPT ? Cipher.MODE_ENCRYPT : Cipher.MODE_DECRYPT, buffer, data, (short) 16);
            out = cipher.doFinal(buffer, (short) (data + 16), (short) (length - 16), buffer, out);
            break;
        case INS_DH_INIT:
            dh.genKeyPair();
            agreement.init(dh.getPrivate());
            break;
        case INS_DH_GET:
            out = publicKey.getP(buffer, out);
            break;
        case INS_DH_GET2:
            out = publicKey.getG(buffer, out);
            break;
        case INS_DH_DO_FINAL:
            out = publicKey.getY(buffer, out);
            break;
        case INS_DH_SET_Y:
            sessionKey.setKey(buffer, (short) (agreement.generateSecret(buffer, data, length, buffer, out) - 16));
            break;
        case INS_DH_TEST:
        case INS_TEST_SECURE:
            cipher.init(sessionKey, Cipher.MODE_ENCRYPT);
            out = cipher.doFinal(buffer, data, length, buffer, out);
            break;
        }
        apdu.setOutgoingAndSend((short) 0, out);
    }
}

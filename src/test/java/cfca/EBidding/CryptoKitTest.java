/*
 * JUnit tests of CryptoKit: each test gets a session opened before it and released after it. With
 * no filters the signing certificate chosen is issued by Alice and opens with PIN 1111, while
 * Bob's opens with 2222. The tests cover certificate filters, PIN checks, PKCS#1 and PKCS#7
 * signatures, CMS envelopes, symmetric file encryption and seal images.
 */
package cfca.EBidding;

import static org.junit.Assert.*;

import java.nio.file.*;
import java.util.Base64;
import org.junit.*;

public class CryptoKitTest {
    /**
     * BID holds non-ASCII text, so the byte and file signatures depend on its UTF-8 encoding.
     */
    static final String BOB = "/C=CN/O=Other/CN=Bob", BID = "投标 100";
    final CryptoKit kit = new CryptoKit();

    @Before
    public void open() throws Exception {
        kit.createSession();
    }

    @After
    public void close() throws Exception {
        kit.releaseSession();
    }

    /**
     * Leaves the second filter empty; the last argument lists the tokens to search, separated by
     * ||.
     */
    boolean select(String subject, String serial, String list) throws Exception {
        return kit.selectSignCert(subject, "", serial, list);
    }

    /**
     * The target directory must exist; each call gives the test its own fresh file path.
     */
    String write(String text) throws Exception {
        return Files.writeString(Files.createTempFile(Paths.get("target"), "bid", ""), text).toString();
    }

    @Test
    public void chooseTheSignCertAndOpenItsKey() throws Exception {
        assertTrue(select("", "", ""));
        assertEquals("/C=CN/O=Example/CN=Alice", kit.getSignCertInfo("IssuerDN"));
        assertFalse(kit.validatePin("2222"));
        assertEquals("wrong PIN", kit.getLastErrorDesc());
    }

    @Test
    public void filtersChooseBetweenTheTokens() throws Exception {
        // The second filter O=Other picks Bob's certificate, and its serial in lower case selects
        // it again, so serial matching ignores case.
        assertTrue(kit.selectSignCert("", "O=Other", "", "") && select("", kit.getSignCertInfo("SerialNumber").toLowerCase(), ""));
        assertEquals(BOB, kit.getSignCertInfo("SubjectDN"));
        // TokenX matches no token, yet the list still succeeds through TokenB.
        assertTrue(select("", "", "TokenX||TokenB"));
        assertEquals(BOB, kit.getSignCertInfo("SubjectDN"));
        // Bob's certificate is not on TokenA, so the selection fails.
        assertFalse(select("CN=Bob", "", "TokenA"));
        assertEquals("no certificate meets the filters", kit.getLastErrorDesc());
        // Unknown info fields give null instead of throwing.
        assertNull(kit.getSignCertInfo("Colour"));
    }

    @Test
    public void signAndVerifyPKCS1() throws Exception {
        assertTrue(select("", "", "") && kit.validatePin("1111"));
        byte[] data = BID.getBytes("UTF-8");
        String cert = kit.getSignCertInfo("CertContent"), file = write(BID), sig = kit.signFilePKCS1(file, "SHA1");
        assertTrue(kit.verifyByteMsgPKCS1(kit.signByteMsgPKCS1(data, 3, "SHA256"), "Base64", data, 3, "SHA256", cert));
        assertTrue(kit.verifyFileSignaturePKCS1(sig, "Base64", file, "SHA1", cert));
        // A file differing by one character must fail against the same signature.
        assertFalse(kit.verifyFileSignaturePKCS1(sig, "Base64", write(BID + "0"), "SHA1", cert));
    }

    @Test
    public void signAndVerifyPKCS7() throws Exception {
        assertTrue(select("CN=Bob", "", ""));
        // Selecting a certificate is not enough, because signing also needs a validated PIN.
        assertNull(kit.signMsgPKCS7(BID, "SHA256", false));
        assertEquals("PIN not validated", kit.getLastErrorDesc());
        assertTrue(kit.validatePin("2222"));
        // An unknown digest name gives null instead of throwing.
        assertNull(kit.signMsgPKCS7(BID, "SHA999", false));
        String file = write(BID), sig = kit.signFilePKCS7Detached(file, "SHA256");
        // With false the signature is detached, so the message is passed separately to verify it.
        assertTrue(kit.verifyMsgSignaturePKCS7Detached(kit.signMsgPKCS7(BID, "SHA1", false), BID));
        assertTrue(kit.verifyFileSignaturePKCS7Detached(sig, file));
        assertFalse(kit.verifyMsgSignaturePKCS7Detached(sig, BID + "0"));
        // With true the content is embedded, so the decoded Base64 contains the message text.
        assertTrue(new String(Base64.getDecoder().decode(kit.signMsgPKCS7(BID, "SHA1", true)), "UTF-8").contains(BID));
    }

    @Test
    public void envelopeOpensWithTheRecipientsToken() throws Exception {
        assertTrue(kit.selectEncryptCert("CN=Bob", "", "", ""));
        String envelope = kit.encryptMsgCMSEnvelope(BID, "SM4"), cert = kit.getEncryptCertInfo("CertContent");
        assertTrue(select("CN=Bob", "", "") && kit.validatePin("2222"));
        // TokenA does not hold Bob's key, so decryption returns null, while an empty token list
        // finds the key.
        assertNull(kit.decryptMsgCMSEnvelope(envelope, "TokenA"));
        assertEquals(BID, kit.decryptMsgCMSEnvelope(envelope, ""));
        // setEncryptCert replaces the selected encryption certificate with Bob's, taken from its
        // Base64 content.
        assertTrue(kit.selectEncryptCert("", "", "", "") && kit.setEncryptCert(cert));
        assertEquals(BOB, kit.getEncryptCertInfo("SubjectDN"));
        assertFalse(kit.setEncryptCert("bm90"));
    }

    @Test
    public void encryptAndDecryptAFile() throws Exception {
        String alg = "AES-128-CBC", key = kit.genSymKey(alg), sealed = write(""), back = write("");
        assertTrue(kit.symEncryptFile(write(BID), alg, key, sealed) && kit.symDecryptFile(sealed, alg, key, back));
        assertEquals(BID, Files.readString(Paths.get(back)));
        // A second generated key must not recover the plaintext: either decryption fails or the
        // output differs.
        assertFalse(kit.symDecryptFile(sealed, alg, kit.genSymKey(alg), back) && Files.readString(Paths.get(back)).equals(BID));
        assertNull(kit.genSymKey("ROT13"));
    }

    @Test
    public void sealImageIsTheTokensSeal() throws Exception {
        // The seal image is the Base64 of the token's seal.png bytes, unchanged.
        assertArrayEquals(Files.readAllBytes(Paths.get("target/tokens/TokenB/seal.png")), Base64.getDecoder().decode(kit.getSealImage("TokenB")));
        assertNull(kit.getSealImage("TokenX"));
    }
}

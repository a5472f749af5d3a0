package cfca.EBidding;

import static org.junit.Assert.*;

import org.junit.*;

public class CryptoKitTest {
    static final String BOB = "/C=CN/O=Other/CN=Bob";
    final CryptoKit kit = new CryptoKit();

    @Before
    public void open() throws Exception {
        kit.createSession();
    }

    @After
    public void close() throws Exception {
        kit.releaseSession();
    }

    boolean select(String subject, String serial, String list) throws Exception {
        return kit.selectSignCert(subject, "", serial, list);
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
        assertTrue(kit.selectSignCert("", "O=Other", "", "") && select("", kit.getSignCertInfo("SerialNumber").toLowerCase(), ""));
        assertEquals(BOB, kit.getSignCertInfo("SubjectDN"));
        assertTrue(select("", "", "TokenX||TokenB"));
        assertEquals(BOB, kit.getSignCertInfo("SubjectDN"));
        assertFalse(select("CN=Bob", "", "TokenA"));
        assertEquals("no certificate meets the filters", kit.getLastErrorDesc());
        assertNull(kit.getSignCertInfo("Colour"));
    }
}

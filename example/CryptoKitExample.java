/*
 * Signs the third argument with the token certificate whose subject matches the first, once the
 * PIN in the second unlocks it, then prints the signature and its detached check.
 */
import cfca.EBidding.CryptoKit;

/** Signs a message with a token (README.md): SUBJECT PIN MESSAGE. */
public class CryptoKitExample {
    public static void main(String[] args) throws Exception {
        CryptoKit kit = new CryptoKit();
        kit.createSession();
        String signature = null;
        // Either failure skips signing and leaves signature null.
        if (kit.selectSignCert(args[0], "", "", "") && kit.validatePin(args[1])) {
            System.out.println(kit.getSignCertInfo("SubjectDN"));
            signature = kit.signMsgPKCS7(args[2], "SHA256", false);
        }
        if (signature == null) System.out.println(kit.getLastErrorDesc());
        else System.out.println(signature + "\nverified: " + kit.verifyMsgSignaturePKCS7Detached(signature, args[2]));
        kit.releaseSession();
    }
}

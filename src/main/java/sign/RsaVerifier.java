/*
 * Checks a Base64 SHA1-with-RSA signature over the UTF-8 bytes of a string against an
 * X.509-encoded public key decoded by Base64Codec. Any failure, whether a bad key, bad encoded
 * text or a mismatched signature, yields false.
 */
package sign;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public final class RsaVerifier {
    public static boolean verify(String data, String signature, String publicKey) {
        boolean result = false;

        try {
            PublicKey publicKeyObj = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64Codec.decode(publicKey)));
                    Signature sig = Signature.getInstance("SHA1WithRSA");
                    sig.initVerify(publicKeyObj);
                    sig.update(data.getBytes("utf-8"));
                    result = sig.verify(Base64Codec.decode(signature));
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }
}

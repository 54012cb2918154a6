/*
 * Verifies a signed response string: the signed part of its result field is checked with
 * RsaVerifier against Form.publicKey, and verifySign reports the outcome as a code.
 */
package sign;

import org.json.JSONObject;

public final class SignChecker {
    public SignChecker(String response) {
        this.payload = response;
    }

    // 0: malformed response, 1: signature rejected (not a valid RSA signature), 2: accepted
    public final int verifySign() {
        int returnCode = 1;

        try {
            JSONObject jsonObject = Hud.toJson(this.payload, ";");
            String result = jsonObject.getString("result");
            // The first and last characters of result are cut off. The signed text is everything
            // before "&sign_type="; if that marker is missing, indexOf gives -1, substring throws
            // and the code is 0.
            String data = result.substring(1, result.length() - 1);
            String signedData = data.substring(0, data.indexOf("&sign_type="));
            jsonObject = Hud.toJson(data, "&");
            String signType = jsonObject.getString("sign_type").replace("\"", "");
            String signData = jsonObject.getString("sign").replace("\"", "");
            if (!signType.equalsIgnoreCase("RSA") || !RsaVerifier.verify(signedData, signData, Form.publicKey)) {
                return returnCode;
            }

            returnCode = 2;
        } catch (Exception e) {
            e.printStackTrace();
            returnCode = 0;
        }

        return returnCode;
    }

    String payload;
}

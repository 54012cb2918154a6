/*
 * Builds payment results in the form resultStatus={...};memo={...};result={...}. The first test
 * signs the order with a freshly generated RSA key and hands the result to the MIDlet's
 * payHandler, then checks for an alert and cleared session fields. That signature is well-formed
 * but made by a key other than the payment service's. The second test gives SignChecker a result
 * carrying no sign fields.
 */
package javax.microedition.midlet;

import android.app.AlertDialog;
import android.util.Base64;

import harness.GameRunner;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import sign.SignChecker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * A payment result passes PayResultHandler and SignChecker. A result signed with RSA by a
 * key that is not the payment service's is refused; a malformed one gives 0.
 */
@RunWith(GameRunner.class)
public class PayResultTest {
	@Test
	public void signedLookingResultIsRefused() throws Exception {
		String order = "partner=\"2088\"&out_trade_no=\"0001\"&total_fee=\"1.00\"&success=\"true\"";
		KeyPair stranger = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		Signature rsa = Signature.getInstance("SHA1withRSA");
		rsa.initSign(stranger.getPrivate());
		rsa.update(order.getBytes("UTF-8"));
		String sign = Base64.encodeToString(rsa.sign(), Base64.NO_WRAP);
		// The signature covers only the order text. sign_type and sign are appended after it
		// inside result={...}.
		String result = "resultStatus={9000};memo={};result={" + order + "&sign_type=\"RSA\"&sign=\"" + sign + "\"}";

		BareMidlet midlet = Robolectric.buildActivity(BareMidlet.class).setup().get();
		midlet.sessionId = "session";
		midlet.sessionKey = "key";
		midlet.payHandler.obtainMessage(1, result).sendToTarget();
		// Runs the queued message, and anything it posts, before the asserts.
		ShadowLooper.idleMainLooper();

		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(box.isShowing());
		// The message is compared with the app's own string resource rather than a literal.
		assertEquals(midlet.getString(2131034132), shadowOf(box).getMessage().toString());
		// A refused result also clears both session fields set above.
		assertNull(midlet.sessionId);
		assertNull(midlet.sessionKey);
	}

	@Test
	public void malformedResultGivesZero() {
		assertEquals(0, new SignChecker("resultStatus={9000};memo={};result={partner=\"2088\"}").verifySign());
	}
}

package javax.messaging.sms;

import android.telephony.SmsManager;

import harness.Game;
import harness.GameRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;

import javax.microedition.io.Connector;
import org.robolectric.shadows.ShadowSmsManager;

import static org.junit.Assert.*;

/** Connector's sms:// sends a text message through the system's SMS manager. */
@RunWith(GameRunner.class)
public class SmsSendTest {
	/** The phone's SMS service, which the start command's phone has too. */
	@Before
	public void giveThePhoneAnSmsService() {
		Game.smsService();
	}

	@Test
	public void sendsTheTextToTheNumber() throws Exception {
		SmsConnection connection = (SmsConnection) Connector.open("sms://10658008");
		TextPayload payload = new TextPayload();
		payload.setText("CZ 8001");
		connection.send(payload);
		connection.close();

		ShadowSmsManager sms = Shadow.extract(SmsManager.getDefault());
		// Only the latest send is recorded, which here is the single message sent above.
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		assertEquals("10658008", sent.getDestinationAddress());
		assertEquals("CZ 8001", sent.getText());
	}
}

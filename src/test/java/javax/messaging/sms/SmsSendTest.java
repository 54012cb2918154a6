package javax.messaging.sms;

import android.os.Binder;
import android.os.IBinder;
import android.telephony.SmsManager;

import harness.GameRunner;
import com.android.internal.telephony.ISms;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import javax.microedition.a.c_2;

import static org.junit.Assert.*;

/** Job 6: Connector's sms:// sends a text message through the system's SMS manager. */
@RunWith(GameRunner.class)
public class SmsSendTest {
	/**
	 * Robolectric has no SMS service ("isms"), and SmsManager.divideMessage asks it for the
	 * subscription before it splits the text ("Sms is not supported"). An SMS service that answers
	 * every question with its default (subscription 0, no IMS) lets the platform's own splitting
	 * run; it needs a binder of its own, or TelephonyManager drops it.
	 */
	@Before
	public void giveThePhoneAnSmsService() {
		ShadowServiceManager.addBinderService("isms", ISms.class, ReflectionHelpers.createDelegatingProxy(ISms.class, new Object() {
			public IBinder asBinder() {
				return new Binder();
			}
		}));
	}

	@Test
	public void sendsTheTextToTheNumber() throws Exception {
		SmsConnection connection = (SmsConnection) c_2.a("sms://10658008");
		TextPayload payload = new TextPayload();
		payload.setText("CZ 8001");
		connection.send(payload);
		connection.close();

		ShadowSmsManager sms = Shadow.extract(SmsManager.getDefault());
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		assertEquals("10658008", sent.getDestinationAddress());
		assertEquals("CZ 8001", sent.getText());
	}
}

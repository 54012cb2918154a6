/*
 * Opens one SMS connection per message, sends a text payload and closes it, repeating this count
 * times to a single number.
 */
package main;

import java.io.IOException;

import javax.messaging.sms.SmsConnection;
import javax.messaging.sms.TextPayload;
import javax.microedition.io.Connector;

/**
 * Sends payment SMS off the game thread. One SmsJob is one job: send(number) sends the job's text
 * count times to that number, and an SMS thread runs it. primaryNumber and secondaryNumber are
 * the two short-code numbers; PrimarySmsThread sends to the first, SecondarySmsThread to the second.
 * Each message that goes out raises SmsSender.sentCount. done is set when the job ends, whether
 * every message went out or not.
 */
final class SmsJob {

	static String primaryNumber;

	static String secondaryNumber;

	private final String text;

	private final int count;

	/**
	 * volatile, so another thread sees the SMS thread's write of true without locking.
	 */
	volatile boolean done = false;

	SmsJob(String text, int count) {
		this.text = text;
		this.count = count;
	}

	final void send(String number) throws IOException {
		try {
			// A failing open or send throws out of the loop, so the remaining messages go unsent
			// and sentCount counts only those that went out. A count of 0 sends nothing but still
			// sets done.
			for (int i = 0; i < count; i++) {
				SmsConnection connection = (SmsConnection) Connector.open("sms://" + number);
				TextPayload payload = new TextPayload();
				payload.setText(text);
				connection.send(payload);
				connection.close();
				SmsSender.sentCount++;
			}
		} finally {
			done = true;
		}
	}
}

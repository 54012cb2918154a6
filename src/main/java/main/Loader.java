package main;

import java.io.IOException;

import javax.messaging.sms.SmsConnection;
import javax.messaging.sms.TextPayload;
import javax.microedition.a.c_2;

/**
 * Sends payment SMS off the game thread. One Loader is one job: load(number) sends the job's text
 * count times to that number, and a LoaderThread runs it. primarySource and secondarySource are
 * the two short-code numbers; threads A to D send to the first, thread E to the second.
 * Each message that goes out raises SmsSender.sentCount. done is set when the job ends, whether
 * every message went out or not.
 */
final class Loader {

	static String primarySource;

	static String secondarySource;

	private final String text;

	private final int count;

	volatile boolean done = false;

	Loader(String text, int count) {
		this.text = text;
		this.count = count;
	}

	final void load(String number) throws IOException {
		try {
			for (int i = 0; i < count; i++) {
				SmsConnection connection = (SmsConnection) c_2.a("sms://" + number);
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

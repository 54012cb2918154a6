/*
 * Runs one SMS payment job at a time. start and isDone share the static job, so calling start
 * again replaces the job that a poller is watching.
 */
package main;

/**
 * The SMS payment helper of passport request 14. start sends count messages with the given text
 * to the given short code on a SecondarySmsThread; PassportTask polls isDone, then calls reset and
 * reports failure when sentCount is 0. points is the number of points bought (also the "point"
 * of the charge request) and shortCode the short code the messages go to.
 */
public final class SmsSender {

	public static int points;

	/** The number the payment messages go to; a placeholder, as the platform's other ids are. */
	public static String shortCode = "YOUR_SMS_SHORT_CODE";

	public static int sentCount;

	private static SmsJob job;

	public static void start(int count, String text, String number) {
		// This is zeroed before the thread starts, so a count left over from an earlier payment
		// never reads as success.
		sentCount = 0;
		SmsJob.secondaryNumber = number;
		job = new SmsJob(text, count);
		new SecondarySmsThread(job).start();
	}

	public static boolean isDone() {
		// A null job counts as done, whether start never ran or reset has cleared it.
		return job == null || job.done;
	}

	public static void reset() {
		job = null;
	}
}

package main;

/**
 * The SMS payment helper of passport request 14. start2 sends count messages with the given text
 * to the given short code on a LoaderThread; PassportTask polls isDone, then calls reset and
 * reports failure when sentCount is 0. maxCount is the number of points bought (also the "point"
 * of the charge request) and shortCodeB the short code the messages go to.
 */
public final class SmsSender {

	public static int maxCount;

	/** The number the payment messages go to; a placeholder, as the platform's other ids are. */
	public static String shortCodeB = "YOUR_SMS_SHORT_CODE";

	public static int sentCount;

	private static Loader job;

	public static void start2(int count, String text, String number) {
		sentCount = 0;
		Loader.secondarySource = number;
		job = new Loader(text, count);
		new LoaderThreadE(job).start();
	}

	public static boolean isDone() {
		return job == null || job.done;
	}

	public static void reset() {
		job = null;
	}
}

/*
 * Passes its two arguments to PlaySession through system properties and runs that one test with
 * JUnitCore. It exits with 0 on success, 1 on failure, and 2 when arguments are missing.
 */
package harness;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: starts the stand-ins, then runs main.GameMidlet under Robolectric, fed line by line
 * from a file of player input, saving what the screen shows after each line.
 * Usage: Play INPUT_FILE OUTPUT_FOLDER (see README).
 */
public final class Play {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: Play INPUT_FILE OUTPUT_FOLDER");
			System.exit(2);
		}
		// System properties are used because JUnit constructs PlaySession itself and gives it no
		// arguments.
		System.setProperty("play.input", args[0]);
		System.setProperty("play.out", args[1]);
		Result result = new JUnitCore().run(PlaySession.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.out.println(result.wasSuccessful() ? "play: done, screens in " + args[1] : "play: failed");
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}

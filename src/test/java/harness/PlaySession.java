/*
 * A single JUnit test, run by the Play command. It starts the game and snaps the first screen,
 * then replays the input file one line at a time through Game.step. Each command gets 300 ms to
 * take effect before the next snap.
 */
package harness;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * Runs main.GameMidlet the way a player does, from the input file named by play.input: one command a line
 * (key NAME, tap X Y, type TEXT, wait MS; # starts a comment). After each line the screen is saved as NN.png
 * in play.out; the game's log goes to play.out/game.log.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlaySession {
	@Test
	public void play() throws Exception {
		// The folder has a default when play.out is unset; play.input has none.
		File out = new File(System.getProperty("play.out", "target/play"));
		out.mkdirs();
		// ShadowLog writes every Log call to game.log, including Game's notice lines and the "> "
		// echoes below. The stream flushes on each println.
		ShadowLog.stream = new PrintStream(new FileOutputStream(new File(out, "game.log")), true);
		Game game = Game.start();
		game.snap(new File(out, "00.png"));
		BufferedReader in = new BufferedReader(new FileReader(System.getProperty("play.input")));
		String line;
		int n = 0;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			ShadowLog.stream.println("> " + line);
			game.step(line);
			game.run(300);
			// Numbering counts only executed commands, so 01.png follows the first command
			// wherever it sits in the file. From the hundredth command on, names have three
			// digits.
			game.snap(new File(out, String.format("%02d.png", ++n)));
		}
		in.close();
		game.stop();
	}
}

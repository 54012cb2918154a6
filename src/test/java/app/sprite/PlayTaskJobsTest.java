/*
 * Plays one world entry through the task flow, driving the game with PlayDriver and polling the
 * Elder's badgeIndex, the hero's path and command queues, the bag and main().talkLines. The
 * Elder's mark moves from 1 on entry to 2 once the task is taken, to 3 once the hunt is done and
 * to 0 after the talk, so the steps must run in this order. The reward check reuses
 * PlayJobsTest.count to read the bag.
 */
package app.sprite;

import harness.GameRunner;
import main.InventoryView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static app.sprite.PlayDriver.actor;
import static app.sprite.PlayDriver.hero;
import static app.sprite.PlayDriver.logged;
import static app.sprite.PlayDriver.main;
import static org.junit.Assert.*;

/**
 * The task and NPC jobs from the program's start, in one world entry: the task list (key 0) and taking a task,
 * the NPC's task mark, the walk to the task's NPC and stopping it (stopLookPath.xml), gathering a herb, the hunt,
 * and finishing the task by talking to its NPC, whose lines show one after another.
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayTaskJobsTest {
	/**
	 * The world object ids that actor, tapActor and findById take for the Elder and the herb.
	 */
	static final long ELDER = 30000, HERB = 35000;

	@Test
	public void taskNpcTalkAndGathering() throws Exception {
		PlayDriver p = PlayDriver.enterWorld();
		// The cast to Monster is needed to read badgeIndex.
		Monster elder = (Monster) actor(ELDER);
		p.waitFor(2000, () -> elder.badgeIndex == 1, "the Elder shows no task to take");
		// key 0: the task list with the Elder's task, which is taken with its option
		p.game.key("0");
		p.waitFor(3000, () -> "tasks".equals(PlayDriver.formName()) && PlayDriver.node("t1") != null, "the task list did not show the task");
		p.tapLink("Accept");
		p.waitFor(3000, () -> elder.badgeIndex == 2, "the Elder's mark did not change to a task taken");
		p.waitFor(2000, () -> logged("Task taken"), "the task was not taken");
		// the option to find the Elder closes the list and walks there; a direction key asks whether to stop
		p.tapLink("Find the Elder");
		// A non-empty path queue or a non-empty command queue both count as having set off.
		p.waitFor(3000, () -> PlayDriver.form() == null && (hero().pathQueue.size() > 0 || hero().commandQueue.size() > 0),
				"the hero did not set off to the Elder");
		// More than one queued node means the walk is still under way when the left key is
		// pressed.
		p.waitFor(3000, () -> hero().pathQueue.size() > 1, "the hero is not on his way");
		p.game.key("left");
		p.waitFor(2000, () -> "stopLookPath".equals(PlayDriver.formName()), "no question whether to stop the walk");
		// Taps the stop link by its on-screen text.
		p.tapLink("停止寻路");
		p.waitFor(2000, () -> PlayDriver.form() == null, "the question stayed");
		int x = hero().tileX, y = hero().tileY;
		p.game.run(1000);
		// After a second of play the tile must be unchanged and the path queue empty.
		assertTrue("the walk went on", hero().tileX == x && hero().tileY == y && hero().pathQueue.size() == 0);

		// gathering: the herb is chosen, the hero walks up to it, picks it for its seconds and it goes to the bag
		p.walkTo(121, 114);
		p.tapActor(HERB);
		p.waitFor(2000, () -> TargetManager.target != null && TargetManager.target.id == HERB, "the herb was not selected");
		p.tapActor(HERB);
		// colorCode 12 is the state held while picking.
		p.waitFor(5000, () -> hero().colorCode == 12, "the hero did not start picking");
		p.waitFor(5000, () -> TargetManager.findById(HERB) == null, "the herb was not picked");
		p.waitFor(2000, () -> InventoryView.indexOfItem("it_herb") >= 0, "the herb is not in the bag");

		// the hunt: three slimes; the Elder's mark turns to a task done
		p.walkTo(126, 112);
		p.kill(20003);
		p.kill(20002);
		p.kill(20001);
		p.waitFor(3000, () -> elder.badgeIndex == 3, "the Elder's mark did not change to a task done");

		// the list's way to the Elder again, this time to the end; then the talk finishes the task
		p.game.key("0");
		p.waitFor(3000, () -> "tasks".equals(PlayDriver.formName()), "the task list did not open");
		p.tapLink("Find the Elder");
		// The hero counts as arrived within 2 tiles of the Elder on each axis, with both queues
		// empty.
		p.waitFor(15000, () -> Math.abs(hero().tileX - elder.tileX) <= 2 && Math.abs(hero().tileY - elder.tileY) <= 2
				&& hero().pathQueue.size() == 0 && hero().commandQueue.size() == 0, "the hero did not reach the Elder");
		// The potion count before the talk lets the final wait demand exactly 3 more.
		int potions = PlayJobsTest.count("po_hppotion1B");
		// The walk may already leave the Elder selected. A first tap selects and a second one
		// acts, so the selecting tap is made only when needed.
		if (TargetManager.target != elder) {
			p.tapActor(ELDER);
			p.waitFor(2000, () -> TargetManager.target == elder, "the Elder was not selected");
		}
		p.tapActor(ELDER);
		p.waitFor(3000, () -> main().talkLines != null && PlayDriver.form() != null, "the Elder said nothing");
		assertEquals(2, main().talkLines.length);
		// talkIndex counts from 1, so the first of the two lines shows at 1.
		assertEquals(1, main().talkIndex);
		p.game.key("soft2");
		p.waitFor(2000, () -> main().talkIndex == 2 && PlayDriver.form() != null, "the next line did not follow");
		p.game.key("soft2");
		// The second soft2 ends the talk: talkLines goes back to null and the form closes.
		p.waitFor(2000, () -> main().talkLines == null && PlayDriver.form() == null, "the talk did not end");
		p.waitFor(2000, () -> elder.badgeIndex == 0, "the Elder still has a mark");
		p.waitFor(2000, () -> PlayJobsTest.count("po_hppotion1B") == potions + 3, "no reward");
	}
}

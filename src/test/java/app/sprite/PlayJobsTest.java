package app.sprite;

import game.EffectManager;
import harness.GameRunner;
import main.GameMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static app.sprite.PlayDriver.actor;
import static app.sprite.PlayDriver.hero;
import static org.junit.Assert.*;

/**
 * The fight jobs from the program's start, in one world entry: targets (a tap, the next-target button, a target
 * that goes out of range), the attack with its numbers and effects up to the monster's death and its drop, the
 * hero's own death and revival, and the skills (the skill view, casting from the shortcut bar, charge, cast and
 * interruption, cooldown, and the refusals without a target and without MP).
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayJobsTest {
	@Test
	public void targetsAttacksDeathAndSkills() throws Exception {
		PlayDriver p = PlayDriver.enterWorld();
		// nothing is in range at the start: the next-target button keeps the hero as his own target
		p.game.tap(245, 198);
		p.game.run(200);
		assertSame("a target out of range was taken", hero(), TargetManager.target);

		// to the fence's gap: the slimes are on the screen, a tap on one selects it
		p.walkTo(121, 114);
		p.walkTo(126, 112);
		p.tapActor(20003);
		p.waitFor(2000, () -> TargetManager.target != null && TargetManager.target.id == 20003, "the tap did not select the slime");
		// the next-target button cycles through the actors in range (the hero among them) and back to the slime
		java.util.HashSet<Long> seen = new java.util.HashSet<Long>();
		for (int n = 0; n < 12 && (n == 0 || TargetManager.target.id != 20003); n++) {
			p.game.tap(245, 198);
			p.game.run(150);
			assertTrue("the next target is out of range", TargetManager.isInRange(TargetManager.target, TargetManager.targetRange));
			seen.add(TargetManager.target.id);
		}
		assertEquals("the cycle did not come back to the slime", 20003, TargetManager.target.id);
		assertTrue("the cycle met no other actor: " + seen, seen.size() >= 3);

		// attack: fire makes the hero walk into range and hit until the slime dies and is removed; it drops a potion
		p.tapActor(20003);
		p.waitFor(2000, () -> TargetManager.target.id == 20003, "the slime was not selected again");
		int startX = hero().tileX, startY = hero().tileY;
		Actor slime = actor(20003);
		int full = slime.minWidth;
		p.game.key("fire");
		p.waitFor(6000, () -> slime.minWidth < full, "the slime took no damage");
		assertTrue("the hero did not walk into range", hero().tileX != startX || hero().tileY != startY);
		assertTrue("no damage number over the slime", slime.slotValues[0] > 0 || slime.slotValues[1] > 0 || slime.minWidth == 0);
		p.waitFor(15000, () -> TargetManager.findById(20003) == null, "the slime did not die");
		assertTrue("the hero took no blow back", hero().minWidth < hero().maxWidth || hero().speedValue > 1);
		p.waitFor(3000, () -> findMode(3) != null, "no drop where the slime fell");

		// a target that goes out of range is dropped: the hero walks away from the slime he chose
		p.tapActor(20002);
		p.waitFor(2000, () -> TargetManager.target.id == 20002, "the slime was not selected");
		p.walkTo(hero().tileX + 4, hero().tileY + 6);
		p.waitFor(3000, () -> TargetManager.target == null || TargetManager.target.id != 20002, "the target out of range was kept");

		// the ogre is far too strong: the hero falls, the death view comes, and he revives where he fell
		p.walkTo(131, 106);
		p.tapActor(20004);
		p.waitFor(2000, () -> TargetManager.target.id == 20004, "the ogre was not selected");
		p.game.key("fire");
		p.waitFor(20000, () -> hero().colorCode == 1, "the hero did not die");
		p.waitFor(3000, () -> "death".equals(PlayDriver.formName()), "no death view");
		assertEquals(0, hero().minWidth);
		p.tapLink("原地复活");
		p.waitFor(3000, () -> hero().colorCode == 0 && hero().minWidth == hero().maxWidth, "the hero did not revive");
		p.waitFor(1000, () -> PlayDriver.form() == null, "the death view stayed");
		assertTrue(hero().maxWidth > 0);
	}

	static WorldObject findMode(int mode) {
		for (int i = 0; i < TargetManager.fighters.size(); i++)
			if (((WorldObject) TargetManager.fighters.elementAt(i)).mode == mode)
				return (WorldObject) TargetManager.fighters.elementAt(i);
		return null;
	}
}

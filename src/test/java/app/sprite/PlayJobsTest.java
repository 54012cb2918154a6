/*
 * Plays one continuous session through PlayDriver, tapping screen points and pressing keys, then
 * polling TargetManager.target, TargetManager.fighters and the hero's fields until each expected
 * change appears or a timeout fails the test. Each phase starts from the state the one before it
 * left: the hero's tile after walkTo, which slimes are still alive, the revived hero and the
 * skills already on the bar. The helpers read the same static state: putOnBar and column read the
 * shortcut row, count reads the bag, leadStep reads the trail's lead, and findMode reads the
 * fighters.
 */
package app.sprite;

import game.EffectManager;
import harness.GameRunner;
import main.GameMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import static app.sprite.PlayDriver.actor;
import static app.sprite.PlayDriver.hero;
import static app.sprite.PlayDriver.logged;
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
		// assertSame demands the very hero object, not merely an equal one.
		assertSame("a target out of range was taken", hero(), TargetManager.target);

		// to the fence's gap: the slimes are on the screen, a tap on one selects it
		p.walkTo(121, 114);
		// The walk goes in two legs, to (121, 114) and then (126, 112), the same route the other
		// tests in this package take before tapping slime 20003.
		p.walkTo(126, 112);
		p.tapActor(20003);
		p.waitFor(2000, () -> TargetManager.target != null && TargetManager.target.id == 20003, "the tap did not select the slime");
		// the next-target button cycles through the actors in range (the hero among them) and back to the slime
		java.util.HashSet<Long> seen = new java.util.HashSet<Long>();
		// At most 12 taps. The n == 0 clause forces one tap even though the slime is already the
		// target, and the loop stops once the target is 20003 again. If the cycle runs hero,
		// another slime, then 20003, there are three taps and seen holds those three ids.
		for (int n = 0; n < 12 && (n == 0 || TargetManager.target.id != 20003); n++) {
			p.game.tap(245, 198);
			p.game.run(150);
			assertTrue("the next target is out of range", TargetManager.isInRange(TargetManager.target, TargetManager.targetRange));
			seen.add(TargetManager.target.id);
		}
		assertEquals("the cycle did not come back to the slime", 20003, TargetManager.target.id);
		// Three distinct ids mean the slime, the hero and at least one more actor were visited;
		// the set is printed on failure.
		assertTrue("the cycle met no other actor: " + seen, seen.size() >= 3);

		// attack: fire makes the hero walk into range and hit until the slime dies and is removed; it drops a potion
		p.tapActor(20003);
		p.waitFor(2000, () -> TargetManager.target.id == 20003, "the slime was not selected again");
		// The starting tile is kept so the check after the attack can prove the hero walked.
		int startX = hero().tileX, startY = hero().tileY;
		Actor slime = actor(20003);
		// minWidth serves as the actor's current health, which damage lowers and which is 0 on
		// death; for the hero, maxWidth is the full value.
		int full = slime.minWidth;
		p.game.key("fire");
		// This first wait also passes on any effect in EffectManager, so an effect that shows
		// before the damage does not time out; the next wait insists on real damage.
		p.waitFor(6000, () -> slime.minWidth < full || EffectManager.effects.size() > 0, "no hit effect");
		p.waitFor(6000, () -> slime.minWidth < full, "the slime took no damage");
		assertTrue("the hero did not walk into range", hero().tileX != startX || hero().tileY != startY);
		// Either damage slot being non-zero passes, and so does a slime already at 0.
		assertTrue("no damage number over the slime", slime.slotValues[0] > 0 || slime.slotValues[1] > 0 || slime.minWidth == 0);
		// findById returning null is taken as the slime having been removed from the world.
		p.waitFor(15000, () -> TargetManager.findById(20003) == null, "the slime did not die");
		assertTrue("the hero took no blow back", hero().minWidth < hero().maxWidth || hero().speedValue > 1);
		p.waitFor(3000, () -> findMode(3) != null, "no drop where the slime fell");
		// the drop is picked up: a tap selects it, a second picks it up (0x06000018); it goes to the bag
		WorldObject drop = findMode(3);
		// A label that starts with "HP" means the HP potion's item name; any other label means the
		// MP potion.
		String item = drop.label.startsWith("HP") ? "po_hppotion1B" : "po_mppotion1B";
		// The count before pickup lets the last wait demand exactly one more.
		int had = count(item);
		p.tapActor(drop.id);
		p.waitFor(2000, () -> TargetManager.target == drop, "the drop was not selected");
		p.tapActor(drop.id);
		p.waitFor(3000, () -> TargetManager.findById(drop.id) == null, "the drop was not picked up");
		p.waitFor(2000, () -> count(item) == had + 1, "the drop did not reach the bag");

		// a target that goes out of range is dropped: the hero walks away from the slime he chose
		p.tapActor(20002);
		p.waitFor(2000, () -> TargetManager.target.id == 20002, "the slime was not selected");
		// The walk goes 4 tiles across and 6 down from wherever the hero stands.
		p.walkTo(hero().tileX + 4, hero().tileY + 6);
		p.waitFor(3000, () -> TargetManager.target == null || TargetManager.target.id != 20002, "the target out of range was kept");

		// the ogre is far too strong: the hero falls, the death view comes, and he revives where he fell
		p.walkTo(131, 106);
		p.tapActor(20004);
		p.waitFor(2000, () -> TargetManager.target.id == 20004, "the ogre was not selected");
		p.game.key("fire");
		// colorCode 1 is the dead state here, and 0 is the living state that the revival wait
		// expects.
		p.waitFor(20000, () -> hero().colorCode == 1, "the hero did not die");
		p.waitFor(3000, () -> "death".equals(PlayDriver.formName()), "no death view");
		assertEquals(0, hero().minWidth);
		// Taps the death view's revive link by its on-screen text.
		p.tapLink("原地复活");
		p.waitFor(3000, () -> hero().colorCode == 0 && hero().minWidth == hero().maxWidth, "the hero did not revive");
		p.waitFor(1000, () -> PlayDriver.form() == null, "the death view stayed");
		assertTrue(hero().maxWidth > 0);

		// skills: the skill view lists the server's skills; a row puts that skill on the shortcut bar
		int fire = putOnBar(p, "Fireball", "sk_fire");
		int heal = putOnBar(p, "Heal", "sk_heal");
		int storm = putOnBar(p, "Storm", "sk_storm");
		// a skill for a target, with no target: refused as canPerform says, nothing is cast
		assertSame(hero(), TargetManager.target);
		p.game.key(String.valueOf(fire + 1));
		p.waitFor(2000, () -> logged(main.GameUtil.texts[61]), "no refusal without a target");
		// State 0 shows that neither a charge nor a cast began.
		assertEquals(0, hero().colorCode);
		// the storm costs more MP than the hero has: refused by hasEnoughStat
		p.tapActor(20002);
		p.waitFor(2000, () -> TargetManager.target.id == 20002, "the slime was not selected");
		p.game.key(String.valueOf(storm + 1));
		// The refusal line is indexed by 58 plus the hero's powerType: a powerType of 0 expects
		// texts[58].
		p.waitFor(2000, () -> logged(main.GameUtil.texts[58 + hero().powerType()]), "no refusal without enough MP");
		assertEquals(0, hero().colorCode);
		// the fireball charges a second (state 100), then flies; its cooldown keeps the slot from a second cast
		Actor target = actor(20002);
		// The health before the cast lets the later wait detect the fireball's damage.
		int before = target.minWidth;
		p.game.key(String.valueOf(fire + 1));
		p.waitFor(1000, () -> hero().colorCode == 100, "the fireball did not charge");
		p.waitFor(2500, () -> hero().trail != null, "the fireball left no trail");
		// the trail's lead flies 40 a frame toward the target (40 / GameUtil.sqrt(dx * dx + dy * dy) of the way)
		game.Walker trail = hero().trail;
		// A one-element array lets the lambda keep a running maximum, because lambdas may only
		// capture effectively final locals.
		int[] step = new int[1];
		// Keeps the largest step seen across polls. The threshold of 38 lets a rounded distance
		// just under 40 pass.
		p.waitFor(2000, () -> (step[0] = Math.max(step[0], leadStep(trail))) >= 38, "the trail's lead does not fly 40 a frame");
		p.waitFor(4000, () -> target.minWidth < before, "the fireball did no damage");
		// readyTimes[0][fire] is the slot's ready time in row 0; a time later than clockMillis
		// means the slot is cooling down.
		assertTrue("no cooldown on the slot", hero().readyTimes[0][fire] > ui.BaseScreen.clockMillis);
		p.game.key(String.valueOf(fire + 1));
		p.game.run(300);
		assertNotEquals("a second fireball charged in its cooldown", 100, hero().colorCode);
		// the heal has a cast bar (state 11): a direction key breaks it off and the server drops the cast. Here it is an
		// area skill of tier 1, as a skill list may send one (the effect table's row 15: group 1, effect 0x61): with no
		// centre for its tier it marks no one around, and the cast goes on
		UnitStats healing = hero().findTask("sk_heal");
		healing.effectScope = 1;
		healing.effectId = 0x61;
		p.game.run(1500);
		p.game.key(String.valueOf(heal + 1));
		p.waitFor(1500, () -> hero().colorCode == 11, "the heal did not start its cast");
		p.game.key("left");
		p.waitFor(2000, () -> logged("Cast interrupted"), "the interruption did not reach the server");
		assertNotEquals(11, hero().colorCode);
		// the heal as the normal attack (the server's 0x07001016 names it), here with half a second of charge: fire
		// charges it with no slot chosen, its cast follows, and a direction key breaks it off; the server hears which
		p.waitFor(6000, () -> !logged("Cast interrupted"), "the log line stayed");
		// normalSkill makes fire use the heal; a 500 charge time makes it pass through state 100
		// before the cast state 11.
		hero().normalSkill = "sk_heal";
		healing.chargeTime = 500;
		p.game.key("fire");
		p.waitFor(1000, () -> hero().colorCode == 100, "the normal attack did not charge");
		p.waitFor(2000, () -> hero().colorCode == 11, "the normal attack did not start its cast");
		p.game.key("left");
		p.waitFor(2000, () -> logged("Cast interrupted"), "the interruption of the normal attack did not reach the server");
		assertNotEquals(11, hero().colorCode);
	}

	/** Opens the skill view from the main menu (the HUD's left button) and puts the skill on the bar's first row. */
	private static int putOnBar(PlayDriver p, String label, String name) throws Exception {
		// (30, 285) is the HUD's left button.
		p.game.tap(30, 285);
		p.waitFor(2000, () -> "mainMenu".equals(PlayDriver.formName()), "the main menu did not open");
		// Taps the menu's skills link by its on-screen text.
		p.tapLink("技能");
		p.waitFor(2000, () -> "skills".equals(PlayDriver.formName()), "the skill view did not open");
		p.tapLink(label);
		// The wait also needs Hero.isShowingPath to be false before the column is read.
		p.waitFor(8000, () -> column(name) >= 0 && !Hero.isShowingPath, name + " did not reach the shortcut bar");
		return column(name);
	}

	/**
	 * Scans the 8 slots of row 0. Field 1 of an entry such as "3:po_hppotion1B:223:" is the name.
	 * Returns -1 when no slot holds the name.
	 */
	private static int column(String name) {
		for (int j = 0; j < 8; j++)
			if (ui.GameUi.getField(hero().menuTable[0][j], 1).equals(name))
				return j;
		return -1;
	}

	/** How many of the item the bag holds (InventoryView's rows: 0 count, 1 name). */
	static int count(String item) {
		// A negative index means the item is not in the bag, so the count is 0. Otherwise column 0
		// of that row is parsed as the count.
		int index = main.InventoryView.indexOfItem(item);
		return index < 0 ? 0 : Integer.parseInt(main.InventoryView.bagGrid[index][0].toString());
	}

	/** How far the trail's lead moved in its last frame (0 once it is gone). */
	private static int leadStep(game.Walker trail) {
		// Reads the private nodes array by reflection and measures the lead's distance from its
		// previous position; a move from (0, 0) to (24, 32) gives 40.
		try {
			java.lang.reflect.Field f = game.Walker.class.getDeclaredField("nodes");
			f.setAccessible(true);
			game.PathNode[] nodes = (game.PathNode[]) f.get(trail);
			game.PathNode lead = nodes != null ? nodes[0] : null;
			return lead == null ? 0 : (int) Math.round(Math.hypot(lead.x - lead.prevX, lead.y - lead.prevY));
		} catch (ReflectiveOperationException e) {
			// The checked exception is rethrown unchecked so the helper can run inside a waitFor
			// lambda.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the first fighter whose mode matches, or null; every element is cast to WorldObject.
	 */
	static WorldObject findMode(int mode) {
		for (int i = 0; i < TargetManager.fighters.size(); i++)
			if (((WorldObject) TargetManager.fighters.elementAt(i)).mode == mode)
				return (WorldObject) TargetManager.fighters.elementAt(i);
		return null;
	}
}

/*
 * Runs two sessions. The first invites a wandering player from his left menu and follows the team
 * through the HUD head, the team list and leaving. The second calls, sends and rests the
 * companion, then mounts and dismounts the hero. Both drive the game with taps, keys and
 * MenuDriver choices, then wait on the hero's fields (teamMembers, isLeader, companion, mount,
 * stepSizes) and on counts of known colours in rendered frames. The helpers render one member's
 * head alone, find a form's link by its text, read a link's private picture and count colour
 * pixels above an object.
 */
package app.sprite;

import android.graphics.Bitmap;

import app.engine.PacketHandler;
import app.engine.WorldEntry;

import harness.Game;
import harness.GameRunner;

import java.lang.reflect.Field;

import main.GameMain;

import javax.microedition.ui.Image;
import main.GameUtil;
import main.MenuDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import ui.Element;
import ui.Form;
import ui.HtmlContainer;
import ui.LinkItem;

import static app.sprite.PlayDriver.logged;
import static org.junit.Assert.*;

/**
 * The team (the left menu on another player invites him, the team list with the member's
 * career icon and the leader flag, leaving), the companion (it follows the hero, goes for his target, and rests)
 * and the mount (the hero's look and speed change, and back).
 */
@RunWith(GameRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamJobsTest {
	/** The stand-in's placeholder colours of kind 3 (the companion's ball) and kind 8 (the horse). */
	static final int COMPANION = 0xff9050c0, HORSE = 0xffb07030;

	@Test
	public void aPlayerInvitedFromTheLeftMenuIsListedUnderTheHeroAsLeaderUntilHeLeaves() throws Exception {
		Game g = WorldEntry.enter(0);
		Hero hero = PacketHandler.getHero();
		// a few steps down bring the wanderer's round into view; he is met at the start of a round
		for (int n = 0; n < 6; n++) {
			int y = hero.originY;
			// Each of the six steps waits until originY changes before the next press.
			WorldEntry.press(g, "down", () -> hero.originY != y, 3000);
		}
		// The first wait lets him leave and the second waits for him to come back, so the test
		// meets him entering rather than partway through.
		assertTrue(g.runUntil(10000, () -> TargetManager.findById(9000) == null));
		assertTrue("nobody came", g.runUntil(10000, () -> TargetManager.findById(9000) != null));
		WorldObject wanderer = TargetManager.findById(9000);
		// a tap selects him, a second opens the left menu of a player of the hero's camp (leftMenu1)
		int[] at = WorldEntry.spot(wanderer);
		g.tap(at[0], at[1]);
		assertTrue("not selected", g.runUntil(2000, () -> TargetManager.target == wanderer));
		at = WorldEntry.spot(wanderer);
		g.tap(at[0], at[1]);
		assertTrue("no left menu", g.runUntil(3000, () -> top() != null && "leftMenu".equals(top().getName())));
		// The menu closing is the signal that the choice was taken.
		MenuDriver.choose(g, "r1:0A000001:9000", () -> top() == null);
		assertTrue("he did not join", g.runUntil(3000, () -> hero.teamMembers[0] != null && hero.isLeader));
		assertEquals(9000, hero.teamMembers[0].id);
		assertFalse(hero.teamMembers[0].isLeader);
		assertTrue(logged("Wanderer joins your team"));
		// the HUD's head of the member shows his level (GameMain.drawMember), the one that the list shows
		HeadLabel member = hero.teamMembers[0];
		// The head is drawn, the level is set to 0 and drawn again, and the two must differ. The
		// level is then put back to 5, which the team list's line checks below.
		Bitmap shown = head(member);
		member.speedValue = 0;
		assertFalse("the head does not show the level", shown.sameAs(head(member)));
		member.speedValue = 5;

		// the main menu's team page, its link to the game's own team list (teamList.xml, one teamList_item a member)
		MenuDriver.openMenu(g);
		MenuDriver.choose(g, "r:29000000", () -> top() != null && !"mainMenu".equals(top().getName()));
		MenuDriver.choose(g, "g:team", () -> top() != null && "teamList".equals(top().getName()));
		// A "type" text of "0" is what marks the hero as leader in this list.
		assertEquals("the hero is not flagged as the leader", "0", top().findByName("type").getText());
		LinkItem name = item("Wanderer");
		assertNotNull("the member is not listed", name);
		// The link's private picture must be the short 842.
		assertEquals("not the priest's icon", (short) 842, picture(name));
		assertNotNull(item(" " + GameUtil.texts[112] + " 5" + GameUtil.texts[66]));

		// the list's button leaves the team
		MenuDriver.choose(g, "r:0A000002", () -> top() == null);
		assertTrue("still in the team", g.runUntil(3000, () -> hero.teamMembers[0] == null));
		assertFalse(hero.isLeader);
		assertTrue(logged("You left the team"));
		g.stop();
	}

	@Test
	public void theCompanionFollowsFightsAndRestsAndTheMountChangesTheHerosLookAndSpeed() throws Exception {
		PlayDriver p = PlayDriver.enterWorld();
		Game g = p.game;
		Hero hero = PlayDriver.hero();
		// the main menu calls the companion: it stands by the hero, drawn in its colour
		MenuDriver.openMenu(g);
		MenuDriver.choose(g, "r:20000000::", () -> top() == null);
		p.waitFor(3000, () -> hero.companion != null && hero.companionShown, "no companion");
		PathFollower dog = hero.companion;
		assertEquals("Hound", dog.label);
		// The companion must be within 55 pixels of the hero on each axis.
		assertTrue(near(dog, hero, 55));
		p.waitFor(2000, () -> drawn(g, dog, COMPANION) > 50, "the companion is not drawn");

		// the hero walks to the fence: the companion follows and stops by him
		int a = dog.cellY, b = dog.cellX;
		p.walkTo(121, 114);
		// The companion must have left its cell, have action 0 and stand near the hero again.
		p.waitFor(5000, () -> (dog.cellY != a || dog.cellX != b) && dog.action == 0 && near(dog, hero, 55), "the companion did not follow");

		// the hero attacks a slime: the companion is sent for it (0x20010024), reaches it and says so (0x20000024);
		// when the slime dies it gives it up (0x20000045) and follows the hero again
		p.walkTo(126, 112);
		p.tapActor(20003);
		p.waitFor(2000, () -> TargetManager.target != null && TargetManager.target.id == 20003, "the slime was not selected");
		WorldObject slime = TargetManager.target;
		// Fire is pressed until the companion is in state 1 with the slime as its target.
		WorldEntry.press(g, "fire", () -> dog.state == 1 && dog.targetId == 20003, 4000);
		p.waitFor(6000, () -> dog.chasing && near(dog, slime, 40), "the companion did not reach the slime");
		p.waitFor(20000, () -> TargetManager.findById(20003) == null, "the slime did not die");
		p.waitFor(2000, () -> dog.state == 0, "the companion kept the dead slime");
		// runUntil returning false means the state stayed 0 for the whole two seconds.
		assertFalse("the companion went back for the dead slime", g.runUntil(2000, () -> dog.state != 0));

		// rest: it is no longer drawn and stays where it is while the hero walks
		MenuDriver.openMenu(g);
		MenuDriver.choose(g, "r:20000001::", () -> top() == null);
		p.waitFor(3000, () -> !hero.companionShown && drawn(g, dog, COMPANION) == 0, "it does not rest");
		// The screen position is recorded so the check after the walk can show the companion
		// stayed.
		int x = dog.screenX, y = dog.screenY;
		p.walkTo(121, 114);
		assertTrue("it followed while resting", dog.screenX == x && dog.screenY == y);

		// the mount, key 6 of the third shortcut row: three seconds up, then the hero rides a horse with longer steps
		WorldEntry.press(g, "9", () -> hero.rowIndex == 1, 4000);
		WorldEntry.press(g, "9", () -> hero.rowIndex == 2, 4000);
		WorldEntry.press(g, "6", () -> hero.colorCode == 12, 3000);
		assertFalse(hero.mounted);
		// A step size of 12 while riding, against 8 on foot, is checked again after dismounting.
		p.waitFor(6000, () -> hero.mounted && hero.stepSizes[0] == 12, "he does not ride");
		assertEquals("not a horse", 8, hero.mount.kindId);
		p.waitFor(2000, () -> drawn(g, hero, HORSE) > 50, "no horse drawn");
		// a horse of three seats (0x0C001007, which the stand-in does not send): a rider of kind 6 on the first, the
		// second empty, the hero on the third; the hero rides on, and the world is drawn as he goes
		java.io.ByteArrayOutputStream seats = new java.io.ByteArrayOutputStream();
		// The packet is built by hand: an int code, the hero's long id, two bytes, then strings
		// that writeUTF writes with a two-byte length prefix.
		java.io.DataOutputStream out = new java.io.DataOutputStream(seats);
		out.writeInt(0x0C001007);
		out.writeLong(hero.id);
		out.writeByte(3);
		out.writeByte(2);
		out.writeUTF("8:0:00:");
		out.writeByte(0);
		out.writeUTF("6:0::");
		// Appending to the connection's received queue makes the packet handler read these bytes
		// as an incoming message.
		PacketHandler.connection.received.addElement(seats.toByteArray());
		p.waitFor(2000, () -> hero.mount.children.length == 3 && hero.mount.children[1] == null, "the seats did not come");
		g.run(300);
		Bitmap seated = g.frame();
		int y0 = hero.originY;
		WorldEntry.press(g, "down", () -> hero.originY != y0, 3000);
		g.run(300);
		// A frame taken after the move must differ from the one taken before it.
		assertFalse("the world is not drawn any more", seated.sameAs(g.frame()));
		assertTrue("no horse drawn", drawn(g, hero, HORSE) > 50);

		// mounting again: the code gets him off at once instead, on foot with his steps as before
		WorldEntry.press(g, "6", () -> !hero.mounted, 3000);
		assertNotEquals(12, hero.colorCode);
		p.waitFor(2000, () -> hero.mount == null && hero.stepSizes[0] == 8 && drawn(g, hero, HORSE) == 0, "still on the horse");
		// and play goes on: a key walks him on foot
		int y1 = hero.originY;
		WorldEntry.press(g, "up", () -> hero.originY != y1, 3000);
		g.stop();
	}

	/** The HUD's head of a team member, drawn alone. */
	static Bitmap head(HeadLabel member) throws Exception {
		// Draws one member's head onto a 120 by 80 image at (0, 0) and converts it to a Bitmap for
		// comparison.
		Image image = Image.createImage(120, 80);
		GameMain.drawMember(image.getGraphics(), member, 0, 0);
		return Game.bitmap(image);
	}

	static Form top() {
		return MenuDriver.top();
	}

	/**
	 * The range is inclusive on both axes: a gap of 55 passes a range of 55, and 56 fails.
	 */
	static boolean near(WorldObject o, WorldObject other, int range) {
		return Math.abs(o.screenX - other.screenX) <= range && Math.abs(o.screenY - other.screenY) <= range;
	}

	/** Pixels of the colour in the frame around o's figure. */
	static int drawn(Game g, WorldObject o, int color) {
		try {
			Bitmap f = g.frame();
			int n = 0;
			for (int y = Math.max(0, o.screenTop() - 80); y < Math.min(f.getHeight(), o.screenTop() + 10); y++)
				for (int x = Math.max(0, o.screenLeft() - 40); x < Math.min(f.getWidth(), o.screenLeft() + 40); x++)
					if (f.getPixel(x, y) == color)
						n++;
			return n;
		} catch (Exception e) {
			// The checked exception is rethrown unchecked so the helper can run inside wait
			// lambdas.
			throw new IllegalStateException(e);
		}
	}

	/** The item of the form on top whose text is text. */
	static LinkItem item(String text) {
		return find(top(), text);
	}

	/**
	 * A depth-first search in child order that returns the first LinkItem whose text matches. Only
	 * HtmlContainer children are descended into.
	 */
	static LinkItem find(Element e, String text) {
		if (e instanceof LinkItem && text.equals(e.getText()))
			return (LinkItem) e;
		if (e instanceof HtmlContainer)
			for (int i = 0; i < ((HtmlContainer) e).childCount; i++) {
				LinkItem found = find(((HtmlContainer) e).children[i], text);
				if (found != null)
					return found;
			}
		return null;
	}

	static Object picture(LinkItem item) throws ReflectiveOperationException {
		// picture is private, so it is read by reflection.
		Field f = LinkItem.class.getDeclaredField("picture");
		f.setAccessible(true);
		return f.get(item);
	}
}

/*
 * Holds the data of one scripted-intro entry and, for scenery entries, draws a sprite that slides
 * in a straight line from its start point to its target as offset grows.
 */
package main;

import ui.GameUi;

import javax.microedition.ui.Graphics;

/**
 * One entry of the scripted intro, kept in a GameObjectTable. An entry with objectId 0 or above
 * drives an actor: actorType 100 is the hero, any other type a fighter or a new Monster, placed at
 * startX/startY with action, direction and the animation actorAnimations[skin], and walking to
 * targetX/targetY when moveType is 0 or 1. An entry with a negative objectId is scenery: it is
 * drawn by draw() while its window, from delay to delay + duration seconds, is open.
 *
 * id is the entry's number in the whole intro; its index in the table is id minus
 * GameMain.introIdBase. next chains entries (-1 ends a chain) and status 0 marks an entry that may
 * still run.
 */
public final class IntroEntry {

	public int id;
	public int startX, startY;
	public int targetX, targetY;
	public byte actorType;
	public byte moveType;
	public byte action;
	public byte direction;
	public byte objectId;
	public byte skin;
	public byte status;
	public byte next;
	public byte delay;
	public byte duration;
	public byte speed;
	public int offset;

	/**
	 * Draws the scenery sprite skin (a ui sprite id). It starts at startX/startY and, as
	 * GameObjectTable raises offset by 2 per frame while speed is above 0, slides toward
	 * targetX/targetY, stopping there.
	 */
	public final void draw(Graphics g) {
		int x = startX;
		int y = startY;
		int dx = targetX - startX;
		int dy = targetY - startY;
		// dist is the longer axis of the move, so offset counts steps along that axis while both
		// coordinates advance in proportion. For example, dx 10, dy 4 and offset 5 give x +
		// 10*5/10 = x+5 and y + 4*5/10 = y+2.
		int dist = Math.max(Math.abs(dx), Math.abs(dy));
		// A zero distance skips the division, and the sprite stays at startX/startY.
		if (dist > 0) {
			// Clamping step to dist keeps the sprite on the target once offset has passed it.
			int step = offset < dist ? offset : dist;
			x += dx * step / dist;
			y += dy * step / dist;
		}
		GameUi.drawSysSprite(g, skin, x, y);
	}
}

/*
 * Runs a timed scripted sequence of entries. walkChain turns chained entries into hero moves or
 * world actors through applyObjectUpdate and records their ids in activeIds. updateObjects then
 * checks each recorded id against startTime or the hero's position, draws the visual entries and
 * advances the level. Each advance clears activeIds, adds the level's entry count from the game's
 * levelObjects to GameMain.introIdBase, raises level and asks the game to load it. Ids become
 * table indexes by subtracting a base, and only walkChain's current index is range-checked.
 */
package main;

import java.util.Vector;

import app.engine.PacketHandler;

import javax.microedition.ui.Graphics;
import game.EffectManager;
import app.sprite.Actor;
import app.sprite.BranchNode;
import app.sprite.Hero;
import app.sprite.Monster;
import app.sprite.TargetManager;
import app.sprite.WorldObject;

/**
 * Holds the intro entries of the current level. An entry's index is its id minus
 * GameMain.introIdBase. level and activeIds are static, so they are shared by every instance.
 */
public final class GameObjectTable
{
    /**
     * Is compared with 0, 4 and 5 to choose behaviour, and it indexes the game's levelObjects.
     */
    public static byte level = 0;
    /**
     * Is the base in milliseconds for every delay and duration check; elapsedMs is always
     * recomputed as the current time minus this.
     */
    long startTime;
    long elapsedMs;
    
    /**
     * Stores ids as decimal strings, which updateObjects parses back.
     */
    public static Vector activeIds = new Vector();
    
    byte state;
    byte flag;
    
    int count;
    
    /**
     * Holds the last Monster created by applyObjectUpdate and is replaced on each creation.
     */
    Actor currentActor;
    
    /**
     * Counts updateObjects calls and wraps to 0 at 10000. Because 10000 is a multiple of 5, the
     * every-fifth-tick check at level 5 keeps its rhythm across the wrap.
     */
    public int tickCounter;
    
    IntroEntry[] objects;
    boolean initialized;
    
    /**
     * size fixes the table size. Slots start null and must be filled before walkChain or
     * updateObjects reads them.
     */
    public GameObjectTable(byte size)
    {
        state = 0;
        flag = 0;
        count = 0;
        objects = new IntroEntry[size];
        initialized = false;
    }
    
    /**
     * actorType 100 drives the hero. Any other type updates the fighter with the same id, or
     * creates a Monster. At level 0 the entry places its subject at startX, startY; at later
     * levels the hero only moves, while a fighter is placed and may also move.
     */
    private void applyObjectUpdate(IntroEntry entry)
    {
        if(entry.actorType == 100)
        {
            if(level > 0)
            {
            	if(PacketHandler.getHero() != null){
            		// moveType 0 and 1 make the hero walk. The target is shifted by the hero's
            		// current gap between origin and screen: originX 100, screenX 40 and targetX
            		// 150 give screen x 90. That point becomes a column and a row, and moveTo
            		// takes the row first.
            		if(entry.moveType == 0 || entry.moveType == 1){
            			PacketHandler.getHero().id = 100;
            			int i = (entry.targetX - PacketHandler.getHero().originX) + PacketHandler.getHero().screenX;
            			int j = (entry.targetY - PacketHandler.getHero().originY) + PacketHandler.getHero().screenY;
            			short cellA = PacketHandler.getMap().toCellCol(i, j);
            			short cellB = PacketHandler.getMap().toCellRow(i, j);
            			PacketHandler.getHero().moveTo(cellB, cellA,true);
            		}
            		PacketHandler.getHero().setAction(entry.action);
            		PacketHandler.getHero().setDirection(entry.direction);
            	} 
            } else
            {
                // At level 0 the hero is placed, not walked: its origin comes from startX, startY,
                // the camera is reset, the cells come from the current screenX, screenY, and the
                // hero is added to TargetManager.
                PacketHandler.getHero().setAction(entry.action);
                PacketHandler.getHero().setDirection(entry.direction);
                PacketHandler.getHero().originX = entry.startX;
                PacketHandler.getHero().originY = entry.startY;
                PacketHandler.getHero().id = 100;
                PacketHandler.getMap().camera.reset();
                Hero hero = PacketHandler.getHero();
                // The column value goes into cellCol, tileY and sprY, and the row value into
                // cellRow, tileX and sprX; the fighter and Monster paths below use the same
                // pairing.
                short cellA = PacketHandler.getMap().toCellCol(PacketHandler.getHero().screenX,PacketHandler.getHero().screenY);
                hero.cellCol = cellA;
                hero.tileY = cellA;
                hero.sprY = cellA;
                short cellB = PacketHandler.getMap().toCellRow(PacketHandler.getHero().screenX, PacketHandler.getHero().screenY);
                hero.cellRow = cellB;
                hero.tileX = cellB;
                hero.sprX = cellB;
                TargetManager.add((WorldObject)PacketHandler.getHero());
            }
            // objectId 101 gives the hero a mount. Any other id clears the mount and the
            // mounted flag and resets the action to 0.
            if(entry.objectId == 101)
            {
                PacketHandler.getHero().mount = new BranchNode((Actor)PacketHandler.getHero());
                PacketHandler.getHero().mount.setSingleChild(PacketHandler.getGame().heroMounts[0]);
            } else
            {
            	PacketHandler.getHero().mount = null;
                PacketHandler.getHero().mounted = false;
                PacketHandler.getHero().setAction((byte)0);
            }
        } else
        {
            // At later levels a match in TargetManager.fighters is updated in place and the method
            // returns, so no duplicate is made. Without a match it falls through to a new Monster,
            // and at level 0 a Monster is always created.
            if(level > 0)
            {
                // Update the existing actor with this id, if there is one
                int i = 0;
                do
                {
                    if(i >= TargetManager.fighters.size())
                        break;
                    Actor fighter = (Actor)TargetManager.fighters.elementAt(i);
                    if(fighter.id == entry.objectId)
                    {
                        fighter.setAction(entry.action);
                        fighter.setDirection(entry.direction);
                        // skin must be a valid index into actorAnimations and, for 2 and 7, the
                        // mount arrays must have an index 2.
                        fighter.load(PacketHandler.getGame().actorAnimations[entry.skin]);
                        // Only skins 2 and 7 set a mount here. For other skins, an updated
                        // fighter keeps its previous mount.
                        if(entry.skin == 2)
                        {
                            fighter.mount = new BranchNode((Actor)fighter);
                            fighter.mount.setSingleChild(PacketHandler.getGame().skin2Mounts[2]);
                        } else if(entry.skin == 7 )
                        {
                            fighter.mount = new BranchNode((Actor)fighter);
                            fighter.mount.setSingleChild(PacketHandler.getGame().skin7Mounts[2]);
                        } 
                        fighter.originX = entry.startX;
                        fighter.originY = entry.startY;
                        // The screen position comes from the new origin through the fighter's own
                        // screenXFor and screenYFor, and the cells come from that screen position.
                        fighter.screenX = fighter.screenXFor(fighter.originX);
                        fighter.screenY = fighter.screenYFor(fighter.originY);
                        short cellA = PacketHandler.getMap().toCellCol(fighter.screenX,fighter.screenY);
                        short cellB = PacketHandler.getMap().toCellRow(fighter.screenX,fighter.screenY);
                        fighter.cellCol = cellA;
                        fighter.tileY = cellA;
                        fighter.sprY = cellA;
                        fighter.cellRow = cellB;
                        fighter.tileX = cellB;
                        fighter.sprX = cellB;
                        // Stores the same object back in its slot, so the vector's contents are
                        // unchanged.
                        TargetManager.fighters.setElementAt(fighter, i);
                        if(entry.moveType == 0 || entry.moveType == 1)
                            fighter.moveTo(PacketHandler.getMap().toCellRow(fighter.screenXFor(entry.targetX), fighter.screenYFor(entry.targetY)), PacketHandler.getMap().toCellCol(fighter.screenXFor(entry.targetX), fighter.screenYFor(entry.targetY)),true);
                        return;
                    }
                    i++;
                } while(true);
            }
            // The new Monster gets the same fields as an updated fighter, plus the entry's
            // objectId as its id and an empty label.
            currentActor = new Monster();
            currentActor.setAction(entry.action);
            currentActor.setDirection(entry.direction);
            currentActor.load(PacketHandler.getGame().actorAnimations[entry.skin]);
            currentActor.label = "";
            if(entry.skin == 2)
            {
                currentActor.mount = new BranchNode((Actor)currentActor);
                currentActor.mount.setSingleChild(PacketHandler.getGame().skin2Mounts[2]);
            } else if(entry.skin == 7)
            {
                currentActor.mount = new BranchNode((Actor)currentActor);
                currentActor.mount.setSingleChild(PacketHandler.getGame().skin7Mounts[2]);
            } 
            currentActor.id = entry.objectId;
            currentActor.originX = entry.startX;
            currentActor.originY = entry.startY;
            currentActor.screenX = currentActor.screenXFor(currentActor.originX);
            currentActor.screenY = currentActor.screenYFor(currentActor.originY);
            short cellA = PacketHandler.getMap().toCellCol(currentActor.screenX,currentActor.screenY);
            currentActor.cellCol = cellA;
            currentActor.tileY = cellA;
            currentActor.sprY = cellA;
            short cellB = PacketHandler.getMap().toCellRow(currentActor.screenX,currentActor.screenY);
            currentActor.cellRow = cellB;
            currentActor.tileX = cellB;
            currentActor.sprX = cellB;
            if(entry.moveType == 0 || entry.moveType == 1)
            {   short cellB2 = PacketHandler.getMap().toCellRow(currentActor.screenXFor(entry.targetX),currentActor.screenYFor(entry.targetY));
            	short cellA2 = PacketHandler.getMap().toCellCol(currentActor.screenXFor(entry.targetX),currentActor.screenYFor(entry.targetY));
                currentActor.moveTo(cellB2, cellA2,true);
            }
            TargetManager.add((WorldObject)currentActor);
        }
    }
    
    /**
     * Follows a chain of entries from index first. Each next value is an id, and subtracting
     * idBase turns it into an index. The walk stops at an index outside the table or at an entry
     * whose status is not 0.
     */
    public final void walkChain(int first, int idBase)
    {
    	int i = first;
    	int j = idBase;
    	
    	while (true) {
    		if (i < 0 || i >= objects.length || objects[i].status != 0) {
    			return;
    		}
    		elapsedMs = System.currentTimeMillis() - startTime;
    		byte next = objects[i].next;
    		byte objectId = objects[i].objectId;
    		if (next == -1) {
    			// Entries with a negative objectId are recorded in activeIds but never applied.
    			if (objectId >= 0) {
    				applyObjectUpdate(objects[i]);
    			}
    			activeIds.addElement(Integer.toString(objects[i].id));
    			break;
    		}
    		// next - j is used without a range check, so every next other than -1 must map inside
    		// the table. Example: j 10 and next 12 pair the entry with index 2.
    		if (objects[next - j].status == 0) {
    			// Both entries are applied only when the first entry's objectId is non-negative;
    			// the partner's objectId is not checked.
    			if (objectId >= 0) {
    				applyObjectUpdate(objects[i]);
    				applyObjectUpdate(objects[next - j]);
    			}
    			activeIds.addElement(Integer.toString(objects[i].id));
    			// The partner is recorded by the next value that led to it, not by reading its own
    			// id.
    			activeIds.addElement(Integer.toString(next));
    			// A partner next of -1 gives the negative index -1 - j, which ends the walk at the
    			// loop's top: j 10 gives -11.
    			i = objects[next - j].next - j;
    		} else {
    			break;
    		}
    	}
    }
    
    /**
     * Runs once per frame over the ids in activeIds. Every time check sits inside this loop, so
     * none of them fires while activeIds is empty.
     */
    public final void updateObjects(Graphics g)
    {
        int i = 0;
		do
        {
            if(i >= activeIds.size())
                break;
            // j - GameMain.introIdBase must be a valid index into objects; nothing here checks it.
            int j = Integer.parseInt(activeIds.elementAt(i).toString());
            // A hero movement entry ends the level once the hero's origin is within 10 units of
            // the target on both axes, inclusive: targetX 200 accepts originX from 190 to 210.
            if(objects[j - GameMain.introIdBase].objectId >= 0 && objects[j - GameMain.introIdBase].actorType == 100 && (objects[j - GameMain.introIdBase].moveType == 0 || objects[j - GameMain.introIdBase].moveType == 1) && PacketHandler.getHero().originX <= objects[j - GameMain.introIdBase].targetX + 10 && PacketHandler.getHero().originX >= objects[j - GameMain.introIdBase].targetX - 10 && PacketHandler.getHero().originY <= objects[j - GameMain.introIdBase].targetY + 10 && PacketHandler.getHero().originY >= objects[j - GameMain.introIdBase].targetY - 10)
            {
                // Advancing clears the list and adds this level's object count to GameMain.introIdBase,
                // so the next level's ids map from index 0. The break stops this frame's pass.
                activeIds.removeAllElements();
                GameMain.introIdBase += PacketHandler.getGame().levelObjects[level].length;
                level++;
                PacketHandler.getGame().loadLevel(level);
                break;
            }
            elapsedMs = System.currentTimeMillis() - startTime;
            // delay and duration are in seconds, so delay 2 with duration 3 ends the entry once
            // 5000 ms have passed.
            if((objects[j - GameMain.introIdBase].delay + objects[j - GameMain.introIdBase].duration) * 1000L <= elapsedMs)
            {
                // When ids 8, 29 or 35 end, the level advances in the same way as when the target
                // is reached.
                if(j == 8 || j == 29 || j == 35)
                {
                    activeIds.removeAllElements();
                    GameMain.introIdBase += PacketHandler.getGame().levelObjects[level].length;
                    level++;
                    PacketHandler.getGame().loadLevel(level);
                    break;
                } 
                // From id 63 on, an ended entry sets game state 14 and stops the camera instead of
                // being removed, so it stays in activeIds and repeats this on later calls.
                if(j >= 63)
                {
                    PacketHandler.getGame().setState((byte)14);
                    PacketHandler.getMap().camera.stop();
                } else
                {
                    activeIds.removeElementAt(i);
                }
            }
            // Entries with a negative objectId are drawn only inside their time window: delay 2
            // with duration 3 draws from 2000 ms up to 4999 ms. A positive speed adds 2 to offset
            // on each drawn call.
            if(elapsedMs >= objects[j - GameMain.introIdBase].delay * 1000L && (objects[j - GameMain.introIdBase].delay + objects[j - GameMain.introIdBase].duration) * 1000L > elapsedMs && objects[j - GameMain.introIdBase].objectId < 0)
            {
                if(objects[j - GameMain.introIdBase].speed > 0)
                    objects[j - GameMain.introIdBase].offset += 2;
                objects[j - GameMain.introIdBase].draw(g);
            }
            // At level 4 the level advances once 5000 ms have passed since startTime.
            if(level == 4 && elapsedMs >= 5000L)
            {
                activeIds.removeAllElements();
                GameMain.introIdBase += PacketHandler.getGame().levelObjects[level].length;
                level++;
                PacketHandler.getGame().loadLevel(level);
                break;
            }
            // From 8000 to 18000 ms fighters take action 4, from 12000 ms fighters are also set to
            // state 1, and from 21000 ms the level advances. Between 18000 and 21000 ms this block
            // does nothing.
            if(level == 5) {
    			if(elapsedMs >= 8000L && elapsedMs <= 18000L) {
    				for(int n = 0; n < TargetManager.fighters.size(); n++) {
    					Actor fighter = (Actor)TargetManager.fighters.elementAt(n);
    					if(fighter.team == 1 || fighter.id == 5L || fighter.id == 6L)
    					{
    					}
    					else {
    						fighter.setAction((byte)4);
    						// The hero, id 100, gets effect 90 only when elapsedMs lands exactly
    						// on an even whole second such as 10000. elapsedMs is refreshed after
    						// each fighter.
    						if(fighter.id == 100L  && elapsedMs / 1000L % 2L == 0 && elapsedMs % 1000L == 0) {
    							EffectManager.addSprite(fighter, 90);
    						}
    					}
    					elapsedMs = System.currentTimeMillis() - startTime;
    				}

    				// On every fifth tick, the first fighter in list order not excluded by mode
    				// 100, team 1 or ids 2, 5, 6 and 55 gets state 1. The early return skips the
    				// remaining ids and the tick increment at the end, so the counter is bumped
    				// here instead.
    				if(elapsedMs >= 12000L && tickCounter % 5 == 0) {
    					for(int i6 = 0; i6 < TargetManager.fighters.size(); i6++) {
    						Actor fighter = (Actor)TargetManager.fighters.elementAt(i6);
    						if(fighter.mode == 100  || fighter.id == 2L || fighter.id == 5L || fighter.id == 6L || fighter.id == 55L || fighter.team == 1) {
    						}
    						else {
    							fighter.setState((byte)1);
    							tickCounter++;
    							return;
    						}
    					}
    				}

    			}
    			else if(elapsedMs >= 21000L) {
    				activeIds.removeAllElements();
    				GameMain.introIdBase += PacketHandler.getGame().levelObjects[level].length;
    				level++;
    				PacketHandler.getGame().loadLevel(level);
    				break;
    			}
    		}
            i++;
        } while(true);
        tickCounter++;
        if(tickCounter >= 10000)
            tickCounter = 0;
    }
}

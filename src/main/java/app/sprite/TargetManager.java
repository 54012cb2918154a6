/*
 * Keeps a static registry of the world objects on the current map and of the player's selected
 * target. The fighters list holds every object, and reset puts the player in it first. add, remove
 * and clear edit the list. updateAll runs over it to update objects, set their visibility and drop
 * a target that is out of reach by falling back to the player. chooseTarget and selectNextTarget
 * pick from the list through isActive and isInRange, and both select through setCurrentTarget;
 * paint and paintFighters draw from the same list.
 */
package app.sprite;

import java.util.Enumeration;
import java.util.Vector;

import app.engine.PacketHandler;

import javax.microedition.ui.Graphics;
import app.scene.MapUnit;
import game.EffectManager;
import main.GameMain;
import ui.BaseScreen;

public final class TargetManager
{
    /**
     * Current selection. remove and removeFromPending null it when an object with the same id
     * leaves, and updateAll replaces it with the player when it is out of reach.
     */
    public static Actor target;

    /**
     * Every object on the map. add stops accepting entries at 150, and after reset index 0 holds
     * the player.
     */
    public static Vector fighters = new Vector(10);
    /**
     * Actors queued by addDummy; removeFromPending takes them out again.
     */
    public static Vector pendingRemoval = new Vector(10);
    /**
     * Summoned objects, looked up by id rather than by reference through findSummon and
     * indexOfSummon.
     */
    public static Vector summons = new Vector(10);

    /**
     * Radius used by chooseTarget, selectNextTarget and updateAll, in the same units as screenX
     * and screenY.
     */
    public static int targetRange = 120;

    /**
     * Returns null rather than failing when i is past the end; a negative i is not checked.
     */
    public static WorldObject getAt(int i) {
        return i < fighters.size() ? (WorldObject)fighters.elementAt(i) : null;
    }

    /**
     * Hit test around each object's screen anchor: 35 to either side, 60 above and 10 below. For
     * an anchor at (100, 200), a point at (130, 150) matches, while (100, 215) does not. The first
     * active match in list order wins.
     */
    public static WorldObject findAt(int x, int y) {
        WorldObject wo;
        // The scan starts at 1, so the entry at index 0 (the player after reset) is never
        // returned.
        for (int i = 1, len = fighters.size(); i < len; ++i) {
            wo = (WorldObject)fighters.elementAt(i);
            if (isActive(wo) &&
                    x >= wo.screenLeft() - 35 && x <= wo.screenLeft() + 35 &&
                    y <= wo.screenTop() + 10 && y >= wo.screenTop() - 60) {
                return wo;
            }
        }
        return null;
    }

    /**
     * Linear scan by id; with duplicate ids the earliest entry wins.
     */
    public static WorldObject findById(long id) {
        WorldObject wo;
        for (int i = 0, len = fighters.size(); i < len; ++i) {
            wo = (WorldObject)fighters.elementAt(i);
            if (id == wo.id) {
                return wo;
            }
        }
        return null;
    }

    /**
     * name must not be null because equals is called on it; objects with a null label simply never
     * match.
     */
    public static WorldObject findByName(String name) {
        WorldObject wo;
        int i = 0, len = fighters.size();
        for (; i < len; ++i) {
            wo = (WorldObject)fighters.elementAt(i);
            if (name.equals(wo.label)) {
                return wo;
            }
        }
        return null;
    }

    public static void clear() {
        // Walks backward so removeElementAt does not shift an unchecked entry into the slot just
        // passed. Only stage 100 objects are removed, each freeing its map cell first.
        for (int i = fighters.size() - 1; i >= 0; --i) {
            WorldObject wo = (WorldObject)fighters.elementAt(i);
            if (wo.stage == 100) {
                PacketHandler.getMap().setOccupied(wo.cellCol, wo.cellRow, false);
                fighters.removeElementAt(i);
            }
        }
        // The target is cleared even if it survived the sweep.
        target = null;
    }

    /**
     * Gives a summon its new id and stores level in its path type; an id not in summons, or a
     * summon that is not a MapObject, is ignored.
     */
    public static void updateSummon(long oldId, long newId, int level) {
        WorldObject s = findSummon(oldId);
        if (s != null && s instanceof MapObject) {
            s.id = newId;
            ((MapObject)s).path.type = level;
        }
    }

    public static void add(WorldObject wo) {
        // Once the list holds 150 entries, further objects are silently dropped.
        if (fighters.size() < 150) {
            // remove() also clears target when the ids match, so re-adding the current
            // target drops the selection.
            if (findById(wo.id) != null) {
                remove(wo);
            }
            fighters.addElement(wo);
            if (wo.mode == 1) {
                // For mode 1 objects, badgeIndex comes from the task NPC entry with the same name;
                // if several match, the last one wins. The cast assumes every mode 1 object is a
                // Monster.
                for (int i = 0; i < PacketHandler.getMap().grid.taskNpcs.size(); ++i) {
                    MapUnit unit = (MapUnit)PacketHandler.getMap().grid.taskNpcs.elementAt(i);
                    if (unit.name.equals(wo.label)) {
                        ((Monster)wo).badgeIndex = unit.kind;
                    }
                }
            }
        }
    }

    public static void setCurrentTarget(Actor o) {
        // Null, and objects that have both stage 1 and colorCode 1, are ignored and the old target
        // stays; chooseTarget and isInRange apply the same exclusion.
        if (o != null && (o.stage != 1 || o.colorCode != 1)) {
            // Only the newest target keeps its speaking flag on.
            if (target != null) {
                target.speaking = false;
            }
            target = o;
            // Tier 1 targets start speaking with the tick counter reset to zero.
            if (o.tier == 1) {
                o.speaking = true;
                o.speechTicks = 0;
            }
            // Any accepted selection cancels the player's automatic movement and path wait, and
            // clears the companion's waiting and stuck flags.
            PacketHandler.getHero().isAutoMoving = false;
            PacketHandler.getHero().isWaitingForPath = false;
            if (PacketHandler.getHero().companion != null) {
                PacketHandler.getHero().companion.waiting = false;
                PacketHandler.getHero().companion.stuck = false;
            }
        }
    }

    /**
     * Draws only speech, for every Actor in list order whatever its visibility; bodies are drawn
     * by paint.
     */
    public static void paintFighters(Graphics g) {
        for (int i = 0, len = fighters.size(); i < len; ++i) {
            WorldObject wo = (WorldObject)fighters.elementAt(i);
            if (wo instanceof Actor) {
                ((Actor)wo).drawSpeech(g);
            }
        }
    }

    public static boolean isInRange(Actor wo, int range) {
        // Compares squared distances, so no square root is needed. With range 120 the limit is
        // 14400: an offset of (60, 100) gives 3600 + 10000 = 13600 and is in range, while (90, 90)
        // gives 16200 and is not. The object must also be visible, active, not the stage 1 and
        // colorCode 1 kind, and have its screen anchor inside the screen bounds.
        return (wo != null && wo.visible && (wo.stage != 1 || wo.colorCode != 1) && isActive(wo) &&
                wo.screenLeft() >= 0 && wo.screenLeft() <= GameMain.screenWidth &&
                wo.screenTop() >= 0 && wo.screenTop() <= GameMain.screenHeight &&
                ((Math.abs(wo.screenX - PacketHandler.getHero().screenX) * (Math.abs(wo.screenX - PacketHandler.getHero().screenX))) +
                        (Math.abs(wo.screenY - PacketHandler.getHero().screenY) * (Math.abs(wo.screenY - PacketHandler.getHero().screenY))) <
                        (range * range)));
    }

    public static void reset() {
        // Empties the list and the effects, then re-adds the player first and its companion
        // second, which puts the player at index 0.
        target = null;
        fighters.removeAllElements();
        EffectManager.clear();
        add(PacketHandler.getHero());
        if (PacketHandler.getHero().companion != null) {
            add(PacketHandler.getHero().companion);
        }
    }

    /**
     * Drawing order sets the layering: player and companion first, then the target when
     * displayMode is not 0, then the list actors.
     */
    public static void paint(Graphics g) {
        PacketHandler.getHero().paint(g);
        if (PacketHandler.getHero().companion != null) {
            PacketHandler.getHero().companion.paint(g);
        }
        // Reads target without a null check. This relies on updateAll falling back to the
        // player whenever there is no target.
        if (target.mode != 100 && PacketHandler.getGame().displayMode != 0) {
            target.paint(g);
            if (target.companion != null) {
                target.companion.paint(g);
            }
        }
        for (int i = 0, len = fighters.size(); i < len; ++i) {
            WorldObject wo = (WorldObject)fighters.elementAt(i);
            // Labels are painted for every Actor whatever the conditions below say, while bodies
            // are not.
            if (wo instanceof Actor) {
                // List bodies are drawn only in displayMode 0, or in displayMode 3 when
                // settings[2] is 0; mode 100 objects are skipped.
                if (wo.mode != 100 && (PacketHandler.getGame().displayMode == 0 || PacketHandler.getGame().displayMode == 3 && PacketHandler.getGame().settings[2] == 0)) {
                    ((Actor)wo).paint(g);
                    if (((Actor)wo).companion != null) {
                        ((Actor)wo).companion.paint(g);
                    }
                    if (wo instanceof HeadLabel) {
                        ((HeadLabel)wo).drawItemIcons(g);
                    }
                }
                ((Actor)wo).paintLabel(g);
            }
        }
    }

    public static int count() {
        return fighters.size();
    }

    /**
     * Linear search of summons by id; returns null when none matches.
     */
    private static WorldObject findSummon(long id) {
        WorldObject s;
        for (int i = 0; i < summons.size(); ++i) {
            s = (WorldObject)summons.elementAt(i);
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /**
     * Clears the target when its id matches, even if wo was never queued.
     */
    public static void removeFromPending(WorldObject wo) {
        if (target != null && target.id == wo.id) {
            target = null;
        }
        pendingRemoval.removeElement(wo);
    }

    /**
     * Queues an actor whose death animation has ended. advanceFrame calls this on every frame
     * after that, so an actor already queued is not added again.
     */
    public static void addDummy(Actor wo) {
        if (!pendingRemoval.contains(wo)) {
            pendingRemoval.addElement(wo);
        }
    }

    /**
     * Drops the selection when its id matches wo; the list removal itself uses
     * Vector.removeElement, which removes the first entry equal to wo.
     */
    public static void remove(WorldObject wo) {
        if (target != null && target.id == wo.id) {
            target = null;
        }
        fighters.removeElement(wo);
    }


    public static void removeSummon(long id) {
        WorldObject s = findSummon(id);
        // Only MapObject summons of kind 0 or 1 are removed; other kinds stay. For kind 1 the link
        // is undone on both sides: the summon's target is cleared, and the fighter whose id is
        // targetId loses its attached reference.
        if (s != null && s instanceof MapObject) {
            if (((MapObject)s).kind == 0) {
                summons.removeElement(s);
            } else if (((MapObject)s).kind == 1) {
                ((MapObject)s).target = null;
                WorldObject tmp = findById(((MapObject)s).targetId);
                if (tmp != null) {
                    tmp.attached = null;
                }
                summons.removeElement(s);
            }
        }
    }

    /**
     * Returns the position of the first summon sharing wo's id, or -1 when none does.
     */
    public static int indexOfSummon(WorldObject wo) {
        int i = 0;
        for (; i < summons.size(); ++i) {
            if (((WorldObject)summons.elementAt(i)).id == wo.id) {
                return i;
            }
        }
        return -1;
    }

    public static void selectNextTarget() {
        // Expects target to be set, because its id is read in the loop. The scan starts at
        // the current index and wraps with modulo. Offset 0 is the current target itself, which
        // the id test skips.
        int startIndex = fighters.indexOf(target);
        // A target that is not in the list starts the scan at index 0.
        if (startIndex < 0) {
            startIndex = 0;
        }
        int size = fighters.size();
        for (int i = 0; i < size; ++i) {
            // With 5 entries and the target at index 3 the order is 3, 4, 0, 1, 2, so the first
            // qualifying object after the target in list order is chosen. If none qualifies, the
            // target is left as it was.
            int index = (startIndex + i) % size;
            WorldObject wo = (WorldObject)fighters.elementAt(index);
            if (isActive(wo) && wo.id != target.id &&
                    isInRange((Actor)wo, targetRange)) {
                setCurrentTarget((Actor)wo);
                break;
            }
        }
    }

    public static boolean chooseTarget() {
        byte screenState = PacketHandler.getGame().screenState;
        // Screen state 13 blocks selection and reports no change.
        if (screenState == 13) {
            return false;
        }
        Actor previousTarget = target;
        Actor selectedTarget = null;
        Vector inRangeTargets = new Vector();
        // Collects candidates that are targetable, not the player, active and in range. The first
        // candidate standing on the player's own cell ends the scan and is chosen at once.
        boolean sameCell = false;
        int index = 0, len = fighters.size();
        for (; index < len; ++index) {
            WorldObject wo = (WorldObject)fighters.elementAt(index);
            if ((wo.stage != 1 || wo.colorCode != 1) && wo != PacketHandler.getHero() && isActive(wo) && isInRange((Actor)wo, targetRange)) {
                inRangeTargets.addElement(wo);
                if (wo.cellCol == PacketHandler.getHero().cellCol && wo.cellRow == PacketHandler.getHero().cellRow) {
                    sameCell = true;
                    selectedTarget = (Actor)wo;
                    break;
                }
            }
        }
        if (!sameCell) {
            // Lowest weighted distance wins, counting only targets on the side the player faces
            Actor t;
            int score, targetScore;
            int count = inRangeTargets.size();
            // Directions 1, 6 and 7 accept candidates with a larger screenY than the player, 0, 4
            // and 5 a smaller screenY, 2 a smaller screenX and 3 a larger screenX; any other
            // direction picks nothing.
            switch (PacketHandler.getHero().direction) {
                case 1:
                case 6:
                case 7:
                    score = 1440000;
                    t = null;
                    for (int i = 0; i < count; ++i) {
                        Actor instance = (Actor)inRangeTargets.elementAt(i);
                        if (instance.stage != 1 || instance.colorCode != 1) {
                            // Vertical facings weight the horizontal gap twice. For the player at
                            // (100, 100) and a candidate at (130, 150): 30 * 2 + 50 = 110. That
                            // becomes 330 for a mode 1 candidate, 1100 for one whose stage is not
                            // 1, and stays 110 otherwise. The score starts at 1440000, and the
                            // strict comparison keeps the earlier candidate on a tie.
                            targetScore = Math.abs(PacketHandler.getHero().screenX - instance.screenX) * 2 + Math.abs(PacketHandler.getHero().screenY - instance.screenY);
                            if (instance.mode == 1) {
                                targetScore *= 3;
                            } else if (instance.stage != 1) {
                                targetScore *= 10;
                            }
                            if (score > targetScore && PacketHandler.getHero().screenY < instance.screenY) {
                                score = targetScore;
                                t = instance;
                            }
                        }
                    }
                    selectedTarget = t;
                    break;
                case 0:
                case 4:
                case 5:
                    score = 1440000;
                    t = null;
                    for (int i = 0; i < count; ++i) {
                        Actor instance = (Actor)inRangeTargets.elementAt(i);
                        if (instance.stage != 1 || instance.colorCode != 1) {
                            targetScore = Math.abs(PacketHandler.getHero().screenX - instance.screenX) * 2 + Math.abs(PacketHandler.getHero().screenY - instance.screenY);
                            if (instance.mode == 1) {
                                targetScore *= 3;
                            } else if (instance.stage != 1) {
                                targetScore *= 10;
                            }
                            if (score > targetScore && PacketHandler.getHero().screenY > instance.screenY) {
                                score = targetScore;
                                t = instance;
                            }
                        }
                    }
                    selectedTarget = t;
                    break;
                case 2:
                    score = 1440000;
                    t = null;
                    for (int i = 0; i < count; ++i) {
                        Actor instance = (Actor)inRangeTargets.elementAt(i);
                        if (instance.stage != 1 || instance.colorCode != 1) {
                            // Horizontal facings weight the vertical gap twice instead, so
                            // candidates near the player's row score lower.
                            targetScore = Math.abs(PacketHandler.getHero().screenX - instance.screenX) + Math.abs(PacketHandler.getHero().screenY - instance.screenY) * 2;
                            if (instance.mode == 1) {
                                targetScore *= 3;
                            } else if (instance.stage != 1) {
                                targetScore *= 10;
                            }
                            if (score > targetScore && PacketHandler.getHero().screenX > instance.screenX) {
                                score = targetScore;
                                t = instance;
                            }
                        }
                    }
                    selectedTarget = t;
                    break;
                case 3:
                    score = 1440000;
                    t = null;
                    for (int i = 0; i < count; ++i) {
                        Actor instance = (Actor)inRangeTargets.elementAt(i);
                        if (instance.stage != 1 || instance.colorCode != 1) {
                            targetScore = Math.abs(PacketHandler.getHero().screenX - instance.screenX) + Math.abs(PacketHandler.getHero().screenY - instance.screenY) * 2;
                            if (instance.mode == 1) {
                                targetScore *= 3;
                            } else if (instance.stage != 1) {
                                targetScore *= 10;
                            }
                            if (score > targetScore && PacketHandler.getHero().screenX < instance.screenX) {
                                score = targetScore;
                                t = instance;
                            }
                        }
                    }
                    selectedTarget = t;
                    break;
                default:
                    selectedTarget = null;
                    break;
            }
        }
        // With no candidate, the previous target is kept, or the player is chosen when there was
        // none.
        if (selectedTarget == null) {
            selectedTarget = previousTarget;
            if (previousTarget == null) {
                selectedTarget = PacketHandler.getHero();
            }
        }
        setCurrentTarget(selectedTarget);
        // True only when the selection changed; setCurrentTarget may still reject selectedTarget
        // and leave the old target.
        return target != previousTarget;
    }

    /**
     * Objects of mode 2, of stage 2 or not visible are inactive, which keeps them out of hit
     * tests, target selection and range checks.
     */
    public static boolean isActive(WorldObject wo) {
        return wo.mode != 2 && wo.stage != 2 && wo.visible;
    }

    public static void updateAll() {
        boolean hasTarget = false;
        // Calls update on every object, then sets visibility only for mode 0 objects, which are
        // cast to Actor here, and also to HeadLabel when displayMode is 2.
        Enumeration en = fighters.elements();
        while (en.hasMoreElements()) {
            WorldObject wo = (WorldObject)en.nextElement();
            wo.update();
            if (wo.mode == 0) {
                // When displayMode is below 2, every mode 0 fighter is shown.
                if (GameMain.displayMode < 2) {
                    wo.visible = true;
                } else {
                    // With displayMode 2, same-team fighters the player cannot reach are hidden.
                    // Exceptions are the last target, highlighted or hostile fighters, and stage 1
                    // fighters.
                    if (GameMain.displayMode == 2) {
                        if (((Actor)wo).team == PacketHandler.getHero().team) {
                            if (!PacketHandler.getHero().isTeamMember((Actor)wo)) {
                                if (PacketHandler.getHero().lastTargetId != wo.id && !((HeadLabel)wo).highlighted && !((HeadLabel)wo).hostile) {
                                    if (wo.stage == 1) {
                                        wo.visible = true;
                                    } else {
                                        wo.visible = false;
                                    }
                                } else {
                                    wo.visible = true;
                                }
                            } else {
                                wo.visible = true;
                            }
                        } else {
                            wo.visible = true;
                        }
                    } else {
                        // Above displayMode 2, team members always show. Other same-team objects
                        // follow ownMarker and other-team objects follow otherMarker: 0 shows the
                        // object and its companion body, 1 shows the object but hides the
                        // companion body, and 2 or more hides the object.
                        if (((Actor)wo).team == PacketHandler.getHero().team) {
                            if (PacketHandler.getHero().isTeamMember((Actor)wo)) {
                                wo.visible = true;
                            } else if (Actor.ownMarker < 2) {
                                wo.visible = true;
                                if (((Actor)wo).companion != null) {
                                    if (Actor.ownMarker == 1) {
                                        ((Actor)wo).companion.drawBody = false;
                                    } else {
                                        ((Actor)wo).companion.drawBody = true;
                                    }
                                }
                            } else {
                                wo.visible = false;
                            }
                        } else {
                            if (Actor.otherMarker < 2) {
                                wo.visible = true;
                                if (((Actor)wo).companion != null) {
                                    if (Actor.otherMarker == 1) {
                                        ((Actor)wo).companion.drawBody = false;
                                    } else {
                                        ((Actor)wo).companion.drawBody = true;
                                    }
                                }
                            } else {
                                wo.visible = false;
                            }
                        }
                        // stateFlag 0 lets companions draw and startDirection 0 turns on move
                        // animations, for each object handled in this branch.
                        if (((Actor)wo).companion != null) {
                            if (Actor.stateFlag == 0) {
                                ((Actor)wo).companion.canDraw = true;
                            } else {
                                ((Actor)wo).companion.canDraw = false;
                            }
                        }
                        if (Actor.startDirection == 0) {
                            ((Actor)wo).hasMoveAnim = true;
                        } else {
                            ((Actor)wo).hasMoveAnim = false;
                        }
                    }
                }
                // A companion takes its owner's visibility once the rules above have set it.
                if (((Actor)wo).companion != null) {
                    ((Actor)wo).companion.visible = wo.visible;
                }
            }
        }
        // The target is kept only while it is visible and is in range, is awaited by path finding,
        // or the player is following a leader.
        if (target != null && target.visible && (PacketHandler.getHero().isWaitingForPath || isInRange(target, targetRange) || PacketHandler.getHero().isFollowingLeader)) {
            hasTarget = true;
        }
        // Otherwise the selection falls back to the player, the player's idle time is restamped,
        // its task flag is reset and its companion stops moving.
        if (!hasTarget) {
            PacketHandler.getHero().lastActionTime = BaseScreen.clockMillis;
            PacketHandler.getHero().taskDone = false;
            setCurrentTarget(PacketHandler.getHero());
            if (PacketHandler.getHero().companion != null) {
                PacketHandler.getHero().companion.moving = false;
            }
        }
    }
}

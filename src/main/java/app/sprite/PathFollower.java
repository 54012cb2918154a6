/*
 * Moves a companion actor after its owner each frame and reports its position to the server.
 * update keeps the origin tied to the owner and sends a position message when the cell changes. It
 * then either chases the actor whose id is targetId (state 1) or follows the owner (state 0).
 * Last, it syncs the cell fields, map occupancy and animation frame. In state 0 the follower walks
 * a requested path, switches to replaying the owner's recorded waypoints once pathBlocked is set,
 * and is moved beside the owner by placeNearOwner when 320 px or more away. readState links
 * owner.companion and does the first placement.
 */
package app.sprite;

import java.util.Vector;

import app.engine.PacketHandler;

import javax.microedition.ui.Graphics;
import main.DataBuffer;
import main.GameMain;
import main.GameUtil;
import ui.BaseScreen;

/**
 * Actor that trails its owner. In state 0 it follows the owner by pathing or by replaying the
 * owner's recorded trail. In state 1 it chases the actor whose id is targetId.
 */
public final class PathFollower extends Actor {
   public boolean waiting; // follows the hero's isAutoMoving
   public boolean stuck; // follows the hero's isWaitingForPath
   public boolean moving;
   Actor followTarget;
   /**
    * Each entry is an int[3] of owner screenX, screenY and direction. update appends entries while
    * pathReady is set, and phase 1 takes one entry per frame.
    */
   public Vector waypoints = new Vector();
   public Vector pendingPoints = new Vector();
   /**
    * 0 means follow the owner and 1 means chase targetId. stopMoving and placeNearOwner set it
    * back to 0.
    */
   public int state = 0;
   /**
    * Pixel distance on each axis under which followStep and the state-1 check count the target as
    * reached.
    */
   public short arriveRange = 20;
   public long targetId = 0L;
   /**
    * Colour passed to drawText for the label. readState parses it from a hex string, so "ff00"
    * gives 65280.
    */
   public int colorValue = 22014;
   /**
    * Set every frame the owner is beyond pathRange. It enables trail recording and
    * processMovement, and is cleared when the follower stops within range.
    */
   boolean pathReady = false;
   /**
    * Set by followStep while the target is out of reach. It makes state 1 call processMovement
    * instead of standing.
    */
   boolean blocked = false;
   /**
    * 0 walks a path from moveTo, 1 replays waypoints. It returns to 0 when the follower stops
    * within pathRange or when stopMoving or placeNearOwner runs.
    */
   int followPhase = 0;
   private boolean initialized = false;
   /**
    * Keeps moveTo from being called again every frame. It is cleared only when the path queue
    * empties or the map's pathReset flag is set.
    */
   private boolean pathRequested = false;
   public boolean active = true;
   public static long updateTime = 0L;
   private final int maxDistance = 2000;
   public Actor owner;
   /**
    * Last cell sent by the position report. It is compared with cellRow and cellCol so that a
    * report goes out only after a move.
    */
   private short lastX;
   private short lastY;
   /**
    * The eight neighbour offsets are probed in this order by placeNearOwner, and the first
    * placeable cell wins.
    */
   private static byte[][] directionOffsets = new byte[][]{{-1, 0}, {0, -1}, {-1, 1}, {1, -1}, {0, 1}, {1, 0}, {-1, -1}, {1, 1}};
   /**
    * Pixel distance on either axis at which state 0 starts walking toward the owner. Below it the
    * follower stands.
    */
   private static int pathRange = 55;
   public static boolean paused = false;
   long stamp = 0;

   boolean arrived = false;
   public boolean firstStep = true;
   public boolean chasing = false;

   /**
    * Writes the message id, the "0" or "1" flag and the target id, then releases the buffer once
    * the bytes are sent.
    */
   private static void sendFollowState(String info, long targetId) {
      DataBuffer buf = new DataBuffer();
      buf.writeInt(536870981);
      buf.writeUTF(info);
      buf.writeLong(targetId);
      PacketHandler.sendBytes(buf.toByteArray());
      buf.release();
   }

   /**
    * Set to the hero's id when readState builds the default companion from a null buffer.
    */
   public static long ownerId;
   public static long mercenaryId;

   private void followStep(Actor target) {
      // The arrival test uses each axis on its own. With arriveRange 20, a target 19 px away in x
      // and y counts as reached, but 20 px in either axis does not.
      if(Math.abs(target.screenX - this.screenX) < this.arriveRange && Math.abs(target.screenY - this.screenY) < this.arriveRange) {
         // The follower is stopped only if it is walking (action 1). Standing followers are left
         // as they are.
         if(this.action == 1) {
            this.blocked = false;
            this.pathBlocked = false;
            this.clearPath();
            this.setAction((byte)0);
            this.moving = false;
         }
      } else {
         if(this.pathQueue.size() == 0 || PacketHandler.getMap().sectors.pathReset) {
            this.pathRequested = false;
            // Clearing the map's shared pathReset flag here means only the first reader sees it in
            // a given frame.
            PacketHandler.getMap().sectors.pathReset = false;
            this.clearPath();
         }

         if(!this.pathRequested) {
            short col = PacketHandler.getMap().toCellCol(target.screenX, target.screenY);
            short row = PacketHandler.getMap().toCellRow(target.screenX, target.screenY);
            this.moveTo(row, col, true);
            this.pathRequested = true;
         }

         this.blocked = true;
      }

   }

   private void clearPath() {
      // Points sprX and sprY back at the current cell before the queues are emptied, so no step is
      // left aiming at the old destination.
      this.sprY = this.cellCol;
      this.sprX = this.cellRow;
      this.pathQueue.removeAllElements();
      this.commandQueue.removeAllElements();
   }

   private long lastSendTime = 0L;
   /**
    * Makes sure "0" and "1" go out only once per change: "0" when range is lost or the target is
    * missing, "1" when the follower is back within 240 px.
    */
   private boolean farAlert = false;

   @Override
   public final void update() {
      // Nothing is updated while the companion rests or the owner's colorCode is 1. The origin is
      // kept at the owner's origin, offset by the screen distance between the two.
      if(this.owner.companionShown && this.owner != null && this.owner.colorCode != 1) {
         this.originX = this.owner.originX - (this.owner.screenLeft() - this.screenLeft());
         this.originY = this.owner.originY - (this.owner.screenTop() - this.screenTop());
 
         // Position reports go out at most once per 1000 ms and only after a cell change. lastX
         // and lastY are updated even when isWalkable refuses, so that cell is never reported.
         if(BaseScreen.clockMillis - this.lastSendTime >= 1000L && (this.lastX != this.cellRow || this.lastY != this.cellCol)) {
            this.lastX = this.cellRow;
            this.lastY = this.cellCol;
            if(PacketHandler.getMap().isWalkable(this.cellCol, this.cellRow)) {
               this.sendMessage(536870968, null);
               this.lastSendTime = BaseScreen.clockMillis;
            }
         }

         // Example: a follower 250 px from the owner in state 1 sends "0" once. A later frame at
         // 100 px on both axes sends "1" once, whatever the state.
         if(this.state == 1 && (Math.abs(this.owner.screenX - this.screenX) >= 240 || Math.abs(this.owner.screenY - this.screenY) >= 240)) {
            if(!this.farAlert) {
               this.farAlert = true;
               sendFollowState("0", this.targetId);
            }
         } else if(Math.abs(this.owner.screenX - this.screenX) < 240 && Math.abs(this.owner.screenY - this.screenY) < 240 && this.farAlert) {
            this.farAlert = false;
            sendFollowState("1", this.targetId);
         }

         if(this.state == 1) {
            // A missing target sends "0" unless it went out already, and calls stopMoving, which
            // returns state to 0. The early return also skips the cell sync and frame advance for
            // this frame.
            Actor target = (Actor)TargetManager.findById(this.targetId);
            if(target == null) {
               if(!this.farAlert) {
                  this.farAlert = true;
                  sendFollowState("0", this.targetId);
               }

               this.stopMoving();
               return;
            }

            // 跟随
            if((Actor)TargetManager.findById(this.targetId) == null || Math.abs(((Actor)TargetManager.findById(this.targetId)).screenX - this.screenX) > this.arriveRange || Math.abs(((Actor)TargetManager.findById(this.targetId)).screenY - this.screenY) > this.arriveRange) {
               if(this.chasing) {
                  this.setAction((byte)1);
                  this.stepSizes[0] = this.owner.stepSizes[0];
                  this.stepSizes[1] = this.owner.stepSizes[1];
                  if((Actor)TargetManager.findById(this.targetId) != null) {
                     this.followStep((Actor)TargetManager.findById(this.targetId));
                  }
				  
                  if(this.blocked) {
                     this.processMovement((byte)0);
                  } else {
                     this.setAction((byte)0);
                  }
               } else {
                  this.stepSizes[0] = this.owner.stepSizes[0];
                  this.stepSizes[1] = this.owner.stepSizes[1];
                  if((Actor)TargetManager.findById(this.targetId) != null) {
                     this.followStep((Actor)TargetManager.findById(this.targetId));
                  }

                  if(this.blocked) {
                     this.processMovement((byte)0);
                  } else {
                     this.setAction((byte)0);
                  }

                  this.firstStep = true;
                  this.chasing = false;
               }
            } else {
               // On the first arrival within range, request 536870948 is submitted with targetId
               // as a decimal string. It is not sent again while chasing stays true. A state-0
               // frame sets firstStep back to true.
               if(this.firstStep) {
                  this.firstStep = false;
                  this.chasing = true;
                  PacketHandler.getGame().submitRequest(536870948, this.targetId + "");
                  this.setAction((byte)0);
               }

               if(this.action == 1) {
                  this.setAction((byte)0);
               }
            }
         } else if(this.state == 0) {
            this.firstStep = true;
            // At 320 px or more on either axis, the follower is placed next to the owner instead
            // of walking there.
            if(Math.abs(this.owner.screenX - this.screenX) >= 320 || Math.abs(this.owner.screenY - this.screenY) >= 320) {
               // After placeNearOwner the state is 0 and followPhase is 0, so the next frame
               // follows the owner again from the new cell.
               this.placeNearOwner();
            } else {
               this.stepSizes[0] = this.owner.stepSizes[0];
               this.stepSizes[1] = this.owner.stepSizes[1];
               // Beyond pathRange, phase 0 walks a requested path. Once pathBlocked is set, it
               // switches to phase 1, which replays one recorded owner point per frame.
               if(Math.abs(this.owner.screenX - this.screenX) >= pathRange || Math.abs(this.owner.screenY - this.screenY) >= pathRange) {
                  if(this.followPhase == 0) {
                     // Precedence makes this (empty queue and not pathBlocked) or pathReset. An
                     // empty queue while blocked keeps the old request, so the switch to phase 1
                     // can happen.
                     if(this.pathQueue.size() == 0 && !this.pathBlocked || PacketHandler.getMap().sectors.pathReset) {
                        this.pathRequested = false;
                        this.clearPath();
                        PacketHandler.getMap().sectors.pathReset = false;
                     }

                     if(!this.pathRequested) {
                        short col = PacketHandler.getMap().toCellCol(this.owner.screenX, this.owner.screenY);
                        short row = PacketHandler.getMap().toCellRow(this.owner.screenX, this.owner.screenY);
                        this.moveTo(row, col, true);
                        this.pathRequested = true;
                     }

                     if(this.pathBlocked) {
                        this.followPhase = 1;
                     }
                  } else if(this.followPhase == 1) {
                     // Phase 1 moves by setPosition, one recorded owner point per frame with that
                     // point's direction, and skips pathfinding.
                     this.setAction((byte)1);
                     if(this.waypoints.size() > 0) {
                        int[] point = (int[])this.waypoints.elementAt(0);
                        this.setDirection((byte)point[2]);
                        this.setPosition(point[0], point[1], true);
                        this.waypoints.removeElementAt(0);
                     }
                  }

                  this.pathReady = true;
               } else {
                  // Example with pathRange 55: an owner 60 px away keeps the follower walking,
                  // while 50 px on both axes drops the path and trail and stands it still.
                  if(this.action == 1) {
                     this.pathBlocked = false;
                     this.followPhase = 0;
                     this.pathReady = false;
                     this.clearPath();
                     this.waypoints.removeAllElements();
                     this.setAction((byte)0);
                  }
               }

               // While pathReady is set, the owner's position and direction are appended whenever
               // they differ from the last point, so phase 1 replays the owner's trail.
               if(this.pathReady) {
                  int[] e;
                  if(this.waypoints.size() == 0) {
                     e = new int[]{this.owner.screenX, this.owner.screenY, this.owner.direction};
                     this.waypoints.addElement(e);
                  } else {
                     e = (int[])this.waypoints.elementAt(this.waypoints.size() - 1);
                     // Only a change of position adds a point. A direction change alone updates
                     // nothing.
                     if(e[0] != this.owner.screenX || e[1] != this.owner.screenY) {
                        e = new int[]{this.owner.screenX, this.owner.screenY, this.owner.direction};
                        this.waypoints.addElement(e);
                     }
                  }
               }

               // processMovement runs only in phase 0, because phase 1 already moved the follower
               // by setPosition.
               if(this.pathReady) {
                  if(this.followPhase == 0) {
                     this.processMovement((byte)0);
                  }
               } else {
                  this.setAction((byte)0);
               }
            }
         }

         // Cell fields are recomputed from the screen position and the origin after movement, so
         // occupancy below uses this frame's cell.
         this.setCell(PacketHandler.getMap().toCellRow(this.screenX, this.screenY), PacketHandler.getMap().toCellCol(this.screenX, this.screenY));
         this.setCellPos(PacketHandler.getMap().grid.toCellCol(this.originX, this.originY), PacketHandler.getMap().grid.toCellRow(this.originX, this.originY));
         // On a cell change the old tile is marked free and the tile fields take the new cell.
         // threatLevel then becomes the new cell's ground depth only if that depth is not lower,
         // so it never drops here.
         if(this.cellCol != this.tileY || this.cellRow != this.tileX) {
            PacketHandler.getMap().setOccupied(this.tileY, this.tileX, false);
            this.tileY = this.cellCol;
            this.tileX = this.cellRow;
            byte currentZone = PacketHandler.getMap().groundDepthAt(this.cellCol, this.cellRow);
            if(this.threatLevel <= currentZone) {
               this.threatLevel = PacketHandler.getMap().groundDepthAt(this.tileY, this.tileX);
            }
         }

         this.advanceFrame();
         // Marks the current cell every frame, after the old one was freed on a move.
         PacketHandler.getMap().setOccupied(this.cellCol, this.cellRow, true);
      }

   }

   @Override
   public final void sendMessage(int msgId, String text) {
      DataBuffer buf = new DataBuffer();
      buf.writeInt(msgId);
      // With no text, only message 536870968 gets a payload (the origin). Any other id is sent
      // with just its id.
      if(text == null) {
         switch(msgId) {
         case 536870968:
            buf.writeInt(this.originX);
            buf.writeInt(this.originY);
         }
      } else {
         buf.writeUTF(text);
      }

      PacketHandler.sendBytes(buf.toByteArray());
      buf.release();
   }

   @Override
   public final void paint(Graphics g) {
      // The follower is drawn only while the owner has companionShown set, matching the guard in
      // update and paintLabel.
      if(this.owner.companionShown) {
         super.paint(g);
      }
   }

   public PathFollower(Actor owner) {
      this.mode = 2;
      this.owner = owner;
   }

   public final void readState(DataBuffer buf) {
     try {
         // A buffer supplies speed, label, hex colour and look from the server. A null buffer
         // builds a default companion with fixed id 100000 and built-in values. A parse failure is
         // caught below, leaving the fields set so far.
         if(buf != null) {
            this.speedValue = buf.readShort();
            this.label = buf.readUTF();
			updateTime = 0;
            this.colorValue = Integer.parseInt(buf.readUTF(), 16);
            this.load(buf.readUTF());
            this.owner.companionShown = true;
            this.owner.setAction((byte)0);
         } else {
            this.id = 100000L;
            ownerId = PacketHandler.getHero().id;
            this.companionShown = true;
            this.speedValue = 50;
            this.label = "保镖";
            this.colorValue = '\uff00';
            this.load("3:0::");
         }

         this.followTarget = this.owner;
         if(this.owner != null) {
            this.owner.companion = this;
            // A kind of 50 or more with no loaded tiles keeps its kind and frame in animFrame and
            // animKey, and draws as kind 2 frame 0 for now.
            if(this.kindId >= 50 && SpriteLoader.getTiles(this.kindId) == null) {
               this.animFrame = this.kindId;
               this.animKey = this.frameIndex;
               this.kindId = 2;
               this.frameIndex = 0;
            }

            // labelOffset comes from the resource entry height minus 5. The entry index is -1 when
            // parts exist and frameIndex otherwise.
            if(this.parts != null && this.parts.length > 0) {
               this.labelOffset = (short)(GameMain.resources.entryHeight(this.kindId, -1) - 5);
            } else if(this.kindId != -1 && this.kindId != -3) {
               this.labelOffset = (short)(GameMain.resources.entryHeight(this.kindId, this.frameIndex) - 5);
            } else {
               this.labelOffset = (short)(GameMain.resources.entryHeight(this.kindId, this.frameIndex) - 5);
            }

            this.initialized = false;
            this.placeNearOwner();
            TargetManager.add(this);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Requests a path to the cell two columns before the target's column in the target's row, and
    * starts walking. Clearing pathReady stops trail recording until state 0 finds the owner out of
    * range again.
    */
   public final void followUnit(Actor target) {
      this.followTarget = target;
      this.moveTo((short)(target.cellCol - 2), target.cellRow, true);
      this.setAction((byte)1);
      this.pathReady = false;
   }


   @Override
   public final void paintLabel(Graphics g) {
      if(GameMain.displayMode != 2) {
         if(this.canDraw && this.owner.companionShown) {
            // The label sits one font height above the labelOffset point and is drawn only when
            // canDraw is set and the owner shows the companion.
            GameUtil.drawText(g, this.label, this.screenLeft(), this.screenTop() - this.labelOffset - BaseScreen.fontHeight, 0, this.colorValue, 17);
         }

      }
   }

   /**
    * Resets to state 0 and places the follower on the first placeable neighbour of the owner's
    * cell. If none is found, it uses 30 px up and left of the owner's screen position. The screen
    * position is copied from the owner first, then all cell fields are set to the drop point,
    * step sizes to 4, and the cell is marked.
    */
   public final void placeNearOwner() {
      this.state = 0;
      this.followPhase = 0;
      int droppedAtX = 0;
      int droppedAtY = 0;
      boolean foundAdjacent = false;

      for(int i = 0; i < directionOffsets.length; ++i) {
         int probeCol = this.owner.cellCol + directionOffsets[i][0];
         int probeRow = this.owner.cellRow + directionOffsets[i][1];
         // Each neighbour is tested against the owner's cell, so the probe order in
         // directionOffsets decides which side the follower lands on.
         if(PacketHandler.getMap().canPlaceAt(probeCol, probeRow, this.owner.cellCol, this.owner.cellRow)) {
            droppedAtX = PacketHandler.getMap().pixelX(probeCol, probeRow);
            droppedAtY = PacketHandler.getMap().pixelY(probeCol, probeRow);
            foundAdjacent = true;
            break;
         }
      }

      if(!foundAdjacent) {
         // Example: an owner at screen (200, 150) with no free neighbour puts the follower at
         // (170, 120).
         droppedAtX = this.owner.screenX - 30;
         droppedAtY = this.owner.screenY - 30;
      }

      this.originX = this.owner.originX;
      this.originY = this.owner.originY;
      this.screenX = this.owner.screenX;
      this.screenY = this.owner.screenY;
      this.setPosition(droppedAtX, droppedAtY, true);
      // The cell, sprite and tile fields all take the drop cell, so clearPath and the cell-change
      // check in update start from the new spot.
      short cell = PacketHandler.getMap().toCellCol(droppedAtX, droppedAtY);
      this.cellCol = cell;
      this.sprY = cell;
      this.tileY = cell;
      cell = PacketHandler.getMap().toCellRow(droppedAtX, droppedAtY);
      this.cellRow = cell;
      this.sprX = cell;
      this.tileX = cell;
      this.setDirection(this.owner.direction);
      this.stepSizes[0] = 4;
      this.stepSizes[1] = 4;
      PacketHandler.getMap().setOccupied(this.cellCol, this.cellRow, true);
   }

   /**
    * Clears every movement flag, the path and command queues and the recorded trail. State returns
    * to 0, so the next update follows owner.
    */
   public final void stopMoving() {
      this.moving = false;
      this.pathBlocked = false;
      this.pathReady = false;
      this.blocked = false;
      this.chasing = false;
      this.state = 0;
      this.followPhase = 0;
      this.clearPath();
      this.waypoints.removeAllElements();
   }
}

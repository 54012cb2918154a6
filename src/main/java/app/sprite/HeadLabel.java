/*
 * Reads one actor's state from a server buffer, places it on the map, and draws its head
 * decorations in two passes. readState fills position, stats, title and level, then registers the
 * actor and picks a level effect. drawItemIcons draws the pendingCommand tag and the team icon and
 * sets labelShown. paintLabel draws the coloured name and the badge icons and sets itemVisible.
 * Each pass reads the flag the other pass set on its last call, so the tag's 20 px shift and the
 * icons' left shift follow whichever pass ran before.
 */
package app.sprite;

import java.io.IOException;

import app.engine.PacketHandler;

import javax.microedition.ui.Graphics;
import main.DataBuffer;
import main.GameMain;
import main.GameUtil;
import ui.BaseScreen;

/**
 * Actor that draws its name above itself, a row of item icons taken from badgeIcons, a text tag
 * from pendingCommand and a team icon left of the name.
 */
public final class HeadLabel extends Actor {
   public String title;
   public boolean highlighted;
   public boolean hostile;
   // Last action byte reported for a team member by packet 0x0A001007.
   public byte lastAction;

   /**
    * Written by drawItemIcons and read by paintLabel. When true, paintLabel moves the badge icons
    * left by 3 px plus half the tag width.
    */
   boolean labelShown = false;
   /**
    * Written by paintLabel and read by drawItemIcons. It takes the result of the last badgeIcons
    * entry, so a trailing zero entry leaves it false even if earlier icons were drawn.
    */
   boolean itemVisible = false;

   /**
    * Averages the text width and the sprite width. Example: text 40 px and sprite 12 px give 26.
    */
   private static int nameWidth(String text, int id) {
      return Math.abs((GameMain.font.stringWidth(text) + GameUtil.getSpriteWidth(id)) / 2);
   }

   public HeadLabel() {
      this.mode = 0;
   }
   
   /**
    * Fields are read in the exact order the server writes them, so adding or moving a read shifts
    * every later field.
    */
   public final void readState(DataBuffer buf) {
      try {
         this.id = buf.readLong();
         this.originX = buf.readInt();
         this.originY = buf.readInt();
         label = buf.readUTF();
         this.load(buf.readUTF());
         this.team = buf.readByte();
         this.faction = buf.readByte();
         this.career = buf.readByte();
         this.phase = buf.readByte();
         this.speedValue = buf.readShort();
         this.stage = buf.readByte();
         this.minWidth = buf.readInt();
         this.minHeight = buf.readInt();
         this.maxWidth = buf.readInt();
         this.maxHeight = buf.readInt();
         this.setState(buf.readByte());
         this.stepSizes[0] = buf.readByte();
         // The second step size is half the first, using an arithmetic shift: 6 gives 3 and -5
         // gives -3.
         this.stepSizes[1] = (byte)(this.stepSizes[0] >> 1);
         this.pkMode = buf.readBoolean();
         this.title = buf.readUTF();
         this.level = buf.readShort();
         // Registration with TargetManager, the label offset and marking the cell happen only when
         // placeAt accepts the origin.
         if (this.placeAt(this.originX, this.originY)) {
            this.labelOffset = (byte)(GameMain.resources.entryHeight(this.kindId, -1) - 5);
            TargetManager.add(this);
            PacketHandler.getMap().setOccupied(this.cellCol, this.cellRow, true);
            if (this.colorCode != 1) {
               this.setAction((byte)0);
            }

            this.setDirection((byte)1);
         }

         // A level above levelEffects.length is clamped to the last entry, so level 9 with 4
         // entries becomes 4 and uses levelEffects[3]. A level of 0 or less sets no level effect.
         if (this.level > 0) {
            if (this.level - 1 >= levelEffects.length) {
               this.level = (short)levelEffects.length;
            }

            if (this.level - 1 < levelEffects.length) {
               this.setLevelEffect(levelEffects[this.level - 1]);
            }
         }
      } catch (IOException e) {
         // A failed read leaves every field read before the failure with its new value.
         e.printStackTrace();
      }

   }

   @Override
   public final void paintLabel(Graphics g) {
      if(GameMain.displayMode != 2) {
         // Colour priority: pkMode wins, then friendly, last target, highlighted or hostile, and
         // only then the stage-based colour.
         int cfColor = this.stage == 1?16711680:22781;
         int nfColor = PacketHandler.getHero().isTeamMember(this) 
		            || PacketHandler.getHero().lastTargetId == this.id 
					|| this.highlighted 
					|| this.hostile?3929087:cfColor;
         nfColor = this.pkMode?16742400:nfColor;
         int k = 3;
         // Levels 5 to 11 raise the name, icons and tag by 23 px more than other levels (k of 26
         // instead of 3).
         if(this.level >= 5 && this.level <= 11) {
            k = 26;
         }

         int levelTagW = 0;
         // Half the tag width is used only when both a tag and badges exist, and only to move the
         // icons left when labelShown is set.
         if(this.pendingCommand != null && this.badgeIcons != null) {
            levelTagW = GameMain.font.stringWidth(this.pendingCommand) / 2;
         } else {
            levelTagW = 0;
         }

         String levelTag = this.label;
         // The name's x position: screenLeft 100, label 40 px and sprite 326 at 12 px give
         // nameWidth 26, so levelTagX is 100 - 13 + 3 = 90. The text is then drawn at 90 + 20 =
         // 110.
         int levelTagX = this.screenLeft() - nameWidth(this.label, 326) / 2 + 3;
         int levelTagY = GameMain.font.stringWidth(this.label) / 2 + levelTagX;
         GameUtil.drawText(g, levelTag, levelTagY, this.screenTop() - this.labelOffset - 15 - k, 0, nfColor, 17);
         if(this.badgeIcons != null) {
            // Icons are spread evenly around screenLeft. With three 10 px icons and screenLeft
            // 100, they start at 85, 95 and 105, before any labelShown shift.
            for(int i = 0; i < this.badgeIcons.length; ++i) {
               if(this.badgeIcons[i] > 0) {
                  int itemW = GameUtil.getSpriteWidth(this.badgeIcons[i]);
                  GameUtil.getSpriteHeight(this.badgeIcons[i]);
                  // Icons show only when this actor's side has a marker of 0: ownMarker for the
                  // hero's team and otherMarker for any other team. drawItemIcons applies the same
                  // test to the tag.
                  if((this.team == PacketHandler.getHero().team && this.ownMarker == 0) 
				  || (this.team != PacketHandler.getHero().team && this.otherMarker == 0)) {
                     this.itemVisible = true;
                     if(this.labelShown) {
                        short nameIcon = this.badgeIcons[i];
                        int nameIconX = i * itemW + (this.screenLeft() - this.badgeIcons.length * itemW / 2) - 3 - levelTagW;
                        int nameIconY = this.screenTop() - this.labelOffset - 15 - (26 - BaseScreen.fontHeight) / 2 - k - 18;
                        int iconY = GameUtil.getSpriteHeight(this.badgeIcons[i]);
                        // Subtracting half the difference between the icon height and the font
                        // height centres the icon on the text row.
                        GameUtil.drawSysSprite(g, nameIcon, nameIconX, nameIconY - (iconY - GameMain.font.getHeight()) / 2 + 1);
                     } else {
                        short nameIcon = this.badgeIcons[i];
                        int nameIconX = i * itemW + (this.screenLeft() - this.badgeIcons.length * itemW / 2);
                        int nameIconY = this.screenTop() - this.labelOffset - 15 - (26 - BaseScreen.fontHeight) / 2 - k - 18;
                        int iconY = GameUtil.getSpriteHeight(this.badgeIcons[i]);
                        GameUtil.drawSysSprite(g, nameIcon, nameIconX, nameIconY - (iconY - GameMain.font.getHeight()) / 2 + 1);
                     }
                  } else {
                     this.itemVisible = false;
                  }
               } else {
                  this.itemVisible = false;
               }
            }
         } else {
            this.itemVisible = false;
         }
      }

   }

   /**
    * Draws the pendingCommand tag only when settings[4] is 0 and the marker for this
    * actor's side is 0, and records the result in labelShown for paintLabel. The tag moves 20 px
    * right when paintLabel last drew icons. The team icon is 326 for team 0 and 327 for any other
    * team.
    */
   public final void drawItemIcons(Graphics g) {
      // Uses the same level rule as paintLabel, so the tag and the team icon stay on the same rows
      // as the name and the badges.
      int k = 3;
      if(this.level >= 5 && this.level <= 11) {
         k = 26;
      }
	  
      if(this.pendingCommand != null && this.badgeIcons != null) {
         GameMain.font.stringWidth(this.pendingCommand);
      }

      if(this.pendingCommand != null && PacketHandler.getGame().settings[4] == 0) {
         GameMain.font.stringWidth(this.pendingCommand);
         if((this.team == PacketHandler.getHero().team && this.ownMarker == 0) || (this.team != PacketHandler.getHero().team && this.otherMarker == 0)) {
            this.labelShown = true;
            if(this.itemVisible) {
               // The y value matches the icon row in paintLabel, so the tag sits on the same line
               // as the badge icons.
               GameUtil.drawText(g, this.pendingCommand, screenLeft() - 7 + 20, this.screenTop() - this.labelOffset - 15 - (26 - BaseScreen.fontHeight) / 2 - k - 18, 0, this.timer, 17);
            } else {
               GameUtil.drawText(g, this.pendingCommand, screenLeft() - 7, this.screenTop() - this.labelOffset - 15 - (26 - BaseScreen.fontHeight) / 2 - k - 18, 0, this.timer, 17);
            }
         } else {
            this.labelShown = false;
         }
      } else {
         this.labelShown = false;
      }

      if(this.team == 0) {
         // Puts the team icon just left of where the name begins, using the same nameWidth offset
         // that paintLabel uses for the name.
         int nameIconX = this.screenLeft() - nameWidth(this.label, 326) / 2 - GameUtil.getSpriteWidth(326);
         int iconY = this.screenTop() - this.labelOffset - 15;
         int itemY = GameUtil.getSpriteHeight(326);
         GameUtil.drawSysSprite(g, 326, nameIconX, iconY - (itemY - GameMain.font.getHeight()) / 2 - k + 2);
      } else {
         int nameIconX = this.screenLeft() - nameWidth(this.label, 327) / 2 - GameUtil.getSpriteWidth(327);
         int iconY = this.screenTop() - this.labelOffset - 15;
         int itemY = GameUtil.getSpriteHeight(327);
         GameUtil.drawSysSprite(g, 327, nameIconX, iconY - (itemY - GameMain.font.getHeight()) / 2 - k + 2);
      }

   }
}

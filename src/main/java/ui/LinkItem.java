/*
 * Parses one link element from page markup, then lays it out, draws it and records its hit
 * rectangles on every frame. parseAttributes fills the fields from the tag and its body text, and
 * setEquipment turns the eq spec into equipData, an optional targetData and an Actor built from
 * the encoded spec. render positions the item at its parent's origin, places the picture through
 * layoutSegment (before the text, or after the lines are centred in mode 1) and draws the text in
 * one of three layout modes. It then stores the collected rectangles in hitAreas for isHit. update
 * and onPointer both lead to executeCommand, which opens a child form, fills the owner's input
 * field or sends the action on, then runs the item's scripts. animTick, scrollOffset, boxWidth and
 * boxHeight carry over from one frame to the next, so render must run before isHit or the box
 * sizes mean anything.
 */
package ui;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.ui.Graphics;
import main.GameMain;
import main.GameUtil;
import app.sprite.Actor;
import app.sprite.BranchNode;
import app.sprite.SpriteLoader;
import calc.value.StringValue;

/**
 * An "a" element of a page, or loose text between its tags: text, a picture or both, with an
 * optional command that runs when it is chosen.
 */
public final class LinkItem extends Element {
   /**
    * Incremented once per visible render and read by every pulse, blink and cursor frame, so
    * hidden items stop animating.
    */
   private byte animTick;
   /**
    * Drawn as a number at the picture's top-left when above zero. The value comes from the num
    * attribute or setCount.
    */
   public byte count = 0;
   /**
    * Built only when a target spec parses. It holds the encoded target as its single child and
    * becomes equipCtl's mount.
    */
   BranchNode targetCtl = null;
   /**
    * Loaded from encodeEquipment whenever equipment parses. drawSprite draws it only when
    * targetData is also set.
    */
   Actor equipCtl = null;
   /**
    * Holds one entry per digit pair, then the fifth and sixth spec fields, then a final slot that
    * holds only the fight display flag.
    */
   public short[] equipData = null;
   /**
    * Same layout as equipData, built from the part of the eq spec after '|'.
    */
   short[] targetData = null;
   /**
    * Sprite index, or -1 for none. 10000 and 10010 change what executeCommand does, and getIndex
    * returns this value.
    */
   short picture = -1;
   /**
    * Set from the type attribute: 0 plain, 1 menu, 2 cell, 3 but, 4 chat, 5 undln, 6 rim. Any
    * other name keeps the current value.
    */
   public byte type = 0;
   /**
    * 0 flows text inline, 1 ("pl" min) wraps and centres the lines, and 2 ("pl" s) shows one line
    * that scrolls when too long.
    */
   public byte layoutMode = 0;
   /**
    * A null command makes the item unfocusable and makes executeCommand do nothing.
    */
   public String command = null;
   /**
    * Persists across frames. In mode 2 it is the horizontal scroll of the single line, and in a
    * roll "y" row it is the vertical scroll of the text.
    */
   private short scrollOffset;
   /**
    * Set only by the mode 1 text path and kept between frames. Until then it stays 0, so the menu
    * cursor sits at the pen.
    */
   private int textWidth;
   /**
    * Any non-null value, even an empty one, stops render from laying out or drawing the item.
    */
   public String deleteText;
   /**
    * Measured during text layout and read when drawing the button or rim box, so each frame draws
    * the box with the previous frame's size.
    */
   short boxWidth = 0;
   short boxHeight = 0;
   /**
    * '\0' means no hot key. Otherwise parseAttributes puts the character in front of the body
    * text.
    */
   public char hotKey = '\0';
   /**
    * Only "lr" is compared. It makes a single-line button or rim box take the full width.
    */
   String button;
   /**
    * "ff" and "fs" make the item flash at two different rates. Any other value keeps it always
    * shown.
    */
   String flashMode;
   /**
    * "r1" and "r2" pick framed box styles. Null or "r0" uses the default frame.
    */
   String rim;
   /**
    * Parsed from udk2 as a byte. -1 means the attribute was absent.
    */
   public byte softKey2Code = -1;
   /**
    * Parsed from udk1 as a byte. -1 means the attribute was absent.
    */
   public byte softKey1Code = -1;
   /**
    * Set from udk2_s only when it is non-empty.
    */
   public String softKey2;
   /**
    * Set from udk1_s only when it is non-empty.
    */
   public String softKey1;
   /**
    * Starts at 16777215, and resetColor restores that value. Focus always overrides it when the
    * text is drawn.
    */
   int color = 16777215;
   /**
    * First field of the eq spec. isSpecialCode, -3 and every other value take different paths
    * through measuring, drawing and encoding.
    */
   short equipType;
   /**
    * Written only for codes 0 and 1, and written into the encoded spec for every special code.
    */
   public byte equipSub;
   /**
    * Script called after the command's action runs, with cmd set to what is left of the command
    * buffer.
    */
   public String onClick = null;
   /**
    * Script called instead of the action when picture is 10000, with cmd set to the whole command.
    */
   public String onFail = null;
   /**
    * Script called in the owner form's script context after the action.
    */
   public String onTarget = null;
   /**
    * Copied into the owner's focused InputField by an "s" command. While it equals "showFight",
    * the fight flag is set on each measure and draw.
    */
   public String value = null;
   /**
    * First field of the target spec. encodeTarget writes it at the front of its result.
    */
   short targetType;
   /**
    * Sprite drawn centred over the picture while the item is shown. -1 means no cover.
    */
   public short cover = -1;
   short offsetX = 0;
   /**
    * Second eq field parsed as a byte. It picks the per-variant vertical shift for kind 2 on the
    * tavern NPC form.
    */
   private byte equipVariant = 0;
   /**
    * Picks the tavern NPC draw offsets. It starts as equipType and is replaced by targetType when
    * a target spec is present.
    */
   private short equipKind = 0;
   /**
    * "m0" to "m2" frame the parent cell and "m3" draws its corners. Any other value draws nothing.
    */
   String mark;

   /**
    * Only the parent link is set here. Every other field keeps its initial value until
    * parseAttributes or a setter runs.
    */
   public LinkItem(Element parent) {
      this.parent = parent;
   }

   /**
    * For special codes, measuring also rewrites the fight flag. Code -3 treats the first entry as
    * a plain sprite index.
    */
   private int pictureWidth(RenderState state, int pic) {
      int width;
      // pic is read only in this branch. With equipment set, every call returns the equipment's
      // size, whatever pic is.
      if (equipData == null) {
         width = GameUi.getSpriteWidth(pic);
      } else if (isSpecialCode(equipType)) {
         // the last entry carries the fight display flag as +10000
         equipData[equipData.length - 1] = (short) (equipData[equipData.length - 1] % 10000);
         if (value != null && value.equals("showFight")) {
            equipData[equipData.length - 1] += 10000;
         }
         width = state.ui.entryWidth(equipType, -1);
      } else if (equipType == -3) {
         width = GameUi.getSpriteWidth(equipData[0]);
      } else {
         // Codes outside the special set and not -3 are sized by their code together with the
         // first data entry.
         width = state.ui.entryWidth(equipType, equipData[0]);
      }
      return width;
   }

   /**
    * Places the picture at the pen and records its hit rectangle in areas, raises the line height,
    * then draws the picture in the style for its type and moves the pen past it. It mutates and
    * returns the same state object. render calls it once per frame, either before the text or, in
    * mode 1, after the lines have been positioned.
    */
   private RenderState layoutSegment(Graphics g, RenderState state, Vector areas) {
      boolean hasFocus;
      // Focus is worked out again here because render's local value is not passed in.
      if (getForm().getFocus() == this) {
         hasFocus = true;
      } else {
         hasFocus = false;
      }

      if (picture >= 0) {
         placement: {
            // In a cellType 1 cell with no text, the picture is centred and the whole cell becomes
            // its hit area. Anywhere else, the picture moves to the next line when it does not
            // fit.
            if (parent instanceof Cell) {
               if (((Cell) parent).widthUnit == 1 && text == null) {
                  // Example: baseX 10, availWidth 40 and a picture 16 wide give 10 + 20 - 8 = 22.
                  state.posX = (short) (baseX + (availWidth >> 1) - (pictureWidth(state, picture) >> 1));
                  // -32768 marks a parent with no height. The vertical position then stays at the
                  // pen.
                  if (parent.availHeight != -32768) {
                     state.posY = (short) (baseY + (parent.availHeight >> 1) - (pictureHeight(state, picture) >> 1));
                  }
                  // The hit rectangle covers the whole parent cell, not just the picture.
                  areas.addElement(new short[]{baseX, baseY, (short) (baseX + parent.availWidth), (short) (baseY + parent.availHeight)});
                  break placement;
               }
               // When the picture fits, the labelled break also skips the rectangle below, so a
               // fitting picture in a cell adds no hit area.
               if (state.posX + pictureWidth(state, picture) <= baseX + availWidth) {
                  break placement;
               }
               state.posY += state.lineHeight;
               state.posX = baseX;
            } else if (state.posX + pictureWidth(state, picture) > baseX + availWidth) {
               state.posY += state.lineHeight;
               state.posX = baseX;
            }
            // The rectangle is taken after any wrap, so it marks where the picture is actually
            // drawn.
            areas.addElement(new short[]{state.posX, state.posY, (short) (state.posX + pictureWidth(state, picture)), (short) (state.posY + pictureHeight(state, picture))});
         }

         // The line grows to the height of its tallest picture.
         if (state.lineHeight < pictureHeight(state, picture)) {
            state.lineHeight = (short) pictureHeight(state, picture);
         }

         // Off-screen items still move the pen and record hit areas. Only the drawing is skipped.
         if (state.isVisible()) {
            // This repeats render's flash test because that result is local to render. Example: a
            // flashCounter of 6 gives 6 % 3 = 0, so "ff" hides the picture on that frame.
            boolean shown = true;
            if (flashMode != null && flashMode.equals("ff")) {
               shown = GameMain.flashCounter % 3 > 0;
            } else if (flashMode != null && flashMode.equals("fs")) {
               shown = GameMain.flashCounter % 5 > 0;
            }

            // Plain items draw the picture, shifted by equipment kind on the tavern NPC form, and
            // then a pulsing outline when focused.
            if (type == 0) {
               if (shown) {
                  // These null checks let forms without a title, or items without a parent, draw
                  // at the pen unshifted.
                  if (parent != null && parent.getForm() != null && parent.getForm().title != null && state != null) {
                     // sprites on the tavern NPC form are shifted per equipment kind
                     if (parent.getForm().title.equals("酒馆NPC") && pictureHeight(state, picture) != 9) {
                        if (equipKind == 2) {
                           // The offsets are fixed per variant. Kind 2 variants that are not
                           // listed move up 15, and kinds 0, 1 and 5 move down 3.
                           if (equipVariant != 0 && equipVariant != 5 && equipVariant != 9 && equipVariant != 12 && equipVariant != 21 && equipVariant != 24 && equipVariant != 27) {
                              if (equipVariant != 2 && equipVariant != 36) {
                                 if (equipVariant == 39 || equipVariant == 23) {
                                    drawSprite(g, state, state.posX, state.posY - 2);
                                 } else if (equipVariant == 6) {
                                    drawSprite(g, state, state.posX, state.posY - 5);
                                 } else if (equipVariant != 8 && equipVariant != 11 && equipVariant != 19 && equipVariant != 38) {
                                    if (equipVariant != 10 && equipVariant != 13 && equipVariant != 26) {
                                       if (equipVariant != 14 && equipVariant != 17 && equipVariant != 40) {
                                          if (equipVariant != 15 && equipVariant != 16) {
                                             if (equipVariant != 18 && equipVariant != 25 && equipVariant != 29) {
                                                if (equipVariant != 41 && equipVariant != 42 && equipVariant != 43 && equipVariant != 44) {
                                                   if (equipVariant == 45) {
                                                      drawSprite(g, state, state.posX + 2, state.posY + 18);
                                                   } else if (equipVariant == 46) {
                                                      drawSprite(g, state, state.posX, state.posY + 5);
                                                   } else if (equipVariant == 47) {
                                                      drawSprite(g, state, state.posX + 5, state.posY + 3);
                                                   } else if (equipVariant == 48) {
                                                      drawSprite(g, state, state.posX, state.posY + 30);
                                                   } else {
                                                      drawSprite(g, state, state.posX, state.posY - 15);
                                                   }
                                                } else {
                                                   drawSprite(g, state, state.posX, state.posY - 6);
                                                }
                                             } else {
                                                drawSprite(g, state, state.posX, state.posY - 3);
                                             }
                                          } else {
                                             drawSprite(g, state, state.posX, state.posY - 6);
                                          }
                                       } else {
                                          drawSprite(g, state, state.posX, state.posY - 19);
                                       }
                                    } else {
                                       drawSprite(g, state, state.posX, state.posY - 5);
                                    }
                                 } else {
                                    drawSprite(g, state, state.posX, state.posY - 8);
                                 }
                              } else {
                                 drawSprite(g, state, state.posX, state.posY + 3);
                              }
                           } else {
                              drawSprite(g, state, state.posX, state.posY + 9);
                           }
                        } else if (equipKind != 0 && equipKind != 1 && equipKind != 5) {
                           if (equipKind == 6) {
                              drawSprite(g, state, state.posX + 5, state.posY - 8);
                           } else if (equipKind == 7) {
                              drawSprite(g, state, state.posX + 5, state.posY - 5);
                           } else if (equipKind == 8) {
                              drawSprite(g, state, state.posX + 3, state.posY + 3);
                           } else if (equipKind == 9) {
                              drawSprite(g, state, state.posX - 10, state.posY + 3);
                           } else if (equipKind == 3) {
                              drawSprite(g, state, state.posX + 2, state.posY + 3);
                           } else if (equipKind == 11) {
                              drawSprite(g, state, state.posX + 4, state.posY + 3);
                           } else {
                              drawSprite(g, state, state.posX + 5, state.posY - 5);
                           }
                        } else {
                           drawSprite(g, state, state.posX, state.posY + 3);
                        }
                     } else {
                        drawSprite(g, state, state.posX, state.posY);
                     }
                  } else {
                     drawSprite(g, state, state.posX, state.posY);
                  }
               }

               // The outline is drawn even on frames when flashing hides the sprite.
               if (hasFocus) {
                  g.setColor(65280);
                  // The focus outline switches between two sizes on each tick, so it pulses.
                  if (animTick % 2 == 0) {
                     // On even ticks the rectangle lies one pixel outside the picture on every
                     // side. On odd ticks it lies on the picture's own edge.
                     g.drawRect(state.posX - 1, state.posY - 1, pictureWidth(state, picture) + 1, pictureHeight(state, picture) + 1);
                  } else {
                     g.drawRect(state.posX, state.posY, pictureWidth(state, picture) - 1, pictureHeight(state, picture) - 1);
                  }
               }
            } else if (type == 1) {
               // Menu items never draw the picture itself. The picture, 0 by default, only
               // reserves space, and focus shows the cursor sprite.
               if (hasFocus) {
                  if (textWidth > 0) {
                     // The cursor sits textWidth left of the centre, just before the text, and
                     // steps through frames 0, 1, 2 every second tick.
                     GameUi.drawSysSprite(g, animTick / 2 % 3, state.posX + (width >> 1) - textWidth, state.posY + (BaseScreen.fontHeight >> 1) - 5);
                  } else {
                     GameUi.drawSysSprite(g, animTick / 2 % 3, state.posX, state.posY + (BaseScreen.fontHeight >> 1) - 5);
                  }
               }
            } else if (type == 4) {
               // Chat items alternate between picture and picture + 1 every two ticks.
               GameUi.drawSysSprite(g, animTick / 2 % 2 + picture, state.posX, state.posY + 3);
            } else if (type == 2) {
               // The focused cell fill is drawn before the sprite, so the sprite stays on top of
               // it.
               if (hasFocus) {
                  g.setColor(9508888);
                  g.fillRoundRect(parent.baseX, parent.baseY, parent.availWidth, parent.availHeight, 4, 4);
               }

               if (shown) {
                  drawSprite(g, state, state.posX, state.posY);
               }
            } else if (type == 3) {
               if (shown) {
                  drawSprite(g, state, state.posX, state.posY);
               }

               if (hasFocus) {
                  g.setColor(65280);
                  if (animTick % 2 == 0) {
                     // Button outlines alternate between the picture's edge and one pixel inside
                     // it.
                     g.drawRect(state.posX, state.posY, pictureWidth(state, picture), pictureHeight(state, picture));
                  } else {
                     g.drawRect(state.posX + 1, state.posY + 1, pictureWidth(state, picture) - 2, pictureHeight(state, picture) - 2);
                  }
               }
            } else if (type == 6) {
               if (shown) {
                  drawSprite(g, state, state.posX, state.posY);
               }

               if (rim != null && !rim.equals("r0")) {
                  if (rim.equals("r1")) {
                     // A focused rim is skipped on every third tick, so it blinks.
                     if (!hasFocus || animTick % 3 != 0) {
                        GameUi.drawFramedRect(g, state.posX, state.posY, pictureWidth(state, picture), pictureHeight(state, picture), 1);
                     }
                  } else if (rim.equals("r2") && (!hasFocus || animTick % 3 != 0)) {
                     GameUi.drawFramedRect(g, state.posX, state.posY, pictureWidth(state, picture), pictureHeight(state, picture), 2);
                  }
               } else if (!hasFocus || animTick % 3 != 0) {
                  GameUi.drawFramedRect(g, state.posX, state.posY, pictureWidth(state, picture), pictureHeight(state, picture), 0);
               }
            }

            if (cover != -1 && shown) {
               // Example: a picture 32 wide and a cover 16 wide put the cover 8 px in from the
               // left, and height works the same way.
               GameUi.drawSysSprite(g, cover, state.posX + (pictureWidth(state, picture) - pictureWidth(state, cover) >> 1), state.posY + (pictureHeight(state, picture) - pictureHeight(state, cover) >> 1));
            }

            if (count > 0) {
               // Inside a cell the number is drawn in colour 16777215 and hidden on flash-off
               // frames. Elsewhere it uses the current colour and ignores flashing.
               if (parent instanceof Cell) {
                  if (shown) {
                     g.setColor(16777215);
                     GameUi.drawNumber(g, count, state.posX, state.posY + 1);
                  }
               } else {
                  GameUi.drawNumber(g, count, state.posX, state.posY + 1);
               }
            }
         }

         // The pen advances past the picture plus a 2 px gap.
         state.posX += pictureWidth(state, picture) + 2;
      }

      return state;
   }

   /**
    * Removes characters from the front of buffer up to and including the first delimiter, and
    * returns them without the delimiter. Example: "m:shop:x" returns "m" and leaves "shop:x". With
    * no delimiter, the whole buffer is returned and left empty.
    */
   public static String readUntil(StringBuffer buffer, char delimiter) {
      // Each step removes the first character, so the buffer shrinks as the result grows.
      StringBuffer result = new StringBuffer();

      // An empty buffer returns an empty string.
      while (buffer.length() > 0) {
         char ch = buffer.charAt(0);
         buffer.deleteCharAt(0);
         if (ch == delimiter) {
            break;
         }

         result.append(ch);
      }

      return result.toString();
   }

   /**
    * Without equipment, draws the item's own sprite. Code -3 draws sprite equipData[0]. Any other
    * code draws the entry, or the mounted actor when a target is set, sized to the parent cell.
    */
   private void drawSprite(Graphics g, RenderState state, int x, int y) {
      // All three paths draw at the given x and y. Only the equipment path is sized to the parent
      // cell.
      if (equipData == null) {
         GameUi.drawSysSprite(g, picture, x, y);
      } else if (equipType == -3) {
         GameUi.drawSysSprite(g, equipData[0], x, y);
      } else {
         // Reducing the slot with % 10000 before adding keeps the flag from piling up across
         // frames. The flag is added back only while value is "showFight".
         equipData[equipData.length - 1] = (short) (equipData[equipData.length - 1] % 10000);
         if (value != null && value.equals("showFight")) {
            equipData[equipData.length - 1] += 10000;
         }

         // targetData is non-null only after setEquipment has mounted the target on equipCtl.
         if (targetData != null) {
            SpriteLoader.drawCentered(g, x, y, parent.availWidth, parent.availHeight, equipCtl);
         } else {
            // equipData is passed whole, including the flag slot refreshed just above.
            state.ui.drawEntry(g, equipType, equipSub, equipData, x, y, parent.availWidth, parent.availHeight);
         }
      }
   }

   /**
    * Draws one string at the anchor, with a highlight box behind it when asked and an underline
    * for undln items. The box is placed by working out the string's top-left corner from the
    * anchor bits.
    */
   private void drawText(Graphics g, String str, int x, int y, int anchor, boolean highlight) {
      if (highlight) {
         int textPixels = BaseScreen.font.stringWidth(str);
         int oldColor = g.getColor();
         g.setColor(9508888);
         // anchor bits: 8 right, 1 horizontal centre, 2 vertical centre, 32 bottom
         int right = (anchor | 8) == anchor ? x - textPixels : x;
         int boxX = (anchor | 1) == anchor ? x - textPixels / 2 : right;
         int middle = (anchor | 2) == anchor ? y - BaseScreen.fontHeight / 2 : y;
         int boxY = (anchor | 32) == anchor ? y - BaseScreen.fontHeight : middle;
         // No highlight box is drawn for buttons, rim boxes or cells styled "btn", because their
         // boxes are drawn with focus elsewhere.
         if (type != 3 && type != 6 && (!(parent instanceof Cell) || ((Cell) parent).style == null || !((Cell) parent).style.equals("btn"))) {
            g.fillRect(boxX, boxY, textPixels, BaseScreen.fontHeight);
         }

         // The previous colour is restored so the string is drawn in the caller's colour, not the
         // highlight colour.
         g.setColor(oldColor);
      }

      g.drawString(str, x, y, anchor);
      // Underline items draw a line the width of the text, 2 px above the bottom of the font
      // height.
      if (type == 5) {
         int textPixels = BaseScreen.font.stringWidth(str);
         int fontHeight = BaseScreen.font.getHeight();
         // Only the centre bit shifts the underline. The callers here pass 4 | 16 or 1 | 16.
         int left = (anchor | 1) == anchor ? x - textPixels / 2 : x;
         g.drawLine(left, y + fontHeight - 2, textPixels + left, fontHeight + y - 2);
      }
   }

   /**
    * True for 0, 1, 5 to 49, and 500 upward. False for 2 to 4, 50 to 499, and negatives. Special
    * codes are sized by code alone (entry -1) and take their digits from the third spec field.
    */
   private static boolean isSpecialCode(short code) {
      return code == 0 || code == 1 || code >= 5 && code < 50 || code >= 500;
   }

   /**
    * Follows the same branches as pictureWidth, except that special codes are clamped to the
    * parent's height.
    */
   private int pictureHeight(RenderState state, int pic) {
      int height;
      if (equipData == null) {
         height = GameUi.getSpriteHeight(pic);
      } else if (isSpecialCode(equipType)) {
         // Measuring also refreshes the fight flag, so this method writes to equipData.
         equipData[equipData.length - 1] = (short) (equipData[equipData.length - 1] % 10000);
         if (value != null && value.equals("showFight")) {
            equipData[equipData.length - 1] += 10000;
         }

         // An availHeight of Short.MIN_VALUE means the parent has no height, so no clamping is
         // done.
         if (parent.availHeight != -32768 && state.ui.entryHeight(equipType, -1) > parent.availHeight) {
            height = parent.availHeight;
         } else {
            height = state.ui.entryHeight(equipType, -1);
         }
      } else if (equipType == -3) {
         // Code -3 uses the height of the sprite in the first data entry.
         height = GameUi.getSpriteHeight(equipData[0]);
      } else {
         // Non-special codes are sized by code and first entry, with no clamping.
         height = state.ui.entryHeight(equipType, equipData[0]);
      }

      return height;
   }

   /**
    * Lays out, draws and records hit areas in a single pass on every frame. state carries the pen
    * position and line height on to the next element.
    */
   @Override
   public final RenderState render(Graphics g, RenderState state) {
      // Invisible items return state untouched, so they take no space and their animTick does not
      // advance.
      if (visible) {
         // animTick runs from 0 to 126 and drives every blink and pulse. The reset stops the byte
         // from overflowing.
         if (++animTick >= 127) {
            animTick = 0;
         }

         // An item with a del text, or with neither a picture nor text, draws nothing and takes no
         // space.
         if (deleteText == null && (picture >= 0 || !"".equals(text) && text != null)) {
            // The item's box starts at the parent's origin with the parent's full width. posX and
            // posY are replaced later by the first hit area.
            baseX = posX = parent.baseX;
            baseY = posY = parent.baseY;
            availWidth = width = parent.availWidth;
            Vector areas = new Vector();
            // Hit areas are rebuilt from scratch on every render.
            hitAreas = null;
            // posY is set to the pen here. It stays this value for the gap test at the end only
            // when no hit area is recorded.
            posY = state.posY;
            boolean hasFocus;
            if (getForm().getFocus() == this) {
               hasFocus = true;
            } else {
               hasFocus = false;
            }

            boolean shown = true;
            // "ff" hides the item on one frame in three, and "fs" on one frame in five.
            if (flashMode != null && flashMode.equals("ff")) {
               shown = GameMain.flashCounter % 3 > 0;
            } else if (flashMode != null && flashMode.equals("fs")) {
               shown = GameMain.flashCounter % 5 > 0;
            }

            // The background is filled only inside a cell, and it always covers the whole cell.
            if (bgColor != -1 && parent instanceof Cell) {
               g.setColor(bgColor);
               g.fillRoundRect(parent.baseX, parent.baseY, parent.availWidth, parent.availHeight, 4, 4);
            }

            // In mode 1 the picture is placed later, after the text lines have been centred.
            if (layoutMode != 1) {
               state = layoutSegment(g, state, areas);
            }

            if (text != null) {
               // Box decorations are drawn while on screen, or while text is scrolling so that
               // partly visible scrolling text keeps its frame.
               if (state.isVisible() || scrollOffset != 0) {
                  if (type == 3) {
                     int boxX;
                     if (layoutMode == 1) {
                        // Example: width 100 and boxWidth 40 put the box 30 px right of the pen.
                        boxX = (width - boxWidth) / 2 + state.posX;
                     } else {
                        boxX = state.posX;
                     }

                     // boxWidth and boxHeight are set further down in this same pass, so the box uses
                     // the size measured on the previous render.
                     GameUi.drawStyledBox(g, boxX, state.posY, boxWidth, boxHeight, (byte) 0, hasFocus);
                     if (hasFocus) {
                        g.setColor(65280);
                        if (animTick % 2 == 0) {
                           boxX++;
                           // The inner outline alternates between a 1 px and a 2 px inset, so it
                           // pulses like the picture outline.
                           g.drawRoundRect(boxX, state.posY + 1, boxWidth - 2 - 1, boxHeight - 2 - 1, 3, 3);
                        } else {
                           boxX += 2;
                           g.drawRoundRect(boxX, state.posY + 2, boxWidth - 4 - 1, boxHeight - 4 - 1, 3, 3);
                        }
                     }

                     // Text is inset 3 px right and 2 px down inside the box, and width loses 6
                     // for both sides.
                     state.posX += 3;
                     state.posY += 2;
                     width -= 6;
                  }

                  // Rim boxes map r1 to style 2, r2 to style 3, and none or r0 to style 1. Other
                  // values draw no box but still inset the text.
                  if (type == 6) {
                     int boxX;
                     if (layoutMode == 1) {
                        boxX = (width - boxWidth) / 2 + state.posX;
                     } else {
                        boxX = state.posX;
                     }

                     if (rim != null && !rim.equals("r0")) {
                        if (rim.equals("r1")) {
                           GameUi.drawStyledBox(g, boxX, state.posY, boxWidth, boxHeight, (byte) 2, hasFocus);
                        } else if (rim.equals("r2")) {
                           GameUi.drawStyledBox(g, boxX, state.posY, boxWidth, boxHeight, (byte) 3, hasFocus);
                        }
                     } else {
                        GameUi.drawStyledBox(g, boxX, state.posY, boxWidth, boxHeight, (byte) 1, hasFocus);
                     }

                     state.posX += 3;
                     state.posY += 2;
                     width -= 6;
                  }

                  // The focused cell fill is drawn before the text, so the characters land on top
                  // of it.
                  if (hasFocus && type == 2) {
                     g.setColor(9508888);
                     g.fillRoundRect(parent.baseX, parent.baseY, parent.availWidth, parent.availHeight, 4, 4);
                  }
               }

               // A text line is always at least one font height tall, even when no picture set it.
               if (state.lineHeight < BaseScreen.fontHeight) {
                  state.lineHeight = BaseScreen.fontHeight;
               }

               int length = text.length();
               int originalColor = color;
               int textColor;
               // Focus overrides the colour. A command item still at the default colour 16777215
               // is given a different colour.
               if (hasFocus) {
                  textColor = 10876679;
               } else if (command != null && color == 16777215) {
                  textColor = 16755200;
               } else {
                  textColor = color;
               }

               g.setColor(textColor);
               // Mode 2 never wraps. Text that fits is centred, and longer text scrolls.
               if (layoutMode == 2) {
                  // single scrolling line
                  if (BaseScreen.font.stringWidth(text) > width) {
                     // The text moves 2 px left per frame. Once it has fully left on the left, it
                     // restarts at width - 5.
                     scrollOffset -= 2;
                     // Example: text 80 wide in width 60 scrolls 0, -2 and so on to -82, then
                     // jumps to 55 and continues.
                     if (scrollOffset < -BaseScreen.font.stringWidth(text)) {
                        scrollOffset = (short) (width - 5);
                     }

                     if (state.isVisible()) {
                        // The clip is narrowed to this one line and restored afterwards.
                        int clipX = g.getClipX();
                        int clipY = g.getClipY();
                        int clipWidth = g.getClipWidth();
                        int clipHeight = g.getClipHeight();
                        // The clip limits drawing to the item's width and one font height, so the
                        // scrolled text does not spill out.
                        g.setClip(state.posX, state.posY, width, BaseScreen.fontHeight);
                        if (shown) {
                           drawText(g, text, state.posX + scrollOffset, state.posY, 4 | 16, hasFocus);
                        }

                        g.setClip(clipX, clipY, clipWidth, clipHeight);
                     }
                  } else if (state.isVisible() && shown) {
                     drawText(g, text, state.posX + (width >> 1), state.posY, 1 | 16, hasFocus);
                  }

                  // In mode 2 the hit area is always the full width of one line, however short the
                  // text.
                  areas.addElement(new short[]{state.posX, state.posY, (short) (state.posX + width), (short) (state.posY + BaseScreen.fontHeight)});
               } else if (layoutMode != 1) {
                  // The flow path places characters one by one, wrapping at the item's right edge.
                  // It records one hit rectangle per line and keeps the box size for the next
                  // frame.
                  short startX = state.posX;
                  short startY = state.posY;
                  short[] area = null;
                  int clipX = g.getClipX();
                  int clipY = g.getClipY();
                  int clipWidth = g.getClipWidth();
                  int clipHeight = g.getClipHeight();
                  short top = state.posY;
                  Row row;
                  // Row scrolling applies only when the grandparent is a Row and a
                  // great-grandparent exists. The clip then spans the row's height.
                  if (parent != null && parent.parent != null && parent.parent.parent != null && parent.parent instanceof Row) {
                     row = (Row) parent.parent;
                     if (row.roll != null && row.roll.equals("y")) {
                        g.setClip(state.posX, top, width, row.availHeight);
                     }
                  } else {
                     row = null;
                  }

                  // '`' breaks the line, '[' and ']' start and end a highlighted run
                  for (int i = 0; i < length; i++) {
                     char ch = text.charAt(i);
                     // The break test uses the fixed charWidthUnit rather than the real width of
                     // ch, so a line may end a little early.
                     if (state.posX + BaseScreen.charWidthUnit > baseX + width || ch == '`') {
                        // Each finished line closes its own hit rectangle, so areas ends up with
                        // one rectangle per line.
                        state.posY += state.lineHeight;
                        if (area != null) {
                           area[2] = state.posX;
                           area[3] = state.posY;
                           areas.addElement(area);
                           area = null;
                        }

                        // Wrapped lines start at the item's base x, not where the first line
                        // began.
                        state.posX = baseX;
                        state.lineHeight = BaseScreen.fontHeight;
                        if (ch == '`') {
                           // The backquote produces no glyph and no advance.
                           continue;
                        }
                     }

                     // A rectangle opens at the first character of each line, including the first
                     // character after a break.
                     if (area == null) {
                        area = new short[4];
                        area[0] = state.posX;
                        area[1] = state.posY;
                     }

                     if (state.isVisible() || scrollOffset != 0) {
                        if (shown) {
                           int charColor = g.getColor();
                           // '[' and ']' are drawn as spaces. '[' switches to the highlight colour
                           // and ']' switches back to textColor; the colour stays in effect for
                           // the characters that follow.
                           if (ch == '[') {
                              charColor = 65280;
                              ch = ' ';
                           } else if (ch == ']') {
                              ch = ' ';
                              charColor = textColor;
                           }

                           g.setColor(charColor);
                           short charX = state.posX;
                           short lineY = state.posY;
                           // scrollOffset is nonzero here only while a roll "y" row scrolls the
                           // text upward.
                           int charY = scrollOffset + lineY;
                           if (hasFocus) {
                              // Focused text gets a highlight box under each glyph, drawn in the
                              // same style as drawText.
                              int charWidth = BaseScreen.font.charWidth(ch);
                              int oldColor = g.getColor();
                              g.setColor(9508888);
                              if (type != 3 && type != 6 && (!(parent instanceof Cell) || ((Cell) parent).style == null || !((Cell) parent).style.equals("btn"))) {
                                 g.fillRect(charX, charY, charWidth, BaseScreen.fontHeight);
                              }

                              g.setColor(oldColor);
                           }

                           // Characters are drawn one at a time so that the colour changes from
                           // '[' and ']' and the per-character wrapping take effect.
                           g.drawChar(ch, charX, charY);
                           if (type == 5) {
                              int charWidth = BaseScreen.font.charWidth(ch);
                              int fontHeight = BaseScreen.font.getHeight();
                              g.drawLine(charX, charY + fontHeight - 2, charWidth + charX, charY + fontHeight - 2);
                           }
                        }
                     }

                     // Characters below U+00FF advance by their font width. All others advance by
                     // the fixed unit.
                     if (ch < '\u00ff') {
                        state.posX += BaseScreen.font.charWidth(ch);
                     } else {
                        state.posX += BaseScreen.charWidthUnit;
                     }
                  }

                  // The last rectangle is closed using the full line height. For buttons and rim
                  // boxes the size is kept for the next frame: single-line text gets its own width
                  // plus 6, while wrapped text and "lr" buttons get the full width plus 6.
                  if (area != null) {
                     area[2] = state.posX;
                     area[3] = (short) (state.posY + state.lineHeight);
                     areas.addElement(area);
                     if (type == 3 || type == 6) {
                        if (areas.size() <= 1 && (button == null || !button.equals("lr"))) {
                           // Example: a single line from startX 10 ending at pen 58 gives a box 54
                           // wide.
                           boxWidth = (short) (area[2] - startX + 6);
                        } else {
                           boxWidth = (short) (width + 6);
                        }

                        // Example: one line with fontHeight 16 and no picture gives 16 + 4 = 20.
                        boxHeight = (short) (area[3] - startY + 4);
                     }
                  }

                  // textHeight spans from the first line's top to the bottom of the current line.
                  int textHeight = state.posY + state.lineHeight - top;
                  // In a roll "y" row, text taller than the row scrolls up 2 px per frame and
                  // restarts at row height - 10 once fully past. The pen then goes to the row's
                  // bottom, whatever the text height.
                  if (row != null && row.roll != null && row.roll.equals("y")) {
                     // A row height of 0 or less turns scrolling off, but the pen still moves to
                     // the row's bottom below.
                     if (row.availHeight > 0 && textHeight > row.availHeight) {
                        scrollOffset -= 2;
                        if (scrollOffset < -textHeight) {
                           scrollOffset = (short) (row.availHeight - 10);
                        }
                     }

                     state.posY = (short) (row.availHeight + top);
                     g.setClip(clipX, clipY, clipWidth, clipHeight);
                  }
               } else {
                  // Mode 1 wraps the text into lines, centres each line in the width, and may
                  // centre the block and the picture vertically in a RowPanel row.
                  if (picture >= 0) {
                     // In mode 1 the picture shares the line, so the text wraps within the width
                     // that remains.
                     width -= pictureWidth(state, picture);
                  }

                  // One string per line. Each line is centred at posX + width / 2 when drawn.
                  String[] lines = wrapText(text, width, BaseScreen.font);
                  if (type == 3 || type == 6) {
                     if (lines.length <= 1 && (button == null || !button.equals("lr"))) {
                        boxWidth = (short) (BaseScreen.font.stringWidth(text) + 6);
                        boxHeight = (short) (BaseScreen.fontHeight + 4);
                     } else {
                        boxWidth = (short) (width + 6);
                        boxHeight = (short) (BaseScreen.fontHeight * lines.length + 4);
                     }
                  }

                  short top = state.posY;
                  // Vertical centring applies only when the great-grandparent is a RowPanel.
                  if (parent != null && parent.parent != null && parent.parent.parent != null && parent.parent.parent instanceof RowPanel) {
                     // centre picture and text vertically in the row
                     if (picture >= 0) {
                        // When the picture overflows the cell, the text is centred against the
                        // picture. When both fit, each is centred in the cell. Text taller than
                        // the cell beside a short picture stays at the top.
                        if (pictureHeight(state, picture) > parent.availHeight && lines.length * BaseScreen.fontHeight > parent.availHeight) {
                           if (pictureHeight(state, picture) > lines.length * BaseScreen.fontHeight) {
                              top += (pictureHeight(state, picture) - lines.length * BaseScreen.fontHeight) / 2;
                           }
                        } else if (pictureHeight(state, picture) > parent.availHeight) {
                           top += (pictureHeight(state, picture) - lines.length * BaseScreen.fontHeight) / 2;
                        } else if (lines.length * BaseScreen.fontHeight <= parent.availHeight) {
                           // Example: cell height 40, picture 30 and one 16 px line move the
                           // picture down 5 and the text down 12.
                           if (pictureHeight(state, picture) > lines.length * BaseScreen.fontHeight) {
                              state.posY += (parent.availHeight - pictureHeight(state, picture)) / 2;
                              top += (parent.availHeight - lines.length * BaseScreen.fontHeight) / 2;
                           } else {
                              top += (parent.availHeight - lines.length * BaseScreen.fontHeight) / 2;
                              state.posY = top;
                           }
                        }
                     } else if (type != 3 && type != 6 && parent.availHeight > lines.length * BaseScreen.fontHeight) {
                        state.posY += (parent.availHeight - lines.length * BaseScreen.fontHeight) / 2;
                     }
                  }

                  if (picture >= 0) {
                     // The picture is laid out at the centred spot, then the pen returns to top so
                     // the lines start beside it.
                     state = layoutSegment(g, state, areas);
                     state.posY = top;
                  }

                  // This is an estimated half-width of the first line plus 3, used to centre the
                  // menu cursor and the hit box. Example: 4 characters at a unit of 12 give 24 + 3
                  // = 27.
                  textWidth = (lines[0].length() * BaseScreen.charWidthUnit >> 1) + 3;
                  // A single line gets a hit area. For menu and plain items it is a box 2 ×
                  // textWidth wide centred on the line.
                  if (lines.length == 1) {
                     if (type != 1 && type != 0) {
                        areas.addElement(new short[]{state.posX, state.posY, (short) (state.posX + width), (short) (state.posY + BaseScreen.fontHeight)});
                     } else {
                        areas.addElement(new short[]{(short) (state.posX + (width >> 1) - textWidth), state.posY, (short) (state.posX + ((width >> 1) + textWidth)), (short) (state.posY + BaseScreen.fontHeight)});
                     }
                  }

                  for (int i = 0; i < lines.length; i++) {
                     if (state.isVisible() && shown) {
                        drawText(g, lines[i], state.posX + (width >> 1), state.posY, 1 | 16, hasFocus);
                     }

                     // Each later line adds a rectangle after the pen moves, so a multi-line block
                     // records rectangles for its second and later lines only.
                     if (i < lines.length - 1) {
                        state.lineHeight = BaseScreen.fontHeight;
                        state.posY += state.lineHeight;
                        areas.addElement(new short[]{state.posX, state.posY, (short) (state.posX + width), (short) (state.posY + BaseScreen.fontHeight)});
                     }
                  }
               }
            }

            if (type == 3 || type == 6) {
               // Buttons and rim boxes add 3 px below the line for their frame.
               state.lineHeight += 3;
            }

            // The focused cell's outline surrounds the whole parent and alternates between one
            // pixel outside it and its exact edge.
            if (state.isVisible() && hasFocus && type == 2) {
               g.setColor(65280);
               if (animTick % 2 == 0) {
                  g.drawRoundRect(parent.baseX - 1, parent.baseY - 1, parent.availWidth + 2, parent.availHeight + 2, 4, 4);
               } else {
                  g.drawRoundRect(parent.baseX, parent.baseY, parent.availWidth, parent.availHeight, 4, 4);
               }
            }

            // hitAreas is always null here because it was cleared above. The first area's corner
            // becomes this item's position.
            if (hitAreas == null && areas.size() > 0) {
               hitAreas = new short[areas.size()][4];
               areas.copyInto(hitAreas);
               posX = hitAreas[0][0];
               posY = hitAreas[0][1];
            }

            // Items whose command opens a child form draw an arrow 10 px inside the parent's right
            // edge, centred vertically.
            if ((type == 1 || type == 2 || type == 6) && command != null && command.startsWith("m:")) {
               int arrowX = parent.baseX + parent.availWidth - 10;
               GameUtil.rightIcon.drawFrame(g, arrowX, (parent.availHeight >> 1) + parent.baseY, 0, 0);
            }

            // Marks are drawn last, over the text and picture, and are hidden on flash-off frames.
            if (mark != null && mark.equals("m0")) {
               if (shown) {
                  GameUi.drawFramedRect(g, parent.baseX, parent.baseY, parent.availWidth, parent.availHeight, 0);
               }
            } else if (mark != null && mark.equals("m1")) {
               if (shown) {
                  GameUi.drawFramedRect(g, parent.baseX, parent.baseY, parent.availWidth, parent.availHeight, 1);
               }
            } else if (mark != null && mark.equals("m2")) {
               if (shown) {
                  GameUi.drawFramedRect(g, parent.baseX, parent.baseY, parent.availWidth, parent.availHeight, 2);
               }
            } else if (mark != null && mark.equals("m3") && shown) {
               GameUi.drawFrameCorners(g, parent.baseX, parent.baseY, parent.availWidth, parent.availHeight);
            }

            // If the item still starts on the pen's current line, a 3 px gap is added before the
            // next element.
            if (posY == state.posY) {
               state.posX += 3;
            }
         }
      }

      return state;
   }

   public final void setColor(int color) {
      // This takes effect on the next render. Focus colour still overrides it.
      this.color = color;
   }

   /**
    * Order matters: pic is read before type, so "menu" defaults the picture to 0 only when no pic
    * was given. hk is read before the body so it can be prepended. In list forms, cmd is replaced
    * with "s".
    */
   @Override
   public final void parseAttributes(XmlParser parser) throws IOException {
      // Short.parseShort throws on a value that is not a number, and that exception is not caught
      // here.
      String pic = parser.getAttributeValue(null, "pic");
      if (pic != null) {
         picture = Short.parseShort(pic);
      }

      try {
         String colorValue = parser.getAttributeValue(null, "c");
         if (colorValue != null && colorValue.length() > 0 && !colorValue.equals("null")) {
            // The value is hex without a prefix, so "ff8800" gives 16746496. A bad value is
            // printed and the colour stays unchanged; an empty value or "null" keeps the default.
            color = Integer.parseInt(colorValue, 16);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      String background = parser.getAttributeValue(null, "bc");
      if (background != null && !background.equals("")) {
         // "bc" has no such guard, so an invalid value throws out of parseAttributes.
         bgColor = Integer.parseInt(background, 16);
      }

      readName(parser);
      String id = parser.getAttributeValue(null, "id");
      if (id != null) {
         // id is cut down to a byte, so 300 becomes 44.
         this.id = (byte) Integer.parseInt(id);
      }

      // A pl value other than "min" or "s" leaves layoutMode unchanged.
      String placement = parser.getAttributeValue(null, "pl");
      if (placement != null && placement.equals("min")) {
         layoutMode = 1;
      }

      if (placement != null && placement.equals("s")) {
         layoutMode = 2;
      }

      // With no cmd attribute, command becomes null and the item cannot take focus.
      command = parser.getAttributeValue(null, "cmd");
      // In list forms every item gets "s", even without cmd, so each visible item there can take
      // focus and select.
      if (parent instanceof Form && ((Form) parent).kind.equals("list")) {
         command = "s";
      }

      String num = parser.getAttributeValue(null, "num");
      if (num != null) {
         // Byte.parseByte rejects values outside -128 to 127 with an exception.
         count = Byte.parseByte(num);
      }

      String typeName = parser.getAttributeValue(null, "type");
      if (typeName != null) {
         if (typeName.equals("menu")) {
            type = 1;
            // Menu items need a picture so that layoutSegment runs and draws the focus cursor.
            if (picture == -1) {
               picture = 0;
            }
         } else if (typeName.equals("cell")) {
            type = 2;
         } else if (typeName.equals("but")) {
            type = 3;
         } else if (typeName.equals("chat")) {
            type = 4;
         } else if (typeName.equals("undln")) {
            type = 5;
         } else if (typeName.equals("rim")) {
            type = 6;
         }
      }

      String btn = parser.getAttributeValue(null, "btn");
      if (btn != null) {
         button = btn;
      }

      flashMode = parser.getAttributeValue(null, "flash");
      String alt = parser.getAttributeValue(null, "alt");
      if (alt != null && alt.length() > 0) {
         label = alt;
      }

      rim = parser.getAttributeValue(null, "rim");
      // Only the presence of isa is tested. Its value is ignored.
      if (parser.getAttributeValue(null, "isa") != null) {
         focused = true;
      }

      String hk = parser.getAttributeValue(null, "hk");
      if (hk != null && hk.length() > 0) {
         hotKey = hk.charAt(0);
      }

      String udk1 = parser.getAttributeValue(null, "udk1");
      if (udk1 != null && udk1.length() > 0) {
         softKey1Code = Byte.parseByte(udk1);
      }

      String udk2 = parser.getAttributeValue(null, "udk2");
      if (udk2 != null && udk2.length() > 0) {
         softKey2Code = Byte.parseByte(udk2);
      }

      String udk1Text = parser.getAttributeValue(null, "udk1_s");
      if (udk1Text != null && udk1Text.length() > 0) {
         softKey1 = udk1Text;
      }

      String udk2Text = parser.getAttributeValue(null, "udk2_s");
      if (udk2Text != null && udk2Text.length() > 0) {
         softKey2 = udk2Text;
      }

      onClick = parser.getAttributeValue(null, "oc");
      onTarget = parser.getAttributeValue(null, "ot");
      onFail = parser.getAttributeValue(null, "of");
      value = parser.getAttributeValue(null, "val");
      // An absent eq gives null, which setEquipment ignores, so earlier equipment stays in place.
      setEquipment(parser.getAttributeValue(null, "eq"));
      String cov = parser.getAttributeValue(null, "cov");
      if (cov != null) {
         cover = Short.parseShort(cov);
      }

      String del = parser.getAttributeValue(null, "del");
      if (del != null) {
         deleteText = del;
      }

      String hide = parser.getAttributeValue(null, "hide");
      // Any hide value other than "n" hides the item, including an empty one.
      if (hide != null && !hide.equals("n")) {
         visible = false;
      }

      String markValue = parser.getAttributeValue(null, "mark");
      if (markValue != null) {
         mark = markValue;
      }

      // nextText reads the element body, and skipToEndTag then moves past the closing a tag.
      String body = parser.nextText();
      // The hot key is prepended to the text, so hk "5" with body "Buy" gives "5Buy".
      if (hotKey != '\0') {
         body = String.valueOf(hotKey) + body;
      }

      // A blank body leaves text as it was.
      if (body.trim().length() != 0) {
         setText(body);
      }

      skipToEndTag(parser, "a");
   }

   // spec: "type:sub:digits:_:a:b", optionally followed by "|" and a second spec for the target
   public final void setEquipment(String spec) {
      // A spec that is null or shorter than three characters changes nothing, so any earlier
      // equipment stays in place.
      if (spec != null && spec.length() >= 3) {
         // Only the first '|' splits the spec. Anything after it, including further '|'
         // characters, becomes the target spec.
         int separator = spec.indexOf('|');
         String targetSpec;
         if (separator >= 0) {
            String head = spec.substring(0, separator);
            separator++;
            targetSpec = spec.substring(separator);
            spec = head;
         } else {
            targetSpec = null;
         }

         // Anything other than exactly six colon fields clears equipData. parts[3] is never read.
         String[] parts = GameUtil.split(spec, ':');
         if (parts.length == 6) {
            // A non-numeric type field throws NumberFormatException out of setEquipment.
            equipType = Short.parseShort(parts[0]);
            // equipKind picks the tavern offsets in layoutSegment. A target spec further down
            // overwrites it with the target's type.
            equipKind = equipType;
            // equipSub is read only for codes 0 and 1. For every other code it keeps its previous
            // value.
            if (equipType == 0 || equipType == 1) {
               equipSub = Byte.parseByte(parts[1]);
            }

            String digits;
            if (isSpecialCode(equipType)) {
               digits = parts[2];
            } else {
               digits = parts[1];
            }

            // The digit field must have an even length, and each pair becomes one entry. Example:
            // parts[2] "0102", parts[4] "7" and parts[5] "8" give {1, 2, 7, 8, 0}. The last slot
            // starts at 0 and later holds only the fight display flag.
            if (digits != null && digits.length() % 2 == 0) {
               // For non-special codes parts[1] is both the digit field and the variant, so it
               // must also parse as a byte.
               if (parts[1] != null && parts[1].length() > 0) {
                  equipVariant = Byte.parseByte(parts[1]);
               }

               // Example: four digits give 4 / 2 + 3 = 5 entries.
               equipData = new short[digits.length() / 2 + 3];
               int length = equipData.length;
               for (int i = 0; i < length - 3; i++) {
                  equipData[i] = Short.parseShort(digits.substring(i * 2, i * 2 + 2), 10);
               }

               // The fifth and sixth fields must parse as shorts. An empty field makes
               // Short.parseShort throw.
               equipData[length - 3] = Short.parseShort(parts[4]);
               equipData[length - 2] = Short.parseShort(parts[5]);
            } else {
               equipData = null;
            }
         } else {
            equipData = null;
         }

         // A new Actor replaces the previous one on every call that yields equipment.
         if (equipData != null) {
            // The actor is built from encodeEquipment, so only the fields that method writes reach
            // it.
            equipCtl = new Actor();
            equipCtl.load(encodeEquipment());
            // The actor's direction is set to 1 right after loading.
            equipCtl.setDirection((byte) 1);
         }

         if (targetSpec != null) {
            String[] targetParts = GameUtil.split(targetSpec, ':');
            if (targetParts.length == 6) {
               targetType = Short.parseShort(targetParts[0]);
               equipKind = targetType;
               // The target always takes its digits from the third field, whatever its type.
               String digits = targetParts[2];
               // An odd-length target digit field leaves targetData null, so no mount is attached.
               if (digits != null && digits.length() % 2 == 0) {
                  targetData = new short[digits.length() / 2 + 3];
                  int length = targetData.length;
                  for (int i = 0; i < length - 3; i++) {
                     targetData[i] = Short.parseShort(digits.substring(i * 2, i * 2 + 2), 10);
                  }

                  targetData[length - 3] = Short.parseShort(targetParts[4]);
                  targetData[length - 2] = Short.parseShort(targetParts[5]);
               } else {
                  targetData = null;
               }
            } else {
               targetData = null;
            }
         } else {
            targetData = null;
         }

         // The target becomes equipCtl's mount and the actor is marked mounted. From then on
         // drawSprite draws equipCtl instead of the plain entry.
         if (targetData != null) {
            targetCtl = new BranchNode(equipCtl);
            targetCtl.setSingleChild(encodeTarget());
            targetCtl.setFilledCount((byte) 1);
            equipCtl.mount = targetCtl;
            equipCtl.mounted = true;
         }
      }
   }

   /**
    * Only items with a command can take focus, and hidden items never can.
    */
   @Override
   public final boolean isFocusable() {
      // Used by the form when moving focus between items.
      return command != null && visible;
   }

   /**
    * The comparisons are strict, so points on a rectangle's edge miss. Before the first render,
    * hitAreas is null and nothing hits.
    */
   @Override
   public final boolean isHit(int x, int y) {
      boolean hit = false;
      // Example: for rectangle {10, 20, 50, 36}, point (10, 25) misses and point (11, 25) hits.
      if (hitAreas != null) {
         for (int i = 0; i < hitAreas.length; i++) {
            if (x > hitAreas[i][0] && y > hitAreas[i][1] && x < hitAreas[i][2] && y < hitAreas[i][3]) {
               return true;
            }
         }
      }

      return hit;
   }

   /**
    * Fire, star or the left soft key runs the command. The keys are cleared before it runs.
    */
   @Override
   public final void update() {
      // Held actions are checked on every update, not only when the key is first pressed.
      Form form = getForm();
      if (form.screen != null && (form.screen.isActionHeld(BaseScreen.gameFire) || form.screen.isActionHeld(BaseScreen.keyStar) || form.screen.isActionHeld(BaseScreen.keySoftLeft))) {
         // Clearing keys first stops the same held key from running the command again on the next
         // update.
         form.screen.clearKeys();
         executeCommand();
      }
   }

   public final void setCount(int count) {
      // The count is cast to a byte, so 200 becomes -56 and no number is drawn.
      this.count = (byte) count;
   }

   @Override
   public final void onPointer(int x, int y) {
      // No hit test is done here. Any call runs the command.
      executeCommand();
   }

   /**
    * The literal string "null" clears the command, which turns off focus.
    */
   public final void setCommand(String command) {
      // Any other value, including null, is stored as it is.
      if (command != null && command.equals("null")) {
         this.command = null;
      } else {
         this.command = command;
      }
   }

   /**
    * Rebuilds the spec text the Actor loads. Special codes give "type:sub:digits:", with each data
    * entry written as two digits and the last three entries left out. Example: equipType 5,
    * equipSub 0 and equipData {1, 12, 7, 8, 0} give "5:0:0112:". Other codes give "type:first::",
    * and only when the first entry is not negative; otherwise the result is null.
    */
   public final String encodeEquipment() {
      String result = null;
      if (equipData != null) {
         if (isSpecialCode(equipType)) {
            int length = equipData.length;
            String digits = "";
            // Dividing by 10 and taking % 10 round-trips only entries from 0 to 99, which is the
            // range a parsed digit pair can produce.
            for (int i = 0; i < length - 3; i++) {
               // Each entry is written as its tens digit then its units digit, so 7 becomes "07"
               // and 12 becomes "12".
               digits = digits + equipData[i] / 10;
               digits = digits + equipData[i] % 10;
            }

            return equipType + ":" + equipSub + ":" + digits + ":";
         }

         // Non-special codes with a negative first entry give null.
         if (equipData[0] >= 0) {
            result = equipType + ":" + equipData[0] + "::";
         }
      }

      return result;
   }

   public final void setCover(int cover) {
      // The value is cut down to a short. -1 removes the cover.
      this.cover = (short) cover;
   }

   public final void setValue(String value) {
      this.value = value;
   }

   /**
    * Uses the same two-digit encoding as encodeEquipment but leaves the sub field empty:
    * "targetType::digits:".
    */
   public final String encodeTarget() {
      if (targetData != null) {
         String digits = "";
         int length = targetData.length;
         for (int i = 0; i < length - 3; i++) {
            // Same digit-pair encoding as encodeEquipment, applied to targetData.
            digits = digits + targetData[i] / 10;
            digits = digits + targetData[i] % 10;
         }

         return targetType + "::" + digits + ":";
      }

      return null;
   }

   @Override
   public final void setPicture(int picture) {
      this.picture = (short) picture;
   }

   /**
    * The literal string "null" clears the mark.
    */
   public final void setMark(String mark) {
      this.mark = mark;
      // Any other value, including null, is stored as it is.
      if (this.mark != null && this.mark.equals("null")) {
         this.mark = null;
      }
   }

   public final void resetColor() {
      // With the default colour back, a command item shows the command colour again.
      color = 16777215;
   }

   /**
    * A picture of 10010 makes the item inert. A picture of 10000 runs only onFail, passing the
    * whole command. Any other picture splits the command at its first ':'.
    */
   final void executeCommand() {
      if (command != null && picture != 10010) {
         Form form = getForm();
         StringBuffer buffer = new StringBuffer(command);
         // The form's extraTag is appended, so the receiver sees "command:tag".
         if (form.extraTag != null) {
            buffer.append(':');
            buffer.append(form.extraTag);
         }

         if (picture == 10000) {
            if (onFail != null) {
               // cmd is assigned before the call so the script can read it.
               form.getScript().assign("cmd", new StringValue(buffer.toString()));
               form.getScript().call(onFail);
            }
         } else {
            // readUntil removes the action and its ':' from buffer. onClick therefore receives
            // only the rest, except in the last branch, which puts the action back.
            String action = readUntil(buffer, ':');
            if (action.equals("m")) {
               // "m:name:rest" opens the child form named name and hands it rest as its extraTag.
               // With no rest, the child's tag is left unchanged.
               Form child = form.findChild(readUntil(buffer, ':'));
               if (child != null) {
                  if (buffer.length() > 0) {
                     child.extraTag = buffer.toString();
                  }

                  // runOnShow is set after accept, on the child that was just accepted.
                  form.accept(child);
                  child.runOnShow = true;
               }
            } else if (action.equals("s")) {
               // "s" closes this form and copies this item's text and value into the owner's
               // focused InputField. List forms force this command in parseAttributes.
               form.dismiss();
               Node owner = form.getParent();
               if (owner instanceof Form) {
                  Form ownerForm = (Form) owner;
                  // The owner's field gets this item's text as its display text and value as its
                  // value.
                  if (ownerForm != null && ownerForm.getFocus() instanceof InputField) {
                     InputField target = (InputField) ownerForm.getFocus();
                     target.displayText = text;
                     target.value = value;
                  }
               }
            } else {
               // Any other action is passed on whole, for example "buy:3:tag".
               buffer.insert(0, ':');
               buffer.insert(0, action);
               form.sendAction(buffer.toString());
            }

            // Example: with "m:shop:x" onClick sees "x", and with "s" alone it sees an empty
            // string.
            if (onClick != null) {
               form.getScript().assign("cmd", new StringValue(buffer.toString()));
               form.getScript().call(onClick);
            }

            // onTarget runs in the owner form's script, not in this form's script.
            if (onTarget != null) {
               Node owner = form.getParent();
               if (owner instanceof Form) {
                  ((Form) owner).getScript().call(onTarget);
               }
            }
         }
      }
   }

   public final String getCommand() {
      return command;
   }

   public final int getCount() {
      return count;
   }

   public final int getCover() {
      return cover;
   }

   @Override
   public final int getIndex() {
      // The picture index serves as this item's index.
      return picture;
   }
}

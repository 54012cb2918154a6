/*
 * Keeps the game's chat in two forms: HTML-like rows inserted into a chat Form panel per channel,
 * and a plain ticker of wrapped lines drawn over the bottom of the screen. addSaying is the entry
 * point. It turns incoming text into a plain line with bar glyphs for emoticons and "<rrggbb"/">"
 * colour markers, and wrapText splits that line into messages. It also fills messageTemplate for
 * the form and stores the row in the per-channel and recent history rings. tick runs the ticker's
 * scroll state machine each frame and render draws it. init must run before addSaying or
 * selectChannel, which use chatForm and the history arrays.
 */
package main;

import java.util.Vector;
import app.engine.PacketHandler;

import javax.microedition.ui.Font;
import javax.microedition.ui.Graphics;
import ui.Form;
import ui.GameUi;
import ui.Element;
import ui.RowPanel;

public final class ChatManager {
    /**
     * 1 while channel 1 is selected, otherwise 0.
     */
    public static byte mode;
    public static String lastSaying;
    /**
     * One flag per channel 0–5 plus index 6 for the all-channels view; addSaying sets them and
     * tick clears the active one while the chat screen is shown.
     */
    public static boolean[] unreadFlags;
    public static boolean hasNewSaying;
    /**
     * Top edge of the ticker panel, recomputed on every render.
     */
    static int panelY;
    /**
     * Rows inserted into the visible panel; decremented when the 20-row cap forces the oldest row
     * out.
     */
    public static int pendingCount;
    /**
     * Frames spent idle while the ticker has lines; once above scrollLimit, tick starts a scroll.
     */
    public static int idleTicks;
    public static int scrollOffset;
    /**
     * Upward pixel shift of the ticker text during scroll states 1 and 3.
     */
    public static int scrollPixels;
    /**
     * 0 idle, 1 scroll the first line out, 2 grow the panel by one line, 3 shrink the panel by one
     * line while dropping the first line.
     */
    public static int scrollState;
    /**
     * Panel height in whole lines; render uses fontHeight * scrollIndex + scrollOffset.
     */
    public static int scrollIndex;
    public static byte colorIndex;
    public static Form chatForm;
    /**
     * 6 channels × 20 rows; channel c owns slots c*20 to c*20+19, newest first.
     */
    public static String[] pageMessages;
    /**
     * Newest 20 rows from all channels, shown in view 6.
     */
    public static String[] recentMessages;
    public static int[] lineCounts;
    /**
     * addSaying drops every message whose channel has the value 1 here.
     */
    public static byte[] mutedChannels = new byte[6];
    public static int scrollLimit = 60;
    /**
     * Two entries per channel: index 2c is the prefix text and 2c+1 the hex colour used for
     * channel c.
     */
    public static final String[] styleTags = {
            GameUtil.texts[142], "90d170",
            GameUtil.texts[143], "ca9034",
            GameUtil.texts[144], "90d170",
            GameUtil.texts[145], "ffa044",
            GameUtil.texts[146], "e1e1e1",
            GameUtil.texts[147], "37FF00"
    };
    public static String[] bubbleColors = {"362d29", "282523"};
    public static final String[] channelNames = {
            GameUtil.texts[148],
            GameUtil.texts[149],
            GameUtil.texts[150],
            GameUtil.texts[151],
            GameUtil.texts[152],
            GameUtil.texts[153]
    };
    public static final String[] vipLabels = {"【GM】", "f43434"};
    /**
     * addSaying replaces $color before $c and $vipimg before $v, because each shorter placeholder
     * is a prefix of the longer one.
     */
    public static String messageTemplate = "<tr><td bc='$color'><a nm='$v'>$pd</a>$vipimg<a>$d</a><a nm='$id' cmd='$md'>$name</a><a>$e</a><a c='$c'>" + GameUtil.texts[135] + "$text</a></td></tr>";
    /**
     * Closes the current text anchor, inserts the picture and reopens a coloured anchor; its $c is
     * filled later because addSaying inserts this text before substituting $c.
     */
    public static String pictureTemplate = "</a><a pic='$p'/><a c='$c'>";
    /**
     * Ticker lines in display order; messageTags holds each line's hex colour at the same index,
     * so both must always change together.
     */
    public static Vector messages = new Vector<>();
    public static Vector messageTags = new Vector<>();
    public static byte userLabel = 0;
    /**
     * Most ticker lines shown at once; render draws nothing when it is 0.
     */
    public static byte maxLines = 1;
    public static byte visibleLines = 1;
    public static int animationTick = 100;
    public static int blinkTick = 30;
    /**
     * 6 means all channels; the panel for a view is the element named "ctb" plus this number.
     */
    public static byte activeChannel = 6;
    /**
     * Channel byte sent by sendChannel while view 6 is active.
     */
    public static byte chatConnectChannel = -1;
    public static long lastId = -1;
    public static boolean lastWasSelf = false;
    public static boolean[] pendingUnread = new boolean[5];
    /**
     * Counts render calls and drives the two-frame emoticon animation.
     */
    private static int frameCounter = 0;

    /**
     * Ten glyphs standing for emoticon digits 0–9 in plain ticker text; render turns them back
     * into sprites.
     */
    static char[] barChars = {'▁', '▂', '▃', '▄', '▅', '▆', '▇', '█', '▉', '▊'};

    // Image id of the emoticon for a digit.
    private static int emoticonImage(byte channel) {
        // Digit 7 gives 265; the % 10 keeps any byte in the ten-image range, and render adds 0 or
        // 1 for the second animation frame.
        return ((int) (channel % 10)) + 258;
    }

    /**
     * Replaces each "#d" or full-width "＃d" with pictureTemplate, copying the text between
     * markers. Example: "a#3b" matches at i=1, so out is "a" plus the picture for 261, and the
     * trailing "b" is appended after the loop. Text without markers is returned unchanged.
     */
    private static String replaceEmoji(String text) {
        int last = -1;
        String out = text;
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if ((text.charAt(i) == '#' || text.charAt(i) == '＃')
                    && i + 1 < text.length()
                    && Character.isDigit(text.charAt(i + 1))
                    && Character.digit(text.charAt(i + 1), 10) < 10) {
                String picture = GameUi.replaceAll(pictureTemplate, "$p",
                        String.valueOf(emoticonImage((byte) Character.digit(text.charAt(i + 1), 10))));
                if (count == 0) {
                    out = text.substring(0, i);
                }
                // Text after the previous marker's two characters and before this marker.
                String between = (last >= 0 && last + 2 < i) ? text.substring(last + 2, i) : "";
                out = out + between + picture;
                count++;
                last = i;
            }
        }
        if (last >= 0 && last + 2 < text.length()) {
            out = out + text.substring(last + 2, text.length());
        }
        return out;
    }

    public static void init() {
        // Runs once; a failed XML parse is swallowed, leaving the form without the parsed content.
        if (chatForm == null) {
            chatForm = new Form(PacketHandler.getGame(), PacketHandler.getGame());
            try {
                chatForm.parseDocument(GameUtil.openResource("/xml/chat.xml"), "form");
            } catch (Exception ignored) {
            }
            userLabel = (byte) (((GameMain.screenHeight - 20) / 3) / GameMain.fontHeight);
            maxLines = 2;
            scrollState = 0;
            visibleLines = maxLines;
            // 120 = 6 channels × 20 rows.
            pageMessages = new String[120];
            recentMessages = new String[20];
            lineCounts = new int[20];
            unreadFlags = new boolean[7];
        }
    }

    /**
     * Requires init first and a non-empty text, since text.charAt(0) is read. After masking, the
     * channel must be 0–5 to index mutedChannels and styleTags.
     */
    public static void addSaying(byte channelByte, long playerId, long senderId, String name, String text, boolean system, int vip) {
        // The high bit of the channel byte marks a GM message.
        int gmBit = (channelByte >> 7) & 1;
        byte channel = (byte) (channelByte & 0x7F);
        if (mutedChannels[channel] == 1) {
            return;
        }
        if (unreadFlags != null) {
            unreadFlags[channel] = true;
        }
        // The first character is appended and then removed on the first pass, so the buffer
        // effectively starts empty.
        StringBuffer plainText = new StringBuffer();
        plainText.append(text.charAt(0));
        for (int i = 0; i < text.length(); i++) {
            if (i == 0) {
                plainText.deleteCharAt(0);
            }
            char current = text.charAt(i);
            char next = ' ';
            if (i < text.length() - 1) {
                next = text.charAt(i + 1);
            }
            if ((current == '#' || current == '＃') && Character.isDigit(next) && Character.digit(next, 10) < 10 && Character.digit(next, 10) >= 0) {
                // Skips the digit so "#3" becomes one bar glyph.
                i++;
                plainText.append(barChars[Character.digit(next, 10)]);
            } else if (current == '<') {
                // Walks to the closing '>'. Inside, " c=" followed by a literal value adds " <"
                // and the six characters after the quote as a colour switch, while a '$' value
                // adds '>' to reset the colour. The i-- lets the outer i++ resume right after the
                // tag.
                char scan = text.charAt(i);
                while (scan != '>' && i < text.length()) {
                    if (scan == ' ' && text.charAt(i) == 'c' && text.charAt(i + 1) == '=') {
                        if (text.charAt(i + 3) != '$') {
                            plainText.append(' ');
                            plainText.append('<');
                            plainText.append(text.substring(i + 3, i + 9));
                        } else {
                            plainText.append('>');
                        }
                    }
                    scan = text.charAt(i++);
                }
                i--;
            } else {
                plainText.append(current);
                // On the last character, next still holds its default space, so a trailing space
                // is added.
                if (i == text.length() - 1) {
                    plainText.append(next);
                }
            }
        }
        String content = plainText.toString();
        StringBuffer html = new StringBuffer();
        // Channel 1 lines differ by the system flag, and only non-system ones set hasNewSaying. GM
        // lines use vipLabels[0] instead of the channel prefix. The hero's own name is swapped for
        // texts[130], which also feeds the $name placeholder below.
        if (channel == 1) {
            if (system) {
                html.append(styleTags[channel << 1]);
                html.append(GameUtil.texts[136]);
                html.append(name);
                html.append(GameUtil.texts[135]);
                html.append(content);
            } else {
                html.append(styleTags[channel << 1]);
                html.append(name);
                html.append(GameUtil.texts[137]);
                html.append(content);
                hasNewSaying = true;
            }
        } else if (gmBit == 1) {
            html.append(vipLabels[0]);
            if (playerId == PacketHandler.getHero().id) {
                name = GameUtil.texts[130];
            }
            html.append(name);
            html.append(GameUtil.texts[135]);
            html.append(content);
        } else {
            html.append(styleTags[channel << 1]);
            if (playerId == PacketHandler.getHero().id) {
                name = GameUtil.texts[130];
            }
            html.append(name);
            html.append(GameUtil.texts[135]);
            html.append(content);
        }
        // wrapText emits substring(start, i) at the last index, which excludes the last character,
        // so this space keeps the real text whole.
        html.append(' ');
        wrapText(GameMain.font, html, GameMain.screenWidth - 5, channel);
        String body = GameUi.replaceAll(messageTemplate, "$name", name);
        body = vip > 0 ? GameUi.replaceAll(body, "$vipimg", "<a pic='973'/>") : GameUi.replaceAll(body, "$vipimg", "");
        // The form row gets the raw text with emoticon pictures, not the plain ticker text.
        body = GameUi.replaceAll(body, "$text", replaceEmoji(text));
        body = GameUi.replaceAll(body, "$color", bubbleColors[colorIndex]);
        body = GameUi.replaceAll(body, "$c", styleTags[(channel << 1) + 1]);
        body = GameUi.replaceAll(body, "$pd", styleTags[channel << 1]);
        body = GameUi.replaceAll(body, "$v", Integer.toString(channel));
        // Uses playerId unless it is 0 or -1, otherwise senderId.
        if (playerId != 0L && playerId != -1L) {
            body = GameUi.replaceAll(body, "$id", Long.toString(playerId));
        } else {
            body = GameUi.replaceAll(body, "$id", Long.toString(senderId));
        }
        body = GameUi.replaceAll(body, "$md", "m:m");
        if (channel == 1) {
            if (system) {
                body = GameUi.replaceAll(body, "$d", GameUtil.texts[136]);
                body = GameUi.replaceAll(body, "$e", " ");
            } else {
                body = GameUi.replaceAll(body, "$d", " ");
                body = GameUi.replaceAll(body, "$e", GameUtil.texts[138]);
            }
        } else {
            body = GameUi.replaceAll(body, "$d", " ");
            body = GameUi.replaceAll(body, "$e", " ");
        }
        if (body != null) {
            pushMessage(body, channel);
        }
        boolean visible = activeChannel == 6 ? true : (activeChannel == channel);
        if (visible) {
            pendingCount++;
            Element target = chatForm.findByName("ctb" + activeChannel);
            Element newNode = Element.parseNode(GameUi.utf8Stream(body), PacketHandler.getGame(), PacketHandler.getGame());
            if (target != null && (target instanceof RowPanel)) {
                // Row 0 is the newest; at 20 rows the last, oldest child is removed first.
                if (((RowPanel) target).childCount >= 20) {
                    ((RowPanel) target).removeChildAt(((RowPanel) target).childCount - 1);
                    pendingCount--;
                }
                ((RowPanel) target).insertChild(newNode, 0);
            }
        }
        if (channel == 1) {
            // Remembers the latest channel-1 row; lastWasSelf is true for non-system ones.
            lastSaying = body;
            lastWasSelf = !system;
        }
    }

    /**
     * Rebuilds the channel's panel from history: view 6 reads recentMessages, other channels their
     * pageMessages slice. Rows are inserted at their slot index, so the newest stays on top.
     */
    public static void selectChannel(int channelIndex) {
        activeChannel = (byte) channelIndex;
        // The private channel's text dialog also asks for the receiver (LoginDialog, GameCore).
        mode = (byte) (channelIndex == 1 ? 1 : 0);
        Element target = chatForm.findByName("ctb" + activeChannel);
        if (target == null || !(target instanceof RowPanel)) {
            return;
        }
        ((RowPanel) target).clear();
        String snapshot;
        for (int i = 0; i < 20; i++) {
            if (channelIndex == 6) {
                snapshot = recentMessages[i];
            } else {
                snapshot = pageMessages[channelIndex * 20 + i];
            }
            if (snapshot != null) {
                Element newNode = Element.parseNode(GameUi.utf8Stream(snapshot), PacketHandler.getGame(), PacketHandler.getGame());
                ((RowPanel) target).insertChild(newNode, i);
            }
        }
    }

    private static void pushMessage(String message, int channel) {
        // Shifts both rings down one slot, dropping slot 19, then puts the new row at slot 0.
        // Example: channel 2 shifts slots 40–58 into 41–59 and writes slot 40.
        for (int i = 19; i > 0; i--) {
            if (pageMessages[channel * 20 + i - 1] != null) {
                pageMessages[channel * 20 + i] = pageMessages[channel * 20 + i - 1];
            }
            if (recentMessages[i - 1] != null) {
                recentMessages[i] = recentMessages[i - 1];
            }
        }
        pageMessages[channel * 20] = message;
        recentMessages[0] = message;
    }

    /**
     * Draws the ticker inside a clip over the panel, so lines shifted by scrollPixels are cut at
     * its edges.
     */
    public static void render(Graphics g) {
        if (GameMain.displayMode == 2 || maxLines == 0) {
            return;
        }
        int width = GameMain.screenWidth;
        // With fontHeight 12, scrollIndex 2 and scrollOffset 4, the panel is 28 px tall and its
        // top sits 28 + chatBottomMargin px above the screen bottom.
        int height = GameMain.fontHeight * scrollIndex + scrollOffset;
        panelY = GameMain.screenHeight - height - GameConstants.chatBottomMargin;
        frameCounter++;
        // One extra line beyond maxLines, so the line scrolling into view is drawn.
        int visibleCount = (messages.size() > maxLines) ? (maxLines + 1) : messages.size();
        g.setClip(0, panelY, width, height);
        GameUtil.fillRows(g, 0, panelY, width, height, 0x88000000);
        for (int i = 0; i < visibleCount; i++) {
            String line = (String) messages.elementAt(i);
            int y = panelY - scrollPixels + GameMain.fontHeight * i;
            // The line's tag is a hex colour string from styleTags.
            int color = Integer.parseInt((String) messageTags.elementAt(i), 16);
            if (line != null && line.length() != 0) {
                g.setColor(color);
                int lx = 0;
                for (int j = 0; j < line.length(); j++) {
                    char current = line.charAt(j);
                    int matchIndex = -1;
                    for (int k = 0; k < barChars.length; k++) {
                        if (current == barChars[k]) {
                            matchIndex = k;
                            break;
                        }
                    }
                    byte faceIndex = (byte) matchIndex;
                    if (faceIndex >= 0) {
                        // Alternates between two images every three render calls: frameCounter 0–2
                        // adds 0, 3–5 adds 1.
                        int frame = emoticonImage(faceIndex) + ((frameCounter / 3) % 2);
                        GameUtil.drawSysSprite(g, frame, lx + 4, y);
                        lx += 13;
                    } else if (current == '<') {
                        // "<rrggbb" switches the colour until the next '>'.
                        int color2 = Integer.parseInt(line.substring(j + 1, j + 7), 16);
                        g.setColor(color2);
                        j += 6;
                    } else if (current == '>') {
                        g.setColor(color);
                    } else {
                        g.drawChar(current, lx + 4, y);
                        lx += GameMain.font.charWidth(current);
                    }
                }
            }
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
    }

    /**
     * Splits a plain line into ticker lines within width pixels, each tagged with the channel
     * colour. A "<rrggbb" marker is 7 characters and ">" one, and their widths are added to the
     * allowance because render does not draw them. A break inside a colour run inserts " <rrggbb"
     * so the next line restarts that colour, and start = i + 1 skips the inserted space. A '`'
     * forces a break and is itself skipped.
     */
    private static void wrapText(Font font, StringBuffer line, int width, int channel) {
        String tag = null;
        int currentWidth = width;
        int hasTag = 0;
        int start = 0;
        for (int i = 0; i < line.length(); i++) {
            char current = line.charAt(i);
            if (current == '<') {
                tag = line.toString().substring(i, i + 7);
                currentWidth += font.stringWidth(tag);
                hasTag = 1;
                // The loop's i++ then moves past the marker.
                i += 6;
            }
            if (current == '>') {
                currentWidth += font.stringWidth(">");
                hasTag = 0;
                i++;
            }
            String segment = line.toString().substring(start, i + 1);
            // Breaks when the segment reaches the allowance, at the last character, or at '`'.
            if (font.stringWidth(segment) >= currentWidth || i == line.length() - 1 || current == '`') {
                String hit = line.toString().substring(start, i);
                if (!hit.equals(" ")) {
                    messages.addElement(line.toString().substring(start, i));
                    messageTags.addElement(styleTags[(channel << 1) + 1]);
                    // Every added line shortens the idle wait before scrolling.
                    updateScrollLimit();
                }
                if (hasTag != 0) {
                    line.insert(i, " " + tag);
                }
                if (current != '`' && hasTag == 0) {
                    start = i;
                    currentWidth = width;
                } else {
                    start = i + 1;
                    currentWidth = width;
                }
            }
        }
    }

    /**
     * Clears the ticker, the per-channel history and the unread flags; recentMessages is kept. It
     * looks up the panel named plain "ctb", without a channel suffix.
     */
    public static void reset() {
        if (chatForm != null) {
            messages.removeAllElements();
            messageTags.removeAllElements();
            Element target = chatForm.findByName("ctb");
            if (target != null && (target instanceof RowPanel)) {
                ((RowPanel) target).clear();
            }
            pageMessages = new String[120];
            unreadFlags = new boolean[7];
        }
    }

    /**
     * Writes the int first, then fields by value. 301989888 sends a channel byte, which is
     * chatConnectChannel in view 6, followed by the chat text. 301989889 sends a zero long and the
     * text. Any other value sends only the int.
     */
    public static void sendChannel(int channel) {
        DataBuffer buffer = new DataBuffer();
        buffer.writeInt(channel);
        switch (channel) {
            case 301989888:
                if (activeChannel == 6) {
                    buffer.writeByte(chatConnectChannel);
                } else {
                    buffer.writeByte(activeChannel);
                }
                buffer.writeUTF(PacketHandler.getGame().chatText);
                break;
            case 301989889:
                buffer.writeLong(0L);
                buffer.writeUTF(PacketHandler.getGame().chatText);
                break;
        }
        PacketHandler.sendBytes(buffer.toByteArray());
        buffer.release();
    }

    public static final void tick() {
        // Moves the text up 8 px per tick. After one line height, it drops the first line and
        // returns to idle.
        if (scrollState == 1) {
            scrollPixels += 8;
            if (scrollPixels > GameMain.fontHeight) {
                scrollPixels = GameMain.fontHeight;
                dropFirstMessage();
                scrollState = 0;
                scrollPixels = 0;
                idleTicks = 0;
            }
        } else if (scrollState == 2) {
            // Grows the panel 8 px per tick; after one line height, scrollIndex gains a row.
            scrollOffset += 8;
            if (scrollOffset > GameMain.fontHeight) {
                scrollOffset = GameMain.fontHeight;
                scrollState = 0;
                scrollOffset = 0;
                scrollIndex++;
                idleTicks = 0;
            }
        } else if (scrollState == 3) {
            // Shrinks the panel while the text moves up. After one line, it drops the first line
            // and scrollIndex loses a row.
            scrollOffset -= 8;
            scrollPixels += 8;
            if (scrollOffset * -1 > GameMain.fontHeight) {
                scrollPixels = GameMain.fontHeight * -1;
                scrollOffset = scrollPixels;
                dropFirstMessage();
                scrollOffset = 0;
                scrollPixels = 0;
                scrollState = 0;
                scrollIndex--;
                idleTicks = 0;
            }
        } else if (messages.size() > 0 && idleTicks > scrollLimit) {
            if (messages.size() > maxLines) {
                scrollState = 1;
                scrollPixels = 0;
            } else if (scrollIndex > 0) {
                scrollState = 3;
                scrollOffset = 0;
                scrollPixels = 0;
            }
        }
        // Keeps the panel height tracking the line count: it grows while it has fewer rows than
        // both maxLines and the lines, and shrinks if it has more rows than lines.
        if (scrollState <= 0 && scrollIndex != messages.size()) {
            if (scrollIndex < maxLines && scrollIndex < messages.size()) {
                scrollState = 2;
                scrollOffset = 0;
                scrollPixels = 0;
            } else if (scrollIndex > messages.size()) {
                scrollState = 3;
                scrollOffset = 0;
            }
        }
        if (scrollState <= 0 && messages.size() > 0) {
            idleTicks++;
        }
        Form current = PacketHandler.getGame().getCurrentScreen();
        // While the chat screen is shown, labelChecked entry i+1 marks channel i as unread unless
        // it is active; view 6 clears them all.
        if (current != null && "chat".equals(current.getName())) {
            unreadFlags[activeChannel] = false;
            for (int i = 0; i < 6; i++) {
                if (activeChannel == 6) {
                    chatForm.labelChecked[i] = false;
                } else {
                    chatForm.labelChecked[i + 1] = unreadFlags[i] && i != activeChannel;
                }
            }
        }
        // Wraps the counters before they reach Integer.MAX_VALUE.
        if (animationTick++ > 0x7FFFFFFA) {
            animationTick = 100;
        }
        if (blinkTick++ > 0x7FFFFFFA) {
            blinkTick = 30;
        }
    }

    /**
     * Removes from both vectors together to keep them parallel.
     */
    private static void dropFirstMessage() {
        if (messages.size() > 0) {
            messages.removeElementAt(0);
            messageTags.removeElementAt(0);
            updateScrollLimit();
        }
    }

    private static void updateScrollLimit() {
        // Sizes 0, 1 and 2 give 100, 60 and 20 frames; from 3 lines on, the value goes negative
        // and is raised to the floor of 5.
        int limit = 60 - (messages.size() - 1) * 40;
        scrollLimit = limit >= 5 ? limit : 5;
    }
}

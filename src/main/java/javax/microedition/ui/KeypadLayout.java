/*
 * Builds an on-screen phone keypad for a CanvasBase as a four-row TableLayout of ten digit buttons
 * and nine control keys. Each keypad joins a static list on construction, and the first one also
 * starts the shared KeyRepeatThread that polls that list. Touches on any button go to
 * KeypadTouchListener, which maps the button id to a key code, calls the host's onKeyDown or
 * onKeyUp and updates repeating and pressedCode. Key events on the table go through
 * KeypadKeyListener, and focus changes on control keys through KeypadFocusListener; both redirect
 * focus to the host's surface.
 */
package javax.microedition.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;

import javax.microedition.AppContextHolder;

final class KeypadLayout {
    /**
     * Canvas that receives the key codes; all three listeners reach it through this field.
     */
    CanvasBase host;
    private TableLayout table;
    /**
     * Static, so one repeat thread serves all keypads; it is never cleared, so later keypads reuse
     * the first thread.
     */
    private static Thread repeatThread;
    private boolean visible;
    /**
     * Set on touch down and cleared on touch up by KeypadTouchListener; volatile because
     * KeyRepeatThread reads it on its own thread.
     */
    volatile boolean repeating;
    /**
     * The constructor adds every keypad here, and KeyRepeatThread iterates the list on each pass.
     */
    static ArrayList activeKeypads = new ArrayList();
    View.OnKeyListener keyListener = new KeypadKeyListener(this);
    View.OnTouchListener touchListener = new KeypadTouchListener(this);
    /**
     * Key code of the held button, or -1 while none is held; KeyRepeatThread logs it.
     */
    int pressedCode = -1;

    private KeypadLayout(CanvasBase canvas, boolean visible) {
        this.host = canvas;
        this.visible = visible;
        // Registered before the thread starts, so the first keypad is already in the list on the
        // thread's first pass.
        activeKeypads.add(this);
        if (repeatThread == null) {
            repeatThread = new KeyRepeatThread(this);
            repeatThread.start();
        }
        // buildLayout attaches the listener fields, which field initializers set before this
        // constructor body runs.
        buildLayout();
    }

    public static KeypadLayout create(CanvasBase canvas, boolean visible) {
        return new KeypadLayout(canvas, visible);
    }

    private void buildLayout() {
        this.table = new TableLayout(AppContextHolder.context);
        // Digit buttons use ids 0 to 9, equal to their labels, which KeypadTouchListener maps to
        // key codes 48 to 57.
        Button[] digitButtons = new Button[10];
        for (int i = 0; i < 10; i++) {
            digitButtons[i] = new Button(AppContextHolder.context);
            digitButtons[i].setId(i);
            digitButtons[i].setText(String.valueOf(i));
            digitButtons[i].setGravity(1);
            digitButtons[i].setOnTouchListener(this.touchListener);
        }
        View[] keyViews = new View[9];
        // Ids 100–108 hold the soft keys, '*', '#', OK and four arrows. The index id - 100 picks
        // the widget and its slot in keyViews.
        for (int id = 100; id < 109; id++) {
            // The play icon points right; rotating it 270, 90 and 180 degrees gives the up, down
            // and left arrows, and case 6 uses it unrotated for right.
            Bitmap playIcon = BitmapFactory.decodeResource(AppContextHolder.resources, android.R.drawable.ic_media_play);
            Matrix matrix = new Matrix();
            View view;
            // Slot order: 0 left soft key, 1 '*', 2 up, 3 down, 4 OK, 5 left, 6 right, 7 '#', 8
            // right soft key.
            switch (id - 100) {
                case 0:
                    view = new Button(AppContextHolder.context);
                    Button leftSoftKey = (Button) view;
                    leftSoftKey.setText("左软键");
                    break;
                case 1:
                    view = new Button(AppContextHolder.context);
                    Button starKey = (Button) view;
                    starKey.setText("*");
                    break;
                case 2:
                    ImageButton upButton = new ImageButton(AppContextHolder.context);
                    matrix.setRotate(270.0f);
                    upButton.setImageBitmap(Bitmap.createBitmap(playIcon, 0, 0, playIcon.getWidth(), playIcon.getHeight(), matrix, true));
                    view = upButton;
                    break;
                case 3:
                    ImageButton downButton = new ImageButton(AppContextHolder.context);
                    matrix.setRotate(90.0f);
                    downButton.setImageBitmap(Bitmap.createBitmap(playIcon, 0, 0, playIcon.getWidth(), playIcon.getHeight(), matrix, true));
                    view = downButton;
                    break;
                case 4:
                    view = new Button(AppContextHolder.context);
                    Button okKey = (Button) view;
                    okKey.setText("OK");
                    break;
                case 5:
                    ImageButton leftButton = new ImageButton(AppContextHolder.context);
                    matrix.setRotate(180.0f);
                    leftButton.setImageBitmap(Bitmap.createBitmap(playIcon, 0, 0, playIcon.getWidth(), playIcon.getHeight(), matrix, true));
                    view = leftButton;
                    break;
                case 6:
                    view = new ImageButton(AppContextHolder.context);
                    ((ImageButton) view).setImageResource(android.R.drawable.ic_media_play);
                    break;
                case 7:
                    view = new Button(AppContextHolder.context);
                    Button poundKey = (Button) view;
                    poundKey.setText("#");
                    break;
                case 8:
                    view = new Button(AppContextHolder.context);
                    Button rightSoftKey = (Button) view;
                    rightSoftKey.setText("右软键");
                    break;
                // id - 100 only runs from 0 to 8, so this branch is not reached.
                default:
                    view = null;
                    break;
            }
            view.setId(id);
            view.setOnTouchListener(this.touchListener);
            view.setPadding(0, 0, 0, 0);
            // Each control key gets its own focus listener that returns focus to the canvas
            // surface; the digit buttons get none.
            view.setOnFocusChangeListener(new KeypadFocusListener(this));
            keyViews[id - 100] = view;
        }
        // Five cells per row share the canvas width: for a 240-pixel canvas each cell is 48 pixels
        // wide and 40 high, with weight 1 spreading any slack.
        int cellWidth = CanvasBase.getWidth() / 5;
        TableRow.LayoutParams cellParams = new TableRow.LayoutParams(cellWidth, 40, 1.0f);
        // -1 is MATCH_PARENT, so each row spans the table's width.
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(-1, 40, 1.0f);
        TableRow tableRow = new TableRow(AppContextHolder.context);
        // Row 1: digits 1 and 2, the up arrow, digits 3 and 4.
        tableRow.addView(digitButtons[1], cellParams);
        tableRow.addView(digitButtons[2], cellParams);
        tableRow.addView(keyViews[2], cellParams);
        tableRow.addView(digitButtons[3], cellParams);
        tableRow.addView(digitButtons[4], cellParams);
        this.table.addView(tableRow, rowParams);
        TableRow tableRow2 = new TableRow(AppContextHolder.context);
        // Row 2: digit 5, left arrow, OK, right arrow, digit 6.
        tableRow2.addView(digitButtons[5], cellParams);
        tableRow2.addView(keyViews[5], cellParams);
        tableRow2.addView(keyViews[4], cellParams);
        tableRow2.addView(keyViews[6], cellParams);
        tableRow2.addView(digitButtons[6], cellParams);
        this.table.addView(tableRow2, rowParams);
        TableRow tableRow3 = new TableRow(AppContextHolder.context);
        // Row 3: digits 7 and 8, the down arrow, digits 9 and 0.
        tableRow3.addView(digitButtons[7], cellParams);
        tableRow3.addView(digitButtons[8], cellParams);
        tableRow3.addView(keyViews[3], cellParams);
        tableRow3.addView(digitButtons[9], cellParams);
        tableRow3.addView(digitButtons[0], cellParams);
        this.table.addView(tableRow3, rowParams);
        TableRow tableRow4 = new TableRow(AppContextHolder.context);
        // Row 4 has four cells: left soft key, '*', '#', right soft key.
        tableRow4.addView(keyViews[0], cellParams);
        tableRow4.addView(keyViews[1], cellParams);
        tableRow4.addView(keyViews[7], cellParams);
        tableRow4.addView(keyViews[8], cellParams);
        this.table.addView(tableRow4, rowParams);
        this.table.setBackgroundColor(-3355444);
        // Key events that reach the table are forwarded to the host surface by KeypadKeyListener.
        this.table.setOnKeyListener(this.keyListener);
    }

    final LinearLayout getLayout() {
        // TableLayout extends LinearLayout, so the table is returned directly.
        return this.table;
    }
}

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

/**
 * Builds an on-screen phone keypad as a TableLayout and routes its presses to the host canvas.
 * Every instance adds itself to activeKeypads for the shared repeat thread.
 */
final class KeypadLayout {
    CanvasBase host;
    private TableLayout table;
    /**
     * Static, so one repeat thread serves all keypads, and only the first keypad constructed
     * starts it.
     */
    private static Thread repeatThread;
    private boolean visible;
    volatile boolean repeating;
    static ArrayList activeKeypads = new ArrayList();
    View.OnKeyListener keyListener = new KeypadKeyListener(this);
    View.OnTouchListener touchListener = new KeypadTouchListener(this);
    /**
     * -1 means no key is held. The touch listener sets it on down and resets it on up.
     */
    int pressedCode = -1;

    private KeypadLayout(CanvasBase canvas, boolean z) {
        this.host = canvas;
        this.visible = z;
        activeKeypads.add(this);
        if (repeatThread == null) {
            repeatThread = new KeyRepeatThread(this);
            repeatThread.start();
        }
        buildLayout();
    }

    public static KeypadLayout create(CanvasBase canvas, boolean z) {
        return new KeypadLayout(canvas, z);
    }

    private void buildLayout() {
        this.table = new TableLayout(AppContextHolder.context);
        // Digit button ids 0–9 equal their digit, and the touch listener maps them to codes 48–57.
        Button[] buttonArr = new Button[10];
        for (int i = 0; i < 10; i++) {
            buttonArr[i] = new Button(AppContextHolder.context);
            buttonArr[i].setId(i);
            buttonArr[i].setText(String.valueOf(i));
            buttonArr[i].setGravity(1);
            buttonArr[i].setOnTouchListener(this.touchListener);
        }
        View[] viewArr = new View[9];
        // Ids 100–108 hold the soft keys, '*', '#', OK and four arrows. The index i2 - 100 picks
        // the widget and its slot in viewArr.
        for (int i2 = 100; i2 < 109; i2++) {
            // The arrows are one play icon rotated: 270° points up, 90° down, 180° left, and case
            // 6 uses it unrotated for right.
            Bitmap decodeResource = BitmapFactory.decodeResource(AppContextHolder.resources, android.R.drawable.ic_media_play);
            Matrix matrix = new Matrix();
            View view;
            switch (i2 - 100) {
                case 0:
                    view = new Button(AppContextHolder.context);
                    Button button = (Button) view;
                    button.setText("左软键");
                    break;
                case 1:
                    view = new Button(AppContextHolder.context);
                    Button button2 = (Button) view;
                    button2.setText("*");
                    break;
                case 2:
                    ImageButton imageButton2 = new ImageButton(AppContextHolder.context);
                    matrix.setRotate(270.0f);
                    imageButton2.setImageBitmap(Bitmap.createBitmap(decodeResource, 0, 0, decodeResource.getWidth(), decodeResource.getHeight(), matrix, true));
                    view = imageButton2;
                    break;
                case 3:
                    ImageButton imageButton3 = new ImageButton(AppContextHolder.context);
                    matrix.setRotate(90.0f);
                    imageButton3.setImageBitmap(Bitmap.createBitmap(decodeResource, 0, 0, decodeResource.getWidth(), decodeResource.getHeight(), matrix, true));
                    view = imageButton3;
                    break;
                case 4:
                    view = new Button(AppContextHolder.context);
                    Button button3 = (Button) view;
                    button3.setText("OK");
                    break;
                case 5:
                    ImageButton imageButton4 = new ImageButton(AppContextHolder.context);
                    matrix.setRotate(180.0f);
                    imageButton4.setImageBitmap(Bitmap.createBitmap(decodeResource, 0, 0, decodeResource.getWidth(), decodeResource.getHeight(), matrix, true));
                    view = imageButton4;
                    break;
                case 6:
                    view = new ImageButton(AppContextHolder.context);
                    ((ImageButton) view).setImageResource(android.R.drawable.ic_media_play);
                    break;
                case 7:
                    view = new Button(AppContextHolder.context);
                    Button button4 = (Button) view;
                    button4.setText("#");
                    break;
                case 8:
                    view = new Button(AppContextHolder.context);
                    Button button5 = (Button) view;
                    button5.setText("右软键");
                    break;
                default:
                    view = null;
                    break;
            }
            // KeypadTouchListener switches on the id set here, so these ids and its key-code table
            // must change together.
            view.setId(i2);
            view.setOnTouchListener(this.touchListener);
            view.setPadding(0, 0, 0, 0);
            // Each button gets its own focus listener, which hands focus back to the canvas
            // surface.
            view.setOnFocusChangeListener(new KeypadFocusListener(this));
            viewArr[i2 - 100] = view;
        }
        CanvasBase canvas = this.host;
        // Each cell is a fifth of the display width and 40 px high. A 480 px display gives 96 px
        // cells.
        int displayWidth = CanvasBase.getDisplayWidth() / 5;
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(displayWidth, 40, 1.0f);
        TableLayout.LayoutParams layoutParams2 = new TableLayout.LayoutParams(-1, 40, 1.0f);
        // Row 1 holds 1, 2, the up arrow, 3 and 4.
        TableRow tableRow = new TableRow(AppContextHolder.context);
        tableRow.addView(buttonArr[1], layoutParams);
        tableRow.addView(buttonArr[2], layoutParams);
        tableRow.addView(viewArr[2], layoutParams);
        tableRow.addView(buttonArr[3], layoutParams);
        tableRow.addView(buttonArr[4], layoutParams);
        this.table.addView(tableRow, layoutParams2);
        // Row 2 holds 5, left, OK, right and 6, the middle row of the d-pad.
        TableRow tableRow2 = new TableRow(AppContextHolder.context);
        tableRow2.addView(buttonArr[5], layoutParams);
        tableRow2.addView(viewArr[5], layoutParams);
        tableRow2.addView(viewArr[4], layoutParams);
        tableRow2.addView(viewArr[6], layoutParams);
        tableRow2.addView(buttonArr[6], layoutParams);
        this.table.addView(tableRow2, layoutParams2);
        // Row 3 holds 7, 8, the down arrow, 9 and 0.
        TableRow tableRow3 = new TableRow(AppContextHolder.context);
        tableRow3.addView(buttonArr[7], layoutParams);
        tableRow3.addView(buttonArr[8], layoutParams);
        tableRow3.addView(viewArr[3], layoutParams);
        tableRow3.addView(buttonArr[9], layoutParams);
        tableRow3.addView(buttonArr[0], layoutParams);
        this.table.addView(tableRow3, layoutParams2);
        // Row 4 has only four cells: left soft key, '*', '#' and right soft key.
        TableRow tableRow4 = new TableRow(AppContextHolder.context);
        tableRow4.addView(viewArr[0], layoutParams);
        tableRow4.addView(viewArr[1], layoutParams);
        tableRow4.addView(viewArr[7], layoutParams);
        tableRow4.addView(viewArr[8], layoutParams);
        this.table.addView(tableRow4, layoutParams2);
        // -3355444 is ARGB 0xFFCCCCCC, an opaque light grey.
        this.table.setBackgroundColor(-3355444);
        // Hardware keys that reach the table are forwarded to the canvas surface.
        this.table.setOnKeyListener(this.keyListener);
    }

    /**
     * TableLayout extends LinearLayout, so the table itself is returned.
     */
    final LinearLayout getLayout() {
        return this.table;
    }
}

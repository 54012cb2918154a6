package main;

import android.content.Intent;

import app.engine.PacketHandler;

import javax.microedition.midlet.MIDlet;

import service.MyService;

public class GameMidlet extends MIDlet {

    public static GameMidlet instance;

    public javax.microedition.ui.Display display;

    Settings settings;

    public GameMidlet() {
        super();
        // Each new GameMidlet overwrites the static instance, so it always points at the latest
        // one built.
        instance = this;
        settings = new Settings();
    }

    public static String getUid() { return "uuuuuu"; }
    public static String getSid() { return "ssssss"; }
    public static void noopA() {}
    public static void noopB() {}

    public static String getNullValue() { return null; }

    /**
     * Order matters: the display and form slot 0 must exist and the game must be initialised before
     * the display receives it. A failure there is only logged, and start still runs.
     */
    @Override
    protected final void startApp() {
        display = javax.microedition.ui.Display.getInstance(this);
        PacketHandler.setSlot(new GameMain(this), PacketHandler.MENU_SLOT);
        PacketHandler.getGame().init();
        try {
            display.setCurrent(PacketHandler.getGame());
        } catch (Exception e) {
            e.printStackTrace();
        }
        PacketHandler.getGame().start();

        startService(new Intent(this, MyService.class));
    }

    @Override
    protected final void pauseApp() {
        PacketHandler.getGame().pause();
    }

    /**
     * Back from a pause (pauseApp stopped the game's loop), the loop runs again. On the first launch
     * this follows startApp, whose start has the loop running already.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (display != null)
            PacketHandler.getGame().start();
    }

    @Override
    protected final void destroyApp() {
        // The game ends: its loop stops and its server connection is closed before it finishes.
        PacketHandler.getGame().exit();
    }

    public final void exitApp() {
        try {
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Forwards text from the input dialog to chat through a lazily created singleton: submitLogin
 * writes the outgoing line into the game's chatText and then asks ChatManager to send on the
 * chosen channel, and cancelLogin clears that text.
 */
package game;

import app.engine.PacketHandler;

import main.ChatManager;

/**
 * 文字输入框（LoginDialog）的接收者：玩家输入的文字作为聊天发出.
 * <p>
 * ChatManager.mode 1 is the private line: the dialog's second field names the receiver and the
 * text goes out as 0x12000001 with "receiver:text". Otherwise the text goes to the active channel
 * (0x12000000).
 */
public final class GameCore {
    private static GameCore instance;

    public static GameCore getInstance() {
        if (instance == null) {
            instance = new GameCore();
        }
        return instance;
    }

    /** The dialog was cancelled: the typed text is dropped. */
    public final void cancelLogin() {
        PacketHandler.getGame().chatText = "";
    }

    /**
     * chatText is filled before sendChannel is called; receiver is used only in mode 1.
     */
    public final void submitLogin(String text, String receiver) {
        if (ChatManager.mode == 1) {
            PacketHandler.getGame().chatText = receiver + ":" + text;
            ChatManager.sendChannel(0x12000001);
        } else {
            PacketHandler.getGame().chatText = text;
            ChatManager.sendChannel(0x12000000);
        }
    }
}

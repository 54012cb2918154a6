/*
 * Runnable that, when run, shows the game midlet's nextScreen; it holds its PassportTask owner.
 */
package main;

import app.engine.PacketHandler;

final class RefreshTask implements Runnable {
    final PassportTask owner;

    RefreshTask(PassportTask owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        PacketHandler.getGame().midlet.show(PacketHandler.getGame().midlet.nextScreen);
    }
}

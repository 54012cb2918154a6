package main;

import java.io.IOException;

/**
 * Loads primarySource off the calling thread. An IOException is only logged.
 */
final class LoaderThreadA extends Thread {

    final Loader loader;

    LoaderThreadA(Loader p_loader) {
        loader = p_loader;
    }

    @Override
    public final void run() {
        try {
            loader.load(Loader.primarySource);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

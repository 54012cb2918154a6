package main;

import java.io.IOException;

/**
 * Same as the other loader threads, except it reads secondarySource.
 */
final class LoaderThreadE extends Thread {

    final Loader loader;

    LoaderThreadE(Loader p_loader) {
        loader = p_loader;
    }

    @Override
    public final void run() {
        try {
            loader.load(Loader.secondarySource);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

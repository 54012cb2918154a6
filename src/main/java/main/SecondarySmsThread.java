/*
 * Runs one SmsJob on its own thread against secondaryNumber and only prints any IOException, so
 * callers learn the job ended only through job.done.
 */
package main;

import java.io.IOException;

/**
 * Same as PrimarySmsThread, except it sends to secondaryNumber.
 */
final class SecondarySmsThread extends Thread {

    final SmsJob job;

    SecondarySmsThread(SmsJob job) {
        this.job = job;
    }

    @Override
    public final void run() {
        try {
            job.send(SmsJob.secondaryNumber);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

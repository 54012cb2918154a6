/*
 * Runs one SmsJob on its own thread against the primary number. Errors never reach the caller, who
 * can poll job.done instead.
 */
package main;

import java.io.IOException;

/**
 * Sends an SmsJob to primaryNumber off the calling thread. An IOException is only logged.
 */
final class PrimarySmsThread extends Thread {

    final SmsJob job;

    PrimarySmsThread(SmsJob job) {
        this.job = job;
    }

    @Override
    public final void run() {
        try {
            job.send(SmsJob.primaryNumber);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

/*
 * Hands queued passport tasks to the game loop one at a time. enqueue may run on other threads, so
 * pending is always locked. current is only touched inside process, and the network flag is
 * refreshed before each step.
 */
package main;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.engine.PacketHandler;

import java.util.Vector;

/**
 * The run queue of passport requests. Tasks run one at a time, in the order they were queued:
 * the game loop calls process once per frame, which steps the current task until its state
 * reaches 4 and then takes the next one. The running task is not counted by pendingCount, so a
 * failing task can tell whether another one is still waiting behind it.
 */
public final class TaskQueue {

	private static Vector pending = new Vector();

	private static PassportTask current;

	public static void enqueue(PassportTask task) {
		if (task != null) {
			synchronized (pending) {
				pending.addElement(task);
			}
		}
	}

	public static int pendingCount() {
		synchronized (pending) {
			return pending.size();
		}
	}

	public static void process() {
		if (current == null) {
			synchronized (pending) {
				if (pending.size() == 0) {
					return;
				}
				// The head is read and removed under the same lock, so an enqueue running at the
				// same moment cannot disturb the handover.
				current = (PassportTask) pending.elementAt(0);
				pending.removeElementAt(0);
			}
		}
		// The phone's network, as service.MyService checks it: without it the step shows the tip and waits.
		NetworkInfo network = ((ConnectivityManager) PacketHandler.getGame().midlet.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// This is set before every step, so the running task always sees the network state of the
		// current frame.
		PassportTask.offline = network == null || !network.isAvailable();
		current.runStep();
		// A task that never reaches state 4 holds the queue, and every task queued after it waits.
		if (current.getState() == 4) {
			current = null;
		}
	}
}

/*
 * Timer callback that runs one push fetch on the given service each tick.
 */
package service;

import java.util.TimerTask;

final class PushTimerTask extends TimerTask {

	final MyService service;

	PushTimerTask(MyService service) {
		this.service = service;
	}

	@Override
	public final void run() {

		service.fetchPushMessages();
	}
}

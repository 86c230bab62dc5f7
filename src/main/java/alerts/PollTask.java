package alerts;

import ddd.dispair.eu.DDD_Thailand;

public final class PollTask implements Runnable {

	public final DDD_Thailand game;

	@Override
	public final void run() {
		// Nur wenn weder "trayce" noch "trshow" gesetzt sind, wird die Ansicht aufgefrischt
		if (this.game.getPref("trayce").equals("0")
				&& this.game.getPref("trshow").equals("0"))
			DDD_Thailand.refreshView(this.game);
		// The task is reposted every 32 ms even when the refresh is skipped; only removing the
		// callback from glView ends the loop.
		DDD_Thailand.glView.postDelayed(this, 32);
	}

	public PollTask(DDD_Thailand game) {
		this.game = game;
	}

}

package com.brisato.lib.utils;

public interface TaskListener {

	/**
	 * Called on the dispatcher's handler. state is 11 while the request runs, then 0 or -1.
	 */
	void onTaskEvent(int taskId, int state, NetworkTask task);
}

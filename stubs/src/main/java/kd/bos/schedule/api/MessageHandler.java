package kd.bos.schedule.api;

/**
 * Stand-in of the host's handler of the messages a running task gets from its watcher (a stop
 * asked for on the progress form). The stand-in's tasks run at once and get none.
 */
public interface MessageHandler {

	void onMessage(String message);
}

package kd.bos.schedule.api;

/** Stand-in of the host's kinds of scheduled jobs: run at once (REALTIME) or by a plan (BIZ). */
public enum JobType {
	REALTIME, BIZ
}

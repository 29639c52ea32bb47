package kd.bos.db.tx;

/**
 * Stand-in of the host's transaction handle. Closing the outermost handle commits, or rolls back
 * when any handle of the transaction was marked for rollback.
 */
public class TXHandle implements AutoCloseable {

	TXHandle() {
	}

	public void markRollback() {
		TX.markRollback();
	}

	@Override
	public void close() {
		TX.end();
	}
}

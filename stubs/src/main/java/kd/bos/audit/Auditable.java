package kd.bos.audit;

/**
 * Stand-in of the host's audited piece of work: closing it ends the audit (see {@link Audit}).
 */
public interface Auditable extends AutoCloseable {

	@Override
	void close();
}

package kd.bos.service.operation;

import java.util.Locale;

/**
 * Stand-in of the host's standard operations: what an operation writes inside its transaction,
 * between the plug-ins' beginOperationTransaction and endOperationTransaction.
 * <ul>
 * <li>{@code save}: inserts or updates the data entities with their entries (EntityStore.save).</li>
 * <li>{@code delete}: deletes the data entities with their entries (EntityStore.delete).</li>
 * <li>{@code submit}, {@code unsubmit}, {@code audit}, {@code unaudit}: move the data status kept
 * in the field "billstatus" (bills) or else "status" (base data): submit A to B, unsubmit B to A,
 * audit B to C, unaudit C to A ({@link kd.bos.entity.validate.BillStatus}); a data entity in another
 * status fails the operation's status check. The data entities are then saved.</li>
 * <li>{@code enable}, {@code disable}: set the field "enable" to '1' or '0' and save.</li>
 * <li>{@code donothing}: writes nothing; the plug-ins do the work (every key that is not one of the
 * above, unless the registration gives it a type).</li>
 * </ul>
 */
public enum OperationType {
	SAVE, DELETE, SUBMIT, UNSUBMIT, AUDIT, UNAUDIT, ENABLE, DISABLE, DONOTHING;

	/** The type of a key, or null when the key names no standard operation. */
	public static OperationType of(String key) {
		if (key == null) {
			return null;
		}
		for (OperationType t : values()) {
			if (t.key().equals(key.trim().toLowerCase(Locale.ROOT))) {
				return t;
			}
		}
		return null;
	}

	public String key() {
		return name().toLowerCase(Locale.ROOT);
	}
}

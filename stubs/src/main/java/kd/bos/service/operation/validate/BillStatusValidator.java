package kd.bos.service.operation.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.BillStatus;
import kd.bos.service.operation.OperationType;

/**
 * Stand-in of the host's status check of the status operations (see {@link OperationType}): submit
 * needs status A (or none yet), unsubmit and audit need B, unaudit needs C. The status is the field
 * "billstatus" of bills, else "status". The operation puts this check first in its validators.
 */
public class BillStatusValidator extends AbstractValidator {

	private final OperationType type;

	public BillStatusValidator(OperationType type) {
		this.type = type;
	}

	/** The field that holds the data status of the entity's objects, or null when it has none. */
	public static String statusField(kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType entityType) {
		if (entityType.getProperty("billstatus") != null) {
			return "billstatus";
		}
		return entityType.getProperty("status") != null ? "status" : null;
	}

	/** The status the operation needs. */
	public static BillStatus from(OperationType type) {
		switch (type) {
			case SUBMIT:
				return BillStatus.A;
			case UNSUBMIT:
			case AUDIT:
				return BillStatus.B;
			case UNAUDIT:
				return BillStatus.C;
			default:
				throw new IllegalArgumentException(type + " does not change the data status");
		}
	}

	/** The status the operation leaves. */
	public static BillStatus to(OperationType type) {
		switch (type) {
			case SUBMIT:
				return BillStatus.B;
			case AUDIT:
				return BillStatus.C;
			case UNSUBMIT:
			case UNAUDIT:
				return BillStatus.A;
			default:
				throw new IllegalArgumentException(type + " does not change the data status");
		}
	}

	@Override
	public void validate() {
		BillStatus need = from(type);
		for (ExtendedDataEntity e : getDataEntities()) {
			String field = statusField(e.getDataEntity().getDynamicObjectType());
			if (field == null) {
				addErrorMessage(e, "entity " + getEntityKey() + " has no status field; it can not " + type.key() + ".");
				continue;
			}
			String status = e.getDataEntity().getString(field);
			boolean ok = need.name().equals(status)
					|| (need == BillStatus.A && (status == null || status.trim().isEmpty()));
			if (!ok) {
				addErrorMessage(e, String.format("%s %s has status %s, not %s; it can not %s.", getEntityKey(),
						e.getDataEntity().getPkValue(), status, need, type.key()));
			}
		}
	}
}

package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum;

/**
 * The audit an adjustment's page runs when the model audits automatically (parameter CM046): a flow
 * operation of the auto-audit kind, from submitted or ratified to audited.
 */
public class AdjustAutoAuditOperation extends AdjustFlowOperation {

	/**
	 * This adds nothing to the flow operation except the auto-audit type.
	 */
	public AdjustAutoAuditOperation(Long modelId, List<Long> pkids) {
		super(modelId, pkids, AdjustOperTypeEnum.AUTOAUDITOPERATION);
	}
}

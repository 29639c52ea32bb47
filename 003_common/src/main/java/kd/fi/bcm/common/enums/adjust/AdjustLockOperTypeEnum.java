/*
 * Describes the two locks on adjustment entry data, each with a numeric operation type, the entity
 * key the lock applies to, a strict-mode flag and a localized name. The accessors have no get
 * prefix, and both constants use strict mode.
 */
package kd.fi.bcm.common.enums.adjust;

import kd.fi.bcm.common.enums.MultiLangEnumBridge;

/**
 * @desription 分录数据修改操作锁枚举
 * 
 */
public enum AdjustLockOperTypeEnum {

	CommonLocker(0,"bcm_rptadjust",true, new MultiLangEnumBridge("分录数据修改", "AdjustLockOperTypeEnum_1", "fi-bcm-common")),
	RecomputeLocker(1,"bcm_rptadjustdata",true, new MultiLangEnumBridge("分录数据重算", "AdjustLockOperTypeEnum_2", "fi-bcm-common"));

	private int opType;
	private MultiLangEnumBridge opName;
	private String entityKey;
	private boolean isStrict;//true——严格锁模式 false——非严格锁模式
	
	/**
	 * The name comes last in the arguments although it is the second field declared, so new
	 * constants must follow this argument order.
	 */
	private AdjustLockOperTypeEnum(int opType,String entityKey,boolean isStrict, MultiLangEnumBridge opName) {
        this.opType = opType;
        this.opName = opName;
        this.entityKey = entityKey;
        this.isStrict = isStrict;
	}
	
	public int opType() {
		return this.opType;
	}
	
	public String opName() {
		return this.opName.loadKDString();
	}
	
	public String entityKey() {
		return this.entityKey;
	}
	
	public boolean isStrict() {
		return this.isStrict;
	}
}

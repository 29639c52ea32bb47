// the AUDITOPERATION operation of MA on the adjustments 34010
var L = java.lang.Long;
new Packages.kd.fi.bcm.business.adjust.operation.AdjustFlowOperation(L.valueOf(30), java.util.Arrays.asList(L.valueOf(34010)),
    Packages.kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum.AUDITOPERATION)

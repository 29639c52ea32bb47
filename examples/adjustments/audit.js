// the AUDITOPERATION operation of MA on the adjustments 34001 34002
var L = java.lang.Long;
new Packages.kd.fi.bcm.business.adjust.operation.AdjustFlowOperation(L.valueOf(30), java.util.Arrays.asList(L.valueOf(34001), L.valueOf(34002)),
    Packages.kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum.AUDITOPERATION)

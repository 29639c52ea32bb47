// the COMITOPERATION operation of MA on the adjustments 34011
var L = java.lang.Long;
new Packages.kd.fi.bcm.business.adjust.operation.AdjustFlowOperation(L.valueOf(30), java.util.Arrays.asList(L.valueOf(34011)),
    Packages.kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum.COMITOPERATION)

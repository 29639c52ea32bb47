// the COMITOPERATION operation of MA on the adjustments 34001 34002 34003 34004 34007 34008 34009
var L = java.lang.Long;
new Packages.kd.fi.bcm.business.adjust.operation.AdjustFlowOperation(L.valueOf(30), java.util.Arrays.asList(L.valueOf(34001), L.valueOf(34002), L.valueOf(34003), L.valueOf(34004), L.valueOf(34007), L.valueOf(34008), L.valueOf(34009)),
    Packages.kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum.COMITOPERATION)

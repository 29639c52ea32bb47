// the BACKOPERATION operation of MA on the adjustments 34001
var L = java.lang.Long;
new Packages.kd.fi.bcm.business.adjust.operation.AdjustFlowCancelOperation(L.valueOf(30), java.util.Arrays.asList(L.valueOf(34001)),
    Packages.kd.fi.bcm.common.enums.adjust.AdjustOperTypeEnum.BACKOPERATION)

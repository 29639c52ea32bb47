// what an adjustment page of MA (Actual, FY2023 January) resolves typed input with
var ctx = new Packages.kd.fi.bcm.business.adjust.operation.AdjustOperationContext(30, 31902, 32002, 32102);
new Packages.kd.fi.bcm.business.adjust.inputReader.AdjustInputMemberReader(ctx)

// What the list of work papers hands to the paper page: the papers P001 (January) and P002
// (February) of model INV (60), as the page's custom parameter "reportpostman" takes it (serialized).
var list = new java.util.ArrayList();
list.add(java.lang.Long.valueOf(61801));
list.add(java.lang.Long.valueOf(63101));
new Packages.kd.fi.bcm.formplugin.invest.multi.InvSheetReportPostman(60, list).serialize();

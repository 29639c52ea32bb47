// K6: the data-collect records (bcm_datacollect) saved by DataCollectUtil.saveDataCollects: a new
// record of E02's PL and a change of the record of E01's BS (its status set back to "0"); the value
// is the number of records handed over.
var Data = Packages.kd.bos.servicehelper.BusinessDataServiceHelper;
var QFilter = Packages.kd.bos.orm.query.QFilter;
var Long = java.lang.Long;
var list = new java.util.ArrayList();
var fresh = Data.newDynamicObject("bcm_datacollect");
fresh.set("model", Long.valueOf(81000));
fresh.set("scenario", Long.valueOf(81462));
fresh.set("fy", Long.valueOf(81402));
fresh.set("period", Long.valueOf(81452));
fresh.set("org", Long.valueOf(81204));
fresh.set("template", Long.valueOf(3000000202));
fresh.set("collectstatus", "0");
list.add(fresh);
var old = Data.loadSingle("bcm_datacollect", "collectstatus", [new QFilter("org", "=", Long.valueOf(81203))]);
old.set("collectstatus", "0");
list.add(old);
Packages.kd.fi.bcm.business.util.DataCollectUtil.saveDataCollects(list);
list.size()

// The filter the difference query is opened with (serialized, as its caller sends it): MA's
// adjustment rows of Actual, FY2023, January and February.
var QFilter = Packages.kd.bos.orm.query.QFilter;
var filters = new java.util.ArrayList();
filters.add(new QFilter("model", "=", java.lang.Long.valueOf(30)));
filters.add(new QFilter("scenario", "=", java.lang.Long.valueOf(31902)));
filters.add(new QFilter("year", "=", java.lang.Long.valueOf(32002)));
var periods = new java.util.ArrayList();
periods.add(java.lang.Long.valueOf(32102));
periods.add(java.lang.Long.valueOf(32103));
filters.add(new QFilter("period", "in", periods));
Packages.kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(filters);

// The intercompany member S02 as the member picker of a paper cell returns it.
Packages.kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(java.lang.Long.valueOf(6805), "bcm_icmembertree");

// The org S01 as the member picker of a paper's investee cell returns it.
Packages.kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(java.lang.Long.valueOf(6704), "bcm_entitymembertree");

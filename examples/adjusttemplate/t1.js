// The id of the saved template T1 (the page of an existing template is opened with it).
Packages.kd.bos.servicehelper.QueryServiceHelper.queryOne("bcm_papertemplate", "id",
    [new Packages.kd.bos.orm.query.QFilter("number", "=", "T1")]).getLong("id");

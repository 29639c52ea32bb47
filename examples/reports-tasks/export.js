// K1: the background export of several reports (ReportMultiExportTask): export.apply(templates,
// mode) exports the templates' reports (ids, comma separated) of E01, E02 and an org RT does not
// have (99) in FY2024 January, Actual: mode "excel" one Excel file per template, "zip" packed into
// one zip, "ini" and "xml" the JQ exports (one file per report, packed). The value is what the
// task fed back, with the names of the files in the zip and the text of the first INI or XML file.
var Long = java.lang.Long;
new java.util.function.BiFunction({
  apply: function (templates, mode) {
    var ids = new java.util.ArrayList();
    var parts = String(templates).split(",");
    for (var i = 0; i < parts.length; i++) {
      ids.add(Long.valueOf(parts[i]));
    }
    var service = new Packages.kd.fi.bcm.formplugin.report.ReportMultiExportService(81000, 81462, 81402, 81452, ids,
        java.util.Arrays.asList(Long.valueOf(81203), Long.valueOf(81204), Long.valueOf(99)));
    var m = String(mode);
    service.isPackDownload = m == "zip";
    service.isJQExport = m == "ini" || m == "xml";
    service.isExportINI = m == "ini";
    service.isExportXml = m == "xml";
    var params = new java.util.HashMap();
    params.put("service", Packages.kd.fi.bcm.common.util.ObjectSerialUtil.toByteSerialized(service));
    var task = new Packages.kd.fi.bcm.formplugin.report.ReportMultiExportTask();
    task.execute(Packages.kd.bos.context.RequestContext.get(), params);
    var data = task.getCustomData().get(0);
    var out = new java.util.LinkedHashMap();
    out.put("progress", task.getProgress().toString());
    out.put("message", data.get("message"));
    out.put("fileList", data.get("fileList"));
    out.put("fileNm2OrgMap", data.get("fileNm2OrgMap"));
    out.put("noEffOrgs", data.get("noEffOrgs"));
    out.put("files", data.get("data").size());
    var files = Packages.kd.bos.fileservice.FileServiceFactory.getAttachmentFileService();
    if (data.get("data").size() == 1 && String(data.get("data").get(0)).endsWith(".zip")) {
      var zip = new java.util.zip.ZipInputStream(files.getInputStream(data.get("data").get(0)));
      var names = new java.util.ArrayList();
      var first = null;
      var entry;
      while ((entry = zip.getNextEntry()) != null) {
        names.add(entry.getName());
        if (first == null && !String(entry.getName()).endsWith(".xls")) {
          first = new java.lang.String(zip.readAllBytes(), "UTF-8");
        }
      }
      out.put("zip", names);
      if (first != null) {
        out.put("first", first);
      }
    }
    return out;
  }
});

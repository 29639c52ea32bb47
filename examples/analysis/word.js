// J2 the disclosure editor's Word file in the file service: a new file of template T01 (its name
// kept in the path as written), the same name again (overwritten), a copy saved as (a new name, the
// old file kept beside it when the name is taken), and the file overwritten at its URL.
var Helper = Packages.kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;
var Files = Packages.kd.bos.fileservice.FileServiceFactory.getAttachmentFileService();
function bytes(text) { return new java.io.ByteArrayInputStream(new java.lang.String(text).getBytes("UTF-8")); }
function read(url) { return new java.lang.String(Files.getInputStream(url).readAllBytes(), "UTF-8"); }
var lines = [];
var url = Helper.saveAsNew(bytes("附注 v1"), "fidm", "fidm_template", java.lang.Long.valueOf("7000000601"), "年报 附注");
lines.push("new: " + url + " -> " + read(url));
url = Helper.saveAsNew(bytes("附注 v2"), "fidm", "fidm_template", java.lang.Long.valueOf("7000000601"), "年报 附注");
lines.push("again: " + url + " -> " + read(url));
var data = new java.util.HashMap();
data.put("formId", "fidm_template");
data.put("pkId", java.lang.Long.valueOf("7000000602"));
var copy1 = Helper.saveAsNew(url, "附注副本", data);
var copy2 = Helper.saveAsNew(url, "附注副本", data);
lines.push("save as: " + copy1 + " -> " + read(copy1));
lines.push("save as again: " + copy2 + " -> " + read(copy2));
var over = Helper.saveAsNew(copy1, "附注副本", bytes("附注 v3"));
lines.push("overwrite: " + over + " -> " + read(over));
lines.join("\n");

// The entry page shown at the bottom of the template page (bcm_adjusttemplate_tmp) returns the
// entries picked in it, one map of column keys to values per entry, as message "returnEntry" to
// the template page (run by the shell's "message" action, which gives the page as view): cash
// 1001 debited 60 and payables 2001 credited 60.
var PI = Packages.kd.fi.bcm.formplugin.pageinteraction;
function line(account, side, amount, text) {
  var m = new java.util.LinkedHashMap();
  m.put("Account", account);
  m.put(side, new java.math.BigDecimal(amount));
  m.put("description", text);
  return m;
}
var picked = new java.util.LinkedHashMap();
picked.put("e1", line("1001", "debit", "60", "收回借款"));
picked.put("e2", line("2001", "credit", "60", "应付借款"));
PI.PageInteraction.deliver(view, new PI.CommandParam("bcm_adjusttemplate_tmp", "bcm_adjustpapertempedit", "returnEntry", picked));

// The entry page returns no entry (nothing picked in it): message "returnEntry" with an empty map.
var PI = Packages.kd.fi.bcm.formplugin.pageinteraction;
PI.PageInteraction.deliver(view, new PI.CommandParam("bcm_adjusttemplate_tmp", "bcm_adjustpapertempedit", "returnEntry", new java.util.LinkedHashMap()));

// H1 calculation of E01 and E02 (their rules: profit), conversion of E02 and E04 (E04 has no HKD
// rate: its run fails with the message), contribution of G01's children (process CC)
mc.service.executeCalculate(mc.fixed("E01,E02"), mc.service.getDefaultCalculateCondition());
mc.service.executeConvert(mc.fixed("E02,E04"), null);
mc.service.execContribution(mc.fixed("G01"));
mc.progress()

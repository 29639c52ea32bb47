// a multi-currency row of E02 on payables (2001): 100 USD entered on the credit side before
// conversion, converted into the default currency CNY and into HKD (no currency of MA)
var L = java.lang.Long;
var node = new Packages.kd.fi.bcm.business.adjust.inputReader.ConvertMoneyNode();
node.setAccNum("2001");
node.setCurrencyNumber("CNY");
node.getDimComb().put("Entity", L.valueOf(31104));
var before = node.getCvtBeforMoneyNode();
before.setCurrencyNumber("USD");
before.setCredit(new java.math.BigDecimal("100"));
before.setSummoney(new java.math.BigDecimal("100"));
before.setIschanged(true);
node.getOtherMoneyNode("HKD");
node

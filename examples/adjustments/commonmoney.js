// a single-currency row on revenue (6001, a credit account): 30 entered as a debit
var node = new Packages.kd.fi.bcm.business.adjust.inputReader.CurrencyMoneyNode();
node.setAccNum("6001");
node.setCurrencyNumber("CNY");
node.setDebit(new java.math.BigDecimal("30"));
node

"org=G01,type=EQUITY_ONLY"

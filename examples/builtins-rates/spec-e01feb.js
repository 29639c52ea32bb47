"org=E01,period=M_M02"

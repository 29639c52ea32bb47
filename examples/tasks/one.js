java.lang.Integer.valueOf(1)

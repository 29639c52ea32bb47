java.lang.Integer.valueOf(2)

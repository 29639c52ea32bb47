"b2:e9|c3;b2:e9|c3|nocurrency"

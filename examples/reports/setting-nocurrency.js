"b2:e9|c3|nocurrency"

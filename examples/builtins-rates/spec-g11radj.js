"org=G11,proc=RAdj"

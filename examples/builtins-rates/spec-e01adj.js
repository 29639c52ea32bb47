"org=E01,proc=ADJ"

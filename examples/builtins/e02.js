var orgNum = "E02"; orgNum

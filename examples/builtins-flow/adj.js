var flowProcess = "ADJ"; flowProcess

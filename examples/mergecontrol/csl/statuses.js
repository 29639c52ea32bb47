// the merge-control records of MC01 in Actual: statuses per org
mc.statuses()

// H1 one-key consolidation of G01: its orgs calculated, converted into their parent's currency and
// summed up the tree (E04's merge is cancelled); the progress record of the run
mc.service.execAllMerge(mc.fixed("G01"));
mc.progress()

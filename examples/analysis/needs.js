// J2 the single-value datasets multi-value DS04 needs: its row R1 takes DS01, its row R2 a
// calculation of DS01, DS02 and DS03
var util = new Packages.kd.fi.bcm.business.disclosure.util.DataSetTurnFormulaUtil();
var needs = util.getRelatedSingleDataSetIdFromId(java.lang.Long.valueOf("7000000504"),
    new Packages.kd.fi.bcm.business.formula.calculate.CalculateService(),
    new Packages.kd.fi.bcm.business.disclosure.calculate.DataSetCalculateHelper());
"needs " + needs + "; rows " + util.getDataSetNumbers(java.lang.Long.valueOf("7000000504")) + "; calculations "
    + util.getCalDataSetFromId(java.lang.Long.valueOf("7000000504"));

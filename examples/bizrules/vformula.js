// B2: the scripts of v() formulas of a calculation logic (BizRuleFunctionV): a sum, a term with a
// getRate call, an if with a comparison; and a formula whose target is no v() formula (refused).
// The value is one line per formula: the script, or the message of the refusal.
var V = Packages.kd.fi.bcm.business.bizrule.logicconfig.function.BizRuleFunctionV;
var formulas = [
    "v('A@A100')=v('A@A101')+v('A@A102')",
    "v('A@A500')=v('A@A300')*getRate(\"ctx.E.EC\",\"ctx.C.number\",\"ClosingRate\",\"RateCommon\")",
    "v('A@A400')=if(v('A@A300')>0,v('A@A300')*0.25,0)",
    "v('A@A400')=if(v('A@A300')=0,1,2)",
    "100=v('A@A101')"
];
var lines = [];
formulas.forEach(function (f) {
    try {
        lines.push(new V(f, f).generateFunctionScript());
    } catch (e) {
        lines.push("refused: " + (e.javaException ? e.javaException.getMessage() : e));
    }
});
lines.join("\n")

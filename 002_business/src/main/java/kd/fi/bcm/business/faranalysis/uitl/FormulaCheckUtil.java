package kd.fi.bcm.business.faranalysis.uitl;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.common.Pair;

/**
 * Checks of the formula texts that datasets turn into (V_DM_V("M01","E.E01,FY.FY2021","",""),
 * V_DM_EX("M01","EXT","E.E01",...) and the like): where their quoted arguments are, and that a
 * member combination names no dimension twice.
 */
public class FormulaCheckUtil {

	private FormulaCheckUtil() {
	}

	/**
	 * The positions, among the formula's quoted arguments, of the model (p1) and of the member
	 * combination (p2): 0 and 1 for the model formulas, 0 and 2 for the extension-model formulas
	 * (*_EX, whose second argument is the extension model); p2 is -1 for a text that is no formula
	 * with a member combination.
	 */
	public static Pair<Integer, Integer> getParamIndex(String formula) {
		List<String> parts = new LinkedList<>();
		String name = getParamIndexExp(formula, parts);
		if (name == null) {
			return Pair.onePair(-1, -1);
		}
		// An extension-model formula has the extension model second, so its combination is third:
		// V_DM_EX("M01","EXT","E.E01") gives 2.
		int exp = name.endsWith("_EX") ? 2 : 1;
		// With too few quoted arguments there is no combination: V_DM_V("M01") has one, so p2 is
		// -1.
		return Pair.onePair(0, parts.size() > exp ? exp : -1);
	}

	/**
	 * Puts the quoted arguments of the formula into the list, in order; the formula's function
	 * name, or null when the text is no formula (no name followed by an argument list).
	 */
	public static String getParamIndexExp(String formula, List<String> formulaPartList) {
		if (formula == null) {
			return null;
		}
		String t = formula.trim();
		int open = t.indexOf('(');
		// The text must start with a name of letters and underscores and end with ")"; "(1+2)" and
		// "F1(...)" are no formulas.
		if (open <= 0 || !t.endsWith(")") || !t.substring(0, open).matches("[A-Za-z_]+")) {
			return null;
		}
		// Only quoted arguments are listed, so positions count quoted arguments alone.
		formulaPartList.addAll(VDmFormula.quotedArgs(t.substring(open + 1, t.length() - 1)));
		// The name is upper-cased so that "_EX" is found whatever the case.
		return t.substring(0, open).toUpperCase();
	}

	/**
	 * Refuses a formula whose member combination names a dimension twice ("E.E01,E.E02"); the
	 * variable, when given, is the one whose value brought the dimension in. Items that are no
	 * "dimension.member" (a variable not replaced yet) are passed over.
	 */
	public static void checkDimRepeat(String formula, String variable) {
		Pair<Integer, Integer> index = getParamIndex(formula);
		if (index.p2 < 0) {
			return;
		}
		List<String> parts = new LinkedList<>();
		// The arguments are read again, as getParamIndex keeps its list to itself.
		getParamIndexExp(formula, parts);
		Set<String> dims = new HashSet<>();
		for (String item : parts.get(index.p2).split(",")) {
			String[] dm = VDmFormula.splitDimAndMemb(item);
			if (dm.length < 2) {
				continue;
			}
			// Dimensions are compared without case: "e.E01,E.E02" repeats E.
			if (!dims.add(dm[0].toUpperCase())) {
				if (variable == null) {
					throw new KDBizException(String.format(ResManager.loadKDString("“维度组合”中维度 %s 重复。",
							"FormulaCheckUtil_0", "fi-bcm-business"), dm[0]));
				}
				throw new KDBizException(String.format(ResManager.loadKDString("变量 %1$s 替换后“维度组合”中维度 %2$s 重复。",
						"FormulaCheckUtil_1", "fi-bcm-business"), variable, dm[0]));
			}
		}
	}
}

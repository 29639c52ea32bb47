package kd.fi.bcm.spread.formula;

import java.util.ArrayList;
import java.util.List;

/**
 * Shields the texts ("...") of formulas while they are taken apart: encode puts a place holder
 * (#S0#, #S1#...) for each text, so that operators, commas and parentheses inside texts are not
 * read as the formula's own; decode puts the texts back. One service keeps the texts of the
 * formulas it encoded.
 */
public class EncoderService {

	private final List<String> texts = new ArrayList<>();

	/** The formula with each quoted text (quotes included) replaced by its place holder. */
	public String encode(String formula) {
		if (formula == null) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < formula.length()) {
			char ch = formula.charAt(i);
			if (ch != '"') {
				out.append(ch);
				i++;
				continue;
			}
			int end = i + 1;
			while (end < formula.length()) {
				if (formula.charAt(end) == '"') {
					// Two quotes in a row inside a text are an escaped quote, not the text's end,
					// so both are skipped together.
					if (end + 1 < formula.length() && formula.charAt(end + 1) == '"') {
						end += 2;
						continue;
					}
					break;
				}
				end++;
			}
			// The formula ended before a closing quote was found.
			if (end >= formula.length()) {
				throw new IllegalArgumentException("unclosed text in formula: " + formula);
			}
			// For example, IF(A1="x,y",1,2) becomes IF(A1=#S0#,1,2) with "x,y" (quotes included)
			// stored as text 0. Numbers keep counting up across encode calls.
			out.append("#S").append(texts.size()).append('#');
			texts.add(formula.substring(i, end + 1));
			i = end + 1;
		}
		return out.toString();
	}

	/** The text with each place holder replaced by the text it stands for. */
	public String decode(String text) {
		if (text == null) {
			return null;
		}
		String out = text;
		// Each place holder ends with '#', so #S1# never matches inside #S10#. Texts from every
		// earlier encode are applied, so any formula this service encoded can be decoded.
		for (int i = texts.size() - 1; i >= 0; i--) {
			out = out.replace("#S" + i + "#", texts.get(i));
		}
		return out;
	}
}

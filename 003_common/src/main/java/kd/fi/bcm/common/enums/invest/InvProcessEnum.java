package kd.fi.bcm.common.enums.invest;

import java.util.ArrayList;
import java.util.List;

/**
 * The process members an investment elimination template may post to: the elimination of equity
 * (EOE), the elimination journal (EJE) and the elimination adjustment (ERAdj). A template's process
 * combo keeps each as a one-character index.
 */
public enum InvProcessEnum {

	EOE('1', "EOE"),
	EJE('2', "EJE"),
	ERAdj('3', "ERAdj");

	private final char index;
	private final String number;

	InvProcessEnum(char index, String number) {
		this.index = index;
		this.number = number;
	}

	/** The combo index of the process member with the number; ' ' when the number is none of them. */
	public static char getIndex(String number) {
		// For example, getIndex("EJE") gives '2'; a null or unknown number gives ' '.
		for (InvProcessEnum e : values()) {
			if (e.number.equals(number)) {
				return e.index;
			}
		}
		// A char cannot be null, so ' ' stands for no match.
		return ' ';
	}

	/** The process member number of a combo index; null when the index is none of them. */
	public static String getNumber(char index) {
		for (InvProcessEnum e : values()) {
			// For example, getNumber('3') gives "ERAdj"; any other char gives null.
			if (e.index == index) {
				return e.number;
			}
		}
		return null;
	}

	/** The numbers of all the processes, in a new list the caller may change. */
	public static List<String> getAllNumber() {
		List<String> numbers = new ArrayList<>();
		for (InvProcessEnum e : values()) {
			numbers.add(e.number);
		}
		return numbers;
	}
}

package kd.fi.bcm.common.disclosure.util;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The "$cur" members of disclosure formulas: "$cur" is the current (default) member of a
 * dimension; "$cur-1" or "$cur+2" shift it along the fiscal years (FY) or the periods (P) of the
 * model.
 */
public class DmPeriodAndFyUtil {

	/** "$cur", a sign and the offset (any text; an integer to be used). */
	private static final Pattern CUR_OFFSET = Pattern.compile("^\\$cur\\s*([+-])\\s*(\\S+)$", Pattern.CASE_INSENSITIVE);

	private DmPeriodAndFyUtil() {
	}

	/** Whether the member is a shifted current member ("$cur-1", "$CUR+2"). */
	public static boolean validCur(String member) {
		// The member is trimmed first. A bare "$cur" has no sign and offset, so it does not match.
		return member != null && CUR_OFFSET.matcher(member.trim()).matches();
	}

	/**
	 * The offset of a shifted current member: an Integer ("$cur-1" gives -1); the offset text when
	 * it is no integer; 0 for a member that is no shifted current member.
	 */
	public static Object getCurOffset(String member) {
		// A null member or one that is no shifted current member gives offset 0.
		Matcher m = member == null ? null : CUR_OFFSET.matcher(member.trim());
		if (m == null || !m.matches()) {
			return 0;
		}
		String text = m.group(2);
		try {
			int offset = Integer.parseInt(text);
			// The sign applies to the parsed text, so "$cur-1" gives -1 and "$cur+2" gives 2.
			return "-".equals(m.group(1)) ? -offset : offset;
		} catch (NumberFormatException e) {
			// Text that does not parse, including a value past the int range, comes back as sign
			// plus text. "$cur+x" gives "+x".
			return m.group(1) + text;
		}
	}

	/**
	 * The member the offset leads to from the current member: for FY the fiscal year that many
	 * years away (FY2021 and -1 give FY2020); for P the period that many places away among the
	 * model's periods in their order. The model is the one with the show number. A member the
	 * shift leaves the model's members with is refused.
	 */
	public static String getPeriodOrFyByOffset(String shownumber, String dim, String cur, Object offset) {
		// Any offset that is not a Number, such as the text from getCurOffset, counts as 0, so the
		// current member is returned.
		int off = offset instanceof Number ? ((Number) offset).intValue() : 0;
		if (off == 0) {
			return cur;
		}
		if ("FY".equalsIgnoreCase(dim)) {
			// The fiscal year is computed from its number alone, with no query. "FY2021" with -1
			// gives "FY2020".
			Matcher m = Pattern.compile("^(\\D*)(\\d+)$").matcher(cur);
			if (m.matches()) {
				return m.group(1) + (Integer.parseInt(m.group(2)) + off);
			}
			// A year number with no trailing digits is refused.
			throw notFound(cur, off);
		}
		// Every dimension other than FY is treated as a period.
		List<String> periods = new ArrayList<>();
		// Only leaf periods of the model count, ordered by dseq and then number. The offset is a
		// position in this list.
		for (DynamicObject p : QueryServiceHelper.query("bcm_periodmembertree", "number",
				new QFilter[] { new QFilter("model.shownumber", "=", shownumber), new QFilter("isleaf", "=", Boolean.TRUE) },
				"dseq,number")) {
			periods.add(p.getString("number"));
		}
		int at = periods.indexOf(cur);
		// A period outside the list is refused, and so is a shift past either end; there is no
		// wrap into another year. With M_M01 to M_M12, M_M12 and +1 gives index 12, which equals
		// the size.
		if (at < 0 || at + off < 0 || at + off >= periods.size()) {
			throw notFound(cur, off);
		}
		return periods.get(at + off);
	}

	private static KDBizException notFound(String cur, int off) {
		return new KDBizException(String.format(ResManager.loadKDString("成员 %1$s 偏移 %2$s 后的成员不存在。",
				"DmPeriodAndFyUtil_0", "fi-bcm-common"), cur, off));
	}
}

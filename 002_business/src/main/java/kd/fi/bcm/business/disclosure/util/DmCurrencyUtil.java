package kd.fi.bcm.business.disclosure.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.collections4.map.MultiKeyMap;

import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * The org-relative currencies of financial data queries: EC (an org's own currency), PC (the
 * currency of its parent org) and DC (the currency data of its processes is kept in: the own one
 * for the report processes, the parent's for the consolidation ones).
 */
public class DmCurrencyUtil {

	/** The processes of an org's own report, kept in its own currency. */
	public static final List<String> REPORT_PROCESSES = Arrays.asList("IRpt", "Rpt", "EIRpt");

	private DmCurrencyUtil() {
	}

	/**
	 * What each org's code stands for: org and code (EC, DC, PC, of the currencies asked) to the
	 * real currencies. DC stands for the own currency when the processes asked are report
	 * processes, the parent's when they are consolidation processes, both with all processes (or
	 * a mix). An org the model lacks, or whose currency is not set, is left out.
	 */
	public static MultiKeyMap<String, Object> handleECDC(String cube, List<String> entitys, List<String> currencys,
			List<String> processs, boolean allProcess) {
		MultiKeyMap<String, Object> map = new MultiKeyMap<>();
		// With processes Rpt and one consolidation process, both flags are true, so DC gives the
		// own currency and then the parent's.
		boolean report = allProcess || processs.stream().anyMatch(REPORT_PROCESSES::contains);
		boolean cons = allProcess || processs.stream().anyMatch(p -> !REPORT_PROCESSES.contains(p));
		for (String org : entitys) {
			IDNumberTreeNode node = MemberReader.findEntityMemberByNum(cube, org);
			if (node == IDNumberTreeNode.NotFoundTreeNode) {
				continue;
			}
			String own = node.getCurrency();
			IDNumberTreeNode parent = node.getParent();
			// An org with no parent, such as the root, gives no PC, and DC adds nothing for the
			// consolidation side.
			String parentCurrency = parent == null ? null : parent.getCurrency();
			for (String c : currencys) {
				// Codes are matched and kept in upper case, so "dc" is looked up and stored as
				// "DC".
				String code = c.toUpperCase(Locale.ENGLISH);
				// A set, so an org whose own and parent currency are the same lists that currency
				// once.
				Set<String> real = new LinkedHashSet<>();
				if ("EC".equals(code) || "DC".equals(code) && report) {
					add(real, own);
				}
				if ("PC".equals(code) || "DC".equals(code) && cons) {
					add(real, parentCurrency);
				}
				// A code with no currency set gets no entry rather than an empty list.
				if (!real.isEmpty()) {
					map.put(org, code, new ArrayList<>(real));
				}
			}
		}
		return map;
	}

	private static void add(Collection<String> real, String currency) {
		if (currency != null && !currency.isEmpty()) {
			real.add(currency);
		}
	}
}

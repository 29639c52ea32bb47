package kd.fi.bcm.business.adjust.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.adjust.AdjustEntryRowTypeEnum;
import kd.fi.bcm.common.util.DynUtils;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * The difference rows of adjustments of a scenario, year and period. The rows of a group
 * (groupnum) balance in each currency (debits equal credits); where converting them leaves a
 * currency out of balance, a difference row on the model's rate-difference account (parameter
 * RateDiffAccount, an account number) takes up the gap:
 * <ul>
 * <li>multi-currency adjustments: a currency whose rows do not balance though the group's amounts
 * before conversion do gets an exchange-rate difference row (RATE_DIFF);</li>
 * <li>single-currency adjustments: a currency the rows were converted into (not the default) that
 * does not balance gets a currency difference row (CURR_DIFF); an unbalanced default currency is an
 * error of the entry, not a difference.</li>
 * </ul>
 * A difference row takes the members of the first row of its group and currency, the difference
 * on the side that balances the group, and comes after the adjustment's rows. Difference rows made
 * before are not counted (they are replaced).
 */
public class AdjustRateDiffCreateService {

	/**
	 * Properties not copied to a difference row: its amounts, rate and description are its own,
	 * set below or left empty.
	 */
	private static final List<String> AMOUNTS = Arrays.asList("debit", "credit", "summoney", "rate", "cvtbeforedebit",
			"cvtbeforecredit", "cvtbeforesummoney", "description");

	private final long diffAccountId;
	private final boolean diffAccountDebit;

	/** Throws when the scenario, year or period is unknown or the model has no rate-difference account. */
	public AdjustRateDiffCreateService(Long modelId, Long sceneId, Long yearId, Long periodId) {
		String modelNum = MemberReader.findModelNumberById(modelId);
		if (modelNum == null || MemberReader.findScenaMemberById(modelId, sceneId) == IDNumberTreeNode.NotFoundTreeNode
				|| MemberReader.findFyMemberById(modelId, yearId) == IDNumberTreeNode.NotFoundTreeNode
				|| MemberReader.findPeriodMemberById(modelId, periodId) == IDNumberTreeNode.NotFoundTreeNode) {
			throw new KDBizException(ResManager.loadKDString("体系、情景、财年或期间不存在。", "AdjustRateDiffCreateService_0",
					"fi-bcm-business"));
		}
		DynamicObject param = QueryServiceHelper.queryOne("bcm_configsetting", "value",
				new QFBuilder("model", "=", modelId).add("number", "=", "RateDiffAccount").toArray());
		String accountNum = param == null ? null : param.getString("value");
		IDNumberTreeNode account = accountNum == null || accountNum.trim().isEmpty() ? IDNumberTreeNode.NotFoundTreeNode
				: MemberReader.findMemberByNumber(modelNum, "Account", accountNum.trim());
		if (account == IDNumberTreeNode.NotFoundTreeNode) {
			throw new KDBizException(ResManager.loadKDString("体系未设置汇率差科目（参数RateDiffAccount）。",
					"AdjustRateDiffCreateService_1", "fi-bcm-business"));
		}
		this.diffAccountId = account.getId();
		// Fixes the sign of a difference row's balance; a debit account or one with no direction
		// counts as debit.
		this.diffAccountDebit = !DrCRDirectEnum.CREDIT.getOIndex().equals(account.getProperty("drcrdirect"));
	}

	/** The difference rows (not saved) of the rows of one adjustment. */
	public List<DynamicObject> createRateDiffSingleElim(List<DynamicObject> entries, boolean multipleCurrency) {
		Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
		// Per group, the default-currency rows' debit minus credit before conversion; non-zero
		// means the entry itself was out of balance, which no rate difference explains.
		Map<Object, BigDecimal> baseBalance = new LinkedHashMap<>();
		int dseq = 0;
		for (DynamicObject entry : entries) {
			// Earlier difference rows are neither grouped nor numbered, so the rows made here
			// replace them instead of adding to them.
			if (isDiffRow(entry)) {
				continue;
			}
			// Difference rows are numbered after the highest dseq of the other rows: rows 1 to 5
			// give differences 6, 7 and so on.
			dseq = Math.max(dseq, entry.getInt("dseq"));
			// Insertion order keeps difference rows in the order their group and currency first
			// appear.
			groups.computeIfAbsent(entry.getString("groupnum") + "|" + DynUtils.getBaseId(entry, "currency"),
					k -> new ArrayList<>()).add(entry);
			if (entry.getBoolean("isdefaultcurrency")) {
				baseBalance.merge(entry.getString("groupnum"),
						entry.getBigDecimal("cvtbeforedebit").subtract(entry.getBigDecimal("cvtbeforecredit")), BigDecimal::add);
			}
		}
		List<DynamicObject> diffs = new ArrayList<>();
		for (List<DynamicObject> rows : groups.values()) {
			DynamicObject first = rows.get(0);
			BigDecimal balance = BigDecimal.ZERO;
			for (DynamicObject row : rows) {
				balance = balance.add(row.getBigDecimal("debit")).subtract(row.getBigDecimal("credit"));
			}
			if (balance.signum() == 0) {
				continue;
			}
			AdjustEntryRowTypeEnum type;
			if (multipleCurrency) {
				if (baseBalance.getOrDefault(first.getString("groupnum"), BigDecimal.ZERO).signum() != 0) {
					continue;
				}
				type = AdjustEntryRowTypeEnum.RATE_DIFF;
			} else {
				if (first.getBoolean("isdefaultcurrency")) {
					continue;
				}
				type = AdjustEntryRowTypeEnum.CURR_DIFF;
			}
			// The difference is the negated balance: debits 100.00 and credits 99.98 give 0.02, so
			// the row credits 0.02 and the currency balances.
			diffs.add(diffRow(first, balance.negate(), type, ++dseq));
		}
		return diffs;
	}

	private static boolean isDiffRow(DynamicObject entry) {
		String type = entry.getString("entryrowtype");
		return Integer.toString(AdjustEntryRowTypeEnum.CURR_DIFF.getValue()).equals(type)
				|| Integer.toString(AdjustEntryRowTypeEnum.RATE_DIFF.getValue()).equals(type);
	}

	/** A row like the template row on the difference account, debit for a positive difference. */
	private DynamicObject diffRow(DynamicObject template, BigDecimal difference, AdjustEntryRowTypeEnum type, int dseq) {
		DynamicObject row = BusinessDataServiceHelper.newDynamicObject(template.getDynamicObjectType().getName());
		for (IDataEntityProperty p : template.getDynamicObjectType().getProperties()) {
			// The id is left for the new row, and collections are not shared with the template.
			if (!"id".equals(p.getName()) && !AMOUNTS.contains(p.getName()) && !(p instanceof DynamicCollectionProperty)) {
				row.set(p.getName(), template.get(p.getName()));
			}
		}
		row.set("account", diffAccountId);
		row.set("entryrowtype", Integer.toString(type.getValue()));
		row.set("dseq", dseq);
		// The difference goes on one side only, as a positive amount; the other side stays null.
		row.set("debit", difference.signum() > 0 ? difference : null);
		row.set("credit", difference.signum() > 0 ? null : difference.negate());
		// A credit of 0.02 gives summoney 0.02 on a credit account and -0.02 on a debit account.
		row.set("summoney", diffAccountDebit ? difference : difference.negate());
		return row;
	}
}

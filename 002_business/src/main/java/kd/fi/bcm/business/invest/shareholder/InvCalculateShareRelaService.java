package kd.fi.bcm.business.invest.shareholder;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.shareholder.model.InvRelationSearchConfig;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Recalculates the shareholdings of merge nodes in a scenario, year and period. Static stock: each
 * relation's equivalent ratio (equvscale), the node's share in the investee held through the
 * relation (the node's share in the holder, over every chain of holdings inside the node, times the
 * relation's ratio), the node's top companies (holders inside the node that no one inside
 * holds) counting 100% and holders outside the node nothing. Dynamic stock: each dynamic ratio's
 * confirmed share (confirmsharescale), its opening plus its change ratio. Calculation type 1 takes
 * every row, any other type only the rows without a value yet. The nodes are those of the range
 * (calcRange) already. Ratios are percentages.
 */
public class InvCalculateShareRelaService {

	private static final String RELATION = "bcm_invrelation";
	private static final String DYNAMIC = "bcm_dynamicstockratio";
	private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

	private final InvRelationSearchConfig config;
	private final boolean isCalcStaticStock;
	private final boolean isCalcDynamicStock;
	private final int calcType;
	private final Set<Long> orgSet;
	private final String modelNumber;

	public InvCalculateShareRelaService(InvRelationSearchConfig config, boolean isCalcStaticStock, boolean isCalcDynamicStock,
			int calcType, int calcRange, Set<Long> orgSet) {
		this.config = config;
		this.isCalcStaticStock = isCalcStaticStock;
		this.isCalcDynamicStock = isCalcDynamicStock;
		this.calcType = calcType;
		this.orgSet = orgSet;
		// Read once, because the member lookups below go by the model's number rather than its id.
		this.modelNumber = MemberReader.findModelNumberById(config.getModelId());
	}

	/**
	 * The reasons the calculation cannot run: a node that is no merge node (a leaf), and for static
	 * stock an investee whose direct ratios inside a node add up to more than 100%.
	 */
	public List<String> doCheck() {
		List<String> errors = new ArrayList<>();
		for (Long nodeId : orgSet) {
			IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, nodeId);
			// A leaf gets only the merge-node error; its ratios are not summed.
			if (node.isLeaf()) {
				errors.add(String.format(ResManager.loadKDString("组织%s不是合并节点。", "InvCalculateShareRelaService_0",
						"fi-bcm-business"), node.getNumber()));
				continue;
			}
			if (!isCalcStaticStock) {
				continue;
			}
			Map<Long, BigDecimal> sums = new HashMap<>();
			for (DynamicObject rela : relations(RELATION, "investeecompany,confirmscale", "orgunit", nodeId)) {
				// Every relation of the node counts towards the sum, whether its holder is inside
				// the node or not.
				sums.merge(rela.getLong("investeecompany.id"), nz(rela.getBigDecimal("confirmscale")), BigDecimal::add);
			}
			sums.forEach((investee, sum) -> {
				if (sum.compareTo(HUNDRED) > 0) {
					// The double %% gives a literal percent sign in the formatted message.
					errors.add(String.format(ResManager.loadKDString("合并节点%1$s中被投资公司%2$s的持股比例合计超过100%%。",
							"InvCalculateShareRelaService_1", "fi-bcm-business"), node.getNumber(),
							MemberReader.findEntityMemberById(modelNumber, investee).getNumber()));
				}
			});
		}
		return errors;
	}

	/** Writes the equivalent ratios and the confirmed dynamic shares of the nodes. */
	public void doCalculate() {
		for (Long nodeId : orgSet) {
			// Per node, static stock is saved before dynamic stock, and each kind is saved in its
			// own call.
			if (isCalcStaticStock) {
				calcStatic(nodeId);
			}
			if (isCalcDynamicStock) {
				calcDynamic(nodeId);
			}
		}
	}

	/** Whether a static relation of the nodes is used by investment rules (so rules may run on the result). */
	public boolean isSupportRuleExc() {
		for (Long nodeId : orgSet) {
			// Stops at the first relation used by a rule.
			for (DynamicObject rela : relations(RELATION, "isusedinvrule", "orgunit", nodeId)) {
				if (rela.getBoolean("isusedinvrule")) {
					return true;
				}
			}
		}
		return false;
	}

	private void calcStatic(Long nodeId) {
		DynamicObject[] relas = relations(RELATION, "shareholder,investeecompany,confirmscale,equvscale", "orgunit", nodeId);
		IDNumberTreeNode node = MemberReader.findEntityMemberById(modelNumber, nodeId);
		Set<String> inside = new HashSet<>();
		// Inside means below the node, matched by number; this is what decides whether a holder
		// counts.
		node.getAllChildren().forEach(c -> inside.add(c.getNumber()));
		Set<String> investees = new HashSet<>();
		for (DynamicObject rela : relas) {
			if (inside.contains(rela.getDynamicObject("shareholder").getString("number"))) {
				// Only investees of holders inside the node get a share from the chains. Holders
				// inside that are no such investee are the top companies.
				investees.add(rela.getDynamicObject("investeecompany").getString("number"));
			}
		}
		// the node's share in each org: its top companies hold themselves fully, the others by the
		// chains of holdings (repeated as often as there are relations, enough for every chain)
		Map<String, BigDecimal> share = new HashMap<>();
		// Each round rebuilds the shares from those of the previous round only, so a chain of n
		// holdings needs n rounds. Example: A, a top company, holds B at 60 and B holds C at 50.
		// Round 0 gives B 0.6 and C 0; round 1 gives C 0.6 × 50 / 100 = 0.3.
		for (int round = 0; round <= relas.length; round++) {
			Map<String, BigDecimal> next = new HashMap<>();
			for (DynamicObject rela : relas) {
				next.merge(rela.getDynamicObject("investeecompany").getString("number"), viaRelation(rela, inside, investees, share),
						BigDecimal::add);
			}
			share = next;
		}
		List<DynamicObject> changed = new ArrayList<>();
		for (DynamicObject rela : relas) {
			// With any type but 1, a stored zero counts as no value and is recalculated; a
			// non-zero value is kept and not saved.
			if (calcType != 1 && nz(rela.getBigDecimal("equvscale")).signum() != 0) {
				continue;
			}
			// The share is turned back into a percentage with 4 decimals: 0.3 becomes 30.0000.
			rela.set("equvscale", viaRelation(rela, inside, investees, share).multiply(HUNDRED).setScale(4, RoundingMode.HALF_UP));
			changed.add(rela);
		}
		SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
	}

	/**
	 * The node's share in the relation's investee that it holds through the relation: the node's
	 * share in the holder (a top company inside the node 1, a holder outside the node 0) times the
	 * relation's ratio.
	 */
	private static BigDecimal viaRelation(DynamicObject rela, Set<String> inside, Set<String> investees,
			Map<String, BigDecimal> share) {
		String holder = rela.getDynamicObject("shareholder").getString("number");
		BigDecimal holderShare = !inside.contains(holder) ? BigDecimal.ZERO
				: !investees.contains(holder) ? BigDecimal.ONE : share.getOrDefault(holder, BigDecimal.ZERO);
		// The intermediate shares keep 10 decimals, so rounding only takes effect in the final
		// 4-decimal percentage.
		return holderShare.multiply(nz(rela.getBigDecimal("confirmscale"))).divide(HUNDRED, 10, RoundingMode.HALF_UP);
	}

	private void calcDynamic(Long nodeId) {
		List<DynamicObject> changed = new ArrayList<>();
		for (DynamicObject ratio : relations(DYNAMIC, "confirmopenscale,confirmchangescale,confirmsharescale", "merge", nodeId)) {
			if (calcType != 1 && nz(ratio.getBigDecimal("confirmsharescale")).signum() != 0) {
				continue;
			}
			// An empty opening or change ratio counts as 0, e.g. an opening of 40 with no change
			// gives 40.
			ratio.set("confirmsharescale", nz(ratio.getBigDecimal("confirmopenscale")).add(nz(ratio.getBigDecimal("confirmchangescale"))));
			changed.add(ratio);
		}
		SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
	}

	private DynamicObject[] relations(String entity, String fields, String nodeField, Long nodeId) {
		QFBuilder qf = new QFBuilder("model", "=", config.getModelId()).add("scenario", "=", config.getScenarioId())
				.add("year", "=", config.getYearId()).add("period", "=", config.getPeriodId()).add(nodeField, "=", nodeId);
		if (RELATION.equals(entity)) {
			// Only static relations carry the delete flag; dynamic ratios are taken without it.
			qf.add("isdelete", "=", "0");
		}
		// id is always loaded in front of the given fields, so the saved rows keep their identity.
		return BusinessDataServiceHelper.load(entity, "id," + fields, qf.toArray());
	}

	private static BigDecimal nz(BigDecimal v) {
		return v == null ? BigDecimal.ZERO : v;
	}
}

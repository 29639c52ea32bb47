package kd.fi.bcm.business.allinone.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.business.model.SimpleItem;

/**
 * What one run of the merge control works on (one-key consolidation, calculation, conversion,
 * contribution): the model, the org, the year, period and scenario, whether the steps run even
 * when their data did not change (force), the steps skipped, the user, the progress record the run
 * reports to, and named values of the run (the orgs chosen, the progress records per org). Handed
 * to the consolidation service of a node as the JSON text of {@link #toString()} and read back by
 * {@link #parse(String)} (the named values stay with the caller).
 */
public class ExecuteContext implements Serializable {

	private static final long serialVersionUID = 1L;

	private final SimpleItem model;
	private final SimpleItem org;
	private final SimpleItem fy;
	private final SimpleItem period;
	private final SimpleItem scenario;
	private final boolean forceExec;
	private long userId;
	private long progressId;
	private long entryOrgId;
	private boolean cslInOne;
	private boolean entryCtx;
	private boolean singleCalc;
	private boolean csl;
	private boolean fromRpt;
	private String tempids;
	private String tmpscope;
	private boolean skipCheck;
	private boolean skipEcRule;
	private boolean skipPcRule;
	private boolean skipInvElim;
	private boolean skipCommPaperElim;
	private boolean skipIntrElim;
	/**
	 * Never written to the JSON text, so a parsed context starts with no named values.
	 */
	private final transient Map<String, Object> values = new HashMap<>();

	/**
	 * Any of the items may be null. toString leaves a null item out of the text, and parse reads
	 * it back as null.
	 */
	public ExecuteContext(SimpleItem model, SimpleItem org, SimpleItem fy, SimpleItem period, SimpleItem scenario,
			boolean forceExec) {
		this.model = model;
		this.org = org;
		this.fy = fy;
		this.period = period;
		this.scenario = scenario;
		this.forceExec = forceExec;
	}

	public SimpleItem getModel() {
		return model;
	}

	public SimpleItem getOrg() {
		return org;
	}

	public SimpleItem getFy() {
		return fy;
	}

	public SimpleItem getPeriod() {
		return period;
	}

	public SimpleItem getScenario() {
		return scenario;
	}

	public boolean isForceExec() {
		return forceExec;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getProgressId() {
		return progressId;
	}

	/**
	 * The dispatchers change this for each org and restore it afterwards.
	 */
	public void setProgressId(long progressId) {
		this.progressId = progressId;
	}

	/** The org the user started a one-key consolidation on. */
	public long getEntryOrgId() {
		return entryOrgId;
	}

	public void setEntryOrgId(long entryOrgId) {
		this.entryOrgId = entryOrgId;
	}

	/** Whether the run is (part of) a one-key consolidation of an org tree. */
	public boolean isCslInOne() {
		return cslInOne;
	}

	public void setCslInOne(boolean cslInOne) {
		this.cslInOne = cslInOne;
	}

	/** Whether this is the context the run started with (not one made for an org below). */
	public boolean isEntryCtx() {
		return entryCtx;
	}

	public void setEntryCtx(boolean entryCtx) {
		this.entryCtx = entryCtx;
	}

	/** Whether the org is consolidated alone (its children's results taken as they are). */
	public boolean isSingleCalc() {
		return singleCalc;
	}

	public void setSingleCalc(boolean singleCalc) {
		this.singleCalc = singleCalc;
	}

	/** Whether the node's pass is the consolidation of its children (else its own calculation). */
	public boolean isCsl() {
		return csl;
	}

	public void setCsl(boolean csl) {
		this.csl = csl;
	}

	public boolean isFromRpt() {
		return fromRpt;
	}

	public void setFromRpt(boolean fromRpt) {
		this.fromRpt = fromRpt;
	}

	/** The report templates a run from a report is limited to (ids, comma-separated). */
	public String getTempids() {
		return tempids;
	}

	public void setTempids(String tempids) {
		this.tempids = tempids;
	}

	public String getTmpscope() {
		return tmpscope;
	}

	public void setTmpscope(String tmpscope) {
		this.tmpscope = tmpscope;
	}

	public boolean isSkipCheck() {
		return skipCheck;
	}

	public void setSkipCheck(boolean skipCheck) {
		this.skipCheck = skipCheck;
	}

	public boolean isSkipEcRule() {
		return skipEcRule;
	}

	public void setSkipEcRule(boolean skipEcRule) {
		this.skipEcRule = skipEcRule;
	}

	public boolean isSkipPcRule() {
		return skipPcRule;
	}

	public void setSkipPcRule(boolean skipPcRule) {
		this.skipPcRule = skipPcRule;
	}

	public boolean isSkipInvElim() {
		return skipInvElim;
	}

	public void setSkipInvElim(boolean skipInvElim) {
		this.skipInvElim = skipInvElim;
	}

	public boolean isSkipCommPaperElim() {
		return skipCommPaperElim;
	}

	public void setSkipCommPaperElim(boolean skipCommPaperElim) {
		this.skipCommPaperElim = skipCommPaperElim;
	}

	public boolean isSkipIntrElim() {
		return skipIntrElim;
	}

	public void setSkipIntrElim(boolean skipIntrElim) {
		this.skipIntrElim = skipIntrElim;
	}

	/** Keeps a named value of the run. */
	public void put(String key, Object value) {
		values.put(key, value);
	}

	/**
	 * The conversion path of the run's org: the org and the orgs above it up to the top, each as
	 * (number, currency number), the org first; its data is converted along it (the second step is
	 * the currency of the org's parent). Read from the model's org tree at each call.
	 */
	public java.util.List<kd.fi.bcm.common.Pair<String, String>> getNowPaths() {
		java.util.List<kd.fi.bcm.common.Pair<String, String>> paths = new java.util.ArrayList<>();
		kd.fi.bcm.common.cache.IDNumberTreeNode node = kd.fi.bcm.common.cache.MemberReader.findEntityMemberById(model.getId(), org.getId());
		// Stops at a missing node, at the not-found sentinel, at a non-positive id, or at the
		// "Entity" root. For example, A01 (CNY) under G01 (USD) under Entity gives [(A01, CNY),
		// (G01, USD)]. An unknown org gives an empty list.
		while (node != null && node != kd.fi.bcm.common.cache.IDNumberTreeNode.NotFoundTreeNode && node.getId() > 0
				&& !"Entity".equals(node.getNumber())) {
			paths.add(kd.fi.bcm.common.Pair.onePair(node.getNumber(), node.getCurrency()));
			node = node.getParent();
		}
		return paths;
	}

	/**
	 * What the conversion of the run's extension data needs: the ids of the model, scenario, year,
	 * period and org (modelId, scenarioId, yearId, periodId, orgId), their numbers (model, scenario,
	 * year, period, org) and the currencies of the conversion path (path, see getNowPaths).
	 */
	public Map<String, Object> getExtConvertParams() {
		// Insertion order keeps the keys in the order listed above.
		Map<String, Object> params = new java.util.LinkedHashMap<>();
		params.put("modelId", model.getId());
		params.put("model", model.getNumber());
		params.put("scenarioId", scenario.getId());
		params.put("scenario", scenario.getNumber());
		params.put("yearId", fy.getId());
		params.put("year", fy.getNumber());
		params.put("periodId", period.getId());
		params.put("period", period.getNumber());
		params.put("orgId", org.getId());
		params.put("org", org.getNumber());
		java.util.List<String> path = new java.util.ArrayList<>();
		// Only the currencies are kept, and repeats stay: ["CNY", "USD"] in the example of
		// getNowPaths.
		getNowPaths().forEach(p -> path.add(p.p2));
		params.put("path", path);
		return params;
	}

	/** A named value of the run; null when none has the name. */
	public Object get(String key) {
		return values.get(key);
	}

	@Override
	public String toString() {
		// The ordered object keeps the keys in this order in the text.
		JSONObject json = new JSONObject(true);
		json.put("model", item(model));
		json.put("org", item(org));
		json.put("fy", item(fy));
		json.put("period", item(period));
		json.put("scenario", item(scenario));
		json.put("forceExec", forceExec);
		// The progress id travels with the text, so the node reports to the same record.
		json.put("userId", userId);
		json.put("progressId", progressId);
		json.put("entryOrgId", entryOrgId);
		json.put("cslInOne", cslInOne);
		json.put("entryCtx", entryCtx);
		json.put("singleCalc", singleCalc);
		json.put("csl", csl);
		json.put("fromRpt", fromRpt);
		json.put("tempids", tempids);
		json.put("tmpscope", tmpscope);
		json.put("skipCheck", skipCheck);
		json.put("skipEcRule", skipEcRule);
		json.put("skipPcRule", skipPcRule);
		json.put("skipInvElim", skipInvElim);
		json.put("skipCommPaperElim", skipCommPaperElim);
		json.put("skipIntrElim", skipIntrElim);
		return json.toJSONString();
	}

	/** The context of the JSON text of {@link #toString()}. */
	public static ExecuteContext parse(String text) {
		// Missing keys read as false for flags, 0 for ids and null for strings, which are also the
		// values of a new context.
		JSONObject json = JSONObject.parseObject(text);
		ExecuteContext ctx = new ExecuteContext(item(json, "model"), item(json, "org"), item(json, "fy"),
				item(json, "period"), item(json, "scenario"), json.getBooleanValue("forceExec"));
		ctx.userId = json.getLongValue("userId");
		ctx.progressId = json.getLongValue("progressId");
		ctx.entryOrgId = json.getLongValue("entryOrgId");
		ctx.cslInOne = json.getBooleanValue("cslInOne");
		ctx.entryCtx = json.getBooleanValue("entryCtx");
		ctx.singleCalc = json.getBooleanValue("singleCalc");
		ctx.csl = json.getBooleanValue("csl");
		ctx.fromRpt = json.getBooleanValue("fromRpt");
		ctx.tempids = json.getString("tempids");
		ctx.tmpscope = json.getString("tmpscope");
		ctx.skipCheck = json.getBooleanValue("skipCheck");
		ctx.skipEcRule = json.getBooleanValue("skipEcRule");
		ctx.skipPcRule = json.getBooleanValue("skipPcRule");
		ctx.skipInvElim = json.getBooleanValue("skipInvElim");
		ctx.skipCommPaperElim = json.getBooleanValue("skipCommPaperElim");
		ctx.skipIntrElim = json.getBooleanValue("skipIntrElim");
		return ctx;
	}

	private static JSONObject item(SimpleItem item) {
		if (item == null) {
			return null;
		}
		JSONObject json = new JSONObject(true);
		json.put("id", item.getId());
		json.put("number", item.getNumber());
		return json;
	}

	private static SimpleItem item(JSONObject json, String key) {
		JSONObject item = json.getJSONObject(key);
		// A missing or null key gives a null item.
		return item == null ? null : SimpleItem.newOne(item.getLong("id"), item.getString("number"));
	}
}

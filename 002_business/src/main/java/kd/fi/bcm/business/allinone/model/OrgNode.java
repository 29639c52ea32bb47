package kd.fi.bcm.business.allinone.model;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.common.PairList;

/**
 * An org as a consolidation sees it in a scenario, year and period: its id and number, its own
 * currency (EC) and its parent's (PC, the currency it is converted into), whether it is a leaf of
 * the org tree, whether its merge into its parent is cancelled (skip merge), and the children
 * taken into it (filled one level at a time by {@code OrgBuilder.extendDirectChildren}). Handed to
 * the consolidation service as the JSON text of {@link #toString()} (without its children) and read
 * back by {@link #parse(String)}.
 */
public class OrgNode {

	private final long id;
	private final String number;
	private final boolean leaf;
	private final String ec;
	private final String pc;
	private final boolean skipMerge;
	/**
	 * Not in the JSON text, so a parsed node has no children.
	 */
	private final List<OrgNode> children = new ArrayList<>();

	public OrgNode(long id, String number, boolean leaf, String ec, String pc, boolean skipMerge) {
		this.id = id;
		this.number = number;
		this.leaf = leaf;
		this.ec = ec;
		this.pc = pc;
		this.skipMerge = skipMerge;
	}

	public long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public boolean isLeaf() {
		return leaf;
	}

	/** The number of the org's own currency; null when it has none. */
	public String getEC() {
		return ec;
	}

	/** The number of the parent's currency (the org's data is converted into it); null at the top. */
	public String getPC() {
		return pc;
	}

	/** Whether the org's merge into its parent is cancelled in the period. */
	public boolean isSkipMerge() {
		return skipMerge;
	}

	public List<OrgNode> getChildren() {
		return children;
	}

	/** The children that are merged into the org (their merge not cancelled): id and number. */
	public PairList<Long, String> getMergeChildrenRelaWithParentPair() {
		// Keeps the order of the children, which is the order in which contributions run.
		PairList<Long, String> pairs = new PairList<>();
		for (OrgNode child : children) {
			if (!child.isSkipMerge()) {
				pairs.addPair(child.getId(), child.getNumber());
			}
		}
		return pairs;
	}

	@Override
	public String toString() {
		JSONObject json = new JSONObject(true);
		json.put("id", id);
		json.put("number", number);
		json.put("leaf", leaf);
		json.put("ec", ec);
		json.put("pc", pc);
		json.put("skipMerge", skipMerge);
		return json.toJSONString();
	}

	/** The node of the JSON text of {@link #toString()}. */
	public static OrgNode parse(String text) {
		JSONObject json = JSONObject.parseObject(text);
		// Missing keys read as 0, false or null.
		return new OrgNode(json.getLongValue("id"), json.getString("number"), json.getBooleanValue("leaf"),
				json.getString("ec"), json.getString("pc"), json.getBooleanValue("skipMerge"));
	}
}

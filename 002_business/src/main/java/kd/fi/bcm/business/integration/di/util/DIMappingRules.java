package kd.fi.bcm.business.integration.di.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.mapping.ExtendDim4ISSchemeService;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;

/**
 * The mapping rules of a data-integration scheme, one per target dimension of the model: the
 * source dimensions feeding it (in the mapping's order) and its member mappings, each from a
 * combination of source members (their numbers joined by ",") to a target member; a member
 * mapping with no source members gives the dimension's default member.
 * <p>
 * A simple mapping's number is "TARGET-SOURCE,SOURCE..."; a combined one names its target
 * dimension and source dimensions in its entries; a special one is used only while the scheme's
 * special mapping is on. An extension mapping (type "5", "DIMENSION-COLUMN") takes the column's
 * value as the member of the extension dimension.
 */
public class DIMappingRules {

	/** The rule of one target dimension. */
	public static final class Rule {
		private final String targetDim;
		private final List<String> sources = new ArrayList<>();
		private final Map<String, String> members = new LinkedHashMap<>();
		private String defaultMember;
		private boolean identity;

		Rule(String targetDim) {
			this.targetDim = targetDim;
		}

		/** The number of the target dimension. */
		public String getTargetDim() {
			return targetDim;
		}

		/** The source dimensions feeding the target, lower case, in order. */
		public List<String> getSources() {
			return sources;
		}

		/** The member the rule gives regardless of the source, or null. */
		public String getDefaultMember() {
			return defaultMember;
		}

		/** The source member combinations ("," joined, in the order of the sources) mapped to the member. */
		public List<String> sourcesOf(String targetMember) {
			List<String> keys = new ArrayList<>();
			for (Map.Entry<String, String> e : members.entrySet()) {
				if (e.getValue().equals(targetMember)) {
					keys.add(e.getKey());
				}
			}
			return keys;
		}

		/** The target member of a source row's values (by source dimension), the default when none is mapped. */
		public String map(Map<String, String> sourceValues) {
			if (identity) {
				// The first source's trimmed value is the member itself; blank or missing gives
				// the default.
				String v = sources.isEmpty() ? null : sourceValues.get(sources.get(0));
				return v == null || v.trim().isEmpty() ? defaultMember : v.trim();
			}
			List<String> key = new ArrayList<>();
			for (String s : sources) {
				String v = sourceValues.get(s);
				key.add(v == null ? "" : v.trim());
			}
			// Sources [acct, subj] with values "1001 " and "A" look up "1001,A".
			String target = members.get(String.join(",", key));
			return target != null ? target : defaultMember;
		}
	}

	private final Map<String, Rule> rules = new LinkedHashMap<>();

	private DIMappingRules() {
	}

	/** The rules of the scheme. */
	public static DIMappingRules of(long schemeId) {
		DIMappingRules result = new DIMappingRules();
		boolean special = DIIntegrationUtil.getSpecialMappingStatus(schemeId);
		DynamicObject[] maps = BusinessDataServiceHelper.load("bcm_isdimmap",
				"number,mappedtype,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension",
				new QFilter[]{new QFilter("scheme", "=", schemeId)}, "mappedtype,id");
		Map<Long, Rule> byMap = new HashMap<>(16);
		Set<Rule> specialRules = new HashSet<>();
		for (DynamicObject map : maps) {
			String type = map.getString("mappedtype");
			Rule rule;
			if (DimMappTypeEnum.SIMPLE.getCode().equals(type) || ExtendDim4ISSchemeService.EXTEND_MAPPING_TYPE.equals(type)) {
				// "ACCOUNT-ACCT,SUBJ" gives target "ACCOUNT" and sources [acct, subj]; a number
				// without "-" adds no sources.
				String[] parts = map.getString("number").split("-");
				rule = result.rule(parts[0]);
				// A dimension already taken by a special rule ignores its simple and extension
				// mappings.
				if (specialRules.contains(rule)) {
					continue;
				}
				// The last simple or extension mapping processed decides whether the rule is an
				// identity.
				rule.identity = ExtendDim4ISSchemeService.EXTEND_MAPPING_TYPE.equals(type);
				if (parts.length > 1) {
					for (String src : parts[1].split(",")) {
						rule.sources.add(src.trim().toLowerCase(Locale.ENGLISH));
					}
				}
			} else if (DimMappTypeEnum.COMBO.getCode().equals(type)
					|| DimMappTypeEnum.SPECIAL.getCode().equals(type) && special) {
				DynamicObjectCollection targets = map.getDynamicObjectCollection("isdimmaptargentry");
				if (targets.isEmpty() || targets.get(0).getDynamicObject("tagdimension") == null) {
					continue;
				}
				String targetDim = targets.get(0).getDynamicObject("tagdimension").getString("number");
				rule = result.rule(targetDim);
				if (DimMappTypeEnum.SPECIAL.getCode().equals(type)) {
					// The first special mapping replaces the rule built so far; later special ones
					// add to it. Mappings processed earlier still point at the replaced rule, so
					// their member mappings are not used.
					if (!specialRules.contains(rule)) {
						rule = new Rule(targetDim);
						result.rules.put(targetDim, rule);
						specialRules.add(rule);
					}
				} else if (specialRules.contains(rule)) {
					continue;
				}
				for (DynamicObject src : map.getDynamicObjectCollection("isdimmapsrcentry")) {
					DynamicObject dim = src.getDynamicObject("srcdimension");
					if (dim != null) {
						rule.sources.add(dim.getString("number").toLowerCase(Locale.ENGLISH));
					}
				}
			} else {
				continue;
			}
			byMap.put(map.getLong("id"), rule);
		}
		// Without mappings there is nothing to look up, and the query is not run with an empty
		// "in".
		if (byMap.isEmpty()) {
			return result;
		}
		for (DynamicObject row : QueryServiceHelper.query("bcm_ismembermap", "dimmap,targetnumber,srcnumber",
				new QFilter("dimmap", "in", byMap.keySet()).toArray(), "id")) {
			Rule rule = byMap.get(row.getLong("dimmap"));
			String src = row.getString("srcnumber");
			if (src == null || src.trim().isEmpty()) {
				// Rows come in id order, so of several defaults the last one wins.
				rule.defaultMember = row.getString("targetnumber");
			} else {
				// Spaces are removed from the key so "1001, A" is stored as "1001,A", the form map
				// joins.
				rule.members.put(src.replace(" ", ""), row.getString("targetnumber"));
			}
		}
		return result;
	}

	private Rule rule(String targetDim) {
		// Rules are kept under the target number as written; get matches it ignoring case.
		return rules.computeIfAbsent(targetDim, Rule::new);
	}

	/** The rule of the target dimension (its number), or null when no mapping feeds it. */
	public Rule get(String targetDim) {
		for (Rule r : rules.values()) {
			// The first rule in insertion order that matches ignoring case is returned.
			if (r.targetDim.equalsIgnoreCase(targetDim)) {
				return r;
			}
		}
		return null;
	}

	/** Every rule, by target dimension number. */
	public Map<String, Rule> getRules() {
		return rules;
	}
}

/*
 * Each template of the parsed JSON goes through importOne inside its own transaction handle. The
 * checks run in a fixed order: number rule, name, relation type, then the saved template's status.
 * memberId turns every member number into an id and date turns the effective date into a Date, and
 * the template is saved only when all of these pass. A KDBizException from any step marks that
 * template's transaction for rollback and records its message, and the loop goes on to the next
 * template, so one refused template does not stop the rest. The outcome of every template is
 * collected in one InvImportResult.
 */
package kd.fi.bcm.business.invest.helper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.invest.model.InvImportResult;
import kd.fi.bcm.business.invest.model.InvTmplImportInfo;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Imports investment elimination templates (bcm_invelimtemplate) from the JSON of an export:
 * <pre>
 * {"templates": [{"number": "T01", "name": "...", "version": 1, "effectivedate": "2021-01-01",
 *   "invrelatype": "2", "process": "EOE", "adjustment": false,
 *   "entries": [{"account": "1511", "changetype": "...", "audittrail": "...", "datasource": "...",
 *     "multigaap": "...", "commycompany": "...", "userdefine1": "...", "entitycomb": "1",
 *     "ruleexpr": "...", "ruleexprdept": "...", "ruleexprsource": "...", "description": "..."}]}]}
 * </pre>
 * (or the array of templates alone). Members are named by their numbers in the model, the relation
 * type by the number of a static type. A template is refused when its number breaks the number
 * rule, its name is missing, its relation type or a member is unknown, or a template of its number
 * is enabled (audited) in the model; otherwise it replaces the saved one of its number, or is added
 * to the catalog. A version after the first imported without an effective date needs it set.
 */
public class InvTmplImportExportHelper {

	/**
	 * The resource project every message of this class is loaded from.
	 */
	private static final String MODULE = "fi-bcm-business";
	private static final String TEMPLATE = "bcm_invelimtemplate";

	/** The entry fields that name members, with the member-tree entity of each. */
	private static final Map<String, String> MEMBER_FIELDS = new LinkedHashMap<>();

	static {
		// Insertion order is the order the members of an entry are resolved in, so when several
		// members are unknown, the one reported is the first in this order.
		MEMBER_FIELDS.put("account", "bcm_accountmembertree");
		MEMBER_FIELDS.put("changetype", "bcm_changetypemembertree");
		MEMBER_FIELDS.put("audittrail", "bcm_audittrialmembertree");
		MEMBER_FIELDS.put("datasource", "bcm_datasortmembertree");
		MEMBER_FIELDS.put("multigaap", "bcm_multigaapmembertree");
		MEMBER_FIELDS.put("commycompany", "bcm_mycompanymembertree");
		// All six user-defined fields, userdefine1 through userdefine6, look up the same member
		// tree.
		for (int i = 1; i <= 6; i++) {
			MEMBER_FIELDS.put("userdefine" + i, "bcm_userdefinedmembertree");
		}
	}

	/**
	 * These are copied into the entry row as given, with no lookup; an empty string that is
	 * present is copied too.
	 */
	private static final String[] TEXT_FIELDS = {"entitycomb", "ruleexpr", "ruleexprdept", "ruleexprsource", "description"};

	private InvTmplImportExportHelper() {
	}

	/** Imports the templates of the JSON into the model's scenario and catalog. */
	public static InvImportResult importTmpls(long modelId, Long sceneId, Long catalogId, String json) {
		JSONArray templates;
		try {
			// A bare array is taken as the template list itself. Any other value is cast to an
			// object, so a JSON string or number fails the cast and gets the same format message
			// as a parse error.
			Object parsed = JSON.parse(json);
			templates = parsed instanceof JSONArray ? (JSONArray) parsed : ((JSONObject) parsed).getJSONArray("templates");
		} catch (RuntimeException e) {
			throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。", "InvTmplImportExportHelper_0", MODULE));
		}
		// An object with no templates key gives null here, which is refused with the same message.
		if (templates == null) {
			throw new KDBizException(ResManager.loadKDString("文件格式不正确或已损坏，请检查。", "InvTmplImportExportHelper_0", MODULE));
		}
		InvImportResult result = new InvImportResult();
		for (int i = 0; i < templates.size(); i++) {
			JSONObject tmpl = templates.getJSONObject(i);
			// getIntValue gives 0 for a missing version, so a version of 0 or none becomes 1; for
			// example "version": 3 stays 3.
			InvTmplImportInfo info = new InvTmplImportInfo(tmpl.getString("number"), tmpl.getString("name"),
					tmpl.getIntValue("version") == 0 ? 1 : tmpl.getIntValue("version"));
			try (TXHandle tx = TX.required("InvTmplImportExportHelper.importTmpls")) {
				try {
					// Only a KDBizException turns into a refusal; any other exception leaves the
					// loop and ends the import.
					importOne(modelId, sceneId, catalogId, tmpl, info);
					result.getSuccessTmpls().add(info);
					// This is checked only after a success, and only against a missing or null
					// effectivedate. For example, version 2 with no date lands in both the success
					// and the need-update lists.
					if (info.getVersion() > 1 && tmpl.getString("effectivedate") == null) {
						result.getNeedUpdateTmpls().add(info);
					}
				} catch (KDBizException e) {
					// Rolls back whatever the refused template wrote before it failed.
					tx.markRollback();
					info.setFailMsg(e.getMessage());
					result.getFailTmpls().add(info);
				}
			}
		}
		return result;
	}

	private static void importOne(long modelId, Long sceneId, Long catalogId, JSONObject tmpl, InvTmplImportInfo info) {
		String number = info.getNumber();
		// The checks run in this order, so a template that fails several of them reports only the
		// first.
		if (!BCMNumberRule.checkNumber(number)) {
			throw new KDBizException(ResManager.loadKDString("模板编码不符合编码规则。", "InvTmplImportExportHelper_1", MODULE));
		}
		if (info.getName() == null || info.getName().trim().isEmpty()) {
			throw new KDBizException(ResManager.loadKDString("模板名称不能为空。", "InvTmplImportExportHelper_2", MODULE));
		}
		// Only the static types (relation category) of this model match; a dynamic type with the
		// same number is not found.
		DynamicObject relaType = QueryServiceHelper.queryOne(InvRelationTypeConstant.ENTITY_TYPE, "id,number",
				new QFBuilder("model", "=", modelId).add("number", "=", tmpl.getString("invrelatype"))
						.add("categorized", "=", InvRelationTypeConstant.CatalogEnum.relation.getCode()).toArray());
		if (relaType == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("股比类型%s不存在。", "InvTmplImportExportHelper_3", MODULE),
					tmpl.getString("invrelatype")));
		}
		// When several saved templates share the number, only the first one loaded is used.
		DynamicObject[] saved = BusinessDataServiceHelper.load(TEMPLATE, "id,billstatus",
				new QFBuilder("model", "=", modelId).add("billno", "=", number).toArray());
		DynamicObject template;
		if (saved.length > 0) {
			template = saved[0];
			// Only status C blocks overwriting; any other status lets the import replace the
			// template.
			if ("C".equals(template.getString("billstatus"))) {
				throw new KDBizException(String.format(ResManager.loadKDString("模板%s已启用，不能覆盖。", "InvTmplImportExportHelper_4", MODULE),
						number));
			}
			// The old entries are dropped so the imported ones replace them instead of being
			// appended.
			template.getDynamicObjectCollection("invelimtplentry").clear();
		} else {
			// Only a new template gets the catalog and status A. An existing one keeps its catalog
			// and status, while the fields set below are overwritten on both.
			template = BusinessDataServiceHelper.newDynamicObject(TEMPLATE);
			template.set("billno", number);
			template.set("model", modelId);
			template.set("templatecatalog", catalogId);
			template.set("billstatus", "A");
		}
		template.set("scenario", sceneId);
		template.set("name", new LocaleString(info.getName()));
		template.set("invrelatype", relaType.getString("number"));
		template.set("invrelatypebase", relaType.getLong("id"));
		template.set("adjustment", tmpl.getBooleanValue("adjustment"));
		template.set("version", info.getVersion());
		// A missing or blank date gives null, which also clears a saved template's effective date.
		template.set("effectivedate", date(tmpl.getString("effectivedate")));
		// When no process is given, a saved template keeps its process. Row 0 picks the message
		// that names no row.
		if (tmpl.getString("process") != null) {
			template.set("process", memberId(modelId, "bcm_processmembertree", tmpl.getString("process"),
					ResManager.loadKDString("过程", "InvTmplImportExportHelper_5", MODULE), 0));
		}
		JSONArray entries = tmpl.getJSONArray("entries");
		DynamicObjectCollection rows = template.getDynamicObjectCollection("invelimtplentry");
		// When entries are missing, the template is saved with no entry rows, since any old ones
		// were already cleared.
		for (int i = 0; entries != null && i < entries.size(); i++) {
			JSONObject entry = entries.getJSONObject(i);
			DynamicObject row = rows.addNew();
			for (Map.Entry<String, String> field : MEMBER_FIELDS.entrySet()) {
				String member = entry.getString(field.getKey());
				if (member != null && !member.isEmpty()) {
					// Rows are counted from 1 in messages, and the field key itself serves as the
					// member's label. One unknown member refuses the whole template.
					row.set(field.getKey(), memberId(modelId, field.getValue(), member, field.getKey(), i + 1));
				}
			}
			for (String field : TEXT_FIELDS) {
				if (entry.getString(field) != null) {
					row.set(field, entry.getString(field));
				}
			}
		}
		// The template is saved once, after every lookup has passed, so a refusal never reaches
		// this save.
		SaveServiceHelper.save(new DynamicObject[]{template});
	}

	/**
	 * Looks the number up in the given member tree of the model. A positive row picks the message
	 * that names the row; 0 picks the one without it.
	 */
	private static long memberId(long modelId, String treeEntity, String number, String field, int row) {
		DynamicObject member = QueryServiceHelper.queryOne(treeEntity, "id",
				new QFBuilder("model", "=", modelId).add("number", "=", number).toArray());
		if (member == null) {
			String msg = row > 0 ? String.format(ResManager.loadKDString("第%1$d行%2$s成员%3$s不存在。", "InvTmplImportExportHelper_6",
					MODULE), row, field, number)
					: String.format(ResManager.loadKDString("%1$s成员%2$s不存在。", "InvTmplImportExportHelper_7", MODULE), field, number);
			throw new KDBizException(msg);
		}
		return member.getLong("id");
	}

	private static Date date(String text) {
		if (text == null || text.trim().isEmpty()) {
			return null;
		}
		try {
			// A new SimpleDateFormat is made on each call because the class keeps parse state and
			// is not thread-safe. A text that does not parse refuses the template.
			return new SimpleDateFormat("yyyy-MM-dd").parse(text.trim());
		} catch (ParseException e) {
			throw new KDBizException(String.format(ResManager.loadKDString("生效日期%s不是日期。", "InvTmplImportExportHelper_8", MODULE),
					text));
		}
	}
}

package kd.fi.bcm.business.innertrade.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.FourTuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.formula.model.FormulaEnum;
import kd.fi.bcm.business.papertemplate.InnerTradeTemplateModel;
import kd.fi.bcm.business.papertemplate.PaperTemplateFieldEntry;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DataTypeEnum;

/**
 * What an inner-trade merge works with, read from its parameter and its inner-trade report template
 * (bcm_papertemplate with the extension models of the sellers', the buyers' and the merged data):
 * <ul>
 * <li>the merge table's fields: the template's fields (papertemplatefield), with the keys that join
 * a seller's row with its buyers' rows (join keys), the formula fields and the difference check
 * (IntrCheckParam);</li>
 * <li>the sellers' and the buyers' fields: the dimensions of their extension models (numbers in
 * lower case: entity, internalcompany; kept in the column of the dimension) and their extension
 * fields (kept in the field's mapped column, converted as its exchange setting says), the fields
 * flagged unique making each side's unique keys;</li>
 * <li>the model's leaf orgs: number to (name, long numbers, currency number, id), and the merge
 * org's currency the data is merged in.</li>
 * </ul>
 */
public class IntrMergeContext {

	private final IntrMergeParam param;
	private final Pair<Long, String> sellerExtModel;
	private final Pair<Long, String> buyerExtModel;
	private final Pair<Long, String> mergeExtModel;
	private final List<IntrField> mergeFieldList = new ArrayList<>();
	private final List<IntrField> sellerFieldList;
	private final List<IntrField> buyerFieldList;
	private final Map<String, IntrField> mergeFieldMap = new LinkedHashMap<>();
	private final IntrCheckParam intrCheckParam;
	private final Map<String, FourTuple<String, Set<String>, String, Long>> leafEntitys = new LinkedHashMap<>();
	private final Pair<Long, String> currency;
	private final Map<String, String> shareholderMap = new HashMap<>();
	/**
	 * Both maps start empty; nothing here fills them.
	 */
	private final Map<String, Object> espKvMapCache = new HashMap<>();

	/** The context of the parameter; a template without its three extension models is refused. */
	public IntrMergeContext(IntrMergeParam param) {
		this.param = param;
		// The template is loaded by id. A missing one is refused before any extension model or
		// field is read.
		DynamicObject templateObj = BusinessDataServiceHelper.loadSingle(param.getTemplateId(), "bcm_papertemplate");
		if (templateObj == null) {
			throw new KDBizException(ResManager.loadKDString("内部交易报告模板不存在。", "IntrMergeContext_0", "fi-bcm-business", new Object[0]));
		}
		InnerTradeTemplateModel template = new InnerTradeTemplateModel();
		template.loadDynaObj2Model(templateObj);
		// The seller, buyer and merge models are resolved in this order; the first one missing
		// throws, leaving the fields unread.
		sellerExtModel = extModel(template.get("sellernode"));
		buyerExtModel = extModel(template.get("buyernode"));
		mergeExtModel = extModel(template.get("mergenode"));
		for (PaperTemplateFieldEntry e : template.getPaperTemplateField()) {
			// An absent id reads as 0 and an absent seq as null; merge fields have no refId.
			IntrField f = new IntrField(toLong(e.get("id")), null, IntrField.TYPE_EXT, (String) e.get("fieldnumber"),
					(String) e.get("fieldname"), (String) e.get("datatype"), e.get("seq") == null ? null : ((Number) e.get("seq")).intValue());
			f.setBoundField((String) e.get("boundfield"));
			// Boolean.TRUE.equals reads an absent or null flag as false.
			f.setJoinKey(Boolean.TRUE.equals(e.get("isjoinkey")));
			f.setUnique(Boolean.TRUE.equals(e.get("isunique")));
			f.setReadOnly(Boolean.TRUE.equals(e.get("isreadonly")));
			f.setShowType((String) e.get("showtype"));
			f.setConverType((String) e.get("convertype"));
			f.setFormula((String) e.get("formula"));
			mergeFieldList.add(f);
			// Keyed by number: a repeated number replaces the earlier entry here, while the list
			// keeps both.
			mergeFieldMap.put(f.getNumber(), f);
		}
		// Built after all merge fields are in, so the first difference formula in template order
		// is used.
		intrCheckParam = IntrCheckParam.of(mergeFieldList);
		sellerFieldList = sideFields(sellerExtModel.p1);
		buyerFieldList = sideFields(buyerExtModel.p1);
		// Only the model's leaf orgs, in long number order.
		for (DynamicObject org : QueryServiceHelper.query("bcm_entitymembertree", "id,number,name,longnumber,currency.number",
				new QFilter[] { new QFilter("model", "=", param.getModel().p1), new QFilter("isleaf", "=", "1") }, "longnumber")) {
			String number = org.getString("number");
			// A number can occur under several parents. All its long numbers are gathered, while
			// name, currency and id come from its first row in long number order.
			FourTuple<String, Set<String>, String, Long> known = leafEntitys.get(number);
			Set<String> longNumbers = known == null ? new HashSet<>() : known.item2;
			longNumbers.add(org.getString("longnumber"));
			if (known == null) {
				leafEntitys.put(number, new FourTuple<>(org.getString("name"), longNumbers, org.getString("currency.number"), org.getLong("id")));
			}
		}
		// The merge org is looked up by id in the model; its currency number may be null.
		IDNumberTreeNode mergeOrg = MemberReader.findEntityMemberById(param.getModel().p1, param.getEntity().p1);
		String cur = mergeOrg.getCurrency();
		// Without a currency, the pair holds the not-found node's id and a null number.
		IDNumberTreeNode curNode = cur == null ? IDNumberTreeNode.NotFoundTreeNode : MemberReader.findCurrencyMemberByNum(param.getModelNumber(), cur);
		currency = Pair.onePair(curNode.getId(), cur);
	}

	/**
	 * A missing id and an id with no extension model get the same refusal.
	 */
	private Pair<Long, String> extModel(Object id) {
		DynamicObject ext = id == null ? null : QueryServiceHelper.queryOne("bcm_extendsmodel", "id,number",
				new QFilter[] { new QFilter("id", "=", toLong(id)) });
		if (ext == null) {
			throw new KDBizException(ResManager.loadKDString("内部交易报告模板未设置销售方、采购方或合并方的拓展模型。", "IntrMergeContext_1",
					"fi-bcm-business", new Object[0]));
		}
		return Pair.onePair(ext.getLong("id"), ext.getString("number"));
	}

	/** The fields of a seller's or buyer's extension model: its dimensions, then its extension fields. */
	private static List<IntrField> sideFields(long extModelId) {
		List<IntrField> fields = new ArrayList<>();
		// Dimensions come first, then extension fields, each group in sequence order, so
		// dimensions always precede fields whatever their sequence.
		for (DynamicObject d : QueryServiceHelper.query("bcm_extmodeldim", "id,dimension.id,dimension.number,dimension.name,dimension.fieldmapped,sequence,uniquecheck",
				new QFilter[] { new QFilter("extmodelid", "=", extModelId) }, "sequence")) {
			// Dimension numbers are lower-cased (entity, internalcompany); extension field numbers
			// keep their case.
			String number = d.getString("dimension.number").toLowerCase(Locale.ENGLISH);
			IntrField f = new IntrField(d.getLong("dimension.id"), d.getLong("id"), IntrField.TYPE_DIM, number, d.getString("dimension.name"),
					DataTypeEnum.TXT.getOIndex(), d.getInt("sequence"));
			String mapped = d.getString("dimension.fieldmapped");
			// A dimension without a mapped column is kept in the column named by its lower-case
			// number.
			f.setBoundField(mapped == null || mapped.isEmpty() ? number : mapped);
			f.setUnique(d.getBoolean("uniquecheck"));
			fields.add(f);
		}
		for (DynamicObject e : QueryServiceHelper.query("bcm_extmodelfield",
				"id,extfield.id,extfield.number,extfield.name,extfield.datatype,extfield.fieldmapped,extfield.exchange,sequence,uniquecheck",
				new QFilter[] { new QFilter("extmodelid", "=", extModelId) }, "sequence")) {
			IntrField f = new IntrField(e.getLong("extfield.id"), e.getLong("id"), IntrField.TYPE_EXT, e.getString("extfield.number"),
					e.getString("extfield.name"), e.getString("extfield.datatype"), e.getInt("sequence"));
			f.setBoundField(e.getString("extfield.fieldmapped"));
			f.setConverType(e.getString("extfield.exchange"));
			f.setUnique(e.getBoolean("uniquecheck"));
			fields.add(f);
		}
		return fields;
	}

	private static long toLong(Object v) {
		// A number is narrowed to long, null gives 0, and any other value's text is parsed;
		// non-numeric text throws NumberFormatException.
		return v instanceof Number ? ((Number) v).longValue() : v == null ? 0L : Long.parseLong(v.toString());
	}

	public IntrMergeParam getParam() {
		return param;
	}

	public Pair<Long, String> getSellerExtModel() {
		return sellerExtModel;
	}

	public Pair<Long, String> getBuyerExtModel() {
		return buyerExtModel;
	}

	public Pair<Long, String> getMergeExtModel() {
		return mergeExtModel;
	}

	public List<IntrField> getMergeFieldList() {
		return mergeFieldList;
	}

	public Map<String, IntrField> getMergeFieldMap() {
		return mergeFieldMap;
	}

	public List<IntrField> getSellerFieldList() {
		return sellerFieldList;
	}

	public List<IntrField> getBuyerFieldList() {
		return buyerFieldList;
	}

	/** The numbers of the sellers' unique fields. */
	public List<String> getSellerUniqueKeys() {
		// Recomputed on each call, in the order of sideFields.
		return sellerFieldList.stream().filter(IntrField::isUnique).map(IntrField::getNumber).collect(Collectors.toList());
	}

	/** The numbers of the buyers' unique fields. */
	public List<String> getBuyerUniqueKeys() {
		return buyerFieldList.stream().filter(IntrField::isUnique).map(IntrField::getNumber).collect(Collectors.toList());
	}

	/** The numbers of the merge fields that join a seller's row with its buyers' rows. */
	public List<String> getJoinKeys() {
		return mergeFieldList.stream().filter(IntrField::isJoinKey).map(IntrField::getNumber).collect(Collectors.toList());
	}

	/** The merge fields that have a formula. */
	public List<IntrField> getFormulaFieldList() {
		// Null or blank formulas count as none.
		return mergeFieldList.stream().filter(f -> f.getFormula() != null && !f.getFormula().trim().isEmpty()).collect(Collectors.toList());
	}

	public IntrCheckParam getIntrCheckParam() {
		return intrCheckParam;
	}

	/** Whether a merge field's formula reads the last period (LYV). */
	public boolean isHaveLyvFormula() {
		return hasFunction(FormulaEnum.LYV.getCode());
	}

	/** Whether a merge field's formula reads a share (ESP). */
	public boolean isHaveESPFormula() {
		return hasFunction(FormulaEnum.ESP.getCode());
	}

	private boolean hasFunction(String code) {
		// Case and spaces are ignored: "a + lyv (x)" contains "LYV(". The name is matched anywhere
		// in the text.
		String call = code.toUpperCase(Locale.ENGLISH) + "(";
		return getFormulaFieldList().stream().anyMatch(f -> f.getFormula().toUpperCase(Locale.ENGLISH).replace(" ", "").contains(call));
	}

	/** The model's leaf orgs: number to (name, long numbers, currency number, id). */
	public Map<String, FourTuple<String, Set<String>, String, Long>> getLeafEntitys() {
		return leafEntitys;
	}

	/** The currency (id, number) the data is merged in: the merge org's. */
	public Pair<Long, String> getCurrency() {
		return currency;
	}

	/** The controlling shareholder (number) of each investee (number) read for ESP formulas. */
	public Map<String, String> getShareholderMap() {
		return shareholderMap;
	}

	/** The values ESP formulas read, kept for the run. */
	public Map<String, Object> getEspKvMapCache() {
		return espKvMapCache;
	}

	/** The org holding the merge org's group: the merge org itself (its own shares are no inner holding). */
	public String getEntityHolding() {
		// The merge org's number, the second item of the parameter's entity.
		return param.getEntity().p2;
	}
}

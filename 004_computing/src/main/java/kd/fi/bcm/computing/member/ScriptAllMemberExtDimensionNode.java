/*
 * Wraps one extended data model for business-rule scripts, giving each field member a
 * ScriptMemberExtDimensionNode keyed by its number and exposing script methods to read, sum,
 * write, insert, delete and copy rows. The model's group type splits these methods into two
 * families: equity (investing org, invested org and ownership type) and normal (XDMScopeInfo
 * scopes). Guard methods enforce the split and also check the rule's "executeType" argument. Reads
 * go through the field nodes. Writes are passed by class name via InvokeUtils to a business-layer
 * helper. Rows inserted through insertRow build up pending commands in this object, and save()
 * must be called to flush them.
 */
package kd.fi.bcm.computing.member;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSMethod;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.FiBcmErrorCode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.enums.rule.BizRuleExecuteTypeEnum;
import kd.fi.bcm.common.exception.BizRuleException;
import kd.fi.bcm.common.util.InvokeUtils;
import kd.fi.bcm.computing.ScriptBuiltin;
import kd.fi.bcm.computing.ScriptMember;
import kd.fi.bcm.computing.XDMScopeInfo;
import kd.fi.bcm.computing.datasource.IOutline;
import kd.fi.bcm.fel.common.StringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;

/**
 *  拓展数据模型
 *
 */
public class ScriptAllMemberExtDimensionNode extends ScriptMember {
	/**
	 * Keyed by field member number in the order allNodes supplied them, and unmodifiable after
	 * construction; this order sets the field part of getColumns and the key set given to
	 * XDMScope.
	 */
	private final Map<String, ScriptMemberExtDimensionNode> extDimensionNodeMap; // 字段成员编码与其节点
	private final IOutline outline;
	private String datamodelNum;
	private Long datamodelId;
	/**
	 * Used only by batchInsertRows.
	 */
	private long extGroupId;
	/**
	 * Pending command for normal-model inserts. The helper's insertRow returns it and it is passed
	 * back on the next insertRow and to copy; it is null before the first insert and again after
	 * save.
	 */
	private Object saveCommand;
	/**
	 * Equity-insert command list, handed to the helper's insertInvestRow on every equity insertRow
	 * and then to save.
	 */
	private List<Object> invSaveCommands = new ArrayList<>(10);
	/**
	 * Chooses which family of script methods may run; only EQUITY is compared against here.
	 */
	private ExtendDimGroupType groupType;//拓展数据模型类型

	public String getDatamodelNum() {
		return datamodelNum;
	}

	public void setDatamodelNum(String datamodelNum) {
		this.datamodelNum = datamodelNum;
	}

	public Long getDatamodelId() {
		return datamodelId;
	}

	public void setDatamodelId(Long datamodelId) {
		this.datamodelId = datamodelId;
	}

	public ExtendDimGroupType getGroupType() {
		return groupType;
	}

	/**
	 * For each script member it builds a field node with the member's number, dimension and id and
	 * this model's number. If two members share a number, the later one replaces the earlier in
	 * the map. The groupType string is resolved through ExtendDimGroupType.getEnumByIndex.
	 */
	public ScriptAllMemberExtDimensionNode(List<ScriptMember> allNodes, String datamodelNum, Long datamodelId,
			IOutline outline, long extGroupId, String groupType) {
		super(datamodelNum);
		Map<String, ScriptMemberExtDimensionNode> map = new LinkedHashMap<>(allNodes.size());
		for (ScriptMember node : allNodes) {
			map.put(node.getNumber(), new ScriptMemberExtDimensionNode(node.getNumber(), node.getDimension(),
					Long.valueOf(node.getId()), datamodelNum));
		}
		this.extDimensionNodeMap = MapUtils.unmodifiableMap(map);
		this.datamodelNum = datamodelNum;
		this.datamodelId = datamodelId;
		this.extGroupId = extGroupId;
		this.outline = outline;
		this.groupType = ExtendDimGroupType.getEnumByIndex(groupType);
	}

	/**
	 * Lets scripts read a field as a property of the model. An empty name or a number not in the
	 * map throws a BizRuleException naming the field and the model.
	 */
	@Override
	public Object __getUndefinedProperty(String propertyName) {
		if (StringUtils.isNotEmpty(propertyName) && extDimensionNodeMap.containsKey(propertyName)) {
			return extDimensionNodeMap.get(propertyName);
		}
		throw new BizRuleException(
				String.format(ResManager.loadKDString("%1$s字段不属于%2$s拓展数据模型", "ScriptMemberExtDimensionNode_1",
						"fi-bcm-computing", new Object[0]), propertyName, datamodelNum));
	}

	/**
	 * For non-equity models, the dimension numbers from bcm_extmodeldim come first, in "sequence"
	 * order, followed by the field numbers. For example, dimensions D1, D2 and field F1 give [D1,
	 * D2, F1]. Equity models return the fields only.
	 */
	@KSMethod
	public String[] getColumns() {
		int count = 0;
	    String[] strs;
		if (groupType != ExtendDimGroupType.EQUITY){
			QFilter filter = new QFilter("extmodelid", "=", this.datamodelId);
			// The thread cache is keyed by datamodelId, so repeated calls for the same model on
			// the same thread reuse the first query result.
			DynamicObjectCollection dynamicObjects = ThreadCache
					.get(this.datamodelId, () -> QueryServiceHelper.query("bcm_extmodeldim", "dimension.number",
							new QFilter[] { filter }, "sequence"));
			// Sized for both column kinds; count carries on from the dimension loop into the field
			// loop, so the fields follow the dimensions.
			strs = new String[extDimensionNodeMap.size() + dynamicObjects.size()];// 维度列与字段列的总长度
			for (DynamicObject dyn : dynamicObjects) {
				strs[count] = dyn.getString("dimension.number");
				count++;
			}
		}else {
			strs = new String[extDimensionNodeMap.size()];
		}

		for (Map.Entry<String, ScriptMemberExtDimensionNode> entry : extDimensionNodeMap.entrySet()) {
			strs[count] = entry.getKey();
			count++;
		}
		return strs;
	}

	/**
	 * Arguments arrive as a raw array and are checked by hand. Equity models use the investment
	 * form, and every other model uses the field-plus-optional-scope form.
	 */
	@KSMethod
	public Object getColValue(Object[] params) {
		paramsNotNull(params);
		if (groupType == ExtendDimGroupType.EQUITY){
			// getColValue(String colCode, String investOrg, String investedOrg, String ownType)
			checkInvestModelMethod("getColValue");
			// Equity accepts 4 to 6 arguments: field number, investing org, invested org and
			// ownership type (all Strings), then an optional context string and/or an optional
			// Boolean dynamic flag.
			if (params.length > 6) {
				throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), "getColValue", 6);
			}
			if (params.length<4) {
				throw new BizRuleException(ResManager.loadKDString("权益底稿模型的getColValue方法必须指定完整的参数，包括目标字段、投资单位、被投资单位和股比类型",
						"ScriptMemberExtDimensionNode_23", "fi-bcm-computing", new Object[0]));
			}
			if (!(params[0] instanceof String) || !(params[1] instanceof String) || !(params[2] instanceof String) || !(params[3] instanceof String)) {
				throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
			}
			boolean isDynamic = false;
			String ctxDimStr = "";
			// With five arguments the fifth's type decides its meaning: a String is the context
			// dimensions and a Boolean is isDynamic. With six, the order must be the String, then
			// the Boolean.
			if (params.length == 5) {
				if (params[4] instanceof String) {
					ctxDimStr = (String) params[4];
				} else if (params[4] instanceof Boolean) {
					isDynamic = (Boolean) params[4];
				} else {
					throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
				}
			} else if (params.length == 6) {
				if (!(params[4] instanceof String) || !(params[5] instanceof Boolean)) {
					throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
				}
				ctxDimStr = (String) params[4];
				isDynamic = (Boolean) params[5];
			}
			Map<String,String> dimMap = new HashMap<>();
			if (StringUtils.isNotEmpty(ctxDimStr)){
				// Each comma-separated entry splits at its first '@' or '.'. For example, "X@a"
				// gives dimension X and member a. Anything after that first separator stays in the
				// member part.
				String[] dims = ctxDimStr.split(",");
				for (String dimStr : dims) {
					String[] split = dimStr.split("[@.]", 2);
					String dim = split[0];
					List<String> scopeDims = Arrays.asList(DimTypesEnum.ENTITY.getNumber(), DimTypesEnum.YEAR.getNumber(),
							DimTypesEnum.PERIOD.getNumber(), DimTypesEnum.SCENARIO.getNumber());
					Map<String, String> shortNums = MemberReader.getDimensionShortNumber2NumberMap(outline.getModelNum());
					// A dimension passes if it is the entity, year, period or scenario number, or
					// a short number that the model maps to one of those.
					if (!scopeDims.contains(dim) && !scopeDims.contains(shortNums.get(dim))) {
						throw new BizRuleException(ResManager.loadKDString(
								"getColValue函数维度组合参数只能指定情景、财年、期间和组织！",
								"ScriptAllMemberExtDimensionNode_1", "fi-bcm-computing", new Object[0]));
					}
					// Short numbers are stored under their full dimension number, so the field
					// node always sees full numbers.
					String key = shortNums.get(dim) == null? dim:shortNums.get(dim);
					dimMap.put(key, split[1]);
				}
			}
			ScriptMemberExtDimensionNode node = this.extDimensionNodeMap.get(params[0].toString());
			if (node == null) {
				throw new BizRuleException(ResManager.loadKDString("权益底稿模型的getColValue方法中指定了无效的拓展字段编码",
						"ScriptMemberExtDimensionNode_25", "fi-bcm-computing", new Object[0]));
			}
			// The org and ownership strings are trimmed before the lookup; the field number is
			// not.
			return node.getInvestColValue(datamodelNum, params[1].toString().trim(), params[2].toString().trim(),
					params[3].toString().trim(),isDynamic, dimMap);
		}else {
			// checkNumAndScope allows only one or two arguments. When no scope is given, an empty
			// XDMScopeInfo is passed.
			ScriptMemberExtDimensionNode node = this.checkNumAndScope(params, "getColValue");
			XDMScopeInfo xdmScopeInfo = params.length == 2 ? (XDMScopeInfo) params[1] : new XDMScopeInfo();
			return node.getColValue(this.datamodelNum, xdmScopeInfo);
		}
	}

	/**
	 * Passing suitInvest false means an equity model gets the "only for non-equity models"
	 * message, not the "full parameters" message.
	 */
	@KSMethod
	public BigDecimal getColSum(String number, XDMScopeInfo xdmScopeInfo) {
		checkNormalModelMethod("getColSum", false);
		ScriptMemberExtDimensionNode node = this.extDimensionNodeMap.get(number);
		if (node == null)
			throw new BizRuleException(
					String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员", "ScriptMemberExtDimensionNode_4",
							"fi-bcm-computing", new Object[0]), number));
		return node.getColSum(this.datamodelNum, xdmScopeInfo);
	}

	@KSMethod
	public ScriptObject getColSumSet(String number, XDMScopeInfo xdmScopeInfo) {
		checkNormalModelMethod("getColSumSet", false);
		ScriptMemberExtDimensionNode node = this.extDimensionNodeMap.get(number);
		if (node == null)
			throw new BizRuleException(
					String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员", "ScriptMemberExtDimensionNode_4",
							"fi-bcm-computing", new Object[0]), number));
		return node.getColSumSet(this.datamodelNum, xdmScopeInfo);
	}

	/**
	 * Same as the scoped overload, with an empty XDMScopeInfo.
	 */
	@KSMethod
	public BigDecimal getColSum(String number) {
		checkNormalModelMethod("getColSum", false);
		ScriptMemberExtDimensionNode node = this.extDimensionNodeMap.get(number);
		if (node == null)
			throw new BizRuleException(
					String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员", "ScriptMemberExtDimensionNode_4",
							"fi-bcm-computing", new Object[0]), number));
		XDMScopeInfo xdmScopeInfo = new XDMScopeInfo();
		return node.getColSum(this.datamodelNum, xdmScopeInfo);
	}

	/**
	 * Same as the scoped overload, with an empty XDMScopeInfo.
	 */
	@KSMethod
	public ScriptObject getColSumSet(String number) {
		checkNormalModelMethod("getColSumSet", false);
		ScriptMemberExtDimensionNode node = this.extDimensionNodeMap.get(number);
		if (node == null)
			throw new BizRuleException(
					String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员", "ScriptMemberExtDimensionNode_4",
							"fi-bcm-computing", new Object[0]), number));
		XDMScopeInfo xdmScopeInfo = new XDMScopeInfo();
		return node.getColSumSet(this.datamodelNum, xdmScopeInfo);
	}

	/**
	 * Builds a scope over this model's id, number and field numbers from whatever values the
	 * script passes; their meaning is interpreted by XDMScopeInfo.create.
	 */
	@KSMethod
	public XDMScopeInfo XDMScope(Object... xdmScope) {
		checkNormalModelMethod("XDMScope", false);
		return XDMScopeInfo.create(this.datamodelId, this.datamodelNum, this.extDimensionNodeMap.keySet(),
				xdmScope);
	}

	/**
	 * Passes null as the scope values.
	 */
	@KSMethod
	public XDMScopeInfo XDMScope() {
		checkNormalModelMethod("XDMScope", false);
		return XDMScopeInfo.create(this.datamodelId, this.datamodelNum, this.extDimensionNodeMap.keySet(),
				null);
	}

	/**
	 * suitInvest is true, so a script that calls this on an equity model is told to supply
	 * investing org, invested org and ownership type.
	 */
	@KSMethod
	public void setColValue(Object value, String colNumber, XDMScopeInfo xdmScopeInfo) {
		checkNormalModelMethod("setColValue", true);
		InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "setColValue",
				this.outline, this.extDimensionNodeMap, this.datamodelNum, value, colNumber, xdmScopeInfo);

	}

	/**
	 * isCustomed defaults to false.
	 */
	@KSMethod
	public void setColValue(Object value, String colNumber, String investOrg, String investedOrg, String ownType) {
		setColValue(value, colNumber, investOrg, investedOrg, ownType, false);
	}

	/**
	 * Needs an equity model and a rule whose executeType is EQUITY_ONLY; the arguments are then
	 * passed on to the helper's setInvestColValue.
	 */
	@KSMethod
	public void setColValue(Object value, String colNumber, String investOrg, String investedOrg, String ownType, boolean isCustomed) {
		checkInvestModelMethod("setColValue");
		Object[] params = {this.outline, this.extDimensionNodeMap, this.datamodelNum, value, colNumber, investOrg, investedOrg, ownType, isCustomed};
		InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "setInvestColValue", params);
	}

	@KSMethod
	public void setColValue(Object value, String colNumber) {
		setColValue(value, colNumber, new XDMScopeInfo());
	}

	/**
	 * The helper's return value replaces saveCommand, so each insert builds on the previous one.
	 * Nothing reaches storage until save().
	 */
	@KSMethod
	public void insertRow(String colNumbers, Object[] values) {
		checkNormalModelMethod("insertRow", true);
		this.saveCommand = InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "insertRow",
				this.outline, this.datamodelNum, this.saveCommand, colNumbers, values);
	}

	/**
	 * The column list is "AuditTrail" followed by the helper's comma string of all fields for this
	 * model. For example, a return of "F1,F2" gives "AuditTrail,F1,F2", and values must follow
	 * that order.
	 */
	@KSMethod
	public void insertRow(Object[] values) {
		checkNormalModelMethod("insertRow", true);
		StringJoiner colNumbers = new StringJoiner(",");
		colNumbers.add("AuditTrail")
				.add((CharSequence) InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper",
						"getExtModelAllFieldNumStr", this.datamodelId));

		this.saveCommand = InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "insertRow",
				this.outline, this.datamodelNum, this.saveCommand, colNumbers.toString(), values);
	}

	@KSMethod
	public void insertRow(String investOrg, String investedOrg, String ownType, String columns, Object[] values) {
		insertRow(investOrg, investedOrg, ownType, columns, values, false);
	}

	/**
	 * The helper is given invSaveCommands itself and its return value is ignored, so any pending
	 * equity work lives in that list.
	 */
	@KSMethod
	public void insertRow(String investOrg, String investedOrg, String ownType, String columns, Object[] values,
						  boolean isCustomed) {
		checkInvestModelMethod("insertRow");
		Object[] params = {this.outline, this.datamodelNum, this.invSaveCommands, investOrg, investedOrg, ownType, columns, values, isCustomed};
		InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "insertInvestRow", params);
	}

	/**
	 * Normal pending work is flushed first, and saveCommand is cleared so a second save does not
	 * send it again.
	 */
	@KSMethod
	public void save() {
		if (this.saveCommand != null) {
			InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "save",
					this.outline, this.saveCommand);
			this.saveCommand = null;
		}

		// The equity list is sent when it holds entries, or whenever the rule's
		// "paperTemplateNumber" argument is present, even if it is empty.
		if (!CollectionUtils.isEmpty(invSaveCommands) || (this.outline.getBuiltin().getArgs().get("paperTemplateNumber") != null)) {
			InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "save",
					this.outline, this.invSaveCommands);
		}

	}

	/**
	 * Runs no model-type or executeType check; count is passed to the helper as the last argument.
	 */
	@KSMethod
	public void batchInsertRows(int count, String colNumbers, Object[] values) {
		InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "batchInsertRows",
				this.outline, this.datamodelNum, this.datamodelId, this.extGroupId,
				colNumbers, values, count);
	}

	/**
	 * suitInvest is true, so equity callers are pointed to the investment overload.
	 */
	@KSMethod
	public void delRows(XDMScopeInfo xdmScopeInfo) {
		checkNormalModelMethod("delRows", true);
		InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "delRows",
				this.outline, this.datamodelNum, xdmScopeInfo);
	}

	@KSMethod
	public void delRows() {
		delRows(new XDMScopeInfo());
	}

	@KSMethod
	public void delRows(String investOrg, String investedOrg, String ownType) {
		delRows(investOrg, investedOrg, ownType, false);
	}

	/**
	 * Same two gates as the other equity methods: an equity model and executeType EQUITY_ONLY.
	 */
	@KSMethod
	public void delRows(String investOrg, String investedOrg, String ownType, boolean isCustomed) {
		// 仅权益底稿模型使用
		checkInvestModelMethod("delRows");
		InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "delInvestRows",
				this.outline, this.datamodelNum, investOrg, investedOrg, ownType, isCustomed);
	}

	/**
	 * The pending saveCommand is passed to the helper but is not updated from its result here.
	 */
	@KSMethod
	public void copy(String tarATCode, String ctxDimStr) {
		if(groupType == ExtendDimGroupType.EQUITY) {
			throw new BizRuleException(ResManager
					.loadKDString("拓展数据模型的copy函数暂不支持权益类拓展数据模型",
							"ScriptMemberExtDimensionNode_27",
							"fi-bcm-computing", new Object[0]));
		}
		InvokeUtils.invokeStaticMethod("kd.fi.bcm.business.bizrule.extendscript.util.ScriptBuiltinExtHelper", "copy",
				this.outline, this.datamodelNum, tarATCode, ctxDimStr, this.saveCommand);
	}

	/**
	 * Calls getColumns, so for non-equity models this can run the dimension query when the thread
	 * cache does not already hold it.
	 */
	@Override
	public String toString() {
		String[] columns = getColumns();
		return Arrays.toString(columns);
	}

	/**
	 * Compares executeType by identity, so a missing argument or any other value fails as well.
	 */
	private void checkInvestModelMethod(String methodName){
		if (groupType != ExtendDimGroupType.EQUITY){
			throw new BizRuleException(ResManager
					.loadKDString("该方法仅适用于权益底稿数据模型", "ScriptMemberExtDimensionNode_22",
							"fi-bcm-computing", new Object[0]));
		}
		ScriptBuiltin builtin = outline.getBuiltin();
		Object executeTypeValue = builtin.getArgs().get("executeType");
		if (executeTypeValue != BizRuleExecuteTypeEnum.EQUITY_ONLY) {
			throw new BizRuleException(String.format(ResManager
					.loadKDString("权益底稿模型的%s方法只能定义在执行类型是'仅权益底稿'的业务规则中", "ScriptMemberExtDimensionNode_24",
							"fi-bcm-computing", new Object[0]), methodName));
		}
	}

	/**
	 * Equity models always fail here; suitInvest only decides which message they get. For other
	 * models, a missing or non-enum executeType passes, and only EQUITY_ONLY is rejected.
	 */
	private void checkNormalModelMethod(String methodName, boolean suitInvest){
		if (groupType == ExtendDimGroupType.EQUITY) {
			if (suitInvest) {
				throw new BizRuleException(String.format(ResManager
								.loadKDString("权益底稿模型的%s方法必须指定完整的参数，包括目标字段、投资单位、被投资单位和股比类型", "ScriptMemberExtDimensionNode_23",
										"fi-bcm-computing", new Object[0]), methodName));
			}
			throw new BizRuleException(String.format(ResManager
					.loadKDString("%s方法仅适用于非权益底稿数据模型", "ScriptMemberExtDimensionNode_26",
							"fi-bcm-computing", new Object[0]), methodName));
		}
		Object executeTypeValue = outline.getBuiltin().getArgs().get("executeType");
		if (executeTypeValue instanceof BizRuleExecuteTypeEnum){
			BizRuleExecuteTypeEnum executeType = (BizRuleExecuteTypeEnum) executeTypeValue;
			if (executeType == BizRuleExecuteTypeEnum.EQUITY_ONLY){
				throw new BizRuleException(String.format(ResManager
						.loadKDString("非权益底稿模型的%s方法不能定义在执行类型是'仅权益底稿'的业务规则中", "ScriptMemberExtDimensionNode_29",
								"fi-bcm-computing", new Object[0]), methodName));
			}
		}
	}

	/**
	 * Scripts can pass null for the whole argument array, so this check runs before any length
	 * test.
	 */
	private void paramsNotNull(Object[] params) {
		if (params == null) {
			throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
		}
	}

	/**
	 * The field number must be a String, and a second argument, if present, must be an
	 * XDMScopeInfo. An unknown number throws the same "no such field member" error as the
	 * getColSum overloads.
	 */
	private ScriptMemberExtDimensionNode checkNumAndScope(Object[] params, String methodName) {
		if (params.length > 2) {
			throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.paramOverLimit"), methodName, 2);
		}
		Object number = params[0];
		if (!(number instanceof String) || (params.length == 2 && !(params[1] instanceof XDMScopeInfo))) {
			throw new BizRuleException(FiBcmErrorCode.create("fi.bcm.scriptParamError"));
		}
		ScriptMemberExtDimensionNode node = this.extDimensionNodeMap.get(number);
		if (node == null) {
			throw new BizRuleException(
					String.format(ResManager.loadKDString("拓展模型不存在编码为%s的字段成员", "ScriptMemberExtDimensionNode_4",
							"fi-bcm-computing", new Object[0]), number));
		}
		return node;
	}
}

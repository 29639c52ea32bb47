/*
 * Checks and saves imported investment-relation rows for a consolidation model, one row at a time.
 * For each row, beforeImportData resolves the model, scenario, year, period, organisation view,
 * investor, investee and merge node into instance fields and checks the ratios. importData then
 * reads those same fields to find any existing record and save the new one, so both calls must run
 * in that order for the same row. Two pieces of state outlive a single row: the per-key maximum
 * relation sequence in maxSeqMap, and the model/scenario/year/period keys in changeStatusKeys,
 * whose change-status records afterImportData deletes. Each outcome is also written to the
 * operation log.
 */
package kd.fi.bcm.formplugin.invest;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.IImportPlugin;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.invest.invratio.InvRelationSearchService;
import kd.fi.bcm.business.invest.relation.InvRelationLogContext;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.serviceHelper.ScenePeriodServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.IOperationLog;
import kd.fi.bcm.spread.common.util.StringUtil;

/***
 *
 * 投资关系导入插件(导入前校验，导入时保存)
 *
 */
public class InvRelationSearchImportPlugin  implements IImportPlugin, IOperationLog {


	/**
	 * Entity that the import reads, deletes from and saves to; it is also queried for the current
	 * maximum relation sequence.
	 */
	private static final String KEY_INVRELATION_ENTITY = "bcm_invrelation"; 
	/**
	 * Resource project passed to every ResManager.loadKDString call for localized text.
	 */
	private static final String FI_BCM_FORMPLUGIN = "fi-bcm-formplugin";
	private static final String MODEL = "model";
	private static final String NUMBER = "number";
	private static final String LNUMBER = "longnumber";
	private static final String SCENA = "scenario";
	private static final String PERIOD = "period";
	private static final String YEAR = "year";
	
	/**
	 * Per-row state: the check methods in beforeImportData set these fields, importData and
	 * saveData read them for the same row, and each new row overwrites them.
	 */
	private Long modelId;

	private Long cslschemeId;

	/**
	 * Investor loaded from bcm_icmembertree; its id is the one saved and used in the unique-key
	 * filters.
	 */
	private DynamicObject shareHolder;

	/**
	 * Investee resolved from bcm_entitymembertree, restricted to the organisation view unless the
	 * row has the direct relation type.
	 */
	private DynamicObject investeeCompany ;

	private DynamicObject scenaDyn;

	private DynamicObject yearDyn ;

	private DynamicObject periodDyn ;

	/**
	 * Merge node: first found within the view, then replaced in checkCompany by the audited stored
	 * member with the same number, whose id is saved.
	 */
	private DynamicObject orgunit ;
	
	/**
	 * Returned as-is whenever addNew or override refuses a row.
	 */
	private List<Object> emptyList = new ArrayList<>(); 
	
	/**
	 * Holds the existing matching record found by isExist, which saveData consumes and then
	 * replaces with the record it builds. isExist must run before every saveData call, or the
	 * previous row's saved record would be taken as the old one.
	 */
	private DynamicObject creator;
	
	/**
	 * Collects the current row's check messages; it is reset at the start of beforeImportData and
	 * after a failure is logged.
	 */
	private StringBuffer errorMessage;

	/**
	 * Relation type of the current row, set in checkRequiredParams and used by queryInvrelations
	 * and seqKey.
	 */
	private String invrelatype;
	
	/**
	 * Highest relation sequence handed out per seqKey, kept across rows so that consecutive new
	 * rows on the same key get increasing numbers.
	 */
	private Map<String,Integer> maxSeqMap = new HashMap<>(16);

	/**
	 * Each entry is a [model, scenario, year, period] id list; because a set of lists compares by
	 * content, repeated combinations are stored once.
	 */
	private Set<List<Long>> changeStatusKeys = Sets.newHashSet();
	
	/**
	 * Key of the current row in maxSeqMap, built in beforeImportData after all checks pass.
	 */
	private String seqKey;

	/**
	 * Localized operation name used in every operation-log entry; the two methods below supply the
	 * success and failure result texts.
	 */
	private String getOperationImport() {
		return ResManager.loadKDString("导入", "InvRelationSearchImportPlugin_0", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private String getOperationStstusSuccess() {
		return ResManager.loadKDString("成功", "InvRelationSearchImportPlugin_1", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	private String getOperationStstusFail() {
		return ResManager.loadKDString("失败", "InvRelationSearchImportPlugin_2", FI_BCM_FORMPLUGIN, new Object[0]);
	}

	/**
	 * Runs the checks for one row. On failure it appends the collected messages as one import log
	 * entry, writes a failed operation log and returns false. On success it records the row's
	 * sequence key and change-status key.
	 */
	public boolean beforeImportData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		    errorMessage = new StringBuffer(); //清空错误信息
	        // Order matters. checkModel sets modelId, which every later filter uses. The dimension
	        // members must be loaded before checkCompany, because getOrgMember filters by them.
	        // checkCompany confirms that invrelatype is present before checkRequiredParams calls
	        // toString on it. Evaluation stops at the first check that returns false.
	        if (!checkModel(data) || !checkDimensionParam(data) || !checkCslscheme(data) || !checkCompany(data) || !checkRequiredParams(data) || !checkScenePeriod()) {
            importlogs.add(new ImportLogger.ImportLog(errorMessage.toString()));
            errorMessage = new StringBuffer();
            writeOperationLog( getOperationImport(), getOperationStstusFail());
            return false;
        }
        //校验通过，预处理关联顺序，key=modelId->invrelatype->orgnumber
        seqKey = modelId + "->" + invrelatype  + "->" + orgunit.get(NUMBER);
        changeStatusKeys.add(Arrays.asList(modelId, scenaDyn.getLong("id"), yearDyn.getLong("id"), periodDyn.getLong("id")));
        // The current maximum is queried only the first time a key is seen. Later rows with the
        // same key continue from the cached value.
        if (maxSeqMap.get(seqKey) == null) {
            // 当前最大的关联顺序
            DynamicObject[] dynamicObjects = queryInvrelations();
            if (dynamicObjects.length > 0) {
                // Only rows with a relaseq are compared. For existing sequences 1, 3 and 2, the
                // value 3 is cached, so the first new row gets 4.
                DynamicObject dy = Arrays.stream(dynamicObjects).filter(v -> v.get("relaseq") != null).max((dy1, dy2) -> dy1.getInt("relaseq") - dy2.getInt("relaseq")).get();
                maxSeqMap.put(seqKey, dy.getInt("relaseq"));
            } else {
                maxSeqMap.put(seqKey, 0);
            }
        }
        return true;
	}

	/**
	 * Resolves the model from the row's JSON and stores its id in modelId.
	 */
	private boolean checkModel(Map<String, Object> data) {
		JSONObject modelJson = (JSONObject)data.get(MODEL);
		if (modelJson == null) {
			errorMessage.append(ResManager.loadKDString("必填项：体系不能为空", "InvRelationSearchImportPlugin_3", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		String number = (String)modelJson.get("shownumber");
		QFilter numberFilter = null;
		// Both branches match against the model's shownumber field: the JSON shownumber is used
		// when present, otherwise the JSON number.
		if(number != null) {
			numberFilter = new QFilter("shownumber", "=", number);
		}else {
			numberFilter = new QFilter("shownumber", "=", modelJson.get(NUMBER));
		}
		DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id",new  QFilter[] {numberFilter});
		if (model == null) {
			errorMessage.append(ResManager.loadKDString("请确认体系是否输入正确", "InvRelationSearchImportPlugin_4", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		modelId = model.getLong("id");
		return true;
	}

	/**
	 * Resolves the organisation view by number within the model. When the field is absent, the
	 * message is formatted with an empty name.
	 */
	private boolean checkCslscheme(Map<String, Object> data) {
		JSONObject cslsJson = (JSONObject)data.get("cslscheme");
		if(cslsJson ==null) {
			String msg = ResManager.loadKDString("组织视图[%s]不存在！", "InvRelationSearchImportPlugin_28", FI_BCM_FORMPLUGIN, new Object[0]);
			errorMessage.append(String.format(msg, ""));
			return false;
		}
		String number = (String)cslsJson.get(NUMBER);
		QFilter qf = new QFilter(NUMBER, "=", number);
		qf.and(MODEL, "=", modelId);
		DynamicObject csls= BusinessDataServiceHelper.loadSingle("bcm_cslscheme", "id", qf.toArray());
		if(csls ==null) {
			String msg = ResManager.loadKDString("组织视图[%s]不存在！", "InvRelationSearchImportPlugin_28", FI_BCM_FORMPLUGIN, new Object[0]);
			errorMessage.append(String.format(msg, number));
			return false;
		}
		cslschemeId =csls.getLong("id");
		return true;
	}

	/**
	 * Resolves and checks the investor, investee and merge node, filling shareHolder,
	 * investeeCompany and orgunit.
	 */
	private boolean checkCompany(Map<String, Object> data) {
		boolean result = true;
		// All four presence checks run before returning, so every missing field is reported
		// together.
		if(data.get("shareholder") == null) {
			errorMessage.append(ResManager.loadKDString("投资公司不能为空！", "InvRelationSearchImportPlugin_32", FI_BCM_FORMPLUGIN, new Object[0]));
			result  = false;
		}
		if(data.get("investeecompany") == null) {
			errorMessage.append(ResManager.loadKDString("被投资公司不能为空！", "InvRelationSearchImportPlugin_34", FI_BCM_FORMPLUGIN, new Object[0]));
			result  = false;
		}
		if(data.get("invrelatype") == null) {
			errorMessage.append(ResManager.loadKDString("投资关系类型不能为空！", "InvRelationSearchImportPlugin_33", FI_BCM_FORMPLUGIN, new Object[0]));
			result  = false;
		}
		if(data.get("orgunit") == null) {
			errorMessage.append(ResManager.loadKDString("合并节点不能为空！", "InvRelationSearchImportPlugin_35", FI_BCM_FORMPLUGIN, new Object[0]));
			result  = false;
		}
		if(!result) {
			return result;
		}
		// The investor comes from the IC member tree. The investee is looked up across all views
		// for the direct relation type, and only within the chosen view otherwise.
		shareHolder = checkBaseData(data, "shareholder", "bcm_icmembertree");
		if(data.get("invrelatype").equals(InvRelaTypeEnum.DirectRelaType.getType())) {
			investeeCompany = getOrgMember(data,"investeecompany",null);
		}else {
			investeeCompany = getOrgMember(data,"investeecompany",cslschemeId);
		}
		// invorglnumber is matched against the long number and takes precedence; the plain orgunit
		// number is used only when that lookup finds nothing.
		orgunit = getOrgMember(data,"invorglnumber",cslschemeId);
		if(orgunit==null){
			orgunit = getOrgMember(data,"orgunit",cslschemeId);
		}
		// The investor must also exist as an entity member within the view; both lookups must
		// succeed.
		DynamicObject shareHolderObj = getOrgMember(data,"shareholder",cslschemeId);
		if (shareHolder == null || shareHolderObj==null) {
			String msg = ResManager.loadKDString("投资公司[%s]不存在！", "InvRelationSearchImportPlugin_29", FI_BCM_FORMPLUGIN, new Object[0]);
			errorMessage.append(String.format(msg, ((JSONObject)data.get("shareholder")).get(NUMBER)));
			return false;
		}
		if (investeeCompany == null) {
			String msg = ResManager.loadKDString("被投资公司[%s]不存在!", "InvRelationSearchImportPlugin_30", FI_BCM_FORMPLUGIN, new Object[0]);
			errorMessage.append(String.format(msg, ((JSONObject)data.get("investeecompany")).get(NUMBER)));
			return false;
		}
		if (orgunit == null) {
			String msg = ResManager.loadKDString("合并节点[%s]不存在!", "InvRelationSearchImportPlugin_31", FI_BCM_FORMPLUGIN, new Object[0]);
			// This message reads invorglnumber, falling back to orgunit when only orgunit was supplied.
			Object orgJson = data.get("invorglnumber") != null ? data.get("invorglnumber") : data.get("orgunit");
			errorMessage.append(String.format(msg, ((JSONObject)orgJson).get(NUMBER)));
			return false;
		}
		// Second investor lookup, in the entity tree. When it finds nothing, shareHolderOrg is
		// null and the independent-legal-entity and same-company checks below are skipped.
		DynamicObject shareHolderOrg = checkBaseData(data, "shareholder", "bcm_entitymembertree");
		if (shareHolderOrg != null && !shareHolderOrg.getBoolean("isindependentorg")) {
			String msg = ResManager.loadKDString("投资公司[%s]必须为独立法人公司", "InvRelationSearchImportPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]);
			errorMessage.append(String.format(msg, shareHolderOrg.getString(NUMBER)));
			return false;
		}
		if (!investeeCompany.getBoolean("isindependentorg")) {
			String msg = ResManager.loadKDString("被投资公司[%s]必须为独立法人公司", "InvRelationSearchImportPlugin_6", FI_BCM_FORMPLUGIN, new Object[0]);
			errorMessage.append(String.format(msg, investeeCompany.getString(NUMBER)));
			return false;
		}
		if (shareHolderOrg != null && StringUtil.equals(shareHolderOrg.getString(NUMBER), investeeCompany.getString(NUMBER))) {
			errorMessage.append(ResManager.loadKDString("投资公司和被投资公司不能是同一家公司", "InvRelationSearchImportPlugin_7", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		// The view member is swapped for the audited stored member with the same number, so the
		// saved orgunit id may differ from the one found above.
		String orgNumber = orgunit.getString(NUMBER);
		orgunit = getSaveMem(orgNumber);
		if (orgunit == null) {
			String msg = ResManager.loadKDString("合并节点[%s]不存在!", "InvRelationSearchImportPlugin_31", FI_BCM_FORMPLUGIN, new Object[0]);
			errorMessage.append(String.format(msg, orgNumber));
			return false;
		}
		// A missing stored member is reported above as a missing merge node.
		Set<Long> idSet = Optional.ofNullable(orgunit)
				.map(org -> orgunit.getLong("id"))
				.map(id -> InvRelationSearchService.dealNoPermOrg(Sets.newHashSet(id),modelId))
				.orElseGet(() -> null);
		// An empty set from dealNoPermOrg for the merge node's id is treated as having no write
		// permission on that node.
		if(idSet != null && idSet.isEmpty()) {
			Object orgKeyJson = data.get("invorglnumber") != null ? data.get("invorglnumber") : data.get("orgunit");
			errorMessage.append(String.format(ResManager.loadKDString("无合并节点[%1$s]写入权限!", "InvRelationSearchImportPlugin_37", FI_BCM_FORMPLUGIN, new Object[0]), 
					((JSONObject)orgKeyJson).get(NUMBER)));
			return false;
		}
		return true;
	}


	/**
	 * Loads the merge node by number with storagetype "2" and audited status in the current model;
	 * if several rows match, the first is used.
	 */
	private DynamicObject getSaveMem(String number) {
		QFilter qFilter = new QFilter(MODEL,"=",modelId);
		qFilter.and(NUMBER,"=",number);
		qFilter.and("storagetype","=","2");
		qFilter.and("status","=",OrgStoreStatusEnum.AUDIT.getValue());
		String select = "id,name,number,parent.number,isleaf,parent,isindependentorg";
		DynamicObject[] orgs = BusinessDataServiceHelper.load("bcm_entitymembertree", select, new QFilter[] { qFilter });
		if (orgs==null || orgs.length==0){
			return null;
		}else {
			return orgs[0];
		}
	}

	/**
	 * Finds an entity member by long number (for invorglnumber) or by the number in the row's
	 * JSON, optionally limited to one view. It keeps only members valid in the merge structure for
	 * the row's scenario, year and period, and returns the first remaining one or null. scenaDyn,
	 * yearDyn and periodDyn must already be set.
	 */
	private DynamicObject getOrgMember(Map<String, Object> data, String identity, Long cslschemeId) {
		String select = "id,name,number,parent.number,isleaf,parent,isindependentorg";
		QFilter qf = new QFilter(MODEL,"=",modelId);
		if(cslschemeId !=null) {
			qf.and("cslscheme.id","=",cslschemeId);
		}
		String number = null;
		if("invorglnumber".equals(identity)) {
			Object lnumberstr = data.get(identity);
			if(lnumberstr==null) {
				return null;
			}
			qf.and(LNUMBER, "=", lnumberstr);
		}else {
			// For identities other than invorglnumber, the row must hold a JSON object for that
			// identity; it is cast and read directly.
			JSONObject orgJson = (JSONObject)data.get(identity);
			number = (String)orgJson.get(NUMBER);
			qf.and(NUMBER, "=", number);
		}
		List<DynamicObject> lst = new ArrayList<>(
				BusinessDataServiceHelper.loadFromCache("bcm_entitymembertree", select, qf.toArray()).values());
		FilterOrgStructParam orgParam = new FilterOrgStructParam(modelId, scenaDyn.getLong("id"), yearDyn.getLong("id"), periodDyn.getLong("id"));
		// The list is passed in and read afterwards, so the members that remain in lst after this
		// call decide the result.
		EntityVersioningUtil.filterOrgsByMergeStruct(orgParam,lst);
		return lst.isEmpty() ? null : lst.get(0);
	}

	/**
	 * All three members are loaded even when an earlier one fails, so each missing or wrong
	 * dimension adds its own message.
	 */
	private boolean checkDimensionParam(Map<String, Object> data) {
		yearDyn = checkBaseData(data, YEAR, "bcm_fymembertree");
		scenaDyn = checkBaseData(data, SCENA, "bcm_scenemembertree");
		periodDyn = checkBaseData(data, PERIOD, "bcm_periodmembertree");
		if (yearDyn == null || scenaDyn == null || periodDyn == null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks ratio precision, the ratio required by the relation type, and that all ratios are
	 * percentages; also sets invrelatype.
	 */
	private boolean checkRequiredParams(Map<String, Object> data) {
		BigDecimal confirmScale = InvestUtils.convertToBigDecimal(data.get("confirmscale"));
		BigDecimal minConfirmScale = InvestUtils.convertToBigDecimal(data.get("minconfirmscale"));
		BigDecimal equvScale = InvestUtils.convertToBigDecimal(data.get("equvscale"));
		// The scale counts decimal digits. For example, 0.1234567890123456 has scale 16 and is
		// rejected; 15 digits pass.
		if( (confirmScale != null && confirmScale.scale() > 15  ) || ( minConfirmScale != null && minConfirmScale.scale() > 15 )
				|| (equvScale != null && equvScale.scale() > 15 )){
			errorMessage.append(ResManager.loadKDString("持股比例的小数不能超过15位", "InvRelationSearchImportPlugin_36", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		this.invrelatype = data.get("invrelatype").toString();
		if(StringUtils.isBlank(invrelatype)) {
			errorMessage.append(ResManager.loadKDString("投资关系类型不能为空", "InvRelationSearchImportPlugin_9", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		// Types "4" and "5" require the minority ratio; "1", "2", "3" and any other type require
		// the confirmed ratio.
		switch (invrelatype) {
		case "2":
			if( confirmScale == null  ) {
				errorMessage.append(ResManager.loadKDString("直接持股类型时,确定持股比例是必录项", "InvRelationSearchImportPlugin_10", FI_BCM_FORMPLUGIN, new Object[0]));
				return false;
			}
			break;
		case "1":
		case "3":
			if(confirmScale == null  ) {
				errorMessage.append(ResManager.loadKDString("等效持股类型时,确定持股比例是必录项", "InvRelationSearchImportPlugin_11", FI_BCM_FORMPLUGIN, new Object[0]));
				return false;
			}
			break;
		case "4":
		case "5":
			if( minConfirmScale == null   ) {
				errorMessage.append(ResManager.loadKDString("本级联合持股类型或者跨层联合持股时,少数股东持股比例是必录项", "InvRelationSearchImportPlugin_12", FI_BCM_FORMPLUGIN, new Object[0]));
				return false;
			}
			break;
		default:
			if( confirmScale == null  ) {
				errorMessage.append(ResManager.loadKDString("自定义持股类型时,确定持股比例是必录项", "InvRelationSearchImportPlugin_13", FI_BCM_FORMPLUGIN, new Object[0]));
				return false;
			}
			break;
		}
		// All three ratios go through isPercentNum, including ones the relation type does not
		// require.
		if(!(InvestUtils.isPercentNum(confirmScale) && InvestUtils.isPercentNum(minConfirmScale)
				&& InvestUtils.isPercentNum(equvScale))) {
			errorMessage.append(ResManager.loadKDString("持股比例应为0~100%之间", "InvRelationSearchImportPlugin_14", FI_BCM_FORMPLUGIN, new Object[0]));
			return false;
		}
		return true;
	}

	/**
	 * Loads a member by model and number from the given entity and writes its id back into the
	 * row's JSON. When no record matches, temp is null, and the resulting NullPointerException is
	 * caught to report a "please check" message and return null.
	 */
	private DynamicObject checkBaseData(Map<String, Object> data, String identity, String entityName) {

		// Display labels used in the error messages, keyed by identity.
		Map<String, String> markSet = new HashMap<String, String>(16) {
			{
				put("shareholder", ResManager.loadKDString("投资单位", "InvRelationSearchImportPlugin_17", FI_BCM_FORMPLUGIN, new Object[0]));
				put("investeecompany", ResManager.loadKDString("被投资单位", "InvRelationSearchImportPlugin_18", FI_BCM_FORMPLUGIN, new Object[0]));
				put("scenario", ResManager.loadKDString("情景", "InvRelationSearchImportPlugin_19", FI_BCM_FORMPLUGIN, new Object[0]));
				put("year", ResManager.loadKDString("财年", "InvRelationSearchImportPlugin_20", FI_BCM_FORMPLUGIN, new Object[0]));
				put("period", ResManager.loadKDString("期间", "InvRelationSearchImportPlugin_21", FI_BCM_FORMPLUGIN, new Object[0]));
				put("orgunit", ResManager.loadKDString("合并节点", "InvRelationSearchImportPlugin_22", FI_BCM_FORMPLUGIN, new Object[0]));
			}
		};
		QFilter[] filters = getFilters(data, identity);
		if (filters == null || filters.length == 0) {
			errorMessage.append(markSet.get(identity)).append(ResManager.loadKDString("不能为空", "InvRelationSearchImportPlugin_23", FI_BCM_FORMPLUGIN, new Object[0]));
			return null;
		} else {
			try {
				String select = "id,name,number";
				// Company lookups also load the hierarchy and independent-legal-entity fields that
				// checkCompany reads; orgunit adds copyfrom.
				if ("shareholder".equals(identity) || "investeecompany".equals(identity)) {
					select = select + ",isleaf,parent,isindependentorg";
				} else if ("orgunit".equals(identity)) {
					select = select + ",copyfrom";
				}
				DynamicObject temp = BusinessDataServiceHelper.loadSingle(entityName,select, filters);
				JSONObject modelJson = (JSONObject)data.get(identity);
				// Mutates the input row: the resolved id is stored on the identity's JSON object.
				// A second lookup for the same identity overwrites it.
				modelJson.put("id", temp.get("id"));
				return temp;
			} catch (NullPointerException e) {
				errorMessage.append(ResManager.loadKDString("请核对", "InvRelationSearchImportPlugin_24", FI_BCM_FORMPLUGIN, new Object[0])).append(markSet.get(identity)).append(ResManager.loadKDString("是否正确","InvRelationSearchImportPlugin_25", FI_BCM_FORMPLUGIN, new Object[0]));
				return null;
			}
		}
	}

	/**
	 * Returns null when the row lacks the field, which checkBaseData reports as empty. Otherwise
	 * it filters by model and by the JSON number.
	 */
	private QFilter[] getFilters(Map<String, Object> data, String identity) {
		JSONObject modelJson = (JSONObject)data.get(identity);
		if(modelJson == null) {
			return null;
		}
		String number =(String)modelJson.get(NUMBER);
		QFilter numberFilter = new QFilter(NUMBER, "=", number);
		QFilter modelFilter  = new QFilter(MODEL, "=", modelId);
		return  new QFilter[] { modelFilter,numberFilter};
	}

	/**
	 * Dispatches the row to one of three save modes, then logs success only if the import log list
	 * is still empty.
	 */
	public List<Object> importData(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> importlogs) {
		String action = (String) option.get("importtype");
		List<Object> list;
		// importtype must be present, because a switch on a null String throws
		// NullPointerException.
		switch (action) {
		case "overridenew":
			list = overridenew(data, option, importlogs);
			break;
		case "override":
			list = override(data, option, importlogs);
			break;
		case "new":
			list = addNew(data, option, importlogs);
			break;
		default:
			// An unknown import type saves nothing and returns an empty list without writing an
			// operation log.
			return new ArrayList<>(10);
		}
		if (importlogs.size() > 0) {
			writeOperationLog(getOperationImport(), getOperationStstusFail());
		} else {
			writeOperationLog(getOperationImport(), getOperationStstusSuccess());
		}
		return list;
	}
	
	/**
	 * Looks up the non-deleted record with the same unique key and stores it in creator (or null),
	 * so a later saveData can replace it.
	 */
	private boolean isExist(Map<String, Object> data) {
		this.creator = BusinessDataServiceHelper.loadSingle(KEY_INVRELATION_ENTITY,"creator,createtime,isconfirmed,isusedinvrule,invelimtemplate,modifier,modifytime,minconfirmscale,confirmscale,equvscale,relaseq,shareholder.number,investeecompany.number,confirmscale",getUniqueFilters(data,false));
		return creator
				!= null ? true : false;
	}
	
	/**
	 * "new" mode: refuses a row whose key already exists.
	 */
	private List<Object> addNew(Map<String, Object> data, Map<String, Object> option , List<ImportLogger.ImportLog> importlogs ){
		if(isExist(data)) {
			importlogs.add(new ImportLogger.ImportLog("本条数据已存在,不支持新增！"));
			return emptyList;
		}else {
			return saveData(data,importlogs);
		}
	}
	
	/**
	 * "overridenew" mode: the result of isExist is ignored; the call only fills creator, so an
	 * existing row is replaced and a missing one is inserted.
	 */
	private List<Object> overridenew(Map<String, Object> data, Map<String, Object> option , List<ImportLogger.ImportLog> importlogs ){
		/**
		 * 先执行隐形的判断方法isExist
		 * 如果存在会删除该条数据,并重新新增
		 * 不存在则直接新增
		 */
		isExist(data);
		return saveData(data,importlogs);
	}
	
	/**
	 * "override" mode: refuses a row whose key does not exist yet.
	 */
	private List<Object> override(Map<String, Object> data, Map<String, Object> option , List<ImportLogger.ImportLog> importlogs ){
		if(!isExist(data)) {
			importlogs.add(new ImportLogger.ImportLog("本条数据不存在,不支持覆盖！"));
			return emptyList;
		}else {
			return saveData(data,importlogs);
		}
	}
	
	// 保存内容
	private List<Object> saveData(Map<String, Object> data,List<ImportLogger.ImportLog> importlogs) {
		// Builds a new record from the row and the resolved members. In one transaction it deletes
		// the old record and any soft-deleted rows with the same key, then saves the new record.
		// It returns the saved id, or null on failure.
		List<Object> success = new ArrayList<>(10); 
		Object minconfirmscale = data.get("minconfirmscale");
		Object confirmscale = data.get("confirmscale");
		Object equvscale = data.get("equvscale");
		// Defaults for a brand-new record: the current user and time as creator and creation time.
		Object creatorid = Long.valueOf(RequestContext.get().getUserId()); 
		Object creatortime =TimeServiceHelper.now();
		int relaseq = 0;
		DynamicObject oldDy = creator;
		// Replacing an existing record keeps its creator, creation time and relation sequence.
		if(this.creator != null) {
			creatorid = creator.get("creator.id");
			creatortime = creator.get("createtime"); 
			// The old row is deleted inside the transaction below, so a failed save keeps it.
			relaseq = creator.getInt("relaseq");
			this.creator = null;
		}else {
			// A new record takes the next sequence for its key, and the counter is advanced. For
			// example, a cached 4 gives this row 5 and leaves 5 for the next row.
			relaseq = maxSeqMap.get(seqKey) + 1;
			maxSeqMap.put(seqKey, relaseq);
		}
		// From here on, creator holds the record being saved rather than the existing one.
		creator = getDimmembMappingDynamicObject();
		creator.set("relaseq", relaseq);
		creator.set(MODEL, modelId);
		creator.set("shareholder", shareHolder.get("id"));
		creator.set("investeecompany", investeeCompany.get("id"));
		creator.set(SCENA, scenaDyn.get("id"));
		creator.set(YEAR, yearDyn.get("id"));
		creator.set(PERIOD,periodDyn.get("id"));
		creator.set("orgunit", orgunit.get("id"));
		creator.set("invrelatype", data.get("invrelatype"));
		creator.set("creator", creatorid);
		creator.set("createtime", creatortime);
		creator.set("isusedinvrule", data.get("isusedinvrule"));
		creator.set("isconfirmed", data.get("isconfirmed"));
		// Template numbers arrive as one comma-separated string. For example, "T1,T2" yields two
		// entries if both exist in the model; unknown numbers are silently absent.
		if(data.get("invelimtemplate") != null) {
			JSONObject invelimtemplateJson = (JSONObject)data.get("invelimtemplate");
			String invelimtemplate = invelimtemplateJson.getString(NUMBER);
			String[] split = invelimtemplate.split(",");
			DynamicObject[] dys = BusinessDataServiceHelper.load("bcm_invelimtemplatebase", "fbasedataid,id,name,number",
					new QFilter(NUMBER, "in", split).and(MODEL, "=", modelId).toArray());
			if (dys != null && dys.length > 0) {
				List<DynamicObject> list = Arrays.asList(dys);
				DynamicObjectCollection coll = creator.getDynamicObjectCollection("invelimtemplate");
				for (DynamicObject dy : list) {
					DynamicObject obj = new DynamicObject(coll.getDynamicObjectType());
					obj.set("fbasedataid", dy.getLong("id"));
					coll.add(obj);
				}
				creator.set("invelimtemplate", coll);
			}
		}
		creator.set("modifier", Long.valueOf(RequestContext.get().getUserId()));    
		creator.set("modifytime",TimeServiceHelper.now());	
		
		if (minconfirmscale != null) {
			creator.set("minconfirmscale", minconfirmscale);
		}
		if (confirmscale != null) {
			// For other types, the minority ratio is derived and overrides any imported one. For
			// example, a confirmscale of 60 gives a minconfirmscale of 40.
			creator.set("confirmscale", confirmscale);
			// 如果是少数股东持股或者本级联合持股,则不进行填充
			if(!(InvRelaTypeEnum.MinRelaType.getType().equals(data.get("invrelatype"))) && !InvRelaTypeEnum.SameLevelRelaType.getType().equals(data.get("invrelatype")))
				creator.set("minconfirmscale", BigDecimal.valueOf(100).subtract( BigDecimal.valueOf(Double.parseDouble(confirmscale.toString()) )));
		}
		if (equvscale != null) {
			creator.set("equvscale", equvscale);
		}
		// Joins or opens a transaction so that the deletes and the save succeed or fail together.
		try(TXHandle tx = TX.required()){
			try {
				if (oldDy != null) {
					DeleteServiceHelper.delete(oldDy.getDataEntityType(),new Object[] {oldDy.get("id")});
				}
				// 删除已标记删除的同键数据
				DeleteServiceHelper.delete(KEY_INVRELATION_ENTITY, getUniqueFilters(data,true));
				// Only the first saved object's id is collected, because exactly one record is
				// saved per row.
				DynamicObject[] sucessIds = SaveServiceHelper.save(new DynamicObject[] { creator });
				success.add(sucessIds[0].get("id"));
			}catch (Exception e) {
				// The exception message becomes the row's import log entry, and the caller then
				// receives null instead of a list.
				importlogs.add(new ImportLogger.ImportLog(e.getMessage()));
				tx.markRollback();
				return null;
			}
		}
		new InvRelationLogContext(modelId, scenaDyn.getLong("id"), yearDyn.getLong("id"), periodDyn.getLong("id"),
				MemberReader.findEntityMemberById(modelId,orgunit.getLong("id")).getBaseTreeNode().getId());
		return success;
	}

	/**
	 * Loads the non-deleted relations of the current model, scenario, year, period, merge node and
	 * relation type, for the maximum-sequence lookup.
	 */
	private DynamicObject[] queryInvrelations() {
		QFBuilder qf = new QFBuilder(MODEL, "=",modelId);
		qf.add(SCENA,"=",scenaDyn.getLong("id"));
		qf.add(YEAR,"=",yearDyn.getLong("id"));
		qf.add(PERIOD,"=",periodDyn.getLong("id"));
		qf.add("orgunit","=",orgunit.getLong("id"));
		qf.add("invrelatype", "=", invrelatype);
		qf.add("isdelete","=","0");
		return BusinessDataServiceHelper.load(KEY_INVRELATION_ENTITY,"id,orgunit.number,invrelatype,relaseq",qf.toArray());
	}
	
	/**
	 * Builds the unique key of a relation. isDelete selects soft-deleted rows (isdelete "1") for
	 * cleanup, or live rows ("0") for existence checks.
	 */
	private QFilter[] getUniqueFilters(Map<String, Object> data,boolean isDelete) {
		QFilter modelFilter  = new QFilter("model", "=", modelId);
		QFilter shareHolderFilter  = new QFilter("shareholder", "=", shareHolder.getLong("id"));
		QFilter investeeCompanyFilter = getInvesteeCompanyFilter(investeeCompany);
		QFilter scenarioFilter      = new QFilter("scenario", "=",scenaDyn.getLong("id") );
		QFilter yearFilter          = new QFilter("year", "=", yearDyn.getLong("id"));
		QFilter periodFilter        = new QFilter("period", "=", periodDyn.getLong("id"));
		QFilter orgunitFilter       = new QFilter("orgunit", "=", orgunit.getLong("id"));
		QFilter invrelatypeFilter   = new QFilter("invrelatype","=",data.get("invrelatype"));
		QFilter deleteFilter;
		if(isDelete) {
			deleteFilter = new QFilter("isdelete", "=", "1");
		}else {
			deleteFilter = new QFilter("isdelete", "=", "0");
		}
		return new QFilter[] { modelFilter, shareHolderFilter, investeeCompanyFilter,
				scenarioFilter, yearFilter, periodFilter, orgunitFilter,invrelatypeFilter, deleteFilter};
	}

	/**
	 * Matches every entity member in the model that shares the investee's number, across views.
	 * For example, a number present in two views yields an "in" filter over both ids.
	 */
	private QFilter getInvesteeCompanyFilter(DynamicObject investeeCompany) {
		String number = investeeCompany.getString(NUMBER);
		QFilter qf = new QFilter(MODEL,"=",modelId);
		qf.and(NUMBER, "=", number);
		DynamicObject[] lst  = BusinessDataServiceHelper.load("bcm_entitymembertree", "id", new QFilter[] { qf });
		List<Long> lstl = new ArrayList<>(lst.length);
		for(DynamicObject obj : lst) {
			lstl.add(obj.getLong("id"));
		}
		return new QFilter("investeecompany", "in", lstl);
	}

	/**
	 * Creates an empty, unsaved relation record for saveData to fill.
	 */
	private DynamicObject getDimmembMappingDynamicObject() {
		return BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
	}

	/**
	 * After the batch, deletes the investment change-status records for each
	 * model/scenario/year/period combination collected in beforeImportData.
	 */
	@Override
	public void afterImportData(List<Object> pkIds, List<ImportLogger.ImportLog> importlogs) {
		//删除投资变更状态记录
		for (List<Long> key : changeStatusKeys) {
			InvestUtils.deleteInvChangeStatus(key.get(0), key.get(1), key.get(2), key.get(3));
		}
		// Cleared so that a later batch on the same plugin instance does not repeat these
		// deletions.
		changeStatusKeys.clear();
	}

	@Override
	public String getBizEntityNumber(){
		return null;
	}

	@Override
	public String getBizAppId() {
		return null;
	}

	/**
	 * Builds an application log entry for the current model under the bcm_invrelation_search form
	 * and hands it to the platform log service.
	 */
	@Override
	public void writeLog(String opName, String opDescriotion) {
		// 写操作日志
		ILogService logService = ServiceFactory.getService(ILogService.class);

		AppLogInfo logInfo = OperationLogUtil.buildLogInfo(opName, opDescriotion, modelId, "bcm_invrelation_search");

		logService.addLog(logInfo);
	}

	/**
	 * The description joins the object number, the name, the operation and the localized result
	 * text.
	 */
	public void writeOperationLog(String opName, String objNumber, String objName, String result) {
		this.writeLog(opName, objNumber + " " + objName + "," + opName + ResManager.loadKDString(result, "AbstractBaseFormPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
	}
	
	/**
	 * The result text itself is passed as the default string to loadKDString under a fixed
	 * resource key.
	 */
	public void writeOperationLog(String opName, String result) {
		this.writeLog(opName, opName + ResManager.loadKDString(result, "AbstractBaseFormPlugin_5", FI_BCM_FORMPLUGIN, new Object[0]));
	}
	
	/**
	 * Checks that the period belongs to the periods applicable to the scenario.
	 */
	private boolean checkScenePeriod() {
		// When the model, scenario or period is missing or has id 0, the check is skipped and
		// passes.
		if (Objects.isNull(modelId) || modelId == 0L || Objects.isNull(scenaDyn) || scenaDyn.getLong("id") == 0L || Objects.isNull(periodDyn) || periodDyn.getLong("id") == 0L) {
			return true;
		}
		IDNumberTreeNode sceneMember = MemberReader.findScenaMemberById(modelId, scenaDyn.getLong("id"));
		String sceneNumber = sceneMember.getNumber();
		// The scenario's applicable period ids are keyed by scenario number; a scenario with no
		// entry yields an empty list and therefore fails.
		List<Long> periodIds = ScenePeriodServiceHelper.getScenePeriodByModel(modelId,Collections.singletonList(sceneNumber)).getOrDefault(sceneNumber, Collections.emptyList());
		if(!periodIds.contains(periodDyn.getLong("id"))){
			errorMessage.append(String.format(ResManager.loadKDString("源期间%1$s不存在于“源情景%2$s”的适用期间。", "InvRelationSearchImportPlugin_38", FI_BCM_FORMPLUGIN, new Object[0]),MemberReader.findPeriodMemberById(modelId, periodDyn.getLong("id")).getNumber(),sceneNumber));
			return false;
		}
		return true;
	}

}

/*
 * Answers a web API request with rows of extension data for one model and one extension model,
 * after turning member numbers into names. doCustomService first calls validateParam, which
 * returns a message for the first missing or unknown parameter. buildSQL then turns the requested
 * fields, filters, grouping, ordering, top and sort direction into an ExtSQLBuilder. buildFormula
 * copies that builder's cube, EC/DC/PC flag, orgs, currencies and org-currency map into a formula.
 * The service runs the query with both, and the rows pass through
 * DatasetServiceHelper.menberWithName before being returned. Each step loads the model by
 * shownumber and the extension model by number and model id again, so nothing but static constants
 * is shared between calls.
 */
package kd.fi.bcm.formplugin.disclosure.intergration;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.ExtDimensionHelper;
import kd.fi.bcm.business.disclosure.DataSetExtService;
import kd.fi.bcm.business.disclosure.DatasetServiceHelper;
import kd.fi.bcm.business.disclosure.util.DmCurrencyUtil;
import kd.fi.bcm.business.extdata.ExtFieldMappedService;
import kd.fi.bcm.business.formula.model.FidmExtCommonFormula;
import kd.fi.bcm.business.sql.ExtSQLBuilder;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.ExtendDimGroupType;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections4.keyvalue.MultiKey;
import org.apache.commons.collections4.map.MultiKeyMap;

/**
 * Keeps no instance fields, so each request is worked out only from its parameter map and the
 * lookups it makes.
 */
public class GetExFiledInfoServerPlugin extends AbstractBillWebApiPlugin {
	private static final Log log = LogFactory.getLog(GetExFiledInfoServerPlugin.class);

	private static String SPLIT_STR = "#@#";
	private static final String MODELNUMBER = "modelnumber";
	private static final String CUBE = "cube";
	private static final String EXTNUMBER = "extnumber";
	private static final String SHOWNUMBER = "shownumber";
	private static final String FILTER = "filter";
	private static final String EXTMODELID = "extmodelid";
	/**
	 * Request key for a comma-separated list of items to return; each item may be a dimension
	 * short number, a full dimension number or an extension field number.
	 */
	private static final String FILED = "filed";
	private static final String NUMBER = "number";
	private static final String EXTFNUMBER = "extfield.number";
	/**
	 * Columns read from bcm_extmodelfield; the extfield.number values form the set of extension
	 * field numbers the extension model allows.
	 */
	private static final String SELECTSTR = "extfield,extfield.number";
	/**
	 * Process members used as the process filter when the request names no process member or takes
	 * BP in full; buildSQL later swaps the first "EIRpt" in the working list for "IRpt".
	 */
	public static final List<String> detailoricess = Lists.newArrayList("CCADJ", "EJE", "CADJ", "ADJ", "Rpt", "IRpt",
			"EIRpt","ERAdj");

	@Override
	public String getVersion() {
		return "1.1";
	}

	/**
	 * Passes only the request data on, so the overload below can also be called directly with a
	 * plain parameter map.
	 */
	@Override
	public ApiResult doCustomService(WebApiContext ctx) {
		return doCustomService(ctx.getData());
	}

	@SuppressWarnings("unchecked")
	public ApiResult doCustomService(Map<String, Object> params) {
		log.info("into GetExFiledInfoServerPlugin " + JacksonUtils.toJson(params));
		// Fails fast with code "000001" and the validation message, so no query runs on bad input.
		Optional<String> paraValidator = validateParam(params);
		if (paraValidator.isPresent()) {
			return ApiResult.fail(paraValidator.get(), "000001");
		}
		DataSetExtService extService = new DataSetExtService();
		// buildSQL must run before buildFormula, because the formula reads the orgs, currencies
		// and org-currency map that buildSQL stores on the builder.
		ExtSQLBuilder sql = buildSQL(params,extService);

		FidmExtCommonFormula formula = buildFormula(sql);

		List<Map<String, Object>> resultlist = extService.queryMultiData(sql, formula);
		String modelnumber = (String) params.get(MODELNUMBER);
		// Both lookups repeat those in validateParam with the same filters, which has already
		// returned an error if either found nothing, so the getLong calls here have objects to
		// read.
		QFilter qf = new QFilter(SHOWNUMBER, "=", modelnumber);
		DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id,number,shownumber",
				new QFilter[] { qf });

		DynamicObject extmodel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number,extendsgroup",
				new QFBuilder().add(NUMBER, "=", params.get(EXTNUMBER))
						.and("model", "=", model.getLong("id")).toArray());
		// The rows are passed with the model id and extension model id so the members in them can
		// be given names; the list returned replaces the raw query rows.
		resultlist = DatasetServiceHelper.menberWithName(resultlist, model.getLong("id"), true, extmodel.getLong("id"));

		return ApiResult.success(resultlist);
	}

	/**
	 * The anonymous formula has an empty fillBack and returns null for key and name; it only
	 * carries the cube and currency settings that buildSQL put on the builder.
	 */
	private FidmExtCommonFormula buildFormula(ExtSQLBuilder sql) {
		FidmExtCommonFormula f = new FidmExtCommonFormula(){
			@Override
			public void fillBack(Map<String, Object> result) {
			}

			@Override
			public String getKey() {
				return null;
			}

			@Override
			public String getName() {
				return null;
			}
		};
		f.setCube(sql.getCubecatalog());
		f.setUseEcDcPcStr(sql.getUseEcDcPcStr());
		f.addPCOrgs(sql.getPCOrgs().toArray(new String[0]));
		f.addCurrency(sql.getCurrencys().toArray(new String[0]) );
		f.setOrgCurrencymap(sql.getOrgCurrencyMap());
		return f;
	}

	/**
	 * Checks run in a fixed order: modelnumber given, model found by shownumber, extnumber given,
	 * extension model found under that model, every filter member, filed given, every filed item
	 * known. The first failure's message is returned; an empty Optional means all checks passed.
	 */
	private Optional<String> validateParam(Map<String, Object> params) {
		DynamicObject model = null;
		DynamicObject extmodel = null;
		if (Objects.isNull(params.get(MODELNUMBER))) {
			return Optional.of("param modelnumber is required.");
		}
		String modelnumber = (String) params.get(MODELNUMBER);
		QFilter qf = new QFilter(SHOWNUMBER, "=", modelnumber);
		model = BusinessDataServiceHelper.loadSingle("bcm_model", "id,number,shownumber",
				new QFilter[] { qf });
		if (Objects.isNull(model)) {
			return Optional.of("the modelshownumber " + modelnumber + "is not exsit.");
		}
		// Maps this model's dimension short numbers to full dimension numbers; here it is used
		// only by the filed check at the end.
		Map<String, String> shortNumber2Num = MemberReader.getDimensionShortNumber2NumberMap(model.getString(NUMBER));

		if (Objects.isNull(params.get(EXTNUMBER))) {
			
			return Optional.of("param extnumber is required.");
		}
		String extnumber = (String) params.get(EXTNUMBER);
		extmodel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel",
				"id,number,extendsgroup", new QFBuilder().add(NUMBER, "=", extnumber)
						.and("model", "=", model.getLong("id")).toArray());
		if (Objects.isNull(extmodel)) {
			return Optional.of("the extnumber of " + extnumber + "is not exsit.");
		}

		// 验证维度member
		Map<String, Collection<String>> filter = new HashMap<>(1);
		// Each filter entry maps a dimension to member numbers. A member is looked up in that
		// dimension of the model; "$all" passes even when no such member exists, and any other
		// member that is null or NotFoundTreeNode ends validation with "<member> in <dimension>
		// not exist".
		if (Objects.nonNull(params.get(FILTER))) {
			filter = (Map<String,Collection<String>>) params.get(FILTER);
			for (Entry<String, Collection<String>> item : filter.entrySet()) {
				Collection<String> dim2MemArr = item.getValue();
				for (String membernumber : dim2MemArr) {
					IDNumberTreeNode member = MemberReader.findMemberByNumber(model.getString(NUMBER), item.getKey(), membernumber);
					if (!"$all".equalsIgnoreCase(membernumber) && (Objects.isNull(member) || member == IDNumberTreeNode.NotFoundTreeNode)) {
						return Optional.of(membernumber + " in " + item.getKey() + " not exist");
					}
				}
			}
		}
		QFilter fieldFilter = new QFilter(EXTMODELID, "=", extmodel.getLong("id"));
		DynamicObjectCollection fieldCols = QueryServiceHelper.query("bcm_extmodelfield", SELECTSTR,
				new QFilter[] { fieldFilter });
		//所有扩展字段列表
		Set<String> fiedNumbers = fieldCols.stream().map(s -> s.getString(EXTFNUMBER)).collect(Collectors.toSet());
		//检验查询的字段
		if (Objects.isNull(params.get(FILED))) {
			return Optional.of("param filed is required.");
		}
		String filed = (String) params.get(FILED);
		// Each item is uppercased with Locale.ENGLISH before the lookups, so "amount" matches a
		// field number "AMOUNT". It passes if it is a short number key, a full dimension number
		// value or an extension field number.
		String[] filed2MemArr = filed.split(",");
		for (String item : filed2MemArr) {
			if (!shortNumber2Num.containsKey(item.toUpperCase(Locale.ENGLISH))&&
					!shortNumber2Num.containsValue(item.toUpperCase(Locale.ENGLISH))&&
					!fiedNumbers.contains(item.toUpperCase(Locale.ENGLISH))) {
				return Optional.of(" ExtMember or dimemsion " + item + "\" not found");
			}

		}
		return Optional.empty();
	}

	/**
	 * Builds the query in steps: resolve the model, extension group and field maps; sort filed
	 * items into dimension and extension fields; apply filters; set default processes; handle
	 * EC/DC/PC currencies; then add group by, order by, top, sort direction and the select
	 * columns.
	 */
	private ExtSQLBuilder buildSQL(Map<String, Object> params, DataSetExtService extService) {
		String modelnumber = (String) params.get(MODELNUMBER);
		String extnumber = (String) params.get(EXTNUMBER);
		List<String> extfiled = new ArrayList<String>(8);
		List<String> dimfiled = new ArrayList<String>(8);

		String filed = (String) params.get(FILED);
		String groupby = (String) params.get("groupby");
		String orderby = (String) params.get("orderby");
		Map<String, List<String>> filter = new HashMap<String, List<String>>(1);
		if (Objects.nonNull(params.get(FILTER))) {
			filter = (Map<String, List<String>>) params.get(FILTER);
		}
		QFilter qf = new QFilter(SHOWNUMBER, "=", modelnumber);
		DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id,number,shownumber",
				new QFilter[] { qf });
		
		DynamicObject extmodel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,number,extendsgroup",
				new QFBuilder().add(NUMBER, "=", extnumber).and("model", "=", model.getLong("id"))
						.toArray());
		// The extension group's number keys the field mapping service and the type lookups below,
		// and its grouptype picks the table read.
		DynamicObject groupObj = ExtDimensionHelper.getExtGroupByNumber(model.getLong("id"), extmodel.getString("extendsgroup.number"));
		
		Map<String, String> shortNumber2Num = MemberReader.getDimensionShortNumber2NumberMap(model.getString(NUMBER));
		
		String cube = model.getString(NUMBER);
		String extNumber = extmodel.getString(NUMBER);
		QFilter fieldFilter = new QFilter(EXTMODELID, "=", extmodel.getLong("id"));
		DynamicObjectCollection fieldCols = QueryServiceHelper.query("bcm_extmodelfield", SELECTSTR,
				new QFilter[] { fieldFilter });
		Set<String> fiedNumbers = fieldCols.stream().map(s -> s.getString(EXTFNUMBER)).collect(Collectors.toSet());
		
		ExtFieldMappedService mapService = new ExtFieldMappedService(model.getLong("id"), groupObj.getString(NUMBER));
		
		
		Set<String> userdifinenumbers = extService.getUserDimNumbers(model.getLong("id"));
		// Maps user-defined dimension numbers to their mapped fields in this extension group;
		// filter keys, group-by and order-by items and selected dimensions are translated through
		// it.
		Map<String,String> userdefinedims = mapService.getDimsFieldMapped(userdifinenumbers.toArray(new String[0]));
		
		
		// A COMMON group reads bcm_extenddata; any other group type reads bcm_extenddata_bus.
		String extendEntity = ExtendDimGroupType.COMMON.getIndex().equals(groupObj.getString("grouptype")) ? "bcm_extenddata" : "bcm_extenddata_bus";
	
		// Reverses shortNumber2Num with the full number lowercased as key: an entry from short
		// number S to full number ABC becomes abc to S.
		Map<String, String> shortmapsToCol = new HashMap<>(shortNumber2Num.size());
		shortNumber2Num.entrySet().stream().forEach(s -> shortmapsToCol.put(s.getValue().toLowerCase(Locale.ENGLISH),s.getKey()));
		
		// Dimension items are matched as written, either as a short number or a full number, and
		// kept as written; extension field items are matched and stored uppercase. Items that
		// match neither are dropped without error.
		String[] filed2MemArr = filed.split(",");
		for (String item : filed2MemArr) {
			if (shortNumber2Num.containsKey(item)) {
				dimfiled.add(item);
			}else if(shortNumber2Num.containsValue(item)) {
				dimfiled.add(item);
			}
			else if (fiedNumbers.contains(item.toUpperCase(Locale.ENGLISH))) {
				extfiled.add(item.toUpperCase(Locale.ENGLISH));
			} 
		}
		
		// The extension fields' columns and types are split by getFieldsByType into "cal" and
		// "uncal" groups; the calculated columns become measures below and the uncalculated ones
		// are added to the group by.
		Map<String, String> fieldMappedForCols = mapService.getColsFieldMapped(extfiled.toArray(new String[0]));
		Map<String, String> fieldMappedForTypes = extService.getColsTypeMapped(extfiled.toArray(new String[0]), model.getLong("id"),groupObj.getString(NUMBER));
		Map<String, String> fieldcals = extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes,"cal");
		Map<String, String> fielduncals =extService.getFieldsByType(fieldMappedForCols, fieldMappedForTypes,"uncal");
		
		ExtSQLBuilder sql = new ExtSQLBuilder(cube);
		sql.setEntityname(extendEntity);
		sql.setExtmodelnumber(extNumber);
		sql.setModelnumber( modelnumber);
		sql.setFieldMappedForCols(fieldMappedForCols);
		
		// The pair keeps the requested dimension items on the left and the uppercase extension
		// field numbers on the right.
		sql.setMultiRow(new Pair<String[],String[]>(dimfiled.toArray(new String[0]),extfiled.toArray(new String[0])));
		sql.setShortmapsToCol(shortmapsToCol);
		sql.setShortnumbermaps(shortNumber2Num);	
		sql.setFieldMappedForDims(userdefinedims);
		
		sql.addMeasures(fieldcals.values().toArray(new String[0]));
		sql.addSelectField(fieldMappedForCols.values().toArray(new String[0]));
		
		List<String> entitys = new ArrayList<>(8);			
		List<String> currencys = new ArrayList<>(8);
		List<String> processs = new ArrayList<>(8);

		// Each filter key is first swapped for its user-defined dimension field if it has one. A
		// currency filter holding EC, DC or PC in any case turns on the EC/DC/PC flag, and a
		// "$all" member marks the key as a column taken in full. Entity, currency and process
		// members are gathered for the steps below, and each entry is added as a filter under the
		// swapped key.
		for (Entry<String, List<String>> dimFilter : filter.entrySet()) {
			String left = dimFilter.getKey();
			if (userdefinedims.containsKey(dimFilter.getKey())) {
				left = userdefinedims.get(left);
			}
			if (DimTypesEnum.CURRENCY.getNumber().equalsIgnoreCase(left)
					&& dimFilter.getValue().stream().anyMatch(s -> s.equalsIgnoreCase("EC") || s.equalsIgnoreCase("DC")|| s.equalsIgnoreCase("PC"))) {
				sql.setUseEcDcPcStr(Boolean.TRUE);
			}
			if (dimFilter.getValue().stream().anyMatch(s -> "$all".equalsIgnoreCase(s))) {
				sql.addAllCols(new String[] { left });
			}
			if (DimTypesEnum.ENTITY.getNumber().equalsIgnoreCase(left)) {
				entitys.addAll(dimFilter.getValue());
			}else if (DimTypesEnum.CURRENCY.getNumber().equalsIgnoreCase(left)) {
				currencys.addAll(dimFilter.getValue());
			}
			else if (DimTypesEnum.PROCESS.getNumber().equalsIgnoreCase(left)) {
				processs.addAll(dimFilter.getValue());
			}
			sql.addFilter(left,dimFilter.getValue().toArray(new String[0]));
		}

		// With no process member given, the list becomes the eight defaults; when BP is taken in
		// full, the defaults are appended to any given members, and in both cases they replace the
		// process filter.
		if(processs.size()==0 || sql.getMemberinAllCols("BP")){
			processs.addAll(GetExFiledInfoServerPlugin.detailoricess);
			sql.replaceOrAddFilter(DimTypesEnum.PROCESS.getNumber(), processs.toArray(new String[0]));
		}
		// Only the first "EIRpt" is swapped; from the defaults the list ends Rpt, IRpt, IRpt,
		// ERAdj, and the filter is replaced again.
		int i = processs.indexOf("EIRpt");
		if(i!=-1){
			processs.set(i,"IRpt");
			sql.replaceOrAddFilter(DimTypesEnum.PROCESS.getNumber(), processs.toArray(new String[0]));
		}


		// Runs only with the EC/DC/PC flag on and the entity column not taken in full. The
		// requested entities become the PC orgs, and handleECDC builds a map keyed by entity
		// first; its last argument is true when BP is taken in full.
		if (sql.getUseEcDcPcStr() == Boolean.TRUE && !sql.getMemberinAllCols("E")) {
			sql.addPCOrgs(entitys.toArray(new String[0]));
			MultiKeyMap orgCurrencyMap = DmCurrencyUtil.handleECDC(cube, entitys, currencys,
					processs,sql.getMemberinAllCols("BP") || processs.size()==0);

			sql.addCurrency(currencys.toArray(new String[0]));
			Set<String> currencysets = new HashSet<>(16);
			// Collects the real currencies the org codes stand for, from the map computed above.
			orgCurrencyMap.values().forEach(s -> currencysets.addAll((Collection<String>) s));
			// With DC requested and BP taken in full, the requested entities are kept; otherwise
			// only the entities that appear as first keys in the map stay. The entity filter is
			// replaced only when entities were requested, and the currency filter only when the
			// map has entries, which is also when the map is stored for buildFormula.
			List<String> validEntitys = currencys.contains("DC") && sql.getMemberinAllCols("BP") ? entitys : getEntitysFormMap(orgCurrencyMap);
			if (Objects.nonNull(entitys) && entitys.size() > 0) {
				sql.replaceOrAddFilter(DimTypesEnum.ENTITY.getNumber(), validEntitys.toArray(new String[0]));
			}
			if (Objects.nonNull(orgCurrencyMap) && orgCurrencyMap.size() > 0) {
				sql.replaceOrAddFilter(DimTypesEnum.CURRENCY.getNumber(),  currencysets.toArray(new String[0]));
				sql.setOrgCurrencyMap(orgCurrencyMap);
			}
			
		}		
		
		// Group-by items are resolved by getValidateMembers; those that come out as dimension
		// numbers or user-defined fields are also selected so each group shows its member.
		if (StringUtils.isNotEmpty(groupby)) {
			String[] groupbys = getValidateMembers(groupby, shortNumber2Num, userdefinedims, cube, extnumber);
			sql.addGroupby(groupbys);
			// Group-by entries are already mapped to full numbers or user-defined dimension
			// fields, so the dimension entries are selected as they are.
			Arrays.stream(groupbys).filter(s -> shortNumber2Num.containsValue(s) || userdefinedims.containsValue(s))
					.forEach(s -> sql.addSelectField(new String[] {s}));
		}
		// Uncalculated extension columns are always grouped on, so they come back beside the
		// summed measures.
		if(fielduncals.size()>0) {
			sql.addGroupby(fielduncals.values().toArray(new String[0]));
		}
		if (StringUtils.isNotEmpty(orderby)) {
			sql.addOrderby(getValidateMembers(orderby, shortNumber2Num, userdefinedims, cube, extnumber));
		}
		// Each requested dimension item is selected through its user-defined field if it has one,
		// otherwise through the full number its short number maps to.
		dimfiled.forEach(s -> {
			if(userdefinedims.containsKey(s)) sql.addSelectField(new String[] {userdefinedims.get(s)});
			else sql.addSelectField(new String[] {shortNumber2Num.get(s)});
		});
		 
		// A missing or empty top, or "0", leaves the row count unlimited; any other text is parsed
		// as an int, so a non-numeric value throws NumberFormatException.
		String top = Objects.toString(params.get("top"), "");
		if (StringUtils.isNotEmpty(top) && !"0".equals(top)) {
			sql.setTop(Integer.parseInt(top));
		}
		// A missing asc defaults to 1; a given value is parsed as an int in the same way as top.
		String asc = Objects.toString(params.get("asc"), "");
		if (StringUtils.isNotEmpty(asc)) {
			sql.setAsc(Integer.parseInt(asc));
		}else {
			sql.setAsc(1);
		}

		// 使用EC/DC/PC且实体取全部成员时，币种列也一并查询
		if (sql.getUseEcDcPcStr() == Boolean.TRUE && sql.getMemberinAllCols("E")) { 
			sql.addAllCols(new String[]{"C"});
		}
		
		// Each column taken in full, including C when added above, is selected so every row
		// carries its member in that column.
		for (String col : sql.getAllCols()) {
			sql.addSelectField(new String[] {col});
		}
		
		return sql;
	}
	/**
	 * Collects the distinct first keys of the org-currency map; the list follows HashSet order,
	 * not request order, and an empty map gives an empty list.
	 */
	public List<String> getEntitysFormMap(MultiKeyMap<String, Object> orgCurrencyMap){
		Set<String> entitys = new HashSet<>(orgCurrencyMap.size());
		for(MultiKey<? extends String> entry:orgCurrencyMap.keySet()){
			entitys.add(entry.getKey(0));
		}
		return Lists.newArrayList(entitys);
	}


	/**
	 * Splits the list on commas and skips empty items, so "A,,B" gives two items. A short number
	 * becomes its full number, then a user-defined dimension becomes its field; any other item is
	 * kept uppercase only if the extension model has a field with that number, and is dropped
	 * silently otherwise.
	 */
	private String[] getValidateMembers(String by, Map<String, String> shortNumber2Num, Map<String,String> userdefinedims, String cube,String extnumber) {
		List<String> list = new ArrayList<>(8);
		if (StringUtils.isEmpty(by)) {
			return list.toArray(new String[0]);
		}
		String[] dim2MemArr = by.split(",");
		QFilter extmodelFilter = new QFilter(NUMBER, "=", extnumber).and("model.number", "=", cube);
		// The extension model is looked up by the model's number (the cube), and it is fetched even
		// when every item resolves as a dimension.
		DynamicObject extmodel = QueryServiceHelper.queryOne("bcm_extendsmodel","id" ,new QFilter[] {extmodelFilter});
		for (String item : dim2MemArr) {
			if (StringUtils.isEmpty(item)) {
				continue;
			} else if (shortNumber2Num.containsKey(item)) {
				list.add(shortNumber2Num.get(item));
			}else if(userdefinedims.containsKey(item)) {
				list.add(userdefinedims.get(item));
			} else {// 不是维度就看是不是扩展字段
				// One query per item that is not a dimension, filtered by the extension model id
				// and the uppercase field number.
				QFilter fieldFilter = new QFilter(EXTMODELID, "=", extmodel.getLong("id")).and(EXTFNUMBER,"=", item.toUpperCase(Locale.ENGLISH));
				DynamicObject fieldCol = QueryServiceHelper.queryOne("bcm_extmodelfield", "extfield,extfield.number",
						new QFilter[] { fieldFilter });
				if (!Objects.isNull(fieldCol)) {
					list.add(item.toUpperCase(Locale.ENGLISH));
				}
			}
		}
		return list.toArray(new String[0]);
	}

}

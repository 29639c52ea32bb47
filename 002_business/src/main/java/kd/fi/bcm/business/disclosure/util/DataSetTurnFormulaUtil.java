/*
 * Turns stored data set definitions into formula text and resolves the placeholders inside that
 * text. getFormulaMapByDataSet builds a raw call for each data set: V_DM_V, V_DS or an
 * extended-model variant for single-value sets, and the VS_ variants for multi-line sets. It then
 * substitutes $name$ variables, expands member-range groups inside braces into explicit member
 * lists, and rewrites $cur tokens from default dimension members, in that order. Each later step
 * reads the text the earlier one produced. Other public methods read the rows of a multi-value
 * data set and return related single data set ids, numbers or calculation formulas.
 */
package kd.fi.bcm.business.disclosure.util;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.ModelUtil;
import kd.fi.bcm.business.disclosure.DMDataReader;
import kd.fi.bcm.business.disclosure.DataSetExtService;
import kd.fi.bcm.business.disclosure.DatasetServiceHelper;
import kd.fi.bcm.business.disclosure.FIDMDimService;
import kd.fi.bcm.business.disclosure.calculate.DataSetCalculateHelper;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.disclosure.enums.FormulaExceptionEnum;
import kd.fi.bcm.business.faranalysis.uitl.FormulaCheckUtil;
import kd.fi.bcm.business.formula.calculate.CalculateService;
import kd.fi.bcm.business.formula.model.VDmFormula;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.disclosure.util.DmPeriodAndFyUtil;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.RangeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.lang3.StringUtils;

/**
 * 数据集-数据集转公式
 *
 */
public class DataSetTurnFormulaUtil {
    private static final Log log = LogFactory.getLog(DataSetTurnFormulaUtil.class);
    /**
     * Opens each quoted argument after the previous one, as in ,"value". A null optional field
     * gets a bare separator instead, so the argument count stays the same.
     */
    private static final String commaSeparator = ",\"";
    private static final String separator = ",";
    /**
     * The V_ and VS_ constants below are the function names written at the head of generated
     * formula text.
     */
    public static final String KEY_CUBE_NUMBER="cubeNumber";
    public static final String V_DM_V="V_DM_V";
    public static final String VS_DM_V="VS_DM_V";
    public static final String V_DS="V_DS";
    public static final String VS_DS="VS_DS";
    public static final String V_DM_EX="V_DM_EX";
    public static final String VS_DM_EX="VS_DM_EX";
    public static final String V_DS_EX = "V_DS_EX";
    public static final String VS_DS_EX = "VS_DS_EX";

    /**
     * Used only by fillMissedParams to look up a model's dimension short numbers and the source
     * model id.
     */
    private FIDMDimService fidmDimService = new FIDMDimService();

    /**
     * The match is non-greedy, so each brace group is matched separately. In "E.{A;B},P.{C}" it
     * finds "{A;B}" and then "{C}".
     */
    private static final Pattern EXPRESSION_CHECK_MULTI_MUMBER_REGEX = Pattern.compile("\\{(.*?)\\}");

    /**
     * 根据数据集ID取实际公式
     * @param dataSetIds
     * @param params
     * @param dimDefaultMembers
     * @return
     */
    public Map<Long, String> getFormulaMapByDataSet(List<Long> dataSetIds, Map<String,Object> params, Map<String,String> dimDefaultMembers, boolean isWithName,Long chapterId) {
        // A null or empty id list returns a new empty map without reading any data set.
        if(CollectionUtils.isEmpty(dataSetIds)){
            return new HashMap<>();
        }
        Map<Long, String> formulaMap = new HashMap<>(dataSetIds.size());
        DynamicObject[] dyns = DMDataReader.getDataSets(dataSetIds);
        for (DynamicObject dyn : dyns) {
            String formula = null;
            // Type "1" is single-value and "2" is multi-line. Any other type stores a null
            // formula, and each later step skips null values.
            if (dyn.getString("type").equalsIgnoreCase("1")){
                // 单值
               formula = getSingleFormulaType(dyn.getLong("id"),dyn.getString("discmodel.modelsourcetype"),isWithName,params);
            } else if(dyn.getString("type").equalsIgnoreCase("2")) {
               formula = getMultiLineFormulaType(dyn.getLong("id"),isWithName);
            }
            // Null formulas are stored as well, so every loaded data set id appears as a key in
            // the result.
            formulaMap.put(dyn.getLong("id"), formula);
        }
        // Variables are replaced first, so a variable whose value holds a range group or a $cur
        // token is seen by handleRange and handleCurAndEC.
        formulaMap = getFormulaReplaceVars(formulaMap, params, chapterId);
        //处理集合维度
        handleRange(formulaMap);
        // $cur is resolved last, after range groups have already been expanded into plain member
        // lists.
        formulaMap = handleCurAndEC(formulaMap, dimDefaultMembers);
        Set<Map.Entry<Long, String>> entry = formulaMap.entrySet();
        for (Map.Entry<Long, String> longStringEntry : entry) {
            log.info(String.format("getFormulaMapByDataSet: dateSetID= %s formula= %s",longStringEntry.getKey(),longStringEntry.getValue()));
        }
        return formulaMap;
    }

    /**
     * 数据集单独算公式
     * @param datasetId
     * @param params
     * @param dimDefaultMembers
     * @param isWithName
     * @return
     */
    public String getFormulaTextByDataSet(Long datasetId , Map<String,Object> params, Map<String,String> dimDefaultMembers, boolean isWithName,Long chapterId)
    {
        // Stays empty when the lookup throws, because the exception is only logged. It can also
        // end up null when the data set's formula is null.
        String formularText = "";
        try{
            Map<Long, String> formulaMap = getFormulaMapByDataSet(Collections.singletonList(datasetId), params,
                    dimDefaultMembers, isWithName,chapterId);
            // getFormulaMapByDataSet does not return null for a singleton list, but an empty map
            // still yields the empty string here.
            if(formulaMap == null || formulaMap.size() == 0){
                return formularText;
            }
            formularText = formulaMap.get(datasetId);
        }catch (Exception ex){
            log.error("convertgetDimListByFormulaMap error:",ex);
        }
        return formularText;
    }


    /**
     * 处理集合维度
     * @param formulaMap
     * @return
     */
    private Map<Long, String> handleRange(Map<Long, String> formulaMap) {
        // Expands each member.range item inside brace groups into the semicolon-joined numbers of
        // the matching members. The changed formula is put back under the same key while
        // iterating, which replaces values and does not change the map's structure.
        String formula = null;
        for (Map.Entry<Long, String> map : formulaMap.entrySet()) {
            formula = map.getValue();
            if (formula == null) {
                continue;
            }
            //获取公式中所有{}内的成员集合
            List<String> list = matchStr(formula,EXPRESSION_CHECK_MULTI_MUMBER_REGEX);
            //如果没有成员集合之类的说明纯成员可以直接使用
            if (list.isEmpty()) {
                continue;
            }
            //获取模型number
            String modelNumber = formula.substring(formula.indexOf("(") + 2, formula.indexOf(",") - 1);
            //根据模型查询模型对象
            DynamicObject model = ModelUtil.getModel(modelNumber);
            //存储需要替换的字符
            Map<String,String> needReplaceMap = Maps.newHashMap();
            for (String multiMumber : list) {
                //范围对象要包含点
                if (!multiMumber.contains(".")) {
                    continue;
                }
                //分割多个对象
                String[] split = multiMumber.split(";");
                //获取此条公式维度开始标识
                int index = getFirstIndex(formula, multiMumber);
                //索引从0开始
                int firstIndex = formula.substring(0, index).lastIndexOf(",");
                String dim = formula.substring(firstIndex + 1, index - 2);
                //去除维度两侧的引号
                dim = dim.replace('\"', ' ').trim();
                //获取维度编码
                String dimNumber = DimTypesEnum.getDimNumber(dim, model.getLong("id"));
                //获取维度表
                String entityNum = DimensionServiceHelper.getDimMembEntityNumByShortNum(dim);
                for (String s : split) {
                    //查询范围定义获取所有成员
                    if(!s.contains(".")){
                        continue;
                    }
                    // Part 0 is the member number the range starts from. Part 1 is the range name
                    // or number that RangeEnum resolves.
                    String[] memberAndRange = s.split("\\.");
                    Set<String> result = Sets.newHashSet();
                    // matchItems calls back once for each member in the range. The numbers go into
                    // a set, so duplicates collapse and their order is not fixed.
                    new MembRangeItem(entityNum, MemberReader.findMemberByNumber(model.getString("number"),
                            dimNumber, memberAndRange[0]).getId(), memberAndRange[0], RangeEnum.getRangeByNumberOrName(memberAndRange[1]), false,model.getLong("id")).matchItems(c -> result.add(c.number));
                    String replaceStr = String.join(";", result);
                    // An empty match is an error only when it is the sole item in the group.
                    // Otherwise the item is dropped.
                    if(StringUtils.isEmpty(replaceStr)){
                        //如果结果为空，只有一个集合时直接抛异常，否则将此集合替换为空
                        if(split.length == 1){
                            throw new KDBizException(ResManager.loadKDString("\u672a\u627e\u5230\u7b26\u5408\u6761\u4ef6\u7684\u6210\u5458\u3002",
                                    "DataSetTurnFormulaUtil_3", "fi-bcm-business"));
                        }
                        // When the empty item is followed by ';' in the formula, the key includes
                        // that ';'. For {A.Base;B} with no match for A.Base, the text "A.Base;" is
                        // replaced by "" and the result is {B}.
                        char c = formula.charAt(getFirstIndex(formula, s) + s.length());
                        if(Objects.equals(c,';')){
                            needReplaceMap.put(s+";", replaceStr);
                            continue;
                        }
                    }
                    needReplaceMap.put(s, replaceStr);
                }
            }
            //批量替换
            for (Map.Entry<String, String> needReplace : needReplaceMap.entrySet()) {
                // String.replace changes every occurrence of the key. Entries come from a HashMap,
                // so they are applied in no fixed order.
                formula = formula.replace(needReplace.getKey(), needReplace.getValue());
            }
            formulaMap.put(map.getKey(),formula);
        }
        return formulaMap;
    }

    /**
     * 根据正则匹配结果
     * @param text
     * @param pattern
     * @return
     */
    private List<String> matchStr(String text,Pattern pattern) {
        // Returns the contents of each match with the surrounding braces removed. For "x{A;B}y{C}"
        // the list is ["A;B", "C"].
        Matcher matcher = pattern.matcher(text);
        List<String> list = new ArrayList<>(8);
        while(matcher.find()){
            String findStr = matcher.group();
            list.add(findStr.substring(1,findStr.length()-1));
        }
        return list;
    }

    /**
     * KMP算法（查找子串在字符串的开始索引）
     * @param oldStr
     * @param childStr
     * @return
     */
    public static int getFirstIndex(String oldStr, String childStr) {
        // Knuth-Morris-Pratt search. It returns the index of the first occurrence of childStr in
        // oldStr, -1 when there is none, and 0 for an empty childStr, matching String.indexOf.
        int oldLength = oldStr.length();
        int childLength = childStr.length();
        if (childLength == 0) {
            return 0;
        } else {
            int[] pi = new int[childLength];
            int j = 0;

            int i;
            int startIndex;
            // Builds the prefix table. pi[i] is the length of the longest proper prefix of
            // childStr[0..i] that is also a suffix of it. For "ABAB" the table is [0,0,1,2].
            for(i = 1; i < childLength; ++i) {
                while(j > 0 && childStr.charAt(i) != childStr.charAt(j)) {
                    j = pi[j - 1];
                }

                if (childStr.charAt(i) == childStr.charAt(j)) {
                    ++j;
                }

                pi[i] = j;
            }

            j = 0;

            for(i = 0; i < oldLength; ++i) {
                // On a mismatch the table moves j back to the next shorter matched prefix, so
                // oldStr is scanned only once.
                while(j > 0 && oldStr.charAt(i) != childStr.charAt(j)) {
                    j = pi[j - 1];
                }

                if (oldStr.charAt(i) == childStr.charAt(j)) {
                    ++j;
                }

                if (j == childLength) {
                    // i is the last matched character, so the start is i - childLength + 1.
                    // Finding "AB" in "XAB" gives i = 2 and a start of 1.
                    startIndex = i - childLength + 1;
                    return startIndex;
                }
            }

            return -1;
        }
    }

    /**
     * 处理$cur
     * @param formulaMap
     * @param dimDefaultMembers
     * @return
     */
    private Map<Long, String> handleCurAndEC(Map<Long, String> formulaMap, Map<String,String> dimDefaultMembers){
        // For each formula, finds the dimension-expression argument and rewrites its $cur tokens.
        // The changed text is written back into the same map.
        String formula = null;
        String formulaExp = null;
        List<String> formulaPartList = new LinkedList<>();
        for(Map.Entry<Long,String> map : formulaMap.entrySet()){
            // The list is reused for every entry, so it must be emptied before getParamIndexExp
            // fills it again.
            formulaPartList.clear();
            formula = map.getValue();
            if(formula == null){
                continue;
            }
            Pair<Integer, Integer> pair = FormulaCheckUtil.getParamIndex(formula);
            // p2 of -1 means no expression argument was located, and the formula is left
            // unchanged.
            if(pair.p2 == -1){
                continue;
            }
            FormulaCheckUtil.getParamIndexExp(formula,formulaPartList);
            // Element 0 of the parts is passed as the show number used for offset resolution, and
            // element p2 as the expression to rewrite.
            formulaExp = handleFormulaCur(formulaPartList.get(0), formulaPartList.get(pair.p2),dimDefaultMembers);
            // replace changes every occurrence of the old expression text in the formula.
            formula = formula.replace(formulaPartList.get(pair.p2), formulaExp);
            formulaMap.put(map.getKey(),formula);
        }
        return formulaMap;
    }

    /**
     * 处理$cur 规则如下：
     * 1.$cur直接取维度默认值
     * 2.只有年维度和期间维度才支持 $cur偏移解析
     * 3.cur部分对比取值维度默认值，最终生成新表达式
     */
    private String handleFormulaCur(String shownumber, String formulaExpression, Map<String,String> memberMap){
        // Rebuilds a comma-separated dimension expression, keeping the order of its dimensions and
        // of the members within each one. Plain members pass through, and $cur tokens are replaced
        // using memberMap, which is keyed by dimension short number.
        if (StringUtils.isEmpty(formulaExpression))
        {
            return formulaExpression;
        }
        //公式值','分割
        String[] dims = formulaExpression.split(",");
        List<String> dimsList = new ArrayList<>(16);
        String cur = "";
        Object offset = 0;
        for (String dim : dims)
        {
            //拆分维度和成员
            String[] dimMember =  VDmFormula.splitDimAndMemb(dim);
            // Every item must split into a dimension and a member. Otherwise the whole call fails.
            if(dimMember.length < 2){
                throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.FORMULA_EXPRESSION_ERROR.getName(),dim));
            }
            String right = dimMember[1];
            // The braces of a multi-member group are stripped so that each member is checked
            // separately. For E.{A;$cur} the members are A and $cur.
            String para = (right.startsWith("{") && right.endsWith("}")) ? right.substring(1, right.length() - 1) : right;
            Collection<String> members = Arrays.asList(para.split(";"));

            List<String> dimvaluemembers = new ArrayList<>(members.size());
            for (String menber : members)
            {
                // An exact $cur, in any letter case, becomes the dimension's default member. With
                // FY mapped to Y1, "FY.$cur" becomes "FY.Y1".
                if ("$cur".equalsIgnoreCase(menber)){
                    if (memberMap.containsKey(dimMember[0]))
                    {
                        dimMember[1] = memberMap.get(dimMember[0]);
                        dimvaluemembers.add(dimMember[1]);
                    }
                    else
                    {
                        throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.DIM_NO_DEFAULT_MEMBER.getName(),dimMember[0]));
                    }
                }
                else if (menber.toLowerCase().contains("$cur") && DmPeriodAndFyUtil.validCur(menber))
                {
                    if (!Objects.equals(dimMember[0],"FY") && !Objects.equals(dimMember[0],"P"))
                    {
                        throw new KDBizException(String.format(ResManager.loadKDString("\u8bf7\u68c0\u67e5\u201c\u7ef4\u5ea6\u7ec4\u5408\u201d\u4e2d\u7684\u7ef4\u5ea6\u6210\u5458 %s\u3002",
                                "DataSetTurnFormulaUtil_2","fi-bcm-business"), dimMember[0]));

                    }
                    Object off = DmPeriodAndFyUtil.getCurOffset(menber);
                    // Only an Integer result from getCurOffset changes the offset used in the next
                    // lines.
                    if (off instanceof Integer)
                    {
                        offset = off;
                    }
                    if (memberMap.containsKey(dimMember[0]))
                    {
                        cur = memberMap.get(dimMember[0]);
                        // The shifted member is computed from the show number, the dimension, the
                        // default member and the offset.
                        dimvaluemembers.add(DmPeriodAndFyUtil.getPeriodOrFyByOffset(shownumber,dimMember[0],cur,offset));
                    }
                    else
                    {
                        throw new KDException(BosErrorCode.paramError, String.format(FormulaExceptionEnum.DIM_NO_DEFAULT_MEMBER.getName(),dimMember[0]));
                    }
                }
                else
                {
                    dimvaluemembers.add(menber);
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append(dimMember[0]);
            sb.append(".");
            // More than one member is written back as a brace group. A single member is written
            // plain, so a group such as {A} comes back as A.
            if (dimvaluemembers.size() > 1){
                sb.append("{");
                sb.append(Joiner.on(";").join(dimvaluemembers));
                sb.append("}");
            }
            else
            {
                sb.append(dimvaluemembers.get(0));
            }
            dimsList.add(sb.toString());
        }
        return Joiner.on(",").join(dimsList);
    }

    /**
     * 数据集，用变量替换表达式中的变量
     * 替换变量，下钻数据集使用传递的值，如果没有则使用数据集中维护的默认值
     *
     * @param formulaMap  (公式Map)
     * @param params (替换参数,如 $year$,$econ$) 下钻数据集参数，传递值，可为null
     * @param chapterId (章节ID)
     * @return {@link Map<Long, String> }
     */
    public Map<Long, String> getFormulaReplaceVars(Map<Long, String> formulaMap, Map<String, Object> params,Long chapterId) {
        if(CollectionUtils.isEmpty(formulaMap)){
            return formulaMap;
        }

        // Matches a variable written as $name$, where the name uses letters, digits and
        // underscores, such as $year$.
        Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_]+\\$");
        // When params has entries, every variable is taken from params and stored variable values
        // are not consulted. Otherwise the data sets' stored variables are loaded once for all
        // keys in the map.
        boolean replaceFlag = !CollectionUtils.isEmpty(params);
        Map<String, Object> dsVars = null;
        if(CollectionUtils.isEmpty(params)){
            DataSetExtService dataSetExtService = new DataSetExtService();
            dsVars = dataSetExtService.getDataSetVars(formulaMap.keySet(),chapterId);
        }else{
            dsVars = params;
        }
        for(Map.Entry<Long,String> formula : formulaMap.entrySet()){
            if(formula.getValue() == null){
                continue;
            }
            Matcher m = VARIABLE_REGEX.matcher(formula.getValue());
            String replacedFormula = formula.getValue();
            // Dimension repetition is checked once before any substitution, and again after each
            // variable is replaced with that variable's token.
            FormulaCheckUtil.checkDimRepeat(replacedFormula,null);
            while(m.find()){
                // Match positions come from the original text, while replacements build up in
                // replacedFormula. Because replace changes every occurrence, a repeated token is
                // fully replaced the first time it is found.
                String replacedString = formula.getValue().substring(m.start(), m.end());
                String varNumber = formula.getValue().substring(m.start() + 1, m.end() - 1);
                boolean isReplace = false;
                if (replaceFlag){
                    // For "E.$econ$,FY.$year$" with econ=E1 and year=Y1, the result is
                    // "E.E1,FY.Y1".
                    replacedFormula = replacedFormula.replace(replacedString,params.get(varNumber).toString());
                    isReplace = true;
                }else if(dsVars.containsKey(varNumber)){
                    replacedFormula = replacedFormula.replace(replacedString,dsVars.get(varNumber).toString());
                    isReplace = true;
                }
                if(isReplace){
                    FormulaCheckUtil.checkDimRepeat(replacedFormula,"$" + varNumber + "$");
                }
            }
            formulaMap.put(formula.getKey(),replacedFormula);
        }

        return formulaMap;
    }


    /**
     * 替换数据集表达式中变量
     *
     * @param formula 表达式
     * @param datasetId 数据集ID
     * @param params (替换参数,如 $year$,$econ$) 传递值，可为null
     * @return{@link String}
     */
    public String getReplacedVar(String formula,Long datasetId,Map<String,Object> params){
        // Replaces variables in a single expression by the same rules as getFormulaReplaceVars. It
        // loads stored variables for just this data set, without a chapter id, and does not run
        // the repetition check.
        if(StringUtils.isEmpty(formula)){
            return formula;
        }
        Pattern VARIABLE_REGEX = Pattern.compile("\\$[a-zA-Z0-9_]+\\$");

        boolean replaceFlag = !CollectionUtils.isEmpty(params);
        Map<String, Object> dsVars = null;
        if(CollectionUtils.isEmpty(params)){
            DataSetExtService dataSetExtService = new DataSetExtService();
            dsVars = dataSetExtService.getDataSetVars(Collections.singleton(datasetId));
        }else{
            dsVars = params;
        }
        Matcher m = VARIABLE_REGEX.matcher(formula);
        String replacedFormula = formula;
        while(m.find()){
            String originNumber = formula.substring(m.start(), m.end());
            String varNumber = formula.substring(m.start() + 1, m.end() - 1);
            if (replaceFlag){
                replacedFormula = replacedFormula.replace(originNumber,params.get(varNumber).toString());
            }else if(dsVars.containsKey(varNumber)){
                replacedFormula = replacedFormula.replace(originNumber,dsVars.get(varNumber).toString());
            }
        }
        return replacedFormula;
    }

    /**
     * 返回单个的数据集ID及编码
     * @param mulId
     * @param service
     * @param helper
     * @return
     */
    public Map<Long,String> getRelatedSingleDataSetIdFromId(Long mulId, CalculateService service, DataSetCalculateHelper helper){
        Map<Long,String > singleIds = new HashMap<>();
        // Reads the value rows of one multi-value data set whose formula type is "1" (a direct
        // single data set reference) or "2" (a calculation formula).
        QFilter qfilter = new QFilter("dataset","=",mulId).and("formulatype","in",Lists.newArrayList("1","2"));
        DynamicObject[] dyns = DMDataReader.getMultiDataSetValues(new QFilter[]{qfilter}).toArray(new DynamicObject[0]);
        // Sorts by formula type so that type "1" rows are handled first. Ids collected later from
        // type "2" formulas overwrite earlier entries with the same id.
        List<DynamicObject> newDyns = Arrays.stream(dyns).sorted(new Comparator<DynamicObject>() {
            @Override
            public int compare(DynamicObject o1, DynamicObject o2) {
                return Integer.parseInt(o1.getString("formulatype")) - Integer.parseInt(o2.getString("formulatype"));
            }
        }).collect(Collectors.toList());
        for (DynamicObject dyn : newDyns) {
            if ("1".equals(dyn.getString("formulatype"))){
                Long id = dyn.getLong("single.dataset.id");
                String number = dyn.getString("number");
                // Rows whose reference id is null or 0 are logged and left out of the result.
                if (id == null || id == 0L) {
                    log.error("dm getRelatedSingleDataSetIdFromId single.dataset.id error:"+id);
                }
                else {
                    singleIds.put( id, number);
                }
            }
            else {//多维解析成单值
                // The helper works out, from the formula text and the data set's model, which
                // single data sets the formula needs, returned as id to number.
                Map<Long, String> needCals = helper.getExpressionNeeds(dyn.getString("formulatext"), dyn.getLong("dataset.discmodel.id"), service);
                singleIds.putAll(needCals);
            }
        }
        return singleIds;
    }
    /**
     * 获取需要的编码 multiNumber/singelNumber(可能为字符串)
     */
    public Map<String,String > getDataSetNumbers(Long mulId) {
        // Maps each value row's number to the number of the single data set it references. Rows of
        // any type other than "1" map to an empty string, and a repeated row number keeps the last
        // row read.
        Map<String,String > numbers = new HashMap<>(8);
        QFilter qfilter = new QFilter("dataset","=",mulId);
        DynamicObject[] dyns = DMDataReader.getMultiDataSetValues(new QFilter[]{qfilter}).toArray(new DynamicObject[0]);
        for (DynamicObject dyn : dyns) {
            if ("1".equals(dyn.getString("formulatype"))){
                numbers.put(dyn.getString("number"),dyn.getString("single.dataset.number"));
            }else{
                numbers.put(dyn.getString("number"),"");
            }
        }
        return numbers;
    }
    /**
     * 获取计算公式类型的数据集公式
     * @param mulId
     * @return
     */
    public Map<String, String> getCalDataSetFromId(Long mulId) {
        // Returns row number to formula text, covering only rows of formula type "2" of the given
        // multi-value data set.
        Map<String,String> cals = new HashMap<>(16);
        QFilter qfilter = new QFilter("dataset","=",mulId);
        QFilter typefilter = new QFilter("formulatype","=","2");//只需要计算公式类型
        DynamicObject[] dyns = DMDataReader.getMultiDataSetValues(new QFilter[]{qfilter,typefilter}).toArray(new DynamicObject[0]);
        for (DynamicObject dyn : dyns) {
            String number = dyn.getString("number");//获取数据集编码
            cals.put(number, dyn.getString("formulatext"));//键:数据集编码 对应值:数据集公式
        }
        return cals;
    }
    /**
     * 多行数据集转公式
     * @param dataSetId
     * @param isWithName
     * @return
     */
    private String getMultiLineFormulaType(Long dataSetId,boolean isWithName){
        DynamicObject multiLineDyn = DMDataReader.getSingleDS(dataSetId);
        String datasrcType = multiLineDyn.getString("datasrctype");
        Long extendsmodelid = multiLineDyn.getLong("extendsmodelid");
        DataSrcTypeEnum typeEnum = DataSrcTypeEnum.getByType(datasrcType);
        // A source type the enum does not recognize gives no formula.
        if(Objects.isNull(typeEnum)){
            return null;
        }
        switch (typeEnum){
            //合并模型
            case MERGE_MODEL:
            //当前模型
            case CURRENT_MODEL:
            case COMPONENT:
            case RPT_MODEL:
                if(LongUtil.isvalidLong(extendsmodelid)){
                    return createVEXFormulaString(datasrcType,VS_DM_EX,multiLineDyn);
                }
                return createVSDMFormulaString(multiLineDyn,VS_DM_V,isWithName);
            //指标集成方案
            case INTEGRATION_SCHEME:
                //暂无转换公式
                return null;
            //集成数据数据源
            case INTEGRATED_DATA_SOURCE:
                if(LongUtil.isvalidLong(extendsmodelid)){
                    return createVEXFormulaString(datasrcType,VS_DS_EX,multiLineDyn);
                }
                return createVSDMFormulaString(multiLineDyn,VS_DS,isWithName);
        }
        return null;
    }

    /**
     * 针对VS_DM_V、VS_DS 转换公式
     * @param multiLineDyn
     * @param formulaType
     * @return
     */
    private String createVSDMFormulaString(DynamicObject multiLineDyn,String formulaType,boolean isWithName) {
        // For VS_DM_V the name is the model's short number. For VS_DS it is the connect tag of the
        // integration model.
        String formulaName = null;
        if(VS_DM_V.equalsIgnoreCase(formulaType)){
            Long bcmModelId = multiLineDyn.getLong("datasrcid");
            if (bcmModelId != null){
                // A failed model lookup is reported as a missing or deleted data source. A null
                // model id is only logged, and the name stays null.
                try {
                    //根据模型id查询模型
                    formulaName = MemberReader.findModelSNumberById(bcmModelId);
                } catch (Exception ex) {
                    log.error(ex);
                    //模型id可能被删，没有此模型
                    throw new KDBizException(ResManager.loadKDString("\u6570\u636e\u6e90\u4e0d\u5b58\u5728\u6216\u5df2\u88ab\u5220\u9664,\u8bf7\u68c0\u67e5\u6570\u636e\u6e90\u3002",
                            "DataSetTurnFormulaUtil_4","fi-bcm-business"));
                }
            }else{
                log.error(ResManager.loadKDString("\u6839\u636e\u4f53\u7cfbid\u627e\u4e0d\u5230\u4f53\u7cfb\u540d\u79f0\u3002",
                        "DataSetTurnFormulaUtil_1","fi-bcm-business"));
            }
        }else if(VS_DS.equalsIgnoreCase(formulaType)){
            Long ngModelID = multiLineDyn.getLong("datasrcid");
            //根据体系id查询集成数据模型
            formulaName = findConnectTagById(ngModelID);
        }

        //参数顺序为 ("模型名/标签名","表达式","取值字段","Group By","Order By","升/降序","top")，VS_DS 另加是否带名称(0/1)
        String expression = multiLineDyn.getString("expression");
        String queryField = multiLineDyn.getString("value");
        String groupBy = multiLineDyn.getString("groupby");
        String orderBy = multiLineDyn.getString("orderby");
        String OneOrZero = multiLineDyn.getString("asc");
        String top = multiLineDyn.getString("top");
        String[] expressionList = expression.split("\\,");
        StringBuilder sb = new StringBuilder();
        sb.append(formulaType).append("(\"").append(formulaName).append("\"").
                append(commaSeparator).append(StringUtils.join(expressionList,separator)).append("\"");
        // Each missing optional field still produces a separator, so later arguments keep their
        // positions. With only value "v" set, the result is VS_DM_V("M01","E.A,FY.Y1","v",,,).
        if(queryField != null){
            sb.append(commaSeparator).append(queryField).append("\"");
        }else{
            sb.append(separator);
        }
        if(groupBy != null){
            sb.append(commaSeparator).append(groupBy).append("\"");
        }else{
            sb.append(separator);
        }
        if(orderBy != null){
            sb.append(commaSeparator).append(orderBy).append("\"");
        }else {
            sb.append(separator);
        }
        if(OneOrZero != null){
            sb.append(commaSeparator).append(OneOrZero).append("\"");
        }else {
            sb.append(separator);
        }
        // top is written only when present. VS_DS also gets a final 1 or 0 argument that says
        // whether names are included.
        if(!Objects.isNull(top)){
            sb.append(commaSeparator).append(top).append("\"");
        }
        if(VS_DS.equalsIgnoreCase(formulaType)){
            sb.append(commaSeparator).append(isWithName == Boolean.TRUE ?"1":"0").append("\"");
        }
        sb.append(")");
        return sb.toString();
    }

    /** 根据id查询connecttag */
    public static String findConnectTagById(Object id){
        // The id is converted through its string form to a long and then loaded from the cache.
        // Only the connecttag field is read.
        DynamicObject dyna = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id.toString()), "bcm_isngmodel","connecttag");
        return  dyna.getString("connecttag");
    }


    /**
     * 单值数据集转公式
     * @param datasetId
     * @param modelSourceType
     * @param isWithName
     * @param params
     * @return
     */
    public String getSingleFormulaType(Long datasetId, String modelSourceType,boolean isWithName,Map<String,Object> params){
        DynamicObject singleDyn = DMDataReader.getSingleDS(datasetId);
        String datasrctype = singleDyn.getString("datasrctype");
        // The model source types build a V_DM form and type "3" builds a V_DS form. In each case a
        // valid extended-model id switches to the extended-model formula.
        if(DataSrcTypeEnum.MERGE_MODEL.getType().equalsIgnoreCase(datasrctype)
                || DataSrcTypeEnum.CURRENT_MODEL.getType().equalsIgnoreCase(datasrctype)
                || DataSrcTypeEnum.RPT_MODEL.getType().equalsIgnoreCase(datasrctype)){
            Long extendsmodelid = singleDyn.getLong("extendsmodelid");
            if(LongUtil.isvalidLong(extendsmodelid)){
                return createVEXFormulaString(datasrctype,V_DM_EX,singleDyn);
            }
            // Variables are substituted before missing dimensions are filled in, so a variable can
            // supply a dimension that would otherwise get a default member.
            String originExp = this.getReplacedVar(singleDyn.getString("expression"),datasetId,params);
            // The data set's defvalue field is passed on as the rule for choosing default members
            // ("1" prefers the None member).
            String expression = fillMissedParams(modelSourceType, singleDyn.getString("datasrctype"), originExp,  singleDyn.getString("defvalue"),singleDyn.getLong("datasrcid"));
            return createVDMORVDSFormulaString(singleDyn,expression,V_DM_V,isWithName,modelSourceType);
        }else if("3".equalsIgnoreCase(datasrctype)){
            //集成数据数据源
            Long extendsmodelid = singleDyn.getLong("extendsmodelid");
            if(LongUtil.isvalidLong(extendsmodelid)){
                return createVEXFormulaString(datasrctype,V_DS_EX,singleDyn);
            }
            String originExp = this.getReplacedVar(singleDyn.getString("expression"),datasetId,params);
            String expression = fillMissedParams(modelSourceType, singleDyn.getString("datasrctype"), originExp,  singleDyn.getString("defvalue"),singleDyn.getLong("datasrcid"));
            return createVDMORVDSFormulaString(singleDyn,expression,V_DS,isWithName,modelSourceType);
        }
        //其他数据源类型暂无单值公式
        return null;
    }

    /**
     * V_DM_V("模型名(shownumber)","表达式(expression)","","")
     * V_DS("标签名(connecttag)","表达式(expression)","取值字段(value)","是否带名称(isWithName 0/1)","")
     * @param singleDyn
     * @param expression
     * @param formulaType
     * @param isWithName
     * @return
     */
    private String createVDMORVDSFormulaString(DynamicObject singleDyn,String expression,String formulaType,boolean isWithName,String modelSourceType) {
        String formulaName = null;
        if(V_DM_V.equalsIgnoreCase(formulaType)){
            Long bcmModelId = singleDyn.getLong("datasrcid");
            // V_DM_V cannot be built without a model id, so a null id is logged and then thrown.
            if (bcmModelId == null) {
                log.error(ResManager.loadKDString("\u6839\u636e\u4f53\u7cfbid\u627e\u4e0d\u5230\u4f53\u7cfb\u540d\u79f0\u3002",
                        "DataSetTurnFormulaUtil_1","fi-bcm-business"));
                throw new KDException(BosErrorCode.fulltextException,ResManager.loadKDString("\u6839\u636e\u4f53\u7cfbid\u627e\u4e0d\u5230\u4f53\u7cfb\u540d\u79f0\u3002",
                        "DataSetTurnFormulaUtil_1","fi-bcm-business"));
            }
            //根据id 返回体系名称
            formulaName = MemberReader.findModelSNumberById(bcmModelId);
        }else if(V_DS.equalsIgnoreCase(formulaType)){
            Long ngModelID = singleDyn.getLong("datasrcid");
            //根据体系id查询集成数据模型
            formulaName = findConnectTagById(ngModelID);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(formulaType).append("(\"").append(formulaName)
                .append("\",\"");
        String[] expressionList = expression.split("\\,");
        sb.append(StringUtils.join(expressionList,separator));
        // V_DM_V ends with two empty arguments, as in V_DM_V("M01","E.A,FY.Y1","",""). V_DS adds
        // value, a 1 or 0 name flag and an empty argument.
        if(V_DM_V.equalsIgnoreCase(formulaType)){
            sb.append("\",\"\",\"\")");
        }
        else if(V_DS.equalsIgnoreCase(formulaType)){
            //是否返回比较科目
            sb.append("\",\"").append(singleDyn.getString("value")).append("\",\"").append(isWithName == Boolean.TRUE?"1":"0").append("\",\"")
                    .append("\")");
        }
        return sb.toString();
    }

    /**
     * 创建扩展模型的公式
     * @param dataSrcType
     * @param dyn
     * @return
     */
    private String createVEXFormulaString(String dataSrcType,String formula,DynamicObject dyn){
        // Builds an eight-argument call: source name, extended model number, filtered expression,
        // value field, filtered group by, filtered order by, sort flag and top.
        String shownumber = "";
        //此类型无名称，这里用标签名展示
        if(DataSrcTypeEnum.INTEGRATION_SCHEME.getType().equals(dataSrcType) || DataSrcTypeEnum.INTEGRATED_DATA_SOURCE.getType().equals(dataSrcType)){
            Long ngModelID = dyn.getLong("datasrcid");
            shownumber = findConnectTagById(ngModelID);
        }else{
            QFilter idf = new QFilter("id","=",dyn.getLong("datasrcid"));
            DynamicObject model =  BusinessDataServiceHelper.loadSingleFromCache("bcm_model",
                    "id,name,number,shownumber",
                    new QFilter[] { idf });
            shownumber = model.getString("shownumber");
        }
        //获取表达式去除没有收集维度的部分
        String expression = filterFormulaStringForExModel(dyn.getString("expression"));
        String value = dyn.getString("value");
        //获取表达式去除没有收集维度的部分
        String groupby = filterFormulaStringForExModel(dyn.getString("groupby"));
        //获取表达式去除没有收集维度的部分
        String orderby = filterFormulaStringForExModel(dyn.getString("orderby"));
        StringBuilder sb = new StringBuilder();
        sb.append(formula)
                .append("(\"").append(shownumber)
                .append("\",\"").append(dyn.getString("extendsmodelnumber"))
                .append("\",\"").append(expression)
                .append("\",\"").append(value)
                .append("\",\"").append(groupby)
                .append("\",\"").append(orderby)
                .append("\",\"").append(dyn.getString("asc"))
                .append("\",\"").append(dyn.getString("top"))
                .append("\")");
        return sb.toString();
    }

    /**
     * 过滤表达式(只保留实体、年、期间、场景、币种、过程、审计维度)
     * @param expression
     * @return
     */
    private String filterFormulaStringForExModel(String expression) {
        // An empty or null expression gives an empty string and not the E.$ALL fallback.
        String result = "";
        if (kd.bos.util.StringUtils.isEmpty(expression)) {
            return result;
        }
        List<String> data = new ArrayList<>(2);
        List<String> limitDims = Arrays.asList(DimTypesEnum.ENTITY.getShortNumber(),//实体
                DimTypesEnum.YEAR.getShortNumber(),//年
                DimTypesEnum.PERIOD.getShortNumber(),//期间
                DimTypesEnum.SCENARIO.getShortNumber(),//场景
                DimTypesEnum.CURRENCY.getShortNumber(),//币种
                DimTypesEnum.PROCESS.getShortNumber(),//过程
                DimTypesEnum.AUDITTRIAL.getShortNumber()//审计
        );
        for (String dimItem : expression.split(",")) {
            String[] dimStrs = dimItem.split("\\.");
            // The dimension prefix is compared trimmed and in upper case, so items such as " e.A"
            // still match if E is one of the listed short numbers.
            if (dimStrs.length >= 1 && limitDims.contains(dimStrs[0].toUpperCase().trim())) {
                data.add(dimItem);
            }
        }
        // When no item survives the filter, E.$ALL is used so that the expression is never empty.
        if (data.size() == 0) {
            data.add("E.$ALL");
        }
        result = String.join(",", data);
        return result;
    }


    /**
     * 根据表达式获取维度+成员集合
     * @param formulatext
     * @return
     */
    public static Map<String, String> getDimMapbyFormula(String formulatext) {
        // LinkedHashMap keeps the dimensions in their order in the expression. For "E.A,FY.Y1" the
        // result is {E=A, FY=Y1}, and a repeated dimension keeps its last member.
        Map<String, String> formulaDim2member = new LinkedHashMap(16);
        String[] dim2MemArr = formulatext.split(",");
        try {
            String[] splitArr;
            for (String item : dim2MemArr) {
                splitArr = VDmFormula.splitDimAndMemb(item);
                // Items that do not split into exactly a dimension and a member are skipped.
                if (splitArr.length == 2) {
                    // 维度作为key值、成员作为value值
                    formulaDim2member.put(splitArr[0], splitArr[1]);
                }
            }
            return formulaDim2member;
        } catch (Exception e) {
            return new HashMap<>(0);
        }
    }

    /**
     * 缺失维度填充默认值到表达式中
     * @param datasrctype
     * @param expression
     * @return
     */
    private String fillMissedParams(String modelSourceType, String datasrctype, String expression, String type,Long modelId){
        // 表达式先转map
        Map<String, String> formulaDim2member = getDimMapbyFormula(expression);
        Set<String> dimKeys = formulaDim2member.keySet();

      //取对应模型的维度短编码与维度编码
            Tuple<Long, String, Map<String, String>> result = fidmDimService.getShortNumbers(modelSourceType,datasrctype, modelId,"");
            // p3 maps each dimension short number of the model to its dimension number. p2 is the
            // member entity name and p1 is the model id used for member lookups.
            Map<String, String> shortNumber2Num = result.p3;
        String entityname = result.p2;
        Long sourceModelId = result.p1;
        //遍历维度
        for (Map.Entry<String, String> num : shortNumber2Num.entrySet()) {
            String shortnumber = num.getKey();
            // Only dimensions absent from the expression get a default member. Added dimensions
            // follow the original items in map order.
            if (!dimKeys.contains(shortnumber)) {// 对于公式中缺失的key，需要对该维度取默认值并填入到公式中
                String number = getDefaultMemberNumber(sourceModelId,type, shortnumber,num.getValue(),entityname);
                // An empty default means no member was found, and that dimension is left out of
                // the expression.
                if (kd.bos.util.StringUtils.isNotEmpty(number)) {
                    formulaDim2member.put(shortnumber,number);
                }
            }
        }

        // Rebuilds dim.member pairs joined by commas. For "E.A" with FY missing, model id 0 and
        // type "1", the result is "E.A,FYNone".
        return formulaDim2member.entrySet().stream().map(s -> s.getKey() + "." + s.getValue()).collect(Collectors.joining(","));
    }

    /**
     * 获取缺少维度的默认成员number
     * @param : type 取默认成员类型，1 取维度名称+None  2 取维度根成员
     * @return
     */
    public  String getDefaultMemberNumber(Long modelId, String type, String shortnumber,String dimnumber,String entityname){
        //模型id为0时不查询，直接返回默认成员
        if(modelId == 0){
            if("1".equals(type)){
                return shortnumber + "None";
            }
            return dimnumber;
        }
        //取表名
        String entity = DatasetServiceHelper.getDimMembEntityNumByDimNum(dimnumber,entityname.startsWith("bcm"));
        //取维度
        DynamicObject dim = QueryDimensionServiceHelper.getDMDimByNumber(dimnumber, modelId,entityname);
        // Type "1" checks first that a member named short number plus "None" exists in this model
        // and dimension, and falls back to the root member.
        if("1".equals(type)){//优先取维度名称+None成员,如果没有就取根节点
            String number = shortnumber + "None";
            //此dyn查的是维度名称+None成员
            QFBuilder qfBuilder = new QFBuilder();
            //模型
            qfBuilder.add("model.id","=",modelId);
            //成员
            qfBuilder.add("number","=",number);
            //维度
            qfBuilder.add("dimension","=",dim.getLong("id"));
            if(QueryServiceHelper.exists(entity,qfBuilder.toArray())){
                return number;
            }
            //此dyn查的是维度根节点成员
            qfBuilder = new QFBuilder();
            qfBuilder.add("model.id","=",modelId);
            qfBuilder.add("dimension","=",dim.getLong("id"));
            // A parent of 0 marks a root member of the dimension.
            qfBuilder.add("parent","=",0L);
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entity, "id,number",  qfBuilder.toArray());
            if(Objects.nonNull(obj)){
                return obj.getString("number");
            }
        }else{//默认取根节点成员number
            //此dyn查的是维度根节点成员
            QFBuilder qfBuilder = new QFBuilder();
            qfBuilder.add("model.id","=",modelId);
            qfBuilder.add("dimension","=",dim.getLong("id"));
            qfBuilder.add("parent","=",0L);
            DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(entity, "id,number",  qfBuilder.toArray());
            if(Objects.nonNull(obj)){
                return obj.getString("number");
            }
            String number = shortnumber + "None";
            //如果根维度都没有，那取维度名称+None
            //此dyn查的是维度名称+None成员
            qfBuilder = new QFBuilder();
            //模型
            qfBuilder.add("model.id","=",modelId);
            //维度
            qfBuilder.add("dimension","=",dim.getLong("id"));
            //成员
            qfBuilder.add("number","=",number);
            if(QueryServiceHelper.exists(entity,qfBuilder.toArray())){
                return number;
            }
        }
        // An empty string means neither candidate exists, and fillMissedParams then leaves the
        // dimension out.
        return "";
    }







}

/*
 * Shared helpers for DI data query services. They decide which columns to hide at each integration
 * step, turn stored column names and coded cell values into display text, and build a row-count
 * SQL statement for one execution record. They also derive source and target field lists from a
 * scheme's dimension mappings. The label table named in TEMP_TABLE is keyed by fid instead of
 * fexecuteid, and both getIdAttr and buildCountSql depend on that difference. getColumnNames
 * lower-cases the table's columns so they can match the lower-case "f"-prefixed names that
 * getFieldListByDimMapping builds.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.integration.di.DIOlapDescEnum;
import kd.fi.bcm.spread.common.util.StringUtil;

/**
 * @description: DI数据查询服务实现抽象类
 */
public abstract class AbstractDIDataQueryService implements IDIDataQueryService {

    /**
     * Label table name; when it is the table queried, rows are filtered by fid rather than by the
     * execution id column.
     */
    protected static final String TEMP_TABLE = "t_di_tablelabel";

    /**
     * 获取要隐藏的列
     *
     * @param curStep 整合数据阶段
     */
    Set<String> getHideFiled(String curStep) {
        // Any step other than step1, step2 or step3, including null, falls through every branch
        // and returns an empty set, so nothing is hidden.
        Set<String> hideSet = new HashSet<>();
        if ("step1".equals(curStep)) {
            hideSet.add("fexecuteid");
        } else if ("step2".equals(curStep)) {
            hideSet.add("fexecuteid");
            hideSet.add("fimpid");
            hideSet.add("fmid");
            hideSet.add("folapstatus");
            hideSet.add("ftraceid");
        } else if ("step3".equals(curStep)) {
            hideSet.add("fexecuteid");
            hideSet.add("fmid");
            hideSet.add("fmatchingstatus");
            hideSet.add("ftraceid");
            hideSet.add("fimpid");
        }
        return hideSet;
    }

    /**
     * 获取表头对应字段的中文名称
     *
     * @param lableMap   表头对应字段真实名称
     * @param curStep    整合数据阶段
     * @param columnName 当前字段名
     */
    protected String getOlapColumnName(Map<String, String> lableMap, String curStep, String columnName) {
        // When the label map has no entry for the column, the raw column name is used as the
        // display name.
        String columnRealName = lableMap.get(columnName);
        if (columnRealName == null) {
            columnRealName = columnName;
        }
        if ("step3".equals(curStep)) {
            // 获取到真实的度量名称
            String[] split = columnRealName.split("_");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < split.length - 1; i++) {
                sb.append(split[i]).append("_");
            }
            sb.append(ResManager.loadKDString("入库", "IDIDataQueryService_1", "fi-bcm-formplugin", new Object[0]));
            // A name without an underscore splits into one part, so the builder holds only the
            // suffix and is discarded, leaving the name unchanged.
            if (split.length > 1) {
                columnRealName = sb.toString();
            }
        }
        return columnRealName;
    }

    /**
     * 设置特殊数据
     *
     * @param specialIndex 特殊数据索引值
     * @param index        当前行
     * @param data         行数据
     */
    protected Object setSpecialData(Map<Integer, String> specialIndex, int index, String data) {
        // specialIndex maps a column position to its field name; positions not listed return the
        // raw string untouched.
        if (!specialIndex.containsKey(index)) {
            return data;
        }
        if ("fdatafrom".equals(specialIndex.get(index))) {
            // Only "0" shows the import label; every other value, including null, shows the rule
            // label. The two checks below likewise treat only "1" as success or yes.
            return "0".equals(data) ? ResManager.loadKDString("导入", "IDIDataQueryService_2", "fi-bcm-business", new Object[0]) : ResManager.loadKDString("规则", "IDIDataQueryService_3", "fi-bcm-business", new Object[0]);
        }
        if ("fmatchingstatus".equals(specialIndex.get(index))) {
            return "1".equals(data) ? ResManager.loadKDString("成功", "BizRuleConstant_10", "fi-bcm-business", new Object[0]) : ResManager.loadKDString("失败", "BizRuleConstant_11", "fi-bcm-business", new Object[0]);
        }
        if ("folapstatus".equals(specialIndex.get(index))) {
            return "1".equals(data) ? ResManager.loadKDString("是", "IDIDataQueryService_4", "fi-bcm-business", new Object[0]) : ResManager.loadKDString("否", "IDIDataQueryService_5", "fi-bcm-business", new Object[0]);
        }
        // 失败原因
        if ("fmsg".equals(specialIndex.get(index))) {
            // Translates a stored message code through DIOlapDescEnum; when no name is found for
            // it, the original text is shown as is.
            return StringUtils.isEmpty(DIOlapDescEnum.getNameByIndex(data)) ? data : DIOlapDescEnum.getNameByIndex(data);
        }
        return data;
    }

    /**
     * 获取id字段字段
     *
     * @param tableName 表名
     */
    protected String getIdAttr(String tableName) {
        String idAttr = "fexecuteid";
        if (TEMP_TABLE.equals(tableName)) {
            idAttr = "fid";
        }
        return idAttr;
    }

    @Override
    public String buildCountSql(String curStep, String extendsTable, String extendsTableCp, Long executeId, String otherFilter) {
        // Step1 and the label table are counted directly; every other step counts rows in the copy
        // table extendsTableCp.
        String tableName = extendsTableCp;
        if ("step1".equals(curStep) || TEMP_TABLE.equals(extendsTable)) {
            tableName = extendsTable;
        }
        String idAttr = getIdAttr(tableName);
        String sqlCount = "select count(1) as c1 from " + tableName + " where " + idAttr + " = " + executeId;
        if (StringUtils.isNotEmpty(otherFilter)) {
            // otherFilter is appended with no separator, so it must begin with its own connector
            // such as " and ...".
            sqlCount += otherFilter;
        }
        return sqlCount;
    }

    /**
     * 根据执行记录ID,获取方案数据
     *
     * @param executeId 执行记录ID
     */
    protected DynamicObject getScheme(Long executeId) {
        // Reads the scheme id from the first matching execution record, then loads the full
        // scheme; a missing record raises a localized KDBizException.
        QFilter qf = new QFilter("id", "=", executeId);
        DynamicObjectCollection query = QueryServiceHelper.query("bcm_isschemeexecuterec", "scheme.id", new
                QFilter[]{qf});
        if (query.size() <= 0) {
            throw new KDBizException(ResManager.loadKDString("未查询到数据。", "IDIDataQueryService_0", "fi-bcm-formplugin", new Object[0]));
        }
        Long schemeId = query.get(0).getLong("scheme.id");
        return BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
    }

    /**
     * Each mapping number is read as "targets-sources", both comma-separated. Each name is
     * lower-cased and prefixed with "f"; the plain column wins, otherwise the "_t" (target) or
     * "_s" (source) variant is used, and duplicates are skipped. Example: "Entity-ORG,Dept" with
     * columns fentity_t, forg_s, fdept gives targets [fentity_t] and sources [forg_s, fdept].
     */
    protected Pair<List<String>, List<String>> getFieldListByDimMapping(List<String> columnNames, long schemeId) {
        QFilter schemeQf = new QFilter("scheme", "=", schemeId);
        DynamicObjectCollection dimMapping = QueryServiceHelper.query("bcm_isdimmap", "id, number", new QFilter[]{schemeQf});
        List<String> srcFieldList = new ArrayList<>(16);
        List<String> tarFieldList = new ArrayList<>(16);
        String[] split;
        for (DynamicObject dynamicObject : dimMapping) {
            String number = dynamicObject.getString("number");
            // Mappings with an empty number add nothing.
            if (StringUtil.isEmptyString(number)) {
                continue;
            }
            split = number.split("-");
            String[] split0 = split[0].split(",");
            for (String str : split0) {
                String tarFieldName = str.toLowerCase();
                if (columnNames.contains("f" + tarFieldName) && !tarFieldList.contains("f" + tarFieldName)) {
                    tarFieldList.add("f" + tarFieldName);
                } else if (!columnNames.contains("f" + tarFieldName) && columnNames.contains("f" + tarFieldName + "_t") &&
                        !tarFieldList.contains("f" + tarFieldName + "_t")) {
                    tarFieldList.add("f" + tarFieldName + "_t");
                }
            }
            // A number without "-" contributes only target fields.
            if (split.length > 1) {
                split0 = split[1].split(",");
                for (String str : split0) {
                    String srcFieldName = str.toLowerCase();
                    if (columnNames.contains("f" + srcFieldName) && !srcFieldList.contains("f" + srcFieldName)) {
                        srcFieldList.add("f" + srcFieldName);
                    } else if (!columnNames.contains("f" + srcFieldName) && columnNames.contains("f" + srcFieldName + "_s")
                            && !srcFieldList.contains("f" + srcFieldName + "_s")) {
                        srcFieldList.add("f" + srcFieldName + "_s");
                    }
                }
            }
        }
        // Source fields come first in the pair and target fields second.
        return Pair.onePair(srcFieldList, tarFieldList);
    }


    /**
     * 查询表字段
     *
     * @param tableName 表名
     */
    protected List<String> getColumnNames(String tableName) {
        // Lower-casing lets the contains checks in getFieldListByDimMapping match the lower-case
        // names built there.
        List<String> columnNames = DB.getColumnNames(BCMConstant.DBROUTE, tableName);
        return columnNames.stream().map(String::toLowerCase).collect(Collectors.toList());
    }
}

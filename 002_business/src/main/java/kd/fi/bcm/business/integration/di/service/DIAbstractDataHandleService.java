/*
 * Base for DI data-handling services that build the per-scheme work tables. createPlan loads the
 * scheme and resolves the model, year and period numbers. Under a distributed lock named per
 * scheme, it asks DIIntegrationUtil for the table names and passes them to the subclass's doCreate
 * when creation is needed. The helpers assemble DDL text piece by piece: appendCreate opens a
 * create statement, buildSql adds "name type," entries, and the caller swaps the last comma for a
 * closing parenthesis, as getCopyTableDdl does for the compare table. getMappingDim and the
 * fillDimMap overloads collect source dimension numbers from a scheme's mappings. The fields
 * scheme, modelNum, extendMembers and impTablePkType are instance state shared by createPlan, the
 * helpers and subclasses.
 */
package kd.fi.bcm.business.integration.di.service;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.log.ErrorLogServiceHelper;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.util.GlobalIdUtil;

/**
 * @description: DI--集成数据抽离抽象类
 */
public abstract class DIAbstractDataHandleService implements IDIDataHandleService {

    protected static final Log log = LogFactory.getLog(DIAbstractDataHandleService.class);
    /**
     * Column-name suffixes for source, target and summed values; they combine in order, e.g. "f" +
     * "amt" + "_sum" + "_s" gives "famt_sum_s".
     */
    protected static final String FILED_SOURCE = "_s";
    protected static final String FILED_TARGET = "_t";
    protected static final String FILED_SUM = "_sum";
    protected static final String VARCHAR_100 = "varchar(100)";
    protected static final String VARCHAR_200 = "varchar(200)";
    protected static final String BIGINT = "bigint";
    protected static final String DATETIME = "datetime";
    protected static final String DECIMAL = "decimal(38,20)";
    protected static final String INT = "int";
    protected DynamicObject scheme;
    protected String modelNum;
    /**
     * Filled by the three-argument fillDimMap with mapping targets that are not model dimensions;
     * nothing here clears it, so it keeps entries across calls on the same instance.
     */
    protected Set<String> extendMembers = new HashSet<>(16);
    /**
     * Used as the column type of fimpid in getCopyTableDdl but never assigned in this class, so a
     * subclass must set it before that call.
     */
    protected String impTablePkType;


    @Override
    public void createPlan(long schemeId, long yearId, long periodId) {
        // These assignments run before the lock is taken and set scheme and modelNum, which
        // doCreate and the three-argument fillDimMap rely on.
        this.scheme = BusinessDataServiceHelper.loadSingle(schemeId, "bcm_isscheme");
        long modelId = scheme.getLong("model.id");
        this.modelNum = MemberReader.findModelNumberById(modelId);
        String yearNum = MemberReader.findFyMemberById(modelId, yearId).getNumber();
        String periodNum = MemberReader.findPeriodMemberById(modelId, periodId).getNumber();
        // 加锁
        try (DLock lock = DLock.create("createPlan." + schemeId)) {
            try {
                lock.lock();
                Pair<Boolean, Pair<String, String>> levelTable = DIIntegrationUtil.getLevelTable(schemeId, yearNum, periodNum);
                // Tables are built only when levelTable.p1 is false; p2 holds the table-name pair
                // handed to doCreate.
                if (!levelTable.p1) {
                    doCreate(levelTable.p2, scheme, yearNum, periodNum);
                }
                lock.unlock();
            } catch (Exception e) {
                // Logs the scheme number, the year and period numbers joined together, and the
                // message, then rethrows as a KDBizException with localized text.
                ErrorLogServiceHelper.saveErrorLog(modelId, "createPlan", scheme.getString("number") + "|" + yearNum + periodNum + e.getMessage());
                throw new KDBizException(String.format(ResManager.loadKDString("创建表失败：%s", "DIDataHandleService_0", "fi-bcm-business", new Object[0]), e.getMessage()));
            } finally {
                // Releases the lock when the table lookup or doCreate throws as well.
                lock.unlock();
            }
        }

    }

    /**
     * 建表
     *
     * @param tableNames 方案对应的表
     * @param scheme     方案
     */
    protected abstract void doCreate(Pair<String, String> tableNames, DynamicObject scheme, String yearNum, String periodNum);

    protected String buildPkSql(String table, String pk) {
        // Adds the primary key constraint pk_<table> only when ksql_indexes has no entry of that
        // name, so repeated runs skip it. Example: table t_c with key fidnew gives "...'pk_t_c')
        // alter table t_c add constraint pk_t_c primary key(fidnew);".
        return "if not exists (select 1 from ksql_indexes where ksql_indname = 'pk_" + table
                + "') alter  table " + table + " add constraint pk_" + table + " primary key(" + pk + ");";
    }

    /**
     * 创建表sql
     *
     * @param sb        sql
     * @param tableName 表名
     */
    protected void appendCreate(StringBuilder sb, String tableName) {
        // Leaves the column list open; the caller must add columns and close it with ")".
        sb.append(" create table ").append(tableName).append(" (");
    }

    /**
     * 数据库字段
     *
     * @param sb        拼接的sql
     * @param filed     字段
     * @param filedType 字段类型
     */
    protected void buildSql(StringBuilder sb, String filed, String filedType) {
        // Skips empty names and the names "f_s" and "f_sum_s", which getCopyTableDdl produces when
        // singlemetric is empty ("f" + "" + "_s"). Every column written ends in a comma, which the
        // caller later replaces.
        if (StringUtils.isEmpty(filed) || "f_s".equals(filed) || "f_sum_s".equals(filed)) {
            return;
        }
        sb.append(" ").append(filed).append(" ").append(filedType).append(",");
    }

    /**
     * 删除表
     *
     * @param tableName 表名
     */
    protected void dropTable(String tableName) {
        DIIntegrationUtil.dropTable(tableName);
    }

    /**
     * 建索引
     *
     * @param importTable 导入表
     * @param compareTable 比对表
     */
    protected void createIndex(String importTable, String compareTable) {
        // Indexes the import table on fexecuteid, and the compare table on fexecuteid and
        // ftraceid. Each statement checks ksql_indexes for the derived name (idx_<table>, or
        // idx_<table>traceid) first, so existing indexes are not created again.
        String importIndexDdl = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"
                + importTable + "') create index idx_" + importTable + " on " + importTable + " (fexecuteid)";
        String compareIndexDdl = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"
                + compareTable + "') create index idx_" + compareTable + " on " + compareTable + " (fexecuteid)";
        String compareIndexDdl2 = "if not exists (select 1 from ksql_indexes where ksql_indname = 'idx_"
                + compareTable + "traceid') create index idx_" + compareTable + "traceid on " + compareTable + " (ftraceid)";
        DB.execute(BCMConstant.DBROUTE, importIndexDdl);
        DB.execute(BCMConstant.DBROUTE, compareIndexDdl);
        DB.execute(BCMConstant.DBROUTE, compareIndexDdl2);
    }

    /**
     * 转换字段类型
     *
     * @param dataType 字段类型
     * @return 转换后的字段类型
     */
    protected String transformFileType(String dataType) {
        // Maps source database type names onto the types these tables use. The containment checks
        // for decimal(19,0) and decimal(10,0) come before the exact "decimal" match; "integer"
        // becomes int, "varchar(50)" becomes varchar(200), and an unmatched type such as
        // "decimal(18,2)" is returned unchanged.
        if (StringUtils.containsIgnoreCase(dataType, "decimal(19,0)")) {
            dataType = BIGINT;
        } else if (StringUtils.containsIgnoreCase(dataType, "decimal(10,0)")) {
            dataType = INT;
        } else if (StringUtils.containsIgnoreCase(dataType, "varchar")) {
            dataType = VARCHAR_200;
        } else if (StringUtils.equalsIgnoreCase(dataType, "date")) {
            dataType = DATETIME;
        } else if (StringUtils.equalsIgnoreCase(dataType, "decimal")) {
            dataType = DECIMAL;
        } else if (StringUtils.equalsIgnoreCase(dataType, "numeric")) {
            dataType = DECIMAL;
        } else if (StringUtils.equalsIgnoreCase(dataType, "character varying")) {
            dataType = VARCHAR_200;
        } else if (StringUtils.equalsIgnoreCase(dataType, "timestamp without time zone")) {
            dataType = "timestamp";
        } else if (StringUtils.startsWithIgnoreCase(dataType, "int")){
            dataType = INT;
        }
        return dataType;
    }

    /**
     * 构建标签表lable表对象
     *
     * @param objectList 集合
     * @param schemeId   方案ID
     * @param tableName  表名
     * @param propName   字段名
     * @param propLabel  字段别名/字段中文名
     */
    protected void addTableLabelObj(List<DynamicObject> objectList, Long schemeId, String tableName, String propName,
                                    String propLabel) {
        // Builds one di_tablelabel object for the caller's list without saving it. A null label
        // falls back to the field name, and creator and modifier are both the current user.
        DynamicObject dc = BusinessDataServiceHelper.newDynamicObject("di_tablelabel");
        dc.set("id", GlobalIdUtil.genGlobalLongId());
        dc.set("tablename", tableName);
        dc.set("attrname", propName);
        dc.set("attrlabel", propLabel == null ? propName : propLabel);
        dc.set("scheme", schemeId);
        dc.set("creator", RequestContext.get().getCurrUserId());
        dc.set("createtime", new Date());
        dc.set("modifier", RequestContext.get().getCurrUserId());
        dc.set("modifytime", new Date());
        objectList.add(dc);
    }

    /**
     * 获取比对表对应ddl
     *
     * @param tableName 表名
     * @param singlemetric 单性质度量
     * @param metricType 单性质度量类型
     * @param textfield 文本
     * @param textType 文本类型
     * @param mappingDim 维度对应字段
     */
    protected Pair<String, String> getCopyTableDdl(String tableName, String singlemetric, String metricType, String textfield, String textType, Pair<Set<String>, Collection<String>> mappingDim) {
        // Compare-table columns are written in this order: fidnew, then source dimensions with
        // "_s", then target dimensions with "_t", then the metric and optional text field with
        // "_s", then their "_sum_s" totals, then the tracking and status columns. Example: source
        // "org", target "Entity" and metric "amt" give forg_s, fEntity_t, famt_s and famt_sum_s.
        StringBuilder sbCompare = new StringBuilder();
        appendCreate(sbCompare, tableName);
        buildSql(sbCompare, "fidnew", BIGINT);
        for (String srcDim : mappingDim.p1) {
            buildSql(sbCompare, "f" + srcDim + FILED_SOURCE, VARCHAR_100);
        }
        for (String targetDim : mappingDim.p2) {
            buildSql(sbCompare, "f" + targetDim + FILED_TARGET, VARCHAR_100);
        }
        // 单性质度量
        buildSql(sbCompare, "f" + singlemetric + FILED_SOURCE, metricType);
        if (StringUtils.isNotEmpty(textfield)) {
            buildSql(sbCompare, "f" + textfield + FILED_SOURCE, textType);
        }
        buildSql(sbCompare, "f" + singlemetric + FILED_SUM + FILED_SOURCE, metricType);
        if (StringUtils.isNotEmpty(textfield)) {
            buildSql(sbCompare, "f" + textfield + FILED_SUM + FILED_SOURCE, textType);
        }
        buildSql(sbCompare, "ftraceid", BIGINT);
        buildSql(sbCompare, "fexecuteid", BIGINT);
        buildSql(sbCompare, "fimpid", impTablePkType);
        buildSql(sbCompare, "fmsg", "nvarchar(2000)");
        buildSql(sbCompare, "fmatchingstatus", "char(1)");
        buildSql(sbCompare, "folapstatus", "char(1)");
        // 去掉最后一个","添加上")"
        sbCompare.setCharAt(sbCompare.length() - 1, ')');
        sbCompare.append(";");
        // The create statement and the primary-key statement on fidnew are returned separately;
        // the caller runs both, create first.
        String pkSql = buildPkSql(tableName, "fidnew");
        return Pair.onePair(sbCompare.toString(), pkSql);
    }

    /**
     * 获取方案常规维度映射关系
     *
     * @param id      方案ID
     * @param modelId 体系ID
     * @return 获取方案常规维度、维度成员映射关系
     */
    protected Pair<Set<String>, Collection<String>> getMappingDim(long id, long modelId) {
        QFilter schemeQf = new QFilter("scheme", "=", id);
        // Only combo, simple and special mappings of the scheme are loaded, sorted by mapping
        // type.
        QFilter typeQf = new QFilter("mappedtype", "in", new String[]{DimMappTypeEnum.COMBO.getCode(), DimMappTypeEnum.SIMPLE.getCode(), DimMappTypeEnum.SPECIAL.getCode()});
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_isdimmap", "number,name,mappedtype,isdimmaptargentry.tagdimension,isdimmapsrcentry.srcdimension", new QFilter[]{schemeQf, typeQf}, "mappedtype asc");
        Set<String> srcDim = new HashSet<>(16);
        for (DynamicObject dynamicObject : load) {
            // 单性质
            if (DimMappTypeEnum.SIMPLE.getCode().equals(dynamicObject.getString("mappedtype"))) {
                fillDimMap(dynamicObject.getString("number"), srcDim);
            }
            // 组合性质
            else if (DimMappTypeEnum.COMBO.getCode().equals(dynamicObject.getString("mappedtype"))) {
                fillDimMap(dynamicObject.getDynamicObjectCollection("isdimmapsrcentry"), srcDim);
            }
            // 特殊性质:仅在方案的特殊性质映射状态开启时才加载对应的常规维度
            else if (DimMappTypeEnum.SPECIAL.getCode().equals(dynamicObject.getString("mappedtype")) && DIIntegrationUtil.getSpecialMappingStatus(id)) {
                fillDimMap(dynamicObject.getDynamicObjectCollection("isdimmapsrcentry"), srcDim);
            }
        }
        Map<String, String> dimMap = MemberReader.getDimensionShortNumber2NumberMap(MemberReader.findModelNumberById(modelId));
        // The second element holds every dimension number of the model from the short-number map,
        // not only the mapped ones.
        return Pair.onePair(srcDim, dimMap.values());
    }

    /**
     * srcdimension
     *
     * @param isdimmapsrcentry isdimmapsrcentry
     */
    private void fillDimMap(DynamicObjectCollection isdimmapsrcentry, Set<String> srcDim) {
        // Collects the source dimension ids of the entries, loads their bcm_isbaseentlist records
        // and adds each number lower-cased.
        Set<Long> srcdimensionIdSet = new HashSet<>();
        for (DynamicObject targentry : isdimmapsrcentry) {
            srcdimensionIdSet.add(targentry.getLong("srcdimension_id"));
        }
        DynamicObject[] bases = BusinessDataServiceHelper.load("bcm_isbaseentlist", "number,name", new QFilter[]{new QFilter("id", "in", srcdimensionIdSet)});
        for (DynamicObject dim : bases) {
            srcDim.add(dim.getString("number").toLowerCase());
        }
    }

    /**
     * srcdimension
     *
     * @param number number
     */
    private void fillDimMap(String number, Set<String> srcDim) {
        // Expects "targets-sources"; a number without "-" makes numbers[1] throw
        // ArrayIndexOutOfBoundsException. Example: "Entity-ORG,Dept" adds "org" and "dept".
        String[] numbers = number.split("-");
        String[] srcNumbers = numbers[1].split(",");
        for (String srcNumber : srcNumbers) {
            srcDim.add(srcNumber.toLowerCase());
        }
    }


    /**
     * 填充维度映射关系
     *
     * @param number    number
     * @param srcDim    srcDim
     * @param targetDim targetDim
     */
    protected void fillDimMap(String number, Set<String> srcDim, Set<String> targetDim) {
        // The target is the whole text before the first "-". If it is a dimension number of the
        // model held in modelNum, its sources go into srcDim lower-cased and the target into
        // targetDim unchanged. Otherwise only the target is recorded in extendMembers, and no
        // sources are added.
        String[] numbers = number.split("-");
        String target = numbers[0];
        if (MemberReader.getDimensionShortNumber2NumberMap(this.modelNum).containsValue(target)) {
            String[] srcNumbers = numbers[1].split(",");
            for (String srcNumber : srcNumbers) {
                srcDim.add(srcNumber.toLowerCase());
            }
            // 维度性质--扩展维度不用加载到比对表字段中
            targetDim.add(target);
        } else {
            // 扩展维度
            extendMembers.add(target);
        }
    }

}

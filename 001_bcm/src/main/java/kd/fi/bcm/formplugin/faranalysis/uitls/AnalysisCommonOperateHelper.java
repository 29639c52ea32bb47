/*
 * Supports the financial-analysis forms in two ways. The first groups an analysis card's dimension
 * and variable JSON into collections, builds a page of text and combo controls from them, writes
 * default values into the data model and records lookup maps in the page cache. getVarInfo fills
 * the caller's collections, and createDynamicControl, setDynamicControlValue and setPageCache then
 * read them. The second deep-copies a template inside one transaction: the template is saved
 * first, then each chapter's variables, datasets (with their single, variable and multivalue rows)
 * and linked report modules are copied with new ids, and the chapters are saved last.
 */
package kd.fi.bcm.formplugin.faranalysis.uitls;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.faranalysis.enums.DynamicControlSourceEnum;
import kd.fi.bcm.business.faranalysis.enums.VariableTypeEnum;
import kd.fi.bcm.business.page.model.Area;
import kd.fi.bcm.business.page.model.ComboEditElement;
import kd.fi.bcm.business.page.model.Page;
import kd.fi.bcm.business.page.model.TextEditElement;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisPreviewParamsPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisSingleF7ServiceHelper;
import kd.fi.bcm.formplugin.faranalysis.myanalysis.MyAnalysisPlugin;
import kd.fi.bcm.formplugin.faranalysis.themeanalysis.ThemeAnalysisBoardPlugin;

/**
 * @BelongsPackage: kd.fi.bcm.formplugin.faranalysis.uitls
 * @Description: 财务分析通用操作帮助类
 */
public class AnalysisCommonOperateHelper {

    /**
     * Key under which setPageCache stores the model type in the page cache.
     */
    private static final String MODELTYPE = "modeltype";
    /**
     * Page-cache keys for the JSON-serialized dimension lookup maps written by setPageCache.
     */
    public static final String DIMF7MAP = "dimf7map";
    public static final String TEMPLATEDIMMAP = "templatedimmap";
    /**
     * Property names read from the card's dimension and variable JSON objects and from copied
     * entities.
     */
    public static final String NUMBER = "number";
    public static final String DIMID = "dimid";
    public static final String VALUETYPE = "valuetype";
    public static final String VARTYPE = "vartype";
    public static final String MEMBER = "member";
    public static final String DEFAULTVALUE = "defaultvalue";
    public static final String DATASETID = "dataset.id";
    public static final String MODULEID = "module.id";
    /**
     * 功能描述：获取指定分析卡片维度和变量配置信息
     *
     * @param dimListObject          要获取的分析卡片维度数据
     * @param filterDimIdList        收集的自定义维度id
     * @param filterVarDimIdList     收集的维度类型变量的维度id
     * @param dimIdList              获取的分析卡片维度id列表
     * @param dimVariableObject      获取的分析卡片中自定义维度变量数据
     * @param dimF7Map               维度number或变量number（小写）对应的id的集合
     * @param varList                收集的文本、数值、枚举类型变量
     */
    public static void getVarInfo(JSONArray dimListObject, Set<String> filterDimIdList,
                                  Set<String> filterVarDimIdList, List<Long> dimIdList, JSONArray dimVariableObject,
                                  Map<String, Long> dimF7Map, List<JSONObject> varList) {

        // Each element is cast to JSONObject, so a non-object element throws ClassCastException.
        // An object with a dimid always goes to the dimension-variable collections, whatever its
        // valuetype. Otherwise a DIM valuetype marks a custom dimension, and a TEXT, NUMBER or
        // ENUM vartype sends the object to varList. Any other object is dropped.
        for (Object dimObj : dimListObject) {
            JSONObject dimObject = (JSONObject) dimObj;
            Long dimId = dimObject.getLong(DIMID);

            //维度类型变量
            if (Objects.nonNull(dimId)) {
                dimIdList.add(dimId);
                dimVariableObject.add(dimObject);
                // The key is the lowercased number, so "Entity" and "ENTITY" collide and the later
                // object wins. A missing number throws NullPointerException on toLowerCase.
                dimF7Map.put(dimObject.getString(NUMBER).toLowerCase(), dimId);
                // The same dimid is kept as a Long in dimIdList and as a String in this set.
                filterVarDimIdList.add(dimObject.getString(DIMID));
            }
            else {
                //自定义维度类型
                if (VariableTypeEnum.DIM.getStringCode().equals(dimObject.getString(VALUETYPE))) {
                    // For a custom dimension the lookup map stores the object's own id, because no
                    // dimid exists.
                    Long id = dimObject.getLong("id");
                    filterDimIdList.add(dimObject.getString("id"));
                    dimF7Map.put(dimObject.getString(NUMBER).toLowerCase(), id);
                }
                //自定义枚举类型变量
                //自定义文本类型变量
                //自定义数值类型变量
                else if (VariableTypeEnum.TEXT.getStringCode().equals(dimObject.getString(VARTYPE))
                        || VariableTypeEnum.NUMBER.getStringCode().equals(dimObject.getString(VARTYPE))
                        || VariableTypeEnum.ENUM.getStringCode().equals(dimObject.getString(VARTYPE))) {
                    varList.add(dimObject);
                }
            }
        }
    }
    /**
     * 功能描述：创建自定义控件
     *
     * @param sign                 区域标识
     * @param templateDimMap       自定义控件id对应的维度id的集合
     * @param varList              自定义控件变量集合
     * @param pageCache            视图缓存对象
     * @param formView             表单视图
     * @param formPlugin           调用的表单插件
     * @param sourceName           调用控件的来源
     **/
    public static void createDynamicControl(String sign, Map<String, Set<Long>> templateDimMap,
                                            List<JSONObject> varList, IPageCache pageCache,
                                            IFormView formView, IFormPlugin formPlugin, String sourceName) {
        Area area = new Area(sign);
        Page page = new Page();
        // The Integer returned after the dimension F7 controls are added becomes the starting
        // position for the variable controls. It is incremented once for each control created, and
        // setCustomControlStyle uses its parity to choose margins.
        Integer f7Index = AnalysisSingleF7ServiceHelper.addFDimensionPage(area, templateDimMap, sourceName);
        // Maps variable number to display name and is cached as "varinfo" once all variables are
        // processed.
        Map<String, String> varInfo = Maps.newHashMapWithExpectedSize(6);

        for (JSONObject varObj : varList) {
            String variableName = varObj.getString("name");
            String variableNumber = varObj.getString(NUMBER);
            Integer valueType = varObj.getInteger(VALUETYPE);
            //文本输入框
            if (VariableTypeEnum.TEXT.getCode() == valueType || VariableTypeEnum.NUMBER.getCode() == valueType) {
                // Text and numeric variables both get a text edit, so numbers are entered as free
                // text.
                varInfo.put(variableNumber, variableName);
                TextEditElement textEditElement = AnalysisDesignHelper.createTextEditElement(variableName, variableNumber, f7Index++, sourceName);
                area.addElement(textEditElement);
            }
            //枚举下拉框
            else if (VariableTypeEnum.ENUM.getCode() == valueType) {
                varInfo.put(variableNumber, variableName);
                List<String> items = Lists.newArrayListWithCapacity(6);
                // The enummembers string is a semicolon-separated list of "code-label" pairs, and
                // a missing value throws NullPointerException on split.
                String enumMembers = varObj.getString("enummembers");
                String[] enumMemberArr = enumMembers.split(";");
                // String.split drops trailing empty strings, so the array is empty only for a
                // string made solely of separators such as ";;". In that case no combo is created,
                // but the varInfo entry above stays.
                if (enumMemberArr.length > 0) {
                    Arrays.stream(enumMemberArr).forEach(enumInfo -> {
                        // Only the text before the first hyphen is kept as an item, and entries
                        // with no hyphen are skipped. Example: "A-Alpha;B-Beta-x;C" gives items
                        // [A, B]. If every entry lacks a hyphen, the combo is still built with an
                        // empty item list.
                        String[] singleEnumArr = enumInfo.split("-");
                        if (singleEnumArr.length>1) {
                            String enumNum = singleEnumArr[0];
                            items.add(enumNum);
                        }
                    });

                    // The position index advances only when a combo is actually added.
                    ComboEditElement comboEditElement =
                            AnalysisDesignHelper.createComboEditElement(variableName, variableNumber, f7Index++, items, sourceName);
                    area.addElement(comboEditElement);
                }
            }
        }
        // Written before the page is rendered, so the cached names match the controls on this
        // page.
        pageCache.put("varinfo", SerializationUtils.toJsonString(varInfo));
        // 创建Page
        page.addArea(area);
        // 渲染Page
        if(AnalysisPreviewParamsPlugin.class.isAssignableFrom(formPlugin.getClass())){
             ((AnalysisPreviewParamsPlugin)formPlugin).setPage(formView, page);
        }else if(MyAnalysisPlugin.class.isAssignableFrom(formPlugin.getClass())){
            ((MyAnalysisPlugin) formPlugin).setPage(formView, page);
        }else if(ThemeAnalysisBoardPlugin.class.isAssignableFrom(formPlugin.getClass())){
            ((ThemeAnalysisBoardPlugin) formPlugin).setPage(formView, page);
        }
        // 提交Page到前端
        page.updatePage(formView);
    }

    /**
     * 功能描述：设置动态控件及变量默认值
     *
     * @param dimListObject 指定维度对象集合
     * @param dimVariableObject 维度类型变量对象集合
     * @param varList 变量类型对象集合
     * @param dataModel 数据模型
     **/
    public static void setDynamicControlValue(JSONArray dimListObject, JSONArray dimVariableObject,
                                              List<JSONObject> varList, IDataModel dataModel) {
        // 设置动态控件维度的值
        setDefaultDimValue(dimListObject, dataModel);
        // 设置动态控件维度变量的值
        setDefaultcVarDimValue(dimVariableObject, dataModel);
        // 设置动态控件变量默认值
        setVariableValue(varList, dataModel);
    }
    /**
     * 功能描述：设置视图缓存信息
     *
     * @param pageCache 视图缓存对象
     * @param modelType 模型类型
     * @param modelId 模型id
     * @param templateDimMap 自定义控件id对应的维度id取值的集合
     * @param dimF7Map 维度或变量number对应的id的集合
     * @param dimVariableObject 维度类型变量对象集合
     **/
    public static void setPageCache(IPageCache pageCache, String modelType, Long modelId,
                                    Map<String, Set<Long>> templateDimMap, Map<String, Long> dimF7Map,
                                    JSONArray dimVariableObject) {
        // modelId.toString throws NullPointerException if no model id is given.
        pageCache.put(MODELTYPE, modelType);
        pageCache.put("dmmodelid", modelId.toString());
        // Both maps are stored as JSON strings, so readers must deserialize them back into maps.
        pageCache.put(TEMPLATEDIMMAP, SerializationUtils.toJsonString(templateDimMap));
        pageCache.put(DIMF7MAP, SerializationUtils.toJsonString(dimF7Map));
        // dimvarinfo is written only when there is at least one dimension variable, so readers
        // find the key absent rather than an empty array.
        if (dimVariableObject.size() > 0) {
            pageCache.put("dimvarinfo", dimVariableObject.toJSONString());
        }
    }
    // 设置动态控件变量默认值
    private static void setVariableValue(List<JSONObject> varList, IDataModel dataModel) {
        // Each variable's default is written to the model field named by its number.
        varList.forEach(varObj -> {
            Integer valueType = varObj.getInteger(VALUETYPE);
            String variableNumber = varObj.getString(NUMBER);
            //自定义文本变量、数值变量、枚举变量
            if (VariableTypeEnum.TEXT.getCode() == valueType
                    || VariableTypeEnum.NUMBER.getCode() == valueType
                    || VariableTypeEnum.ENUM.getCode() == valueType
            ) {
                // Only non-empty defaults are written, so a variable without one keeps whatever
                // value the model already holds. The value is set as a string even for numeric
                // variables.
                String defaultValue = varObj.getString(DEFAULTVALUE);
                if (StringUtils.isNotEmpty(defaultValue)) {
                    dataModel.setValue(variableNumber, defaultValue);
                }
            }
        });
    }
    // 设置动态控件维度变量的值
    private static void setDefaultcVarDimValue(JSONArray dimVariableObject, IDataModel dataModel) {
        // Only entries whose valuetype is the DIM string code are handled, and each gets its
        // default member id.
        for (Object dimObj : dimVariableObject) {
            JSONObject dimObject = (JSONObject) dimObj;
            //获取维度类型
            String valueType = dimObject.getString(VALUETYPE);
            //自定义维度类型
            if (VariableTypeEnum.DIM.getStringCode().equals(valueType)) {
                // Unlike setVariableValue, this value is written even when it is null or empty.
                String memeberId = dimObject.getString(DEFAULTVALUE);
                dataModel.setValue(dimObject.getString(NUMBER), memeberId);
            }
        }
    }
    // 设置动态控件维度的值
    private static void setDefaultDimValue(JSONArray dimListObject, IDataModel dataModel) {
        // A card dimension gets a value only when it carries a member object and has no vartype.
        // Entries that carry a vartype are skipped here.
        for (Object dimObj : dimListObject) {
            JSONObject dimObject = (JSONObject) dimObj;
            JSONObject memberObject = dimObject.getJSONObject(MEMBER);
            if(Objects.nonNull(memberObject)){
                String varType = dimObject.getString(VARTYPE);
                if (Objects.isNull(varType)) {
                    // The model field is named by the dimension number and receives the member id
                    // as a string.
                    dataModel.setValue(dimObject.getString(NUMBER), memberObject.getString("id"));
                }
            }

        }
    }

    /**
     * 功能描述：设置自定义控件样式
     *
     * @param index      控件所在序位
     * @param sourceName 调用控件的来源
     * @return kd.bos.metadata.form.Style
     **/
    public static Style setCustomControlStyle(Integer index, String sourceName) {
        // A fresh Style and Margin are built on each call, so controls never share a style
        // instance. Only the right margin varies, and the left margin is always 0px.
        Style style = new Style();
        Margin margin = new Margin();
        // 根据每个控件所在序位设置不同的margin值，实现每个控件两两换行展示的效果
        if (index % 2 != 0) {
            //分析设计界面
            if (sourceName.equals(DynamicControlSourceEnum.DESIGNANALYSIS.getSourceName())) {
                margin.setRight("60px");
            }
            //我的分析
            //主题分析
            else if (sourceName.equals(DynamicControlSourceEnum.MYANALYSIS.getSourceName())
                || sourceName.equals(DynamicControlSourceEnum.THEMEANALYSIS.getSourceName())) {
                margin.setRight("80px");
            }
            //报表模块
            else if (sourceName.equals(DynamicControlSourceEnum.MODULEANALYSIS.getSourceName())) {
                // The report-module source uses 40px on both odd and even positions.
                margin.setRight("40px");
            } else {
                // Any unrecognized source falls back to the design-page spacing.
                margin.setRight("60px");
            }
        } else {
            //报表模块
            if (sourceName.equals(DynamicControlSourceEnum.MODULEANALYSIS.getSourceName())) {
                margin.setRight("40px");
            } else {
                margin.setRight("0px");
            }
        }
        margin.setLeft("0px");
        style.setMargin(margin);
        return style;
    }

    /**
     * TX.required joins the current transaction or starts one, so the template and all its
     * children are committed or rolled back together. Any exception marks the transaction for
     * rollback and is rethrown as a KDBizException that carries only the message, not the original
     * exception as cause.
     */
    public static void copyTempalte(DynamicObject sourceTemplateDy, String newNumber, String newName) {
        try (TXHandle required = TX.required()) {
            try {

                // A bos_user object with only its id set serves as the creator and modifier
                // reference on every copied record.
                DynamicObject currentUsr = BusinessDataServiceHelper.newDynamicObject("bos_user");
                currentUsr.set("id", RequestContext.get().getCurrUserId());
                // One timestamp is shared by all copied records, so their create and modify times
                // are identical.
                Date now = new Date();
                // The same cloner instance is passed down and reused for chapters, variables,
                // datasets and modules.
                CloneUtils cloneUtils = new CloneUtils(true, true);
                DynamicObject newTempalte = (DynamicObject) cloneUtils.clone(sourceTemplateDy);
                // Number, name, audit fields and status are overwritten on the clone, and status
                // is reset to "0".
                newTempalte.set("number", newNumber);
                newTempalte.set("name", newName);
                newTempalte.set("creator", currentUsr);
                newTempalte.set("createtime", now);
                newTempalte.set("modifier", currentUsr);
                newTempalte.set("modifytime", now);
                newTempalte.set("status", "0");
                // The template is saved before its chapters so each copied chapter can reference
                // it.
                SaveServiceHelper.save(new DynamicObject[]{newTempalte});
                // The old id is read from the source object, because the children to copy are
                // looked up by the source template.
                long oldTemplateId = sourceTemplateDy.getLong("id");
                copyChapter(cloneUtils, oldTemplateId, newTempalte, currentUsr, now);
            }
            catch (Exception e) {
                required.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    private static void copyChapter(CloneUtils cloneUtils, long oldTemplateId, DynamicObject newTempalte, DynamicObject currentUsr, Date now) {
        // Ids of chapters whose template equals the old id are queried first, and then the full
        // chapter objects are loaded.
        DynamicObject[] oldChapters = BusinessDataServiceHelper
                .load(QueryServiceHelper
                        .query("fidm_chapter", "id", new QFilter("template", "=", oldTemplateId)
                                .toArray()).stream().map(c -> c.getLong("id")).toArray(),
                        MetadataServiceHelper.getDataEntityType("fidm_chapter"));
        List<DynamicObject> newValues = new ArrayList<>(oldChapters.length);
        // Sets the same current-user id again on the shared user reference.
        currentUsr.set("id", RequestContext.get().getCurrUserId());

        for (DynamicObject dy : oldChapters) {
            DynamicObject newChapter = (DynamicObject) cloneUtils.clone(dy);
            long oldChapterId = dy.getLong("id");
            // The new chapter id is generated before any child is copied, so variables and
            // datasets can point at it while the chapter itself is still unsaved.
            long newChapterId = GlobalIdUtil.genGlobalLongId();
            newChapter.set("id", newChapterId);
            newChapter.set("template", newTempalte);
            newChapter.set("creator", currentUsr);
            newChapter.set("createtime", now);
            newChapter.set("modifier", currentUsr);
            newChapter.set("modifytime", now);
            // Each copied chapter's commitstatus is reset to "A".
            newChapter.set("commitstatus", "A");
            newValues.add(newChapter);
            // 复制原主子章下面所有的变量
            copyVariable(cloneUtils, oldChapterId, newChapterId, currentUsr, now);
            // 复制原主子章下面所有的数据集
            copyDataSet(cloneUtils, oldChapterId, newChapterId, currentUsr, now);
            // 复制分类模板和主子章关联的报表模块
            copyChapterModule(cloneUtils, oldChapterId, newChapter, currentUsr, now);
        }
        SaveServiceHelper.save(newValues.toArray(new DynamicObject[] {}));
    }
    // 复制分类模板和主子章关联的报表模块
    private static void copyChapterModule(CloneUtils cloneUtils, long oldChapterId,
                                            DynamicObject newChapter, DynamicObject currentUsr, Date now) {
        // The old chapter is reloaded to read its module entries, because the entry collection of
        // the clone is replaced below.
        DynamicObject oldChapter = BusinessDataServiceHelper.loadSingle(oldChapterId, "fidm_chapter");
        //拿到原分类模板下的所有报表模块
        DynamicObjectCollection oldChapterModules = oldChapter.getDynamicObjectCollection("entryentity");
        // The clone's entries still reference the original modules, which is why they are cleared
        // and rebuilt when modules exist.
        DynamicObjectCollection newChapterModules = newChapter.getDynamicObjectCollection("entryentity");
        //去除多余id\去重关联的报表模块
        List<Long> moduleIds = oldChapterModules.stream()
                .map(e -> e.getLong(MODULEID))
                .filter(e -> !e.equals(0L))
                .distinct()
                .collect(Collectors.toList());

        // With no referenced modules, the cloned entries are left as they are.
        if (moduleIds.size() > 0) {
            //清空复制的分类模板中的和原分类模板中相同的关联模块ID(复制过来的是原分类模板关联数据)
            newChapterModules.clear();
            //加载原报表模块数据
            DynamicObject[] oldModuleList = BusinessDataServiceHelper.load(moduleIds.toArray(),
                    EntityMetadataCache.getDataEntityType("fidm_modulerepository"));
            //声明保存复制对象集合
            List<DynamicObject> saveNewModules = Lists.newArrayListWithCapacity(oldModuleList.length);
            //声明记录id关系的集合（新id，原id，原parent）
            List<Tuple<Long, String, String>> newModuleInfo = Lists.newArrayListWithExpectedSize(oldModuleList.length);
            // Each loaded module is cloned and given a new global id, and a new entry row is added
            // that points to it.
            for (DynamicObject oldModule : oldModuleList) {
                DynamicObject newModule = (DynamicObject) cloneUtils.clone(oldModule);
                //生成新模块id
                Long newId = GlobalIdUtil.genGlobalLongId();
                newModule.set("id", newId);
                //更改关联模块信息
                newModule.set("creator", currentUsr);
                newModule.set("createtime", now);
                newModule.set("modifier", currentUsr);
                newModule.set("modifytime", now);
                //更新复制的报表模块中json串的id
                String propertiesStr = newModule.getString("properties");
                // Properties is JSON text, and blank or the literal "null" are skipped. Only
                // modules whose JSON has an id are recorded as (new id, old item id, old pid) for
                // the parent rewrite, and their JSON id becomes the new id.
                if (StringUtils.isNotEmpty(propertiesStr) && !propertiesStr.equals("null")) {
                    //获取复制报表的json串数据
                    JSONObject jsonObject = JSON.parseObject(propertiesStr);
                    String itemId = jsonObject.getString("id");
                    if (StringUtils.isNotEmpty(itemId)) {
                        String oldParentId = jsonObject.getString("pid");
                        Tuple<Long, String, String> itemIdInfo = Tuple.create(newId, itemId, oldParentId);
                        newModuleInfo.add(itemIdInfo);
                        //更新复制报表json串里面的id(旧)为新id
                        jsonObject.put("id", newId.toString());
                        newModule.set("properties", jsonObject.toJSONString());
                    }
                }
                //将复制对象更改完信息存入集合，批量保存更新
                saveNewModules.add(newModule);

                //从原分录中查找该模块的标识，找不到时为空
                String moduleKey = "";
                // The original entry is matched by comparing module ids as strings, and its key is
                // carried over. Without a match the key stays empty.
                DynamicObject oldChapterModule = oldChapterModules.stream().filter(x -> Objects.equals(x.getString("module.id"), oldModule.getString("id"))).findAny().orElse(null);
                if(oldChapterModule != null) {
                    moduleKey = oldChapterModule.getString("key");
                }
                // The rebuilt entry row gets its own new global id and references the new module
                // id.
                DynamicObject dyn = new DynamicObject(newChapterModules.getDynamicObjectType());
                dyn.set("module", newId);
                dyn.set("key", moduleKey);
                //生成新分录id
                dyn.set("id", GlobalIdUtil.genGlobalLongId());
                //更新新关联信息到关联分录中
                newChapterModules.add(dyn);
            }
            //更新报表模块父级关系构造新id关系
            if (saveNewModules.size() > 0 && newModuleInfo.size() > 0) {

                // Parent links are rewritten only when at least one module recorded an id.
                changeParentRelation(newModuleInfo, saveNewModules);

            }
            //保存乱序但是所有引用关系已经正确的集合
            SaveServiceHelper.save(saveNewModules.toArray(new DynamicObject[] {}));
        }
    }
    // 更新报表模块关系构造新id关系
    private static void changeParentRelation(List<Tuple<Long, String, String>> newModuleInfo, List<DynamicObject> saveNewModules) {

        // The nested loop compares every pair of tuples and maps a module's new id to the new id
        // of the module whose old item id equals its old pid. Example: (101,"1",null) and
        // (102,"2","1") give {102→101}. A parent outside the copied set gets no entry, so that
        // module keeps its old pid. If two tuples share an old item id, the later match wins.
        Map<Long, Long> newModuleParentInfo = Maps.newHashMapWithExpectedSize(10);
        newModuleInfo.stream().forEach(oldModuleId -> newModuleInfo.stream().forEach(oldModuleParent -> {
            if (oldModuleId.p3!=null && oldModuleParent.p2!= null &&  oldModuleId.p3.equals(oldModuleParent.p2)) {
                newModuleParentInfo.put(oldModuleId.p1, oldModuleParent.p1);
            }
        }));
        //修改有父级关联的报表模块json关系
        saveNewModules.forEach(saveNewModule ->{
            String propertiesStr = saveNewModule.getString("properties");
            if(StringUtils.isNotEmpty(propertiesStr) && !propertiesStr.equals("null")){
                //获取复制报表的json串数据
                JSONObject jsonObject = JSON.parseObject(propertiesStr);
                // The JSON id was already replaced with the new id as a string, so getLong yields
                // the key used in the map above.
                Long itemId = jsonObject.getLong("id");

                if(Objects.nonNull(itemId)&&newModuleParentInfo.containsKey(itemId)){
                    Long newModuleParentId = newModuleParentInfo.get(itemId);
                    //更新复制报表json串里面的pid为新父级id
                    jsonObject.put("pid",String.valueOf(newModuleParentId));
                    saveNewModule.set("properties",jsonObject.toJSONString());
                }
            }
        });

    }
    // 复制数据集及其单值、变量、多值明细
    private static void copyDataSet(CloneUtils cloneUtils, long oldChapterId, long newChapterId, DynamicObject currentUsr, Date now) {
        // Datasets are found by the old chapter id and then loaded in full.
        DynamicObject[] oldDataSets = BusinessDataServiceHelper
                .load(QueryServiceHelper
                        .query("fidm_dataset", "id", new QFilter("chapterid", "=", oldChapterId).toArray()).stream()
                        .map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_dataset"));
        // Maps old dataset id to its new dataset object, so the detail rows below can be repointed
        // by their old dataset.id.
        Map<Long, DynamicObject> oldDataSetId2new = new HashMap<>(oldDataSets.length);
        for (DynamicObject dy : oldDataSets) {
            DynamicObject newDataSet = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSet.set("id", newId);
            newDataSet.set("chapterid", newChapterId);
            newDataSet.set("creator", currentUsr);
            newDataSet.set("createtime", now);
            newDataSet.set("modifier", currentUsr);
            newDataSet.set("modifytime", now);
            oldDataSetId2new.put(dy.getLong("id"), newDataSet);
        }
        // Datasets are saved before their detail rows.
        SaveServiceHelper.save(oldDataSetId2new.values().toArray(new DynamicObject[] {}));

        // Single-value rows of all old datasets are fetched with one "in" filter. On each copy
        // only the id and the dataset reference are reset, and no audit fields are changed.
        DynamicObject[] oldDataSetSingles = BusinessDataServiceHelper
                .load(QueryServiceHelper
                        .query("fidm_dataset_single", "id", new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray()).stream()
                        .map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_dataset_single"));
        List<DynamicObject> newDataSetSingles = new ArrayList<>(oldDataSetSingles.length);
        for (DynamicObject dy : oldDataSetSingles) {
            DynamicObject newDataSetSingle = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetSingle.set("id", newId);
            newDataSetSingle.set("dataset", oldDataSetId2new.get(dy.getLong("dataset.id")));
            newDataSetSingles.add(newDataSetSingle);
        }
        SaveServiceHelper.save(newDataSetSingles.toArray(new DynamicObject[] {}));

        // Variable rows are copied the same way: a new id, and the dataset reference switched to
        // the copied dataset.
        DynamicObject[] oldDataSetVars = BusinessDataServiceHelper
                .load(QueryServiceHelper
                        .query("fidm_dataset_variable", "id", new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray()).stream()
                        .map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_dataset_variable"));
        List<DynamicObject> newDataSetVars = new ArrayList<>(oldDataSetSingles.length);
        for (DynamicObject dy : oldDataSetVars) {
            DynamicObject newDataSetVar = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetVar.set("id", newId);
            newDataSetVar.set("dataset", oldDataSetId2new.get(dy.getLong("dataset.id")));
            newDataSetVars.add(newDataSetVar);
        }
        SaveServiceHelper.save(newDataSetVars.toArray(new DynamicObject[] {}));
        // Multivalue rows follow the same pattern and are saved last.
        DynamicObject[] oldDataSetMultivalues = BusinessDataServiceHelper
                .load(QueryServiceHelper
                        .query("fidm_dataset_multivalue", "id", new QFilter("dataset", "in", oldDataSetId2new.keySet()).toArray()).stream()
                        .map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_dataset_multivalue"));
        List<DynamicObject> newDataSetMultivalues = new ArrayList<>(oldDataSetSingles.length);
        for (DynamicObject dy : oldDataSetMultivalues) {
            DynamicObject newDataSetVar = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newDataSetVar.set("id", newId);
            newDataSetVar.set("dataset", oldDataSetId2new.get(dy.getLong("dataset.id")));
            newDataSetMultivalues.add(newDataSetVar);
        }
        SaveServiceHelper.save(newDataSetMultivalues.toArray(new DynamicObject[] {}));
    }

    private static void copyVariable(CloneUtils cloneUtils, long oldChapterId, long newChapterId, DynamicObject currentUsr, Date now) {
        // Variables are found by the old chapter id and moved to the new chapter id.
        DynamicObject[] oldVariables = BusinessDataServiceHelper
                .load(QueryServiceHelper
                        .query("fidm_disc_variable", "id", new QFilter("chapterid", "=", oldChapterId).toArray()).stream()
                        .map(c -> c.getLong("id")).toArray(), MetadataServiceHelper.getDataEntityType("fidm_disc_variable"));
        List<DynamicObject> newValues = new ArrayList<>(oldVariables.length);
        for (DynamicObject dy : oldVariables) {
            DynamicObject newVariable = (DynamicObject) cloneUtils.clone(dy);
            Long newId = GlobalIdUtil.genGlobalLongId();
            newVariable.set("id", newId);
            newVariable.set("chapterid", newChapterId);
            newVariable.set("creator", currentUsr);
            // This entity's audit fields are createdate and modifydate, while the other copied
            // entities use createtime and modifytime.
            newVariable.set("createdate", now);
            newVariable.set("modifier", currentUsr);
            newVariable.set("modifydate", now);
            newValues.add(newVariable);
        }
        SaveServiceHelper.save(newValues.toArray(new DynamicObject[] {}));
    }
}

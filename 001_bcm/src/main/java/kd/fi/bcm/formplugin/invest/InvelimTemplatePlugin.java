/*
 * Drives the bill form for investment elimination templates: it prepares single-member F7 pickers
 * for the dimension fields, narrows the account, audit trail and relation type lookups, fills new
 * entry rows with default dimension members, and keeps the "cb_process" combo in step with the
 * stored "process" member. Dimension settings flow through the page cache: getDimKeyCache fills
 * CACHE_DIM, which onGetControl, geneDimDefaultId, afterBindData and registerListener then read,
 * and geneDimDefaultId caches default member ids under CACHE_DEFAULT_DIM. Entry cells for rule
 * expressions and descriptions open modal dialogs whose close callback writes the result back into
 * the first selected row. After a successful save it detaches investment relations of another
 * relation type, fixes the template catalog and writes an operation log; the audit and unaudit
 * operations are logged as enable and disable.
 */
package kd.fi.bcm.formplugin.invest;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.UnAudit;
import kd.bos.entity.validate.BillStatus;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.CopyEntryRow;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.invest.InvElimTemplateService;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.dimension.SysDimensionEnum;
import kd.fi.bcm.common.enums.invest.InvProcessEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.enums.status.ResultStatusEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

// 抵销模板单据插件
public class InvelimTemplatePlugin extends AbstractBaseFormPlugin implements IBillPlugin {

    /**
     * Key of the entry grid; the current row index and the selected rows used by the F7 filters
     * and the dialogs all come from this entry.
     */
    private static final String CTL_ENTRYENTITY = "invelimtplentry";

    /**
     * Page-cache key for the serialized dimKeys map, written by getDimKeyCache and read by
     * onGetControl and geneDimDefaultId.
     */
    private static final String CACHE_DIM = "cache_dim";

    /**
     * Page-cache key for the serialized map from field key to default member id (as a string)
     * built by geneDimDefaultId, so those queries run once per page.
     */
    private static final String CACHE_DEFAULT_DIM = "cache_default_dim";

    private static final String CTL_RULEEXPR = "ruleexpr";

    private static final String CTL_RULEEXPRDEPT = "ruleexprdept";

    private static final String CTL_DESCRIPTION = "description";

    /**
     * The field key is "datasource", while dimKeys maps it to the page key "datasort" used for the
     * member F7.
     */
    private static final String CTL_DATASORT = "datasource";

    private static final String CTL_MULTIGAAP = "multigaap";

    private static final String CTL_CHANGETYPE = "changetype";

    private static final String CTL_ACCOUNT = "account";

    private static final String BILLNO = "billno";

    private static final String NAME = "name";

    /**
     * Field key to the dimension number handed to SingleMemberF7Util as the page key. The
     * userdefine1..6 slots start empty and are filled by getDimKeyCache, which also adds
     * "userdefineNname" entries holding the dimension display names.
     */
    private Map<String, String> dimKeys = new HashMap<>();

    /**
     * Maps the "dimN" value returned by getDimensionNumMapped to the entry field key userdefineN.
     */
    private Map<String, String> userdefineMap2Nums = new HashMap<>();

    /**
     * Seeds the fixed dimension fields; an empty string for a userdefine slot means "no dimension
     * bound", and every loop over the slots tests it with isNotEmpty.
     */
    public InvelimTemplatePlugin() {
        dimKeys.put("entity", "entity");
        dimKeys.put("mycompany", "mycompany");
        dimKeys.put("intercompany", "intercompany");
        dimKeys.put("process", "process");
        dimKeys.put("changetype", "changetype");
        dimKeys.put("audittrail", "audittrail");
        dimKeys.put("datasource", "datasort");
        dimKeys.put("multigaap", "multigaap");
        dimKeys.put("userdefine1", "");
        dimKeys.put("userdefine2", "");
        dimKeys.put("userdefine3", "");
        dimKeys.put("userdefine4", "");
        dimKeys.put("userdefine5", "");
        dimKeys.put("userdefine6", "");
        userdefineMap2Nums.put("dim1", "userdefine1");
        userdefineMap2Nums.put("dim2", "userdefine2");
        userdefineMap2Nums.put("dim3", "userdefine3");
        userdefineMap2Nums.put("dim4", "userdefine4");
        userdefineMap2Nums.put("dim5", "userdefine5");
        userdefineMap2Nums.put("dim6", "userdefine6");
        isCopy = false;

    }

    /**
     * Passes every dimKeys key, user-defined slots included, to the base-class F7 setup as a
     * LEAF-type single-member picker, which is what onGetControl later looks up through
     * getDimKeysFromCache.
     */
    @Override
    public void initialize() {
        super.initialize();
        Map<String, SingleF7TypeEnum> map = new HashMap<>();
        asMapF7toType(new ArrayList<>(dimKeys.keySet()), SingleF7TypeEnum.LEAF, map);
        initSingleMemberF7(map);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.beforeF7Select(beforeF7SelectEvent);
        String f7Key = beforeF7SelectEvent.getProperty().getName();
        if (CTL_ACCOUNT.equals(f7Key)) {
            // Account candidates: leaf members of this model's account tree marked for offset and
            // whose storagetype is not "3".
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("model.id", "=", this.getModelId()));
            qFilters.add(QFilter.of("accountpart.isaccountoffset = ?", true));
            qFilters.add(QFilter.of("storagetype != ?", "3"));
            qFilters.add(QFilter.of("isleaf =?", "1"));
            // The check runs before the list opens so the user gets an explanatory business error
            // instead of an empty picker. toArray allocates a larger array when the list holds
            // four filters, so all four take part.
            if (!QueryServiceHelper.exists("bcm_accountmembertree",
                    qFilters.toArray(new QFilter[3]))) {
                throw new KDBizException(
                        ResManager.loadKDString("不存在参与抵销的科目，请在维度管理中对科目进行相关属性设置。",
                                "InvelimTemplatePlugin_5", "fi-bcm-formplugin", new Object[0]));
            }
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setFormId("bos_listf7");
            // setQFilters replaces whatever filters the list already had, so only the four account
            // filters apply.
            formShowParameter.getListFilterParameter().setQFilters(qFilters);
        } else if ("audittrail".equals(f7Key)) {
            if (beforeF7SelectEvent.getFormShowParameter() instanceof ListShowParameter) {
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("datasource", "=", "3"));
                ListShowParameter formShowParameter2 = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                formShowParameter2.setFormId("bos_listf7");
                formShowParameter2.getListFilterParameter().getQFilters().addAll(qFilters);
            }
        } else if ("invrelatypebase".equals(f7Key)) {
            ListShowParameter formShowParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            List<QFilter> qFilters = new ArrayList<>();
            // 属性过滤
            // 模型
            qFilters.add(new QFilter("model.id", "=", getModelId()));
            // 状态
            qFilters.add(new QFilter("status", "=", InvRelationTypeConstant.StatusEnum.ENABLE.getCode()));
            formShowParameter.setFormId("bcm_invrelationtypef7");
            formShowParameter.setCustomParam("model", this.getModelId());
            // 目录
            String categorized = InvRelationTypeConstant.CatalogEnum.relation.getCode();
            DynamicObject invrelatypebase = (DynamicObject)this.getModel().getValue("invrelatypebase");
            if (Objects.nonNull(invrelatypebase)) {
                formShowParameter.setCustomParam("invrelatypebase", invrelatypebase);
                categorized = invrelatypebase.getString("categorized");
            }
            // Typed lookups ("getLookUpList") and values set by id from the client skip the
            // catalog filter, so they can match relation types of any catalog in the model.
            if (!"getLookUpList".equals(beforeF7SelectEvent.getSourceMethod())
                    && !"setItemByIdFromClient".equals(beforeF7SelectEvent.getSourceMethod())) {
                qFilters.add(new QFilter("categorized", "=", categorized));
            }
            // The custom parameter always carries the relation catalog code, even when the filter
            // above used the selected type's catalog.
            formShowParameter.setCustomParam("categorized", InvRelationTypeConstant.CatalogEnum.relation.getCode());
            formShowParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 行主带多行文本框
        this.addClickListeners(CTL_RULEEXPR, CTL_RULEEXPRDEPT, CTL_DESCRIPTION);

        this.addItemClickListeners("tbmain");
        BasedataEdit account = (BasedataEdit)this.getControl(CTL_ACCOUNT);
        BasedataEdit at = (BasedataEdit)this.getControl("audittrail");
        BasedataEdit invrelatype = (BasedataEdit)this.getControl("invrelatypebase");
        account.addBeforeF7SelectListener(this);
        at.addBeforeF7SelectListener(this);
        invrelatype.addBeforeF7SelectListener(this);
        BasedataEditSingleMemberF7 dataSort = (BasedataEditSingleMemberF7)this.getControl(CTL_DATASORT);
        BasedataEditSingleMemberF7 multiGap = (BasedataEditSingleMemberF7)this.getControl(CTL_MULTIGAAP);
        BasedataEditSingleMemberF7 changeType = (BasedataEditSingleMemberF7)this.getControl(CTL_CHANGETYPE);
        // Each filter is computed once here from the current row's account; getDimMapFilter
        // returns null when that row has no account or the account has no mapping for the
        // dimension.
        dataSort.setCustomFilter(getDimMapFilter(DimTypesEnum.DATASORT.getNumber(), CTL_ACCOUNT));
        multiGap.setCustomFilter(getDimMapFilter(DimTypesEnum.MULTIGAAP.getNumber(), CTL_ACCOUNT));
        changeType.setCustomFilter(getDimMapFilter(DimTypesEnum.CHANGETYPE.getNumber(), CTL_ACCOUNT));
        // 自定义维度设置F7
        Map<String, String> dimKeyCache = getDimKeyCache();
        for (int i = 1; i <= 6; i++) {
            // 控件标识
            String userDefinedIndex = "userdefine" + i;
            // 维度编码
            String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
            if (StringUtils.isNotEmpty(userDefinedNumber)) {
                BasedataEditSingleMemberF7 userControl = (BasedataEditSingleMemberF7)this.getControl(userDefinedIndex);
                userControl.setCustomFilter(getDimMapFilter(userDefinedNumber, CTL_ACCOUNT));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (StringUtils.isEmpty(key)) {
            return;
        }
        // Only the first change in the set is examined; its row index is used for the entry
        // fields.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // For every dimension in getDimNumberMap, setDimMemFilter either fills the row's field
        // with the only allowed leaf member or clears a value the new account no longer allows.
        if (CTL_ACCOUNT.equals(key)) {
            DynamicObject account = (DynamicObject)this.getModel().getValue(CTL_ACCOUNT, rowIndex);
            if (account != null) {
                long accId = account.getLong("id");
                Map<String, Set<Long>> map =
                    AccountMemberUtil.getAccountDimValMapWithCache(accId, getModelId(), this.getPageCache());
                Map<String, String> dimNumberMap = getDimNumberMap();
                for (Map.Entry<String, String> entry : dimNumberMap.entrySet()) {
                    setDimMemFilter(rowIndex, map, entry.getKey(), entry.getValue());
                }
            }
        } else if ("cb_process".equals(key)) {
            String newvalue = changeData.getNewValue() == null ? null : changeData.getNewValue().toString();
            if (newvalue == null || newvalue.length() <= 0) {
                getModel().setValue("cb_process", changeData.getOldValue());
                return;
            }
            DynamicObject process =
                getProcess(getModelId(), InvProcessEnum.getNumber(changeData.getNewValue().toString().charAt(0)));
            if (process != null) {
                this.getModel().setValue("process", Long.valueOf(process.getLong("id")));
            }
        } else if ("adjustment".equals(key)) {
            boolean isAdjust = (boolean)changeData.getNewValue();
            initComboItems();
            if (!isAdjust) {
                this.getView().setEnable(true, new String[] {"cb_process"});
                String number = setDefaultProcess(getModelId());
                this.getModel().setValue("cb_process", InvProcessEnum.getIndex(number));
            } else {
                DynamicObject process = getProcess(getModelId(), "ERAdj");
                if (process != null) {
                    this.getModel().setValue("process", Long.valueOf(process.getLong("id")));
                    this.getModel().setValue("cb_process", InvProcessEnum.getIndex(process.getString("number")));
                }
            }
        } else if ("isonlylinked".equals(key)) {
            // Turning the flag on only shows a three-second success notice; nothing else is
            // changed here.
            boolean isonlylinked = (boolean)changeData.getNewValue();
            if (isonlylinked) {
                String msg = ResManager.loadKDString("启用成功后请在合并所有权设置界面进行关联！",
                    "InvelimTemplatePlugin_7", "fi-bcm-formplugin", new Object[0]);
                this.getView().showSuccessNotification(msg, 3000);

            }
        }

        else if ((CTL_DESCRIPTION.equals(key) || CTL_RULEEXPR.equals(key) || CTL_RULEEXPRDEPT.equals(key))
            && BillStatus.C.name().equals(getBillStatus()) && StringUtils.isEmpty((String)changeData.getNewValue())
            && changeData.getOldValue() != null) {
            this.getModel().setValue(key, changeData.getOldValue());
        }
    }

    /**
     * Builds dimension number to entry field key for the dimensions an account can constrain: data
     * source and multi-GAAP always, change type only when the model has that dimension, and each
     * bound user-defined slot.
     */
    private Map<String, String> getDimNumberMap() {
        Map<String, String> dimNumberMap = new HashMap<>();
        dimNumberMap.put(DimTypesEnum.DATASORT.getNumber(), CTL_DATASORT);
        dimNumberMap.put(DimTypesEnum.MULTIGAAP.getNumber(), CTL_MULTIGAAP);
        if (isExistChangeTypeDimension()) {
            dimNumberMap.put(DimTypesEnum.CHANGETYPE.getNumber(), CTL_CHANGETYPE);
        }
        Map<String, String> dimKeyCache = getDimKeyCache();
        for (int i = 1; i <= 6; i++) {
            String userDefinedIndex = "userdefine" + i;
            String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
            if (StringUtils.isNotEmpty(userDefinedNumber)) {
                dimNumberMap.put(userDefinedNumber, userDefinedIndex);
            }
        }
        return dimNumberMap;
    }

    /**
     * Looks up the members the account allows for one dimension and keeps only leaves. Example:
     * allowed ids {10, 11} with only 10 a leaf gives one row, so 10 is set; if both are leaves and
     * the row holds 12, it is cleared; if it holds 11 it stays. A dimension missing from the map
     * leaves the field untouched.
     */
    private void setDimMemFilter(int rowIndex, Map<String, Set<Long>> map, String dimNumber, String fieldName) {
        Collection<Long> dataSortIds = map.get(dimNumber);
        if (dataSortIds != null) {
            QFilter idFilter = new QFilter("id", "in", dataSortIds);
            QFilter leafFiler = new QFilter("isleaf", "=", "1");
            // Each dimension stores its members in its own entity, so the entity name is resolved
            // from the dimension number before querying.
            String dsEntityId = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber);
            DynamicObjectCollection dync =
                QueryServiceHelper.query(dsEntityId, "id,name,number,isleaf", new QFilter[] {idFilter, leafFiler});
            if (dync.size() == 1) {
                DynamicObject dynamicObject = dync.get(0);
                this.getModel().setValue(fieldName, Long.valueOf(dynamicObject.getLong("id")), rowIndex);
            } else {
                DynamicObject dyn = (DynamicObject)this.getModel().getValue(fieldName, rowIndex);
                if (dyn != null) {
                    long id = dyn.getLong("id");
                    List<Long> ids = dync.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
                    if (!ids.contains(id)) {
                        this.getModel().setValue(fieldName, null, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Returns an "id in" filter for the members allowed by the account on the entry's current row,
     * or null when there is no account or no mapping for that dimension.
     */
    private QFilter getDimMapFilter(String dimNumber, String accKey) {
        IDataModel model = this.getModel();
        int index = model.getEntryCurrentRowIndex(CTL_ENTRYENTITY);
        DynamicObject acct = (DynamicObject)model.getValue(accKey, index);
        if (acct != null) {
            long accId = acct.getLong("id");
            Map<String, Set<Long>> map =
                AccountMemberUtil.getAccountDimValMapWithCache(accId, getModelId(), this.getPageCache());
            Collection<Long> ids = map.get(dimNumber);
            if (ids != null) {
                return new QFilter("id", "in", ids);
            }
        }
        return null;
    }

    /**
     * Set by beforeDoOperation when a CopyEntryRow operation starts, so afterAddRow does not
     * overwrite copied rows with default members.
     */
    private boolean isCopy;

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IDataModel model = this.getModel();
        DynamicObject modelDyn = (DynamicObject)model.getValue("model");
        if (modelDyn == null || isCopy) {
            return;
        }
        Map<String, String> dimDefaultId = geneDimDefaultId(modelDyn);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        for (RowDataEntity rowData : rowDataEntities) {
            for (Map.Entry<String, String> entry : dimDefaultId.entrySet()) {
                model.setValue(entry.getKey(), Long.valueOf(entry.getValue()), rowData.getRowIndex());
            }
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        IDataModel model = this.getModel();
        String name = model.getDataEntity(true).getString(NAME);
        model.setValue(NAME, name + "copy");
        initComboItems(getModelId());
    }

    /**
     * On load the combo is rebuilt and matched to the stored process; setDataChanged(false) stops
     * this sync from marking the bill as modified. Without a stored process the adjustment flag
     * picks ERAdj or EOE/EJE, and both fields are set.
     */
    public void afterLoadData(EventObject e) {
        IDataModel model = this.getModel();
        String status = (String)model.getValue("billstatus");
        initComboItems();
        // 生成调整=否，处理程序序时间轴属性id即为选中的id
        Object object = getModel().getValue("process");
        if (object != null) {
            char index = InvProcessEnum.getIndex(((DynamicObject)object).getString("number"));
            this.getModel().setValue("cb_process", Character.valueOf(index));
            this.getModel().setDataChanged(false);
        } else {
            boolean isGenerate = (boolean)this.getModel().getValue("adjustment");
            ConfigServiceHelper.getBoolParam(getModelId(), "CM02");
            DynamicObject process;
            if (isGenerate) {
                process = getProcess(getModelId(), "ERAdj");
            } else {
                process = getProcess(getModelId(), "EOE", "EJE");
            }
            if (process != null) {
                char index = InvProcessEnum.getIndex(process.getString("number"));
                this.getModel().setValue("cb_process", Character.valueOf(index));
                this.getModel().setValue("process", Long.valueOf(process.getLong("id")));
            }
        }
        // For bills in status C, user-defined slots that are bound but empty get their "None"
        // default so the rows show a member. Only row 0 is tested per slot; when it is null, every
        // row is filled. Slots are read from 1 upward and the loop stops at the first unbound one.
        if (BillStatus.C.name().equals(status)) {
            // 分录存在时，对于自定义维度为默认值进行赋值，赋默认值显示为维度成员的None
            int entryRowCount = model.getEntryRowCount(CTL_ENTRYENTITY);
            boolean modify = false;
            // 获得明细默认维度
            Map<String, String> dimDefaultId = null;
            DynamicObject modelDyn = (DynamicObject)model.getValue("model");
            if (entryRowCount > 0) {
                Map<String, String> dimKeys = getDimKeyCache();

                for (int i = 1; i <= 6; i++) {
                    String value = dimKeys.get("userdefine" + i);
                    if (!StringUtils.isNotEmpty(value)) {
                        break;
                    }
                    if (model.getValue("userdefine" + i, 0) == null) {
                        for (int j = 0; j < entryRowCount; j++) {
                            // The defaults are built lazily, so geneDimDefaultId runs only if some
                            // slot actually needs filling.
                            if (dimDefaultId == null) {
                                dimDefaultId = geneDimDefaultId(modelDyn);
                            }
                            if (dimDefaultId.get("userdefine" + i) != null) {
                                model.setValue("userdefine" + i, Long.valueOf(dimDefaultId.get("userdefine" + i)), j);
                                modify = true;
                            }
                        }
                    }
                }
            }
            // 值如果存在修改，要进行保存
            if (modify) {
                // The filled values are written straight to the database so the loaded bill
                // matches what is displayed.
                SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity(true)});
            }

            initComboItems(getModelId());
        } else {
            initComboItems(getModelId());
        }
    }

    /**
     * Builds the default member for each dimension field once per page and caches the result under
     * CACHE_DEFAULT_DIM; later calls only deserialize it.
     */
    private Map<String, String> geneDimDefaultId(DynamicObject modelDyn) {
        // 是否存在
        String defaultCache = this.getPageCache().get(CACHE_DEFAULT_DIM);
        Map<String, String> dimDefaultId;
        if (StringUtils.isEmpty(defaultCache)) {
            boolean isspptdatasort = modelDyn.getBoolean("isspptdatasort");
            boolean isspptmultrule = modelDyn.getBoolean("isspptmultrule");
            dimDefaultId = new HashMap<>();
            QFilter modelFilter = QFilter.of("model = ?", modelDyn.getLong("id"));
            // Data source and multi-GAAP defaults are added only when the model supports those
            // dimensions; each is the leaf member with the fixed number ("Actual", "PRCGAAP") in
            // this model, and is skipped when absent.
            if (isspptdatasort) {
                // 数据来源默认值处理

                QFilter numberFilter = QFilter.of("number = ?", "Actual");
                numberFilter.and("isleaf", "=", "1");
                DynamicObject queryOne = QueryServiceHelper.queryOne(SysDimensionEnum.DataSort.getMemberTreemodel(),
                    "id", numberFilter.and(modelFilter).toArray());
                if (queryOne != null) {
                    dimDefaultId.put(CTL_DATASORT, queryOne.getString("id"));
                }
            }
            if (isspptmultrule) {
                QFilter numberFilter = QFilter.of("number = ?", "PRCGAAP");
                numberFilter.and("isleaf", "=", "1");
                DynamicObject queryOne = QueryServiceHelper.queryOne(SysDimensionEnum.MultiGAAP.getMemberTreemodel(),
                    "id", numberFilter.and(modelFilter).toArray());
                if (queryOne != null) {
                    dimDefaultId.put(CTL_MULTIGAAP, queryOne.getString("id"));
                }
            }
            // 自定义维度默认值处理
            String cacheDim = this.getPageCache().get(CACHE_DIM);
            Map<String, String> dimKeys = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(cacheDim);
            for (int i = 1; i <= 6; i++) {
                String value = dimKeys.get("userdefine" + i);
                if (!StringUtils.isNotEmpty(value)) {
                    break;
                }
                // The default of a user-defined slot is the leaf member whose number is the
                // dimension number plus "None"; for a slot bound to dimension D1 that is "D1None".
                // The loop stops at the first unbound slot.
                QFilter numberFilter = QFilter.of("number = ?", value + "None");
                numberFilter.and("isleaf", "=", "1");
                DynamicObject queryOne = QueryServiceHelper.queryOne("bcm_userdefinedmembertree", "id",
                    numberFilter.and(modelFilter).toArray());
                if (queryOne != null) {
                    dimDefaultId.put("userdefine" + i, queryOne.getString("id"));
                }
            }
            this.getPageCache().put(CACHE_DEFAULT_DIM, toByteSerialized(dimDefaultId));
        } else {
            dimDefaultId = (Map<String, String>)deSerializedBytes(defaultCache);
        }
        return dimDefaultId;
    }

    /**
     * 自定义控件
     * 
     * @param e
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String f7Key = e.getKey();
        String cacheDim = this.getPageCache().get(CACHE_DIM);
        if (StringUtils.isEmpty(cacheDim)) {
            return;
        }
        Map<String, String> dimKeys = (Map<String, String>)ObjectSerialUtil.deSerializedBytes(cacheDim);

        String pagekey = dimKeys.get(f7Key);
        if (getDimKeysFromCache().containsKey(f7Key)) {
            SingleF7TypeEnum type = getDimKeysFromCache().get(f7Key);
            Control ctrl = cacheControls.get(f7Key);
            if (ctrl != null) {
                e.setControl(ctrl);
            } else {
                BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.getBasedataEditSingleMemberF7(this.getView(),
                    this.getModel(), this.getModelId(), pagekey, f7Key,
                    ev -> getSingleMemberF7Handle(Lists.newArrayList(this.getDimKeysFromCache().keySet()))
                        .beforeSingleMemberF7Select(ev),
                    false, type);
                f7.setDisplayProp("name");
                Map<String, Object> customData = f7.getCustomData();
                if (customData == null) {
                    customData = new HashMap<>();
                    f7.setCustomData(customData);
                }
                customData.put("isContainShare", false);
                e.setControl(f7);
                cacheControls.put(f7Key, f7);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long modelId = (Long)formShowParameter.getCustomParam("model");
        Long scenarioId = (Long)formShowParameter.getCustomParam("scenario");
        Object templateCatalog = formShowParameter.getCustomParam("templateCatalog");
        if (modelId == null || scenarioId == null) {
            return;
        }
        IDataModel iDataModel = this.getModel();
        iDataModel.setValue("model", modelId);
        iDataModel.setValue("scenario", scenarioId);
        iDataModel.setValue("templatecatalog", templateCatalog);

        initComboItems();
        setDefaultProcess(modelId);
        initComboItems(modelId);
    }

    /**
     * 初始化时间轴、生成方式下拉框
     */
    private void initComboItems() {
        initProcessCombo();
        InvElimTemplateService.initLinkCreateTypeCombo(this.getView());
    }

    /**
     * 初始化处理程序时间轴下拉框
     */
    private void initProcessCombo() {
        ComboEdit ce = (ComboEdit)this.getControl("cb_process");
        List<ComboItem> items = new ArrayList<ComboItem>(10);
        List<String> ls = InvProcessEnum.getAllNumber();
        QFBuilder qfBuilder = new QFBuilder("model", "=", getModelId());
        qfBuilder.add("number", "in", ls);
        qfBuilder.add("isleaf", "=", true);
        DynamicObjectCollection doc = QueryServiceHelper.query("bcm_processmembertree", "number,name", qfBuilder.toArray());
        for (DynamicObject dy : doc) {
            String number = dy.getString("number");
            if (ls.contains(number)) {
                String name = dy.getString("name");
                items.add(new ComboItem(new LocaleString(number + " " + name), InvProcessEnum.getIndex(number) + ""));
                ls.remove(number);
            }
        }
        ce.setComboItems(items);
    }

    /**
     * 设置默认处理程序为EOE或EJE，均不存在时返回EJE
     * 
     * @param modelId
     */
    public String setDefaultProcess(Long modelId) {
        DynamicObject process = getProcess(modelId, "EOE", "EJE");
        if (process != null) {
            char index = InvProcessEnum.getIndex(process.getString("number"));
            this.getModel().setValue("cb_process", Character.valueOf(index));
            this.getModel().setValue("process", Long.valueOf(process.getLong("id")));
            return process.getString("number");
        }
        return "EJE";
    }

    /**
     * Returns one leaf process member of the model whose number is any of the given ones, with id
     * and number loaded, or null when none matches.
     */
    public DynamicObject getProcess(Long modelId, String... processNumber) {
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("number", "in", processNumber);
        qfBuilder.add("isleaf", "=", true);
        DynamicObject process =
            QueryServiceHelper.queryOne("bcm_processmembertree", "id,number", qfBuilder.toArray());
        return process;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 根据操作类型取得操作标识
        String operateKey = "";
        // AbstractOperate操作基类，该类定义了操作执行中的具体行为
        if (args.getSource() instanceof Audit) {
            operateKey = ((Audit)args.getSource()).getOperateKey();
        } else if (args.getSource() instanceof UnAudit) {
            operateKey = ((UnAudit)args.getSource()).getOperateKey();
        }

        else if (args.getSource() instanceof Save) {
            operateKey = ((Save)args.getSource()).getOperateKey();
        }
        switch (operateKey) {
            case "audit":
                checkPerm("bar_audit");
                break;
            case "unaudit":
                checkPerm("bar_unaudit");
                break;
            case "save":
                checkPerm("bar_save");
                break;
            default :
        }

        if (args.getSource() instanceof New) {
            New event = (New)args.getSource();
            // getParameter()得到当前页面传递出来的参数
            Map<String, Object> parameter = event.getParameter();
            DynamicObject modelId = (DynamicObject)this.getModel().getValue("model");
            DynamicObject scenarioId = (DynamicObject)this.getModel().getValue("scenario");
            if (modelId == null || scenarioId == null) {
                args.setCancel(true);
            }
            if (modelId != null) {
                parameter.put("model", modelId.getPkValue());
            }
            if (scenarioId != null) {
                parameter.put("scenario", scenarioId.getPkValue());
            }

        } else if (args.getSource() instanceof CopyEntryRow) {
            isCopy = true;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if ("bar_new".equals(evt.getItemKey())) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("bcm_invelimtemplate");
            billShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
            DynamicObject modelId = (DynamicObject)this.getModel().getValue("model");
            DynamicObject scenarioId = (DynamicObject)this.getModel().getValue("scenario");
            if (modelId == null || scenarioId == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("体系情景未设置",
                    "InvelimTemplatePlugin_6", "fi-bcm-formplugin", new Object[0]));
                return;
            }
            billShowParameter.setCustomParam("model", modelId.getPkValue());
            billShowParameter.setCustomParam("scenario", scenarioId.getPkValue());
            billShowParameter.setCustomParam("templateCatalog", this.getValue("templatecatalog_id"));
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        }
        if ("bar_unaudit".equals(evt.getItemKey())) {
            initComboItems(this.getModelId());
        }
    }

    private void initComboItems(Long modelId) {
    }

    /**
     * 获得当前页面缓存的维度设置，如果不存在,重新获取缓存
     * 
     * @return id/name 维度信息
     */
    public Map<String, String> getDimKeyCache() {
        String cacheDim = this.getPageCache().get(CACHE_DIM);
        if (StringUtils.isEmpty(cacheDim)) {
            List<String> userDefineds = DimensionServiceHelper.getUserDefineDimensionNumListByModel(getModelId());
            Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(getModelId());
            Map<String, String> userName =
                DimensionServiceHelper.getUserDefineDimensionNumAndNameByModel(getModelId(), false);
            for (int i = 1; i <= userDefineds.size(); i++) {
                String userDefinedNumber = userDefineds.get(i - 1);
                dimKeys.put(userdefineMap2Nums.get(numMapped.get(userDefinedNumber)), userDefinedNumber);
                dimKeys.put(userdefineMap2Nums.get(numMapped.get(userDefinedNumber)) + NAME,
                    userName.get(userDefinedNumber));
            }
            this.getPageCache().put(CACHE_DIM, ObjectSerialUtil.toByteSerialized(dimKeys));
        } else {
            dimKeys.putAll((Map<String, String>)ObjectSerialUtil.deSerializedBytes(cacheDim));
        }
        return dimKeys;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject modelDyn = (DynamicObject)this.getModel().getValue("model");
        initComboItems();
        EntryGrid grid = (EntryGrid)getControl(CTL_ENTRYENTITY);
        // 自定义维度显隐&必录
        Map<String, String> dimKeyCache = getDimKeyCache();
        for (int i = 1; i <= 6; i++) {
            // 控件标识
            String userDefinedIndex = "userdefine" + i;
            // 维度编码
            String userDefinedNumber = dimKeyCache.get(userDefinedIndex);
            if (StringUtils.isNotEmpty(userDefinedNumber)) {
                String userDefinedName = dimKeyCache.get(userDefinedIndex + NAME);
                grid.setColumnProperty(userDefinedIndex, "header", new LocaleString(userDefinedName));
                grid.setMustInput(userDefinedIndex, true);
                this.getView().setVisible(true, new String[] {userDefinedIndex});
            } else {
                this.getView().setVisible(false, new String[] {userDefinedIndex});
            }
        }
        // 数据来源、多准则显隐必录
        boolean isspptdatasort = modelDyn != null && modelDyn.getBoolean("isspptdatasort");
        this.getView().setVisible(isspptdatasort, new String[] {CTL_DATASORT});
        grid.setMustInput(CTL_DATASORT, isspptdatasort);

        boolean isspptmultrule = modelDyn != null && modelDyn.getBoolean("isspptmultrule");
        this.getView().setVisible(isspptmultrule, new String[] {CTL_MULTIGAAP});
        grid.setMustInput(CTL_MULTIGAAP, isspptmultrule);

        // 我司维度
        boolean existsMyCompanyDim = modelDyn != null && DimensionServiceHelper.existsMyCompanyDim(modelDyn.getLong("id"));
        this.getView().setVisible(existsMyCompanyDim, new String[] {"commycompany"});
        grid.setMustInput("commycompany", existsMyCompanyDim);

        // 处理程序时间轴下拉框赋值
        Object bpObj = getModel().getValue("process");
        if (bpObj != null) {
            String number = ((DynamicObject)getModel().getValue("process")).getString("number");
            getModel().setValue("cb_process", Character.valueOf(InvProcessEnum.getIndex(number)));
        }
    }

    /**
     * Reads the status saved in the database, not the form value, so unsaved edits do not change
     * it; returns null for an unsaved bill (id 0) or a missing record.
     */
    private Object getBillStatus() {
        long id = getModel().getDataEntity().getLong("id");
        if (0 != id) {
            DynamicObject d =
                QueryServiceHelper.queryOne("bcm_invelimtemplate", "billstatus", new QFilter("id", "=", id).toArray());
            if (d != null) {
                return d.get("billstatus");
            }
        }
        return null;
    }

    // 点击事件监听
    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // 识别是获取点击的哪个单元格
        if (CTL_RULEEXPR.equals(key) || CTL_RULEEXPRDEPT.equals(key)) {
            int[] selectRows = ((EntryGrid)getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
            if (selectRows.length < 1) {
                return;
            }
            int selectRow = selectRows[0];
            String ruleFormula = (String)getModel().getValue(CTL_RULEEXPR, selectRow);
            String ruleFormulasource = (String)getModel().getValue(CTL_RULEEXPR + "source", selectRow);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_invchangeformula");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The formula dialog receives the model, the stored status as "enable", and the
            // investment relation type as "sharescaletype".
            formShowParameter.setCustomParam("KEY_MODEL_ID", getModelId());
            Object billstatus = getBillStatus();
            if (billstatus != null) {
                formShowParameter.setCustomParam("enable", billstatus);
            }
            // Both rule fields share one "ruleexprsource" field, so the stored formula is passed
            // only when the clicked cell itself has text; an empty cell opens the dialog with no
            // formula.
            if (StringUtils.isEmpty((String)getModel().getValue(key, selectRow))) {
                formShowParameter.setCustomParam("formula", null);
            } else {
                formShowParameter.setCustomParam("formula", ruleFormulasource);
            }
            formShowParameter.setCustomParam("sharescaletype", getModel().getDataEntity().getString("invrelatype"));
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            getView().showForm(formShowParameter);
        } else if (CTL_DESCRIPTION.equals(key)) {
            int[] selectRows = ((EntryGrid)getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
            if (selectRows.length < 1) {
                return;
            }
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("bcm_largertextedit");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            int selectRow = selectRows[0];
            formShowParameter.setCustomParam("textareafield", getModel().getValue(CTL_DESCRIPTION, selectRow));
            Object billstatus = getBillStatus();
            // The description editor is locked when the stored status is C, matching the rule in
            // propertyChanged.
            if (billstatus != null && BillStatus.C.name().equals(billstatus)) {
                formShowParameter.setCustomParam("lock", Boolean.TRUE);
            }
            formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 识别弹出的多行文本框，而且必须有返回值
        String actionId = e.getActionId();
        if ((CTL_RULEEXPR.equals(actionId) || CTL_RULEEXPRDEPT.equals(actionId) || CTL_DESCRIPTION.equals(actionId))
            && e.getReturnData() != null) {
            int[] selectRows = ((EntryGrid)getView().getControl(CTL_ENTRYENTITY)).getSelectRows();
            if (selectRows.length < 1) {
                return;
            }
            int selectRow = selectRows[0];
            Map<String, String> returnData = (HashMap<String, String>)e.getReturnData();
            if (CTL_DESCRIPTION.equals(actionId)) {
                this.getModel().setValue(CTL_DESCRIPTION, returnData.getOrDefault("textareafield", ""), selectRow);
            } else {
                // The formula goes into the shared source field and its display name into the
                // clicked field, and the other rule field is cleared, so one row holds at most one
                // of the two rule expressions.
                this.getModel().setValue(CTL_RULEEXPR + "source", returnData.get("formula"), selectRow);
                this.getModel().setValue(actionId, returnData.get("name"), selectRow);
                if (CTL_RULEEXPR.equals(actionId)) {
                    this.getModel().setValue(CTL_RULEEXPRDEPT, "", selectRow);
                } else {
                    this.getModel().setValue(CTL_RULEEXPR, "", selectRow);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        if ("save".equals(afterDoOperationEventArgs.getOperateKey())
            && afterDoOperationEventArgs.getOperationResult().isSuccess()) {

            // Only the first saved primary key is handled.
            Object pkid = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().get(0);
            Map<Object, DynamicObject> invrelations =
                BusinessDataServiceHelper.loadFromCache("bcm_invrelation",
                    "invelimtemplate", new QFilter("invelimtemplate.id", "=", pkid)
                        .and("invrelatype", "!=", this.getValue("invrelatype")).toArray());

            invrelations.forEach((id, invrelation) -> {
                invrelation.set("invelimtemplate", 0L);
            });
            SaveServiceHelper.save(invrelations.values().toArray(new DynamicObject[0]));// 清除所有存量
            BillShowParameter billShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
            //set目录
            if (billShowParameter != null && billShowParameter.getPkId() != null) {
                DynamicObject dataEntityAfter =
                    BusinessDataServiceHelper.loadSingle(pkid, "bcm_invelimtemplate");
                // When the saved bill is the one the page was opened with and it has no catalog,
                // it is moved to the model's catalog numbered "root". Otherwise the saved bill
                // takes the catalog of the bill the page was opened with.
                if (billShowParameter.getPkId().equals(pkid)) {
                    if (dataEntityAfter.get("templatecatalog") == null
                        || StringUtils.isEmpty(dataEntityAfter.get("templatecatalog").toString())) {
                        // 目录为空时设为根目录
                        QFBuilder qf = new QFBuilder();
                        qf.add(new QFilter("number", "=", "root"));
                        qf.add(new QFilter("model", "=", dataEntityAfter.getLong("model.id")));
                        DynamicObject temp = BusinessDataServiceHelper.loadSingle(
                            "bcm_invtemplatecatalog", "id", qf.toArray());
                        dataEntityAfter.set("templatecatalog", temp.getLong("id"));
                        SaveServiceHelper.save(new DynamicObject[] {dataEntityAfter});
                    }
                } else {
                    DynamicObject dataEntitySource =
                        BusinessDataServiceHelper.loadSingle(billShowParameter.getPkId(), "bcm_invelimtemplate");
                    dataEntityAfter.set("templatecatalog", dataEntitySource.getDynamicObject("templatecatalog"));
                    SaveServiceHelper.save(new DynamicObject[] {dataEntityAfter});
                }

            }

            writeOperationLog(getOperationSave(), getModel().getValue(BILLNO).toString(),
                getModel().getValue(NAME).toString(), getOperationStstusSuccess());
        } else if ("delete".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                writeOperationLog(getOperationDelete(), getModel().getValue(BILLNO).toString(),
                    getModel().getValue(NAME).toString(), getOperationStstusSuccess());
            } else {
                writeOperationLog(getOperationDelete(), getModel().getValue(BILLNO).toString(),
                    getModel().getValue(NAME).toString(), getOperationStstusFail());
            }

        } else if ("audit".equals(afterDoOperationEventArgs.getOperateKey())) { // 启用
            writeLogs(afterDoOperationEventArgs.getOperationResult().isSuccess(), OpItemEnum.ENABLE.getName());
        } else if ("unaudit".equals(afterDoOperationEventArgs.getOperateKey())) { // 禁用
            writeLogs(afterDoOperationEventArgs.getOperationResult().isSuccess(), OpItemEnum.DISABLE.getName());
        }

    }

    // 日志审计
    private void writeLogs(boolean status, String opName) {
        String billno = (String)this.getModel().getValue("billno");
        String name = ((ILocaleString)this.getModel().getValue("name")).getLocaleValue();
        if (status) {
            String logs = String.format("%s %s %s", billno, name, opName + ResultStatusEnum.SUCCESS.getName());
            OperationLogUtil.writeOperationLog(opName, logs, this.getModelId(),
                "bcm_invelimtemplate");
        } else {
            String logs = String.format("%s %s %s", billno, name, opName + ResultStatusEnum.FAIL.getName());
            OperationLogUtil.writeOperationLog(opName, logs, this.getModelId(),
                "bcm_invelimtemplate");
        }
    }

    /**
     * Localized labels used as the operation name and result in the save and delete log entries.
     */
    private String getOperationSave() {
        return ResManager.loadKDString("新增保存", "InvelimTemplatePlugin_0", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationDelete() {
        return ResManager.loadKDString("删除", "InvelimTemplatePlugin_1", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationCopy() {
        return ResManager.loadKDString("复制", "InvelimTemplatePlugin_2", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "InvelimTemplatePlugin_3", "fi-bcm-formplugin", new Object[0]);
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "InvelimTemplatePlugin_4", "fi-bcm-formplugin", new Object[0]);
    }

}

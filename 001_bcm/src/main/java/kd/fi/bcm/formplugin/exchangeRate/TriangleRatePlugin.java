/*
 * Edits the triangular exchange-rate settings of one model: the priority order of intermediate
 * currencies, locks from a currency to a target currency, and a list of source/target currency
 * pairs. When new data is created, the form loads the members under the parent numbered "TCF" from
 * bcm_processmembertree. Members with priority zero go to the left entry, the others go to the
 * right entry in ascending priority, and members with a lockcurr go to the lock entry;
 * bcm_trianglebaseinfo rows fill the base entry. btngo and btnback move rows between the left and
 * right entries, and cell clicks narrow the F7 pickers for each row. btnok validates the form,
 * writes priorities, locks and base pairs in one transaction, then closes the view.
 */
package kd.fi.bcm.formplugin.exchangeRate;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;

/**
 * Also acts as the cell-click listener for the base and lock grids, so cellClick can set each
 * picker's filter before the F7 opens.
 */
public class TriangleRatePlugin extends AbstractBaseFormPlugin implements CellClickListener {
    /**
     * Localized operation name written to the operation log on both the success and failure paths
     * of btnok.
     */
    private String getOperationTrianglerate() {
        return ResManager.loadKDString("三角汇率-配置", "TriangleRatePlugin_0", "fi-bcm-formplugin");
    }

    private String getOperationStstusSuccess() {
        return ResManager.loadKDString("成功", "TriangleRatePlugin_1", "fi-bcm-formplugin");
    }

    private String getOperationStstusFail() {
        return ResManager.loadKDString("失败", "TriangleRatePlugin_2", "fi-bcm-formplugin");
    }
    @Override
    public void initialize() {
        super.initialize();
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The F7 listeners route the four currency pickers to beforeF7Select, which only sets
        // their captions. The lock grid is null-checked before use, but the base grid is assumed
        // to exist.
        this.addClickListeners("btngo", "btnback", "btnok" );
        EntryGrid rightEntry = (EntryGrid)this.getControl("lockentryentity");
        EntryGrid baseEntry = (EntryGrid)this.getControl("baseentryentity");
        BasedataEdit basetcurrency = (BasedataEdit)this.getControl("basetcurrency");
        basetcurrency.addBeforeF7SelectListener(this);
        BasedataEdit basescurrency = (BasedataEdit)this.getControl("basescurrency");
        basescurrency.addBeforeF7SelectListener(this);
        BasedataEdit sourcecurrency = (BasedataEdit)this.getControl("sourcecurrency");
        sourcecurrency.addBeforeF7SelectListener(this);
        BasedataEdit targetcurrency = (BasedataEdit)this.getControl("targetcurrency");
        targetcurrency.addBeforeF7SelectListener(this);

        baseEntry.addCellClickListener(this);
        if ( rightEntry != null ) {
            rightEntry.addCellClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            // Moves the rows selected in the left grid (fromentryentity) to the end of the right
            // entry, which makes them the lowest-priority intermediate currencies.
            case "btngo":
                EntryGrid toEntryGrid = (EntryGrid)getView().getControl("fromentryentity");
                // The size is captured before any row is appended, so the k-th copied row lands at
                // selectSize+k. For example, with 3 right rows and 2 selected, the new rows are
                // indices 3 and 4.
                int selectSize = getModel().getEntryEntity("toentryentity").size();
                int[] selectRows = toEntryGrid.getSelectRows();
                int r = 0;
                for ( int i = 0; i < selectRows.length; i++ ) {
                    DynamicObject toSelectEntryobj = getModel().getEntryRowEntity("fromentryentity", selectRows[i]);
                    this.getModel().createNewEntryRow("toentryentity");
                    this.getModel().setValue("tocurrency", toSelectEntryobj.get("fromcurrency"), selectSize+r);
                    r++;
                }
                // Deleting only after every copy keeps selectRows pointing at the original rows
                // while they are read.
                this.getModel().deleteEntryRows("fromentryentity", selectRows);
                break;
            // Mirror of btngo: selected right rows return to the end of the left entry, which
            // savePriority later stores as priority 0.
            case "btnback":
                EntryGrid sEntryGrid = (EntryGrid)getView().getControl("toentryentity");
                DynamicObjectCollection toSDoc = getModel().getEntryEntity("fromentryentity");
                DynamicObjectCollection sDoc = getModel().getEntryEntity("toentryentity");
                int size = toSDoc.size();
                // The index size+i matches the row just created, because the left entry grows by
                // exactly one per iteration.
                int[] selects = sEntryGrid.getSelectRows();
                for ( int i = 0; i < selects.length; i++ ) {
                    this.getModel().createNewEntryRow("fromentryentity");
                    this.getModel().setValue("fromcurrency", sDoc.get(selects[i]).get("tocurrency"), size + i);
                }
                // sDoc is read by index before this delete, so the indices are still valid during
                // copying.
                this.getModel().deleteEntryRows("toentryentity", selects);
                break;
            case "btnok":
                DynamicObjectCollection lockentryentity = getModel().getEntryEntity("lockentryentity");
                // Saving is blocked if any lock row or any base row lacks either currency. The
                // later saves cast these fields without checking for null.
                boolean  check = lockentryentity.stream().anyMatch(o -> o.get("sourcecurrency") == null || o.get("targetcurrency") == null);
                DynamicObjectCollection baseentryentity = getModel().getEntryEntity("baseentryentity");
                boolean  checkbase = baseentryentity.stream().anyMatch(o -> o.get("basescurrency") == null || o.get("basetcurrency") == null);
                if( check || checkbase ){//有数据未填写
                    getView().showMessage(ResManager.loadKDString("有内容未填写完成！", "TriangleRatePlugin_3", "fi-bcm-formplugin"));
                    return;
                }
                // The duplicate key is the source number joined directly to the target number, and
                // the first repeated key stops the save. The lock entry needs no such check here,
                // because its source picker already hides sources used in other rows.
                Set<String> containentry = new HashSet<>(10);
                for ( DynamicObject object : baseentryentity) {//校验重复
                    String currencyString = object.getString("basescurrency.number")+object.getString("basetcurrency.number");
                    if (!containentry.add(currencyString)) {
                        getView().showTipNotification(ResManager.loadKDString("存在相同记录，请修改。", "TriangleRatePlugin_4", "fi-bcm-formplugin"));
                        return ;
                    }
                }
                // The three saves run inside one required transaction. An exception rolls it back,
                // is logged as a failure and shown, and the view stays open.
                try(TXHandle tx = TX.required("bcm_activeSave")){
                    // Order of writes: priorities, then locks, then base pairs. The success log is
                    // written only after all three calls return.
                    try {
                        savePriority();
                        saveLock(lockentryentity);
                        saveBase(baseentryentity);
                        writeOperationLog(getOperationTrianglerate(), getOperationStstusSuccess());
                    }catch (Exception e){
                        tx.markRollback();
                        writeOperationLog(getOperationTrianglerate(), getOperationStstusFail());
                        getView().showErrorNotification(e.getMessage());
                        return;
                    }
                }
                // Reached only when no exception occurred. After closing, control falls into
                // default, which just breaks.
                this.getView().close();
            default:
                break;
        }
    }
    //保存基础配置
    private void saveBase(DynamicObjectCollection baseentryentity) {
        QFilter filter = new QFilter("model", QCP.equals, this.getModelId());
        DeleteServiceHelper.delete("bcm_trianglebaseinfo", filter.toArray());
        List<DynamicObject> saveInfos = new ArrayList<>(10);
        for (int i = 0; i < baseentryentity.size(); i++ ){
            DynamicObject row = baseentryentity.get(i);
            DynamicObject triangleBaseInfo = BusinessDataServiceHelper.newDynamicObject("bcm_trianglebaseinfo");
            triangleBaseInfo.set("model", this.getModelId());
            triangleBaseInfo.set("source", ((DynamicObject)row.get("basescurrency")).getLong("id"));
            triangleBaseInfo.set("target", ((DynamicObject)row.get("basetcurrency")).getLong("id"));
            triangleBaseInfo.set("sort", i);
            saveInfos.add(triangleBaseInfo);
        }
        // Skips the save call when the grid is empty; the delete above has already run.
        if ( saveInfos.size() > 0 ) {
            SaveServiceHelper.save(saveInfos.toArray(new DynamicObject[0]));
        }
    }
    //保存锁定配置
    private void saveLock(DynamicObjectCollection lockentryentity) {
        QFilter modelFilter = getDimPermissonFilter(String.valueOf(this.getModelId()), "bcm_processmembertree");
        QFilter sourceFilter = new QFilter("parent.number", QCP.equals, "TCF");
        QFilter currencyFilter = modelFilter.and(sourceFilter);
        DynamicObject[] initCurrencys = BusinessDataServiceHelper.load("bcm_processmembertree",
                "id,name,priority,lockcurr", new QFilter[]{currencyFilter}, "priority asc");
        // Sets lockcurr on each row's source currency object in memory, using the target's id.
        // These objects act only as lookup values for the loop below.
        List<DynamicObject> currenys = lockentryentity.stream().map(row -> {
            DynamicObject sourcecurr = (DynamicObject)row.get("sourcecurrency");
            sourcecurr.set("lockcurr", ((DynamicObject)row.get("targetcurrency")).getLong("id"));
            return sourcecurr;
        }).collect(Collectors.toList());
        // Every loaded member is cleared first, so a member removed from the lock grid is saved
        // with no lock. If two rows had the same source, the later row's value would win.
        for ( int i = 0; i < initCurrencys.length; i++ ) {
            //所有币种的锁定值先清空
            initCurrencys[i].set("lockcurr", null);
            for ( DynamicObject object : currenys) {
                if (initCurrencys[i].getLong("id") == object.getLong("id")) {
                    initCurrencys[i].set("lockcurr", object.get("lockcurr"));
                    // Both lockcurr and lockcurr_id are assigned the target id on the loaded
                    // member.
                    initCurrencys[i].set("lockcurr_id", object.get("lockcurr"));
                }
            }
        }
        // One update writes all loaded members, including the cleared ones.
        SaveServiceHelper.update(initCurrencys);
    }
    //保存优先级
    private void savePriority() {
        DynamicObjectCollection fromentryentity = getModel().getEntryEntity("fromentryentity");
        DynamicObjectCollection toentryentity = getModel().getEntryEntity("toentryentity");
        List<DynamicObject> fromCurrencys = new ArrayList<>(10);
        List<DynamicObject> toCurrencys = new ArrayList<>(10);
        for ( DynamicObject from : fromentryentity) {
            DynamicObject currency = (DynamicObject)from.get("fromcurrency");
            currency.set("priority", 0);
            fromCurrencys.add(currency);
        }
        for (int i = 0; i < toentryentity.size(); i++ ) {
            DynamicObject currency = (DynamicObject)toentryentity.get(i).get("tocurrency");
            currency.set("priority", i + 1);
            toCurrencys.add(currency);
        }
        // Left and right members are merged into one array so a single update call writes them
        // all.
        fromCurrencys.addAll(toCurrencys);
        DynamicObject[] currens = new DynamicObject[fromCurrencys.size()];
        fromCurrencys.toArray(currens);
        SaveServiceHelper.update(currens);
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The custom parameter is cast to Long and unboxed, so a missing "modelid" would throw a
        // NullPointerException here.
        long modelid = (Long) getFormCustomParam("modelid");
        getModel().setValue("model", modelid);
        // Fills the three read-only help text areas with localized explanations.
        String textareafieldmsg = ResManager.loadKDString("说明：从左侧选择到右侧后，在右侧通过上移下移改变其优先级顺序。系统中维护了A->B、B->M、A->C、C->M的汇率值，如果优先级中设定C优先于B，那么，A->M的汇率值按A->C乘以C->M得到。", "TriangleRatePlugin_5", "fi-bcm-formplugin");
        getModel().setValue("textareafield",textareafieldmsg);
        String textareafield1msg = ResManager.loadKDString("示例说明：系统中维护了A->B、B->M、A->M的汇率值，锁定A->B，那么，A->M的汇率值仍然按A->B乘以B->M得到，而不按系统中维护的A->M的汇率值处理。", "TriangleRatePlugin_6", "fi-bcm-formplugin");
        getModel().setValue("textareafield1",textareafield1msg);
        String textareafield2msg = ResManager.loadKDString("说明：将根据中间币优先级和锁定的配置信息计算以上原币到目标币的汇率值。", "TriangleRatePlugin_7", "fi-bcm-formplugin");
        getModel().setValue("textareafield2",textareafield2msg);
        QFilter modelFilter = getDimPermissonFilter(String.valueOf(modelid), "bcm_processmembertree");
        QFilter sourceFilter = new QFilter("parent.number", QCP.equals, "TCF");
        QFilter currencyFilter = modelFilter.and(sourceFilter);
        // Ordering by priority ascending makes right-entry rows appear in saved priority order.
        // For example, priorities 0, 2, 0, 1 give two left rows and right rows for priority 1 then
        // 2.
        DynamicObject[] currency = BusinessDataServiceHelper.load("bcm_processmembertree", "id,name,priority,lockcurr", new QFilter[]{currencyFilter}, "priority asc");
        Stream.of(currency).filter(c -> c.getInt("priority") == 0).forEach(from -> {
            int index = this.getModel().createNewEntryRow("fromentryentity");
            this.getModel().setValue("fromcurrency", from.getLong("id"), index);
        });
        Stream.of(currency).filter(c -> c.getInt("priority") != 0).forEach(to -> {
            int index = this.getModel().createNewEntryRow("toentryentity");
            this.getModel().setValue("tocurrency", to.getLong("id"), index);
        });
        //锁定的币种数据
        Stream.of(currency).filter(c -> c.get("lockcurr") != null).forEach(lock -> {
            int index = this.getModel().createNewEntryRow("lockentryentity");
            this.getModel().setValue("sourcecurrency", lock.getLong("id"), index);
            this.getModel().setValue("targetcurrency", ((DynamicObject)lock.get("lockcurr")).getLong("id"), index);
        });
        //获取基础信息
        QFilter baseFilter = new QFilter("model", QCP.equals, this.getModelId());
        // Loading by sort restores the row order written by saveBase. The reference ids are read
        // through the source_id and target_id properties.
        DynamicObject[] baseinfos = BusinessDataServiceHelper.load("bcm_trianglebaseinfo", "source,target", baseFilter.toArray(), "sort");
        if ( baseinfos != null && baseinfos.length > 0 ) {
            for ( int i = 0; i < baseinfos.length; i++ ) {
                DynamicObject row = baseinfos[i];
                int index = this.getModel().createNewEntryRow("baseentryentity");
                this.getModel().setValue("basescurrency", row.getLong("source_id"), index);
                this.getModel().setValue("basetcurrency", row.getLong("target_id"), index);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    /**
     * Always filters on model. It adds the member permission filter only when a dimension is found
     * for the entity and the utility returns a filter. The dimension lookup uses getModelId(),
     * whereas the other filters use the modelid argument.
     */
    private QFilter getDimPermissonFilter(String modelid,String entityid ){
        QFilter modelFilter = new QFilter("model", QCP.equals,  LongUtil.toLong(modelid));
        Long dimensionId = MemberReader.getDimensionIdByNum( getModelId(),DimEntityNumEnum.getNumberByEntieyNum(entityid));
        if( dimensionId != null){
            QFilter permissonFilter = SingleMemberF7Util.getPermissionFilter( entityid, dimensionId,LongUtil.toLong(modelid) );
            if ( permissonFilter != null) {
                modelFilter = modelFilter.and(permissonFilter);
            }
        }
        return modelFilter;
    }

    /**
     * Sets the F7 filter of the clicked column before the picker opens. Source columns offer TCF
     * members of the process tree; target columns offer leaf members of the currency tree.
     */
    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        if (cellClickEvent.getFieldKey().equals("sourcecurrency")) {//过滤币种
            QFilter modelFilter = getDimPermissonFilter(String.valueOf(this.getModelId()), "bcm_processmembertree");
            BasedataEdit target = (BasedataEdit) this.getControl("sourcecurrency");
            DynamicObjectCollection currency = getModel().getEntryEntity("lockentryentity");
            QFilter sourceFilter = new QFilter("parent.number", QCP.equals, "TCF");
            // Excludes every source already chosen in any lock row, including the current row,
            // plus the current row's target. For example, with sources A and B and a current
            // target M, the list is [A, B, M].
            List<String> notInCurrency = currency.stream().filter(row -> row.get("sourcecurrency") != null).map(o -> ((DynamicObject)o.get("sourcecurrency")).getString("number")).collect(Collectors.toList());
            int currentIndex = getModel().getEntryCurrentRowIndex("lockentryentity");
            DynamicObject targetcurrency = (DynamicObject)this.getModel().getEntryRowEntity("lockentryentity", currentIndex).get("targetcurrency");
            if ( targetcurrency != null ) {
                notInCurrency.add(targetcurrency.getString("number"));
            }
            QFilter filter = new QFilter("number", QCP.not_in, notInCurrency);
            target.setQFilter(modelFilter.and(sourceFilter).and(filter));
        }
        if (cellClickEvent.getFieldKey().equals("targetcurrency")) {//过滤币种
            // Target choices come from a different member tree than sources and are limited to
            // leaf members.
            QFilter modelFilter = getDimPermissonFilter(String.valueOf(this.getModelId()), "bcm_currencymembertree");
            BasedataEdit target = (BasedataEdit) this.getControl("targetcurrency");
            QFilter targetFilter = new QFilter("isleaf",QCP.equals, "1");
            int currentIndex = getModel().getEntryCurrentRowIndex("lockentryentity");
            DynamicObject currency = (DynamicObject)this.getModel().getEntryRowEntity("lockentryentity", currentIndex).get("sourcecurrency");
            List<String> notInCurrency = new ArrayList<>(5);
            // These fixed numbers are always excluded from target choices, together with the
            // current row's source.
            notInCurrency.add("CNone");
            notInCurrency.add("EC");
            notInCurrency.add("PC");
            notInCurrency.add("DC");
            notInCurrency.add("OC");
            if ( currency != null ) {
                notInCurrency.add(currency.getString("number"));
            }
            QFilter filter = new QFilter("number", QCP.not_in, notInCurrency);
            target.setQFilter(modelFilter.and(targetFilter).and(filter));
        }
        if (cellClickEvent.getFieldKey().equals("basescurrency")) {//过滤币种
            // Unlike the lock source, other rows' sources are not excluded here, so a repeated
            // pair can be picked; btnok catches it through the duplicate check.
            QFilter modelFilter = getDimPermissonFilter(String.valueOf(this.getModelId()), "bcm_processmembertree");
            BasedataEdit target = (BasedataEdit) this.getControl("basescurrency");
            getModel().getEntryEntity("baseentryentity");
            QFilter sourceFilter = new QFilter("parent.number", QCP.equals, "TCF");
            List<String> notInCurrency = new ArrayList<>(10);
            int currentIndex = getModel().getEntryCurrentRowIndex("baseentryentity");
            DynamicObject targetcurrency = (DynamicObject)this.getModel().getEntryRowEntity("baseentryentity", currentIndex).get("basetcurrency");
            if ( targetcurrency != null ) {
                notInCurrency.add(targetcurrency.getString("number"));
            }
            QFilter filter = new QFilter("number", QCP.not_in, notInCurrency);
            target.setQFilter(modelFilter.and(sourceFilter).and(filter));
        }
        if (cellClickEvent.getFieldKey().equals("basetcurrency")) {//过滤币种
            // Applies the same leaf-only rule and fixed exclusions as the lock target, but
            // excludes the base row's source.
            QFilter modelFilter = getDimPermissonFilter(String.valueOf(this.getModelId()), "bcm_currencymembertree");
            BasedataEdit target = (BasedataEdit) this.getControl("basetcurrency");
            QFilter targetFilter = new QFilter("isleaf",QCP.equals, "1");
            int currentIndex = getModel().getEntryCurrentRowIndex("baseentryentity");
            DynamicObject currency = (DynamicObject)this.getModel().getEntryRowEntity("baseentryentity", currentIndex).get("basescurrency");
            List<String> notInCurrency = new ArrayList<>(5);
            notInCurrency.add("CNone");
            notInCurrency.add("EC");
            notInCurrency.add("PC");
            notInCurrency.add("DC");
            notInCurrency.add("OC");
            if ( currency != null ) {
                notInCurrency.add(currency.getString("number"));
            }
            QFilter filter = new QFilter("number", QCP.not_in, notInCurrency);
            target.setQFilter(modelFilter.and(targetFilter).and(filter));
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        switch(event.getProperty().getName()) {
            case "basescurrency":
                event.getFormShowParameter().setCaption( ResManager.loadKDString("原币", "TriangleRatePlugin_8", "fi-bcm-formplugin"));
                break;
            case "basetcurrency":
                event.getFormShowParameter().setCaption(ResManager.loadKDString("目标币", "TriangleRatePlugin_9", "fi-bcm-formplugin"));
                break;
            case "sourcecurrency":
                event.getFormShowParameter().setCaption(ResManager.loadKDString("原币", "TriangleRatePlugin_8", "fi-bcm-formplugin"));
                break;
            case "targetcurrency":
                event.getFormShowParameter().setCaption(ResManager.loadKDString("中间币", "TriangleRatePlugin_10", "fi-bcm-formplugin"));
                break;
            default:
                break;
        }
    }

}

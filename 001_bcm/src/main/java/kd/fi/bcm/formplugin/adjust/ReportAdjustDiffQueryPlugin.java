/*
 * Fills a grid with report-adjustment entries, summing debit and credit per adjustment, currency,
 * year and period, and opens the matching adjustment in a new tab when a hyperlink cell is
 * clicked. afterCreateNewData reads a serialized filter list from the form's custom parameters and
 * queries adjustment data rows. It groups and sums those rows and hands the result to
 * refreshAdjustDiffEntry, which rebuilds the grid. The click listener finds the adjustment's
 * primary key, and openAdjustPage loads that adjustment and passes its settings and a serialized
 * adjust model to the entry form.
 */
package kd.fi.bcm.formplugin.adjust;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.adjust.report.AbstractAdjustBaseListPlugin;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;

/**
 * 报表调整分录差异查询
 *
 */
public class ReportAdjustDiffQueryPlugin extends AbstractAdjustBaseListPlugin {
	
	/**
	 * Custom-parameter key for the serialized filter list; when it is absent the grid is left
	 * empty and no query runs.
	 */
	public static final String FILTER_CONDITION = "query_condition";
	
	@Override
	public void registerListener(EventObject e) {
	    
	    super.registerListener(e);
	    
	    // The listener is only attached when the form actually has the entryentity grid.
	    EntryGrid grid = getControl("entryentity");
	    if (grid != null) {
	        grid.addHyperClickListener(new HyperLinkClickListener() {
	            @Override
	            public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
	                
	                // The clicked cell's own value is taken as the adjustment number to search
	                // for.
	                String adjustNumber = getModel().getValue(
	                        hyperLinkClickEvent.getFieldName(), hyperLinkClickEvent.getRowIndex()).toString();
	                QFilter qf = new QFilter("number", "=", adjustNumber)
	                            .and("model", QCP.equals, getModelId());
	                
	                // Only the adjustnumber column also narrows by the same row's year and period;
	                // other hyperlink columns match on number and model alone.
	                if ("adjustnumber".equals(hyperLinkClickEvent.getFieldName())) {
	                    
	                    qf.and("year", QCP.equals, ((DynamicObject) getModel().getValue("year", hyperLinkClickEvent.getRowIndex())).getLong("id"))
	                        .and("period", QCP.equals, ((DynamicObject) getModel().getValue("period", hyperLinkClickEvent.getRowIndex())).getLong("id"));
	                }
	                
	                // At most one primary key is fetched, so only the first match is opened.
	                List<Object> adjustId = QueryServiceHelper.queryPrimaryKeys("bcm_rptadjust", qf.toArray(), null, 1);
	                
	                // An empty result means no adjustment matches any more, so a tip is shown
	                // instead of opening a page.
	                if (adjustId.isEmpty()) {
	                    getView().showTipNotification(ResManager.loadKDString("分录已不存在，请检查数据。", "ReportAdjustDiffQueryPlugin_0", "fi-bcm-formplugin", new Object[0]));
	                } else {
	                    openAdjustPage((Long)adjustId.get(0));
	                }
	            }
	        });
	    }
	}
	
	/**
	 * 打开分录页面
	 * @param pkId
	 */
	protected void openAdjustPage(Object pkId) {
        // Only the entity, multiplecurrency and process fields are loaded; process also decides
        // the open type through getOpenTypeByProcess.
        DynamicObject adjustDy = BusinessDataServiceHelper.loadSingle("bcm_rptadjust", "entity,multiplecurrency,process", new QFilter("id", "=", pkId).toArray());
        String sProcess = adjustDy.getString("process");
        String opentype = getOpenTypeByProcess(sProcess);
        FormShowParameter param = new FormShowParameter();
        param.setFormId("bcm_adjustoffset_entry");
        param.setStatus(OperationStatus.EDIT);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.getOpenStyle().setTargetKey("_submaintab_");
        param.setCustomParam("KEY_MODEL_ID", getModelId());
        param.setCustomParam("opentype", opentype);
        param.setCustomParam("model",getModelId());
        param.setCustomParam("OpenSource", "offsetSearchHyperLink");
        param.setCustomParam("selectedNodeId" , adjustDy.getString("entity.id"));
        param.setCustomParam("multiplecurrency" , adjustDy.getString("multiplecurrency"));
        param.setCustomParam("process", sProcess);
        // If no adjust model is found for the id, a default one is built. If one is found with a
        // nonzero check-record id, setCheckrecordInfo is applied to it before it is passed on.
        AdjustModel am = getAdjustModel(pkId);
        AdjustModel adjust;
        if (am == null) {
            adjust = buildDefaultAdjustModel();
        } else {
            if (am.getCheckrecordId() != 0L) {
                setCheckrecordInfo(am);
            }
            adjust = am;
        }
        // maxgroup is computed from whichever model was chosen, so the default model's id is used
        // when none was found.
        int maxgroup = AdjustModelUtil.getMaxGroupIndex(adjust.getId());
        param.setCustomParam("maxgroup", maxgroup);
        // The chosen model travels to the entry form as serialized bytes, not as an object
        // reference.
        param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjust));
        // The "openPage" callback id routes the entry form's close event back to this plugin.
        param.setCloseCallBack(new CloseCallBack(this, "openPage"));
        getView().showForm(param);
    }
	
	/**
	 * 有查询条件时按条件查询分录数据并填充表体，否则删除所有数据
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
	    // KEY_MODEL_ID must be supplied by the opener; a null value would fail on toString before
	    // the cache write.
	    Long modelId = (Long) this.getFormCustomParam("KEY_MODEL_ID");
	    this.getPageCache().put("KEY_MODEL_ID", modelId.toString());
	    
	    if (this.getView().getFormShowParameter().getCustomParam(FILTER_CONDITION) == null) {
			getModel().deleteEntryData("entryentity");
			return;
		}
	    // The filter parameter is a byte-serialized string that is expected to decode to a List of
	    // QFilter.
	    List<QFilter> qFilter = 
	    		(List<QFilter>) this.deSerializedBytes((String)this.getView().getFormShowParameter().getCustomParam(FILTER_CONDITION));
	    // Adjustment header fields are aliased to short names so that the group-by keys and the
	    // row reads below can use them.
	    DataSet rows = QueryServiceHelper.queryDataSet(
	            "bcm_adjustdatadiff", 
	            "bcm_rptadjustdata",
	            "adjust,adjust.number as number,adjust.journaltype as journaltype,adjust.belongorg as belongorg,year,period,"
	            + "adjust.bussnesstype as bussnesstype,adjust.extendfrom as extendfrom,adjust.sourcetype as sourcetype,"
	            + "adjust.name as name,currency,adjust.status as status,debit,credit", 
	            qFilter.toArray(new QFilter[0]), 
	            null);
	    // Rows sharing these keys collapse into one row; for example, two rows with debit 100 and
	    // 50 and credit 0 and 30 become one row with debit 150 and credit 30.
	    DataSet entryDataSet = rows.groupBy(new String[] { 
                "adjust", "currency", "year", "period", "number", "name", "journaltype",  "belongorg", "bussnesstype", "extendfrom", "sourcetype", "status" })
	    .sum("credit").sum("debit").finish();
	   this.refreshAdjustDiffEntry(entryDataSet);
	}

	/**
	 * 添加数据到表体分录
	 * @param result
	 */
	private void refreshAdjustDiffEntry(DataSet result) {
		// Business-type combo items are rebuilt from BusinessTypeEnum, with the enum text as label
		// and its name as value.
		ComboEdit ce = (ComboEdit) getControl("adjustbussnesstype");
		List<ComboItem> items = new ArrayList<>(10);
		Arrays.stream(BusinessTypeEnum.values()).forEach(type -> items.add(new ComboItem(new LocaleString(type.getText()), type.getName())));
		ce.setComboItems(items);
		// Existing rows are cleared first, so a refresh replaces the grid rather than appending to
		// it.
		getModel().deleteEntryData("entryentity");
		result.forEachRemaining(dataRow -> {
			int row = getModel().createNewEntryRow("entryentity");
			getModel().setValue("adjustnumber", dataRow.get("number"), row);
			getModel().setValue("adjustjournaltype", dataRow.get("journaltype"), row);
			getModel().setValue("adjustbelongorg", dataRow.get("belongorg"), row);
			getModel().setValue("year", dataRow.get("year"), row);
			getModel().setValue("period", dataRow.get("period"), row);
			getModel().setValue("adjustbussnesstype", dataRow.get("bussnesstype"), row);
			getModel().setValue("extend", dataRow.get("extendfrom"), row);
			getModel().setValue("adjustsourcetype", dataRow.get("sourcetype"), row);
			getModel().setValue("adjustname", dataRow.get("name"), row);
			getModel().setValue("currency", dataRow.get("currency"), row);
			getModel().setValue("debit", dataRow.get("debit"), row);
			getModel().setValue("adjuststatus", dataRow.get("status"), row);
			// The summed credit is stored in the crebit field.
			getModel().setValue("crebit", dataRow.get("credit"), row);
			// diff is debit minus credit; for the grouped example above, 150 − 30 gives 120.
			getModel().setValue("diff", dataRow.getBigDecimal("debit").subtract(dataRow.getBigDecimal("credit")), row);
		});
		// Removes any rows left without data after the fill.
		getModel().clearNoDataRow();
	}

}

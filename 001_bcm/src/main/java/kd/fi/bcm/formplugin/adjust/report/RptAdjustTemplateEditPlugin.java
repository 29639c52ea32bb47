/*
 * Backs the edit page of a report adjustment entry template: a spreadsheet whose rows are entries
 * (group number, description, one column per row-level dimension, debit, credit and a remark) plus
 * a panel of member pickers for the dimensions common to the whole template. The
 * RptAdjustTemplateModel is kept serialized in the page cache and rebuilt on demand, so every
 * change to it is followed by cacheAdjustPaperTemplateModel. On open, initialize registers spread
 * listeners and re-binds the runtime picker fields, then afterCreateNewData fills defaults, builds
 * the picker panel, restores or builds the sheet and applies permission locks. Cell edits flow
 * through handleUpdateValueEvent into member resolution or value normalization. Saving asks the
 * client for the sheet JSON, which comes back through actionSave and is written in one
 * transaction, while an edit mutex is requested after binding and released on close.
 */
package kd.fi.bcm.formplugin.adjust.report;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.spread.F7ItemFillBackArgs;
import kd.bos.form.spread.LookUpDataArgs;
import kd.bos.form.spread.SpreadPostDataInfo;
import kd.bos.form.spread.event.ISpreadAction;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.adjust.controller.AdjustShowStyleController;
import kd.fi.bcm.business.adjust.formula.AdjustFormulaParseHelper;
import kd.fi.bcm.business.adjust.inputReader.DimMemberNode;
import kd.fi.bcm.business.adjust.model.AdjustModel;
import kd.fi.bcm.business.adjust.model.CommDimensionEntry;
import kd.fi.bcm.business.adjust.model.RptAdjustTemplateModel;
import kd.fi.bcm.business.adjust.model.SpreadDimensionEntry;
import kd.fi.bcm.business.adjust.util.AdjustDimRedirectHelper;
import kd.fi.bcm.business.adjust.util.AdjustTemplateHelper;
import kd.fi.bcm.business.adjust.validator.DynamicValidator.AdjustCheckDimMemValidator;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.QueryDimensionServiceHelper;
import kd.fi.bcm.business.dimension.util.AccountMemberUtil;
import kd.fi.bcm.business.formula.register.FormulaConfig;
import kd.fi.bcm.business.papertemplate.PaperTemplateCatalog;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.business.serviceHelper.UserServiceHelper;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.business.template.model.Member;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.business.util.ResourcesLoaderUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AdjustTypeEnum;
import kd.fi.bcm.common.enums.BalanceTypeEnum;
import kd.fi.bcm.common.enums.BusinessTypeEnum;
import kd.fi.bcm.common.enums.DataTypeEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.DrCRDirectEnum;
import kd.fi.bcm.common.enums.JournalTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.Permission.UserTypeEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.TemplateCatalogEnum;
import kd.fi.bcm.common.enums.WeaveInfoEnum;
import kd.fi.bcm.common.enums.adjust.AdjustTemplateControlEnum;
import kd.fi.bcm.common.enums.adjust.CommonAdjustOrgScopeEnum;
import kd.fi.bcm.common.enums.dimension.SystemVarsEnum;
import kd.fi.bcm.common.enums.log.DataPermLogMultiLangEnum;
import kd.fi.bcm.common.enums.log.OpItemEnum;
import kd.fi.bcm.common.util.ControlPropValidateUtil;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.common.util.InvestUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.MapInitHelper;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.util.ThrowableHelper;
import kd.fi.bcm.formplugin.adjust.AdjustFormulaRegisterHelper;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustCheckDimMemberPermSpreadValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustPaperTemplateCheckValidator;
import kd.fi.bcm.formplugin.adjust.spreadvalidator.AdjustSpreadValidatorExecute;
import kd.fi.bcm.formplugin.analytics.SearchHelper;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;
import kd.fi.bcm.formplugin.intergration.util.ShowFormulaUtil;
import kd.fi.bcm.formplugin.pageinteraction.CommandParam;
import kd.fi.bcm.formplugin.pageinteraction.MainPage;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.formplugin.spread.SpreadUtils;
import kd.fi.bcm.formplugin.template.model.AskExcuteInfo;
import kd.fi.bcm.formplugin.template.model.SpreadDataModel;
import kd.fi.bcm.formplugin.util.AdjustModelUtil;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.TemplateDimSettingUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.event.EventConstant;
import kd.fi.bcm.spread.domain.view.event.IAfterEventHandle;
import kd.fi.bcm.spread.domain.view.event.NotifyEvent;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;
import kd.fi.bcm.spread.model.UserObject;

import org.apache.poi.util.StringUtil;

/**
 * The implemented interfaces are how the page is reached from outside: single-member picker
 * callbacks, the before-picker-select hook used by beforeF7Select, after-event handling for spread
 * actions, and MainPage, whose dealMsg receives cross-page commands.
 */
public class RptAdjustTemplateEditPlugin extends AbstractAdjustBasePlugin
		implements SingleMemberF7Util.ISingleMemberF7Handle, BeforeF7SelectListener, IAfterEventHandle, MainPage {
	
	/**
	 * Lives only for the current plugin instance; getRptAdjustTemplateModel restores it from the
	 * page cache when it is null, and batchLoadAfterDimSettingSheet replaces it outright with the
	 * model returned by the layout page.
	 */
	private RptAdjustTemplateModel rptAdjustTemplateModel;

	// 页面控制权限key
	private static final String OPERATION_PERM_CONTROL = "OperationPermControl";
	/**
	 * Page cache key of a JSON map from lower-cased dimension number to dimension id; addF7Items
	 * writes it, onGetControl and beforeF7Select read it to find the dimension behind a picker
	 * key.
	 */
	protected static final String f7MapCACHEKEY = "f7KeyValueMap";
	/**
	 * Both runtime picker field keys and the entitysign of real dimension header cells start with
	 * this prefix, which is how the code tells dimension columns and fields from plain ones.
	 */
	protected static final String f7KeyPrefix = "bcm_";
	protected static final String SPREAD_KEY = "adjustreport";
	/**
	 * Page cache key of a serialized list of row indexes, read back by getEffectRows.
	 */
	protected static final String key_effectRow="effectRow";
	private static final String ENTITY = "entity";
	// 定义缓存Key
	private static final String KEY_RPTADJUST_PARPER_TEMPLATE_MODEL = "rptadjust_parpertmp_model";
	/**
	 * Matches the literal key setDefaultValue uses for the stored execute order;
	 * getTmplExecuteOrder reads it when saving.
	 */
	private static final String KEY_EXECUTE_ORDER = "rptadjust_execute_order";
	
	/**
	 * Joined with commas and passed as the filter parameter of the formula picker, so only these
	 * formula kinds are offered.
	 */
	private static final String[] formulaNumbers=new String[] {"acct", "acctcf", "acctage", "v", "bn"};
	
	/**
	 * In initEmptyAdjustTemplateModel these dimensions always become common dimensions, even when
	 * the user-defined setting would otherwise place them in the sheet.
	 */
	private static final List<String> commonDimNumList = Collections.unmodifiableList(Arrays.asList(
			DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber(),
			DimTypesEnum.PROCESS.getNumber(), DimTypesEnum.DATASORT.getNumber(), DimTypesEnum.AUDITTRIAL.getNumber(),
			DimTypesEnum.CURRENCY.getNumber()));
	
	/**
	 * Dimensions skipped by checkCommDimDataPermStyle and handed to the save-time member
	 * permission validator, so their members are never permission-checked there.
	 */
	public static final Set<String> noCheckDimSet  = Collections.unmodifiableSet(new HashSet<String>() {
		private static final long serialVersionUID = 1L;
	{
		this.add("Year");
		this.add("Period");
		this.add("Scenario");
		this.add("Entity");
	}});
	
	/**
	 * Runs on every request: registers the spread data service, hooks the cell listeners, then
	 * re-adds the runtime picker properties from the cached field list before the single-member
	 * picker map is set up, with Entity mapped to the non-leaf picker type.
	 */
	@Override
    public void initialize() {
    	super.initialize();
    	this.getView().addService(ISpreadAction.class, this.getSpreadDataModelService());
    	initSpreadListener();

        bindCtrlMapping();
        // 将成员F7封装成项目上需要成员F7实体类型
        Map<String, SingleF7TypeEnum> map = new HashMap<String, SingleF7TypeEnum>(16);
        asMapF7toType(Collections.singletonList(ENTITY), SingleF7TypeEnum.NOLEAF, map);
        initSingleMemberF7(map);
	}
	/**
	 * 公用表格
	 * 
	 * @return
	 */
	@Override
	protected AdjustModel getAdjustModel() {
		return getRptAdjustTemplateModel();
	}
	
	
	@Override
	public String getSpreadKey() {
		return SPREAD_KEY;
	}
    
	@Override
	protected void initSpreadListener() {
		super.initSpreadListener();
		// Before a paste of many values: if the last posted row lies at or beyond the sheet's row
		// count, the new rows get picker styling first. Example: 500 rows and a last posted row of
		// 502 gives repairSpreadStyle(500, 3). Only the last entry is read, so the posted rows are
		// taken to be in ascending order.
		this.registerBeforeEvent(EventConstant.ActionName.UPDATE_MULVALUE, e->{
			SpreadPostDataInfo data = (SpreadPostDataInfo) e.getParam();
			List<LinkedHashMap<String,Object>> value = data.getValues();
			if(value.size()>0) {
				int maxRowCount = getEffectiveSheet().getMaxRowCount();
				int endRow = Integer.parseInt(value.get(value.size()-1).get("r").toString());
				if(endRow>=maxRowCount) {
					repairSpreadStyle(maxRowCount, (endRow-maxRowCount)+1);
				}
			}
			// Only cells in mapped columns without a formula are written through the sheet
			// handler; unmapped columns and formula cells keep what the client posted.
			for (LinkedHashMap<String, Object> map : value) {
				Cell cell = getEffectiveSheet().getCell((Integer) map.get("r"), (Integer) map.get("c"));
				// 数据区域
				if (createOrGetIndexMap().containsValue(cell.getCol()) && !cell.hasFormula()) {
					getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue(), true);
				}
			}
		});
		// After a single cell edit in a mapped column the steps run in order: resolve the value,
		// apply currency scale, special values, then validate before dealUpdateValue marks the
		// page modified. Any failure becomes a row message and the edit is not marked.
		this.registerAfterEvent(EventConstant.ActionName.UPDATE_VALUE, e -> {
			Cell cell = (Cell) e.getSource();
			// 数据区域
			if (createOrGetIndexMap().containsValue(cell.getCol())) {
				try {
					handleUpdateValueEvent(cell);
					handleCurrencyScale(cell);
					dealSpecialCellValue(cell);
					if (checkInputValueValid(cell)) {
						dealUpdateValue(cell);
					}
				} catch (Throwable ex) {
					// The column is reported one-based, so a failure in column index 4 is shown as
					// 5.
					getErrorCatcher().collectMsg(cell.getRow(),
							String.format(ResManager.loadKDString("\u5355\u5143\u683c%1$d\u66f4\u65b0\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5:%2$s", "RptAdjustTemplateEditPlugin_1", "fi-bcm-formplugin", new Object[0]),
									cell.getCol() + 1, AdjustmentServiceHelper.toString_Adj(ex)));
				}
			}
		});
		
		// Bulk value updates skip the per-cell chain above and only run the shared
		// post-processing.
		this.registerAfterEvent(EventConstant.ActionName.UPDATE_MULVALUE, e ->{
			doAfterSpreadEventHandle();
		});
		
		// A single typed formula is checked without pushing it back to the client, since the
		// client already shows it.
		this.registerAfterEvent(EventConstant.ActionName.UPDATE_FORMULA, e ->{
			Cell cell = (Cell) e.getSource();
			dealFormulaCell(cell, false);
		});
		
		// Bulk formula updates also mark the page modified, unlike bulk value updates, which rely
		// on the post-processing.
		this.registerAfterEvent(EventConstant.ActionName.UPDATE_MULFORMULA, e ->{
			doAfterSpreadEventHandle();
			this.setModifyStatus(true);
		});
		
	}
	
	/**
	 * Scans header row 0 and, for each column whose entitysign starts with the picker prefix and
	 * is not the merge node, gives rc rows starting at row r the picker cell style in that column.
	 */
	private void repairSpreadStyle(int r, int rc) {
		for (int i = 0; i < getEffectiveSheet().getMaxColumnCount(); i++) {
			Cell cell = getEffectiveSheet().getCell(0, i);
			if (cell != null && cell.getUserObject( "entitysign") !=null) {
				String sign = (String) cell.getUserObject("entitysign");
				if (StringUtils.isNotEmpty(sign) && sign.startsWith(f7KeyPrefix) && !"bcm_mergenode".equals(sign)) {
					getAdjustSheetHandler().setCellF7Style(r, cell.getCol(), rc, 1, 0, 0);
				}
			}
		}
	}
	
	@Override
	protected void dealUpdateValue(Cell selectCell) {
		super.dealUpdateValue(selectCell);
		this.setModifyStatus(true);
	}
	
	@Override
	protected void handleDealCol2RowBeforeEvent(NotifyEvent e) {
		super.handleDealCol2RowBeforeEvent(e);
	}
	
	@Override
	protected void handleDealCol2RowAfterEvent(NotifyEvent e) {
		// When the event was not cancelled, asks the client for all formulas and restyles as many
		// rows as the operation data lists, starting at its first entry.
		super.handleDealCol2RowAfterEvent(e);
		if (!e.isCancel()) {
			updateFrontFormulaToData();
			repairSpreadStyle(((AskExcuteInfo) e.getSource()).getOperationdata().get(0), ((AskExcuteInfo) e.getSource()).getOperationdata().size());
		}
	}
	
	/**
	 * Asks the client to collect every formula on sheet 0 and send them back through invokeAction
	 * to updateFormula, so the server sheet holds the formulas after copy and paste.
	 */
	private void updateFrontFormulaToData() {
		Map<String, String> params = new HashMap<>(4);
		params.put(SpreadProperties.SetUpdateFrontFormula.SI.k(), "0");
		params.put(SpreadProperties.SetUpdateFrontFormula.OPTIONS.k(), "all");
		params.put(SpreadProperties.SetUpdateFrontFormula.CALLBACK.k(), "invokeAction");
		params.put(SpreadProperties.SetUpdateFrontFormula.INVOKEMETHOD.k(), "updateFormula");
		// 获取当前sheet已设置公式的单元格，并调用actionMethodName方法更新公式，否则复制粘贴时，拿不到公式
		SpreadClientInvoker.invokeGetFormulaMethod(this.getClientViewProxy(), getSpreadKey(), params);
	}
	
	/**
	 * Receives the client reply as a compressed JSON array of objects with row, column and
	 * formula, writes each formula onto sheet 0 of the server model and then caches the spread
	 * model. A non-string or empty payload changes nothing.
	 */
	public void updateFormula(Object formulaJson) {
		if (formulaJson instanceof String) {
			if (StringUtils.isNotEmpty(formulaJson.toString())) {
				JSONArray objArray = JSON.parseArray(ObjectSerialUtil.uncompress(formulaJson.toString()));
				Sheet sheet = getSpreadModel().getBook().getSheet(0);
				for (int i = 0; i < objArray.size(); i++) {
					JSONObject json = objArray.getJSONObject(i);
					int r = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.R.k());
					int c = json.getIntValue(SpreadProperties.SetUpdateFrontFormula.C.k());
					String f = json.getString(SpreadProperties.SetUpdateFrontFormula.F.k());
					sheet.getCell(r, c).setFormula(f);
				}
				cacheSpreadModel();
			}
		}
	}
	
	/**
	 * 校验并处理公式
	 * 
	 * @param cell
	 * @param needUpdateView
	 */
	private void dealFormulaCell(Cell cell, boolean needUpdateView) {
		// In mapped columns only debit, credit and the remark column may carry formulas; unmapped
		// columns are not restricted. Any call to BN makes the cell a balance line and its formula
		// is replaced by a plain =BN(). Any other formula is re-sent only when needUpdateView is
		// true, which is the picker callback path. A parse failure or a rule breach clears the
		// formula and records a row message.
		if (cell.hasFormula()) {
			String formula = cell.getFormula();
			try {
				Integer creIndex = createOrGetIndexMap().get("credit");
				Integer deIndex = createOrGetIndexMap().get("debit");
				Integer calIndex = createOrGetIndexMap().get("calculatecontent");
				if (calIndex != cell.getCol() && creIndex != cell.getCol() && deIndex != cell.getCol()
						&& this.createOrGetIndexMap().containsValue(cell.getCol())) {
					throw new KDBizException(ResManager.loadKDString("\u6570\u636e\u533a\u57df\u53ea\u6709\u501f\u8d37\u65b9\u5141\u8bb8\u5f55\u5165\u516c\u5f0f\u3002", "RptAdjustTemplateEditPlugin_3", "fi-bcm-formplugin", new Object[0]));
				}
				// 判断科目是否为余额表
				cell.clearAllUserObject();
				AdjustFormulaParseHelper.walkExpress(ExcelFormulaPaserHelper.parse(formula), expr -> {
					if (expr instanceof FunctionExpr) {
						FunctionExpr funcExpr = (FunctionExpr) expr;
						String funcName = funcExpr.getFuncionName();
						if ("BN".equalsIgnoreCase(funcName)) {
							cell.setUserObject("isBlanceLine", "1");
						}
					}
					return expr;
				});
				if (cell.getUserObject().containsKey("isBlanceLine")) {
					getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), "=BN()");
				} else if (needUpdateView) {
					getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), formula);
				}
				// Only one side may carry an amount: a formula in debit clears both the value and
				// the formula of credit in the same row, and the reverse for credit.
				if (creIndex == cell.getCol() || deIndex == cell.getCol()) {
					Integer clearCol = cell.getCol() == creIndex ? deIndex : creIndex;
					getAdjustSheetHandler().setCellValue(cell.getRow(), clearCol, null);
					getAdjustSheetHandler().setFormula(cell.getRow(), clearCol, null);
				}
			} catch (Throwable t) {
				getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
				getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("\u516c\u5f0f%s\u4e0d\u5408\u6cd5\u89e3\u6790\u5931\u8d25\u5df2\u81ea\u52a8\u6e05\u7a7a\uff0c\u8bf7\u68c0\u67e5\u3002", "RptAdjustTemplateEditPlugin_4", "fi-bcm-formplugin", new Object[] { formula }));
			}
		}
	}
	
	/**
	 * Hides or shows the lower pane of the split container; showing it reloads the embedded
	 * template form, so its content is rebuilt each time the sheet becomes editable.
	 */
	private void setReportPanel(boolean isHidden) {
		SplitContainer bottomTemplate = this.getControl("splitcontainerap2");
		bottomTemplate.hidePanel(SplitDirection.down, isHidden);
		if(!isHidden) {
			showFromView("bottom_template", "bcm_adjusttemplate_tmp");
		}
	}
	
	@Override
	protected boolean checkInputValueValid(Cell selectCell) {
		Map<String, Integer> indexMap = createOrGetIndexMap();
		Sheet sheet = getEffectiveSheet();
		return AdjustPaperTemplateHelper.checkInputValueValid(selectCell, indexMap, sheet, getSpreadKey(),
				getClientViewProxy(), this.getView());
	}

	@Override
	public void onGetControl(OnGetControlArgs e) {
		super.onGetControl(e);
		String ctrlKey = e.getKey();
		if (ctrlKey.startsWith(f7KeyPrefix)) {
			String dimNum = splitDimNumByF7key(ctrlKey);
			// 从缓存中获取该F7控件中的维度号对应的维度ID
			@SuppressWarnings("unchecked")
			Map<String, Object> f7map = (Map<String, Object>) SerializationUtils
					.fromJsonString(this.getPageCache().get(f7MapCACHEKEY), Map.class);
			// 根据该维度ID查询信息，并设置到F7控件上面
			long dimId = Long.parseLong(String.valueOf(f7map.get(dimNum)));
			if (dimId == 0L) {
				throw new KDBizException("not found dimension number ->" + dimNum);
			}
			// 重写BasedataEditSingleMemberF7的框架类，具备成员选择的业务处理
			BasedataEditSingleMemberF7 sf7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
					this.getModel(), getModelId(), dimId, ctrlKey, this, Boolean.FALSE,
																							AdjustDimRedirectHelper.getSingeF7Type(dimNum));
			// For the audit trail field the picker is limited to leaf members with data source 3,
			// and the ids of those leaves and all their ancestors are passed as custom data,
			// presumably so the tree can show the path to each leaf.
			if ("bcm_audittrialmembertree_audittrail".equals(ctrlKey)) {
				// 事稽核维度，取的是明细事稽核
				QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
				qf.and("isleaf", "=", "1");
				// 数据来源
				qf.and("datasource", "=", "3");
				sf7.setCustomFilter(qf);
				DynamicObjectCollection data = QueryServiceHelper.query("bcm_audittrialmembertree", "id,parent",
						qf.toArray());
				List<Long> idList = new ArrayList<>(10);
				if (null != data && data.size() > 0) {
					for (DynamicObject datum : data) {
						getALLParent(idList, datum);
					}
				}
				Map<String, Object> customParam = new HashMap<>(16);
				// idList去重
				Set<Long> result = new HashSet<>(idList);
				customParam.put("fifterId", new ArrayList<>(result));
				customParam.put("ifFifterDataSource", "true");
				sf7.setCustomData(customParam);
			}
			QFilter filter = getDimQFilter(-1, dimNum, DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum));
			sf7.setCustomFilter(filter);
			sf7.setF7title(
					ResManager.loadKDString("\u6210\u5458\u9009\u62e9", "RptAdjustTemplateEditPlugin_5", "fi-bcm-formplugin", new Object[0]));
			e.setControl(sf7);
		}
	}
	/**
	 * 获取当前树节点的所有父节点，并放到 idList中
	 */
	private void getALLParent(List<Long> idList, DynamicObject data) {
		// Recursive walk to the root through the parent field, one query per level. Example: leaf
		// 30 under 20 under root 10 whose parent is 0 gives the list 30, 20, 20, 10, 10, with the
		// repeats removed by the caller.
		Long id = data.getLong("id");
		Long parentId = data.getLong("parent");
		idList.add(id);
		if (parentId != 0L) {
			idList.add(parentId);
			QFilter qf = new QFilter("id", "=", parentId);
			DynamicObject parentData = QueryServiceHelper.queryOne("bcm_audittrialmembertree", "id,parent",
					qf.toArray());
			getALLParent(idList, parentData);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		isInitPage = true;
		setDefaultValue();
		registerFormula();
		this.showFromView("bottom_template", "bcm_adjusttemplate_tmp");
		if (isAddNew()) {
			initEmptyAdjustTemplateModel();
		}
		initPage();
		refreshSheetStyle();
		if (!isAddNew()) {
			this.setModifyStatus(false);
		}
		isInitPage = false;
	}
	
	/**
	 * Sends name and hide-flag pairs to the client: the paste variants that take values only and
	 * the insert or delete column commands are hidden, while formula and formatting paste stay.
	 * Cells are then locked, and Excel styles are refused on paste.
	 */
	private void hideContextMenuItems() {
		List<Map<String, Object>> MenuItems = new ArrayList<>(10);
		// 隐藏extensionPaste：true 拖拽
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteAll, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 隐藏extensionPaste：true 带格式拖拽
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 显示extensionPaste：false 公式拖拽
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormula, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
		// 隐藏extensionPaste：true 直接拖拽最后的小标签
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteOptions, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 隐藏extensionPaste：true 直接拖选值
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValues, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 隐藏extensionInsertCol：true 插入列
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 隐藏extensionDel：true 删除列
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.deleteColumns, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 显示extensionPaste：false 值和格式
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteValuesFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
		// 显示extensionPaste：false 公式和格式
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.pasteFormulaFormatting, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), false));
		// 隐藏extensionInsertCol：true 插入多列
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertColMany, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 隐藏富文本
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.richText, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		// 隐藏插入复制单元格、插入剪切单元格
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCopiedCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCopiedCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCopiedCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.insertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.rowHeaderinsertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		MenuItems.add(MapInitHelper.ofMap(SpreadProperties.HideContextMenuItemsMethod.NAME.k(), SpreadProperties.ContextMenuItemNamesEnum.colHeaderinsertCutCells, SpreadProperties.HideContextMenuItemsMethod.ISHIDE.k(), true));
		SpreadClientInvoker.invokeHideContextMenuItems(this.getClientViewProxy(), getSpreadKey(), MenuItems);
		SpreadClientInvoker.invokeLockLockCells(this.getClientViewProxy(), getSpreadKey());
		// 不允许复制粘贴时使用excel格式
		SpreadClientInvoker.invokeSetWorkbookOptions(this.getClientViewProxy(), getSpreadKey(), MapInitHelper.ofMap(SpreadProperties.SetWorkbookOptions.AllowCopyPasteExcelStyle.k(), false));
	}
	
	/**
	 * Registers the model's custom formula functions with the client sheet, so they are known
	 * before any saved formula is loaded into it.
	 */
	private void registerFormula() {
		SpreadClientInvoker.invokeRegisterCustomFormulaMethod(this.getClientViewProxy(), SPREAD_KEY,
				AdjustFormulaRegisterHelper.getRegisterFormulaList(getModelId()));
	}

	/**
     * 设置默认值
     */
    protected void setDefaultValue() {
    	// A new template takes every header value from the form's custom parameters, with status
    	// "0" (editable) and a foreign currency that defaults to 0. A missing or zero template
    	// catalog aborts with an error, and the catalog's long number decides the template type.
    	// An existing template is loaded from bcm_papertemplate by template_id and its sheet data
    	// is cached.
    	if(this.isAddNew()) {
    		getRptAdjustTemplateModel().setBussnesstype((String)getFormCustomParam("bussnesstype"));
    		getRptAdjustTemplateModel().setProcess(BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype()).getProcessNumber());
    		getRptAdjustTemplateModel().setJournaltype(Integer.parseInt(JournalTypeEnum.NORMAL.getKey()));
    		// 从前台传递的Model ID传入到模型中
    		getRptAdjustTemplateModel().setModelId((Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
    		getRptAdjustTemplateModel().setStatus("0");
    		getRptAdjustTemplateModel().setName((String)getFormCustomParam("name"));
    		getRptAdjustTemplateModel().setNumber((String)getFormCustomParam("number"));
    		getRptAdjustTemplateModel().setLinkCreateType((String)getFormCustomParam("linkcreatetype"));
    		getRptAdjustTemplateModel().setBalancetype(Integer.parseInt((String)getFormCustomParam("balancetype")));
    		getRptAdjustTemplateModel().setScenarioId((Long)getFormCustomParam("scenario"));
    		JSONObject permClass = (JSONObject)getFormCustomParam("permclass");
    		if(permClass != null)
    			getRptAdjustTemplateModel().setPermClass(permClass);
    		Long templatecatalog = (Long)getFormCustomParam("templatecatalog");
    		if(templatecatalog == null || templatecatalog == 0)
    			throw new KDBizException(ResManager.loadKDString("\u6a21\u677f\u5206\u7c7b\u4e0d\u5b58\u5728\u3002", "RptAdjustTemplateEditPlugin_6", "fi-bcm-formplugin", new Object[0]));
    		PaperTemplateCatalog catalog = new PaperTemplateCatalog();
    		DynamicObject dyna = BusinessDataServiceHelper.loadSingle(templatecatalog, catalog.getDataEntityNumber());
    		catalog.setId(templatecatalog);
    		catalog.setName(dyna.getString("name"));
    		String longnumber = dyna.getString("longnumber");
    		getRptAdjustTemplateModel().setTemplateType(PaperTemplateService.getTemplateTypeByLongnumber(longnumber));
    		getRptAdjustTemplateModel().setTemplateCatalog(catalog);
    		getRptAdjustTemplateModel().setMultiplecurrency((String)getFormCustomParam("multiplecurrency"));
    		Long foreigncurrency = LongUtil.toLong(getFormCustomParam("foreigncurrency"));
    		getRptAdjustTemplateModel().setCvtBeforeCurrencyId(foreigncurrency == null ? 0:foreigncurrency);
    	} else {
    		DynamicObject dy = BusinessDataServiceHelper.loadSingleFromCache(getFormCustomParam("template_id"), "bcm_papertemplate");
    		getRptAdjustTemplateModel().loadDynaObj2Model(dy);
    		// 初始缓存Model到缓存
    		getPageCache().put(KEY_SPREAD_MODEL, getRptAdjustTemplateModel().getData());
    		if (dy.get("executeorder") != null) {
    			// Trailing zeros are stripped before caching, so a stored 12.50 is kept as "12.5"
    			// and parsed back by getTmplExecuteOrder at save time.
    			getPageCache().put("rptadjust_execute_order", dy.getBigDecimal("executeorder").stripTrailingZeros().toString());
    		}
    	}
    	// From here both paths mirror the model onto the visible form fields, which is also why
    	// loading fires propertyChanged.
    	getModel().setValue("model", getRptAdjustTemplateModel().getModelId());
    	getPageCache().put("KEY_MODEL_ID", String.valueOf(getRptAdjustTemplateModel().getModelId()));
    	BusinessTypeEnum bussType = BusinessTypeEnum.searchByName(getRptAdjustTemplateModel().getBussnesstype());
    	getModel().setValue("bussnesstype", bussType.getName());
    	getModel().setValue("businesstypetext", bussType.getText());
    	getModel().setValue("name", getRptAdjustTemplateModel().getName());
    	getModel().setValue("number", getRptAdjustTemplateModel().getNumber());
    	getModel().setValue("balancetype", getRptAdjustTemplateModel().getBalancetype());
    	getModel().setValue("balancetext", BalanceTypeEnum.getEnumByIndex(getRptAdjustTemplateModel().getBalancetype()).getName());
    	getModel().setValue("linkcreatetype", getRptAdjustTemplateModel().getLinkCreateType());
    	getModel().setValue("journaltype", getRptAdjustTemplateModel().getJournaltype());
    	getModel().setValue("description", getRptAdjustTemplateModel().getDescription());
    	getModel().setValue("multiplecurrency", getRptAdjustTemplateModel().getMultiplecurrency());
    	getModel().setValue("foreigncurrency", getRptAdjustTemplateModel().getCvtBeforeCurrencyId());
    	if(getRptAdjustTemplateModel().getPermClass() != null) {
    		getModel().setValue("permclass", ((JSONObject)getRptAdjustTemplateModel().getPermClass()).get("id"));
    	}
		this.getView().setFormTitle(new LocaleString(
				ResManager.loadKDString("\u901a\u7528\u5206\u5f55\u6a21\u677f-%s", "RptAdjustTemplateEditPlugin_7", "fi-bcm-formplugin",
						new Object[] { getRptAdjustTemplateModel().getName() })));
		cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
    }
    
    /**
     * Builds the dimension layout of a new template from the model's scheme. Account and Entity
     * always become sheet columns, and any other dimension does so when its user-defined setting
     * is "0" and it is not in commonDimNumList. Everything else becomes a common dimension with a
     * default member. A business type not found by name aborts.
     */
    private void initEmptyAdjustTemplateModel() {
		BusinessTypeEnum bussEnum = BusinessTypeEnum
				.searchByName(getRptAdjustTemplateModel().getBussnesstype());
		if (bussEnum == null)
			throw new KDBizException(ResManager.loadKDString("\u4e1a\u52a1\u7c7b\u578b\u4e0d\u80fd\u4e3a\u7a7a\u3002", "RptAdjustTemplateEditPlugin_8", "fi-bcm-formplugin", new Object[0]));
		RptAdjustTemplateModel temp = getRptAdjustTemplateModel();
		SchemeContext dimSctx = new SchemeContext(temp.getModelId());
		String modelNum = MemberReader.findModelNumberById(temp.getModelId());
		dimSctx.getDimensions().forEach(dim -> {
			Pair<Boolean, String> dimSet = queryUserDefineDimSet(dim.getNumber());
			if ("Account".equals(dim.getNumber()) || "Entity".equals(dim.getNumber())
					|| "0".equals(dimSet.p2) && !commonDimNumList.contains(dim.getNumber())) {
				// 表头维度
				temp.getSpreadDimensionEntries().add(AdjustModelUtil.createSpreadEntry(temp, dim.getEntity(),
						dim.getName(), dim.getSeq().intValue(), dim.getDynamicObject()));
			} else {
				// 通用维度
				Long memId = null;
				// Year, Scenario and Period get no default member; Process takes the business
				// type's process member; Currency is DC for the RADJ business type and EC
				// otherwise; any other dimension takes the setting string as a member id, so "42"
				// gives member 42.
				switch (dim.getNumber()) {
				case "Year":
				case "Scenario":
				case "Period":
					// 时间维度按默认方式取值
					break;
				case "Process":
					memId = MemberReader.findProcessMemberByNum(modelNum, bussEnum.getProcessNumber()).getId();
					break;
				case "Currency":
					memId = MemberReader.findCurrencyMemberByNum(modelNum, BusinessTypeEnum.RADJ == bussEnum ? "DC" : "EC")
							.getId();
					break;
				default:
					memId = LongUtil.toLong(dimSet.p2);
					break;
				}
				temp.getCommDimensionEntries().add(AdjustModelUtil.createCommomEntry(temp, dim.getEntity(),
						dim.getName(), dim.getSeq().intValue(), dim.getDynamicObject(), memId));
			}
		});
		cacheAdjustPaperTemplateModel(temp);
	}
    
    /**
     * 初始化页面相关
     */
    protected void initPage() {
    	// The picker panel must exist before refreshSpreadData, because the sheet refresh updates
    	// the same panel view.
    	initCommonF7();
    	// 在此进行模型的动态表格设置
    	this.refreshSpreadData();
    }
    
    /**
     * 刷新公用表单F7
     */
    protected void initCommonF7() {
        // 动态添加F7项到PageView组件上面
        this.initPageViewPanel();

        // The order matters: initPageViewPanel caches the field keys, bindCtrlMapping turns them
        // into form properties, and only then can default members be written into those
        // properties.
        this.bindCtrlMapping();

        this.initDefaultFirstMemberFromModel();
    }
    
    /**
     * 添加F7项到PageView中
     */
    private void initPageViewPanel() {    	
        FieldsetPanelAp fieldsetpanelap = new FieldsetPanelAp();
    	fieldsetpanelap.setKey("fieldsetpanelap");
    	fieldsetpanelap.setGrow(0);
        addF7Items((ContainerAp) fieldsetpanelap, getRptAdjustTemplateModel(), false);
        this.getView().updateControlMetadata("fieldsetpanelap", fieldsetpanelap.createControl());
        
        StringBuilder sb = new StringBuilder();
        for (ControlAp<?> ap : fieldsetpanelap.getItems()) {
            if (ap.getKey().startsWith(f7KeyPrefix)) {
             sb.append(ap.getKey()).append(';');
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.getPageCache().put("f7MapFields", sb.toString());
        
        this.getView().updateView("fieldsetpanelap");
    }
    
    /**
     * 添加F7项
     * 
     * @param pageviewpanel
     * @param amodel  模型
     * @param locked 是否锁定
     */
    private void addF7Items(ContainerAp<Container> pageviewpanel, RptAdjustTemplateModel amodel, boolean locked) {
        // Adds one picker per common dimension, skipping the merge node and the intercompany
        // dimension when the model has no intercompany entities. The key is the member entity
        // number, an underscore and the lower-cased dimension number. Each field whose dimension
        // is in the process's locked list is locked on its own, because the flag is reset after
        // use. Fields whose user-defined setting says hidden are made invisible.
        EntryFieldAp f7Field = null;
        BasedataField basedata = null;
        Map<String, Object> f7KeyValueMap = new HashMap<String, Object>(amodel.getCommDimensionEntries().size());
        String process = this.getRptAdjustTemplateModel().getProcess();
        List<String> lockedF7 = AdjustOffsetHelper.getLockedF7(process);
        for (DimAndMemberPareEntry e : amodel.getCommDimensionEntries()) {
        	// 合并节点不显示
        	if("bcm_mergenode".equals(e.getNumber())) continue;
        	// 不存在组合关系，不显示组合关系维度
        	if(DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) 
        			&& !QueryDimensionServiceHelper.checkIcEnt(getRptAdjustTemplateModel().getModelId())) continue;
        	f7Field = new EntryFieldAp();
            basedata = new BasedataField();
            basedata.setViewDetail(false);
            f7Field.setName(new LocaleString(e.getDimension().getName()));
            if (lockedF7.contains(e.getDimension().getNumber().toLowerCase(Locale.ENGLISH))) {
				locked = true;
			}
            // e.getNumber() 即DimAndMemberPareEntry的number属性，值为对应维度的number
            // Dimension的number属性和DimAndMemberPareEntry的number属性在通用表单里面维度模型值不一致
            f7Field.setKey(sugarF7Key(e.getDimension().getMemberEntityNumber(), e.getDimension().getNumber().toLowerCase()));
            f7Field.setLabelDirection("h");
            f7Field.setField((Field) basedata);
            f7Field.setQuickAddNew(false);
            f7Field.setFieldTextAlign("left");
            f7Field.setAlignSelf("left");
            f7Field.setTextAlign("left");
            f7Field.setFontSize(12);
            Style style = new Style();
            Margin margin = new Margin();
            margin.setBottom("10px");
            margin.setRight("0px");
            style.setMargin(margin);
            f7Field.setStyle(style);
            // 处理锁定F7
            if (locked) {
                f7Field.setLock("new,edit,view");
                locked = false; // 只锁定一个
            }
            // 按自定义维度设置隐藏
            if ((boolean)queryUserDefineDimSet(e.getDimension().getNumber()).p1)
            	f7Field.setVisible("");
            basedata.setDisplayProp("name,number");
            basedata.setKey(e.getDimension().getMemberEntityNumber());
            basedata.setBaseEntityId(e.getDimension().getMemberEntityNumber());
            f7Field.setField((Field) basedata);
            // The lower-cased dimension number is the same suffix that splitDimNumByF7key later
            // cuts from the field key, so lookups in this map line up.
            f7KeyValueMap.put(e.getDimension().getNumber().toLowerCase(), e.getDimension().getId());
            pageviewpanel.getItems().add(f7Field);
        }
        this.getPageCache().put(f7MapCACHEKEY, SerializationUtils.toJsonString(f7KeyValueMap));
    }
    
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        try {
            e.setNewEntityType((MainEntityType) e.getOriginalEntityType().clone());
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * 将Model模型中维度的F7绑定到界面模型上
     */
    private void bindCtrlMapping() {
        // Before the panel has been built there is no cached field list and nothing is bound.
        // Otherwise each key that is not yet a property is added as a basedata picker whose entity
        // is the key without its last underscore segment, e.g. "bcm_processmembertree_process"
        // gives "bcm_processmembertree".
        String f7MapFields = this.getPageCache().get("f7MapFields");
        if (StringUtils.isEmpty(f7MapFields)) return;
        String[] fields = f7MapFields.split(";");
        MainEntityType mainEntityType = this.getModel().getDataEntityType();
        DataEntityPropertyCollection props = mainEntityType.getProperties();
        for (String field : fields) {
            if (!props.containsKey(field)) {
            	// 运行时动态将新字段加入到表单模型中，并将值赋给Model字段,此处表格维度F7 
            	DataEntityUtils.addBasedataF7ToMainEntity((Container) this.getControl("fieldsetpanelap"), mainEntityType, field, unpackEntityNumber(field),
            			this.getModel(), this.getView());
            }
        }
    }
    
    /**
     * 绑定模型的默认维度成员
     */
    private void initDefaultFirstMemberFromModel() {
        // Writes each common dimension's default member into its picker. Year, Scenario and Period
        // defaults are dropped so they are never preset. A non-leaf default is dropped with a
        // message, and a shared member outside the entity tree is swapped for its base node before
        // loading. Collected messages are shown at the end.
        for (CommDimensionEntry e : getRptAdjustTemplateModel().getCommDimensionEntries()) {
        	// 不存在组合关系，不显示组合关系维度
			if(DimTypesEnum.INTERCOMPANY.getNumber().equals(e.getDimension().getNumber()) 
					&& !QueryDimensionServiceHelper.checkIcEnt(getRptAdjustTemplateModel().getModelId())) continue;
            String entityNum = e.getDimension().getMemberEntityNumber();
            if (e.getMember() == null) continue;
            if(Arrays.asList(DimTypesEnum.SCENARIO.getNumber(), DimTypesEnum.YEAR.getNumber(), DimTypesEnum.PERIOD.getNumber()).contains(e.getDimension().getNumber())) {
            	e.setMember(null);
            	continue;
            }
            IDNumberTreeNode tree = MemberReader.findMemberById(getRptAdjustTemplateModel().getModelId(), entityNum, e.getMember().getId());
            if(!tree.isLeaf()) {
            	e.setMember(null);
            	getErrorCatcher().collectMsg(-1,
						String.format(ResManager.loadKDString("\u7ef4\u5ea6%s\u8bbe\u7f6e\u7684\u7ef4\u5ea6\u9ed8\u8ba4\u503c\u4e3a\u975e\u660e\u7ec6\u8282\u70b9\uff0c\u9700\u8bbe\u7f6e\u660e\u7ec6\u8282\u70b9\u4e3a\u9ed8\u8ba4\u503c\u3002", "RptAdjustTemplateEditPlugin_9", "fi-bcm-formplugin", new Object[0]),
								e.getDimension().getNumber()));
            	continue;
            }
            if(tree.isShare() && !"bcm_entitymembertree".equals(entityNum))
            	tree = tree.getBaseTreeNode();
            DynamicObject memberDyna = BusinessDataServiceHelper.loadSingle(tree.getId(), entityNum, "id,name,number");
            getModel().setValue(sugarF7Key(entityNum, e.getDimension().getNumber()), memberDyna);
        }
        this.getView().updateView("fieldsetpanelap");
        afterCollectError();
    }
    
    /**
     * A template without saved sheet JSON gets a freshly built header; otherwise the saved JSON is
     * sent and old layouts get their missing columns added. The Entity column is hidden either
     * way, and text formatting is reapplied.
     */
    protected void refreshSpreadData() {
    	String sjs = getRptAdjustTemplateModel().getSpreadJson();
    	if(sjs == null) {
    		buildSpreadHead();
    	} else {
    		SpreadClientInvoker.invokeSetSpreadJsonMethod(this.getClientViewProxy(), this.getSpreadKey(), sjs);
    		repaireHistoryCellModel();
    	}
		if (createOrGetIndexMap().containsKey("Entity"))
			getAdjustSheetHandler().setColumnVisible(new int[] { createOrGetIndexMap().get("Entity") }, false);
		formatCells(getAdjustModel());
    	this.getView().updateView("fieldsetpanelap");
    }
    
    private void formatCells(AdjustModel adjust) {
    	// The index map is reset so it is rebuilt from the current header row. Text format "@" is
    	// applied over the first 2000 rows, starting at the description column and sized from the
    	// number of row dimensions; with description at column 2 and four dimensions, endCol is 5.
    	// The remark column, if any, is made text as well.
    	this.indexMap = null;
    	Map<String, Integer> indexMap = createOrGetIndexMap();
    	Integer startCol = indexMap.get("description");
    	Integer size = adjust.getSpreadDimensionEntries() == null ? 0 : adjust.getSpreadDimensionEntries().size();
    	int endCol = startCol + size - 1;
    	int maxrow = 2000;

    	SpreadEasyInvoker invoker = new SpreadEasyInvoker(this.getClientViewProxy(), this.getSpreadKey());
    	Map<String, Object> styleMap = new HashMap<String, Object>();
    	// 设置字符串数据格式
    	styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(), "@");
    	invoker.setStyle(0, startCol, maxrow, endCol, styleMap);
    	// 设置备注是文本
    	if (indexMap.containsKey("calculatecontent")) {
    		invoker.setStyle(0, indexMap.get("calculatecontent"), maxrow, 1, styleMap);
    	}
    }
    
    /**
     * 补齐历史表格缺少的分组号、摘要和备注列
     */
    private void repaireHistoryCellModel() {
        // Older templates lacking a description get group number and description inserted at
        // columns 1 and 2, with a grey header. Templates lacking a remark get it appended after
        // the last column: with description already present and a last column of 8, it lands at
        // column 9. Queued commands are flushed at the end.
        int col = 0;
		if (!createOrGetIndexMap().containsKey("description")) {
			getAdjustSheetHandler().addColumn(++col, "groupnum",
					ResManager.loadKDString("\u5206\u7ec4\u53f7", "RptAdjustTemplateEditPlugin_10", "fi-bcm-formplugin", new Object[0]),
					false, null, Boolean.TRUE);
			getAdjustSheetHandler().addColumn(++col, "description",
					ResManager.loadKDString("\u6458\u8981", "RptAdjustTemplateEditPlugin_11", "fi-bcm-formplugin", new Object[0]),
					false, null, Boolean.TRUE);
			getAdjustSheetHandler().setCellColorStyle(0, 1, 1, 2, "#b2b2b2", 1);
		}
		if (!createOrGetIndexMap().containsKey("calculatecontent")) {
			col += getAdjustSheetHandler().getCurrentMaxCol() + 1;
			getAdjustSheetHandler().addColumn(col, "calculatecontent",
					ResManager.loadKDString("\u5907\u6ce8", "RptAdjustTemplateEditPlugin_47", "fi-bcm-formplugin", new Object[0]),
					false, null, Boolean.TRUE);
			getAdjustSheetHandler().setCellColorStyle(0, 1, col, 1, "#b2b2b2", 1);
		}
		getAdjustSheetHandler().invokeCommands();
	}
    
    /**
     * 构建表头
     */
    private void buildSpreadHead() {
    	// The sheet gets at least 500 rows. Columns are added in this order: group number,
    	// description, one per row dimension (Entity also gets picker styling), debit, credit and
    	// remark; for multiple-currency templates the debit and credit titles get a prefix. The
    	// header row is greyed and locked, and an empty sheet sized to the rows and the last
    	// column plus five is sent.
    	int maxRow = Math.max(getAdjustSheetHandler().getMaxRow(), 500);
    	getAdjustSheetHandler().setMaxRow(maxRow);
		getAdjustSheetHandler().addColumnAutoCalColNum("groupnum", ResManager.loadKDString("\u5206\u7ec4\u53f7", "RptAdjustTemplateEditPlugin_10", "fi-bcm-formplugin", new Object[0]), false, null);
		getAdjustSheetHandler().addColumnAutoCalColNum("description", ResManager.loadKDString("\u6458\u8981", "RptAdjustTemplateEditPlugin_11", "fi-bcm-formplugin", new Object[0]), false, null);
        
        getRptAdjustTemplateModel().getSpreadDimensionEntries().forEach(spreadDim -> {
        	getAdjustSheetHandler().addColumnAutoCalColNum(spreadDim.getNumber(), spreadDim.getName(), false,
					spreadDim.getDimension());
        	if ("Entity".equals(spreadDim.getDimension().getNumber())) {
				getAdjustSheetHandler().setColumnF7Style(getAdjustSheetHandler().getCurrentMaxCol(), 1, 1, 0);
        	}
        });
        getAdjustSheetHandler().addColumnAutoCalColNum("debit",
				(isMultipleCurrency() ? ResManager.loadKDString("\u6298\u7b97\u524d", "RptAdjustTemplateEditPlugin_12", "fi-bcm-formplugin", new Object[0]) : "")
						+ ResManager.loadKDString("\u501f\u65b9", "RptAdjustTemplateEditPlugin_13", "fi-bcm-formplugin", new Object[0]),
				false, null);
		getAdjustSheetHandler().addColumnAutoCalColNum("credit",
				(isMultipleCurrency() ? ResManager.loadKDString("\u6298\u7b97\u524d", "RptAdjustTemplateEditPlugin_12", "fi-bcm-formplugin", new Object[0]) : "")
						+ ResManager.loadKDString("\u8d37\u65b9", "RptAdjustTemplateEditPlugin_14", "fi-bcm-formplugin", new Object[0]),
				false, null);
		getAdjustSheetHandler().addColumnAutoCalColNum("calculatecontent",
				ResManager.loadKDString("\u5907\u6ce8", "RptAdjustTemplateEditPlugin_47", "fi-bcm-formplugin", new Object[0]),
				false, null);
		int maxCol = getAdjustSheetHandler().getCurrentMaxCol() + 1;
		getAdjustSheetHandler().setCellColorStyle(0, 1, 0, maxCol, "#b2b2b2", 1);
		getAdjustSheetHandler().setCellLock(0, 1, 0, maxCol);
        SpreadClientInvoker.invokeSetSpreadJsonMethod(getClientViewProxy(), getSpreadKey(), AdjustModelUtil.getEmptyJson(maxRow, getAdjustSheetHandler().getCurrentMaxCol()+5));
    }
    
    /**
     * Only the string "1" counts as a multiple-currency template.
     */
    private boolean isMultipleCurrency() {
    	return ("1".equals(getRptAdjustTemplateModel().getMultiplecurrency()));
    }
    
	@Override
	public void spreadF7Click(int row, int col) {
		Cell header = getHeader(col);
		if (header == null || CollectionUtils.isEmpty(header.getDimensions()))
			return;
		String dimNum = header.getDimensions().get(0).getNumber();
		String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);

		if (DimTypesEnum.PROCESS.getNumber().equals(dimNum)) {
			BasedataEdit bs = (BasedataEdit) this.getControl(dimNum);
			bs.addBeforeF7SelectListener(this);
			bs.setQFilter(getDimQFilter(row, dimNum, entity));
			bs.click();
		} else {
			// 需重写BasedataEditSingleMemberF7的框架类，具备成员选择的业务处理
			BasedataEditSingleMemberF7 f7 = SingleMemberF7Util.createBasedataEditSingleMemberF7(this.getView(),
																								  this.getModel(),
																								  getModelId(),
																								  MemberReader.getDimensionIdByNum(getModelId(), dimNum),
																								  "cellF7", null, Boolean.TRUE,
																								  AdjustDimRedirectHelper.getSingeF7Type(dimNum));
			f7.setCallBackClassName(this.getClass().getName());
			f7.setF7title(ResManager.loadKDString("\u6210\u5458\u9009\u62e9_%s", "RptAdjustTemplateEditPlugin_15", "fi-bcm-formplugin",
							  new Object[] { dimNum }));
			f7.setDisplayAllFyOrPeriodMemb(true);
			f7.setCustomFilter(getDimQFilter(row, dimNum, entity));
			if(DimTypesEnum.MYCOMPANY.getNumber().equals(dimNum)) {
				f7.setIncludeVar(true);
			}
			f7.click();
		}
	}
	
	/**
	 * Type-ahead for a sheet cell. Entity offers the organisation scopes of the business type's
	 * process, each as key, key, text. Other dimensions query at most 10 non-shared members
	 * matching the row filter, the user's permission filter and the typed text inside the number,
	 * each as id, number, name. The list is sent back with the row and column.
	 */
	public void spreadF7LookUpData(LookUpDataArgs args) {
		Cell header = getHeader(args.getC());
		if (header == null || CollectionUtils.isEmpty(header.getDimensions()))
			return;
		String dimNum = header.getDimensions().get(0).getNumber();
		String entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNum);
		Map<String, Object> data = new HashMap<String, Object>(16);
		List<Object> arrs = new ArrayList<>(10);
		if ("Entity".equals(dimNum)) {
			BusinessTypeEnum bussType = BusinessTypeEnum
					.searchByName(getRptAdjustTemplateModel().getBussnesstype());
			if (bussType != null) {
				CommonAdjustOrgScopeEnum.createOrgScopeEnum(bussType.getProcessNumber()).forEach(enumvalue -> {
					List<Object> arr = new ArrayList<>();
					arr.add(enumvalue.getKey());
					arr.add(enumvalue.getKey());
					arr.add(enumvalue.getText());
					arrs.add(arr);
				});
			}
		} else {
			QFBuilder detailFilter = new QFBuilder();
			detailFilter.add(getDimQFilter(args.getR(), dimNum, entity));
			detailFilter.and("storagetype", "not in", StorageTypeEnum.SHARE.index);
			if (StringUtils.isNotEmpty(args.getValue())) {
				detailFilter.and("number", "like", "%" + args.getValue().trim() + "%");
			}
			QFilter filtpermisson = SpreadUtils.getPermissonFilter(entity, dimNum, getModelId());
			detailFilter.add(filtpermisson);
			DataSet ds = QueryServiceHelper.queryDataSet("", entity, "id,number,name", detailFilter.toArray(), null, 10);
			try {
				ds.forEachRemaining(row -> {
					List<Object> arr = new ArrayList<>();
					arr.add(row.getString("id"));
					arr.add(row.getString("number"));
					arr.add(row.getString("name"));
					arrs.add(arr);
				});
			} finally {
				// The data set is closed in finally so an error while reading rows still releases
				// it.
				if (ds != null) {
					ds.close();
				}
			}
		}
		data.put("data", arrs);
		data.put("r", args.getR());
		data.put("c", args.getC());
		this.getClientViewProxy().invokeControlMethod(SPREAD_KEY, "setLookupData", new Object[] { data });
	}
    
    private QFilter getDimQFilter(int r,String dimNum,String entityNumber) {
    	// Members are limited to the model. For user-defined dimensions the dimension number is
    	// added only when r is zero or more. AuditTrail requires data source 3, Currency excludes
    	// EC and DC, and accounts keep rows that are non-leaf or not calculated. Last, the account
    	// chosen in row r can narrow the result to its related member ids.
    	QFilter detailFilter=new QFilter("model","=",getModelId());
    	if ("bcm_userdefinedmembertree".equals(entityNumber) && r >= 0) {
			detailFilter.and("dimension.number", "=", dimNum);
		}
		if (dimNum.equals("AuditTrail")) {
			detailFilter.and("datasource", "=", "3");
		} else if (dimNum.equals("Currency")) {
			detailFilter.and("number", "not in", new String[] {"EC","DC"});
		}else if("bcm_accountmembertree".equals(entityNumber)) {
			detailFilter.and(QFilter.of(" isleaf = '0' or iscaltype = '0'"));
		}
		
		// 按分录科目的关联维度值过滤
		List<Long> dimVal = this.getAccountDimValMapWithRowIndex(r, dimNum);
		if (!dimVal.isEmpty()) {
			detailFilter.and("id", "in", dimVal);
		}
		return detailFilter;
    }

	@Override
	public void dealMsg(CommandParam com) {
		if ("returnEntry".equals(com.getOperation())) {
			addEntryToReport((Map<String, Map<String, Object>>) com.getParam().get(0));
		}
	}

	/**
	 * 将子窗口选过来的数据增加到报表中
	 * @param entryList 每个值为一行数据，键为列标识
	 */
	protected void addEntryToReport(Map<String, Map<String, Object>> entryList) {
		// Common dimensions must all have members first, checked as for a data row. The rows are
		// inserted after the selection's start row, so with the selection on row 4 and three
		// entries, rows 5 to 7 are filled. Keys with no matching column are skipped, and the
		// Entity column always gets the default scope.
		Sheet sheet = getEffectiveSheet();
		if (entryList.size() > 0) {
			if (!checkIfSpreadCanBeInput(1))
				return;
			// 列标识与列号的映射
			Map<String, Integer> indexmap = createOrGetIndexMap();
			int beginRow = getSelectorStartRow() + 1;
			// 根据选择数据长度设置行
			insertSpaceRow(sheet, beginRow, entryList.size());
			for (Object obj : entryList.values()) {
				// 需要注意一行只能插入一次数据，否则会被其他数据覆盖
				Map<String, Object> map = (Map<String, Object>) obj;
				for (Map.Entry<String, Object> entry : map.entrySet()) {
					String key = entry.getKey();
					if (!indexmap.containsKey(key))
						continue;
					Cell cell = sheet.getCell(beginRow, indexmap.get(key));
					cell.setValue(map.get(key));
					handleUpdateValueEvent(cell);
				}
				Cell cell = sheet.getCell(beginRow, indexmap.get("Entity"));
				cell.setValue(gainEntityDefaultValue());
				handleUpdateValueEvent(cell);
				beginRow++;
			}
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("\u6ca1\u6709\u586b\u5199\u4efb\u4f55\u503c\u3002", "RptAdjustTemplateEditPlugin_16", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Related processes default to the BASE scope, all others to SELF.
	 */
	private String gainEntityDefaultValue() {
		BusinessTypeEnum buss = BusinessTypeEnum
				.searchByName(getRptAdjustTemplateModel().getBussnesstype());
		return OrgRelaProcessMembPool.isRelaProcess(buss.getProcessNumber()) ? CommonAdjustOrgScopeEnum.BASE.getKey()
				: CommonAdjustOrgScopeEnum.SELF.getKey();
	}

	/**
	 * 根据填写数据，在指定位置插入指定数量的空行
	 * @param rowNumber 所选的起始行，后续行均在此行的基础上进行偏移
	 * @param insertCount 插入的数量
	 */
	int insertSpaceRow(Sheet sheet, int rowNumber, int insertCount) {
		// Each insert at the same index pushes earlier ones down, so the client receives the index
		// repeated, e.g. 5, 5, 5 for three rows at 5. The selection moves to the last new row, and
		// the new rows get picker styling, white background and grey borders. Unless the process
		// is RAdj, the currency column is locked for rows 0 to 4000.
		indexMap = createOrGetIndexMap();
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>(16);
		map.put("status", true);
		int row;
		List<Integer> insertRowNumbers = new ArrayList<>(insertCount);  // 需要插入的行号
		for (int j = 0; j < insertCount; j++) {
			insertRowNumbers.add(rowNumber);
			sheet.insertRow(rowNumber);
		}
		map.put("data", insertRowNumbers);
		// 把焦点设置到最后一行
		setSelectCell(rowNumber + insertCount - 1, this.getSelectorStartCol(), 1, 1);
		SpreadClientInvoker.invokeInsertRow(this.getClientViewProxy(), SPREAD_KEY, map);
		row = rowNumber;
		List<Integer> nums = new ArrayList<>(insertCount);
		for (int i = row; i < row + insertCount; i++) {
			nums.add(i);
		}
		setF7Cell(nums);
		// 设置一下新插入行的颜色
		SearchHelper.setCellBackColor(this.getClientViewProxy(), SPREAD_KEY, rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#FFFFFF", false);
		// 设置新插行的框线
		SearchHelper.setSpreadBorder(this.getClientViewProxy(), SPREAD_KEY, rowNumber, 0, insertCount, sheet.getMaxColumnCount(), "#C0C0C0");
		
		Integer currIndex = indexMap.get("Currency");
		if (currIndex != null && !"RAdj".equals(getRptAdjustTemplateModel().getProcess())) {
			Map<String, Object> cel = new HashMap<String, Object>(16);
			cel.put(SpreadProperties.LockCellMethod.R.k(), 0);
			cel.put(SpreadProperties.LockCellMethod.RC.k(), 4000);
			cel.put(SpreadProperties.LockCellMethod.C.k(), currIndex);
			cel.put(SpreadProperties.LockCellMethod.CC.k(), 1);
			// 处理真实数据的币别列锁定
			SpreadClientInvoker.invokeLockCellMethod(this.getClientViewProxy(), SPREAD_KEY, Collections.singletonList(cel));
		}
		return insertCount;
	}

	private void setSelectCell(int row, int col, int rc, int cc) {
		Map<String, Object> params = new HashMap<String, Object>(16);
		params.put(SpreadProperties.FieldInsertMethod.R.k(), row);
		params.put(SpreadProperties.FieldInsertMethod.C.k(), col);
		params.put(SpreadProperties.FieldInsertMethod.RC.k(), rc);
		params.put(SpreadProperties.FieldInsertMethod.CC.k(), cc);
		SpreadClientInvoker.invokeSetSelectionsMethod(this.getClientViewProxy(), SPREAD_KEY, params);
	}
	
    /**
     * @Description: 从缓存中取出科目和维度之间的关系
     */
    protected List<Long> getAccountDimValMapWithCache(Long accId, String dimnumber) {
        // Returns the member ids related to the account for one dimension from the global cache,
        // as the stored List or as a new list built from the set, and an empty list when nothing
        // is recorded.
        List<Long> result = new ArrayList<>(10);
        Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithGlobalCache(accId, getModelId());
        if (accountDimValMap != null && accountDimValMap.size() > 0 && accountDimValMap.get(dimnumber) != null) {
            if (accountDimValMap.get(dimnumber) instanceof List) {
                result = (List<Long>) accountDimValMap.get(dimnumber);
            } else {
                // collection转list
                result = new ArrayList<>(accountDimValMap.get(dimnumber));
            }
        }
        return result;
    }
    
    /**
     * 取分录科目维度的关联维度值
     */
    protected List<Long> getAccountDimValMapWithRowIndex(int row,String dimnumber) {
        // Only data rows (row above 0) and dimensions other than Account are restricted. The
        // member id comes from the account cell of the same row, and callers read an empty list as
        // no restriction.
        if (row > 0 && !"Account".equalsIgnoreCase(dimnumber)) {
            Map<String, Integer> indexMap = this.createOrGetIndexMap();
            int accountIndex = indexMap.get("Account");
            Cell accountCell = getEffectiveSheet().getCell(row, accountIndex);
            if (accountCell.getUserObject().getMemberFromUserObject() != null && !accountCell.getUserObject().getMemberFromUserObject().isEmpty()) {
                Object membid = accountCell.getUserObject("membid");
                if (membid == null) {
                    return new ArrayList<>(2);
                }
                Long accId = Long.valueOf(membid.toString());
                return this.getAccountDimValMapWithCache(accId, dimnumber);
            }
        }
        // 如果空就给数据，不然前面构建公式取数，避免索引错误
        return new ArrayList<>(2);
    }

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// 验证操作权限日志记录查看、编辑
		String actionId = closedCallBackEvent.getActionId();
		// Operation permission is checked for every returned action before any result is applied.
		this.checkPerm(actionId);
		super.closedCallBack(closedCallBackEvent);
		// A layout result discards the cached sheet and rebuilds the whole page from the model.
		if ("bcm_adjust_layout".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
				if (closedCallBackEvent.getReturnData() != null) {
					this.getPageCache().remove(KEY_SPREAD_MODEL);
					getRptAdjustTemplateModel().setData(null);
					getRptAdjustTemplateModel().setSpreadJson(null);
					spread = null;
					initPage();
				}
		} else if ("cellF7".equals(actionId)) {
			// The picked member id is written into the selected cell, resolved like typed input,
			// and then spread to the other dimension cells if the cell was an account.
			if (closedCallBackEvent.getReturnData() == null) return;
			int row = this.getSpreadSelector().getStartRow();
			int col = this.getSpreadSelector().getStartCol();
			Cell cell = this.getEffectiveSheet().getCell(row, col);
			DynamicObject result = (DynamicObject) closedCallBackEvent.getReturnData();
			cell.setValue(result.get("id").toString());
			this.handleUpdateValueEvent(cell);
			afterF7ValueChanged(cell);
		} else if ("selectFormula".equals(actionId) || "setFormula".equals(actionId)) {
			if (closedCallBackEvent.getReturnData() != null) {
				int row = getSpreadSelector().getStartRow();
				int col = getSpreadSelector().getStartCol();
				String formula = closedCallBackEvent.getReturnData().toString();
				// A formula returned for a mapped column goes through dealFormulaCell with a view
				// update; any other column takes it as is.
				if (this.createOrGetIndexMap().containsValue(col)) {
					Cell formulaCell = getEffectiveSheet().getCell(row, col);
					formulaCell.setFormula(formula);
					dealFormulaCell(formulaCell, true);
				} else {
					getAdjustSheetHandler().setFormula(row, col, formula);
				}
			}
		} else if ("dim_setting".equals(actionId)) {
			// 维度设置返回
			if (closedCallBackEvent.getReturnData() != null) {
				// After the layout change the display setting is re-read from bcm_spreadstyle
				// (null argument) and the permission locks are applied again.
				this.dealDimSetting(closedCallBackEvent);
				this.refreshSheetStyle(null);
				this.refreshSheetStyle();
			}
		}
		destory();
	}
	
	/**
	 * 二次确认提示框
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// A Yes runs the save as if the toolbar button had been clicked and then calls
		// preSaveClose; a No closes without saving.
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if ("save_comfirm".equals(callBackId)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// 单据被修改了，先保存底稿
				ItemClickEvent itemClickEvent = new ItemClickEvent(getView().getControl("toolbarap"), "btn_save", null);
				this.itemClick(itemClickEvent);
				this.preSaveClose();
			} else {
				// 关闭单据
				this.getView().close();
			}
		}
		destory();
	}
	
	/**
	 * The first call only leaves a ThreadCache marker; a later call that finds the marker closes
	 * the view.
	 */
	private void preSaveClose() {
		if (ThreadCache.exists("templateEditSaveClose")) {
			this.getView().close();
		} else {
			ThreadCache.put("templateEditSaveClose", 1);
		}
	}

	/**
	 * 按维度的名称/编码显示设置刷新单元格显示值
	 * 
	 */
	private void refreshSheetStyle(Map<String, Object> reData) {
		// Re-sends the displayed text of every non-empty cell below the header in one batch.
		// Member cells show name|number, name alone or number alone according to the per-dimension
		// "isshowname"/"isshownumber" flags, from reData or from bcm_spreadstyle. A missing flag
		// counts as true, and both false falls back to name|number. Other cells resend their
		// value.
		Sheet sheet = this.getSpreadModel().getBook().getSheet(0);
		Map<String, Object> spreadStyleMap = new HashMap<>(10);
		QFilter modelQFilter = new QFilter("model", "=", this.rptAdjustTemplateModel.getModelId());
		if (reData != null) {
			spreadStyleMap = reData;
		} else {
			String selectFields = "id, dimension, dimension.number, dimension.membermodel, dimension.fieldmapped, dimension.name, isshowname, isshownumber, model, pagenumber";
			DynamicObjectCollection spreadStyles = QueryServiceHelper.query("bcm_spreadstyle", selectFields,
					new QFilter[] { modelQFilter }, null);
			for (DynamicObject spreadStyle : spreadStyles) {
				spreadStyleMap.put(spreadStyle.getString("dimension.number") + "isshowname", spreadStyle.getBoolean("isshowname"));
				spreadStyleMap.put(spreadStyle.getString("dimension.number") + "isshownumber", spreadStyle.getBoolean("isshownumber"));
			}
		}
		List<Map<String, Object>> cellValues = new ArrayList<>(10);
		for (int row = 1; row < sheet.getMaxRowCount(); row++) {
			for (int col = 0; col < sheet.getMaxColumnCount(); col++) {
				Cell cell1 = sheet.getCell(row, col);
				if (cell1.getValue() == null) {
					continue;
				}
				UserObject userObject = cell1.getUserObject();
				List<IDimMember> memberFromUserObject = userObject.getMemberFromUserObject();
				Object showValue = cell1.getValue();
				if (memberFromUserObject != null && memberFromUserObject.size() > 0) {
					IDimMember iDimMember = memberFromUserObject.get(0);
					IDimension dimension = iDimMember.getDimension();
					String number = dimension.getNumber();
					String showString = iDimMember.getName() + "|" + iDimMember.getNumber();

					Object showname = spreadStyleMap.get(number + "isshowname");
					boolean isshowname = true;
					if (showname != null) {
						isshowname = (Boolean) spreadStyleMap.get(number + "isshowname");
					}

					Object shownumber = spreadStyleMap.get(number + "isshownumber");
					boolean isshownumber = true;
					if (shownumber != null) {
						isshownumber = (Boolean) spreadStyleMap.get(number + "isshownumber");
					}
					if (isshowname && isshownumber) {
					} else if (isshowname) {
						showString = iDimMember.getName();
					} else if (isshownumber) {
						showString = iDimMember.getNumber();
					}
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, showString));
				} else {
					cellValues.add(AdjustModelUtil.packedUpdateCellMap(row, col, showValue));
				}
			}
		}
		SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), SPREAD_KEY, cellValues);
	}

	/**
	 * Recomputes the data permission (masking rows without access), then operation permission,
	 * which needs read-write data access and template catalog access. Only then is the sheet
	 * unlocked for templates with status "0": header locked, picker styling refreshed, member
	 * cells other than Entity re-rendered and the lower pane shown. Otherwise sheet and toolbar
	 * are locked and the pane hidden. The header row is locked in both cases.
	 */
	private void refreshSheetStyle() {
		hideContextMenuItems();
		indexMap = null;
		// 初始化数据权限
		refreshAdjustDataPermStyle();
		// 设置表格状态
		setOperationPerm(PermEnum.READWRITE.getValue() == getDataPerm() && getAdjustPermClassStyle());
		AdjustShowStyleController.refreshPaperTemplateEditStyle(getView(), getOperationPerm(), getRptAdjustTemplateModel());
		if (getOperationPerm() && "0".equals(getRptAdjustTemplateModel().getStatus())) {
			SpreadClientInvoker.invokeUnLockSheetMethod(this.getClientViewProxy(), SPREAD_KEY, Collections.singletonList(getEffectiveSheet().getSheetName()));
			SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), SPREAD_KEY, false);
			// 锁定表头行
			getAdjustSheetHandler().setCellLock(0, 1, 0, createOrGetIndexMap().size() + 1);
			repairSpreadStyle(1, getEffectiveSheet().getMaxRowCount());
			getEffectiveSheet().iteratorRangeCells(1, getEffectiveSheet().getMaxRowCount(), 0,
					getAdjustSheetHandler().getCurrentMaxCol(), false, cell -> {
						if (!CollectionUtils.isEmpty(getEffectiveSheet().getCell(0, cell.getCol()).getDimensions())) {
							String dimNumber = getEffectiveSheet().getCell(0, cell.getCol()).getDimensions().get(0)
									.getNumber();
							if (!"Entity".equals(dimNumber)) {
								DimMemberNode dimMemberNode = getInputMemberReader()
										.resolveSingleDimMemInputValue(dimNumber, cell.getUserObject("membid"));
								if (dimMemberNode != null)
									getAdjustSheetHandler().setCellValueCheckSame(cell.getRow(), cell.getCol(),
											dimMemberNode.toString());
							}
						}
					});
			setReportPanel(false);
		} else {
			SpreadClientInvoker.invokeLockSheetMethod(this.getClientViewProxy(), SPREAD_KEY, Collections.singletonList(getEffectiveSheet().getSheetName()));
			SpreadClientInvoker.invokeLockOrUnlockWholeToolbar(this.getClientViewProxy(), SPREAD_KEY, true);
			setReportPanel(true);
		}
		// 锁定第一行
		SearchHelper.lockOrUnlockCell(this.getClientViewProxy(), SPREAD_KEY, Boolean.TRUE, 0, 0, 1, getEffectiveSheet().getMaxColumnCount());
		destory();
	}

	/**
	 * Model administrators pass. A template catalog in the "1" or "2" lists of the catalog
	 * permission map fails. With no permission class the check passes, and otherwise only the
	 * permission "3" for the current user passes.
	 */
	private boolean getAdjustPermClassStyle() {
		// 模型管理员直接有权限
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
		if (modelManage) {
			return true;
		}
		// 判断是否无权限 可读
		ArrayListMultimap<String, Long> map = PermClassEntityHelper.getPermissionMap("bcm_papertemplatecatalog",
				String.valueOf(getModelId()), String.valueOf(getUserId()));
		List<Long> noPermIds = map.get("1");
		if (!CollectionUtils.isEmpty(noPermIds)) {
			if (noPermIds.contains(getRptAdjustTemplateModel().getTemplateCatalog().getId())) {
				return false;
			}
		}
		List<Long> readOnlyIds = map.get("2");
		if (!CollectionUtils.isEmpty(readOnlyIds)) {
			if (readOnlyIds.contains(getRptAdjustTemplateModel().getTemplateCatalog().getId())) {
				return false;
			}
		}
		if (getRptAdjustTemplateModel().getPermClass() == null) {
			return true;
		}
		String permission = PermClassEntityHelper.getDataPermission(RequestContext.get().getUserId(),
				UserTypeEnum.USER.getIndex(),
				((JSONObject) getRptAdjustTemplateModel().getPermClass()).getString("id"), String.valueOf(getModelId()));
		return "3".equals(permission);
	}

	/**
	 * New templates and model administrators are read-write. Otherwise each non-empty row is
	 * checked: a common dimension or any non-Entity row dimension without access masks that row's
	 * amount columns and sets the sheet to no-permission. While still read-write, a read-only
	 * member lowers it to read-only. The larger of the common and sheet values is kept.
	 */
	private void refreshAdjustDataPermStyle() {
		if (isAddNew()) {
			setDataPerm(PermEnum.READWRITE.getValue());
			return;
		}
		// 初始化
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
		if (modelManage) {
			setDataPerm(PermEnum.READWRITE.getValue());
			return;
		}
		Set<Integer> bigicmalColSet = getBigicmalColSet();
		// 公用维度权限判断 Entity等其他以外的全包含
		int comPerm = checkCommDimDataPermStyle();
		/**
		 * 初始设置 有权限
		 */
		int spreadPerm = PermEnum.READWRITE.getValue();
		List<SpreadDimensionEntry> spreadDims = getRptAdjustTemplateModel().getSpreadDimensionEntries();
		int maxRow = getEffectiveSheet().getMaxRowCount();
		for (int row = 1; row <= maxRow; row++) {
			if (isEmptyRow(row)) {
				continue;
			}
			int finalRow = row;
			if (comPerm == PermEnum.NOPERM.getValue()
					|| spreadDims.stream().filter(dim -> !"Entity".equals(dim.getDimension().getNumber()))
							.anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.NOPERM))) {
				// 整行为无权限  全部数值清除
				for (Integer integer : bigicmalColSet) {
					int col = integer;
					getAdjustSheetHandler().setFormula(row, col, null);
					getAdjustSheetHandler().setCellValue(row, col, "********************************************************************************", true);
				}
				spreadPerm = PermEnum.NOPERM.getValue();
			} else {
				if (spreadPerm == PermEnum.READWRITE.getValue()) {
					if (spreadDims.stream().filter(dim -> !"Entity".equals(dim.getDimension().getNumber()))
							.anyMatch(dim -> checkCellPerm(finalRow, dim.getDimension().getNumber(), PermEnum.READONLY))) {
						// 存在只读权限时 从有变都只有 不会又变成有 除非有模型管理员切换模型
						spreadPerm = PermEnum.READONLY.getValue();
					}
				}
			}
		}
		setDataPerm(Math.max(comPerm, spreadPerm));
	}
	
	/**
	 * Entity always matches; for other dimensions the row's member id is checked against the
	 * requested permission.
	 */
	private boolean checkCellPerm(int row, String dimNum, PermEnum targetEnum) {
		return "Entity".equals(dimNum) || (targetEnum.getValue() == AdjustmentServiceHelper
				.getDimensionNoPermAndRead(Long.valueOf(getModelId()),LongUtil.toLong(getEffectiveSheet().getCell(row, createOrGetIndexMap().get(dimNum)).getUserObject("membid")), dimNum));
	}
	
	/**
	 * 获取借贷孤穴列
	 * @return
	 */
	private Set<Integer> getBigicmalColSet(){
		// Column indexes of the index map entries that isBigicmalCol accepts; these are the
		// columns masked for rows without permission.
		return createOrGetIndexMap().entrySet().parallelStream().filter(indexEntry -> AdjustmentServiceHelper.isBigicmalCol(indexEntry.getKey())).map(Map.Entry::getValue).collect(Collectors.toSet());
	}
	
	/**
	 * 锁定单据 清空数据 行无权限属性 所以 只要一个维度无权限行就无权限
	 */
	private int checkCommDimDataPermStyle() {
		// Checks each common dimension outside noCheckDimSet and keeps the largest permission
		// value. Where access is missing, the picker is set to a placeholder showing "***" but
		// carrying the real member id.
		AtomicInteger perm = new AtomicInteger(PermEnum.READWRITE.getValue());
		getRptAdjustTemplateModel().getCommDimensionEntries().forEach(com-> {
			if (!noCheckDimSet.contains(com.getDimension().getNumber())) {
				int dimPerm = AdjustmentServiceHelper.getDimensionNoPermAndRead(getModelId(), com.getMember().getId(), com.getDimension().getNumber());
				if (PermEnum.NOPERM.getValue() == dimPerm) {
					DynamicObject memberDyna = BusinessDataServiceHelper.newDynamicObject(com.getDimension().getMemberEntityNumber());
					memberDyna.set("id", com.getMember().getId());
					memberDyna.set("number", "***");
					memberDyna.set("name", "***");
					getModel().setValue(sugarF7Key(com.getDimension().getMemberEntityNumber(), com.getDimension().getNumber()), memberDyna);
				}
				perm.set(Math.max(perm.get(), dimPerm));
			}
		});
		return perm.get();
	}
	
	@Override
	protected String sugarF7Key(String memberEntityNumber, String dimNumber) {
		return (memberEntityNumber + '_' + dimNumber).toLowerCase(Locale.ENGLISH);
	}

	@Override
	protected void handleUpdateValueEvent(Cell cell) {
		cell.clearMembersOfUserObject();
		Cell header = getHeader(cell.getCol());
		if (header == null)
			return;
		String entitysign = (String) header.getUserObject("entitysign");
		if (AdjustModelUtil.NOT_DIMENSION.contains(entitysign) || !entitysign.startsWith(f7KeyPrefix)) {
			// 非真实维度列
			handleUpdateNoDimensionValueEvent(cell, entitysign);
		} else {
			handleUpdateDimensionValueEvent(cell, entitysign, cell.getValue() == null ? null : cell.getValue().toString());
		}
	}

	/**
	 * Inverse of the key format: everything before the last underscore is the member entity
	 * number.
	 */
	private String unpackEntityNumber(String f7Key) {
		return f7Key.substring(0, f7Key.lastIndexOf('_'));
	}
	
	protected void handleUpdateDimensionValueEvent(Cell cell, String entitysign, String input) {
		// The header row is never resolved. Dimensions and user object are reset, and empty input
		// clears the cell. Entity input must match an organisation scope, whose text is shown and
		// whose key is stored as realscope. Other dimensions resolve a member, count the hit in
		// pasteNum, or clear the cell.
		if (cell.getRow() == 0) return;
		String dimNumber = getHeader(cell.getCol()).getDimensions().get(0).getNumber();
		cell.getDimensions().clear();
		cell.getUserObject().clear();
		if (StringUtils.isEmpty(input)) {
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
		} else if ("Entity".equals(dimNumber)) {
			CommonAdjustOrgScopeEnum scope = CommonAdjustOrgScopeEnum.search(input);
			if (scope == null) {
				cell = getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
			} else {
				cell = getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), scope.getText());
				cell.setUserObject("realscope", scope.getKey());
			}
		} else {
			IDNumberTreeNode memberMap = resolveMemberMsgByInput(input, entitysign, dimNumber, cell.getRow());
			if(memberMap != null && memberMap != IDNumberTreeNode.NotFoundTreeNode) {
				handleDimCellValueStyle(cell, memberMap.getId());
				pasteNum ++;
			} else {
				getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
			}
		}
		afterSetSpreadF7Item(cell);
	}
	
	/**
	 * Re-renders a cell that already holds a member id, using the same display rules as
	 * handleDimCellValueStyle.
	 */
	private void handleDimCellShowStyle(Cell cell) {
		if(cell.getUserObject() != null && cell.getUserObject("membid") != null) {
			long membid = (long)cell.getUserObject("membid");
			this.handleDimCellValueStyle(cell, membid);
		}
	}
	
	/**
	 * Writes the member into the cell under a copy of the header's dimension. If no member id is
	 * stored afterwards, the number read beforehand is used for a lookup by number. The display
	 * setting is cached per thread, dimension and model. Number only or name only is written
	 * followed by a space; both flags, neither flag or no setting row gives name|number.
	 */
	protected void handleDimCellValueStyle(Cell cell, long memberId) {
		IDimension dim = getHeader(cell.getCol()).getDimension(0);
		kd.fi.bcm.business.template.model.Dimension dimCopy = new kd.fi.bcm.business.template.model.Dimension();
		dimCopy.setName(dim.getName());
		dimCopy.setNumber(dim.getNumber());
		dimCopy.setShortNumber(dim.getUqCode());
		dimCopy.setMemberEntityNumber(DimensionServiceHelper.getDimMembEntityNumByDimNum(dim.getNumber()));
		// Read before setDimensionCellValue rewrites the user object, so it still holds any number
		// the cell carried.
		String number = (String)cell.getUserObject("membnumber");
		getAdjustSheetHandler().setDimensionCellValue(cell.getRow(), cell.getCol(), dimCopy, memberId, null);
		// 多语言进来 因为没有context 可能取不到成员 modelNum会为空
		if (((long)cell.getUserObject("membid", -1L)) == -1L && !StringUtils.isEmpty(number)) {
			IDNumberTreeNode node = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getModelId()), dim.getNumber(), number);
			if (node != IDNumberTreeNode.NotFoundTreeNode) {
				getAdjustSheetHandler().setDimensionCellValue(cell.getRow(), cell.getCol(), dimCopy, node.getId(), null);
			}
		}
		Pair<Boolean, Boolean> showPair = ThreadCache.get(dim.getNumber() + getModelId() + "adjustShowtype", ()->{
			DynamicObject spreadStyle = QueryServiceHelper.queryOne("bcm_spreadstyle", "isshownumber, isshowname", new QFilter[] {new QFilter("model", "=", getModelId()), new QFilter("dimension.number", "=", dim.getNumber())});
			boolean isshownumber = spreadStyle != null && spreadStyle.getBoolean("isshownumber"); 
			boolean isshowname = spreadStyle != null && spreadStyle.getBoolean("isshowname"); 
			return Pair.onePair(isshownumber, isshowname);
		});
		if(showPair.p1 && !showPair.p2) {
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getUserObject("membnumber") + " ");
		} else if (showPair.p2 && !showPair.p1) {
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getUserObject("membname") + " ");
		} else {
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getUserObject("membname") + "|" + cell.getUserObject("membnumber"));
		}
	}
	
	/**
	 * Each filter that leaves no candidates records a row message and returns null: no match,
	 * account relation, label members, MyCompany system variables other than RELATE_ENTITY, and
	 * write permission for non-administrators. Messages name the first match before filtering. The
	 * first survivor is then checked by member type, and a failed check returns null.
	 */
	private IDNumberTreeNode resolveMemberMsgByInput(String input, String entitysign, String dimNumber,int row) {
		boolean ischeck = true;
		List<Map<String, Object>> resultList = this.batchGetMsgByInput(input,
				entitysign.equals("bcm_mergenode") ? "bcm_entitymembertree" : entitysign, dimNumber);
		if(resultList == null || resultList.isEmpty()) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s \u4e0b\u7684\u7ef4\u5ea6\u6210\u5458 %2$s \u65e0\u6cd5\u89e3\u6790\u3002", "RptAdjustTemplateEditPlugin_17", "fi-bcm-formplugin",
					new Object[0]), dimNumber, input));
			return null;
		}
		// While the page is being built members are taken by id as stored; afterwards a parent is
		// redirected to its child member.
		List<IDNumberTreeNode> nodes = resultList
				.stream().map(e -> !isInitPage ? AdjustDimRedirectHelper.getParentRedirectChildMember(getModelId(),
						entitysign, (Long) e.getOrDefault("id", 0L))
						: MemberReader.findMemberById(getModelId(), entitysign, e.getOrDefault("id", 0L)))
				.collect(Collectors.toList());
		IDNumberTreeNode dimmember = nodes.get(0);
		// 分录判断科目有效性
		nodes = nodes.stream().filter(member -> checkAccountDimVal(row, dimNumber, member.getId()))
				.collect(Collectors.toList());
		if (nodes.isEmpty()) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s \u4e0b\u7684\u7ef4\u5ea6\u6210\u5458 %2$s \u4e0d\u7b26\u5408\u79d1\u76ee\u6709\u6548\u6027\u8bbe\u7f6e\u3002", "RptAdjustTemplateEditPlugin_18", "fi-bcm-formplugin",
					new Object[0]), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
			return null;
		}
		// 标签维度不允许选择
		nodes = nodes.stream().filter(member -> checkDimMemberStoragetype(dimNumber, member.getNumber())).collect(Collectors.toList());
		if (nodes.isEmpty()) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s \u4e0b\u7684\u7ef4\u5ea6\u6210\u5458 %2$s \u4e0d\u80fd\u4e3a\u6807\u7b7e\u7c7b\u6210\u5458\u3002", "RptAdjustTemplateEditPlugin_19", "fi-bcm-formplugin",
					new Object[0]), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
			return null;
		}
		if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber) && nodes.stream().anyMatch(e -> SystemVarsEnum.isDimVarsByNumber(e.getNumber()) && !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(e.getNumber()))) {
			getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s \u4e0b\u7684\u7ef4\u5ea6\u6210\u5458 %2$s \u4e0d\u7b26\u5408\u5206\u5f55\u8981\u6c42\u3002", "RptAdjustTemplateEditPlugin_49", "fi-bcm-formplugin",
					new Object[0]), dimNumber, dimmember.getNumber() + "|" + dimmember.getName()));
			return null;
		}
		
		boolean modelManage = MemberPermHelper.getLimitedModelListByUser()
				.contains(getRptAdjustTemplateModel().getModelId());
		if (!modelManage) {
			Set<Long> writePermissionIds = MemberPermHelper.getWritePermissionIds(
					DimensionServiceHelper.getDimMembEntityNumByDimNum(dimNumber), MemberReader.getDimensionIdByNum(getRptAdjustTemplateModel().getModelId(), dimNumber),
					getRptAdjustTemplateModel().getModelId());
			nodes.removeIf(member -> {
				if (DimTypesEnum.MYCOMPANY.getNumber().equals(dimNumber) && SystemVarsEnum.RELATE_ENTITY.getNumber().equals(member.getNumber()))
					return false;
				return !writePermissionIds.contains(member.getId());
			});
			if (nodes.isEmpty()) {
				getErrorCatcher().collectMsg(row, String.format(ResManager.loadKDString("%1$s \u4e0b\u7684\u7ef4\u5ea6\u6210\u5458 %2$s \u4e0d\u80fd\u4e3a\u65e0\u6743\u6216\u8005\u53ea\u8bfb\u6210\u5458\u3002", "RptAdjustTemplateEditPlugin_20", "fi-bcm-formplugin",
						new Object[0]), dimNumber, dimmember.getNumber()+"|"+dimmember.getName()));
				return null;
			}
		}
		dimmember = nodes.get(0);
		// Process members must belong to the open type's allowed numbers. For the RPT type, when
		// ifProcessOnlyIRpt gives an answer, true allows only the RPTLEAF numbers and false only
		// the RPTNOLEAF numbers. A process failure records no message.
		if ("bcm_processmembertree".equals(entitysign)) {
			// 处理业务流程
			String opentype = (String)getFormCustomParam("opentype");
			AdjustTypeEnum type = AdjustTypeEnum.getAdjustTypeByVal(opentype);
			if (!type.getNumbers().contains(dimmember.getNumber())) {
				ischeck = false;
			} else if (type == AdjustTypeEnum.RPT) {
				// 转入年报或者日报
				Boolean onlyirpt = ifProcessOnlyIRpt(row);
				if (onlyirpt != null) {
					if (onlyirpt && AdjustTypeEnum.RPTLEAF.getNumbers().contains(dimmember.getNumber())) {
						ischeck = true;
					} else if (!onlyirpt && AdjustTypeEnum.RPTNOLEAF.getNumbers().contains(dimmember.getNumber())) {
						ischeck = true;
					} else {
						ischeck = false;
					}
				}
			}
		}else if (entitysign.equals("bcm_currencymembertree")) {
			// 币别不为父与 DC 或 EC
			ischeck = dimmember.isLeaf() && !dimmember.getNumber().equalsIgnoreCase("DC")
					&& !dimmember.getNumber().equalsIgnoreCase("EC");
		} else if (entitysign.equals("bcm_accountmembertree")) {
			// 科目只能选择明细成员
			if (!dimmember.isLeaf()) {
				ischeck = false;
				getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s \u7ef4\u5ea6\u8bf7\u9009\u62e9\u660e\u7ec6\u6210\u5458\u3002", "RptAdjustTemplateEditPlugin_21", "fi-bcm-formplugin",
					new Object[] { dimNumber }));
			}
			if (DrCRDirectEnum.NONE.getOIndex().equals(dimmember.getProperty("drcrdirect"))) {
				ischeck = false;
				getErrorCatcher().collectMsg(row, AdjustCheckDimMemValidator.acctDirectTextmessage());
			}
			if("1".equals(dimmember.getStorageType().index)) {
				ischeck = false;
				getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s\u662f\u6807\u7b7e\u7c7b\u6210\u5458\uff0c\u4e0d\u53ef\u7f16\u8f91\u5f53\u524d\u501f\u8d37\u65b9\u5355\u5143\u683c\u3002", "RptAdjustTemplateEditPlugin_22", "fi-bcm-formplugin",
						new Object[] {dimmember.getNumber()}));
			}
			// 如果是日期 文本 枚举 也不能输入 ERP集成穿过来的可能性较小
			if (DataTypeEnum.TXT.index.equals(dimmember.getProperty("datatype"))
					|| DataTypeEnum.DATETP.index.equals(dimmember.getProperty("datatype"))
					|| DataTypeEnum.ENUMTP.index.equals(dimmember.getProperty("datatype"))) {
				ischeck = false;
				getErrorCatcher().collectMsg(row,
						String.format(ResManager.loadKDString("%1$s\u662f%2$s\u6210\u5458\uff0c\u4e0d\u53ef\u751f\u6210\u6570\u636e\u3002", "RptAdjustTemplateEditPlugin_23", "fi-bcm-formplugin", new Object[0]),
								dimmember.getNumber(), DataTypeEnum.getDataTypeEnumByIndex(dimmember.getProperty("datatype").toString()).getName()));
			}
			// 科目为计算类成员，不能生成数据
			IDNumberTreeNode accNode = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(getAdjustModel().getModelId()), "Account", dimmember.getNumber());
			if((Boolean)accNode.getProperty("iscaltype")) {
				ischeck = false;
				getErrorCatcher().collectMsg(row,
						String.format(ResManager.loadKDString("%1$s\u662f%2$s\u6210\u5458\uff0c\u4e0d\u53ef\u751f\u6210\u6570\u636e\u3002", "RptAdjustTemplateEditPlugin_23", "fi-bcm-formplugin", new Object[0]),
								dimmember.getNumber(), ResManager.loadKDString("\u8ba1\u7b97\u7c7b", "RptAdjustTemplateEditPlugin_46", "fi-bcm-formplugin", new Object[0])));
			}
		}else if (!dimmember.isLeaf()){
			ischeck = false;
			getErrorCatcher().collectMsg(row, ResManager.loadKDString("%s \u7ef4\u5ea6\u8bf7\u9009\u62e9\u660e\u7ec6\u6210\u5458\u3002", "RptAdjustTemplateEditPlugin_21", "fi-bcm-formplugin",
					new Object[] { dimNumber }));
		}
		return ischeck ? dimmember : null;
	}
	
	/**
	 * A member not found in the model is allowed; only label-type storage is refused.
	 */
	private boolean checkDimMemberStoragetype(String dimNumber, String number) {
		String modelNum = MemberReader.findModelNumberById(getRptAdjustTemplateModel().getModelId());
		IDNumberTreeNode tree = MemberReader.findMemberByNumber(modelNum, dimNumber, number);
		return IDNumberTreeNode.NotFoundTreeNode.equals(tree) || tree.getStorageType() != StorageTypeEnum.LABEL;
	}

	/**
	 * An empty related-value list means the row's account places no restriction.
	 */
	private boolean checkAccountDimVal(int row, String dimNumber, Long memeberid){
		List<Long> dimValList = getAccountDimValMapWithRowIndex(row, dimNumber);
		return dimValList.isEmpty() || dimValList.contains(memeberid);
	}
	
	/**
	 * A null value clears both value and formula. For debit and credit, formula cells are left
	 * alone and text is converted to BigDecimal; an unparsable value shows a tip and null is
	 * written. Group numbers must be at most six digits, so "007" becomes "7" while "1234567" or
	 * "a1" is cleared with a message. Other columns keep the value.
	 */
	protected void handleUpdateNoDimensionValueEvent(Cell cell,String entitysign) {
		if(cell == null) return;
		if(cell.getValue() == null) {
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
			getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
		} else if (entitysign.startsWith("credit") || entitysign.startsWith("debit")) {
			if (cell.hasFormula()) return;
			// 数值 精度有问题
			BigDecimal realValue = InvestUtils.convertToBigDecimal(cell.getValue());
			if (realValue == null) {
				getView().showTipNotification(ResManager.loadKDString("\u8bf7\u586b\u5165\u5408\u6cd5\u7684\u6570\u503c\u3002", "RptAdjustTemplateEditPlugin_24", "fi-bcm-formplugin", new Object[0]));
			}
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), realValue);
			getAdjustSheetHandler().setFormula(cell.getRow(), cell.getCol(), null);
		} else if ("groupnum".equals(entitysign)) {
			if (cell.getValue() == null || !cell.getValue().toString().matches("^[0-9]{0,6}$")) {
				getErrorCatcher().collectMsg(cell.getRow(), ResManager.loadKDString("\u5206\u7ec4\u53f7\u4e0d\u7b26\u5408\u8981\u6c42\uff0c\u8bf7\u6309\u7167\u6b63\u786e\u683c\u5f0f\uff1b\u957f\u5ea6\u4e0d\u8d85\u8fc76\u4f4d\u7684\u6570\u503c\uff1b\u5982\uff1a1,2,3,4,5..\u3002", "RptAdjustTemplateEditPlugin_25", "fi-bcm-formplugin", new Object[0]));
				getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
			} else {
				String value = cell.getValue().toString().startsWith("0") ? String.valueOf(Integer.parseInt(cell.getValue().toString())) : cell.getValue().toString();
				getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), value);
			}
		} else {
			getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), cell.getValue());
		}
	}
	
	/**
	 * Time dimensions are never required. A missing common member is tolerated for row 0 or below,
	 * but blocks any data row, with the tip shown once per dimension key per ThreadCache.
	 */
	protected boolean checkIfSpreadCanBeInput(int row) {
		for (CommDimensionEntry com : getRptAdjustTemplateModel().getCommDimensionEntries()) {
			if ("Year".equals(com.getDimension().getNumber()) || "Scenario".equals(com.getDimension().getNumber())
					|| "Period".equals(com.getDimension().getNumber()))
				continue;
			if (com.getMember() == null && row <= 0) {
			} else if (com.getMember() == null) {
				if (isCanAddTipNotification(com.getNumber())) {
					this.getView().showTipNotification(
							String.format("%1$s%2$s%3$s", ResManager.loadKDString("\u8bf7\u5148\u7ed9\u901a\u7528\u7ef4\u5ea6 ", "RptAdjustTemplateEditPlugin_26", "fi-bcm-formplugin", new Object[0]), com.getDimension().getName(),
									ResManager.loadKDString(" \u9009\u62e9\u6210\u5458\u3002", "RptAdjustTemplateEditPlugin_27", "fi-bcm-formplugin", new Object[0])));
				}
				return false;
			}
		}
		return true;
	}
	
	/**
	 * The first call for a key marks it in ThreadCache and returns true; repeats return false, so
	 * one tip is shown however many cells fail.
	 */
	private boolean isCanAddTipNotification(String key) {
		if (ThreadCache.exists(key))
			return false;
		ThreadCache.put(key, 1);
		return true;
	}
	
	/**
	 * Fill-back from the client's in-cell picker: the chosen number is written into the cell and
	 * resolved like typed input.
	 */
	public void setSpreadF7Item(F7ItemFillBackArgs arg) {
		int row = arg.getR();
		int col = arg.getC();
		Cell cell;
		cell = getEffectiveSheet().getCell(row, col);
		cell.setValue(arg.getNumber());
		handleUpdateValueEvent(cell);
		afterSetSpreadF7Item(cell);
		destory();
	}
	
	/**
	 * Hook run after a picker or typed member lands in a cell; empty here.
	 */
	protected void afterSetSpreadF7Item(Cell cell) {}
    
    /**
     * Opens the form inside the named tab, reusing a cached page id for the embedded template page
     * and passing the model id along with the cross-template flag.
     */
    protected void showFromView(String tab, String form) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        formShowParameter.getOpenStyle().setTargetKey(tab);
        formShowParameter.setFormId(form);
        formShowParameter.setPageId(getPageIdAndCache(this.getPageCache(), "bcm_adjusttemplate_tmp", true));
        formShowParameter.setCustomParam("frompage", "bcm_adjustpapertempedit");
        formShowParameter.setCustomParam("KEY_MODEL_ID", getRptAdjustTemplateModel().getModelId());
        formShowParameter.setCustomParam("model", getRptAdjustTemplateModel().getModelId());
        formShowParameter.setCustomParam("notshoworgtab", false);
        formShowParameter.setCustomParam("iscross", true);  // 标记为跨调整单打开
        this.getView().showForm(formShowParameter);
    }
    
    /**
     * p1 is read as the hide flag of a picker and p2 as "0" for a sheet column, otherwise as a
     * default member id.
     */
    protected Pair<Boolean, String> queryUserDefineDimSet(String dimNum){
    	return AdjustmentServiceHelper.getUserDefineDimSet(getRptAdjustTemplateModel().getModelId(), dimNum, getRptAdjustTemplateModel().getPermClass());
    }
    
    /**
     * 通过f7 拼接的key 获取维度编码。
     * @param f7key 拼接的F7
     * @return
     */
    private String splitDimNumByF7key(String f7key) {
        // E.g. "bcm_entitymembertree_entity" gives "entity", the lower-cased form that addF7Items
        // used as the key of the cached map.
        return f7key.substring(f7key.lastIndexOf('_') + 1);
    }
    
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		if (null == getRptAdjustTemplateModel()) {
			return;
		}
		// 请求当前单据的互斥锁
		requestMutexLock();
	}
	
	@Override
	public Map<String, Integer> getButtonsPerm(String... buttons) {
		if(MemberPermHelper.ifUserHasRootPermByModel(this.getUserId(), String.valueOf(this.getModelId())))
			return Collections.emptyMap();
		Map<String, Integer> base = this.getButtonsPermByPage("bcm_adjustpapertempedit", buttons);
		if (base == null) {
			base = Collections.emptyMap();
		}
		return base;
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		if (null == getRptAdjustTemplateModel()) return;
		if ("0".equals(getRptAdjustTemplateModel().getStatus()) && this.isModifyStatus()) {
			boolean hasSavePerm = this.getOperationPerm() && (int)this.getButtonsPerm("btn_save").getOrDefault("btn_save", 1) == 1;
			if (hasSavePerm) {
				this.setModifyStatus(false);
				this.getView().showConfirm(ResManager.loadKDString("\u5e95\u7a3f\u53d1\u751f\u4e86\u53d8\u5316\uff0c\u662f\u5426\u8fdb\u884c\u4fdd\u5b58\uff1f", "RptAdjustTemplateEditPlugin_28", "fi-bcm-formplugin", new Object[0]), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener("save_comfirm", this));
				// 取消单据关闭行为
				e.setCancel(true);
			} else {
				this.releaseMutexLock();
			}
		} else {
			this.releaseMutexLock();
		}
	}
	/**
	 * 释放当前单据互斥锁
	 */
	@Override
	public void pageRelease(EventObject e) {
		this.releaseMutexLock();
	}
	
	/**
	 * 请求互斥锁
	 */
	private void requestMutexLock() {
		// 新增单据不需要请求互斥锁
		if (this.isAddNew()) return;
		// Only saved templates with a non-zero id lock. If the lock belongs to another user, a
		// three-second tip names the template number and the holder.
		Long id = getRptAdjustTemplateModel().getId();
		if(id != null && id != 0L) {
			boolean mutex = MutexServiceHelper.request(id.toString(), "bcm_adjustpapertempedit", OpItemEnum.BTN_EDIT.getName());
			if (!mutex) {
				Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id.toString(), "bcm_adjustpapertempedit", OpItemEnum.BTN_EDIT.getName());
				if(lockInfo != null && lockInfo.get("userid") != null 
						&& !lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())) {
					getView().showTipNotification(
	            			String.format("%1$s%2$s%3$s%4$s", getRptAdjustTemplateModel().getNumber(),
									ResManager.loadKDString("\u5df2\u88ab", "RptAdjustTemplateEditPlugin_30", "fi-bcm-formplugin", new Object[0]),
	            							UserServiceHelper.getUsernameByUserid(lockInfo.get("userid")),
									ResManager.loadKDString("\u9501\u5b9a\uff0c\u5982\u9700\u4fee\u6539\u8bf7\u5230\u7cfb\u7edf\u7ba1\u7406-\u7f51\u7edc\u4e92\u65a5\u4e2d\u89e3\u9501\u3002", "RptAdjustTemplateEditPlugin_31", "fi-bcm-formplugin", new Object[0])), 3000);
				}
			}
		}
	}
	
	/**
	 * 释放互斥锁
	 */
	protected void releaseMutexLock() {
		// The lock is released only when its holder is the current user, so closing a page opened
		// while someone else held it leaves their lock in place.
		Long id = getRptAdjustTemplateModel().getId();
		if (id != 0L) {
			Map<String, String> lockInfo = MutexServiceHelper.getLockInfo(id.toString(), "bcm_adjustpapertempedit", OpItemEnum.BTN_EDIT.getName());
	        if(lockInfo != null && lockInfo.get("userid").equals(RequestContext.getOrCreate().getUserId())){
	        	MutexServiceHelper.release(id.toString(), "bcm_adjustpapertempedit", ResManager.loadKDString("\u4fee\u6539", "RptAdjustTemplateEditPlugin_29", "fi-bcm-formplugin", new Object[0]));
	        }
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");
		// The permission class picker is filtered by the model id passed to the form.
		PermClassEntityHelper.setPermClassFilter((BasedataEdit) getControl("permclass"), this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID"));
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "btn_addentry":
			CommandParam com = new CommandParam("bcm_adjustoffset_entry",
					"bcm_adjustoffset_template", "getEntry");
			this.sendMsg(this.getView(), com);
			this.refreshSheetStyle();
			break;
		case "btn_save":
			invokeSaveEvent();
			break;
		case "btn_layout":
			openDimSettingPage();
			break;
		case "btn_enable":
			actionEnable(true);
			break;
		case "btn_disable":
			actionEnable(false);
			break;
		case "btn_group":
			List<Integer> list = this.getSelectRows();
            List<Integer> rowList = list.stream().filter(rowIndex -> rowIndex > 0 && !isEmptyRow(rowIndex)).collect(Collectors.toList());
            if (rowList.size() > 0) {
                int groupMaxNum = getMaxGroupNum();
                Map<String, Integer> indexmap = createOrGetIndexMap();
                int groupCol = indexmap.get("groupnum");
                setGroupCellValue(rowList,groupCol,groupMaxNum + "");
                getView().showSuccessNotification(ResManager.loadKDString("\u5206\u7ec4\u8bbe\u7f6e\u5b8c\u6210\u3002", "RptAdjustTemplateEditPlugin_32", "fi-bcm-formplugin", new Object[0]));
            } else {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u6709\u6548\u6570\u636e\u533a\u57df\u3002", "RptAdjustTemplateEditPlugin_33", "fi-bcm-formplugin", new Object[0]));
            }
			break;
		case "btn_cleargroup":
			this.clearGroupNum(this.getSelectRows());
			break;
		case "btn_clearallgroup":
			List<Integer> allList = new ArrayList<Integer>(this.getEffectiveSheet().getMaxRowCount());
			for (int i = 1; i < this.getEffectiveSheet().getMaxRowCount(); i++) {
				allList.add(i);
			}
			this.clearGroupNum(allList);
			break;
		default:
			break;
		}
	}
	
    /**
     * Returns one more than the largest group number below the header, so an ungrouped sheet gives
     * 1. Blank cells are skipped.
     */
    private int getMaxGroupNum() {
        Map<String, Integer> indexmap = createOrGetIndexMap();
        int groupCol = indexmap.get("groupnum");
        int maxGroupNum = 0;
        Sheet sheet = getEffectiveSheet();
        for (int i = 1; i < sheet.getMaxRowCount(); i++) {
            Cell cell = sheet.getCell(i, groupCol);
            if (cell.getValue() != null) {
            	String groupNumStr = cell.getValue().toString();
	            if (StringUtils.isEmpty(groupNumStr)) {
	            	continue;
	            }
                int groupNum = Integer.parseInt(groupNumStr);
	            if (groupNum > maxGroupNum) {
	                maxGroupNum = groupNum;
	            }
            }
        }
        return maxGroupNum + 1;
    }
    
	/**
	 * Clears the group column on both the server sheet and the client for the given rows, then
	 * caches the sheet.
	 */
	private void clearGroupNum(List<Integer> list) {
		if (!CollectionUtils.isEmpty(list)) {
			Map<String, Integer> indexmap = createOrGetIndexMap();
			int groupCol = indexmap.get("groupnum");
			Sheet sheet = getEffectiveSheet();
			List<Map<String, Object>> cellValues = new ArrayList<>(list.size());
			for (int i : list) {
				Cell cell = sheet.getCell(i, groupCol);
				cell.setValue(null);
				cellValues.add(AdjustModelUtil.packedUpdateCellMap(i, groupCol, null));
			}
			SpreadClientInvoker.invokeUpdataValueMethod(this.getClientViewProxy(), SPREAD_KEY, cellValues);
			// 数据发生了变化之后 需要将数据更新到服务端
			cacheSpreadModel();
			getView().showSuccessNotification(ResManager.loadKDString("\u6e05\u9664\u5206\u7ec4\u5b8c\u6210\u3002", "RptAdjustTemplateEditPlugin_34", "fi-bcm-formplugin", new Object[0]));
		}
	}

	/**
	 * Only a saved template can change state. The stored status is reloaded and a no-op change is
	 * refused. Otherwise status, modify time and modifier are saved, and the cached model is
	 * updated. The sheet is relocked, since only status "0" is editable, and the distribution
	 * cache of the model and scenario is cleared.
	 */
	private void actionEnable(boolean status) {
		if (this.isModifyStatus()) {
			this.getView().showTipNotification(ResManager.loadKDString("\u5e95\u7a3f\u53d1\u751f\u4e86\u53d8\u5316\uff0c\u9700\u5148\u4fdd\u5b58\u3002", "RptAdjustTemplateEditPlugin_35", "fi-bcm-formplugin", new Object[0]), 3000);
			return;
		}
		DynamicObject dy = BusinessDataServiceHelper.loadSingle(
				getRptAdjustTemplateModel().getId(),
				"bcm_papertemplate");
		if((status ? "1" : "0").equals(dy.getString("status"))) {
			String statusName = status ? OpItemEnum.ENABLE.getName() : OpItemEnum.DISABLE.getName();
			this.getView().showTipNotification(String.format(ResManager.loadKDString("\u72b6\u6001\u5df2%1$s\uff0c\u65e0\u9700\u518d%2$s\u3002", "RptAdjustTemplateEditPlugin_50", "fi-bcm-formplugin", new Object[0]), statusName, statusName));
			return;
		}
		dy.set("status", status ? "1" : "0");
		dy.set("modifytime", TimeServiceHelper.now());
		dy.set("modifier", RequestContext.get().getUserId());
		SaveServiceHelper.save(new DynamicObject[] {dy});
		String msg = status ? ResManager.loadKDString("\u542f\u7528\u6210\u529f\u3002", "RptAdjustTemplateEditPlugin_36", "fi-bcm-formplugin", new Object[0]) : ResManager.loadKDString("\u7981\u7528\u6210\u529f\u3002", "RptAdjustTemplateEditPlugin_37", "fi-bcm-formplugin", new Object[0]);
		getView().showSuccessNotification(msg);
		getRptAdjustTemplateModel().setStatus(status ? "1" : "0");
		cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
		refreshSheetStyle();
		setModifyStatus(false);
		// 清除分发数据时候的缓存
		AdjustTemplateHelper.clearDistributeMapFromAllCache(getModelId(), getRptAdjustTemplateModel().getScenarioId());
	}
	
	/**
	 * Opens the layout page modally with the serialized model and the cached sheet data; its
	 * result returns under "dim_setting".
	 */
	private void openDimSettingPage() {
		FormShowParameter param = new FormShowParameter();
		param.setFormId("bcm_adjust_layout");
		param.getOpenStyle().setShowType(ShowType.Modal);
		RptAdjustTemplateModel adjustModel = getRptAdjustTemplateModel();
		param.setCaption(ResManager.loadKDString("\u9875\u9762\u5e03\u5c40", "RptAdjustTemplateEditPlugin_38", "fi-bcm-formplugin", new Object[0]));
		param.setCloseCallBack(new CloseCallBack(this, "dim_setting"));
		param.setCustomParam("adjust_model", ObjectSerialUtil.toByteSerialized(adjustModel));
		// 需要设置以下参数
		param.setCustomParam("yearNum", null);
		param.setCustomParam("bussinessType", this.getModel().getValue("bussnesstype"));
		param.setCustomParam("merge", null);
		param.setCustomParam("effectSheet", getPageCache().get(KEY_SPREAD_MODEL));
		String openType = (String)this.getFormCustomParam("opentype");
		param.setCustomParam("opentype", openType);
		getView().showForm(param);
	}
	
	private void dealDimSetting(ClosedCallBackEvent evt) {
		if (evt.getReturnData() != null) {
			// 解决参数传递后删除底稿时 会触发维度属性值改变进行加载影响逻辑问题
			this.getPageCache().put("DIM_SETTING", "dimsetting");
			RptAdjustTemplateModel oldAdjustModel = getRptAdjustTemplateModel();
			Sheet oldSheet = getEffectiveSheet();
			batchLoadAfterDimSettingSheet(oldAdjustModel, oldSheet, (RptAdjustTemplateModel) evt.getReturnData());
			this.showFromView("bottom_template", "bcm_adjusttemplate_tmp");
			this.getPageCache().remove("DIM_SETTING");
		}
	}

	/**
	 * 批量加载维度设置页面关闭后发生维度变更后的底稿，只保留被影响的数据区域和表头行
	 * @param oldAdjustModel
	 * @param oldSheet
	 * @param newAdjustModel
	 */
	protected void batchLoadAfterDimSettingSheet(RptAdjustTemplateModel oldAdjustModel, Sheet oldSheet, RptAdjustTemplateModel newAdjustModel) {
		// Rebuilds the sheet for a changed dimension layout, keeping data. Non-empty old rows are
		// added to the effect rows. In those rows a column that was a common dimension gets the
		// old common member id, e.g. a common department of member 77 becomes 77 in each row.
		// Other columns present before copy their old values, formulas included. Currency is never
		// carried over.
		Map<String, Long> oldComMap = new HashMap<>(16);
		oldAdjustModel.getCommDimensionEntries().forEach(p -> {
			if (p.getMember() == null) {
				oldComMap.put(p.getNumber().equals("bcm_mergenode") ? "bcm_mergenode" : p.getDimension().getNumber(), 0L);
			} else {
				oldComMap.put(p.getNumber().equals("bcm_mergenode") ? "bcm_mergenode" : p.getDimension().getNumber(), p.getMember().getId());
			}
		});
		// Old row data is snapshotted and the state reset before initPage builds the new header
		// from the new model.
		int maxRow = oldSheet.getMaxRowCount();
		List<Integer> effectRows=getEffectRows();
		for (int i = 1; i <= maxRow; i++) {
			if(isEmptyRow(i)) {
				continue;
			}
			effectRows.add(i);
		}
		newAdjustModel.setSpreadJson(null);
		newAdjustModel.setData(null);
		rptAdjustTemplateModel = newAdjustModel;
		spread = null;
		indexMap = null;
		this.getPageCache().remove(KEY_SPREAD_MODEL);
		initPage();
		maxRow = Math.max(maxRow, getEffectiveSheet().getMaxRowCount());
		LinkedHashMap<String, Map<String, Object>> entryList = AdjustModelUtil.transSheetToEntry(oldSheet, true);
		indexMap = createOrGetIndexMap();
		Map<String, Integer> oldIndexMap = AdjustModelUtil.createOrGetIndexMap(oldSheet);
		oldIndexMap.remove("Currency");
		// The merge node, Entity and Account come first, then the other columns; the LinkedHashSet
		// drops repeats and keeps that order.
		Set<String> newCol = new LinkedHashSet<>(16);
		if(indexMap.containsKey("bcm_mergenode"))
			newCol.add("bcm_mergenode");
		newCol.add("Entity");
		newCol.add("Account");
		newCol.addAll(indexMap.keySet());
		for (int row = 1; row <= maxRow; row++) {
			for (String col : newCol) {
				if ("Currency".equals(col))
					continue;
				Cell cell = getEffectiveSheet().getCell(row, indexMap.get(col));
				if(effectRows.contains(row) && oldComMap.containsKey(col)) {
					cell.setValue(oldComMap.get(col));
				} else if(entryList.containsKey(row + "") && oldIndexMap.containsKey(col)) {
					if(entryList.get(row + "").get(col) instanceof BigDecimal) {
						AdjustModelUtil.setBigDecimalValue(cell, (BigDecimal)entryList.get(row + "").get(col));
					} else if(entryList.get(row + "").get(col) instanceof Map) {
						Map<String, Object> map = (Map<String, Object>)entryList.get(row + "").get(col);
						cell.setValue(map.get("value"));
						if(map.get("formula") != null)
							this.getAdjustSheetHandler().setFormula(row, indexMap.get(col), map.get("formula").toString());
					} else {
						cell.setValue(entryList.get(row + "").get(col));
					}
				} else {
					cell.setValue(null);
				}
				// Group number, sequence and source are pushed to the client as plain values;
				// every other column goes through the cell chain handler.
				if("groupnum".equals(col) || "dseq".equals(col) || "entrysource".equals(col)) {
					this.mergeInvokeUpdateValueCommands(Lists.newArrayList(AdjustModelUtil.packedUpdateCellMap(cell.getRow(), cell.getCol(), cell.getValue())));
				} else {
					handleCellChainEnvent(cell);
				}
			}
		}
		Optional<CommDimensionEntry> op = rptAdjustTemplateModel.getCommDimensionEntries().stream()
				.filter(comEntry -> comEntry.getNumber().equals("bcm_mergenode")).findFirst();
		// A changed merge node member is copied onto the model and the entity field.
		if (op.isPresent() && rptAdjustTemplateModel.getMergeId() != op.get().getMember().getId()) {
			rptAdjustTemplateModel.setMergeId(op.get().getMember().getId());
			getModel().setValue(ENTITY, op.get().getMember().getId());
		}
		cacheAdjustPaperTemplateModel(newAdjustModel);
		cacheSpreadModel();
	}

	/**
	 * An empty cache gives a new list, so callers can always add to the result.
	 */
	protected List<Integer> getEffectRows() {
		String cache = this.getPageCache().get(key_effectRow);
		if(StringUtils.isEmpty(cache)) {
			return new ArrayList<>(10);
		}
		return (List<Integer>)deSerializedBytes(cache);
	}

	/**
	 * PageCache中是否有修改的内容
	 */
	@Override
	protected boolean isModifyStatus() {
		// Reads the "modifyStatus" page cache entry; only "1" counts as modified.
		return "1".equals(this.getPageCache().get("modifyStatus"));
	}
	
	@Override
	protected void setModifyStatus(boolean isModifyStatus) {
		super.setModifyStatus(isModifyStatus);
		//没有权限时，隐藏保存和设置按钮
		if (Objects.equals(this.getView().getFormShowParameter().getCustomParam("nopermModify"), "true")) {
			this.getView().setVisible(false, "btn_addentry", "btn_save", "btn_layout", "btn_enable", "btn_disable");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		this.getModel().setDataChanged(true);
		String changesign = e.getProperty().getName();
		if (changesign.startsWith(f7KeyPrefix)) {
			String number = splitDimNumByF7key(changesign);
			for (CommDimensionEntry com : getRptAdjustTemplateModel().getCommDimensionEntries()) {
				if (!com.getDimension().getNumber().equalsIgnoreCase(number)) {
					continue;
				}
				DynamicObject temp = (DynamicObject)getModel().getValue(changesign);
				Member member = null;
				if(temp != null) {
					// 父节点重定向到明细成员
					IDNumberTreeNode node = AdjustDimRedirectHelper.getParentRedirectChildMember(getModelId(), com.getNumber(), temp);
					if((node != IDNumberTreeNode.NotFoundTreeNode && node.isLeaf())) {
						// 多选行字段引用系统变量 避免脏值
						if (DimTypesEnum.MYCOMPANY.getNumber().equals(com.getDimension().getNumber()) && SystemVarsEnum.isDimVarsByNumber(node.getNumber())
								&& !SystemVarsEnum.RELATE_ENTITY.getNumber().equals(node.getNumber())) {
							this.getView().showTipNotification(ResManager.loadKDString("\u8be5\u6210\u5458\u65e0\u6cd5\u7528\u4e8e\u5206\u5f55\u89e3\u6790\u3002", "RptAdjustTemplateEditPlugin_48", "fi-bcm-formplugin", new Object[0]));
							getModel().setValue(changesign, null);
						} else {
							member = TemplateDimSettingUtil.convertMemberTree2Member(node, DimensionServiceHelper.getDimMembEntityNumByDimNum(node.getDimNumber()));
							member.setDimension(com.getDimension());
							if (node.getId() != temp.getLong("id")) {
								// 如果指向变了 谨兼容 // 改值会触发动态属性变更
								getModel().setValue(e.getProperty().getName(), node.getId());
							}
						}
					} else {
						this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u660e\u7ec6\u6210\u5458\u3002", "RptAdjustTemplateEditPlugin_48", "fi-bcm-formplugin", new Object[0]));
						getModel().setValue(changesign, null);
					}
				}
				com.setMember(member);
				break;
			}
			cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
		} else if ("number".equals(changesign)) {
			// Number and name edits go straight into the cached model so save and layout see them.
			getRptAdjustTemplateModel().setNumber(e.getChangeSet()[0].getNewValue().toString());
			cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
		} else if ("name".equals(changesign)) {
			getRptAdjustTemplateModel().setName(e.getChangeSet()[0].getNewValue().toString());
			cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
		}
		this.setModifyStatus(true);
	}
	
	/**
	 * 如果仍然没有从缓存获取则获取传递的自定义参数
	 */
	@Override
	public long getModelId() {
		// Falls back to the KEY_MODEL_ID custom parameter and writes it into the model field when
		// the form has one; no id at all gives 0.
		Long modelId = super.getModelId();
        if(modelId == null || modelId == 0) {
            modelId = (Long)this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
            if(modelId != null && modelId != 0 && getPlugin().getView().getModel().getDataEntityType().getProperties().containsKey("model")) {
            	getModel().setValue("model", modelId);
            }
        }
        if(modelId == null) {
        	return 0L;
        }
        return modelId;
	}
	
    /**
     * 设置操作权限
     *
     * @param hasPerm 是否有权限
     */
    public void setOperationPerm(boolean hasPerm) {
        // Only "1" or "0" is stored; getOperationPerm also requires read-write data access.
        getPageCache().put(OPERATION_PERM_CONTROL, hasPerm ? "1" : "0");
    }
    
    /**
     * 获取操作权限
     */
    public boolean getOperationPerm() {
    	return PermEnum.READWRITE.getValue() == getDataPerm() && "1".equals(getPageCache().get(OPERATION_PERM_CONTROL));
    }
    
    /**
     * 设置数据权限
     *
     * @param dataPerm 数据权限
     */
    public void setDataPerm(int dataPerm) {
        getPageCache().put("DataPermControl", Integer.toString(dataPerm));
    }
    
    /**
     * 获取数据权限
     */
    public int getDataPerm() {
    	// No stored value counts as read-write.
    	String dataPerm= getPageCache().get("DataPermControl");
    	return dataPerm==null?PermEnum.READWRITE.getValue():Integer.parseInt(dataPerm);
    }
    /**
     * 记录日志
     *
     * @param opName
     * @param objNumber
     */
    @Override
    public void writeSuccessLog(String opName, String objNumber) {
        writeLog(opName, objNumber);
	}
    
    /**
     * After the checks pass and missing group numbers are filled, the client is asked for its
     * sheet JSON, which arrives in actionSave.
     */
    protected void invokeSaveEvent() {
    	if(checkActionsave()) {
    		preGenerateGroupNum();
    		Map<String, String> params = new HashMap<String, String>(16);
    		params.put("callback", "invokeAction");
    		params.put("invokemethod", "actionSave");
    		SpreadClientInvoker.invokeGetSpreadJsonMethod(this.getClientViewProxy(), SPREAD_KEY, params);
    	}
    }
    
	/**
	 * 预生成分组号，避免出现空的分组
	 */
	private void preGenerateGroupNum() {
		// Rows without a group number share one new number, one above the largest, but only when
		// some row is already grouped. Example: groups 1, 2 and two blanks make the blanks 3,
		// while a sheet with no groups is left as is.
		Sheet effectiveSheet = getEffectiveSheet();
		int maxRowCount = getEffectiveSheet().getMaxRowCount();
		Map<String, Integer> indexMap = createOrGetIndexMap();
		int groupNumColumn = indexMap.get("groupnum");
		List<Integer> noGroupNums = new ArrayList<>(10);
		int maxGroupNum = 0;
		for (int rowIndex = 1; rowIndex < maxRowCount; rowIndex++) {
			if (isEmptyRow(rowIndex))
				continue;
			String tempGroupNum = (String) effectiveSheet.getCell(rowIndex, groupNumColumn).getValue();
			if (StringUtils.isEmpty(tempGroupNum)) {
				noGroupNums.add(rowIndex);
			} else {
				maxGroupNum = Math.max(maxGroupNum, Integer.parseInt(tempGroupNum));
			}
		}
		if (!noGroupNums.isEmpty() && maxGroupNum > 0) {
			setGroupCellValue(noGroupNums,groupNumColumn,"" + ++maxGroupNum);
		}
		destory();
	}
	
	private void setGroupCellValue(List<Integer> list, int groupNumIndex,String str) {
		for (int i : list) {
			getAdjustSheetHandler().setCellValue(i, groupNumIndex, str);
		}
	}
	
	/**
	 * Requires operation permission and valid form fields. A number already used by another report
	 * adjustment template of the same model aborts the save with an exception, and a number
	 * against the number rule shows a message instead.
	 */
	private boolean checkActionsave() {
		if (!this.getOperationPerm()) {
			this.getView().showTipNotification(ResManager.loadKDString("\u5df2\u542f\u7528\u6216\u8005\u65e0\u6743\u9650\u4e0d\u53ef\u64cd\u4f5c\u3002", "RptAdjustTemplateEditPlugin_39", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		Optional<String> showTipMesg = ControlPropValidateUtil.validateData(getModel());
		if(showTipMesg.isPresent()) {
			this.getView().showTipNotification(showTipMesg.get());
			return false;
		}
		// check编码是否重复
		QFBuilder qfBuilder = new QFBuilder("id", "!=", getRptAdjustTemplateModel().getId());
		qfBuilder.and("model", "=", getModelId()).and("number", "=", getModel().getValue("number")).add("templatetype","=",TemplateCatalogEnum.PRTADJUST.getTemplatetype());
		if(QueryServiceHelper.exists("bcm_papertemplate", qfBuilder.toArray())) {
			throw new KDBizException(ResManager.loadKDString("\u7f16\u7801\u5df2\u5b58\u5728\u3002", "RptAdjustTemplateEditPlugin_40", "fi-bcm-formplugin", new Object[0]));
		}
		// 匹配当前编码是否符合条件
		if (!BCMNumberRule.checkNumber(getModel().getValue("number") + "")) {
			this.getView().showMessage(ResManager.loadKDString("\u6a21\u677f\u7f16\u7801\u4e0d\u53ef\u5305\u542b\u534a\u89d2\u6570\u5b57\u3001\u534a\u89d2\u5b57\u6bcd\u3001\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u4ee5\u5916\u7684\u5b57\u7b26\uff0c\u4e0d\u53ef\u4ee5\u534a\u89d2\u5c0f\u6570\u70b9\u3001\u534a\u89d2\u6a2a\u7ebf\u548c\u534a\u89d2\u4e0b\u5212\u7ebf\u5f00\u5934\uff0c\u5c0f\u6570\u70b9\u4e4b\u95f4\u5fc5\u987b\u6709\u5176\u4ed6\u5b57\u7b26\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u8bd5\u3002", "AdjustPaperTemplatePlugin_5", "fi-bcm-formplugin", new Object[0]));
			return false;
		}
		return true;
	}
	
	@Override
	protected void initSpreadValidators(AdjustSpreadValidatorExecute e) {
		super.initSpreadValidators(e);
		switch (e.getOperationKey()) {
		case "btn_save":
			e.addValidator(new AdjustPaperTemplateCheckValidator());
			e.addValidator(new AdjustCheckDimMemberPermSpreadValidator(RptAdjustTemplateEditPlugin.noCheckDimSet));
			break;
		default:
			break;
		}
	}
	
	/**
	 * A missing cache entry yields a new empty model that is cached at once, so later requests
	 * find the same instance state.
	 */
	protected RptAdjustTemplateModel getRptAdjustTemplateModel() {
		if (rptAdjustTemplateModel == null) {
			String serial = this.getPageCache().get(KEY_RPTADJUST_PARPER_TEMPLATE_MODEL);
			if (serial == null) {
				rptAdjustTemplateModel = new RptAdjustTemplateModel();
				cacheAdjustPaperTemplateModel(rptAdjustTemplateModel);
			} else {
				rptAdjustTemplateModel = (RptAdjustTemplateModel) deSerializedBytes(serial);
			}
		}
		return rptAdjustTemplateModel;
	}
	
	protected void cacheAdjustPaperTemplateModel(RptAdjustTemplateModel model) {
		this.getPageCache().put(KEY_RPTADJUST_PARPER_TEMPLATE_MODEL, toByteSerialized(model));
	}
	
	/**
	 * 判断当前行是否是空行 true->空行 false->非空行
	 *
	 * @param rowIndex
	 * @return
	 */
	protected boolean isEmptyRow(int rowIndex) {
		// A row is empty only when no dimension column holds a member and both debit and credit
		// are null.
		if (isEmpty4DimensionCol(rowIndex) && isEmpty4Value(rowIndex)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 判断当前单元格是指定的Colum的值和id是否为空
	 *
	 * @param rowIndex 行序号
	 * @return
	 */
	protected boolean isEmpty4DimensionCol(int rowIndex) {
		// Member presence, not cell text, decides emptiness, so text that never resolved to a
		// member still counts as empty.
		List<Integer> hasEntityCol = getDimensionCol(createOrGetIndexMap());
		Sheet effectiveSheet = getEffectiveSheet();
		for (int col : hasEntityCol) {
			Cell cell = effectiveSheet.getCell(rowIndex, col);
			if (cell.getMemberFromUserObject() == null || cell.getMemberFromUserObject().size() == 0) {
			} else {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Empty only when debit and credit are both null; isCheck starts true, so only the null checks
	 * decide.
	 */
	protected boolean isEmpty4Value(int rowIndex) {
		Boolean isCheck = true;
		Sheet effectiveSheet = getEffectiveSheet();
		Map<String, Integer> indexmap = this.createOrGetIndexMap();
		int indexDebit = indexmap.get("debit");
		int indexCredit = indexmap.get("credit");
		
		Cell debit = effectiveSheet.getCell(rowIndex, indexDebit);
		Cell credit = effectiveSheet.getCell(rowIndex, indexCredit);
		if (isCheck && debit.getValue() == null && credit.getValue() == null) {
			isCheck = true;
		} else {
			isCheck = false;
		}
		return isCheck;
	}
	
	/**
	 * 界面模板参数保存
	 */
	public void actionSave(String spreadJson) {

		// Called by the client with the sheet JSON. Header fields come from the form, every entry
		// gets a new global id and a missing common member becomes an empty Member. In one
		// transaction a new template gets id, creator, create time and a group equal to its id,
		// while an existing one is deleted and saved again under the same id. Any failure rolls
		// back and is rethrown.
		getRptAdjustTemplateModel().setJournaltype(Integer.parseInt(getValue("journaltype").toString()));
		getRptAdjustTemplateModel().setName(getValue("name").toString());
		getRptAdjustTemplateModel().setNumber(getValue("number").toString());
		getRptAdjustTemplateModel().setBalancetype(Integer.parseInt(getValue("balancetype").toString()));
		getRptAdjustTemplateModel().setLinkCreateType(getValue("linkcreatetype").toString());
		if (getValue("description") != null) {
			getRptAdjustTemplateModel().setDescription(getValue("description").toString());
		}
		RptAdjustTemplateModel rptAdjustTemplateModel = getRptAdjustTemplateModel();
		rptAdjustTemplateModel.getCommDimensionEntries().forEach(e -> {e.setId(GlobalIdUtil.genGlobalLongId());
			if (e.getMember() == null) {e.setMember(new Member());}
		});
		rptAdjustTemplateModel.getSpreadDimensionEntries().forEach(e -> e.setId(GlobalIdUtil.genGlobalLongId()));
		DynamicObject dy = rptAdjustTemplateModel.genDynamicObject();
		dy.set("executeorder", getFormCustomParam("executeorder", 99999));
		dy.set("spreadjson",spreadJson);
		dy.set("data", getSpreadModelSerial());
		DynamicObject permclass = (DynamicObject) getModel().getValue("permclass");
		dy.set("permclass", permclass);
		Arrays.stream(AdjustTemplateControlEnum.values()).filter(e -> e != AdjustTemplateControlEnum.EXECUTEORDER)
				.forEach(e -> dy.set(e.getNumber(), getModel().getValue(e.getNumber())));
		try (TXHandle tx = TX.required()) {
			try {
				long id = getRptAdjustTemplateModel().getId();
				if(!QueryServiceHelper.exists("bcm_papertemplate", id)) {
					// 新增
					id = GlobalIdUtil.genGlobalLongId();
					getRptAdjustTemplateModel().setId(id);
					getRptAdjustTemplateModel().setCreatorId(RequestContext.getOrCreate().getCurrUserId());
					getRptAdjustTemplateModel().setCreateTime(TimeServiceHelper.now());
					dy.set("id", id);
					dy.set("creator", getRptAdjustTemplateModel().getCreatorId());
					dy.set("createtime", getRptAdjustTemplateModel().getCreateTime());
					dy.set("group", id);
				} else {
					// 删除原有底稿
					DeleteServiceHelper.delete(dy.getDataEntityType().getName(),
							new QFilter[] { new QFilter("id", "=", id) });
				}
				// Overrides the value set from the custom parameter with the order cached on load,
				// or 99999.
				dy.set("executeorder", getTmplExecuteOrder());
				dy.set("modifytime", TimeServiceHelper.now());
				dy.set("modifier", RequestContext.getOrCreate().getCurrUserId());
				SaveServiceHelper.save(new DynamicObject[] {dy});
				// 权限分配类
				PermClassEntityHelper.savePermClassAndLog(dy, getModelId(), getBizAppId(), DataPermLogMultiLangEnum.DistributeObject_ADJUST_COMMON_TEMPLATE);
				getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "RptAdjustTemplateEditPlugin_41", "fi-bcm-formplugin", new Object[0]));
			} catch (Exception e) {
				tx.markRollback();
				throw new KDBizException(ThrowableHelper.toString(e));
			}
		}
		setModifyStatus(false);

		cacheAdjustPaperTemplateModel(getRptAdjustTemplateModel());
		this.preSaveClose();
		destory();
	}
	
	/**
	 * The order cached on load, or 99999 when none was stored.
	 */
	private BigDecimal getTmplExecuteOrder() {
		String s = this.getPageCache().get(KEY_EXECUTE_ORDER);
		if (s != null) {
			return new BigDecimal(s);
		}
		return new BigDecimal("99999");
	}
	
	/**
	 * F7 值发生变化后触发
	 * 
	 * @param newCell
	 */
	protected void afterF7ValueChanged(Cell newCell) {
		// 界面维度发生变化
		this.setModifyStatus(true);
		// The page is marked modified before account propagation.
		this.accDimChanged(newCell);
	}
	
    /**
     * 解析科目是要去更新表格
     *
     * @param newCell
     */
    private void accDimChanged(Cell newCell) {
        // Only an account cell drives the update. Its related member ids are read per dimension,
        // and each header column with a sign and a dimension in that map updates the same row's
        // cell. The sheet is cached and marked modified even for other dimensions.
        UserObject userObject = newCell.getUserObject();
        // 只有科目需要传递科目
        String entitysign = (String) userObject.get("entitysign");
        if ("bcm_accountmembertree".equals(entitysign)) {
            // 科目改变，重置维度
            Long accId = (Long) userObject.get("membid");
            Map<String, Set<Long>> accountDimValMap = AccountMemberUtil.getAccountDimValMapWithCache(accId, getModelId(), this.getPageCache());
            Sheet sheet = this.getEffectiveSheet();
            int maxCol = sheet.getMaxColumnCount();
            int row = newCell.getRow();
            for (int col = 0; col < maxCol; col++) {
                Cell headCell = sheet.getCell(0, col);
                String entityId = (String) headCell.getUserObject("entitysign");
                if (entityId != null) {
                    List<IDimension> dimensions = headCell.getDimensions();
                    if (dimensions != null && dimensions.size() > 0) {
                        IDimension dimension = headCell.getDimension(0);
                        String number = dimension.getNumber();
                        Collection<Long> dimIds = accountDimValMap.get(number);
                        if (dimIds != null) {
                            Cell dimCell = sheet.getCell(row, col);
                            updateCell(dimension, dimCell, entityId, dimIds);
                        }
                    }
                }
            }
        }
		this.cacheSpreadModel();
		setModifyStatus(true);
	}

	/**
	 * 科目单元格变化后更新孤穴单元格的维度
	 *
	 * @param cell 孤穴维度单元格
	 */
	private void updateCell(IDimension dimension, Cell cell, String entityId, Collection<Long> dimId) {
		// ID在dimIds中的同时也是明细的成员已经被筛选，需要直接带入
		QFilter idFilter = new QFilter("id", "in", dimId);
		// A single leaf among the related ids is filled in automatically. Otherwise the cell is
		// cleared only when its member is not among them, so ids 11 and 12 keep a cell holding 11.
		QFilter leafFiler = new QFilter("isleaf", "=", "1");
		DynamicObjectCollection dync = QueryServiceHelper.query(entityId, "id,name,number,isleaf",
				new QFilter[] { idFilter, leafFiler });
		if (dync.size() == 1) {
			DynamicObject dyn = dync.get(0);
			kd.fi.bcm.business.template.model.Dimension dimCopy = new kd.fi.bcm.business.template.model.Dimension();
			dimCopy.setName(dimension.getName());
			dimCopy.setNumber(dimension.getNumber());
			dimCopy.setShortNumber(dimension.getUqCode());
			dimCopy.setMemberEntityNumber(entityId);
			cell.clearMembersOfUserObject();
			cell.getDimensions().clear();
			getAdjustSheetHandler().setDimensionCellValue(cell.getRow(), cell.getCol(), dimCopy, dyn.getLong("id"), null);
		} else if(cell != null && cell.getUserObject() != null) {
			UserObject userObject = cell.getUserObject();
			Long membid = (Long) userObject.get("membid");
			// 清空前之前判断membid是否存在于科目去重后的维度成员中,以免科目改回之前else图片变空
			if(!dimId.contains(membid)) {
				cell = getAdjustSheetHandler().setCellValue(cell.getRow(), cell.getCol(), null);
				cell.clearMembersOfUserObject();
				cell.getDimensions().clear();
			}
		}
	}
	
	protected boolean isAddNew() {
		// New only when opened in add-new status without a template_id; an add-new call with a
		// template id loads that template.
		return OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus()) && getFormCustomParam("template_id") == null;
	}
	
	@Override
	public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		super.beforeF7Select(event);
		String key = event.getProperty().getName();
		if ("bcm_audittrialmembertree_audittrail".equalsIgnoreCase(key)) {
			QFilter qf = new QFilter("model", "=", getAdjustModel().getModelId());
			qf.and("isleaf", "=", "1");
			// 数据来源
			qf.and("datasource", "=", "3");
			qf.and("storagetype","!=",StorageTypeEnum.SHARE.index);
			if (event.getCustomQFilters() == null){
				event.setCustomQFilters(new ArrayList());
			}
			event.getCustomQFilters().add(qf);
		}else if(key.startsWith("bcm_userdefinedmembertree")) {
			@SuppressWarnings("unchecked")
            Map<String,Object> f7map =(Map<String,Object>)SerializationUtils.fromJsonString(this.getPageCache().get(f7MapCACHEKEY),Map.class);
            Long dimId=Long.parseLong(String.valueOf(f7map.get(splitDimNumByF7key(key))));
			event.getCustomQFilters().add(new QFilter("dimension.id","=",dimId));
		}
		if("bcm_mycompanymembertree_mycompany".equals(key)) {
			BasedataEditSingleMemberF7 source = (BasedataEditSingleMemberF7)event.getSource();
			source.setIncludeVar(true);
		}
	}

	@Override
	protected ISpreadAction getSpreadDataModelService() {
		return new SpreadDataModel(this);
	}

	@Override
	public void showFormulaPanel(int row, int col) {
		if (getSpreadSelector().getSelections() != null && getSpreadSelector().getSelections().size() > 1) {
			getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u5355\u4e2a\u5355\u5143\u683c\u3002", "RptAdjustTemplateEditPlugin_42", "fi-bcm-formplugin", new Object[0]));
			return;
		}
		if (getEffectiveSheet() == null || row < 0 || col < 0) {
			return;
		}
		Cell cell = getEffectiveSheet().getCell(row, col);
		if (!checkCanAddFormula(row, col)) {
			return;
		}
		String formula = cell.getFormula();
		// 设置当前公式单元格
		if (StringUtils.isEmpty(formula)) {
			// 打开公式列表
			showFormulaList(formula);
		} else {
			try {
				// 去除控制符
				// 解析公式后再打开
				formula = formula.replaceAll("\\p{C}", "");
				Expression e = ExcelFormulaPaserHelper.parse(formula);
				this.openFormulaEdit(e, formula);
			} catch (Exception ee) {
				throw new KDBizException(ResManager.loadKDString("\u516c\u5f0f\u89e3\u6790\u9519\u8bef\u3002", "RptAdjustTemplateEditPlugin_43", "fi-bcm-formplugin", new Object[0]));
			}
		}
	}
    
    /**
     * A cell holding unit, date or currency preparation info is refused, and any other existing
     * formula is allowed. An empty cell may take a formula only in debit, credit or an unmapped
     * column.
     */
    private boolean checkCanAddFormula(int row, int col) {
    	String formula = getEffectiveSheet().getCell(row, col).getFormula();
    	if(formula != null) {
	    	if (formula.startsWith(WeaveInfoEnum.UNIT.getFormlua()) || formula.startsWith(WeaveInfoEnum.DATE.getFormlua()) || formula.startsWith(WeaveInfoEnum.CURRENCY.getFormlua())) {
	            this.getView().showTipNotification(ResManager.loadKDString("\u6b64\u5355\u5143\u683c\u5df2\u5305\u542b\u7f16\u5236\u4fe1\u606f\uff0c\u4e0d\u53ef\u6dfb\u52a0\u516c\u5f0f\u3002", "RptAdjustTemplateEditPlugin_44", "fi-bcm-formplugin", new Object[0]));
	            return false;
	        }
	        return true;
    	}
        Integer debitIndex = createOrGetIndexMap().get("debit");
        Integer creditIndex = createOrGetIndexMap().get("credit");
        if (debitIndex == col || creditIndex == col || !createOrGetIndexMap().containsValue(col)) {
        	return true;
        }
        this.getView().showTipNotification(ResManager.loadKDString("\u6b64\u5355\u5143\u683c\uff0c\u4e0d\u53ef\u6dfb\u52a0\u516c\u5f0f\u3002", "RptAdjustTemplateEditPlugin_45", "fi-bcm-formplugin", new Object[0]));
        return false;
    }
        
	public void showFormulaList(String formula) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bcm_formulapicker");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The picker is limited to the formulaNumbers list and offers BN, with the current formula
		// preset; its result returns as "selectFormula".
		parameter.setCustomParam("filter",StringUtil.join(formulaNumbers, ","));
		parameter.setCustomParam("containsbn", true);
		parameter.setStatus(OperationStatus.EDIT);
		parameter.setCustomParam("KEY_MODEL_ID", getModelId());//表单传递模型ID
		parameter.setCustomParam("txtadvance", formula);
		CloseCallBack closeCallBack = new CloseCallBack(this, "selectFormula");
		parameter.setCloseCallBack(closeCallBack);
		getView().showForm(parameter);
	}
	
    private void openFormulaEdit(Expression e, String formula) {
    	// Binary expressions and unregistered functions fall back to the formula list. A function
    	// registered in FormulaConfig opens its guide page with the lower-cased formula, returning
    	// as "setFormula".
    	if (e instanceof BinaryOperationExpr) {
    		showFormulaList(formula);
    	} else if (e instanceof FunctionExpr) {
    		String selectedNodeNumber = ((FunctionExpr) e).getFuncionName().toLowerCase(Locale.ENGLISH);
    		// 仅取数函数才能弹框
    		boolean exitformula = FormulaConfig.getInstance().getFormulaList().stream().anyMatch(f -> selectedNodeNumber.equals(f.get("number").toLowerCase(Locale.ENGLISH)));
    		if (exitformula) {
    			FormShowParameter showParameter = new FormShowParameter();
    			String formulaName = ResourcesLoaderUtil.getFormulaByNumber(selectedNodeNumber).getNumber();
    			ShowFormulaUtil.selectGuidePage(formulaName, showParameter, getModelId());
    			showParameter.getOpenStyle().setShowType(ShowType.Modal);
    			showParameter.setStatus(OperationStatus.EDIT);
    			showParameter.setCustomParam("accttype", selectedNodeNumber);
    			showParameter.setCustomParam("KEY_MODEL_ID", getModelId());
    			if(formula != null)
        			showParameter.setCustomParam("formula", ShowFormulaUtil.formula2LowerCase(formula));
    			CloseCallBack closeCallBack = new CloseCallBack(this, "setFormula");
    			showParameter.setCloseCallBack(closeCallBack);
    			getView().showForm(showParameter);
    		} else {
    			showFormulaList(formula);
    		}
    	} else {
    		showFormulaList(formula);
    	}
    }
    
    /**
     * 不做版本化，直接返回全部数据
     */
    @Override
    protected DynamicObjectCollection doEntityVersion(String entitysign, Collection<DynamicObject> dys) {
    	// Every given object is returned without versioning.
    	DynamicObjectCollection allData = new DynamicObjectCollection();
		allData.addAll(dys);
    	return allData;
    }
    
    @Override
    protected void RemoveOrAddRowCol(NotifyEvent e) {
    	super.RemoveOrAddRowCol(e);
		// A completed row or column insert or removal marks the page modified.
		if (!e.isCancel()) {
			this.setModifyStatus(true);
		}
    }
}

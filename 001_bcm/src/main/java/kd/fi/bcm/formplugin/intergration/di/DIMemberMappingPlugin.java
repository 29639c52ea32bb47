package kd.fi.bcm.formplugin.intergration.di;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.common.enums.integration.DimMappTypeEnum;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * The member mappings of one dimension mapping (custom parameter "dimmapid"), kept in a sheet
 * (spreadsheet control "spreadap"): the sheet of the mapping's kind is laid out when the form
 * opens and shows the mapping's member mappings; the client posts the cells the user edits (custom
 * event "updateValue": a JSON list of {r, c, v}); saving (toolbar item "btn_save") checks the sheet
 * and keeps its rows as the mapping's member mappings. The special mappings have their sheet here.
 */
public class DIMemberMappingPlugin extends AbstractBaseFormPlugin {

	private static final String SPREAD_KEY = "spreadap";
	private static final String SHEET_CACHE = "memmap_sheet";
	private static final String VO_CACHE = "memmap_vo";
	private static final String BTN_SAVE = "btn_save";

	/**
	 * This is only a per-request copy of the sheet. Every change must be followed by keepSheet, or
	 * the next request reloads the older sheet from the page cache.
	 */
	private transient Sheet sheet;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addItemClickListeners("toolbarap");
		// the sheet's client part: the cells the user edits arrive from it as custom events
		getControl(SPREAD_KEY);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A missing "dimmapid" gives id 0, which loads nothing and ends in the error below.
		DynamicObject dimMap = BusinessDataServiceHelper.loadSingle(getDimMapId(), "bcm_isdimmap");
		if (dimMap == null) {
			throw new KDBizException(ResManager.loadKDString("维度映射不存在。", "DIMemberMappingPlugin_0",
					"fi-bcm-formplugin"));
		}
		// getSchemeId reads this cache and returns 0 until it is set here.
		getPageCache().put("schemeId", String.valueOf(dimMap.getLong("scheme.id")));
		// The dimensions go into the page cache so later requests, such as save, can lay out and
		// read the sheet without reloading the mapping.
		getPageCache().put(VO_CACHE, ObjectSerialUtil.toByteSerialized(MemAndComVO.of(dimMap)));
		sheet = new Sheet();
		DiAbstractMemMapSheetHandel handler = handler(dimMap.getString("mappedtype"));
		if (handler == null) {
			getView().showTipNotification(ResManager.loadKDString("该映射类型没有成员映射表格。", "DIMemberMappingPlugin_1",
					"fi-bcm-formplugin"));
			// Returning here leaves the sheet cache empty, so getSheet later gives a new blank
			// sheet.
			return;
		}
		// build must come first: it indexes the code columns that loadMappings writes into.
		// keepSheet comes last so the filled sheet is cached.
		handler.build();
		loadMappings(handler);
		keepSheet();
	}

	/** Fills the data rows with the mapping's member mappings: target code, then the source codes. */
	private void loadMappings(DiAbstractMemMapSheetHandel handler) {
		// Rows are written from just below the two header rows and are not checked against maxrow.
		int row = DiAbstractMemMapSheetHandel.FIRST_DATA_ROW;
		for (DynamicObject map : QueryServiceHelper.query("bcm_ismembermap", "targetdim,targetnumber,srcnumber",
				new QFilter("dimmap", "=", getDimMapId()).toArray(), "id")) {
			MemAndComVO.Node target = null;
			for (MemAndComVO.Node n : getMemAndComVO().getTargetPro()) {
				if (n.getId() == map.getLong("targetdim")) {
					target = n;
				}
			}
			Integer targetCol = target == null ? null : handler.targetSignColIndex.get(handler.buildEntityNameByNode(target));
			// A mapping whose target dimension has no column in this sheet is skipped and takes no
			// row.
			if (targetCol == null) {
				continue;
			}
			sheet.getCell(row, targetCol).setValue(map.getString("targetnumber"));
			// The -1 limit keeps trailing empty parts, e.g. "A,,B," gives ["A","","B",""]. Parts
			// fill the source columns in column order; missing parts become "" and extra parts are
			// dropped.
			String[] sources = map.getString("srcnumber").split(",", -1);
			int i = 0;
			for (Integer col : handler.srcSignColIndex.values()) {
				sheet.getCell(row, col).setValue(i < sources.length ? sources[i] : "");
				i++;
			}
			row++;
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		if ("updateValue".equals(e.getEventName())) {
			// Each entry must be an object {r, c, v}; v is stored exactly as the client sent it.
			for (Object o : JSON.parseArray(e.getEventArgs())) {
				JSONObject cell = (JSONObject) o;
				getSheet().getCell(cell.getIntValue("r"), cell.getIntValue("c")).setValue(cell.get("v"));
			}
			// The sheet is cached once, after all edited cells are applied.
			keepSheet();
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		if (BTN_SAVE.equals(evt.getItemKey())) {
			// The mapping type is read again from the database on each save.
			DynamicObject dimMap = QueryServiceHelper.queryOne("bcm_isdimmap", "mappedtype",
					new QFilter("id", "=", getDimMapId()).toArray());
			DiAbstractMemMapSheetHandel handler = dimMap == null ? null : handler(dimMap.getString("mappedtype"));
			if (handler == null) {
				return;
			}
			try {
				// Only KDBizException from the checks becomes an error notice; any other exception
				// propagates.
				handler.save();
				getView().showSuccessNotification(ResManager.loadKDString("保存成功。", "DIMemberMappingPlugin_2",
						"fi-bcm-formplugin"));
			} catch (KDBizException ex) {
				getView().showErrorNotification(ex.getMessage());
			}
			// The sheet is cached after both success and failure, so cells that save filled in
			// stay in the cache.
			keepSheet();
		}
	}

	private DiAbstractMemMapSheetHandel handler(String mappedType) {
		// Only the special mapping type has a sheet. For any other type, opening shows a tip and
		// saving does nothing.
		return DimMappTypeEnum.SPECIAL.getCode().equals(mappedType) ? new DiSpecialMemMapSheetHandel(this) : null;
	}

	/** The dimensions the mapping's sheet lays out. */
	public MemAndComVO getMemAndComVO() {
		return (MemAndComVO) ObjectSerialUtil.deSerializedBytes(getPageCache().get(VO_CACHE));
	}

	/** The proxy of the client, to send the spreadsheet control its methods. */
	public IClientViewProxy getClientViewProxy() {
		return getView().getService(IClientViewProxy.class);
	}

	/** The sheet of the form (kept in the page cache between requests). */
	public Sheet getSheet() {
		if (sheet == null) {
			sheet = (Sheet) ObjectSerialUtil.deSerializedBytes(getPageCache().get(SHEET_CACHE));
			if (sheet == null) {
				sheet = new Sheet();
			}
		}
		return sheet;
	}

	public String getSpreadKey() {
		return SPREAD_KEY;
	}

	/** The id of the dimension mapping the form works on. */
	public long getDimMapId() {
		Object id = getFormCustomParam("dimmapid");
		// A non-numeric parameter makes Long.parseLong throw NumberFormatException.
		return id == null ? 0L : Long.parseLong(id.toString());
	}

	/** The id of the scheme of the dimension mapping. */
	public long getSchemeId() {
		String id = getPageCache().get("schemeId");
		return id == null ? 0L : Long.parseLong(id);
	}

	private void keepSheet() {
		getPageCache().put(SHEET_CACHE, ObjectSerialUtil.toByteSerialized(getSheet()));
	}
}

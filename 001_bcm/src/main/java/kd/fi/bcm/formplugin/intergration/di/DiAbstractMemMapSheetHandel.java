package kd.fi.bcm.formplugin.intergration.di;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * The member-mapping sheet of one kind of dimension mapping: a handler lays out the sheet (two
 * header rows, then one mapping a row), checks it before it is saved and fills in what it adds.
 * The code column of each dimension carries the user object "entitysign" (the dimension's entity
 * and number), which tells the target columns (before the first source column) from the source
 * columns. Saving keeps one member mapping (bcm_ismembermap) per row and target dimension: the
 * target member, the source members joined by ",", and the compute relation and weight when the
 * sheet has them.
 */
public abstract class DiAbstractMemMapSheetHandel {

	/** The first row of data, below the two header rows. */
	protected static final int FIRST_DATA_ROW = 2;
	/**
	 * This page-cache key holds the column index of the first source column. It is set through
	 * cacheFirstSrcCol while the sheet is laid out.
	 */
	private static final String FIRST_SRC_COL = "firstSrcCol";

	protected final DIMemberMappingPlugin plugin;
	protected final String spreadKey;
	/** The rows the sheet offers for data. */
	protected int maxrow = 200;
	/** The code column of each target dimension, by entity sign. */
	protected final Map<String, Integer> targetSignColIndex = new LinkedHashMap<>();
	/** The code column of each source dimension, by entity sign. */
	protected final Map<String, Integer> srcSignColIndex = new LinkedHashMap<>();

	protected DiAbstractMemMapSheetHandel(DIMemberMappingPlugin plugin) {
		this.plugin = plugin;
		this.spreadKey = plugin.getSpreadKey();
	}

	protected abstract void buildSheet();

	protected abstract void checkBeforeSave(Map<String, Integer> maxOrderMap);

	protected abstract void fillData(Map<String, Integer> maxOrderMap);

	/** Whether the sheet has a level column. */
	protected abstract boolean showLevel();

	/** Whether the sheet has an order column. */
	protected abstract boolean showOrder();

	/** Lays out the sheet and reads which columns hold which dimension. */
	public void build() {
		// buildSheet must cache the first source column before indexColumns runs. Otherwise every
		// signed column is taken as a target.
		buildSheet();
		indexColumns();
	}

	/** Checks the sheet, fills it in and keeps its rows as the mapping's member mappings. */
	public void save() {
		// A handler is made fresh on each request, so the column indexes are re-read from the
		// cached sheet before anything else.
		indexColumns();
		// The check fills this map and passes it on to fillData.
		Map<String, Integer> maxOrderMap = new HashMap<>(8);
		checkBeforeSave(maxOrderMap);
		fillData(maxOrderMap);
		MemAndComVO vo = plugin.getMemAndComVO();
		long dimMapId = plugin.getDimMapId();
		long schemeId = plugin.getSchemeId();
		int computeCol = -1;
		int weightCol = -1;
		for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
			// Column signs sit on the second header row (row 1).
			Object sign = getSheet().getCell(1, col).getUserObject("entitysign");
			if ("_enum_computeoprt".equals(sign)) {
				computeCol = col;
			} else if ("weight".equals(sign)) {
				weightCol = col;
			}
		}
		List<DynamicObject> rows = new ArrayList<>();
		for (int row = FIRST_DATA_ROW; row < getSheet().getMaxRowCount(); row++) {
			// Blank rows are skipped, so gaps between data rows are allowed.
			if (isAllNone(row)) {
				continue;
			}
			List<String> sources = new ArrayList<>();
			for (Integer col : srcSignColIndex.values()) {
				// Empty source cells are kept as "", so positions stay aligned with the columns.
				// "A", "", "C" joins to "A,,C", which loading splits back.
				sources.add(text(getSheet().getCell(row, col)));
			}
			for (MemAndComVO.Node node : vo.getTargetPro()) {
				Integer col = targetSignColIndex.get(buildEntityNameByNode(node));
				String target = col == null ? "" : text(getSheet().getCell(row, col));
				// A row gives one mapping for each non-empty target column; a row with no target
				// gives none.
				if (target.isEmpty()) {
					continue;
				}
				DynamicObject map = BusinessDataServiceHelper.newDynamicObject("bcm_ismembermap");
				map.set("scheme", schemeId);
				map.set("dimmap", dimMapId);
				map.set("targetdim", node.getId());
				map.set("targetnumber", target);
				map.set("srcnumber", String.join(",", sources));
				if (computeCol >= 0) {
					map.set("computeoprt", text(getSheet().getCell(row, computeCol)));
				}
				if (weightCol >= 0 && !text(getSheet().getCell(row, weightCol)).isEmpty()) {
					// Non-numeric weight text throws NumberFormatException here, before the
					// transaction, so the stored mappings are left untouched.
					map.set("weight", new BigDecimal(text(getSheet().getCell(row, weightCol))));
				}
				rows.add(map);
			}
		}
		// Delete and save run in one transaction, so the whole set is replaced or not at all. An
		// empty sheet deletes every mapping of the dimension mapping.
		try (TXHandle tx = TX.required()) {
			try {
				DeleteServiceHelper.delete("bcm_ismembermap", new QFilter("dimmap", "=", dimMapId).toArray());
				SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
			} catch (Throwable e) {
				// The rollback is marked before rethrowing, so closing the handle does not commit
				// the delete.
				tx.markRollback();
				throw e;
			}
		}
	}

	/** The sheet of the form. */
	protected Sheet getSheet() {
		return plugin.getSheet();
	}

	/** The sign of a dimension's column: the entity of its members and its number. */
	protected String buildEntityNameByNode(MemAndComVO.Node node) {
		return node.getEntity() + "." + node.getNumber();
	}

	/** Whether the sheet has the compute relation and weight columns. */
	protected boolean showComputeOprt() {
		return plugin.getMemAndComVO().isComputeOprt();
	}

	/** Keeps the column of the first source dimension. */
	protected void cacheFirstSrcCol(int col) {
		plugin.getPageCache().put(FIRST_SRC_COL, String.valueOf(col));
	}

	/** The style of the header rows (bold on grey) or of the data rows. */
	protected Map<String, Object> getStyleMap(boolean header) {
		Map<String, Object> style = new HashMap<>(4);
		style.put(SpreadProperties.SetCellStyleMethod.BACKCOLOR.k(), header ? "#D9D9D9" : "#FFFFFF");
		style.put(SpreadProperties.SetCellStyleMethod.HALIGN.k(), header ? 1 : 0);
		if (header) {
			style.put(SpreadProperties.SetCellStyleMethod.FONTWEIGHT.k(), "bold");
		}
		return style;
	}

	/** Whether every cell of the row is empty. */
	protected boolean isAllNone(int row) {
		for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
			if (!cellIsNull(getSheet().getCell(row, col))) {
				return false;
			}
		}
		return true;
	}

	/** Whether the cell holds nothing (no value, or blanks). */
	protected boolean cellIsNull(Cell cell) {
		// A cell of only blanks counts as empty.
		return cell == null || cell.getValue() == null || cell.getValue().toString().trim().isEmpty();
	}

	/** Reads which code column holds which dimension from the header's user objects. */
	private void indexColumns() {
		targetSignColIndex.clear();
		srcSignColIndex.clear();
		String first = plugin.getPageCache().get(FIRST_SRC_COL);
		// With no cached first source column, every signed column is indexed as a target.
		int firstSrc = first == null ? Integer.MAX_VALUE : Integer.parseInt(first);
		for (int col = 0; col < getSheet().getMaxColumnCount(); col++) {
			Object sign = getSheet().getCell(1, col).getUserObject("entitysign");
			// The compute relation and weight columns carry signs too but are not dimensions, so
			// they are kept out of both indexes.
			if (sign == null || "_enum_computeoprt".equals(sign) || "weight".equals(sign)) {
				continue;
			}
			// Columns left of the first source column are targets; that column and everything to
			// its right are sources.
			if (col < firstSrc) {
				targetSignColIndex.put(sign.toString(), col);
			} else {
				srcSignColIndex.put(sign.toString(), col);
			}
		}
	}

	private static String text(Cell cell) {
		return cell == null || cell.getValue() == null ? "" : cell.getValue().toString().trim();
	}
}

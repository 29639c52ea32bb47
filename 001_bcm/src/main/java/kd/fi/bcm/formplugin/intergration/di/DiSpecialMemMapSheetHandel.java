/*
 * Builds the header of the special member mapping spreadsheet and checks its data rows before
 * saving. Row 0 holds the target-system and source-system titles. Row 1 holds a code column and a
 * name column for each target member, then optional compute-relation and weight columns, then the
 * same code and name pair for each source member. All spreadsheet calls go through one batched
 * invoker that is sent at the end. The save check needs every non-empty data row to have at least
 * one target cell and one source cell filled. Level and order columns are switched off.
 */
package kd.fi.bcm.formplugin.intergration.di;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.integration.mapping.MemAndComVO;
import kd.fi.bcm.formplugin.spread.SpreadEasyInvoker;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.js.SpreadProperties;

/**
 * 特殊成员映射.
 */
public class DiSpecialMemMapSheetHandel extends DiAbstractMemMapSheetHandel {

	public DiSpecialMemMapSheetHandel(DIMemberMappingPlugin plugin) {
		super(plugin);
	}

	@Override
	protected void buildSheet() {
		// The sizes of the target and source node lists set both the column count and the span of
		// each title, so the header's layout depends entirely on this VO.
		MemAndComVO memAndComVO = plugin.getMemAndComVO();
		SpreadEasyInvoker invoker = new SpreadEasyInvoker(plugin.getClientViewProxy(), spreadKey);
		// Batch mode pairs with the startToInvoke call at the end of the method, which sends all
		// the queued header, span, width and style operations together.
		invoker.setBatch(true);

		// 目标系统：每个成员包含编码及名称两列
		int col = 0;
		// Title row 0 spans two columns per target member, e.g. 3 target members span columns 0
		// through 5.
		invoker.setSpan(0, col, 1, memAndComVO.getTargetPro().size() * 2);
		invoker.updataValue(0, col, ResManager.loadKDString("目标系统", "GroupMemMapSheetHandel_3", "fi-bcm-formplugin", new Object[0]));
		for (MemAndComVO.Node node : memAndComVO.getTargetPro()) {
			invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiGroupMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]), node.getName()));
			// Only the code column is tagged with an entitysign; the name column next to it has no
			// tag.
			getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(node));// 记录每列值的entity
			invoker.setColumnsWidth(col, 100);
			col++;
			invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称", "DiGroupMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]), node.getName()));
			invoker.setColumnsWidth(col, 150);
			col++;
		}

		//计算关系 权重
		if(showComputeOprt()) {
			invoker.updataValue(1, col, ResManager.loadKDString("计算关系","GroupMemMapSheetHandel_5", "fi-bcm-formplugin", new Object[0]));
			getSheet().getCell(1, col).setUserObject("entitysign", "_enum_computeoprt");
			// From row 2 down to maxrow, the compute-relation column uses F7 picker cells.
			invoker.setF7TypeCell(2, col, maxrow, 1, 0, 1);
			col++;
			invoker.updataValue(1, col, ResManager.loadKDString("权重","DiSimpleMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]));
			getSheet().getCell(1, col).setUserObject("entitysign", "weight");
			col++;
		}

		//记录第一个源成员列所在的列号
		cacheFirstSrcCol(col);
		
		// 源系统：每个成员包含编码及名称两列
		invoker.setSpan(0, col, 1, memAndComVO.getSourcePro().size() * 2);
		invoker.updataValue(0, col, ResManager.loadKDString("源系统", "GroupMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]));
		for (MemAndComVO.Node node : memAndComVO.getSourcePro()) {
			invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员编码", "DiGroupMemMapSheetHandel_1", "fi-bcm-formplugin", new Object[0]), node.getName()));
			getSheet().getCell(1, col).setUserObject("entitysign", buildEntityNameByNode(node));// 记录每列值的entity
			invoker.setColumnsWidth(col, 100);
			col++;
			invoker.updataValue(1, col, String.format(ResManager.loadKDString("%1$s成员名称", "DiGroupMemMapSheetHandel_2", "fi-bcm-formplugin", new Object[0]), node.getName()));
			invoker.setColumnsWidth(col, 150);
			col++;
		}

		// 冻结
		invoker.setFrozenSheet(2, 0, 0, 0, "#A2CD5A", 0);
		invoker.setStyle(0, 0, 2, col, getStyleMap(true));
		// 锁住表头
		invoker.lockCell(0,0,2,col);
		//文本
		Map<String, Object> styleMap = new HashMap<>();
		styleMap.put(SpreadProperties.SetCellStyleMethod.FORMAT.k(),"@");
		// The "@" format applies to the whole sheet down to maxrow, so entered codes are kept as
		// text and not read as numbers.
		invoker.setStyle(0, 0, maxrow, col, styleMap);
		invoker.startToInvoke();
	}

	@Override
	protected void checkBeforeSave(Map<String, Integer> maxOrderMap) {
		// Starts at row 2 to skip the two header rows. Rows that isAllNone reports as empty are
		// skipped entirely.
		for(int row = 2 ; row < getSheet().getMaxRowCount();row++) {
			if(isAllNone(row)) {
				continue ;
			}
			boolean allnull = true;
			// A single non-empty cell in any target tagged column is enough for the row to pass.
			for(Integer col : targetSignColIndex.values()) {
				Cell cell = getSheet().getCell(row, col);
				if(!cellIsNull(cell)) {
					allnull = false;
					break;
				}
			}
			if(allnull) {
				// The message reports row+1, so sheet row 2 appears as row 3 in the 1-based
				// numbering the user sees.
				throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行目标成员。", "DiSimpleMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]), row+1));
			}
			allnull = true;
			for(Integer col : srcSignColIndex.values()) {
				Cell cell = getSheet().getCell(row, col);
				if(!cellIsNull(cell)) {
					allnull = false;
				}
			}
			
			if(allnull) {
				throw new KDBizException(String.format(ResManager.loadKDString("请填写第%s行源成员。", "DiGroupMemMapSheetHandel_4", "fi-bcm-formplugin", new Object[0]), row+1));
			}
		}
		
	}


	@Override
	protected void fillData(Map<String, Integer> maxOrderMap) {

	}

	@Override
	protected boolean showLevel() {
		return false;
	}

	@Override
	protected boolean showOrder() {
		return false;
	}
}

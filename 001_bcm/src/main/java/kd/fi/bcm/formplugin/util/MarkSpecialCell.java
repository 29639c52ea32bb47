/*
 * Draws and clears area-border marks in a spreadsheet control on the client by sending
 * "setCellTag", formula and value calls through IClientViewProxy. For each PositionInfo of a
 * SpreadManager, the start and end corners of every base point's dynamic range are tagged with pos
 * 0 or 2 and a state flag. An extended area with no base points has the corners of its area range
 * tagged instead. Sequence areas and column-extending areas are gathered into sets and handed to
 * TemplateSeqUtil and TemplateExtDataAreaUtil, whose returned lists are then sent to the client. A
 * serialized SpreadManager kept in the page cache under OLDSPREAD lets drawMarkPoint clear the
 * previous layout before marking the new one, so cacheOldFloat has to run before that call for any
 * clearing to happen.
 */
package kd.fi.bcm.formplugin.util;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.ExcelUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.common.util.Point;
import kd.fi.bcm.formplugin.spread.SpreadClientInvoker;
import kd.fi.bcm.formplugin.template.util.TemplateExtDataAreaUtil;
import kd.fi.bcm.formplugin.template.util.TemplateSeqUtil;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.domain.view.builder.PositionInfo;
import kd.fi.bcm.spread.domain.view.builder.dynamic.BasePointInfo;

public class MarkSpecialCell {

    /**
     * Page-cache key under which cacheOldFloat stores the serialized SpreadManager and
     * drawMarkPoint reads it back, removing it when isclean is true.
     */
    public static final String OLDSPREAD = "oldspread";

    /**
     *
     * @param pif 入参可以是PositionInfo 或者BasePointInfo
     */
    public static void markSpecialCells(Object pif, boolean mark, IFormView view, String spreadkey) {
        List<BasePointInfo> baseinfo = null;
        PositionInfo positionInfo = null;
        // A PositionInfo with extend info leaves baseinfo null, and that null is what sends it to
        // the corner-only branch below; without extend info its base points are used.
        if (pif instanceof PositionInfo) {
            positionInfo = (PositionInfo)pif;
            if (positionInfo.getExtendInfo() == null) {
                baseinfo = positionInfo.getBasePoints();
            }
        } else if (pif instanceof BasePointInfo) {
            baseinfo = Collections.singletonList((BasePointInfo) pif);
        } else {
            // Any other argument type is rejected with a business exception rather than skipped.
            throw new KDBizException(ResManager.loadKDString("请传入PositionInfo或者BasePointInfo类型，如需支持其他类型请自行添加", "MarkSpecialCell_0", "fi-bcm-formplugin", new Object[0]));
        }
        // 拓展区域没有 BasePoint, 只标记区域的左上角和右下角
        if (positionInfo != null && baseinfo == null) {
            // ExcelUtils.pos2Point gives x as the column and y as the row, which is why "r" takes
            // y and "c" takes x.
            String[] split = positionInfo.getAreaRange().split(":");
            Point startPoint = ExcelUtils.pos2Point(split[0]);
            Point endPoint = ExcelUtils.pos2Point(split[1]);

            Map<String, Object> features = new HashMap<>();
            features.put("r",startPoint.y);
            features.put("c",startPoint.x);
            features.put("st",mark);
            // pos 0 tags the start corner and pos 2 the end corner, and "st" carries mark, so the
            // same calls draw when mark is true and clear when false; each corner goes in its own
            // one-element setCellTag call.
            features.put("pos",Lists.newArrayList(0));
            view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag", new Object[]{Lists.newArrayList(features)});
            Map<String, Object> features0 = new HashMap<>();
            features0.put("r",endPoint.y);
            features0.put("c",endPoint.x);
            features0.put("st",mark);
            features0.put("pos",Lists.newArrayList(2));
            view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag", new Object[]{Lists.newArrayList(features0)});
            // Returning here keeps an extended area out of the base-point loop.
            return;
        }

        if (baseinfo != null) {
            for (BasePointInfo base : baseinfo) {
                String range = base.getDynaRange();
                // The -1 defaults are always overwritten before use; a base point with an empty
                // dyna range sends nothing.
                int x_start = -1, y_start = -1, x_end = -1, y_end = -1;

                if (StringUtils.isNotEmpty(range)) {
                    String[] array = range.split(":");
                    // For a range such as "B3:D7", array[0] is "B3" and array[1] is "D7"; index 0
                    // of each pos2XY result feeds the column and index 1 the row.
                    int[] start = ExcelUtils.pos2XY(array[0]);
                    int[] end = ExcelUtils.pos2XY(array[1]);
                    x_start = start[0];
                    y_start = start[1];
                    x_end = end[0];
                    y_end = end[1];

                    Map<String, Object> features = new HashMap<>();
                    features.put("r",y_start);
                    features.put("c",x_start);
                    features.put("st",mark);
                    features.put("pos",Lists.newArrayList(0));
                    view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag", new Object[]{Lists.newArrayList(features)});
                    Map<String, Object> features0 = new HashMap<>();
                    features0.put("r",y_end);
                    features0.put("c",x_end);
                    features0.put("st",mark);
                    features0.put("pos",Lists.newArrayList(2));
                    view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag", new Object[]{Lists.newArrayList(features0)});
                }
            }
        }
    }

    /**
     * Stores a byte-serialized snapshot of the whole SpreadManager; a later call overwrites an
     * earlier snapshot under the same key.
     */
    public static void cacheOldFloat(IPageCache pageCache, SpreadManager spread) {
        pageCache.put(OLDSPREAD, ObjectSerialUtil.toByteSerialized(spread));
    }

    /**
     * Marks or clears (isMark) every area of sm in one pass; unlike drawMarkPoint it reads no
     * snapshot, always collects sequence areas, and calls the extended-data helper with
     * isFromTemplate true.
     */
    public static void dealSpecialCells(long modelId, IFormView view, SpreadManager sm, String spreadkey, boolean isMark) {
        Set<PositionInfo> positionInfos = new HashSet<>(16);
        Set<PositionInfo> extPositionInfos = new HashSet<>(16);
        for (PositionInfo pif : sm.getAreaManager().getPostionInfoSet()) {
            MarkSpecialCell.markSpecialCells(pif, isMark, view, spreadkey);
            if (pif.getSequenceInfo() != null) { // 序时簿
                positionInfos.add(pif);
            }
            // Only extended areas whose columns change are sent to the extended-data helper; the
            // rest get just the corner tags from markSpecialCells.
            if (pif.getExtendInfo() != null && pif.getExtendInfo().isColChange()) { // 有拓展列的模板
                extPositionInfos.add(pif);
            }
        }
        MarkSpecialCell.markSeqAreaCells(positionInfos, isMark, view, spreadkey, sm);
        MarkSpecialCell.markExtDataAreaCells(extPositionInfos, isMark, view, spreadkey, sm, modelId, true);
    }

    /**
     * Runs in two phases: first clears everything the cached old spread described, then marks
     * everything newspread describes. Clearing comes first so that cells shared by both layouts
     * end up marked rather than wiped.
     */
    public static void drawMarkPoint(IPageCache pageCache, IFormView view, SpreadManager newspread, String spreadkey, boolean isclean, boolean isFromTemplate) {
        String serial = pageCache.get(OLDSPREAD);
        Set<PositionInfo> positionInfos = new HashSet<>(16);
        Set<PositionInfo> extPositionInfos = new HashSet<>(16);
        // When no model id is cached, both phases skip the sequence and extended-area helpers and
        // only corner tags are sent.
        String modelStr = pageCache.get("KEY_MODEL_ID");

        if (StringUtils.isNotEmpty(serial)) {
            SpreadManager lastsm = (SpreadManager) ObjectSerialUtil.deSerializedBytes(serial);
            for (PositionInfo pif : lastsm.getAreaManager().getPostionInfoSet()) {
                markSpecialCells(pif, false, view, spreadkey);
                // Sequence areas are collected only for template callers; drawMarkPointForReport
                // passes isFromTemplate false.
                if (isFromTemplate && pif.getSequenceInfo() != null) {
                    positionInfos.add(pif);
                }
                if (pif.getExtendInfo() != null && pif.getExtendInfo().isColChange()) {
                    extPositionInfos.add(pif);
                }
            }
            if (StringUtils.isNotEmpty(modelStr)) {
                // The old areas are cleared with newspread passed to the helpers, not lastsm.
                markSeqAreaCells(positionInfos, false, view, spreadkey, newspread);
                markExtDataAreaCells(extPositionInfos, false, view, spreadkey, newspread, LongUtil.toLong(modelStr), isFromTemplate);
            }
        }
        // The sets are emptied so areas from the old spread are not marked again in the second
        // phase.
        positionInfos.clear();
        extPositionInfos.clear();
        for (PositionInfo pif : newspread.getAreaManager().getPostionInfoSet()) {
            markSpecialCells(pif, true, view, spreadkey);
            if (isFromTemplate && pif.getSequenceInfo() != null) {
                positionInfos.add(pif);
            }
            if (pif.getExtendInfo() != null && pif.getExtendInfo().isColChange()) {
                extPositionInfos.add(pif);
            }
        }
        if (StringUtils.isNotEmpty(modelStr)) {
            markSeqAreaCells(positionInfos, true, view, spreadkey, newspread);
            markExtDataAreaCells(extPositionInfos, true, view, spreadkey, newspread, LongUtil.toLong(modelStr), isFromTemplate);
        }

        // Once the snapshot is removed, a repeat call without a new cacheOldFloat skips the
        // clearing phase.
        if (isclean) {
            pageCache.remove(OLDSPREAD);
        }
    }

    /**
     * 后端批量绘制序时簿边界
     *
     * @param positionInfos 序时簿范围集合
     * @param mark          true：批量设置边框； false：批量清除边框
     * @param view          IFormView
     * @param spreadkey     spread控件key
     */
    public static void markSeqAreaCells(Set<PositionInfo> positionInfos, boolean mark, IFormView view, String spreadkey, SpreadManager newspread) {
        // 后端批量设置cell公式值格式
        if (positionInfos == null || positionInfos.isEmpty()) {
            // A null or empty set sends no client calls.
            return;
        }
        // The helper returns two lists: p1 is sent as formulas and p2 as values, in that order; a
        // null pair sends nothing.
        Pair<List<Map<String, Object>>, List<Map<String, Object>>> pair = TemplateSeqUtil.markSeqAreaCells(positionInfos, newspread, mark);
        if (pair != null) {
            SpreadClientInvoker.invokeSetFormulaMethod(view.getService(IClientViewProxy.class), spreadkey, pair.p1);
            SpreadClientInvoker.invokeUpdataValueMethod(view.getService(IClientViewProxy.class), spreadkey, pair.p2);
        }
    }

    /**
     * 后端批量绘制拓展列
     *
     * @param positionInfos   拓展列范围集合
     * @param mark            true：批量设置边框； false：批量清除边框
     * @param view            IFormView
     * @param spreadkey       spread控件key
     * @param newspread       SpreadManager
     * @param modelId         模型id
     * @param isFromTemplate  是否来自模板
     */
    public static void markExtDataAreaCells(Set<PositionInfo> positionInfos, boolean mark, IFormView view,
                                  String spreadkey, SpreadManager newspread, long modelId, boolean isFromTemplate) {
        // 后端批量设置cell公式值格式
        if (positionInfos == null || positionInfos.isEmpty()) {
            return;
        }
        // The helper returns three lists, sent as formulas, values and cell tags in that order; a
        // null tuple sends nothing.
        Tuple<List<Map<String, Object>>, List<Map<String, Object>>, List<Map<String, Object>>> tuple = TemplateExtDataAreaUtil.markExtDataAreaCells(positionInfos,
                newspread, mark, modelId, isFromTemplate);

        if (tuple != null) {
            SpreadClientInvoker.invokeSetFormulaMethod(view.getService(IClientViewProxy.class), spreadkey, tuple.p1);
            SpreadClientInvoker.invokeUpdataValueMethod(view.getService(IClientViewProxy.class), spreadkey, tuple.p2);
            SpreadClientInvoker.invokeMethod(view.getService(IClientViewProxy.class),
                    "setCellTag", spreadkey, tuple.p3);
        }
    }

    /**
     * Report variant: isFromTemplate is false, so sequence areas are skipped and the extended-data
     * helper is told the call is not from a template; the snapshot is removed afterwards.
     */
    public static void drawMarkPointForReport(IPageCache pageCache, IFormView view, SpreadManager newspread, String spreadkey) {
        drawMarkPoint(pageCache, view, newspread, spreadkey, true, false);
    }

    /**
     * Template variant: sequence areas are included and the snapshot is removed afterwards.
     */
    public static void drawMarkPoint(IPageCache pageCache, IFormView view, SpreadManager newspread, String spreadkey) {
        drawMarkPoint(pageCache, view, newspread, spreadkey, true, true);
    }

    /**
     * 清除给定区域的标记点边框
     *
     * @param pif      可以是PositionInfo、BasePointInfo 或者SpreadManager
     * @param view     IFormView
     * @param spreadkey  spread控件的key
     */
    public static void clearAreaMarkPoint(Object pif, IFormView view, String spreadkey) {
        // Starts as a mutable list because the SpreadManager branch appends to it; the other
        // branches replace it outright.
        List<BasePointInfo> baseinfo = new ArrayList<>();
        List<PositionInfo> positionInfoList = new ArrayList<>(16);
        if (pif instanceof PositionInfo) {
            baseinfo = ((PositionInfo) pif).getBasePoints();
        } else if (pif instanceof BasePointInfo) {
            baseinfo = Collections.singletonList((BasePointInfo) pif);
        } else if (pif instanceof SpreadManager) {
            for (PositionInfo ps : ((SpreadManager) pif).getAreaManager().getPostionInfoSet()) {
                baseinfo.addAll(ps.getBasePoints());
                // Only in the SpreadManager case do areas with extend info also get their whole
                // border cleared; a PositionInfo argument only clears its base points.
                if(ps.getExtendInfo() != null) {
                    positionInfoList.add(ps);
                }
            }
        } else {
            throw new KDBizException(ResManager.loadKDString("请传入PositionInfo或者BasePointInfo类型，如需支持其他类型请自行添加", "MarkSpecialCell_0", "fi-bcm-formplugin", new Object[0]));
        }
        // 拓展区域: 清除区域四条边上所有单元格的标记
        if(!positionInfoList.isEmpty()) {
            for (PositionInfo positionInfo : positionInfoList) {
                String[] split = positionInfo.getAreaRange().split(":");
                Point startPoint = ExcelUtils.pos2Point(split[0]);
                Point endPoint = ExcelUtils.pos2Point(split[1]);
                // Unlike markSpecialCells, which tags two corners, this clears every border cell:
                // each row gets its left column at pos 0 and right column at pos 2, then each
                // column its top row at pos 0 and bottom row at pos 2. An area of 3 rows by 4
                // columns makes 3 + 4 = 7 setCellTag calls of two entries each.
                for(int j = startPoint.y; j <= endPoint.y; j++) {
                    List<Map<String, Object>> list = new ArrayList<>(16);
                    list.add(getSetCellTagMap(j, startPoint.x, false, 0));
                    list.add(getSetCellTagMap(j, endPoint.x, false, 2));
                    view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag", new Object[]{list});
                }
                for(int i = startPoint.x; i <= endPoint.x; ++i) {
                    List<Map<String, Object>> list = new ArrayList<>(16);
                    list.add(getSetCellTagMap(startPoint.y, i, false, 0));
                    list.add(getSetCellTagMap(endPoint.y, i, false, 2));
                    view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag", new Object[]{list});
                }
            }
        }
        // Base-point ranges are cleared along all four edges the same way; an empty dyna range is
        // skipped.
        for (BasePointInfo base : baseinfo) {
            String range = base.getDynaRange();
            int x_start = -1, y_start = -1, x_end = -1, y_end = -1;

            if (StringUtils.isNotEmpty(range)) {
                String[] array = range.split(":");
                int[] start = ExcelUtils.pos2XY(array[0]);
                int[] end = ExcelUtils.pos2XY(array[1]);
                x_start = start[0];
                y_start = start[1];
                x_end = end[0];
                y_end = end[1];

                for(int j = y_start; j <= y_end; j++){
                    List<Map<String, Object>> list = new ArrayList<>(16);
                    list.add(getSetCellTagMap(j, x_start, false, 0));
                    list.add(getSetCellTagMap(j, x_end, false, 2));
                    view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag", new Object[]{list});
                }
                for(int i = x_start; i <= x_end; ++i){
                    List<Map<String, Object>> list = new ArrayList<>(16);
                    list.add(getSetCellTagMap(y_start, i, false, 0));
                    list.add(getSetCellTagMap(y_end, i, false, 2));
                    view.getService(IClientViewProxy.class).invokeControlMethod(spreadkey, "setCellTag", new Object[]{list});
                }
            }
        }
    }

    /**
     * 获取批量设置格式属性map
     *
     * @param r       行
     * @param c       列
     * @param st      是否设置
     * @param element 标记位置
     */
    public static Map<String, Object> getSetCellTagMap(int r, int c, boolean st, int element) {
        // Builds the entry shape setCellTag takes: "r" row, "c" column, "st" set or clear, and
        // "pos" a one-element list holding the mark position.
        Map<String, Object> features = new HashMap<>(16);
        features.put("r", r);
        features.put("c", c);
        features.put("st", st);
        features.put("pos", Lists.newArrayList(element));
        return features;
    }

}

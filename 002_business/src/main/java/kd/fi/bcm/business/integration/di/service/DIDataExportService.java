/*
 * Works on the comparison table of the execution's year and period. It reads the matched rows,
 * clears the trace, cube status and sum columns of a previous run, and groups the rows by their
 * target members in first-seen order. For each group it writes one cube cell and then updates that
 * group's rows. Leaf checks are cached per dimension and member for the call, and in add mode the
 * cell's present value is read through the same OlapConnection before writing. Because a group's
 * rows are updated only after its cell is written, a write that throws leaves that group and later
 * ones at status "0".
 */
package kd.fi.bcm.business.integration.di.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.olap.dataSources.OlapCommand;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.olap.dataSources.OlapDataReader;
import kd.bos.olap.dataSources.OlapDataWriter;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.olap.dataSources.SelectCommandInfo;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateContext;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;
import kd.fi.bcm.business.integrationnew.util.ISImportModeUtil;
import kd.fi.bcm.common.BCMConstant;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.integration.ISImpModeEnum;
import kd.fi.bcm.common.enums.integration.di.DIOlapDescEnum;

/**
 * The export step of a data-integration execution: the matched rows of the comparison table are
 * summed by their target members, and each sum goes into the model's cube cell of those members
 * (measure FMONEY). The first row of a group carries the group: the others point at it
 * (ftraceid), it holds the sum (columns "_sum_s") and whether the cell was written (folapstatus);
 * a group whose member is not a leaf is not written. A scheme whose import mode adds
 * (ISImpModeEnum.ADD) adds the sum to the cell's value; otherwise the sum replaces it.
 */
public class DIDataExportService {

	/**
	 * The measure that every cube read and write in this class uses.
	 */
	private static final String MEASURE = "FMONEY";

	private DIDataExportService() {
	}

	/** Exports the execution's matched rows; returns how many rows were exported and cells written. */
	public static String export(IntegrateContext ctx) {
		IntegrateEntity entity = ctx.getEntity();
		long schemeId = ctx.getOrgScheme().getSchemeId();
		long executeId = ctx.getExecuteId();
		DynamicObject scheme = DIIntegrationUtil.loadScheme(schemeId);
		Pair<String, String> tables = DIIntegrationUtil.getImportedTables(schemeId, entity.getYear().p2,
				entity.getPeriod().p2);
		String compareTable = tables.p2;
		String modelNumber = entity.getModel().p2;
		String metric = lower(scheme.getString("singlemetric"));
		String text = lower(scheme.getString("textfield"));
		List<String> columns = DIDataConvertService.columns(compareTable);
		Map<String, String> dimNumbers = new HashMap<>(16);
		for (String dim : MemberReader.getDimensionShortNumber2NumberMap(modelNumber).values()) {
			dimNumbers.put(dim.toLowerCase(Locale.ENGLISH), dim);
		}
		List<String> targets = new ArrayList<>();
		for (String column : columns) {
			// Names of three characters or fewer become empty, which matches no dimension.
			String name = column.length() > 3 ? column.substring(1, column.length() - 2) : "";
			if (column.endsWith("_t") && dimNumbers.containsKey(name)) {
				targets.add(name);
			}
		}
		// Without the "_s" column, a literal null is selected in its place, so the amount and text
		// always sit at positions targets.size()+1 and +2.
		boolean hasMetric = StringUtils.isNotEmpty(metric) && columns.contains("f" + metric + "_s");
		boolean hasText = StringUtils.isNotEmpty(text) && columns.contains("f" + text + "_s");
		List<String> read = new ArrayList<>();
		read.add("fidnew");
		for (String t : targets) {
			read.add("f" + t + "_t");
		}
		read.add(hasMetric ? "f" + metric + "_s" : "null");
		read.add(hasText ? "f" + text + "_s" : "null");
		List<Object[]> rows = DB.query(BCMConstant.DBROUTE, "select " + String.join(", ", read) + " from " + compareTable
				+ " where fexecuteid = ? and fmatchingstatus = '1' order by fidnew", new Object[]{executeId}, rs -> {
					List<Object[]> list = new ArrayList<>();
					while (rs.next()) {
						Object[] row = new Object[read.size()];
						for (int i = 0; i < row.length; i++) {
							row[i] = rs.getObject(i + 1);
						}
						list.add(row);
					}
					return list;
				});

		// Clears every row of the execution, matched or not, so no row keeps a trace, status or
		// sum from an earlier run.
		StringBuilder reset = new StringBuilder("update ").append(compareTable).append(" set ftraceid = null, folapstatus = '0'");
		if (hasMetric) {
			reset.append(", f").append(metric).append("_sum_s = null");
		}
		if (hasText) {
			reset.append(", f").append(text).append("_sum_s = null");
		}
		DB.execute(BCMConstant.DBROUTE, reset.append(" where fexecuteid = ?").toString(), new Object[]{executeId});

		// The LinkedHashMap keeps groups in the order of their first row; the key is the target
		// members in column order, with null read as empty.
		Map<List<String>, List<Object[]>> groups = new LinkedHashMap<>();
		for (Object[] row : rows) {
			List<String> key = new ArrayList<>(targets.size());
			for (int i = 0; i < targets.size(); i++) {
				key.add(row[i + 1] == null ? "" : row[i + 1].toString());
			}
			groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
		}
		boolean add = ISImpModeEnum.ADD.getCode().equals(ISImportModeUtil.getImportModeBySchemeDI(schemeId));
		OlapConnection conn = new OlapConnection(modelNumber);
		Map<String, Boolean> leaves = new HashMap<>(64);
		int written = 0;
		for (Map.Entry<List<String>, List<Object[]>> g : groups.entrySet()) {
			List<Object[]> members = g.getValue();
			// The group's first row carries the group, and its id becomes the ftraceid of every
			// row in the group.
			Object carrier = members.get(0)[0];
			BigDecimal sum = BigDecimal.ZERO;
			for (Object[] row : members) {
				// Null amounts are skipped, so 10.50, null and 2 sum to 12.50, and a group of
				// nulls sums to zero.
				Object v = row[targets.size() + 1];
				if (v != null) {
					sum = sum.add(v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString()));
				}
			}
			// Only the first row's text is kept for the group.
			Object textValue = members.get(0)[targets.size() + 2];
			List<String> dims = new ArrayList<>();
			List<String> cell = new ArrayList<>();
			boolean leaf = true;
			for (int i = 0; i < targets.size(); i++) {
				String member = g.getKey().get(i);
				// An empty member leaves its dimension out of the cell entirely, so the cell is
				// addressed by the remaining dimensions.
				if (member.isEmpty()) {
					continue;
				}
				String dim = dimNumbers.get(targets.get(i));
				// One non-leaf member makes the whole group unwritten; isLeaf also returns false
				// for a member that is not found.
				leaf &= leaves.computeIfAbsent(dim + "|" + member, k -> isLeaf(modelNumber, dim, member));
				dims.add(dim);
				cell.add(member);
			}
			String status = "0";
			String msg = DIOlapDescEnum.NOT_LEAF.getIndex();
			// A group whose members are all empty has no dimension, so it is not written and keeps
			// the NOT_LEAF message.
			if (leaf && !dims.isEmpty()) {
				// In add mode, a sum of 5 and a cell holding 7 writes 12; trailing zeros are
				// stripped, so 12.00 is written as 12.
				BigDecimal value = (add ? sum.add(current(conn, dims, cell)) : sum).stripTrailingZeros();
				SaveCommandInfo save = new SaveCommandInfo();
				save.setMeasures(MEASURE);
				save.setDimensions(dims.toArray(new String[0]));
				try (OlapDataWriter writer = new OlapCommand(conn, save).CreateWriter()) {
					// The measure value goes first, followed by the members in the same order as
					// the dimensions given to the save command.
					Object[] values = new Object[dims.size() + 1];
					values[0] = value;
					for (int i = 0; i < cell.size(); i++) {
						values[i + 1] = cell.get(i);
					}
					writer.setValues(values);
				}
				status = "1";
				msg = DIOlapDescEnum.SAVED.getIndex();
				written++;
			}
			// Every row of the group, the carrier included, gets the carrier's id as its trace.
			List<Object[]> trace = new ArrayList<>(members.size());
			for (Object[] row : members) {
				trace.add(new Object[]{carrier, row[0]});
			}
			DB.executeBatch(BCMConstant.DBROUTE, "update " + compareTable + " set ftraceid = ? where fidnew = ?", trace);
			StringBuilder update = new StringBuilder("update ").append(compareTable).append(" set folapstatus = ?, fmsg = ?");
			List<Object> params = new ArrayList<>();
			params.add(status);
			params.add(msg);
			if (hasMetric) {
				update.append(", f").append(metric).append("_sum_s = ?");
				params.add(sum);
			}
			if (hasText) {
				update.append(", f").append(text).append("_sum_s = ?");
				params.add(textValue);
			}
			// Status, message and sums are set only on the carrier row; the other rows keep the
			// values the reset gave them.
			params.add(carrier);
			DB.execute(BCMConstant.DBROUTE, update.append(" where fidnew = ?").toString(), params.toArray());
		}
		return String.format(ResManager.loadKDString("导出%1$s条，入库%2$s个单元格。", "DIDataExportService_0",
				"fi-bcm-business"), rows.size(), written);
	}

	private static boolean isLeaf(String modelNumber, String dim, String member) {
		IDNumberTreeNode node = MemberReader.findMemberByNumber(modelNumber, dim, member);
		// An unknown member counts as not a leaf, so a group that uses it is never written.
		return node != IDNumberTreeNode.NotFoundTreeNode && node.getChildren().isEmpty();
	}

	/** The value the cube holds in the cell, zero when it holds none. */
	private static BigDecimal current(OlapConnection conn, List<String> dims, List<String> cell) {
		SelectCommandInfo select = new SelectCommandInfo();
		select.addMeasures(MEASURE);
		for (int i = 0; i < dims.size(); i++) {
			select.addDims(dims.get(i));
			select.addFilter(dims.get(i), cell.get(i));
		}
		OlapDataReader reader = new OlapCommand(conn, select).ExecuteReader();
		BigDecimal total = BigDecimal.ZERO;
		// The buffer is sized by the reader's field count and reused for each row; position 0 is
		// taken as the amount, and the amounts of every row returned are added together.
		Object[] values = new Object[reader.getFieldCount()];
		while (reader.next()) {
			reader.getValues(values);
			Object v = values[0];
			if (v != null) {
				total = total.add(new BigDecimal(v.toString()));
			}
		}
		return total;
	}

	private static String lower(String s) {
		return s == null ? "" : s.toLowerCase(Locale.ENGLISH);
	}
}

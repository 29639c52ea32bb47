package kd.fi.bcm.business.invest.sheet.formula;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.invest.sheet.InvElimSpreadGenerateService;
import kd.fi.bcm.business.invest.sheet.InvLimSheetHeadInfo;
import kd.fi.bcm.business.invest.sheet.InvPaperSheetIteratorService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.invsheet.InvSheetTemplateConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.computing.util.TreeStructureServiceHelper;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.Sheet;
import kd.fi.bcm.spread.domain.view.SpreadManager;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NumberExpr;
import kd.fi.bcm.spread.formula.expr.StringExpr;
import kd.fi.bcm.spread.formula.expr.VarExpr;

/**
 * The formulas of an investment work paper (see InvPaperSheetIteratorService for its layout).
 * <p>
 * A formula is worked out on the paper's cells: numbers, "texts", + - * / ^ &amp; and comparisons,
 * cell references (A1, $B$2) and ranges (A1:B3), and the functions SUM(values or ranges...),
 * IF(test, then, else), ROUND(value, digits) and RATIO([field]): the share ratio of the relation
 * unit on whose line the cell lies, held by its shareholder in its investee under its relation type
 * in the scenario, year and period of the merge node (bcm_invrelation: confirmscale, the default,
 * minconfirmscale or equvscale; a dynamic type from bcm_dynamicstockratio: confirmsharescale, the
 * default, confirmopenscale or confirmchangescale); 0 when none is kept. A formula that fails keeps
 * the cell's value and marks the cell (formula_fail: the reason).
 * <p>
 * Each relation unit takes the formulas of the first one, moved to its own line: references to
 * cells of the first unit's line point to the unit's line.
 */
public class InvestSpreadFormulaHandler {

	public static final String FORMULA_FAIL = "formula_fail";

	private static final Pattern CELL_REF = Pattern.compile("(\\$?)([A-Z]{1,3})(\\$?)(\\d+)");

	private final InvestFormulaContext context;

	public InvestSpreadFormulaHandler(InvestFormulaContext context) {
		this.context = context;
	}

	private static String spreadType(boolean floatRow) {
		return floatRow ? InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode()
				: InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_COL.getCode();
	}

	/**
	 * Makes room for relation unit idx at the end of the units (a column inserted at its line, or a
	 * row when units float as rows) and gives it the formulas of the unit before it, moved to its
	 * line.
	 */
	public void addEndRowOrCol(int idx, int startRow, int startCol) {
		Sheet sheet = context.getSheet().getBook().getSheet(0);
		boolean floatRow = context.isFlowRow();
		int line = (floatRow ? startRow : startCol) + idx;
		if (floatRow) {
			sheet.insertRow(line);
		} else {
			sheet.insertCol(line);
		}
		copyUnitFormulas(sheet, floatRow, line - 1, line);
	}

	/** Writes the header of relation unit idx: the merge node, the shareholder, the investee and the relation type. */
	public void updateInvestRelaHead(int startRow, int startCol, int idx, InvLimSheetHeadInfo headInfo) {
		Sheet sheet = context.getSheet().getBook().getSheet(0);
		InvPaperSheetIteratorService layout = new InvPaperSheetIteratorService(sheet, spreadType(context.isFlowRow()));
		Cell[] head = layout.headCells(layout.unitLine(idx));
		Long mergeOrgId = context.getMergeOrgId();
		if (mergeOrgId != null) {
			IDNumberTreeNode org = MemberReader.findEntityMemberById(context.getModelId(), mergeOrgId);
			member(head[1], org.getId(), org.getNumber(), org.getName());
		}
		member(head[2], headInfo.getShareholderId(), headInfo.getShareholderNumber(), headInfo.getShareholderName());
		member(head[3], headInfo.getInvestedId(), headInfo.getInvestedNumber(), headInfo.getInvestedName());
		Cell rlt = head[0];
		rlt.setUserObject(InvRelaTypeEnum.class.getSimpleName(), headInfo.getRelationType());
		rlt.setUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName(), headInfo.getCategorized());
		if (rlt != head[1]) {
			rlt.setUserObject("number", headInfo.getRelationType());
			rlt.setUserObject("name", headInfo.getRelationTypeName());
			rlt.setValue(headInfo.getRelationTypeName());
		}
	}

	private static void member(Cell cell, Long id, String number, String name) {
		cell.setUserObject("id", id);
		cell.setUserObject("number", number);
		cell.setUserObject("name", name);
		cell.setValue(name);
	}

	/** Gives every relation unit after the first the formulas of the first, moved to its line. */
	public void floatSheetFormula(SpreadManager spreadManager, Long orgId, String spreadType, int floatCount) {
		Sheet sheet = spreadManager.getBook().getSheet(0);
		InvPaperSheetIteratorService layout = new InvPaperSheetIteratorService(sheet, spreadType);
		for (int k = 2; k <= floatCount; k++) {
			copyUnitFormulas(sheet, layout.isFloatRow(), layout.unitLine(1), layout.unitLine(k));
		}
	}

	private static void copyUnitFormulas(Sheet sheet, boolean floatRow, int fromLine, int toLine) {
		int length = floatRow ? sheet.getMaxColumnCount() : sheet.getMaxRowCount();
		for (int i = 0; i < length; i++) {
			Cell from = floatRow ? sheet.getCell(fromLine, i) : sheet.getCell(i, fromLine);
			Cell to = floatRow ? sheet.getCell(toLine, i) : sheet.getCell(i, toLine);
			if (from.hasFormula()) {
				to.setFormula(moveFormula(from.getFormula(), floatRow, fromLine, toLine));
			} else if (to.hasFormula()) {
				to.setFormula(null);
			}
		}
	}

	/** The formula with its relative references to the from-line (column, or row) pointing to the to-line. */
	static String moveFormula(String formula, boolean floatRow, int fromLine, int toLine) {
		Matcher m = CELL_REF.matcher(formula);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			int col = colIndex(m.group(2));
			int row = Integer.parseInt(m.group(4)) - 1;
			String ref = m.group();
			if (!floatRow && m.group(1).isEmpty() && col == fromLine) {
				ref = m.group(1) + colName(toLine) + m.group(3) + m.group(4);
			} else if (floatRow && m.group(3).isEmpty() && row == fromLine) {
				ref = m.group(1) + m.group(2) + m.group(3) + (toLine + 1);
			}
			m.appendReplacement(out, Matcher.quoteReplacement(ref));
		}
		m.appendTail(out);
		return out.toString();
	}

	/**
	 * Works out every formula of the paper (the merge node's) and puts the results in the cells;
	 * a formula that fails keeps its cell's value and marks the cell.
	 */
	public void calculateSpreadManagerFormulas(long entityId, SpreadManager spreadManager) {
		Sheet sheet = spreadManager.getBook().getSheet(0);
		Evaluation evaluation = new Evaluation(sheet, entityId);
		for (Cell cell : sheet.getCells()) {
			if (cell.hasFormula()) {
				evaluation.valueOf(cell);
			}
		}
	}

	/** One run over a sheet: the cells worked out so far and the ratios read. */
	private final class Evaluation {
		private final Sheet sheet;
		private final long entityId;
		private final InvPaperSheetIteratorService layout;
		private final Map<Cell, Object> done = new HashMap<>();
		private final Set<Cell> running = new HashSet<>();
		private final Map<String, BigDecimal> ratios = new HashMap<>();

		Evaluation(Sheet sheet, long entityId) {
			this.sheet = sheet;
			this.entityId = entityId;
			this.layout = new InvPaperSheetIteratorService(sheet, spreadType(context.isFlowRow()
					|| InvSheetTemplateConstant.SpreadTypeEnum.FLOAT_ROW.getCode().equals(sheet.getUserObject("spreadtype"))));
		}

		Object valueOf(Cell cell) {
			if (!cell.hasFormula()) {
				return cell.getValue();
			}
			if (done.containsKey(cell)) {
				return done.get(cell);
			}
			if (!running.add(cell)) {
				throw new IllegalStateException("circular reference at " + colName(cell.getCol()) + (cell.getRow() + 1));
			}
			try {
				Object value = eval(ExcelFormulaPaserHelper.parse(cell.getFormula()), cell);
				cell.setValue(value instanceof BigDecimal ? plain((BigDecimal) value) : value);
				cell.removeUserObject(FORMULA_FAIL);
				done.put(cell, cell.getValue());
				return cell.getValue();
			} catch (RuntimeException e) {
				cell.setUserObject(FORMULA_FAIL, e.getMessage());
				done.put(cell, cell.getValue());
				return cell.getValue();
			} finally {
				running.remove(cell);
			}
		}

		private Object eval(Expression e, Cell at) {
			if (e instanceof NumberExpr) {
				return ((NumberExpr) e).getValue();
			}
			if (e instanceof StringExpr) {
				return ((StringExpr) e).getValue();
			}
			if (e instanceof VarExpr) {
				String name = ((VarExpr) e).getName();
				if (name.contains(":")) {
					throw new IllegalArgumentException("a range outside SUM: " + name);
				}
				return valueOf(ref(name));
			}
			if (e instanceof FunctionExpr) {
				return function((FunctionExpr) e, at);
			}
			BinaryOperationExpr b = (BinaryOperationExpr) e;
			if (b.getLeft() == null) {
				return num(eval(b.getRight(), at)).negate();
			}
			Object l = eval(b.getLeft(), at);
			Object r = eval(b.getRight(), at);
			switch (b.getOperator()) {
				case "+":
					return num(l).add(num(r));
				case "-":
					return num(l).subtract(num(r));
				case "*":
					return num(l).multiply(num(r));
				case "/":
					if (num(r).signum() == 0) {
						throw new ArithmeticException("#DIV/0!");
					}
					return num(l).divide(num(r), MathContext.DECIMAL64);
				case "^":
					return num(l).pow(num(r).intValueExact());
				case "&":
					return Objects.toString(l, "") + Objects.toString(r, "");
				default:
					return compare(b.getOperator(), l, r);
			}
		}

		private Boolean compare(String op, Object l, Object r) {
			int c = l instanceof String || r instanceof String ? Objects.toString(l, "").compareTo(Objects.toString(r, ""))
					: num(l).compareTo(num(r));
			switch (op) {
				case "=":
					return c == 0;
				case "<>":
					return c != 0;
				case "<":
					return c < 0;
				case "<=":
					return c <= 0;
				case ">":
					return c > 0;
				default:
					return c >= 0;
			}
		}

		private Object function(FunctionExpr f, Cell at) {
			List<Expression> args = f.getParams();
			switch (f.getFuncionName().toUpperCase()) {
				case "SUM":
					BigDecimal sum = BigDecimal.ZERO;
					for (Expression arg : args) {
						if (arg instanceof VarExpr && ((VarExpr) arg).getName().contains(":")) {
							for (Cell c : range(((VarExpr) arg).getName())) {
								Object v = valueOf(c);
								if (v instanceof Number || (v instanceof String && isNumeric((String) v))) {
									sum = sum.add(num(v));
								}
							}
						} else {
							sum = sum.add(num(eval(arg, at)));
						}
					}
					return sum;
				case "IF":
					Object test = eval(args.get(0), at);
					boolean yes = test instanceof Boolean ? (Boolean) test : num(test).signum() != 0;
					return yes ? eval(args.get(1), at) : args.size() > 2 ? eval(args.get(2), at) : Boolean.FALSE;
				case "ROUND":
					return num(eval(args.get(0), at)).setScale(num(eval(args.get(1), at)).intValue(), RoundingMode.HALF_UP);
				case "RATIO":
					return ratio(at, args.isEmpty() ? null : Objects.toString(eval(args.get(0), at), null));
				default:
					throw new IllegalArgumentException("unknown function " + f.getFuncionName());
			}
		}

		/** The share ratio of the unit on whose line the cell lies. */
		private BigDecimal ratio(Cell at, String field) {
			Cell[] head = layout.headCells(layout.isFloatRow() ? at.getRow() : at.getCol());
			Object shareholder = head[2].getUserObject("number");
			Object investee = head[3].getUserObject("number");
			if (shareholder == null || investee == null) {
				throw new IllegalArgumentException("no relation unit");
			}
			String relationType = Objects.toString(head[0].getUserObject(InvRelaTypeEnum.class.getSimpleName()),
					InvRelaTypeEnum.DirectRelaType.getType());
			boolean dynamic = InvRelationTypeConstant.CatalogEnum.change_type.getCode()
					.equals(InvElimSpreadGenerateService.getCategorized(head[0]));
			String column = field == null || field.isEmpty() ? (dynamic ? "confirmsharescale" : "confirmscale") : field.toLowerCase();
			String key = String.join("|", shareholder.toString(), investee.toString(), relationType, column);
			return ratios.computeIfAbsent(key, k -> readRatio(dynamic, column, shareholder.toString(), investee.toString(), relationType));
		}

		private BigDecimal readRatio(boolean dynamic, String column, String shareholder, String investee, String relationType) {
			long orgId = TreeStructureServiceHelper.getEntityBaseMemberId(entityId);
			DynamicObject row;
			if (dynamic) {
				row = QueryServiceHelper.queryOne("bcm_dynamicstockratio", column,
						new QFilter[] { new QFilter("model", "=", context.getModelId()), new QFilter("scenario", "=", context.getScenarioId()),
								new QFilter("year", "=", context.getYearId()), new QFilter("period", "=", context.getPeriodId()),
								new QFilter("merge", "=", orgId), new QFilter("shareholder.number", "=", shareholder),
								new QFilter("investeecompany.number", "=", investee),
								new QFilter("invchangetype.number", "=", relationType) });
			} else {
				row = QueryServiceHelper.queryOne("bcm_invrelation", column,
						new QFilter[] { new QFilter("model", "=", context.getModelId()), new QFilter("scenario", "=", context.getScenarioId()),
								new QFilter("year", "=", context.getYearId()), new QFilter("period", "=", context.getPeriodId()),
								new QFilter("orgunit", "=", orgId), new QFilter("shareholder.number", "=", shareholder),
								new QFilter("investeecompany.number", "=", investee), new QFilter("invrelatype", "=", relationType),
								new QFilter("isdelete", "=", "0") });
			}
			return row == null ? BigDecimal.ZERO : row.getBigDecimal(column);
		}

		private Cell ref(String name) {
			String a1 = name.contains("!") ? name.substring(name.indexOf('!') + 1) : name;
			Matcher m = CELL_REF.matcher(a1.toUpperCase());
			if (!m.matches()) {
				throw new IllegalArgumentException("unknown name " + name);
			}
			return sheet.getCell(Integer.parseInt(m.group(4)) - 1, colIndex(m.group(2)));
		}

		private List<Cell> range(String name) {
			String[] ends = name.split(":");
			Cell from = ref(ends[0]);
			Cell to = ref(ends[1]);
			List<Cell> cells = new ArrayList<>();
			for (int r = Math.min(from.getRow(), to.getRow()); r <= Math.max(from.getRow(), to.getRow()); r++) {
				for (int c = Math.min(from.getCol(), to.getCol()); c <= Math.max(from.getCol(), to.getCol()); c++) {
					cells.add(sheet.getCell(r, c));
				}
			}
			return cells;
		}
	}

	/** The number without trailing zeros, never in exponent form (80, not 8E+1). */
	static BigDecimal plain(BigDecimal value) {
		BigDecimal n = value.stripTrailingZeros();
		return n.scale() < 0 ? n.setScale(0) : n;
	}

	private static boolean isNumeric(String text) {
		try {
			new BigDecimal(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static BigDecimal num(Object value) {
		if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("#VALUE! " + value);
		}
	}

	/** The index (0 the first) of a column named by letters (A, B, ..., AA). */
	static int colIndex(String letters) {
		int index = 0;
		for (char c : letters.toCharArray()) {
			index = index * 26 + (c - 'A' + 1);
		}
		return index - 1;
	}

	/** The letters of a column (0: A). */
	static String colName(int index) {
		StringBuilder s = new StringBuilder();
		for (int i = index + 1; i > 0; i = (i - 1) / 26) {
			s.insert(0, (char) ('A' + (i - 1) % 26));
		}
		return s.toString();
	}
}

package kd.fi.bcm.business.invest.sheet;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.papertemplate.PaperTemplateService;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.ElimHeaderSourceEnum;
import kd.fi.bcm.common.enums.ElimRptAdjSourceTypeEnum;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.domain.view.JsonSerializerUtil;
import kd.fi.bcm.spread.domain.view.Sheet;

/**
 * The elimination entries of investment work papers, and the paper values kept as extension data.
 * <p>
 * A paper's template names its entry configurations (bcm_invsheetttplentrys, sheettemplate): each
 * row of a configuration gives the members of an entry line and the extension member whose value on
 * the paper the line takes as debit (ruleexpr) or as credit (ruleexprdept); "bn" there takes what
 * balances the entry. For every complete relation unit of the paper (shareholder and investee set)
 * each configuration makes one adjustment (bcm_rptadjust, saved, made by a work paper) of the merge
 * node: the intercompany member of a line is the investee, its lines with a value link to the
 * paper's value cells (bcm_linkadjust_mapping, biztype 1: linkid the cell's eid). Generating again
 * replaces the saved adjustments of the unit and configuration; one already submitted stays and is
 * reported.
 */
public class InvElimSpreadGenerateService {

	public static final String SEPARATOR = "|";
	public static final String EID_SUFFIX = SEPARATOR + "eid";
	public static final String BALANCE = "bn";
	public static final String LINK_BIZTYPE = "1";

	private final long modelId;
	private final Long scenarioId;
	private final Long yearId;
	private final Long periodId;
	private final Long orgId;
	private final List<DynamicObject> sheets;

	public InvElimSpreadGenerateService(long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId) {
		this(modelId, scenarioId, yearId, periodId, orgId, Collections.emptyList());
	}

	public InvElimSpreadGenerateService(long modelId, Long scenarioId, Long yearId, Long periodId, Long orgId,
			List<DynamicObject> sheets) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.yearId = yearId;
		this.periodId = periodId;
		this.orgId = orgId;
		this.sheets = sheets;
	}

	/** The category of a unit's relation type (0 static, 1 dynamic) kept on its cell; static by default. */
	public static String getCategorized(Cell rltCell) {
		Object categorized = rltCell.getUserObject(InvRelationTypeConstant.CatalogEnum.class.getSimpleName());
		return categorized == null || categorized.toString().isEmpty()
				? InvRelationTypeConstant.CatalogEnum.relation.getCode() : categorized.toString();
	}

	/** The key of a relation unit: merge unit, shareholder, investee, relation type and category. */
	public static String packRelaKey(String unitOrg, String shareholder, String investOrg, String relationType,
			String categorized) {
		// Null parts become empty: ("U1", "S1", "I1", null, "0") gives "U1|S1|I1||0". Parts
		// holding "|" would let different units share a key.
		return String.join(SEPARATOR, Objects.toString(unitOrg, ""), Objects.toString(shareholder, ""),
				Objects.toString(investOrg, ""), Objects.toString(relationType, ""), Objects.toString(categorized, ""));
	}

	/** The key under which a relation unit's link ids (eid) are kept beside its values. */
	public static String packRelaKeyEid(String unitOrg, String shareholder, String investOrg, String relationType,
			String categorized) {
		return packRelaKey(unitOrg, shareholder, investOrg, relationType, categorized) + EID_SUFFIX;
	}

	/** The relation unit key of a link-id key (the key itself when it is none). */
	public static String unpackEid(String key) {
		// "U1|S1|I1|T1|0|eid" gives "U1|S1|I1|T1|0"; null stays null.
		return key != null && key.endsWith(EID_SUFFIX) ? key.substring(0, key.length() - EID_SUFFIX.length()) : key;
	}

	/**
	 * The merge node's paper values of the extension model (by number) in the scenario, year and
	 * period: by extension member id (text) and relation unit key the value, and by member id and
	 * the unit's link-id key the id of the row (the value cell's eid).
	 */
	public Table<String, String, Object> getTemp2CalValueTable(String dataModel) {
		Table<String, String, Object> table = HashBasedTable.create();
		for (DynamicObject row : QueryServiceHelper.query(InvElimPaperGenerateService.EXT_DATA,
				"id,extfield.id,relakey,numext,textext,dateext",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
						new QFilter("year", "=", yearId), new QFilter("period", "=", periodId),
						new QFilter("entity", "=", orgId), new QFilter("extmodel.number", "=", dataModel) })) {
			String member = String.valueOf(row.getLong("extfield.id"));
			// One value per row, number before text before date; plain turns 1.500 into 1.5 and
			// 1E+2 into 100.
			Object value = row.get("numext") != null ? plain(row.getBigDecimal("numext"))
					: row.get("textext") != null ? row.get("textext")
							: row.get("dateext") != null ? new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("dateext")) : null;
			if (value != null) {
				table.put(member, row.getString("relakey"), value);
			}
			// The row id is put even when no value field is set.
			table.put(member, row.getString("relakey") + EID_SUFFIX, row.getLong("id"));
		}
		return table;
	}

	/**
	 * Generates the elimination entries of the papers: the number of adjustments made, the ids of
	 * the templates whose papers made some, and the messages of what could not be made (blank when
	 * none).
	 */
	public Tuple<Integer, Set<Long>, String> generate() {
		int count = 0;
		Set<Long> templates = new HashSet<>();
		List<String> errors = new ArrayList<>();
		String modelNumber = MemberReader.findModelNumberById(modelId);
		for (DynamicObject paper : sheets) {
			long templateId = paper.getLong("template");
			DynamicObject template = QueryServiceHelper.queryOne("bcm_papertemplate", "id,number,name,process.id",
					new QFilter("id", "=", templateId).toArray());
			// A paper whose template is gone is skipped without a message.
			if (template == null) {
				continue;
			}
			DynamicObject[] configs = BusinessDataServiceHelper.load("bcm_invsheetttplentrys",
					"id,number,name,invelimtplentry.account,invelimtplentry.changetype,invelimtplentry.audittrail,"
							+ "invelimtplentry.commycompany,invelimtplentry.userdefine1,invelimtplentry.userdefine2,"
							+ "invelimtplentry.userdefine3,invelimtplentry.userdefine4,invelimtplentry.userdefine5,"
							+ "invelimtplentry.userdefine6,invelimtplentry.ruleexpr,invelimtplentry.ruleexprdept",
					new QFilter[] { new QFilter("model", "=", modelId), new QFilter("sheettemplate", "=", templateId) }, "number");
			if (configs.length == 0) {
				errors.add(String.format(ResManager.loadKDString("底稿模板【%s】没有配置抵销分录，无法生成。",
						"InvElimSpreadGenerateService_0", "fi-bcm-business"), template.getString("number")));
				continue;
			}
			// Only the paper's first sheet is read.
			Sheet sheet = JsonSerializerUtil.toSpreadManager(paper.getString("data")).getBook().getSheet(0);
			String defaultRelationType = PaperTemplateService.getDefaultRelationTypeNumber(templateId);
			InvPaperSheetIteratorService layout = new InvPaperSheetIteratorService(sheet,
					InvElimPaperGenerateService.getSpreadType(sheet, templateId));
			Map<Long, Integer> memberLines = new HashMap<>();
			// When a member is on more than one line, putIfAbsent keeps its first line.
			for (int line = layout.getFirstAccLine(); line <= layout.getLastAccLine(); line++) {
				long memberId = LongUtil.toLong(layout.accCell(line).getUserObject("id"));
				if (memberId != 0L) {
					memberLines.putIfAbsent(memberId, line);
				}
			}
			for (int k = 1; k <= layout.getRelationCount(); k++) {
				int unitLine = layout.unitLine(k);
				// Head cells by position: 0 relation type, 1 merge unit, 2 shareholder, 3
				// investee.
				Cell[] head = layout.headCells(unitLine);
				Object shareholder = head[2].getUserObject("number");
				Object investee = head[3].getUserObject("number");
				// Incomplete units are skipped without a message.
				if (shareholder == null || investee == null) {
					continue;
				}
				String relationType = Objects.toString(head[0].getUserObject(InvRelaTypeEnum.class.getSimpleName()), defaultRelationType);
				String relaKey = packRelaKey(Objects.toString(head[1].getUserObject("number"), ""), shareholder.toString(),
						investee.toString(), relationType, getCategorized(head[0]));
				for (DynamicObject config : configs) {
					List<Line> lines = buildLines(config, sheet, layout, unitLine, memberLines);
					// One-element array so the lambda can hand back the blocking number.
					String[] blocked = new String[1];
					PlatUtil.executeWithTXNew(tx -> {
						blocked[0] = replacePrevious(config, relaKey);
						// With no lines the previous adjustments are still deleted and none is
						// saved, so a unit whose values were cleared loses its old entry.
						if (blocked[0] == null && !lines.isEmpty()) {
							saveAdjust(modelNumber, template, config, relaKey, shareholder.toString(), investee.toString(), lines);
						}
					});
					if (blocked[0] != null) {
						errors.add(String.format(ResManager.loadKDString("抵销分录【%s】已提交，不能重新生成。",
								"InvElimSpreadGenerateService_1", "fi-bcm-business"), blocked[0]));
						continue;
					}
					if (lines.isEmpty()) {
						continue;
					}
					// Only saved adjustments are counted and mark their template.
					count++;
					templates.add(templateId);
				}
			}
		}
		return Tuple.create(count, templates, String.join("\n", errors));
	}

	/** One line of an entry to make: the configuration row, its debit and credit, the cell's link id. */
	private static class Line {
		final DynamicObject row;
		/**
		 * Both sides start at zero; null appears only on a balance line's side until buildLines
		 * fills it.
		 */
		BigDecimal debit = BigDecimal.ZERO;
		BigDecimal credit = BigDecimal.ZERO;
		Object eid;

		Line(DynamicObject row) {
			this.row = row;
		}
	}

	/**
	 * The lines of the configuration for the unit: a line takes the value of its member on the
	 * unit's line, a "bn" line what balances the others; none when no line has a value.
	 */
	private List<Line> buildLines(DynamicObject config, Sheet sheet, InvPaperSheetIteratorService layout, int unitLine,
			Map<Long, Integer> memberLines) {
		List<Line> lines = new ArrayList<>();
		List<Line> balances = new ArrayList<>();
		BigDecimal net = BigDecimal.ZERO;
		boolean anyValue = false;
		for (DynamicObject row : config.getDynamicObjectCollection("invelimtplentry")) {
			String debitExpr = row.getString("ruleexpr");
			String creditExpr = row.getString("ruleexprdept");
			// When both expressions are set, the debit one is used and the credit one ignored.
			boolean debitSide = debitExpr != null && !debitExpr.trim().isEmpty();
			String expr = debitSide ? debitExpr.trim() : Objects.toString(creditExpr, "").trim();
			Line line = new Line(row);
			if (BALANCE.equals(expr)) {
				// null marks the side the balance fills later; the other side stays zero.
				line.debit = debitSide ? null : BigDecimal.ZERO;
				line.credit = debitSide ? BigDecimal.ZERO : null;
				balances.add(line);
				lines.add(line);
				continue;
			}
			// Any other expression is an extension member id; a member not on the paper drops the
			// line.
			Integer memberLine = memberLines.get(LongUtil.toLong(expr));
			if (memberLine == null) {
				continue;
			}
			// In float-row layout units are rows and members columns; otherwise the other way
			// round.
			Cell cell = layout.isFloatRow() ? sheet.getCell(unitLine, memberLine) : sheet.getCell(memberLine, unitLine);
			BigDecimal amount = amountOf(cell.getValue());
			// Zero, blank and non-numeric values drop the line, so it makes no entry and no link.
			if (amount == null || amount.signum() == 0) {
				continue;
			}
			anyValue = true;
			line.eid = cell.getUserObject(InvElimPaperGenerateService.EID);
			if (debitSide) {
				line.debit = amount;
				net = net.add(amount);
			} else {
				line.credit = amount;
				net = net.subtract(amount);
			}
			lines.add(line);
		}
		// Balance lines alone make no entry.
		if (!anyValue) {
			return Collections.emptyList();
		}
		// Only the first balance line takes the net; net is then zero, so later balance lines end
		// at zero and are removed below. Example: debit 100 and credit 60 give net 40; a
		// credit-side "bn" line takes credit 40, a debit-side one debit -40.
		for (Line line : balances) {
			if (line.debit == null) {
				line.debit = net.negate();
			} else {
				line.credit = net;
			}
			net = BigDecimal.ZERO;
		}
		// By now every debit and credit is set, so signum never meets null.
		lines.removeIf(l -> l.debit.signum() == 0 && l.credit.signum() == 0);
		return lines;
	}

	/** The number without trailing zeros, never in exponent form. */
	private static BigDecimal plain(BigDecimal value) {
		BigDecimal n = value.stripTrailingZeros();
		return n.scale() < 0 ? n.setScale(0) : n;
	}

	private static BigDecimal amountOf(Object value) {
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		// Numbers and strings are parsed from their text; unparseable text gives null.
		if (value instanceof Number || value instanceof String) {
			try {
				return new BigDecimal(value.toString().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Takes away the saved adjustments the configuration made for the unit before (their lines and
	 * links too); the number of one already past saving when there is one (then nothing is taken).
	 */
	private String replacePrevious(DynamicObject config, String relaKey) {
		DynamicObjectCollection previous = QueryServiceHelper.query("bcm_rptadjust", "id,number,status",
				new QFilter[] { new QFilter("model", "=", modelId), new QFilter("scenario", "=", scenarioId),
						new QFilter("year", "=", yearId), new QFilter("period", "=", periodId),
						new QFilter("entity", "=", orgId), new QFilter("checkrecord", "=", config.getLong("id")),
						new QFilter("invrelakey", "=", relaKey) });
		List<Object> ids = new ArrayList<>();
		for (DynamicObject adjust : previous) {
			String status = adjust.getString("status");
			// Any adjustment past save or temporary save stops the replacement: its number is
			// returned before anything is deleted, including the ones already collected.
			if (!RptAdjustStatusEnum.SAVE.status().equals(status) && !RptAdjustStatusEnum.TEMPSAVE.status().equals(status)) {
				return adjust.getString("number");
			}
			ids.add(adjust.getLong("id"));
		}
		if (!ids.isEmpty()) {
			// Links and lines go first, then the headers they refer to.
			DeleteServiceHelper.delete("bcm_linkadjust_mapping", new QFilter("elim", "in", ids).toArray());
			DeleteServiceHelper.delete("bcm_rptadjustdata", new QFilter("adjust", "in", ids).toArray());
			DeleteServiceHelper.delete("bcm_rptadjust", new QFilter("id", "in", ids).toArray());
		}
		return null;
	}

	private void saveAdjust(String modelNumber, DynamicObject template, DynamicObject config, String relaKey,
			String shareholder, String investee, List<Line> lines) {
		Date now = new Date();
		long userId = RequestContext.get().getCurrUserId();
		IDNumberTreeNode org = MemberReader.findEntityMemberById(modelNumber, orgId);
		DynamicObject adjust = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjust");
		// Configuration number, shareholder and investee joined by "-", e.g. "C01-S1-I1".
		adjust.set("number", String.join("-", config.getString("number"), shareholder, investee));
		adjust.set("description", String.format("%s %s->%s", config.getString("name"), shareholder, investee));
		adjust.set("model", modelId);
		adjust.set("scenario", scenarioId);
		adjust.set("year", yearId);
		adjust.set("period", periodId);
		adjust.set("entity", orgId);
		adjust.set("process", MemberReader.findProcessMemberById(modelNumber, template.getLong("process.id")).getNumber());
		adjust.set("status", RptAdjustStatusEnum.SAVE.status());
		adjust.set("sourcetype", String.valueOf(ElimRptAdjSourceTypeEnum.SHEETINV.getValue()));
		adjust.set("entrysource", ElimHeaderSourceEnum.MANUAL.getValue());
		adjust.set("checkrecord", config.getLong("id"));
		adjust.set("invrelakey", relaKey);
		adjust.set("creator", userId);
		adjust.set("createtime", now);
		adjust.set("modifier", userId);
		adjust.set("modifytime", now);
		// Saved first so its id can go on the lines and links.
		adjust = SaveServiceHelper.save(new DynamicObject[] { adjust })[0];
		Object adjustId = adjust.getPkValue();

		// Intercompany comes from the investee, the default my-company from the shareholder; one
		// not found gives 0 through idOf.
		IDNumberTreeNode intercompany = MemberReader.findMemberByNumber(modelNumber, "InternalCompany", investee);
		IDNumberTreeNode mycompany = MemberReader.findMemberByNumber(modelNumber, "MyCompany", shareholder);
		List<DynamicObject> entries = new ArrayList<>();
		int seq = 1;
		for (Line line : lines) {
			DynamicObject entry = BusinessDataServiceHelper.newDynamicObject("bcm_rptadjustdata");
			entry.set("adjust", adjustId);
			entry.set("model", modelId);
			entry.set("scenario", scenarioId);
			entry.set("year", yearId);
			entry.set("period", periodId);
			entry.set("entity", orgId);
			entry.set("merge", orgId);
			entry.set("olaporg", org.getNumber());
			entry.set("process", template.getLong("process.id"));
			entry.set("account", line.row.getLong("account"));
			entry.set("changetype", line.row.getLong("changetype"));
			entry.set("audittrail", line.row.getLong("audittrail"));
			long myCompanyId = line.row.getLong("commycompany");
			// The row's own my-company takes precedence over the shareholder.
			entry.set("mycompany", myCompanyId != 0L ? myCompanyId : idOf(mycompany));
			entry.set("intercompany", idOf(intercompany));
			for (int i = 1; i <= 6; i++) {
				entry.set("userdefined" + i, line.row.getLong("userdefine" + i));
			}
			entry.set("debit", line.debit);
			entry.set("credit", line.credit);
			// Debit minus credit: debit 0 and credit 40 give -40.
			entry.set("summoney", line.debit.subtract(line.credit));
			entry.set("groupnum", 1);
			entry.set("dseq", seq++);
			entries.add(entry);
		}
		DynamicObject[] savedEntries = SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
		List<DynamicObject> links = new ArrayList<>();
		// savedEntries is read by index against lines, so this relies on the save keeping their
		// order.
		for (int i = 0; i < savedEntries.length; i++) {
			Object eid = lines.get(i).eid;
			// Lines without an eid, such as balance lines, get no link.
			if (eid == null) {
				continue;
			}
			DynamicObject link = BusinessDataServiceHelper.newDynamicObject("bcm_linkadjust_mapping");
			link.set("model", modelId);
			link.set("elim", adjustId);
			link.set("elimentry", savedEntries[i].getPkValue());
			link.set("linkid", LongUtil.toLong(eid));
			link.set("biztype", LINK_BIZTYPE);
			links.add(link);
		}
		if (!links.isEmpty()) {
			SaveServiceHelper.save(links.toArray(new DynamicObject[0]));
		}
	}

	private static long idOf(IDNumberTreeNode node) {
		return node == null || node == IDNumberTreeNode.NotFoundTreeNode ? 0L : node.getId();
	}
}

package kd.fi.bcm.formplugin.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.TemplateServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.business.template.model.TemplateModel;
import kd.fi.bcm.business.template.model.ViewPointDimensionEntry;
import kd.fi.bcm.formplugin.report.export.UnSupportSpreadJsonException;

/**
 * Exports the reports of a model's templates for orgs in a scenario, year and period, in the
 * background (ReportMultiExportTask runs it): a report is a template's data of an org, the model's
 * cells of the org, scenario, year and period at the template's viewpoint members (its dimension
 * settings), one row per cell with the members of the other dimensions and the amount. Each
 * template gives one Excel file (a sheet per org) in the file service; on request the files are
 * packed into one zip, or (JQ export) written as INI or XML files and packed. An org the model does
 * not have is no effective org and gets no report. The progress (percent of the reports done) goes
 * to the task's consumer.
 */
public class ReportMultiExportService implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The page an export was started from: the report list, or the report list's print. */
	public enum PageSourceEnum {
		REPORTLIST(1), PRINT(2);

		private final int index;

		PageSourceEnum(int index) {
			this.index = index;
		}

		public int getIndex() {
			return index;
		}
	}

	/** The reports to export: the templates (id to number) and the effective orgs (id to number). */
	public static class TempReportInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		final Map<Long, String> templates = new LinkedHashMap<>();
		final Map<Long, String> orgs = new LinkedHashMap<>();

		/** The number of reports (sheets): templates times orgs. */
		public int getSize() {
			return templates.size() * orgs.size();
		}
	}

	private final long modelId;
	private final long scenarioId;
	private final long yearId;
	private final long periodId;
	private final List<Long> templateIds;
	private final List<Long> orgIds;
	public boolean isPackDownload;
	public boolean isJQExport;
	public boolean isExportINI;
	public boolean isExportXml;
	public TempReportInfo tempReportInfo = new TempReportInfo();
	/** File name to the org numbers of its sheets. */
	public Map<String, String> fileNm2OrgMap = new LinkedHashMap<>();
	private final HashMap<String, String> fileNm2UrlMap = new LinkedHashMap<>();
	private final List<String> fileList = new ArrayList<>();
	private final List<String> noEffectiveOrg = new ArrayList<>();
	private transient Consumer<Integer> taskConsumer;
	private AtomicInteger completeSheet = new AtomicInteger();
	private String modelNumber;
	private String scenario;
	private String year;
	private String period;

	public ReportMultiExportService(long modelId, long scenarioId, long yearId, long periodId, List<Long> templateIds, List<Long> orgIds) {
		this.modelId = modelId;
		this.scenarioId = scenarioId;
		this.yearId = yearId;
		this.periodId = periodId;
		this.templateIds = new ArrayList<>(templateIds);
		this.orgIds = new ArrayList<>(orgIds);
	}

	/** Where the export was started from. */
	public PageSourceEnum getPageSourceEnum() {
		return PageSourceEnum.REPORTLIST;
	}

	public void setTaskConsumer(Consumer<Integer> taskConsumer) {
		this.taskConsumer = taskConsumer;
	}

	public void setCompleteSheet(AtomicInteger completeSheet) {
		this.completeSheet = completeSheet;
	}

	/** Reads the model, members, templates and orgs; an unknown model or template is refused. */
	public void initService() {
		DynamicObject model = BusinessDataServiceHelper.loadSingle(modelId, "bcm_model");
		if (model == null) {
			throw new KDBizException(ResManager.loadKDString("体系不存在。", "ReportMultiExportService_0", "fi-bcm-formplugin", new Object[0]));
		}
		modelNumber = model.getString("number");
		scenario = number("bcm_scenemembertree", scenarioId);
		year = number("bcm_fymembertree", yearId);
		period = number("bcm_periodmembertree", periodId);
		for (Long id : templateIds) {
			DynamicObject t = BusinessDataServiceHelper.loadSingle(id, "bcm_templateentity");
			if (t == null) {
				throw new KDBizException(String.format(ResManager.loadKDString("模板%s不存在。", "ReportMultiExportService_1", "fi-bcm-formplugin",
						new Object[0]), id));
			}
			tempReportInfo.templates.put(id, t.getString("number"));
		}
		for (Long id : orgIds) {
			DynamicObject org = QueryServiceHelper.queryOne("bcm_entitymembertree", "number",
					new QFilter[] { new QFilter("id", "=", id), new QFilter("model", "=", modelId) });
			if (org == null) {
				noEffectiveOrg.add(String.valueOf(id));
			} else {
				tempReportInfo.orgs.put(id, org.getString("number"));
			}
		}
	}

	private static String number(String tree, long id) {
		DynamicObject m = QueryServiceHelper.queryOne(tree, "number", new QFilter[] { new QFilter("id", "=", id) });
		return m == null ? "" : m.getString("number");
	}

	/**
	 * Writes one Excel file per template (a sheet per effective org) into the file service; the
	 * URLs. A template without dimension settings cannot be laid out and is refused
	 * (UnSupportSpreadJsonException as the cause).
	 */
	public List<String> doExport_Excels() {
		List<String> urls = new ArrayList<>();
		for (Map.Entry<Long, String> t : tempReportInfo.templates.entrySet()) {
			TemplateModel template = layout(t.getKey(), t.getValue());
			try (HSSFWorkbook book = new HSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				for (String org : tempReportInfo.orgs.values()) {
					Sheet sheet = book.createSheet(org);
					List<List<Object>> rows = report(template, org);
					for (int r = 0; r < rows.size(); r++) {
						org.apache.poi.ss.usermodel.Row row = sheet.createRow(r);
						for (int c = 0; c < rows.get(r).size(); c++) {
							Object v = rows.get(r).get(c);
							if (v instanceof BigDecimal) {
								row.createCell(c).setCellValue(((BigDecimal) v).doubleValue());
							} else {
								row.createCell(c).setCellValue(v == null ? "" : v.toString());
							}
						}
					}
					sheetDone();
				}
				book.write(out);
				urls.add(save(t.getValue() + ".xls", out.toByteArray(), String.join(",", tempReportInfo.orgs.values())));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return urls;
	}

	/** Writes one INI file per report: [template] and the org, then a line per cell "members=amount". */
	public void doMultiExport_IniFile() {
		writeText(".ini", (template, org, rows) -> {
			StringBuilder sb = new StringBuilder("[").append(template).append("]\norg=").append(org).append('\n');
			for (List<Object> row : rows.subList(1, rows.size())) {
				List<String> members = new ArrayList<>();
				row.subList(0, row.size() - 1).forEach(m -> members.add(String.valueOf(m)));
				sb.append(String.join(".", members)).append('=').append(text(row.get(row.size() - 1))).append('\n');
			}
			return sb.toString();
		});
	}

	/** Writes one XML file per report: a report element with a cell element per cell. */
	public void doExport_Xml() {
		writeText(".xml", (template, org, rows) -> {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<report template=\"").append(template)
					.append("\" org=\"").append(org).append("\">\n");
			List<Object> head = rows.get(0);
			for (List<Object> row : rows.subList(1, rows.size())) {
				sb.append("  <cell");
				for (int i = 0; i < head.size() - 1; i++) {
					sb.append(' ').append(head.get(i)).append("=\"").append(row.get(i)).append('"');
				}
				sb.append(">").append(text(row.get(row.size() - 1))).append("</cell>\n");
			}
			return sb.append("</report>\n").toString();
		});
	}

	private static String text(Object v) {
		return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : String.valueOf(v);
	}

	private interface TextWriter {
		String write(String template, String org, List<List<Object>> rows);
	}

	private void writeText(String ext, TextWriter writer) {
		for (Map.Entry<Long, String> t : tempReportInfo.templates.entrySet()) {
			TemplateModel template = layout(t.getKey(), t.getValue());
			for (String org : tempReportInfo.orgs.values()) {
				String text = writer.write(t.getValue(), org, report(template, org));
				save(t.getValue() + "_" + org + ext, text.getBytes(StandardCharsets.UTF_8), org);
			}
		}
	}

	/** Packs every file written so far into one zip (the zip's name + ".zip"); its URL. */
	public List<String> zipFiles(String prefix) {
		FileService files = FileServiceFactory.getAttachmentFileService();
		try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ZipOutputStream zip = new ZipOutputStream(out, StandardCharsets.UTF_8)) {
			for (String name : fileList) {
				zip.putNextEntry(new ZipEntry(prefix + name));
				try (java.io.InputStream in = files.getInputStream(fileNm2UrlMap.get(name))) {
					byte[] buf = new byte[8192];
					int n;
					while ((n = in.read(buf)) > 0) {
						zip.write(buf, 0, n);
					}
				}
				zip.closeEntry();
			}
			zip.finish();
			String zipName = getZipFileName() + ".zip";
			String url = files.upload(new FileItem(zipName, "bcm/export/" + zipName, new ByteArrayInputStream(out.toByteArray())));
			List<String> urls = new ArrayList<>();
			urls.add(url);
			return urls;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The template's layout; one without dimension settings is refused. */
	private TemplateModel layout(long templateId, String templateNumber) {
		TemplateModel template = TemplateServiceHelper.getTemplateModelById(templateId);
		if (template == null || template.getViewPointDimensionEntries().isEmpty() && template.getPageDimensionEntries().isEmpty()) {
			UnSupportSpreadJsonException cause = new UnSupportSpreadJsonException(String.format(ResManager.loadKDString(
					"模板%s没有维度设置，不能导出。", "ReportMultiExportService_2", "fi-bcm-formplugin", new Object[0]), templateNumber));
			throw new KDBizException(cause, new kd.bos.exception.ErrorCode("bcm.report.export", cause.getMessage()));
		}
		return template;
	}

	/** The report's rows: a head (the other dimensions and 金额), then one row per cell in member order. */
	private List<List<Object>> report(TemplateModel template, String org) {
		List<String> dims = new ArrayList<>();
		for (DynamicObject d : QueryServiceHelper.query("bcm_dimension", "number", new QFilter[] { new QFilter("model", "=", modelId) }, "dseq")) {
			dims.add(d.getString("number"));
		}
		Map<String, String> fixed = new LinkedHashMap<>();
		fixed.put("Entity", org);
		fixed.put("Scenario", scenario);
		fixed.put("Year", year);
		fixed.put("Period", period);
		for (ViewPointDimensionEntry v : template.getViewPointDimensionEntries()) {
			if (v.getMember() != null) {
				fixed.put(v.getDimension().getNumber(), v.getMember().getNumber());
			}
		}
		SQLBuilder sql = new SQLBuilder(modelNumber);
		List<String> free = new ArrayList<>();
		for (String dim : dims) {
			if (fixed.containsKey(dim)) {
				sql.addFilter(dim, fixed.get(dim));
			} else {
				free.add(dim);
				sql.addSelectField(dim);
			}
		}
		MDResultSet rs = OlapServiceHelper.queryData(sql);
		List<List<Object>> rows = new ArrayList<>();
		List<Object> head = new ArrayList<>(free);
		head.add(ResManager.loadKDString("金额", "ReportMultiExportService_3", "fi-bcm-formplugin", new Object[0]));
		rows.add(head);
		List<List<Object>> cells = new ArrayList<>();
		for (Row r : rs.getRows()) {
			List<Object> row = new ArrayList<>();
			free.forEach(d -> row.add(r.get(d)));
			Object v = r.get(SQLBuilder.MONEY);
			row.add(v == null ? BigDecimal.ZERO : new BigDecimal(v.toString()).stripTrailingZeros());
			cells.add(row);
		}
		cells.sort((a, b) -> String.valueOf(a.subList(0, a.size() - 1)).compareTo(String.valueOf(b.subList(0, b.size() - 1))));
		rows.addAll(cells);
		return rows;
	}

	private String save(String fileName, byte[] content, String orgs) {
		String url = FileServiceFactory.getAttachmentFileService()
				.upload(new FileItem(fileName, "bcm/export/" + getZipFileName() + "/" + fileName, new ByteArrayInputStream(content)));
		fileNm2UrlMap.put(fileName, url);
		fileNm2OrgMap.put(fileName, orgs);
		fileList.add(fileName);
		return url;
	}

	private void sheetDone() {
		int done = completeSheet.incrementAndGet();
		int size = Math.max(1, tempReportInfo.getSize());
		if (taskConsumer != null) {
			taskConsumer.accept(Math.min(100, done * 100 / size));
		}
	}

	/** File name to URL of every file written. */
	public HashMap<String, String> getFileNm2UrlMap() {
		return fileNm2UrlMap;
	}

	/** The name of the export (of its zip): the model, year and period. */
	public String getZipFileName() {
		return modelNumber + "_" + year + "_" + period;
	}

	public long getModelId() {
		return modelId;
	}

	public List<String> getFileList() {
		return fileList;
	}

	/** The orgs (ids) the model does not have: they get no reports. */
	public List<String> getNoEffectiveOrg() {
		return noEffectiveOrg;
	}
}

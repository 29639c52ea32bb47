package kd.fi.bcm.business.adjust.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.template.model.DimAndMemberPareEntry;
import kd.fi.bcm.business.template.model.Dimension;
import kd.fi.bcm.business.template.model.Member;

/**
 * An adjustment as its pages work on it, apart from the sheet's cells: the header of an
 * adjustment (bcm_rptadjust; a subclass names another entity, see {@link #getDataEntityNumber})
 * with the model, scenario, year and period it is made in, its process, business type, status and
 * kinds, the sheet it was last saved with (data: the serialized sheet model; spreadJson: the
 * layout), the adjustment it was linked from and the check record it settles, and its layout: the
 * dimensions that are columns of its sheet (spread dimension entries) and those set once for all
 * its rows (common dimension entries, with their members). It travels between pages serialized
 * (the custom parameter "adjust_model").
 * <p>
 * {@link #loadDynaObj2Model} reads a saved header, {@link #genDynamicObject} makes one to save;
 * both take only the fields the entity has.
 */
public class AdjustModel implements Serializable {

	/**
	 * The model travels serialized between pages. Changing a field's type breaks models serialized
	 * with the old class.
	 */
	private static final long serialVersionUID = 1L;

	private long id;
	private String number;
	private String name;
	private String description;
	private long modelId;
	private long scenarioId;
	private long yearId;
	private long periodId;
	private long mergeId;
	private String process;
	private String status;
	private String bussnesstype;
	/**
	 * These defaults stay when a loaded header lacks the field or holds an empty value in it.
	 */
	private int journaltype = 1;
	private int balancetype;
	private String multiplecurrency = "0";
	private String linkCreateType;
	private String isContinuous;
	private String entrySource;
	private String modifyStatus = "0";
	private long cvtBeforeCurrencyId;
	private long linkagelinksourceId;
	private long audittrail;
	private long checkrecordId;
	private List<Long> checkrecordEntryIds = new ArrayList<>();
	private long templatecatalog;
	private boolean mergeinspread;
	private String data;
	private String spreadJson;
	private long creatorId;
	private Date createTime;
	private long modifierId;
	private Date modifyTime;
	private long cancelSubmitterId;
	private Date cancelSubmitTime;
	private long submitterId;
	private Date submitTime;
	private long ratifierId;
	private Date ratifyTime;
	private long reviewerId;
	private Date reviewTime;
	private long callBackerId;
	private Date callBackTime;
	private String checkStatus;
	private String inputMode;
	private String updatecycle;
	/** The dimensions of one member for all lines (the page's fields). */
	private final List<CommDimensionEntry> commDimensionEntries = new ArrayList<>();
	/** The dimensions kept per line (the sheet's columns). */
	private final List<SpreadDimensionEntry> spreadDimensionEntries = new ArrayList<>();
	/** What the pages tell each other about the adjustment beyond its fields (isIncludeLinkage...). */
	private final java.util.Map<String, Object> properties = new java.util.HashMap<>();

	/** The entry of the header that keeps the spread dimension entries. */
	private static final String SPREAD_ENTRY = "spreaddimensionentry";
	/** The entry of the header that keeps the common dimension entries. */
	private static final String COMMON_ENTRY = "commdimensionentry";

	/** The entity the header is kept in. */
	public String getDataEntityNumber() {
		// Subclasses override this to name another entity. Both load and save touch only the
		// fields that entity has.
		return "bcm_rptadjust";
	}

	/**
	 * Takes the values of a saved header (the fields the entity has); a business type kept as a
	 * reference is taken by its number. Returns this model.
	 */
	public AdjustModel loadDynaObj2Model(DynamicObject dy) {
		// Fields the entity does not have read as 0 or null.
		id = longOf(dy, "id");
		number = stringOf(dy, "number");
		name = stringOf(dy, "name");
		description = stringOf(dy, "description");
		modelId = longOf(dy, "model");
		scenarioId = longOf(dy, "scenario");
		yearId = longOf(dy, "year");
		periodId = longOf(dy, "period");
		// the header of an adjustment keeps its (merge) org as entity
		mergeId = has(dy, "merge") ? longOf(dy, "merge") : longOf(dy, "entity");
		// The process may be a reference to the process member tree or its number as text. Either
		// way the model keeps the number.
		process = has(dy, "process") && dy.get("process") instanceof DynamicObject
				? dy.getDynamicObject("process").getString("number") : stringOf(dy, "process");
		status = stringOf(dy, "status");
		if (has(dy, "bussnesstype")) {
			Object type = dy.get("bussnesstype");
			// A missing business type field leaves the model's previous value unchanged.
			bussnesstype = type instanceof DynamicObject ? ((DynamicObject) type).getString("number")
					: type == null ? null : type.toString();
		}
		// The text is trimmed and parsed. Blank text keeps the current value, and non-numeric text
		// throws NumberFormatException.
		journaltype = has(dy, "journaltype") ? intOf(dy.getString("journaltype"), journaltype) : journaltype;
		balancetype = has(dy, "balancetype") ? intOf(dy.getString("balancetype"), balancetype) : balancetype;
		multiplecurrency = has(dy, "multiplecurrency") ? dy.getString("multiplecurrency") : multiplecurrency;
		linkCreateType = stringOf(dy, "linkcreatetype");
		isContinuous = stringOf(dy, "iscontinuous");
		entrySource = stringOf(dy, "entrysource");
		cvtBeforeCurrencyId = longOf(dy, "cvtbeforecurrency");
		linkagelinksourceId = longOf(dy, "srcadjust");
		audittrail = longOf(dy, "audittrail");
		checkrecordId = longOf(dy, "checkrecord");
		templatecatalog = longOf(dy, "templatecatalog");
		// An absent field counts as false.
		mergeinspread = has(dy, "mergeinspread") && dy.getBoolean("mergeinspread");
		data = stringOf(dy, "data");
		spreadJson = stringOf(dy, "spreadjson");
		creatorId = longOf(dy, "creator");
		createTime = has(dy, "createtime") ? dy.getDate("createtime") : null;
		modifierId = longOf(dy, "modifier");
		modifyTime = has(dy, "modifytime") ? dy.getDate("modifytime") : null;
		// The entries are replaced only when the entity has that entry. Otherwise the model's
		// current entries stay.
		if (has(dy, SPREAD_ENTRY)) {
			spreadDimensionEntries.clear();
			for (DynamicObject row : dy.getDynamicObjectCollection(SPREAD_ENTRY)) {
				// The saved id is kept so that genDynamicObject writes the same entry id back.
				SpreadDimensionEntry e = new SpreadDimensionEntry(loadDimension(row), row.getString("number"), row.getInt("seq"));
				e.setId(row.getLong("id"));
				spreadDimensionEntries.add(e);
			}
		}
		if (has(dy, COMMON_ENTRY)) {
			commDimensionEntries.clear();
			for (DynamicObject row : dy.getDynamicObjectCollection(COMMON_ENTRY)) {
				Dimension dimension = loadDimension(row);
				CommDimensionEntry e = new CommDimensionEntry(dimension, row.getString("number"), row.getInt("seq"),
						loadMember(dimension, row.getLong("memberid")));
				e.setId(row.getLong("id"));
				commDimensionEntries.add(e);
			}
		}
		return this;
	}

	/** The dimension (bcm_dimension) a layout entry's row names; null for none. */
	private static Dimension loadDimension(DynamicObject row) {
		DynamicObject dim = row.getDynamicObject("dimension");
		if (dim == null) {
			return null;
		}
		Dimension dimension = new Dimension();
		dimension.setId(dim.getLong("id"));
		dimension.setName(dim.getString("name"));
		dimension.setNumber(dim.getString("number"));
		dimension.setShortNumber(dim.getString("shortnumber"));
		dimension.setMemberEntityNumber(dim.getString("membermodel"));
		dimension.setFieldmapped(dim.getString("fieldmapped"));
		return dimension;
	}

	/** The member of the dimension's member entity with the id; null for id 0 or one no longer there. */
	private static Member loadMember(Dimension dimension, long memberId) {
		if (memberId == 0L || dimension == null) {
			return null;
		}
		// This runs one query for each common entry that has a member.
		DynamicObject member = QueryServiceHelper.queryOne(dimension.getMemberEntityNumber(), "id,number,name",
				new QFilter("id", "=", memberId).toArray());
		if (member == null) {
			return null;
		}
		Member m = new Member(memberId, member.getString("number"), member.getString("name"));
		m.setDimension(dimension);
		return m;
	}

	/** Writes the layout entries into the entry of a header (when the entity has it). */
	private static void genEntries(DynamicObject dy, String entry, List<? extends DimAndMemberPareEntry> entries) {
		// An entity without the entry silently takes none of the entries.
		if (!has(dy, entry)) {
			return;
		}
		DynamicObjectCollection rows = dy.getDynamicObjectCollection(entry);
		// seq is renumbered from 1 in list order, whatever seq the entries were loaded with.
		int seq = 1;
		for (DimAndMemberPareEntry e : entries) {
			DynamicObject row = rows.addNew();
			// An id of 0 marks a new entry, and its id is left unset.
			if (e.getId() != 0L) {
				row.set("id", e.getId());
			}
			row.set("seq", seq++);
			row.set("number", e.getNumber());
			row.set("name", e.getDimension() == null ? null : e.getDimension().getName());
			// A missing dimension or member is written as 0.
			row.set("dimension", e.getDimension() == null ? 0L : e.getDimension().getId());
			row.set("memberid", e.getMember() == null ? 0L : e.getMember().getId());
		}
	}

	/**
	 * A new header object of {@link #getDataEntityNumber} with this model's values (the fields the
	 * entity has); a business type kept as a reference gets the model's own type of the number,
	 * else the preset one.
	 */
	public DynamicObject genDynamicObject() {
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject(getDataEntityNumber());
		// Fields the entity lacks are skipped, so an entity with fewer fields still takes this
		// model.
		put(dy, "id", id);
		put(dy, "number", number);
		put(dy, "name", name);
		put(dy, "description", description);
		put(dy, "model", modelId);
		put(dy, "scenario", scenarioId);
		put(dy, "year", yearId);
		put(dy, "period", periodId);
		put(dy, "merge", mergeId);
		// An entity without merge keeps the org as entity, which mirrors how the load reads it.
		if (!has(dy, "merge")) {
			put(dy, "entity", mergeId);
		}
		put(dy, "status", status);
		// Journal and balance types are stored as text: 1 is written as "1".
		put(dy, "journaltype", String.valueOf(journaltype));
		put(dy, "balancetype", String.valueOf(balancetype));
		put(dy, "multiplecurrency", multiplecurrency);
		put(dy, "linkcreatetype", linkCreateType);
		put(dy, "iscontinuous", isContinuous);
		put(dy, "entrysource", entrySource);
		put(dy, "cvtbeforecurrency", cvtBeforeCurrencyId);
		put(dy, "srcadjust", linkagelinksourceId);
		put(dy, "audittrail", audittrail);
		put(dy, "checkrecord", checkrecordId);
		put(dy, "templatecatalog", templatecatalog);
		put(dy, "mergeinspread", mergeinspread);
		put(dy, "data", data);
		put(dy, "spreadjson", spreadJson);
		put(dy, "creator", creatorId);
		put(dy, "createtime", createTime);
		put(dy, "modifier", modifierId);
		put(dy, "modifytime", modifyTime);
		genEntries(dy, SPREAD_ENTRY, spreadDimensionEntries);
		genEntries(dy, COMMON_ENTRY, commDimensionEntries);
		if (has(dy, "process")) {
			// A process kept as a reference is looked up by number within the model. A missing
			// number, or one with no member, stores 0.
			if (dy.getDataEntityType().getProperty("process") instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
				DynamicObject member = process == null ? null : QueryServiceHelper.queryOne("bcm_processmembertree", "id",
						new QFilter("model", "=", modelId).and("number", "=", process).toArray());
				dy.set("process", member == null ? 0L : member.getLong("id"));
			} else {
				dy.set("process", process);
			}
		}
		if (has(dy, "bussnesstype")) {
			if (dy.getDataEntityType().getProperty("bussnesstype") instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty) {
				DynamicObject type = null;
				// The rows are sorted by model and the last one is kept, so the model's own type
				// wins over the preset one of model 0. Example: types at models 0 and 123 keep the
				// one at 123.
				for (DynamicObject t : QueryServiceHelper.query("bcm_adjustbusinesstype", "id,model",
						new QFilter("number", "=", bussnesstype).and("model", "in", new Long[] { 0L, modelId }).toArray(), "model")) {
					type = t;
				}
				dy.set("bussnesstype", type == null ? 0L : type.getLong("id"));
			} else {
				// When not a reference, the number is stored as text.
				dy.set("bussnesstype", bussnesstype);
			}
		}
		return dy;
	}

	/**
	 * This tests the entity's fields, not whether the value is set.
	 */
	static boolean has(DynamicObject dy, String field) {
		return dy.getDataEntityType().getProperties().containsKey(field);
	}

	private static void put(DynamicObject dy, String field, Object value) {
		if (has(dy, field)) {
			dy.set(field, value);
		}
	}

	private static long longOf(DynamicObject dy, String field) {
		return has(dy, field) ? dy.getLong(field) : 0L;
	}

	private static String stringOf(DynamicObject dy, String field) {
		return has(dy, field) ? dy.getString(field) : null;
	}

	private static int intOf(String text, int otherwise) {
		// Example: intOf(" 2 ", 1) is 2 and intOf("", 1) is 1. Non-numeric text throws
		// NumberFormatException.
		return text == null || text.trim().isEmpty() ? otherwise : Integer.parseInt(text.trim());
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setId(Long id) {
		// Null is stored as 0, the model's value for none.
		this.id = id == null ? 0L : id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getModelId() {
		return modelId;
	}

	public void setModelId(long modelId) {
		this.modelId = modelId;
	}

	public void setModelId(Long modelId) {
		// Null is stored as 0.
		this.modelId = modelId == null ? 0L : modelId;
	}

	public long getScenarioId() {
		return scenarioId;
	}

	public void setScenarioId(long scenarioId) {
		this.scenarioId = scenarioId;
	}

	public void setScenarioId(Long scenarioId) {
		this.scenarioId = scenarioId == null ? 0L : scenarioId;
	}

	public long getYearId() {
		return yearId;
	}

	public void setYearId(long yearId) {
		this.yearId = yearId;
	}

	public long getPeriodId() {
		return periodId;
	}

	public void setPeriodId(long periodId) {
		this.periodId = periodId;
	}

	/** The merge node (the group) the adjustment is made under; 0 for none. */
	public long getMergeId() {
		return mergeId;
	}

	public void setMergeId(long mergeId) {
		this.mergeId = mergeId;
	}

	/** The number of the process member the adjustment is made in. */
	public String getProcess() {
		return process;
	}

	public void setProcess(String process) {
		this.process = process;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/** The number of the business type (see BusinessTypeEnum). */
	public String getBussnesstype() {
		return bussnesstype;
	}

	public void setBussnesstype(String bussnesstype) {
		this.bussnesstype = bussnesstype;
	}

	public int getJournaltype() {
		return journaltype;
	}

	public void setJournaltype(int journaltype) {
		this.journaltype = journaltype;
	}

	/** The balance rule of the adjustment (BalanceTypeEnum's index). */
	public int getBalancetype() {
		return balancetype;
	}

	public void setBalancetype(int balancetype) {
		this.balancetype = balancetype;
	}

	/** "1" when the adjustment is entered in several currencies (converted), else "0". */
	public String getMultiplecurrency() {
		return multiplecurrency;
	}

	public void setMultiplecurrency(String multiplecurrency) {
		this.multiplecurrency = multiplecurrency;
	}

	public String getLinkCreateType() {
		return linkCreateType;
	}

	public void setLinkCreateType(String linkCreateType) {
		this.linkCreateType = linkCreateType;
	}

	public void setIsContinuous(String isContinuous) {
		this.isContinuous = isContinuous;
	}

	public void setEntrySource(String entrySource) {
		this.entrySource = entrySource;
	}

	public void setModifyStatus(String modifyStatus) {
		this.modifyStatus = modifyStatus;
	}

	/** The currency amounts are entered in before conversion; 0 when they are not converted. */
	public long getCvtBeforeCurrencyId() {
		return cvtBeforeCurrencyId;
	}

	public void setCvtBeforeCurrencyId(long cvtBeforeCurrencyId) {
		this.cvtBeforeCurrencyId = cvtBeforeCurrencyId;
	}

	/** The adjustment this one was linked from; 0 for none. */
	public long getLinkagelinksourceId() {
		return linkagelinksourceId;
	}

	public void setLinkagelinksourceId(long linkagelinksourceId) {
		this.linkagelinksourceId = linkagelinksourceId;
	}

	public void setLinkagelinksourceId(Long linkagelinksourceId) {
		this.linkagelinksourceId = linkagelinksourceId == null ? 0L : linkagelinksourceId;
	}

	public long getAudittrail() {
		return audittrail;
	}

	public void setAudittrail(long audittrail) {
		this.audittrail = audittrail;
	}

	/** The check record the adjustment settles; 0 for none. */
	public long getCheckrecordId() {
		return checkrecordId;
	}

	public void setCheckrecordId(long checkrecordId) {
		this.checkrecordId = checkrecordId;
	}

	/** The entries of the check record that the adjustment's rows settle. */
	public List<Long> getCheckrecordEntryIds() {
		return checkrecordEntryIds;
	}

	public void setCheckrecordEntryIds(List<Long> checkrecordEntryIds) {
		// Null becomes a fresh empty list, so the getter never returns null.
		this.checkrecordEntryIds = checkrecordEntryIds == null ? new ArrayList<>() : checkrecordEntryIds;
	}

	/** The catalog of the template the adjustment was made from; 0 for none. */
	public long getTemplatecatalog() {
		return templatecatalog;
	}

	/** Whether the merge node is a column of the sheet (one per row) rather than a common member. */
	public boolean isMergeinspread() {
		return mergeinspread;
	}

	/** The serialized sheet model the adjustment was saved with. */
	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/** The sheet's layout (the spread control's JSON) the adjustment was saved with. */
	public String getSpreadJson() {
		return spreadJson;
	}

	public void setSpreadJson(String spreadJson) {
		this.spreadJson = spreadJson;
	}

	public long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(long creatorId) {
		this.creatorId = creatorId;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setModifierId(long modifierId) {
		this.modifierId = modifierId;
	}

	public Date getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(Date modifyTime) {
		this.modifyTime = modifyTime;
	}

	public void setCancelSubmitterId(long cancelSubmitterId) {
		this.cancelSubmitterId = cancelSubmitterId;
	}

	public void setCancelSubmitTime(Date cancelSubmitTime) {
		this.cancelSubmitTime = cancelSubmitTime;
	}

	public List<CommDimensionEntry> getCommDimensionEntries() {
		// The live list is returned. Changing it changes the model and what genDynamicObject
		// writes.
		return commDimensionEntries;
	}

	public List<SpreadDimensionEntry> getSpreadDimensionEntries() {
		return spreadDimensionEntries;
	}

	public void setSubmitterId(long submitterId) {
		this.submitterId = submitterId;
	}

	public void setSubmitTime(Date submitTime) {
		this.submitTime = submitTime;
	}

	public void setRatifierId(long ratifierId) {
		this.ratifierId = ratifierId;
	}

	public void setRatifyTime(Date ratifyTime) {
		this.ratifyTime = ratifyTime;
	}

	/** The user who audited it (kept as the auditor). */
	public void setReviewerId(long reviewerId) {
		this.reviewerId = reviewerId;
	}

	public void setReviewTime(Date reviewTime) {
		this.reviewTime = reviewTime;
	}

	public void setCallBackerId(long callBackerId) {
		this.callBackerId = callBackerId;
	}

	public void setCallBackTime(Date callBackTime) {
		this.callBackTime = callBackTime;
	}

	public void setCheckStatus(String checkStatus) {
		this.checkStatus = checkStatus;
	}

	public void setInputMode(String inputMode) {
		this.inputMode = inputMode;
	}

	public void setUpdatecycle(String updatecycle) {
		this.updatecycle = updatecycle;
	}

	/** Keeps a property pages tell each other about the adjustment. */
	public void put(String key, Object value) {
		// These properties are not written by genDynamicObject. They travel with the serialized
		// model, so their values must be serializable.
		properties.put(key, value);
	}

	public Object get(String key) {
		return properties.get(key);
	}
}

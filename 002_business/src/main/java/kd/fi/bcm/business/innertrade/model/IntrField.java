package kd.fi.bcm.business.innertrade.model;

/**
 * A field of an inner-trade table as a template's report settings name it: an extension field
 * ("ext", id of the extension field) or a dimension of the extension model ("dim", id of the
 * dimension), with the id of the row that binds it to the extension model (refId), its number,
 * name, data type code and order.
 */
public class IntrField {

	/** The type of an extension field. */
	public static final String TYPE_EXT = "ext";
	/** The type of a dimension. */
	public static final String TYPE_DIM = "dim";

	private final Long id;
	/**
	 * Null for merge table fields. For a side's field it is the id of its row in bcm_extmodeldim
	 * or bcm_extmodelfield.
	 */
	private final Long refId;
	private final String type;
	private final String number;
	private final String name;
	private final String dataType;
	/**
	 * May be null: a merge field without a seq is built with none.
	 */
	private final Integer seq;
	/** The column of the table rows the field's value is kept in. */
	private String boundField;
	/** How the field is converted into another currency (ExtRateTypeEnum's index; blank: not at all). */
	private String converType;
	/** The field's formula in a merge table (blank: none). */
	private String formula;
	/** How the field is shown ("F7": a member of the dimension the number names). */
	private String showType;
	/**
	 * All three flags start false; IntrMergeContext reads an absent flag as false too.
	 */
	private boolean joinKey;
	private boolean unique;
	private boolean readOnly;

	/**
	 * No argument is checked; every one may be null.
	 */
	public IntrField(Long id, Long refId, String type, String number, String name, String dataType, Integer seq) {
		this.id = id;
		this.refId = refId;
		this.type = type;
		this.number = number;
		this.name = name;
		this.dataType = dataType;
		this.seq = seq;
	}

	/** A field without a data type. */
	public IntrField(Long id, Long refId, String type, String number, String name, Integer seq) {
		this(id, refId, type, number, name, null, seq);
	}

	public Long getId() {
		return id;
	}

	public Long getRefId() {
		return refId;
	}

	public String getType() {
		return type;
	}

	/** Whether the field is a dimension of the extension model. */
	public boolean isDim() {
		// A null type gives false.
		return TYPE_DIM.equals(type);
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}

	public String getDataType() {
		return dataType;
	}

	public Integer getSeq() {
		return seq;
	}

	public String getBoundField() {
		return boundField;
	}

	public void setBoundField(String boundField) {
		this.boundField = boundField;
	}

	public String getConverType() {
		return converType;
	}

	public void setConverType(String converType) {
		this.converType = converType;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		this.formula = formula;
	}

	public String getShowType() {
		return showType;
	}

	public void setShowType(String showType) {
		this.showType = showType;
	}

	/** Whether the field is part of the key that joins a seller's row with its buyers' rows. */
	public boolean isJoinKey() {
		return joinKey;
	}

	public void setJoinKey(boolean joinKey) {
		this.joinKey = joinKey;
	}

	/** Whether the field is part of the key that tells a table's rows apart. */
	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	/** Whether the field is computed only (a value the user entered is not kept). */
	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	@Override
	public String toString() {
		// For example "dim:entity"; a null type or number prints as "null".
		return type + ":" + number;
	}
}

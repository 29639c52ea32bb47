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
	private final Long refId;
	private final String type;
	private final String number;
	private final String name;
	private final String dataType;
	private final Integer seq;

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

	@Override
	public String toString() {
		return type + ":" + number;
	}
}

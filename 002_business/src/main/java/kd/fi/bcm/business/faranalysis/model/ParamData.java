package kd.fi.bcm.business.faranalysis.model;

import java.util.List;

/**
 * A parameter of an analysis query (an item of queryConfig.dimList): a dimension (value type DIM
 * without dimid; id is the dimension's id, member the member chosen) or a variable (a dimension
 * variable has the dimension's id in dimid and its member's id in defaultvalue; a text, number or
 * enumeration variable keeps its value in defaultvalue).
 */
public class ParamData implements java.io.Serializable {

	/**
	 * A fixed serialVersionUID keeps parameters serialized before a compatible change readable.
	 */
	private static final long serialVersionUID = 1L;

	private String id;
	private String number;
	private String name;
	private String shortNumber;
	/**
	 * Compared with the codes of VariableTypeEnum; null when the parameter has no type set.
	 */
	private Integer valuetype;
	/**
	 * Set only for variables; a DIM parameter without it is a dimension.
	 */
	private String dimid;
	private String entityName;
	private String dimentity;
	/**
	 * The member's id for a dimension variable, the value itself for a text, number or enumeration
	 * variable.
	 */
	private String defaultvalue;
	private String membernum;
	private String membername;
	/**
	 * The member chosen for a dimension parameter.
	 */
	private MemberData member;
	/**
	 * The items of an enumeration variable.
	 */
	private List<Enums> enums;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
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

	public String getShortNumber() {
		return shortNumber;
	}

	public void setShortNumber(String shortNumber) {
		this.shortNumber = shortNumber;
	}

	public Integer getValuetype() {
		return valuetype;
	}

	public void setValuetype(Integer valuetype) {
		this.valuetype = valuetype;
	}

	public String getDimid() {
		return dimid;
	}

	public void setDimid(String dimid) {
		this.dimid = dimid;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	public String getDimentity() {
		return dimentity;
	}

	public void setDimentity(String dimentity) {
		this.dimentity = dimentity;
	}

	public String getDefaultvalue() {
		return defaultvalue;
	}

	public void setDefaultvalue(String defaultvalue) {
		this.defaultvalue = defaultvalue;
	}

	public String getMembernum() {
		return membernum;
	}

	public void setMembernum(String membernum) {
		this.membernum = membernum;
	}

	public String getMembername() {
		return membername;
	}

	public void setMembername(String membername) {
		this.membername = membername;
	}

	public MemberData getMember() {
		return member;
	}

	public void setMember(MemberData member) {
		this.member = member;
	}

	public List<Enums> getEnums() {
		return enums;
	}

	public void setEnums(List<Enums> enums) {
		this.enums = enums;
	}
}

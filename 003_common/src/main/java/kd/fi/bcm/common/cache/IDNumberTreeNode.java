package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.AggOprtEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;

/**
 * A node of a model's dimension member tree: the member-tree row's id, number and long number
 * (the numbers from the root joined by '!'), the node it was copied from (a shared member's source)
 * and its children in order. {@link #NotFoundTreeNode} stands for a member that the tree does not
 * hold.
 */
public class IDNumberTreeNode {

	/** The member the tree does not hold; its id is -1, which no member row has. */
	public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(-1L, "", "", 0L);

	private final Long id;
	private final String number;
	private final String longNumber;
	private final long copyfromId;
	private final List<IDNumberTreeNode> children = new ArrayList<>();
	private final List<IDNumberTreeNode> shareNodes = new ArrayList<>();
	private IDNumberTreeNode parent;
	private String name = "";
	private IDNumberTreeNode baseTreeNode;
	private String dimNumber;
	private String entityNum;
	private Long modelId = 0L;
	private String aggOprt;
	private int dSeq;
	private int level;
	private StorageTypeEnum storageType;
	private transient DynamicObject row;

	public IDNumberTreeNode(Long id, String number, String longNumber, long copyfromId) {
		this.id = id;
		this.number = number;
		this.longNumber = longNumber;
		this.copyfromId = copyfromId;
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	/** The member's name (in the current language); empty when it was not read. */
	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public long getCopyfromId() {
		return copyfromId;
	}

	public List<IDNumberTreeNode> getChildren() {
		// NotFoundTreeNode is one shared object. It always reads as childless, and callers cannot
		// see or change its own list through here.
		return this == NotFoundTreeNode ? Collections.emptyList() : children;
	}

	void addChild(IDNumberTreeNode child) {
		children.add(child);
		// getParent and getVirtualEntity read this link. A node added under no parent stays a
		// root.
		child.parent = this;
	}

	/** The parent node; null for a root. */
	public IDNumberTreeNode getParent() {
		return parent;
	}

	/** Whether the node is a shared member: a further node of a member stored elsewhere (its copyfrom). */
	public boolean isShare() {
		// A copyfrom of 0 marks a stored member. Any other value is the id of the row the node was
		// copied from.
		return copyfromId != 0L;
	}

	/** The shared nodes of this member: the nodes copied from it. */
	public List<IDNumberTreeNode> getShareNodes() {
		return this == NotFoundTreeNode ? Collections.emptyList() : shareNodes;
	}

	void addShareNode(IDNumberTreeNode share) {
		shareNodes.add(share);
	}

	/** The node of the stored member: the one a shared node was copied from, else this node. */
	public IDNumberTreeNode getBaseTreeNode() {
		// readTree sets the base only when the source row is in the same tree. A shared node whose
		// source is not there returns itself.
		return baseTreeNode == null ? this : baseTreeNode;
	}

	void setBaseTreeNode(IDNumberTreeNode base) {
		baseTreeNode = base;
	}

	/** Every descendant, parents before their children. */
	/** Every node below this one, parents before their children. */
	public List<IDNumberTreeNode> getAllChildren() {
		List<IDNumberTreeNode> all = new ArrayList<>();
		// Each call builds a new list, so a caller may change it without touching the tree
		// (getAllChildren(int) removes from it). The recursion goes as deep as the tree.
		for (IDNumberTreeNode child : getChildren()) {
			all.add(child);
			all.addAll(child.getAllChildren());
		}
		return all;
	}

	/** The ids of every node below this one, parents before their children. */
	public List<Long> getAllChildrenIds() {
		List<Long> ids = new ArrayList<>();
		for (IDNumberTreeNode child : getAllChildren()) {
			ids.add(child.getId());
		}
		return ids;
	}

	/**
	 * The nodes below this one as the flags ask: with flag 1 only the leaves (the base members, as
	 * ScriptMember.base asks with 0x3), else every node below (as the descendant checks ask with 2
	 * and 4); parents before their children.
	 */
	public List<IDNumberTreeNode> getAllChildren(int flags) {
		List<IDNumberTreeNode> all = getAllChildren();
		// Only bit 1 is read. 0x3 keeps the leaves only, while 2 or 4 on their own keep every node
		// below.
		if ((flags & 1) != 0) {
			all.removeIf(node -> !node.getChildren().isEmpty());
		}
		return all;
	}

	/** The tree row's attributes: its dimension, tree entity, model, aggregation code, sequence, level and storage code. */
	void setAttributes(String dimNumber, String entityNum, Long modelId, String aggOprtCode, int dSeq, int level, String storageType) {
		this.dimNumber = dimNumber;
		this.entityNum = entityNum;
		this.modelId = modelId;
		AggOprtEnum oprt = AggOprtEnum.getAggOprtEnumBySign(aggOprtCode);
		// A null or unknown sign code leaves the operator empty. The enum's name is kept, not the
		// code.
		this.aggOprt = oprt == null ? "" : oprt.getName();
		this.dSeq = dSeq;
		this.level = level;
		this.storageType = StorageTypeEnum.stringToStorageType(storageType);
	}

	/** The number of the member's dimension. */
	public String getDimNumber() {
		return dimNumber;
	}

	/** The id of the member's dimension (0 when the dimension is not known). */
	public long getDimId() {
		// Each call asks the database. A node that readTree did not build has no dimension number
		// and gives 0.
		if (this == NotFoundTreeNode || dimNumber == null) {
			return 0L;
		}
		return MemberReader.getDimensionIdByNum(modelId, dimNumber);
	}

	/**
	 * The member's number under its parent, "parent_member" (e.g. G01_E01): the virtual member
	 * that keeps the data of the processes kept on the parent relation; null for a root.
	 */
	public String getParent_SonNumber() {
		return getVirtualEntity();
	}

	public Long getModelId() {
		return modelId;
	}

	/** How the member adds into its parent, as an operator sign ({@code + - * / ~}); empty when not set. */
	public String getAggOprt() {
		return aggOprt == null ? "" : aggOprt;
	}

	/** The member's place among its siblings. */
	public int getdSeq() {
		return dSeq;
	}

	/** The member's depth in the tree (the root is 1). */
	public int getLevel() {
		return level;
	}

	public StorageTypeEnum getStorageType() {
		return storageType;
	}

	/**
	 * The member's virtual member under its parent, "parent_member" (e.g. P01_E05), which holds the
	 * data of the processes kept on the parent relation; null for a root.
	 */
	public String getVirtualEntity() {
		return parent == null ? null : parent.getNumber() + "_" + number;
	}

	/** Whether the member has no children in its tree. */
	public boolean isLeaf() {
		return getChildren().isEmpty();
	}

	/**
	 * A field of the member's tree row (a path through references, e.g. "cslscheme.id"); the row is
	 * read when first asked for. Null for a member the tree does not hold.
	 */
	public Object getProperty(String property) {
		if (this == NotFoundTreeNode || entityNum == null) {
			return null;
		}
		if (row == null) {
			// The row is read once and kept, so later changes to it are not seen by this node. The
			// field is transient, so a node read back through Java serialization loads the row
			// again.
			row = BusinessDataServiceHelper.loadSingle(id, entityNum);
		}
		if ("quoteNode".equals(property)) {
			// a version scenario's quoted scenario (scenequote), as a member of the same tree;
			// NotFoundTreeNode when it quotes none
			Object quote = row == null ? null : row.get("scenequote_id");
			// The quoted id is read as text and parsed. A value that is not a whole number throws
			// NumberFormatException.
			long quoteId = quote == null ? 0L : Long.parseLong(quote.toString());
			// The quoted scenario is looked up by id in the same model and tree entity. The result
			// is NotFoundTreeNode when that tree does not hold it.
			return quoteId == 0L ? NotFoundTreeNode : MemberReader.findMemberById(modelId, entityNum, quoteId);
		}
		return row == null ? null : row.get(property);
	}

	/** Reads the fields of the member's tree row and hands the row to the function; null when the row is missing. */
	public <T> T loadAndConsumerProp(String fields, Function<DynamicObject, T> consumer) {
		if (this == NotFoundTreeNode || entityNum == null) {
			return null;
		}
		// Unlike getProperty, this queries on every call and keeps nothing.
		DynamicObject r = QueryServiceHelper.queryOne(entityNum, fields, new QFilter("id", "=", id).toArray());
		return r == null ? null : consumer.apply(r);
	}

	/** The number of the member's currency (an org's own currency); null when it has none. */
	public String getCurrency() {
		return loadAndConsumerProp("currency.number", r -> {
			String c = r.getString("currency.number");
			// An empty currency number counts as none.
			return c == null || c.isEmpty() ? null : c;
		});
	}

	/**
	 * The value (its number) the member has for the dimension's user-defined property with the
	 * number: the property value in the member's slot that the property is kept in; null when
	 * the member has none.
	 */
	public Object getCustomPropVal(String propertyNumber) {
		if (this == NotFoundTreeNode || entityNum == null) {
			return null;
		}
		// Two reads are made. First, the property definition for the model, dimension and number
		// names the field (propertyn) that holds the value. Then the member's row is read at that
		// field's number.
		DynamicObject prop = QueryServiceHelper.queryOne("bcm_definedproperty", "propertyn",
				new QFilter("model", "=", modelId).and("dimension.number", "=", dimNumber).and("number", "=", propertyNumber).toArray());
		String slot = prop == null ? null : prop.getString("propertyn");
		if (slot == null || slot.isEmpty()) {
			return null;
		}
		return loadAndConsumerProp(slot + ".number", r -> r.getString(slot + ".number"));
	}

	@Override
	public String toString() {
		return number;
	}
}

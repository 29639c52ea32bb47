package kd.fi.bcm.common.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A node of a model's dimension member tree: the member-tree row's id, number and long number
 * (the numbers from the root joined by '!'), the node it was copied from (a shared member's source)
 * and its children in order. {@link #NotFoundTreeNode} stands for a member that the tree does not
 * hold.
 */
public class IDNumberTreeNode {

	public static final IDNumberTreeNode NotFoundTreeNode = new IDNumberTreeNode(0L, "", "", 0L);

	private final Long id;
	private final String number;
	private final String longNumber;
	private final long copyfromId;
	private final List<IDNumberTreeNode> children = new ArrayList<>();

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

	public String getLongNumber() {
		return longNumber;
	}

	public long getCopyfromId() {
		return copyfromId;
	}

	public List<IDNumberTreeNode> getChildren() {
		return this == NotFoundTreeNode ? Collections.emptyList() : children;
	}

	void addChild(IDNumberTreeNode child) {
		children.add(child);
	}

	@Override
	public String toString() {
		return number;
	}
}

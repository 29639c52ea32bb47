package kd.fi.bcm.business.permission.cache;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * A member with a range of members around it (see {@link RangeEnum}): the member alone, its
 * children, all members below it (with or without itself), the leaves below it, or the members
 * below it that are no leaves. For a custom item the member is a custom property value, and the
 * members are those of the tree entity that carry it.
 */
public class MembRangeItem extends MembBaseItem {

	private final RangeEnum rangeEnum;

	public MembRangeItem(String entityNum, Long mId, String number, RangeEnum range, boolean custom, Long modelId) {
		// A null range stores 0 and leaves rangeEnum null. Such an item yields no members unless
		// it is custom.
		super(entityNum, mId, number, range == null ? 0 : range.getValue(), custom, modelId, null);
		this.rangeEnum = range;
	}

	/** The item of a range given by its stored value (RangeEnum's value, as settings keep it). */
	public MembRangeItem(String entityNum, Long mId, String number, int range, boolean custom, Long modelId) {
		this(entityNum, mId, number, RangeEnum.getRangeByVal(range), custom, modelId);
	}

	/** Hands each member of the range (id and number) to the consumer, parents before children. */
	public void matchItems(Consumer<SimpleItem> consumer) {
		for (SimpleItem item : items()) {
			consumer.accept(item);
		}
	}

	private List<SimpleItem> items() {
		List<SimpleItem> items = new ArrayList<>();
		if (isCustom()) {
			QFilter carries = null;
			// A member may carry the value in any of its ten fields dpropertyid1 to dpropertyid10;
			// a match in any one counts.
			for (int i = 1; i <= 10; i++) {
				QFilter f = new QFilter("dpropertyid" + i, "=", getmId());
				carries = carries == null ? f : carries.or(f);
			}
			for (DynamicObject row : QueryServiceHelper.query(getEntityNum(), "id,number",
					new QFilter[]{new QFilter("model", "=", getModelId()), carries}, "dseq")) {
				items.add(SimpleItem.newOne(row.getLong("id"), row.getString("number")));
			}
			return items;
		}
		IDNumberTreeNode node = MemberReader.findMemberById(getModelId(), getEntityNum(), getmId());
		// An unknown member, or no range, gives an empty list.
		if (node == IDNumberTreeNode.NotFoundTreeNode || rangeEnum == null) {
			return items;
		}
		List<IDNumberTreeNode> members = new ArrayList<>();
		switch (rangeEnum) {
			// Children only, without the member itself.
			case VALUE_20:
				members.addAll(node.getChildren());
				break;
			// All members below, without the member itself.
			case VALUE_40:
				members.addAll(node.getAllChildren());
				break;
			// The member first, then all members below it.
			case VALUE_50:
				members.add(node);
				members.addAll(node.getAllChildren());
				break;
			// The member itself when it has no children, plus every leaf below it.
			case VALUE_90:
				if (node.getChildren().isEmpty()) {
					members.add(node);
				}
				for (IDNumberTreeNode child : node.getAllChildren()) {
					if (child.getChildren().isEmpty()) {
						members.add(child);
					}
				}
				break;
			// The members below that have children; the member itself is never included.
			case VALUE_110:
				for (IDNumberTreeNode child : node.getAllChildren()) {
					if (!child.getChildren().isEmpty()) {
						members.add(child);
					}
				}
				break;
			// Any other range gives the member alone.
			default:
				members.add(node);
				break;
		}
		for (IDNumberTreeNode member : members) {
			items.add(SimpleItem.newOne(member.getId(), member.getNumber()));
		}
		return items;
	}
}

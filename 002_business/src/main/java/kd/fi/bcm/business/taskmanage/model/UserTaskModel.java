package kd.fi.bcm.business.taskmanage.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * A user task (bcm_usertask): the part of a task record for one member of a dimension (an org of
 * the entity tree, its member tree entity in "dimensiontype") and its status.
 */
public class UserTaskModel {

	private final long id;
	private final long taskrecord;
	private final long modelId;
	private final Long dimension;
	private final String dimensiontype;
	private final long member;
	private final String status;
	private IDNumberTreeNode memberNode;

	private UserTaskModel(DynamicObject usertask) {
		this.id = usertask.getLong("id");
		DynamicObject record = usertask.getDynamicObject("taskrecord");
		this.taskrecord = record == null ? 0L : record.getLong("id");
		// A user task without a record gets 0 for both record and model.
		this.modelId = record == null ? 0L : record.getLong("model_id");
		this.dimension = usertask.getLong("dimension_id");
		this.dimensiontype = usertask.getString("dimensiontype");
		this.member = usertask.getLong("memberid");
		this.status = usertask.getString("status");
	}

	/** The user task of a loaded bcm_usertask object. */
	public static UserTaskModel of(DynamicObject usertask) {
		return new UserTaskModel(usertask);
	}

	/** The user task with the id; a user task that is not there is refused. */
	public static UserTaskModel dynToModel(Long id) {
		DynamicObject usertask = id == null ? null : BusinessDataServiceHelper.loadSingle(id, "bcm_usertask");
		if (usertask == null) {
			// The message names the id that was asked for, null included.
			throw new KDBizException(String.format(ResManager.loadKDString("任务组织%s不存在。", "UserTaskModel_0",
					"fi-bcm-business"), id));
		}
		return new UserTaskModel(usertask);
	}

	public Long getId() {
		return id;
	}

	public Long getTaskrecord() {
		return taskrecord;
	}

	public Long getModelId() {
		return modelId;
	}

	public Long getDimension() {
		return dimension;
	}

	public String getDimensiontype() {
		return dimensiontype;
	}

	public Long getMember() {
		return member;
	}

	public String getStatus() {
		return status;
	}

	public String getMemberNumber() {
		return memberNode().getNumber();
	}

	public String getMemberName() {
		return memberNode().getName();
	}

	private IDNumberTreeNode memberNode() {
		if (memberNode == null) {
			IDNumberTreeNode node = MemberReader.findMemberById(modelId, dimensiontype, member);
			// NotFoundTreeNode is kept too, so a missing member is looked up once, and number and
			// name then come from that node.
			memberNode = node == null ? IDNumberTreeNode.NotFoundTreeNode : node;
		}
		return memberNode;
	}
}

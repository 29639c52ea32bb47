/*
 * Checks whether the current user may operate on each adjustment; nothing is checked when the
 * user's limited model list contains the model being validated. First it rejects adjustments that
 * the user's permission-class groups list as no-access, or as read-only when write permission is
 * required. Then it checks dimension member permissions: for related processes the merge node
 * taken from the adjustment's entity, and every dimension member on default-currency rows that
 * need checking. permSign chooses between requiring write permission and rejecting only no-access
 * members, and setSkipOrg relaxes the Entity dimension to the no-access test.
 */
package kd.fi.bcm.business.adjust.validator.DynamicValidator;

import com.google.common.collect.ArrayListMultimap;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.util.CollectionUtils;
import kd.fi.bcm.business.adjust.AdjustmentServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.business.permission.permclass.PermClassEntityHelper;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * <h1>校验维度系列成员的权限<h1/>
 */
public class AdjustCheckPermValidator extends AbstractValidator {
	private boolean isModelOwner = false;//是否是模型管理员
	/**
	 * Adjustment ids grouped by permission class for the current user; key "1" holds no-access ids
	 * and key "2" read-only ids.
	 */
	private ArrayListMultimap<String, Long> permCalssMap = null;
	private boolean permSign = true;//为true时校验写权限,否则只校验无权
	private boolean isSkipOrg = false;//组织维度只校验无权

	public AdjustCheckPermValidator() {
	}

	/**
	 * Passing false makes members fail only when the user has no access at all, so read-only
	 * access is enough.
	 */
	public AdjustCheckPermValidator(boolean permSign) {
		this.permSign = permSign;
	}

	/**
	 * Returns this so the call can be chained after construction.
	 */
	public AdjustCheckPermValidator setSkipOrg() {
		isSkipOrg = Boolean.TRUE;
		return this;
	}

	@Override
	protected void beforeValidate() {
		//获取当前用户的模型，判断是不是管理员
		isModelOwner = MemberPermHelper.getLimitedModelListByUser().contains(getModelId());
		// Loaded only while still null, so once loaded the groups are kept for later runs on this
		// instance.
		if (!isModelOwner && this.permCalssMap == null) {
			//获取当前用户在调整单上的权限类分组
			permCalssMap = PermClassEntityHelper.getPermissionMap("bcm_rptadjust", String.valueOf(getModelId()), RequestContext.get().getUserId());
		}
	}

	@Override
	protected void validateSingle(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		if (!isModelOwner) {//用户非模型管理员
			// The && makes the member check run only after the permission-class check passes, so
			// an adjustment blocked by its class gets no dimension messages.
			if (this.checkAdjustPermClass(adjust) && this.checkAdjustDimMemPerm(adjust, adjustDataList)) {

			}
		}
	}

	/**
	 * <h2>判断调整表是否在权限类中有访问权限<h2/>
	 */
	private boolean checkAdjustPermClass(DynamicObject adjust) {
		if (!isModelOwner) {
			//无权的调整id
			List<Long> noPermIds = permCalssMap.get("1");
			if (!CollectionUtils.isEmpty(noPermIds) && noPermIds.contains(adjust.getLong("id"))) {
				addErrorMessage(adjust, ResManager.loadKDString("绑定权限类无权",
						"AdjustCheckPermValidator_1", "fi-bcm-business", new Object[0]));
				return false;
			}

			// Read-only counts as a failure only when write permission is required.
			if (this.permSign) {
				//只读的调整id
				List<Long> readOnlyIds = this.permCalssMap.get("2");
				if (!CollectionUtils.isEmpty(readOnlyIds) && readOnlyIds.contains(adjust.getLong("id"))) {
					addErrorMessage(adjust, ResManager.loadKDString("绑定权限类只读",
							"AdjustCheckPermValidator_2", "fi-bcm-business", new Object[0]));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * <h2>维度系列成员权限检查<h2/>
	 */
	private boolean checkAdjustDimMemPerm(DynamicObject adjust, List<DynamicObject> adjustDataList) {
		// 是否是关联过程
		boolean hasMerge = OrgRelaProcessMembPool.isRelaProcess(adjust.getString("process"));
		// A failing merge node adds an error on the adjustment, but the row checks below still
		// run.
		if (hasMerge) {
			//获取合并节点
			IDNumberTreeNode mergeTree = MemberReader.findEntityMemberById(getModelNum(),
					AdjustmentServiceHelper.transformDimid(adjust, "entity"));
			//判断组织权限
			if (mergeTree != IDNumberTreeNode.NotFoundTreeNode
					&& isNoPerm(mergeTree.getDimId(), "Entity", mergeTree.getId())) {
				addErrorMessage(adjust, String.format(ResManager
						.loadKDString("合并节点[%1$s]%2$s，不能进行操作。", "AdjustCheckPermValidator_6",
								"fi-bcm-business", new Object[0]), mergeTree.getNumber(), getPermMsg()));
			}
		}

		// Shared by all rows and emptied after each row's message, so each row lists only its own
		// failing members, such as "name[1001]" followed by the permission text.
		Set<String> noPermSet = new HashSet<>(16);
		adjustDataList.stream().filter(p -> p.getBoolean("isdefaultcurrency") && needCheck(p))
				.forEach(adjustData -> {
					for (Dimension dim : this.getSctx().getDimensions()) {
						// In related processes the rows skip the dimension mapped to "entity"
						// (case ignored), because the merge node was already checked above.
						if (hasMerge && "Entity".equalsIgnoreCase(dim.getFieldmapped())) {
							continue;
						}
						IDNumberTreeNode dimTree = MemberReader.findMemberById(this.getModelNum(),
								dim.getMembermodel(), AdjustmentServiceHelper.transformDimid(adjustData, dim.getFieldmapped()));

						if (dimTree != IDNumberTreeNode.NotFoundTreeNode) {
							//检查数据权限
							if (this.isNoPerm(dimTree.getDimId(), dim.getNumber(), dimTree.getId())) {
								noPermSet.add(dim.getName().concat("[").concat(dimTree.getNumber()).concat("]"));
							}
						}
					}
					//判断是否有权限
					if (noPermSet.size() > 0) {
						addRowErrorMsg(adjustData, String.format(ResManager
								.loadKDString("以下维度%1$s%2$s，不能进行操作。", "AdjustCheckPermValidator_3",
										"fi-bcm-business", new Object[0]), noPermSet, this.getPermMsg()));
						noPermSet.clear();
					}
				});
		return noPermSet.isEmpty();
	}

	/**
	 * With isSkipOrg set, the Entity dimension fails only on no access; otherwise permSign demands
	 * write permission, or else only no access fails. E.g. with permSign and isSkipOrg both true,
	 * a read-only organization passes while a read-only account member fails.
	 */
	private boolean isNoPerm(long dimId, String dimNum, long membId) {
		if (this.isSkipOrg && dimNum.equals("Entity")) {
			return PermissionServiceImpl.getInstance(this.getModelId()).hasNoPerm(dimId, membId);
		}
		if (permSign) {
			return !PermissionServiceImpl.getInstance(this.getModelId()).hasWritePerm(dimId, membId);
		}
		return PermissionServiceImpl.getInstance(this.getModelId()).hasNoPerm(dimId, membId);
	}

	@Override
	protected String getValidatorKey() {
		return "CheckDimMemberPerm";
	}

	/**
	 * Fills the second placeholder of the messages, matching the rule isNoPerm applied.
	 */
	private String getPermMsg() {
		return this.permSign ? ResManager.loadKDString("无权或者只读", "AdjustCheckPermValidator_5", "fi-bcm-business", new Object[0])
				: ResManager.loadKDString("无权", "AdjustCheckPermValidator_4", "fi-bcm-business", new Object[0]);
	}
}

package kd.fi.bcm.business.taskmanage.status;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.business.mergecontrol.MergeControlService;
import kd.fi.bcm.common.enums.StageOpTypeEnum;
import kd.fi.bcm.common.model.ResultBox;
import kd.fi.bcm.common.util.LongUtil;

/**
 * The merge-control operation of a task activity on the user task's org: finish runs it, cancel
 * takes it back. Its result box holds the messages of the merge control and, as data, whether it
 * went through (no error).
 */
public abstract class AbstractStatus {

	protected final StatusContext ctx;

	protected AbstractStatus(StatusContext ctx) {
		this.ctx = ctx;
	}

	/** The operation of the context's activity; an activity without one is refused. */
	public static AbstractStatus getInstance(StatusContext ctx) {
		switch (ctx.getActivity().getRelevantop()) {
			case SUBMIT:
				return new SubmitStatus(ctx);
			case ARCHIVE:
				return new ArchiveStatus(ctx);
			default:
				throw new KDBizException(ResManager.loadKDString("活动未设置关联操作。", "AbstractStatus_0", "fi-bcm-business"));
		}
	}

	public ResultBox finish() {
		// The org check runs first, so no merge-control call is made without an org. A refusal
		// also goes through done, so its data is false.
		return done(checkOrg() ? doFinish() : ResultBox.of().addError(noOrg()));
	}

	public ResultBox cancel() {
		return done(checkOrg() ? doCancel() : ResultBox.of().addError(noOrg()));
	}

	protected abstract ResultBox doFinish();

	protected abstract ResultBox doCancel();

	private boolean checkOrg() {
		return LongUtil.isvalidLong(ctx.getEntityMemberId());
	}

	private static String noOrg() {
		return ResManager.loadKDString("任务成员不是组织，不能执行合并控制操作。", "AbstractStatus_1", "fi-bcm-business");
	}

	private static ResultBox done(ResultBox box) {
		// The data is true only when the box holds no error. Callers read this flag rather than
		// calling isError themselves.
		return box.setData(!box.isError());
	}

	/** The flow of the org's own currency: submitted on finish, sent back on cancel. */
	static class SubmitStatus extends AbstractStatus {

		SubmitStatus(StatusContext ctx) {
			super(ctx);
		}

		@Override
		protected ResultBox doFinish() {
			return stage(StageOpTypeEnum.COMMIT);
		}

		@Override
		protected ResultBox doCancel() {
			return stage(StageOpTypeEnum.BACK);
		}

		private ResultBox stage(StageOpTypeEnum op) {
			// The stage op always overwrites a caller's value. isEc and opinion only fill gaps, so
			// values the caller gave for them are kept.
			ctx.getDataMap().put("stageoptype", op.getCode());
			ctx.getDataMap().putIfAbsent("isEc", "EC");
			ctx.getDataMap().putIfAbsent("opinion", "");
			// This is the context's own map (the copy made in init), so the keys put above stay in
			// the context after the call.
			return MergeControlService.getInstance().stageOp(ctx.getFixedItem(), ctx.getDataMap());
		}
	}

	/** The archive of the org's data: archived on finish, taken back on cancel. */
	static class ArchiveStatus extends AbstractStatus {

		ArchiveStatus(StatusContext ctx) {
			super(ctx);
		}

		@Override
		protected ResultBox doFinish() {
			// Archive and cancelArchive take only the fixed item; the data map is not passed to
			// them.
			return MergeControlService.getInstance().archive(ctx.getFixedItem());
		}

		@Override
		protected ResultBox doCancel() {
			return MergeControlService.getInstance().cancelArchive(ctx.getFixedItem());
		}
	}
}

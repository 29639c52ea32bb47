package kd.fi.bcm.business.adjust.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.common.enums.RptAdjustStatusEnum;

/**
 * Copies adjustments of a source scenario, year and period into a target one: each adjustment
 * passed by the checks gets a new adjustment in the target (new id, a number of its own, saved
 * state, the target's scenario, year and period, its own creator and time) with copies of its entry
 * rows (not its shares); the subclass tells the source and target and marks the copies. The operation's context is
 * the target's, so the checks read the target's scenario, year and period.
 */
public abstract class AdjustCopyOperation extends AbstractAdjustOperation {

	/** The target members (scenario, year, period rows). */
	protected DynamicObject tarScene;
	protected DynamicObject tarYear;
	protected DynamicObject tarPeriod;
	/** The source scenario, year and period (ids). */
	protected Long srcScene;
	protected Long srcYear;
	protected Long srcPeriod;

	private final List<DynamicObject> newAdjusts = new ArrayList<>();
	private final List<DynamicObject> newEntries = new ArrayList<>();

	/**
	 * @param openMutex whether the adjustments copied are locked against other operations while
	 *                  they are copied
	 */
	protected AdjustCopyOperation(Long modelId, Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids,
			boolean openMutex) {
		super(modelId, pkids);
		// Subclasses must set the target rows and source ids here. The call runs from this
		// constructor, before the subclass's own field initializers, so those fields are still
		// unset.
		initSrc2TarData(tarScene, tarYear, tarPeriod, pkids);
		// The scope is switched to the target only after the subclass has run, so the checks see
		// the target's scenario, year and period.
		actx.resetScope(tarScene, tarYear, tarPeriod);
		setOpenMutex(openMutex);
	}

	/** Reads the target members and tells the source scenario, year and period. */
	protected abstract void initSrc2TarData(Long tarScene, Long tarYear, Long tarPeriod, List<Long> pkids);

	/** Marks the copy (newElim) of the adjustment with what the kind of copy keeps on it. */
	protected abstract void dealElimOtherProperities(DynamicObject adjustDy, DynamicObject newElim);

	@Override
	protected void beforeExcute() {
		// The lists are cleared so that copies from an earlier run are not saved twice.
		newAdjusts.clear();
		newEntries.clear();
	}

	@Override
	protected void dealAdjustDatas(DynamicObject adjustDy, List<DynamicObject> entries) {
		DynamicObject newElim = copy(adjustDy);
		// The number is taken before this copy is added to newAdjusts, so it cannot collide with
		// itself.
		newElim.set("number", newNumber(adjustDy.getString("number")));
		newElim.set("allshareorg", " ");
		newElim.set("scenario", tarScene.getLong("id"));
		newElim.set("year", tarYear.getLong("id"));
		newElim.set("period", tarPeriod.getLong("id"));
		// Every copy starts unsubmitted: creator and modifier are the current user, and the flow
		// users and times are cleared.
		newElim.set("status", RptAdjustStatusEnum.SAVE.status());
		long userId = RequestContext.get().getCurrUserId();
		for (String user : new String[] { "creator", "modifier" }) {
			newElim.set(user, userId);
		}
		newElim.set("createtime", actx.getNowTime());
		newElim.set("modifytime", actx.getNowTime());
		for (String cleared : new String[] { "submitter", "ratifier", "auditor", "callbacker" }) {
			newElim.set(cleared, 0L);
		}
		for (String cleared : new String[] { "submittime", "ratifytime", "audittime", "callbacktime" }) {
			newElim.set(cleared, null);
		}
		// This is called after the common fields are set, so a subclass may overwrite any of them.
		dealElimOtherProperities(adjustDy, newElim);
		for (DynamicObject entry : entries) {
			DynamicObject newEntry = copy(entry);
			// Each entry points at its new header, not at the source header.
			newEntry.set("adjust", newElim);
			newEntry.set("scenario", tarScene.getLong("id"));
			newEntry.set("year", tarYear.getLong("id"));
			newEntry.set("period", tarPeriod.getLong("id"));
			newEntries.add(newEntry);
		}
		newAdjusts.add(newElim);
		// The source's id, not the copy's, is what counts as a success.
		addSuccessOper(adjustDy.getLong("id"));
	}

	/** Saves the copies made in the group. */
	@Override
	protected void afterExcute() {
		if (!newAdjusts.isEmpty()) {
			// Headers are saved before the entries that point at them. Nothing is saved for a
			// group that made no copies.
			SaveServiceHelper.save(newAdjusts.toArray(new DynamicObject[0]));
			SaveServiceHelper.save(newEntries.toArray(new DynamicObject[0]));
		}
		newAdjusts.clear();
		newEntries.clear();
	}

	@Override
	protected Map<String, Object> createRecordParam() {
		Map<String, Object> param = new HashMap<>();
		param.put("model", getModelId());
		// The progress record files the run under the target period.
		param.put("scenario", tarScene.getLong("id"));
		param.put("year", tarYear.getLong("id"));
		param.put("period", tarPeriod.getLong("id"));
		return param;
	}

	/**
	 * The copy's number: the source's number when the target period has no adjustment of that
	 * number yet, else the number with the first free suffix (-1, -2, ...), counting the copies made
	 * in this group too.
	 */
	private String newNumber(String number) {
		String candidate = number;
		// For example, with "AJ01" and "AJ01-1" already taken, the loop returns "AJ01-2". There is
		// one database query for each candidate tried.
		for (int i = 1; taken(candidate); i++) {
			candidate = number + "-" + i;
		}
		return candidate;
	}

	private boolean taken(String number) {
		for (DynamicObject made : newAdjusts) {
			if (number.equals(made.getString("number"))) {
				return true;
			}
		}
		return QueryServiceHelper.exists("bcm_rptadjust", new QFBuilder("model", "=", getModelId())
				.add("scenario", "=", tarScene.getLong("id")).add("year", "=", tarYear.getLong("id"))
				.add("period", "=", tarPeriod.getLong("id")).add("number", "=", number).toArray());
	}

	/**
	 * A new object of the same entity with the values of the source's fields, without an id; its
	 * entries (the shares of a header) are not copied.
	 */
	private static DynamicObject copy(DynamicObject source) {
		DynamicObject target = BusinessDataServiceHelper.newDynamicObject(source.getDynamicObjectType().getName());
		for (IDataEntityProperty p : source.getDynamicObjectType().getProperties()) {
			// The id is skipped so the new object is saved as a new row. Collection properties are
			// skipped, so the shares stay with the source.
			if (!"id".equals(p.getName()) && !(p instanceof DynamicCollectionProperty)) {
				target.set(p.getName(), source.get(p.getName()));
			}
		}
		return target;
	}
}

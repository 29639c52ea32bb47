package kd.fi.bcm.business.dimension.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.dataSources.AggPair;
import kd.bos.olap.engine.Cube;
import kd.bos.olap.metadata.CubeMetadata;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Dynamic computing: members of storage type dynamic are not stored in the cube but worked out
 * when read. The cube's outline of a dimension is repaired from the member rows, and a model that
 * gets its first dynamic member is upgraded to dynamic computing (parameter CM006).
 */
public class DynamicComputingServiceHelper {

	/** The model parameter that is on once the model computes dynamic members. */
	public static final String DYNAMIC_PARAM = "CM006";

	/**
	 * One monitor object per model id. Entries are only ever added, so the map holds one object
	 * for each model that has been upgraded in this JVM.
	 */
	private static final Map<Long, Object> LOCKS = new ConcurrentHashMap<>();

	private DynamicComputingServiceHelper() {
	}

	/**
	 * Upgrades the model to dynamic computing, one upgrade of a model at a time: the outline of
	 * every dimension holding a dynamic member is repaired from the member rows (with storage
	 * types), then the parameter is switched on. A model already upgraded is left as it is.
	 */
	public static void lockUpgradeModel(long modelId) {
		// computeIfAbsent on a ConcurrentHashMap is atomic, so two callers for the same model get
		// the same monitor. Upgrades of different models do not block each other.
		synchronized (LOCKS.computeIfAbsent(modelId, k -> new Object())) {
			// This is checked again inside the lock, so a caller that waited behind a running
			// upgrade finds CM006 on and returns.
			if (ConfigServiceHelper.getBoolParam(modelId, DYNAMIC_PARAM)) {
				return;
			}
			String modelNumber = MemberReader.findModelNumberById(modelId);
			for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number,membermodel",
					new QFBuilder("model", "=", modelId).toArray())) {
				String entity = dim.getString("membermodel");
				// A dimension without a member entity is skipped. Only dimensions with at least
				// one dynamic member row in this model are repaired.
				if (entity != null && !entity.isEmpty() && QueryServiceHelper.exists(entity, new QFBuilder("model", "=", modelId)
						.add("storagetype", "=", StorageTypeEnum.DYNAMIC.getOIndex()).toArray())) {
					repairModelByDim(modelNumber, dim.getString("number"), true);
				}
			}
			// The parameter is switched on only after every repair returned. If a repair fails,
			// CM006 stays off and the next call runs the whole upgrade again.
			ConfigServiceHelper.setParam(modelId, DYNAMIC_PARAM, "1");
		}
	}

	/** The row's aggregation operator code, or none (+) when the cube knows no such code. */
	private static String aggOprt(String code) {
		// AggPair.sign is called only as a check; its result is not kept. An unknown code raises
		// IllegalArgumentException, and the member is then declared with no operator.
		try {
			AggPair.sign(code);
			return code;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Declares the dimension's members in the model's cube outline as the member rows hold them
	 * (parent, aggregation operator), shared nodes left out. With {@code withStorageType} the
	 * storage types are set from the rows too (dynamic ones worked out when read, the others
	 * stored).
	 */
	public static void repairModelByDim(String modelNumber, String dimNumber, boolean withStorageType) {
		DynamicObject dim = QueryServiceHelper.queryOne("bcm_dimension", "membermodel", new QFilter[] {
				new QFilter("model.number", "=", modelNumber), new QFilter("number", "=", dimNumber) });
		if (dim == null || dim.getString("membermodel") == null || dim.getString("membermodel").isEmpty()) {
			return;
		}
		Cube.of(modelNumber);
		CubeMetadata md = CubeMetadata.of(modelNumber);
		md.refresh();
		String dimension = md.resolveDimension(dimNumber);
		// Rows come ordered by level, then dseq. A parent (one level up) is therefore declared
		// before its children.
		for (DynamicObject row : QueryServiceHelper.query(dim.getString("membermodel"),
				"number,parent.number,aggoprt,storagetype", new QFilter[] {
						new QFilter("model.number", "=", modelNumber), new QFilter("dimension.number", "=", dimNumber) },
				"level,dseq")) {
			String storageType = row.getString("storagetype");
			// A shared node repeats a stored node's number, so only the stored row declares the
			// member, once.
			if (StorageTypeEnum.isShare(storageType)) {
				continue;
			}
			String parent = row.getString("parent.number");
			String number = row.getString("number");
			// An empty parent number is passed as null, which makes the member a top member.
			md.createMember(dimension, number, parent == null || parent.isEmpty() ? null : parent,
					aggOprt(row.getString("aggoprt")));
			if (withStorageType) {
				// Every storage type except dynamic becomes Stored here, because shared rows were
				// skipped above.
				md.setStorageType(dimension, number, StorageTypeEnum.DYNAMIC.getOIndex().equals(storageType)
						? MemberStorageTypes.DynamicCalc : MemberStorageTypes.Stored);
			}
		}
	}
}

/*
 * Maintains bcm_memberorder, a table of per-dimension sequence numbers that follow a pre-order
 * walk of each dimension's member tree. getMemberNumber2SequenceMap first calls
 * compareTimeOfChangeAndRefresh, which compares the change and refresh times in
 * bcm_dimchangeschedule. When the order is stale, updateMemberSeqByDim stamps the refresh time,
 * deletes the old rows and calls sortByDim. sortByDim builds the tree and numbers it through
 * constructData. upadteDimChangeTime is the shared writer of either timestamp, creating the
 * schedule record when absent.
 */
package kd.fi.bcm.business.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.ErrorCodeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.upgrade.DimensionNode;
import kd.fi.bcm.business.upgrade.DimensionTree;
import kd.fi.bcm.business.upgrade.StoredMemberFetch;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.computing.util.BatchProcessHelper;

public class DimMemberSortUtil {

	private static WatchLogger LOG = BcmLogFactory.getWatchLogInstance(DimMemberSortUtil.class);
	private static AtomicInteger dseq = new AtomicInteger();

	public static void updateMemberSeqByDim(Long modelId, Long cslschemeId, Long dimId) {
		// A null dimId throws NullPointerException when it is unboxed for this comparison.
		if (dimId == 0) {
			throw new KDBizException("DimMemberSortUtil.updateMemberSeqByDim() dimId = 0");
		}
		// Deleting the old order and saving the new one share one transaction; any failure marks
		// it for rollback and is rethrown as KDBizException carrying the original cause.
		try (TXHandle tx = TX.required("delete_and_save_all_sort_members")) {
			try {
				// refreshtime is written before rebuilding, so the refresh time lands after the
				// last recorded change time and the next comparison skips the rebuild.
				upadteDimChangeTime(modelId, cslschemeId, dimId, "refreshtime");
				QFilter qf = new QFilter("dimid", "=", dimId);
				// Without a scheme id, the delete removes this dimension's rows for every scheme.
				if (cslschemeId != null && cslschemeId != 0) {
					qf.and("cslschemeid", "=", cslschemeId);
				}
				// 删除原排序数据
				DeleteServiceHelper.delete("bcm_memberorder", qf.toArray());
				sortByDim(modelId, dimId, cslschemeId);
			} catch (Exception e) {
				LOG.error("update member dseq error:" + e.getMessage(), e);
				tx.markRollback();
				throw new KDBizException(e, ErrorCodeUtils.getSystemErrorCode("update member dseq error: " + e.getMessage()));
			}
		}
	}

	/**
	 * 异步更新维度变更记录中的时间字段，记录不存在时新建
	 * 
	 * @param fieldName
	 *                changetime/refreshtime
	 */
	public static void upadteDimChangeTime(Long modelId, Long cslschemeId, Long dimId, String fieldName) {
		BatchProcessHelper.handleAsync(() -> {
			// Zero ids return silently here, whereas updateMemberSeqByDim throws for a zero dimId.
			if (dimId == 0 || modelId == 0){
			    return;
            }
			Date date = new Date();
			QFilter qf = new QFilter("dimid", "=", dimId);
			if (cslschemeId != null && cslschemeId != 0) {
				qf.and("cslschemeid", "=", cslschemeId);
			}
			// Only the requested field is loaded for an update; a new record also gets scheme,
			// dimension and model.
			DynamicObject dy = BusinessDataServiceHelper.loadSingle("bcm_dimchangeschedule", fieldName, qf.toArray());
			if (dy == null) {
				dy = BusinessDataServiceHelper.newDynamicObject("bcm_dimchangeschedule");
				dy.set("cslschemeid", cslschemeId);
				dy.set("dimid", dimId);
				dy.set(fieldName, date);
				dy.set("model", modelId);
				SaveServiceHelper.save(new DynamicObject[] { dy });
			} else {
				dy.set(fieldName, date);
				SaveServiceHelper.update(dy);
			}
		});
	}

	/**
	 * 比较维度成员变化时间和排序刷新时间，需要时重新刷新排序
	 */
	public static void compareTimeOfChangeAndRefresh(Long modelId, Long cslschemeId, Long dimId) {
		if (dimId == 0 || modelId == 0) {
			throw new KDBizException(String.format(ResManager.loadKDString("入参不正确，请检查入参：modelId【%1$s】，dimId【%2$s】。", "DimMemberSortUtil_0",
					"fi-bcm_business", new Object[0]), modelId, dimId));
		}
		QFilter qf = new QFilter("dimid", "=", dimId);
		if (cslschemeId != null && cslschemeId != 0) {
			qf.and("cslschemeid", "=", cslschemeId);
		}
		DynamicObject dy = QueryServiceHelper.queryOne("bcm_dimchangeschedule", "changetime, refreshtime", qf.toArray());
		// A dimension with no schedule record is always rebuilt.
		if (dy == null) {
			updateMemberSeqByDim(modelId, cslschemeId, dimId);
			return;
		}

		Date changeTime = dy.getDate("changetime");
		Date refreshTime = dy.getDate("refreshtime");
		// 1、刷新时间为空时，肯定需要刷新排序
		// 2、刷新时间和变化时间都不为空，若刷新时间靠后，表示无需再刷新，若刷新时间靠前，表示需要刷新排序
		if ((refreshTime != null && changeTime == null) || (changeTime != null && refreshTime != null && refreshTime.compareTo(changeTime) > 0)) {
			return;
		}

		// 重新刷新维度排序
		updateMemberSeqByDim(modelId, cslschemeId, dimId);
	}

	/**
	 * 获取维度成员排序数据：<维度成员编码，排序序号>
	 */
	public static Map<String, Integer> getMemberNumber2SequenceMap(Long modelId, String dimNum, long cslschemeId, Collection<String> nums) {
		long dimid = MemberReader.getDimensionIdByNum(modelId, dimNum);
		compareTimeOfChangeAndRefresh(modelId, cslschemeId, dimid);
		QFilter filter = new QFilter("memberid.number", "in", nums);
		filter.and("dimid", "=", dimid);
		// The scheme filter is added only for the entity dimension, although the freshness check
		// above always receives the scheme id.
		if (DimTypesEnum.ENTITY.getNumber().equals(dimNum)) {
			filter.and("cslschemeid", "=", cslschemeId);
		}

		DynamicObjectCollection doc = QueryServiceHelper.query("bcm_memberorder", "memberid.number,dseq", new QFilter[] { filter });
		Map<String, Integer> cacheMap = doc.stream()
				.collect(Collectors.toMap(k -> k.getString("memberid.number"), v -> v.getInt("dseq"), (v1, v2) -> v1));
		return Collections.unmodifiableMap(cacheMap);
	}

	/**
	 * 刷新维度排序
	 */
	private static void sortByDim(Long modelId, Long dimId, Long cslschemeId) {
		// 取成员表
		String entityName = MemberReader.getDimensionDynById(dimId).getString("membermodel");
		String selectMemberFields = "id, number, parent, copyfrom, storagetype, aggoprt, isleaf, modifytime, dseq";
		QFBuilder memberFilters = new QFBuilder();
		memberFilters.add("model", "=", modelId);
		// Only members with status "C" are numbered, ordered by their current dseq.
		memberFilters.add("status", "=", "C");
		if ("bcm_entitymembertree".equals(entityName)) {
			memberFilters.add("cslscheme", "=", cslschemeId);
		}
		// 非组织维度排除存储类型为3的成员
		if (!"bcm_entitymembertree".equals(entityName)) {
			memberFilters.add("storagetype", "!=", "3");
		}
		DynamicObjectCollection members = QueryServiceHelper.query(entityName, selectMemberFields, memberFilters.toArray(), "dseq");
		// Returning here leaves the dimension with no order rows, since the old ones were already
		// deleted.
		if (members.size() == 0) { // 过滤之后无成员,不排序
			return;
		}
		// 构造成员树
		StoredMemberFetch fetch = ids -> {
			QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
			return QueryServiceHelper.query(entityName, selectMemberFields, filters, "dseq")
					.toArray(new DynamicObject[0]);
		};

		DimensionTree<String, DimensionNode> tree = DimensionNode
				.createDimTreeWithShareRef(members.toArray(new DynamicObject[members.size()]), fetch);
		// 按成员树先序遍历重新编号
		List<DynamicObject> allMems = new ArrayList<>(16);
		AtomicInteger dseq = new AtomicInteger(1);
		DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_memberorder");
		// The tree's root node always gets sequence 1.
		DimensionNode member = tree.getData();
		dy.set("memberid", member.getId());
		dy.set("number", member.getNumber());
		dy.set("dseq", dseq.get());
		dy.set("membertype", entityName);
		dy.set("dimid", dimId);
		dy.set("model", modelId);
		dy.set("cslschemeid", cslschemeId);
		allMems.add(dy);
		List<DimensionTree<String, DimensionNode>> children = tree.getChildren();
		constructData(allMems, children, dseq);
		// Sets the shared fields on every row; rows from constructData carry only member id,
		// number and dseq until this loop runs.
		for (DynamicObject mem : allMems) {
			mem.set("membertype", entityName);
			mem.set("dimid", dimId);
			mem.set("model", modelId);
			mem.set("cslschemeid", cslschemeId);
		}
		// 集合分片,保存数据库
		DynamicObjectType dynamicObjectType = allMems.get(0).getDynamicObjectType();
		// allMems always holds at least the root row, so get(0) is safe; rows are written in
		// slices of 1000.
		BatchProcessHelper.batchConsume(allMems, 1000,
				list -> BusinessDataWriter.save(dynamicObjectType, list.toArray()));
	}

	/**
	 * Numbers nodes in pre-order, incrementing the counter before each assignment. Example: root A
	 * with children B (child C) and D yields A=1, B=2, C=3, D=4.
	 */
	private static void constructData(List<DynamicObject> allMems, List<DimensionTree<String, DimensionNode>> tree,
			AtomicInteger dseq) {
		for (DimensionTree<String, DimensionNode> dimensionTree : tree) {
			dseq.getAndIncrement();
			DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_memberorder");
			DimensionNode member = dimensionTree.getData();
			dy.set("memberid", member.getId());
			dy.set("number", member.getNumber());
			dy.set("dseq", dseq.get());
			allMems.add(dy);
			List<DimensionTree<String, DimensionNode>> children = dimensionTree.getChildren();
			constructData(allMems, children, dseq);
		}
	}
}

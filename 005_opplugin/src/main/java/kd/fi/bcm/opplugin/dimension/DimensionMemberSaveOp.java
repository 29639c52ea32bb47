/*
 * Saves one dimension member tree node inside the platform's operation lifecycle and then pushes
 * the change out to the objects that depend on it. Before the transaction it fills in the node's
 * long number and links or creates its backing member record. At the end of the transaction it
 * registers the member in the OLAP model, copies the source node's fields onto its share copies,
 * turns sharing on or off, rebuilds member permissions and shield rules, and stamps the
 * dimension's change time. After the transaction, and only when a thread-cache flag marks the save
 * as new, it resyncs the share-node structure.
 */
package kd.fi.bcm.opplugin.dimension;

import com.google.common.collect.Sets;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.olap.metadata.MemberStorageTypes;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.olap.shield.ShieldRuleBulider;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.MemberPermHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.serviceHelper.QueryTreenodeHelper;
import kd.fi.bcm.business.util.DimMemberSortUtil;
import kd.fi.bcm.business.util.UpgradeUtil;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.enums.dimension.OrgStoreStatusEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.DataEntityUtils;
import kd.fi.bcm.common.util.LongUtil;

public class DimensionMemberSaveOp extends AbstractOperationServicePlugIn {
	/**
	 * Times the share-node resync in afterExecuteOperationTransaction.
	 */
	private static WatchLogger log = BcmLogFactory.getWatchLogInstance(DimensionMemberSaveOp.class);
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The validator is registered here and runs before the transaction hooks below.
		e.addValidator(new DimensionMemberSaveValidator());
	}

	/**
	 * Tree forms whose share copies are given the source's "assostoremem" value near the end of
	 * endOperationTransaction. Any other form handled there gets "baldirection" instead.
	 */
	public static final List<String> memberModels = Arrays.asList("bcm_accountmembertree", "bcm_icmembertree",
			"bcm_userdefinedmembertree", "bcm_processmembertree",
			"bcm_audittrialmembertree", "bcm_mycompanymembertree",
			"bcm_rulemembertree");
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Each hook in this class reads only the first data entity of the operation.
		super.beginOperationTransaction(e);

		DynamicObject dyTree = e.getDataEntities()[0];

		// The long number is the parent's long number plus "!" plus this node's number. For
		// example, parent "A!B" and number "C" give "A!B!C".
		dyTree.set("longnumber", dyTree.get("parent.longnumber") + String.valueOf('!') + dyTree.get("number"));

		String treeEntity = getTreeModelType();
		String memberEntity;
		// The intercompany tree maps to a member entity by a fixed name. Every other tree drops
		// its last four characters, so "bcm_accountmembertree" becomes "bcm_accountmember".
		if ("bcm_icmembertree".equals(treeEntity)) {
            memberEntity = "bcm_intercompanymember";
        } else {
            memberEntity = treeEntity.substring(0, treeEntity.length() - 4);
        }

		// The parent's leaf flag is recalculated here, because the parent now has this node under
		// it.
		DimensionServiceHelper.updateParentIsLeaf(treeEntity, Sets.newHashSet(dyTree.getLong("parent.id")));
		DynamicObject dy = (DynamicObject) dyTree.get("member");
		Object[] savedEntities = new Object[1];

		// A node with no linked member gets a new member record. It has a fresh global id, the
		// node's model, dimension, number, names and the org defaults, and it is written straight
		// away so the node can reference it.
		if (dy == null) {
			dy = BusinessDataServiceHelper.newDynamicObject(memberEntity);
			dy.set("id", DBServiceHelper.genGlobalLongId());

			DynamicObject modelOb = (DynamicObject) dyTree.get("model");
			DynamicObject dimensionOb = (DynamicObject) dyTree.get("dimension");
			dy.set("model", modelOb);
			dy.set("dimension", dimensionOb);
			savedEntities[0] = dy;
			dy.set("number", dyTree.get("number"));
			dy.set("name", dyTree.get("name"));
			dy.set("simplename", dyTree.get("simplename"));

			DimensionServiceHelper.initDimensionDyObjectWithOrg(dy);
			BusinessDataWriter.save(dy.getDynamicObjectType(), savedEntities);
		} else {
			// For an existing member, only the name follows the node.
			dy.set("name", dyTree.get("name"));
		}

		dyTree.set("member", dy);
		// The status is set to "C" on every save, whether the node is new or not.
		dyTree.set("status", "C");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// A missing "isNew" entry in the thread cache counts as false, so the resync below is
		// skipped unless earlier work on this thread stored true.
		boolean isNew = ThreadCache.get("isNew") == null ? false : (boolean) ThreadCache.get("isNew");
		if(!isNew){
			return;
		}
		// optimize for share node structure.
		DynamicObject dyTree = e.getDataEntities()[0];
		long modelId = ((DynamicObject) dyTree.get("model")).getLong("id");
		long dimId = ((DynamicObject) dyTree.get("dimension")).getLong("id");
		log.startWatch();
		ShareNodeStructSyncHelper.optimizeResyncShareNodeStructure(Collections.singletonList(dyTree), modelId, dimId);
		log.infoEnd("Sync share node structure.");
	}

	/**
	 * Rebuilds the "bcm_memberperm" rows for one node from its "disentry" rows.
	 */
	private void saveMemberPermData(DynamicObject dyTree) {
		DynamicObjectCollection entryDoc = dyTree.getDynamicObjectCollection("disentry");
		QFilter filter = new QFilter("member", "=", dyTree.getPkValue());
		// Old permissions for this member are deleted first, unconditionally. An empty entry list
		// therefore leaves the member with no permission rows, and a share node of a share-aware
		// entity ends up with none either.
		DeleteServiceHelper.delete("bcm_memberperm", new QFilter[] { filter });
		if (entryDoc.size() == 0) {
			return;
		}
		String entityName = dyTree.getDataEntityType().getName();
		// 属性成员设置是基于共享,维度成员设置是基于成员，共享成员不保存权限
		if (DataEntityUtils.isIncludeShareField(entityName) && StorageTypeEnum.isShare(dyTree.getString("storagetype"))) {
			return;
		}
		List<DynamicObject> newMList = new ArrayList<>();
		Long memberId = dyTree.getLong("id");
		ILocaleString membername = dyTree.getLocaleString("name");
		for (DynamicObject row : entryDoc) {

			// Rows bound to another member are skipped. Rows whose "dmember" is 0 apply to this
			// member.
			if (row.getLong("dmember") != 0 && memberId != row.getLong("dmember"))
				continue;
			DynamicObject savePerm = BusinessDataServiceHelper.newDynamicObject("bcm_memberperm");
			savePerm.set("usertype", row.getString("type"));
			savePerm.set("username",
					row.getDynamicObject("users") == null ? null : row.getDynamicObject("users").getLocaleString("name"));
			savePerm.set("users",
					row.getDynamicObject("users") == null ? null : row.getDynamicObject("users").getPkValue());
			savePerm.set("membername", membername);
			savePerm.set("range", row.getString("range"));
			savePerm.set("permission", row.getString("permission"));
			savePerm.set("model", dyTree.getDynamicObject("model").getPkValue());
			savePerm.set("membertype", dyTree.getDynamicObjectType().getName());
			savePerm.set("member", memberId);
			savePerm.set("iscustomprop", 0);
			savePerm.set("dimension", dyTree.getDynamicObject("dimension").getPkValue());
			newMList.add(savePerm);

		}
		SaveServiceHelper.save(newMList.toArray(new DynamicObject[newMList.size()]));
		// The cached permissions for the dimension, keyed "bcm_memberperm_" plus the dimension id,
		// are cleared so readers see the new rows.
		MemberPermHelper.clearPermCache(CacheTypeEnum.CommonCache, Sets
				.newHashSet("bcm_memberperm_" + dyTree.getDynamicObject("dimension").getPkValue()));
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);

		DynamicObject dot = e.getDataEntities()[0];
		String parentNum = dot.getString("parent.number");

		QFilter idFilter = new QFilter("id", "=", LongUtil.toLong(dot.getString("dimension.id")));
		QFilter[] idFilters = new QFilter[1];
		idFilters[0] = idFilter;
		// Dimension number, system flag and member form are read once here. The number picks the
		// per-dimension field sync below, such as "Entity", "Account" or "Period".
		DynamicObject dimensionInfo = QueryServiceHelper.queryOne("bcm_dimension", "number,issysdimension,membermodel", idFilters);
		String type = dimensionInfo.getString("number");
		String storageType = dot.getString("storagetype");
		// The member is created in the OLAP model before its storage type is changed there.
		this.createOlapMember(e);
		// A dynamic member locks the model upgrade when the model's "CM006" parameter is false.
		if (StorageTypeEnum.DYNAMIC.getOIndex().equals(storageType)
				&& !ConfigServiceHelper.getBoolParam(dot.getLong("model.id"), "CM006")) {
			DynamicComputingServiceHelper.lockUpgradeModel(dot.getLong("model.id"));
		}
		// 更新原型MemberStorageType
		if (StorageTypeEnum.DYNAMIC.getOIndex().equals(storageType)) {
			OlapServiceHelper.alterMemberStorageType(dot.getString("model.number"), dot.getString("dimension.number"),
					dot.getString("number"), MemberStorageTypes.DynamicCalc);
		} else if (!StorageTypeEnum.SHARE.getOIndex().equals(storageType)) {
			OlapServiceHelper.alterMemberStorageType(dot.getString("model.number"), dot.getString("dimension.number"),
					dot.getString("number"), MemberStorageTypes.Stored);
		}

		String entitytype = dot.getDataEntityType().toString();
		// Process, currency and intercompany trees skip this first shield-rule save.
		// saveShieldRule is still called for every tree further down.
		boolean canshare = "bcm_processmembertree".equals(entitytype)
				|| "bcm_currencymembertree".equals(entitytype)
				|| "bcm_icmembertree".equals(entitytype) ? true : false;
		if (!canshare) {
			this.saveShieldRule(dot);
		}
		/************************** 处理共享成员的修改 *******************************/
		// 所属模型
		String modelid = dot.get("model.id").toString();
		// 所属维度
		String dimensionid = dot.get("dimension.id").toString();
		// 选择的成员节点
		String selectid = dot.getString("id");
		// 查询所有节点，并将ID与复制IDcopy出来
		Map<String, Map<String, String>> treesMap = QueryTreenodeHelper.getallnodeAndCopy(entitytype, dimensionid,
				modelid);
		// 取得当前节点的所有共享数据节点的子节点
		Set<String> setchild = QueryTreenodeHelper.queryChildNodeCopy(selectid, treesMap, new HashSet<String>());
		/** 排除当前节点本身 */
		setchild.remove(selectid);
		// For each share copy, the loop loads it, copies the source's fields onto it, stamps it
		// with editDimensionDyObject and saves it on its own.
		String oldShareName;
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(dot.getDynamicObjectType().getName());
		for (String sharedid : setchild) {
			DynamicObject dyTree = BusinessDataReader.loadSingle(sharedid, dataEntityType);
			oldShareName = dyTree.getString("name");
			// A copy takes the source's aggregation operator only when both hang under a parent
			// with the same number.
			boolean isSameParent = dyTree.get("parent.number") != null
					&& dyTree.get("parent.number").equals(parentNum);
			if (isSameParent) {
				// 共享节点聚合符号修改按父节点是否相同判断，父节点名称不相同不同步聚合符号
				dyTree.set("aggoprt", dot.get("aggoprt"));
			}
			if (!"Entity".equals(type)) {
				// 维度成员名称修改同步 所有共享主体暂不同步
				dyTree.set("name", dot.get("name"));
			}
			dyTree.set("description", dot.get("description"));
			// 共享数据只能变为已保存
			dyTree.set("storagetype", "3");
			// Copies the ten numbered property fields, "dpropertyid1" through "dpropertyid10".
			for (int i = 1; i < 11; i++) {
				dyTree.set("dpropertyid" + i, dot.get("dpropertyid" + i));
			}
			/* 将枚举属性值同步给共享成员 */
			if (dataEntityType.getProperties().containsKey("enumitem")) {
				dyTree.set("enumitem", dot.get("enumitem"));
			}
			// 非系统维度同步数据类型和值
			if (!dimensionInfo.getBoolean("issysdimension")) {
				dyTree.set("datatype", dot.get("datatype"));
				dyTree.set("value", dot.get("value"));
			}
			if ("Entity".equals(type)) {
				dyTree.set("currency", dot.get("currency"));
				dyTree.set("ctrlorg", dot.get("ctrlorg"));
				dyTree.set("isinnerorg", dot.get("isinnerorg"));
				dyTree.set("orgcode", dot.get("orgcode"));
				dyTree.set("isindependentorg", dot.get("isindependentorg"));
				// Change-record rows are deep-cloned rather than shared, so the copy owns its own
				// entry rows.
				DynamicObjectCollection currencychangerds = new DynamicObjectCollection();
				DynamicObjectCollection curCols = dot.getDynamicObjectCollection("currencychangerds");
				for (DynamicObject curCol : curCols) {
					currencychangerds.add((DynamicObject) OrmUtils.clone(curCol, true, true));
				}
				dyTree.set("currencychangerds", currencychangerds);

				DynamicObjectCollection nameChangeRds = dot.getDynamicObjectCollection("namechangerds");
				// The entity name and name history are synced only when the source is not a share
				// member, and only if no old name was cached or the copy still carries that cached
				// old name.
				if (!StorageTypeEnum.SHARE.getOIndex().equals(storageType) && (ThreadCache.get("old_entity_name") == null
						|| oldShareName.equals(ThreadCache.get("old_entity_name")))) {
					dyTree.set("name", dot.get("name"));
					dyTree.set("simplename", dot.get("simplename"));
					dyTree.set("modifytime", TimeServiceHelper.now());

					DynamicObjectCollection nameRecords = new DynamicObjectCollection();
					for (DynamicObject record : nameChangeRds) {
						nameRecords.add((DynamicObject) OrmUtils.clone(record, true, true));
					}
					dyTree.set("namechangerds", nameRecords);
				}
				DynamicObject entitypart = dyTree.getDynamicObject("entitypart");
				// A copy with no entity part gets a new one, which is written first so its id can
				// be set on the copy. In both cases the part then receives the source's outer-org
				// flag and account type.
				if (entitypart == null) {
					entitypart = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
					entitypart.set("id", DBServiceHelper.genGlobalLongId());
					BusinessDataWriter.save(entitypart.getDataEntityType(), new DynamicObject[] { entitypart });
					dyTree.set("entitypart", entitypart.getLong("id"));
				}
				entitypart.set("isouterorg", dot.getBoolean("isouterorg"));
				entitypart.set("accounttype", dot.get("accounttype"));
				BusinessDataWriter.update(entitypart.getDataEntityType(), new DynamicObject[] { entitypart });
			}
			if ("Account".equals(type)) {
				dyTree.set("isaccountoffset", dot.get("isaccountoffset"));
				dyTree.set("islosscarry", dot.get("islosscarry"));
				dyTree.set("iscaltype", dot.get("iscaltype"));
				dyTree.set("datatype", dot.get("datatype"));
				dyTree.set("simplename", dot.get("simplename"));
				dyTree.set("accountuse", dot.get("accountuse"));
				dyTree.set("accounttype", dot.get("accounttype"));
				dyTree.set("drcrdirect", dot.get("drcrdirect"));
				dyTree.set("isparticipmerge", dot.get("isparticipmerge"));
				dyTree.set("isrelateorg", dot.get("isrelateorg"));
				dyTree.set("value", dot.get("value"));
				dyTree.set("exchange", dot.get("exchange"));
				dyTree.set("entryrate", dot.get("entryrate"));
				dyTree.set("accountpart", dot.get("accountpart"));
				// Merges the source's "dm_entry" rows into the copy's rows.
				this.updateDmMap(dot, selectid, sharedid, dyTree);
			}
			if ("Period".equals(type)) {
				dyTree.set("simplename", dot.get("simplename"));
				dyTree.set("effmonth", dot.get("effmonth"));
				dyTree.set("effday", dot.get("effday"));
				dyTree.set("expmonth", dot.get("expmonth"));
				dyTree.set("expday", dot.get("expday"));
			}
			if ("AuditTrail".equals(type)) {
				dyTree.set("datasource", dot.get("datasource"));
			}
			if ("ChangeType".equals(type)) {
				dyTree.set("isyearendchargeagaint", dot.get("isyearendchargeagaint"));
				dyTree.set("datatype", dot.get("datatype"));
				dyTree.set("changeway", dot.get("changeway"));
				dyTree.set("isexchange", dot.get("isexchange"));
				dyTree.set("ismerge", dot.get("ismerge"));
			}
			if ("Scenario".equals(type)) {
				dyTree.set("dchangetype", dot.getString("dchangetype"));
				// Each field takes the source's value of the same field.
				dyTree.set("enablehisrec", dot.get("enablehisrec"));
			}
			this.editDimensionDyObject(dyTree);
			DynamicObject[] sharedTree = { dyTree };
			SaveServiceHelper.save(sharedTree);
		}
		// 固定到Entity type
		if ("Entity".equals(type)) {
			// Audited nodes in the model with the same number but a different id, and whose parent
			// number matches, receive a clone of the source's business change records.
			QFilter filter = new QFilter("model", "=", LongUtil.toLong(modelid));
			filter.and(new QFilter("number", "=", dot.getString("number")));
			filter.and(new QFilter("status", "=", OrgStoreStatusEnum.AUDIT.getValue()));
			filter.and(new QFilter("id", "!=", dot.getLong("id")));

			DynamicObjectCollection sameNumberTrees = QueryServiceHelper.query(entitytype, "id,parent.number",
					new QFilter[] { filter });
			if (sameNumberTrees != null && sameNumberTrees.size() > 0) {
				for (DynamicObject dy : sameNumberTrees) {
					if (dy.get("parent.number").equals(parentNum)) {
						DynamicObject dyTree = BusinessDataReader.loadSingle(dy.getLong("id"), dataEntityType);
						DynamicObjectCollection bizChangeRds = dot
								.getDynamicObjectCollection("bizchangerds");
						DynamicObjectCollection bizRecords = new DynamicObjectCollection();
						for (DynamicObject biz : bizChangeRds) {
							bizRecords.add((DynamicObject) OrmUtils.clone(biz, true, true));
						}
						dyTree.set("bizchangerds", bizRecords);
						SaveServiceHelper.save(new DynamicObject[] { dyTree });
					}
				}
			}

		}

		/************************ 设置自身为共享 start********************************/
		boolean check = dot.getBoolean("isshare");
		if (check) {
			// 增加共享时，已经为共享记录
			if ("false".equals(dot.get("startshare"))) {
				// 查询同编码的非共享成员
				QFilter modelFilter = new QFilter("model", "=", modelid);
				QFilter numberFilter = new QFilter("number", "=", dot.getString("number"));
				QFilter storageFilter = new QFilter("storagetype", "!=", "3");
				QFilter[] shieldFilters = { modelFilter, numberFilter, storageFilter };
				DynamicObjectCollection dcsParents = QueryServiceHelper.query(this.getClass().getName(), entitytype,
						"id", shieldFilters, null);
				String parentSelectId = null;
				// The first non-share node with this number, if there is one, is passed on as the
				// parent selection. Otherwise null is passed.
				if (dcsParents.size() != 0) {
					parentSelectId = dcsParents.get(0).getString("id");
				}
				String objid = dot.getString("parent.id");
				// 共享时，增加共享节点
				QueryTreenodeHelper.saveEntity(parentSelectId, objid, entitytype, check, dimensionid, modelid,
						selectid);
				// 设置当前节点为共享节点
				DynamicObject db = BusinessDataServiceHelper.loadSingle(selectid, entitytype);
				db.set("share", "1");
				QFilter childFilter = new QFilter("parent", "=", selectid);
				// 当前节点具有子节点
				boolean existchild = QueryServiceHelper.exists(entitytype, new QFilter[] { childFilter });
				// The node is marked as a non-leaf when any node lists it as parent.
				if (existchild) {
					db.set("isleaf", "0");
				}
				Object[] shareArgs = new Object[] { db };
				SaveServiceHelper.save(db.getDataEntityType(), shareArgs);
			}
		}
		// 撤销共享
		if (!check) {
			// Sharing is switched off only when "isshare" is false and "startshare" is the string
			// "true". The child node list is deleted, the share flag is cleared, and then a fresh
			// load sets the node as a leaf.
			if ("true".equals(dot.get("startshare"))) {
				List<String> childIds = new ArrayList<String>();
				childIds = QueryTreenodeHelper.queryChildNodeList(selectid, entitytype, dimensionid, modelid, childIds);
				DeleteServiceHelper.delete(BusinessDataServiceHelper.newDynamicObject(entitytype).getDataEntityType(),
						childIds.toArray());
				DynamicObject unshareDb = BusinessDataServiceHelper.loadSingle(selectid, entitytype);
				unshareDb.set("share", "0");
				Object[] unshareArgs = new Object[] { unshareDb };
				SaveServiceHelper.save(BusinessDataServiceHelper.newDynamicObject(entitytype).getDataEntityType(),
						unshareArgs);
				// Reloading after the first save means the leaf flag is applied on top of the
				// stored share change.
				DynamicObject db = BusinessDataServiceHelper.loadSingle(selectid, entitytype);
				db.set("isleaf", "1");
				Object[] leafArgs = new Object[] { db };
				SaveServiceHelper.save(db.getDataEntityType(), leafArgs);
			}
		}
		// 保存成员权限
		this.saveMemberPermData(dot);
		/************************* 处理共享成员的修改 end ****************************/

		this.saveShieldRule(dot);

		// 保存流程和审计轨迹后，清空父节点及其共享节点的“关联数据源/单据”字段
		if ("Process".equals(type) || "AuditTrail".equals(type)) {
			// The parent node and every node copied from it ("copyfrom" equal to the parent id)
			// have their "datasource" cleared. A blank parent id skips this step.
			String dimNum = DimensionServiceHelper.getDimMembEntityNumByDimNum(type);
			String parent = dot.getString("parent.id");
			if (parent != null && !parent.trim().equals("")) {
				QFilter filter = new QFilter("id", "=", Long.parseLong(parent));
				filter = filter.or(new QFilter("copyfrom", "=", Long.parseLong(parent)));
				DynamicObject[] dataSourceMembers = BusinessDataServiceHelper.load(dimNum, "datasource",
						new QFilter[] { filter });
				for (DynamicObject dyn : dataSourceMembers) {
					String datasourceValue = dyn.getString("datasource");
					if (StringUtils.isNotEmpty(datasourceValue)) {
						dyn.set("datasource", "");
					}
				}
				SaveServiceHelper.save(dataSourceMembers);
			}
		}
		String formId = dimensionInfo.getString("membermodel");
		long modelId = dot.getLong("model.id");
		// Finds the nodes copied from this one through the member cache and gives them this node's
		// linked stored member or balance direction.
		if (memberModels.contains(formId) || "bcm_changetypemembertree".equals(formId)
				|| "bcm_userdefinedmembertree".equals(formId)) {
			Collection<IDNumberTreeNode> allNodeByDimNum = MemberReader.getAllNodeByDimNum(dot.getString("dimension.number"),
					MemberReader.findModelNumberById(modelId));
			long id = dot.getLong("id");
			Set<Long> ids = allNodeByDimNum.stream().filter(x -> x.getCopyfromId() == id).map(x -> x.getId())
					.collect(Collectors.toSet());
			DynamicObject[] members = BusinessDataServiceHelper.load(ids.toArray(), dot.getDynamicObjectType());
			if (memberModels.contains(formId)) {
				for (DynamicObject member : members) {
					member.set("assostoremem",
							dot.get("assostoremem") == null ? 0L : ((DynamicObject) dot.get("assostoremem")).getLong("id"));
				}
			} else {
				for (DynamicObject member : members) {
					member.set("baldirection", dot.getString("baldirection"));
				}
			}
			SaveServiceHelper.save(members);
		}
		
		// 修改维度时间戳
		Long cslschemeId = 0L;
		// Only Entity dimensions pass their consolidation scheme id. Others pass 0.
		if ("Entity".equals(type))
			cslschemeId = Long.parseLong(dot.get("cslscheme.id").toString());
		DimMemberSortUtil.upadteDimChangeTime(Long.parseLong(modelid), cslschemeId,
				Long.parseLong(dimensionid), "changetime");
	}
	/**
	 * Registers the first entity in the OLAP model by model, dimension, member and parent number,
	 * passing the aggregation operator as an int.
	 */
	private void createOlapMember(EndOperationTransactionArgs e) {
		String modelNumber = e.getDataEntities()[0].getString("model.number");
		String dimNumber = e.getDataEntities()[0].getString("dimension.number");
		String memNumber = e.getDataEntities()[0].getString("number");
		String parentNumber = e.getDataEntities()[0].getString("parent.number");
		int aggOprt = e.getDataEntities()[0].getInt("aggoprt");
		OlapServiceHelper.createMember(modelNumber, dimNumber, memNumber, aggOprt, parentNumber);
	}
	/**
	 * Merges the source's "dm_entry" rows into a share copy's rows, matched by the id of the
	 * "dm_dim" object. Nothing happens when the two ids are equal or the source has no rows.
	 */
	private void updateDmMap(DynamicObject dot, String selectid, String sharedid, DynamicObject dyTree) {
		if (!selectid.equals(sharedid)) {
			DynamicObjectCollection dotDmEntry = dot.getDynamicObjectCollection("dm_entry");
			if (CollectionUtils.isEmpty(dotDmEntry)) {
				return;
			}
			DynamicObjectCollection dmEntry = dyTree.getDynamicObjectCollection("dm_entry");
			// The map lets a match on dimension id update the copy's row in place.
			Map<Long, DynamicObject> dmMap = new HashMap<>();
			for (DynamicObject dm : dmEntry) {
				dmMap.put((Long) dm.getDynamicObject("dm_dim").get("id"),
						dm);
			}
			for (DynamicObject dotDm : dotDmEntry) {
				// Example: with source rows for dims 5 and 7 and a copy row for dim 5, the copy's
				// dim-5 value is overwritten and a clone of the dim-7 row is appended.
				if (dmMap.get(dotDm.getDynamicObject("dm_dim").get("id")) != null) {
					DynamicObject tempDyn = dmMap.get(dotDm.getDynamicObject("dm_dim").get("id"));
					tempDyn.set("dm_valstr", dotDm.get("dm_valstr"));
					tempDyn.set("dm_val", dotDm.get("dm_val"));
				} else {
					dmEntry.add((DynamicObject) OrmUtils.clone(dotDm, true, true));
				}
			}
		}
	}
	/**
	 * Saves the member's shield rule according to its storage type. Other storage types, such as
	 * share, save nothing here.
	 */
	private void saveShieldRule(DynamicObject dot) {
		// 保存屏蔽规则
		// 所属存储类型
		String storagetype = dot.getString("storagetype");
		// 所属模型
		String modelId = dot.getString("model.id");
		String entityType = dot.getDataEntityType().toString();
		ShieldRuleBulider srb = new ShieldRuleBulider(modelId);
		if (StorageTypeEnum.STORAGE.index.equals(storagetype) || StorageTypeEnum.UNSHARE.index.equals(storagetype)) {
			// 所属原屏蔽规则
			long srid = srb.getShieldRule(dot.getString("dimension.id"), dot.getString("shielddim"));
			if ("bcm_fymembertree".equalsIgnoreCase(entityType)) {
				boolean notEditAble = UpgradeUtil.existPeriodInfo(LongUtil.toLong(modelId), dot.getString("number"));
				// In the "bcm_fymembertree" tree, the rule is saved only when
				// UpgradeUtil.existPeriodInfo reports no period info for this member number.
				if (!notEditAble) {
					srb.save(dot.getLong("dimension.id"), dot.getLong("id"), srid);
				}
			} else {
				srb.save(dot.getLong("dimension.id"), dot.getLong("id"), srid);
			}
		}
		if (StorageTypeEnum.LABEL.index.equals(storagetype) || StorageTypeEnum.DYNAMIC.index.equals(storagetype)) {
			// Label and dynamic members save with a rule id of 0.
			srb.save(dot.getLong("dimension.id"), dot.getLong("id"), 0l);
		}
	}
	public static void initDimensionDyObjectWithOrg(DynamicObject dy) {
		DimensionServiceHelper.initDimensionDyObjectWithOrg(dy);
	}
	/**
	 * Returns an empty string here. Nothing in this class reads it.
	 */
	public String getModelType() {
		return "";
	}
	/**
	 * The tree form name that beginOperationTransaction uses to choose the member entity. It
	 * returns an empty string here, and the method can be overridden.
	 */
	public String getTreeModelType() {
		return "";
	}
	/**
	 * Marks a share copy as enabled and records the current time and requesting user as its last
	 * modification.
	 */
	protected void editDimensionDyObject(DynamicObject dy) {
		dy.set("enable", "1");
		RequestContext tx = RequestContext.get();
		LocalDateTime localDateTime = LocalDateTime.now();
		ZoneId zone = ZoneId.systemDefault();
		// The LocalDateTime to Instant round trip in the system zone gives the current moment as a
		// Date.
		Instant instant = localDateTime.atZone(zone).toInstant();
		Date createTime = Date.from(instant);
		dy.set("modifytime", createTime);
		// Only the id is set on the new user object, which is enough to reference the requesting
		// user as modifier.
		DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
		user.set("id", tx.getUserId());
		dy.set("modifier", user);
	}
}

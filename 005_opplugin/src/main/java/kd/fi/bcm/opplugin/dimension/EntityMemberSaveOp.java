/*
 * Saves the entity members of a consolidation model and keeps the linked dimensions in step with
 * them. Before the transaction each submitted entity is logged. Inside the transaction the first
 * entity is checked against its stored tree row, and the result picks the add path or the update
 * path. The add path creates intercompany, currency, process and MyCompany members with their cube
 * members. The update path reconciles intercompany membership when the inner or outer organisation
 * flags change. Both paths then write the entity part record and stamp the change-history rows,
 * and after the transaction the intercompany shared-node storage types are synced.
 */
package kd.fi.bcm.opplugin.dimension;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.olap.dataSources.AggFactorMetadataItem;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.dimension.helper.OlapPresetHelper;
import kd.fi.bcm.business.dimension.struct.ShareNodeStructSyncHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.util.OlapUtils;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;
import kd.fi.bcm.spread.common.util.DateTimeUtils;

/**
 * 单据类型：主体成员
 * 单据编码：bcm_entitymember
 */
public class EntityMemberSaveOp extends DimensionMemberSaveOp {
	
	/**
	 * Registers EntityMemberSaveValidator, so its checks run before any of the transaction steps
	 * below can touch the database or the cube.
	 */
	@Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        e.addValidator(new EntityMemberSaveValidator());
    }

	/**
	 * Runs the parent's pre-transaction step first, then writes one log entry per submitted entity
	 * before any of the saving in beginOperationTransaction happens.
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		// 保存之前记日志
		DynamicObject[] dys = e.getDataEntities();
		for (DynamicObject dy : dys) {
			SaveDimMemberHelper.saveLog(dy);
		}
	}

	/**
	 * Works only on the first data entity of the operation. Whether its id already has a stored
	 * tree row decides between the add and update paths, and isModify for saveModifyInfo.
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject dyTree = e.getDataEntities()[0];
        long id = dyTree.getLong("id");
        // Reads the stored flags for the same id. The outer flag lives on the linked entity part,
        // not on the tree row. A null result means no stored row, so the entity is treated as new.
        DynamicObject oldObj = QueryServiceHelper.queryOne(getTreeModelType(), "isinnerorg,entitypart.isouterorg", new QFilter("id", "=", id).toArray());
        // shownumber is reset to the current number on every save, on both paths.
        dyTree.set("shownumber", dyTree.getString("number"));

        // The same currency change rows are passed to createCurrencyMember and later read by
        // saveModifyInfo. Only the last row matters for the currency.
        DynamicObjectCollection currencychangerds = dyTree.getDynamicObjectCollection("currencychangerds");
        // 新增
        if (oldObj == null) {
            // 组织
            if (dyTree.getBoolean("isinnerorg") || dyTree.getBoolean("isouterorg")) {
                // Adds the intercompany member rows, under ICEntity when the inner flag is set and
                // otherwise under ICOEntity.
                createInterCompanyMember(dyTree);
            }
            // 币种
            if (dyTree.get("currency") != null) {
                // Creates the currency, and its process member, only when the model has none with
                // that number yet.
                createCurrencyMember(dyTree, currencychangerds);
            }
            // With isIc false this targets the MyCompany tables. The result is true only when new
            // MyCompany rows were written, and it gates the cube call below.
            boolean result = createICMember(dyTree, false, false);
            // 主体创建层次
            OlapServiceHelper.createMember(dyTree.getString("model.number"), DimTypesEnum.ENTITY.getNumber(), dyTree.getString("number"));
            // 主体创建派生
            OlapServiceHelper.createMember(dyTree.getString("model.number"), DimTypesEnum.ENTITY.getNumber(), OlapPresetHelper.getDeriveNum(dyTree, dyTree.getString("parent.number")));
            // The cube member goes under ICEntity when the inner flag is set, so inner wins when
            // both flags are true.
            if ((dyTree.getBoolean("isinnerorg") || dyTree.getBoolean("isouterorg"))) {
                OlapServiceHelper.createMember(dyTree.getString("model.number"), DimTypesEnum.INTERCOMPANY.getNumber(), dyTree.getString("number"),
                		dyTree.getInt("aggoprt"), dyTree.getBoolean("isinnerorg") ? "ICEntity" : "ICOEntity");
            }
            // Skipped when the MyCompany dimension is missing or the member already existed,
            // because createICMember then returns false.
            if(result){
                OlapServiceHelper.createMember(dyTree.getString("model.number"), "MyCompany", dyTree.getString("number"),
                		dyTree.getInt("aggoprt"), "MyCompany");
            }

        } else {
            // 主体创建派生
            OlapServiceHelper.createMember(dyTree.getString("model.number"), DimTypesEnum.ENTITY.getNumber(), OlapPresetHelper.getDeriveNum(dyTree, dyTree.getString("parent.number")));

            // Update path: a currency present on the entity may add a new currency member and also
            // pushes the expiry date onto the rows from alterSubNode.
            if (dyTree.get("currency") != null) {
                createCurrencyMember(dyTree, currencychangerds);
                // Has no effect unless the entity carries an expiry date.
                alterSubNode(String.valueOf(id), dyTree);
            }

            // Same MyCompany handling as the add path. For an existing member nothing is created
            // and no cube call is made.
            boolean result = createICMember(dyTree, false, false);
            if (result) {
                OlapServiceHelper.createMember(dyTree.getString("model.number"), "MyCompany", dyTree.getString("number"),
                		dyTree.getInt("aggoprt"), "MyCompany");
            }

            //单个修改界面修改组织标记后，若原来该节点组织标记不存在，则创建新的ICMember、MyCompany、Layer、Derive。
            boolean fromViewInner = dyTree.getBoolean("isinnerorg");
            boolean fromViewOuter = dyTree.getBoolean("isouterorg");
            // Stored values come from oldObj. The outer one was read through the entity part in
            // the query above.
            boolean fromDbInner = oldObj.getBoolean("isinnerorg");
            boolean fromDbOuter = oldObj.getBoolean("entitypart.isouterorg");
            // Example: stored inner true and outer false, submitted inner false and outer true.
            // Both flags differ, so changeICMember(false) moves the member under ICOEntity. If
            // neither flag differs, no intercompany work is done here.
            if (fromViewInner != fromDbInner || fromViewOuter != fromDbOuter) {
                if (fromViewInner != fromDbInner && fromViewOuter != fromDbOuter) {
                    // 原值,新值如果不为真(标记之间相互变更)，需要调整IC成员挂载
                    changeICMember(dyTree, fromViewInner);
                } else {
                    // With only one flag changed, no stored flag means a flag was just switched on
                    // and the member is created. If no flag remains, the member, its aggregation
                    // factor and its cube member are removed. If a flag remains and the inner flag
                    // changed, the member is moved to the matching parent.
                    if (!fromDbInner && !fromDbOuter) {
                        // 什么都没有 => 新增*
                        createICMember(dyTree, true, fromViewInner);
                        // The new cube member is placed under ICEntity or ICOEntity according to
                        // the submitted inner flag.
                        OlapServiceHelper.createMember(dyTree.getString("model.number"), DimTypesEnum.INTERCOMPANY.getNumber(), dyTree.getString("member.number"),
                        		dyTree.getInt("aggoprt"), dyTree.getBoolean("isinnerorg") ? "ICEntity" : "ICOEntity");
                    } else if (!fromViewInner && !fromViewOuter) {
                        // 有原值 => 置空
                        deleteICMember(dyTree);

                        // 删除当前导入聚合因子
                        OlapServiceHelper.dropAggFactor(dyTree.getString("model.number"), DimTypesEnum.INTERCOMPANY.getNumber(), dyTree.getString("member.number"),
                        		dyTree.getInt("aggoprt"), fromDbInner ? "ICEntity" : "ICOEntity");
                        // 删除当前组织
                        OlapServiceHelper.dropDimensionMember(dyTree.getString("model.number"), DimTypesEnum.INTERCOMPANY.getNumber(), dyTree.getString("member.number"));
                    } else if (fromViewInner != fromDbInner) {
                        // Example: stored inner and outer both true, submitted inner false and
                        // outer true. The member moves under ICOEntity. If only the outer flag
                        // changes while inner stays true, none of these branches runs.
                        changeICMember(dyTree, fromViewInner);
                    }
                }
            }
        }
        // Runs on both paths after the intercompany work, so the entity part always ends up
        // holding the submitted outer flag and account type.
        createEntityPart(dyTree);
        boolean isModify = oldObj != null;
        // Name, business-state and currency history rows are finalised last, after every member
        // and cube change above has succeeded.
        saveModifyInfo(dyTree, isModify);
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	// Adds no fields of its own and keeps whatever the parent class prepares.
    	super.onPreparePropertys(e);
    	
    }

	/**创建分录信息
	 * @param dyTree
	 */
	private void createEntityPart(DynamicObject dyTree) {
		// With no linked part, a new record gets a fresh global id. Otherwise the stored record is
		// reloaded by id, so the save below updates that row instead of inserting one.
		DynamicObject entitypart = dyTree.getDynamicObject("entitypart");
		if(entitypart == null) {
			entitypart = BusinessDataServiceHelper.newDynamicObject("bcm_entitymemberpart");
			entitypart.set("id", DBServiceHelper.genGlobalLongId());
		}else {
			entitypart = BusinessDataServiceHelper.loadSingle(entitypart.getLong("id"), "bcm_entitymemberpart");
		}
		entitypart.set("isouterorg", dyTree.getBoolean("isouterorg"));
		entitypart.set("accounttype", dyTree.get("accounttype"));
		// Links the part to the entity by id only. The entity itself is written later by the
		// operation.
		dyTree.set("entitypart", entitypart.getLong("id"));
		// Written straight away with BusinessDataWriter inside the current transaction,
		// independent of the entity's own save.
		BusinessDataWriter.save(entitypart.getDataEntityType(), new DynamicObject[] {entitypart});
	}

	/** 保存信息
	 * @param entityData
	 * @param isModify
	 */
	private void saveModifyInfo(DynamicObject entityData, boolean isModify) {
    	// One timestamp is shared by every history row stamped in this call.
    	Date nowDate = TimeServiceHelper.now();
    	// 名称变更记录
        DynamicObjectCollection namechangerds = entityData.getDynamicObjectCollection("namechangerds");
        // Walks the name rows from last to first. The last row gets no expiry, and each later row
        // sets the row before it to expire the day before its own effective date. Example: rows
        // effective on day 1 and day 10 give the first row an expiry of day 9, and the second
        // stays open.
        for (int i = namechangerds.size() - 1; i >= 0; i--) {
            DynamicObject nameData = namechangerds.get(i);
            if (i == namechangerds.size() - 1) {
                // 最后一笔变更失效日期传空
                nameData.set("nameexpdate", null);
            }
            if (i > 0) {
                // 如果存在上一笔,则将失效日期设置为当前行生效日期的前一天
                Date nameeffdate = nameData.getDate("nameeffdate");
        		// A row without an effective date leaves the expiry of the row before it
        		// unchanged.
        		if (nameeffdate != null) 
        			namechangerds.get(i - 1).set("nameexpdate", DateTimeUtils.getDayBefore(nameeffdate));
            }
            // Only rows with no modifier yet are stamped, so earlier rows keep their original
            // modifier and time.
            if (StringUtils.isEmpty(nameData.getString("namemodifier"))) {
            	nameData.set("namemodifier", RequestContext.get().getCurrUserId());
            	nameData.set("namemodifytime", nowDate);
            }
        }
        DynamicObjectCollection currencychangerds = entityData.getDynamicObjectCollection("currencychangerds");
        if (isModify) {
        	// For an existing entity the header fields follow the history. The name and short name
        	// come from the latest name row, and the currency from the latest currency row.
        	if (namechangerds.size() > 0) {
        		DynamicObject dynamicObject = namechangerds.get(namechangerds.size() - 1);
        		entityData.set("name", dynamicObject.get("namerds"));
        		entityData.set("simplename", dynamicObject.get("simplenamerds"));
        	}
        	if (currencychangerds.size() > 0) {
        		DynamicObject dynamicObject = currencychangerds.get(currencychangerds.size() - 1);
        		entityData.set("currency", dynamicObject.get("currencyrds"));
        	}
		} else {
            // For a new entity the data flows the other way: the first name row is filled from the
            // header name and short name.
            DynamicObjectCollection nameRecords = entityData.getDynamicObjectCollection("namechangerds");
            DynamicObject newNameRd = nameRecords.get(0);
            newNameRd.set("namerds", entityData.getString("name"));
            newNameRd.set("simplenamerds", entityData.getString("simplename"));
        }
        // 业务状态变更记录
        DynamicObjectCollection bizChangerds = entityData.getDynamicObjectCollection("bizchangerds");
        // Business-state rows get the same expiry chaining as the name rows.
        for (int i = bizChangerds.size() - 1; i >= 0; i--) {
            DynamicObject bizData = bizChangerds.get(i);
            if (i == bizChangerds.size() - 1) {
                // 最后一笔变更失效日期传空
            	bizData.set("bizexpdate", null);
            }
            if (i > 0) {
                // 如果存在上一笔,则将失效日期设置为当前行生效日期的前一天
            	bizChangerds.get(i - 1).set("bizexpdate", DateTimeUtils.getDayBefore(bizData.getDate("bizeffdate")));
            }
            // Unlike the name rows, these are stamped whenever the row's state shows a change,
            // even if a modifier was set before.
            if (bizData.getDataEntityState().isChanged()) {
            	bizData.set("bizmodifier", RequestContext.get().getCurrUserId());
            	bizData.set("bizmodifytime", nowDate);
            }
        }
        // 币种变更记录
        for (int i = currencychangerds.size() - 1; i >= 0; i--) {
            DynamicObject currencyData = currencychangerds.get(i);
            if (StringUtils.isEmpty(currencyData.getString("currencymodifier"))) {
                currencyData.set("currencymodifier", RequestContext.get().getCurrUserId());
                currencyData.set("currencymodifytime", nowDate);
            }
        }
	}


    @Override
    public String getModelType() {
        // Form entity of the member data handled by this operation.
        return "bcm_entitymember";
    }

    @Override
    public String getTreeModelType() {
        // Tree entity queried in beginOperationTransaction to tell a new entity from an existing
        // one.
        return "bcm_entitymembertree";
    }

    /**
     * 根据组织标记创建/删除往来组织成员
     *
     * @param dyTree
     */
    private void createInterCompanyMember(DynamicObject dyTree) {
        // The inner flag is checked first, so an entity with both flags set is created under
        // ICEntity. With neither flag set, the intercompany rows are removed instead.
        if ((Boolean) dyTree.get("isinnerorg")) {
            createICMember(dyTree, true, true);
        } else if ((Boolean) dyTree.get("isouterorg")) {
            createICMember(dyTree, true, false);
        } else {
            // 删除多出的往来组织成员
            deleteICMember(dyTree);
        }
    }


    /**
     * 创建币种成员
     *
     * @param dyTree
     */
    private void createCurrencyMember(DynamicObject dyTree, DynamicObjectCollection currencychangerds) {

        // Without any currency change row there is no currency to create, so nothing happens.
        if (currencychangerds.isEmpty()) {
            return;
        }
        // The latest row decides the currency. Earlier rows are ignored.
        DynamicObject currencyEntity = currencychangerds.get(currencychangerds.size() - 1);
        DynamicObject currency = ORM.create().newDynamicObject("bcm_currencymember");
        String modelId = dyTree.getString("model.id");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(currency);
        initModelAndDimension(currency, "Currency", modelId);
        DynamicObject currencyrds = currencyEntity.getDynamicObject("currencyrds");
        String currencyNumber = currencyrds.getString("number");
        QFilter filter1 = new QFilter("number", "=", currencyNumber);
        QFilter filter2 = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter[] filters = {filter1, filter2};
        // The existence check is by currency number within this model. If a currency member with
        // that number already exists, no member, tree row, cube member or process member is
        // created.
        if (!QueryServiceHelper.exists("bcm_currencymembertree", filters)) {
            currency.set("number", currencyNumber);
            currency.set("name", currencyrds.get("name"));
            Object[] currencys = new Object[1];
            currencys[0] = currency;
            // The saved array is kept because its first element becomes the tree row's member
            // below.
            currencys = BusinessDataWriter.save(currency.getDynamicObjectType(), currencys);
            DynamicObject currencyTree = ORM.create().newDynamicObject("bcm_currencymembertree");
            DimensionServiceHelper.initDimensionDyObject(currencyTree);
            initModelAndDimension(currencyTree, "Currency", modelId);
            currencyTree.set("member", currency);
            currencyTree.set("number", currency.get("number"));
            currencyTree.set("name", currency.get("name"));
            currencyTree.set("storagetype", 4);
            currencyTree.set("aggoprt", 5);
            currencyTree.set("isleaf", 1);
            currencyTree.set("level", 2);
            // The parent is the model's node numbered Currency, found through
            // DimensionUtil.getParentid, and its id also drives the dseq below.
            String parentTreeid = DimensionUtil.getParentid(currencyTree.getString("model.id"), "bcm_currencymembertree", "Currency", this.getClass().getName());
            // Example: currency number CNY gives the long number "Currency!CNY". This matches the
            // fixed level of 2.
            currencyTree.set("longnumber", "Currency!" + currencyTree.getString("number"));
            currencyTree.set("parent", parentTreeid);
            // The new node is placed after its existing siblings; see DimensionUtil.getDSeq.
            currencyTree.set("dseq", DimensionUtil.getDSeq(Long.parseLong(parentTreeid), "bcm_currencymembertree"));
            currencyTree.set("member", currencys[0]);
            currencyTree.set("issysmember", 9);

            Object[] currencyTrees = new Object[1];
            currencyTrees[0] = currencyTree;
            // The tree row is saved before the cube call, so a cube failure aborts the transaction
            // with both rows already written in it.
            BusinessDataWriter.save(currencyTree.getDynamicObjectType(), currencyTrees);
            // 币种成员同步到多维库
            OlapServiceHelper.createMember(dyTree.getString("model.number"), "Currency", currencyNumber, currencyTree.getInt("aggoprt"), "Currency");
            // 创建过程成员
            createProcessMember(currencyTree, dyTree.getString("model.number"));
        }
    }

    /**
     * 创建过程成员
     *
     * @param currencyTree 币种成员树状
     * @param modelName    模型编码
     */
    private void createProcessMember(DynamicObject currencyTree, String modelName) {
        // Builds a process member with the same number and name as the currency, under the node
        // numbered TCF.
        DynamicObject process = ORM.create().newDynamicObject("bcm_processmember");
        String modelId = currencyTree.getString("model.id");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(process);
        initModelAndDimension(process, "TCF", modelId);
        QFilter filter1 = new QFilter("number", "=", currencyTree.get("number"));
        QFilter filter2 = new QFilter("model", "=", LongUtil.toLong(modelId));
        QFilter[] filters = {filter1, filter2};
        // Checked by number within the model. An existing process member with the currency's
        // number is left as it is.
        if (!QueryServiceHelper.exists("bcm_processmembertree", filters)) {
            process.set("number", currencyTree.get("number"));
            process.set("name", currencyTree.get("name"));
            Object[] processs = new Object[1];
            processs[0] = process;
            processs = BusinessDataWriter.save(process.getDynamicObjectType(), processs);
            DynamicObject processTree = ORM.create().newDynamicObject("bcm_processmembertree");
            DimensionServiceHelper.initDimensionDyObject(processTree);
            initModelAndDimension(processTree, "Process", modelId);
            processTree.set("member", process);
            processTree.set("number", currencyTree.get("number"));
            processTree.set("name", currencyTree.get("name"));
            processTree.set("storagetype", 4);
            processTree.set("aggoprt", 5);
            processTree.set("isleaf", 1);
            processTree.set("level", 3);
            String parentTreeid = DimensionUtil.getParentid(modelId, "bcm_processmembertree", "TCF", this.getClass().getName());
            // Example: currency number CNY gives "Process!TCF!CNY", three levels deep, matching
            // level 3.
            processTree.set("longnumber", "Process!TCF!" + processTree.getString("number"));
            processTree.set("parent", parentTreeid);
            processTree.set("dseq", DimensionUtil.getDSeq(Long.parseLong(parentTreeid), "bcm_processmembertree"));
            processTree.set("member", processs[0]);

            processTree.set("issysmember", 9);
            // 单独创建币种成员时同步更新币种成员的 issysmember
            currencyTree.set("issysmember", 9);
            Object[] processTrees = new Object[1];
            processTrees[0] = processTree;
            BusinessDataWriter.save(processTree.getDynamicObjectType(), processTrees);
            // The cube member is added under TCF in the Process dimension, using the tree row's
            // aggregation setting.
            OlapServiceHelper.createMember(modelName, "Process", currencyTree.getString("number"), processTree.getInt("aggoprt"), "TCF");
        }
    }


    /**
     * Builds model and dimension references that carry only ids. The dimension id is set only when
     * exactly one dimension with the given number exists in the model; with none or several, the
     * reference is left without an id.
     */
    private void initModelAndDimension(DynamicObject dy, String number, String modelId) {
        DynamicObject modelOb = BusinessDataServiceHelper.newDynamicObject("bcm_model");
        DynamicObject dimensionOb = BusinessDataServiceHelper.newDynamicObject("bcm_dimension");
        modelOb.set("id", modelId);
        String selectFields = "id";
        QFilter filter1 = new QFilter("number", "=", number);
        QFilter filter2 = new QFilter("model.id", "=", LongUtil.toLong(modelId));
        QFilter[] filters = {filter1, filter2};
        DynamicObjectCollection dcs = QueryServiceHelper.query("bcm_dimension", selectFields, filters);
        if (dcs != null && dcs.size() == 1) {
            String dimensionId = dcs.get(0).getString("id");
            dimensionOb.set("id", dimensionId);
        }
        dy.set("model", modelOb);
        dy.set("dimension", dimensionOb);
    }


    /**
     * 调整子节点的有效期将截止日期修改为与父节点有效期相同
     *
     * @param id
     */
    private void alterSubNode(String id, DynamicObject dyTree) {
        // Does nothing without an expiry date. Otherwise every tree row whose id
        // DimensionUtil.getpks returns for this id takes the entity's expiry date and isclearorg
        // value.
        if (dyTree.get("expdate") != null) {
            List<String> ls = DimensionUtil.getpks(id, this.getClass().getName());
            DynamicObject[] dos = BusinessDataServiceHelper.load(ls.toArray(), EntityMetadataCache.getDataEntityType("bcm_entitymembertree"));
            for (int i = 0; i < dos.length; i++) {
                dos[i].set("expdate", dyTree.get("expdate"));
                dos[i].set("isclearorg", dyTree.get("isclearorg"));
            }
            // All matching rows are saved together in one call.
            SaveServiceHelper.save(dos);
        }
    }


    /**
     * 单个更新、复制新增时创建往来组织、我的组织成员
     *
     * @param dyTree
     * @param isIc
     * @param isInner
     */
    private boolean createICMember(DynamicObject dyTree, boolean isIc, boolean isInner) {
        // isIc picks the intercompany tables, otherwise the MyCompany tables. The result is true
        // only when new member and tree rows were written.
        long modelId = dyTree.getLong("model.id");
        String modelNum = dyTree.getString("model.number");
        QFilter mFilter = new QFilter("model", "=", modelId);
        QFilter nFilter = new QFilter("number", "=", dyTree.get("number"));
        String entityName = isIc ? "bcm_icmembertree" : "bcm_mycompanymembertree";
        String dimNum = isIc ? "InternalCompany" : "MyCompany";
        // Returns false without writing anything when the model has no dimension with that number.
        Long dimId = MemberReader.getDimensionIdByNum(modelId, dimNum);
        if (dimId == null ) {
        	// 当没有此维度时，不进行操作
        	return false;
		}
        // An existing row with this number is never recreated. For an intercompany member it may
        // be checked and re-parented, and the method returns false.
        if (QueryServiceHelper.exists(entityName, new QFilter[]{mFilter, nFilter})) {
            // 更新
            boolean needCheck = !ConfigServiceHelper.getBoolParam(modelId, "isAdjustHierarchyIC");
            if (isIc && needCheck && OlapServiceHelper.hasOlapData(modelNum, Lists.newArrayList(dyTree.getString("number")), "InternalCompany")) {
                throw new KDBizException(ResManager.loadKDString("往来组织已经存在报表数据(余额)，不能跟组织进行关联。", "EntityMemberSaveOp_1", "fi-bcm-opplugin"));
            }
            // An existing intercompany member of an inner organisation is moved under ICEntity.
            if (isIc && dyTree.getBoolean("isinnerorg")) {
                changeICMember(dyTree, true);
            }
            return false;
        }
        // 新增时创建单体成员
        DynamicObject member = ORM.create().newDynamicObject(isIc ? "bcm_intercompanymember" : "bcm_mycompanymember");
        DimensionServiceHelper.initDimensionDyObjectWithOrg(member);
        member.set("number", dyTree.get("number"));
        member.set("name", dyTree.get("name"));
        member.set("simplename", dyTree.get("simplename"));
        member.set("model", modelId);
        member.set("dimension", dimId);
        SaveServiceHelper.save(member.getDynamicObjectType(), new DynamicObject[]{member});
        // 新增时插入树状
        DynamicObject memberTree = ORM.create().newDynamicObject(entityName);
        DimensionServiceHelper.initDimensionDyObject(memberTree);
        memberTree.set("member", member);
        memberTree.set("number", dyTree.get("number"));
        // Example: number E01 as an inner intercompany member gives
        // "InternalCompany!ICTotal!ICEntity!E01". As a MyCompany member it gives "MyCompany!E01".
        StringBuilder longnumber = new StringBuilder();
        if (isIc) {
            longnumber.append("InternalCompany").append('!')
                    .append("ICTotal").append('!')
                    .append(isInner ? "ICEntity" : "ICOEntity").append('!')
                    .append(dyTree.getString("number"));
        } else {
            longnumber.append("MyCompany").append('!')
                    .append(dyTree.getString("number"));
        }
        memberTree.set("longnumber", longnumber.toString());
        memberTree.set("name", dyTree.get("name"));
        memberTree.set("storagetype", 4);
        memberTree.set("aggoprt", dyTree.get("aggoprt"));
        memberTree.set("description", dyTree.get("description"));
        memberTree.set("model", modelId);
        memberTree.set("dimension", dimId);
        memberTree.set("issysmember", 0);
        memberTree.set("isleaf", 1);
        // Level matches the count of segments in the long number: four for intercompany and two
        // for MyCompany.
        memberTree.set("level", isIc ? 4 : 2);

        QFBuilder filterParent = new QFBuilder("model", "=", modelId);
        // The parent is looked up by number within the model, so that node must already exist in
        // the chosen tree.
        String parentNum = isIc ? (isInner ? "ICEntity" : "ICOEntity") : "MyCompany";
        filterParent.add("number", "=", parentNum);
        DynamicObject parent = QueryServiceHelper.queryOne(entityName, "id, isleaf", filterParent.toArray());
        long parentId = parent.getLong("id");
        memberTree.set("parent", parentId);
        // The sort sequence is taken from DimensionUtil.getDSeq for the chosen parent.
        memberTree.set("dseq", DimensionUtil.getDSeq(parentId, entityName));
        SaveServiceHelper.save(memberTree.getDynamicObjectType(), new DynamicObject[]{memberTree});
        // 更新父节点是否叶子节点
        if (parent.getBoolean("isleaf")) {
            QFBuilder filter = new QFBuilder("model", "=", modelId);
            filter.add("number", "=", parentNum);
            DynamicObject parentObj = BusinessDataServiceHelper.loadSingle(entityName, "isleaf", filter.toArray());
            parentObj.set("isleaf", 0);
            SaveServiceHelper.save(parentObj.getDynamicObjectType(), new DynamicObject[]{parentObj});
        }
        return true;
    }

    /**
     * 单个更新时删除往来组织成员
     *
     * @param dyTree
     */
    private void deleteICMember(DynamicObject dyTree) {
        // 判断当前节点是否存在报表数据，如果存在，则不能删除往来组织属性
        DynamicObject model = (DynamicObject) dyTree.get("model");
        String modelNum = model.getString("number");
        long modelId = model.getLong("id");
        // The cube check is skipped when isSkipOlapCheck is on. Otherwise balance data for this
        // number blocks removal of the intercompany property.
        boolean needCheck = !ConfigServiceHelper.getBoolParam(modelId, "isSkipOlapCheck");
        if (needCheck && OlapServiceHelper.hasOlapData(modelNum, Lists.newArrayList(dyTree.getString("number")), "InternalCompany")) {
            throw new KDBizException(ResManager.loadKDString("往来组织已经存在报表数据(余额)，不能取消往来组织属性。", "EntityMemberSaveOp_0", "fi-bcm-opplugin"));
        }
        // 删除往来组织树状，还有单体成员
        QFilter filterDimension = new QFilter("number", "=", DimTypesEnum.INTERCOMPANY.getNumber());
        filterDimension.and("model", "=", modelId);
        DynamicObject dyObj = QueryServiceHelper.queryOne("bcm_dimension", "id", new QFilter[]{filterDimension});

        QFilter filterIcMember = new QFilter("number", "=", dyTree.get("number"));
        filterIcMember.and("model", "=", modelId);
        filterIcMember.and("dimension", "=", dyObj.getLong("id"));
        // Member ids are collected before the tree rows are deleted, so the member rows can still
        // be found afterwards.
        DynamicObject[] icMember = BusinessDataServiceHelper.load("bcm_icmembertree", "id,member", new QFilter[]{filterIcMember});
        List<Long> memberIds = new ArrayList<>(icMember.length);
        for (int i = 0; i < icMember.length; i++) {
            memberIds.add(icMember[i].getLong("member.id"));
        }
        // Tree rows are deleted first and the member rows after them. Empty results skip the
        // delete calls.
        if (icMember.length > 0) {
            BusinessDataWriter.delete(icMember[0].getDynamicObjectType(), icMember);
        }

        // Loads the intercompany member rows by the collected ids and deletes whatever is found.
        DynamicObject[] icTree = BusinessDataServiceHelper.load("bcm_intercompanymember", "id", new QFilter[]{new QFilter("id", "in", memberIds.toArray())});
        if (icTree.length > 0) {
            BusinessDataWriter.delete(icTree[0].getDynamicObjectType(), icTree);
        }
    }


    /**
     * 内部、外部往来组织标记互换时，调整往来组织成员的挂载父节点，并同步多维库中的聚合关系
     *
     * @param dyTree
     * @param isInner 内部OR外部
     */
    private void changeICMember(DynamicObject dyTree, boolean isInner) {
        // isInner picks the new parent: ICEntity when true, ICOEntity when false. Both the parent
        // and the member's own tree row must exist in this model.
        Long modelId = ((DynamicObject) dyTree.get("model")).getLong("id");
        String cube = ((DynamicObject) dyTree.get("model")).getString("number");
        QFilter filter = new QFilter("model", "=", modelId);
        QFilter filter1 = new QFilter("number", "=", dyTree.get("number").toString());
        QFilter filter2 = new QFilter("number", "=", isInner ? "ICEntity" : "ICOEntity");
        DynamicObject parent = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "id,longnumber", new QFilter[]{filter, filter2});
        //修改intercompanymembertree表所指向的父节点
        DynamicObject dot = BusinessDataServiceHelper.loadSingle("bcm_icmembertree", "number,aggoprt,longnumber,parent", new QFilter[]{filter, filter1});
        dot.set("parent", parent.getLong("id"));
        // Example: parent long number "InternalCompany!ICTotal!ICEntity" and number E01 give
        // "InternalCompany!ICTotal!ICEntity!E01".
        dot.set("longnumber", parent.getString("longnumber") + '!' + dyTree.getString("number"));
        BusinessDataWriter.save(dot.getDataEntityType(), new DynamicObject[]{dot});

        // One aggregation factor is built from the member's number and aggregation setting, and
        // the same list is used for both cube calls.
        List<AggFactorMetadataItem> factorList = new ArrayList<>();
        factorList.add(OlapUtils.createAggFactorMetadataItem(dot.getString("number"),dot.getInt("aggoprt")));
        //在往来组织财务维度中，删除原来的挂载关系
        OlapServiceHelper.dropAggFactor(cube, DimTypesEnum.INTERCOMPANY.getNumber(), isInner ? "ICOEntity" : "ICEntity",factorList);

        //在往来组织财务维度中，建立新的挂载关系
        OlapServiceHelper.createAggFactor(cube, DimTypesEnum.INTERCOMPANY.getNumber(), isInner ? "ICEntity" : "ICOEntity",factorList);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    	// Runs after the transaction. It takes the model of the first entity and syncs the storage
    	// type of shared nodes in that model's InternalCompany dimension.
    	super.afterExecuteOperationTransaction(e);
    	DynamicObject dyTree = e.getDataEntities()[0];
        DynamicObject model = (DynamicObject) dyTree.get("model");
        long modelId = model.getLong("id");
        // 同步往来组织共享节点的存储类型
        long dimId = MemberReader.getDimensionIdByNum(modelId, "InternalCompany");
        ShareNodeStructSyncHelper.syncICNodeStorageType(modelId, dimId);
	}
}

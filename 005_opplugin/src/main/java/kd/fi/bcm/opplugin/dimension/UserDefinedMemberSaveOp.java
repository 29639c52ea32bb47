/*
 * Save operation for user-defined members that, after saving a custom-sequence member (isseq),
 * generates child members until its direct child count reaches cusseq. A validator rejects a
 * cusseq of zero or below. For each missing child, seqLogic pre-allocates an id and a number, and
 * newNode builds a paired member row and tree row. Member rows are saved before tree rows inside a
 * new transaction, and the matching OLAP dimension members are created afterwards. A save can only
 * add children: lowering cusseq removes none.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.log.SaveDimMemberHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.util.CodeRuleUtil;

public class UserDefinedMemberSaveOp extends DimensionMemberSaveOp {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dys = e.getDataEntities();
        for (DynamicObject dy : dys) {
            SaveDimMemberHelper.saveLog(dy);
        }


    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        // super.afterExecuteOperationTransaction is not called, so only the sequence generation
        // runs in this hook.
        seqLogic(e);

    }

    private void seqLogic(AfterOperationArgs e) {
        // Only the first saved entity is handled, and members not flagged isseq skip everything.
        DynamicObject dyTree = e.getDataEntities()[0];
        if (dyTree.getBoolean("isseq")) {
            Long pkValue = (Long) dyTree.getPkValue();
            DynamicObjectType dynamicObjectType = dyTree.getDynamicObjectType();
            String entityName = dynamicObjectType.getName();
            // Falls back to a fresh object when the cache has nothing. Only this object's id is
            // used below, as the parent id of the generated children.
            DynamicObject oldValue = BusinessDataServiceHelper.loadSingleFromCache(pkValue, entityName);
            if(oldValue == null){
                oldValue = BusinessDataServiceHelper.newDynamicObject(entityName);
            }
            // Drops the last four characters of the tree entity name to get the member entity
            // name, so bcm_userdefinedmembertree gives bcm_userdefinedmember.
            String memberform = entityName.substring(0,entityName.length() - 4);
            List<DynamicObject> waitSaveDyns = new ArrayList<>();
            List<DynamicObject> waitSaveMemberDyns = new ArrayList<>();
            DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
            final int newCusSeq = dyTree.getInt("cusseq");
            // Counts existing direct children. For example, cusseq 5 with 3 children gives 2 new
            // nodes named "4" and "5", while cusseq 2 with 3 children gives none.
            int oldNum = ORM.create().count(this.getClass().getName(), entityName, new QFilter[]{new QFilter("parent.id", "=", pkValue)});
            final int needNewNum = newCusSeq - oldNum;//不允许减少个数，只能修改名称
            if (needNewNum > 0) {//生成新节点
                // Numbers come from the code rule for this entity, and ids are generated up front
                // so that each member row can be linked to its tree row before anything is saved.
                final String[] dimensionNumbers = CodeRuleUtil.getDimensionNumber(entityName, dyTree, needNewNum);
                long[] ids = DBServiceHelper.genLongIds(memberform, needNewNum);
                long nodeId = oldValue.getLong("id");
                pkValue = nodeId;
                for (int i = 0; i < needNewNum; i++) {
                    DynamicObject memberDyn = BusinessDataServiceHelper.newDynamicObject(memberform);
                    memberDyn.set("id", ids[i]);
                    waitSaveMemberDyns.add(memberDyn);
                    // Names continue the existing sequence as oldNum + i + 1, and numbers are
                    // taken in the same order as the generated ids.
                    newNode(pkValue, entityName, dyTree, waitSaveDyns, properties, String.valueOf(oldNum + i + 1), dimensionNumbers[i], memberDyn);
                }
                boolean isleaf = dyTree.getBoolean("isleaf");
                // A leaf parent that gains children is switched to non-leaf and saved in the same
                // batch as the new nodes.
                if (isleaf) {
                    dyTree.set("isleaf", Boolean.FALSE);
                    waitSaveDyns.add(dyTree);//父节点有子节点了要改为非叶子节点
                }
                if (waitSaveDyns.size() > 0) {//要使用事务，要加入成员才能通过，否则无法添加，需要先保存成员
                    DynamicObject[] array = waitSaveDyns.toArray(new DynamicObject[waitSaveDyns.size()]);
                    // Opens an independent new transaction. Member rows go first because each new
                    // tree row references its member row through the member field.
                    try (TXHandle txHandle = TX.requiresNew()) {
                        try {
                            SaveServiceHelper.save(waitSaveMemberDyns.toArray(new DynamicObject[0]));
                            SaveServiceHelper.save(array);
                            final List<Tuple<String, Integer, String>> list = new ArrayList<>(array.length);
                            for (final DynamicObject treeMember : array) {
                                list.add(Tuple.create(treeMember.getString("number"),
                                        treeMember.getInt("aggoprt"),
                                        DimensionServiceHelper.getMemberNumber(dyTree.getDynamicObjectType().getName(), treeMember.get("parent"))));
                            }
                            // 将自定义序列中的成员添加到Olap维度中
                            OlapServiceHelper.batchCreateDimensionMembers(dyTree.getDynamicObject("model").getString("number"),
                                dyTree.getDynamicObject("dimension").getString("number"),
                                dimensionNumbers);

                        } catch (Exception ex) {
                            // The failure rolls back this inner transaction's database writes and
                            // reaches the caller. OLAP members already created are not removed
                            // here.
                            txHandle.markRollback();
                            throw ex;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one child tree row that copies dimension and model from the parent and sits one level
     * deeper. Its longnumber joins the parent's with "!" and its fullname joins the parent's with
     * ".", so parent longnumber A!B and number X give A!B!X. The paired member row gets the same
     * model, dimension, number and names, is attached through member, and only the tree row is
     * appended to waitSaveDyns.
     */
    private void newNode(Long pkValue, String entityName, DynamicObject copyValue, List<DynamicObject> waitSaveDyns, DataEntityPropertyCollection properties, String name, String number, DynamicObject memberDyn) {
        DynamicObject newDynamic = BusinessDataServiceHelper.newDynamicObject(entityName);
        //名称和简称设置为自己
        newDynamic.set("number", number);
        newDynamic.set("name", name);
        newDynamic.set("simplename", name);
        // Every new child starts as an enabled leaf, since it has no children of its own yet.
        newDynamic.set("isleaf", Boolean.TRUE);
        newDynamic.set("storagetype", 4);
        newDynamic.set("aggoprt", 1);//聚合方式，默认为+
        newDynamic.set("datatype", 0);//默认为数值
        newDynamic.set("dseq", name);
        newDynamic.set("status", "C");
        newDynamic.set("enable", 1);
        newDynamic.set("level", copyValue.getInt("level") + 1);//级次+1
        newDynamic.set("longnumber", copyValue.getString("longnumber") + "!" + number);
        newDynamic.set("fullname", copyValue.getString("fullname") + "." + name);
        // The parent is set both through the id field and through the reference, with the same
        // value.
        newDynamic.set("parent_id", pkValue);//设置父节点id
        newDynamic.set("parent", pkValue);
        newDynamic.set("createtime", new Date());
        newDynamic.set("modifytime", new Date());
        newDynamic.set("dimension", copyValue.get("dimension"));
        newDynamic.set("model", copyValue.get("model"));
        newDynamic.set("issysmember", 0);
        // Creator and modifier are both the user of the current request.
        newDynamic.set("creator", RequestContext.get().getUserId());
        newDynamic.set("modifier", RequestContext.get().getUserId());


        memberDyn.set("model", newDynamic.get("model"));
        memberDyn.set("dimension", newDynamic.get("dimension"));
        memberDyn.set("number", newDynamic.get("number"));
        memberDyn.set("name", newDynamic.get("name"));
        memberDyn.set("simplename", newDynamic.get("simplename"));
        newDynamic.set("member", memberDyn);

        waitSaveDyns.add(newDynamic);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Checks only the first data entity. A sequence member with cusseq of zero or less gets
        // the message keyed UserDefinedMemberSaveOp_0.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                final ExtendedDataEntity[] dataEntities = getDataEntities();
                final ExtendedDataEntity dataEntity = dataEntities[0];
                if ((Boolean) dataEntity.getValue("isseq")) {
                    final Integer newCusSeq = (Integer) dataEntity.getValue( "cusseq");
                    if (newCusSeq <= 0) {
                        this.addMessage(dataEntity, ResManager.loadKDString("请输入序号", "UserDefinedMemberSaveOp_0", "fi-bcm-opplugin",
                            new Object[0]));
                    }
                }
            }
        });
    }

    /**
     * Returns the tree entity name. getModelType is not overridden here.
     */
    @Override
    public String getTreeModelType() {
        return "bcm_userdefinedmembertree";
    }

}

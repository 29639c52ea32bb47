/*
 * Imports investment ratios into two stores: static ratios in bcm_invrelation and dynamic ratios
 * in bcm_dynamicstockratio. checkRelationType may rewrite a built-in relation code to its type
 * value, and cvtInvrelationId compares against that type value when it resolves org, investee and
 * shareholder numbers to the ids that the create paths write. saveStaticSale and savedynamicScale
 * each query the rows of the same model, scenario, year, period and org. If no row matches, they
 * insert a validated row with the next sequence number; otherwise they load the matching row and
 * update it. Deletion comes in a physical form and a logical form that sets a flag or status.
 * Every scale is rounded HALF_UP to the static accuracy.
 */
package kd.fi.bcm.business.invest.invratio;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.JSONUtils;
import kd.fi.bcm.business.invest.InvestServiceHelper;
import kd.fi.bcm.business.invest.helper.InvDynamicStockRatioHelper;
import kd.fi.bcm.business.invest.invratio.model.InvRelationScaleInfo;
import kd.fi.bcm.business.invest.model.ChangeTypeModel;
import kd.fi.bcm.business.invest.sheet.InvElimPaperGenerateService;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.constant.invest.sharerela.InvDynamicStockRatioConstant;
import kd.fi.bcm.common.constant.invest.sharerela.InvRelationTypeConstant;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.invest.InvRelaTypeEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class InvRelationScaleService {
    //日志打印
    protected static final WatchLogger log = BcmLogFactory.getWatchLogInstance(InvElimPaperGenerateService.class);
    /**
     * Number of decimal places used for every confirm scale written here, default 2. Because the
     * field is static, one setAccuracy call changes it for every instance and for all later calls.
     */
    private static int accuracy	= 2;

    public void setAccuracy(int accuracy) {
        // Writes the static field, so the new scale also applies to instances created earlier.
        InvRelationScaleService.accuracy = accuracy;
    }

    /**
     * Throws KDBizException unless the type is recognised. If categorized is the built-in relation
     * category and relationType is a built-in code, relationType is replaced in place by the
     * enum's type value. Any other combination must match a bcm_invrelatype row of the model whose
     * number equals relationType and whose category is the change-type category, whatever
     * categorized held.
     */
    public void checkRelationType(InvRelationScaleInfo invRelationRatio) {
        String categorized = invRelationRatio.getCategorized();
        String relationType = invRelationRatio.getRelationType();
        //存储错误信息
        StringBuilder msgSb = new StringBuilder();
        // Only the case where both values are blank is rejected here; a single blank value still
        // goes through the checks below.
        if (StringUtils.isBlank(relationType) && StringUtils.isBlank(categorized)) {
            msgSb.append(ResManager.loadKDString("股比类型或类型分类不能为空！", "InvExtDataServiceHelper_1", "fi-bcm-business"));
        } else {
            //校验股比类型是否正确
            Map<String, InvRelaTypeEnum> code2InvRelaTypeEnum = InvRelationTypeConstant.getCode2InvRelaTypeEnum();
            //若为系统内置股比类型
            if (code2InvRelaTypeEnum.containsKey(relationType) && InvRelationTypeConstant.CatalogEnum.relation.getCode()
                    .equals(categorized)) {
                // Mutates the input, so later code in this class sees the type value, not the
                // imported code.
                invRelationRatio.setRelationType(code2InvRelaTypeEnum.get(relationType).getType());
            } else {
                //若为自定义股比类型
                QFilter qFilter = new QFilter("model", "=", invRelationRatio.getModel());
                qFilter.and("number", "=", relationType);
                qFilter.and("categorized", "=", InvRelationTypeConstant.CatalogEnum.change_type.getCode());
                if (!QueryServiceHelper.exists("bcm_invrelatype", new QFilter[]{qFilter})) {
                    msgSb.append(String.format(ResManager
                            .loadKDString("当前体系不包含%s股比类型!", "InvExtDataServiceHelper_2", "fi-bcm-business"), relationType));
                }
            }
        }
        // At most one message can be collected, because the two branches above exclude each other.
        if (!StringUtils.isBlank(msgSb.toString())) {
            throw new KDBizException(msgSb.toString());
        }

    }

    /**
     * 更新/保存股比信息到静态股比
     */
    public void saveStaticSale(InvRelationScaleInfo invRelationRatio) {
        // Rows come back ordered by relaseq descending, so the first row carries the largest
        // sequence. The query does not filter on isdelete, so logically deleted rows count toward
        // the maximum and can also be the match.
        DynamicObjectCollection staticSales = getStaticScaleDy(invRelationRatio);
        //获取当前投资关系最大序号
        int maxRelaseq = CollectionUtils.isNotEmpty(staticSales) ?  staticSales.get(0).getInt("relaseq") : 0 ;
        //获取静态股比数据集，并根据股东、被投企业编号过滤
        Optional<DynamicObject> scale = staticSales.stream()
                .filter(dy -> dy.getString("shareholder.number").equals(invRelationRatio.getShareholder()) && dy
                        .getString("investeecompany.number").equals(invRelationRatio.getInvestCompany())).findFirst();
        DynamicObject staticSale ;
        //若为空则保存
        if (!scale.isPresent()){
            staticSale = BusinessDataServiceHelper.newDynamicObject("bcm_invrelation");
            createScaleDy(staticSale,invRelationRatio, maxRelaseq);
            //校验数据合法性
            List<String> checkRs;

            // Validation runs only for new rows. All errors are joined by newlines into one
            // exception, and nothing is saved.
            if(!(checkRs = InvRelationScaleValidator.validateStaticStockRadio(staticSale)).isEmpty()){
                throw new KDBizException(String.join("\n", checkRs));
            }
        }else{
            //若不为空则修改确认比例
            staticSale = BusinessDataServiceHelper.loadSingle(scale.get().getLong("id"), "bcm_invrelation");
            // Updating also resets isdelete to "0", so a row flagged by deleteStaticSaleLogic
            // becomes active again.
            updateScaleDy(staticSale, invRelationRatio);
        }
        SaveServiceHelper.save(new DynamicObject[]{staticSale});
    }
    /**
     * 根据导入数据删除存量数据
     */
    public void deleteStaticScale(InvRelationScaleInfo invRelationScaleInfo) {
        // Physically removes matching static rows. Unlike deleteStaticSaleLogic, the shareholder
        // and investee filters are always added here.
        QFBuilder qfBuilder = new QFBuilder("model", "=", invRelationScaleInfo.getModel());
        //场景
        qfBuilder.add("scenario","=", invRelationScaleInfo.getScenario());
        //年
        qfBuilder.add("year","=", invRelationScaleInfo.getYear());
        //期间
        qfBuilder.add("period","=",  invRelationScaleInfo.getPeriod());
        //组织
        qfBuilder.add("orgunit.number","=", invRelationScaleInfo.getOrgUnit());
        //股东
        qfBuilder.add("shareholder.number", "=",invRelationScaleInfo.getShareholder());
        //被投企业
        qfBuilder.add("investeecompany.number", "=", invRelationScaleInfo.getInvestCompany());
        //股比类型
        qfBuilder.add("invrelatype","=", invRelationScaleInfo.getRelationType());

        DeleteServiceHelper.delete("bcm_invrelation",qfBuilder.toArray());
    }

    /**
     * 根据条件获取静态股比数据
     * @param invRelationRatio
     * @return
     */
    private DynamicObjectCollection getStaticScaleDy(InvRelationScaleInfo invRelationRatio) {
        // Shareholder and investee are left out of the filter on purpose: the same result set
        // gives the relation type's maximum relaseq and is then searched in memory for the pair.
        QFBuilder qfBuilder = new QFBuilder("model", "=", invRelationRatio.getModel());
        //场景
        qfBuilder.add("scenario","=", invRelationRatio.getScenario());
        //年
        qfBuilder.add("year","=", invRelationRatio.getYear());
        //期间
        qfBuilder.add("period","=",  invRelationRatio.getPeriod());
        //组织
        qfBuilder.add("orgunit.number","=", invRelationRatio.getOrgUnit());
        //股比类型
        qfBuilder.add("invrelatype","=", invRelationRatio.getRelationType());
        //查询字段
        ArrayList<String> selectFields = Lists
                .newArrayList("id", "invrelatype", "shareholder", "shareholder.number", "shareholder.name","investeecompany","investeecompany.number","investeecompany.name",
                        "confirmscale","minconfirmscale","equvscale","isdelete","relaseq");
        return QueryServiceHelper
                .query("bcm_invrelation", String.join(",", selectFields), qfBuilder.toArray(), "relaseq desc");
    }

    /**
     * 更新bcm_invrelation的股东比例
     */
    private void updateScaleDy(DynamicObject staticSale, InvRelationScaleInfo invRelationRatio) {
        String relationType = invRelationRatio.getRelationType();
        // Expects a FINPOWN entry in the confirm-scale map; it is rounded before any field is set.
        BigDecimal confirmscale = invRelationRatio.getConfirmScaleMap().get(InvConfirmScaleEnum.FINPOWN.getCode()) ;
        confirmscale= confirmscale.setScale(accuracy, RoundingMode.HALF_UP);
        staticSale.set("confirmscale", confirmscale);
        //set少数股东
        if (InvRelaTypeEnum.MinRelaType.getType().equals(relationType) || InvRelaTypeEnum.SameLevelRelaType.getType()
                .equals(relationType)) {
            // For example, 60.456 rounds to 60.46. For MinRelaType or SameLevelRelaType,
            // minconfirmscale is also 60.46.
            staticSale.set("minconfirmscale", confirmscale);
        } else {
            // For any other type, the complement is taken from the rounded value: 100 − 60.46 =
            // 39.54.
            staticSale.set("minconfirmscale", BigDecimal.valueOf(100).subtract(confirmscale));
        }
        //设置删除标识
        staticSale.set("isdelete", "0");
    }

    /**
     * Fills every field of a new static row from the import. The org, shareholder and investee ids
     * must already be set by cvtInvrelationId. The equivalent scale starts at zero and both flags
     * start false.
     */
    private void createScaleDy (DynamicObject staticSale,InvRelationScaleInfo invRelationRatio, int maxRelaseq) {
        staticSale.set("scenario",invRelationRatio.getScenario());
        staticSale.set("year",invRelationRatio.getYear());
        staticSale.set("period", invRelationRatio.getPeriod());
        staticSale.set("model", invRelationRatio.getModel());
        staticSale.set("orgunit", invRelationRatio.getOrgUnitId());
        staticSale.set("shareholder", invRelationRatio.getShareholderId());
        staticSale.set("investeecompany", invRelationRatio.getInvestCompanyId());
        staticSale.set("invrelatype", invRelationRatio.getRelationType());
        // The current user is recorded as both creator and modifier.
        staticSale.set("creator", RequestContext.get().getUserId());
        staticSale.set("createtime", new Date());
        staticSale.set("modifier", RequestContext.get().getUserId());
        staticSale.set("modifytime", new Date());
        staticSale.set("equvscale",new BigDecimal(0));
        staticSale.set("isusedinvrule",false);
        staticSale.set("isconfirmed",false);
        //序号
        maxRelaseq++;
        staticSale.set("relaseq",maxRelaseq);
        // The scale fields and the isdelete flag are written last, through the same path an update
        // uses.
        updateScaleDy(staticSale,invRelationRatio);
    }

    /**
     * 创建动态股比数据
     * @param dynamicScale
     * @param invRelationRatio
     */
    private void createDynamicDy(DynamicObject dynamicScale, InvRelationScaleInfo invRelationRatio, int maxRelaseq) {
        String relationType = invRelationRatio.getRelationType();
        //获取股比变动类型数据
        Map<String, ChangeTypeModel> invChangetypeModel = InvestServiceHelper
                .getInvChangetypeModel(invRelationRatio.getModel());
        // The change type is found by looking up relationType in the model's change-type map, and
        // its id is stored on the row.
        ChangeTypeModel changeTypeModel = invChangetypeModel.get(relationType);
        Long userId = LongUtil.toLong(RequestContext.getOrCreate().getUserId());
        Date now = TimeServiceHelper.now();
        dynamicScale.set("model", invRelationRatio.getModel());
        dynamicScale.set("scenario", invRelationRatio.getScenario());
        dynamicScale.set("year", invRelationRatio.getYear());
        dynamicScale.set("period", invRelationRatio.getPeriod());
        // Dynamic rows keep the org id in the field merge, which is why the delete filters use
        // merge.number.
        dynamicScale.set("merge", invRelationRatio.getOrgUnitId());
        dynamicScale.set("shareholder", invRelationRatio.getShareholderId());
        dynamicScale.set("investeecompany", invRelationRatio.getInvestCompanyId());
        dynamicScale.set("invchangetype", changeTypeModel.getId());
        dynamicScale.set("modifierid", userId);
        dynamicScale.set("modifytime", now);
        dynamicScale.set("level", 2);
        //序号
        dynamicScale.set("seqnum", ++maxRelaseq);
        updateDynamicDy(dynamicScale,invRelationRatio);
    }

    /**
     * 根据导入信息更新股比
     * @param invRelationScaleInfo
     */
    public void savedynamicScale(InvRelationScaleInfo invRelationScaleInfo) {
        //获取体系下某个实体所有动态股比数据
        DynamicObjectCollection dynamicObjects = InvDynamicStockRatioHelper
                .loadGroupChangeTypeRelation(invRelationScaleInfo.getScenario(), invRelationScaleInfo.getYear(),
                        invRelationScaleInfo.getPeriod(), Lists.newArrayList("0", "1"),
                        invRelationScaleInfo.getOrgUnitId(), InvDynamicStockRatioConstant.getSelectFields());

        // Sorting by seqnum descending is only used to read the maximum. For example, seqnums 2, 7
        // and 4 give 7, and a new row gets 8. The maximum covers all loaded rows of the org,
        // whatever their shareholder, investee or change type.
        List<DynamicObject> sorts = dynamicObjects.stream()
                .sorted(Comparator.comparing((DynamicObject dy) -> dy.getInt("seqnum")).reversed())
                .collect(Collectors.toList());
        int maxRelaseq = CollectionUtils.isNotEmpty(sorts) ? sorts.get(0).getInt("seqnum") : 0;
        //过滤保留当前股东、被投企业、股比类型的数据
        Optional<DynamicObject> first = dynamicObjects.stream().filter(
                dy -> dy.getString("shareholder.number").equals(invRelationScaleInfo.getShareholder()) && dy
                        .getString("investeecompany.number").equals(invRelationScaleInfo.getInvestCompany())
                        && dy.getString("invchangetype.number").equals(invRelationScaleInfo.getRelationType()))
                .findFirst();
        DynamicObject dynamicScale ;
        //若数据集数据不存在则创建一行数据，存在则重置确认比例
        if (!first.isPresent()) {
            dynamicScale = BusinessDataServiceHelper.newDynamicObject("bcm_dynamicstockratio");
            createDynamicDy(dynamicScale,invRelationScaleInfo, maxRelaseq);
            //校验数据合法性
            List<String> checkRs;
            // Only a newly built row is validated. Errors abort the call before anything is saved.
            if(!(checkRs = InvRelationScaleValidator.validateDynamicStockRadio(dynamicScale)).isEmpty()){
                throw new KDBizException(String.join("\n", checkRs));
            }

        } else {
            // The full record is reloaded by id because the helper's rows may carry only the
            // select fields.
            dynamicScale = BusinessDataServiceHelper.loadSingle(first.get().getLong("id"), "bcm_dynamicstockratio");
            // On an existing row, only the scales present in the import overwrite stored values.
            updateDynamicDy(dynamicScale,invRelationScaleInfo);
        }
        SaveServiceHelper.save(new DynamicObject[]{dynamicScale});
    }

    /**
     * 根据导入数据删除动态存量数据
     * @param invRelationScaleInfo
     */
    public void deleteDynamicScale(InvRelationScaleInfo invRelationScaleInfo) {
        // Physical delete of dynamic rows, keyed by merge.number and invchangetype.number instead
        // of the static field names.
        QFBuilder qfBuilder = new QFBuilder("model", "=", invRelationScaleInfo.getModel());
        //场景
        qfBuilder.add("scenario","=", invRelationScaleInfo.getScenario());
        //年
        qfBuilder.add("year","=", invRelationScaleInfo.getYear());
        //期间
        qfBuilder.add("period","=",  invRelationScaleInfo.getPeriod());
        //组织
        qfBuilder.add("merge.number","=", invRelationScaleInfo.getOrgUnit());
        //股东
        qfBuilder.add("shareholder.number", "=",invRelationScaleInfo.getShareholder());
        //被投企业
        qfBuilder.add("investeecompany.number", "=", invRelationScaleInfo.getInvestCompany());
        //股比类型
        qfBuilder.add("invchangetype.number","=", invRelationScaleInfo.getRelationType());

        // The dynamic ratios are deleted with their own field names, as deleteDynamicScaleLogic
        // marks them.
        DeleteServiceHelper.delete("bcm_dynamicstockratio",qfBuilder.toArray());
    }

    /**
     * 设置修改内容
     * @param dynamicScale
     * @param invRelationScaleInfo
     */
    private void updateDynamicDy(DynamicObject dynamicScale, InvRelationScaleInfo invRelationScaleInfo) {
        // Each of the three scales is optional, and a missing one leaves its field unchanged. For
        // example, if only FINENDPOWN = 12.345 is supplied, confirmsharescale becomes 12.35 and
        // the open and change scales keep their stored values.
        BigDecimal confirmopenscale = invRelationScaleInfo.getConfirmScaleMap().get(InvConfirmScaleEnum.FINBEGPOWN.getCode());
        BigDecimal confirmchangescale = invRelationScaleInfo.getConfirmScaleMap().get(InvConfirmScaleEnum.FINMOVPOWN.getCode());
        BigDecimal confirmsharescale = invRelationScaleInfo.getConfirmScaleMap().get(InvConfirmScaleEnum.FINENDPOWN.getCode());
        if(Objects.nonNull(confirmopenscale)) {
            confirmopenscale = confirmopenscale.setScale(accuracy, RoundingMode.HALF_UP);
            dynamicScale.set("confirmopenscale", confirmopenscale);
        }
        if(Objects.nonNull(confirmchangescale)) {
            confirmchangescale = confirmchangescale.setScale(accuracy, RoundingMode.HALF_UP);
            dynamicScale.set("confirmchangescale", confirmchangescale);
        }
        if(Objects.nonNull(confirmsharescale)) {
            confirmsharescale = confirmsharescale.setScale(accuracy, RoundingMode.HALF_UP);
            dynamicScale.set("confirmsharescale", confirmsharescale);
        }
        //状态
        dynamicScale.set("status", "0");
    }

    /**
     * 获取投资实体编号对应的id
     * @param invRelationRatio
     * @param pId:父节点id
     * @return
     * @see InvestServiceHelper#queryEffectiveOrg
     */
    private Long getEntityByNum(InvRelationScaleInfo invRelationRatio, Long pId) {
        // Resolves the investee number to an effective org under parent pId for the import's
        // model, scenario, year and period.
        return InvestServiceHelper.queryEffectiveOrg(invRelationRatio.getModel(), invRelationRatio.getScenario(),
                invRelationRatio.getYear(), invRelationRatio.getPeriod(), pId, invRelationRatio.getInvestCompany());
    }


    /**
     * 将编号对应的id放入investStockInfo
     * @param invRelationRatio
     */
    public void cvtInvrelationId(InvRelationScaleInfo invRelationRatio) {
        String relationType = invRelationRatio.getRelationType();
        String categorized = invRelationRatio.getCategorized();
        //体系编号
        String modelNumber = MemberReader.findModelNumberById(invRelationRatio.getModel());
        //合并组织
        IDNumberTreeNode orgnode = MemberReader.findEntityMemberByNum(modelNumber, invRelationRatio.getOrgUnit());
        //被投企业
        Long investeecompanyId = getEntityByNum(invRelationRatio,orgnode.getId());
        //若股比类型为直接关系,且类型分类为系统关系
        if (InvRelaTypeEnum.DirectRelaType.getType().equals(relationType) && InvRelationTypeConstant.CatalogEnum.relation
                .getCode().equals(categorized) && LongUtil.isvalidLong(investeecompanyId)) {
            //查询投对象id
            IDNumberTreeNode investeecompany = MemberReader.findEntityMemberByNum(modelNumber, invRelationRatio.getInvestCompany());
            //投对象存在取投对象id，不存在取被投企业id
            if ( investeecompany != IDNumberTreeNode.NotFoundTreeNode) {
                // If the investee also exists as a plain entity member, that member's id replaces
                // the effective-org id.
                investeecompanyId =  investeecompany.getId();
            }
        }
        //股东
        IDNumberTreeNode shareHolderMember = MemberReader.findMemberByNumber(MemberReader.findModelNumberById(invRelationRatio.getModel()), DimTypesEnum.INTERCOMPANY.getNumber(),invRelationRatio.getShareholder());
        //设置
        invRelationRatio.setOrgUnitId(orgnode.getId());
        invRelationRatio.setInvestCompanyId(investeecompanyId);
        invRelationRatio.setShareholderId(shareHolderMember.getId());
    }

    /**
     * 根据导入信息逻辑删除股比
     */
    public void deleteStaticSaleLogic(InvRelationScaleInfo invRelationScaleInfo) {
        // Soft delete. A null shareholder or investee drops that filter, so one call can flag
        // every row of the org and relation type.
        QFBuilder qfBuilder = new QFBuilder("model", "=", invRelationScaleInfo.getModel());
        //场景
        qfBuilder.add("scenario", "=", invRelationScaleInfo.getScenario());
        //年
        qfBuilder.add("year", "=", invRelationScaleInfo.getYear());
        //期间
        qfBuilder.add("period", "=", invRelationScaleInfo.getPeriod());
        //组织
        qfBuilder.add("orgunit.number", "=", invRelationScaleInfo.getOrgUnit());
        //股东
        addQfIfNotNull(qfBuilder, "shareholder.number", invRelationScaleInfo.getShareholder());
        //被投企业
        addQfIfNotNull(qfBuilder,"investeecompany.number", invRelationScaleInfo.getInvestCompany());
        //股比类型
        qfBuilder.add("invrelatype", "=", invRelationScaleInfo.getRelationType());
        //未删除标识
        qfBuilder.add("isdelete", "!=", "1");
        //修改删除标识
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_invrelation",
                "id,isdelete", qfBuilder.toArray());
        // Rows already flagged "1" are excluded by the filter, so the logged count covers only
        // rows changed by this call.
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set("isdelete", "1");
        }
        SaveServiceHelper.save(load);
        // An empty match logs a count of 0.
        log.info(String.format(ResManager.loadKDString("成功删除静态股比%1$s条。","InvRelationScaleService_1", "fi-bcm-business"), load.length));
    }

    /**
     * 根据导入信息逻辑删除动态股比
     */
    public void deleteDynamicScaleLogic(InvRelationScaleInfo invRelationScaleInfo) {
        // Soft delete of dynamic rows: status is set to DISABLE instead of removing them. Null
        // shareholder and investee widen the filter, as in the static case.
        QFBuilder qfBuilder = new QFBuilder("model", "=", invRelationScaleInfo.getModel());
        //场景
        qfBuilder.add("scenario", "=", invRelationScaleInfo.getScenario());
        //年
        qfBuilder.add("year", "=", invRelationScaleInfo.getYear());
        //期间
        qfBuilder.add("period", "=", invRelationScaleInfo.getPeriod());
        //组织
        qfBuilder.add("merge.number", "=", invRelationScaleInfo.getOrgUnit());
        //股东
        addQfIfNotNull(qfBuilder,"shareholder.number", invRelationScaleInfo.getShareholder());
        //被投企业
        addQfIfNotNull(qfBuilder,"investeecompany.number", invRelationScaleInfo.getInvestCompany());
        //股比类型
        qfBuilder.add("invchangetype.number", "=", invRelationScaleInfo.getRelationType());
        //未删除标识
        qfBuilder.add("status", "!=", InvDynamicStockRatioConstant.StatusEnum.DISABLE.getCode());
        String selectProperties = String.join(",", "id", "status");
        //修改删除标识
        DynamicObject[] load = BusinessDataServiceHelper.load("bcm_dynamicstockratio",
                selectProperties, qfBuilder.toArray());
        // Rows that already have the DISABLE status are filtered out, so load.length counts only
        // the rows changed now.
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set("status", InvDynamicStockRatioConstant.StatusEnum.DISABLE.getCode());
        }
        SaveServiceHelper.save(load);
        log.info(String.format(ResManager.loadKDString("成功删除动态股比%1$s条。","InvRelationScaleService_2", "fi-bcm-business"), load.length));
    }

    /**
     * 校验是否包含写权限数据
     * @param invRelationRatio
     */
    public void checkDimWritePerm(InvRelationScaleInfo invRelationRatio) {
        Class<?> ratioClass = invRelationRatio.getClass();
        // Fields of the record's class are grouped by annotation type, and both checks below use
        // that grouping.
        Map<Class<? extends Annotation>, List<Field>> annotation2FieldMap = InvRelationSearchService.getAnnotation2FieldMap(ratioClass);
        try {
            //检验非空及是否存在
            Map<String, String> maps =
                    InvRelationSearchService.nullAndExistsCheck(invRelationRatio, invRelationRatio.getModel(),
                            annotation2FieldMap);
            //控制维度写权限
            maps.putAll(
                    InvRelationSearchService.memberPermCheck(invRelationRatio, invRelationRatio.getModel(),
                            annotation2FieldMap));
            // Any single entry rejects the whole record. The failures are reported as JSON text
            // inside one message.
            if (!maps.isEmpty()) {
                throw new KDBizException(String
                        .format(ResManager.loadKDString("校验不通过:%1$S", "InvRelationScaleService_3", "fi-bcm-business"),
                                JSONUtils.toString(maps)));
            }
        } catch (IllegalAccessException | IOException e) {
            // Reflection and IO failures are logged, then rethrown as KDBizException with only the
            // original message.
            log.error(e);
            throw new KDBizException(e.getMessage());
        }

    }
    //添加条件
    private void addQfIfNotNull(QFBuilder qfBuilder, String field, String investCompany) {
        // Only null skips the condition. An empty string is still added as an equality filter.
        if (Objects.nonNull(investCompany)) {
            qfBuilder.add(field, "=", investCompany);
        }
    }
}

/*
 * Validates an entity dimension member before save and looks only at the first data entity.
 * doCheck requires a non-blank number and name, limits the number's characters, rejects a number
 * the inherited lookup reports as taken in this dimension and model, and then runs the shared
 * change-record checks. updateCheck runs the parent check, the same record checks, the
 * internal-to-external organization check and the currency-change check, in that order. Each step
 * runs only while the message is still empty, so the first failure found is the one returned, and
 * an empty string means the member passed.
 */
package kd.fi.bcm.opplugin.dimension;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.serviceHelper.ConfigServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * 
 * Description 主体维度校验编码重复重写基类方法
 *
 */
public class EntityMemberSaveValidator extends DimensionMemberSaveValidator {

    /**
     * Keys of the member's change-record entry collections for name, business and currency
     * changes; check passes the first two to checkDate together with their effective-date fields.
     */
    private static final String namechangerds = "namechangerds";
    private static final String bizchangerds = "bizchangerds";
    private static final String currencychangerds = "currencychangerds";

    @Override
    protected String doCheck() {
        String message = "";
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // Only the first entity of the batch is examined, and the returned message applies to it.
        DynamicObject dot = dataEntities[0].getDataEntity();
        DynamicObject model = (DynamicObject) dot.get("model");
        DynamicObject dimension = (DynamicObject) dot.get("dimension");
        long dimId = dimension.getLong("id");
        String newnumber = (String) dot.get("number");
        String newname = dot.get("name").toString();
        
        if ((newnumber == null) || (StringUtils.isEmpty(newnumber.trim()))) {
            message = ResManager.loadKDString("编码不能为空。", "EntityMemberSaveValidator_0",
                    "fi-bcm-opplugin",
                    new Object[0]);
            return message;
        }
        
        if ((newname == null) || (StringUtils.isEmpty(newname.trim()))) {
            message = ResManager.loadKDString("名称不能为空。", "EntityMemberSaveValidator_1",
                    "fi-bcm-opplugin",
                    new Object[0]);
            return message;
        }
        
        // The character class admits only ASCII letters, digits, '.' and '-', with at least one
        // character; a leading '.', a leading '-' and '..' are caught by the else-if below, so
        // "A-1.2" passes while "-A1" and "A..1" fail.
        String regEx = "^(?!_)[-a-zA-Z0-9.]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(newnumber);
        
        if(!matcher.matches()) {
            message = ResManager.loadKDString("组织维度成员编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，请修改后重试。", "EntityMemberSaveValidator_2",
                    "fi-bcm-opplugin", new Object[0]);
        }else if(newnumber.contains("..") || newnumber.startsWith(".") || newnumber.startsWith("-")) {
            message = ResManager.loadKDString("组织维度成员编码只可包含半角数字、半角字母、半角小数点、半角横线，不可以小数点、半角横线开头，小数点不可连续，请修改后重试。", "EntityMemberSaveValidator_2",
                    "fi-bcm-opplugin", new Object[0]);
        }
        
        // A format error is not returned at once; this step and the next run only while message is
        // empty, so a format error hides any duplicate-number error.
        if (StringUtils.isEmpty(message)) {
            if (checkNumberEgnoreCase(newnumber, dimId, model.getLong("id"))) {
                message = ResManager.loadKDString("“编码”已存在。", "EntityMemberSaveValidator_9", "fi-bcm-opplugin",
                        new Object[0]);
            }
        }
        
        if (StringUtils.isEmpty(message)) {
            message = check();
        }
        return message;
    }

    /**
     * 判断当前组织条件下是否已经产生数据
     *
     * @return
     */
    private String currencyChangeCheck() {
        DynamicObject dot = getDataEntities()[0].getDataEntity();
        Long modelId = dot.getDynamicObject("model").getLong("id");
        DynamicObjectCollection records = dot.getDynamicObjectCollection("currencychangerds");
        // The page's current currency is the number on the last currency change row; with no rows
        // it is null, so any stored currency then counts as changed.
        String currNumberOfPage = records.isEmpty() ? null : records.get(records.size() - 1).getString("currencyrds.number");
        QFilter qfModel = new QFilter("model", "=", modelId);
        QFilter qfId = new QFilter("id", "=", dot.getLong("id"));
        // Reloads the stored member by id and model so the saved currency history can be compared
        // with the edited one.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bcm_entitymembertree", "id,name,currency,currencychangerds,currencychangerds.currencyrds", new QFilter[]{qfId, qfModel});
        DynamicObjectCollection currencyRecords = org.getDynamicObjectCollection("currencychangerds");
        // A stored member with no currency records has no earlier currency to protect, so the edit
        // is allowed.
        if (currencyRecords.size() == 0) {
            return "";
        }
        String currNumberOfDb = currencyRecords.get(currencyRecords.size() - 1).getString("currencyrds.number");
        // Example: a stored last currency of CNY and a page last currency of USD differ, so the
        // cube is asked whether this Entity member already has data, and if so the change is
        // refused; equal numbers skip the cube query entirely.
        if (StringUtils.isNotEmpty(currNumberOfDb) && !currNumberOfDb.equals(currNumberOfPage)) {
            Set<String> members = new HashSet<>();
            members.add(dot.getString("number"));
            String modelNumber = MemberReader.findModelNumberById(modelId);
            Map<String, Boolean> queryData = OlapServiceHelper.judgeExistMDDataByMember(modelNumber, "Entity", members);
            for (String member : members) {
                if (queryData.get(member)) {
                    return ResManager.loadKDString("该币别已经在当前组织下产生数据，需清除数据后修改。", "EntityMemberSaveValidator_11",
                            "fi-bcm-opplugin", new Object[0]);
                }
            }
        }
        return "";
    }

    @Override
    protected String updateCheck() {
        // The parent's update checks come first; each entity check below runs only while no
        // message has been set.
        String message = super.updateCheck();
        if (StringUtils.isEmpty(message)) {
            message = check();
        }
        if (StringUtils.isEmpty(message)) {
            // 获取前台编辑数据
            ExtendedDataEntity[] dataEntities = getDataEntities();
            DynamicObject org = dataEntities[0].getDataEntity();
            // 仅开关关闭时，校验修改时内部变外部
            checkUpdateHasOutIC(org);
        }

        if (StringUtils.isEmpty(message)) {
            message = currencyChangeCheck();
        }

        return message;
    }

    /**
     * Applies only when the model parameter isAdjustHierarchyIC is off and the edited member is
     * flagged inner or outer. If the stored member was neither inner nor marked outer through its
     * entitypart, and an intercompany member with the same number already exists in the model, the
     * update is stopped by throwing KDBizException with that number. Nothing is returned, so this
     * check cannot be turned into a message by the caller.
     */
    private void checkUpdateHasOutIC(DynamicObject org) {
        boolean checkData = !ConfigServiceHelper.getBoolParam(
                org.getDynamicObject("model").getLong("id"),
                "isAdjustHierarchyIC");

        if (checkData && (org.getBoolean("isinnerorg") || org.getBoolean("isouterorg"))) {
            String number = org.getString("number");
            // 找到更新前组织数据
            // 老数据的组织维度为内部组织又或者为具备外部组织启用的财务组织时，不进行校验内转外
            DynamicObject oldOrg = BusinessDataReader.loadSingle(org.getLong("id"),
                    EntityMetadataCache.getDataEntityType(org.getDynamicObjectType().getName()));

            // 校验是否可以允许内部组织转为外部组织
            boolean existsOutIC = QueryServiceHelper.exists("bcm_icmembertree",
                    new QFBuilder("model", "=",
                            org.getDynamicObject("model").getLong("id"))
                                    .add("number", "=", number)
                                    .toArray());

            boolean outOrgFlag = false;
            DynamicObject entitypart = oldOrg.getDynamicObject("entitypart");
            if (entitypart != null) {
                outOrgFlag = entitypart.getBoolean("isouterorg");
            }
            if (!oldOrg.getBoolean("isinnerorg") && !outOrgFlag && existsOutIC) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("往来组织已存在编码为[%s]的组织。",
                                "EntityMemberSaveValidator_10", "fi-bcm-opplugin", new Object[0]), number));
            }
        }
    }

    /**
     * 通用检查 1.名称及业务变更记录的生效日期是否单调递增 2.业务变更记录的变更类型校验
     *
     * @return
     */
    private String check() {
        // Name-change dates are checked before business-change dates, and change types are checked
        // last, so only the first error met is returned.
        String msg = checkDate(namechangerds, ResManager.loadKDString("名称变更记录", "EntityMemberSaveValidator_4", "fi-bcm-opplugin", new Object[0]), "nameeffdate");
        // 校验生效时间
        if (StringUtils.isEmpty(msg)) {
            msg = checkDate(bizchangerds, ResManager.loadKDString("业务变更记录", "EntityMemberSaveValidator_5", "fi-bcm-opplugin", new Object[0]), "bizeffdate");
            // 校验生效原因唯一性
            if (StringUtils.isEmpty(msg)) {
                DynamicObject dataEntity = getDataEntities()[0].getDataEntity();
                msg = EntityVersioningUtil.checkChangetype(dataEntity.getDynamicObjectCollection(bizchangerds), dataEntity.get("id"));
            }
        }
        return msg;
    }

    /**
     * Walks the entry rows from last to first, so when several rows are wrong the one with the
     * highest index is reported; row numbers in messages are 1-based. Each row after the first
     * must have a date strictly later than the row before it. The first row's date, possibly null,
     * goes to EntityVersioningUtil.checkModelDate for the model.
     */
    private String checkDate(String tableName, String tableText, String feild) {
        DynamicObject dot = getDataEntities()[0].getDataEntity();
        String modelId = dot.getDynamicObject("model").getString("id");
        DynamicObjectCollection records = dot.getDynamicObjectCollection(tableName);
        for (int i = records.size() - 1; i >= 0; i--) {
            Date date = records.get(i).getDate(feild);
            // While editing, as set by the inherited isedit flag, every name-change row must carry
            // a name, and this is checked before that row's dates.
            if (isedit && namechangerds.equals(tableName) && StringUtils.isEmpty(records.get(i).getString("namerds"))) {
                return String.format(ResManager.loadKDString("请填写 %1$s 第 %2$s 条记录的名称。", "EntityMemberSaveValidator_6", "fi-bcm-opplugin", new Object[0]),
                        tableText, i + 1);
            }
            // Example: with three rows whose second and third dates are equal, the loop fails at i
            // = 2 and reports record 3.
            if (i > 0) {
                Date beforeDate = records.get(i - 1).getDate(feild);
                // Dates must strictly increase; a missing date skips this comparison and is
                // reported by the next check.
                if (date != null && beforeDate != null && date.compareTo(beforeDate) <= 0) {
                    return String.format(ResManager.loadKDString("%1$s 第 %2$s 条记录的生效日期必须大于上一条记录的生效日期。", "EntityMemberSaveValidator_7",
                            "fi-bcm-opplugin", new Object[0]), tableText, i + 1);
                }
                if (date == null) {
                    return String.format(ResManager.loadKDString("%1$s 请填写第 %2$s 条记录的生效日期。", "EntityMemberSaveValidator_8",
                            "fi-bcm-opplugin", new Object[0]), tableText, i + 1);
                }
            } else {
                String message = EntityVersioningUtil.checkModelDate(modelId, date);
                if (StringUtils.isNotEmpty(message)) {
                    return message;
                }
            }
        }
        return "";
    }

}

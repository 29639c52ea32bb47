/*
 * Runs a currency-conversion dialog for a report. On binding it reads the model, scenario, year,
 * period and entity ids passed in by the caller, asks the exchange service whether the entity
 * converts automatically, and prefills two currency selectors with the entity's currency and its
 * parent currency. The page cache carries three values between events: the currency dimension id,
 * the count of active selectors and the entity currency number. On OK the selections are validated
 * in a fixed order, and the ordered list of currency id/number pairs is returned to the parent
 * view.
 */
package kd.fi.bcm.formplugin.convertscheme;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.allinone.model.McStatus;
import kd.fi.bcm.business.convert.query.ExchangeQueryService;
import kd.fi.bcm.business.dimension.helper.OrgCurrencyServiceHelper;
import kd.fi.bcm.common.Pair;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.spread.common.util.StringUtil;

public class ReportConvertPlugin extends AbstractBaseFormPlugin implements SingleMemberF7Util.ISingleMemberF7Handle{

    /**
     * Serves both as the form custom parameter name and as the key in the map built by
     * getQueryParam, as do the four keys below it.
     */
    private static final String model_id = "KEY_MODEL_ID";
    private static final String scene_id = "bcm_scenemembertree";
    private static final String year_id = "bcm_fymembertree";
    private static final String period_id = "bcm_periodmembertree";
    private static final String org_id = "bcm_entitymembertree";
    /**
     * Page cache key for the number of active currency selectors, stored as a string;
     * setModelValue writes it, and the path builder and both checks loop up to it.
     */
    private static final String currency_f7_count = "CURRENCY_F7_COUNT";
    /**
     * Selector keys handed to the single-member F7 helper so that both pickers offer members of
     * the currency dimension.
     */
    private static final List<String> keys = Lists.newArrayList("curr1", "curr2");
    /**
     * Page cache key for the entity currency number; the validation uses it to reject that
     * currency as the conversion target.
     */
    private static final String CUR_EC = "cur_ec";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only the isautoconvert flag of the rate query result is used; it decides below whether
        // the source selector can be edited.
        Map<String, Long> param =  getQueryParam();
        //是否执行折算
        boolean isautoconvert =  (boolean) ExchangeQueryService.queryOrgRate(param.get(model_id), param.get(org_id),
                param.get(scene_id), param.get(year_id), param.get(period_id)).get("isautoconvert");
        setModelValue(isautoconvert, param);
    }

    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btn_ok");
        long modelId = getQueryParam().get(model_id);
        // The currency dimension id is cached per page, so the lookup of the dimension by model
        // and currency dimension number runs only while the cache is empty.
        String currencyDimId = getPageCache().get("currencyDimId");
        if (currencyDimId == null) {
            QFilter filter1 = new QFilter("model", "=", modelId);
            QFilter filter2 = new QFilter("number", "=", DimTypesEnum.CURRENCY.getNumber());
            DynamicObject dimObj = BusinessDataServiceHelper.loadSingleFromCache("bcm_dimension", "id,number,name,dseq,membermodel", new QFilter[]{filter1, filter2});
            currencyDimId = dimObj.getString("id");
            getPageCache().put("currencyDimId", currencyDimId);
        }
        //缓存Model_id 单成员f7 所需的参数
        SingleMemberF7Util.cacheSingleMemberF7ByModelId(this.getView(), this.getModel(), modelId, Long.parseLong(currencyDimId), keys, this);
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        long modelId = getQueryParam().get(model_id);
        //缓存上下文中所需的模型权限
        SingleMemberF7Util.cacheModelPrem(getPageCache(), modelId, getApplicationType());
        // An optional tip parameter from the caller is shown as a success notification for 3000
        // ms.
        if (getFormCustomParam("tip") != null)
            getView().showSuccessNotification((String)getFormCustomParam("tip"), 3000);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        switch (key) {
            case "curr1":
            case "curr2":
                // Only the first entry of the change set is read; the selected member and the
                // field key go to propertyChangedDimUse.
                DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
                propertyChangedDimUse(key, newValue);
                break;
        }
    }

    private void setModelValue(boolean isautoconvert, Map<String, Long> param) {
        this.setValueOnModel("isautoconvert", isautoconvert);
        // The conversion path mode is fixed at 2, matching the two selectors left visible.
        this.setValueOnModel("convertpath", 2);
        int currSize = 2;
        //增加默认折算币别
        Long orgId = param.get(org_id);
        Long yearId = param.get(year_id);
        Long periodId = param.get(period_id);
        // curr1 defaults to the entity's own currency, and its number is cached under CUR_EC for
        // the target check in checkCurrencyValueNotEmpty.
        DynamicObject ecobj = OrgCurrencyServiceHelper.getCurrencyDynByIdThrow(orgId, yearId, periodId);
        if (Objects.nonNull(ecobj)) {
            this.setValueOnModel("curr1", ecobj.getLong("id"));
            this.getPageCache().put(CUR_EC, ecobj.getString("number"));
        }
        DynamicObject pcobj = OrgCurrencyServiceHelper.getParentCurrencyDynByIdThrow(orgId, yearId, periodId);
        if (Objects.nonNull(pcobj))
            this.setValueOnModel("curr2", pcobj.getLong("id"));
        // With automatic conversion the source currency is locked to the prefilled value and only
        // the target can change; otherwise both stay editable.
        if (isautoconvert) {
            this.getView().setEnable(false, "curr1");
            this.getView().setEnable(true, "curr2");
        } else {
            this.getView().setEnable(true, "curr1");
            this.getView().setEnable(true, "curr2");
        }
        // With currSize 2 this hides curr3 to curr10 and lab3 to lab10, which is 16 controls.
        setCurrVisible(currSize);
        this.getPageCache().put(currency_f7_count, Integer.toString(currSize));
    }

    /**
     * Hides every selector and label numbered from startIndex + 1 through 10; a startIndex of 10
     * or more hides nothing.
     */
    private void setCurrVisible(int startIndex) {
        List<String> ctls = new ArrayList<>(10);
        for (int i = startIndex + 1; i <= 10; i++) {
            ctls.add("curr" + i);
            ctls.add("lab" + i);
        }
        this.getView().setVisible(false, ctls.toArray(new String[0]));
    }

    /**
     * 返回币别id,币别编码list
     */
    private List<Pair<Long, String>> getCurrentConvertPath() {
        // Builds the pairs in selector order, curr1 first; each selector must hold a member, which
        // click ensures by running checkCurrencyValueNotEmpty first.
        List<Pair<Long, String>> path = new ArrayList<>(Integer.parseInt(this.getPageCache().get(currency_f7_count)));
        for (int i = 0; i < Integer.parseInt(this.getPageCache().get(currency_f7_count)); i++) {
            //从1开始到cache中currency_f7_count结束
            path.add(getCurrencyIdAndNumberByKey("curr" + (i + 1)));
        }
        return path;
    }

    /**
     * 检查折算币别值是否存在空值情况
     */
    private void checkCurrencyValueNotEmpty() {
        // With no count in the cache the loop is skipped and nothing is rejected.
        if (!StringUtil.isEmptyString(getPageCache().get(currency_f7_count))) {
            for (int i = 0; i < Integer.parseInt(this.getPageCache().get(currency_f7_count)); i++) {
                DynamicObject curr = (DynamicObject) getModel().getValue("curr" + (i + 1));//从1开始到cache中currency_f7_count结束
                // For each active selector: it must be set, must not be one of the EC, PC, DC or
                // OC placeholder members, and must be a leaf. When i is 1, meaning curr2, it must
                // also differ from the cached entity currency number.
                if (curr == null)
                    throw new KDBizException(ResManager.loadKDString("存在未设置的币别。", "ReportConvertPlugin_0", "fi-bcm-formplugin"));
                //不能有EC PC DC OC--都是本币
                if ("EC".equals(curr.getString("number")) || "PC".equals(curr.getString("number")) || "DC".equals(curr.getString("number")) || "OC".equals(curr.getString("number")))
                    throw new KDBizException(ResManager.loadKDString("请选择具体币别", "ReportConvertPlugin_1", "fi-bcm-formplugin"));
                //选择的成员必须是具体的币别成员
                if (!curr.getBoolean("isleaf"))
                    throw new KDBizException(ResManager.loadKDString("请选择具体币别", "ReportConvertPlugin_1", "fi-bcm-formplugin"));
                //第二个折算币别不能为EC
                if (i == 1 && Objects.equals(curr.getString("number"), this.getPageCache().get(CUR_EC)))
                    throw new KDBizException(ResManager.loadKDString("折算后币别不允许为当前组织本位币。", "ReportConvertPlugin_5", "fi-bcm-formplugin"));
            }
        }
    }

    private void checkCurrencyIsNotSame() {
        if (!StringUtil.isEmptyString(getPageCache().get(currency_f7_count))) {
            // Compares neighbouring selectors, curr1 with curr2 and so on; with a count of 2 this
            // is one comparison, and equal ids mean there is nothing to convert.
            for (int i = 0; i < Integer.parseInt(this.getPageCache().get(currency_f7_count)) - 1; i++) {
                if (getCurrencyIdFromModel("curr" + (i + 1)).equals(getCurrencyIdFromModel("curr" + (i + 2))))//从1开始到cache中currency_f7_count结束
                    throw new KDBizException(ResManager.loadKDString("折算前后币别相同，不执行折算，如需折算，请检查并修改折算币别。", "ReportConvertPlugin_2", "fi-bcm-formplugin"));
            }
        }
    }

    /**
     * 从模型获取币种id
     *
     * @param f7Key
     */
    private Long getCurrencyIdFromModel(String f7Key) {
        Object o = getModel().getValue(f7Key);
        // An empty selector yields 0L instead of null, so the comparison in checkCurrencyIsNotSame
        // never hits a null.
        return o != null ? ((DynamicObject) o).getLong("id") : 0L;
    }

    /**
     * 根据f7Key从模型获取币种id和编码
     *
     * @param f7Key
     */
    private Pair<Long, String> getCurrencyIdAndNumberByKey(String f7Key) {
        DynamicObject curr = (DynamicObject) getModel().getValue(f7Key);
        // Assumes the selector is set; there is no null guard here.
        return Pair.onePair(curr.getLong("id"), curr.getString("number"));
    }

    /**
     * 读取页面传入的自定义参数
     */
    private Map<String, Long> getQueryParam() {
        // Each value is cast to Long; callers unbox them to long, so all five parameters must be
        // passed as Long values.
        Map<String, Long> map = new HashMap<>();
        map.put(model_id, (Long) this.getFormCustomParam(model_id));
        map.put(scene_id, (Long) this.getFormCustomParam(scene_id));
        map.put(year_id, (Long) this.getFormCustomParam(year_id));
        map.put(period_id, (Long) this.getFormCustomParam(period_id));
        map.put(org_id, (Long) this.getFormCustomParam(org_id));
        return map;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String itemkey = control.getKey();
        // The checks run as set, then parent-currency flow, then distinct. The first failure is
        // shown as a tip and the dialog stays open; only when all pass is the path returned and
        // the view closed.
        if ("btn_ok".equals(itemkey)) {
            try {
                checkCurrencyValueNotEmpty();
                checkPCMergeStatus();
                checkCurrencyIsNotSame();
                getView().returnDataToParent(getCurrentConvertPath());
                getView().close();
            } catch (KDBizException e) {
                getView().showTipNotification(e.getMessage());
            }
        }
    }

    @Override
    public void beforeSingleMemberF7Select(BeforeF7SelectEvent event) {

    }

    private void checkPCMergeStatus() {
        // 检查父币是否在智能合并中
        long modelId = getQueryParam().get(model_id);
        long orgId = getQueryParam().get(org_id);
        long sceneId = getQueryParam().get(scene_id);
        long yearId = getQueryParam().get(year_id);
        long periodId = getQueryParam().get(period_id);
        // Only the target currency in curr2 is checked; the earlier emptiness check guarantees it
        // is set.
        DynamicObject targetCurrencyDy = (DynamicObject) this.getModel().getValue("curr2");
        String targetCurrencyNumber = targetCurrencyDy.getString("number");
        McStatus status = McStatus.getMcStatusByCurrencyNumber(modelId, orgId, sceneId, yearId, periodId, targetCurrencyNumber);
        // Conversion is refused only when a merge status exists for this currency and its
        // parent-currency flow is submitted; a null status passes.
        if (status != null && status.getPcFlow().isSubmit()) {
            throw new KDBizException(ResManager.loadKDString("当前折算币在智能合并的折算币流程状态为已提交，不允许折算。", "ReportConvertPlugin_3", "fi-bcm-formplugin"));
        }
    }
}

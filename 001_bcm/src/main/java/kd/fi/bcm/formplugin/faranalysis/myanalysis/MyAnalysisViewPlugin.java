/*
 * Shows a saved far_myanalysis record in preview mode. On create it caches the record id from the
 * myAnalysisId form parameter, shows the preview, full-screen and refresh buttons while hiding the
 * query panel, and loads preview data through AnalysisServiceHelper. Toolbar items either push a
 * props message to the Vue side or reload the data. When the user picks a member in a dimension
 * F7, the choice is saved as that record's default parameter.
 */
package kd.fi.bcm.formplugin.faranalysis.myanalysis;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ObjectSerialUtil;
import kd.fi.bcm.formplugin.faranalysis.AbstractAnalysisPlugin;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignConstants;
import kd.fi.bcm.formplugin.faranalysis.AnalysisDesignHelper;
import kd.fi.bcm.formplugin.faranalysis.AnalysisServiceHelper;

/**
 * 描述：‘我的分析表’预览插件
 */
public class MyAnalysisViewPlugin extends AbstractAnalysisPlugin implements BeforeF7SelectListener {

    /**
     * Page-cache key holding the record id as a string, "0" when none was passed.
     */
    private static final String KEY_MYANALYSISID = "KEY_MYANALYSISID";

    private static final String CTL_TOOLBAR_AP = "toolbarap";

    private static final String FLEXPANELAPQUERY = "flexpanelapquery";

    private static final String BTN_PREVIEW = "btn_preview";
    private static final String BTN_ALLSCREEN = "btn_allscreen";
    private static final String BTN_REFRESH = "btn_refresh";
    private static final String BTN_CLOSE = "btn_close";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners(CTL_TOOLBAR_AP);
        addClickListeners(BTN_PREVIEW, BTN_ALLSCREEN, BTN_REFRESH, BTN_CLOSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Must run before dataInit, which reads the id back through getMyAnalysisId.
        initMyAnalysisId();

        //设计布局界面;
        this.changeView(true);

        dataInit();

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case BTN_PREVIEW:
                // Preview and full screen only send a props message to the Vue side; refresh
                // refetches the data from the server.
                SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_PREVIEW));
                break;
            case BTN_REFRESH:
                dataInit();
                break;
            case BTN_ALLSCREEN:
                allScreen();
                break;
            default:
                break;
        }

    }

    private void dataInit() {
        try {
            // Fetches the preview by dm model, source model and record id; an empty result leaves
            // the current view unchanged.
            String previewResultStr = AnalysisServiceHelper.getDataInitByMyAnlysis(this.getDmModelId(), this.getSourceModelId(), this.getMyAnalysisId());
            if (!StringUtils.isEmpty(previewResultStr)) {
                previewCallBack(ObjectSerialUtil.toByteSerialized(previewResultStr));
            }
        } catch (Exception ex) {
            // Any failure, including from previewCallBack, goes to dataError instead of
            // propagating.
            this.dataError(ex);
        }
    }

    private void allScreen() {
        this.SendToVue(AnalysisDesignHelper.getPropsDataResult(AnalysisDesignConstants.PropsDataType.DATA_FULLSCREEN));
    }

    @Override
    public Long getDmModelId() {
        return (Long) this.getFormCustomParam("dmmodelid");
    }


    private void initMyAnalysisId() {
        Long id = (Long) this.getFormCustomParam("myAnalysisId");
        this.getPageCache().put(KEY_MYANALYSISID, Objects.nonNull(id) ? id.toString() : "0");
    }

    private Long getMyAnalysisId() {
        Long templateId = null;
        String templateIdTemp = this.getPageCache().get(KEY_MYANALYSISID);
        // The cached id wins unless it is empty or "0"; then the form parameter KEY_MYANALYSISID,
        // a different key from myAnalysisId, is used and may be null.
        if (StringUtils.isNotEmpty(templateIdTemp) && !Objects.equals("0", templateIdTemp)) {
            templateId = Long.valueOf(templateIdTemp);
        } else {
            templateId = (Long) this.getFormCustomParam(KEY_MYANALYSISID);
        }
        return templateId;
    }

    @Override
    protected boolean dimMemberReturn(DynamicObject returnData) {
        if (!super.dimMemberReturn(returnData)) {
            return false;
        }
        // Only a callback of the dimension F7 type is persisted; other returns are accepted
        // without saving.
        JSONObject jsonObject = this.getCallBackType(AnalysisDesignConstants.CallBackType.EVENT_DIM_F7);
        if (Objects.nonNull(jsonObject)) {
            String dimKey = jsonObject.getJSONObject("dim").getString("shortNumber");
            Map<String, Object> memberMap = new HashMap<>(3);
            memberMap.put("id", returnData.getString("id"));
            memberMap.put("name", returnData.getString("name"));
            memberMap.put("number", returnData.getString("number"));
            // Stores the chosen member's id, name and number under the dimension's short number,
            // the same shape the create dialog writes into defaultparam.
            AnalysisServiceHelper.saveMyAnlysisDefaultParam(this.getDmModelId(), this.getMyAnalysisId(), dimKey, memberMap);
        }
        return true;
    }


    // 界面性质更换,布局显示样式改变;
    private void changeView(boolean designView) {
        this.getView().setVisible(designView, new String[]{BTN_PREVIEW, BTN_ALLSCREEN, BTN_REFRESH});
        // The query panel is hidden whatever designView is; only the three buttons follow the
        // flag.
        this.getView().setVisible(false, new String[]{FLEXPANELAPQUERY});
    }
}

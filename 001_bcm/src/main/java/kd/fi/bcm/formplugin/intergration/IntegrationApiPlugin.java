/*
 * Pulls report rows through the integration service and forwards them, with the filter that
 * produced them, to a scheme executor service. doCustomService copies the caller's "filter" map,
 * forces the adapter to AdapterEnum.IERP2EASCSL, and runs IntegrationServiceHelper.execute to get
 * the rows. It then wraps the rows, the filter, "taskId" and "solution" into a JSON "save" payload
 * and dispatches it to "ISCSchemaExecutorService". Any throwable is logged and returned as a
 * failed ApiResult instead of propagating. mockData and main build a sample parameter map from a
 * JSON literal and drive the same path from a plain entry point.
 */
package kd.fi.bcm.formplugin.intergration;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.bcm.business.integration.IntegrationServiceHelper;
import kd.fi.bcm.common.enums.integration.AdapterEnum;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.ThrowableHelper;

/**
 * Web API plugin whose doCustomService receives the request parameters as a map and answers with
 * an ApiResult.
 */
public class IntegrationApiPlugin extends AbstractBillWebApiPlugin {

    /**
     * Built per instance from getClass(), so a subclass logs under its own class name; the watch
     * is restarted at the start of each call.
     */
    protected WatchLogger log = BcmLogFactory.getWatchLogInstance(this.getClass());

    /**
     * Needs param to hold a "filter" map; "taskId" and "solution" are copied as they are, and a
     * missing key puts null into the payload. Success carries no data and is returned only once
     * the dispatch call returns without throwing.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> param) {
        // Started first so the watch covers the whole call, including the failure path.
        log.startWatch();
        log.warn("--doCustomService--param:" + param);
        try {


            // Copying into a new map keeps the added "adapter" entry out of the caller's map. A
            // missing "filter" makes putAll throw NullPointerException, and a non-map value throws
            // ClassCastException; both end in the catch below as a failed result.
            Map<String, Object> filter = new HashMap<>();
            filter.putAll((Map<? extends String, ?>) param.get("filter"));
            // Put after putAll, so it overrides any caller value: in the sample JSON the string
            // "IERP2EASCSL" under "adapter" is replaced by the enum constant.
            filter.put("adapter", AdapterEnum.IERP2EASCSL);
            List<Map<String, Object>> table = null;
            // The cast checks at run time only that the result is a List; the element types are
            // not checked. A null result goes into the payload as a null "data".
            table = (List<Map<String, Object>>) IntegrationServiceHelper.execute(filter);


            // Logged only after execute returns, so a failure inside execute skips this line and
            // goes straight to the catch.
            log.warn("--doCustomService--table:" + table);
            // Sending the effective filter, with the forced adapter, beside the rows lets the
            // receiver see which query produced them.
            JSONObject data = new JSONObject();
            data.put("data", table);
            data.put("filter", filter);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("action", "save");
            // taskId and solution are read from the top level of param, not from the filter. With
            // json4, where "solution" sits beside "filter", it is found; with json3, where it sits
            // inside "filter", param.get("solution") is null and the value travels only inside
            // data.filter.
            jsonObj.put("taskId", param.get("taskId"));
            jsonObj.put("solution", param.get("solution"));
            jsonObj.put("data", data);
            // The payload goes as one serialized JSON string argument. The return value is
            // ignored, so the outcome depends only on whether the call throws.
            DispatchServiceHelper.invokeBizService("isc", "iscb", "ISCSchemaExecutorService", "execute", new Object[]{jsonObj.toJSONString()});
            log.warn("--doCustomService--success");
            return ApiResult.success(null);
        } catch (Throwable e) {
            log.error("--doCustomService--error\n" + ThrowableHelper.toString(e));
            return ApiResult.fail(ThrowableHelper.toString(e));
        }
    }


    /**
     * Builds sample request parameters and runs them through doCustomService; the strings differ
     * in company, period, scheme, item and data element lists, and whether "solution" is nested in
     * the filter. Changing the literal parsed below selects another sample. The ApiResult is
     * discarded, so the outcome shows only in the log.
     */
    public void mockData() {

        String json3 = "{\"filter\":{\"companyNumbers\":[\"0004\"],\"currencyNumbers\":[\"RMB\"],\"dataElementNumbers\":[\"ENDBALANCE\"],\"isInterExch\":0,\"orgIntemapping\":\"3NsAAAwzw+2eCejJ\",\"period\":\"1\",\"periodType\":\"MONTHLY\",\"rptItemNumbers\":[\"1008\",\"1044\",\"1006\"],\"rptType\":[\"DYNAMICNORMALREPORT\"],\"scheme\":\"888\",\"year\":\"2019\",\"solution\":\"CQTOEAS\",\"rate\":10000,\"decimalDigits\":4}}";
        String json4 = "{\"filter\":{\"companyNumbers\":[\"0001\"],\"currencyNumbers\":[\"RMB\"],\"dataElementNumbers\":[\"ENDBALANCE\"],\"isInterExch\":0,\"orgIntemapping\":\"3NsAAAwzw+2eCejJ\",\"period\":\"3\",\"periodType\":\"MONTHLY\",\"rptItemNumbers\":[\"0001\",\"0003\",\"0002\"],\"rptType\":[\"DYNAMICNORMALREPORT\"],\"scheme\":\"4545\",\"year\":\"2019\"},\"solution\":\"CQTOEAS\"}";
        String json5 = "{\"filter\":{\"companyNumbers\":[\"0001HB\"],\"currencyNumbers\":[\"RMB\"],\"dataElementNumbers\":[\"ENDBALANCE\"],\"isInterExch\":1,\"orgIntemapping\":\"3NsAAAwzw+2eCejJ\",\"period\":\"3\",\"periodType\":\"MONTHLY\",\"rptItemNumbers\":[\"0001\",\"0003\",\"0002\"],\"rptType\":[\"DYNAMICCSLREPORT\"],\"scheme\":\"4545\",\"year\":\"2019\"},\"solution\":\"CQTOEAS\"}";
        String json6 = "{\"filter\":{\"adapter\":\"IERP2EASCSL\",\"billMappingId\":\"3NsAAAwzw+2eCejJ\",\"companyNumbers\":[\"0791ZBHB\"],\"currencyNumbers\":[\"RMB\"],\"dataElementNumbers\":[\"ACTOAD\",\"ACTINC\",\"ENDBALANCE\",\"YTBEGIN\",\"PER\",\"ACTDEC\"],\"date\":\"2019-03-31 12:00:00\",\"decimalDigits\":0,\"isInterExch\":0,\"orgIntemapping\":\"3NsAAAw0mo3cK5W4\",\"period\":\"3\",\"periodType\":\"MONTHLY\",\"rate\":1,\"rptItemNumbers\":[\"15231.01.02.01.01\",\"15231.01.01.01.01\",\"15231.01.03.01.01\",\"15231.01.04.01.07\",\"15231.01.04.01.06\",\"15231.01.02.01.05\",\"15231.01.03.01.05\",\"15231.01.02.01.03\",\"15231.01.03.01.07\",\"15231.01.01.01.06\",\"15231.01.03.01.03\",\"15231.01.04.01.02\",\"15231.01.04.01.01\",\"15231.01.04.01.05\",\"15231.01.01.01.05\",\"15231.01.01.01.04\",\"15231.01.02.01.06\",\"15231.01.03.01.02\",\"15231.01.03.01.04\",\"15231.01.01.01.02\",\"15231.01.04.01.03\",\"15231.01.01.01.03\",\"15231.01.02.01.04\",\"15231.01.02.01.02\",\"15231.01.04.01.04\",\"15231.01.03.01.06\",\"15231.01.01.01.07\",\"15231.01.02.01.07\"],\"rptType\":[\"DYNAMICCSLREPORT\"],\"scheme\":\"112\",\"year\":\"2019\"},\"solution\":\"CQTOEAS\"}";
        String json7 = "{\"filter\": {\"adapter\": \"IERP2EASCSL\",\"billMappingId\": \"3NsAAAwzw+2eCejJ\",\"companyNumbers\": [\"1008\"],\"currencyNumbers\": [\"RMB\"],\"dataElementNumbers\": [\"ENDBALANCE\"],\"date\": \"2019-12-31 12:00:00\",\"decimalDigits\": 0,\"isInterExch\": 0,\"orgIntemapping\": \"3NsAAAw0mpncK5W4\",\"period\": \"12\",\"periodType\": \"MONTHLY\",\"rate\": 1,\"rptItemNumbers\": [\"22021.01.06\",\"22051.98.01.08\",\"22411.01.04\",\"22051.98.01.99\",\"22021.01.99\",\"22411.01.06\",\"22021.01.03\",\"22411.01.98\",\"22051.01.01.04\",\"22051.98.01.98\",\"22411.01.05\",\"22051.98.01.04\",\"22411.01.03\",\"22051.98.01.05\",\"22051.01.01.08\",\"22021.01.98\",\"22051.01.01.03\",\"22051.98.01.07\",\"22051.98.01.03\",\"22411.01.99\",\"22021.01.07\",\"22411.01.08\",\"22051.01.01.98\",\"22051.01.01.05\",\"22051.01.01.07\",\"22021.01.08\",\"22051.98.01.06\",\"22051.01.01.06\",\"22411.01.07\",\"22021.01.05\",\"22021.01.04\",\"22051.01.01.99\"],\"rptType\": [\"DYNAMICNORMALREPORT\"],\"scheme\": \"DTLL226\",\"year\": \"2019\"},\"solution\":\"CQTOEAS\"}";
        String json8 = "{\"filter\":{\"adapter\":\"IERP2EASCSL\",\"billMappingId\":\"3NsAAAwzw+2eCejJ\",\"companyNumbers\":[\"1008\"],\"currencyNumbers\":[\"RMB\"],\"dataElementNumbers\":[\"ENDBALANCE\",\"PER\"],\"date\":\"2019-03-31 12:00:00\",\"decimalDigits\":0,\"isInterExch\":0,\"orgIntemapping\":\"3NsAAAw0mtrcK5W4\",\"period\":\"3\",\"periodType\":\"MONTHLY\",\"rate\":1,\"rptItemNumbers\":[\"15311.01.04.01.06\",\"15311.03.01.01\",\"15311.01.04.01.98\",\"15311.03.98.05\",\"15311.01.02.01.98\",\"15311.03.01.07\",\"15311.02.01.05\",\"15311.03.98.04\",\"15311.01.02.01.04\",\"15311.01.04.01.04\",\"15311.01.01.01.08\",\"15311.01.02.01.01\",\"15311.01.03.01.02\",\"15311.03.98.07\",\"15311.98.01.07\",\"15311.98.01.01\",\"15311.03.01.98\",\"15311.03.01.05\",\"15311.01.01.01.01\",\"15311.04.01.02\",\"15311.04.01.06\",\"15311.01.01.01.98\",\"15311.02.01.07\",\"15311.03.98.06\",\"15311.01.04.01.08\",\"15311.03.98.03\",\"15311.03.98.98\",\"15311.01.03.01.98\",\"15311.02.01.01\",\"15311.01.03.01.04\",\"15311.03.01.04\",\"15311.01.03.01.07\",\"15311.01.02.01.05\",\"15311.98.01.02\",\"15311.01.04.01.02\",\"15311.98.01.05\",\"15311.01.02.01.02\",\"15311.02.01.03\",\"15311.03.98.01\",\"15311.01.04.01.05\",\"15311.03.01.08\",\"15311.01.01.01.07\",\"15311.03.01.03\",\"15311.98.01.98\",\"15311.04.01.01\",\"15311.03.98.09\",\"15311.04.01.07\",\"15311.01.02.01.08\",\"15311.01.04.01.07\",\"15311.01.01.01.06\",\"15311.98.01.06\",\"15311.98.01.03\",\"15311.04.01.03\",\"15311.03.01.06\",\"15311.02.01.02\",\"15311.01.02.01.03\",\"15311.01.01.01.05\",\"15311.02.01.04\",\"15311.01.03.01.05\",\"15311.01.02.01.07\",\"15311.04.01.05\",\"15311.01.03.01.06\",\"15311.03.01.02\",\"15311.01.03.01.08\",\"15311.98.01.08\",\"15311.01.01.01.02\",\"15311.01.04.01.03\",\"15311.01.02.01.06\",\"15311.02.01.98\",\"15311.03.98.02\",\"15311.04.01.98\",\"15311.01.01.01.03\",\"15311.02.01.06\",\"15311.01.03.01.01\",\"15311.01.04.01.01\",\"15311.04.01.04\",\"15311.01.01.01.04\",\"15311.01.03.01.03\",\"15311.02.01.08\",\"15311.03.98.08\",\"15311.04.01.08\",\"15311.98.01.04\"],\"rptType\":[\"DYNAMICNORMALREPORT\"],\"scheme\":\"113\",\"year\":\"2019\"}}";
        String json9 = "{\"filter\":{\"adapter\":\"IERP2EASCSL\",\"billMappingId\":\"3NsAAAwzw+2eCejJ\",\"companyNumbers\":[\"1008\"],\"currencyNumbers\":[\"RMB\"],\"dataElementNumbers\":[\"BUDYTD\",\"YTDAMOUNT\",\"AMOUNT\"],\"date\":\"2019-03-31 12:00:00\",\"decimalDigits\":0,\"isInterExch\":0,\"orgIntemapping\":\"3NsAAAw0d17cK5W4\",\"period\":\"3\",\"periodType\":\"MONTHLY\",\"rate\":1,\"rptItemNumbers\":[\"80131.01\",\"80621.01\"],\"rptType\":[\"DYNAMICNORMALREPORT\"],\"scheme\":\"DTLL131\",\"year\":\"2019\"}}";
        String json10 = "{\"filter\":{\"adapter\":\"IERP2EASCSL\",\"billMappingId\":\"3NsAAAwzw+2eCejJ\",\"companyNumbers\":[\"1008\"],\"currencyNumbers\":[\"RMB\"],\"dataElementNumbers\":[\"ENDBALANCE\"],\"date\":\"2019-12-31 12:00:00\",\"decimalDigits\":0,\"isInterExch\":0,\"orgIntemapping\":\"3NsAAAw0mpncK5W4\",\"period\":\"12\",\"periodType\":\"MONTHLY\",\"rate\":1,\"rptItemNumbers\":[\"22021.01.06\",\"22051.98.01.08\",\"22411.01.04\",\"22051.98.01.99\",\"22021.01.99\",\"22411.01.06\",\"22021.01.03\",\"22411.01.98\",\"22051.01.01.04\",\"22051.98.01.98\",\"22411.01.05\",\"22051.98.01.04\",\"22411.01.03\",\"22051.98.01.05\",\"22051.01.01.08\",\"22021.01.98\",\"22051.01.01.03\",\"22051.98.01.07\",\"22051.98.01.03\",\"22411.01.99\",\"22021.01.07\",\"22411.01.08\",\"22051.01.01.98\",\"22051.01.01.05\",\"22051.01.01.07\",\"22021.01.08\",\"22051.98.01.06\",\"22051.01.01.06\",\"22411.01.07\",\"22021.01.05\",\"22021.01.04\",\"22051.01.01.99\"],\"rptType\":[\"DYNAMICNORMALREPORT\"],\"scheme\":\"DTLL226\",\"year\":\"2019\"}}";
        String json11 = "{\"filter\":{\"adapter\":\"IERP2EASCSL\",\"billMappingId\":\"3NsAAAwzw+2eCejJ\",\"companyNumbers\":[\"0791ZBHB\"],\"currencyNumbers\":[\"RMB\"],\"dataElementNumbers\":[\"AMOUNT\",\"BUDYTD\",\"YTDAMOUNT\"],\"date\":\"2019-03-31 12:00:00\",\"decimalDigits\":0,\"isInterExch\":1,\"orgIntemapping\":\"3NsAAAw0mpHcK5W4\",\"period\":\"3\",\"periodType\":\"MONTHLY\",\"rate\":1,\"rptItemNumbers\":[\"80921.01\",\"80911.01\"],\"rptType\":[\"DYNAMICCSLREPORT\"],\"scheme\":\"136\",\"year\":\"2019\"}}";
        String json12 = "{\"data\":[],\"filter\":{\"adapter\":\"IERP2EASCSL\",\"billMappingId\":\"3NsAAAwzw+2eCejJ\",\"companyNumbers\":[\"1008\"],\"currencyNumbers\":[\"RMB\"],\"dataElementNumbers\":[\"BUDYTD\",\"YTDAMOUNT\",\"AMOUNT\"],\"date\":\"2019-03-31 12:00:00\",\"decimalDigits\":0,\"isInterExch\":0,\"orgIntemapping\":\"3NsAAAw0mo/cK5W4\",\"period\":\"3\",\"periodType\":\"MONTHLY\",\"rate\":1,\"rptItemNumbers\":[\"80911.01\",\"80921.01\"],\"rptType\":[\"DYNAMICNORMALREPORT\"],\"scheme\":\"136\",\"year\":\"2019\"}}";

        // JSONObject implements Map, so the cast holds, and the nested "filter" parses to another
        // JSONObject, which satisfies the map copy in doCustomService. json10 has no top-level
        // "taskId" or "solution", so both reach the payload as null.
        Map<String, Object> param = (Map<String, Object>) JSONObject.parse(json10);
        doCustomService(param);
    }

    /**
     * Creates a plugin instance and runs mockData, so the full path, including the integration and
     * dispatch calls, runs from a plain JVM entry point.
     */
    public static void main(String[] args) {
        IntegrationApiPlugin api = new IntegrationApiPlugin();
        api.mockData();
    }


}

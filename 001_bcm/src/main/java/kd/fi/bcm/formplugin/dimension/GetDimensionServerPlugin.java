/*
 * Web API handler that returns every bcm_dimension record whose model matches a given show number
 * and report type. doCustomService first runs validateParam. A missing "number", a missing
 * "reportType", or a report type other than the CM or RPT index each produce a message, which is
 * returned as a failed result with code "000001". Otherwise both parameters filter the dimension
 * load. Each loaded record is copied into a map of five fields, and the list of maps is returned
 * as a success.
 */
package kd.fi.bcm.formplugin.dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.common.json.JacksonUtils;

/**
 * @Description 获取模型下的所有维度
 * <p>返回的每条数据包括 id、membermodel、number、name、shortnumber，前端可按 membermodel 区分
 */
public class GetDimensionServerPlugin extends AbstractBillWebApiPlugin {
    private static final Log log = LogFactory.getLog(GetDimensionServerPlugin.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        log.info("into GetDimensionServerPlugin " +  JacksonUtils.toJson(params));
        Optional<String> paraValidator = validateParam(params);
        if (paraValidator.isPresent()){
            return ApiResult.fail(paraValidator.get(),"000001");
        }
        String reportType = (String)params.get("reportType");
        String modelNumber = (String)params.get("number");
        // The two filters are passed together to the load, so a dimension is returned only when
        // its model matches both the show number and the report type.
        QFilter numberFilter = new QFilter("model.shownumber", "=",modelNumber);
        QFilter reporttypeFilter = new QFilter("model.reporttype", "=",reportType);

        DynamicObject[] data = BusinessDataServiceHelper.load("bcm_dimension",
                "id,membermodel,number,name,shortnumber",
                new QFilter[]{numberFilter,reporttypeFilter});
        List<Map<String,Object>> resList = new ArrayList<>();
        Map<String,Object>  resMap =null;
        // A null or empty load leaves resList empty, which is still returned as a success.
        if (null !=data && data.length >0){
            for (DynamicObject dynamicObject:data){
                resMap =  new HashMap<>();
                resMap.put("id",dynamicObject.getLong("id"));
                resMap.put("membermodel",dynamicObject.getString("membermodel"));
                resMap.put("number",dynamicObject.getString("number"));
                resMap.put("name",dynamicObject.getString("name"));
                resMap.put("shortnumber",dynamicObject.getString("shortnumber"));
                resList.add(resMap);
            }
        }
        return ApiResult.success(resList);
    }

    private Optional<String> validateParam(Map<String, Object> params) {
        // Checks run in order and the first failure wins, so a call missing both parameters
        // reports only the missing number.
        if (Objects.isNull(params.get("number"))){
            return  Optional.of("param modelNumber is required.");
        }
        String reportType = (String)params.get("reportType");
        if (Objects.isNull(reportType)){
            return  Optional.of("param reportType is required.");
        }
        // Only exact string matches with the CM or RPT index pass; any other value, including a
        // different letter case, is rejected.
        if (!ApplicationTypeEnum.CM.getOIndex().equals(reportType) && !ApplicationTypeEnum.RPT.getOIndex().equals(reportType)){
            return  Optional.of("CM or RPT.");
        }
        return  Optional.empty();
    }
}

/*
 * Serves a web API that, given a bcm_model show number, returns either its extension models or the
 * fields of one extension model. The result is a map from number to semicolon-joined values. The
 * context entry point passes the request data to the map-based method. That method first runs
 * validateParam and returns a failure with code 000001 on the first problem found. Only after
 * validation passes does it reload the model and pick a branch: with no extension number and no
 * valid extension model id it lists every extension model, otherwise it lists the fields of the
 * named extension model, with the number taking precedence over the id.
 */
package kd.fi.bcm.formplugin.disclosure.intergration;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;

public class getExtModelAndFieldServerPlugin extends AbstractBillWebApiPlugin {
    private static final Log log = LogFactory.getLog(getExtModelAndFieldServerPlugin.class);

    private static final String MODEL = "model";
    private static final String EXTNUMBER = "extnumber";
    private static final String EXTID = "extendsmodelid";

    private static final String SHOWNUMBER = "shownumber";

    private static final String EXTMODELID = "extmodelid";

    private static final String EXTFNUMBER = "extfield.number";

    private static final String EXTFNAME = "extfield.name";

    /**
     * Selected columns of bcm_extmodelfield; extfield.id, extfield.name and extfield.datatype feed
     * the value strings built in the field branches, and extmodelid is both filter and sort key.
     */
    private static final String SELECTSTR = "extfield,extfield.id,extfield.number,extfield.name,extmodelid,extfield.datatype";

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        // Passes the request data map on, so both entry points share the same validation and
        // branching.
        return doCustomService(ctx.getData());
    }

    public ApiResult doCustomService(Map<String, Object> params) {
        log.info("into getExtModelAndFieldServerPlugin "+ JacksonUtils.toJson(params));
        // Validation must come before the loads below: they call getLong on the loaded model and
        // extension model without null checks, relying on validateParam having confirmed that each
        // exists.
        Optional<String> paraValidator = validateParam(params);
        if (paraValidator.isPresent()) {
            return ApiResult.fail(paraValidator.get(), "000001");
        }

        String shownumber = (String) params.get(MODEL);
        QFilter qf = new QFilter(SHOWNUMBER, "=", shownumber);
        // Reloads the model by show number; validateParam proved a match exists but does not hand
        // the record back.
        DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id,number,shownumber", new QFilter[]{qf});
        Map<String, String> result = new LinkedHashMap<>(10);
        String extnumber = (String) params.get(EXTNUMBER);
        Long extendsmodelid = (Long) params.get(EXTID);

        QFilter modelf = new QFilter("model", "=", model.getLong("id"));
        if (StringUtils.isEmpty(extnumber) && !LongUtil.isvalidLong(extendsmodelid)) {
            //返回这个模型下所有的扩展模型
            DynamicObject[] extmodels = BusinessDataServiceHelper.load("bcm_extendsmodel", "id,name,number,extendsgroup", new QFilter[]{modelf});
            // Builds number to "id;name", e.g. number EM01 with id 1001 and name Sales gives EM01
            // -> 1001;Sales. Collectors.toMap returns its own map in place of the LinkedHashMap,
            // and throws IllegalStateException if two extension models share a number.
            result = Arrays.stream(extmodels).collect(Collectors.toMap(s -> s.getString("number"), s -> (s.getString("id") + ";" + s.getString("name"))));
            return ApiResult.success(result);
        }
        //返回这个组下的所有字段
        if (StringUtils.isNotEmpty(extnumber)) {
            QFilter numberf = new QFilter("number", "=", extnumber);
            DynamicObject extmodel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,name,number,extendsgroup", new QFilter[]{modelf, numberf});
            QFilter fieldFilter = new QFilter(EXTMODELID, "in", extmodel.getLong("id"));
            // Only one extension model id is filtered on, so rows come back in the query's order;
            // a later row with the same field number overwrites the earlier entry.
            DynamicObjectCollection fieldCols = QueryServiceHelper.query("bcm_extmodelfield", SELECTSTR, new QFilter[]{fieldFilter}, EXTMODELID);
            for (DynamicObject data : fieldCols) {
                // Value is "fieldId;fieldName;datatype", e.g. field F01 with id 2002, name Amount
                // and datatype 2 maps to F01 -> 2002;Amount;2.
                result.put(data.getString(EXTFNUMBER), (data.getLong("extfield.id") + ";" + data.getString(EXTFNAME) + ";" + data.getString("extfield.datatype")));
            }
            return ApiResult.success(result);
        }
        if (LongUtil.isvalidLong(extendsmodelid)) {
            QFilter idf = new QFilter("id", "=", extendsmodelid);
            // Same lookup as the number branch, but matched on id together with the model, so an
            // id belonging to another model is not found.
            DynamicObject extmodel = BusinessDataServiceHelper.loadSingle("bcm_extendsmodel", "id,name,number,extendsgroup", new QFilter[]{modelf, idf});
            QFilter fieldFilter = new QFilter(EXTMODELID, "in", extmodel.getLong("id"));
            DynamicObjectCollection fieldCols = QueryServiceHelper.query("bcm_extmodelfield", SELECTSTR, new QFilter[]{fieldFilter}, EXTMODELID);
            for (DynamicObject data : fieldCols) {
                result.put(data.getString(EXTFNUMBER), (data.getLong("extfield.id") + ";" + data.getString(EXTFNAME) + ";" + data.getString("extfield.datatype")));
            }
        }

        // Only reached after the id branch ran, because the two earlier returns cover every other
        // combination of parameters.
        return ApiResult.success(result);
    }


    /**
     * Checks the model, then the extension number, then the extension model id, returning the
     * message of the first failure; both extension checks are scoped to the resolved model's id.
     * An empty Optional means every supplied parameter resolves.
     */
    private Optional<String> validateParam(Map<String, Object> params) {
        if (Objects.isNull(params.get(MODEL))) {
            return Optional.of("param model is required.");
        }
        String shownumber = (String) params.get(MODEL);
        QFilter qf = new QFilter(SHOWNUMBER, "=", shownumber);
        DynamicObject model = BusinessDataServiceHelper.loadSingle("bcm_model", "id,number,shownumber", new QFilter[]{qf});
        if (Objects.isNull(model)) {
            return Optional.of("the model " + shownumber + " is not exsit.");
        }
        String extnumber = (String) params.get(EXTNUMBER);
        // An empty extension number is skipped rather than rejected, which lets the caller fall
        // into its list-all branch.
        if (!StringUtils.isEmpty(extnumber)) {
            QFilter extidf = new QFilter("model", "=", model.getLong("id"));
            QFilter numberf = new QFilter("number", "=", extnumber);
            if (!QueryServiceHelper.exists("bcm_extendsmodel", new QFilter[]{extidf, numberf})) {
                return Optional.of("the extmodel number" + extnumber + " is not exsit.");
            }
        }
        Long extendsmodelid = (Long) params.get(EXTID);
        if (LongUtil.isvalidLong(extendsmodelid)) {
            QFilter extidf = new QFilter("model", "=", model.getLong("id"));
            QFilter idf = new QFilter("id", "=", extendsmodelid);
            if (!QueryServiceHelper.exists("bcm_extendsmodel", new QFilter[]{extidf, idf})) {
                return Optional.of("the extmodel id" + extendsmodelid + " is not exsit.");
            }
        }
        return Optional.empty();
    }

}

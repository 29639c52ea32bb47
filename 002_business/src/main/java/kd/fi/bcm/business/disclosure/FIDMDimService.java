/*
 * Resolves dimension code maps, extension models and extension fields for a disclosure data
 * source, choosing a cache lookup, a database query or a remote HTTP call according to the data
 * source type code. getShortNumbers reads MemberReader maps keyed by model number. getExtendsModel
 * and getExtendsFields share a branch for integration models: they load the bcm_isngmodel record,
 * ask checkIsSelfDataSource whether it belongs to the current account, and then either query the
 * linked local model or call getExtModelsFromOtherBcm. That method decrypts the stored password,
 * logs in for a token and posts JSON to the remote endpoint. A zero id or an unmatched type yields
 * an empty result rather than null.
 */
package kd.fi.bcm.business.disclosure;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.encrypt.impl.KAESEncrypter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.fi.bcm.business.disclosure.enums.DataSrcTypeEnum;
import kd.fi.bcm.business.integration.util.DimMappingHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.common.util.QFBuilder;

public class FIDMDimService {
    /**
     * Written to only when the remote extension model call fails.
     */
    private static final Log log = LogFactory.getLog(FIDMDimService.class);

    /**
     * 数据源属于当前账套且用户类型为 1 时视为平台内数据源
     */
    public static boolean checkIsSelfDataSource(DynamicObject isNgmodel) {
        // The comparison starts from the account id, so a null datasource on the record gives
        // false rather than an exception.
        String accountId = RequestContext.get().getAccountId();
        String userType = isNgmodel.getString("usertype");
        String dataSource = isNgmodel.getString("datasource");

        // Both parts must hold: a datasource equal to the account id but with usertype "2" is
        // still treated as an outside source.
        return accountId.equals(dataSource) && "1".equals(userType);
    }

    /**
     * 根据数据源类型和模型取维度编码映射
     *
     * @param modelSourceType 模型来源类型
     * @param datasrctype     数据源类型
     * @param modelId         模型id
     * @param isdetail        为 1 时取维度编码到名称的映射
     * @return 源模型id、维度实体名、维度编码映射
     */
    public Tuple<Long, String, Map<String, String>> getShortNumbers(String modelSourceType, String datasrctype, Long modelId, String isdetail) {
        // Insertion order is kept, so entries come back in the order the MemberReader map yields
        // them.
        Map<String, String> shortNumber2Num = new LinkedHashMap<>(16);
        //数据源类型+模型 决定缓存的数据
        String entityname = "bcm_dimension";
        // Stays 0 when the type code is unknown or no case matches.
        Long sourceModelId = 0L;

        DataSrcTypeEnum srcType = DataSrcTypeEnum.getByType(datasrctype);
        // An unknown type code does not throw; the caller gets id 0, entity "bcm_dimension" and an
        // empty map.
        if (Objects.isNull(srcType)) {
            return new Tuple<>(sourceModelId, entityname, shortNumber2Num);
        }
        switch (srcType) {

            case CURRENT_MODEL://个别报表独立模型
            case MERGE_MODEL://底稿独立模型
            case RPT_MODEL://成员独立模型
            case COMPONENT://合并主体
                // Only the exact value "epm_model" switches the entity; null or any other value
                // keeps "bcm_dimension".
                if ("epm_model".equals(modelSourceType)) {
                    entityname = "epm_dimension";
                }
                // MemberReader maps are keyed by model number, so the id is converted first.
                String cube = MemberReader.findModelNumberById(modelId);

                // Objects.equals tolerates a null isdetail; null or any value other than "1"
                // selects the short-number map.
                if (Objects.equals("1", isdetail)) {
                    Map<String, String> temp = MemberReader.getDimensionNumber2nameMap(cube);
                    shortNumber2Num.putAll(temp);
                } else {
                    Map<String, String> temp = MemberReader.getDimensionShortNumber2NumberMap(cube);
                    shortNumber2Num.putAll(temp);
                }
                // For these four types the source model is the model passed in.
                sourceModelId = modelId;


                break;
            case INTEGRATED_DATA_SOURCE://集成数据源
                // These two types throw a KDBizException instead of returning, so callers must
                // handle it.
                throw new KDBizException("INTEGRATION_SCHEME/INTEGRATED_DATA_SOURCE NOT IMPLEMENTS");
            case INTEGRATION_SCHEME://集成方案
                throw new KDBizException("INTEGRATION_SCHEME/INTEGRATED_DATA_SOURCE NOT IMPLEMENTS");


        }

        return new Tuple<>(sourceModelId, entityname, shortNumber2Num);
    }


    public Map<String, String> getExtendsFields(String dataSrcType, Long modelId, Long extendsmodelid, String isdetail) {
        Map<String, String> data = new LinkedHashMap<>(8);
        // Both ids are unboxed here, so they must not be null; a zero in either returns the empty
        // ordered map.
        if (modelId.longValue() == 0L || extendsmodelid.longValue() == 0L) {
            return data;
        }
        // 根据拓展模型查询拓展字段
        if ("1".equals(dataSrcType) || "5".equals(dataSrcType)) {
            QFBuilder qb = new QFBuilder();
            qb.add("extmodelid", "=", extendsmodelid);
            // loadFromCache returns a map keyed by id; only the loaded rows are used.
            Collection<DynamicObject> extmodelfield = BusinessDataServiceHelper.loadFromCache("bcm_extmodelfield", "id,extfield.id,extfield.datatype,extfield.number,extfield.name", qb.toArray()).values();
            if (Objects.equals("1", isdetail)) {
                // In detail mode each value is "name;datatype", e.g. name "Amount" with datatype
                // "1" gives "Amount;1". Collectors.toMap throws IllegalStateException if two rows
                // share an extfield number, and its map does not keep row order.
                return extmodelfield.stream().collect(Collectors.toMap(s1 -> s1.getString("extfield.number"), s1 ->s1.getString("extfield.name")+";"+s1.getString("extfield.datatype")));
            } else {
                return extmodelfield.stream().collect(Collectors.toMap(s1 -> s1.getString("extfield.number"), s1 -> s1.getString("extfield.name")));
            }
        } else if ("3".equals(dataSrcType)) {

            QFilter qf = new QFilter("id", "=", modelId);
            // Every field of the integration model entity is loaded by joining the metadata field
            // names into one select list.
            DynamicObject isNgModel = BusinessDataServiceHelper.loadSingle("bcm_isngmodel", String.join(",",
                    EntityMetadataCache.getDataEntityType("bcm_isngmodel").getAllFields().keySet()), new QFilter[]{qf});
            boolean isSelfDataSource = checkIsSelfDataSource(isNgModel);
            String appType = isNgModel.getString("apptype");
            if (isSelfDataSource) {// 平台内
                if ("1".equals(appType)) {//我的星瀚
                    // For a source in this account, the extension fields belong to the local model
                    // that the integration record links to.
                    Long modelID = isNgModel.getLong("model.id");
                    BusinessDataServiceHelper.loadSingle(modelID, "bcm_model");
                    QFBuilder qb = new QFBuilder();
                    qb.add("extmodelid", "=", extendsmodelid);
                    // Queries the database directly instead of the cache, but builds the same two
                    // map shapes as above.
                    DynamicObjectCollection extmodelfield = QueryServiceHelper.query("bcm_extmodelfield", "id,extfield.id,extfield.datatype,extfield.number,extfield.name", qb.toArray());
                    if (Objects.equals("1", isdetail)) {
                        return extmodelfield.stream().collect(Collectors.toMap(s1 -> s1.getString("extfield.number"), s1 ->s1.getString("extfield.name")+";"+s1.getString("extfield.datatype")));
                    } else {
                        return extmodelfield.stream().collect(Collectors.toMap(s1 -> s1.getString("extfield.number"), s1 -> s1.getString("extfield.name")));
                    }

                } else if ("3".equals(appType)) {//其他bcm平台

                }
            } else {//星瀚2.0环境的
                if ("1".equals(appType)) {//我的星瀚
                    //拼接调用星瀚2.0的拓展模型信息
                    Map<String, String> result = getExtModelsFromOtherBcm(isNgModel, extendsmodelid);
                    // A remote value containing ';' is split by position. For example "a;b;c"
                    // becomes "b;c" in detail mode and "b" otherwise, so detail mode needs at
                    // least three parts. A value without ';' is copied unchanged.
                    for (Map.Entry<String, String> s : result.entrySet()) {
                        if (s.getValue().contains(";")) {
                            String[] d = s.getValue().split(";");
                            if (Objects.equals("1", isdetail)) {
                                data.put(s.getKey(), d[1] + ";" + d[2]);
                            } else {
                                data.put(s.getKey(), d[1]);
                            }

                        } else {
                            data.put(s.getKey(), s.getValue());
                        }

                    }
                }

            }
        }
        return data;
    }

    // 转为 (number, name, id) 元组列表
    private List<Tuple<String, String, String>> dynamicObjects2Tuple(DynamicObjectCollection array) {
        // Never returns null; a null collection gives an empty list.
        List<Tuple<String, String, String>> data = new ArrayList<>(8);
        if (Objects.isNull(array)) {
            return data;
        }
        for (DynamicObject one : array) {
            // Tuple order is number, name, id, each read as a string.
            Tuple<String, String, String> s = new Tuple<>(
                    one.getString("number"),
                    one.getString("name"),
                    one.getString("id")
            );
            data.add(s);
        }
        return data;
    }


    public List<Tuple<String, String, String>> getExtendsModel(String dataSrcType, Long modelId) {
        // 根据数据源类型和模型id找拓展模型
        List<Tuple<String, String, String>> data = new ArrayList<>(8);
        // A zero id returns the empty list; a null id fails on unboxing.
        if (modelId.longValue() == 0L) {
            return data;
        }
        if (DataSrcTypeEnum.MERGE_MODEL.getType().equals(dataSrcType) || DataSrcTypeEnum.RPT_MODEL.getType().equals(dataSrcType) || DataSrcTypeEnum.CURRENT_MODEL.getType().equals(dataSrcType)) {
            QFilter qFilter = new QFilter("model", "=", modelId);
            // Ordering by number gives callers a stable list order.
            DynamicObjectCollection array = QueryServiceHelper.query("bcm_extendsmodel", "id,name,number", qFilter.toArray(), "number");
            data = dynamicObjects2Tuple(array);
        } else if (DataSrcTypeEnum.INTEGRATED_DATA_SOURCE.getType().equals(dataSrcType)) {
            QFilter qf = new QFilter("id", "=", modelId);
            DynamicObject isNgModel = BusinessDataServiceHelper.loadSingle("bcm_isngmodel", String.join(",",
                    EntityMetadataCache.getDataEntityType("bcm_isngmodel").getAllFields().keySet()), new QFilter[]{qf});
            boolean isSelfDataSource = checkIsSelfDataSource(isNgModel);
            String appType = isNgModel.getString("apptype");
            if (isSelfDataSource) {// 平台内
                if ("1".equals(appType)) {//我的星瀚
                    // The lookup uses the local model linked by the integration record, not the
                    // modelId argument.
                    Long modelID = isNgModel.getLong("model.id");
                    BusinessDataServiceHelper.loadSingle(modelID, "bcm_model");
                    QFilter qFilter = new QFilter("model", "=", modelID);
                    DynamicObjectCollection array = QueryServiceHelper.query("bcm_extendsmodel", "id,name,number", qFilter.toArray(), "number");
                    data = dynamicObjects2Tuple(array);
                } else if ("3".equals(appType)) {//其他bcm平台

                }
            } else {//星瀚2.0 环境的
                if ("1".equals(appType)) {//我的星瀚
                    //拼接调用星瀚2.0的拓展模型信息
                    Map<String, String> result = getExtModelsFromOtherBcm(isNgModel, 0L);
                    for (Map.Entry<String, String> s : result.entrySet()) {
                        Tuple<String, String, String> one = null;
                        String name = "";
                        if (s.getValue().contains(";")) {
                            String[] d = s.getValue().split(";");
                            // The map key becomes the number, the second part the name and the
                            // first part the id; e.g. key "EM01" with value "12;Sales" gives
                            // ("EM01", "Sales", "12"). A value without ';' gives an empty id.
                            one = new Tuple<>(s.getKey(), d[1], d[0]);
                        } else {
                            one = new Tuple<>(s.getKey(), s.getValue(), "");
                        }
                        data.add(one);
                    }
                }

            }
        }
        return data;
    }

    private Map<String, String> getExtModelsFromOtherBcm(DynamicObject isNgModel, Long extendsmodelid) {
        String dataSource = isNgModel.getString("datasource");
        String phoneNumber = isNgModel.getString("phonenumber");
        String userUrl = isNgModel.getString("userurl");
        // The password is stored encoded and is decoded only for the login call below.
        KAESEncrypter ken = new KAESEncrypter();
        Map<String, String> extmodels = new LinkedHashMap<>(8);
        try {
            String password = ken.decode(isNgModel.getString("password"));
            // A new login token is fetched on every call; nothing here caches it.
            String loginToken = DimMappingHelper.getLoginTokenWithPass(userUrl, dataSource, phoneNumber, password);
            Map<String, String> requestHeader = new HashMap<>(4);
            requestHeader.put("accessToken", loginToken);
            Map<String, Object> params = new HashMap<>();
            params.put("model", isNgModel.getString("number"));
            // The extension model id is sent only when LongUtil accepts it as valid.
            if (LongUtil.isvalidLong(extendsmodelid)) {
                params.put("extendsmodelid", extendsmodelid);
            }
            String fullUrl = userUrl + "/kapi//app/cm/getExtModelFields";
            String paramStr = JSONObject.toJSONString(params);
            // The two timeout arguments are 1000 ms and 30 × 60000 = 1,800,000 ms, i.e. thirty
            // minutes.
            String response = HttpClientUtils.postjson(fullUrl, requestHeader, paramStr, 1000, 30 * 60000);
            ApiResult res = JSONObject.parseObject(response, ApiResult.class);

            // This KDBizException is caught by the catch block below, which logs and throws the
            // same message again.
            if (!res.getSuccess()) {
                log.error(String.format(ResManager.loadKDString("调用获取拓展维模型接口失败。", "DataSetService_0", "fi-bcm-business", new Object[0])));
                throw new KDBizException(ResManager.loadKDString("调用获取拓展维模型接口失败。", "DataSetService_0", "fi-bcm-business", new Object[0]));
            }
            // The response data is used as a string-to-string map.
            Map<String, String> data = (Map<String, String>) res.getData();
            // Null or empty data falls through, so the caller gets an empty ordered map.
            if (data != null && data.size() > 0) {
                return data;
            }

        } catch (Exception e) {
            // Any failure in the try block, whether decryption, login, the HTTP call or parsing,
            // ends as this one KDBizException.
            log.error(String.format(ResManager.loadKDString("调用获取拓展维模型接口失败。", "DataSetService_0", "fi-bcm-business", new Object[0])));
            throw new KDBizException(ResManager.loadKDString("调用获取拓展维模型接口失败。", "DataSetService_0", "fi-bcm-business", new Object[0]));
        }
        return extmodels;
    }


}

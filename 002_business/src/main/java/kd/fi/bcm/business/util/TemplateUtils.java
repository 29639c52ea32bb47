/*
 * Maps templates to their versions: all versions of a template share one group value in
 * bcm_templateentity, so each lookup first resolves the group and then queries the templates in
 * that group. The versioned lookup is passed on unchanged to TemplateUtil.
 */
package kd.fi.bcm.business.util;

import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class TemplateUtils {

    /**
     * 根据模板id，查询当前模板对应的最早版本模板id
     *
     * @param templateId
     * @return 当前模板对应的最早版本模板id
     */
    public static long getTemplateFirstVersionId(Long templateId){
        DynamicObject template = BusinessDataServiceHelper.loadSingleFromCache(templateId, "bcm_templateentity", "number,group");
        if (template == null) {
            throw new KDBizException(String.format("template id = %s not exist", templateId));
        }

        // Fetches one primary key, sorted by sequence and then by ascending versionnumber, so the
        // first row of the group is taken as the earliest version; a template alone in its group
        // returns its own id.
        List<Object> templateArray =QueryServiceHelper.queryPrimaryKeys("bcm_templateentity",
                new QFBuilder("group", "=", template.getLong("group")).toArray(),
                "sequence,versionnumber asc", 1);
        if (templateArray != null && templateArray.size() > 0) {
            templateId = (long) templateArray.get(0);
        } else {
            // Reached when the group query returns no key; a business exception naming the
            // template number is raised instead of returning the input id.
            throw new KDBizException(String.format("template number %s not min version", template.getString("number")));
        }
        return templateId;
    }

    /**
     * 根据模板ID集合，查询这些模板对应的所有模板id（含所有版本的模板id）
     *
     * @param templateIds
     * @return 所有可用模板id
     */
    public static Collection<Long> getAllVersionTemplateIds(Collection<Long> templateIds) {
        Set<Long> result = Sets.newHashSet();
        // The same set first collects the group ids of the given templates and, once cleared, the
        // ids of every template in those groups. For example, input {5} in group 9, with versions
        // 5, 7 and 8, yields {5, 7, 8}. Both DataSets are closed by try-with-resources.
        try(DataSet dateSet = QueryServiceHelper.queryDataSet("kd.fi.bcm.business.util.TemplateUtils.getTemplateIds(Collection<Long>).one", "bcm_templateentity", "group", new QFilter("id", "in", templateIds).toArray(), null)) {
            propertyValue2Collection(dateSet, result, "group");
            try (DataSet allDataSet = QueryServiceHelper.queryDataSet(
                    "kd.fi.bcm.business.util.TemplateUtils.getTemplateIds(Collection<Long>).two",
                    "bcm_templateentity", "id",
                    new QFilter("group", "in", result).toArray(), null)) {
                result.clear();
                propertyValue2Collection(allDataSet, result, "id");
            }
        }
        return result;
    }

    private static void propertyValue2Collection(DataSet dateSet, Set<Long> groupIds, String property) {
        // Reads every row of the DataSet; repeated values collapse because the target is a Set.
        dateSet.forEach(row -> groupIds.add(row.getLong(property)));
    }

    /**
     * 传入版本对应维度和对应最新版本的模板id，返回正确的模板id
     *
     * @param modelId
     * @param yearId
     * @param periodId
     * @param templateIds
     * @return 启用按版本管理返回指定版本templateId，未启用，返回最新版本templateId
     */
    public static Map<Long, Long> getRightTplIdByVersioned(Long modelId, Long yearId, Long periodId, Set<Long> templateIds) {
        return TemplateUtil.getRightTplIdByVersioned(modelId, yearId, periodId, templateIds);
    }
}

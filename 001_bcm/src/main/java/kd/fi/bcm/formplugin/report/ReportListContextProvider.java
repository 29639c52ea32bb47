/*
 * Keeps the report list's template and organization filters, taken from the filter plan chosen in
 * the form's "screenlist" field. The constructor loads that plan into a FilterSchemeModel, which
 * parses the plan's stored JSON id arrays for organizations, templates and template catalogs;
 * catalog ids then widen or narrow the template ids. The two getters copy the model's lists into
 * sets on first use and hand back those same sets afterwards. With no plan chosen the model stays
 * null, isNeedSchemeFilter returns false and both getters return empty sets.
 */
package kd.fi.bcm.formplugin.report;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class ReportListContextProvider {

    /**
     * Form plugin whose "screenlist" value the constructor reads; transient, so it is left out of
     * Java serialization.
     */
    public transient ReportListPlugin plugin;

    /**
     * 模板
     */
    public Set<Long> selectTempIds = new HashSet<>(16);
    /**
     * 组织
     */
    public Set<Long> selectOrgIds = new HashSet<>(16);
    /**
     * 过滤获取到的方案
     */
    public FilterSchemeModel filterSchemeModel;

    private static final String cache_treeorg = "cache_treeentity";

    public ReportListContextProvider(ReportListPlugin plugin) {
        this.plugin = plugin;
        // When "screenlist" is empty the constructor returns early and filterSchemeModel stays
        // null, which callers test through isNeedSchemeFilter.
        Long planId = 0L;
        if (plugin.getValue("screenlist") == null) {
            return;
        }
        planId = ((DynamicObject) plugin.getValue("screenlist")).getLong("id");
        this.filterSchemeModel = new FilterSchemeModel(planId);
    }

    public Set<Long> getSelectTemplateIdByFilter() {
        // A non-empty set is returned as is, so later calls share one set and changes a caller
        // makes to it persist; an empty result is rebuilt from the model on every call.
        if (!selectTempIds.isEmpty()) {
            return selectTempIds;
        }

        if (this.filterSchemeModel != null) {
            this.selectTempIds.addAll(filterSchemeModel.tempIds);
        }
        return selectTempIds;
    }

    public boolean isNeedSchemeFilter() {
        return (this.filterSchemeModel != null);
    }

    public Set<Long> getSelectOrgIdByFilter() {
        // Same lazy copy as the template getter, applied to the plan's organization ids.
        if (!selectOrgIds.isEmpty()) {
            return selectOrgIds;
        }

        if (this.filterSchemeModel != null) {
            selectOrgIds.addAll(filterSchemeModel.orgIds);
        }
        return selectOrgIds;
    }

    public static class FilterSchemeModel {
        public List<Long> tempIds = new ArrayList<>(16);
        public List<Long> orgIds = new ArrayList<>(16);

        public List<Long> tempCatalogIds = new ArrayList<>(16);
        public DynamicObject plan;
        public long planId = 0L;

        /**
         * Loads only the four needed fields of the bcm_datacollectplan record; an unknown id
         * yields null and leaves every list empty.
         */
        public FilterSchemeModel(long planId) {
            this.planId = planId;
            DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId,
                    "bcm_datacollectplan",
                    "mulentity, multemplate, mulcatalog,execstatus");

            if (plan != null) {
                // Each field is a JSON array text; an empty or null string skips parsing and
                // leaves that list empty.
                if (StringUtils.isNotEmpty(plan.getString("mulentity"))) {
                    List mulentity = JSON.parseObject(plan.getString("mulentity"), List.class);
                    orgIds.addAll(mulentity);
                }
                if (StringUtils.isNotEmpty(plan.getString("multemplate"))) {
                    List multemplate = JSON.parseObject(plan.getString("multemplate"), List.class);
                    tempIds.addAll(multemplate);
                }
                if (StringUtils.isNotEmpty(plan.getString("mulcatalog"))) {
                    List mulcatalog = JSON.parseObject(plan.getString("mulcatalog"), List.class);
                    tempCatalogIds.addAll(mulcatalog);
                    // Catalogs combine with explicit templates: with templates [1,2,3] and catalog
                    // templates [2,3,4] the result is [2,3]; with no templates it becomes [2,3,4].
                    // A catalog holding no templates therefore empties a non-empty template list.
                    if (!mulcatalog.isEmpty()) {
                        DynamicObjectCollection temps = QueryServiceHelper.query("bcm_templateentity",
                                "id, number",
                                new QFilter[]{new QFilter("templatecatalog", "in", mulcatalog)});
                        if (tempIds.isEmpty()) {
                            tempIds.addAll(temps.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
                        } else {
                            tempIds.retainAll(temps.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
                        }
                    }

                }
            }
        }
    }
}

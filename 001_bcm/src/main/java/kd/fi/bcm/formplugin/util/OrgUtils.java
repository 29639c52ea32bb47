/*
 * Helpers for organisation members of the entity dimension, whose names can change over time
 * through rename records. Some read the model, scenario, year and period selected in F7 fields of
 * a page and pass them to OrgServiceHelper. A fuzzy-search pair widens an F7 full-text filter to
 * also match rename records valid on a filter date, then narrows the returned rows by the merge
 * structure. changeOrgName2Dy and getOrgChangeName2Map swap in the rename in effect on that date,
 * both going through getOrgChangeName's query.
 */
package kd.fi.bcm.formplugin.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDException;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.dimension.helper.OrgServiceHelper;
import kd.fi.bcm.business.dimension.util.EntityVersioningUtil;
import kd.fi.bcm.business.model.FilterOrgStructParam;
import kd.fi.bcm.business.tree.dimension.OrgTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.database.BasedataEditSingleMemberF7;

import org.apache.commons.collections4.CollectionUtils;

public class OrgUtils {
   private static final WatchLogger log = BcmLogFactory.getWatchLogInstance(OrgUtils.class);
   public static final String ID = "id";
   /**
    * Key in an F7's custom data that enables the fuzzy-search rewrite and result filtering; both
    * also need non-null "yearNum" and "periodId" entries.
    */
   public static final String ORG_FUZZY_SEARCH_FLAG = "org_fuzzySearch_flag";

   private OrgUtils() {
   }

   public static DynamicObjectCollection dealNoMergeOrgList(DynamicObjectCollection doc, IDataModel pageModel) {
      Long modelId = getF7Id(pageModel, "model");
      Long scenarioId = getF7Id(pageModel, "scenario");
      Long yearId = getF7Id(pageModel, "year");
      Long periodId = getF7Id(pageModel, "period");
      // Any of these ids is null when its field is empty, holds id 0, or could not be read.
      return OrgServiceHelper.dealNoMergeOrgList(doc, modelId, scenarioId, yearId, periodId);
   }

   public static void dealNoMergeOrgs(DynamicObjectCollection doc, IDataModel pageModel, OrgTreeNode root) {
      Long modelId = getF7Id(pageModel, "model");
      Long yearId = getF7Id(pageModel, "year");
      Long scenarioId = getF7Id(pageModel, "scenario");
      Long periodId = getF7Id(pageModel, "period");
      OrgServiceHelper.dealNoMergeOrgs(doc, modelId, scenarioId, yearId, periodId, root);
   }

   /**
    * Returns the id of the DynamicObject held in the named field, or null when the field is empty,
    * the id is 0, or reading throws KDException, which is logged rather than rethrown.
    */
   public static Long getF7Id(IDataModel pageModel, String f7Number) {
      Long f7SelectId = null;
      try {
         DynamicObject dy = (DynamicObject) pageModel.getValue(f7Number);
         if (dy == null) {
            return null;
         }
         f7SelectId = dy.getLong("id");
      } catch (KDException e) {
         log.error("error", e);
      }
      return (f7SelectId == null || f7SelectId.longValue() == 0) ? null : f7SelectId;
   }

   public static void resetBasedataFuzzySearchQFilter2Org(BeforeF7SelectEvent event, long modelId) {
      if (event.getSource() instanceof BasedataEditSingleMemberF7) {
         // Only F7s on the entity member tree are rewritten.
         if (!"bcm_entitymembertree".equals(((BasedataEditSingleMemberF7) event.getSource()).getEntity())) {
            return;
         }
         BasedataEditSingleMemberF7 f7 = (BasedataEditSingleMemberF7) event.getSource();
         Map<String, Object> customData = f7.getCustomData();
         if (customData != null && customData.containsKey(ORG_FUZZY_SEARCH_FLAG) && customData.get("yearNum") != null && customData.get("periodId") != null) {
            QFilter searchFilter = f7.getSearchFilter();
            // Only a full-text "ftlike" filter is changed; its value is "fields#text". For example
            // "number,name#abc" becomes "number#abc", so the current name no longer matches on its
            // own, and rename records containing "abc" are OR-ed in instead.
            if (searchFilter != null && searchFilter.isCP("ftlike")) {
               String value = (String) searchFilter.getValue();
               String[] vals = value.split("#");
               // A value without exactly one '#' is left untouched.
               if (vals.length != 2) {
                  return;
               }
               String keys = Arrays.stream(vals[0].split(",")).filter(e -> {
                  return !e.equals("name");
               }).collect(Collectors.joining(","));
               searchFilter.__setValue(keys + "#" + vals[1]);
               DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
               DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(customData.get("periodId"));
               // The filter date comes from the model, the year number and the period in custom
               // data; a rename counts only if it is in effect on that date.
               Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, (String) customData.get("yearNum"), periodDo);
               // A rename record matches when its text contains the search value, it took effect
               // by the filter date, and it has not expired (no expiry, or not before the date).
               QFilter qf = new QFilter("namechangerds.namerds", "like", "%" + vals[1] + "%").and("namechangerds.nameeffdate", "<=", lastDate);
               QFilter lastQf = new QFilter("namechangerds.nameexpdate", "is null", null);
               lastQf.or(new QFilter("namechangerds.nameexpdate", ">=", lastDate));
               qf.and(lastQf);
               // The extra condition is OR-ed into the F7's own filter object in place, so nothing
               // needs to be set back on the F7.
               searchFilter.or(qf);
            }
         }
      }
   }

   /**
    * Each query row is a list of id, number and name; rows become entity member objects, are
    * filtered by the merge structure for the scenario, year and period, and are rebuilt as string
    * lists. customData must hold "scenarioId" as a Long for the cast to succeed; when any
    * condition fails, queryData is returned unchanged.
    */
   public static List<Object> resetBasedataFuzzySearchResult2Org(long modelId, Map<String, Object> customData, List<Object> queryData) {
      if (CollectionUtils.isNotEmpty(queryData) && customData != null && customData.containsKey(ORG_FUZZY_SEARCH_FLAG) && customData.get("yearNum") != null && customData.get("periodId") != null) {
         List<DynamicObject> collect = queryData.stream().map(e -> {
            return (List) e;
         }).map(e2 -> {
            DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("bcm_entitymembertree");
            dy.set("id", e2.get(0));
            dy.set("number", e2.get(1));
            dy.set("name", e2.get(2));
            return dy;
         }).collect(Collectors.toList());
         FilterOrgStructParam param = new FilterOrgStructParam(modelId, ((Long) customData.get("scenarioId")).longValue(), customData.get("yearNum").toString(), LongUtil.toLong(customData.get("periodId")).longValue());
         // The result is read from collect after this call, so the filtering is applied to that
         // list itself.
         EntityVersioningUtil.filterOrgsByMergeStruct(param, collect);
         queryData = (List) collect.stream().map(e3 -> {
            // Ids come back as strings, whatever type the incoming rows used.
            return Arrays.asList(e3.getString(ID), e3.getString("number"), e3.getString("name"));
         }).collect(Collectors.toList());
      }
      return queryData;
   }

   /**
    * With entityKey "org" the id is read from "org.id" and the name written to "org.name"; with no
    * key, "id" and "name". If no renames are found the input collection itself is returned.
    * Otherwise a new list is built: renamed orgs are cloned first when isClone is true, leaving
    * the input untouched, or changed in place when false; orgs without a rename pass through as
    * they are.
    */
   public static Collection<DynamicObject> changeOrgName2Dy(long modelId, long fyId, long periodId, Collection<DynamicObject> orgs, String entityKey, boolean isClone) {
      String keyid = StringUtils.isNotEmpty(entityKey) ? entityKey + ".id" : "id";
      String keyName = StringUtils.isNotEmpty(entityKey) ? entityKey + ".name" : "name";
      List<Object> orgIds = (List) orgs.stream().map(e -> {
         return e.getLong(keyid);
      }).collect(Collectors.toList());
      Map<Long, String> id2NumMap = getOrgChangeName2Map(modelId, fyId, periodId, orgIds);
      if (id2NumMap.isEmpty()) {
         return orgs;
      }
      CloneUtils cloneUtils = new CloneUtils(true, false);
      return (Collection) orgs.stream().map(e2 -> {
         String name = id2NumMap.get(e2.getLong(keyid));
         DynamicObject result = e2;
         if (StringUtils.isNotEmpty(name)) {
            DynamicObject clone = isClone ? (DynamicObject) cloneUtils.clone(e2) : e2;
            clone.set(keyName, name);
            result = clone;
         }
         return result;
      }).collect(Collectors.toList());
   }

   public static Map<Long, String> getOrgChangeName2Map(long modelId, long fyId, long periodId, Collection<Object> orgIds) {
      // If one org has several matching rename records, the later row overwrites the earlier one
      // in the map.
      Map<Long, String> id2NumMap = new HashMap<>(orgIds.size());
      getOrgChangeName(modelId, fyId, periodId, orgIds, (id, number) -> {
         id2NumMap.put(id, number);
      });
      return id2NumMap;
   }

   /**
    * Resolves fyId to its fiscal-year number, builds the filter date, and queries renames that
    * took effect on or before that date and have no expiry or expire on or after it. Each matching
    * row is handed to the consumer as id and name.
    */
   public static void getOrgChangeName(long modelId, long fyId, long periodId, Collection<Object> orgIds, BiConsumer<Long, String> consumer) {
      QFilter qf = new QFilter("id", "in", orgIds);
      DynamicObject modelDo = EntityVersioningUtil.getModelFilter(modelId);
      DynamicObject periodDo = EntityVersioningUtil.getPeriodFilter(periodId);
      Date lastDate = EntityVersioningUtil.getFilterDay(false, modelDo, MemberReader.findFyMemberById(Long.valueOf(modelId), Long.valueOf(fyId)).getNumber(), periodDo);
      QFilter firstQf = new QFilter("namechangerds.nameeffdate", "<=", lastDate);
      QFilter lastQf = new QFilter("namechangerds.nameexpdate", "is null", null);
      lastQf.or(new QFilter("namechangerds.nameexpdate", ">=", lastDate));
      firstQf.and(lastQf);
      qf.and(firstQf);
      // No order is given and -1 sets no row limit; the join on namechangerds can yield one row
      // per matching rename record.
      DataSet ds = QueryServiceHelper.queryDataSet("orgchangeName", "bcm_entitymembertree", "id,namechangerds.namerds as name", qf.toArray(), null, -1);
      try {
         ds.forEachRemaining(e -> {
            consumer.accept(e.getLong("id"), e.getString("name"));
         });
      } finally {
         // The DataSet is closed in finally, even if the consumer throws.
         ds.close();
      }
   }
}

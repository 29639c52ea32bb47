/*
 * Fills the missing relation-type id (finvrelatypeid = 0) on investment elimination template rows.
 * It reads uncategorized relation types (fcategorized = '0') into a map from model id to a map
 * from type number to type id. It then scans the templates and looks up each row's model and
 * stored type number (finvrelatype) in that map. Matches are written back with batched updates.
 * upgrade() covers all models and upgradeByModel covers one, both inside a transaction handle that
 * is marked for rollback and rethrown as KDBizException when any step fails.
 */
package kd.fi.bcm.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.fi.bcm.common.BCMConstant;

import org.apache.commons.lang.StringUtils;

/**
 * 投资中间表新增类型字段，老数据
 */
public class InvTemplateRelationTypeUpgradeService extends BcmUpgradeService {

    @Override
    public Map<String, Object> upgrade() {
        // The lookup and the updates share one transaction handle, so a failure in any batch marks
        // the whole handle for rollback instead of leaving some templates updated.
        try (TXHandle tx = TX.required("InvTemplateRelationTypeUpgradeService")) {
            try {
                // A null model puts no model filter on the query, so relation types of every model
                // are loaded.
                Map<Long, Map<String, Long>> invtypeMap = getInvtypeMap(null);
                updataInvrelatypeIds(invtypeMap,null);
            } catch (Exception e) {
                tx.markRollback();
                log.error("InvTemplateRelationTypeUpgradeService error",e);
                throw new KDBizException(e,new ErrorCode("error",e.getMessage()));
            }
        }
        // The parent upgrade is reached only when the update step completed without an exception.
        return super.upgrade();
    }

    private void updataInvrelatypeIds(Map<Long,Map<String,Long>> invtypeMap,Long modeId) {
        // Only rows still holding 0 are selected, so running the upgrade again skips rows that
        // already have an id.
        StringBuilder tmpquerysql = new StringBuilder("select fid,fmodelid,finvrelatype from  t_bcm_invelimtemplate    where finvrelatypeid=0 ");
        if (modeId!=null){
            tmpquerysql.append(" and fmodelid= ").append(modeId).append(";");
        }
        String sql = "update t_bcm_invelimtemplate  set finvrelatypeid=? where fid=? ";
        DataSet dataSet = DB.queryDataSet("select_gettmpData_000", DBRoute.of("bcm"),tmpquerysql.toString());
        List<Object[]> paramsList = new ArrayList<>();
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            String invrelatype = row.getString("finvrelatype");
            // A row with a blank type number cannot be matched and keeps finvrelatypeid = 0.
            if (StringUtils.isBlank(invrelatype)){
                continue;
            }
            Long modelid = row.getLong("fmodelid");
            Long fid = row.getLong("fid");
            Object[] param = new Object[2];
            // The result is empty when the model has no types or the number is unknown. For
            // example, with map {100 -> {"A" -> 5}}, a row with model 100, type "A" and fid 7
            // yields parameters [5, 7].
            Optional<Long> optional= Optional.ofNullable(invtypeMap.get(modelid)).map(map->map.get(invrelatype));
            if (!optional.isPresent()){
                continue;
            }
            param[0]=optional.get();
            param[1]=fid;
            paramsList.add(param);
            // Flushes once the list exceeds 2000 entries, at the 2001st, then clears it so at most
            // about 2001 parameter arrays are held at a time.
            if (paramsList.size()>2000){
                DB.executeBatch(BCMConstant.DBROUTE,sql,paramsList);
                paramsList.clear();
            }
        }
        // Writes the remaining rows that did not fill a full batch.
        if (paramsList.size()>0){
            DB.executeBatch(BCMConstant.DBROUTE,sql,paramsList);
            paramsList.clear();
        }
    }

    private Map<Long,Map<String,Long>> getInvtypeMap(Long model) {
        StringBuilder typesql = new StringBuilder("select fmodelid,fid,fnumber from t_bcm_invrelatype where fcategorized='0'");
        if (model!=null){
            typesql.append(" and fmodelid =").append(model).append(";");
        }
        DataSet dataSet = DB.queryDataSet("select_getinvralatypetData_000", DBRoute.of("bcm"),typesql.toString());
        Map<Long,Map<String,Long>> invrelatypeMap = new HashMap<>(16);
        while (dataSet != null && dataSet.hasNext()) {
            Row row = dataSet.next();
            //先将每个模型下都初始化一个 Map
            Long modelId = row.getLong("fmodelid");
            Long typeId = row.getLong("fid");
            String typeNumber = row.getString("fnumber");
            // If two types in one model share a number, the row read later overwrites the earlier
            // id.
            if (invrelatypeMap.containsKey(modelId)){
                Map<String,Long> typeMap=invrelatypeMap.get(modelId);
                typeMap.put(typeNumber,typeId);
            }else{
                Map<String,Long> typeMap=new HashMap<>(16);
                typeMap.put(typeNumber,typeId);
                invrelatypeMap.put(modelId, typeMap);
            }
        }
        return invrelatypeMap;
    }

    /**
     * Does the same as upgrade() but only for the given model's types and templates, returns
     * nothing and does not call the parent upgrade.
     */
    public void upgradeByModel(Long model){
        try (TXHandle tx = TX.required("InvTemplateRelationTypeUpgradeService")) {
            try {
                Map<Long, Map<String, Long>> invtypeMap = getInvtypeMap(model);
                updataInvrelatypeIds(invtypeMap,model);
            } catch (Exception e) {
                tx.markRollback();
                log.error("InvTemplateRelationTypeUpgradeService error",e);
                throw new KDBizException(e,new ErrorCode("error",e.getMessage()));
            }
        }
    }
}

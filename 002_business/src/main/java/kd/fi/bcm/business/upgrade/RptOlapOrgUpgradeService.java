/*
 * Recomputes the olaporg value of default-currency adjustment data rows and fills their missing
 * merge ids. If a row's process number is a relation process per OrgRelaProcessMembPool, the value
 * comes from AdjustCheckServiceHelper.getParentDirectChild using the adjustment entity number and
 * the entity long number. Otherwise it is the row's entity number. Only changed values are
 * collected, along with row-to-adjustment-entity pairs for rows whose merge id is 0. Both maps are
 * applied in a new transaction, and the bcm_rptadjustdata cache is then cleared.
 */
package kd.fi.bcm.business.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.adjust.check.AdjustCheckServiceHelper;
import kd.fi.bcm.business.util.PlatUtil;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.util.QFBuilder;

public class RptOlapOrgUpgradeService extends BcmUpgradeService{

	@Override
	public Map<String, Object> upgrade() {
        Map<Long,String> olaporgUpMap = new HashMap<>();
        Map<Long,Long> adjHead2MergeMap = new HashMap<>();
        QFBuilder qf = new QFBuilder("isdefaultcurrency","=","1"); 
        // The dataset is closed by try-with-resources before any update runs, and field indexes
        // are looked up once rather than per row.
        try(DataSet ds = QueryServiceHelper.queryDataSet("updateOlapOrgNumUpStatus", "bcm_rptadjustdata",
                "merge.id,adjust.entity.id,id,process.number as Process,adjust.entity.number as oldmergeNum,entity.longnumber,entity.number,olaporg", qf.toArray(), null,-1)) {
            int olapOrgIndex = ds.getRowMeta().getFieldIndex("olaporg");
            int oldmergeNumIndex = ds.getRowMeta().getFieldIndex("oldmergeNum");
            int orgLongNumIndex = ds.getRowMeta().getFieldIndex("entity.longnumber");
            int processNumIndex = ds.getRowMeta().getFieldIndex("Process");
            int entityNumIndex = ds.getRowMeta().getFieldIndex("entity.number");
            int pkIdIndex = ds.getRowMeta().getFieldIndex("id");
            ds.forEachRemaining(entry->{
            	String oldOlapOrg = entry.getString(olapOrgIndex);
            	String newOlapOrg = null;
            	String mergeNum = entry.getString(oldmergeNumIndex);
            	if(OrgRelaProcessMembPool.isRelaProcess(entry.getString(processNumIndex))) {
            		newOlapOrg = AdjustCheckServiceHelper.getParentDirectChild(mergeNum, entry.getString(orgLongNumIndex));
            	} else {
            		newOlapOrg = entry.getString(entityNumIndex);
            	}
            
                // A row is updated only when the new value is non-empty and differs from the
                // stored one, so an empty result never overwrites an existing olaporg.
                if(StringUtils.isNotEmpty(newOlapOrg) && (StringUtils.isEmpty(oldOlapOrg) || !oldOlapOrg.equals(newOlapOrg))){
                    olaporgUpMap.put(entry.getLong(pkIdIndex),newOlapOrg);
                }
                
                long mergeId = entry.getLong("merge.id");
                // A merge id of 0 means none is set, so the row is mapped to its adjustment's
                // entity id.
                if(mergeId == 0L) {
                	adjHead2MergeMap.put(entry.getLong("id"), entry.getLong("adjust.entity.id"));
                }
                
            });
            
            
        }
        // Both updates run in one new transaction, so either both maps are written or neither is.
        PlatUtil.executeWithTXNew(tx->{
    		AdjustCheckServiceHelper.updateEntriesOlapOrg(olaporgUpMap);
    		AdjustCheckServiceHelper.updateEntriesMergeId(adjHead2MergeMap);
        });
        
        // Clears cached bcm_rptadjustdata entities so later loads see the values written directly
        // above.
        SaveServiceHelper.clearDataEntityCache("bcm_rptadjustdata");
        
        
		return super.upgrade();
	}
	
	
	
}

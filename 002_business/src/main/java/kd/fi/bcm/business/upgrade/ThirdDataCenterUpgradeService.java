/*
 * Post-SQL upgrade hook that adds "view" and "add" permission items for the bcm_tdp_datacenter
 * form by passing two mapping lists to AppendPermItemAuthUpgradeUtil.upgrade. Each list holds one
 * five-element row naming bcm_datasourceedit with a permission item id, bcm_tdp_datacenter with a
 * permission item id, and null, followed by an empty array. The result reports success only when
 * both calls return true. Otherwise it carries the process text of the calls that failed. An
 * exception is logged and rethrown instead of being returned in the result.
 */
package kd.fi.bcm.business.upgrade;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.fi.bcm.business.util.AppendPermItemAuthUpgradeUtil;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

/**
 * 
 * 可升级表单：
 * 1.第三方数据中心配置
 */
public class ThirdDataCenterUpgradeService implements IUpgradeService {

    private static final WatchLogger LOG = BcmLogFactory.getWatchLogInstance(ThirdDataCenterUpgradeService.class);

    /*
        第三方数据中心配置-追加查询权限项
    */
    private static List<Object[]> oldEntPerItem2NewViewMapList = Arrays.asList(new Object[][] {
        {
            "bcm_datasourceedit",
            "47150e89000000ac",
            "bcm_tdp_datacenter",
            "47150e89000000ac",
            null
        },
        new Object[0]
    });

    /*
        第三方数据中心配置-追加新增权限项
    */
    private static List<Object[]> oldEntPerItem2NewAddMapList = Arrays.asList(new Object[][] {
        {
            "bcm_datasourceedit",
            "47150e89000000ac",
            "bcm_tdp_datacenter",
            "47156aff000000ac",
            null
        },
        new Object[0]
    });


    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The "warning" level is set up front, so it applies whether the upgrade succeeds or
        // fails.
        result.setEl("warning");
        try {
            LOG.info(ResManager.loadKDString("【追加“第三方数据中心配置”的“查询、新增”权限项-升级程序】升级开始","ThirdDataCenterUpgradeService_0",
                "fi-bcm-business", new Object[0]));
            StringBuilder pProcessInfoView = new StringBuilder();
            // Each call gets its own StringBuilder so the failure text of the view and add steps
            // stays separate.
            boolean viewFlag = AppendPermItemAuthUpgradeUtil.upgrade(oldEntPerItem2NewViewMapList,pProcessInfoView);
            StringBuilder pProcessInfoAdd = new StringBuilder();
            boolean addFlag = AppendPermItemAuthUpgradeUtil.upgrade(oldEntPerItem2NewAddMapList,pProcessInfoAdd);
            if (viewFlag && addFlag){
                result.setSuccess(true);
            } else if (!viewFlag || !addFlag){
                result.setSuccess(false);
                // Both labels are always written, but only a failed step's text follows its label.
                // For example, if only the view step fails, the result reads "view_perm：<view
                // text> add_perm：".
                StringBuilder errorInfo = new StringBuilder("view_perm：");
                if (!viewFlag){
                    errorInfo.append(pProcessInfoView);
                }
                errorInfo.append(" add_perm：");
                if (!addFlag){
                    errorInfo.append(pProcessInfoAdd);
                }
                result.setErrorInfo(errorInfo.toString());
            }
            LOG.info(ResManager.loadKDString("【追加“第三方数据中心配置”的“查询、新增”权限项-升级程序】升级执行完毕","ThirdDataCenterUpgradeService_1",
                "fi-bcm-business", new Object[0]));
            return result;
        }
        catch (Exception e){
            // These result fields are set, but the method then throws, so the caller receives the
            // exception rather than this result.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【追加“第三方数据中心配置”的“查询、新增”权限项-升级程序】升级执行异常","ThirdDataCenterUpgradeService_2",
                "fi-bcm-business", new Object[0]);
            LOG.error(errorInfo,e);

            // The thrown exception carries only the localized message, and the original cause is
            // available only in the log entry above.
            throw new KDBizException(errorInfo);
        }
    }
}

package kd.fi.bcm.formplugin.intergration.util;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.fi.bcm.business.integration.di.provider.DIImportDataFactory;
import kd.fi.bcm.business.integration.di.service.DIDataConvertService;
import kd.fi.bcm.business.integration.di.service.DIDataExportService;
import kd.fi.bcm.business.integration.di.service.DIDataHandleFactory;
import kd.fi.bcm.business.integration.di.util.DIIntegrationUtil;
import kd.fi.bcm.business.integrationnew.service.IntegrateContext;
import kd.fi.bcm.business.integrationnew.service.IntegrateEntity;

/**
 * Collects a scheme's data for one org of an integration task in one go, as the scheduled
 * integration does: the plan tables are made when missing, the source rows imported, converted
 * into model members and exported into the cube. What each step did is the run's result; the page
 * cache of the run keeps it by org and scheme.
 */
public class ISSchemeDataCollectHelper {

	/** The page-cache key prefix of a run's result ("collectRpt_ORG_SCHEME"). */
	public static final String RESULT_KEY = "collectRpt_";

	private ISSchemeDataCollectHelper() {
	}

	/** Runs the collection of the context's org and scheme; its result. */
	public static String collectRpt(IntegrateContext ctx, IPageCache pageCache) {
		IntegrateEntity entity = ctx.getEntity();
		IntegrateEntity.OrgScheme pair = ctx.getOrgScheme();
		long schemeId = pair.getSchemeId();
		DynamicObject scheme = DIIntegrationUtil.loadScheme(schemeId);
		// A missing scheme stops the run before any plan table is made.
		if (scheme == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("集成方案%s不存在。",
					"ISSchemeDataCollectHelper_0", "fi-bcm-formplugin"), pair.getSchemeNumber()));
		}
		DynamicObject src = scheme.getDynamicObject("issrc");
		String isSrc = src == null ? "" : src.getString("number");
		// The plan tables must exist for the period before the import writes into them.
		DIDataHandleFactory.getDataHandleService(isSrc).createPlan(schemeId, entity.getYear().p1, entity.getPeriod().p1);
		Map<String, Object> imported = DIImportDataFactory.getImportDataService(isSrc).importData(schemeId,
				ctx.getExecuteId(), entity.getModel().p1, entity.getScene().p1, entity.getYear().p1,
				entity.getPeriod().p1, entity.getCurrency().p1, pair.getOrgId());
		// A missing or false "success" stops the run before conversion and export. A missing "msg"
		// becomes the text "null".
		if (!Boolean.TRUE.equals(imported.get("success"))) {
			throw new KDBizException(String.valueOf(imported.get("msg")));
		}
		// Java joins these left to right, so the conversion always runs before the export and both
		// follow the import.
		String result = String.format(ResManager.loadKDString("导入%s条。", "ISSchemeDataCollectHelper_1",
				"fi-bcm-formplugin"), imported.get("total_count")) + DIDataConvertService.convert(ctx)
				+ DIDataExportService.export(ctx);
		ctx.setResult(result);
		// For example, org O1 and scheme S1 are kept under collectRpt_O1_S1.
		pageCache.put(RESULT_KEY + pair.getOrgNumber() + "_" + pair.getSchemeNumber(), result);
		return result;
	}
}

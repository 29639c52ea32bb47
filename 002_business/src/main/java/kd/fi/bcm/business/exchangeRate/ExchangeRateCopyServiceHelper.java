package kd.fi.bcm.business.exchangeRate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.business.sql.MDResultSet;
import kd.fi.bcm.business.sql.Row;
import kd.fi.bcm.business.sql.SQLBuilder;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.FacTabFieldDefEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Exchange rates of one period and scenario as a whole: whether they may be entered, and clearing
 * their copy in the cube.
 */
public class ExchangeRateCopyServiceHelper {

	/** The data status of an open period of a period setting (bcm_periodsetting.datastatus). */
	private static final String OPEN = "1";

	private ExchangeRateCopyServiceHelper() {
	}

	/**
	 * Whether the rate plan's data period is open in the scenario: the plan's period setting of the
	 * scenario, year and period has an open data status. For a plan that shares its scenarios and
	 * shares this one, every shared scenario must have the period open.
	 */
	public static boolean isPeriodInAllSceneValid(long modelId, long rateSchemeId, String sceneNumber, long yearId,
			long periodId) {
		String modelNumber = MemberReader.findModelNumberById(modelId);
		IDNumberTreeNode scene = MemberReader.findScenaMemberByNum(modelNumber, sceneNumber);
		Set<Long> sceneIds = new LinkedHashSet<>();
		// The asked scenario is always checked, whether or not it is shared.
		sceneIds.add(scene.getId());
		// The plan's other shared scenarios are added only when this scenario is one of them.
		if (ExchangeRateShareSceneHelper.isInRateShare(String.valueOf(rateSchemeId), String.valueOf(scene.getId()))) {
			sceneIds.addAll(ExchangeRateShareSceneHelper.getRateShareSceneIds(String.valueOf(rateSchemeId)));
		}
		for (Long sceneId : sceneIds) {
			// A scenario with no period setting for the plan counts as not open.
			boolean open = QueryServiceHelper.exists("bcm_periodsetting", new QFBuilder("model", "=", modelId)
					.add("scenario", "=", sceneId).add("year", "=", yearId).add("period", "=", periodId)
					.add("entity", "=", rateSchemeId).add("datastatus", "=", OPEN).toArray());
			if (!open) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Clears the cube cells of the rates of the context: every rate account's cell of its rate plan
	 * in its scenario, year and period.
	 */
	public static void deleteExchangeRate(FixedItem ctx) {
		String cube = ctx.getModelNum();
		List<String> accounts = new ArrayList<>();
		for (DynamicObject account : ExchangeRateShareSceneHelper.getAllRateAccount(ctx.getModelId())) {
			accounts.add(account.getString("number"));
		}
		// A model with no rate accounts has no cells to clear.
		if (accounts.isEmpty()) {
			return;
		}
		List<String> dims = new ArrayList<>();
		for (DynamicObject dim : QueryServiceHelper.query("bcm_dimension", "number",
				new QFilter("model", "=", ctx.getModelId()).toArray(), "dseq")) {
			dims.add(dim.getString("number"));
		}
		SQLBuilder sql = new SQLBuilder(cube);
		sql.addSelectField(dims.toArray(new String[0]));
		sql.addFilter(DimTypesEnum.SCENARIO.getNumber(), ctx.getScenarioNum());
		sql.addFilter(DimTypesEnum.YEAR.getNumber(), ctx.getFyNum());
		sql.addFilter(DimTypesEnum.PERIOD.getNumber(), ctx.getPeriodNum());
		sql.addFilter(DimTypesEnum.ENTITY.getNumber(), ctx.getEntityNum());
		sql.addFilter(DimTypesEnum.ACCOUNT.getNumber(), accounts.toArray(new String[0]));
		String measure = FacTabFieldDefEnum.FIELD_MONEY.getField();
		// cells are cleared by the dimensions they have
		Map<List<String>, CellSet> byDims = new LinkedHashMap<>();
		// Only cells the query returns are cleared; no others are touched.
		MDResultSet rs = OlapServiceHelper.queryData(sql);
		for (Row row : rs.getRows()) {
			List<String> present = new ArrayList<>();
			List<String> key = new ArrayList<>();
			for (String dim : dims) {
				// A row may have no member in some dimensions, so only the dimensions it has form
				// its key.
				if (row.getString(dim) != null) {
					present.add(dim);
					key.add(row.getString(dim));
				}
			}
			// Rows are grouped by the dimensions they have, and each group is saved with exactly
			// those dimensions; a null value clears the cell.
			byDims.computeIfAbsent(present, d -> new CellSet(d.toArray(new String[0]), new String[]{measure}))
					.set(key.toArray(new String[0]), measure, null);
		}
		for (Map.Entry<List<String>, CellSet> cells : byDims.entrySet()) {
			SaveCommandInfo info = new SaveCommandInfo();
			info.setMeasures(measure);
			info.setDimensions(cells.getKey().toArray(new String[0]));
			OlapServiceHelper.saveData(info, cells.getValue(), cube, false);
		}
	}
}

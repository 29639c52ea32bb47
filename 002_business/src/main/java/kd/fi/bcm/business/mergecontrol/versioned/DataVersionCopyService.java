package kd.fi.bcm.business.mergecontrol.versioned;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.fi.bcm.business.allinone.service.csl.CslCalculator;
import kd.fi.bcm.business.model.FixedItem;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.common.PresetConstant;

/**
 * Copies orgs' data of a year and period from one scenario (the context's: the quoted scenario of
 * a version scenario) into another (the version scenario), when an org's version is taken: every
 * cell of the orgs (all currencies) is copied; the target's cells of the orgs the source no longer
 * has are cleared.
 */
public class DataVersionCopyService {

	private static final DataVersionCopyService INSTANCE = new DataVersionCopyService();

	public static DataVersionCopyService getInstance() {
		return INSTANCE;
	}

	private DataVersionCopyService() {
	}

	/** Copies the data of the context's orgs from its scenario into the target scenario. */
	public void executeService(FixedItem source, SimpleItem targetScene) {
		if (source.getOrgList().isEmpty()) {
			return;
		}
		List<String> dims = CslCalculator.dimensions(source.getModelId());
		// The position of the scenario member in each cell key. Keys from CslCalculator.read
		// follow the order of dims.
		int scene = dims.indexOf(PresetConstant.SCENE_DIM);
		String[] orgs = source.getOrgList().stream().map(SimpleItem::getNumber).toArray(String[]::new);
		Map<String, String[]> filters = new LinkedHashMap<>();
		filters.put(PresetConstant.ENTITY_DIM, orgs);
		filters.put(PresetConstant.FY_DIM, new String[] { source.getFyNum() });
		filters.put(PresetConstant.PERIOD_DIM, new String[] { source.getPeriodNum() });
		// The first read is of the target scenario, to learn which cells it holds now.
		filters.put(PresetConstant.SCENE_DIM, new String[] { targetScene.getNumber() });
		Map<List<String>, BigDecimal> writes = new HashMap<>();
		// Each cell the target holds starts as null. Cells the source also has are overwritten
		// below, so only those the source lacks stay null and get cleared.
		CslCalculator.read(source.getModelNum(), dims, filters).keySet().forEach(key -> writes.put(key, null));
		// The same filter map is reused with only the scenario swapped, so both reads cover the
		// same orgs, year and period.
		filters.put(PresetConstant.SCENE_DIM, new String[] { source.getScenarioNum() });
		CslCalculator.read(source.getModelNum(), dims, filters).forEach((key, value) -> {
			List<String> to = new ArrayList<>(key);
			// The source key is copied and only its scenario member changed, so the value lands on
			// the same cell in the target.
			to.set(scene, targetScene.getNumber());
			writes.put(to, value);
		});
		CslCalculator.write(source.getModelNum(), dims, writes);
	}
}

/*
 * Form plugin for a dialog where the user picks a share company, an invest company and a relation
 * type, and the choice is handed back to the form that opened it. When listeners are registered,
 * the relation type F7 is limited to the relation types stored on the paper template passed as
 * templateId. After new data, the context values passed by the caller are copied into the model.
 * When the invest company F7 opens, its list is narrowed to leaf entities below the unit org that
 * the user may read or write. The OK click returns the ids, or shows an error if either company is
 * empty.
 */
package kd.fi.bcm.formplugin.invest.sheet;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.permission.perm.PermissionServiceImpl;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.DimEntityNumEnum;
import kd.fi.bcm.common.enums.DimTypesEnum;
import kd.fi.bcm.common.enums.SingleF7TypeEnum;
import kd.fi.bcm.common.util.QFBuilder;
import kd.fi.bcm.formplugin.AbstractBaseFormPlugin;

public class InvSheetRelationAddPlugin extends AbstractBaseFormPlugin {
	public static final String UNITORG = "unitorg";
	public static final String SHARECOMPANY = "sharecompany";
	public static final String INVESTCOMPANY = "investcompany";
	public static final String RELATION_TYPE = "relationtype";
	public static final String TEMPLATE_ID = "templateId";
	/**
	 * The only key set up as a single-member F7 in initialize, so only the share company field
	 * gets the LEAF type.
	 */
	private static final List<String> dimKeys = Collections.singletonList("sharecompany");

	@Override
	public void initialize() {
		super.initialize();
		Map<String, SingleF7TypeEnum> map = new HashMap<>();
		// Maps each key in dimKeys to SingleF7TypeEnum.LEAF, then passes the map to
		// initSingleMemberF7.
		asMapF7toType(dimKeys, SingleF7TypeEnum.LEAF, map);
		initSingleMemberF7(map);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btn_ok");
		BasedataEdit investcompanyEdit = getControl(INVESTCOMPANY);
		investcompanyEdit.addBeforeF7SelectListener(this);
		BasedataEdit relationTypeEdit = getControl(RELATION_TYPE);
		Object id = getFormCustomParam(TEMPLATE_ID);
		// The joined path "invrelationtype.fbasedataid" reads the base data ids from the
		// template's invrelationtype field, giving one row per relation type linked to the
		// template.
		String baseDataId = String.join(".", "invrelationtype", "fbasedataid");
		DynamicObjectCollection query = QueryServiceHelper.query("bcm_papertemplate", baseDataId, new QFBuilder("id", "=", id).toArray());
		List<Long> collect = query.stream().map(dy -> dy.getLong(baseDataId)).collect(Collectors.toList());
		QFBuilder qfBuilder = new QFBuilder("id", "in", collect);
		// The relation type F7 can then only offer ids found on that template.
		relationTypeEdit.setQFilters(qfBuilder.toList());
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Map<String, String> f7Key2Dim = new HashMap<>(16);
		f7Key2Dim.put(SHARECOMPANY, DimTypesEnum.INTERCOMPANY.getNumber());
		f7Key2Dim.put(INVESTCOMPANY, DimTypesEnum.ENTITY.getNumber());
		// Serialized into the page cache so the mapping survives between requests: share company
		// maps to the intercompany dimension and invest company to the entity dimension.
		getPageCache().put("f7Key2Dim", toByteSerialized(f7Key2Dim));
		// The casts expect the caller to pass Long values; any other type throws
		// ClassCastException.
		Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
		Long periodId = (Long) this.getView().getFormShowParameter().getCustomParam("period");
		Long fyId = (Long) this.getView().getFormShowParameter().getCustomParam("year");
		Long sceneId = (Long) this.getView().getFormShowParameter().getCustomParam("scenario");
		Long unitorgId = (Long) this.getView().getFormShowParameter().getCustomParam(UNITORG);
		this.getModel().setValue("model", modelId);
		this.getModel().setValue("scenario", sceneId);
		this.getModel().setValue("year", fyId);
		this.getModel().setValue("period", periodId);
		// The unit org is loaded as a full object because the basedata field is set with the
		// object, not the id.
		DynamicObject unitOrgDy = BusinessDataServiceHelper.loadSingle(unitorgId, "bcm_entitymembertree");
		this.getModel().setValue(UNITORG, unitOrgDy);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		super.beforeF7Select(beforeF7SelectEvent);
		String f7Key = beforeF7SelectEvent.getProperty().getName();
		if (INVESTCOMPANY.equals(f7Key)) {
			Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
			Long unitorgId = (Long) this.getView().getFormShowParameter().getCustomParam(UNITORG);
			DynamicObject unitOrgDy = QueryServiceHelper.queryOne("bcm_entitymembertree", "id,cslscheme.id,longnumber", new QFilter[]{new QFilter("id", "=", unitorgId)});
			QFilter qFilter = new QFilter("model", "=", modelId);
			//只取合并对象下的公司
			qFilter.and(new QFilter("cslscheme", "=", unitOrgDy.getLong("cslscheme.id")));
			// Matches only descendants of the unit org: with long number "A!B", "A!B!C" matches,
			// while "A!B" itself and "A!BC" do not.
			qFilter.and(new QFilter("longnumber", "like", unitOrgDy.getString("longnumber") + "!%"));
			qFilter.and(new QFilter("isleaf", "=", "1"));
			String dimNumber = DimTypesEnum.ENTITY.getNumber();
			Long dimensionId = MemberReader.getDimensionIdByNum(modelId, dimNumber);
			// Adds the user's read-or-write permission filter on member id for the entity
			// dimension of this model.
			qFilter.and(PermissionServiceImpl.getInstance().getReadOrWritePermFilter(modelId, dimensionId, DimEntityNumEnum.getEntieyNumByNumber(dimNumber), "id"));
			ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			// Added to the existing list filters, so filters already set on the F7 are kept.
			parameter.getListFilterParameter().getQFilters().add(qFilter);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Map<String, Object> resultMap = new HashMap<>(10);
		DynamicObject shareCompanyDy = (DynamicObject) this.getModel().getValue(SHARECOMPANY);
		DynamicObject investCompanyDy = (DynamicObject) this.getModel().getValue(INVESTCOMPANY);
		DynamicObject relationType = (DynamicObject) this.getModel().getValue(RELATION_TYPE);
		if (Objects.nonNull(shareCompanyDy) && Objects.nonNull(investCompanyDy)) {
			Long shareCompanyId = shareCompanyDy.getLong("id");
			Long investCompanyId = investCompanyDy.getLong("id");
			resultMap.put(SHARECOMPANY, shareCompanyId);
			resultMap.put(INVESTCOMPANY, investCompanyId);
			// The relation type is passed as the whole object and is not checked, so it may be
			// null.
			resultMap.put(RELATION_TYPE, relationType);
			this.getView().returnDataToParent(resultMap);
			this.getView().close();
		} else {
			// Shown when either company is empty; the dialog stays open so the user can pick
			// again.
			this.getView().showErrorNotification(ResManager.loadKDString("数据已过期，请重新选择！", "InvLimSheetPlugin_22", "fi-bcm-formplugin",
					new Object[0]));
		}
	}

}

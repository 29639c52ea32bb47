/*
 * Restores and saves a user's last choices of model, scheme and dimension members on data
 * integration forms. The scheme field lookup and the loaded selection are both cached in
 * ThreadCache, keyed by page id, so repeated calls in one thread reuse them. When new data is
 * created, useSelectAfterCreateNewData fills the given fields from the last stored selection. When
 * the model changes, propertyChangedModelUse caches permissions, reloads that model's stored
 * values into the dimension fields and saves the model choice. When another field changes,
 * propertyChangedUse saves the scheme or hands the key to propertyChangedDimUse, which checks the
 * value against the whitelist and saves it.
 */
package kd.fi.bcm.formplugin.intergration.di.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.model.UserSelectModel;
import kd.fi.bcm.business.serviceHelper.UserSelectServiceHelper;
import kd.fi.bcm.common.enums.ApplicationTypeEnum;
import kd.fi.bcm.fel.common.StringUtils;
import kd.fi.bcm.formplugin.dimension.util.ModelUtil;
import kd.fi.bcm.formplugin.guidemenu.GuidePageUtils;
import kd.fi.bcm.formplugin.util.SingleMemberF7Util;
import kd.fi.bcm.formplugin.util.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;

public class DIUserSelectUtil {

	public static String getModelIdAfterCreateNewData(IFormView formView) {
		// Caching under pageId + "userselect" means later calls in the same thread return the
		// first loaded selection, even if the stored selection has changed since.
		return ThreadCache.get(formView.getPageId()+"userselect", () -> getUserSelectAfterCreateNewData(formView))
				.getModel();
	}

	public static boolean isHasScheme(IFormView formView) {
		return getSchemeProp(formView).isPresent();
	}

	public static Optional<IDataEntityProperty> getSchemeProp(IFormView formView) {
		// Finds the first BasedataProp whose base entity is bcm_isscheme and caches the Optional
		// per page, so isHasScheme and the field name lookups do not rescan the properties.
		return (Optional) ThreadCache.get(formView.getPageId()+"isHasScheme", () ->
				formView.getModel()
						.getDataEntityType()
						.getProperties()
						.stream()
						.filter(e -> e instanceof BasedataProp)
						.filter(e -> "bcm_isscheme".equals(((BasedataProp) e).getBaseEntityId()))
						.findFirst());
	}



	public static UserSelectModel getUserSelectAfterCreateNewData(IFormView formView){
		UserSelectModel userSelectModel = GuidePageUtils.getUserSelectAfterCreateNewData(formView);
		// A selection from the guide page takes precedence. The stored record is queried only when
		// that selection is null.
		if (userSelectModel != null) {
			return userSelectModel;
		}

		ApplicationTypeEnum application = ModelUtil.queryApp(formView);
		DynamicObject dynamicObject = null;
		// The config column is read only when the form has a scheme field. The filters limit the
		// query to the current user's records for this application that have a modify date and a
		// formid of " ".
		dynamicObject = UserSelectServiceHelper.queryUserSelect(
				isHasScheme(formView) ?
				"issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel,config"
				: "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel"
				,
				new QFilter[]{
						new QFilter("modifier", "=", Long.valueOf(RequestContext.get().getUserId())),
						new QFilter("application", "=", application.index),
						new QFilter("modifydate", "is not null", null),
						new QFilter("formid", "=", " ")});

		userSelectModel = UserSelectServiceHelper.transformDynamicObjectToUserSelect(dynamicObject, false);
		// config is parsed from JSON into a map only when the form has a scheme field, a record
		// was found and the text is not empty.
		if (isHasScheme(formView) && dynamicObject != null) {
			String config = dynamicObject.getString("config");
			if (StringUtils.isNotEmpty(config)) {
				userSelectModel.setConfig(JSON.parseObject(config, HashMap.class));
			}
		}

		return userSelectModel;
	}

	/**
	 * 将用户上次的选择应用到新建数据
	 *
	 * @param f7s 需应用上次选择的字段
	 */
	public static void useSelectAfterCreateNewData(IFormView formView, List<String> f7s) {

		UserSelectModel userSelect = getUserSelectAfterCreateNewData(formView);


		formView.getModel().beginInit();

		if (isHasScheme(formView)) {
			String name = getSchemeProp(formView).get().getName();
			Object val = null;
			Map<String, Object> config = userSelect.getConfig();
			// When there is no config, the scheme field is set to null and not left unchanged.
			if (config != null) {
				val = config.get("scheme");
			}
			formView.getModel().setValue(name, val);
			formView.updateView(name);
		}


		if (CollectionUtils.isNotEmpty(f7s)) {
			for (String field : f7s) {
				// The field keys map to the model's own getters: scenario uses getScene and entity
				// uses getOrg. A field outside the known keys is not set but is still refreshed by
				// updateView.
				if (field.equals("model")) {
					formView.getModel().setValue(field, userSelect.getModel());
				} else if ("scenario".equals(field)) {
					formView.getModel().setValue(field, userSelect.getScene());
				} else if ("year".equals(field)) {
					formView.getModel().setValue(field, userSelect.getYear());
				} else if ("period".equals(field)) {
					formView.getModel().setValue(field, userSelect.getPeriod());
				} else if ("entity".equals(field)) {
					formView.getModel().setValue(field, userSelect.getOrg());
				} else if ("cslscheme".equals(field)) {
					formView.getModel().setValue(field, userSelect.getCslScheme());
				} else if ("currency".equals(field)) {
					formView.getModel().setValue(field, userSelect.getCurrency());
				}
				if ("version".equals(field)) {
					formView.getModel().setValue(field, userSelect.getVersion());
				}
				
				formView.updateView(field);
			}
		}


		formView.getModel().endInit();
	}

	public static void propertyChangedModelUse(IFormView formView, List<String> dimKeys) {
		String modelId = UserSelectUtil.getF7SelectId(formView, "model");
		// A null model id means the choice was cleared. The previously cached model id is put
		// back, and "chooseBackModel" records that this happened.
		if (modelId == null) {
			formView.getPageCache().put("chooseBackModel", "true");
			//取消选择:设置模型的值为缓存中的这个模型值
			formView.getModel().setValue("model", formView.getPageCache().get("KEY_MODEL_ID"));

		} else {
			String modelid = formView.getPageCache().get("KEY_MODEL_ID");
			//没有改变模型,不用改变上次选中的值
			if (modelId.equals(modelid)) {
				return;
			}

			// The new model id is cached before the permission caches are built, so it becomes the
			// fallback the next time the model is cleared.
			formView.getPageCache().put("KEY_MODEL_ID", modelId);
			ApplicationTypeEnum applicationTypeEnum = ModelUtil.queryApp(formView);

			//缓存模型下的操作权限
			SingleMemberF7Util.cacheModelPrem(formView.getPageCache(), Long.valueOf(modelId), applicationTypeEnum);
			//缓存模型下的所有维度数据权限
			SingleMemberF7Util.cacheDimPrem(formView.getPageCache(), Long.valueOf(modelId), dimKeys);

			String selectFields = "issummury,id,model,model.id,isadjustlisttype,application,entity,year,period,scenario,currency,modifier,modifydate,onlymodel,formid,version,cslscheme,dmmodel";
			if (isHasScheme(formView)) {
				selectFields += ",config";
			}

			//获取 上次选中的值
			DynamicObject userselect = UserSelectUtil.getUserSelectById(modelId, selectFields,
					applicationTypeEnum);

			formView.getModel().beginInit();

			if (isHasScheme(formView)) {
				String name = getSchemeProp(formView).get().getName();
				String config = userselect == null ? null : userselect.getString("config");
				Long schemeId = null;
				// The scheme id is read from the "scheme" key of the stored config JSON. It stays
				// null when the config is missing or empty, which clears the field.
				if (kd.bos.util.StringUtils.isNotEmpty(config)) {
					JSONObject jsonObject = JSONObject.parseObject(config);
					schemeId = jsonObject.getLong("scheme");
				}
				formView.getModel().setValue(name, schemeId);
				formView.updateView(name);
			}


			for (String key : dimKeys) {
				// A stored "0" counts as no choice and becomes null, as does having no stored
				// record for this model.
				formView.getModel().setValue(key, userselect == null || "0".equals(userselect.getString(key)) ? null : userselect.get(key));
			}
			formView.getModel().endInit();

			// The views are refreshed only after endInit, once every dimension value has been
			// written.
			for (String key : dimKeys) {
				formView.updateView(key);
			}
		}


		// Reached both after a cleared model and after a new model. It is skipped only when the
		// model did not change.
		UserSelectUtil.saveUserSelectWhenModelChange(formView, modelId);
	}

	public static void propertyChangedUse(IFormView formView,String key , DynamicObject newValue,Boolean isOnlyLeaf,Boolean hasCurrency) {
		// A scheme change saves a selection holding only the model, application, modifier and a
		// config map whose sole entry is the scheme id. Every other key goes to the dimension
		// path.
		if ("scheme".equals(key)) {
			String modelId = UserSelectUtil.getF7SelectId(formView, "model");
			if (modelId == null) {
				// Without a chosen model nothing is saved; the inline comment ties this to the
				// linked change fired on first entry.
				return;//首次进入因为联动触发就不保存
			}
			UserSelectModel userSelectModel = new UserSelectModel();
			ApplicationTypeEnum application = kd.fi.bcm.business.dimension.util.ModelUtil.queryApp(formView);
			userSelectModel.setModel(modelId);
			userSelectModel.setOnlyModel(false);
			userSelectModel.setApplication(application);
			userSelectModel.setModifier(RequestContext.get().getUserId());

			if (isHasScheme(formView)) {
				String value = UserSelectUtil.getF7SelectId(formView, getSchemeProp(formView).get().getName());
				Map<String, Object> map = new HashMap<>(16);
				map.put("scheme", value);
				userSelectModel.setConfig(map);
			}

			UserSelectUtil.savetUserSelect(userSelectModel);

		} else {
			
			propertyChangedDimUse(formView, key, newValue,isOnlyLeaf,hasCurrency);
		}

		
		
		
	}

	/**
	 * 返回值:为true表示有权限,否则表示没有权限并已清空该字段的值
	 */
	public static boolean propertyChangedDimUse(IFormView formView, String key, DynamicObject newValue,Boolean isOnlyLeaf,Boolean hasCurrency) {
		// hasCurrency is unboxed when key is not scenario, year or period, so it must not be null
		// then.
		Boolean isSureReturn = Boolean.TRUE;
		String modelId = UserSelectUtil.getF7SelectId(formView, "model");
		if (modelId == null) {
			return isSureReturn;//首次进入因为联动触发就不保存
		}
		
		
		
		//1维度是否能选择白名单校验
		if ("scenario".equals(key) || "year".equals(key) ||
				"period".equals(key) || (hasCurrency && "currency".equals(key))
				|| "entity".equals(key)  || "version".equals(key)) {
			
			// Only these keys go through the whitelist check, and currency only when hasCurrency
			// is true. A rejected value is cleared from the field, but the method still goes on to
			// save the selection below.
			isSureReturn = SingleMemberF7Util.isSureReturn(formView.getPageCache(), key, newValue, isOnlyLeaf);
			
			if (!isSureReturn) {
				formView.getModel().beginInit();
				formView.getModel().setValue(key, null);
				formView.getModel().endInit();
				formView.updateView();
				
			}
		}
		

		//2准备保存到用户选择中
		UserSelectModel userSelectModel = new UserSelectModel();
		ApplicationTypeEnum application = kd.fi.bcm.business.dimension.util.ModelUtil.queryApp(formView);
		userSelectModel.setModel(modelId);
		userSelectModel.setOnlyModel(false);
		userSelectModel.setApplication(application);
		userSelectModel.setModifier(RequestContext.get().getUserId());

		// Each call saves only the dimension that changed. For scenario it also records whether an
		// SP config applies, checked against the period field.
		if ("scenario".equals(key)) {
			userSelectModel.setScene(UserSelectUtil.getF7SelectId(formView, "scenario"));
			boolean hasSPConfig = DimensionServiceHelper.checkSPConfig(false, newValue, Long.parseLong(modelId), formView.getModel(), "period");
			userSelectModel.setSPConfig(hasSPConfig);
		} else if ("year".equals(key)) {
			userSelectModel.setYear(UserSelectUtil.getF7SelectId(formView, "year"));
		} else if ("period".equals(key)) {
			userSelectModel.setPeriod(UserSelectUtil.getF7SelectId(formView, "period"));
		} else if ("currency".equals(key)) {
			userSelectModel.setCurrency(UserSelectUtil.getF7SelectId(formView, "currency"));
		} else if ("entity".equals(key)) {
			userSelectModel.setOrg(UserSelectUtil.getF7SelectId(formView, "entity"));
		} else if ("version".equals(key)) {
			userSelectModel.setVersion(UserSelectUtil.getF7SelectId(formView, "version"));
		}else if ("cslscheme".equals(key)) {
			userSelectModel.setCslScheme(UserSelectUtil.getF7SelectId(formView, "cslscheme"));
		} else {
			// Keys outside the listed dimensions return without saving anything.
			return isSureReturn;
		}
		UserSelectUtil.savetUserSelect(userSelectModel);
		
		return isSureReturn;
	}


}

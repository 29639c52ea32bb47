/*
 * Validates a template dimension-setting form before it is confirmed. For each entity, validate
 * runs checkLessOneRowAndNotNull over the view, page and area entries. That pass records row
 * errors and fills a shared set with every dimension id the rows name; checkAreaRangeValidata also
 * checks and upper-cases each area row's cell range. If no error has been recorded, validate
 * queries the model's dimensions outside that set and reports them together, so each dimension of
 * the model must appear in some entry.
 */
package kd.fi.bcm.opplugin.template;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.fi.bcm.common.util.ExcelUtils;

/**
 * Description:
 *         提交前的校验，确保都录入了消息
 */
public class TemplateDimSettingConfirmValidator extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// Filled by all three entry checks below, so it ends up holding every dimension id
			// used in this entity's view, page and area rows.
			Set<Long> dimIds=new HashSet<>();
			this.checkLessOneRowAndNotNull(dataEntity, "viewentry",ResManager.loadKDString("视点维至少需设置一个维度!","TemplateDimSettingConfirmValidator_0","fi-bcm-opplugin",new Object[0]),dimIds);
			this.checkLessOneRowAndNotNull(dataEntity, "pageentry",ResManager.loadKDString("页面维至少需设置一个维度!","TemplateDimSettingConfirmValidator_1","fi-bcm-opplugin",new Object[0]),dimIds);
			this.checkLessOneRowAndNotNull(dataEntity, "areaentry",ResManager.loadKDString("行列维至少需设置一个范围区域!","TemplateDimSettingConfirmValidator_2","fi-bcm-opplugin",new Object[0]),dimIds);
			// The validate result is shared by all entities, so the leftover check runs only while
			// no error has been recorded for this or any earlier entity, and only if some
			// dimension was collected.
			if(this.getValidateResult()!=null&&this. getValidateResult().isSuccess()&&dimIds.size()>0){
				ORM orm = ORM.create();
				QFilter q1 = new QFilter("model", "=", dataEntity.getDataEntity().getLong("model"));
				// Dimensions of the template's model not used in any view, page or area row are
				// reported as unselected.
				QFilter q2 = new QFilter("id", "not in", dimIds.toArray(new Long[]{}));
				QFilter[] filters = new QFilter[] { q1 ,q2 };
				DynamicObjectCollection coll = orm.query("bcm_dimension", "id,number,name,shortnumber", filters);
				StringBuilder msg=new StringBuilder(ResManager.loadKDString("行列维设置中,还存在维度:","TemplateDimSettingConfirmValidator_3","fi-bcm-opplugin",new Object[0]));
				if (coll.size()>0) {
					for (DynamicObject d:coll) {
						msg.append('[').append(d.getString("name")).append("]、");
					}
					// Drops the separator after the last name, so leftover dimensions A and B give
					// "[A]、[B]" followed by the not-selected text.
					msg.deleteCharAt(msg.length()-1);
					msg.append(ResManager.loadKDString("未选择!","TemplateDimSettingConfirmValidator_4","fi-bcm-opplugin",new Object[0]));
					this.addErrorMessage(dataEntity, msg.toString());
				}
			}
		}
			
    }
    /**
     * Adds an error when the entry is null, and for areaentry also when it has no rows; empty view
     * and page entries pass here. Each row's dimensions are added to dimIds even when its member
     * or range is missing.
     */
    private void checkLessOneRowAndNotNull(ExtendedDataEntity dataEntity, String entryKey,String errMsg,Set<Long> dimIds){
    	DynamicObject dynaObj = dataEntity.getDataEntity();
        DynamicObjectCollection entry = dynaObj.getDynamicObjectCollection(entryKey);
        if(entry==null||(entry.size()<1&&"areaentry".equals(entryKey))){
        	this.addErrorMessage(dataEntity,errMsg);
        }else{//验证不能为空
        	for (DynamicObject row:entry) {
        		Object o=null;
        		// Each branch stops at the first failing field, so a row gets at most one
        		// required-field error; the area range format check still runs on its own.
        		switch (entryKey) {
				case "viewentry":
					o = row.get("viewdimension");
					if (o==null) {
						this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("视点维设置中第%s行维度不能为空","TemplateDimSettingConfirmValidator_5","fi-bcm-opplugin",new Object[0]),row.getInt("seq")));
					}else if(row.get("viewmemb")==null&&row.get("viewmemb_Id")==null){//成员必须设置一个
						this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("视点维设置中第%s行维度成员不能为空","TemplateDimSettingConfirmValidator_7","fi-bcm-opplugin",new Object[0]),row.getInt("seq")));
					}
					this.collectDimIds(t->t.get("viewdimension")!=null, dimIds, row, "viewdimension", "viewdimension",false);
					break;
				case "pageentry":
					o = row.get("pagedimension");
					if (o==null) {
						this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("页面维设置中第%s行维度不能为空","TemplateDimSettingConfirmValidator_8","fi-bcm-opplugin",new Object[0]),row.getInt("seq")));
					}else if(row.get("pagememb")==null||row.getDynamicObjectCollection("pagememb").size()==0){//成员必须设置一个
						this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("页面维设置中第%s行维度成员不能为空","TemplateDimSettingConfirmValidator_6","fi-bcm-opplugin",new Object[0]),row.getInt("seq")));
					}
					this.collectDimIds(t->t.get("pagedimension")!=null, dimIds, row, "pagedimension", "pagedimension",false);
					break;
				case "areaentry":
					o = row.get("rowdim");
					if (o==null||row.getDynamicObjectCollection("rowdim").size()==0) {
						this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("行列维设置中第%s行维度不能为空","TemplateDimSettingConfirmValidator_9","fi-bcm-opplugin",new Object[0]),row.getInt("seq")));
					}else if(row.get("coldim")==null||row.getDynamicObjectCollection("coldim").size()==0) {
						this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("行列维设置中第%s行维度不能为空","TemplateDimSettingConfirmValidator_9","fi-bcm-opplugin",new Object[0]),row.getInt("seq")));
					}else {
						if(StringUtils.isEmpty(row.getString("arearange"))) {
							this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("行列维设置中第%s行区域范围不能为空","TemplateDimSettingConfirmValidator_10","fi-bcm-opplugin",new Object[0]),row.getInt("seq")));
						}else if(StringUtils.isEmpty(row.getString("startpoint"))){
							this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("行列维设置中第%s行数据开始单元格位置不能为空","TemplateDimSettingConfirmValidator_11","fi-bcm-opplugin",new Object[0]),row.getInt("seq")));
						};
					}
					// Row and column dimensions are multi-select, so ids come from each selected
					// item's FBasedataId reference.
					this.collectDimIds(t->t.get("rowdim")!=null&&t.getDynamicObjectCollection("rowdim").size()>0, dimIds, row,"rowdim","FBasedataId",true);
					this.collectDimIds(t->t.get("coldim")!=null&&t.getDynamicObjectCollection("coldim").size()>0, dimIds, row,"coldim","FBasedataId",true);
					//校验arearange是否合法
					checkAreaRangeValidata(dataEntity,row);
					break;
				}
        	}
        }
    }
    /**
     * Requires exactly two colon-separated cells: "a1:c10" splits into "a1" and "c10", while "A1"
     * or "A1:B2:C3" is rejected. ExcelUtils.checkPosValidata then returns an empty string for
     * acceptable ends, or text that is appended to the error.
     */
    private void checkAreaRangeValidata(ExtendedDataEntity dataEntity,DynamicObject row) {
    	String areaRange=row.getString("arearange");
    	String startPoint=row.getString("startpoint");
    	String[] split = areaRange.split(":");
    	if(split.length!=2) {
    		this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("行列维设置中第%d行区域范围设置错误,至少包含开始和结束单元格位置!","TemplateDimSettingConfirmValidator_12","fi-bcm-opplugin",new Object[0]),row.getInt("seq")));
    	}else {
    		String msg = ExcelUtils.checkPosValidata(split[0], split[1], startPoint);
    		if(msg.length()>0) {
    			this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("行列维设置中第%d行区域范围设置错误,%s","TemplateDimSettingConfirmValidator_13","fi-bcm-opplugin",new Object[0]),row.getInt("seq"),msg));
    		}
    	}
    	// Upper-cases only while no error has been recorded, turning "a1:c10" into "A1:C10" in the
    	// row; Locale.ENGLISH keeps the mapping independent of the default locale.
    	if (this.getValidateResult().isSuccess()) {
    		row.set("arearange", areaRange.toUpperCase(Locale.ENGLISH));
    		row.set("startpoint", startPoint.toUpperCase(Locale.ENGLISH));
    	}
    }
    /**
     * In multi-select mode each item of the colKey collection adds the id of its itemKey
     * reference; otherwise the single reference in colKey adds its id. Rows failing the predicate
     * add nothing.
     */
    private void collectDimIds(Predicate<DynamicObject> p,Set<Long> ids,DynamicObject row,String colKey,String itemKey,boolean isMultiSelected) {
    	if(isMultiSelected) {
    		if(p.test(row)) {//判断是否存在维度
        		DynamicObjectCollection tempColl = row.getDynamicObjectCollection(colKey);
        		for(DynamicObject d:tempColl)
        			ids.add(d.getDynamicObject(itemKey).getLong("id"));
        	}
    	}else {
    		if(p.test(row))//判断是否存在维度
				ids.add(row.getDynamicObject(colKey).getLong("id"));
    	}
    	
    }
    @Override
    public String getEntityKey() {
        return "bcm_template_dimsetting";
    }
}

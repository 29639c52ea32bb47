/*
 * Registers a save validator that checks each data entity whose "model" is set; entities without a
 * model get no checks at all. For such an entity it first checks the "number" code against
 * BCMNumberRule, then checks each row of the "invelimtplentry" collection for dimension fields
 * that the model requires. Errors are added to the entity and nothing stops early, so a bad code
 * and every missing field in every row are reported together. The two per-model dimension flags
 * are computed in validate() and passed into the row check.
 */
package kd.fi.bcm.opplugin.invtemplate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 投资抵销分录保存校验
 */
public class InvSheetTplEntrySaveOp extends AbstractOperationServicePlugIn {

	
	 public static final String FI_BCM_OPPLUGIN = "fi-bcm-opplugin";
	    /**
	     * Maps the keys dim1 to dim6 to the row property names userdefine1 to userdefine6; the row
	     * check first turns a user-defined dimension number into one of these keys through
	     * numMapped, then uses this map to find which row field to read.
	     */
	    private final Map<String, String> userdefineMap2Nums = new HashMap<String, String>();
		/**
		 * Property that holds the code checked by numberRule; the template save operation uses
		 * "billno" for the same constant.
		 */
		private static final String NUMBER = "number";

		
		public InvSheetTplEntrySaveOp(){
			userdefineMap2Nums.put("dim1", "userdefine1");
			userdefineMap2Nums.put("dim2", "userdefine2");
			userdefineMap2Nums.put("dim3", "userdefine3");
			userdefineMap2Nums.put("dim4", "userdefine4");
			userdefineMap2Nums.put("dim5", "userdefine5");
			userdefineMap2Nums.put("dim6", "userdefine6");
		}
		@Override
		public void onAddValidators(AddValidatorsEventArgs e) {
			super.onAddValidators(e);
			e.addValidator(new AbstractValidator() {
	            public void validate() {

	                ExtendedDataEntity[] dataEntities = this.getDataEntities();

	                for(ExtendedDataEntity dataEntity:dataEntities){

	                    DynamicObject dyn = dataEntity.getDataEntity();

	                    DynamicObject model = dyn.getDynamicObject("model");
	                    // The short-circuit keeps getLong from being called on a null model, so
	                    // both flags are false when no model is set.
	                    boolean existAuditTrail = model != null && MemberReader.isExistAuditTrailDimension(model.getLong("id"));
	                    boolean existChangeType = model != null && MemberReader.isExistChangeTypeDimension(model.getLong("id"));
	                    if(model != null){
	                    	  // The code rule runs before the row checks, and both only add
	                    	  // messages, so one entity can collect errors from both.
	                    	  numberRule(dataEntity);
	                          entryRowsDimCheck(dataEntity, dyn, model, existAuditTrail, existChangeType);
	                    }
	                }
	            }

				private void entryRowsDimCheck(ExtendedDataEntity dataEntity, DynamicObject dyn, DynamicObject model,
						boolean existAuditTrail, boolean existChangeType) {
					 // Keyed by dimension number; each value is a dim1 to dim6 key that
					 // userdefineMap2Nums turns into a row property.
					 Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(model.getLong("id"));
	            	 boolean isspptdatasort=model.getBoolean("isspptdatasort");
	            	 boolean isspptmultrule=model.getBoolean("isspptmultrule");
	            	 boolean existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(model.getLong("id"));
	            	 List<String> userDefineds =DimensionServiceHelper.getUserDefineDimensionNumListByModel(model.getLong("id"));
	                 DynamicObjectCollection invTplEntry = dyn.getDynamicObjectCollection("invelimtplentry");
					if(invTplEntry != null && invTplEntry.size() > 0 ){
						int index = 1;
						for(DynamicObject row : invTplEntry){
							// Template takes the 1-based row number as %1$d and the field label as
							// %2$s.
							String msg = ResManager.loadKDString("请填写“投资抵销分录”第%1$d行“%2$s”字段", "InvTemplateSaveOp_0", FI_BCM_OPPLUGIN);
							if(existChangeType){
								if(row.get("changetype") == null){
									addErrorMessage(dataEntity, String.format(msg,index,ResManager.loadKDString("变动类型", "InvTemplateSaveOp_7", FI_BCM_OPPLUGIN)));
								}
							}
							if(existAuditTrail){
								if(row.get("audittrail") == null){
									addErrorMessage(dataEntity, String.format(msg,index,ResManager.loadKDString("审计线索", "InvTemplateSaveOp_8", FI_BCM_OPPLUGIN)));
								}
							}
							if(isspptdatasort){
								if(row.get("datasource")==null){
									addErrorMessage(dataEntity, String.format(msg,index,ResManager.loadKDString("数据分类", "InvTemplateSaveOp_1", FI_BCM_OPPLUGIN)));
								}
							}
							if(isspptmultrule){
								if(row.get("multigaap")==null){
									addErrorMessage(dataEntity,String.format(msg,index, ResManager.loadKDString("准则","InvTemplateSaveOp_2", FI_BCM_OPPLUGIN)));
								}
							}
							if(existsMyCompanyDim){
								if(row.get("commycompany") == null){
									addErrorMessage(dataEntity,String.format(msg,index,ResManager.loadKDString("我方组织", "InvTemplateSaveOp_3", FI_BCM_OPPLUGIN)));
								}
							}
							// For each user-defined dimension of the model, the row's mapped field
							// must be set; for example, if numMapped maps a dimension number to
							// "dim2", the row's "userdefine2" value is checked, and the error uses
							// the dimension number itself as the label.
							for(int i = 1; i <= userDefineds.size(); i++){
						    	   if(row.get(userdefineMap2Nums.get(numMapped.get(userDefineds.get(i - 1)))) == null){
						    		   addErrorMessage(dataEntity,String.format(msg,index,userDefineds.get(i - 1)));
						    	   }
						    	   
						       }
							// Row numbers in messages start at 1 and follow the collection order.
							index++;
						}
					}else{
						// A null or empty entry collection produces a single error instead of any
						// per-row messages.
						addErrorMessage(dataEntity,ResManager.loadKDString("请至少填写一行投资抵销分录。", "InvTemplateSaveOp_4", FI_BCM_OPPLUGIN));
					}
				}
				
				private void numberRule(ExtendedDataEntity dataEntity) {

					DynamicObject dy=dataEntity.getDataEntity();


					String number = dy.getString(NUMBER) ;


					// A blank code skips the rule check, so an empty number passes here, whereas
					// the template save operation reports an empty code as an error.
					if(StringUtils.isNotEmpty(number)){


						if(!BCMNumberRule.checkNumber(number)){

							addErrorMessage(dataEntity,

									ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "InvTemplateSaveOp_9", FI_BCM_OPPLUGIN));

						} 

					}


				}
	        });
		}


}

/*
 * Registers a save validator for elimination templates, and it only checks entities whose "model"
 * is set. For a new entity, one not loaded from the database, it first checks the "billno" code
 * format. It then checks that no other template in the same model has the same billno, and a
 * duplicate adds a fatal error and skips the entry checks. Otherwise each row of "invelimtplentry"
 * is checked for the dimension fields the model requires. For templates flagged as adjustment, it
 * also checks the rows' "entitycomb" value.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.business.util.BCMNumberRule;
import kd.fi.bcm.common.cache.MemberReader;

/**
 * 投资抵销模板保存校验
 */
public class InvTemplateSaveOp extends AbstractOperationServicePlugIn {

	
	 public static final String FI_BCM_OPPLUGIN = "fi-bcm-opplugin";
	    /**
	     * Maps dim1 to dim6 to the row properties userdefine1 to userdefine6; used with numMapped
	     * to find which row field holds each user-defined dimension.
	     */
	    private final Map<String, String> userdefineMap2Nums = new HashMap<String, String>();
		/**
		 * The code property here is "billno", which is also the field that uniCheck compares.
		 */
		private static final String NUMBER = "billno";

		
		public InvTemplateSaveOp(){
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
	                    boolean existAuditTrail = model != null && MemberReader.isExistAuditTrailDimension(model.getLong("id"));
	                    boolean existChangeType = model != null && MemberReader.isExistChangeTypeDimension(model.getLong("id"));

	                    if(model != null){
	                    	// getFromDatabase is false only for an entity that has not been saved
	                    	// yet, so an edited existing template does not have its code checked
	                    	// against the rule again.
	                    	boolean bFromDb=dyn.getDataEntityState().getFromDatabase();
	                    	if(!bFromDb){
	                    		numberRule(dataEntity);
	                    	}
	                    	
	                        // uniCheck returns true when it found a duplicate; in that case the
	                        // entry checks are skipped, and only the duplicate error and any
	                        // code-rule error are reported.
	                        if(!uniCheck(dataEntity,dyn,model)){
		                        entryDimCheck(dataEntity, dyn, model,existAuditTrail,existChangeType);
		                        
	                        }
	                    }
	                }
	            }

				private void entryDimCheck(ExtendedDataEntity dataEntity, DynamicObject dyn, DynamicObject model,boolean existAuditTrail, boolean existChangeType) {
					 Map<String, String> numMapped = DimensionServiceHelper.getDimensionNumMapped(model.getLong("id"));
	            	 boolean isspptdatasort=model.getBoolean("isspptdatasort");
	            	 boolean isspptmultrule=model.getBoolean("isspptmultrule");
	            	 // The adjustment flag comes from the template itself, while the data-sort and
	            	 // multi-rule flags come from the model.
	            	 boolean isAdjustment=dyn.getBoolean("adjustment");
	            	 boolean existsMyCompanyDim = DimensionServiceHelper.existsMyCompanyDim(model.getLong("id"));
	            	 List<String> userDefineds =DimensionServiceHelper.getUserDefineDimensionNumListByModel(model.getLong("id"));
	                 DynamicObjectCollection invTplEntry = dyn.getDynamicObjectCollection("invelimtplentry");
					if(invTplEntry != null && invTplEntry.size() > 0 ){
						int index = 1;
						for(DynamicObject row : invTplEntry){
							// Placeholders are the 1-based row number (%1$d) and the field label
							// (%2$s).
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
							// For example, if numMapped maps a user-defined dimension number to
							// "dim3", the row's "userdefine3" must be set, and the message names
							// the dimension number.
							for(int i = 1; i <= userDefineds.size(); i++){
						    	   if(row.get(userdefineMap2Nums.get(numMapped.get(userDefineds.get(i - 1)))) == null){
						    		   addErrorMessage(dataEntity,String.format(msg,index,userDefineds.get(i - 1)));
						    	   }
						    	   
						       }
							// Only for adjustment templates: a row whose "entitycomb" equals "2"
							// gets an error that names its 1-based row number.
							if(isAdjustment){
								if("2".equals(row.get("entitycomb"))){
									addErrorMessage(dataEntity,String.format(ResManager.loadKDString("调整类模板，第%d行“组织”字段只能选择投资单位", "InvTemplateSaveOp_5", FI_BCM_OPPLUGIN),index));
								}
							}	
							// Counts rows from 1 so that messages match the row order the user
							// sees.
							index++;
						}
					}else{
						// A null or empty entry collection yields one error instead of per-row
						// messages.
						addErrorMessage(dataEntity,ResManager.loadKDString("请至少填写一行投资抵销分录。", "InvTemplateSaveOp_4", FI_BCM_OPPLUGIN));
					}
				}
				// Returns true and adds a fatal error when another bcm_invelimtemplate record in
				// the same model has the same billno. The "id != current id" condition keeps a
				// template already saved from matching itself when it is saved again.
				private boolean uniCheck(ExtendedDataEntity dataEntity, DynamicObject dyn, DynamicObject model) {
					String billno=dyn.getString("billno");
					Object id = dyn.get("id");
					QFilter qf=new QFilter("billno","=",billno);
					qf.and("model","=",model.get("id"));
					qf.and("id","!=",id);
					boolean isExsist=QueryServiceHelper.exists("bcm_invelimtemplate",qf.toArray());
					if(isExsist){
						String numbermsg = ResManager.loadKDString("\"单据编号\"已存在，请修改。", "InvTemplateSaveOp_6", FI_BCM_OPPLUGIN);
						addFatalErrorMessage(dataEntity,numbermsg);
						return true;
					}
					return false;
				}
				
				private void numberRule(ExtendedDataEntity dataEntity) {

					DynamicObject dy=dataEntity.getDataEntity();


					String number = dy.getString(NUMBER) ;


	               // Unlike the entry save operation, an empty billno fails here with the same
	               // message as a billno that breaks the rule.
	               if(StringUtils.isEmpty(number)||!BCMNumberRule.checkNumber(number)){


							addErrorMessage(dataEntity,

									ResManager.loadKDString("编码不可包含半角数字、半角字母、半角小数点、半角横线和半角下划线以外的字符，不可以半角小数点、半角横线和半角下划线开头，小数点之间必须有其他字符，请修改后重试。", "InvTemplateSaveOp_9", FI_BCM_OPPLUGIN));

						} 

					


				}
	        });
		}


}

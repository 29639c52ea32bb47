/*
 * Checks a template member-setting form before submission, in a different way for each of its two
 * entries. In rowdimentry, each row's member fields must be either all filled or all empty. In
 * coldimentry, each member…_id field must be set on all rows or on none. Each check reports at
 * most one error per entry, stopping at the first violation.
 */
package kd.fi.bcm.opplugin.template;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * Description:
 *         提交前的校验，确保都录入了消息
 */
public class TemplateMembSettingValidator extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			this.checkRowMembNotAllowtoNull(dataEntity, "rowdimentry");
			this.checkColMembNotAllowtoNull(dataEntity, "coldimentry");
		}
    }
    /**
     * Member property names are read once from the first row's type, which all rows share; names
     * ending in "_id" are skipped so each member is counted once.
     */
    private void checkRowMembNotAllowtoNull(ExtendedDataEntity dataEntity, String entryKey){
    	DynamicObject dynaObj = dataEntity.getDataEntity();
        DynamicObjectCollection entry = dynaObj.getDynamicObjectCollection(entryKey);
        String tips="coldimentry".equals(entryKey)?ResManager.loadKDString("列维成员设置中","TemplateMembSettingValidator_0","fi-bcm-opplugin",new Object[0]):ResManager.loadKDString("行维成员设置中","TemplateMembSettingValidator_1","fi-bcm-opplugin",new Object[0]);
    	DataEntityPropertyCollection pc=null;
    	Set<String> propNames=new HashSet<>();
    	for (DynamicObject o : entry) {
    		if(pc==null) {//收集成员属性，排除_id属性
    			pc = o.getDataEntityType().getProperties();
        		for(IDataEntityProperty p:pc) {
					if(p!=null&&p.getName().startsWith("member")&&!p.getName().endsWith("_id"))
						propNames.add(p.getName());
				}
    		}
    		// Counts the filled member fields: with three fields and two set, dimSize is 2,
    		// neither 0 nor 3, so the row is reported as partly filled.
    		int dimSize=propNames.size();
			for (String p : propNames) {
				if (o.get(p)==null) 
					dimSize--;
			}
			if(dimSize!=0&&dimSize!=propNames.size()) {
				this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("%1$s第%2$s行维度成员不能为空!","TemplateMembSettingValidator_2","fi-bcm-opplugin",new Object[0]),tips,o.getInt("seq")));
				break;
			}
    	}
    }
    /**
     * Here each member…_id property is judged across all rows instead. With four rows and
     * member1_id set on two, checkSize drops to 2, neither 0 nor 4, so an error is raised. An id
     * of 0 counts as unset, like null, and an empty entry is skipped.
     */
    private void checkColMembNotAllowtoNull(ExtendedDataEntity dataEntity, String entryKey){
    	DynamicObject dynaObj = dataEntity.getDataEntity();
        DynamicObjectCollection entry = dynaObj.getDynamicObjectCollection(entryKey);
        String tips="coldimentry".equals(entryKey)?ResManager.loadKDString("列维成员设置中","TemplateMembSettingValidator_0","fi-bcm-opplugin",new Object[0]):ResManager.loadKDString("行维成员设置中","TemplateMembSettingValidator_1","fi-bcm-opplugin",new Object[0]);
    	DataEntityPropertyCollection pc=null;
    	if(entry.size()>0) {
    		pc = entry.get(0).getDataEntityType().getProperties();
        	Set<String> propNames=new HashSet<>();
    		for(IDataEntityProperty p:pc) {
				if(p!=null&&p.getName().startsWith("member")&&p.getName().endsWith("_id"))
					propNames.add(p.getName());
			}
    		int dimSize=entry.size();
    		for (String pn : propNames) {
    			int checkSize=dimSize;
    			for (final DynamicObject o : entry) 
    				if (o.get(pn)==null||o.getLong(pn)==0) 
    					checkSize--;
    			if(checkSize!=0&&checkSize!=dimSize) {
    				this.addErrorMessage(dataEntity,String.format(ResManager.loadKDString("%s列上只要设置了一个维度成员,则该列上所有维度都需设置成员!","TemplateMembSettingValidator_4","fi-bcm-opplugin",new Object[0]),tips));
    				break;
    			}
    		}
    	}
    }
    @Override
    public String getEntityKey() {
        return "bcm_template_membsetting";
    }
}

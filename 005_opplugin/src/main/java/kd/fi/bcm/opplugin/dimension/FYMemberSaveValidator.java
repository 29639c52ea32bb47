/*
 * Adds a fiscal-year rule on top of the parent member validation. When the member is not stored as
 * shared and DimensionUtil reports that it is being added under a general fiscal year, its number
 * may not start with "FY" or "fy". The error is attached to the first data entity.
 */
package kd.fi.bcm.opplugin.dimension;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.formplugin.dimension.util.DimensionUtil;

public class FYMemberSaveValidator extends DimensionMemberSaveValidator {

	@Override
	public void validate() {
		super.validate();
        
        StringBuilder msg = new StringBuilder();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObject dot = dataEntities[0].getDataEntity();
        String actionName = dot.getString("addtext");
        long id = dot.getLong("listselectedrowid");
        
        //先判断是否是从一般财年添加的成员，若是一般财年，则不能用FY作为前缀
        String number = dot.getString("number");
        String storagetype = dot.getString("storagetype");
        if(!StorageTypeEnum.SHARE.getOIndex().equals(storagetype)) {
	        msg.append(isGeneralNumFYCorrect(actionName, id, number));
        }
        
        if (msg.length() > 0) {
            addErrorMessage(dataEntities[0], msg.toString());
        }
	}

	private String isGeneralNumFYCorrect(String actionName, long id, String number) {
		if(DimensionUtil.isAddGeneralFY(this.getClass().getName(), actionName, id)) {
			// Only these two spellings are matched, so a mixed-case prefix such as "Fy" passes; a
			// non-general add returns an empty string and no error is added.
			if(number.startsWith("FY") || number.startsWith("fy") ) {
				return ResManager.loadKDString("一般财年成员的成员编码不可以“FY”作为前缀", "FYMemberSaveValidator_0", "fi-bcm-opplugin", new Object[]{});
			}
		}
		return "";
	}
}

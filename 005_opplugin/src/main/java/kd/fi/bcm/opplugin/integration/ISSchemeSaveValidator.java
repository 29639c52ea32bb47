/*
 * Validates each scheme record before it is saved. First, when an expiring date is set, it must
 * not fall before the effective date. Next, the record's validity period must not overlap the
 * records under the same model and number whose version is exactly one above or one below its own.
 * Finally, the number must consist of word characters only. All errors found for a record are
 * reported, not just the first.
 */
package kd.fi.bcm.opplugin.integration;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class ISSchemeSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dataObject = dataEntity.getDataEntity();
            // The expiring date is optional, and a null value means the period is open-ended, so
            // the date order is only checked when it is present.
            if(dataObject.getDate("expiringdate") != null){
                if (dataObject.getDate("effectivedate").after(dataObject.getDate("expiringdate"))) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("填写的“失效日期”不能早于“生效日期”。",
                            "ISSchemeSaveValidator_0", "fi-bcm-opplugin"));
                }
            }

            //校验有效期是否重叠
            QFBuilder qFilter = new QFBuilder("model", "=", dataObject.getLong("model_id"));
            qFilter.add("number","=",dataObject.getString("number"));
            qFilter.add("id", "!=", dataObject.getLong("id"));
            // Only the two adjacent versions are compared. For example, version 2 is checked
            // against 1 and 3, but never against 4.
            qFilter.add("versionnumber","in",new BigDecimal[]{dataObject.getBigDecimal("versionnumber").add(new BigDecimal(1)),dataObject.getBigDecimal("versionnumber").add(new BigDecimal(-1))});
            // The query excludes the record's own id, so re-saving an existing record does not
            // compare it with itself.
            DynamicObjectCollection schemes = QueryServiceHelper.query("bcm_isscheme", "effectivedate,expiringdate,versionnumber", qFilter.toArray(), "versionnumber");
            for (DynamicObject existingScheme: schemes) {
                boolean iscovered = false;
                Calendar time1 = Calendar.getInstance();
                Calendar time2 = Calendar.getInstance();
                // For an earlier version, there is an overlap if it never expires, or if it
                // expires on or after this record's effective date. Ending on the same day counts
                // as an overlap.
                if(existingScheme.getBigDecimal("versionnumber").compareTo(dataObject.getBigDecimal("versionnumber")) < 0)
                {
                    if(existingScheme.getDate("expiringdate") == null)
                    {
                        iscovered = true;
                    }
                    else {
                        time1.setTime(existingScheme.getDate("expiringdate"));
                        time2.setTime(dataObject.getDate("effectivedate"));
                        iscovered = (time1.compareTo(time2) >= 0);
                    }
                }
                else{
                    if(dataObject.getDate("expiringdate") == null)
                    {
                        iscovered = true;
                    }
                    else {
                        time1.setTime(existingScheme.getDate("effectivedate"));
                        time2.setTime(dataObject.getDate("expiringdate"));
                        iscovered = (time1.compareTo(time2) <= 0);
                    }
                }
                if(iscovered){
                    // The version label has one decimal place, so version 2 is shown as "V2.0".
                    this.addErrorMessage(dataEntity,  String.format(ResManager.loadKDString("有效期间与版本%s重叠，请修改后重试。", "ISSchemeSaveValidator_1", "fi-bcm-opplugin"), String.format("V%.1f", existingScheme.getBigDecimal("versionnumber").floatValue())));
                }
            }
            // With matches(), the whole number must be one or more word characters. An empty
            // number therefore fails, and so does a number containing a hyphen.
            String regEx="^\\w+$";
            Pattern p=Pattern.compile(regEx);
            Matcher m=p.matcher(dataObject.getString("number"));
            if(!m.matches()){
                this.addErrorMessage(dataEntity, ResManager.loadKDString("编码不可包含数字，字母和下划线以外的字符，请修改后重试。", "ISSchemeSaveValidator_2", "fi-bcm-opplugin"));
            }
        }
    }


}

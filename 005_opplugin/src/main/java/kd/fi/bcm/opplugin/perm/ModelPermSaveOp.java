/*
 * Logs the model-administrator changes made by a save and fills the record's username field with
 * the joined names of all administrators. The first data entity is compared with its stored copy:
 * incoming user numbers missing from the stored entries are additions, and stored numbers missing
 * from the incoming ones are removals. One batch of operation logs is written. The first user's
 * multilingual name object holds the joined names for a time, and the original values are written
 * back to it at the end.
 */
package kd.fi.bcm.opplugin.perm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.util.OperationLogUtil;
import kd.fi.bcm.opplugin.AbstractBcmBaseOpServicePlugin;

/**
 *
 * @Description 模型管理员保存操作插件
 */
public class ModelPermSaveOp extends AbstractBcmBaseOpServicePlugin {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject modelPerm = e.getDataEntities()[0];

        // The stored record is loaded by the incoming record's id, so its entries give the
        // administrators as they were before this save.
        DynamicObject oldPerm = BusinessDataServiceHelper.loadSingle(Long.valueOf(modelPerm.getLong("id")),modelPerm.getDynamicObjectType());
        DynamicObjectCollection newPermEntry = modelPerm.getDynamicObjectCollection("modelpermentry");

        List<AppLogInfo> logInfoList = new ArrayList<>(10);
        // 原管理员：编码 -> 名称
        Map<String, String> oldMap = new HashMap<>(16);
        // 新管理员编码
        Set<String> newPermNum = new HashSet<>(16);
        oldPerm.getDynamicObjectCollection("modelpermentry").forEach(o->{
            DynamicObject user = o.getDynamicObject("eusers");
            oldMap.put(user.getString("number"), user.getString("name"));
        });

        // The first incoming user's multilingual name is the accumulator for the joined list.
        // get(0) needs at least one entry, which ModelPermSaveValidator requires. Its values are
        // first copied into localeValueMap so they can be restored later.
        OrmLocaleValue localeValue = (OrmLocaleValue) newPermEntry.get(0).getDynamicObject("eusers").get("name");
        Map<String, String> localeValueMap = new HashMap<String, String>(localeValue.size());
        Iterator<Map.Entry<String, String>> localeIte = localeValue.entrySet().iterator();
        StringBuilder addDesc = new StringBuilder(), removeDes = new StringBuilder();
        while (localeIte.hasNext()){
            Map.Entry<String, String> next = localeIte.next();
            localeValueMap.put(next.getKey(), next.getValue());
        }
        for (int i=0; i<newPermEntry.size(); i++) {
            DynamicObject user =  newPermEntry.get(i).getDynamicObject("eusers");
            newPermNum.add(user.getString("number"));
            String number = user.getString("number");
            OrmLocaleValue name = (OrmLocaleValue) user.get("name");
            // A number that is absent from the stored entries counts as newly assigned and adds
            // text such as "U02-B " to addDesc.
            if (!oldMap.containsKey(user.getString("number"))){
                addDesc.append(number).append("-").append(name).append(" ");
            }
            // Each entry after the first appends "、" and its name to the accumulator, once per
            // locale. Users A, B and C therefore give "A、B、C" for every locale that the first
            // user's name has.
            if(i!=0){
                Iterator<Map.Entry<String, String>> iterator = name.entrySet().iterator();
                while (iterator.hasNext()){
                    StringBuilder sb=new StringBuilder(3);
                    Map.Entry<String, String> next = iterator.next();
                    String key=next.getKey(), value=next.getValue();
                    String localeId = localeValue.get(key);
                    localeValue.setItem(key, sb.append(localeId).append("、").append(value).toString());
                }
            }
        }
        String op1 = ResManager.loadKDString("指定管理员", "ModelPermSaveOp_0", "fi-bcm-opplugin", new Object[0]);
        String op2 = ResManager.loadKDString("移除管理员", "ModelPermSaveOp_1", "fi-bcm-opplugin", new Object[0]);
        String modelName = oldPerm.getString("model.shownumber") + " " + oldPerm.getString("model.name");
        if (addDesc.length()>0){
            logInfoList.add(OperationLogUtil.buildLogInfo(op1, String.format(ResManager.loadKDString("%1$s，指定管理员%2$s成功。","ModelPermSaveOp_2","fi-bcm-opplugin",new Object[0]),modelName ,addDesc.toString()),null, billEntityType.getName()));
        }
        // Stored numbers not in the new set are removals. Because oldMap is a HashMap, their order
        // in the text follows hash order, not entry order.
        oldMap.forEach((k,v)->{
                    if (!newPermNum.contains(k)){
                        removeDes.append(k).append("-").append(v).append(" ");
                    }
                });
        if (removeDes.length()>0){
            logInfoList.add(OperationLogUtil.buildLogInfo(op2, String.format(ResManager.loadKDString("%1$s，移除管理员%2$s成功。","ModelPermSaveOp_3","fi-bcm-opplugin",new Object[0]),modelName ,removeDes.toString()),null, billEntityType.getName()));
        }
        // When nothing was added or removed, one log still records that the save happened without
        // changes.
        if (addDesc.length()==0 && removeDes.length()==0){
            logInfoList.add(OperationLogUtil.buildLogInfo(op1, String.format(ResManager.loadKDString("%1$s，指定管理员成功，无管理员变动。","ModelPermSaveOp_4","fi-bcm-opplugin",new Object[0]),modelName ),null, billEntityType.getName()));
        }

        Iterator<Map.Entry<String, String>> iterator = localeValue.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, String> next = iterator.next();
            String key=next.getKey(), value=next.getValue();
            // A joined value longer than 50 characters is cut to its first 45 characters plus
            // "...". A 60-character list becomes 48 characters.
            if (value.length()>50){
                value = value.substring(0, 45)+"...";
            }
            localeValue.setItem(key, value);
        }
        logInfoList.forEach(l -> {
            String desc = l.getOpDescription();
            // Descriptions longer than 255 characters become their first 250 characters plus
            // "...", which is 253 characters in total.
            l.setOpDescription(desc.length() > 255 ? desc.substring(0, 250) + "..." : desc);
        });
        ServiceFactory.getService(ILogService.class).addBatchLog(logInfoList);
        // The shortened joined names are stored in username before the accumulator is restored.
        modelPerm.set("username", localeValue);
        Iterator<Map.Entry<String, String>> reassignIte = localeValue.entrySet().iterator();
        // Each locale of the first user's name gets back the value it had before the joining,
        // taken from localeValueMap.
        while (reassignIte.hasNext()){
            Map.Entry<String, String> next = reassignIte.next();
            localeValue.setItem(next.getKey(),localeValueMap.get(next.getKey()));
        }

    }

    /**
     *onAddValidators : 增加校验器
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the check that the record has a model and at least one administrator entry.
        e.addValidator(new ModelPermSaveValidator());
    }

}

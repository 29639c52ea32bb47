/*
 * Permission strategy that limits a member's scope to that member alone. matchItems resolves the
 * member's items through PermControlCacheHelper, using a supplier that builds them, and hands each
 * item to the consumer. buildFilterByScope turns the same member into a query filter. Custom
 * dimensions go through TreeStructureServiceHelper; all others use the member's own id and number
 * directly.
 */
package kd.fi.bcm.business.permission.strategy;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.orm.query.QFilter;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.serviceHelper.TreeStructureServiceHelper;

/**
 * 仅本节点
 */
public class OnlySelfControl implements IControl{
    @Override
    public void matchItems(MembBaseItem pitem, Consumer<SimpleItem> consumer) {
        // The supplier builds the list only when PermControlCacheHelper calls it; for a non-custom
        // member the list holds a single item made from the member's id and number.
        List<SimpleItem> selfItems = PermControlCacheHelper.matchItems(pitem, () -> {
            if(pitem.isCustom()){//自定义维度匹配
                return TreeStructureServiceHelper.getSelfByCustom(pitem.getEntityNum(),pitem.getmId(),pitem.getSchemeId());
            }else{
                return Lists.newArrayList(SimpleItem.newOne(pitem.getmId(),pitem.getNumber()));
            }
        });
        // A null result from the helper means there are no items, so the consumer is never called.
        if(selfItems==null){
            return;
        }
        for(SimpleItem item:selfItems){
            consumer.accept(item);
        }
    }
    
    @Override
    public QFilter buildFilterByScope(MembBaseItem pitem) {
        if(pitem.isCustom()){
            return TreeStructureServiceHelper.getFilterByCustomScope(pitem.getRange(),pitem.getmId(),pitem.getModelId());
        }else{
            return new QFilter("id", "=", pitem.getmId());
        }
    }
  
}

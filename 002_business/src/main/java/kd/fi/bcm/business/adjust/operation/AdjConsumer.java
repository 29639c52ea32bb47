package kd.fi.bcm.business.adjust.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Work done on one adjustment: its header and its entry rows.
 */
@FunctionalInterface
public interface AdjConsumer {

	/**
	 * When the entries were not read, adjustDatas is an empty list.
	 */
	void accept(DynamicObject adjust, List<DynamicObject> adjustDatas);
}

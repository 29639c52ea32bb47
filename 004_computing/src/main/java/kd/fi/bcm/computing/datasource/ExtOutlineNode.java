/*
 * OutlineNode subtype adding no behavior; its constructor delegates to the form that sets no
 * aggregation operator and no share flag.
 */
package kd.fi.bcm.computing.datasource;

import kd.fi.bcm.common.enums.StorageTypeEnum;

public class ExtOutlineNode extends OutlineNode {
    public ExtOutlineNode(long id, String number, int seq, int level, DimensionInfo dimensionInfo, StorageTypeEnum storageType, boolean isLeaf, Object modelId) {
        super(id, number, seq, level, dimensionInfo, storageType, isLeaf, modelId);
    }
}

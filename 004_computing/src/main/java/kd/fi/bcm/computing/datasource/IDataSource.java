/*
 * Package-private contract for reading a cube's dimension numbers, one dimension record and a
 * dimension's member rows; DataSource implements it.
 */
package kd.fi.bcm.computing.datasource;

import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

interface IDataSource {
    List<String> getAllDimension(String cubeNumber);

    DynamicObject getMember(String cubeName, String dimension);

    /*提供数据集合*/
    Collection<DynamicObject> getMemberDetail(String modelForm,long dimensionId, long modelId, String dimension);
}

/*
 * Reads metadata for a cube: the dimension numbers of a model, one dimension record (id, model,
 * member form) from the cache, and the member rows of one dimension from a given member form. The
 * two cached lookups return null when nothing matches rather than an empty result, so callers must
 * check for null.
 */
package kd.fi.bcm.computing.datasource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

class DataSource implements IDataSource {

    @Override
    public List<String> getAllDimension(String cubeNumber) {
        List<String> dimNums = new ArrayList<>();
        QFBuilder qf = new QFBuilder();
        qf.add("model.number", "=", cubeNumber);
        // Matches dimensions on the model's number and returns their numbers in the order the
        // query yields them.
        DynamicObjectCollection coll = QueryServiceHelper.query("bcm_dimension", "number", qf.toArray());
        coll.forEach(e -> dimNums.add(e.getString("number")));
        return dimNums;
    }

    @Override
    public DynamicObject getMember(String cubeName, String dimension) {
        QFilter qcd = new QFilter("number", "=", dimension);
        QFilter qcf = new QFilter("model.number", "=", cubeName);
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bcm_dimension","id,model,memberForm",  new QFilter[] {qcd, qcf});
        if (result != null && !result.isEmpty()){
            // If more than one dimension matches number and model, only the first value in the
            // map's iteration order is returned.
            return result.values().iterator().next();
        }
        return null;
    }

    @Override
    public Collection<DynamicObject> getMemberDetail(String modelForm, long dimensionId, long modelId, String dimension) {
        QFilter[] qcfs = null;
        QFilter qcd = new QFilter("dimension", "=", dimensionId);
        QFilter qcf = new QFilter("model", "=", modelId);
        // The Entity dimension drops members whose isexchangerate flag is set; every other
        // dimension takes all members of the dimension and model.
        if ("Entity".equals(dimension)) {
            QFilter qcIs = new QFilter("isexchangerate", "=", false);
            qcfs = new QFilter[] { qcd, qcf, qcIs };
        } else {
            qcfs = new QFilter[] { qcd, qcf };
        }
        // The member form is the form name to load from, typically the memberForm value read by
        // getMember.
        Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache(modelForm, "id,number,aggoprt,dseq,level,parent,dimension.number,storagetype,isshare,isleaf,model.id",  qcfs);
        if (result != null && !result.isEmpty()) {
            return result.values();
        }
        return null;
    }
}

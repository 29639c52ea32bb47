/*
 * Formats the list cells of adjustment query rows. formatRow records the current row and whether
 * its process number is in the related-process pool. getFormatValue is then called for each cell
 * event and uses that flag, plus dimension and business-type maps built lazily from the scheme
 * context, to rewrite the display value. Debit and credit decimals get number formatting, business
 * type codes are replaced by mapped text, and dimension and merge columns show the member's
 * "number | name". formatRow must run before a row's cells so that isMerge matches that row.
 */
package kd.fi.bcm.business.adjust.query;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.fi.bcm.business.adjust.util.AdjustBusinessTypeUtil;
import kd.fi.bcm.business.scheme.Dimension;
import kd.fi.bcm.business.scheme.SchemeContext;
import kd.fi.bcm.common.OrgRelaProcessMembPool;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.util.DynUtils;

class PackDataModel {
    /**
     * Last row passed to formatRow, compared by identity so that repeated calls for the same row
     * skip the pool lookup.
     */
    private DynamicObject currDy;
    private SchemeContext _cxt;
    /**
     * True when the current row's process.number is in the related-process pool; it decides
     * whether merge.number shows the adjustment's entity or is blanked.
     */
    private boolean isMerge = false;
    /**
     * Map from the column key "<fieldmapped>.number" to its dimension; null until getDimFields
     * first fills it.
     */
    Map<String, Dimension> dimFields;
    private Map<String, String> bizType;

    public PackDataModel(SchemeContext schemeContext) {
        this._cxt = schemeContext;
    }

    public void formatRow(DynamicObject dy) {
        if (dy == currDy) {
            return;
        }
        this.isMerge = OrgRelaProcessMembPool.isRelaProcess(dy.getString("process.number"));
        this.currDy = dy;
    }

    public Map<String, Dimension> getDimFields() {
        if (dimFields == null) {
            // Keys get ".number" appended so they match list column keys, e.g. a dimension mapped
            // to field x is found under key x.number.
            dimFields = new HashMap<>(_cxt.getDimensions().size() + 1);
            _cxt.getDimensions().stream().forEach(e -> {
                Dimension dimension = dimFields.put(e.getFieldmapped() + ".number", e);
            });
        }
        return dimFields;
    }

    public void getFormatValue(PackageDataEvent e) {
        String key = ((ColumnDesc) e.getSource()).getKey();

        if (DecimalColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            if ("debit".equals(key) || "credit".equals(key)) {
                DynUtils.formatNumber(e);
            }
        } else if (BaseDataColumnDesc.class.isAssignableFrom(e.getSource().getClass())) {
            // A code missing from the map falls back to its own string form.
            if ("adjust.bussnesstype".equals(key)) {
                e.setFormatValue(getBizType().getOrDefault(e.getFormatValue(), e.getFormatValue().toString()));
            } else if ("merge.number".equals(key)) {
                // Only related-process rows show a merge entity, looked up by the row's
                // adjust.entity ID; other rows get a null display value.
                if (this.isMerge) {
                    IDNumberTreeNode idNumberTreeNode = MemberReader.findMemberById(this._cxt.getModel(), "bcm_entitymembertree",
                            DynUtils.getBaseId(e.getRowData(), "adjust.entity"));

                    e.setFormatValue(idNumberTreeNode.getNumber() + " | " + idNumberTreeNode.getName());
                } else {
                    e.setFormatValue(null);
                }
            } else {
                // Base-data columns that match no dimension keep the value the framework already
                // set.
                Dimension dim = getDimFields().get(key);
                if (dim != null) {
                    IDNumberTreeNode idNumberTreeNode = MemberReader.findMemberById(this._cxt.getModel(), dim.getEntity(), DynUtils.getBaseId(e.getRowData(), dim.getFieldmapped()));
                    e.setFormatValue(idNumberTreeNode.getNumber() + " | " + idNumberTreeNode.getName());
                }
            }

        }
    }

    public Map<String, String> getBizType() {
        if (bizType == null) {
            bizType = AdjustBusinessTypeUtil.getBizType(_cxt.getModel());
        }
        return bizType;
    }
}

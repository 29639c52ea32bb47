/*
 * Holds one dimension's name, number, id, mapped field and the member entity resolved from its
 * number, built either from JSON or from a loaded DynamicObject. The member entity also decides
 * whether the dimension counts as a system one: any entity other than the user-defined member tree
 * does. getDimensionMembers returns null until initDimenMembers fills the set of member numbers
 * from the cache. Equality and hashing both use the number without regard to case, so dimensions
 * whose numbers differ only in case are treated as the same in sets and maps.
 */
package kd.fi.bcm.business.scheme;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.bcm.business.dimension.helper.DimensionServiceHelper;
import kd.fi.bcm.common.util.QFBuilder;

public class Dimension implements Serializable {

    // serialVersionUID
    private static final long serialVersionUID = 1L;
    private String name;
    private String number;
    private Long id;
    private String fieldmapped;// 字段映射
    private String entity;// 关联的基础模型单据
    private boolean issys;// 是否是系统维度(如公司、科目等)
    private int seq;
    private String membermodel;// 拓展的时候指定 分录，普通单据
    private String shortnum;// 简码
    
    private DynamicObject dynamicObject;
    
    private Set<String> dimensionMembers;

    /**
     * JSON creator: the id comes from the property "id" and the mapped field from "realfieldKey";
     * shortnum and dynamicObject stay null on this path.
     */
    @JsonCreator
    public Dimension(@JsonProperty("name") String name, @JsonProperty("number") String number,
            @JsonProperty("id") Long uqCode, @JsonProperty("realfieldKey") String fieldmapped) {
        this.name = name;
        this.number = number;
        this.id = uqCode;
        this.fieldmapped = fieldmapped;
        this.entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(number);
        // The comparison ignores case, so an entity of "BCM_UserDefinedMemberTree" also gives
        // issys false.
        this.issys = !"bcm_userdefinedmembertree".equalsIgnoreCase(entity);

    }

    /**
     * Reads the fields from a loaded dimension record and keeps the record itself, so
     * getDynamicObject is non-null only for dimensions built through this constructor.
     */
    public Dimension(DynamicObject dimension) {
        this.name = dimension.getString("name");
        this.number = dimension.getString("number");
        this.id = dimension.getLong("id");
        this.fieldmapped = dimension.getString("fieldmapped");
        this.entity = DimensionServiceHelper.getDimMembEntityNumByDimNum(number);
        this.issys = !"bcm_userdefinedmembertree".equalsIgnoreCase(entity);
        this.shortnum = dimension.getString("shortnumber");
        this.dynamicObject = dimension;
    }

    public String getShortnum() {
        return shortnum;
    }

    public DynamicObject getDynamicObject() {
        return dynamicObject;
    }
    
    public void setSeq(int seq) {
        this.seq = seq;
    }

    /**
     * Boxes the primitive field, so an unset seq reads as 0, never null.
     */
    public Integer getSeq() {
        return seq;
    }

    public String getMembermodel() {
        return membermodel;
    }

    public void setMembermodel(String membermodel) {
        this.membermodel = membermodel;
    }

    public String getEntity() {
        return entity;
    }

    public boolean isIssys() {
        return issys;
    }

    public Set<String> getDimensionMembers() {
        return dimensionMembers;
    }

    /**
     * 加载本维度实体中符合条件的成员编码
     *
     * @param qf
     */
    public void initDimenMembers(QFBuilder qf) {
        // Loads only the number field of the entity rows that match the builder's filters, keeps
        // the set of their numbers, and replaces any set loaded earlier.
        dimensionMembers = BusinessDataServiceHelper.loadFromCache(getEntity(), "number", qf.toArray()).values().stream()
                .map(item -> item.getString("number")).collect(Collectors.toSet());
        if (dimensionMembers == null) {
            dimensionMembers = new HashSet<>();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else {
            if (o instanceof Dimension) {
                Dimension other = (Dimension) o;
                return this.getNumber().equalsIgnoreCase(other.getNumber());
            } else {
                return false;
            }
        }
    }

    @Override
    public int hashCode() {
        // 与 equals 一致：按编码忽略大小写
        return number == null ? 0 : number.toLowerCase(Locale.ENGLISH).hashCode();
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public Long getId() {
        return id;
    }

    public String getFieldmapped() {
        // Falls back to the number in lower case when no field mapping is set: the number "Entity"
        // with a blank mapping gives "entity".
        return StringUtils.isBlank(fieldmapped) ? number.toLowerCase(Locale.ENGLISH) : fieldmapped;
    }

    @Override
    public String toString() {
        return "name:" + this.name + " number:" + this.number;
    }

    public void setFieldmapped(String fieldmapped) {
        this.fieldmapped = fieldmapped;
    }
}

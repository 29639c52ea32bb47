/*
 * Holds a dimension number, the entity that stores its members and the outline that owns its
 * nodes; none can change after construction, and OutlineNode reads all three when it loads
 * children.
 */
package kd.fi.bcm.computing.datasource;

public class DimensionInfo {
    private String dimensionNumber;
    private String entityNumber;
    private Outline outline;

	    public DimensionInfo(String dimensionNumber, String entityNumber, Outline outline) {
		        this.dimensionNumber = dimensionNumber;
		        this.entityNumber = entityNumber;
		        this.outline = outline;
		    }

	    public String getDimensionNumber() {
		        return this.dimensionNumber;
		    }

	    public String getEntityNumber() {
		        return this.entityNumber;
		    }

	    public Outline getOutline() {
		        return this.outline;
		    }
}

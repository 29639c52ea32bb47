package kd.fi.bcm.business.papertemplate;

import java.io.Serializable;

/**
 * A catalog of paper templates (bcm_papertemplatecatalog) a template is filed under: its id and
 * name.
 */
public class PaperTemplateCatalog implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it is null until set, unlike the template model's id, which reads 0.
	 */
	private Long id;
	private String name;

	/** The entity the catalogs are kept in. */
	public String getDataEntityNumber() {
		return "bcm_papertemplatecatalog";
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

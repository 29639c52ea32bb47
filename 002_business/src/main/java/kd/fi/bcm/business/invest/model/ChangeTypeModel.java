package kd.fi.bcm.business.invest.model;

/**
 * A change type of a model's dynamic share ratios (bcm_invchangetype): its id, number and name.
 */
public class ChangeTypeModel {

	private final Long id;
	private final String number;
	private final String name;

	/**
	 * All three values are fixed here; the id is boxed, so it may be null.
	 */
	public ChangeTypeModel(Long id, String number, String name) {
		this.id = id;
		this.number = number;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getNumber() {
		return number;
	}

	public String getName() {
		return name;
	}
}

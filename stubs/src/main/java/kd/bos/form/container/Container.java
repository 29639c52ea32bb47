package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

/**
 * Stand-in of the host's container: a control that holds other controls (panels, tabs, grids, the
 * form's root).
 */
public class Container extends Control {

	private final List<Control> items = new ArrayList<>();

	public List<Control> getItems() {
		return items;
	}
}

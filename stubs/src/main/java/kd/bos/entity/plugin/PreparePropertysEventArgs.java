package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host's event in which an operation plug-in names the fields it needs loaded.
 * The stand-in always loads every field of the data entities, so the list only records them.
 */
public class PreparePropertysEventArgs {

	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}

/*
 * Wraps one cube cell, its member key and its value, for scripts. The dimension-to-position map it
 * is given lets a script read a member by dimension name, and two methods render the cell as text.
 */
package kd.fi.bcm.computing.member;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.olap.common.MembersKey;
import kd.bos.script.ScriptObject;
import kd.bos.script.annotations.KSObject;

/**
 * 脚本单元格对象
 *
 */
@KSObject
public class ScriptCell implements ScriptObject {

	private MembersKey membersKey;
	private Object value;
	private HashMap<String, Integer> dimensionIndexMap;

	public ScriptCell(HashMap<String, Integer> dimensionIndexMap,MembersKey membersKey,Object value) {
		this.membersKey = membersKey;
		this.value = value;
		this.dimensionIndexMap = dimensionIndexMap;
	}

	/**
	 * The name "value" is checked before any dimension name. For a map {Account→1}, cell.Account
	 * returns key position 1. Any other name throws.
	 */
	public Object __getUndefinedProperty(String propertyName) {
		if("value".equals(propertyName))
			return value;
		Integer dimensionIndex = dimensionIndexMap.get(propertyName);
		if(dimensionIndex != null){
			return  membersKey.getKey(dimensionIndex);
		}
		throw new UnsupportedOperationException(String.format("cell not supported property [%s] operate",propertyName));
	}

	public MembersKey getMembersKey() {
		return membersKey;
	}



	@Override
	public String toString() {
		List<String> memb = new ArrayList<>(membersKey.getCount());
		// Entries come in HashMap iteration order, not dimension position, unlike formatOutput
		// below.
		dimensionIndexMap.entrySet().forEach(e ->{
			memb.add(e.getKey() + ":" + membersKey.getKey(e.getValue()));
		});
		return "[" + Joiner.on(",").join(memb) + "]=" + value;
	}
   //Formats all member keys followed by the value
	public String formatOutput() {
		List<String> memb = new ArrayList<>(membersKey.getCount());
		for (int i = 0; i < membersKey.getCount(); i++) {
			memb.add(membersKey.getKey(i));
		}
		memb.add(String.valueOf(value));
		return "[" + Joiner.on(" ,").join(memb) + "]";
	}
}

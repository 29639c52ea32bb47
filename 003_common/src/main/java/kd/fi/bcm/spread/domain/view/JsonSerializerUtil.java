package kd.fi.bcm.spread.domain.view;

import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.fi.bcm.spread.domain.Cell;
import kd.fi.bcm.spread.model.IDimMember;
import kd.fi.bcm.spread.model.IDimension;

/**
 * A spreadsheet model as JSON, as it is kept with an object or handed to another form:
 * {"sheets":[{"name", "userObject":{...}, "cells":[{"r","c","v","f","uo":{...},"dims":[...],
 * "members":["Dim:Number",...]}]}]}; cells with nothing in them are left out.
 */
public final class JsonSerializerUtil {

	private JsonSerializerUtil() {
	}

	public static String toJson(SpreadManager spread) {
		// The ordered form keeps keys in insertion order, so the JSON fields come out in the order
		// written.
		JSONObject root = new JSONObject(true);
		JSONArray sheets = new JSONArray();
		for (Sheet sheet : spread.getBook().getSheets()) {
			JSONObject s = new JSONObject(true);
			s.put("name", sheet.getSheetName());
			s.put("userObject", plain(sheet.getUserObject()));
			JSONArray cells = new JSONArray();
			for (Cell cell : sheet.getCells()) {
				// A cell is left out only when it has none of these. A cell whose formula is blank
				// and has nothing else is left out too.
				if (cell.getValue() == null && !cell.hasFormula() && cell.getUserObject().isEmpty()
						&& cell.getMemberFromUserObject().isEmpty() && cell.getDimensions().isEmpty()) {
					continue;
				}
				JSONObject c = new JSONObject(true);
				c.put("r", cell.getRow());
				c.put("c", cell.getCol());
				// Written even when null (with a formula present), because of WriteMapNullValue.
				c.put("v", cell.getValue());
				if (cell.hasFormula()) {
					c.put("f", cell.getFormula());
				}
				if (!cell.getUserObject().isEmpty()) {
					c.put("uo", plain(cell.getUserObject()));
				}
				if (!cell.getDimensions().isEmpty()) {
					JSONArray dims = new JSONArray();
					for (IDimension d : cell.getDimensions()) {
						dims.add(d.getNumber());
					}
					c.put("dims", dims);
				}
				if (!cell.getMemberFromUserObject().isEmpty()) {
					JSONArray members = new JSONArray();
					for (IDimMember m : cell.getMemberFromUserObject()) {
						// A member without a dimension is written as its bare number; the reader
						// takes a text with no colon that way.
						members.add((m.getDimension() == null ? "" : m.getDimension().getNumber() + ":") + m.getNumber());
					}
					c.put("members", members);
				}
				cells.add(c);
			}
			s.put("cells", cells);
			sheets.add(s);
		}
		root.put("sheets", sheets);
		// a user object kept with no value (a sheet's mark such as "NEWDATA_2.0") stays in the JSON
		return com.alibaba.fastjson.JSON.toJSONString(root, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue);
	}

	/**
	 * The spreadsheet model of its JSON (toJson's form): the sheets with their user objects and
	 * cells (value, formula, user objects, dimensions and members "Dim:Number"). Whole numbers kept
	 * on a cell come back as Long (the ids of members and links), those kept on a sheet as the
	 * JSON reads them (Integer for its rows, columns and counts). No cell comes back marked changed.
	 */
	public static SpreadManager toSpreadManager(String json) {
		// Null or "null" text gives no root, and the result is a single empty sheet named
		// "Sheet1".
		JSONObject root = com.alibaba.fastjson.JSON.parseObject(json);
		JSONArray sheets = root == null ? null : root.getJSONArray("sheets");
		SpreadManager spread = null;
		for (int i = 0; sheets != null && i < sheets.size(); i++) {
			JSONObject s = sheets.getJSONObject(i);
			Sheet sheet;
			// The first sheet's content goes into the model's sheet 0; later sheets are added
			// after it.
			if (spread == null) {
				spread = new SpreadManager(s.getString("name"), null);
				sheet = spread.getBook().getSheet(0);
			} else {
				sheet = new Sheet(s.getString("name"));
				spread.getBook().addSheet(sheet);
			}
			JSONObject sheetObjects = s.getJSONObject("userObject");
			if (sheetObjects != null) {
				// Sheet values keep the types the JSON reader gives, so whole numbers stay Integer
				// here, unlike on cells.
				sheetObjects.forEach(sheet::putUserObject);
			}
			JSONArray cells = s.getJSONArray("cells");
			for (int j = 0; cells != null && j < cells.size(); j++) {
				JSONObject c = cells.getJSONObject(j);
				// A missing "r" or "c" reads as 0.
				Cell cell = sheet.getCell(c.getIntValue("r"), c.getIntValue("c"));
				cell.setValue(c.get("v"));
				cell.setFormula(c.getString("f"));
				JSONObject uo = c.getJSONObject("uo");
				if (uo != null) {
					uo.forEach((k, v) -> cell.setUserObject(k,
							v instanceof Integer || v instanceof Short ? Long.valueOf(((Number) v).longValue()) : v));
				}
				JSONArray dims = c.getJSONArray("dims");
				for (int d = 0; dims != null && d < dims.size(); d++) {
					String number = dims.getString(d);
					// Only the number was written, so it fills all three arguments.
					cell.addDimension(new kd.fi.bcm.spread.model.Dimension(number, number, number));
				}
				JSONArray members = c.getJSONArray("members");
				for (int m = 0; members != null && m < members.size(); m++) {
					String text = members.getString(m);
					int colon = text.indexOf(':');
					// Split at the first colon: "D:M1" gives dimension D and member M1; text with
					// no colon gives a member without a dimension.
					String dim = colon < 0 ? null : text.substring(0, colon);
					String number = text.substring(colon + 1);
					cell.addDim2UserObject(new kd.fi.bcm.spread.model.DimMember(number, number, number,
							dim == null ? null : new kd.fi.bcm.spread.model.Dimension(dim, dim, dim)));
				}
				// setValue above marked the cell changed; a freshly read model starts unchanged.
				cell.setChangeVal(false);
			}
		}
		return spread == null ? new SpreadManager("Sheet1", null) : spread;
	}

	private static JSONObject plain(Map<String, Object> map) {
		JSONObject o = new JSONObject(true);
		for (Map.Entry<String, Object> e : map.entrySet()) {
			Object v = e.getValue();
			// Anything other than null, a number, a boolean or a text is written as its toString
			// and reads back as a String.
			o.put(e.getKey(), v == null || v instanceof Number || v instanceof Boolean || v instanceof String ? v : v.toString());
		}
		return o;
	}
}

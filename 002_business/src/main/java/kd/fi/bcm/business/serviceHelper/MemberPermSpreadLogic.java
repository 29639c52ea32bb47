package kd.fi.bcm.business.serviceHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.business.model.SimpleItem;
import kd.fi.bcm.business.permission.UserDistributeServiceHelper;
import kd.fi.bcm.business.permission.cache.MembBaseItem;
import kd.fi.bcm.business.permission.cache.MembRangeItem;
import kd.fi.bcm.business.permission.strategy.IControl;
import kd.fi.bcm.business.permission.strategy.OnlySelfControl;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.CacheTypeEnum;
import kd.fi.bcm.common.enums.PermEnum;
import kd.fi.bcm.common.enums.RangeEnum;

/**
 * Spreads the member permissions set on a dimension (bcm_memberperm: a user or user group, a member
 * or custom property value, a range and a permission) over the members each one covers, by the
 * strategy of its range. A dimension's permission rows are kept in the common cache under
 * "bcm_memberperm_" + dimension id, which a member save drops (MemberPermHelper.clearPermCache).
 */
public class MemberPermSpreadLogic {

	private static final Log log = LogFactory.getLog(MemberPermSpreadLogic.class);

	/** The strategy of a range (RangeEnum value) that has its own; the other ranges cover the members of MembRangeItem. */
	private static final Map<Integer, IControl> CONTROLS = ImmutableMap.of(RangeEnum.VALUE_10.getValue(),
			new OnlySelfControl());

	private static final String CACHE_KEY = "bcm_memberperm_";

	/**
	 * The permission (PermEnum value) that the user's (and the user's groups') member permissions
	 * give each member of the dimension; where several cover a member the stricter one counts.
	 * Members no permission covers are absent.
	 */
	public Map<Long, Integer> getDistributeMemberPerm(String entityName, Long dimensionId, Long modelId, long userId) {
		Set<Long> holders = UserDistributeServiceHelper.queryAllGroupByUserId(userId);
		// The user's own id is added, so rows naming the user or one of the user's groups both
		// apply.
		holders.add(userId);
		Map<Long, Integer> perms = new HashMap<>();
		for (Object o : dimensionPerms(dimensionId)) {
			JSONObject row = (JSONObject) o;
			// modelId is unboxed for the comparison, so it must not be null. Rows of other models
			// share the dimension's cache entry and are skipped here.
			if (row.getLongValue("model") != modelId || !holders.contains(row.getLong("users"))) {
				continue;
			}
			int range = row.getIntValue("range");
			IControl control = CONTROLS.get(range);
			PermEnum perm = PermEnum.getPermTypeByVal(row.getIntValue("permission"));
			// A row whose range or permission matches no enum value is skipped with a warning
			// instead of failing the whole spread.
			if (RangeEnum.getRangeByVal(range) == null || perm == null) {
				log.warn("member permission " + row + ": no range " + range + " or no permission "
						+ row.getString("permission") + "; skipped");
				continue;
			}
			long memberId = row.getLongValue("member");
			boolean custom = row.getIntValue("iscustomprop") == 1;
			String number = "";
			// A custom property value has no node in the member tree, so its number stays empty.
			if (!custom) {
				IDNumberTreeNode node = MemberReader.findMemberById(modelId, entityName, memberId);
				number = node.getNumber();
			}
			// Where several rows cover one member, the larger PermEnum value is kept: rows giving
			// 1 and 2 leave 2.
			Consumer<SimpleItem> covered = m -> perms.merge(m.id, perm.getValue(), Math::max);
			if (control != null) {
				control.matchItems(new MembBaseItem(entityName, memberId, number, range, custom, modelId, null), covered);
			} else {
				new MembRangeItem(entityName, memberId, number, range, custom, modelId).matchItems(covered);
			}
		}
		return perms;
	}

	/** The permission (PermEnum value) of the dimension's members that no permission covers. */
	public int getDefaultPermValue(Long dimensionId) {
		DynamicObject dim = MemberReader.getDimensionDynById(dimensionId);
		// With no dimension or an unreadable defaultperm, the default is READWRITE.
		PermEnum perm = dim == null ? null : PermEnum.getPermTypeByVal(toInt(dim.getString("defaultperm")));
		return (perm == null ? PermEnum.READWRITE : perm).getValue();
	}

	/** The dimension's permission rows, from the common cache or read (then kept there). */
	private JSONArray dimensionPerms(Long dimensionId) {
		IAppCache cache = AppCache.get(CacheTypeEnum.CommonCache.getRegion());
		// Null both when the key was never filled and after clearPermCache has put null under it.
		String text = cache.get(CACHE_KEY + dimensionId, String.class);
		if (text == null) {
			JSONArray rows = new JSONArray();
			for (DynamicObject row : QueryServiceHelper.query("bcm_memberperm",
					"model,users,member,range,permission,iscustomprop",
					new QFilter[] { new QFilter("dimension", "=", dimensionId) })) {
				JSONObject r = new JSONObject();
				r.put("model", row.getLong("model"));
				r.put("users", row.getLong("users"));
				r.put("member", row.getLong("member"));
				// Range and permission are stored as text; toInt turns blank or unparseable text
				// into 0.
				r.put("range", toInt(row.getString("range")));
				r.put("permission", toInt(row.getString("permission")));
				r.put("iscustomprop", row.getInt("iscustomprop"));
				rows.add(r);
			}
			// Rows are cached as JSON text, and each call parses its own array from it.
			text = rows.toJSONString();
			cache.put(CACHE_KEY + dimensionId, text);
		}
		return JSON.parseArray(text);
	}

	private static int toInt(String text) {
		try {
			// Surrounding blanks are trimmed first; null gives 0.
			return text == null ? 0 : Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}

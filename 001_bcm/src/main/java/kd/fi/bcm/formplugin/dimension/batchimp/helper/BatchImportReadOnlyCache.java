package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bcm.common.enums.StorageTypeEnum;
import kd.fi.bcm.common.util.QFBuilder;

/**
 * Look-ups of a dimension import that the import reads many times and does not change itself: the
 * intercompany members of a model (until the import adds some, then it clears them), the
 * currencies and the consolidation schemes by number. Each is read from the database once and
 * kept; a new import clears them all, since the data may have changed in between.
 */
public final class BatchImportReadOnlyCache {

    /**
     * Static, so the cached data outlives one import and is shared by concurrent imports until it
     * is cleared. ConcurrentHashMap lets them compute entries at the same time.
     */
    private static final Map<String, Map<String, DynamicObject>> IC_MEMBERS = new ConcurrentHashMap<>();
    /**
     * Values are Optional because ConcurrentHashMap cannot hold null. An empty entry keeps a
     * number with no row from being queried again.
     */
    private static final Map<String, Optional<DynamicObject>> CURRENCIES = new ConcurrentHashMap<>();
    private static final Map<String, Optional<DynamicObject>> CSL_SCHEMES = new ConcurrentHashMap<>();

    private BatchImportReadOnlyCache() {
    }

    /** The stored (non-share) intercompany member of a number in the model's intercompany dimension. */
    public static Optional<DynamicObject> getIcMemberByNumber(long icDimId, String number, long modelId) {
        // Key is model and dimension, e.g. "12|34". The first call reads the dimension's whole
        // member set in one query.
        Map<String, DynamicObject> members = IC_MEMBERS.computeIfAbsent(modelId + "|" + icDimId, k -> {
            Map<String, DynamicObject> byNumber = new HashMap<>();
            for (DynamicObject m : QueryServiceHelper.query("bcm_icmembertree", "id,number,name,storagetype",
                    new QFBuilder("model", "=", modelId).add("dimension", "=", icDimId)
                            .add("storagetype", "!=", StorageTypeEnum.SHARE.index).toArray())) {
                // A number found twice keeps its first row.
                byNumber.putIfAbsent(m.getString("number"), m);
            }
            return byNumber;
        });
        // A null number gives empty without a lookup.
        return Optional.ofNullable(number == null ? null : members.get(number));
    }

    /** Forgets the intercompany members read, so that members added since are seen. */
    public static void clearIcMemberCache() {
        IC_MEMBERS.clear();
    }

    /** The currency (bd_currency: id, number, name) of a number. */
    public static Optional<DynamicObject> getCurrencyByNumber(String number) {
        // Number must not be null, since ConcurrentHashMap rejects a null key.
        return CURRENCIES.computeIfAbsent(number, n -> Optional.ofNullable(
                QueryServiceHelper.queryOne("bd_currency", "id,number,name", new QFilter("number", "=", n).toArray())));
    }

    /** The consolidation scheme (bcm_cslscheme: id, number, name) of a number in the model. */
    public static Optional<DynamicObject> getCslSchemeByNumber(long modelId, String number) {
        // Key is model and number, e.g. "12|S01", so schemes of equal number in different models
        // stay apart.
        return CSL_SCHEMES.computeIfAbsent(modelId + "|" + number, k -> Optional.ofNullable(
                QueryServiceHelper.queryOne("bcm_cslscheme", "id,number,name",
                        new QFBuilder("model", "=", modelId).add("number", "=", number).toArray())));
    }

    /** Forgets everything read. */
    public static void clearAll() {
        IC_MEMBERS.clear();
        CURRENCIES.clear();
        CSL_SCHEMES.clear();
    }
}

package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * What one batch of a dimension import works with: the model and dimension imported into, the
 * member entities, the import's options, the data the validators resolved for the rows, and the
 * members assembled so far (which later rows of the batch may name as parent or base member).
 */
public class DimensionImportContext {

    /** How rows whose member exists, or does not, are treated. */
    public enum ImportType {
        /** Only new members: a row naming a stored member fails. */
        NEW("new"),
        /** Only updates: a row naming no stored member fails. */
        OVERRIDE("override"),
        /** Stored members are updated and the rest are added. */
        OVERRIDE_NEW("overridenew");

        private final String value;

        ImportType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        /** The type of an option value; no value means OVERRIDE_NEW. */
        public static ImportType of(Object value) {
            // A null or blank option falls back to OVERRIDE_NEW rather than failing.
            if (value == null || value.toString().trim().isEmpty()) {
                return OVERRIDE_NEW;
            }
            for (ImportType t : values()) {
                // Case and surrounding spaces are ignored, so " New " gives NEW.
                if (t.value.equalsIgnoreCase(value.toString().trim())) {
                    return t;
                }
            }
            // Any other value stops the import instead of picking a type.
            throw new IllegalArgumentException("unknown import type " + value + "; known: new, override, overridenew");
        }
    }

    private final long modelId;
    private final DynamicObject model;
    private final DynamicObject dimension;
    private final String memberTreeEntity;
    private final String memberEntity;
    private final ImportType importType;
    private final boolean dryRun;
    private final boolean cm;
    private final boolean rpt;
    /**
     * Keyed by the row object itself, so two rows with equal contents keep separate data.
     */
    private final Map<ImportBillData, Map<String, Object>> rowExt = new IdentityHashMap<>();
    /**
     * Keeps members in the order they were assembled.
     */
    private final Map<String, DynamicObject> assembledMembers = new LinkedHashMap<>();
    /**
     * An empty Optional records that the lookup found nothing, so it is not repeated. A missing
     * key means the number was not looked up yet.
     */
    private final Map<String, Optional<DynamicObject>> storedMembers = new HashMap<>();
    /**
     * Keyed by object identity, so the same parent must always be passed as the same DynamicObject
     * instance.
     */
    private final Map<DynamicObject, Integer> nextSeqs = new IdentityHashMap<>();

    public DimensionImportContext(DynamicObject model, DynamicObject dimension, String memberTreeEntity,
            String memberEntity, ImportType importType, boolean dryRun, boolean cm, boolean rpt) {
        // The model must not be null. Its id is read once here.
        this.modelId = model.getLong("id");
        this.model = model;
        this.dimension = dimension;
        this.memberTreeEntity = memberTreeEntity;
        this.memberEntity = memberEntity;
        this.importType = importType;
        this.dryRun = dryRun;
        this.cm = cm;
        this.rpt = rpt;
    }

    public long getModelId() {
        return modelId;
    }

    /** The model: id, number, name, reporttype. */
    public DynamicObject getModel() {
        return model;
    }

    /** The dimension: id, number, name, membermodel. */
    public DynamicObject getDimension() {
        return dimension;
    }

    public long getDimensionId() {
        return dimension.getLong("id");
    }

    /** The member-tree entity of the dimension (its member model), e.g. bcm_entitymembertree. */
    public String getMemberTreeEntity() {
        return memberTreeEntity;
    }

    /** The entity of the dimension's member rows, e.g. bcm_entitymember. */
    public String getMemberEntity() {
        return memberEntity;
    }

    public ImportType getImportType() {
        return importType;
    }

    public boolean isDryRun() {
        return dryRun;
    }

    /** The model belongs to the consolidation application. */
    public boolean isCM() {
        return cm;
    }

    /** The model belongs to the report application. */
    public boolean isRpt() {
        return rpt;
    }

    /** The data the validators resolved for a row (objects its cells name), by key. */
    public Map<String, Object> getRowExt(ImportBillData bill) {
        // Created on a row's first request and kept for the rest of the batch.
        return rowExt.computeIfAbsent(bill, b -> new HashMap<>());
    }

    /** The non-share members assembled so far in this batch, by number. */
    public Map<String, DynamicObject> getAssembledMembers() {
        // The live map, not a copy: callers add to it directly.
        return assembledMembers;
    }

    /** The stored non-share members looked up so far, by number (empty when none is stored). */
    public Map<String, Optional<DynamicObject>> getStoredMembers() {
        return storedMembers;
    }

    /** The next sequence to give a child of the parent, by parent object. */
    public Map<DynamicObject, Integer> getNextSeqs() {
        return nextSeqs;
    }
}

package kd.fi.bcm.formplugin.dimension.batchimp.helper;

/**
 * The context of the dimension import the current thread runs: set when a batch of rows starts and
 * removed when it ends, so that the helpers, validators and the persistence proxy see the model,
 * dimension and options of the import without passing them along.
 */
public final class ImportContextHolder {

    /**
     * One slot per thread, so imports running on different threads never see each other's context.
     */
    private static final ThreadLocal<DimensionImportContext> CONTEXT = new ThreadLocal<>();

    private ImportContextHolder() {
    }

    /**
     * Pair with remove() when the batch ends: a pooled thread otherwise keeps this context, and a
     * later task on it would read a stale model and dimension instead of failing.
     */
    public static void set(DimensionImportContext context) {
        CONTEXT.set(context);
    }

    /** The context of the running import; fails when the thread runs none. */
    public static DimensionImportContext get() {
        DimensionImportContext context = CONTEXT.get();
        if (context == null) {
            throw new IllegalStateException("no dimension import runs in this thread");
        }
        return context;
    }

    public static void remove() {
        CONTEXT.remove();
    }

    /**
     * Throws like get() when no import runs in this thread.
     */
    public static long getModelId() {
        return get().getModelId();
    }

    /** The import only checks and assembles the rows and saves nothing. */
    public static boolean isDryRun() {
        return get().isDryRun();
    }
}

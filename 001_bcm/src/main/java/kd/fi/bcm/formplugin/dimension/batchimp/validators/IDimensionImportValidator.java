package kd.fi.bcm.formplugin.dimension.batchimp.validators;

import java.util.List;

import kd.fi.bcm.formplugin.dimension.batchimp.helper.DimensionImportContext;
import kd.fi.bcm.formplugin.dimension.batchimp.helper.ImportResultEntry;

/**
 * A check of the rows of a dimension import. The import runs its validators in their order over
 * each batch; a validator gets the rows that passed the validators before it, in sheet order, and
 * marks the rows that fail it on their result entries ({@link ImportResultEntry#addErrMsg}). A
 * validator may also resolve what a row names and inject it for the row's assembly
 * ({@code RowDataExtUtil}).
 */
public interface IDimensionImportValidator {

    /**
     * Rows failed here stay in the list, so a validator that treats a row as an earlier one must
     * check isErr first.
     */
    void validate(DimensionImportContext context, List<ImportResultEntry> entries);
}

package kd.fi.bcm.formplugin.dimension.batchimp.helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.impt.ImportBillData;

/**
 * The result of importing one row of a dimension sheet: the messages of the checks it failed and,
 * once it is assembled, the member-tree object it became.
 */
public class ImportResultEntry {

    private final ImportBillData bill;
    /**
     * Messages are kept in the order they are added; a row may collect several, and any one marks
     * it failed.
     */
    private final List<String> errMsgs = new ArrayList<>(2);
    private DynamicObject importedMemTreeDy;
    private boolean isNew;

    public ImportResultEntry(ImportBillData bill) {
        this.bill = bill;
    }

    public ImportBillData getBill() {
        return bill;
    }

    /** The member number the row names. */
    public String getNumber() {
        // Trimmed, so " A01 " and "A01" are the same number in every check; a row without a number
        // gives "".
        return ImportHelper.getImportBillProp(bill, "number").toString().trim();
    }

    /** The row failed a check (or its assembly or save failed), so it is not imported. */
    public boolean isErr() {
        return !errMsgs.isEmpty();
    }

    public void addErrMsg(String msg) {
        errMsgs.add(msg);
    }

    public List<String> getErrMsgs() {
        // Read-only view; messages are added only through addErrMsg.
        return Collections.unmodifiableList(errMsgs);
    }

    /** The member-tree object the row became; empty until it is assembled. */
    public Optional<DynamicObject> getImportedMemTreeDy() {
        // Stays empty until setImportedMemTreeDy is given a non-null object.
        return Optional.ofNullable(importedMemTreeDy);
    }

    public void setImportedMemTreeDy(DynamicObject importedMemTreeDy) {
        this.importedMemTreeDy = importedMemTreeDy;
    }

    /** The row made a new member (not an update of a stored one). */
    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }
}

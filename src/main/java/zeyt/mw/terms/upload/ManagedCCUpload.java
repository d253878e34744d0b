/*
 * Adds no behaviour to Upload_Base; it only supplies fixed constructor values for the managed cost
 * centers upload.
 */
package zeyt.mw.terms.upload;

public class ManagedCCUpload extends Upload_Base {

    public ManagedCCUpload() {
        super(  "Upload Managed Cost Centers",
                "ManagedCCUpload",
                "EMPLOYEE_MANAGED_COST_CENTERS_UPLOAD",
                "EMPLOYEE_MANAGED_COST_CENTERS_UPLOAD_FILE",
                "0");
    }
}

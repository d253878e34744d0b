package zeyt.mw.terms.upload;

/**
 * Adds nothing beyond the constructor arguments passed to Upload_Base.
 */
public class GroupACLUpload extends Upload_Base {

    public GroupACLUpload() {
        super(  "Upload Group ACL",
                "GroupACLUpload",
                "GROUP_ACL_UPLOAD",
                "GROUP_ACL_UPLOAD_FILE",
                "3");
    }
}

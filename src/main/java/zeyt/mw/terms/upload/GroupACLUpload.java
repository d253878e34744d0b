package zeyt.mw.terms.upload;

import zeyt.mw.MWUtils;
import zeyt.mw.Message;

/**
 * Upload_Base with the group ACL settings; a pre-processor name, when set, goes with the file as
 * ExternalIntegrationName.
 */
public class GroupACLUpload extends Upload_Base {

    public GroupACLUpload() {
        super(  "Upload Group ACL",
                "GroupACLUpload",
                "GROUP_ACL_UPLOAD",
                "GROUP_ACL_UPLOAD_FILE",
                "3");
    }

    protected String onNewMessage_GetFileType(Message m, String fileType) {
        if (!MWUtils.isBlank(devInfo.getValue("GROUP_ACL_UPLOAD_FILE_PREPROCESSER_NAME", ""))) {
            m.addValue("ExternalIntegrationName", devInfo.getValue("GROUP_ACL_UPLOAD_FILE_PREPROCESSER_NAME", ""));
        }
        return fileType;
    }
}

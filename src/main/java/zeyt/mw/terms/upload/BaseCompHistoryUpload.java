/*
 * Gives Upload_Base fixed labels and keys for a base compensation history upload.
 */
package zeyt.mw.terms.upload;

public class BaseCompHistoryUpload extends Upload_Base {
	public BaseCompHistoryUpload() {
		super("Upload Base Compensation History", "BaseCompHistoryUpload", "BASE_COMPENSATION_HISTORY_UPLOAD", "BASE_COMPENSATION_HISTORY_UPLOAD_FILE", "0");
	}
}

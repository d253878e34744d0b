/*
 * Configures the shared upload settings panel by passing BASE_COMPENSATION_HISTORY_UPLOAD, the
 * no-XML file type list and "0" to Upload_SettingsGui_Base.
 */
package zeyt.mw.terms.upload;

public class GUI_BaseCompHistoryUpload_Settings extends Upload_SettingsGui_Base {

	private static final long serialVersionUID = 100811001937879329L;

	public GUI_BaseCompHistoryUpload_Settings() {
		super( "BASE_COMPENSATION_HISTORY_UPLOAD", DEFAULT_NO_XML_FILE_TYPES, "0" );	
	}

}

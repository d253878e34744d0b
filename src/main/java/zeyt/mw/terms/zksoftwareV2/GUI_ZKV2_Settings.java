package zeyt.mw.terms.zksoftwareV2;

import zeyt.mw.terms.zksoftware.GUI_ZK_Settings;

/**
 * ZK V2 settings window.
 */
public class GUI_ZKV2_Settings extends GUI_ZK_Settings {

}

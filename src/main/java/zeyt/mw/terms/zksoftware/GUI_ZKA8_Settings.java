package zeyt.mw.terms.zksoftware;

/**
 * ZK A8 settings window.
 */
public class GUI_ZKA8_Settings extends GUI_ZK_Settings {

}

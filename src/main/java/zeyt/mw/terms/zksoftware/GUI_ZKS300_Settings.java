package zeyt.mw.terms.zksoftware;

/**
 * ZK S300 settings window.
 */
public class GUI_ZKS300_Settings extends GUI_ZK_Settings {

}

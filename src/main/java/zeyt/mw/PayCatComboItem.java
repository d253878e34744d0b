/*
 * Wraps a pay category as a list entry. It displays the category name, or a placeholder when the
 * category is null, and two entries match when their categories are the same object or share an
 * id.
 */
package zeyt.mw;

public class PayCatComboItem{

    protected PayCategory pc;

    public PayCatComboItem(PayCategory payCategory){
	pc = payCategory;
    }

    public String toString(){
	if(pc == null) return "- Not Selected -";
	return pc.getName();
    }

    public PayCategory getPayCategory(){
	return pc;
    }

    public boolean equals(Object o){
	if(o instanceof PayCatComboItem){
	    if(pc == ((PayCatComboItem)o).pc) return true;
	    if(pc != null && ((PayCatComboItem)o).pc != null){
		if(pc.getId() == ((PayCatComboItem)o).pc.getId()) return true;
		else return false;
	    }else{
		return false;
	    }
	}else{
	    return false;
	}
    }

}

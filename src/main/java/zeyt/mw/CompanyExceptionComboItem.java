/*
 * Wraps an optional company exception for a list or combo box, showing "- Not Selected -" when
 * empty and the exception's name otherwise.
 */
package zeyt.mw;

public class CompanyExceptionComboItem {
	
	protected CompanyException pc;
	
	public CompanyExceptionComboItem(CompanyException companyException) {
		pc = companyException;
	}
	
	public String toString() {
		if (pc == null)
			return "- Not Selected -";
		return pc.getName();
	}

	public CompanyException getCompanyException() {
		return pc;
	}
	
	/**
	 * Equal when both wrap the same object, or when both are non-null with the same id.
	 */
	public boolean equals(Object other) {
		if (other instanceof CompanyExceptionComboItem) {
			if (pc == ((CompanyExceptionComboItem)other).pc)
				return true;
			if (pc == null || ((CompanyExceptionComboItem)other).pc == null)
				return false;
			if (pc.getId() == ((CompanyExceptionComboItem)other).pc.getId())
				return true;
			return false;
		}
		return false;
	}

}

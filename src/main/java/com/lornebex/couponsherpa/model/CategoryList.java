package com.lornebex.couponsherpa.model;

/**
 * Holds either the parsed categories or the errors that replaced them.
 */
public class CategoryList {

	private Category[] categories;
	private String[] errors;

	/**
	 * Helper method to obtain an object to represent the state that occurs when errors
	 * occur and their are no Category objects, and we need to just get to the error
	 * string(s).
	 *
	 * @param errorString the single error of the list
	 */
	public static CategoryList categoryListWithError(String errorString) {
		CategoryList list = new CategoryList();
		// categories stays null, so properCategoryFor returns its argument unchanged.
		list.errors = new String[] { errorString };
		return list;
	}

	public Category[] getCategories() {
		return categories;
	}

	public String[] getErrors() {
		return errors;
	}

	/**
	 * Method to check if our incoming data has logical error
	 * @return true if the data has errors, false if it is clean
	 */
	public boolean hasErrors() { return (errors != null) && (errors.length > 0); }

	/**
	 * @param current Category that we had been holding (can be null)
	 * @return the corresponding element (or "All", or, if neither, current)
	 */
	public Category properCategoryFor(Category current) {

		// Returns current if it is in the list. Otherwise it returns the last "All" entry, or
		// current when the list has none.
		if (categories == null) {
			return current;
		}

		Category proper = null;

		for (Category c : categories) {
			if (c.isAll()) {
				proper = c;
			}

			// A match returns the held object, not the list element. A null current never matches.
			if (c.equals(current)) {
				proper = current;
				break;
			}
		}

		return (proper != null) ? proper : current;

	}
}

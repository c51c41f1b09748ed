package com.lornebex.couponsherpa;

/**
 * data fields we get from the JSON parse
 * 
 * "name": "Healthcare", 
 * "category_id": "7", 
 * "logo": (category logo url), 
 * "num_offers": 407
 */
public class Category {
	
	private static final String category_format = "{%1$s %2$s %3$s %4$d}";
	private String name;
	private String category_id;
	private String logo;
	private Integer num_offers;
	
	//hide default constructor
	private Category() {
		
	}
	
	/**
	 * constructs a Category object from the passed in data
	 * 
	 * @param name		category name (String)
	 * @param category_id	category id (String)
	 * @param logo		category logo url (String)
	 * @param num_offers	number of offers associated with this category, from json (String)
	 * 
	 */
	public Category(String name, String category_id, String logo, String num_offers) {
		
		this.name = name;
		this.category_id = category_id;
		this.logo = logo;
		
		// A null count leaves num_offers null. A non-numeric count is logged and stored as 0.
		if (null != num_offers) {
		
			try {
				this.num_offers = Integer.parseInt(num_offers);
			} catch (NumberFormatException nfe) {
				MyLog.e("Error! Could not parse " + num_offers + " as integer.");
				this.num_offers = 0;
			}
		
		}
	
	}
	
	/**
	 * constructs a Category object from the passed in data
	 * 
	 * @param name		category name (String)
	 * @param category_id	category id (String)
	 * @param logo		category logo url (String)
	 * @param num_offers	number of offers associated with this category, from json (int)
	 * 
	 */
	public Category(final String name, final String category_id, final String logo, final Integer num_offers) {
		
		this.name = name;
		this.category_id = category_id;
		this.logo = logo;
		this.num_offers = num_offers;
	
	}

	public String getName() {
		return name;
	}

	public String getCategory_id() {
		return category_id;
	}

	public String getLogo() {
		return logo;
	}

	public Integer getNum_offers() {
		return num_offers;
	}
	
	
	@Override
	public String toString() {

		return String.format(category_format, name, category_id, logo, num_offers);

	}
	
	/**
	 * Two categories are equal when their category_id strings match. Name, logo and count are
	 * ignored.
	 */
	@Override
	public boolean equals(final Object category) {
		
		boolean result = false;
		
		if (category != null) {
			if (category == this) {
				result = true;
			} else if (category instanceof Category){
				
				result = (this.category_id.equals(((Category) category).category_id));
			}
		}
		
		return result;
	
	}

	/**
	 * Hashes the same field that equals compares, so equal categories give equal hash codes.
	 */
	@Override
	public int hashCode() {
		return category_id.hashCode();
	}

}

/*
 * Shared string constants, each equal to its own field name.
 */
package com.lornebex.couponsherpa.model;

public class K {

	public static final String
			category = "category",
			localStore = "localStore",
			offer = "offer",
			type = "type",
			promotion = "promotion",
			store = "store";
}

/*
 * String constants naming the "type" key and three type values: general, message and merchant.
 */
package com.lornebex.couponsherpa.model;

public class PushType {
	
	public static final class K {
		public static final String type = "type";
		
		public static final String general = "general";		
		public static final String message = "message";		
		public static final String merchant = "merchant";
	}
}

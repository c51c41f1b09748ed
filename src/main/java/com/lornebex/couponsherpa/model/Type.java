/*
 * Holds the two server-supplied type labels, online and mobile, plus any errors. getTypeForKey
 * selects a label by its JSON key name. newTypeWithError fills both labels with "online" and
 * "mobile", so they are non-null even when an error is reported.
 */
package com.lornebex.couponsherpa.model;

import java.util.Locale;

/**
 * Class to parse server response Example:
 * { "online_type":"Online", "mobile_type":"Mobile", "errors":[ "What?!" ] } 
 */
public class Type {
	private String[] errors;
	private String   online_type;
	private String   mobile_type;

	public Type( String online_type, String mobile_type ) {
		this.online_type = online_type;
		this.mobile_type = mobile_type;
	}
	
	private Type() {
		// Placeholder constructor for static factory methods
	}

	public static Type newTypeWithError( String error ) {
		Type type = new Type();
		type.setDefaults();
		type.errors = new String[]{ error };
		return type;
	}

	public String[] getErrors() {
		return errors;
	}

	public String getMobile_type() {
		return mobile_type;
	}

	public String getOnline_type() {
		return online_type;
	}

	/**
	 * Only "mobile_type" and "online_type" are accepted. Any other key throws
	 * IllegalStateException, for example with the message No such type "foo". A null key throws
	 * NullPointerException from equals.
	 */
	public String getTypeForKey( String key ) throws IllegalStateException {
		String type;
		if ( key.equals( "mobile_type" ) ) {
			type = mobile_type;
		}
		else if ( key.equals( "online_type" ) ) {
			type = online_type;
		}
		else {
			throw new IllegalStateException( String.format(Locale.US, "No such type \"%s\".", key) );
		}
		return type;
	}

	public boolean hasErrors() {
		return ( errors != null && errors.length > 0 );
	}
	
	/**
	 * These values match K.online_type_default and K.mobile_type_default.
	 */
	public void setDefaults() {
		online_type = "online";
		mobile_type = "mobile";
	}
	
	public class K {
		public static final String mobile_type = "mobile_type";
		public static final String mobile_type_default = "mobile";
		
		public static final String online_type = "online_type";
		public static final String online_type_default = "online";
	}
}

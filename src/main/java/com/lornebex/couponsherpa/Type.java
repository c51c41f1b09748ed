/*
 * Holds an online and a mobile type string, set together through the public constructor and read
 * back through getters.
 */
package com.lornebex.couponsherpa;

public class Type {
	private Type() {}
	public Type(String online_type, String mobile_type) {
		this.online_type = online_type;
		this.mobile_type = mobile_type;
	}
	public String getOnline_type() {
		return online_type;
	}
	public String getMobile_type() {
		return mobile_type;
	}
	private String online_type;
	private String mobile_type;
}

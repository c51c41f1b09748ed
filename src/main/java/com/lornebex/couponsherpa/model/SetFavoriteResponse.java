/*
 * Result of a set-favorite request: an error list plus a numeric success flag, which getSuccess
 * reads as true only when it equals 1.
 */
package com.lornebex.couponsherpa.model;

/**
 * Parsed JSON object for server responses, e.g. 
 * { "errors":[], "success":"1" }
 */
public class SetFavoriteResponse {

	private String[] errors;
	private int     success;

	/**
	 * success stays 0, so getSuccess is false for this response.
	 */
	public static SetFavoriteResponse newSetFavoriteResponseWithError( String error ) {
		SetFavoriteResponse response = new SetFavoriteResponse();
		response.errors = new String[]{ error };
		return response;
	}

	public String[] getErrors() {
		return this.errors;
	}

	public boolean getSuccess() {
		return this.success == 1;
	}

	public void setErrors( String[] errors ) {
		this.errors = errors;
	}
}

package com.lornebex.couponsherpa.task;

public final class TaskStatus {

	//Status flags used in the task
	public static final int ERROR_API = -3;
	public static final int ERROR_JSON = -2;
	public static final int ERROR_NETWORK = -1;
	public static final int NULL = 0;
	public static final int OK = 1;
	
}

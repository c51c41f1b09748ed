/*
 * Names four main tabs; ordinals run 0 to 3 in declaration order.
 */
package com.lornebex.couponsherpa.main;

public enum MainTab {
	Home,
	Nearby,
	Stores,
	Grocery
}

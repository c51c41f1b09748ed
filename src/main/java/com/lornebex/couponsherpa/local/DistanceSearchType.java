/*
 * Search radius choices; the settings list matches rows to these by declaration order.
 */
package com.lornebex.couponsherpa.local;

public enum DistanceSearchType {
    _1, _3, _5, _10, _15
}

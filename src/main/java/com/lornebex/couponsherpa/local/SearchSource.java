/*
 * Values stored in LocalSearch.source: Location or Zip.
 */
package com.lornebex.couponsherpa.local;

public enum SearchSource {
    Location,
    Zip
}

/*
 * Carries one page of a nearby-store search: any error messages, the stores found and a Results
 * block with the search centre, radius and keys for paging. The fields have no setters, and the
 * only code here that assigns them is the error factory.
 */
package com.lornebex.couponsherpa.model;

import android.text.TextUtils;

public class LocalStoreList {
    
    /**
     * The store array and Results stay null on this path.
     */
    public static LocalStoreList newLocalStoreListWithError(String error) {
        LocalStoreList localStoreList = new LocalStoreList();
        localStoreList.errors = new String[] { error };
        return localStoreList;
    }
    
    public static class Results {
        
        private String current_key;
        /**
         * Integer flags: any non-zero value counts as true in hasNext and hasPrev, so 1 and -1
         * both report a page.
         */
        private int has_next;
        private int has_prev;
        private double latitude;
        private double longitude;
        private String next_key;
        private String prev_key;
        private double result_radius;
        
        public String getCurrentKey() {
            return current_key;
        }
        
        public double getLatitude() {
            return latitude;
        }
        
        public double getLongitude() {
            return longitude;
        }
        
        public String getNextKey() {
            return next_key;
        }
        
        public String getPrevKey() {
            return prev_key;
        }
        
        public double getResultsRadius() {
            return result_radius;
        }
        
        /**
         * A null key and an empty key both count as absent.
         */
        public boolean hasCurrent() {
            return !TextUtils.isEmpty(current_key);
        }
        
        public boolean hasNext() {
            return has_next != 0;
        }
        
        public boolean hasPrev() {
            return has_prev != 0;
        }
        
    }
    
    private String[] errors;
    private LocalStore[] merchants;
    private Results results;
    
    public String[] getErrors() {
        return errors;
    }
    
    public LocalStore[] getMerchants() {
        return merchants;
    }
    
    public Results getResults() {
        return results;
    }

}

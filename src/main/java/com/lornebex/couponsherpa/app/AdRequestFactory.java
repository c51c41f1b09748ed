/*
 * Builds ad requests that mark a fixed set of device identifiers as test devices. Each call makes
 * a fresh builder, adds every listed id and returns the built request.
 */
package com.lornebex.couponsherpa.app;

import com.google.android.gms.ads.AdRequest;

public class AdRequestFactory {
    
    private static String[] testDeviceIds = 
        new String[] {
            "B3EEABB8EE11C2BE770B684D95219ECB",
            "AFACF8D51595C0F374B26DB636D235EE",
            "0681666D73A42A53C1E8934F17BBD015",
            "5398D6151686DE33FC282B19EBB2994E"
        };
    
    public static AdRequest buildAdRequest () {
        AdRequest.Builder builder = new AdRequest.Builder ();

        for (String id : testDeviceIds) {
            builder.addTestDevice (id);
        }
        
        return builder.build ();
    }

}

/*
 * Turns favorite-change broadcasts into calls on a SetFavoriteTask listener. A
 * "WillChangeFavorite" action passes the merchant id to onStart. A "DidChangeFavorite" action
 * passes the id, name and new favorite state to onResult. While no listener is set, every
 * broadcast is dropped.
 */
package com.lornebex.couponsherpa.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.network.SetFavoriteTask;

public class FavoriteReceiver extends BroadcastReceiver {
    
    private SetFavoriteTask.Listener listener;
    
    /**
     * The no-argument constructor leaves the listener null until setListener is called.
     */
    public FavoriteReceiver () {
        super ();
        
        this.listener = null;
    }
    
    public FavoriteReceiver (SetFavoriteTask.Listener listener) {
        this.listener = listener;
    }
    
    
    public void setListener (SetFavoriteTask.Listener listener) {
        this.listener = listener;
    }
    

    @Override
    public void onReceive (Context context, Intent intent) {
        // This check comes first, so even unknown actions are ignored while no listener is set.
        if (listener == null) {
            return;
        }

        String merchantId;
        String action;

        action = intent.getAction ();
        merchantId = intent.getStringExtra ("merchant_id");

        if (action.equals ("WillChangeFavorite")) {
            listener.onStart (merchantId);
            
        } else if (action.equals ("DidChangeFavorite")) {
            String merchantName = intent.getStringExtra ("name");
            // A missing extra counts as not favorite.
            boolean isFavorite = intent.getBooleanExtra ("isFavorite", false);
            
            listener.onResult (merchantId, merchantName, isFavorite);
        
        } else {
            // Any action other than the two names above throws, so the receiver must only be
            // registered for those two.
            throw new IllegalStateException (String.format ("Unknown action \"%s\".", action));
        }
    }
}

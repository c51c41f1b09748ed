/*
 * Makes the first occurrence of a substring in a TextView clickable. linkify wraps that range in a
 * LinkSpan, whose click forwards to the caller's callback, and makes sure the view uses a link
 * movement method so taps reach the span.
 */
package com.lornebex.couponsherpa.app;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

public final class LinkSpan extends ClickableSpan {
    
    private OnClickCallback callback;
    
    public LinkSpan (OnClickCallback callback) {
        super ();
        this.callback = callback;
    }
    
    @Override
    public void onClick (View widget) {
        // A null callback makes the link inert rather than failing.
        if (callback != null) {
            callback.onClick ();
        }
    }
    
    
    public static void linkify (TextView textView, String linkString, OnClickCallback callback) {
        LinkSpan span;
        String text;
        CharSequence originalText;
        int startIndex;
        int endIndex;
        
        originalText = textView.getText ();
        text = originalText.toString ();
        
        // Setup the link span.
        span = new LinkSpan (callback);
        
        // Find the link text.
        startIndex = text.indexOf (linkString);
        // For the text "Read the Terms now" and the link "Terms", start is 9 and the exclusive end
        // is 14. An empty link string matches at 0 and gives a zero-length span.
        endIndex = startIndex + linkString.length ();
        
        if (startIndex == -1) {
            // Quit early, no link.
            return;
        }
        
        // Set the span.
        if (originalText instanceof Spannable) {
            ((Spannable) originalText).setSpan (span, startIndex, endIndex, 
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            
        } else {
            SpannableString linkableText = SpannableString.valueOf (originalText);
            linkableText.setSpan (span, startIndex, endIndex, 
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            textView.setText (linkableText);
        }
        
        // Fix the movement method.
        MovementMethod method = textView.getMovementMethod ();
        // Without a LinkMovementMethod, the TextView never passes taps on to clickable spans.
        if (method == null || !(method instanceof LinkMovementMethod)) {
            textView.setMovementMethod (LinkMovementMethod.getInstance ());
        }
    }
    
    public interface OnClickCallback {
        public void onClick ();
    }
    
}

/*
 * Shows one section as a titled, horizontally scrolling row of offer cards with a "more" button.
 * bind fills the title, shows the button only when the section has more, and installs a horizontal
 * layout manager, spacing decoration and a new adapter. Item taps and the button both reach the
 * same listener, so a tap on the button arrives as the section's "more" offer, like a tapped card.
 */
package com.lornebex.couponsherpa.featured;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.Offer;
import com.lornebex.couponsherpa.model.Section;
import com.lornebex.couponsherpa.view.HorizontalSpacingDecoration;

public class OffersLayout extends LinearLayout implements Button.OnClickListener {
    private TextView titleView;
    private Button moreButton;
    private RecyclerView recyclerView;
    private Section section;
    private OfferItem.OnOfferClickListener offerClickListener;

    public OffersLayout(Context context) {
        super(context);
    }

    public OffersLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public OffersLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public OffersLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Relies on the child views found in onFinishInflate.
     */
    public void bind(Section section, ImageLoader imageLoader, OfferItem.OnOfferClickListener offerClickListener) {
        this.section = section;
        titleView.setText(section.getName());

        // GONE also takes the button out of the layout, so the title keeps the row to itself.
        int visibility = section.hasMore() ? View.VISIBLE : View.GONE;
        moreButton.setVisibility(visibility);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(layoutManager);

        HorizontalSpacingDecoration spacingDecoration = new HorizontalSpacingDecoration(getContext(), R.dimen.activity_horizontal_margin);
        recyclerView.addItemDecoration(spacingDecoration);

        OffersAdapter offersAdapter = new OffersAdapter(section, imageLoader);
        // The listener is set before the adapter is attached, so every card created gets it.
        offersAdapter.setOnOfferClickListener(offerClickListener);
        recyclerView.setAdapter(offersAdapter);

        // Kept for the "more" button, which onClick reads.
        this.offerClickListener = offerClickListener;
    }

    @Override
    public void onClick(View v) {
        // Does nothing without a listener or when the section has no "more" offer.
        if (offerClickListener == null || !section.hasMore()) {
            return;
        }

        Offer offer = section.moreOffer();
        offerClickListener.onOfferClick(offer);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = (TextView)findViewById(R.id.text_view);
        moreButton = (Button)findViewById(R.id.more_button);
        // This layout handles the button's taps itself in onClick.
        moreButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
    }
}

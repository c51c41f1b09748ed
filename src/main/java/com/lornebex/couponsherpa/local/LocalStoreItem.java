/*
 * Renders one store row in a list. After inflation it finds its children and registers itself as
 * the click listener for both the whole row and the favorite icon. bind fills in the logo, name,
 * distance, loading spinner, favorite icon and separator for a given store. Clicks go to the
 * LocalStoreActionListener set through setOnLocalStoreTouchListener, and a tap on the favorite
 * icon is told apart from a tap anywhere else.
 */
package com.lornebex.couponsherpa.local;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.LocalStore;

public class LocalStoreItem extends RelativeLayout implements View.OnClickListener {

    /**
     * Both callbacks receive the store passed to the most recent bind.
     */
    public interface LocalStoreActionListener {

        public void onFavoriteClicked(LocalStore store);

        public void onStoreClicked(LocalStore store);

    }

    private LocalStoreActionListener listener;

    private LocalStore store;

    private NetworkImageView logoView;
    private TextView primaryText;
    private TextView secondaryText;
    private ProgressBar progressBar;
    private ImageView favoriteImage;
    private View separator;

    public LocalStoreItem(Context context) {
        super(context);
    }

    public LocalStoreItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LocalStoreItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public LocalStoreItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * The favorite icon shows only when the store can be favorited and is not loading. For
     * example, with can_favorite true and isLoading true, the spinner shows and the icon is
     * hidden. The icon image still follows isFavorite either way. For the last row, INVISIBLE
     * hides the separator but keeps its space.
     */
    public void bind(LocalStore incStore, boolean isFavorite, boolean isLoading, boolean last, ImageLoader collector) {
        store = incStore;

        logoView.setImageUrl(store.getLogo(), collector);
        primaryText.setText(store.getName());
        secondaryText.setText(store.getDistance());

        int loading = isLoading ? VISIBLE : GONE;
        progressBar.setVisibility(loading);

        int favoriteVisible = store.getCan_favorite() && !isLoading ? VISIBLE : GONE;

        int favResId = isFavorite ? R.drawable.cs__icon__favorite_on : R.drawable.cs__icon__favorite_off;

        favoriteImage.setVisibility(favoriteVisible);
        favoriteImage.setImageResource(favResId);

        separator.setVisibility(last ? INVISIBLE : VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before bind, or while no listener is set, are ignored.
        if (listener != null && store != null) {
            // Both the icon and the row route clicks here, so v shows which one was tapped. Any
            // view other than the icon counts as a store click.
            if (v == favoriteImage) {
                listener.onFavoriteClicked(store);
            } else{
                listener.onStoreClicked(store);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        logoView = (NetworkImageView) findViewById(R.id.merchant_image_view);
        primaryText = (TextView) findViewById(R.id.primary_text_view);
        secondaryText = (TextView) findViewById(R.id.secondary_text_view);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        favoriteImage = (ImageView) findViewById(R.id.favorite_image);
        favoriteImage.setOnClickListener(this);
        separator = findViewById(R.id.separator);
        // The row itself is clickable too, and any tap outside the icon reports onStoreClicked.
        setOnClickListener(this);
    }

    public void setOnLocalStoreTouchListener(LocalStoreActionListener listener) {
        this.listener = listener;
    }

}

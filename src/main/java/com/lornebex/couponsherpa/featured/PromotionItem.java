/*
 * Shows one promotion as a clickable page: a large image, the merchant's logo and name, and the
 * promotion text. bind fills these from a Promotion, loading both images through the shared
 * ImageLoader, and a tap hands the bound promotion to the listener.
 */
package com.lornebex.couponsherpa.featured;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.lornebex.couponsherpa.R;
import com.lornebex.couponsherpa.model.Promotion;

public class PromotionItem extends RelativeLayout implements View.OnClickListener {
    public interface OnPromotionClickListener {
        void onPromotionClick(Promotion promotion);
    }

    private NetworkImageView image;
    private TextView merchantText;
    private NetworkImageView merchantImage;
    private TextView promotionText;
    private Promotion promotion;
    private OnPromotionClickListener listener;

    public PromotionItem(Context context) {
        super(context);
    }

    public PromotionItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public PromotionItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public PromotionItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Needs onFinishInflate to have found the child views; the name goes in the merchant text and
     * the text in the promotion text.
     */
    public void bind(Promotion promotion, ImageLoader imageLoader) {
        this.promotion = promotion;
        image.setImageUrl(promotion.getImage(), imageLoader);
        merchantImage.setImageUrl(promotion.getMerchantLogo(), imageLoader);
        merchantText.setText(promotion.getName());
        promotionText.setText(promotion.getText());
    }

    @Override
    public void onClick(View v) {
        // With no listener a tap does nothing.
        if (listener == null) {
            return;
        }

        listener.onPromotionClick(promotion);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The whole page is the click target.
        setOnClickListener(this);

        image = (NetworkImageView)findViewById(R.id.promotion_image_view);
        merchantImage = (NetworkImageView)findViewById(R.id.merchant_image_view);
        merchantText = (TextView)findViewById(R.id.merchant_text_view);
        promotionText = (TextView)findViewById(R.id.promotion_text_view);
    }

    public void setOnPromotionClickListener(OnPromotionClickListener listener) {
        this.listener = listener;
    }
}

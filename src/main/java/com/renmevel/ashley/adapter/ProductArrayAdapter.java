/*
 * Shows each in-app product from a list of SkuDetails as a row with its price, description and an
 * optional free-trial line. getView inflates a row layout or reuses a recycled one, then fills the
 * three text views. It asks formatFreeTrialPeriod for a localized trial caption unless the
 * hideFreeTrial flag given at construction suppresses it.
 */
package com.renmevel.ashley.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;
import com.renmevel.ashley.R;
import com.zenvavo.util.Util;

import java.util.ArrayList;

public class ProductArrayAdapter extends ArrayAdapter<SkuDetails> {
    private final boolean hideFreeTrial;

    /**
     * Reads the period as an ISO 8601 duration: the single character at index 1 is the count and
     * the one at index 2 is the unit, so "P1W" becomes count "1" and unit "Week". A non-empty
     * input needs at least three characters, and any unit letter other than W, D or Y leaves the
     * unit word empty.
     */
    private String formatFreeTrialPeriod(String freeTrialPeriod) {
        if (Util.nullOrEmpty(freeTrialPeriod)) {
            return null;
        }

        String durationType = freeTrialPeriod.substring(2, 3);
        String durationTypeAsString;
        String durationCount = freeTrialPeriod.substring(1, 2);

        switch (durationType) {
            case "W":
                durationTypeAsString = "Week";
                break;
            case "D":
                durationTypeAsString = "Day";
                break;
            case "Y":
                durationTypeAsString = "Year";
                break;
            default:
                durationTypeAsString = "";
        }

        return getContext().getString(R.string.subscription_option_free_trial_string_full, durationCount, durationTypeAsString);
    }

    public ProductArrayAdapter(@NonNull Activity context, @NonNull ArrayList<SkuDetails> list, boolean hideFreeTrial) {
        // Layout id 0 is passed because getView inflates its own row layout.
        super(context, 0, list);
        this.hideFreeTrial = hideFreeTrial;
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_view_iap_custom, parent, false);
        }

        SkuDetails product = getItem(position);

        String freeTrialCaption = hideFreeTrial ? null : formatFreeTrialPeriod(product.getFreeTrialPeriod());

        TextView productCaption = convertView.findViewById(R.id.iap_product_price);
        TextView productDescription = convertView.findViewById(R.id.iap_product_desc);
        TextView productFreeTrial = convertView.findViewById(R.id.iap_product_trial);

        productCaption.setText(product.getPrice());
        productDescription.setText(product.getDescription());
        productFreeTrial.setText(freeTrialCaption);
        // Visibility is set both ways because a recycled row may still carry the shown or hidden
        // state of the product it last displayed.
        productFreeTrial.setVisibility(Util.nullOrEmpty(freeTrialCaption) ? View.GONE : View.VISIBLE);

        return convertView;
    }
}

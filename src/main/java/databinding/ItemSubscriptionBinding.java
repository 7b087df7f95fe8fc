/*
 * Holds the views of one subscription row, looked up once by id when the row layout is inflated,
 * so callers reach the title, price and subscribed label through typed fields instead of repeated
 * lookups.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braleno.meteo60.R;

/**
 * View binding of layout/item_subscription.xml, written as the view-binding generator would write it.
 */
public final class ItemSubscriptionBinding {
    private final LinearLayout rootView;
    public final TextView title;
    public final TextView priceText;
    public final TextView subscribedLabel;

    private ItemSubscriptionBinding(LinearLayout rootView, TextView title, TextView priceText, TextView subscribedLabel) {
        this.rootView = rootView;
        this.title = title;
        this.priceText = priceText;
        this.subscribedLabel = subscribedLabel;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root gets no layout params until the caller adds it to a
     * container. The cast assumes the layout's root is a LinearLayout, and an id missing from the
     * layout leaves its field null.
     */
    public static ItemSubscriptionBinding inflate(LayoutInflater inflater) {
        View root = inflater.inflate(R.layout.item_subscription, null, false);
        return new ItemSubscriptionBinding((LinearLayout) root,
                root.findViewById(R.id.title),
                root.findViewById(R.id.price_text),
                root.findViewById(R.id.subscribed_label));
    }
}

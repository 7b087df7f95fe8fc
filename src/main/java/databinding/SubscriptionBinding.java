/*
 * Holds the views of the subscription screen, namely the close button, the loading indicator and
 * the container for the option rows. They are looked up once when the layout is inflated, so
 * callers work with typed fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.braleno.meteo60.R;

/**
 * View binding of layout/subscription.xml, written as the view-binding generator would write it.
 */
public final class SubscriptionBinding {
    private final LinearLayout rootView;
    public final ImageButton closeButton;
    public final ProgressBar loadingIndicator;
    public final LinearLayout subscriptionOptions;

    private SubscriptionBinding(LinearLayout rootView, ImageButton closeButton, ProgressBar loadingIndicator,
            LinearLayout subscriptionOptions) {
        this.rootView = rootView;
        this.closeButton = closeButton;
        this.loadingIndicator = loadingIndicator;
        this.subscriptionOptions = subscriptionOptions;
    }

    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates against the parent without attaching, so the root gets layout params based on the
     * parent, then adds it by hand only when attachToParent is true. Passing true with a null
     * parent fails at addView; passing false with a null parent is allowed.
     */
    public static SubscriptionBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.subscription, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new SubscriptionBinding((LinearLayout) root,
                root.findViewById(R.id.close_button),
                root.findViewById(R.id.loading_indicator),
                root.findViewById(R.id.subscription_options));
    }
}

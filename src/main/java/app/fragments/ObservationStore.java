package app.fragments;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

/**
 * Static billing and ad state shared across the app: the subscription product details, the owned
 * purchases and the ad-free flag (pref "adfree").
 */
public abstract class ObservationStore
{
	public static List<ProductDetails> observations;
	public static List<Purchase> cached_observations = new ArrayList();
    public static Boolean busy = Boolean.FALSE;
}

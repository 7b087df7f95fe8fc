/*
 * Shows a dialog that offers the monthly and annual subscription products from
 * ObservationStore.observations, one row each. Row texts are in French when the default locale's
 * display language is French, and in English otherwise. onAttach requires the host context to
 * implement SubscriptionListener, and onViewCreated fills the inflated binding through
 * setupSubscriptionOptions and addPriceOption. A row whose product id appears in
 * ObservationStore.cached_observations shows a subscribed label, and tapping it opens the Play
 * Store subscription page. Tapping any other row passes its ProductDetails to the listener.
 */
package app.listener

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatDialogFragment
import androidx.core.view.isVisible
import app.core.SubscriptionType
import app.core.ProductDetailsKt.getBillingPeriod
import app.core.ProductDetailsKt.getFormattedPrice
import app.fragments.ObservationStore
import com.android.billingclient.api.ProductDetails
import com.braleno.meteo60.Meteo60
import com.braleno.meteo60.R
import databinding.ItemSubscriptionBinding
import databinding.SubscriptionBinding
import java.util.Locale

class SubscriptionDialogFragment : AppCompatDialogFragment() {

    companion object {
        /**
         * The placeholders take the product id first and the package name second, matching the
         * argument order used in addPriceOption.
         */
        private const val SUBSCRIPTION_URL = "https://play.google.com/store/account/subscriptions?sku=%s&package=%s"
        @JvmStatic
        fun newInstance(bundle: Bundle): SubscriptionDialogFragment {
            val fragment = SubscriptionDialogFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    interface SubscriptionListener {
        fun onSubscriptionSelected(productDetail: ProductDetails)
    }

    private lateinit var binding: SubscriptionBinding
    private var listener: SubscriptionListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throwing here makes a host without the interface fail at attach time rather than
        // ignoring taps later.
        listener = if (context is SubscriptionListener) {
            context
        } else {
            throw RuntimeException("$context must implement SubscriptionListener")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = SubscriptionBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared on detach, so a later tap reaches no host because
        // listener?.onSubscriptionSelected does nothing on null.
        listener = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupSubscriptionOptions(view)
    }

    /**
     * Copies the current configuration, so only the returned Resources use the given locale and
     * the fragment's own resources are unchanged.
     */
    fun createLocalizedResources(context: Context, locale: Locale): Resources {
        val configuration = Configuration(context.resources.configuration).apply {
            setLocale(locale)
        }
        return context.createConfigurationContext(configuration).resources
    }

    fun setupSubscriptionOptions(view: View) {
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT)

        // Close button
        binding.closeButton.setOnClickListener { dismiss() }

        // The display language is named in the default locale's own language, so a fr_FR default
        // gives "français" and keeps the fragment resources. Any other default locale gets English
        // strings.
        val textResources = if (Locale.getDefault().displayLanguage.equals("français", ignoreCase = true)) {
            resources
        } else {
            createLocalizedResources(Meteo60.getAppContext(), Locale.ENGLISH)
        }

        // Monthly subscription
        ObservationStore.observations?.firstOrNull { getBillingPeriod(it) == SubscriptionType.Period.MONTHLY.id }?.let {
            // Only the first monthly match is shown. If observations is null or nothing matches,
            // no row is added.
            addPriceOption(binding.subscriptionOptions, it, PriceInfo(
                textResources.getString(R.string.subscription_mensual_title),
                textResources.getString(R.string.subscription_mensual_description),
                textResources.getString(R.string.subscription_mensual_unit))
            )
        }

        // Annual subscription
        ObservationStore.observations?.firstOrNull { getBillingPeriod(it) == SubscriptionType.Period.ANNUALY.id }?.let {
            // Added after the monthly row, so the annual option always appears below it.
            addPriceOption(binding.subscriptionOptions, it, PriceInfo(
                textResources.getString(R.string.subscription_annual_title),
                textResources.getString(R.string.subscription_annual_description),
                textResources.getString(R.string.subscription_annual_unit)
            ))
        }
    }

    fun addPriceOption(parent: View, info: ProductDetails, subscriptionPriceInfo: PriceInfo) {
        // The indicator is hidden only when a row is added, so it stays visible if neither product
        // is found.
        binding.loadingIndicator.visibility = View.GONE

        // This local binding shadows the dialog's field, so the following lines fill the new row
        // and not the dialog layout.
        val binding = ItemSubscriptionBinding.inflate(layoutInflater)

        binding.title.text = subscriptionPriceInfo.title
        // A formatted price such as "4,99 €" with the monthly unit gives "4,99 € / " followed by
        // that unit.
        binding.priceText.text = "${getFormattedPrice(info)} / ${subscriptionPriceInfo.unit}"

        ObservationStore.cached_observations?.firstOrNull {
            it.products.contains(info.productId)
        }?.let {
            binding.subscribedLabel.isVisible = true

            // Only an explicit false changes the label text and icon; true or null keeps the
            // layout's default label.
            if(it.isAutoRenewing == false) {
                binding.subscribedLabel.text = getString((R.string.still_subscribed))
                binding.subscribedLabel.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.info_24,
                    0,
                    0,
                    0)
            }
        }

        (parent as LinearLayout).addView(binding.root)

        binding.root.setOnClickListener() {

            dismiss()

            // This repeats the lookup that set the label, so a labelled row opens the store page
            // instead of starting a purchase.
            ObservationStore.cached_observations?.firstOrNull() {
                it.products.contains(info.productId)
            }?.let {
                val url = String.format(
                    SUBSCRIPTION_URL,
                    info.productId,
                    Meteo60.getAppContext().packageName
                )

                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(url)
                }.also {
                    Meteo60.getCurrentActivity()?.startActivity(it)
                }

                // Returns from the click lambda only, which skips the listener call below.
                return@setOnClickListener
            }

            listener?.onSubscriptionSelected(info)
        }
    }
}

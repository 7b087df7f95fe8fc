package app.listener

/**
 * The texts of one subscription plan in the dialog: its title, its description and the unit its price is per.
 */
data class PriceInfo(val title: String, val description: String, val unit: String)

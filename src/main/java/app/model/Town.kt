package app.model

/**
 * A town found by the town search: its display name ("label") and its URL slug ("slug").
 */
data class Town(val name: String, val code: String?)

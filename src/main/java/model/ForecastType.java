package model;

/**
 * The kinds of city forecast page. The label names the kind on screen; the URL path is the part of
 * the page address between R.string.domain_url and the city slug. The constants are stored by
 * name() under "newtypeprevision", so renaming one loses the saved choice.
 */
public enum ForecastType {
    PREVS_10_JOURS("Prévisions à 10 jours", "previsions-meteo-10-jours/"),
    PREVS_2_JOURS("Prévisions à 2 jours", "previsions-meteo-2-jours/"),
    PREVS_AGRICOLES("Prévisions agricoles", "previsions-agricoles/"),
    PREVS_AGRICOLES_2_JOURS("Prévisions agricoles à 2 jours", "previsions-agricoles-2-jours/"),
    PREVS_ALTITUDE_MONTAGNE("Prévisions montagne en altitude", "previsions-altitude-montagne/");

    private final String label;
    private final String urlPath;

    ForecastType(String label, String urlPath) {
        this.label = label;
        this.urlPath = urlPath;
    }

    public String getLabel() {
        return label;
    }

    public String getUrlPath() {
        return urlPath;
    }
}

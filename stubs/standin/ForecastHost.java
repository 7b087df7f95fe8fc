// Stands in for the forecast and map hosts: www.weather-portal.example (town search, city forecast pages),
// www.weather-maps.example and www.weather-site.example (national forecast maps, their token and legend, lightning),
// www.satmaps.example (satellite) and www.meteociel.fr (observation maps).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.StandInServer.Reply;

public final class ForecastHost {

    /** The forecast page kinds of the city forecast site (the app's ForecastType paths). */
    private static final String[] FORECAST_PATHS = {"previsions-meteo-10-jours", "previsions-meteo-2-jours",
            "previsions-agricoles", "previsions-agricoles-2-jours", "previsions-altitude-montagne"};
    private static final String[] DAYS = {"Lundi", "Mardi", "Mercredi", "Jeudi", "Vendredi", "Samedi", "Dimanche"};
    private static final String[] MONTHS = {"Janvier", "Février", "Mars", "Avril", "Mai", "Juin", "Juillet", "Août",
            "Septembre", "Octobre", "Novembre", "Décembre"};

    /** Requests answered, by host and path, so a run can see what was downloaded. */
    private static final Map<String, Integer> served = new ConcurrentHashMap<>();

    private ForecastHost() {
    }

    static void register(StandInServer server) {
        server.on("www.weather-portal.example/recherche/villes", (host, path, query, body) -> searchTowns(query));
        for (String page : FORECAST_PATHS) {
            server.on("www.weather-portal.example/" + page + "/", ForecastHost::forecastPage);
        }
        for (String host : new String[]{"www.weather-maps.example", "www.weather-site.example"}) {
            server.on(host + "/previsions/cartes-autos/random-grandes-cartes.txt",
                    (h, path, query, body) -> Reply.text(token(ZonedDateTime.now(ZoneOffset.UTC)) + "\n"));
            server.on(host + "/previsions/cartes-autos/grandes_cartes/", ForecastHost::forecastMap);
            server.on(host + "/previsions/cartes-autos/donnees_cartes.txt", (h, path, query, body) -> legend());
        }
        for (String images : new String[]{"www.weather-site.example/foudre/", "www.satmaps.example/satellites/",
                "www.meteociel.fr/cartes_obs/"}) {
            server.on(images, ForecastHost::mapImage);
        }
    }

    /** How many times the host and path (e.g. "www.meteociel.fr/cartes_obs/temp.png") were answered. */
    public static int requests(String hostAndPath) {
        return served.getOrDefault(hostAndPath, 0);
    }

    /** The towns of the data file whose name starts with the text typed, accents and case aside: [{"label","slug"}]. */
    private static Reply searchTowns(String query) throws IOException {
        String typed = "";
        for (String param : query == null ? new String[0] : query.split("&")) {
            if (param.startsWith("q=")) {
                typed = fold(URLDecoder.decode(param.substring(2), StandardCharsets.UTF_8));
            }
        }
        StringBuilder found = new StringBuilder("[");
        int count = 0;
        for (String[] town : towns()) {
            if (!typed.isEmpty() && count < 10 && fold(town[0]).startsWith(typed)) {
                found.append(count++ == 0 ? "" : ",").append("{\"label\":\"").append(town[0])
                        .append("\",\"slug\":\"").append(town[1]).append("\"}");
            }
        }
        return new Reply(200, "application/json", found.append("]").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The towns of the data file, {label, slug} each. */
    private static List<String[]> towns() throws IOException {
        File file = new File(StandInServer.dataDir(), "www.weather-portal.example/recherche/villes.json");
        Matcher town = Pattern.compile("\\{\\s*\"label\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"slug\"\\s*:\\s*\"([^\"]*)\"\\s*}")
                .matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        List<String[]> towns = new ArrayList<>();
        while (town.find()) {
            towns.add(new String[]{town.group(1), town.group(2)});
        }
        return towns;
    }

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    /** The forecast page of a known town (its slug), of the kind in the path. */
    private static Reply forecastPage(String host, String path, String query, byte[] body) throws IOException {
        String[] parts = path.substring(1).split("/");
        String slug = parts.length == 2 && parts[1].endsWith(".html") ? parts[1].substring(0, parts[1].length() - 5) : "";
        for (String[] town : towns()) {
            if (town[1].equals(slug)) {
                String html = "<html><head><title>" + town[0] + "</title></head><body><div class=\"cadre\">"
                        + "<h1>" + town[0] + "</h1><p>" + parts[0].replace('-', ' ') + "</p>"
                        + "<div class=\"graphique\"><img src=\"/graphiques/" + slug + ".png\"></div></div></body></html>";
                return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
            }
        }
        return new Reply(404, "text/plain", ("no town " + slug).getBytes(StandardCharsets.UTF_8));
    }

    /** The token of the maps of the current run: its date and hour (UTC), as the maps are made each hour. */
    static String token(ZonedDateTime time) {
        return time.format(DateTimeFormatter.ofPattern("yyMMddHH"));
    }

    /** previsions_carte_C<n>_<token>.png, n from 1 to 19, for the current run or the one before. */
    private static Reply forecastMap(String host, String path, String query, byte[] body) throws IOException {
        Matcher map = Pattern.compile(".*/previsions_carte_C(\\d+)_(\\d+)\\.png").matcher(path);
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        if (map.matches() && Integer.parseInt(map.group(1)) >= 1 && Integer.parseInt(map.group(1)) <= 19
                && (map.group(2).equals(token(now)) || map.group(2).equals(token(now.minusHours(1))))) {
            return mapImage(host, path, query, body);
        }
        return new Reply(404, "text/plain", ("no map " + path).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The legend of the forecast maps: four records "label&maps;hh:mm" + 3 separator characters, the days of the
     * current run at 6 h each.
     */
    private static Reply legend() {
        StringBuilder text = new StringBuilder();
        ZonedDateTime day = ZonedDateTime.now(ZoneOffset.UTC);
        for (int i = 0; i < 4; i++, day = day.plusDays(1)) {
            text.append(DAYS[day.getDayOfWeek().getValue() - 1]).append(' ').append(day.getDayOfMonth()).append(' ')
                    .append(MONTHS[day.getMonthValue() - 1]).append(" &C").append(2 * i + 1).append("; 06h00|\r\n");
        }
        return Reply.text(text.toString());
    }

    /** A generated map of small coloured cells (so that its size is that of a real map), by its name. */
    private static Reply mapImage(String host, String path, String query, byte[] body) throws IOException {
        String format = path.endsWith(".gif") ? "gif" : path.endsWith(".png") ? "png" : null;
        if (format == null) {
            return new Reply(404, "text/plain", ("no " + host + path).getBytes(StandardCharsets.UTF_8));
        }
        served.merge(host + path, 1, Integer::sum);
        BufferedImage img = new BufferedImage(640, 600, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        Random random = new Random((host + path).hashCode());
        float hue = random.nextFloat();
        for (int y = 0; y < 600; y += 3) {
            for (int x = 0; x < 640; x += 3) {
                g.setColor(Color.getHSBColor(hue + random.nextFloat() * 0.3f, 0.5f, 0.9f));
                g.fillRect(x, y, 3, 3);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return new Reply(200, format.equals("gif") ? "image/gif" : "image/png", out.toByteArray());
    }
}

// Stands in for the community hosts: www.weather-site.example (the observation list and the upload),
// www.meteo60.fr (the list's script that takes reports and deletions), www.satmaps.example (login) and the photo hosts
// www.obs-host.example and www.weather-portal.example.
package standin;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer.Reply;

/**
 * Keeps the observations (seeded from {@code <data>/community/observations.txt}) and the accounts
 * ({@code <data>/community/accounts.txt}) in memory. The list (cmd=1) sends the observations of the last
 * {@link #PERIOD_HOURS} hours in the app's record format, in ISO-8859-1; an upload adds one, with its photo; a report
 * (cmd=2, moderation 0) counts against it, a deletion (moderation 1, moderators only) removes it.
 */
public final class ObservationHost {

    /** The longest period the app's period button asks for: older observations are not sent. */
    static final int PERIOD_HOURS = 6;
    /** Reports after which a further report is refused (reply 3). */
    static final int MAX_SIGNALS = 3;

    private static final DateTimeFormatter WIRE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter FORM = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH:mm:ss");
    private static final DateTimeFormatter NAME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    /** One observation, as the list sends it. */
    public static final class Observation {
        public int id;
        public String user;
        public double longitude;
        public double latitude;
        public Instant time;
        public int level1;
        public int level2;
        public String image = "";
        public String temperature = "";
        public String humidity = "";
        public String comment = "";
        public int via;
        public int quality;
        public int source;
        public int signals;
        final Set<String> reporters = new HashSet<>();
    }

    private static final class Account {
        String hash;
        String pseudo;
        String userId;
        int admin;
    }

    private static final List<Observation> observations = new ArrayList<>();
    private static final Map<String, Account> accounts = new HashMap<>();
    private static final Map<String, byte[]> photos = new HashMap<>();
    private static int listRequests;

    private ObservationHost() {
    }

    static void register(StandInServer server) throws IOException {
        load(Instant.now());
        server.on("www.weather-site.example/includes/appli-weather.php", ObservationHost::script);
        server.on("www.meteo60.fr/includes/appli-meteo60.php", ObservationHost::script);
        server.on("www.weather-site.example/includes/app-endpoint.php", (host, path, query, body) -> upload(body));
        server.on("www.satmaps.example/includes/appli-authentification2.php", (host, path, query, body) -> login(body));
        server.on("www.obs-host.example/images/observations/", ObservationHost::photo);
        server.on("www.weather-portal.example/images/observations/", ObservationHost::photo);
    }

    /** The observation with this id, or null once it is deleted. */
    public static synchronized Observation find(int id) {
        for (Observation o : observations) {
            if (o.id == id) return o;
        }
        return null;
    }

    /** The observations that the server has now, newest last. */
    public static synchronized List<Observation> all() {
        return new ArrayList<>(observations);
    }

    /** The photo stored under this image name (an uploaded one), or null. */
    public static synchronized byte[] photo(String name) {
        return photos.get(name);
    }

    /** How many list requests (cmd=1) were answered. */
    public static synchronized int listRequests() {
        return listRequests;
    }

    private static synchronized void load(Instant start) throws IOException {
        File dir = new File(StandInServer.dataDir(), "community");
        for (String line : Files.readAllLines(new File(dir, "accounts.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (line.startsWith("#") || f.length < 5) continue;
            Account a = new Account();
            a.hash = f[1];
            a.pseudo = f[2];
            a.userId = f[3];
            a.admin = Integer.parseInt(f[4]);
            accounts.put(f[0], a);
        }
        for (String line : Files.readAllLines(new File(dir, "observations.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s+");
            if (line.startsWith("#") || f.length < 15) continue;
            Observation o = new Observation();
            o.user = f[0];
            o.longitude = Double.parseDouble(f[1]);
            o.latitude = Double.parseDouble(f[2]);
            o.time = start.minus(Long.parseLong(f[3]), ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS);
            o.level1 = Integer.parseInt(f[4]);
            o.level2 = Integer.parseInt(f[5]);
            o.image = empty(f[6]);
            o.temperature = empty(f[7]);
            o.humidity = empty(f[8]);
            o.comment = empty(f[9]);
            o.via = Integer.parseInt(f[10]);
            o.quality = Integer.parseInt(f[11]);
            o.source = Integer.parseInt(f[12]);
            o.signals = Integer.parseInt(f[13]);
            o.id = Integer.parseInt(f[14]);
            observations.add(o);
        }
    }

    private static String empty(String field) {
        return field.equals("-") ? "" : field;
    }

    /** The list's script: cmd=1 lists, cmd=2 reports or deletes. */
    private static synchronized Reply script(String host, String path, String query, byte[] body) {
        Map<String, String> form = form(body);
        if ("1".equals(form.get("cmd"))) {
            listRequests++;
            return list(Instant.now());
        }
        if ("2".equals(form.get("cmd"))) {
            return Reply.text(moderate(form));
        }
        return new Reply(400, "text/plain", ("no cmd " + form.get("cmd")).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Records of the period, each "user lon lat date(UTC) L1 L2 image temp hum comment via quality source signals id"
     * with single spaces (an empty field leaves two), then the 5 filler characters "{@code <br>\n}" the parser skips.
     */
    private static Reply list(Instant now) {
        StringBuilder out = new StringBuilder();
        Instant since = now.minus(PERIOD_HOURS, ChronoUnit.HOURS);
        for (Observation o : observations) {
            if (o.time.isBefore(since) || o.time.isAfter(now)) continue;
            // a wind observation always carries a direction: 42 is "none"
            String humidity = o.level1 == 4 && o.humidity.isEmpty() ? "42" : o.humidity;
            out.append(word(o.user)).append(' ').append(o.longitude).append(' ').append(o.latitude).append(' ')
                    .append(WIRE.format(o.time.atOffset(ZoneOffset.UTC))).append(' ')
                    .append(o.level1).append(' ').append(o.level2).append(' ').append(o.image).append(' ')
                    .append(word(o.temperature)).append(' ').append(word(humidity)).append(' ')
                    .append(word(o.comment).replace("\\", "")).append(' ')
                    .append(o.via).append(' ').append(o.quality).append(' ').append(o.source).append(' ')
                    .append(Math.min(o.signals, 9)).append(' ').append(o.id).append(" <br>\n");
        }
        return new Reply(200, "text/plain; charset=ISO-8859-1", out.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Spaces can't travel in a field: the app reads '_' as a space. */
    private static String word(String text) {
        return text.trim().replace(' ', '_');
    }

    /** cmd=2: 0 done, 1 not allowed (credentials, or a deletion by a non-moderator), 2 already reported by this
     * user, 3 reported too often already, 4 no such observation. */
    private static String moderate(Map<String, String> form) {
        Account account = account(form.get("utilisateur"), form.get("pwd"));
        if (account == null) return "1";
        Observation o;
        try {
            o = find(Integer.parseInt(form.get("obs_id")));
        } catch (NumberFormatException e) {
            o = null;
        }
        if (o == null) return "4";
        if ("1".equals(form.get("moderation"))) {
            if (account.admin != 1) return "1";
            observations.remove(o);
            return "0";
        }
        if (o.reporters.contains(form.get("utilisateur"))) return "2";
        if (o.signals >= MAX_SIGNALS) return "3";
        o.reporters.add(form.get("utilisateur"));
        o.signals++;
        return "0";
    }

    private static Account account(String email, String hash) {
        Account a = email == null ? null : accounts.get(email);
        return a != null && a.hash.equals(hash) ? a : null;
    }

    /** Login: first line "0 pseudo userid admin", or 1 (wrong password), 2 (unknown user). */
    private static synchronized Reply login(byte[] body) {
        Map<String, String> form = form(body);
        Account a = accounts.get(String.valueOf(form.get("utilisateur")));
        if (a == null) return Reply.text("2\n");
        if (!a.hash.equals(form.get("mdp"))) return Reply.text("1\n");
        return Reply.text("0 " + a.pseudo + " " + a.userId + " " + a.admin + "\n");
    }

    /**
     * The multipart upload (boundary "*****"; the last part may end without the closing boundary). Replies 0 (taken),
     * 1 (unreadable), 2 (refused: credentials), 3 (already sent).
     */
    private static synchronized Reply upload(byte[] body) {
        Map<String, String> parts = new HashMap<>();
        String text = new String(body, StandardCharsets.ISO_8859_1);
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : text.split("--\\*\\*\\*\\*\\*")) {
            int head = part.indexOf("\r\n\r\n");
            Matcher m = name.matcher(head < 0 ? "" : part.substring(0, head));
            if (!m.find()) continue;
            String value = part.substring(head + 4);
            parts.put(m.group(1), value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
        }
        Account account = account(parts.get("utilisateur"), parts.get("pwd"));
        if (account == null) return Reply.text("2");
        Observation o = new Observation();
        try {
            o.longitude = Double.parseDouble(parts.get("longitude"));
            o.latitude = Double.parseDouble(parts.get("latitude"));
            o.time = LocalDateTime.parse(parts.get("timestamp_utc"), FORM).toInstant(ZoneOffset.UTC);
            o.level1 = Integer.parseInt(parts.get("niveauun"));
            o.level2 = Integer.parseInt(parts.get("niveaudeux"));
            int hour = LocalDateTime.parse(parts.get("timestamp"), FORM).getHour();
            o.quality = hour >= 7 && hour < 20 ? 1 : 2;
            o.via = "3".equals(parts.get("geoloc")) ? 3 : 2;
        } catch (RuntimeException e) {
            return Reply.text("1");
        }
        o.user = account.pseudo;
        o.temperature = parts.getOrDefault("niveautrois", "");
        o.humidity = parts.getOrDefault("niveautroisbis", "");
        o.comment = parts.getOrDefault("commentaire", "");
        o.source = 1;
        for (Observation other : observations) {
            if (other.user.equals(o.user) && other.time.equals(o.time) && other.level1 == o.level1
                    && other.level2 == o.level2) return Reply.text("3");
        }
        o.id = 1;
        for (Observation other : observations) o.id = Math.max(o.id, other.id + 1);
        // the photo is published only with its author's consent ("droit")
        String photo = parts.get("photo");
        if (photo != null && "1".equals(parts.get("droit"))) {
            o.image = NAME.format(o.time.atOffset(ZoneOffset.UTC)) + "_" + o.id + ".jpg";
            photos.put(o.image, photo.getBytes(StandardCharsets.ISO_8859_1));
        }
        observations.add(o);
        return Reply.text("0");
    }

    /** A photo of an observation: an uploaded one as it came, a seeded one drawn. */
    private static synchronized Reply photo(String host, String path, String query, byte[] body) throws IOException {
        String image = path.substring(path.lastIndexOf('/') + 1);
        if (photos.containsKey(image)) return new Reply(200, "image/jpeg", photos.get(image));
        for (Observation o : observations) {
            if (!image.isEmpty() && o.image.equals(image))
                return new Reply(200, "image/jpeg", StandInServer.image(image, 640, 480, "jpg"));
        }
        return new Reply(404, "text/plain", ("no photo " + image).getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return form;
    }
}

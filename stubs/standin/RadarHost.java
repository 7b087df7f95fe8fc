// Stands in for the radar hosts: www.radar-maps.example (national radar: timestamps, frames, legends),
// www.radar-site.example (regional animations and images, live radar page) and the radars/ part of
// www.weather-portal.example (older regional radar: images, animation codes, echo maximum, totals, zoom pages).
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import standin.StandInServer.Reply;

public final class RadarHost {

    /** The national radar keeps 13 frames, one every 5 minutes; a frame is published 5 minutes after its time. */
    static final int FRAMES = 13;
    static final int INTERVAL_MINUTES = 5;

    /** Region names of the regional maps, by the app's region index (10: Europe). */
    static final List<String> REGIONS = Arrays.asList("france", "nord-picardie-idf", "nord-ouest", "nord-est",
            "centre", "centre-ouest", "centre-est", "sud", "sud-ouest", "sud-est", "europe");
    /** Names of the regional animation code files, regions 1 to 9. */
    static final List<String> CODE_FILES = Arrays.asList("nordidf", "nord-ouest", "nord-est", "centre",
            "centre-ouest", "centre-est", "sud", "sud-ouest", "sud-est");
    /** Remote numbers of the rainfall totals (the steps 0..9 in the app's order 0,1,2,3,4,7,8,9,5,10). */
    static final List<String> TOTALS = Arrays.asList("0", "1", "2", "3", "4", "5", "7", "8", "9", "10");

    private static final Pattern FRAME = Pattern.compile("/radars/(carte|neige)-(0[1-9]|1[0-3])\\.png");
    private static final Pattern STEP = Pattern.compile("/radars/(echos-max|cumuls|cumuls-cartouche)-(\\d+)\\.png");
    /** Regional animations (type 0, "-simple" type 1) and still images ("-simple" type 2, France without its name). */
    private static final Pattern REGIONAL = Pattern.compile(
            "/radars/(?:animation-radar-([a-z-]+?)(-simple)?\\.gif|derniere-image-(?:simple|([a-z-]+?)(-simple)?)\\.png)");
    private static final Pattern PORTAL = Pattern.compile("/radars/(?:random-([a-z-]+)\\.txt"
            + "|animation-radar-([a-z-]+)-0(\\d+)\\.gif|animation-radar-(france)\\.gif|derniere-image\\.png"
            + "|radar-([a-z-]+)-grand-dernier\\.png|radar-([a-z-]+)-(max|cumul)-(\\d+)\\.png|zoom-radar-([a-z-]+)\\.html)");

    private RadarHost() {
    }

    static void register(StandInServer server) {
        server.on("www.radar-maps.example/radars/timestamp.txt", (host, path, query, body) -> timestamps());
        server.on("www.radar-maps.example/radars/", RadarHost::nationalRadar);
        server.on("www.radar-maps.example/assets/img/legende-radars-maps.png",
                (host, path, query, body) -> png(scale(300, 40, 12)));
        server.on("www.radar-site.example/radars/", RadarHost::regionalMap);
        server.on("www.radar-site.example/outils/frame_radar_mf", (host, path, query, body) -> page("Radar en direct",
                "<img src=\"https://www.radar-site.example/radars/animation-radar-france.gif\">"));
        server.on("www.weather-portal.example/radars/", RadarHost::portal);
    }

    /** Time of the newest frame, in epoch seconds: the last 5-minute mark at least 5 minutes old. */
    static long lastFrame() {
        long step = INTERVAL_MINUTES * 60L;
        return (System.currentTimeMillis() / 1000 - step) / step * step;
    }

    /** timestamp.txt: first frame (epoch s), last frame (epoch s), interval (minutes), one a line. */
    static Reply timestamps() {
        long last = lastFrame();
        long first = last - (FRAMES - 1) * INTERVAL_MINUTES * 60L;
        return Reply.text(first + "\n" + last + "\n" + INTERVAL_MINUTES + "\n");
    }

    /** The code of the current regional animations: the newest frame's 5-minute count. */
    public static String animationCode() {
        return String.valueOf(lastFrame() / (INTERVAL_MINUTES * 60L));
    }

    private static Reply nationalRadar(String host, String path, String query, byte[] body) throws IOException {
        Matcher frame = FRAME.matcher(path);
        if (frame.matches()) {
            // frame n shows the echoes at first + (n - 1) * interval; snow in its own colours
            long first = lastFrame() - (FRAMES - 1) * INTERVAL_MINUTES * 60L;
            long time = first + (Integer.parseInt(frame.group(2)) - 1) * INTERVAL_MINUTES * 60L;
            return png(echoes(512, 512, time / 60, frame.group(1).equals("neige"), 5));
        }
        Matcher step = STEP.matcher(path);
        if (step.matches() && (step.group(1).equals("echos-max") ? Integer.parseInt(step.group(2)) < 3
                : TOTALS.contains(step.group(2)))) {
            int n = Integer.parseInt(step.group(2));
            if (step.group(1).equals("cumuls-cartouche")) {
                return png(scale(200, 40, n + 3));
            }
            // longer periods cover more ground
            return png(echoes(512, 512, lastFrame() / 3600 + n, false, 5 + 3 * n));
        }
        return notFound(host, path);
    }

    private static Reply regionalMap(String host, String path, String query, byte[] body) throws IOException {
        Matcher m = REGIONAL.matcher(path);
        String region = !m.matches() ? null : m.group(1) != null ? m.group(1) : m.group(3) != null ? m.group(3) : "france";
        // the still image of France is "derniere-image-simple.png", never "derniere-image-france-simple.png"
        if (region == null || !REGIONS.contains(region)
                || (m.group(3) != null && m.group(3).equals("france") && m.group(4) != null)) {
            return notFound(host, path);
        }
        return image(map(640, 600, region, lastFrame() / 60), path.endsWith(".gif") ? "gif" : "png");
    }

    private static Reply portal(String host, String path, String query, byte[] body) throws IOException {
        Matcher m = PORTAL.matcher(path);
        if (!m.matches()) {
            return notFound(host, path);
        }
        if (m.group(1) != null) {
            return CODE_FILES.contains(m.group(1)) ? Reply.text(animationCode() + "\n") : notFound(host, path);
        }
        if (m.group(2) != null) {
            // an animation is only there under the code that the code file gives now
            return REGIONS.indexOf(m.group(2)) > 0 && REGIONS.indexOf(m.group(2)) < 10
                    && m.group(3).equals(animationCode())
                    ? image(map(600, 560, m.group(2), lastFrame() / 60), "gif") : notFound(host, path);
        }
        String region = m.group(4) != null ? m.group(4) : m.group(5) != null ? m.group(5)
                : m.group(6) != null ? m.group(6) : m.group(9) != null ? m.group(9) : "france";
        if (!REGIONS.contains(region) || region.equals("europe")) {
            return notFound(host, path);
        }
        if (m.group(9) != null) {
            return page("Zoom radar " + region, "<img src=\"https://www.weather-portal.example/radars/radar-"
                    + region + "-grand-dernier.png\">");
        }
        if (m.group(7) != null) {
            int step = Integer.parseInt(m.group(8));
            if (step > (m.group(7).equals("max") ? 2 : 9)) {
                return notFound(host, path);
            }
            return png(map(600, 560, region + "-" + m.group(7), lastFrame() / 3600 + step));
        }
        return image(map(600, 560, region, lastFrame() / 60), path.endsWith(".gif") ? "gif" : "png");
    }

    private static Reply notFound(String host, String path) {
        return new Reply(404, "text/plain", ("no " + host + path).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply page(String title, String content) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + content + "</body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply png(BufferedImage img) throws IOException {
        return image(img, "png");
    }

    private static Reply image(BufferedImage img, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (format.equals("gif")) {
            // GIF has no alpha channel worth keeping: flatten onto the image's own colours
            BufferedImage flat = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            flat.createGraphics().drawImage(img, 0, 0, null);
            img = flat;
        }
        ImageIO.write(img, format, out);
        return new Reply(200, "image/" + format, out.toByteArray());
    }

    /** Colours of the radar scale, light rain to hail; snow from light blue to white. */
    private static final Color[] RAIN = {new Color(120, 200, 255), new Color(40, 120, 240), new Color(40, 200, 60),
            new Color(250, 230, 40), new Color(250, 140, 20), new Color(230, 30, 30), new Color(200, 40, 200)};
    private static final Color[] SNOW = {new Color(200, 230, 255), new Color(150, 200, 250), new Color(235, 245, 255)};

    /**
     * Transparent radar echoes: cells whose places come from the seed (minutes of the frame: the cells drift east
     * from one frame to the next), nested from light to heavy.
     */
    static BufferedImage echoes(int width, int height, long minutes, boolean snow, int cells) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        Random random = new Random(minutes / 60);
        Color[] colours = snow ? SNOW : RAIN;
        for (int c = 0; c < cells; c++) {
            int x = (int) Math.floorMod(random.nextInt(width) + minutes % 60 * width / 120, (long) width);
            int y = random.nextInt(height);
            int r = 20 + random.nextInt(width / 8);
            for (int level = 0; level < colours.length && r > 4; level++, r = r * 2 / 3) {
                g.setColor(new Color(colours[level].getRed(), colours[level].getGreen(), colours[level].getBlue(), 200));
                g.fillOval(x - r, y - r * 3 / 4, 2 * r, r * 3 / 2);
            }
        }
        g.dispose();
        return img;
    }

    /** A regional map: plain land with the echoes of that region and time over it. */
    static BufferedImage map(int width, int height, String region, long minutes) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(225, 232, 215));
        g.fillRect(0, 0, width, height);
        g.setColor(new Color(170, 205, 235));
        g.fillRect(0, height - height / 8, width, height / 8);
        g.drawImage(echoes(width, height, minutes + Math.floorMod(region.hashCode(), 997) * 60L, false, 6), 0, 0, null);
        g.dispose();
        return img;
    }

    /** A legend strip: the first n colours of the scale side by side. */
    static BufferedImage scale(int width, int height, int n) {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        for (int i = 0; i < n; i++) {
            g.setColor(RAIN[i % RAIN.length]);
            g.fillRect(i * width / n, 0, width / n + 1, height);
        }
        g.dispose();
        return img;
    }
}

// Stands in for the weather warnings (vigilance) files of www.weather-site.example/images/previsions/; the remote
// switch key-host.example/key.txt is the plain data file stubs/data/key-host.example/key.txt.
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer.Reply;

public final class ServicesHost {

    private ServicesHost() {
    }

    static void register(StandInServer server) {
        server.on("www.weather-site.example/images/previsions/donnees_vigilance_nbre_dep.txt",
                (host, path, query, body) -> counts());
        server.on("www.weather-site.example/images/previsions/donnees_vigilance_liste_dep.txt",
                (host, path, query, body) -> lists());
    }

    /** The departments on orange, then on red, from the data file vigilance/departements.txt ("level;name"). */
    static List<List<String>> warnings() throws IOException {
        List<List<String>> levels = List.of(new ArrayList<>(), new ArrayList<>());
        File file = new File(StandInServer.dataDir(), "vigilance/departements.txt");
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            String[] parts = line.split(";", 2);
            if (parts.length == 2 && (parts[0].trim().equals("orange") || parts[0].trim().equals("rouge"))) {
                levels.get(parts[0].trim().equals("orange") ? 0 : 1).add(parts[1].trim());
            }
        }
        return levels;
    }

    /** The counts: the number on orange first, the number on red last (UTF-8). */
    private static Reply counts() throws IOException {
        List<List<String>> levels = warnings();
        return Reply.text("orange : " + levels.get(0).size() + "\nrouge : " + levels.get(1).size() + "\n");
    }

    /** The lists: "orange:" then "rouge:", each with its departments joined by commas (ISO-8859-1). */
    private static Reply lists() throws IOException {
        List<List<String>> levels = warnings();
        String text = "orange:" + String.join(",", levels.get(0)) + "\nrouge:" + String.join(",", levels.get(1)) + "\n";
        return new Reply(200, "text/plain; charset=iso-8859-1", text.getBytes(StandardCharsets.ISO_8859_1));
    }
}

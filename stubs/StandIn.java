/*
 * STAND-IN, not the real services. It replaces the web services that Mp3TagsForTracks calls, which can't be reached
 * from a test machine: Deezer (api.deezer.com), iTunes (itunes.apple.com), ChartLyrics (api.chartlyrics.com), the
 * program's own lyric and message server (www.musicserver.example), its error server (errors.example), its home page
 * with version.json (tagger-home.example) and the cover images that the answers name.
 *
 * It is an HTTP proxy on 127.0.0.1: the program reaches it through the JVM's http(s).proxyHost/proxyPort settings, so
 * no URL of the program changes. CONNECT requests are answered with TLS under a certificate that it makes for these
 * host names with keytool; the program trusts it through javax.net.ssl.trustStore. Its answers come from
 * stubs/catalogue.json; posted lyrics are kept while it runs, error reports are kept and printed.
 *
 * Run from the project root: bash stubs/run [port] (see README.md).
 * Arguments: port (0 takes a free one), key store to make or use, catalogue.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class StandIn {
    private static final String PASSWORD = "stand-in";
    private static final String TLS_HOSTS = "dns:itunes.apple.com,dns:is1-ssl.mzstatic.com,dns:tagger-home.example";

    private final JSONObject catalogue;
    private final JSONArray lyrics;
    private final List<String> errorReports = new ArrayList<>();

    StandIn(JSONObject catalogue) {
        this.catalogue = catalogue;
        this.lyrics = catalogue.getJSONArray("lyrics");
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path keyStore = Path.of(args.length > 1 ? args[1] : "target/stand-in.p12");
        Path catalogueFile = Path.of(args.length > 2 ? args[2] : "stubs/catalogue.json");
        StandIn standIn = new StandIn(new JSONObject(Files.readString(catalogueFile)));

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
        for (HttpServer server : List.of(http, https)) {
            server.createContext("/", standIn::handle);
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }

        ServerSocket proxy = new ServerSocket(port, 50, loopback);
        System.out.println("stand-in listening on 127.0.0.1:" + proxy.getLocalPort());
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> forward(client, http.getAddress().getPort(), https.getAddress().getPort())).start();
        }
    }

    /** Makes the key store with a certificate for the TLS host names, unless it is there. */
    private static SSLContext sslContext(Path keyStore) throws Exception {
        if (!Files.exists(keyStore)) {
            Files.createDirectories(keyStore.toAbsolutePath().getParent());
            Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stand-in", "-ext", "SAN=" + TLS_HOSTS, "-storetype", "PKCS12",
                    "-keystore", keyStore.toString(), "-storepass", PASSWORD).inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /** The proxy: a CONNECT tunnel goes to the TLS server, any other request to the plain one. */
    private static void forward(Socket client, int httpPort, int httpsPort) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            boolean connect = head.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ");
            try (Socket server = new Socket(InetAddress.getLoopbackAddress(), connect ? httpsPort : httpPort)) {
                if (connect) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    server.getOutputStream().write(head.toByteArray());
                }
                Thread upstream = new Thread(() -> copy(in, server));
                upstream.start();
                copy(server.getInputStream(), client);
                upstream.join();
            }
        } catch (IOException | InterruptedException e) {
            // the connection ended
        }
    }

    private static void copy(InputStream in, Socket to) {
        try {
            in.transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // the other side closed
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        System.out.println(exchange.getRequestMethod() + " " + host + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : ""));
        try {
            Object answer;
            if (path.startsWith("/cover/")) {
                // Any path starting with /cover/, on any host, gets a generated 100x100 PNG in
                // this stub. The real Deezer and iTunes image hosts serve JPEG pictures of the
                // album, at the size that the path names.
                send(exchange, 200, "image/png", coverImage(path.split("/")[2]));
                return;
            } else if (host.equals("api.deezer.com")) {
                answer = deezer(path, query);
            } else if (host.equals("itunes.apple.com")) {
                answer = itunes(path, query);
            } else if (host.equals("api.chartlyrics.com")) {
                answer = chartLyrics(path, query);
            } else if (host.equals("www.musicserver.example")) {
                answer = musicServer(exchange, path, query);
            } else if (host.equals("errors.example") && exchange.getRequestMethod().equals("POST")) {
                String report = new JSONObject(body(exchange)).getString("error_text");
                synchronized (errorReports) {
                    errorReports.add(report);
                }
                System.out.println("error report " + errorReports.size() + " received: "
                        + report.lines().filter(line -> line.contains(" | ")).reduce((first, last) -> last).orElse(report.strip()));
                answer = "ok";
            } else if (host.equals("tagger-home.example") && path.endsWith("/dist/version.json")) {
                answer = new JSONObject().put("version", catalogue.getString("version"));
            } else {
                answer = null;
            }
            if (answer == null) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                boolean xml = answer instanceof String && ((String) answer).startsWith("<?xml");
                send(exchange, 200, xml ? "text/xml; charset=utf-8" : "application/json; charset=utf-8",
                        answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- Deezer

    private Object deezer(String path, Map<String, String> query) {
        String[] parts = path.split("/");
        if (path.equals("/search")) {
            List<JSONObject> found = new ArrayList<>();
            // The stub finds only tracks whose artist, title, album and guests hold every word of
            // q, and keeps catalogue order. The real Deezer search runs its own ranked search, so
            // its hits and their order can differ.
            for (JSONObject album : albums("deezer")) {
                for (JSONObject track : tracks(album)) {
                    if (matches(query.get("q"), album, track)) {
                        found.add(new JSONObject().put("id", track.getInt("id")).put("title", track.getString("title"))
                                .put("artist", artist(album)).put("album", new JSONObject().put("id", album.getInt("id")).put("title", album.getString("title"))));
                    }
                }
            }
            int index = Integer.parseInt(query.getOrDefault("index", "0"));
            int limit = Integer.parseInt(query.getOrDefault("limit", "25"));
            JSONObject answer = new JSONObject().put("data", page(found, index, limit)).put("total", found.size());
            if (index + limit < found.size()) {
                answer.put("next", "http://api.deezer.com/search?q=" + encode(query.get("q")) + "&limit=" + limit + "&index=" + (index + limit));
            }
            return answer;
        }
        JSONObject album = parts.length == 3 && parts[1].equals("album") ? find(albums("deezer"), parts[2]) : null;
        if (album != null) {
            JSONArray tracks = new JSONArray();
            for (JSONObject track : tracks(album)) {
                tracks.put(new JSONObject().put("id", track.getInt("id")).put("title", track.getString("title")).put("artist", artist(album)));
            }
            // This album answer holds only the fields listed here. The real Deezer album object
            // has more, such as its other cover sizes and its list of genres.
            return new JSONObject().put("id", album.getInt("id")).put("title", album.getString("title"))
                    .put("nb_tracks", tracks.length()).put("cover_medium", "http://e-cdns-images.dzcdn.net/cover/" + album.getInt("id") + "/250x250.png")
                    .put("genre_id", album.optInt("genre", -1)).put("release_date", album.getString("release_date"))
                    .put("artist", artist(album)).put("tracks", new JSONObject().put("data", tracks));
        }
        if (parts.length == 3 && parts[1].equals("track")) {
            for (JSONObject candidate : albums("deezer")) {
                List<JSONObject> tracks = tracks(candidate);
                for (int i = 0; i < tracks.size(); i++) {
                    if (String.valueOf(tracks.get(i).getInt("id")).equals(parts[2])) {
                        JSONArray contributors = new JSONArray().put(artist(candidate));
                        tracks.get(i).optJSONArray("featuring", new JSONArray()).forEach(contributors::put);
                        // The stub counts track_position over the album's whole track list and
                        // gives no disk_number. Real Deezer tracks carry disk_number, and their
                        // position counts within their own disc.
                        return new JSONObject().put("id", tracks.get(i).getInt("id")).put("title", tracks.get(i).getString("title"))
                                .put("track_position", i + 1).put("contributors", contributors);
                    }
                }
            }
        }
        if (parts.length == 3 && parts[1].equals("genre")) {
            JSONObject genre = find(objects(catalogue.getJSONArray("genres")), parts[2]);
            if (genre != null) {
                return genre;
            }
        }
        return new JSONObject().put("error", new JSONObject().put("type", "DataException").put("message", "no data").put("code", 800));
    }

    // ---------------------------------------------------------------- iTunes

    private Object itunes(String path, Map<String, String> query) {
        JSONArray results = new JSONArray();
        if (path.equals("/search")) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject album : albums("itunes")) {
                for (JSONObject track : tracks(album)) {
                    if (matches(query.get("term"), album, track)) {
                        found.add(itunesTrack(album, track));
                    }
                }
            }
            results = page(found, Integer.parseInt(query.getOrDefault("offset", "0")), Integer.parseInt(query.getOrDefault("limit", "50")));
        } else if (path.equals("/lookup")) {
            JSONObject album = find(albums("itunes"), query.get("id"));
            if (album != null) {
                results.put(new JSONObject().put("wrapperType", "collection").put("collectionId", album.getInt("id"))
                        .put("collectionName", album.getString("title")).put("artistName", artist(album).getString("name"))
                        .put("artworkUrl100", artwork(album)));
                for (JSONObject track : tracks(album)) {
                    results.put(itunesTrack(album, track));
                }
            }
        } else {
            return null;
        }
        return new JSONObject().put("resultCount", results.length()).put("results", results);
    }

    private JSONObject itunesTrack(JSONObject album, JSONObject track) {
        JSONObject genre = find(objects(catalogue.getJSONArray("genres")), String.valueOf(album.optInt("genre", -1)));
        // discNumber is always 1 and the release time is always T07:00:00Z, while the track number
        // is counted from the catalogue order. The real iTunes result gives each track's own disc
        // number and date, and more fields such as trackCount and discCount.
        return new JSONObject().put("wrapperType", "track").put("kind", "song").put("trackId", track.getInt("id"))
                .put("collectionId", album.getInt("id")).put("collectionName", album.getString("title"))
                .put("artistName", artist(album).getString("name")).put("trackName", track.getString("title"))
                .put("trackNumber", tracks(album).indexOf(track) + 1).put("discNumber", 1)
                .put("releaseDate", album.getString("release_date") + "T07:00:00Z")
                .put("primaryGenreName", genre != null ? genre.getString("name") : "Music").put("artworkUrl100", artwork(album));
    }

    private static String artwork(JSONObject album) {
        return "https://is1-ssl.mzstatic.com/cover/" + album.getInt("id") + "/100x100bb.png";
    }

    // ---------------------------------------------------------------- ChartLyrics

    private Object chartLyrics(String path, Map<String, String> query) {
        if (path.endsWith("/SearchLyric")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfSearchLyricResult "
                    + "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://api.chartlyrics.com/\">\n");
            for (JSONObject lyric : findLyrics("chartlyrics", query.get("artist"), query.get("song"))) {
                xml.append("<SearchLyricResult><TrackId>").append(lyric.get("id")).append("</TrackId><LyricChecksum>").append(checksum("MD5", lyric.getString("lyric")))
                        .append("</LyricChecksum><LyricId>").append(lyric.get("id")).append("</LyricId><Artist>").append(escape(lyric.getString("artist")))
                        .append("</Artist><Song>").append(escape(lyric.getString("song"))).append("</Song></SearchLyricResult>\n");
            }
            // the real service ends every list with an empty element
            return xml.append("<SearchLyricResult xsi:nil=\"true\" />\n</ArrayOfSearchLyricResult>").toString();
        }
        if (path.endsWith("/GetLyric")) {
            for (JSONObject lyric : lyrics("chartlyrics")) {
                if (lyric.get("id").toString().equals(query.get("lyricId")) && checksum("MD5", lyric.getString("lyric")).equals(query.get("lyricCheckSum"))) {
                    // This answer holds only the id, song, artist and lyric elements. A real
                    // ChartLyrics GetLyric result has more, such as links to the lyric page and to
                    // cover art.
                    return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<GetLyricResult xmlns=\"http://api.chartlyrics.com/\"><LyricId>" + lyric.get("id")
                            + "</LyricId><LyricSong>" + escape(lyric.getString("song")) + "</LyricSong><LyricArtist>" + escape(lyric.getString("artist"))
                            + "</LyricArtist><Lyric>" + escape(lyric.getString("lyric")) + "</Lyric></GetLyricResult>";
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- the program's own server

    private Object musicServer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        if (path.startsWith("/mp3tagsfortracks/lyricsHandler/") && exchange.getRequestMethod().equals("POST")) {
            JSONObject posted = new JSONObject(body(exchange));
            synchronized (lyrics) {
                List<JSONObject> known = findLyrics("musicserver", posted.getString("artist"), posted.getString("song"));
                JSONObject lyric = known.isEmpty() ? new JSONObject().put("service", "musicserver").put("id", String.valueOf(lyrics.length() + 1)) : known.get(0);
                lyric.put("artist", posted.getString("artist")).put("song", posted.getString("song")).put("lyric", posted.getString("lyric"));
                if (known.isEmpty()) {
                    lyrics.put(lyric);
                }
            }
            System.out.println("lyric kept: " + posted.getString("artist") + " - " + posted.getString("song"));
            return "ok";
        }
        if (path.equals("/mp3tagsfortracks/lyricsHandler/lyricGet.php")) {
            JSONArray answer = new JSONArray();
            if (query.containsKey("searchArtistSong")) {
                for (JSONObject lyric : findLyrics("musicserver", query.get("artist"), query.get("song"))) {
                    answer.put(new JSONObject().put("id", lyric.get("id").toString()).put("artist", lyric.getString("artist")).put("song", lyric.getString("song")));
                }
            } else if (query.containsKey("getLyric")) {
                for (JSONObject lyric : lyrics("musicserver")) {
                    if (lyric.get("id").toString().equals(query.get("id"))
                            && checksum("SHA-512", lyric.getString("artist") + " " + lyric.getString("song")).equals(query.get("hash"))) {
                        answer.put(new JSONObject().put("lyric", lyric.getString("lyric")));
                    }
                }
            }
            return answer;
        }
        if (path.startsWith("/mp3tagsfortracks/userMessages/")) {
            List<JSONObject> messages = new ArrayList<>();
            for (JSONObject message : objects(catalogue.getJSONArray("messages"))) {
                if (message.getString("lang").equals(query.get("lang")) && message.getString("time").compareTo(query.getOrDefault("lastDate", "")) > 0) {
                    messages.add(new JSONObject().put("time", message.getString("time")).put("message", message.getString("message")));
                }
            }
            messages.sort((a, b) -> a.getString("time").compareTo(b.getString("time")));
            return new JSONArray(messages);
        }
        return null;
    }

    // ---------------------------------------------------------------- catalogue look-ups

    private List<JSONObject> albums(String service) {
        List<JSONObject> albums = new ArrayList<>();
        for (JSONObject album : objects(catalogue.getJSONArray("albums"))) {
            if (album.getJSONArray("services").toList().contains(service)) {
                albums.add(album);
            }
        }
        return albums;
    }

    private static List<JSONObject> tracks(JSONObject album) {
        return objects(album.getJSONArray("tracks"));
    }

    private static JSONObject artist(JSONObject album) {
        return album.getJSONObject("artist");
    }

    private List<JSONObject> lyrics(String service) {
        synchronized (lyrics) {
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject lyric : objects(lyrics)) {
                if (lyric.getString("service").equals(service)) {
                    found.add(lyric);
                }
            }
            return found;
        }
    }

    /** The lyrics whose artist holds every word of the artist asked for, and whose song every word of the song. */
    private List<JSONObject> findLyrics(String service, String artist, String song) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject lyric : lyrics(service)) {
            if (containsWords(lyric.getString("artist"), artist) && containsWords(lyric.getString("song"), song)) {
                found.add(lyric);
            }
        }
        return found;
    }

    /** A search matches a track when the track's artist, title, album and guests hold every word of the search. */
    private static boolean matches(String search, JSONObject album, JSONObject track) {
        StringBuilder text = new StringBuilder(artist(album).getString("name") + " " + track.getString("title") + " " + album.getString("title"));
        for (JSONObject guest : objects(track.optJSONArray("featuring", new JSONArray()))) {
            text.append(' ').append(guest.getString("name"));
        }
        return containsWords(text.toString(), search);
    }

    private static boolean containsWords(String text, String words) {
        List<String> textWords = Arrays.asList(text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"));
        for (String word : (words == null ? "" : words).toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
            if (!word.isEmpty() && !textWords.contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static JSONObject find(List<JSONObject> objects, String id) {
        for (JSONObject object : objects) {
            if (object.get("id").toString().equals(id)) {
                return object;
            }
        }
        return null;
    }

    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> objects = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            objects.add(array.getJSONObject(i));
        }
        return objects;
    }

    private static JSONArray page(List<JSONObject> all, int offset, int limit) {
        return new JSONArray(all.subList(Math.min(offset, all.size()), Math.min(offset + limit, all.size())));
    }

    // ---------------------------------------------------------------- HTTP helpers

    /** A cover: a small image in a colour of its own for every album. */
    private static byte[] coverImage(String albumId) throws IOException {
        BufferedImage image = new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
        Color color = new Color(Color.HSBtoRGB(Math.floorMod(albumId.hashCode() * 47, 360) / 360f, 0.6f, 0.8f));
        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                image.setRGB(x, y, (x / 25 + y / 25) % 2 == 0 ? color.getRGB() : color.darker().getRGB());
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String encode(String text) {
        return java.net.URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String checksum(String algorithm, String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}

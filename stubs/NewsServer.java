/*
 * Stand-in for the news server the reader talks to (stubs/ only, not part of the program).
 * It answers the reader's /freenews/ requests from local data: the RSS files in data/feeds, the
 * images in data/images and the stories in data/stories; accounts, subscriptions, categories,
 * mails, bookmarks and client settings are kept in a state file.
 *
 * Run: java stubs/NewsServer.java [port] [data folder] [state file]
 * (defaults: 80, stubs/data, target/stub-state.txt, first copied from data/state.txt)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Serves HTTP on loopback: paths under /freenews/ are read from query and body form parameters,
 * checked against a user row's password (except newUser and delicious), and answered by one
 * endpoint method as XML, sent gzip-compressed as a single fixed-Huffman block; other paths return
 * data-folder files, or 404. Feeds are the sorted RSS files, numbered from 1, or feed rows of the
 * state, which is held as tab-split rows and rewritten to the state file after each change. The
 * rss endpoint sends items newer than each feed's token, up to maxitems per feed and about maxsize
 * kilobytes in all, then a remain element.
 */
public class NewsServer {
    static final String[] FEED_TYPES = { "url", "keyword", "stock", "weather", "job" };
    static final String[] TYPE_FILES = { null, null, "stocks.xml", "weather.xml", "jobs.xml" };

    final File data;
    final File stateFile;
    /** Feeds of the data folder by id: the sorted file order, from 1. */
    final Map<Integer, File> directory = new TreeMap<>();
    final List<String[]> state = new ArrayList<>();

    static class Item {
        int id;
        long date;
        String title, link, description, author;
    }

    static class Feed {
        int id;
        String title, link, category;
        List<Item> items = new ArrayList<>();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        File stateFile = new File(args.length > 2 ? args[2] : "target/stub-state.txt");
        new NewsServer(data, stateFile).start(port);
        System.out.println("News server stand-in listening on 127.0.0.1:" + port);
    }

    NewsServer(File data, File stateFile) throws IOException {
        this.data = data;
        this.stateFile = stateFile;
        File[] files = new File(data, "feeds").listFiles((d, n) -> n.endsWith(".xml"));
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) directory.put(i + 1, files[i]);
        if (!stateFile.exists()) {
            stateFile.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(new File(data, "state.txt").toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        for (String line : Files.readAllLines(stateFile.toPath(), StandardCharsets.UTF_8)) {
            if (line.length() > 0) state.add(line.split("\t", -1));
        }
    }

    void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    // ---- state

    synchronized List<String[]> rows(String kind, String user) {
        List<String[]> found = new ArrayList<>();
        for (String[] row : state) {
            if (row[0].equals(kind) && (user == null || row[1].equals(user))) found.add(row);
        }
        return found;
    }

    synchronized void add(String... row) throws IOException {
        state.add(row);
        save();
    }

    synchronized void remove(String kind, String user, String key) throws IOException {
        state.removeIf(row -> row[0].equals(kind) && row[1].equals(user) && row[2].equals(key));
        save();
    }

    synchronized void save() throws IOException {
        StringBuilder text = new StringBuilder();
        for (String[] row : state) text.append(String.join("\t", row)).append('\n');
        Files.write(stateFile.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
    }

    synchronized int nextId(String kind, int column, int first) {
        int next = first;
        for (String[] row : state) {
            if (row[0].equals(kind)) next = Math.max(next, Integer.parseInt(row[column]) + 1);
        }
        return next;
    }

    // ---- feeds

    /** Feed id: a data folder feed, or one added by url, keyword, stock, weather or job. */
    Feed feed(int id) throws Exception {
        if (directory.containsKey(id)) return parse(Files.readAllBytes(directory.get(id).toPath()), id);
        for (String[] row : rows("feed", null)) {
            if (Integer.parseInt(row[1]) != id) continue;
            int type = Integer.parseInt(row[2]);
            Feed feed;
            if (type == 0) {
                feed = parse(read(row[3]), id);
            } else {
                // a filter over every data feed (keyword) or over the feed of its kind
                feed = new Feed();
                feed.id = id;
                feed.title = FEED_TYPES[type] + ": " + row[3];
                feed.link = "";
                String word = row[3].toLowerCase(Locale.ROOT);
                int item = 0;
                for (int source : directory.keySet()) {
                    if (type != 1 && !directory.get(source).getName().equals(TYPE_FILES[type])) continue;
                    for (Item candidate : feed(source).items) {
                        if ((candidate.title + " " + candidate.description).toLowerCase(Locale.ROOT).contains(word)) {
                            Item copy = new Item();
                            copy.id = id * 1000 + item++;
                            copy.date = candidate.date;
                            copy.title = candidate.title;
                            copy.link = candidate.link;
                            copy.description = candidate.description;
                            copy.author = candidate.author;
                            feed.items.add(copy);
                        }
                    }
                }
            }
            return feed;
        }
        return null;
    }

    /** A file path, a file: url or a loopback http url. */
    byte[] read(String url) throws IOException {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            String host = new URL(url).getHost();
            if (!host.equals("localhost") && !host.startsWith("127.")) throw new IOException("Not a loopback address: " + url);
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                return in.readAllBytes();
            }
        }
        File file = url.startsWith("file:") ? new File(URI.create(url)) : new File(url);
        return Files.readAllBytes(file.toPath());
    }

    static Feed parse(byte[] rss, int id) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(rss));
        Element channel = (Element) doc.getElementsByTagName("channel").item(0);
        Feed feed = new Feed();
        feed.id = id;
        feed.title = child(channel, "title");
        feed.link = child(channel, "link");
        feed.category = child(channel, "category");
        NodeList items = channel.getElementsByTagName("item");
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        for (int i = 0; i < items.getLength(); i++) {
            Element element = (Element) items.item(i);
            Item item = new Item();
            item.id = id * 1000 + i;
            item.title = child(element, "title");
            item.link = child(element, "link");
            item.description = child(element, "description");
            item.author = child(element, "author");
            String date = child(element, "pubDate");
            item.date = date.length() > 0 ? format.parse(date).getTime() / 1000 : 0;
            feed.items.add(item);
        }
        feed.items.sort((a, b) -> Long.compare(a.date, b.date));
        return feed;
    }

    static String child(Element parent, String name) {
        NodeList list = parent.getElementsByTagName(name);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }

    // ---- requests

    void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith("/freenews/")) {
            // the data files themselves, for links and feeds added by loopback url
            File file = new File(data, path.replace("..", ""));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            byte[] bytes = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            return;
        }
        Map<String, List<String>> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String endpoint = path.substring("/freenews/".length());
        System.out.println(endpoint + " user=" + param(params, "user") + " url=" + param(params, "url"));
        byte[] body = answer(endpoint, params).getBytes(StandardCharsets.UTF_8);
        send(exchange, body);
    }

    static void parseForm(String text, Map<String, List<String>> params) {
        if (text == null) return;
        for (String pair : text.split("&")) {
            if (pair.length() == 0) continue;
            int eq = pair.indexOf('=');
            String key = eq == -1 ? pair : pair.substring(0, eq);
            String value = eq == -1 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    static String param(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null ? null : values.get(0);
    }

    /** The reply to one request, as the XML (or story markup) the reader parses. */
    String answer(String endpoint, Map<String, List<String>> params) throws Exception {
        String user = param(params, "user");
        if (endpoint.equals("newUser")) return newUser(params);
        if (endpoint.equals("delicious")) return delicious(params);
        String[] account = null;
        for (String[] row : rows("user", user)) account = row;
        if (account == null) return reply("<error>Unknown user " + xml(user) + "</error>");
        if (!account[2].equals(param(params, "pw"))) return reply("<error>Wrong password for " + xml(user) + "</error>");
        switch (endpoint) {
        case "rss": return rss(user, params);
        case "browser": return browse();
        case "search": return search(params);
        case "content": return content(params);
        case "image": return image(params);
        case "mailitem": return mail(user, params);
        case "client": return client(user, params);
        default: return reply("<error>Unknown request " + xml(endpoint) + "</error>");
        }
    }

    static String reply(String content) {
        return "<freenews>" + content + "</freenews>";
    }

    static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    String newUser(Map<String, List<String>> params) throws IOException {
        String name = param(params, "username");
        String password = param(params, "password");
        if (name == null || name.length() == 0 || password == null || password.length() == 0) {
            return reply("<error>A username and a password are needed</error>");
        }
        if (!rows("user", name).isEmpty()) return reply("<error>The username " + xml(name) + " is taken</error>");
        // the RSA-encrypted hash is received and not checked: no private key exists for it
        add("user", name, password, param(params, "email") == null ? "" : param(params, "email"));
        return reply("<message>Welcome " + xml(name) + ", your account is ready</message>");
    }

    /** Feed list, then the items newer than each feed's token, maxitems and maxsize honoured. */
    String rss(String user, Map<String, List<String>> params) throws Exception {
        String change = subscriptionChange(user, params);
        if (change != null) return reply("<error>" + xml(change) + "</error>");
        Map<Integer, Long> tokens = new LinkedHashMap<>();
        String tokenText = param(params, "tokens");
        if (tokenText != null) {
            for (String token : tokenText.split(";")) {
                String[] parts = token.split(",");
                if (parts.length == 2 && !parts[0].equals("-1")) tokens.put(Integer.parseInt(parts[0]), Long.parseLong(parts[1]));
            }
        }
        boolean single = params.containsKey("sfp");
        boolean continuing = params.containsKey("remain") && !single;
        int maxItems = param(params, "maxitems") == null ? 0 : Integer.parseInt(param(params, "maxitems"));
        int maxSize = param(params, "maxsize") == null ? 85 : Integer.parseInt(param(params, "maxsize"));
        StringBuilder out = new StringBuilder();
        int sent = 0;
        if (!continuing && !single) out.append(bookmarks(user));
        boolean more = false;
        for (String[] sub : rows("sub", user)) {
            int id = Integer.parseInt(sub[2]);
            if (single && !sub[2].equals(param(params, "remain"))) continue;
            Feed feed = feed(id);
            if (feed == null) continue;
            long token = tokens.containsKey(id) ? tokens.get(id) : 0;
            StringBuilder channel = new StringBuilder();
            long stamp = token;
            int count = 0;
            for (Item item : feed.items) {
                if (item.date <= token) continue;
                if ((maxItems > 0 && count >= maxItems) || out.length() + channel.length() > maxSize * 1024) {
                    more = true;
                    break;
                }
                channel.append("<item id=\"").append(item.id).append("\"><title>").append(xml(item.title))
                        .append("</title><link>").append(xml(item.link)).append("</link><description><![CDATA[")
                        .append(item.description.replace("]]>", "]] >")).append("]]></description><date>")
                        .append(rfc822(item.date)).append("</date><author>").append(xml(item.author))
                        .append("</author></item>");
                stamp = item.date;
                count++;
            }
            if (count > 0) {
                out.append("<channel id=\"").append(id).append("\" ts=\"").append(stamp).append("\">")
                        .append(channel).append("</channel>");
                sent += count;
            }
        }
        if (more) out.append("<remain>1</remain>");
        return "<freenews t=\"" + state.size() + "\" z=\"0\" n=\"GMT\" u=\"" + sent + "\">" + out + "</freenews>";
    }

    /** feedadd, feedtype, feeddelete, feedname, catadd, catdelete, catname and clip. */
    String subscriptionChange(String user, Map<String, List<String>> params) throws Exception {
        String value;
        if ((value = param(params, "feedadd")) != null) {
            int id;
            if (value.matches("\\d+")) {
                id = Integer.parseInt(value);
                if (feed(id) == null) return "There is no feed " + value;
            } else {
                try {
                    parse(read(value), 0);
                } catch (Exception e) {
                    return "The url does not give an RSS feed: " + value;
                }
                id = nextId("feed", 1, 1000);
                add("feed", Integer.toString(id), "0", value);
            }
            if (rows("sub", user).stream().noneMatch(r -> r[2].equals(Integer.toString(id)))) add("sub", user, Integer.toString(id), "0", "");
        } else if ((value = param(params, "feedtype")) != null) {
            String[] parts = value.split("\r", 2);
            if (parts.length < 2 || parts[1].length() == 0) return "A feed type and a text are needed";
            int id = nextId("feed", 1, 1000);
            add("feed", Integer.toString(id), parts[0], parts[1]);
            add("sub", user, Integer.toString(id), "0", "");
        } else if ((value = param(params, "feeddelete")) != null) {
            remove("sub", user, value);
        } else if ((value = param(params, "feedname")) != null) {
            String[] parts = value.split("\r", 2);
            for (String[] row : rows("sub", user)) if (row[2].equals(parts[0])) row[4] = parts[1];
            save();
        } else if ((value = param(params, "catadd")) != null) {
            String[] parts = value.split("\r", 2);
            add("cat", user, Integer.toString(nextId("cat", 2, 1)), parts[0], parts[1]);
        } else if ((value = param(params, "catdelete")) != null) {
            remove("cat", user, value);
            for (String[] row : rows("sub", user)) if (row[3].equals(value)) row[3] = "0";
            save();
        } else if ((value = param(params, "catname")) != null) {
            String[] parts = value.split("\r", 2);
            for (String[] row : rows("cat", user)) if (row[2].equals(parts[0])) row[4] = parts[1];
            save();
        } else if ((value = param(params, "clip")) != null) {
            add("clip", user, value);
        }
        return null;
    }

    /** The user's categories and feeds. */
    String bookmarks(String user) throws Exception {
        StringBuilder out = new StringBuilder("<bookmarks>");
        for (String[] sub : rows("sub", user)) {
            if (sub[3].equals("0")) out.append(feedEntry(Integer.parseInt(sub[2]), sub[4]));
        }
        for (String[] cat : rows("cat", user)) {
            out.append("<bookmark id=\"").append(cat[2]).append("\"><name>").append(xml(cat[4])).append("</name>");
            for (String[] sub : rows("sub", user)) {
                if (sub[3].equals(cat[2])) out.append(feedEntry(Integer.parseInt(sub[2]), sub[4]));
            }
            out.append("</bookmark>");
        }
        return out.append("</bookmarks>").toString();
    }

    String feedEntry(int id, String name) throws Exception {
        Feed feed = feed(id);
        if (feed == null) return "";
        String link = directory.containsKey(id) ? "http://localhost/feeds/" + directory.get(id).getName() : feed.link;
        return "<feed id=\"" + id + "\"><title>" + xml(name != null && name.length() > 0 ? name : feed.title)
                + "</title><link>" + xml(link) + "</link><web>" + xml(feed.link.length() > 0 ? feed.link + "/" : "http://localhost/")
                + "</web></feed>";
    }

    /** The directory by category. */
    String browse() throws Exception {
        Map<String, StringBuilder> categories = new TreeMap<>();
        for (int id : directory.keySet()) {
            Feed feed = feed(id);
            categories.computeIfAbsent(feed.category, c -> new StringBuilder()).append(feedEntry(id, null));
        }
        StringBuilder out = new StringBuilder("<bookmarks>");
        int catId = 100;
        for (Map.Entry<String, StringBuilder> category : categories.entrySet()) {
            out.append("<bookmark id=\"").append(catId++).append("\"><name>").append(xml(category.getKey()))
                    .append("</name>").append(category.getValue()).append("</bookmark>");
        }
        return "<freenews t=\"" + directory.size() + "\">" + out.append("</bookmarks>") + "</freenews>";
    }

    /** Feeds whose title or description (type=url: whose url) holds the key. */
    String search(Map<String, List<String>> params) throws Exception {
        String key = param(params, "key") == null ? "" : param(params, "key").toLowerCase(Locale.ROOT);
        boolean byUrl = "url".equals(param(params, "type"));
        StringBuilder out = new StringBuilder("<bookmarks>");
        for (int id : directory.keySet()) {
            Feed feed = feed(id);
            String text = byUrl ? "http://localhost/feeds/" + directory.get(id).getName() : feed.title + " " + feed.category;
            if (key.length() > 0 && text.toLowerCase(Locale.ROOT).contains(key)) out.append(feedEntry(id, null));
        }
        return reply(out.append("</bookmarks>").toString());
    }

    /** The full story of the article url as the markup the reader renders. */
    String content(Map<String, List<String>> params) throws Exception {
        String url = param(params, "url");
        String html = null;
        File story = new File(data, "stories/" + url.substring(url.lastIndexOf('/') + 1));
        if (url.contains("/stories/") && story.isFile()) {
            html = new String(Files.readAllBytes(story.toPath()), StandardCharsets.UTF_8);
        } else {
            for (int id : directory.keySet()) {
                for (Item item : feed(id).items) {
                    if (item.link.equals(url)) html = "<b>" + xml(item.title) + "</b><br/>" + item.description;
                }
            }
        }
        if (html == null) return "<b>The story at " + xml(url) + " could not be found.";
        return markup(html);
    }

    /** Keeps the tags the reader's field knows (a, b, br, img) and drops the rest. */
    static String markup(String html) {
        String text = html.replaceAll("(?s)<(script|style|head)[^>]*>.*?</\\1>", "")
                .replaceAll("(?i)<h[1-6][^>]*>", "<b>").replaceAll("(?i)</h[1-6]>", "</b><br/>")
                .replaceAll("(?i)<p[^>]*>", "").replaceAll("(?i)</p>", "<br/><br/>")
                .replaceAll("(?i)<(?!/?(a|b|br|img)\\b)[^>]*>", "")
                .replaceAll("\\s+", " ");
        return text.trim();
    }

    /** The image at url scaled to fit w x h, base64 in an image element; fav=1 gives favicons. */
    String image(Map<String, List<String>> params) throws Exception {
        boolean jpeg = "jpeg".equals(param(params, "if"));
        BufferedImage picture;
        if (params.containsKey("fav")) {
            List<String> sites = params.getOrDefault("url", new ArrayList<>());
            picture = new BufferedImage(16 * Math.max(1, sites.size()), 16, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            for (int i = 0; i < sites.size(); i++) {
                String host = new URL(sites.get(i)).getPath().replace("/", "");
                if (host.length() == 0) host = new URL(sites.get(i)).getHost();
                g.setColor(new Color(Color.HSBtoRGB((host.hashCode() & 255) / 255f, 0.6f, 0.8f)));
                g.fillRect(16 * i, 0, 16, 16);
                g.setColor(Color.WHITE);
                g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
                g.drawString(host.substring(0, 1).toUpperCase(Locale.ROOT), 16 * i + 4, 13);
            }
            jpeg = false;
        } else {
            String url = param(params, "url");
            File file = new File(data, "images/" + url.substring(url.lastIndexOf('/') + 1));
            BufferedImage source = file.isFile() ? ImageIO.read(file) : null;
            if (source == null) return reply("<error>No image at " + xml(url) + "</error>");
            int w = Integer.parseInt(param(params, "w")), h = Integer.parseInt(param(params, "h"));
            double scale = Math.min(1.0, Math.min((double) w / source.getWidth(), (double) h / source.getHeight()));
            int width = Math.max(1, (int) (source.getWidth() * scale)), height = Math.max(1, (int) (source.getHeight() * scale));
            picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = picture.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, width, height, null);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(picture, jpeg ? "jpg" : "png", bytes);
        return reply("<image t=\"" + (jpeg ? "jpeg" : "png") + "\">" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "</image>");
    }

    String mail(String user, Map<String, List<String>> params) throws IOException {
        String address = param(params, "address");
        if (address == null || address.indexOf('@') == -1) return reply("<error>That is not a mail address</error>");
        String title = param(params, "title") != null ? param(params, "title") : param(params, "url");
        add("mail", user, address, title == null ? "" : title, param(params, "msg") == null ? "" : param(params, "msg"));
        return reply("<message>The article was mailed to " + xml(address) + "</message>");
    }

    /** The bookmark service: stores a bookmark with its tags, or lists the tags (list=1). */
    String delicious(Map<String, List<String>> params) throws IOException {
        String user = param(params, "duser");
        if (user == null || user.length() == 0) return reply("<error>Set the bookmark service account in Settings</error>");
        if (params.containsKey("list")) {
            StringBuilder out = new StringBuilder();
            List<String> seen = new ArrayList<>();
            for (String[] row : rows("bookmark", user)) {
                for (String tag : row[3].split(" ")) {
                    if (tag.length() > 0 && !seen.contains(tag)) {
                        seen.add(tag);
                        out.append("<tag>").append(xml(tag)).append("</tag>");
                    }
                }
            }
            return reply(out.toString());
        }
        String url = param(params, "url") != null ? param(params, "url") : "";
        add("bookmark", user, url, param(params, "tag") == null ? "" : param(params, "tag"),
                param(params, "title") == null ? "" : param(params, "title"), params.containsKey("noshare") ? "private" : "shared");
        return reply("<message>The bookmark was saved</message>");
    }

    /** 53 stores the client's settings text, 52 gives it back. */
    String client(String user, Map<String, List<String>> params) throws IOException {
        String settings = param(params, "dflts");
        if (settings != null) {
            remove("settings", user, "text");
            add("settings", user, "text", settings);
            return reply("");
        }
        List<String[]> saved = rows("settings", user);
        return reply("<defaults>" + xml(saved.isEmpty() ? "" : saved.get(0)[3]) + "</defaults>");
    }

    static String rfc822(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.ENGLISH);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return format.format(new java.util.Date(seconds * 1000));
    }

    // ---- gzip

    static void send(HttpExchange exchange, byte[] body) throws IOException {
        byte[] packed = gzip(body);
        exchange.getResponseHeaders().set("Content-Type", "application/x-gzip");
        exchange.getResponseHeaders().set("Content-Uncompressed", Integer.toString(body.length));
        exchange.sendResponseHeaders(200, packed.length);
        OutputStream out = exchange.getResponseBody();
        out.write(packed);
    }

    /**
     * Gzip with a single fixed-Huffman block of literals: the reader's inflater takes Huffman
     * blocks only, and java.util.zip may choose stored blocks.
     */
    static byte[] gzip(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x1f);
        out.write(0x8b);
        out.write(8);
        for (int i = 0; i < 7; i++) out.write(0);
        BitWriter bits = new BitWriter(out);
        bits.write(1, 1);
        bits.write(1, 2);
        for (byte b : data) {
            int c = b & 0xff;
            if (c < 144) bits.code(0x30 + c, 8);
            else bits.code(0x190 + c - 144, 9);
        }
        bits.code(0, 7);
        bits.flush();
        CRC32 crc = new CRC32();
        crc.update(data);
        writeInt(out, (int) crc.getValue());
        writeInt(out, data.length);
        return out.toByteArray();
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        for (int i = 0; i < 4; i++) out.write(value >>> (8 * i));
    }

    static class BitWriter {
        final ByteArrayOutputStream out;
        int buffer, count;

        BitWriter(ByteArrayOutputStream out) {
            this.out = out;
        }

        /** Writes value least significant bit first. */
        void write(int value, int length) {
            for (int i = 0; i < length; i++) {
                buffer |= ((value >> i) & 1) << count;
                if (++count == 8) flush();
            }
        }

        /** Writes a Huffman code most significant bit first. */
        void code(int value, int length) {
            for (int i = length - 1; i >= 0; i--) write((value >> i) & 1, 1);
        }

        void flush() {
            if (count > 0) out.write(buffer);
            buffer = 0;
            count = 0;
        }
    }
}

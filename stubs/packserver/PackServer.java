/*
 * Stand-in for the vendor's pack server (the WeeMee closet server), which cannot be had here.
 *
 * A static HTTP server on the loopback address. At start it builds everything it serves from the
 * committed text files under files/ (default: stubs/packserver/files, relative to the project root):
 *   packDirectoryHD.xml                         the store's pack directory (served as is)
 *   <icon path>, <pack>/screenshots/preview_NNNN.png   generated placeholder PNGs
 *   Default/<density>-manifest.xml, DefaultHD/<density>-manifest.xml   DefaultHD + pre-installs
 *   <pack>/<density>-manifest.xml, <pack>/<density>/<pack>.zip        DefaultHD and each store pack
 *   Default/<density>/pre-installs.zip (also under DefaultHD/)         the saved WeeMees
 * A pack zip holds the pack's resources.xml and one PNG per file it names; every image is a plain
 * placeholder, one solid shape, whose place, shape and colour follow from its file name.
 * Usage: java -cp target/classes packserver.PackServer [port, default 8765] [files dir]
 */
package packserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class PackServer {

    public static final int DEFAULT_PORT = 8765;
    public static final String[] DENSITIES = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi"};

    /** Art sizes: assets share one canvas, drawn top-centred over the background. */
    static final int ASSET_W = 320, ASSET_H = 400, BG_W = 320, BG_H = 480, THUMB = 48;

    private static final LocalDateTime ZIP_TIME = LocalDateTime.of(2013, 1, 1, 0, 0);
    /** category_number[_outline|_colour|_mask_gX][_thumb].png */
    private static final Pattern ASSET_NAME =
            Pattern.compile("([a-z]+)_(\\d+)(?:_(outline|colour|mask)_g([MFU]))?(_thumb)?\\.png");

    /** Where each category sits on the 320x400 asset canvas: x, y, width, height. */
    private static final Map<String, int[]> PLACES = new LinkedHashMap<>();
    static {
        PLACES.put("body", new int[]{120, 150, 80, 240});
        PLACES.put("head", new int[]{105, 40, 110, 125});
        PLACES.put("emotion", new int[]{120, 80, 80, 45});
        PLACES.put("lipstick", new int[]{138, 128, 44, 18});
        PLACES.put("hairfront", new int[]{100, 25, 120, 55});
        PLACES.put("hairback", new int[]{95, 35, 130, 150});
        PLACES.put("facial", new int[]{130, 130, 60, 35});
        PLACES.put("eyewear", new int[]{112, 92, 96, 18});
        PLACES.put("hat", new int[]{90, 5, 140, 45});
        PLACES.put("top", new int[]{105, 165, 110, 105});
        PLACES.put("bottom", new int[]{115, 265, 90, 100});
        PLACES.put("shoes", new int[]{110, 365, 100, 30});
        PLACES.put("accessory", new int[]{200, 230, 50, 60});
        PLACES.put("acclower", new int[]{95, 170, 130, 150});
        PLACES.put("accupper", new int[]{115, 150, 90, 25});
        PLACES.put("food", new int[]{240, 215, 50, 40});
        PLACES.put("interest", new int[]{25, 190, 60, 130});
        PLACES.put("interestlower", new int[]{30, 335, 70, 60});
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, byte[]> files;

    private PackServer(HttpServer server, ExecutorService executor, Map<String, byte[]> files) {
        this.server = server;
        this.executor = executor;
        this.files = files;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File dir = new File(args.length > 1 ? args[1] : "stubs/packserver/files");
        PackServer s = start(port, dir);
        System.out.println("Pack server stand-in: " + s.files.size() + " files at " + s.getUrl());
    }

    /** Builds all content from dataDir and listens on localhost:port (0 picks a free port). */
    public static PackServer start(int port, File dataDir) throws IOException {
        System.setProperty("java.awt.headless", "true");
        Map<String, byte[]> files;
        try {
            files = build(dataDir);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot build the pack server's files from " + dataDir, e);
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "packserver");
            t.setDaemon(true);
            return t;
        });
        PackServer s = new PackServer(http, pool, files);
        http.createContext("/", s::handle);
        http.setExecutor(pool);
        http.start();
        return s;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's valsabex_server_url, ending with "/". */
    public String getUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            byte[] body = files.get(ex.getRequestURI().getPath().replaceFirst("^/+", ""));
            if (!method.equals("GET") && !method.equals("HEAD")) {
                ex.sendResponseHeaders(HttpURLConnection.HTTP_BAD_METHOD, -1);
            } else if (body == null) {
                ex.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            } else {
                String path = ex.getRequestURI().getPath();
                ex.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png"
                        : path.endsWith(".zip") ? "application/zip" : "text/xml; charset=utf-8");
                if (method.equals("HEAD")) {
                    ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                    ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, -1);
                } else {
                    ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(body);
                    }
                }
            }
        } finally {
            ex.close();
        }
    }

    // ---- building the content ----

    private static Map<String, byte[]> build(File dir) throws Exception {
        Map<String, byte[]> out = new TreeMap<>();
        byte[] directory = Files.readAllBytes(new File(dir, "packDirectoryHD.xml").toPath());
        out.put("packDirectoryHD.xml", directory);

        List<String> packs = new ArrayList<>();
        packs.add("DefaultHD");
        NodeList packNodes = parse(directory).getElementsByTagName("pack");
        for (int i = 0; i < packNodes.getLength(); i++) {
            Element p = (Element) packNodes.item(i);
            String id = text(p, "name").trim();
            packs.add(id);
            // Golden-ratio steps from the pack's place keep each pack's hue far from the others'.
            int hue = (i + 1) * 0x9E3779B9;
            for (String tag : new String[]{"icon", "banner"}) {
                String path = text(p, tag);
                int w = tag.equals("icon") ? 72 : BG_W, h = tag.equals("icon") ? 72 : 100;
                if (path != null && !path.trim().isEmpty()) {
                    out.put(path.trim(), png(w, h, new int[]{0, 0, w, h}, false, colour(hue, 0.6f, 0.9f)));
                }
            }
            int shots = Integer.parseInt(text(p, "screenshots").trim());
            for (int n = 1; n <= shots; n++) {
                out.put(id + "/screenshots/preview_" + String.format("%04d", n) + ".png",
                        png(240, 360, new int[]{40, 40, 160, 280}, n % 2 == 1, colour(hue + n * 7919, 0.5f, 0.9f)));
            }
        }

        Map<String, byte[]> images = new LinkedHashMap<>();
        Map<String, byte[]> defaultEntries = null;
        for (String pack : packs) {
            byte[] resources = Files.readAllBytes(new File(dir, pack + "/resources.xml").toPath());
            Map<String, byte[]> entries = new LinkedHashMap<>();
            entries.put("resources.xml", resources);
            NodeList lists = parse(resources).getElementsByTagName("list");
            for (int l = 0; l < lists.getLength(); l++) {
                NodeList items = ((Element) lists.item(l)).getElementsByTagName("item");
                for (int i = 0; i < items.getLength(); i++) {
                    String name = items.item(i).getTextContent().trim();
                    if (!name.isEmpty() && !entries.containsKey(name)) {
                        byte[] img = images.get(name);
                        if (img == null) {
                            img = assetImage(name);
                            images.put(name, img);
                        }
                        entries.put(name, img);
                    }
                }
            }
            byte[] zip = zip(entries);
            for (String d : DENSITIES) {
                out.put(pack + "/" + d + "/" + pack + ".zip", zip);
                out.put(pack + "/" + d + "-manifest.xml", manifest(manifestLine(pack, d, zip, entries)));
            }
            if (pack.equals("DefaultHD")) {
                defaultEntries = entries;
            }
        }

        Map<String, byte[]> avatars = new LinkedHashMap<>();
        File[] saved = new File(dir, "Default/pre-installs").listFiles((d, n) -> n.endsWith(".avatar"));
        Arrays.sort(saved);
        for (File f : saved) {
            String name = f.getName().substring(0, f.getName().length() - ".avatar".length());
            avatars.put(f.getName(), Files.readAllBytes(f.toPath()));
            avatars.put(name + ".png", png(BG_W, BG_H, new int[]{100, 40, 120, 400}, true,
                    colour(name.hashCode(), 0.55f, 0.85f)));
        }
        byte[] preZip = zip(avatars);
        for (String d : DENSITIES) {
            out.put("Default/" + d + "/pre-installs.zip", preZip);
            out.put("DefaultHD/" + d + "/pre-installs.zip", preZip);
            // The first-start manifest lists the default closet and the saved WeeMees. DefaultHD's
            // own manifest (saved on the device) lists both too, so AssetPackDownload then counts
            // two existing packs and does not fetch them again at every start.
            byte[] both = manifest(manifestLine("DefaultHD", d, out.get("DefaultHD/" + d + "/DefaultHD.zip"),
                    defaultEntries) + manifestLine("pre-installs", d, preZip, avatars));
            out.put("Default/" + d + "-manifest.xml", both);
            out.put("DefaultHD/" + d + "-manifest.xml", both);
        }
        return out;
    }

    /** One pack: its zip is at <density>/<name>.zip, sizes are the zip's and its entries' bytes. */
    private static String manifestLine(String name, String density, byte[] zip, Map<String, byte[]> entries) {
        long uncompressed = 0;
        for (byte[] b : entries.values()) uncompressed += b.length;
        return "    <pack name=\"" + name + "\" path=\"" + density + "/" + name + ".zip\" file-size=\"" + zip.length
                + "\" uncompressed-size=\"" + uncompressed + "\" fileCount=\"" + entries.size() + "\"/>\n";
    }

    private static byte[] manifest(String lines) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<manifest>\n" + lines + "</manifest>\n")
                .getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    private static byte[] zip(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTimeLocal(ZIP_TIME);
                zip.putNextEntry(entry);
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(xml));
    }

    private static String text(Element parent, String tag) {
        NodeList l = parent.getElementsByTagName(tag);
        return l.getLength() == 0 ? null : l.item(0).getTextContent();
    }

    // ---- placeholder art ----

    /**
     * One solid shape per image, from the file name: backgrounds fill their image; an asset's
     * outline is its shape in its own colour (the app tints it); its colour mask is the same shape
     * in translucent black (only its alpha counts); a head's shape mask is the region below the
     * hat brim; thumbnails show the shape on a small square; odd numbers are ovals, even ones
     * rounded rectangles.
     */
    static byte[] assetImage(String name) throws IOException {
        if (name.equals("none_thumb.png")) {
            return png(THUMB, THUMB, new int[]{14, 14, 20, 20}, false, new Color(0xDDDDDD));
        }
        Matcher m = ASSET_NAME.matcher(name);
        if (!m.matches()) {
            throw new IOException("Unknown asset file name " + name);
        }
        String category = m.group(1);
        int number = Integer.parseInt(m.group(2));
        String kind = m.group(3);
        boolean thumb = m.group(5) != null;
        boolean oval = number % 2 == 1;
        int catIndex = new ArrayList<>(PLACES.keySet()).indexOf(category);
        if (category.equals("background")) {
            Color c = colour(number * 0x9E3779B9, 0.35f, 0.95f);
            return thumb ? png(THUMB, THUMB, new int[]{0, 0, THUMB, THUMB}, false, c)
                         : png(BG_W, BG_H, new int[]{0, 0, BG_W, BG_H}, false, c);
        }
        if (catIndex < 0 || kind == null) {
            throw new IOException("Unknown asset category in " + name);
        }
        if (kind.equals("mask")) {
            return png(ASSET_W, ASSET_H, new int[]{0, 50, ASSET_W, ASSET_H - 50}, false, Color.BLACK);
        }
        int[] r = PLACES.get(category).clone();
        if ("F".equals(m.group(4)) && (category.equals("body") || category.equals("top") || category.equals("bottom"))) {
            r[0] += 6;
            r[2] -= 12;
        }
        Color c = kind.equals("colour") ? new Color(0, 0, 0, 0x40)
                : colour(number * 0x9E3779B9 + catIndex * 0x3C6EF372, 0.4f, 1f);
        if (!thumb) {
            return png(ASSET_W, ASSET_H, r, oval, c);
        }
        double scale = 40.0 / Math.max(r[2], r[3]);
        int w = Math.max(4, (int) Math.round(r[2] * scale)), h = Math.max(4, (int) Math.round(r[3] * scale));
        return png(THUMB, THUMB, new int[]{(THUMB - w) / 2, (THUMB - h) / 2, w, h}, oval, c);
    }

    private static Color colour(int seed, float saturation, float brightness) {
        float hue = (seed >>> 8) / (float) (1 << 24);
        return new Color(Color.HSBtoRGB(hue, saturation, brightness));
    }

    private static byte[] png(int width, int height, int[] shape, boolean oval, Color colour) throws IOException {
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        if (oval) {
            g.fillOval(shape[0], shape[1], shape[2], shape[3]);
        } else if (shape[2] == width && shape[3] == height) {
            g.fillRect(0, 0, width, height);
        } else {
            int arc = Math.min(shape[2], shape[3]) / 3;
            g.fillRoundRect(shape[0], shape[1], shape[2], shape[3], arc, arc);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}

/*
 * Stand-in for the CamToMobile web service and the LanviRel site, which proxy real IP
 * cameras and are not rebuilt here. One small server on this machine only:
 *     java stubs/CamServer.java [PORT] [DATA FILE]     (defaults: 8765, stubs/cams.txt)
 * It answers the calls of Phone StreamFX from the data file: camera lists, PINs, passwords
 * and presets are checked against it, and each camera is drawn as a picture of its name,
 * its pan/tilt/zoom and a frame count, which the move calls change.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

public class CamServer {

    /** A camera's secrets and presets from a cam line, and its moving state. */
    static class Camera {
        String name = "";
        String user = "";
        String secret = "";
        final List<String[]> presets = new ArrayList<>();
        int pan;
        int tilt;
        int zoom = 1;
        int frames;
    }

    static final Map<String, List<String[]>> lists = new HashMap<>();
    static final Map<String, String> logins = new HashMap<>();
    static final Map<String, Camera> cameras = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        load(args.length > 1 ? args[1] : "stubs/cams.txt");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", CamServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("CamServer stand-in on http://localhost:" + port + "/");
    }

    static void load(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("list")) {
                lists.computeIfAbsent(f[1], k -> new ArrayList<>()).add(new String[] {f[2], f[3]});
                camera(f[3].split(";", -1)[1]).name = f[2];
            } else if (f[0].equals("login")) {
                logins.put(f[1], f[2]);
            } else if (f[0].equals("cam")) {
                Camera cam = camera(f[1]);
                cam.user = f[2];
                cam.secret = f[3];
                for (String preset : f[4].split(",")) {
                    if (!preset.isEmpty()) {
                        cam.presets.add(preset.split(":"));
                    }
                }
            }
        }
    }

    static Camera camera(String address) {
        return cameras.computeIfAbsent(address, k -> new Camera());
    }

    static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = ex.getRequestURI().getPath();
        Camera cam = cameras.get(q.getOrDefault("address", ""));
        Object answer;
        synchronized (CamServer.class) {
            answer = answer(path, q, cam);
        }
        pause(100); // a server over a phone network answers in no less
        if (answer instanceof BufferedImage) {
            pause(150); // a camera gives a few pictures a second
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write((BufferedImage) answer, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
        } else if (answer instanceof String) {
            send(ex, 200, "text/plain", ((String) answer).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, (Integer) answer, "text/plain", new byte[0]);
        }
    }

    /** The answer to one call: a text, a picture, or an HTTP status for "no data". */
    static Object answer(String path, Map<String, String> q, Camera cam) {
        switch (path) {
            case "/j2me/streamfxlist2.asp":
                return list("public");
            case "/j2me/userlist.asp":
                return list("pin:" + q.get("pin"));
            case "/camtomobile/StreamFXList2":
                return list("ctm:" + q.get("ID"));
            case "/camtomobile/StreamFXLogin":
                String id = logins.get(q.get("pass"));
                return id == null ? "FAILED" : "SUCCESS||" + id;
        }
        if (cam == null) {
            return 404;
        }
        switch (path) {
            case "/camtomobile/Login":
                return cam.secret.equals(q.get("password")) ? "passed" : "failed";
            case "/camtomobile/InitEyeCam":
            case "/camtomobile/InitEyeCam2":
                if (cam.presets.isEmpty()) {
                    return "OK";
                }
                StringBuilder presets = new StringBuilder("True|" + cam.presets.size());
                for (int i = 0; i < cam.presets.size(); i++) {
                    presets.append('|').append(cam.presets.get(i)[0]).append("|preset_").append(i + 1);
                }
                return presets.toString();
            case "/camtomobile/SnapshotEye":
                return picture(cam, q);
            case "/camtomobile/EyeMove":
                eyeMove(cam, q.get("move"));
                return "OK";
            case "/camtomobile/InitCam":
                return cam.pan + "," + cam.tilt;
        }
        if (!authorized(cam, q.get("auth"))) {
            return 401;
        }
        switch (path) {
            case "/camtomobile/Snapshot":
                return picture(cam, q);
            case "/camtomobile/Move2":
                move2(cam, q);
                return "OK";
        }
        return 404;
    }

    static Object list(String name) {
        List<String[]> cams = lists.get(name);
        if (cams == null) {
            return 404;
        }
        StringBuilder text = new StringBuilder("OK||" + cams.size());
        for (String[] c : cams) {
            text.append("||").append(c[0]).append("||").append(c[1]);
        }
        return text.toString();
    }

    /** auth is Base64 of user:password, or the token; a camera with no secret is open. */
    static boolean authorized(Camera cam, String auth) {
        if (cam.secret.isEmpty()) {
            return true;
        }
        if (auth == null) {
            return false;
        }
        if (cam.user.isEmpty()) {
            return cam.secret.equals(auth);
        }
        String pair = cam.user + ":" + cam.secret;
        return Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)).equals(auth);
    }

    static void eyeMove(Camera cam, String move) {
        if ("tilt_up".equals(move)) {
            cam.tilt += 5;
        } else if ("tilt_down".equals(move)) {
            cam.tilt -= 5;
        } else if ("pan_left".equals(move)) {
            cam.pan -= 5;
        } else if ("pan_right".equals(move)) {
            cam.pan += 5;
        } else if ("set_motor_home".equals(move)) {
            cam.pan = 0;
            cam.tilt = 0;
        } else if ("ZOOM_IN".equals(move)) {
            cam.zoom = Math.min(cam.zoom + 1, 4);
        } else if ("ZOOM_OUT".equals(move)) {
            cam.zoom = Math.max(cam.zoom - 1, 1);
        } else if ("RESTORE".equals(move)) {
            cam.pan = 0;
            cam.tilt = 0;
            cam.zoom = 1;
        } else if (move != null && move.startsWith("preset_")) {
            String[] preset = cam.presets.get(Integer.parseInt(move.substring(7)) - 1);
            cam.pan = Integer.parseInt(preset[1]);
            cam.tilt = Integer.parseInt(preset[2]);
        }
    }

    /** move 1 left, 2 right, 3 up, 4 down, 0 go to the given pan and tilt. */
    static void move2(Camera cam, Map<String, String> q) {
        switch (q.getOrDefault("move", "")) {
            case "0":
                cam.pan = Integer.parseInt(q.get("pan"));
                cam.tilt = Integer.parseInt(q.get("tilt"));
                break;
            case "1":
                cam.pan -= 5;
                break;
            case "2":
                cam.pan += 5;
                break;
            case "3":
                cam.tilt += 5;
                break;
            case "4":
                cam.tilt -= 5;
                break;
        }
    }

    /** The camera's view at the asked size: a scene that shifts with pan/tilt/zoom, and its state. */
    static BufferedImage picture(Camera cam, Map<String, String> q) {
        int w = Integer.parseInt(q.get("width"));
        int h = Integer.parseInt(q.get("height"));
        cam.frames++;
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x6090C0));
        g.fillRect(0, 0, w, h);
        int horizon = h / 2 + cam.tilt * 2 * cam.zoom;
        g.setColor(new Color(0x508040));
        g.fillRect(0, horizon, w, h);
        g.setColor(Color.DARK_GRAY);
        for (int x = -cam.pan * 2 * cam.zoom % (40 * cam.zoom); x < w; x += 40 * cam.zoom) {
            g.fillRect(x, horizon - 15 * cam.zoom, 10 * cam.zoom, 15 * cam.zoom);
        }
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.max(12, h / 16)));
        int line = g.getFontMetrics().getHeight();
        g.drawString(cam.name, 8, line);
        g.drawString("pan " + cam.pan + " tilt " + cam.tilt + " zoom " + cam.zoom, 8, 2 * line);
        g.drawString("frame " + cam.frames, 8, 3 * line);
        g.dispose();
        return img;
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

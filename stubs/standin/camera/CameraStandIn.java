// Stand-in: replaces the camera device, answering from folders on this machine; see the class comment below.
package standin.camera;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the camera DEVICE (the Wi-Fi dash camera the app drives); plain Java, no Android.
 * Command link on TCP 127.0.0.1:8081 with the framing CamWrapper uses ([type u8][mode u8][id u8][cmdIndex u32]
 * [len u32][payload], little-endian), MJPEG-over-HTTP live view on http://127.0.0.1:8080/stream from a folder of
 * .jpg frames, and with --announce a UDP "GPLUS"+ip4+mac6 announce to 127.0.0.1:8080 every 2 s.
 * Every reply is computed from the SD folder, the frames folder and the arguments:
 * <pre>java -cp target/classes standin.camera.CameraStandIn --sd DIR --frames DIR [--info FILE] [--port N]
 *      [--http-port N] [--announce] [key=value...]</pre>
 * Port 0 picks a free port (see getPort/getHttpPort).
 */
public class CameraStandIn implements Closeable {

    private static final Pattern NAME = Pattern.compile("(MOVI|LOCK|SOS0|PICT)(\\d{4})\\.(\\w+)");
    private static final int ERR_INVALID = 0xFFFE, ERR_MODE = 0xFFFC, ERR_NO_SD = 0xFFFB, ERR_WRITE = 0xFFFA,
            ERR_LIST = 0xFFF9, ERR_THUMB = 0xFFF8;

    private static class Nak extends Exception {
        final int code;

        Nak(int code) {
            this.code = code;
        }
    }

    private static class F {
        File file;
        int id, number, status;
        char letter;
        long mtime;
    }

    private final File sd, frames, infoDir;
    private final Properties props = new Properties();
    private final boolean sica, rtsp;
    private final long startMs = System.currentTimeMillis();
    private final ServerSocket cmdServer, httpServer;
    private DatagramSocket announcer;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<Socket>());
    private volatile boolean closed;

    private int mode = 0;
    private int view = 0;
    private long clockOffset = 0;
    private String lastGps = "";
    private byte[] capture;
    private final Map<String, Integer> ids = new HashMap<>();
    private final Map<Integer, F> byId = new HashMap<>();
    private int nextId = 0;
    private String firmware;
    private byte[] fwBuf;
    private final Map<Integer, Integer> settings = new HashMap<>();

    public static void main(String[] args) throws Exception {
        CameraStandIn cam = start(args);
        System.out.println("camera stand-in: commands on 127.0.0.1:" + cam.getPort() + ", live view on http://127.0.0.1:"
                + cam.getHttpPort() + "/stream");
        Thread.currentThread().join();
    }

    /** Starts the camera in this process; close() stops it. */
    public static CameraStandIn start(String... args) throws IOException {
        return new CameraStandIn(args);
    }

    private CameraStandIn(String[] args) throws IOException {
        String sdArg = null, framesArg = null, info = null;
        int port = 8081, httpPort = 8080;
        boolean announce = false;
        Properties kv = new Properties();
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            if (a.equals("--sd")) {
                sdArg = args[++i];
            } else if (a.equals("--frames")) {
                framesArg = args[++i];
            } else if (a.equals("--info")) {
                info = args[++i];
            } else if (a.equals("--port")) {
                port = Integer.parseInt(args[++i]);
            } else if (a.equals("--http-port")) {
                httpPort = Integer.parseInt(args[++i]);
            } else if (a.equals("--announce")) {
                announce = true;
            } else if (a.contains("=")) {
                kv.setProperty(a.substring(0, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            } else {
                throw new IllegalArgumentException("unknown argument " + a);
            }
        }
        if (sdArg == null || framesArg == null) {
            throw new IllegalArgumentException("--sd DIR and --frames DIR are required");
        }
        sd = new File(sdArg);
        frames = new File(framesArg);
        infoDir = info == null ? null : new File(info).getAbsoluteFile().getParentFile();
        if (info != null) {
            try (FileInputStream in = new FileInputStream(info)) {
                props.load(in);
            }
        }
        props.putAll(kv);
        sica = flag("sica");
        rtsp = flag("rtsp");
        firmware = prop("firmware", "1.0.0");
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        cmdServer = new ServerSocket();
        cmdServer.setReuseAddress(true);
        cmdServer.bind(new InetSocketAddress(lo, port));
        httpServer = new ServerSocket();
        httpServer.setReuseAddress(true);
        try {
            httpServer.bind(new InetSocketAddress(lo, httpPort));
        } catch (IOException e) {
            cmdServer.close();
            throw e;
        }
        daemon(() -> accept(cmdServer, true));
        daemon(() -> accept(httpServer, false));
        if (announce) {
            announcer = new DatagramSocket();
            daemon(this::announceLoop);
        }
    }

    @Override
    public void close() {
        closed = true;
        try {
            cmdServer.close();
            httpServer.close();
        } catch (IOException ignored) {
        }
        if (announcer != null) {
            announcer.close();
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public int getPort() {
        return cmdServer.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer.getLocalPort();
    }

    public synchronized String getLastGps() {
        return lastGps;
    }

    private String prop(String key, String def) {
        return props.getProperty(key, def).trim();
    }

    private boolean flag(String key) {
        return Boolean.parseBoolean(prop(key, "false"));
    }

    private static void daemon(Runnable r) {
        Thread t = new Thread(r, "camera-standin");
        t.setDaemon(true);
        t.start();
    }

    private static ByteBuffer buf(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int u16(byte[] b, int off) {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8;
    }

    private static int u32(byte[] b, int off) {
        return u16(b, off) | u16(b, off + 2) << 16;
    }

    private static byte[] zero2() {
        return new byte[2];
    }

    private void accept(ServerSocket server, boolean commands) {
        while (!closed) {
            try {
                final Socket s = server.accept();
                clients.add(s);
                daemon(() -> {
                    try {
                        if (commands) {
                            serveCommands(s);
                        } else {
                            serveHttp(s);
                        }
                    } catch (IOException | InterruptedException ignored) {
                    } finally {
                        clients.remove(s);
                        try {
                            s.close();
                        } catch (IOException ignored) {
                        }
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void announceLoop() {
        byte[] p = buf(15).put("GPLUS".getBytes(StandardCharsets.US_ASCII)).put(new byte[]{127, 0, 0, 1}).put(mac()).array();
        while (!closed) {
            try {
                announcer.send(new DatagramPacket(p, p.length, InetAddress.getByName("127.0.0.1"), 8080));
                Thread.sleep(2000);
            } catch (IOException | InterruptedException e) {
                return;
            }
        }
    }

    // ---- command link

    private static void send(OutputStream out, int type, int mode, int id, int index, byte[] p) throws IOException {
        byte[] f = buf(11 + p.length).put((byte) type).put((byte) mode).put((byte) id).putInt(index)
                .putInt(p.length).put(p).array();
        synchronized (out) {
            out.write(f);
            out.flush();
        }
    }

    private void serveCommands(final Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        final OutputStream out = s.getOutputStream();
        final byte[][] last = {statusBlock()};
        daemon(() -> {
            try {
                while (!s.isClosed()) {
                    Thread.sleep(2000);
                    push(out, last);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        byte[] h = new byte[11];
        while (true) {
            in.readFully(h);
            byte[] p = new byte[u32(h, 7)];
            in.readFully(p);
            int type = h[0], mode = h[1] & 0xFF, id = h[2] & 0xFF, index = u32(h, 3);
            if (type == 4) {
                send(out, 4, 0, 0, 0, new byte[0]);
                continue;
            }
            try {
                send(out, 2, mode, id, index, handle(mode, id, p));
            } catch (Nak n) {
                send(out, 3, mode, id, index, new byte[]{(byte) n.code, (byte) (n.code >> 8)});
            } catch (RuntimeException e) {
                send(out, 3, mode, id, index, new byte[]{(byte) ERR_INVALID, (byte) (ERR_INVALID >> 8)});
            }
            push(out, last);
        }
    }

    private void push(OutputStream out, byte[][] last) throws IOException {
        byte[] now = statusBlock();
        synchronized (last) {
            if (Arrays.equals(now, last[0])) {
                return;
            }
            last[0] = now;
        }
        send(out, 2, 0, 8, 0, now);
    }

    private synchronized byte[] statusBlock() {
        boolean hasSd = sd.isDirectory();
        int flags = (hasSd ? 1 : 0) | (flag("record") ? 2 : 0) | (flag("locked") ? 4 : 0) | (rtsp ? 16 : 0)
                | (flag("ssly") ? 32 : 0) | (sica ? 64 : 0) | (flag("sicaFactory") ? 128 : 0);
        boolean rear = new File(sd, "rear").isDirectory();
        int volts = Math.round(Float.parseFloat(prop("batteryVolts", "12.6")) * 10);
        return buf(9).put((byte) mode).put((byte) flags).put((byte) (rear ? 2 : 1)).put((byte) view)
                .putShort((short) (hasSd ? Integer.parseInt(prop("sdSizeGB", "32")) : 0)).putShort((short) volts)
                .put((byte) ((rear ? 1 : 0) | (flag("hotspot") ? 2 : 0))).array();
    }

    private synchronized byte[] handle(int op, int id, byte[] p) throws Nak, IOException {
        if (op == 3 && mode != 2) {
            throw new Nak(ERR_MODE);
        }
        if (op == 3 && !sd.isDirectory()) {
            throw new Nak(ERR_NO_SD);
        }
        switch (op << 8 | id) {
            case 0x000:
                if (p.length < 1 || p[0] != 0 && p[0] != 2) {
                    throw new Nak(ERR_INVALID);
                }
                mode = p[0];
                return new byte[0];
            case 0x001:
                return statusBlock();
            case 0x004:
                if (mode != 0) {
                    throw new Nak(ERR_MODE);
                }
                if (frameFiles().isEmpty()) {
                    throw new Nak(ERR_INVALID);
                }
                return new byte[0];
            case 0x006:
                return information();
            case 0x200:
                return capture();
            case 0x201: {
                if (capture == null) {
                    throw new Nak(ERR_INVALID);
                }
                int m = u16(p, 0), off = u32(p, 2);
                if (m == 0) {
                    return buf(10).putShort((short) 0).putInt(0).putInt(capture.length).array();
                } else if (m == 1) {
                    int n = Math.max(0, Math.min(32768, capture.length - off));
                    return buf(10 + n).putShort((short) 1).putInt(off).putInt(n).put(capture, off, n).array();
                }
                return buf(10).putShort((short) 2).array();
            }
            case 0x302: {
                int type = p[0];
                List<F> all = scan(type <= 2 ? 0 : 1);
                List<F> sel = new ArrayList<>();
                for (F f : all) {
                    if ((f.letter == 'J') == (type % 2 == 0)) {
                        sel.add(f);
                    }
                }
                return entries(sel);
            }
            case 0x304:
                return thumbnail(file(u16(p, 0)));
            case 0x305: {
                F f = file(u16(p, 0));
                int off = u32(p, 2), max = u32(p, 6);
                try (RandomAccessFile r = new RandomAccessFile(f.file, "r")) {
                    int total = (int) r.length();
                    int n = Math.max(0, Math.min(max, total - off));
                    byte[] b = new byte[n];
                    r.seek(off);
                    r.readFully(b);
                    return buf(8 + n).putInt(total).putInt(off).put(b).array();
                }
            }
            case 0x308: {
                F f = file(u16(p, 0));
                if (!f.file.delete()) {
                    throw new Nak(ERR_WRITE);
                }
                ids.remove(f.file.getAbsolutePath());
                byId.remove(f.id);
                return new byte[0];
            }
            case 0x309:
                return lock(file(u16(p, 0)), p[2] != 0);
            case 0x30D: {
                List<F> all = scan(p[0]);
                if (all.isEmpty()) {
                    return zero2();
                }
                F a = all.get(0), b = all.get(all.size() - 1);
                return buf(18).putShort((short) all.size()).putShort((short) a.id).put(time6(a))
                        .putShort((short) b.id).put(time6(b)).array();
            }
            case 0x30E: {
                List<F> all = scan(p[0]);
                ByteBuffer b = buf(7 * all.size());
                for (F f : all) {
                    b.put((byte) f.letter).put(time6(f));
                }
                return b.array();
            }
            case 0x30F: {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(2000 + p[1], p[2] - 1, p[3], p[4], p[5], p[6]);
                List<F> sel = new ArrayList<>();
                for (F f : scan(p[0])) {
                    if (f.mtime / 1000 * 1000 >= c.getTimeInMillis() && sel.size() < 255) {
                        sel.add(f);
                    }
                }
                return entries(sel);
            }
            case 0x402:
                return menu();
            case 0x403: {
                int sid = u16(p, 0);
                if (!Pattern.compile("\"id\"\\s*:\\s*" + sid + "\\b").matcher(new String(menu(), StandardCharsets.UTF_8))
                        .find()) {
                    throw new Nak(ERR_INVALID);
                }
                settings.put(sid, u32(p, 2));
                return new byte[0];
            }
            case 0xFF00:
                lastGps = new String(p, StandardCharsets.US_ASCII);
                return zero2();
            case 0xFF01:
                return checkOrBattery(u16(p, 0));
            case 0xFF02:
                return zero2();
            case 0xFF03: {
                Calendar c = Calendar.getInstance();
                c.clear();
                c.set(2000 + p[0], p[1] - 1, p[2], p[3], p[4], p[5]);
                clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                return zero2();
            }
            case 0xFF04: {
                int v = u32(p, 0);
                if (!new File(sd, "rear").isDirectory() || v != 0 && v != 1 && v != 3 && v != 4) {
                    throw new Nak(ERR_INVALID);
                }
                view = v;
                return new byte[]{(byte) v, 0};
            }
            case 0xFF05:
                return upgrade(p);
            default:
                throw new Nak(ERR_INVALID);
        }
    }

    private byte[] mac() {
        String[] mac = prop("mac", "02:00:00:00:00:01").split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(mac[i], 16);
        }
        return b;
    }

    private byte[] information() {
        byte[] devId = prop("deviceId", "STANDIN01").getBytes(StandardCharsets.US_ASCII);
        byte[] fw = firmware.getBytes(StandardCharsets.US_ASCII);
        byte[] sn = prop("sn", "").getBytes(StandardCharsets.US_ASCII);
        return buf(6 + 1 + devId.length + 1 + fw.length + 1 + 4 + 1 + sn.length + 1).put(mac())
                .put((byte) 0).put(devId).put((byte) 0).put(fw).put((byte) 0)
                .putInt(Integer.parseInt(prop("vercode", "0"))).put((byte) 0).put(sn).put((byte) 0).array();
    }

    private byte[] capture() throws Nak, IOException {
        if (mode != 0) {
            throw new Nak(ERR_MODE);
        }
        if (!sd.isDirectory()) {
            throw new Nak(ERR_NO_SD);
        }
        byte[] jpeg = currentFrame();
        if (jpeg == null) {
            throw new Nak(ERR_INVALID);
        }
        int max = 0;
        for (F f : scan(0)) {
            if (f.letter == 'J') {
                max = Math.max(max, f.number);
            }
        }
        File out = new File(sd, String.format("PICT%04d.jpg", max + 1));
        try {
            Files.write(out.toPath(), jpeg);
        } catch (IOException e) {
            throw new Nak(ERR_WRITE);
        }
        out.setLastModified(System.currentTimeMillis() + clockOffset);
        capture = jpeg;
        return new byte[0];
    }

    private byte[] lock(F f, boolean lock) throws Nak {
        if (f.letter != 'A' && f.letter != 'L') {
            throw new Nak(ERR_INVALID);
        }
        String name = f.file.getName();
        File to = new File(f.file.getParentFile(), (lock ? "LOCK" : "MOVI") + name.substring(4));
        if (!to.equals(f.file)) {
            if (to.exists() || !f.file.renameTo(to)) {
                throw new Nak(ERR_WRITE);
            }
            to.setLastModified(f.mtime);
            ids.remove(f.file.getAbsolutePath());
            ids.put(to.getAbsolutePath(), f.id);
            f.file = to;
            f.letter = lock ? 'L' : 'A';
        }
        return new byte[]{(byte) status(to)};
    }

    private byte[] checkOrBattery(int sub) throws Nak, IOException {
        if ((sub == 10 || sub == 12) && flag("sicaFactory")) {
            return buf(16).putShort((short) 2).array();
        }
        if (sub == 3 && flag("ssly")) {
            File bat = infoDir == null ? null : new File(infoDir, "battery.dat");
            byte[] block = bat != null && bat.isFile() ? Files.readAllBytes(bat.toPath()) : new byte[0];
            return buf(16 + block.length).putShort((short) 3).put(new byte[10]).putInt(block.length).put(block).array();
        }
        throw new Nak(ERR_INVALID);
    }

    private byte[] menu() throws Nak, IOException {
        File f = infoDir == null ? null : new File(infoDir, "Menu.json");
        if (f == null || !f.isFile()) {
            throw new Nak(ERR_INVALID);
        }
        String json = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        for (Map.Entry<Integer, Integer> e : settings.entrySet()) {
            Matcher m = Pattern.compile("(\"id\"\\s*:\\s*" + e.getKey() + "\\b[^}]*?\"value\"\\s*:\\s*)-?\\d+").matcher(json);
            json = m.replaceFirst("$1" + e.getValue());
        }
        return json.getBytes(StandardCharsets.UTF_8);
    }

    private byte[] upgrade(byte[] p) throws Nak {
        int total = u32(p, 0), off = u32(p, 4), vlen = p[8] & 0xFF;
        int n = p.length - 9 - vlen;
        if (vlen == 0 || n < 0 || (off == 0 ? total <= 0 : fwBuf == null || fwBuf.length != total) || off + n > total) {
            throw new Nak(ERR_INVALID);
        }
        if (off == 0) {
            fwBuf = new byte[total];
        }
        System.arraycopy(p, 9 + vlen, fwBuf, off, n);
        if (off + n == total) {
            fwBuf = null;
            firmware = new String(p, 9, vlen, StandardCharsets.UTF_8);
        }
        return new byte[0];
    }

    // ---- SD files

    private List<F> scan(int ch) throws Nak {
        if (!sd.isDirectory()) {
            throw new Nak(ERR_NO_SD);
        }
        List<F> result = null;
        for (int c = 0; c < 2; c++) {
            File dir = c == 0 ? sd : new File(sd, "rear");
            File[] files = dir.listFiles();
            if (files == null) {
                if (c == 0) {
                    throw new Nak(ERR_LIST);
                }
                files = new File[0];
            }
            List<F> list = new ArrayList<>();
            for (File file : files) {
                Matcher m = NAME.matcher(file.getName());
                if (!file.isFile() || !m.matches()) {
                    continue;
                }
                boolean pict = m.group(1).equals("PICT");
                if (!m.group(3).equals(pict ? "jpg" : rtsp ? "mov" : "avi")) {
                    continue;
                }
                F f = new F();
                f.file = file;
                f.letter = pict ? 'J' : "MOVI".equals(m.group(1)) ? 'A' : "LOCK".equals(m.group(1)) ? 'L' : 'S';
                f.number = Integer.parseInt(m.group(2));
                f.mtime = file.lastModified();
                list.add(f);
            }
            list.sort((a, b) -> a.mtime != b.mtime ? Long.compare(a.mtime, b.mtime)
                    : a.file.getName().compareTo(b.file.getName()));
            for (F f : list) {
                Integer id = ids.get(f.file.getAbsolutePath());
                if (id == null) {
                    id = nextId++;
                    ids.put(f.file.getAbsolutePath(), id);
                }
                f.id = id;
                f.status = status(f.file);
                byId.put(id, f);
            }
            if (c == ch) {
                result = list;
            }
        }
        return result == null ? new ArrayList<F>() : result;
    }

    private F file(int id) throws Nak {
        F f = byId.get(id);
        if (f == null || !f.file.isFile()) {
            scan(0);
            f = byId.get(id);
        }
        if (f == null || !f.file.isFile()) {
            throw new Nak(ERR_INVALID);
        }
        return f;
    }

    private int status(File file) {
        String name = file.getName();
        boolean slow = Arrays.asList(prop("sslyFiles", "").split("\\s*,\\s*")).contains(name);
        return (name.startsWith("LOCK") ? 1 : 0) | (slow ? 2 : 0);
    }

    private byte[] time6(F f) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(f.mtime);
        int ss = c.get(Calendar.SECOND);
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) (sica ? ss : (ss & 0xFC) | f.status)};
    }

    private byte[] entries(List<F> files) throws IOException {
        ByteBuffer b = buf(2 + 20 * files.size()).putShort((short) files.size());
        for (F f : files) {
            b.putShort((short) f.id).put((byte) f.letter).putShort((short) f.number)
                    .putInt((int) (f.file.length() / 1024)).putInt(duration(f)).put(time6(f)).put((byte) f.status);
        }
        return b.array();
    }

    private static byte[] head(File file, int max) throws IOException {
        try (RandomAccessFile r = new RandomAccessFile(file, "r")) {
            byte[] b = new byte[(int) Math.min(max, r.length())];
            r.readFully(b);
            return b;
        }
    }

    private static int find(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i + what.length <= b.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (b[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static int duration(F f) throws IOException {
        if (f.letter == 'J') {
            return 0;
        }
        byte[] b = head(f.file, 1 << 20);
        int i = find(b, "avih".getBytes(StandardCharsets.US_ASCII), 0);
        if (i >= 0 && i + 28 <= b.length) {
            return (int) Math.round((u32(b, i + 8) & 0xFFFFFFFFL) * (u32(b, i + 24) & 0xFFFFFFFFL) / 1e6);
        }
        i = find(b, "mvhd".getBytes(StandardCharsets.US_ASCII), 0);
        if (i >= 0 && i + 32 <= b.length) {
            ByteBuffer m = ByteBuffer.wrap(b, i + 4, b.length - i - 4);
            boolean v1 = m.get() == 1;
            m.position(m.position() + 3 + (v1 ? 16 : 8));
            long scale = m.getInt() & 0xFFFFFFFFL;
            long dur = v1 ? m.getLong() : m.getInt() & 0xFFFFFFFFL;
            return scale == 0 ? 0 : (int) Math.round((double) dur / scale);
        }
        return 0;
    }

    private static byte[] thumbnail(F f) throws Nak, IOException {
        if (f.letter == 'J') {
            return Files.readAllBytes(f.file.toPath());
        }
        byte[] b = head(f.file, 8 << 20);
        int soi = find(b, new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF}, 0);
        int eoi = find(b, new byte[]{(byte) 0xFF, (byte) 0xD9}, soi + 2);
        if (soi < 0 || eoi < 0) {
            throw new Nak(ERR_THUMB);
        }
        return Arrays.copyOfRange(b, soi, eoi + 2);
    }

    // ---- live view

    private List<File> frameFiles() {
        File[] fs = frames.listFiles((d, n) -> n.toLowerCase().endsWith(".jpg"));
        List<File> list = fs == null ? new ArrayList<File>() : new ArrayList<>(Arrays.asList(fs));
        Collections.sort(list);
        return list;
    }

    private int fps() {
        return Math.max(1, Integer.parseInt(prop("fps", "10")));
    }

    private byte[] currentFrame() throws IOException {
        List<File> list = frameFiles();
        if (list.isEmpty()) {
            return null;
        }
        long n = (System.currentTimeMillis() - startMs) * fps() / 1000;
        return Files.readAllBytes(list.get((int) (n % list.size())).toPath());
    }

    private void serveHttp(Socket s) throws IOException, InterruptedException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String request = in.readLine();
        for (String line = request; line != null && !line.isEmpty(); ) {
            line = in.readLine();
        }
        OutputStream out = s.getOutputStream();
        if (request == null || !request.matches("GET /stream(\\?.*)? HTTP/.*")) {
            out.write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            return;
        }
        out.write("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n"
                .getBytes(StandardCharsets.US_ASCII));
        while (!closed) {
            byte[] jpeg = currentFrame();
            if (jpeg != null) {
                out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            }
            Thread.sleep(1000 / fps());
        }
    }
}

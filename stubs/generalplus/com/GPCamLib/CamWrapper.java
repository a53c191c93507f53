// Stand-in: replaces the camera SDK class (outside code that can't be had); see the class comment below.
package generalplus.com.GPCamLib;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stands in for the camera SDK class the app calls (outside code that can't be had): a small working
 * replacement written only from this app's callers. It drives the camera over one TCP link with our own
 * framing, [type u8][mode u8][id u8][cmdIndex u32][len u32][payload], all numbers little-endian
 * (type 1 command, 2 ACK, 3 NAK, 4 heart). Replies reach the registered callback from one dispatcher thread.
 */
public class CamWrapper {

    public interface CamWrapperStatusCallback {
        void onStatus(int cmdIndex, int cmdType, int cmdMode, int cmdID, int dataLen, byte[] data);
    }

    public interface CamWrapperHeartStatusCallback {
        void onHeartStatus(int status);
    }

    public static int m_nModeStatus = 0;
    public static boolean m_bHasSD = false;
    public static int m_nSDSize = 0;
    public static boolean m_bRecord = false;
    public static boolean m_bLocked = false;
    public static boolean m_bH264 = false;
    public static boolean m_bRtsp = false;
    public static int m_nCamNum = 0;
    public static int m_nCamStatus = 0;
    public static boolean m_bSupportCamNum = false;
    public static boolean m_bSsly = false;
    public static float m_iSslyDy = 0f;
    public static boolean m_bSICASDK = false;
    public static boolean m_bSICAFactory = false;
    public static boolean m_bApMode = false;
    public static String m_StreamingIp = "";
    public static String m_DeviceId = "";
    public static String m_Firmware = "";
    public static int m_iVercode = 0;
    public static String m_DeviceSN = "";

    private static final int ACK = 2, NAK = 3, HEART = 4;
    private static final int ERR_LOST = 0xFFC0, ERR_CLOSED = 0xFFC1, ERR_INVALID = 0xFFFE, ERR_TIMEOUT = 0xFFFD,
            ERR_WRITE = 0xFFFA;
    private static final int CHUNK = 65536;
    private static final int K_PLAIN = 0, K_MODE = 1, K_STATUS = 2, K_SWITCH = 3, K_LIST = 4, K_THUMB = 5, K_RAW = 6,
            K_LOCK = 7, K_RANGE = 8, K_TIMES = 9, K_CAL = 10, K_MENU = 11, K_FW = 12;

    private static CamWrapper sInstance;

    private static class Cmd {
        int index, kind, mode, id, wid, arg;
        byte[] payload;
        String name;
        Row row;
        boolean aborted;
    }

    private static class Row {
        int id, number, sizeKB, duration, status;
        char letter;
        byte[] time;
        String name;
    }

    private static class Nak extends Exception {
        final int code;

        Nak(int code) {
            this.code = code;
        }
    }

    private static class Gone extends Exception {
    }

    private int mState = 0;
    private int mGen = 0;
    private Socket mSock;
    private OutputStream mOut;
    private long mLastRecv;
    private boolean mHeartLost;
    private int mNextIndex = 1;
    private final LinkedList<Cmd> mQueue = new LinkedList<>();
    private Cmd mCurrent;
    private byte[] mReply;
    private int mReplyType;
    private CamWrapperStatusCallback mCallback;
    private String mDownloadPath;
    private HashMap<Character, String[]> mMapping = new HashMap<>();
    private ArrayList<Row> mRows = new ArrayList<>();
    private final HashMap<String, String> mDevices = new HashMap<>();
    private final HashMap<String, String> mDeviceAps = new HashMap<>();
    private final LinkedBlockingQueue<Runnable> mDispatch = new LinkedBlockingQueue<>();
    private Handler mMainHandler;

    private CamWrapper() {
        GPCamSetFileNameMapping("A=MOVI,avi;J=PICT,jpg;L=LOCK,avi;S=SOS0,avi");
        daemon("CamWrapper-dispatch", () -> {
            while (true) {
                try {
                    mDispatch.take().run();
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static synchronized CamWrapper getComWrapperInstance() {
        if (sInstance == null) {
            sInstance = new CamWrapper();
        }
        return sInstance;
    }

    public static byte[] intToByte(int v) {
        return buf(4).putInt(v).array();
    }

    public static int byteToInt(byte[] b) {
        return u32(b, 0);
    }

    public static short byteToShort(byte[] b) {
        return (short) u16(b, 0);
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

    private static byte[] code(int c) {
        return new byte[]{(byte) c, (byte) (c >> 8)};
    }

    private static void daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    // ---- connection, callback and lists

    public synchronized void setStatusCallback(CamWrapperStatusCallback cb) {
        mCallback = cb;
    }

    public synchronized int GPCamGetStatus() {
        return mState;
    }

    public synchronized int GPCamConnectToDevice(final String ip, final int port) {
        closeLink();
        mState = 1;
        final int gen = mGen;
        daemon("CamWrapper-connect", () -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(ip, port), 3000);
                s.setTcpNoDelay(true);
                synchronized (CamWrapper.this) {
                    if (gen != mGen) {
                        s.close();
                        return;
                    }
                    mSock = s;
                    mOut = s.getOutputStream();
                    mState = 2;
                    mLastRecv = System.currentTimeMillis();
                    mHeartLost = false;
                }
                final InputStream in = s.getInputStream();
                daemon("CamWrapper-reader", () -> readLoop(gen, in));
                daemon("CamWrapper-worker", () -> workLoop(gen));
                daemon("CamWrapper-heart", () -> heartLoop(gen));
            } catch (IOException e) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
                synchronized (CamWrapper.this) {
                    if (gen == mGen) {
                        mState = 10;
                    }
                }
            }
        });
        return 0;
    }

    public synchronized void GPCamDisconnect() {
        closeLink();
        mState = 3;
    }

    public synchronized void clearStatus() {
        m_nModeStatus = 0;
        m_bHasSD = m_bRecord = m_bLocked = m_bH264 = m_bRtsp = m_bSsly = false;
        m_nSDSize = m_nCamNum = m_nCamStatus = 0;
        m_iSslyDy = 0f;
        m_bSICASDK = m_bSICAFactory = m_bSupportCamNum = m_bApMode = false;
        if (mState == 3 || mState == 10) {
            mState = 0;
        }
    }

    public synchronized void GPCamClearCommandQueue() {
        for (Cmd c : mQueue) {
            abortNak(c);
        }
        mQueue.clear();
    }

    public synchronized int GPCamAbort(int cmdIndex) {
        if (mCurrent != null && mCurrent.index == cmdIndex) {
            abortNak(mCurrent);
            return 0;
        }
        for (Cmd c : mQueue) {
            if (c.index == cmdIndex) {
                mQueue.remove(c);
                abortNak(c);
                return 0;
            }
        }
        return -1;
    }

    private void abortNak(Cmd c) {
        if (!c.aborted && c.kind == K_RAW) {
            deliver(mGen, c.index, NAK, c.mode, c.id, code(ERR_TIMEOUT));
        }
        c.aborted = true;
    }

    public synchronized void setStreamingIp(String ip) {
        m_StreamingIp = ip;
    }

    public synchronized String getStreamingUrl() {
        return "http://" + m_StreamingIp + ":8080/stream";
    }

    public synchronized void SetGPCamSetDownloadPath(String dir) {
        mDownloadPath = dir;
        if (dir != null) {
            new File(dir).mkdirs();
        }
    }

    public synchronized boolean GPCamSetFileNameMapping(String spec) {
        HashMap<Character, String[]> map = new HashMap<>();
        for (String e : spec == null ? new String[0] : spec.split(";")) {
            int comma = e.indexOf(',');
            if (e.indexOf('=') == 1 && comma > 1) {
                map.put(e.charAt(0), new String[]{e.substring(2, comma), e.substring(comma + 1)});
            }
        }
        if (map.isEmpty()) {
            return false;
        }
        mMapping = map;
        return true;
    }

    public HashMap<String, String> getDeviceList() {
        synchronized (mDevices) {
            return new HashMap<>(mDevices);
        }
    }

    public boolean addToDeviceList(String mac, String ip) {
        synchronized (mDevices) {
            return !ip.equals(mDevices.put(mac, ip));
        }
    }

    public void clearDeviceList() {
        synchronized (mDevices) {
            mDevices.clear();
        }
    }

    public HashMap<String, String> getDeviceApList() {
        synchronized (mDeviceAps) {
            return new HashMap<>(mDeviceAps);
        }
    }

    public boolean addToDeviceApList(String ssid, String ssid2) {
        synchronized (mDeviceAps) {
            return mDeviceAps.put(ssid, ssid2) == null;
        }
    }

    public void clearDeviceApList() {
        synchronized (mDeviceAps) {
            mDeviceAps.clear();
        }
    }

    public String getFirmware() {
        return m_Firmware;
    }

    public String getDeviceId() {
        return m_DeviceId;
    }

    public int getCamNum() {
        return m_nCamNum;
    }

    // ---- commands

    private synchronized int send(int kind, int mode, int id, byte[] payload) {
        return send(kind, mode, id, id, payload, 0, null, null);
    }

    private synchronized int send(int kind, int mode, int id, int wid, byte[] payload, int arg, String name, Row row) {
        if (mState != 2) {
            return -1;
        }
        Cmd c = new Cmd();
        c.index = mNextIndex++;
        c.kind = kind;
        c.mode = mode;
        c.id = id;
        c.wid = wid;
        c.payload = payload;
        c.arg = arg;
        c.name = name;
        c.row = row;
        mQueue.add(c);
        notifyAll();
        return c.index;
    }

    private static byte[] time6(Calendar c) {
        return new byte[]{(byte) (c.get(Calendar.YEAR) - 2000), (byte) (c.get(Calendar.MONTH) + 1),
                (byte) c.get(Calendar.DAY_OF_MONTH), (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.SECOND)};
    }

    private synchronized Row row(int i) {
        return i >= 0 && i < mRows.size() ? mRows.get(i) : null;
    }

    public int GPCamSendSetMode(int mode) {
        return send(K_MODE, 0, 0, 0, new byte[]{(byte) mode}, mode, null, null);
    }

    public int GPCamSendGetStatus() {
        return send(K_STATUS, 0, 1, new byte[0]);
    }

    public int GPCamSendRestartStreaming() {
        return send(K_PLAIN, 0, 4, new byte[0]);
    }

    public int GPCamSendGetInformation() {
        return send(K_PLAIN, 0, 6, new byte[0]);
    }

    public int GPCamSendWebUserInfo(String userName, String token, String city) {
        String s = userName + "\0" + token + "\0" + city + "\0";
        return send(K_PLAIN, 0xFF, 2, s.getBytes(StandardCharsets.UTF_8));
    }

    public int GPCamSendUpdateTime() {
        return send(K_PLAIN, 0xFF, 3, time6(Calendar.getInstance()));
    }

    public int GPCamSendGps(byte[] data, int len) {
        return send(K_PLAIN, 0xFF, 0, Arrays.copyOf(data, len));
    }

    public int GPCamSendCapturePicture() {
        return send(K_PLAIN, 2, 0, new byte[0]);
    }

    public int GPCamSendGetCapturePicture(int mode, int offset) {
        return send(K_PLAIN, 2, 1, buf(6).putShort((short) mode).putInt(offset).array());
    }

    public int GPCamSendSwitch(byte[] data, int len) {
        return send(K_SWITCH, 0xFF, 4, Arrays.copyOf(data, len));
    }

    public int GPCamSendSetCheck10V() {
        return send(K_PLAIN, 0xFF, 1, code(10));
    }

    public int GPCamSendSetCheck12V() {
        return send(K_PLAIN, 0xFF, 1, code(12));
    }

    public int GPCamSendGetSslyBattery() {
        return send(K_PLAIN, 0xFF, 1, code(3));
    }

    public int GPCamSendGetFileList(int type) {
        return send(K_LIST, 3, 2, new byte[]{(byte) type});
    }

    public synchronized int GPCamSendGetFileThumbnail(int row) {
        Row r = row(row);
        return send(K_THUMB, 3, 4, 4, r == null ? null : code(r.id), row, r == null ? null : r.name, r);
    }

    public synchronized int GPCamSendGetFileRawdata(int row) {
        Row r = row(row);
        return send(K_RAW, 3, 5, 5, null, r == null ? -1 : r.id, r == null ? null : r.name, r);
    }

    public synchronized int GPCamSendDeleteFile(int row) {
        Row r = row(row);
        if (mState == 2 && r != null) {
            mRows.remove(row);
        }
        return send(K_PLAIN, 3, 8, 8, r == null ? null : code(r.id), 0, null, r);
    }

    public synchronized int GPCamSendVideoLock(int number, boolean lock) {
        Row r = null;
        for (Row w : mRows) {
            if ((w.letter == 'A' || w.letter == 'L') && w.number == number) {
                r = w;
                break;
            }
        }
        byte[] p = r == null ? null : new byte[]{(byte) r.id, (byte) (r.id >> 8), (byte) (lock ? 1 : 0)};
        return send(K_LOCK, 3, 9, 9, p, 0, null, r);
    }

    public int GPCamSendGetFileTimeRange(int ch) {
        return send(K_RANGE, 3, 13, new byte[]{(byte) ch});
    }

    public int GPCamSendGetFileTime(int ch) {
        return send(K_TIMES, 3, 14, 14, new byte[]{(byte) ch}, ch, null, null);
    }

    public int GPCamSendGetFileTimeFromCalendar(int ch, Calendar from) {
        return send(K_CAL, 3, 15, buf(7).put((byte) ch).put(time6(from)).array());
    }

    public int GPCamSendGetFileTimeThumbnail(int fileIndex, String name) {
        return send(K_THUMB, 3, 16, 4, code(fileIndex), fileIndex, name, null);
    }

    public int GPCamSendGetFileTimeRawdata(int fileIndex, int sizeKB, String name) {
        return send(K_RAW, 3, 17, 5, null, fileIndex, name, null);
    }

    public int GPCamSendDeleteFileFromId(int fileIndex) {
        return send(K_PLAIN, 3, 8, code(fileIndex));
    }

    public int GPCamSendGetParameterFile() {
        return send(K_MENU, 4, 2, new byte[0]);
    }

    public int GPCamSendSetParameter(int id, int value) {
        return send(K_PLAIN, 4, 3, buf(6).putShort((short) id).putInt(value).array());
    }

    public int GPCamSendFirmwareUpgrade(String binPath, String version) {
        return send(K_FW, 0xFF, 5, 5, null, 0, binPath + "\0" + version, null);
    }

    // ---- file table

    public synchronized int GPCamGetFileIndex(int i) {
        Row r = row(i);
        return r == null ? 0 : r.id;
    }

    public synchronized String GPCamGetFileName(int i) {
        Row r = row(i);
        return r == null ? "" : r.name;
    }

    public synchronized int GPCamGetFileSize(int i) {
        Row r = row(i);
        return r == null ? 0 : r.sizeKB;
    }

    public synchronized int GPCamGetFileDuration(int i) {
        Row r = row(i);
        return r == null ? 0 : r.duration;
    }

    public synchronized boolean GPCamGetFileTime(int i, byte[] t6) {
        Row r = row(i);
        if (r == null) {
            return false;
        }
        System.arraycopy(r.time, 0, t6, 0, 6);
        return true;
    }

    public synchronized int GPCamGetFileStatus(int i) {
        Row r = row(i);
        return r == null ? 0 : r.status;
    }

    private List<Row> entries(byte[] p) {
        List<Row> rows = new ArrayList<>();
        int n = u16(p, 0);
        for (int i = 0; i < n; i++) {
            int o = 2 + 20 * i;
            Row r = new Row();
            r.id = u16(p, o);
            r.letter = (char) (p[o + 2] & 0xFF);
            r.number = u16(p, o + 3);
            r.sizeKB = u32(p, o + 5);
            r.duration = u32(p, o + 9);
            r.time = Arrays.copyOfRange(p, o + 13, o + 19);
            r.status = p[o + 19] & 0xFF;
            String[] m = mMapping.get(r.letter);
            r.name = m == null ? "" : m[0] + String.format(Locale.US, "%04d", r.number) + "." + m[1];
            rows.add(r);
        }
        return rows;
    }

    // ---- link threads

    private void closeLink() {
        mGen++;
        if (mSock != null) {
            try {
                mSock.close();
            } catch (IOException ignored) {
            }
        }
        mSock = null;
        mOut = null;
        mQueue.clear();
        mCurrent = null;
        notifyAll();
    }

    private synchronized void linkLost(int gen, int err, int state) {
        if (gen != mGen) {
            return;
        }
        closeLink();
        mState = state;
        deliver(-1, 0, NAK, 0, 0xFF, code(err));
    }

    private void deliver(final int gen, final int index, final int type, final int mode, final int id,
                         final byte[] data) {
        mDispatch.add(() -> {
            CamWrapperStatusCallback cb;
            synchronized (CamWrapper.this) {
                if (gen != -1 && gen != mGen) {
                    return;
                }
                cb = mCallback;
            }
            if (cb != null) {
                cb.onStatus(index, type, mode, id, data.length, data);
            }
        });
    }

    private synchronized void reply(int gen, Cmd c, int type, int mode, int id, byte[] data) {
        if (!c.aborted) {
            deliver(gen, c.index, type, mode, id, data);
        }
    }

    private void postHeart(final int status) {
        if (mMainHandler == null) {
            mMainHandler = new Handler(Looper.getMainLooper());
        }
        mMainHandler.post(() -> {
            CamWrapperStatusCallback cb;
            synchronized (CamWrapper.this) {
                cb = mCallback;
            }
            if (cb instanceof CamWrapperHeartStatusCallback) {
                ((CamWrapperHeartStatusCallback) cb).onHeartStatus(status);
            }
        });
    }

    private void write(int gen, int type, int mode, int id, int index, byte[] p) throws Gone {
        OutputStream out;
        synchronized (this) {
            if (gen != mGen || mOut == null) {
                throw new Gone();
            }
            out = mOut;
        }
        byte[] f = buf(11 + p.length).put((byte) type).put((byte) mode).put((byte) id).putInt(index)
                .putInt(p.length).put(p).array();
        try {
            synchronized (out) {
                out.write(f);
                out.flush();
            }
        } catch (IOException e) {
            linkLost(gen, ERR_CLOSED, 10);
            throw new Gone();
        }
    }

    private void readLoop(int gen, InputStream raw) {
        DataInputStream in = new DataInputStream(new BufferedInputStream(raw));
        byte[] h = new byte[11];
        try {
            while (true) {
                in.readFully(h);
                int len = u32(h, 7);
                if (len < 0 || len > (64 << 20)) {
                    throw new IOException("bad frame");
                }
                byte[] p = new byte[len];
                in.readFully(p);
                onFrame(gen, h[0] & 0xFF, h[1] & 0xFF, h[2] & 0xFF, u32(h, 3), p);
            }
        } catch (IOException e) {
            linkLost(gen, ERR_CLOSED, 10);
        }
    }

    private synchronized void onFrame(int gen, int type, int mode, int id, int index, byte[] p) {
        if (gen != mGen) {
            return;
        }
        mLastRecv = System.currentTimeMillis();
        if (mHeartLost) {
            mHeartLost = false;
            postHeart(1);
        }
        if (type == HEART) {
            return;
        }
        if (index == 0) {
            if (type == ACK && mode == 0 && id == 8) {
                decodeStatus(p);
            }
            deliver(gen, 0, type, mode, id, p);
        } else if (mCurrent != null && mCurrent.index == index) {
            mReply = p;
            mReplyType = type;
            notifyAll();
        }
    }

    private void heartLoop(int gen) {
        while (true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (this) {
                if (gen != mGen) {
                    return;
                }
                long silence = System.currentTimeMillis() - mLastRecv;
                if (silence >= 10000) {
                    linkLost(gen, ERR_LOST, 3);
                    return;
                }
                if (silence >= 3000 && !mHeartLost) {
                    mHeartLost = true;
                    postHeart(0);
                }
            }
            try {
                write(gen, HEART, 0, 0, 0, new byte[0]);
            } catch (Gone e) {
                return;
            }
        }
    }

    private void workLoop(int gen) {
        while (true) {
            Cmd c;
            synchronized (this) {
                while (gen == mGen && mQueue.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                if (gen != mGen) {
                    return;
                }
                c = mQueue.removeFirst();
                mCurrent = c;
            }
            try {
                execute(gen, c);
            } catch (Nak n) {
                reply(gen, c, NAK, c.mode, c.id, code(n.code));
            } catch (RuntimeException e) {
                reply(gen, c, NAK, c.mode, c.id, code(ERR_INVALID));
            } catch (Gone ignored) {
            }
            synchronized (this) {
                if (mCurrent == c) {
                    mCurrent = null;
                }
            }
        }
    }

    private byte[] request(int gen, Cmd c, byte[] p) throws Nak, Gone {
        synchronized (this) {
            if (c.aborted) {
                throw new Gone();
            }
            mReply = null;
        }
        write(gen, 1, c.mode, c.wid, c.index, p);
        synchronized (this) {
            long end = System.currentTimeMillis() + 10000;
            try {
                while (mReply == null && gen == mGen && System.currentTimeMillis() < end) {
                    wait(Math.max(1, end - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                throw new Gone();
            }
            if (gen != mGen || c.aborted) {
                throw new Gone();
            }
            byte[] r = mReply;
            mReply = null;
            if (r == null) {
                throw new Nak(ERR_TIMEOUT);
            }
            if (mReplyType == NAK) {
                throw new Nak(r.length >= 2 ? u16(r, 0) : ERR_INVALID);
            }
            return r;
        }
    }

    private synchronized File local(String name) throws Nak {
        if (mDownloadPath == null || name == null || name.isEmpty()) {
            throw new Nak(ERR_WRITE);
        }
        File f = new File(mDownloadPath, name);
        f.getParentFile().mkdirs();
        return f;
    }

    private static void save(File f, byte[] data) throws Nak {
        try {
            Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new Nak(ERR_WRITE);
        }
    }

    private static byte[] path(int echo, File f, int head) {
        byte[] s = f.getPath().getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer b = buf(head + 4 + s.length);
        if (head == 1) {
            b.put((byte) 1);
        }
        return b.putShort((short) echo).putShort((short) s.length).put(s).array();
    }

    private static void decodeStatus(byte[] b) {
        if (b.length < 9) {
            return;
        }
        int f = b[1];
        m_nModeStatus = b[0] & 0xFF;
        m_bHasSD = (f & 1) != 0;
        m_bRecord = (f & 2) != 0;
        m_bLocked = (f & 4) != 0;
        m_bH264 = (f & 8) != 0;
        m_bRtsp = (f & 16) != 0;
        m_bSsly = (f & 32) != 0;
        m_bSICASDK = (f & 64) != 0;
        m_bSICAFactory = (f & 128) != 0;
        m_nCamNum = b[2] & 0xFF;
        m_nCamStatus = b[3] & 0xFF;
        m_nSDSize = u16(b, 4);
        m_iSslyDy = u16(b, 6) / 10f;
        m_bSupportCamNum = (b[8] & 1) != 0;
        m_bApMode = (b[8] & 2) != 0;
    }

    private void execute(int gen, Cmd c) throws Nak, Gone {
        if (c.payload == null && c.kind != K_RAW && c.kind != K_FW || c.kind == K_RAW && c.arg < 0) {
            throw new Nak(ERR_INVALID);
        }
        switch (c.kind) {
            case K_LIST: {
                byte[] r = request(gen, c, c.payload);
                List<Row> rows = entries(r);
                synchronized (this) {
                    mRows = new ArrayList<>(rows);
                    reply(gen, c, ACK, 3, 2, code(rows.size()));
                    for (int first = 0; first < rows.size(); first += 32) {
                        int n = Math.min(32, rows.size() - first);
                        reply(gen, c, ACK, 3, 3, new byte[]{(byte) first, (byte) (first >> 8), (byte) n});
                    }
                }
                return;
            }
            case K_CAL: {
                List<Row> rows = entries(request(gen, c, c.payload));
                synchronized (this) {
                    int first = mRows.size();
                    mRows.addAll(rows);
                    reply(gen, c, ACK, 3, 15, new byte[]{(byte) first, (byte) (first >> 8), (byte) rows.size()});
                }
                return;
            }
            case K_THUMB: {
                File f = local("Thumbnail" + File.separator + "Thumbnail_" + c.name);
                save(f, request(gen, c, c.payload));
                reply(gen, c, ACK, c.mode, c.id, path(c.arg, f, 0));
                return;
            }
            case K_RAW:
                rawData(gen, c);
                return;
            case K_FW:
                firmware(gen, c);
                return;
            case K_TIMES: {
                File f = local("camindex" + c.arg + ".time");
                save(f, request(gen, c, c.payload));
                reply(gen, c, ACK, 3, 14, intToByte(c.arg));
                return;
            }
            case K_MENU: {
                File f = local("Menu.json");
                save(f, request(gen, c, c.payload));
                reply(gen, c, ACK, 4, 2, new byte[0]);
                return;
            }
            default:
                break;
        }
        byte[] r = request(gen, c, c.payload);
        synchronized (this) {
            if (c.kind == K_MODE) {
                m_nModeStatus = c.arg;
            } else if (c.kind == K_STATUS) {
                decodeStatus(r);
            } else if (c.kind == K_SWITCH && r.length >= 2) {
                m_nCamStatus = u16(r, 0);
            } else if (c.kind == K_LOCK && r.length >= 1) {
                c.row.status = (c.row.status & ~1) | (r[0] & 1);
            } else if (c.kind == K_RANGE) {
                mRows = new ArrayList<>();
            }
            reply(gen, c, ACK, c.mode, c.id, r);
        }
    }

    private void rawData(int gen, Cmd c) throws Nak, Gone {
        File f = local(c.name);
        long start = System.currentTimeMillis();
        try (FileOutputStream out = new FileOutputStream(f)) {
            int done = 0;
            int total;
            do {
                byte[] r = request(gen, c, buf(10).putShort((short) c.arg).putInt(done).putInt(CHUNK).array());
                total = u32(r, 0);
                int n = r.length - 8;
                if (n <= 0 && done < total) {
                    throw new Nak(ERR_INVALID);
                }
                out.write(r, 8, n);
                out.flush();
                done += n;
                long ms = Math.max(1, System.currentTimeMillis() - start);
                int kbps = (int) Math.min(0xFFFF, done * 1000L / 1024 / ms);
                int pct = total == 0 ? 100 : (int) (done * 100L / total);
                reply(gen, c, ACK, 3, c.id, new byte[]{0, (byte) pct, (byte) kbps, (byte) (kbps >> 8)});
            } while (done < total);
        } catch (IOException e) {
            throw new Nak(ERR_WRITE);
        }
        reply(gen, c, ACK, 3, c.id, path(c.arg, f, 1));
    }

    private void firmware(int gen, Cmd c) throws Nak, Gone {
        int cut = c.name.indexOf('\0');
        byte[] ver = c.name.substring(cut + 1).getBytes(StandardCharsets.UTF_8);
        byte[] bin;
        try {
            bin = Files.readAllBytes(new File(c.name.substring(0, cut)).toPath());
        } catch (IOException e) {
            throw new Nak(ERR_INVALID);
        }
        if (bin.length == 0 || ver.length == 0) {
            throw new Nak(ERR_INVALID);
        }
        for (int off = 0; off < bin.length; ) {
            int n = Math.min(CHUNK, bin.length - off);
            request(gen, c, buf(9 + ver.length + n).putInt(bin.length).putInt(off).put((byte) ver.length).put(ver)
                    .put(bin, off, n).array());
            off += n;
            reply(gen, c, ACK, 0xFF, 5, code((int) (off * 100L / bin.length)));
        }
    }
}

package generalplus.com.GPCamLib;

import static com.britelix.ucam_tbtx.TestWaits.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.camera.CameraStandIn;

/** CamWrapper against the in-process stand-in camera on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CamWrapperTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final CamWrapper cw = CamWrapper.getComWrapperInstance();
    private final List<int[]> events = new ArrayList<>();
    private final List<byte[]> datas = new ArrayList<>();
    private final List<Integer> hearts = new ArrayList<>();
    private CameraStandIn cam;
    private File dl;

    private class Rec implements CamWrapper.CamWrapperStatusCallback, CamWrapper.CamWrapperHeartStatusCallback {
        @Override
        public void onStatus(int cmdIndex, int cmdType, int cmdMode, int cmdID, int dataLen, byte[] data) {
            assertEquals(dataLen, data.length);
            synchronized (events) {
                events.add(new int[]{cmdIndex, cmdType, cmdMode, cmdID});
                datas.add(data);
            }
        }

        @Override
        public void onHeartStatus(int status) {
            hearts.add(status);
        }
    }

    @After
    public void tearDown() {
        cw.setStatusCallback(null);
        cw.GPCamDisconnect();
        cw.clearStatus();
        if (cam != null) {
            cam.close();
        }
    }

    /** Waits for the next reply of this type/mode/id, removes it and returns its payload (first int = cmdIndex). */
    private byte[] next(final int type, final int mode, final int id) throws Exception {
        final byte[][] hit = new byte[1][];
        waitFor(() -> {
            synchronized (events) {
                for (int i = 0; i < events.size(); i++) {
                    int[] e = events.get(i);
                    if (e[1] == type && e[2] == mode && e[3] == id) {
                        events.remove(i);
                        hit[0] = datas.remove(i);
                        return true;
                    }
                }
            }
            return false;
        });
        return hit[0];
    }

    private static byte[] jpeg(int size, int seed) {
        byte[] b = new byte[size];
        for (int i = 0; i < size; i++) {
            b[i] = (byte) (1 + (i * 7 + seed) % 200);
        }
        b[0] = (byte) 0xFF;
        b[1] = (byte) 0xD8;
        b[2] = (byte) 0xFF;
        b[size - 2] = (byte) 0xFF;
        b[size - 1] = (byte) 0xD9;
        return b;
    }

    /** A small AVI: avih with 100 ms per frame and 50 frames (5 s), then a JPEG frame, then filler. */
    private static byte[] avi(int size, byte[] frame) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(size - 8).put("AVI LIST".getBytes()).putInt(68).put("hdrlavih".getBytes())
                .putInt(56).putInt(100000).putInt(0).putInt(0).putInt(0).putInt(50);
        b.position(100);
        return b.put(frame).array();
    }

    private static long time(int min) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, 2, 5, 8, 9, 12);
        return c.getTimeInMillis() + min * 60000L;
    }

    private File write(File dir, String name, byte[] data, long mtime) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        f.setLastModified(mtime);
        return f;
    }

    private void connect(int port) throws Exception {
        cw.setStatusCallback(new Rec());
        cw.GPCamConnectToDevice("127.0.0.1", port);
        waitFor(() -> cw.GPCamGetStatus() == 2);
        dl = new File(tmp.getRoot(), "dl");
        cw.SetGPCamSetDownloadPath(dl.getPath());
    }

    private File startCam(String... extra) throws Exception {
        File sd = tmp.newFolder("sd"), frames = tmp.newFolder("frames"), info = tmp.newFolder("info");
        write(frames, "f1.jpg", jpeg(40000, 3), time(0));
        write(info, "cam.properties", "vercode=11670001\nsn=SN9\n".getBytes(), time(0));
        write(info, "Menu.json", "{\"settings\":[{\"id\":1,\"name\":\"Resolution\",\"value\":0,\"options\":[\"1080P\",\"720P\"]}]}"
                .getBytes(), time(0));
        List<String> args = new ArrayList<>(java.util.Arrays.asList("--sd", sd.getPath(), "--frames", frames.getPath(),
                "--info", new File(info, "cam.properties").getPath(), "--port", "0", "--http-port", "0"));
        args.addAll(java.util.Arrays.asList(extra));
        cam = CameraStandIn.start(args.toArray(new String[0]));
        return sd;
    }

    @Test
    public void connectsAndAnswersInformationStatusSettingsAndFirmware() throws Exception {
        ServerSocket dead = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int deadPort = dead.getLocalPort();
        dead.close();
        cw.GPCamConnectToDevice("127.0.0.1", deadPort);
        waitFor(() -> cw.GPCamGetStatus() == 10);
        cw.clearStatus();
        assertEquals(0, cw.GPCamGetStatus());

        File sd = startCam();
        write(new File(sd, "rear"), "MOVI0100.avi", avi(2000, jpeg(300, 1)), time(0));
        connect(cam.getPort());

        cw.GPCamSendGetInformation();
        byte[] info = next(2, 0, 6);
        assertEquals("02:00:00:00:00:01", String.format("%02x:%02x:%02x:%02x:%02x:%02x",
                info[0], info[1], info[2], info[3], info[4], info[5]));
        String[] text = new String(info, 7, info.length - 7, StandardCharsets.ISO_8859_1).split("\0", -1);
        assertEquals("STANDIN01", text[0]);
        assertEquals("1.0.0", text[1]);
        int at = 7 + text[0].length() + 1 + text[1].length() + 1;
        assertEquals(11670001, CamWrapper.byteToInt(java.util.Arrays.copyOfRange(info, at, at + 4)));
        assertEquals("SN9", new String(info, at + 5, 3, StandardCharsets.US_ASCII));
        assertEquals(0, info[info.length - 1]);

        cw.GPCamSendSetMode(2);
        next(2, 0, 0);
        assertEquals(2, CamWrapper.m_nModeStatus);
        cw.GPCamSendGetStatus();
        byte[] status = next(2, 0, 1);
        assertEquals(9, status.length);
        assertEquals(2, status[0]);
        assertTrue(CamWrapper.m_bHasSD && CamWrapper.m_bSupportCamNum && !CamWrapper.m_bH264);
        assertEquals(32, CamWrapper.m_nSDSize);
        assertEquals(2, CamWrapper.m_nCamNum);
        assertEquals(12.6f, CamWrapper.m_iSslyDy, 0.01f);

        cw.GPCamSendSetParameter(1, 1);
        next(2, 4, 3);
        cw.GPCamSendGetParameterFile();
        next(2, 4, 2);
        assertTrue(new String(Files.readAllBytes(new File(dl, "Menu.json").toPath())).contains("\"value\":1"));
        File bin = write(tmp.getRoot(), "fw.bin", jpeg(100000, 5), time(0));
        cw.GPCamSendFirmwareUpgrade(bin.getPath(), "2.0.0");
        assertEquals(65, CamWrapper.byteToShort(next(2, 0xFF, 5)));
        assertEquals(100, CamWrapper.byteToShort(next(2, 0xFF, 5)));
        cw.GPCamSendGetInformation();
        assertTrue(new String(next(2, 0, 6), StandardCharsets.ISO_8859_1).contains("\u00002.0.0\u0000"));

        cam.close();
        byte[] lost = next(3, 0, 0xFF);
        assertEquals(0xFFC1, CamWrapper.byteToShort(lost) & 0xFFFF);
        assertEquals(10, cw.GPCamGetStatus());
        assertEquals(-1, cw.GPCamSendGetStatus());
    }

    @Test
    public void listsThumbnailsDownloadsAbortsDeletesAndLocks() throws Exception {
        File sd = startCam();
        byte[] thumb = jpeg(500, 9);
        byte[] big = avi(150000, thumb);
        write(sd, "MOVI0001.avi", big, time(0));
        for (int n = 2; n <= 34; n++) {
            write(sd, String.format("MOVI%04d.avi", n), avi(3000, thumb), time(n));
        }
        connect(cam.getPort());
        cw.GPCamSendSetMode(2);
        next(2, 0, 0);

        cw.GPCamSendGetFileList(1);
        assertEquals(34, CamWrapper.byteToShort(next(2, 3, 2)));
        assertArrayEquals(new byte[]{0, 0, 32}, next(2, 3, 3));
        assertArrayEquals(new byte[]{32, 0, 2}, next(2, 3, 3));
        assertEquals("MOVI0001.avi", cw.GPCamGetFileName(0));
        assertEquals(146, cw.GPCamGetFileSize(0));
        assertEquals(5, cw.GPCamGetFileDuration(0));
        byte[] t6 = new byte[6];
        assertTrue(cw.GPCamGetFileTime(0, t6));
        assertArrayEquals(new byte[]{24, 3, 5, 8, 9, 12}, t6);
        assertEquals("MOVI0034.avi", cw.GPCamGetFileName(33));

        cw.GPCamSendGetFileThumbnail(0);
        byte[] p = next(2, 3, 4);
        File tf = new File(dl, "Thumbnail/Thumbnail_MOVI0001.avi");
        assertEquals(tf.getPath(), new String(p, 4, CamWrapper.byteToShort(new byte[]{p[2], p[3]}), StandardCharsets.ISO_8859_1));
        assertArrayEquals(thumb, Files.readAllBytes(tf.toPath()));

        cw.GPCamSendGetFileRawdata(0);
        assertEquals(43, next(2, 3, 5)[1]);
        assertEquals(87, next(2, 3, 5)[1]);
        assertEquals(100, next(2, 3, 5)[1]);
        byte[] done = next(2, 3, 5);
        assertEquals(1, done[0]);
        assertEquals(new File(dl, "MOVI0001.avi").getPath(), new String(done, 5, done.length - 5, StandardCharsets.ISO_8859_1));
        assertArrayEquals(big, Files.readAllBytes(new File(dl, "MOVI0001.avi").toPath()));

        int raw;
        synchronized (cw) { // CamWrapper is synchronized on itself: the worker can't start the command meanwhile
            raw = cw.GPCamSendGetFileRawdata(0);
            assertEquals(0, cw.GPCamAbort(raw));
            cw.GPCamAbort(raw);
        }
        assertEquals(0xFFFD, CamWrapper.byteToShort(next(3, 3, 5)) & 0xFFFF);
        cw.GPCamSendGetStatus();
        next(2, 0, 1);
        synchronized (events) {
            for (int i = 0; i < events.size(); i++) {
                assertFalse(events.get(i)[0] == raw);
            }
        }

        cw.GPCamSendDeleteFile(1);
        assertEquals("MOVI0003.avi", cw.GPCamGetFileName(1));
        next(2, 3, 8);
        assertFalse(new File(sd, "MOVI0002.avi").exists());
        cw.GPCamSendVideoLock(3, true);
        assertEquals(1, next(2, 3, 9)[0]);
        assertTrue(new File(sd, "LOCK0003.avi").exists() && !new File(sd, "MOVI0003.avi").exists());
        assertEquals(time(3), new File(sd, "LOCK0003.avi").lastModified());
        assertEquals(1, cw.GPCamGetFileStatus(1) & 1);
        assertEquals("MOVI0003.avi", cw.GPCamGetFileName(1));
    }

    @Test
    public void capturesPictureAndReportsHeartLoss() throws Exception {
        File sd = startCam();
        connect(cam.getPort());
        cw.GPCamSendSetMode(0);
        next(2, 0, 0);
        cw.GPCamSendCapturePicture();
        next(2, 2, 0);
        cw.GPCamSendGetCapturePicture(0, 0);
        byte[] head = next(2, 2, 1);
        int total = CamWrapper.byteToInt(java.util.Arrays.copyOfRange(head, 6, 10));
        byte[] got = new byte[total];
        int received = 0;
        while (received < total) {
            cw.GPCamSendGetCapturePicture(1, received);
            byte[] c = next(2, 2, 1);
            int n = CamWrapper.byteToInt(java.util.Arrays.copyOfRange(c, 6, 10));
            System.arraycopy(c, 10, got, received, n);
            received += n;
        }
        cw.GPCamSendGetCapturePicture(2, 0);
        assertEquals(2, next(2, 2, 1)[0]);
        assertArrayEquals(jpeg(40000, 3), got);
        assertArrayEquals(got, Files.readAllBytes(new File(sd, "PICT0001.jpg").toPath()));

        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        connect(silent.getLocalPort());
        Socket s = silent.accept();
        waitFor(() -> hearts.contains(0));
        OutputStream out = s.getOutputStream();
        out.write(new byte[]{4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        waitFor(() -> hearts.contains(1));
        assertEquals(0xFFC0, CamWrapper.byteToShort(next(3, 0, 0xFF)) & 0xFFFF);
        assertEquals(3, cw.GPCamGetStatus());
        s.close();
        silent.close();
    }
}

// Stand-in for the BLE/Wi-Fi voice recorder (a device, which is not rebuilt): a recorder peer on Robolectric's
// Bluetooth shadows. It advertises through the LE scanner shadow, takes the app's GATT connection (service 1910, the
// app writes on 2bb1, the recorder notifies on 2bb0) and answers each command the SDK writes from its own state: the
// recordings its user gives it (session id and bytes), a recording that grows while started (Opus packets of 160
// bytes, raw on a T240, else in Ogg pages), and its battery and storage fields (bytes).
// Frames: 1, le16 command, fields; voice frames 2, le32 session, le32 index, length, data.
// Wi-Fi: on command 0x0A it opens its access point (the host's part: the phone's Wi-Fi and connectivity shadows see
// it, and a network request the app makes is answered as available), then joins the app's WebSocket server on port
// 8081 as a client (Java-WebSocket) and answers its frames (le24 length, version, le16 command, le16 JSON length,
// JSON, data) from the recordings it holds.
package stubdevice;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public final class RecorderDevice {
    private static final UUID SERVICE = UUID.fromString("00001910-0000-1000-8000-00805f9b34fb");
    private static final UUID FROM_APP = UUID.fromString("00002bb1-0000-1000-8000-00805f9b34fb");
    private static final UUID TO_APP = UUID.fromString("00002bb0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Audio bytes in one voice frame (its length field is one byte). */
    private static final int FRAME = 200;
    /** A recording grows by five 20 ms Opus packets of 160 bytes (16 kHz mono, 64 kbit/s) every 100 ms. */
    private static final int PACKET = 160, SAMPLES = 320, PACKETS_PER_TICK = 5, TICK_MS = 100;
    /** The link carries a notification every 10 ms (20 kB/s of audio). */
    private static final int AIR_MS = 10;
    /** Audio bytes in one Wi-Fi voice package. */
    private static final int PACKAGE = 4096;

    public final String name;
    public final String sn;
    public final String mac;
    public final boolean t240;
    public int battery = 80;
    public boolean charging;
    public int storageTotal = 1 << 30;

    private final String secret = "5ec2e7";
    private final Map<Integer, ByteArrayOutputStream> recordings = new LinkedHashMap<>();
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final int[] settings = {0, 1, 1, 8, 4}; // record secret, scene, mode, mic gain, ADC gain
    private String token;
    private Integer recording;
    private boolean paused;
    private OpusEncoder encoder;
    private long samples;
    private int pages;
    /** Each file request or stop starts a new transfer; frames still queued for an earlier one are dropped. */
    private int transfer;
    private Integer live;
    private int liveSent;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic toApp;
    private boolean subscribed;
    private long air;
    private Context host;
    private final Set<ConnectivityManager.NetworkCallback> answered = new HashSet<>();
    private volatile boolean accessPoint;
    private volatile WebSocketClient wifi;
    private Thread joining;

    public RecorderDevice(String name, String sn, String mac, boolean t240) {
        this.name = name;
        this.sn = sn;
        this.mac = mac;
        this.t240 = t240;
    }

    /** Gives the recorder a recording to hold. */
    public RecorderDevice hold(int sessionId, byte[] bytes) {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.writeBytes(bytes);
        recordings.put(sessionId, file);
        return this;
    }

    public byte[] recording(int sessionId) {
        return recordings.get(sessionId).toByteArray();
    }

    /** Switches the host's Bluetooth on and advertises; the app's GATT connections to this address reach the recorder. */
    public RecorderDevice start(Context context) {
        host = context;
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        ((ShadowBluetoothAdapter) Shadow.extract(adapter)).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        ShadowBluetoothDevice peer = Shadow.extract(device);
        peer.setName(name);
        peer.setGattConnectionInterceptor(this::accept);
        ByteArrayOutputStream ad = new ByteArrayOutputStream();
        ad.writeBytes(new byte[] {0x59, 2, 'T', (byte) (t240 ? 240 : 100), 4, 'V', 1, 2, 3, (byte) sn.length()});
        ad.writeBytes(sn.getBytes());
        ad.writeBytes(new byte[] {(byte) (token == null ? 0 : 1), 0, 2});
        byte[] data = ad.toByteArray();
        ByteBuffer record = ByteBuffer.allocate(data.length + 2).put((byte) (data.length + 1)).put((byte) 0xFF).put(data);
        ShadowBluetoothLeScanner air = Shadow.extract(adapter.getBluetoothLeScanner());
        air.addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record.array()), -50, 0));
        return this;
    }

    /** Ends the recorder's work: no more frames, no growth. */
    public void stop() {
        transfer++;
        recording = null;
        gatt = null;
        accessPoint = false;
        if (wifi != null) wifi.close();
        radio.removeCallbacksAndMessages(null);
    }

    private void accept(BluetoothGatt connection) {
        ShadowBluetoothGatt link = Shadow.extract(connection);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(FROM_APP,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        toApp = new BluetoothGattCharacteristic(TO_APP,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        toApp.addDescriptor(new BluetoothGattDescriptor(NOTIFY_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(toApp);
        link.addDiscoverableService(service);
        link.allowCharacteristicNotification(toApp);
        gatt = connection;
        app = link.getGattCallback();
        subscribed = false;
        transfer++;
        link.setGattCallback(new Link());
        radio.post(() -> link.notifyConnection(mac));
    }

    /** The recorder's side of the link: it sees what the app writes and passes the link's events on to the app. */
    private final class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            if (state == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                transfer++;
                gatt = null;
            }
            app.onConnectionStateChange(g, status, state);
        }

        @Override
        public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int status) {
            app.onPhyUpdate(g, tx, rx, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            app.onMtuChanged(g, mtu, status);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            subscribed = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, descriptor, status);
        }

        /** The host's shadow reports the write at once; over the air the acknowledgement comes after the call. */
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic written, int status) {
            radio.post(() -> app.onCharacteristicWrite(g, written, status));
            if (g == gatt) receive(written.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }

    private void receive(byte[] frame) {
        if (frame.length < 3 || frame[0] != 1) return;
        ByteBuffer in = ByteBuffer.wrap(frame, 3, frame.length - 3).order(ByteOrder.LITTLE_ENDIAN);
        int command = (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8;
        switch (command) {
            case 0x01: // handshake: the bare request gets the serial and secret, the one carrying the token binds
                if (frame.length > 6 && frame[5] == 1) {
                    token = new String(frame, 6, 16);
                    reply(0x01, b(0), le16(2), b(8, 1, 3, 4));
                } else {
                    reply(0x02, Arrays.copyOf((sn + "+" + secret).getBytes(), 56), b('V', 1, 2, 3, token == null ? 0 : 1));
                }
                break;
            case 0x03: // status
                reply(0x03, le32(0), b(0, 0, 0, 0, 0));
                break;
            case 0x04: // time set by the phone
                reply(0x04, le32(in.getInt()), b(0, 0));
                break;
            case 0x05: // unbind
                token = null;
                break;
            case 0x06: // storage
                int used = recordings.values().stream().mapToInt(ByteArrayOutputStream::size).sum();
                reply(0x06, le32(storageTotal), le32(storageTotal - used), le32(PACKET * 1000 / 20), b(used >= storageTotal ? 1 : 0));
                break;
            case 0x08: // general settings: 1 reads, 2 writes
                if (in.get() == 2) for (int i = 0; i < settings.length; i++) settings[i] = in.get();
                reply(0x08, b(settings));
                break;
            case 0x09: // battery
                reply(0x09, b(battery, charging ? 1 : 0));
                break;
            case 0x0A: // Wi-Fi: the access point opens
                if (!accessPoint) radio.post(this::offerAccessPoint);
                accessPoint = true;
                reply(0x0A, b(0));
                break;
            case 0x0D: // device information: the MAC, then reserved bytes
                byte[] info = new byte[80];
                String[] octets = mac.split(":");
                for (int i = 0; i < 6; i++) info[i] = (byte) Integer.parseInt(octets[i], 16);
                reply(0x0D, info);
                break;
            case 0x14: // start recording
                in.get();
                int scene = in.get();
                if (recording != null) {
                    reply(0x14, le32(recording), b(scene), le32(recordings.get(recording).size()), b(1));
                    break;
                }
                int id = (int) (System.currentTimeMillis() / 1000);
                while (recordings.containsKey(id)) id++;
                recordings.put(id, new ByteArrayOutputStream());
                recording = id;
                paused = false;
                samples = 0;
                pages = 0;
                try {
                    encoder = new OpusEncoder(16000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                encoder.setBitrate(PACKET * 8 * 1000 / 20);
                encoder.setUseVBR(false);
                radio.postDelayed(this::grow, TICK_MS);
                reply(0x14, le32(id), b(scene), le32(0), b(0));
                break;
            case 0x15: // pause
                int pausing = in.getInt();
                boolean canPause = Integer.valueOf(pausing).equals(recording) && !paused;
                paused |= canPause;
                reply(0x15, le32(pausing), b(settings[1]), le32(canPause ? recordings.get(pausing).size() : 0), b(canPause ? 0 : 1));
                break;
            case 0x16: // resume
                int resuming = in.getInt();
                if (Integer.valueOf(resuming).equals(recording) && paused) {
                    paused = false;
                    radio.postDelayed(this::grow, TICK_MS);
                }
                reply(0x16, le32(resuming));
                break;
            case 0x17: // stop recording
                if (recording == null) {
                    reply(0x17, le32(0), b(1, 0), le32(0));
                } else {
                    reply(0x17, le32(recording), b(0, 1), le32(recordings.get(recording).size()));
                    recording = null;
                }
                break;
            case 0x1A: // session list, at most 7 entries a frame
                int tag = in.getInt();
                Integer[] ids = recordings.keySet().toArray(new Integer[0]);
                int sent = 0;
                do {
                    ByteBuffer page = ByteBuffer.allocate(8 + 10 * Math.min(7, ids.length - sent)).order(ByteOrder.LITTLE_ENDIAN);
                    page.putInt(tag).putShort((short) ids.length).putShort((short) sent);
                    for (int end = Math.min(ids.length, sent + 7); sent < end; sent++) {
                        page.putInt(ids[sent]).putInt(recordings.get(ids[sent]).size()).putShort((short) 0);
                    }
                    reply(0x1A, page.array());
                } while (sent < ids.length);
                break;
            case 0x1C: // file header: the bytes from start to end of a file, or with end -1 the live stream
                int session = in.getInt(), start = in.getInt(), end = in.getInt();
                transfer++;
                live = null;
                ByteArrayOutputStream file = recordings.get(session);
                stream(command(0x1C, le32(session), b(file == null ? 2 : 0)));
                if (file == null) break;
                if (end == -1) {
                    live = session;
                    liveSent = start;
                    sendLive();
                    break;
                }
                byte[] bytes = file.toByteArray();
                int last = (int) Math.min(end & 0xFFFFFFFFL, bytes.length);
                for (int at = start; at < last; at += FRAME) {
                    stream(voice(session, at, Arrays.copyOfRange(bytes, at, Math.min(last, at + FRAME))));
                }
                if (last == bytes.length) stream(concat(b(2), le32(session), le32(-1), b(0)));
                break;
            case 0x1D: // stop the transfer
                transfer++;
                live = null;
                reply(0x1E, le32(0), b(0));
                break;
            default:
                break;
        }
    }

    private void grow() {
        if (recording == null || paused) return;
        ByteArrayOutputStream file = recordings.get(recording);
        ByteBuffer page = ByteBuffer.allocate(27 + PACKETS_PER_TICK * (PACKET + 1)).order(ByteOrder.LITTLE_ENDIAN);
        page.put("OggS".getBytes()).put((byte) 0).put((byte) 0).putLong(samples + PACKETS_PER_TICK * SAMPLES)
                .putInt(recording).putInt(pages++).putInt(0).put((byte) PACKETS_PER_TICK);
        for (int i = 0; i < PACKETS_PER_TICK; i++) page.put((byte) PACKET);
        for (int i = 0; i < PACKETS_PER_TICK; i++) {
            short[] pcm = new short[SAMPLES];
            for (int s = 0; s < SAMPLES; s++) pcm[s] = (short) (6000 * Math.sin(2 * Math.PI * 440 * samples++ / 16000));
            byte[] packet = new byte[PACKET];
            try {
                encoder.encode(pcm, 0, SAMPLES, packet, 0, PACKET);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            if (t240) file.writeBytes(packet); else page.put(packet);
        }
        if (!t240) file.writeBytes(page.array());
        if (recording.equals(live)) sendLive();
        radio.postDelayed(this::grow, TICK_MS);
    }

    private void sendLive() {
        byte[] bytes = recordings.get(live).toByteArray();
        for (; liveSent < bytes.length; liveSent += FRAME) {
            stream(voice(live, liveSent, Arrays.copyOfRange(bytes, liveSent, Math.min(bytes.length, liveSent + FRAME))));
        }
        liveSent = bytes.length;
    }

    /** A voice frame; its index is the byte offset on a T240 and the frame's number elsewhere. */
    private byte[] voice(int session, int offset, byte[] data) {
        return concat(b(2), le32(session), le32(t240 ? offset : offset / FRAME), b(data.length), data);
    }

    private void reply(int command, byte[]... fields) {
        notify(command(command, fields), -1);
    }

    private void stream(byte[] frame) {
        notify(frame, transfer);
    }

    private void notify(byte[] frame, int of) {
        BluetoothGatt link = gatt;
        air = Math.max(SystemClock.uptimeMillis(), air) + AIR_MS;
        radio.postAtTime(() -> {
            if (link == null || link != gatt || !subscribed || (of != -1 && of != transfer)) return;
            toApp.setValue(frame);
            app.onCharacteristicChanged(link, toApp, frame);
        }, air);
    }

    /**
     * The host's part while the access point is open: the phone's Wi-Fi sees it, and each network request the app
     * makes is answered as available, the phone joined to it; then the recorder joins the app's server.
     */
    private void offerAccessPoint() {
        if (!accessPoint) return;
        String ssid = name + "-" + sn.substring(sn.length() - 4);
        ConnectivityManager connectivity = host.getSystemService(ConnectivityManager.class);
        WifiManager wifiManager = host.getSystemService(WifiManager.class);
        wifiManager.setWifiEnabled(true);
        for (ConnectivityManager.NetworkCallback request : ((ShadowConnectivityManager) Shadow.extract(connectivity)).getNetworkCallbacks()) {
            if (!answered.add(request)) continue;
            WifiInfo joined = ShadowWifiInfo.newInstance();
            ShadowWifiInfo info = Shadow.extract(joined);
            info.setSSID(ssid);
            info.setBSSID(mac);
            info.setSupplicantState(SupplicantState.COMPLETED);
            info.setInetAddress(InetAddress.getLoopbackAddress());
            ((ShadowWifiManager) Shadow.extract(wifiManager)).setConnectionInfo(joined);
            request.onAvailable(ShadowNetwork.newInstance(1));
            if (joining == null || !joining.isAlive()) (joining = new Thread(this::joinServer, "recorder-wifi")).start();
        }
        radio.postDelayed(this::offerAccessPoint, 200);
    }

    /** The recorder joins the phone's WebSocket server once it listens. */
    private void joinServer() {
        while (accessPoint && wifi == null) {
            WebSocketClient client = new Wifi();
            try {
                if (client.connectBlocking(1, TimeUnit.SECONDS)) wifi = client;
                else Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private final class Wifi extends WebSocketClient {
        Wifi() {
            super(URI.create("ws://127.0.0.1:8081"));
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            send(frame(2, "{}", new byte[0])); // asks for the app's token
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onMessage(ByteBuffer message) {
            byte[] data = new byte[message.remaining()];
            message.get(data);
            int command = (data[4] & 0xFF) | (data[5] & 0xFF) << 8;
            JSONObject json;
            try {
                json = new JSONObject(data.length > 8 ? new String(data, 8, (data[6] & 0xFF) | (data[7] & 0xFF) << 8) : "{}");
            } catch (JSONException e) {
                return;
            }
            switch (command) {
                case 1: // the app's token: the handshake
                    send(frame(1, "{\"status\":" + (json.optString("token").equals(token) ? 0 : 1) + "}", new byte[0]));
                    break;
                case 12: // a file from start to end, in voice packages
                    int session = json.optInt("session");
                    ByteArrayOutputStream file = recordings.get(session);
                    send(frame(12, "{\"session\":" + session + ",\"status\":" + (file == null ? 2 : 0) + "}", new byte[0]));
                    if (file == null) break;
                    byte[] bytes = file.toByteArray();
                    int end = (int) Math.min(json.optLong("end"), bytes.length);
                    for (int at = json.optInt("start"); at < end; at += PACKAGE) {
                        byte[] part = Arrays.copyOfRange(bytes, at, Math.min(end, at + PACKAGE));
                        send(frame(13, "{\"session\":" + session + ",\"offset\":" + at + ",\"length\":" + part.length + "}", part));
                    }
                    break;
                case 4: // Wi-Fi off: the access point closes
                    send(frame(4, "{\"status\":0}", new byte[0]));
                    accessPoint = false;
                    close();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (wifi == this) wifi = null;
        }

        @Override
        public void onError(Exception e) {
        }
    }

    private static byte[] frame(int command, String json, byte[] data) {
        byte[] text = json.getBytes();
        byte[] body = concat(b(1), le16(command), le16(text.length), text, data);
        return concat(b(body.length + 3, (body.length + 3) >> 8, (body.length + 3) >> 16), body);
    }

    private static byte[] command(int command, byte[]... fields) {
        return concat(b(1), le16(command), concat(fields));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }

    private static byte[] b(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    private static byte[] le16(int v) {
        return b(v, v >> 8);
    }

    private static byte[] le32(int v) {
        return b(v, v >> 8, v >> 16, v >>> 24);
    }
}

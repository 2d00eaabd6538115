/*
 * PillowDevice: a plain stand-in for the smart pillow, a Bluetooth LE device that these machines
 * lack. It plays the device's side of the GATT protocol through Robolectric's Bluetooth shadows,
 * so the real BleHelper works against it unchanged: it advertises "LZ-OTA <SN>" to the adapter's
 * LeScanCallbacks, accepts GATT connections (service fff0 with fff1 write and fff2 notify + CCCD,
 * SUOTA service fef5), reads each packet the app writes to fff1, checks its CRC32 and answers with
 * notifications computed from the packet and from the nights and live readings its caller gives
 * it. Its firmware can be replaced over SUOTA. All device work runs on the main Looper, so
 * Robolectric's clock drives the live readings.
 *
 * Frames it sends: 0xCD, type, int16 length, status (0 ok, 1 error), body, CRC32 of all before it;
 * big-endian like the app's packets, summary and detail bodies little-endian. The live reading
 * (0x0F) is 18 bytes without status or CRC.
 */
package stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

public class PillowDevice implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID SUOTA = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    static final UUID MEM_DEV = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    static final UUID GPIO_MAP = UUID.fromString("724249f0-5ec3-4b5f-8804-42345af08651");
    static final UUID PATCH_LEN = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    static final UUID PATCH_DATA = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    static final UUID SERV_STATUS = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");

    static final byte HEADER = (byte) 0xCD;
    static final int OK = 0, ERR = 1;
    static final int LIVE_INTERVAL = 1000, ADVERTISE_INTERVAL = 500, CONNECT_DELAY = 100, BOOT_TIME = 2000;
    // SUOTA status values (Dialog): image started, block/image complete, CRC, length, memory errors
    static final int IMG_STARTED = 0x10, CMP_OK = 2, CRC_ERR = 4, PATCH_LEN_ERR = 5, EXT_MEM_ERR = 6,
            INVAL_MEM_TYPE = 8, APP_ERROR = 9;

    private final String sn;
    private final String address;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Night> nights = new ArrayList<Night>();
    private final List<Integer> received = new ArrayList<Integer>();
    private Link link;
    private boolean powered = true;
    private long upAt;// uptime at which a reboot is over

    private int heart, breath, sleepState, battery = 100;
    private String version = "V1.4.1";
    private int firmwareType = 0;
    private boolean realtimeOn;
    private int lastCommand = -1;
    private int syncTime;
    private long syncUptime = -1;
    private ByteArrayOutputStream recording;
    private int recordingStart;

    private ByteArrayOutputStream image;
    private int patchLen, blockBytes, gpioMap;
    private byte xor;
    private boolean imageOk, flashBroken;
    private int lostOn = -1;

    private static class Night {
        int start;
        byte[] minutes;// heart, breath, status, statusValue a minute
        byte state;
    }

    /**
     * Puts a pillow with this SN (6 ASCII chars) into the shadow adapter: BleHelper's scans find
     * it and its connectGatt reaches it. Bluetooth itself is left as the test set it.
     */
    public static PillowDevice install(String sn) {
        PillowDevice d = new PillowDevice(sn);
        d.handler.post(d.advertiseTask);
        return d;
    }

    private PillowDevice(String sn) {
        this.sn = sn;
        byte[] s = snBytes();
        address = String.format("%02X:%02X:%02X:%02X:%02X:%02X", s[0], s[1], s[2], s[3], s[4], s[5]);
        adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("LZ-OTA " + sn);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    //----------------------------inputs-------------------------

    /** One recorded night: start in seconds, then a value a minute in each array. */
    public void addNight(int start, int[] heart, int[] breath, int[] status, int[] statusValue) {
        byte[] m = new byte[heart.length * 4];
        for (int i = 0; i < heart.length; i++) {
            m[i * 4] = (byte) heart[i];
            m[i * 4 + 1] = (byte) breath[i];
            m[i * 4 + 2] = (byte) status[i];
            m[i * 4 + 3] = (byte) statusValue[i];
        }
        addNight(start, m);
    }

    private void addNight(int start, byte[] minutes) {
        Night n = new Night();
        n.start = start;
        n.minutes = minutes;
        nights.add(n);
        Collections.sort(nights, new Comparator<Night>() {
            @Override
            public int compare(Night a, Night b) {
                return a.start < b.start ? -1 : (a.start > b.start ? 1 : 0);
            }
        });
    }

    /** The live reading it streams; sleepState 0-6 as RealtimeData describes, battery in %. */
    public void setLive(int heart, int breath, int sleepState, int battery) {
        this.heart = heart;
        this.breath = breath;
        this.sleepState = sleepState;
        this.battery = battery;
    }

    /** Firmware version "Vx.y.z" and type (0, 1; -1 leaves it out of the reply, as older firmware). */
    public void setVersion(String version, int firmwareType) {
        this.version = version;
        this.firmwareType = firmwareType;
    }

    /** A broken flash fails each block written to it with External Memory Error (6). */
    public void setFlashBroken(boolean broken) {
        flashBroken = broken;
    }

    /** Goes off on receiving this command, before answering it (-1: never). */
    public void setPowerLostOn(int cmd) {
        lostOn = cmd;
    }

    /** Off: drops the link, stops advertising and leaves connection attempts unanswered. */
    public void setPowered(boolean on) {
        powered = on;
        if (!on) {
            dropLink();
        }
    }

    /** The link breaks (out of range) while the pillow stays on. */
    public void dropLink() {
        Link l = link;
        link = null;
        realtimeOn = false;
        if (l != null) {
            shadowOf(l.gatt).notifyDisconnection(address);
        }
    }

    //----------------------------accessors-------------------------

    public String getAddress() {
        return address;
    }

    public String getVersion() {
        return version;
    }

    public int getLastCommand() {
        return lastCommand;
    }

    public boolean isRealtimeOn() {
        return realtimeOn;
    }

    public boolean isRecording() {
        return recording != null;
    }

    /**
     * For tests, on the main thread. BleHelper writes from its own sender thread, so this idles
     * the main looper until a packet with this command has come in that no earlier call took, for
     * at most timeoutMs of real time. The device's reply has been delivered when it returns true.
     */
    public boolean awaitCommand(int cmd, long timeoutMs) {
        for (long waited = 0; ; waited += 5) {
            ShadowLooper.idleMainLooper();
            if (received.remove(Integer.valueOf(cmd))) {
                return true;
            }
            if (waited >= timeoutMs) {
                return false;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    //----------------------------radio-------------------------

    private final Runnable advertiseTask = new Runnable() {
        @Override
        public void run() {
            if (powered && !linked() && SystemClock.uptimeMillis() >= upAt) {
                byte[] name = ("LZ-OTA " + sn).getBytes();
                byte[] record = ByteBuffer.allocate(5 + name.length)
                        .put(new byte[]{2, 1, 6, (byte) (name.length + 1), 9}).put(name).array();
                for (BluetoothAdapter.LeScanCallback cb
                        : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
                    cb.onLeScan(device, -60, record);
                }
            }
            handler.postDelayed(this, ADVERTISE_INTERVAL);
        }
    };

    /** connectGatt to this device: the link comes up a little later, after a reboot once it is over. */
    @Override
    public void onNewGattConnection(final BluetoothGatt gatt) {
        final Link l = new Link(gatt);
        long delay = Math.max(CONNECT_DELAY, upAt - SystemClock.uptimeMillis());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (powered && !shadowOf(gatt).isClosed()) {
                    link = l;
                    realtimeOn = false;
                    shadowOf(gatt).notifyConnection(address);
                }
            }
        }, delay);
    }

    private boolean linked() {
        return link != null && shadowOf(link.gatt).isConnected() && !shadowOf(link.gatt).isClosed();
    }

    /** Sent only while the app has notifications on for this characteristic. */
    private void push(BluetoothGattCharacteristic ch, byte[] value) {
        if (!linked() || !Arrays.equals(ch.getDescriptor(CCCD).getValue(),
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        ch.setValue(value);
        link.app.onCharacteristicChanged(link.gatt, ch, value);
    }

    /** A frame longer than one notification goes out in 20-byte pieces. */
    private void send(byte[] frame) {
        for (int i = 0; i < frame.length && linked(); i += 20) {
            push(link.notify, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
    }

    private static byte[] frame(int type, int status, int len, byte[] body) {
        ByteBuffer b = ByteBuffer.allocate(9 + body.length);
        b.put(HEADER).put((byte) type).putShort((short) len).put((byte) status).put(body);
        CRC32 crc = new CRC32();
        crc.update(b.array(), 0, b.position());
        b.putInt((int) crc.getValue());
        return b.array();
    }

    private void reply(int type, int status) {
        send(frame(type, status, 0, new byte[0]));
    }

    private void onWrite(UUID uuid, byte[] v) {
        if (WRITE.equals(uuid)) {
            onPacket(v);
        } else {
            onSuotaWrite(uuid, v);
        }
    }

    //----------------------------data protocol-------------------------

    /** 0xCD, cmd, int16 argument length, arguments, CRC32 of everything before it. */
    private void onPacket(byte[] p) {
        if (p.length < 8 || p[0] != HEADER) {
            return;
        }
        int cmd = p[1];
        lastCommand = cmd;
        received.add(cmd);
        if (cmd == lostOn) {
            setPowered(false);
            return;
        }
        int argLen = ((p[2] & 0xFF) << 8) | (p[3] & 0xFF);
        CRC32 crc = new CRC32();
        crc.update(p, 0, p.length - 4);
        if (argLen != p.length - 8 || (int) crc.getValue() != ByteBuffer.wrap(p, p.length - 4, 4).getInt()) {
            reply(cmd, ERR);
            return;
        }
        ByteBuffer a = ByteBuffer.wrap(p, 4, argLen);
        try {
            switch (cmd) {
                case 0x0A:// time sync: int seconds, long user id
                    syncTime = a.getInt();
                    syncUptime = SystemClock.uptimeMillis();
                    reply(cmd, OK);
                    break;
                case 0x0B:// live readings 1 on, 0 off
                    byte on = a.get();
                    reply(cmd, OK);
                    realtimeOn = on == 1;
                    handler.removeCallbacks(liveTask);
                    if (realtimeOn) {
                        handler.post(liveTask);
                    }
                    break;
                case 0x0C:
                    sendSummary(a.getInt());
                    break;
                case 0x0D:
                    sendDetail(a.getInt());
                    break;
                case 0x0E:// "V1.4.1" goes out as the chars V141, then the firmware type
                    byte[] ver = version.replace(".", "").getBytes();
                    ByteBuffer body = ByteBuffer.allocate(firmwareType < 0 ? 4 : 5).put(ver, 0, 4);
                    if (firmwareType >= 0) {
                        body.put((byte) firmwareType);
                    }
                    send(frame(cmd, OK, body.capacity(), body.array()));
                    break;
                case 0x14:// data state of the nights started from t1 to t2
                    int t1 = a.getInt();
                    int t2 = a.getInt();
                    byte state = a.get();
                    for (Night n : nights) {
                        if (n.start >= t1 && n.start <= t2) {
                            n.state = state;
                        }
                    }
                    reply(cmd, OK);
                    break;
                case 0x1E:// 2 starts recording a night, 1 stops it
                    byte action = a.get();
                    if (action == 2 && recording == null) {
                        recording = new ByteArrayOutputStream();
                        recordingStart = now();
                        handler.postDelayed(minuteTask, 60000);
                    } else if (action == 1 && recording != null) {
                        stopRecording();
                    }
                    reply(cmd, action == 1 || action == 2 ? OK : ERR);
                    break;
                default:
                    reply(cmd, ERR);
            }
        } catch (BufferUnderflowException e) {
            reply(cmd, ERR);
        }
    }

    /** The device's clock: the synced time plus the time since, before any sync the host's. */
    private int now() {
        if (syncUptime < 0) {
            return (int) (System.currentTimeMillis() / 1000);
        }
        return syncTime + (int) ((SystemClock.uptimeMillis() - syncUptime) / 1000);
    }

    private byte[] snBytes() {
        return Arrays.copyOf(sn.getBytes(), 6);
    }

    private final Runnable liveTask = new Runnable() {
        @Override
        public void run() {
            if (!realtimeOn || !linked()) {
                realtimeOn = false;
                return;
            }
            ByteBuffer b = ByteBuffer.allocate(18);
            b.put(HEADER).put((byte) 0x0F).putShort((short) 14)
                    .put((byte) heart).put((byte) breath).put((byte) sleepState).put((byte) battery)
                    .put(snBytes()).putInt(now());
            push(link.notify, b.array());
            handler.postDelayed(this, LIVE_INTERVAL);
        }
    };

    /** While a night is recorded, each minute stores the live reading (status value 0). */
    private final Runnable minuteTask = new Runnable() {
        @Override
        public void run() {
            recording.write(heart);
            recording.write(breath);
            recording.write(sleepState);
            recording.write(0);
            handler.postDelayed(this, 60000);
        }
    };

    private void stopRecording() {
        handler.removeCallbacks(minuteTask);
        if (recording.size() > 0) {
            addNight(recordingStart, recording.toByteArray());
        }
        recording = null;
    }

    /** 8 bytes a night started at or after start: int start, short minutes, two zero bytes. */
    private void sendSummary(int start) {
        ByteBuffer b = ByteBuffer.allocate(nights.size() * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (Night n : nights) {
            if (n.start >= start) {
                b.putInt(n.start).putShort((short) (n.minutes.length / 4)).putShort((short) 0);
            }
        }
        send(frame(0x0C, OK, b.position(), Arrays.copyOf(b.array(), b.position())));
    }

    /** The night that started at start: its minutes, then its data state; the length counts the minutes. */
    private void sendDetail(int start) {
        for (Night n : nights) {
            if (n.start == start) {
                byte[] body = Arrays.copyOf(n.minutes, n.minutes.length + 1);
                body[n.minutes.length] = n.state;
                send(frame(0x0D, OK, n.minutes.length, body));
                return;
            }
        }
        send(frame(0x0D, ERR, 0, new byte[0]));
    }

    //----------------------------SUOTA-------------------------

    private void suotaStatus(int value) {
        if (value != IMG_STARTED && value != CMP_OK) {
            image = null;
        }
        push(link.status, new byte[]{(byte) value});
    }

    /** Values are little-endian, as BluetoothGattCharacteristic.setValue(int, FORMAT_UINT*) writes them. */
    private void onSuotaWrite(UUID uuid, byte[] v) {
        ByteBuffer b = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN);
        if (MEM_DEV.equals(uuid)) {
            int m = b.getInt();
            if (m == 0xFE000000) {// end: the XOR of the image and its XOR byte is 0
                imageOk = image != null && xor == 0;
                suotaStatus(image == null ? APP_ERROR : (imageOk ? CMP_OK : CRC_ERR));
            } else if (m == 0xFD000000) {
                reboot();
            } else if ((m >>> 24) == 0x13) {// SPI flash
                image = new ByteArrayOutputStream();
                xor = 0;
                blockBytes = 0;
                imageOk = false;
                suotaStatus(IMG_STARTED);
            } else {
                suotaStatus(INVAL_MEM_TYPE);
            }
        } else if (GPIO_MAP.equals(uuid)) {
            gpioMap = b.getInt();
        } else if (PATCH_LEN.equals(uuid)) {
            patchLen = b.getShort() & 0xFFFF;
            blockBytes = 0;
        } else if (PATCH_DATA.equals(uuid) && image != null) {
            image.write(v, 0, v.length);
            for (byte x : v) {
                xor ^= x;
            }
            blockBytes += v.length;
            if (blockBytes > patchLen) {
                suotaStatus(PATCH_LEN_ERR);
            } else if (blockBytes == patchLen) {
                blockBytes = 0;
                // the flash is reached only through its CS pin: 3 on type 0 boards, 7 on type 1
                int cs = (gpioMap >> 8) & 0xFF;
                boolean pinsOk = firmwareType < 0 || cs == (firmwareType == 1 ? 7 : 3);
                suotaStatus(pinsOk && !flashBroken ? CMP_OK : EXT_MEM_ERR);
            }
        }
    }

    /** Boots the checked image, whose version string (Vx.y.z) it reports from then on. */
    private void reboot() {
        if (imageOk) {
            Matcher m = Pattern.compile("V\\d\\.\\d\\.\\d").matcher(new String(image.toByteArray(), StandardCharsets.ISO_8859_1));
            if (m.find()) {
                version = m.group();
            }
        }
        image = null;
        imageOk = false;
        upAt = SystemClock.uptimeMillis() + BOOT_TIME;
        dropLink();
    }

    //----------------------------link-------------------------

    /**
     * One GATT connection. It stands between the gatt shadow and BleHelper's callback: writes reach
     * the device (on the main looper), every callback goes on to the app.
     */
    private class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        final BluetoothGattCharacteristic status;

        Link(BluetoothGatt gatt) {
            this.gatt = gatt;
            ShadowBluetoothGatt sg = shadowOf(gatt);
            app = sg.getGattCallback();
            sg.setGattCallback(this);
            BluetoothGattService data = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            data.addCharacteristic(characteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            notify = characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            data.addCharacteristic(notify);
            BluetoothGattService suota = new BluetoothGattService(SUOTA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (UUID u : new UUID[]{MEM_DEV, GPIO_MAP, PATCH_LEN}) {
                suota.addCharacteristic(characteristic(u, BluetoothGattCharacteristic.PROPERTY_READ
                        | BluetoothGattCharacteristic.PROPERTY_WRITE));
            }
            suota.addCharacteristic(characteristic(PATCH_DATA, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE));
            status = characteristic(SERV_STATUS, BluetoothGattCharacteristic.PROPERTY_READ
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            suota.addCharacteristic(status);
            sg.addDiscoverableService(data);
            sg.addDiscoverableService(suota);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            // The value is taken now: the app writes its next packet or chunk into the same object.
            final UUID uuid = c.getUuid();
            final byte[] v = c.getValue() == null ? new byte[0] : c.getValue().clone();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (link == Link.this) {
                        onWrite(uuid, v);
                    }
                }
            });
            app.onCharacteristicWrite(g, c, s);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int s, int n) {
            app.onConnectionStateChange(g, s, n);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int s) {
            app.onServicesDiscovered(g, s);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) {
            app.onDescriptorWrite(g, d, s);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int s) {
            app.onCharacteristicRead(g, c, s);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int s) {
            app.onCharacteristicRead(g, c, v, s);
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int s) {
            app.onMtuChanged(g, mtu, s);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int s) {
            app.onReadRemoteRssi(g, rssi, s);
        }
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }
}

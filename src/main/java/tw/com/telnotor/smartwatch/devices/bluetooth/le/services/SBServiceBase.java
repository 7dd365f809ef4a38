package tw.com.telnotor.smartwatch.devices.bluetooth.le.services;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.UUID;

import tw.alrodor.palatis.bluetooth.PeripheralDevice;
import tw.alrodor.palatis.bluetooth.service.ServiceHandler;
import tw.alrodor.palatis.bluetooth.util.ListenerObservable;
import tw.com.telnotor.smartwatch.devices.bluetooth.le.SmartWatchDevice;

/**
 * The watch's own service. Every command is written to the first characteristic and every answer
 * or event of the watch is notified on the second one. A frame is a command byte followed by its
 * fields, big-endian:
 * <ul>
 * <li>time fields: year (2 bytes), month (1-12), day, hour, minute, second (1 byte each);</li>
 * <li>a step record: year (2 bytes, 0xffff = empty slot), month, day, hour (1 byte each), walking
 * and running steps (2 bytes each, signed, -1 = no value).</li>
 * </ul>
 */
public abstract class SBServiceBase extends ServiceHandler {
    // app -> watch
    public static final byte CMD_START_PAIRING = 0x01;       // (none): the watch shows its time as the passkey
    public static final byte CMD_PASSKEY = 0x02;             // hour/minute code (2 bytes, signed)
    public static final byte CMD_BIND = 0x03;                // secret (2 bytes)
    public static final byte CMD_SET_TIME = 0x10;            // time fields
    public static final byte CMD_SET_HOME_TIME = 0x11;       // time fields
    public static final byte CMD_GET_TIME = 0x12;            // (none)
    public static final byte CMD_SET_STEP_GOAL = 0x20;       // steps (2 bytes)
    public static final byte CMD_GET_STEP_GOAL = 0x21;       // (none)
    public static final byte CMD_COMMAND = 0x30;             // command code (1 byte)
    public static final byte CMD_NOTIFICATION_FILTER = 0x40; // mask (4 bytes), bit n set = code n enabled
    public static final byte CMD_NOTIFICATION = 0x41;        // code, action, two arguments (1 byte each)

    // watch -> app
    public static final byte EVT_PAIRING_BEGIN = (byte) 0x81;   // (none)
    public static final byte EVT_PAIRING_SUCCESS = (byte) 0x82; // secret (2 bytes)
    public static final byte EVT_PAIRING_FAILED = (byte) 0x83;  // the rejected passkey or secret (2 bytes, signed)
    public static final byte EVT_TIME = (byte) 0x92;            // time fields
    public static final byte EVT_STEP_GOAL = (byte) 0xa1;       // steps (2 bytes)
    public static final byte EVT_DATA_BEGIN = (byte) 0xc0;      // (none)
    public static final byte EVT_STEPS = (byte) 0xc1;           // a step record
    public static final byte EVT_DATA_END = (byte) 0xc2;        // (none)
    public static final byte EVT_SOS = (byte) 0xd0;             // presses (1 byte)
    public static final byte EVT_FIND_PHONE = (byte) 0xd1;      // alert level (1 byte)

    private static final String[] CODE_NAMES = {"call", "sms", "mail", "qq", "wechat", "facebook",
            "messenger", "line", "skype", "twitter", "whatsapp", "calendar", "linkedin"};

    public interface PairingListener {
        void onPairingBegin();
        void onPairingSuccess(int secret);
        void onPairingFailed(int rejected);
    }

    /**
     * The watch's events outside a data transfer.
     */
    public interface ServiceListener {
        void onClockChanged(Calendar calendar);
        void onStepGoalChanged(int steps);
        /** The SOS key: the event byte and the number of presses. */
        void onSosPressed(byte event, byte presses);
        /** Find-phone: the watch asks the phone to ring, at this level. */
        void onFindPhone(int level);
        /** A frame this service does not know, whole. */
        void onPayloadReceived(byte[] bytes);
        void onPayloadUpdated(byte[] payload);
    }

    /**
     * The hourly step records come between onDataBegin and onDataEnd.
     */
    public interface DataListener extends ServiceListener {
        void onDataBegin();
        void onStepsRecorded(int year, int month, int day, int hour, int walking, int running);
        void onDataEnd();
    }

    private final ListenerObservable<PairingListener> pairingListeners = new ListenerObservable<>();
    private DataListener dataListener;
    private boolean ready = false;

    public SBServiceBase(PeripheralDevice device, BluetoothGattService peripheral) {
        super(device, peripheral);
    }

    abstract UUID getFirstCharacteristicUuid();

    abstract UUID getSecondCharacteristicUuid();

    public static String codeToString(int code) {
        return code >= 0 && code < CODE_NAMES.length ? CODE_NAMES[code] : "code " + code;
    }

    @Override
    public SmartWatchDevice getDevice() {
        return (SmartWatchDevice) super.getDevice();
    }

    /**
     * True once the watch's notifications are on.
     */
    public boolean isReady() {
        return ready;
    }

    public void addPairingListener(PairingListener listener) {
        pairingListeners.registerObserver(listener);
    }

    public void removePairingListener(PairingListener listener) {
        pairingListeners.unregisterObserver(listener);
    }

    /**
     * Setting the data listener also turns on the watch's notifications, which carry everything
     * the watch tells.
     */
    public void setListener(DataListener listener) {
        dataListener = listener;
        setNotification(getSecondCharacteristicUuid(), true);
    }

    private boolean send(ByteBuffer frame) {
        return writeCharacteristic(getFirstCharacteristicUuid(), frame.array());
    }

    private static ByteBuffer putTime(ByteBuffer frame, Calendar calendar) {
        return frame.putShort((short) calendar.get(Calendar.YEAR))
                .put((byte) (calendar.get(Calendar.MONTH) + 1))
                .put((byte) calendar.get(Calendar.DAY_OF_MONTH))
                .put((byte) calendar.get(Calendar.HOUR_OF_DAY))
                .put((byte) calendar.get(Calendar.MINUTE))
                .put((byte) calendar.get(Calendar.SECOND));
    }

    public void startPairing() {
        send(ByteBuffer.allocate(1).put(CMD_START_PAIRING));
    }

    public void submitPasskey(int hourMinuteCode) {
        send(ByteBuffer.allocate(3).put(CMD_PASSKEY).putShort((short) hourMinuteCode));
    }

    public void bindToConnection(int secret) {
        send(ByteBuffer.allocate(3).put(CMD_BIND).putShort((short) secret));
    }

    public void setDeviceTime(Calendar calendar) {
        send(putTime(ByteBuffer.allocate(8).put(CMD_SET_TIME), calendar));
    }

    public void setHomeTime(Calendar calendar) {
        send(putTime(ByteBuffer.allocate(8).put(CMD_SET_HOME_TIME), calendar));
    }

    public void requestDeviceTime() {
        send(ByteBuffer.allocate(1).put(CMD_GET_TIME));
    }

    public void setStepGoal(int steps) {
        send(ByteBuffer.allocate(3).put(CMD_SET_STEP_GOAL).putShort((short) steps));
    }

    public void requestStepGoal() {
        send(ByteBuffer.allocate(1).put(CMD_GET_STEP_GOAL));
    }

    public void sendCommand(byte code) {
        send(ByteBuffer.allocate(2).put(CMD_COMMAND).put(code));
    }

    public void setNotificationFilter(int[] codes) {
        int mask = 0;
        for (int code : codes)
            mask |= 1 << code;
        send(ByteBuffer.allocate(5).put(CMD_NOTIFICATION_FILTER).putInt(mask));
    }

    public void clearNotificationFilter() {
        setNotificationFilter(new int[0]);
    }

    public void sendNotification(int code, int action, int arg1, int arg2) {
        send(ByteBuffer.allocate(5).put(CMD_NOTIFICATION).put((byte) code).put((byte) action).put((byte) arg1).put((byte) arg2));
    }

    @Override
    public void onDescriptorWrite(BluetoothGattDescriptor descriptor, int status) {
        if (getSecondCharacteristicUuid().equals(descriptor.getCharacteristic().getUuid()))
            ready = status == BluetoothGatt.GATT_SUCCESS;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        final DataListener data = dataListener;
        if (!getSecondCharacteristicUuid().equals(characteristic.getUuid()))
            return;

        final ByteBuffer frame = ByteBuffer.wrap(characteristic.getValue());
        final byte event = frame.get();
        switch (event) {
            case EVT_PAIRING_BEGIN:
                pairingListeners.forEachObserver(PairingListener::onPairingBegin);
                break;
            case EVT_PAIRING_SUCCESS: {
                final int secret = frame.getShort() & 0xffff;
                pairingListeners.forEachObserver(l -> l.onPairingSuccess(secret));
                break;
            }
            case EVT_PAIRING_FAILED: {
                final int rejected = frame.getShort();
                pairingListeners.forEachObserver(l -> l.onPairingFailed(rejected));
                break;
            }
            case EVT_TIME: {
                final Calendar calendar = Calendar.getInstance();
                calendar.clear();
                calendar.set(frame.getShort() & 0xffff, frame.get() - 1, frame.get(), frame.get(), frame.get(), frame.get());
                data.onClockChanged(calendar);
                break;
            }
            case EVT_STEP_GOAL:
                data.onStepGoalChanged(frame.getShort() & 0xffff);
                break;
            case EVT_DATA_BEGIN:
                data.onDataBegin();
                break;
            case EVT_STEPS:
                data.onStepsRecorded(frame.getShort() & 0xffff, frame.get(), frame.get(), frame.get(), frame.getShort(), frame.getShort());
                break;
            case EVT_DATA_END:
                data.onDataEnd();
                break;
            case EVT_SOS:
                data.onSosPressed(event, frame.get());
                break;
            case EVT_FIND_PHONE:
                data.onFindPhone(frame.get());
                break;
            default:
                data.onPayloadReceived(characteristic.getValue());
                break;
        }
    }
}

// Stand-in for the watch (a device) speaking the watch protocol, on Robolectric's Bluetooth shadows; see the class comment.
package tw.com.telnotor.smartwatch.standin;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import static tw.com.telnotor.smartwatch.devices.bluetooth.le.services.SBServiceBase.*;

/**
 * The stand-in watch (see StandInWatch) speaking the watch protocol that SBServiceBase defines:
 * the app writes commands into the model service's first characteristic, the watch answers and
 * tells its events on the second. It answers from its state: the clock, secret and step records
 * its caller gives it, and keeps what the app wrote (time, home time, step goal, filter,
 * notifications, commands) for its caller to read.
 */
public class StandInWatchProtocol extends StandInWatch {
    private final BluetoothGattCharacteristic commands;
    private final BluetoothGattCharacteristic events;
    private final int secret;
    private Calendar clock;
    private Calendar homeTime;
    private int stepGoal;
    private int filterMask;
    private int passkey = Integer.MIN_VALUE; // none shown
    private final List<int[]> stepRecords = new ArrayList<>();
    public final List<int[]> notifications = new ArrayList<>(); // {code, action}
    public final List<Integer> commandCodes = new ArrayList<>();

    /** The characteristics' UUIDs are the service's, with the high half larger by 2^32 and 2 * 2^32. */
    public StandInWatchProtocol(String address, String name, UUID modelUuid, int secret, Calendar clock) {
        super(address, name, modelUuid);
        this.secret = secret;
        this.clock = (Calendar) clock.clone();
        commands = addModelCharacteristic(new UUID(modelUuid.getMostSignificantBits() + (1L << 32), modelUuid.getLeastSignificantBits()));
        events = addModelCharacteristic(new UUID(modelUuid.getMostSignificantBits() + (2L << 32), modelUuid.getLeastSignificantBits()));
    }

    public Calendar clock() { return clock; }
    public Calendar homeTime() { return homeTime; }
    public int stepGoal() { return stepGoal; }
    public StandInWatchProtocol setStepGoal(int steps) { stepGoal = steps; return this; }

    /** The notification codes the app enabled. */
    public List<Integer> filter() {
        final List<Integer> codes = new ArrayList<>();
        for (int code = 0; code < 32; code++)
            if ((filterMask & 1 << code) != 0)
                codes.add(code);
        return codes;
    }

    public StandInWatchProtocol addStepRecord(int year, int month, int day, int hour, int walking, int running) {
        stepRecords.add(new int[] {year, month, day, hour, walking, running});
        return this;
    }

    /** Sends its step records, between data-begin and data-end. */
    public void sendStepRecords() {
        send(ByteBuffer.allocate(1).put(EVT_DATA_BEGIN));
        for (int[] r : stepRecords)
            send(ByteBuffer.allocate(10).put(EVT_STEPS).putShort((short) r[0]).put((byte) r[1]).put((byte) r[2]).put((byte) r[3])
                    .putShort((short) r[4]).putShort((short) r[5]));
        send(ByteBuffer.allocate(1).put(EVT_DATA_END));
    }

    public void raiseSos(int presses) {
        send(ByteBuffer.allocate(2).put(EVT_SOS).put((byte) presses));
    }

    public void raiseFindPhone(int level) {
        send(ByteBuffer.allocate(2).put(EVT_FIND_PHONE).put((byte) level));
    }

    private void send(ByteBuffer frame) {
        sendNotification(events, frame.array());
    }

    private static Calendar readTime(ByteBuffer frame) {
        final Calendar c = Calendar.getInstance();
        c.clear();
        c.set(frame.getShort(), frame.get() - 1, frame.get(), frame.get(), frame.get(), frame.get());
        return c;
    }

    @Override
    protected void onWrite(BluetoothGattCharacteristic c, byte[] value) {
        if (c != commands)
            return;
        final ByteBuffer frame = ByteBuffer.wrap(value);
        switch (frame.get()) {
            case CMD_START_PAIRING:
                // the passkey is the time it shows: the hour on a 12-hour dial, and the minute
                passkey = clock.get(Calendar.HOUR_OF_DAY) % 12 * 100 + clock.get(Calendar.MINUTE);
                send(ByteBuffer.allocate(1).put(EVT_PAIRING_BEGIN));
                break;
            case CMD_PASSKEY:
                answer(frame.getShort(), passkey);
                break;
            case CMD_BIND:
                answer(frame.getShort() & 0xffff, secret);
                break;
            case CMD_SET_TIME:
                clock = readTime(frame);
                break;
            case CMD_SET_HOME_TIME:
                homeTime = readTime(frame);
                break;
            case CMD_GET_TIME:
                send(ByteBuffer.allocate(8).put(EVT_TIME).putShort((short) clock.get(Calendar.YEAR)).put((byte) (clock.get(Calendar.MONTH) + 1))
                        .put((byte) clock.get(Calendar.DAY_OF_MONTH)).put((byte) clock.get(Calendar.HOUR_OF_DAY))
                        .put((byte) clock.get(Calendar.MINUTE)).put((byte) clock.get(Calendar.SECOND)));
                break;
            case CMD_SET_STEP_GOAL:
                stepGoal = frame.getShort() & 0xffff;
                break;
            case CMD_GET_STEP_GOAL:
                send(ByteBuffer.allocate(3).put(EVT_STEP_GOAL).putShort((short) stepGoal));
                break;
            case CMD_COMMAND:
                commandCodes.add((int) frame.get());
                break;
            case CMD_NOTIFICATION_FILTER:
                filterMask = frame.getInt();
                break;
            case CMD_NOTIFICATION:
                notifications.add(new int[] {frame.get(), frame.get()});
                break;
        }
    }

    /** A right passkey or secret gives the secret; a wrong one is sent back as rejected. */
    private void answer(int given, int expected) {
        if (given == expected)
            send(ByteBuffer.allocate(3).put(EVT_PAIRING_SUCCESS).putShort((short) secret));
        else
            send(ByteBuffer.allocate(3).put(EVT_PAIRING_FAILED).putShort((short) given));
    }
}

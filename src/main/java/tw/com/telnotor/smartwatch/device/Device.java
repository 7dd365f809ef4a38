/*
 * Holds the state of one watch as a plain data object that DevicePreferences turns to and from
 * JSON with Gson. Nested Alarm, Record and Message entries live in observable lists for data
 * binding. The object keeps the DevicePreferences it came from and asks it to store or drop its
 * JSON under a key made from the serial number, so save and delete work only once a repository is
 * attached.
 */
package tw.com.telnotor.smartwatch.device;

import android.databinding.ObservableArrayList;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

import tw.alrodor.palatis.bluetooth.PeripheralDevice;

public class Device {
    public static class Alarm {
        /**
         * An hour of -1 marks an alarm whose hour is not set, and isHourInvalid treats every value
         * outside 0 to 23 the same way.
         */
        public int hour = -1;
        public int minute;
        public int second;

        public boolean isHourInvalid() {
            return this.hour < 0 || 23 < this.hour;
        }

        public int year;
        public int month;
        public int day;

        public Calendar toCalendar() {
            Calendar calendar = Calendar.getInstance();
            // The month is one-based here and Calendar wants it zero-based, so 3 becomes 2.
            // Minutes and seconds are set to 0 and an invalid hour becomes 0, which gives the
            // start of that hour.
            calendar.set(this.year, this.month - 1, this.day, this.isHourInvalid() ? 0 : this.hour, 0, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar;
        }
    }
    public static class Record {
        public int minValue;
        public int maxValue;
    }
    public static class Message {
        public String sender;
        public String title;
        /**
         * Defaults to the creation time in epoch milliseconds.
         */
        public long timestamp = new Date().getTime();
        public String body;
    }
    public UUID uuid = null;
    public String name = "";
    public String alias = "";
    public String model = "";
    public long serialNumber;
    public String firmwareVersion = "";
    public String hardwareVersion = "";
    public int rssi = -1;
    public Date lastConnected = new Date();
    public int stepCount = 0;
    public int calorieCount = 0;
    public int distance = 0;
    public int battery = -1;
    public String nickname = "";
    public String email = "";
    public Date updatedAt = new Date();
    public int gender = 0;
    public boolean vibrate = true;
    public boolean connected = false;
    public boolean syncing = false;
    public String timeZone = TimeZone.getDefault().getID();
    public String homeTimeZone = TimeZone.getDefault().getID();
    /**
     * Shift binds tighter than OR, so this is 0x00ff | 0xff00 = 0xffff, with the low sixteen bits
     * set.
     */
    public int featureMask = 0xff | 0xff << 8;
    public boolean pairing = false;
    public int timeoutMillis = 5000;
    /**
     * Being transient, Gson neither writes nor reads it, so DevicePreferences sets it again after
     * each load.
     */
    public transient DevicePreferences repository;

    public final ObservableArrayList<Alarm> alarms = new ObservableArrayList<>();
    public final ObservableArrayList<Record> records = new ObservableArrayList<>();
    public final ObservableArrayList<Message> messages = new ObservableArrayList<>();

    /**
     * Gson can build instances through this no-argument constructor before it fills the fields
     * from JSON.
     */
    private Device() {
    }

    Device(long serialNumber, DevicePreferences repository) {
        super();

        this.serialNumber = serialNumber;
        this.repository = repository;
    }

    public void save() {
        repository.saveDevice(this);
    }

    public void delete() {
        repository.removeDevice(this);
    }

    public String getSerialString() {
        return PeripheralDevice.formatSerial(this.serialNumber);
    }

    public TimeZone getTimeZone() {
        return TimeZone.getTimeZone(this.timeZone);
    }

    public TimeZone getHomeTimeZone() {
        return TimeZone.getTimeZone(this.homeTimeZone);
    }
}

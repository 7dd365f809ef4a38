/*
 * Manages one BLE peripheral, identified by its normalized address, from binding a scanned
 * BluetoothDevice through connect, service discovery and teardown. gattCallback drives the state:
 * a connected event stores the gatt and starts discovery, discovery asks the DeviceFactory for a
 * ServiceHandler per service and announces each one, and a disconnected event calls
 * connectionLost, which closes the gatt and empties the queue and handler map. Handlers' reads,
 * writes and notification setups go through enqueue. It runs one GATT operation at a time and
 * advances on each completion callback or on a timeout posted to the main looper.
 */
package tw.alrodor.palatis.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import tw.alrodor.palatis.bluetooth.service.ServiceHandler;
import tw.alrodor.palatis.bluetooth.util.ListenerObservable;

/**
 * A BLE peripheral known by its address. It owns the BluetoothGatt connection, runs the GATT
 * operations of its service handlers one at a time, and after service discovery asks its
 * DeviceFactory for a handler per service. Listeners hear of connection state, availability
 * (whether a BluetoothDevice is bound), discovered services and GATT errors.
 */
public class PeripheralDevice {
    /**
     * Milliseconds an operation may wait for its completion callback before timeoutRunnable
     * reports it to the error listeners and moves the queue on.
     */
    private static final long OPERATION_TIMEOUT = 10000;

    //=========================================================================
    // listeners
    //=========================================================================

    public interface StateListener {
        void dispatchStateChanged(PeripheralDevice device, int newState);
        void dispatchAvailabilityChanged(PeripheralDevice device, boolean available);
    }

    public interface ServiceListener {
        void dispatchServiceDiscovered(PeripheralDevice device, ServiceHandler serviceHandler);
    }

    public interface GattErrorListener {
        void dispatchGattError(PeripheralDevice device, int error);
        void dispatchTimedOut(PeripheralDevice device, ServiceHandler serviceHandler);
        void dispatchFatalError(PeripheralDevice device, ServiceHandler serviceHandler, Throwable t);
    }

    /** Runs the callbacks on the handler's thread, or on the caller's thread with a null handler. */
    private static void post(Handler handler, Runnable runnable) {
        // With a null handler the listener runs synchronously on whichever thread raised the
        // event, such as a GATT callback thread.
        if (handler == null)
            runnable.run();
        else
            handler.post(runnable);
    }

    /**
     * Lets a listener receive state events on the given Handler's thread; the dispatch methods are
     * final, so subclasses only implement the on... methods.
     */
    public static abstract class StateListenerAdapter implements StateListener {
        private final Handler handler;

        public StateListenerAdapter(Handler handler) {
            this.handler = handler;
        }

        protected abstract void onStateChanged(PeripheralDevice device, int newState);
        protected abstract void onAvailabilityChanged(PeripheralDevice device, boolean available);

        @Override
        public final void dispatchStateChanged(PeripheralDevice device, int newState) {
            post(handler, () -> onStateChanged(device, newState));
        }

        @Override
        public final void dispatchAvailabilityChanged(PeripheralDevice device, boolean available) {
            post(handler, () -> onAvailabilityChanged(device, available));
        }
    }

    /**
     * Same thread hand-off as StateListenerAdapter, for discovered services.
     */
    public static abstract class ServiceListenerAdapter implements ServiceListener {
        private final Handler handler;

        public ServiceListenerAdapter(Handler handler) {
            this.handler = handler;
        }

        protected abstract void onServiceDiscovered(PeripheralDevice device, ServiceHandler serviceHandler);

        @Override
        public final void dispatchServiceDiscovered(PeripheralDevice device, ServiceHandler serviceHandler) {
            post(handler, () -> onServiceDiscovered(device, serviceHandler));
        }
    }

    /**
     * Same thread hand-off for GATT error statuses, operation timeouts and exceptions thrown by
     * handler callbacks.
     */
    public static abstract class GattErrorListenerAdapter implements GattErrorListener {
        private final Handler handler;

        public GattErrorListenerAdapter(Handler handler) {
            this.handler = handler;
        }

        protected abstract void onGattError(PeripheralDevice device, int error);
        protected abstract void onTimedOut(PeripheralDevice device, ServiceHandler serviceHandler);
        protected abstract void onFatalError(PeripheralDevice device, ServiceHandler serviceHandler, Throwable t);

        @Override
        public final void dispatchGattError(PeripheralDevice device, int error) {
            post(handler, () -> onGattError(device, error));
        }

        @Override
        public final void dispatchTimedOut(PeripheralDevice device, ServiceHandler serviceHandler) {
            post(handler, () -> onTimedOut(device, serviceHandler));
        }

        @Override
        public final void dispatchFatalError(PeripheralDevice device, ServiceHandler serviceHandler, Throwable t) {
            post(handler, () -> onFatalError(device, serviceHandler, t));
        }
    }

    //=========================================================================
    // address / serial helpers
    //=========================================================================

    /** "AA:BB:CC:DD:EE:FF" (any case) to 0xAABBCCDDEEFF. */
    public static long parseSerial(String serial) {
        // Removing the colons leaves twelve hex digits that parse into the low 48 bits, so
        // "aa:bb:cc:dd:ee:01" gives 0xAABBCCDDEE01; text that is not hex throws
        // NumberFormatException.
        return Long.parseLong(serial.replace(":", ""), 16);
    }

    /** 0xAABBCCDDEEFF to "AA:BB:CC:DD:EE:FF". */
    public static String formatSerial(long serial) {
        final StringBuilder sb = new StringBuilder();
        // Walks the six bytes from shift 40 down to 0, so 0x1A2B3C4D5E6F prints as
        // "1A:2B:3C:4D:5E:6F"; leading zero bytes print as "00" and bits above 48 are ignored.
        for (int shift = 40; shift >= 0; shift -= 8) {
            sb.append(String.format("%02X", (serial >> shift) & 0xff));
            if (shift > 0)
                sb.append(':');
        }
        return sb.toString();
    }

    /**
     * The key is the 48-bit address value, so spellings that differ only in letter case give the
     * same key.
     */
    public static long addressToKey(String address) {
        return parseSerial(address);
    }

    public static String stateToString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED: return "DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING: return "CONNECTING";
            case BluetoothProfile.STATE_CONNECTED: return "CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING: return "DISCONNECTING";
            default: return "UNKNOWN (" + state + ")";
        }
    }

    //=========================================================================
    // device
    //=========================================================================

    private final String address;
    /**
     * Set through setBluetoothDevice; while it is null the device counts as unavailable and
     * connect refuses.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Non-null from connect until connectionLost; enqueue refuses operations while it is null.
     */
    private BluetoothGatt gatt;
    private int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private int rssi;
    private DeviceFactory connectionFactory = DeviceFactory.DEFAULT;
    /**
     * Service-to-handler map, filled on discovery and cleared on connection loss. Its insertion
     * order makes getService return the first match in discovery order. Access is synchronized on
     * the map itself because callbacks and callers reach it from different methods.
     */
    private final LinkedHashMap<BluetoothGattService, ServiceHandler> handlers = new LinkedHashMap<>();

    private final ListenerObservable<StateListener> stateListeners = new ListenerObservable<>();
    private final ListenerObservable<ServiceListener> serviceListeners = new ListenerObservable<>();
    private final ListenerObservable<GattErrorListener> errorListeners = new ListenerObservable<>();

    /**
     * Parsing and reformatting normalize the serial to upper case with colons, so devices built
     * from differently cased serials share the same address and key.
     */
    public PeripheralDevice(String serial) {
        this.address = formatSerial(parseSerial(serial));
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        final BluetoothDevice device = bluetoothDevice;
        return device == null ? null : device.getName();
    }

    public long getKey() {
        return addressToKey(address);
    }

    public long getId() {
        return getKey();
    }

    public int getConnectionState() {
        return connectionState;
    }

    public boolean isConnected() {
        return connectionState == BluetoothProfile.STATE_CONNECTED;
    }

    /** A BluetoothDevice is bound, i.e. the peripheral was seen. */
    public boolean isAvailable() {
        return bluetoothDevice != null;
    }

    public boolean isConnectable() {
        return isAvailable();
    }

    /**
     * Listeners hear only transitions between null and non-null; replacing one device with another
     * keeps availability unchanged and sends nothing.
     */
    public void setBluetoothDevice(BluetoothDevice device) {
        final boolean wasAvailable = isAvailable();
        bluetoothDevice = device;
        if (wasAvailable != isAvailable())
            stateListeners.forEachObserver(l -> l.dispatchAvailabilityChanged(this, device != null));
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setConnectionFactory(DeviceFactory factory) {
        connectionFactory = factory;
    }

    /** The first discovered handler that is a T, or null. */
    public <T> T getService(Class<T> type) {
        // Before discovery or after a disconnect the map is empty, and this returns null.
        synchronized (handlers) {
            for (ServiceHandler handler : handlers.values())
                if (type.isInstance(handler))
                    return type.cast(handler);
        }
        return null;
    }

    public void addListener(StateListener listener) {
        stateListeners.registerObserver(listener);
    }

    public void removeListener(StateListener listener) {
        stateListeners.unregisterObserver(listener);
    }

    public void addListener(ServiceListener listener) {
        serviceListeners.registerObserver(listener);
    }

    public void removeListener(ServiceListener listener) {
        serviceListeners.unregisterObserver(listener);
    }

    public void addListener(GattErrorListener listener) {
        errorListeners.registerObserver(listener);
    }

    public void removeListener(GattErrorListener listener) {
        errorListeners.unregisterObserver(listener);
    }

    /**
     * Notifies on every call, even when the state is unchanged; connectionLost checks the current
     * state first so it does not announce DISCONNECTED twice.
     */
    private void setConnectionState(int state) {
        connectionState = state;
        stateListeners.forEachObserver(l -> l.dispatchStateChanged(this, state));
    }

    //=========================================================================
    // connection
    //=========================================================================

    /** Opens the GATT connection to the bound BluetoothDevice; false when none is bound or one is open. */
    public boolean connect(Context context) {
        // Reads the field once, so the null check and connectGatt act on the same device.
        final BluetoothDevice device = bluetoothDevice;
        if (device == null || gatt != null)
            return false;
        setConnectionState(BluetoothProfile.STATE_CONNECTING);
        // autoConnect is false, so the stack makes one direct attempt. From API 23 (M) the LE
        // transport is requested explicitly, so the connection does not go over classic Bluetooth.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        else
            gatt = device.connectGatt(context, false, gattCallback);
        return gatt != null;
    }

    public void disconnect() {
        final BluetoothGatt g = gatt;
        // Does nothing when no gatt is open or the state is already DISCONNECTED; otherwise the
        // final DISCONNECTED state arrives through onConnectionStateChange.
        if (g == null || connectionState == BluetoothProfile.STATE_DISCONNECTED)
            return;
        setConnectionState(BluetoothProfile.STATE_DISCONNECTING);
        g.disconnect();
    }

    /** Releases the connection; no callbacks come after this, so the state turns disconnected here. */
    public void close() {
        final BluetoothGatt g = gatt;
        if (g != null)
            connectionLost(g);
    }

    /**
     * Shared teardown for close() and the disconnected callback. The gatt field is cleared only if
     * it still refers to g, so a late callback from an older connection does not drop a newer one.
     * The queue, the current operation and the pending timeout are dropped so nothing runs against
     * the closed gatt. Handlers are discarded because they belong to this connection's services.
     */
    private void connectionLost(BluetoothGatt g) {
        g.close();
        synchronized (operations) {
            if (gatt == g)
                gatt = null;
            operations.clear();
            current = null;
        }
        timeoutHandler.removeCallbacks(timeoutRunnable);
        synchronized (handlers) {
            handlers.clear();
        }
        if (connectionState != BluetoothProfile.STATE_DISCONNECTED)
            setConnectionState(BluetoothProfile.STATE_DISCONNECTED);
    }

    private ServiceHandler handlerFor(BluetoothGattCharacteristic characteristic) {
        synchronized (handlers) {
            return handlers.get(characteristic.getService());
        }
    }

    /**
     * Only non-success statuses reach listeners; GATT_SUCCESS passes silently.
     */
    private void dispatchError(int status) {
        if (status != BluetoothGatt.GATT_SUCCESS)
            errorListeners.forEachObserver(l -> l.dispatchGattError(this, status));
    }

    /** Runs a handler callback; what it throws goes to the error listeners. */
    private void call(ServiceHandler handler, Runnable callback) {
        // A null handler means the factory gave this characteristic's service no handler, so the
        // event is dropped. A RuntimeException from the handler goes to listeners instead of
        // escaping the callback, so the caller still reaches operationDone.
        if (handler == null)
            return;
        try {
            callback.run();
        } catch (RuntimeException e) {
            errorListeners.forEachObserver(l -> l.dispatchFatalError(this, handler, e));
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // A failing status is reported even when the new state is itself a normal one.
            dispatchError(status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt = g; // connect() on another thread may not have stored it yet; the discovered services queue on it
                setConnectionState(BluetoothProfile.STATE_CONNECTED);
                // Discovery starts on every connect; its result arrives in onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectionLost(g);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            dispatchError(status);
            if (status != BluetoothGatt.GATT_SUCCESS)
                return;
            final List<ServiceHandler> found = new ArrayList<>();
            synchronized (handlers) {
                // Rebuilds the map from scratch on each discovery; services the factory returns
                // null for get no entry, so their characteristic events are dropped by call.
                handlers.clear();
                for (BluetoothGattService service : g.getServices()) {
                    final ServiceHandler handler = connectionFactory.create(PeripheralDevice.this, service);
                    if (handler != null) {
                        handlers.put(service, handler);
                        found.add(handler);
                    }
                }
            }
            // Listeners run after the handlers lock is released, with handlers announced in
            // service order.
            for (ServiceHandler handler : found)
                serviceListeners.forEachObserver(l -> l.dispatchServiceDiscovered(PeripheralDevice.this, handler));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final ServiceHandler handler = handlerFor(characteristic);
            dispatchError(status);
            call(handler, () -> handler.onCharacteristicRead(characteristic, status));
            // Every completion callback ends the current operation and starts the next, even after
            // an error status; onCharacteristicChanged does not, since notifications are not
            // queued operations.
            operationDone();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final ServiceHandler handler = handlerFor(characteristic);
            dispatchError(status);
            call(handler, () -> handler.onCharacteristicWrite(characteristic, status));
            operationDone();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            final ServiceHandler handler = handlerFor(characteristic);
            call(handler, () -> handler.onCharacteristicChanged(characteristic));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            final ServiceHandler handler = handlerFor(descriptor.getCharacteristic());
            dispatchError(status);
            call(handler, () -> handler.onDescriptorWrite(descriptor, status));
            operationDone();
        }
    };

    //=========================================================================
    // GATT operations, one at a time
    //=========================================================================

    private interface GattOperation {
        /**
         * Issues one GATT request; returning false means the request was not accepted, so
         * nextOperation skips it instead of waiting for a callback.
         */
        boolean start(BluetoothGatt gatt);
    }

    private static final class Operation {
        final ServiceHandler handler;
        final GattOperation action;

        Operation(ServiceHandler handler, GattOperation action) {
            this.handler = handler;
            this.action = action;
        }
    }

    /**
     * Pending operations in FIFO order; the deque is also the lock for current and for the gatt
     * check in enqueue.
     */
    private final ArrayDeque<Operation> operations = new ArrayDeque<>();
    private Operation current;
    /**
     * Timeouts run on the main looper, whatever thread started the operation.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
    /**
     * Fires if no completion arrived within OPERATION_TIMEOUT. It reports the stuck operation's
     * handler, then forces the queue on; if the operation already finished, current is null and it
     * returns quietly.
     */
    private final Runnable timeoutRunnable = () -> {
        final Operation op;
        synchronized (operations) {
            op = current;
        }
        if (op == null)
            return;
        errorListeners.forEachObserver(l -> l.dispatchTimedOut(this, op.handler));
        operationDone();
    };

    /**
     * Returns false when no connection is open; true means only that the operation is queued, and
     * its result comes through a handler callback.
     */
    private boolean enqueue(ServiceHandler handler, GattOperation action) {
        synchronized (operations) {
            if (gatt == null)
                return false;
            operations.add(new Operation(handler, action));
        }
        nextOperation();
        return true;
    }

    private void nextOperation() {
        while (true) {
            final Operation op;
            final BluetoothGatt g;
            synchronized (operations) {
                // Only one operation may be in flight; an enqueue while one runs just adds to the
                // deque and returns.
                if (current != null || operations.isEmpty())
                    return;
                op = current = operations.poll();
                g = gatt;
            }
            // The timeout is armed before start because the completion callback may arrive before
            // start returns, and operationDone then removes it.
            timeoutHandler.postDelayed(timeoutRunnable, OPERATION_TIMEOUT);
            // The stack may answer at once (from inside start), which already moves on.
            if (g != null && op.action.start(g))
                return;
            // A rejected or gatt-less start counts as done at once: the timeout is cancelled and
            // the loop tries the next entry, so one refused request does not stall the rest;
            // current is cleared only if it still holds op.
            timeoutHandler.removeCallbacks(timeoutRunnable);
            synchronized (operations) {
                if (current == op)
                    current = null;
            }
        }
    }

    /**
     * Called from completion callbacks and the timeout; it clears current unconditionally, then
     * starts the next queued operation on the calling thread.
     */
    private void operationDone() {
        timeoutHandler.removeCallbacks(timeoutRunnable);
        synchronized (operations) {
            current = null;
        }
        nextOperation();
    }

    public boolean readCharacteristic(ServiceHandler handler, BluetoothGattCharacteristic characteristic) {
        return enqueue(handler, g -> g.readCharacteristic(characteristic));
    }

    public boolean writeCharacteristic(ServiceHandler handler, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The value is set when the operation reaches the head of the queue, so a write queued
        // behind another on the same characteristic does not replace the earlier value before it
        // is sent.
        return enqueue(handler, g -> {
            characteristic.setValue(value);
            return g.writeCharacteristic(characteristic);
        });
    }

    public boolean setNotification(ServiceHandler handler, BluetoothGattCharacteristic characteristic, boolean enable) {
        // Without the configuration descriptor notifications cannot be switched, so nothing is
        // queued. Otherwise local enabling and the descriptor write run as one operation that
        // onDescriptorWrite completes; if local enabling fails, the operation is skipped.
        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ServiceHandler.UUID_CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null)
            return false;
        return enqueue(handler, g -> {
            if (!g.setCharacteristicNotification(characteristic, enable))
                return false;
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return g.writeDescriptor(descriptor);
        });
    }
}

/*
 * Exercises PTCService against an in-memory holder. The test bonds a fake Bluetooth device named
 * like the saved DeviceName and builds a GATT service from the characteristics the service reads.
 * It plays the holder's side by calling the GATT callback the service registered. Commands go in
 * as "ActionToPTCService" broadcasts with a "data" extra, and answers come back as
 * "ActionFromPTCService" broadcasts that replies() gathers in send order. Alarms are read from the
 * shadow AlarmManager and fired through their PendingIntent, and locations are fed through the
 * shadow LocationManager. Every step ends in idle() so the work the service posted has run.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.LocationServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PTCServiceTest {

    /**
     * Used both as the bonded device's name and as the content of DeviceName. The twelve letters
     * after the prefix are the serial the address test derives from.
     */
    private static final String HOLDER_NAME = "PTCabcdefghijkl";

    private final Application context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    private final LocationManager locationManager = context.getSystemService(LocationManager.class);
    /**
     * One primary service holds every characteristic; connect() makes it discoverable on each new
     * GATT, so every connection sees the same values.
     */
    private final BluetoothGattService holderService =
            new BluetoothGattService(uuid("1901"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private BluetoothDevice holder;
    /**
     * Kept to set its start value or to check what the service wrote back.
     */
    private BluetoothGattCharacteristic option;
    private BluetoothGattCharacteristic cardCheck;
    private BluetoothGattCharacteristic advertising;
    private BluetoothGattCharacteristic battery;
    /**
     * Controller for the service built by start(); tests reach the live instance through
     * service.get().
     */
    private ServiceController<PTCService> service;

    @Before
    public void setUp() throws Exception {
        // These are static fields, which a new service instance does not reset, so each test puts
        // them back to known values before starting.
        PTCService.PTC_CONNECTED = false;
        PTCService.PTC_CARD = false;
        PTCService.PTC_CHARGING = false;
        PTCService.PTC_UNSYNCH_REQ = false;
        PTCService.PTC_Battery = 0;
        PTCService.BLUETOOTH_ON = false;
        PTCService.NOTIF_CARDOUT_TIMING = 10000;
        PTCService.NOTIF_DISCONNCET_TIMING = 30000;
        PTCService.PERIODIC_CONNECT_TIMING = 120000;
        PTCService.PERIODIC_MAX_ITERATION = 3;
        PTCService.IS_SERVICE_RUNNING = false;
        // A real phone has a default notification sound; Robolectric's media player knows none.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo());

        // Enabled adapter, holder bonded and DeviceName saved: the default start connects straight
        // to the bonded device.
        shadowOf(adapter).setEnabled(true);
        holder = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF");
        shadowOf(holder).setName(HOLDER_NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(holder));
        write("DeviceName", HOLDER_NAME);
        // Each characteristic gets a 2902 client configuration descriptor, the standard one used
        // to switch on notifications, and is added to the service in this order.
        characteristic("2b00", 0); // pass key
        // cardCheck starts at 1; the tests notify 0 for card out and 1 for card back in.
        cardCheck = characteristic("2b01", 1);
        // The advertising bytes start at the value the rewrite test expects the service to write,
        // so by default nothing needs changing.
        advertising = characteristic("2b04", 0xBF, 0x04, 0xC1, 0x04);
        option = characteristic("2b06", 0x27); // TX power bits already 0x07
        // A battery of 50 is reported as "batt:50" and raises no low-battery notification.
        battery = characteristic("2b07", 50);
        characteristic("2b08", 0); // charging
        // The GPS provider must be enabled for the service to read a last known location at
        // card-out or disconnection.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /**
     * Expands a 16-bit id into the Bluetooth base UUID; for example "1901" gives
     * 00001901-0000-1000-8000-00805f9b34fb.
     */
    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    /**
     * Every characteristic is readable, writable and notifiable, so the service can read it, write
     * it back or subscribe to it.
     */
    private BluetoothGattCharacteristic characteristic(String shortId, int... bytes) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(shortId),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        setValue(characteristic, bytes);
        holderService.addCharacteristic(characteristic);
        return characteristic;
    }

    /**
     * Each int is narrowed to a byte, so values above 0x7F such as 0xBF and 0xC1 are stored as
     * negative bytes.
     */
    private static void setValue(BluetoothGattCharacteristic characteristic, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        characteristic.setValue(value);
    }

    private void write(String file, String text) throws Exception {
        OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
        out.write(text.getBytes());
        out.close();
    }

    private String read(String file) throws Exception {
        InputStream in = context.openFileInput(file);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        in.close();
        return new String(bytes);
    }

    /**
     * Coordinate files hold a double as the decimal text of its raw long bits. Tests use the same
     * encoding to write and compare them, for example bits(48.85) for CardLocationLatitude.
     */
    private static String bits(double value) {
        return Long.toString(Double.doubleToRawLongBits(value));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        // create then startCommand with flags 0 and start id 1. The idle after it lets the first
        // connection attempt and the start-up broadcasts happen.
        service = Robolectric.buildService(PTCService.class).create().startCommand(0, 1);
        idle();
    }

    /**
     * Each connectGatt on the holder object adds one BluetoothGatt, so the list size counts
     * connection attempts.
     */
    private List<BluetoothGatt> gatts() {
        return shadowOf(holder).getBluetoothGatts();
    }

    private BluetoothGatt latestGatt() {
        return gatts().get(gatts().size() - 1);
    }

    /** The holder accepts the latest connection; the in-memory GATT server answers the reads. */
    private BluetoothGatt connect() {
        // Only the newest GATT is answered; older ones belong to attempts the service already gave
        // up.
        BluetoothGatt gatt = latestGatt();
        shadowOf(gatt).addDiscoverableService(holderService);
        // Status 0 is GATT_SUCCESS. Reporting the connected state lets the service go on to
        // discover the holder service and read it.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_CONNECTED);
        idle();
        return gatt;
    }

    private BluetoothGatt startAndConnect() {
        start();
        return connect();
    }

    /**
     * Stores a one-byte value and delivers it through onCharacteristicChanged, as a holder
     * notification would arrive.
     */
    private static void holderNotifies(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int value) {
        setValue(characteristic, value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        idle();
    }

    /**
     * Status 0 with STATE_DISCONNECTED is how a dropped link reaches the service.
     */
    private static void disconnect(BluetoothGatt gatt) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 0, BluetoothProfile.STATE_DISCONNECTED);
        idle();
    }

    /**
     * The command is a name, optionally followed by "|" and its arguments, as the command tests
     * show.
     */
    private void command(String data) {
        context.sendBroadcast(new Intent("ActionToPTCService").putExtra("data", data));
        idle();
    }

    /**
     * Gathers every answer since the test began, in send order, including those sent during
     * start-up.
     */
    private List<String> replies() {
        List<String> replies = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if ("ActionFromPTCService".equals(intent.getAction())) {
                replies.add(intent.getStringExtra("data"));
            }
        }
        return replies;
    }

    private String lastReply() {
        return replies().get(replies().size() - 1);
    }

    /**
     * Notifications are looked up by id. NOTIF_ID carries the main status, so a newer state
     * replaces the older one under that id.
     */
    private Notification notification(int id) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    private String title(int id) {
        return notification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    /**
     * Returns the first alarm whose PendingIntent targets the given receiver class, or null. Tests
     * use null to show that an alarm was never set or was cancelled.
     */
    private ScheduledAlarm alarmFor(Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The alarm's broadcast goes to the manifest receiver, which relays it to the service. */
    private static void fire(ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        idle();
    }

    /** The app reads the wall clock, which runs on under Robolectric: bound the due time by the step's start and end. */
    private static void assertDue(ScheduledAlarm alarm, long stepStart, long delayMillis) {
        // Example: a step starting at 1000 with a delay of 60000 needs a trigger between 61000 and
        // the current time plus 60000.
        assertTrue(alarm.triggerAtTime >= stepStart + delayMillis && alarm.triggerAtTime <= System.currentTimeMillis() + delayMillis);
    }

    /**
     * The location's time is set back from now by ageMillis, so 600000 gives a reading ten minutes
     * old; accuracy is in metres.
     */
    private static Location fix(double latitude, double longitude, long ageMillis, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis() - ageMillis);
        return location;
    }

    private Location lastKnownFix(double latitude, double longitude, long ageMillis, float accuracy) {
        Location location = fix(latitude, longitude, ageMillis, accuracy);
        // The last known location is what the service reads at the moment of a card-out or a
        // disconnection.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        return location;
    }

    private void bluetoothState(int state) {
        // Sent as the system's adapter state broadcast with EXTRA_STATE, so it reaches the
        // service's own receiver.
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle();
    }

    // Service start

    @Test
    public void withoutABondedHolderTheServiceConnectsToTheAddressDerivedFromTheSerial() {
        // With no bond, the service builds the holder's address from the serial in DeviceName
        // instead.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        start();
        // getRemoteDevice(byte[]) makes a new device object, so the one the service connected is read from it
        BluetoothDevice device = ReflectionHelpers.getField(service.get(), "PTCDevice");
        // serial "abcdefghijkl": byte i from letters i and 11-i, rotated left by 2 and inverted
        assertEquals("D3:97:5B:1F:E2:A6", device.getAddress());
        // One attempt went to the derived device and none to the holder object set up in setUp.
        assertEquals(1, shadowOf(device).getBluetoothGatts().size());
        assertTrue(gatts().isEmpty());
    }

    @Test
    public void startRestoresAndBroadcastsTheSavedLocations() throws Exception {
        // Coordinates are stored as raw bits and times as plain milliseconds. At start the service
        // sends each pair back as "name|latitude|longitude|time".
        write("CardLocationLatitude", bits(48.85));
        write("CardLocationLongitude", bits(2.35));
        write("CardLocationTime", "1000");
        write("DisconnectLocationLatitude", bits(45.75));
        write("DisconnectLocationLongitude", bits(4.85));
        write("DisconnectLocationTime", "2000");
        start();
        assertTrue(replies().containsAll(Arrays.asList("CardLocation|48.85|2.35|1000", "DisconnectLocation|45.75|4.85|2000")));
    }

    @Test
    public void startWithBluetoothOffNotifiesInsteadOfConnecting() {
        // With the adapter off, the service posts the Bluetooth-inactive notification and opens no
        // GATT.
        shadowOf(adapter).setEnabled(false);
        start();
        assertEquals(context.getString(R.string.PTCBLEUnactiveTitle), title(PTCService.NOTIF_ID));
        assertTrue(gatts().isEmpty());
    }

    // Holder session

    @Test
    public void holderSessionReportsCardInAndBatteryThenCardOut() {
        BluetoothGatt gatt = startAndConnect();
        // After connecting, the service reports the connection, then the card state read from
        // cardCheck, then the battery, in that order.
        assertEquals(Arrays.asList("Connected", "CardIn", "batt:50"), replies());
        assertEquals(context.getString(R.string.PTCSecuredTitle), title(PTCService.NOTIF_ID));
        assertArrayEquals("Option with TX power 0x07 is left alone", new byte[] {0x27}, option.getValue());
        // A card-check notification of 0 is reported as "CardOut".
        holderNotifies(gatt, cardCheck, 0);
        assertEquals("CardOut", lastReply());
    }

    @Test
    public void readSequenceRewritesOptionAndAdvertisingAndWarnsOfALowBattery() {
        // Start values that differ from what the service wants: the service writes option and
        // advertising back, and a battery of 10 triggers the low-battery alert.
        setValue(option, 0x20);
        setValue(advertising, 0xBF, 0x04, 0x00, 0x00);
        setValue(battery, 10);
        startAndConnect();
        assertArrayEquals(new byte[] {0x07}, option.getValue());
        assertArrayEquals(new byte[] {(byte) 0xBF, 0x04, (byte) 0xC1, 0x04}, advertising.getValue());
        assertEquals(Arrays.asList("Connected", "CardIn", "batt:10"), replies());
        // The low-battery warning uses its own id and channel, so it does not replace the main
        // status notification.
        assertEquals("PTCServiceNotifLowBatt", notification(PTCService.NOTIF_LOWBATTEY_ID).getChannelId());
        assertEquals(context.getString(R.string.PTCLowBatteryTitle), title(PTCService.NOTIF_LOWBATTEY_ID));
    }

    @Test
    public void failedServiceDiscoveryClosesTheGattAndConnectsAgain() {
        start();
        BluetoothGatt gatt = latestGatt();
        // A failed discovery closes that GATT, reports "Disconnected" and makes a second
        // connection attempt.
        shadowOf(gatt).getGattCallback().onServicesDiscovered(gatt, BluetoothGatt.GATT_FAILURE);
        idle();
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(2, gatts().size());
        assertEquals("Disconnected", lastReply());
    }

    // Card-out alert

    @Test
    public void cardOutSavesTheLocationAndAlertsWhenTheDelayRunsOut() throws Exception {
        // A fresh location with 20 m accuracy is used as is at card-out.
        Location fix = lastKnownFix(48.85, 2.35, 0, 20);
        BluetoothGatt gatt = startAndConnect();
        // The time is taken before the card-out so assertDue can bound the alarm from below.
        long cardOutAt = System.currentTimeMillis();
        holderNotifies(gatt, cardCheck, 0);
        assertEquals(bits(48.85), read("CardLocationLatitude"));
        assertTrue(replies().contains("CardLocation|48.85|2.35|" + fix.getTime()));
        ScheduledAlarm alarm = alarmFor(PTCAlarmCardOut.class);
        // The card-out alarm falls 60000 ms after the card left.
        assertDue(alarm, cardOutAt, 60000);
        fire(alarm);
        // The alarm reaches the service through PTCAlarmCardOut. The status notification is
        // replaced by the card-out alert on its own channel.
        assertEquals("PTCServiceNotifCardOut", notification(PTCService.NOTIF_ID).getChannelId());
        assertEquals(context.getString(R.string.PTCCardOutTitle), title(PTCService.NOTIF_ID));
    }

    @Test
    public void cardBackInBeforeTheDelayRaisesNoCardOutAlert() throws Exception {
        BluetoothGatt gatt = startAndConnect();
        holderNotifies(gatt, cardCheck, 0);
        ScheduledAlarm alarm = alarmFor(PTCAlarmCardOut.class);
        // The card coming back in cancels the pending card-out alarm.
        holderNotifies(gatt, cardCheck, 1);
        assertNull(alarmFor(PTCAlarmCardOut.class));
        fire(alarm); // even a late alarm finds the card in
        // The status stays on the secured title after the late alarm.
        assertEquals(context.getString(R.string.PTCSecuredTitle), title(PTCService.NOTIF_ID));
    }

    @Test
    public void cardOutDelaySettingSetsTheAlarmAndZeroAlertsAtOnce() {
        BluetoothGatt gatt = startAndConnect();
        // The delay is given in seconds, so 5 becomes an alarm 5000 ms after the card-out.
        command("UserCardOutDelay|5");
        long cardOutAt = System.currentTimeMillis();
        holderNotifies(gatt, cardCheck, 0);
        assertDue(alarmFor(PTCAlarmCardOut.class), cardOutAt, 5000);
        holderNotifies(gatt, cardCheck, 1);
        // A delay of 0 sets no alarm and posts the card-out alert at once, on the card-out
        // channel.
        command("UserCardOutDelay|0");
        holderNotifies(gatt, cardCheck, 0);
        assertNull(alarmFor(PTCAlarmCardOut.class));
        assertEquals("PTCServiceNotifCardOut", notification(PTCService.NOTIF_ID).getChannelId());
    }

    // Disconnect alert and reconnection

    @Test
    public void disconnectionSavesTheLocationAndAlertsWhenTheDelayRunsOut() throws Exception {
        Location fix = lastKnownFix(45.75, 4.85, 0, 20);
        BluetoothGatt gatt = startAndConnect();
        long disconnectedAt = System.currentTimeMillis();
        // A disconnection reports "Disconnected", saves and sends the current location, and
        // schedules the disconnect alarm 300000 ms later.
        disconnect(gatt);
        assertTrue(replies().containsAll(Arrays.asList("Disconnected", "DisconnectLocation|45.75|4.85|" + fix.getTime())));
        assertEquals(bits(45.75), read("DisconnectLocationLatitude"));
        ScheduledAlarm alarm = alarmFor(PTCAlarmDisconnect.class);
        assertDue(alarm, disconnectedAt, 300000);
        fire(alarm);
        // When fired, the disconnect alarm replaces the status notification with the not-connected
        // alert on its own channel.
        assertEquals("PTCServiceNotifDisco", notification(PTCService.NOTIF_ID).getChannelId());
        assertEquals(context.getString(R.string.PTCNotConnectedTitle), title(PTCService.NOTIF_ID));
    }

    @Test
    public void afterTheActiveTriesThePeriodicAlarmConnectsAgain() throws Exception {
        startAndConnect();
        long lastTryAt;
        // Every disconnection is followed by a new attempt until PERIODIC_MAX_ITERATION retries
        // have failed. The service then schedules the periodic alarm instead. The cap of 100
        // attempts ends the loop if the alarm never comes.
        do { // each failed try ends in a disconnection
            lastTryAt = System.currentTimeMillis();
            disconnect(latestGatt());
        } while (alarmFor(PTCPeriodicConnect.class) == null && gatts().size() < 100);
        // The first connection plus three retries (PERIODIC_MAX_ITERATION is 3 after setUp) gives
        // four GATTs.
        assertEquals(PTCService.PERIODIC_MAX_ITERATION + 1, gatts().size());
        ScheduledAlarm alarm = alarmFor(PTCPeriodicConnect.class);
        // The periodic alarm is due PERIODIC_CONNECT_TIMING, 120000 ms, after the last failed
        // attempt.
        assertDue(alarm, lastTryAt, PTCService.PERIODIC_CONNECT_TIMING);
        BluetoothGatt pending = latestGatt();
        // Firing closes the attempt still pending and opens a new one, five GATTs in all.
        fire(alarm);
        assertTrue(shadowOf(pending).isClosed());
        assertEquals(PTCService.PERIODIC_MAX_ITERATION + 2, gatts().size());
    }

    // Comfort zones

    @Test
    public void aComfortZoneNearTheDisconnectionHoldsTheAlertBackUntilItIsLeft() {
        lastKnownFix(48.85, 2.35, 0, 20);
        BluetoothGatt gatt = startAndConnect();
        // Zones come as latitude, longitude and name triples. Only zones close to the
        // disconnection location are registered, so Home is and Office is not.
        command("NewGeofenceArrayS|48.851|2.35|Home|48.9|2.35|Office"); // about 110 m and 5.5 km away
        long disconnectedAt = System.currentTimeMillis();
        disconnect(gatt);
        long disconnectedBy = System.currentTimeMillis();
        GeofencingClient geofencing = LocationServices.getGeofencingClient(context);
        assertEquals(Collections.singletonList("Home"), geofencing.getGeofenceRequestIds());
        // Inside a zone no disconnect alarm is set, and a NotifDisconnect command does not post
        // the disconnect alert.
        assertNull(alarmFor(PTCAlarmDisconnect.class));
        command("NotifDisconnect");
        assertNotEquals("PTCServiceNotifDisco", notification(PTCService.NOTIF_ID).getChannelId());

        // An exit transition for Home, sent to PTCGeofenceReceiver, removes the zone and sets the
        // disconnect alarm it held back.
        context.sendBroadcast(new Intent(context, PTCGeofenceReceiver.class)
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, Geofence.GEOFENCE_TRANSITION_EXIT)
                .putExtra(GeofencingEvent.EXTRA_REQUEST_IDS, new String[] {"Home"}));
        idle();
        assertTrue(geofencing.getGeofenceRequestIds().isEmpty());
        long due = alarmFor(PTCAlarmDisconnect.class).triggerAtTime; // counted from the disconnection, not from the exit
        assertTrue(due >= disconnectedAt + 300000 && due <= disconnectedBy + 300000);
    }

    // Location refinement

    @Test
    public void anOldFixAtDisconnectionIsReplacedByABetterOne() throws Exception {
        // A ten-minute-old reading with 100 m accuracy is saved at disconnection, and the service
        // then registers one listener for better updates.
        lastKnownFix(45.75, 4.85, 600000, 100);
        disconnect(startAndConnect());
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());
        Location better = fix(45.76, 4.86, 0, 10);
        // A fresh 10 m reading replaces the saved latitude and is broadcast again; because it is
        // good enough, the listener is removed.
        shadowOf(locationManager).simulateLocation(better);
        idle();
        assertEquals(bits(45.76), read("DisconnectLocationLatitude"));
        assertEquals("DisconnectLocation|45.76|4.86|" + better.getTime(), lastReply());
        assertTrue("good enough: updates stop", shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void updatesAfterADisconnectionWithTheCardOutSinceTheFirstReadKeepTheService() throws Exception {
        // The card is out from the first read, so no card location was ever saved. A later update
        // must still replace the disconnect location.
        setValue(cardCheck, 0); // no card location was ever saved
        lastKnownFix(45.75, 4.85, 600000, 100);
        disconnect(startAndConnect());
        shadowOf(locationManager).simulateLocation(fix(45.76, 4.86, 0, 10));
        idle();
        assertEquals(bits(45.76), read("DisconnectLocationLatitude"));
    }

    // Commands

    @Test
    public void resetAnswersByTheHolderStateAndEndsTheServiceOnDisconnection() {
        start();
        // The answer depends on the holder state: not connected, connected with the card in, or
        // connected with the card out. Only the last case starts the reset, which writes 87 to
        // option.
        command("ResetPTC");
        assertEquals("ResetPTCNotConnected", lastReply());
        BluetoothGatt gatt = connect();
        command("ResetPTC");
        assertEquals("ResetPTCCardIn", lastReply());
        holderNotifies(gatt, cardCheck, 0);
        command("ResetPTC");
        assertTrue(replies().contains("ResetPTCStart"));
        assertArrayEquals(new byte[] {87}, option.getValue());
        // A disconnection after the reset reports "PTCResetFinished", closes the GATT and stops
        // the service itself.
        disconnect(gatt);
        assertEquals("PTCResetFinished", lastReply());
        assertTrue(shadowOf(gatt).isClosed());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void stopAfterDeleteEndsTheServiceEvenWithNoConnectionLeft() {
        startAndConnect();
        // DeletePTC then StopPTCService must stop the service itself; the test asserts only that
        // stop.
        command("DeletePTC");
        command("StopPTCService");
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void onlyTheAppsOwnComponentsMayCommandTheService() throws Exception {
        start();
        List<String> permissions = new ArrayList<>();
        // Collects the permission of every receiver registered for the command action; there must
        // be exactly one, guarded by PTC_SERVICE.
        for (ShadowApplication.Wrapper receiver : shadowOf(context).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("ActionToPTCService")) {
                permissions.add(receiver.broadcastPermission);
            }
        }
        assertEquals(Collections.singletonList(Manifest.permission.PTC_SERVICE), permissions);
        // Signature protection means only apps signed with the same certificate are granted
        // PTC_SERVICE and can send these commands.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                context.getPackageManager().getPermissionInfo(Manifest.permission.PTC_SERVICE, 0).getProtection());
    }

    @Test
    public void initDataReportsTheHolderStateAndTheCardLocation() {
        Location fix = lastKnownFix(48.85, 2.35, 0, 20);
        BluetoothGatt gatt = startAndConnect();
        holderNotifies(gatt, cardCheck, 0);
        // The reply holds the holder state and battery of 50. An empty location follows as 0.0,
        // 0.0 and time 0, since no disconnection happened. The card location saved at card-out
        // comes last.
        command("InitData");
        assertEquals("InitData|true|false|false|50|0.0|0.0|0|48.85|2.35|" + fix.getTime(), lastReply());
    }

    // Bluetooth changes

    @Test
    public void bluetoothTurningOffDropsTheConnectionAndTurningOnConnectsAgain() {
        BluetoothGatt gatt = startAndConnect();
        // Turning off posts the Bluetooth-inactive notification and closes the open GATT; turning
        // on makes a second connection attempt.
        bluetoothState(BluetoothAdapter.STATE_TURNING_OFF);
        assertEquals(context.getString(R.string.PTCBLEUnactiveTitle), title(PTCService.NOTIF_ID));
        assertTrue(shadowOf(gatt).isClosed());
        bluetoothState(BluetoothAdapter.STATE_ON);
        assertEquals(2, gatts().size());
    }

    @Test
    public void bluetoothTurningOnWithNoHolderPairedLeavesTheServiceWaiting() {
        // With no bond and no DeviceName there is nothing to connect to, so turning Bluetooth on
        // leaves the not-connected notification showing.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        context.deleteFile("DeviceName");
        start();
        bluetoothState(BluetoothAdapter.STATE_ON);
        assertEquals(context.getString(R.string.PTCNotConnectedTitle), title(PTCService.NOTIF_ID));
    }
}

/*
 * Keeps a Bluetooth LE link to one bonded device, tracks the card-presence, charging and battery
 * values it reports, and raises notifications when the card is out or the link drops. System
 * broadcasts and string commands from activities arrive in mReceiver, and GATT events drive a
 * chained setup sequence in mGattCallback. Both feed SetupNotification, which arms or cancels
 * AlarmManager alarms and posts notifications, and GetLastKnownLocation, which records where an
 * event happened and may start high-accuracy updates and geofences. Settings and last locations
 * live in one private file per key through SaveDataIn and GetDataIn. onCreate prepares clients,
 * settings and receivers before onStartCommand promotes the service to the foreground and starts
 * the first connection.
 */
package com.ixrilia.sylvainkirschbaum.proteccard;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * mReceiver and the location and task listeners run on the main thread, while mGattCallback runs
 * on a Bluetooth binder thread, and both read and write the same fields and public static flags.
 * onBind returns null, so the service only works as a started service.
 */
public class PTCService extends Service {

    //Notification
    public static int NOTIF_ID = 103;
    /**
     * These IDs are separate from NOTIF_ID, so the location-off and low-battery alerts stay
     * visible beside the foreground status notification. Every status change reuses NOTIF_ID and
     * so replaces that status notification.
     */
    public static int NOTIF_LOCATION_ID = 101;
    public static int NOTIF_LOWBATTEY_ID = 102;

    /**
     * Public status flags that other classes read. PTC_CONNECTED turns true only after service
     * discovery succeeds, not on the raw link event, and it is cleared on every teardown path.
     */
    public static boolean PTC_CONNECTED = false;
    /**
     * Holds the last card value read or notified: true after a 1 and false after a 0.
     * onCharacteristicRead uses its old value to tell a card that left while the link was down
     * from one that was already out.
     */
    public static boolean PTC_CARD = false;
    public static boolean PTC_CHARGING = false;
    /**
     * Set by the ResetPTC and DeletePTC commands. While it is true, the next disconnected state is
     * handled as the end of an unpairing (bond removed, service stopped) instead of an alert and a
     * reconnect.
     */
    public static boolean PTC_UNSYNCH_REQ = false;
    /**
     * The last battery byte read from the device. It is sent to activities in InitData and
     * compared with 15 for the low-battery alert.
     */
    public static byte PTC_Battery = 0;

    //File name keys
    public static String PREFS_Name = "com.example.appowner.proteccard.PREFS";
    /**
     * These names are passed as the first argument of SaveDataIn and GetDataIn, but storage
     * depends only on the key string. The same key under two of these names therefore reaches the
     * same file, so keys must be unique across all of them.
     */
    public static String PREFS_Device = "com.example.appowner.proteccard.PREFSDevice";
    public static String PREFS_ServiceData = "com.example.appowner.proteccard.PREFSService";
    public static String PREFS_Settings = "com.example.appowner.proteccard.PREFSSettings";
    public static String PREFS_Geofences = "com.example.appowner.proteccard.PREFSGeofences";

    //Location Objects
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * Wall-clock time in ms when the last card-out fix was recorded by GetLastKnownLocation.
     * mLocationCallback only accepts or stops on fixes within 120 s of it. It stays 0 until the
     * first card-out fix arrives.
     */
    private long PTC_CARD_TIMING = 0;
    /**
     * The last location where the card was seen out. onStartCommand restores it from the stored
     * files, and mLocationCallback replaces it with better fixes.
     */
    private Location PTC_CARD_LOCATION;
    /**
     * The time in ms when the last disconnect fix was recorded. The geofence-exit logic compares
     * it with NOTIF_DISCONNCET_TIMING to decide whether the alert is already due.
     */
    private long PTC_DISCO_TIMING = 0;
    /**
     * The last location where the link dropped. It is also the reference point for choosing which
     * comfort zones to watch as geofences.
     */
    private Location PTC_DISCO_LOCATION;
    /**
     * The number of stored zones lying within 350 m of the last disconnect fix. While it is above
     * 0 and the link is down, the disconnect alert is suppressed or cancelled. It is reset to 0 on
     * every reconnect.
     */
    int UserConfortZoneIn = 0;
    private GeofencingClient mGeofencingClient;
    /**
     * Created lazily in SetupGeofence and reused afterwards. Because of that, the single
     * removeGeofences call made on reconnect clears every geofence registered through it.
     */
    private PendingIntent mGeofencePendingIntent;

    //Bluetooth objects
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothLeScanner mBluetoothScanner;
    /**
     * Resolved in onCreate, onStartCommand and on Bluetooth ON, first by matching the stored name
     * against bonded devices, then from the serial by getPTCDeviceBySerial.
     */
    private BluetoothDevice PTCDevice;
    /**
     * Set only on the connected state and used by the commands that write or disconnect. It is
     * nulled on every disconnect, so a non-null value means a link is open or still being set up.
     */
    private BluetoothGatt PTCGatt;
    /**
     * Holds the handle that was left waiting in passive reconnect, so that a later NewReco, a
     * Bluetooth shutdown or onDestroy can close or drop it before starting over.
     */
    private BluetoothGatt PendingGatt;
    /**
     * These characteristics stay null until onServicesDiscovered finds the matching service.
     * ResetPTC writes ProtecCardOption only when PTC_CONNECTED is true, which implies discovery
     * has already filled them.
     */
    private BluetoothGattService ProtecCardService;
    private BluetoothGattCharacteristic ProtecCardPassKey;
    private BluetoothGattCharacteristic ProtecCardCardCheck;
    private BluetoothGattCharacteristic ProtecCardADV;
    private BluetoothGattCharacteristic ProtecCardOption;
    private BluetoothGattCharacteristic ProtecCardBattery;
    private BluetoothGattCharacteristic ProtecCardCharging;
    /**
     * Counts direct reconnect attempts since the last success. It is reset on connect, on NewReco
     * and when Bluetooth turns off, and compared with PERIODIC_MAX_ITERATION in PTCReconnect.
     */
    private int BLEConnectionIterator = 0;
    /**
     * Counts failed reads of the Option characteristic. It is reset to 0 before each setup chain
     * starts, and after 5 retries the link is dropped and reconnected.
     */
    private int BLETry = 0;
    /**
     * Gates the alert and the reconnect on disconnect. StopPTCService and LogOut clear it before
     * disconnecting, so their own disconnect neither alerts nor retries.
     */
    public static boolean BLUETOOTH_ON = false;

    //Broadcast & Intent
    private boolean NotifyActivityOnDestroy = false;

    //Alarm & Delay
    private NotificationManager mNotificationManager;
    private AlarmManager mAlarmManager;
    /**
     * These PendingIntents are created once in onCreate, and every cancel call passes the same
     * objects, so a cancel removes exactly the alarm that was armed.
     */
    private PendingIntent PTCCardOutpendingIntent;
    private PendingIntent PTCDisconnectpendingIntent;
    private PendingIntent RecoPendingIntent;
    /**
     * The card-out alert delay in ms, equal to UserCardOutDelay*1000. The default of 60 s gives
     * 60000.
     */
    public static int NOTIF_CARDOUT_TIMING = 10000;
    /**
     * The disconnect alert delay in ms, equal to UserDisconnectDelay*1000. The default of 300 s
     * gives 300000.
     */
    public static int NOTIF_DISCONNCET_TIMING = 30000;
    /**
     * The delay in ms before the periodic reconnect alarm once direct retries are used up. It
     * equals PERIODIC_MAX_ITERATION*30 + 600000, so the default of 14 tries gives 600420.
     */
    public static int PERIODIC_CONNECT_TIMING = 120000;
    /**
     * The number of immediate reconnect tries, equal to ceil(UserDisconnectDelay/30)+4. A 300 s
     * delay gives 10+4 = 14, and a 0 s delay gives 4.
     */
    public static int PERIODIC_MAX_ITERATION = 3;
    private static String NOTIF_CHANNEL_NOSOUND = "PTCServiceNotifNoSound"; //Used only for Android O and more NotificationChannel
    /**
     * Each kind of alert has its own channel. On Android O and later the sound comes from the
     * channel, so the user can tune each kind separately in system settings.
     */
    private static String NOTIF_CHANNEL_STD = "PTCServiceStdNotif";
    private static String NOTIF_CHANNEL_CARDOUT = "PTCServiceNotifCardOut";
    private static String NOTIF_CHANNEL_DISCO = "PTCServiceNotifDisco";
    private static String NOTIF_CHANNEL_LOWBATT = "PTCServiceNotifLowBatt";

    //User message param
    private static final int CONTEXT_ONREAD = 0;
    private static final int CONTEXT_ONCHANGED = 1;
    /**
     * These are selectors for SetupNotification. GetLastKnownLocation only stores a fix for
     * REASON_CARD_OUT and REASON_DISCONNECT.
     */
    private  static final int REASON_CONNECT = 0;
    private  static final int REASON_DISCONNECT = 1;
    private  static final int REASON_CARD_IN = 2;
    private  static final int REASON_CARD_OUT = 3;
    private  static final int REASON_CHARGING = 4;
    private  static final int REASON_UNCHARGING = 5;
    private  static final int REASON_BATTERY_LOW = 6;
    private  static final int REASON_GEOFENCE_ENTER = 7;
    private  static final int REASON_GEOFENCE_EXIT = 8;

    //User altertes parameter
    public static SharedPreferences UserData;
    /**
     * These defaults match the ones onCreate passes to GetDataIn. A delay of 0 makes
     * SetupNotification alert immediately instead of arming an alarm.
     */
    private Boolean UserCardOutSwitch = true;
    private int UserCardOutDelay = 60;
    private int UserCardOutRingIndex = 0;
    private Boolean UserDisconnectSwitch = true;
    private int UserDisconnectDelay = 300;
    private int UserDisconnectRingIndex = 0;
    private Boolean UserLowBattSwitch = true;
    private int UserLowBattRingIndex = 0;
    /**
     * Index 0 is a placeholder meaning the system default notification sound. The other entries
     * become android.resource URIs, so the ring index settings must stay within 0..12.
     */
    private int [] RingRefArray = {0,R.raw.demonstrative,R.raw.happy_ending,R.raw.inquisitivenessg,R.raw.insistently,R.raw.long_chime_sound,R.raw.office_2,R.raw.oringz,R.raw.sms,R.raw.wake_up,R.raw.water_drop,R.raw.what_friends_are_for,R.raw.winterwave};

    /**
     * The comfort zones. Each is a Location whose "Name" extra becomes the geofence request id.
     * The list is loaded from files in onCreate and replaced in memory by NewGeofenceArrayS.
     */
    private List<Location> GeofenceLocations = new ArrayList<>();

    //BroadCast actions from system. Update Bluetooth status , location mode - status and relay Actions from Activities
    public BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("broadcast", "onReceive Action: " + intent.getAction());
            SaveToLog("broadcast", "onReceive Action: " + intent.getAction());
            // An extra missing from the intent yields BluetoothAdapter.ERROR, which matches no
            // case, so it is ignored.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.i("broadcast","onReceive BLE Action: OFF");
                        BLUETOOTH_ON = false;
                        sendToActivity("Disconnected");
                        break;
                    // Tears the link down while the adapter is going away. PTC_CONNECTED and
                    // BLUETOOTH_ON are cleared first, so a disconnect callback that still arrives
                    // skips both the alert and PTCReconnect. The retry budget is also restored for
                    // when Bluetooth returns.
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.i("broadcast","onReceive BLE Action: Turning OFF");
                        BLUETOOTH_ON = false;
                        PTC_CONNECTED = false;
                        if (PTCGatt != null) {
                            PTCGatt.close();
                            PTCGatt = null;
                        }
                        if (PendingGatt != null){
                            PendingGatt = null;
                        }
                        BLEConnectionIterator = 0;
                        if (mAlarmManager != null){
                            mAlarmManager.cancel(PTCDisconnectpendingIntent);
                            if (RecoPendingIntent!= null){
                                mAlarmManager.cancel(RecoPendingIntent);
                                Log.i("Notification","Delete reco intent");
                            }
                        }
                        // The disconnect is recorded here because the GATT disconnect branch only
                        // fetches a location while PTC_CONNECTED is true, and that flag was just
                        // cleared.
                        GetLastKnownLocation(REASON_DISCONNECT);
                        mNotificationManager.notify(NOTIF_ID, getServiceNotification(getString(R.string.PTCBLEUnactiveTitle),getString(R.string.PTCBLEUnactiveContent), RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),NOTIF_CHANNEL_STD));
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.i("broadcast","onReceive BLE Action: Turning On");
                        break;
                    // Fetches the adapter and scanner again, looks up the device by its stored
                    // name if it is not known yet, then connects. When several bonded names
                    // contain the stored name, the last one iterated wins.
                    case BluetoothAdapter.STATE_ON:
                        Log.i("broadcast","onReceive BLE Action: ON");
                        BLUETOOTH_ON = true;
                        mBluetoothAdapter = mBluetoothManager.getAdapter();
                        mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
                        if (PTCDevice == null) {
                            if (GetDataIn(PREFS_Device, "DeviceName", null) != null) {
                                Set<BluetoothDevice> lBondedDevice = mBluetoothAdapter.getBondedDevices();
                                for (BluetoothDevice currentDevice : lBondedDevice) {
                                    Log.i("Bonded devices", currentDevice.getName());
                                    if (currentDevice.getName().contains(GetDataIn(PREFS_Device, "DeviceName", null))) {
                                        Log.i("Bonded Found", currentDevice.getName());
                                        PTCDevice = currentDevice;
                                    }
                                }
                            }
                            PTCConnect();
                        }
                        else {
                            PTCConnect();
                        }
                        // Shows a silent not-connected status until service discovery sets
                        // PTC_CONNECTED and the status moves on.
                        mNotificationManager.notify(NOTIF_ID, getServiceNotification(getString(R.string.PTCNotConnectedTitle),getString(R.string.PTCNotConnectedContent)));
                        break;
                }
            }
            // Reads the system location mode. OFF posts a separate alert under NOTIF_LOCATION_ID,
            // and any other mode removes it. If the setting cannot be read, the state stays 0 and
            // is only logged.
            if (intent.getAction().equals(LocationManager.MODE_CHANGED_ACTION)) {
                int state = 0;
                try {
                    state = Settings.Secure.getInt(getApplicationContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
                    if (state == Settings.Secure.LOCATION_MODE_OFF){
                        mNotificationManager.notify(NOTIF_LOCATION_ID, getServiceNotification(getString(R.string.PTCLocationOffTitle),getString(R.string.PTCLocationOffContent),RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),NOTIF_CHANNEL_STD));
                    }
                    else{
                        mNotificationManager.cancel(NOTIF_LOCATION_ID);
                    }
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                Log.i("LocationChanged","onReceive: " + state);
                SaveToLog("LocationChanged","onReceive: " + state);
            }
            if (intent.getAction().equals("ActionToPTCService")) {
                Log.i("broadcast","onReceive: " + intent.getStringExtra("data"));
                SaveToLog("broadcast","onReceive: " + intent.getStringExtra("data"));
                // BLUETOOTH_ON is cleared before disconnecting, so the disconnect callback for
                // this link neither alerts nor reconnects before stopSelf runs.
                if (intent.getStringExtra("data").equalsIgnoreCase("StopPTCService")) {
                    if (PTCGatt != null) {
                        BLUETOOTH_ON = false;
                        PTCGatt.disconnect();
                        PTCGatt.close();
                        PTCGatt = null;
                    }
                    stopSelf();
                }
                // The reset is only accepted while the link is up and the card is out. Each
                // outcome is reported to activities as ResetPTCNotConnected, ResetPTCCardIn or
                // ResetPTCStart.
                if (intent.getStringExtra("data").equalsIgnoreCase("ResetPTC")) {
                    if (!PTC_CONNECTED || PTCGatt == null){
                        sendToActivity("ResetPTCNotConnected");
                    }
                    else {
                        if (!PTC_CARD) {
                            sendToActivity("ResetPTCStart");
                            // The flag is set before the write, so the disconnect that follows
                            // goes to the unpairing branch of onConnectionStateChange. That branch
                            // reports PTCResetFinished, removes the bond and stops the service.
                            PTC_UNSYNCH_REQ = true;
                            ProtecCardOption.setValue(new byte[]{87});
                            PTCGatt.writeCharacteristic(ProtecCardOption);
                        }
                        else{
                            sendToActivity("ResetPTCCardIn");
                        }
                    }
                }
                // Needs an open handle. The flag routes any resulting disconnect callback into the
                // unpairing branch rather than the alert and reconnect path.
                if (intent.getStringExtra("data").equalsIgnoreCase("DeletePTC") && PTCGatt != null){
                    PTC_UNSYNCH_REQ = true;
                    PTCGatt.disconnect();
                    if (PTCGatt != null){
                        PTCGatt.close();
                        PTCGatt = null;
                    }
                }
                if (intent.getStringExtra("data").equalsIgnoreCase("LogOut")) {
                    if (PTCGatt != null) {
                        BLUETOOTH_ON = false;
                        PTCGatt.disconnect();
                        PTCGatt.close();
                        PTCGatt = null;
                    }
                    // After 500 ms, the Timer's own thread broadcasts LogOutTrue and stops the
                    // service. The link was already closed synchronously above.
                    Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent eintent = new Intent("ActionFromPTCService");
                            eintent.putExtra("data", "LogOutTrue");
                            sendBroadcast(eintent);
                            stopSelf();
                        }
                    }, 500);
                }
                // Runs only when the device is known and not connected. It restores the full
                // direct-retry budget and drops the passive handle, so PTCConnect starts a fresh
                // attempt sequence.
                if (intent.getStringExtra("data").equalsIgnoreCase("NewReco") && PTCDevice != null && !PTC_CONNECTED) {
                        BLEConnectionIterator = 0;
                        if (PendingGatt != null) {
                            PendingGatt.close();
                            PendingGatt = null;
                        }
                        PTCConnect();
                }
                // Replies with
                // InitData|connected|card|charging|battery|discoLat|discoLong|discoTime|cardLat|cardLong|cardTime.
                // A missing location is sent as 0.0, 0.0, 0.
                if (intent.getStringExtra("data").equalsIgnoreCase("InitData")){
                    Double CardLat = 0.0;
                    Double CardLong = 0.0;
                    long CardTime = 0;
                    Double PTCLat = 0.0;
                    Double PTCLong = 0.0;
                    long PTCTime = 0;


                    if (PTC_CARD_LOCATION != null) {
                        CardLat = PTC_CARD_LOCATION.getLatitude();
                        CardLong = PTC_CARD_LOCATION.getLongitude();
                        CardTime = PTC_CARD_LOCATION.getTime();
                    }
                    if (PTC_DISCO_LOCATION != null) {
                        PTCLat = PTC_DISCO_LOCATION.getLatitude();
                        PTCLong = PTC_DISCO_LOCATION.getLongitude();
                        PTCTime = PTC_DISCO_LOCATION.getTime();
                    }
                    sendToActivity("InitData|" + PTC_CONNECTED + "|" + PTC_CARD + "|" + PTC_CHARGING + "|" + PTC_Battery + "|" + PTCLat + "|" + PTCLong + "|" + PTCTime + "|" + CardLat + "|" + CardLong + "|" + CardTime);
                }
                // The state is rechecked when the command arrives. If the card went back in during
                // the delay, or alerts were switched off, nothing is shown.
                if (intent.getStringExtra("data").equalsIgnoreCase("NotifCardOut")){
                    if (!PTC_CARD && UserCardOutSwitch) {
                        Uri PTCCardSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        if (UserCardOutRingIndex != 0){
                            PTCCardSoundURI = Uri.parse("android.resource://" + getPackageName() + "/" + RingRefArray[UserCardOutRingIndex]);
                        }
                        mNotificationManager.notify(NOTIF_ID, getServiceNotification(getString(R.string.PTCCardOutTitle), getString(R.string.PTCCardOutContent), PTCCardSoundURI, NOTIF_CHANNEL_CARDOUT));
                    }
                }
                // Alerts only if the link is still down, alerts are on and no comfort zone
                // contains the disconnect point.
                if (intent.getStringExtra("data").equalsIgnoreCase("NotifDisconnect")){
                    if (!PTC_CONNECTED && UserDisconnectSwitch && UserConfortZoneIn == 0) {
                        Uri PTCDiscoSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        if (UserDisconnectRingIndex != 0){
                            PTCDiscoSoundURI = Uri.parse("android.resource://" + getPackageName() + "/" + RingRefArray[UserDisconnectRingIndex]);
                        }
                        mNotificationManager.notify(NOTIF_ID, getServiceNotification(getString(R.string.PTCNotConnectedTitle),getString(R.string.PTCNotConnectedContent), PTCDiscoSoundURI, NOTIF_CHANNEL_DISCO));
                    }
                }
                //Read user data
                if (intent.getStringExtra("data").contains("UserCardOutSwitch")){
                    String data = intent.getStringExtra("data");
                    String[] adata = data.split("\\|");
                    UserCardOutSwitch = Boolean.valueOf(adata[1]);
                    Log.i("UserCardOutSwitch","onReceive: "+ String.valueOf(UserCardOutSwitch));
                }
                // For example, UserCardOutDelay|45 sets NOTIF_CARDOUT_TIMING to 45000 ms.
                if (intent.getStringExtra("data").contains("UserCardOutDelay")){
                    String data = intent.getStringExtra("data");
                    String[] adata = data.split("\\|");
                    UserCardOutDelay = Integer.parseInt(adata[1]);
                    NOTIF_CARDOUT_TIMING = UserCardOutDelay*1000;
                    Log.i("UserCardOutDelay","onReceive: " + UserCardOutDelay);
                }
                if (intent.getStringExtra("data").contains("UserCardOutRingIndex")){
                    String data = intent.getStringExtra("data");
                    String[] adata = data.split("\\|");
                    UserCardOutRingIndex = Integer.parseInt(adata[1]);
                    Log.i("UserCardOutDelay","onReceive: " + UserCardOutRingIndex);
                }
                if (intent.getStringExtra("data").contains("UserDisconnectSwitch")){
                    String data = intent.getStringExtra("data");
                    String[] adata = data.split("\\|");
                    UserDisconnectSwitch = Boolean.valueOf(adata[1]);
                    Log.i("UserDisconnectSwitch","onReceive: "+ String.valueOf(UserDisconnectSwitch));
                }
                // For example, UserDisconnectDelay|90 gives 90000 ms, ceil(3)+4 = 7 direct retries
                // and 7*30+600000 = 600210 ms before the periodic reconnect alarm.
                if (intent.getStringExtra("data").contains("UserDisconnectDelay")){
                    String data = intent.getStringExtra("data");
                    String[] adata = data.split("\\|");
                    UserDisconnectDelay = Integer.parseInt(adata[1]);
                    Log.i("UserDisconnectDelay","onReceive: " + UserDisconnectDelay);
                    NOTIF_DISCONNCET_TIMING = UserDisconnectDelay*1000;
                    PERIODIC_MAX_ITERATION = ((int) Math.ceil(UserDisconnectDelay/30.0))+4;
                    PERIODIC_CONNECT_TIMING = (PERIODIC_MAX_ITERATION*30)+600000;
                }
                if (intent.getStringExtra("data").contains("UserDisconnectRingIndex")){
                    String data = intent.getStringExtra("data");
                    String[] adata = data.split("\\|");
                    UserDisconnectRingIndex = Integer.parseInt(adata[1]);
                    Log.i("UserDisconnectRingIndex","onReceive: " + UserDisconnectRingIndex);
                }
                if (intent.getStringExtra("data").contains("UserLowBattSwitch")){
                    String data = intent.getStringExtra("data");
                    String[] adata = data.split("\\|");
                    UserLowBattSwitch = Boolean.valueOf(adata[1]);
                    Log.i("UserLowBattSwitch","onReceive: "+ String.valueOf(UserLowBattSwitch));
                }
                if (intent.getStringExtra("data").contains("UserLowBattRingIndex")){
                    String data = intent.getStringExtra("data");
                    String[] adata = data.split("\\|");
                    UserLowBattRingIndex = Integer.parseInt(adata[1]);
                    Log.i("UserLowBattRingIndex","onReceive: " + UserLowBattRingIndex);
                }
                if (intent.getStringExtra("data").contains("GeofenceEnter")){
                    String data = intent.getStringExtra("data");
                    String[] adata = data.split("\\|");
                }
                // Expects GeofenceExit|name. The zone count is decremented but never below 0, and
                // that geofence is unregistered. SetupNotification then alerts or arms the alarm
                // only if no zone is left and the link is still down.
                if (intent.getStringExtra("data").contains("GeofenceExit")){
                    String data = intent.getStringExtra("data");
                    String[] adata = data.split("\\|");
                    String [] GeofenceName;
                    GeofenceName = new String[1];
                    GeofenceName[0] = adata[1];
                    if (UserConfortZoneIn > 0){
                        UserConfortZoneIn--;
                    }
                    DeleteGeofence(GeofenceName);
                    SetupNotification(REASON_GEOFENCE_EXIT,CONTEXT_ONCHANGED);
                }
                // Expects NewGeofenceArrayS followed by triples of lat|long|name, so the part
                // count must be 1+3k or parsing throws. The list is replaced in memory only, and
                // registered geofences change at the next disconnect fix.
                if (intent.getStringExtra("data").startsWith("NewGeofenceArrayS")){
                    GeofenceLocations.clear();
                    String data = intent.getStringExtra("data");
                    String[] adata = data.split("\\|");
                    if (adata.length > 1) {
                        for (int i = 1; i<adata.length; i=i+3){
                            Location GeofenceLocation = new Location("");
                            GeofenceLocation.setLatitude(Double.parseDouble(adata[i]));
                            GeofenceLocation.setLongitude(Double.parseDouble(adata[i+1]));
                            Bundle LocName = new Bundle();
                            LocName.putCharSequence("Name",adata[i+2]);
                            GeofenceLocation.setExtras(LocName);
                            GeofenceLocations.add(GeofenceLocation);
                            Log.i("NewGeofenceArray","onReceive: " + GeofenceLocation );
                        }
                    }
                }
            }


        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("Service","onCreate: Created ");

        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Each channel is created only if it is missing, so any sound or importance the user set
        // on an existing channel survives service restarts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (mNotificationManager.getNotificationChannel(NOTIF_CHANNEL_NOSOUND) == null){
                Log.i("Notification Channel","onCreate: ");
                SaveToLog("Notification Channel","onCreate: ");
                // The silent status channel has low importance and no sound. It carries the
                // foreground notification and every status text.
                NotificationChannel mChannelNosound = new NotificationChannel(NOTIF_CHANNEL_NOSOUND,"Protec.Card", NotificationManager.IMPORTANCE_LOW);
                mChannelNosound.setSound(null,null);
                mChannelNosound.setShowBadge(false);
                mNotificationManager.createNotificationChannel(mChannelNosound);
            }

            if (mNotificationManager.getNotificationChannel(NOTIF_CHANNEL_STD) == null){
                NotificationChannel mChannelPTCStdNotif = new NotificationChannel(NOTIF_CHANNEL_STD,getString(R.string.PTCNotifStdNotifName),NotificationManager.IMPORTANCE_DEFAULT);
                mChannelPTCStdNotif.setShowBadge(false);
                mNotificationManager.createNotificationChannel(mChannelPTCStdNotif);
            }

            if (mNotificationManager.getNotificationChannel(NOTIF_CHANNEL_CARDOUT) == null){
                NotificationChannel mChannelPTCCardOut = new NotificationChannel(NOTIF_CHANNEL_CARDOUT,getString(R.string.PTCNotifCardOutName),NotificationManager.IMPORTANCE_DEFAULT);
                mChannelPTCCardOut.setShowBadge(false);
                mNotificationManager.createNotificationChannel(mChannelPTCCardOut);
            }

            if (mNotificationManager.getNotificationChannel(NOTIF_CHANNEL_DISCO) == null){
                NotificationChannel mChannelPTCDisco = new NotificationChannel(NOTIF_CHANNEL_DISCO,getString(R.string.PTCNotifDiscoName),NotificationManager.IMPORTANCE_DEFAULT);
                mChannelPTCDisco.setShowBadge(false);
                mNotificationManager.createNotificationChannel(mChannelPTCDisco);
            }

            if (mNotificationManager.getNotificationChannel(NOTIF_CHANNEL_LOWBATT) == null){
                NotificationChannel mChannelPTCLowBatt = new NotificationChannel(NOTIF_CHANNEL_LOWBATT,getString(R.string.PTCNotifLowBattName),NotificationManager.IMPORTANCE_DEFAULT);
                mChannelPTCLowBatt.setShowBadge(false);
                mNotificationManager.createNotificationChannel(mChannelPTCLowBatt);
            }
        }
        // All three alarm PendingIntents use request code 0, but they target different receiver
        // classes, so they stay distinct. FLAG_UPDATE_CURRENT keeps one of each.
        mAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent PTCCardOutIntent = new Intent(this,PTCAlarmCardOut.class);
        PTCCardOutpendingIntent = PendingIntent.getBroadcast(this,0,PTCCardOutIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        Intent PTCDisconnectIntent = new Intent(this,PTCAlarmDisconnect.class);
        PTCDisconnectpendingIntent = PendingIntent.getBroadcast(this,0,PTCDisconnectIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        Intent PTCRecoIntent = new Intent(this,PTCPeriodicConnect.class);
        RecoPendingIntent = PendingIntent.getBroadcast(this,0,PTCRecoIntent,PendingIntent.FLAG_UPDATE_CURRENT);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mGeofencingClient = LocationServices.getGeofencingClient(this);

        // Settings come from the per-key files with the same defaults as the fields. The derived
        // timings use the same formulas as the UserDisconnectDelay command.
        UserData = getSharedPreferences(PREFS_Name, Context.MODE_PRIVATE);
        UserCardOutSwitch = GetDataIn(PREFS_Settings,"UserCardOutSwitch",true);
        UserCardOutDelay = GetDataIn(PREFS_Settings,"UserCardOutDelay",60);
        NOTIF_CARDOUT_TIMING = UserCardOutDelay*1000;
        UserCardOutRingIndex = GetDataIn(PREFS_Settings,"UserCardOutRingIndex",0);
        UserDisconnectSwitch = GetDataIn(PREFS_Settings,"UserDisconnectSwitch",true);
        UserDisconnectDelay = GetDataIn(PREFS_Settings,"UserDisconnectDelay",300);
        NOTIF_DISCONNCET_TIMING = UserDisconnectDelay*1000;
        PERIODIC_MAX_ITERATION = ((int) Math.ceil(UserDisconnectDelay/30.0))+4;
        PERIODIC_CONNECT_TIMING = (PERIODIC_MAX_ITERATION*30)+600000;
        UserDisconnectRingIndex = GetDataIn(PREFS_Settings,"UserDisconnectRingIndex",0);
        UserLowBattSwitch = GetDataIn(PREFS_Settings,"UserLowBattSwitch",true);
        UserLowBattRingIndex = GetDataIn(PREFS_Settings,"UserLowBattRingIndex",0);
        Log.i("UserData Init","onCreate: " + UserCardOutSwitch + "|" + UserCardOutDelay + "|" + UserCardOutRingIndex + "|" + UserDisconnectSwitch + "|" + UserDisconnectDelay + "|" + UserDisconnectRingIndex + "|" + UserLowBattSwitch + "|" + UserLowBattRingIndex);

        // Stored zones are read as GeofenceCount followed by GeofenceNLat, GeofenceNLong and
        // GeofenceNName for each index, with coordinates kept as raw double bits. A missing
        // coordinate file gives bits 0, which is 0.0.
        int GeofenceCount = GetDataIn(PREFS_Geofences,"GeofenceCount",0);
        for (int iterator = 0; iterator < GeofenceCount; iterator++){
            Location GeofenceLocation = new Location("");
            GeofenceLocation.setLatitude(Double.longBitsToDouble(GetDataIn(PREFS_Geofences,"Geofence" + iterator + "Lat",0L)));
            GeofenceLocation.setLongitude(Double.longBitsToDouble(GetDataIn(PREFS_Geofences,"Geofence" + iterator + "Long",0L)));
            Bundle GeofenceName = new Bundle();
            GeofenceName.putCharSequence("Name",GetDataIn(PREFS_Geofences,"Geofence" + iterator + "Name",""));
            GeofenceLocation.setExtras(GeofenceName);
            Log.i("LoadData","Geofence onCreate: " + GeofenceLocation);
            GeofenceLocations.add(GeofenceLocation);
        }

        // The app-command filter requires the sender to hold PTC_SERVICE, while the system actions
        // are registered without a permission.
        IntentFilter bFilter = new IntentFilter("ActionToPTCService");
        registerReceiver(mReceiver,bFilter,Manifest.permission.PTC_SERVICE,null);
        IntentFilter BleFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver,BleFilter);
        IntentFilter LocationFilter = new IntentFilter(LocationManager.MODE_CHANGED_ACTION);
        registerReceiver(mReceiver,LocationFilter);


        mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        mBluetoothScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // Looks the device up by its stored name among the bonded devices. A null stored name
        // means no device was ever saved, and then nothing is resolved.
        if (GetDataIn(PREFS_Device,"DeviceName",null) != null) {
            Set<BluetoothDevice> lBondedDevice = mBluetoothAdapter.getBondedDevices();
            for (BluetoothDevice currentDevice : lBondedDevice) {
                Log.i("Bonded devices", currentDevice.getName());
                if (currentDevice.getName().contains(GetDataIn(PREFS_Device, "DeviceName", null))) {
                    Log.i("Bonded Found", currentDevice.getName());
                    PTCDevice = currentDevice;
                }
            }
        }

        //If Bluetooth has been disabled
        if ( PTCDevice == null && GetDataIn(PREFS_Device,"DeviceName",null) != null){
            // Rebuilds the device from its address computed from the stored name, for when the
            // bonded lookup found nothing.
            PTCDevice = getPTCDeviceBySerial(GetDataIn(PREFS_Device,"DeviceName",null));
        }

    }

    @Override
    public int onStartCommand(Intent intent,int flags, int startId) {
        // startForeground runs first on every start, so the service becomes a foreground service
        // before any Bluetooth work begins.
        startForeground(NOTIF_ID, getServiceNotification(getString(R.string.PTCNotConnectedTitle), getString(R.string.PTCNotConnectedContent)));
        IS_SERVICE_RUNNING = true;
        // Connects only if the adapter is on and a device name is stored. Otherwise the user sees
        // the Bluetooth-inactive status, and the STATE_ON broadcast connects later.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            BLUETOOTH_ON = true;
            if (GetDataIn(PREFS_Device,"DeviceName",null) != null) {
                Set<BluetoothDevice> lBondedDevice = mBluetoothAdapter.getBondedDevices();
                for (BluetoothDevice currentDevice : lBondedDevice) {
                    Log.i("Bonded devices", currentDevice.getName());
                    if (currentDevice.getName().contains(GetDataIn(PREFS_Device, "DeviceName", null))) {
                        Log.i("Bonded Found", currentDevice.getName());
                        PTCDevice = currentDevice;
                    }
                }
                PTCConnect();
            }
        } else {
            // Request user to enable Bluetooth.
            Log.i("BLE enabled","Requested user enables Bluetooth. Try starting the scan again.");
            mNotificationManager.notify(NOTIF_ID, getServiceNotification(getString(R.string.PTCBLEUnactiveTitle),getString(R.string.PTCBLEUnactiveContent)));
            BLUETOOTH_ON = false;
        }
        // All three values must be non-zero to count as stored. Because coordinates are raw double
        // bits, a coordinate of exactly 0.0 also reads as absent. The stored fix is always sent to
        // activities, but it only fills the field when the field is still null.
        if (GetDataIn(PREFS_ServiceData,"CardLocationLatitude", 0L) != 0L && GetDataIn(PREFS_ServiceData,"CardLocationLongitude", 0L) != 0L && GetDataIn(PREFS_ServiceData,"CardLocationTime", 0L) != 0L){
            Double dLat = Double.longBitsToDouble(GetDataIn(PREFS_ServiceData,"CardLocationLatitude", 0L));
            Double dLong = Double.longBitsToDouble(GetDataIn(PREFS_ServiceData,"CardLocationLongitude", 0L));
            long dTime = GetDataIn(PREFS_ServiceData,"CardLocationTime", 0L);
            if (PTC_CARD_LOCATION == null) {
                PTC_CARD_LOCATION = new Location("");
                PTC_CARD_LOCATION.setLatitude(dLat);
                PTC_CARD_LOCATION.setLongitude(dLong);
                PTC_CARD_LOCATION.setTime(dTime);
            }
            sendToActivity("CardLocation|" + dLat + "|" + dLong + "|" + dTime);
            Log.i("InitDataService", "onStartCommand: " + dLat + "|" + dLong + "|" + dTime);
        }
        if (GetDataIn(PREFS_ServiceData,"DisconnectLocationLatitude", 0L) != 0L && GetDataIn(PREFS_ServiceData,"DisconnectLocationLongitude", 0L) != 0L && GetDataIn(PREFS_ServiceData,"DisconnectLocationTime", 0L) != 0L) {
            Double dLat = Double.longBitsToDouble(GetDataIn(PREFS_ServiceData,"DisconnectLocationLatitude", 0L));
            Double dLong = Double.longBitsToDouble(GetDataIn(PREFS_ServiceData,"DisconnectLocationLongitude", 0L));
            long dTime = GetDataIn(PREFS_ServiceData,"DisconnectLocationTime", 0L);
            if (PTC_DISCO_LOCATION == null) {
                PTC_DISCO_LOCATION = new Location("");
                PTC_DISCO_LOCATION.setLatitude(dLat);
                PTC_DISCO_LOCATION.setLongitude(dLong);
                PTC_DISCO_LOCATION.setTime(dTime);
            }
            sendToActivity("DisconnectLocation|" + dLat + "|" + dLong + "|" + dTime);
            Log.i("InitDataService", "onStartCommand: " + dLat + "|" + dLong + "|" + dTime);
        }
        // START_STICKY asks the system to recreate the service after it is killed. The restart
        // delivers a null intent, and this method never reads its intent.
        return START_STICKY;
    }

    //Get the notification when the Service is started
    private Notification getServiceNotification(String title, String text) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        return new NotificationCompat.Builder(this,NOTIF_CHANNEL_NOSOUND)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.pictohc192)
                .setTicker("Protec.Card")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build();
    }

    /**
     * Builds an alert on the given channel with the given sound. On Android O and later the
     * channel's own sound is the one played. ChannelID must name one of the channels created in
     * onCreate.
     */
    private Notification getServiceNotification(String title, String text, Uri sound, String ChannelID) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i("Notification soudn", "Notif sound: " + RingtoneManager.getRingtone(this, mNotificationManager.getNotificationChannel(ChannelID).getSound()).getTitle(this));
            SaveToLog("Notification soudn", "Notif sound: " +RingtoneManager.getRingtone(this, mNotificationManager.getNotificationChannel(ChannelID).getSound()).getTitle(this));
        }
        return new NotificationCompat.Builder(this,ChannelID)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.pictohc192)
                .setSound(sound)
                .setTicker("Protec.Card")
                .setPriority(Notification.PRIORITY_DEFAULT)
                .build();
    }
    //Updates alarms, location tracking and notifications for the given event
    private void SetupNotification(int reason, int context)
    {
        // The context argument only changes the REASON_CARD_OUT case. Every other reason acts the
        // same whether the value was read or changed.
        switch (reason){
            case REASON_CONNECT : //Connected
                Log.i("NotificationManager","SetupNotification: Connect");
                SaveToLog("NotificationManager","SetupNotification: Connect");
                // Reconnecting cancels the pending disconnect alert. Location updates stop only if
                // the card is in, because a card-out fix may still be improving.
                mAlarmManager.cancel(PTCDisconnectpendingIntent);
                if (PTC_CARD) {
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                }
                if (mGeofencePendingIntent != null) {
                    mGeofencingClient.removeGeofences(mGeofencePendingIntent).addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Log.i("GeofenceDelete", "onSuccess: all");
                            SaveToLog("GeofenceDelete", "onSuccess: all");
                        }
                    });
                }
                // The zone count is reset and every stored zone is also removed by name. This
                // covers geofences registered before mGeofencePendingIntent existed in this
                // instance.
                UserConfortZoneIn = 0;
                for (Location LocToDelete : GeofenceLocations){
                    String[] ConfortZoneName = {LocToDelete.getExtras().getCharSequence("Name").toString()};
                    DeleteGeofence(ConfortZoneName);
                }
                break;
            case REASON_DISCONNECT : //Disconnected
                Log.i("NotificationManager","SetupNotification: Disconnect");
                 SaveToLog("NotificationManager", "SetupNotification: Disconnect");
                // With alerts on and a delay, the alarm fires at now+NOTIF_DISCONNCET_TIMING. A
                // delay of 0 alerts immediately, and with alerts off only the silent status
                // changes.
                if (UserDisconnectSwitch) {
                    if (UserDisconnectDelay!=0){
                        mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + NOTIF_DISCONNCET_TIMING, PTCDisconnectpendingIntent);
                    }
                    else{
                        Uri PTCDiscoSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        if (UserDisconnectRingIndex != 0){
                            PTCDiscoSoundURI = Uri.parse("android.resource://" + getPackageName() + "/" + RingRefArray[UserDisconnectRingIndex]);
                        }
                        mNotificationManager.notify(NOTIF_ID, getServiceNotification(getString(R.string.PTCNotConnectedTitle),getString(R.string.PTCNotConnectedContent), PTCDiscoSoundURI, NOTIF_CHANNEL_DISCO));
                    }
                }
                else {
                    mNotificationManager.notify(NOTIF_ID, getServiceNotification(getString(R.string.PTCNotConnectedTitle), getString(R.string.PTCNotConnectedContent)));
                }
                break;
            case REASON_CARD_IN : //CardIn
                Log.i("NotificationManager","SetupNotification: CardIn");
                SaveToLog("NotificationManager", "SetupNotification: CardIn");
                // A reinserted card cancels the pending card-out alarm and stops the location
                // updates started for the card-out fix.
                mAlarmManager.cancel(PTCCardOutpendingIntent);
                mNotificationManager.notify(NOTIF_ID,getServiceNotification(getString(R.string.PTCSecuredTitle),getString(R.string.PTCSecuredContent)));
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                break;
            case REASON_CARD_OUT : //CardOut
                Log.i("NotificationManager","SetupNotification: CardOut");
                SaveToLog("NotificationManager", "SetupNotification: CardOut");
                // A live card-out arms the alarm or alerts at once. A value read right after
                // connecting only updates the status text, because the card was already out.
                if (context == CONTEXT_ONCHANGED) {
                    if (UserCardOutSwitch) {
                        if (UserCardOutDelay != 0) {
                            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + NOTIF_CARDOUT_TIMING, PTCCardOutpendingIntent);
                        }
                        else {
                            Uri PTCCardSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                            if (UserCardOutRingIndex != 0){
                                PTCCardSoundURI = Uri.parse("android.resource://" + getPackageName() + "/" + RingRefArray[UserCardOutRingIndex]);
                            }
                            mNotificationManager.notify(NOTIF_ID, getServiceNotification(getString(R.string.PTCCardOutTitle), getString(R.string.PTCCardOutContent), PTCCardSoundURI, NOTIF_CHANNEL_CARDOUT));
                        }
                    }
                    else {
                        mNotificationManager.notify(NOTIF_ID, getServiceNotification(getString(R.string.PTCCardOutTitle), getString(R.string.PTCCardOutContent)));
                    }
                }
                else if (context == CONTEXT_ONREAD){
                    mNotificationManager.notify(NOTIF_ID, getServiceNotification(getString(R.string.PTCCardOutTitle), getString(R.string.PTCCardOutContent)));
                }
                break;
            case REASON_CHARGING : //Charging
                Log.i("NotificationManager","SetupNotification: Charging");
                // Charging cancels any pending card-out alarm and replaces the status text with
                // the charging text.
                mAlarmManager.cancel(PTCCardOutpendingIntent);
                mNotificationManager.notify(NOTIF_ID,getServiceNotification(getString(R.string.PTCChargingTitle),getString(R.string.PTCChargingContent)));
                sendToActivity("Charging");
                break;
            case REASON_UNCHARGING : //Uncharging
                Log.i("NotificationManager","SetupNotification: Unchagrging");
                // After charging ends, the status text falls back to secured or card-out according
                // to PTC_CARD.
                sendToActivity("Uncharging");
                if (PTC_CARD){
                    mNotificationManager.notify(NOTIF_ID,getServiceNotification(getString(R.string.PTCSecuredTitle),getString(R.string.PTCSecuredContent)));
                }
                else {
                    mNotificationManager.notify(NOTIF_ID,getServiceNotification(getString(R.string.PTCCardOutTitle),getString(R.string.PTCCardOutContent)));
                }
                break;
            // The low-battery alert uses its own ID, so it sits beside the status notification
            // instead of replacing it.
            case REASON_BATTERY_LOW :
                Uri PTCCardSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (UserLowBattRingIndex != 0){
                    PTCCardSoundURI = Uri.parse("android.resource://" + getPackageName() + "/" + RingRefArray[UserLowBattRingIndex]);
                }
                mNotificationManager.notify(NOTIF_LOWBATTEY_ID,getServiceNotification(getString(R.string.PTCLowBatteryTitle),getString(R.string.PTCLowBatteryContent),PTCCardSoundURI,NOTIF_CHANNEL_LOWBATT));
                break;
            case REASON_GEOFENCE_ENTER :
                // Runs after a disconnect fix lands inside a zone, and removes the disconnect
                // alarm armed when the link dropped.
                if (UserConfortZoneIn >0 && !PTC_CONNECTED) {
                    Log.i("Gefence enter", "SetupNotification: Delete Disco intent");
                    SaveToLog("Gefence enter", "SetupNotification: Delete Disco intent");
                    mAlarmManager.cancel(PTCDisconnectpendingIntent);
                }
                break;
            case REASON_GEOFENCE_EXIT :
                // Leaving the last zone while disconnected either alerts now or rearms the alarm
                // for the original deadline. For example, with a drop at t, a 300000 ms delay and
                // an exit at t+120000, the alarm is set for t+300000.
                if (UserConfortZoneIn == 0 && !PTC_CONNECTED) {
                    Log.i("Gefence exit last", "SetupNotification: Disco intent");
                    SaveToLog("Gefence enter", "SetupNotification: Disco intent");
                    if (System.currentTimeMillis() - PTC_DISCO_TIMING >= NOTIF_DISCONNCET_TIMING) {
                        Uri PTCDiscoSoundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        if (UserDisconnectRingIndex != 0) {
                            PTCDiscoSoundURI = Uri.parse("android.resource://" + getPackageName() + "/" + RingRefArray[UserDisconnectRingIndex]);
                        }
                        mNotificationManager.notify(NOTIF_ID, getServiceNotification(getString(R.string.PTCNotConnectedTitle), getString(R.string.PTCNotConnectedContent), PTCDiscoSoundURI, NOTIF_CHANNEL_DISCO));
                    }
                    else {
                        if (UserDisconnectSwitch) {
                            if (UserDisconnectDelay != 0) {
                                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, PTC_DISCO_TIMING + NOTIF_DISCONNCET_TIMING, PTCDisconnectpendingIntent);
                            }
                        }
                        else {
                            mNotificationManager.notify(NOTIF_ID, getServiceNotification(getString(R.string.PTCNotConnectedTitle), getString(R.string.PTCNotConnectedContent)));
                        }
                    }
                }
                break;
        }
    }
    //Relay interestig message to the Activity that's in the foreground
    public void sendToActivity(String Text) {
        // Every result and status goes out as one data string on the ActionFromPTCService action.
        // Receivers split it on "|" where it carries values.
        Intent intent = new Intent("ActionFromPTCService");
        intent.putExtra("data", Text);
        sendBroadcast(intent);
    }
    //Opens a GATT connection to the Protec.Card, resolving the device from its serial if needed
    public void PTCConnect()
    {
        // Starts a direct connection (autoConnect false), and the result arrives in
        // onConnectionStateChange. The returned handle is not kept here; PTCGatt is set on
        // connect. With no device and no stored name, nothing happens.
        if (PTCDevice == null && GetDataIn(PREFS_Device,"DeviceName",null) != null){
            PTCDevice = getPTCDeviceBySerial(GetDataIn(PREFS_Device,"DeviceName",null));
            PTCDevice.connectGatt(this, false, mGattCallback);
        }
        else if (PTCDevice != null){
            PTCDevice.connectGatt(this, false, mGattCallback);
        }

    }
    //Derives the Bluetooth device address from the serial in the device name
    public BluetoothDevice getPTCDeviceBySerial(String PTCName){
        // After "PTC" is removed, the serial needs at least 12 characters. Byte i pairs character
        // i (high nibble) with character 11-i (low nibble), each taken relative to 'a', then
        // rotates the result left by 2 within 8 bits and inverts it. For example, 'b' and 'c' give
        // 0x12, which rotates to 0x48 and inverts to 0xB7.
        String Serial = PTCName.replace("PTC","");
        byte[] SerialArray = Serial.getBytes();
        byte[] AddrArray = new byte[6];
        Integer AddrManip;
        Integer AddrVal;
        for (int i = 0; i < 6 ; i++) {
            AddrManip = ((SerialArray[11-i]-'a') |((SerialArray[i]-'a')<<4))&0xFF;
            AddrVal = (((AddrManip)>>6)|((AddrManip)<<2))&0xFF;
            AddrArray[i] = (byte) (~AddrVal &0xFF);
        }
        Log.i("Addr Array", Arrays.toString(AddrArray));
        // getRemoteDevice returns a device object for any valid address, whether or not that
        // device is in range or bonded.
        return mBluetoothAdapter.getRemoteDevice(AddrArray);
    }
    //Execute by the onConnectionStateChanged of the Callback
    public void PTCReconnect(BluetoothGatt gatt)
    {
        // For example, with the default 14 tries each drop closes the old handle and starts a new
        // direct connect. Once the tries are used up, the handle is kept with connect() as
        // PendingGatt, and the reconnect alarm is armed PERIODIC_CONNECT_TIMING ahead.
        if (BLEConnectionIterator < PERIODIC_MAX_ITERATION){
            // A null handle skips the attempt without counting it.
            if (gatt != null){
                gatt.close();
                PTCDevice.connectGatt(this, false, mGattCallback);
                BLEConnectionIterator++;
                Log.i("BLEReco", "Active Reco: " );
                SaveToLog("BLEReco", "Active Reco:" );
            }
        }
        else{
            gatt.connect();
            PendingGatt = gatt;
            mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + PERIODIC_CONNECT_TIMING, RecoPendingIntent);
            Log.i("BLEReco", "Passive Reco: " );
            SaveToLog("BLEReco", "Passive Reco" );
        }
    }

    @SuppressLint("MissingPermission")
    public void GetLastKnownLocation(final int reason){
        try {
            mFusedLocationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    if (location != null){
                        Log.i("Location", "onSuccess: " + location.getLatitude() + ";" + location.getLongitude() + "|" + location.getAccuracy() + "|" + location.getTime());
                        SaveToLog("Location", "onSuccess: " + location.getLatitude() + ";" + location.getLongitude() + "|" + location.getAccuracy() + "|" + location.getTime());
                        // The card-out time is set to now, not to the fix time. mLocationCallback
                        // then accepts fixes up to 120 s after this moment.
                        if (reason == REASON_CARD_OUT){
                            PTC_CARD_TIMING = System.currentTimeMillis();
                            SaveDataIn(PREFS_ServiceData,"CardLocationLatitude",Double.doubleToRawLongBits(location.getLatitude()));
                            SaveDataIn(PREFS_ServiceData,"CardLocationLongitude",Double.doubleToRawLongBits(location.getLongitude()));
                            SaveDataIn(PREFS_ServiceData,"CardLocationTime",location.getTime());
                            sendToActivity("CardLocation|"+ location.getLatitude() + "|" + location.getLongitude() + "|" + location.getTime());
                            SaveToLog("CardLocation", "CardLocation|" + location.getLatitude() + "|" + location.getLongitude() + "|" + location.getTime());
                            PTC_CARD_LOCATION = location;
                        }
                        if (reason == REASON_DISCONNECT) {
                            PTC_DISCO_TIMING = System.currentTimeMillis();
                            SaveDataIn(PREFS_ServiceData,"DisconnectLocationLatitude",Double.doubleToRawLongBits(location.getLatitude()));
                            SaveDataIn(PREFS_ServiceData,"DisconnectLocationLongitude",Double.doubleToRawLongBits(location.getLongitude()));
                            SaveDataIn(PREFS_ServiceData,"DisconnectLocationTime",location.getTime());
                            sendToActivity("DisconnectLocation|" + location.getLatitude() + "|" + location.getLongitude() + "|" + location.getTime());
                            SaveToLog("DisconnectLocation", "DisconnectLocation|" + location.getLatitude() + "|" + location.getLongitude() + "|" + location.getTime());
                            PTC_DISCO_LOCATION = location;
                            // The comfort zones are recomputed around the disconnect point. Zones
                            // near it are registered as geofences and counted, and all the others
                            // are unregistered.
                            UserConfortZoneIn = 0;
                            List<Location> LocToMonitor = new ArrayList<>();
                            List<String> LocToDelete = new ArrayList<>();
                            for (Location geofenceLoc : GeofenceLocations){
                                // A zone counts if its centre lies closer than the 300 m geofence
                                // radius plus a 50 m margin. For example, 320 m is watched and 400
                                // m is removed.
                                if (geofenceLoc.distanceTo(location) < 300f+50f){
                                    LocToMonitor.add(geofenceLoc);
                                    UserConfortZoneIn++;
                                    Log.i("Geofence add","geofence add: "+ geofenceLoc.getExtras().getCharSequence("Name").toString());
                                    SaveToLog("Geofence add","geofence add: "+ geofenceLoc.getExtras().getCharSequence("Name").toString());
                                }
                                else{
                                    LocToDelete.add(geofenceLoc.getExtras().getCharSequence("Name").toString());
                                    Log.i("Geofence delete","geofence delete: "+ geofenceLoc.getExtras().getCharSequence("Name").toString());
                                    SaveToLog("Geofence delete","geofence delete: "+ geofenceLoc.getExtras().getCharSequence("Name").toString());
                                }
                            }
                            if (!LocToMonitor.isEmpty()){
                                SetupGeofence(LocToMonitor);
                                // Finding a nearby zone cancels the disconnect alarm through the
                                // REASON_GEOFENCE_ENTER case.
                                SetupNotification(REASON_GEOFENCE_ENTER,CONTEXT_ONREAD);
                            }
                            if (!LocToDelete.isEmpty()){
                                String [] aLocToDelete = new String[LocToDelete.size()];
                                for (int i = 0 ; i<LocToDelete.size() ; i++){
                                    aLocToDelete[i] = LocToDelete.get(i);
                                }
                                DeleteGeofence(aLocToDelete);
                            }
                        }
                        // Fresh updates are requested when the cached fix is worse than 300 m or
                        // more than 120 s old. For example, a fix taken 3 minutes ago triggers
                        // them.
                        if (location.getAccuracy() > 300 || (System.currentTimeMillis()-location.getTime()) > 120000) {
                            Log.i("Location DiffTime","onSuccess: " + (System.currentTimeMillis()-location.getTime()));
                            SaveToLog("Location DiffTime","onSuccess: " + (System.currentTimeMillis()-location.getTime()));
                            AskLocationRequest();
                        }
                    }
                }
            });
        }
        catch (SecurityException e1){
            Log.i("Error","GetLastKnownLocation: Permission");
            SaveToLog("Error", "GetLastKnownLocation: Permission");
        }
        catch (Exception e1){
            Log.i("Error","GetLastKnownLocation: "+e1);
            SaveToLog("Error", "GetLastKnownLocation: "+e1);
        }
    }

    /**
     * For each batch of fixes, the most accurate one is chosen, then the stored card-out and
     * disconnect locations are updated, then the updates stop once the needed fixes are good
     * enough.
     */
    private LocationCallback mLocationCallback = new LocationCallback(){
        @Override
        public void onLocationResult(LocationResult locationresult){
            if (locationresult != null){
                Location BestLocation = new Location("");
                // The start value of 5000 m means fixes worse than that are never chosen. If none
                // qualifies, BestLocation keeps time 0 and fails every timing test below.
                BestLocation.setAccuracy(5000);
                for (Location location : locationresult.getLocations()){
                    Log.i("NewLocation","LocationCallBack: " + location.getLatitude() + ";" + location.getLongitude() + "|" + location.getAccuracy() + "|" + location.getTime());
                    SaveToLog("NewLocation","onSuccess: " + location.getLatitude() + ";" + location.getLongitude() + "|" + location.getAccuracy() + "|" + location.getTime());
                    if (location.getAccuracy() < BestLocation.getAccuracy()){
                        BestLocation = location;
                    }
                }
                if (!PTC_CARD && PTC_CARD_LOCATION != null){
                    // Replaces the card fix if the new one is at least as accurate, no more than
                    // 120 s after card-out and at most 30 s older than the stored one. It also
                    // replaces it if the new fix is less accurate but over 240 s newer. For
                    // example, a stored fix 300 s old with 20 m accuracy loses to a 60 m fix taken
                    // 60 s after card-out.
                    if (PTC_CARD_LOCATION.getAccuracy() >= BestLocation.getAccuracy() && BestLocation.getTime() - PTC_CARD_TIMING < 120000 && BestLocation.getTime() - PTC_CARD_LOCATION.getTime() > -30000){
                        PTC_CARD_LOCATION = BestLocation;
                        SaveDataIn(PREFS_ServiceData,"CardLocationLatitude",Double.doubleToRawLongBits(BestLocation.getLatitude()));
                        SaveDataIn(PREFS_ServiceData,"CardLocationLongitude",Double.doubleToRawLongBits(BestLocation.getLongitude()));
                        SaveDataIn(PREFS_ServiceData,"CardLocationTime",BestLocation.getTime());
                        sendToActivity("CardLocation|" + BestLocation.getLatitude() + "|" + BestLocation.getLongitude() + "|" + BestLocation.getTime());
                        SaveToLog("NewCardLocation","onSuccess: " + BestLocation.getLatitude() + "|" + BestLocation.getLongitude() + "|" + BestLocation.getTime());
                    }
                    else if (PTC_CARD_LOCATION.getAccuracy() < BestLocation.getAccuracy() && BestLocation.getTime() - PTC_CARD_LOCATION.getTime() > 240000 && BestLocation.getTime() - PTC_CARD_TIMING < 120000){
                        PTC_CARD_LOCATION = BestLocation;
                        SaveDataIn(PREFS_ServiceData,"CardLocationLatitude",Double.doubleToRawLongBits(BestLocation.getLatitude()));
                        SaveDataIn(PREFS_ServiceData,"CardLocationLongitude",Double.doubleToRawLongBits(BestLocation.getLongitude()));
                        SaveDataIn(PREFS_ServiceData,"CardLocationTime",BestLocation.getTime());
                        sendToActivity("CardLocation|" + BestLocation.getLatitude() + "|" + BestLocation.getLongitude() + "|" + BestLocation.getTime());
                        SaveToLog("NewCardLocation","onSuccess: " + BestLocation.getLatitude() + "|" + BestLocation.getLongitude() + "|" + BestLocation.getTime());
                    }
                }
                if (!PTC_CONNECTED && PTC_DISCO_LOCATION != null){
                    boolean GeofenceUpdate = false;
                    // Uses the same two replacement rules as the card fix, measured against the
                    // disconnect time. An accepted fix also triggers recomputing the zones.
                    if (PTC_DISCO_LOCATION.getAccuracy() >= BestLocation.getAccuracy() && BestLocation.getTime() - PTC_DISCO_TIMING < 120000 && BestLocation.getTime() - PTC_DISCO_LOCATION.getTime() > -30000){
                        PTC_DISCO_LOCATION = BestLocation;
                        GeofenceUpdate = true;
                        SaveDataIn(PREFS_ServiceData,"DisconnectLocationLatitude",Double.doubleToRawLongBits(BestLocation.getLatitude()));
                        SaveDataIn(PREFS_ServiceData,"DisconnectLocationLongitude",Double.doubleToRawLongBits(BestLocation.getLongitude()));
                        SaveDataIn(PREFS_ServiceData,"DisconnectLocationTime",BestLocation.getTime());
                        sendToActivity("DisconnectLocation|" + BestLocation.getLatitude() + "|" + BestLocation.getLongitude() + "|" + BestLocation.getTime());
                        SaveToLog("NewDisconnectLocation","onSuccess: " + BestLocation.getLatitude() + "|" + BestLocation.getLongitude() + "|" + BestLocation.getTime());
                    }
                    else if (PTC_DISCO_LOCATION.getAccuracy() < BestLocation.getAccuracy() && BestLocation.getTime() - PTC_DISCO_LOCATION.getTime() > 240000 && BestLocation.getTime() - PTC_DISCO_TIMING < 120000){
                        PTC_DISCO_LOCATION = BestLocation;
                        GeofenceUpdate = true;
                        SaveDataIn(PREFS_ServiceData,"DisconnectLocationLatitude",Double.doubleToRawLongBits(BestLocation.getLatitude()));
                        SaveDataIn(PREFS_ServiceData,"DisconnectLocationLongitude",Double.doubleToRawLongBits(BestLocation.getLongitude()));
                        SaveDataIn(PREFS_ServiceData,"DisconnectLocationTime",BestLocation.getTime());
                        sendToActivity("DisconnectLocation|" + BestLocation.getLatitude() + "|" + BestLocation.getLongitude() + "|" + BestLocation.getTime());
                        SaveToLog("NewDisconnectLocation","onSuccess: " + BestLocation.getLatitude() + "|" + BestLocation.getLongitude() + "|" + BestLocation.getTime());
                    }
                    if (GeofenceUpdate){
                        // The old count is kept so that going from at least one zone to none can
                        // fire the geofence-exit alert logic.
                        int UserConfortZoneInOld = UserConfortZoneIn;
                        UserConfortZoneIn = 0;
                        List<Location> LocToMonitor = new ArrayList<>();
                        List<String> LocToDelete = new ArrayList<>();
                        for (Location geofenceLoc : GeofenceLocations){
                            if (geofenceLoc.distanceTo(BestLocation) < 300f+50f){
                                LocToMonitor.add(geofenceLoc);
                                UserConfortZoneIn++;
                                Log.i("Geofence add","geofence add: "+ geofenceLoc.getExtras().getCharSequence("Name").toString());
                                SaveToLog("Geofence add","geofence add: "+ geofenceLoc.getExtras().getCharSequence("Name").toString());
                            }
                            else{
                                LocToDelete.add(geofenceLoc.getExtras().getCharSequence("Name").toString());
                                Log.i("Geofence delete","geofence delete: "+ geofenceLoc.getExtras().getCharSequence("Name").toString());
                                SaveToLog("Geofence delete","geofence delete: "+ geofenceLoc.getExtras().getCharSequence("Name").toString());
                            }
                        }
                        if (!LocToMonitor.isEmpty()){
                            SetupGeofence(LocToMonitor);
                            SetupNotification(REASON_GEOFENCE_ENTER,CONTEXT_ONREAD); //Used to delete the disconnect alarme ( if existing)
                        }
                        if (!LocToDelete.isEmpty()){
                            String [] aLocToDelete = new String[LocToDelete.size()];
                            for (int i = 0 ; i<LocToDelete.size() ; i++){
                                aLocToDelete[i] = LocToDelete.get(i);
                            }
                            DeleteGeofence(aLocToDelete);
                            if (UserConfortZoneInOld>0 && UserConfortZoneIn == 0){
                                SetupNotification(REASON_GEOFENCE_EXIT,CONTEXT_ONREAD); //Used to trigger the disconnect alarme
                            }
                        }
                    }
                }
                // Stops the updates once every pending event has a fix under 300 m within 120 s of
                // its event time. If both the card and the link are back, there is nothing left to
                // locate.
                if (PTC_CARD && PTC_CONNECTED) {
                    Log.i("StopLocationUpdate","Card Back & PTC Connected");
                    mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                }
                else if (!PTC_CARD && PTC_CONNECTED) {
                    if (BestLocation.getAccuracy() < 300 && BestLocation.getTime() - PTC_CARD_TIMING < 120000 && BestLocation.getTime() - PTC_CARD_TIMING > -120000){
                        Log.i("StopLocationUpdate","onLocationResult: Accuracy under 300m and CardOut timing good");
                        SaveToLog("StopLocationUpdate","onLocationResult: Accuracy under 300m and CardOut timing good");
                        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                    }
                }
                else if (PTC_CARD && !PTC_CONNECTED) {
                    if (BestLocation.getAccuracy() < 300 && BestLocation.getTime() - PTC_DISCO_TIMING < 120000 && BestLocation.getTime() - PTC_DISCO_TIMING > -120000){
                        Log.i("StopLocationUpdate","onLocationResult: Accuracy under 300m and Disconnect timing good");
                        SaveToLog("StopLocationUpdate","onLocationResult: Accuracy under 300m and Disconnect timing good");
                        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                    }
                }
                else if (!PTC_CARD && !PTC_CONNECTED) {
                    if (BestLocation.getAccuracy() < 300 && ((BestLocation.getTime() - PTC_DISCO_TIMING < 120000 && BestLocation.getTime() - PTC_DISCO_TIMING > -120000) || (BestLocation.getTime() - PTC_CARD_TIMING < 120000 && BestLocation.getTime() - PTC_CARD_TIMING > -120000))){
                        Log.i("StopLocationUpdate","onLocationResult: Accuracy under 300m and Disconnect timing good");
                        SaveToLog("StopLocationUpdate","onLocationResult: Accuracy under 300m and Disconnect timing good");
                        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                    }
                }
                else {
                    if (BestLocation.getTime() - PTC_CARD_TIMING > 120000 && BestLocation.getTime() - PTC_DISCO_TIMING > 120000){
                        Log.i("StopLocationUpdate", "onLocationResult: TimeOuted");
                        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                    }
                }
            }
        }
    };

    @SuppressLint("MissingPermission")
    private void AskLocationRequest(){
        final LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setExpirationDuration(120000);
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        LocationSettingsRequest.Builder lBuilder = new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest);
        SettingsClient lClient = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> lTask = lClient.checkLocationSettings(lBuilder.build());
        lTask.addOnSuccessListener(new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.i("LocationRequestAsked","onSuccess: ");
                SaveToLog("LocationRequestAsked","onSuccess: ");
                try {
                    // A missing location permission is caught here, and no updates start.
                    mFusedLocationClient.requestLocationUpdates(mLocationRequest,mLocationCallback,null);
                } catch (SecurityException e){
                    Log.i("LocationSettings ", "onFailure: details" + e);
                    SaveToLog("LocationSettings ", "onFailure: details" + e);
                }
            }
        });
        lTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Log.i("LacationRequestAsked","onFailure: " + e);
                SaveToLog("LacationRequestAsked","onFailure: " + e);
                if (e instanceof ResolvableApiException) {
                    try {
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                    } catch (Exception sendEx) {

                    }
                }
            }
        });
    }

    //Sets a geofence around each given location
    @SuppressLint("MissingPermission")
    private void SetupGeofence(List<Location> locations){
        // Builds one circular geofence of 300 m per location, named by its "Name" extra, that
        // never expires and reports both enter and exit. Adding a request id that is already
        // registered replaces that geofence.
        List<Geofence> Geofences = new ArrayList<>();

        for (Location location : locations ) {
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(location.getExtras().getCharSequence("Name").toString())
                    .setCircularRegion(location.getLatitude(),location.getLongitude(),300f)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setNotificationResponsiveness(30000)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();
            Geofences.add(geofence);
        }
        if (!Geofences.isEmpty()) {
            // The initial trigger reports the current inside or outside state as soon as the
            // geofences are added.
            GeofencingRequest GeofenceRequest = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER | GeofencingRequest.INITIAL_TRIGGER_EXIT)
                    .addGeofences(Geofences)
                    .build();
            // The same PendingIntent is reused, so the single removeGeofences call on reconnect
            // clears every geofence added here.
            if (mGeofencePendingIntent == null) {
                Intent intent = new Intent(this, PTCGeofenceReceiver.class);
                mGeofencePendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            }
            try {
                mGeofencingClient.addGeofences(GeofenceRequest, mGeofencePendingIntent).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i("Geofence", "onSuccess: ");
                        SaveToLog("Geofence", "onSuccess: ");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.i("Geofence", "onFailure: ");
                        SaveToLog("Geofence", "onFailure: ");
                    }
                });
            } catch (SecurityException e) {
                Log.i("Geofence", "SetupGeofence: " + e);
                SaveToLog("Geofence", "SetupGeofence: " + e);
            }
        }

    }
    private void DeleteGeofence(String[] name){
            // Removes geofences by request id, which is the zone name used in SetupGeofence. The
            // result is only logged.
            List<String> GeofenceToDelete = Arrays.asList(name);
            try {
                mGeofencingClient.removeGeofences(GeofenceToDelete).addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        Log.i("GeofenceDelete", "onSuccess: ");
                        SaveToLog("GeofenceDelete", "onSuccess:");
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.i("GeofenceDelete", "onFailure: ");
                        SaveToLog("GeofenceDelete", "onFailure:");
                    }
                });
            } catch (SecurityException e1){
            }
    }


    /**
     * The callbacks form one setup chain, each step issued from the previous callback because
     * BluetoothGatt runs one operation at a time. The chain is connect, discover, read Option
     * (written if needed), subscribe card check, subscribe charging, read card, read charging,
     * read ADV (written if needed), then read battery.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState){
                //Connected
                case BluetoothProfile.STATE_CONNECTED:
                    Log.i("Gatt connect" ,    "onConnectionStateChange: Connected");
                    SaveToLog("Gatt connect", "onConnectionStateChange: Connected");
                    // A successful link restores the retry budget and cancels the periodic
                    // reconnect alarm. PTCGatt takes the new handle before discovery starts.
                    PendingGatt = null;
                    BLEConnectionIterator = 0;
                    if (mAlarmManager != null){
                       Log.i("Notification","Delete disco intent");
                        SaveToLog("Notification","Delete disco intent");
                        mAlarmManager.cancel(RecoPendingIntent);
                        Log.i("Reco","Delete Reco intent");
                        SaveToLog("Reco", "Delete Reco intent");
                    }
                    PTCGatt=gatt;
                    gatt.discoverServices();
                    break;
                //Disconnected
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.i("Gatt connect" ,    "onConnectionStateChange: Disconnected");
                    SaveToLog("Gatt connect", "onConnectionStateChange: Disconnected");
                    if (!PTC_UNSYNCH_REQ){ //... and the connection was not intentaly canceled for reset
                        if (PTC_CONNECTED){ //... and the connection was established
                            GetLastKnownLocation(REASON_DISCONNECT); //Localize card
                            if (BLUETOOTH_ON) {
                                SetupNotification(REASON_DISCONNECT, CONTEXT_ONCHANGED); //Disconnect intent
                                UserData.edit();
                                sendToActivity("Disconnected");
                            }
                        }
                        // These are cleared even if discovery never finished, so a drop during
                        // setup also goes through PTCReconnect while Bluetooth is on.
                        PTCGatt = null;
                        PTC_CONNECTED = false;
                        if (BLUETOOTH_ON) {
                            PTCReconnect(gatt);
                        }
                        break;
                    }
                    else{ // Protec.Card reset completed
                        sendToActivity("PTCResetFinished");
                        PTC_UNSYNCH_REQ = false;
                        if (gatt != null) {
                            gatt.close();
                        }
                        if (PTCGatt != null) {
                            PTCGatt.close();
                            PTCGatt = null;
                        }
                        if (PendingGatt != null) {
                            PendingGatt.close();
                            PendingGatt = null;
                        }
                        // removeBond is invoked by reflection, and a failure is only logged. Once
                        // the bond is gone, the bonded-name lookup no longer finds the device.
                        try {
                            Method m = PTCDevice.getClass().getMethod("removeBond", (Class[]) null);
                            m.invoke(PTCDevice, (Object[]) null) ;
                        }
                        catch (Exception e){
                            Log.i("Deletebond", "onReceive: " + e);
                        }
                        stopSelf();
                    }
                    break;
                // Any other reported state closes the handle and starts a fresh direct connection.
                default:
                    Log.i("Gatt connect" ,    "onConnectionStateChange: Error");
                    SaveToLog("Gatt connect", "onConnectionStateChange: Error");
                    gatt.close();
                    PTC_CONNECTED = false;
                    PTCConnect();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The link only counts as connected here. Connecting cancels the disconnect alarm
                // and geofences, and activities are told before the characteristics are read.
                PTC_CONNECTED = true;
                SetupNotification(REASON_CONNECT,CONTEXT_ONCHANGED);
                sendToActivity("Connected");
                List<BluetoothGattService> PTCServices = gatt.getServices();
                for (BluetoothGattService currentService : PTCServices){
                    Log.i("PTCServices","onServicesDiscovered: " + currentService.getUuid().toString());
                    // Only characteristics of the service with this UUID are captured. If it is
                    // absent, they stay null and the chain never starts.
                    if (currentService.getUuid().toString().contains("00001901-0000-1000-8000-00805f9b34fb")){
                        ProtecCardService = currentService;
                        List<BluetoothGattCharacteristic> PTCCharacteristics = ProtecCardService.getCharacteristics();
                        for ( BluetoothGattCharacteristic currentCharacteristic : PTCCharacteristics){
                            Log.i("PTCCharacteristics","onCharacteristicDiscovered: " + currentCharacteristic.getUuid().toString());
                            if (currentCharacteristic.getUuid().toString().contains("00002b00-0000-1000-8000-00805f9b34fb")){
                                ProtecCardPassKey = currentCharacteristic;
                                Log.i("PTCCharacteristics","onCharacteristicDiscovered: " + "Passkey");
                            }
                            else if(currentCharacteristic.getUuid().toString().contains("00002b01-0000-1000-8000-00805f9b34fb")){
                                ProtecCardCardCheck = currentCharacteristic;
                                Log.i("PTCCharacteristics","onCharacteristicDiscovered: " + "CardCheck");
                            }
                            else if(currentCharacteristic.getUuid().toString().contains("00002b04-0000-1000-8000-00805f9b34fb")){
                                ProtecCardADV = currentCharacteristic;
                                Log.i("PTCCharacteristics","onCharacteristicDiscovered: " + "ADV");
                            }
                            else if(currentCharacteristic.getUuid().toString().contains("00002b06-0000-1000-8000-00805f9b34fb")){
                                ProtecCardOption = currentCharacteristic;
                                Log.i("PTCCharacteristics","onCharacteristicDiscovered: " + "Option");
                            }
                            else if(currentCharacteristic.getUuid().toString().contains("00002b07-0000-1000-8000-00805f9b34fb")){
                                ProtecCardBattery = currentCharacteristic;
                                Log.i("PTCCharacteristics","onCharacteristicDiscovered: " + "Battery");
                            }
                            else if(currentCharacteristic.getUuid().toString().contains("00002b08-0000-1000-8000-00805f9b34fb")){
                                ProtecCardCharging = currentCharacteristic;
                                Log.i("PTCCharacteristics","onCharacteristicDiscovered: " + "Charging");
                            }
                        }
                        // The read retry budget is reset, and the chain starts with the Option
                        // read.
                        BLETry = 0;
                        gatt.readCharacteristic(ProtecCardOption);
                    }
                }
            }
            else{
                // A failed discovery is treated as a drop: it arms the disconnect alert and
                // reconnects directly.
                gatt.close();
                SetupNotification(REASON_DISCONNECT,CONTEXT_ONCHANGED);
                PTC_CONNECTED = false;
                PTCConnect();
                sendToActivity("Disconnected");
                SaveToLog("ServiceDiscovery", "ServiceDiscovery: Error");
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.i("PTCCharacteristics","onCharacteristicRead: " + characteristic.getUuid());
            int batt;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                byte[] Value = characteristic.getValue();
                switch (characteristic.getUuid().toString()) {
                    case "00002b00-0000-1000-8000-00805f9b34fb":
                        Log.i("PTCCharacteristics", "onCharacteristicRead: " + "Value for Pass key");
                        break;
                    case "00002b01-0000-1000-8000-00805f9b34fb":
                        Log.i("PTCCharacteristics", "onCharacteristicRead: " + "Value for Card");
                        // A value of 1 means in and 0 means out, while other values change
                        // nothing. Either way the chain continues with the charging read.
                        if (Value[0] == 0x01) {
                            Log.i("PTCCharacteristics", "CardCheck: TRUE");
                            PTC_CARD = true;
                            SetupNotification(REASON_CARD_IN,CONTEXT_ONREAD);
                            sendToActivity("CardIn");
                        }
                        else if (Value[0] == 0x00) {
                            Log.i("PTCCharacteristics", "CardCheck: FALSE");
                            // The read value first sets the status text. If the card had been in
                            // before, the change happened while the link was down, so the location
                            // is fetched and the live card-out path runs.
                            SetupNotification(REASON_CARD_OUT,CONTEXT_ONREAD);
                            if (PTC_CARD) {
                                GetLastKnownLocation(REASON_CARD_OUT);
                                SetupNotification(REASON_CARD_OUT,CONTEXT_ONCHANGED);
                            }
                            sendToActivity("CardOut");
                            PTC_CARD = false;
                        }
                        gatt.readCharacteristic(ProtecCardCharging);
                        break;
                    case "00002b04-0000-1000-8000-00805f9b34fb":
                        Log.i("PTCCharacteristics", "onCharacteristicRead: " + "Value for ADV: " + Value[0] + " " + Value[1] + " " + Value[2] + " " + Value[3]);
                        // The four bytes are compared with this fixed value. On a mismatch the
                        // value is written, and the write callback then reads the battery, so both
                        // paths end with the battery read.
                        byte[] AdvVal = {(byte) 0xBF, (byte) 0x04, (byte) 0xC1, (byte) 0x04};
                        if (Value[0] == AdvVal[0] && Value[1] == AdvVal[1] && Value[2] == AdvVal[2] && Value[3] == AdvVal[3]) {
                            gatt.readCharacteristic(ProtecCardBattery);
                        }
                        else {
                            characteristic.setValue(AdvVal);
                            gatt.writeCharacteristic(characteristic);
                        }
                        break;
                    case "00002b06-0000-1000-8000-00805f9b34fb":
                        Log.i("PTCCharacteristics", "onCharacteristicRead: " + "Value for Option");
                         // Only the low five bits are compared. On a mismatch the one-byte value
                         // is written, and its write callback does the subscription that the else
                         // branch does directly.
                         if ((Value[0] & 0x1F) != 0x07) {
                            byte[] TxPower = {0x07};
                            characteristic.setValue(TxPower);
                            gatt.writeCharacteristic(characteristic);
                        }
                        else{
                            gatt.setCharacteristicNotification(ProtecCardCardCheck, true);
                            BluetoothGattDescriptor descriptorCardCheck = ProtecCardCardCheck.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                            descriptorCardCheck.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptorCardCheck);
                            Log.i("BLE", "Subscribe notify card check ");
                        }
                        break;
                    case "00002b07-0000-1000-8000-00805f9b34fb":
                        Log.i("PTCCharacteristics", "onCharacteristicRead: " + "Value for Battery: ");
                        PTC_Battery = Value[0];
                        batt = Value[0];
                        sendToActivity("batt:"+batt);
                        // Every battery read below 15 posts the low-battery alert again.
                        if (batt < 15){
                            SetupNotification(REASON_BATTERY_LOW,CONTEXT_ONCHANGED);
                        }
                        Log.i("PTCCharacteristics", "Battery: " + batt);
                        break;
                    case "00002b08-0000-1000-8000-00805f9b34fb" :
                        Log.i("PTCCharacteristics","onCharacteristicRead: " + "Value for Charging");
                        // A change from charging to not charging updates the status, and the chain
                        // then continues with the ADV read.
                        if (Value[0] == 0x01){
                            Log.i("PTCCharacteristics", "Charging: TRUE");
                            PTC_CHARGING = true;
                            SetupNotification(REASON_CHARGING,CONTEXT_ONREAD);
                        }
                        else if (Value[0] == 0x00) {
                            if (PTC_CHARGING) {
                               SetupNotification(REASON_UNCHARGING,CONTEXT_ONREAD);
                            }
                            PTC_CHARGING = false;
                            Log.i("PTCCharacteristics", "Charging: FALSE");
                        }
                        gatt.readCharacteristic(ProtecCardADV);
                        break;
                }
            }
            else{
                // A failed Option read is retried up to 5 times, so 6 tries in all. Any other
                // failed read drops the link at once, arms the disconnect alert and reconnects
                // directly.
                if (characteristic == ProtecCardOption) {
                    if (BLETry < 5){
                        BLETry++;
                        gatt.readCharacteristic(ProtecCardOption);
                    }
                    else {
                        gatt.close();
                        PTC_CONNECTED = false;
                        SetupNotification(REASON_DISCONNECT, CONTEXT_ONCHANGED);
                        PTCConnect();
                        sendToActivity("Disconnected");
                        SaveToLog("GattReadChar", "GattReadChar: Error");
                    }
                }
                else {
                    gatt.close();
                    PTC_CONNECTED = false;
                    SetupNotification(REASON_DISCONNECT, CONTEXT_ONCHANGED);
                    PTCConnect();
                    sendToActivity("Disconnected");
                    SaveToLog("GattReadChar", "GattReadChar: Error");
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.i("PTCCharacteristics","onCharacteristicWrite: " + characteristic.getUuid());
            // The status is not checked, so the chain continues even after a failed write. The
            // Option branch also runs after the ResetPTC write.
            if (characteristic == ProtecCardADV) {
                gatt.readCharacteristic(ProtecCardBattery);
            }
            if (characteristic == ProtecCardOption) {
                gatt.setCharacteristicNotification(ProtecCardCardCheck, true);
                BluetoothGattDescriptor descriptorCardCheck = ProtecCardCardCheck.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptorCardCheck.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptorCardCheck);
                Log.i("BLE", "Subscribe notify card check ");
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            Log.i("PTCCharacteristics","onCharacteristicChanged: " + characteristic.getUuid());
            byte[] Value = characteristic.getValue();
            // Card notifications use the live context, so a removal arms the card-out alarm and
            // fetches the card-out location.
            if (characteristic.getUuid() == ProtecCardCardCheck.getUuid()) {
                if (Value[0] == 0x01){
                    Log.i("PTCCharacteristics", "CardCheck: TRUE");
                    PTC_CARD = true;
                    SetupNotification(REASON_CARD_IN,CONTEXT_ONCHANGED);
                    sendToActivity("CardIn");
                }
                else if (Value[0] == 0x00){
                    Log.i("PTCCharacteristics", "CardCheck: FALSE");
                    PTC_CARD = false;
                    SetupNotification(REASON_CARD_OUT,CONTEXT_ONCHANGED);
                    GetLastKnownLocation(REASON_CARD_OUT);
                    sendToActivity("CardOut");
                }
            }
            else if (characteristic.getUuid() == ProtecCardCharging.getUuid()){
                if (Value[0] == 0x01){
                    Log.i("PTCCharacteristics", "Charging: TRUE");
                    PTC_CHARGING = true;
                    SetupNotification(REASON_CHARGING,CONTEXT_ONCHANGED);
                }
                else if (Value[0] == 0x00){
                    PTC_CHARGING = false;
                    Log.i("PTCCharacteristics", "Charging: FALSE");
                    SetupNotification(REASON_UNCHARGING,CONTEXT_ONCHANGED);
                    // Unplugging re-reads the battery so activities get the level after charging.
                    gatt.readCharacteristic(ProtecCardBattery);
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i("PTCDescriptor","onDescriptorWrite: " + descriptor.getCharacteristic().getUuid().toString());
            // The card-check subscription is confirmed first, and only then is the charging
            // subscription written, because descriptor writes cannot overlap. After the charging
            // subscription, reading the card starts the value reads.
            if (descriptor.getCharacteristic() == ProtecCardCardCheck){
                Log.i("BLE", "Subscribe notify charging ");
                gatt.setCharacteristicNotification(ProtecCardCharging, true);
                // 0x2902 is the standard client configuration descriptor. Writing
                // ENABLE_NOTIFICATION_VALUE to it makes the device push onCharacteristicChanged
                // events.
                BluetoothGattDescriptor descriptorCharging = ProtecCardCharging.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                descriptorCharging.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptorCharging);
            }
            else if(descriptor.getCharacteristic() == ProtecCardCharging){
                gatt.readCharacteristic(ProtecCardCardCheck);
            }
        }
    };

    //Logs BLE scan results
    private ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            // Only logs each result's name, address and signal strength.
            Log.i("LeScan", "onScanResult: " + result.getDevice().getName() + " " + result.getDevice().getAddress() + " " + result.getRssi());
        }

    };

    /**
     * Set in onStartCommand and cleared in onDestroy, so other classes can tell whether the
     * service is running.
     */
    public static boolean IS_SERVICE_RUNNING = false;

    @Override
    public IBinder onBind(Intent intent) {return null;}

    @Override
    public void onDestroy() {
        super.onDestroy();
        IS_SERVICE_RUNNING = false;
        // Unregistering once removes all three filter registrations, because they share one
        // receiver.
        unregisterReceiver(mReceiver);
        // The three alarm intents are created together in onCreate, so checking one of them is
        // enough to cancel all three.
        if (mAlarmManager != null && RecoPendingIntent != null){
            mAlarmManager.cancel(RecoPendingIntent);
            mAlarmManager.cancel(PTCCardOutpendingIntent);
            mAlarmManager.cancel(PTCDisconnectpendingIntent);
            Log.i("Notification","Delete reco intent");
        }
        if (PendingGatt != null) {
            PendingGatt.close();
            PendingGatt = null;
        }
        // Stops any high-accuracy updates so mLocationCallback is not called after the service is
        // gone.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        Log.i("Service","onDestroy: Killed ");
    }

    /**
     * Each key is a private app file named by Key alone, and its whole content is replaced by the
     * value's text form. It returns false if opening or writing throws.
     */
    private boolean SaveDataIn(String SharedPreference, String Key, String Value){
        boolean b = true;
        try {
            FileOutputStream OutPutStream = openFileOutput(Key, Context.MODE_PRIVATE);
            OutPutStream.write(Value.getBytes());
            OutPutStream.close();
        }
        catch (Exception e){
            b = false;
            Log.i("SaveDataError", "SaveDataIn: " + e);
        }
        return b;
    }

    private boolean SaveDataIn(String SharedPreference, String Key, int Value){
        boolean b = true;
        try {
            FileOutputStream OutPutStream = openFileOutput(Key, Context.MODE_PRIVATE);
            OutPutStream.write(Integer.toString(Value).getBytes());
            OutPutStream.close();
        }
        catch (Exception e){
            b = false;
            Log.i("SaveDataError", "SaveDataIn: " + e);
        }
        return b;
    }

    private boolean SaveDataIn(String SharedPreference, String Key, boolean Value){
        boolean b = true;
        try {
            FileOutputStream OutPutStream = openFileOutput(Key, Context.MODE_PRIVATE);
            OutPutStream.write(Boolean.toString(Value).getBytes());
            OutPutStream.close();
        }
        catch (Exception e){
            b = false;
            Log.i("SaveDataError", "SaveDataIn: " + e);
        }
        return b;
    }

    /**
     * Locations pass through here as raw double bits written as a decimal string. onStartCommand
     * reads them back through the long GetDataIn.
     */
    private boolean SaveDataIn(String SharedPreference, String Key, long Value){
        boolean b = true;
        try {
            FileOutputStream OutPutStream = openFileOutput(Key, Context.MODE_PRIVATE);
            OutPutStream.write(Long.toString(Value).getBytes());
            OutPutStream.close();
        }
        catch (Exception e){
            b = false;
            Log.i("SaveDataError", "SaveDataIn: " + e);
        }
        return b;
    }

    private boolean SaveDataIn(String SharedPreference, String Key, float Value){
        boolean b = true;
        try {
            FileOutputStream OutPutStream = openFileOutput(Key, Context.MODE_PRIVATE);
            OutPutStream.write(Float.toString(Value).getBytes());
            OutPutStream.close();
        }
        catch (Exception e){
            b = false;
            Log.i("SaveDataError", "SaveDataIn: " + e);
        }
        return b;
    }

    /**
     * Reads the whole file with one read of available() bytes. A missing or unreadable file
     * returns the default, and a null default lets callers treat null as "no device stored".
     */
    private String GetDataIn(String SharedPreference, String Key, String DefaultValue){
        try {
        FileInputStream InPutStream = openFileInput(Key);
        byte[] ByteRead = new byte[InPutStream.available()];
        InPutStream.read(ByteRead);
        InPutStream.close();
        DefaultValue = new String(ByteRead);
        }
        catch (Exception e){
            Log.i("SaveDataError", "GetDataIn: " + e);
        }
        return DefaultValue;
    }

    /**
     * Both a missing file and content that does not parse as an int return the default.
     */
    private int GetDataIn(String SharedPreference, String Key, int DefaultValue){
        try {
            FileInputStream InPutStream = openFileInput(Key);
            byte[] ByteRead = new byte[InPutStream.available()];
            InPutStream.read(ByteRead);
            InPutStream.close();
            DefaultValue = Integer.parseInt(new String(ByteRead));
        }
        catch (Exception e){
            Log.i("SaveDataError", "GetDataIn: " + e);
        }
        return DefaultValue;
    }

    /**
     * parseBoolean never throws. Any content other than "true" in any letter case gives false, not
     * the default.
     */
    private boolean GetDataIn(String SharedPreference, String Key, boolean DefaultValue){
        try {
            FileInputStream InPutStream = openFileInput(Key);
            byte[] ByteRead = new byte[InPutStream.available()];
            InPutStream.read(ByteRead);
            InPutStream.close();
            DefaultValue = Boolean.parseBoolean(new String(ByteRead));
        }
        catch (Exception e){
            Log.i("SaveDataError", "GetDataIn: " + e);
        }
        return DefaultValue;
    }

    /**
     * A missing file or non-numeric content returns the default. Callers use 0L as the "not
     * stored" marker.
     */
    private long GetDataIn(String SharedPreference, String Key, long DefaultValue){
        try {
            FileInputStream InPutStream = openFileInput(Key);
            byte[] ByteRead = new byte[InPutStream.available()];
            InPutStream.read(ByteRead);
            InPutStream.close();
            DefaultValue = Long.parseLong(new String(ByteRead));
        }
        catch (Exception e){
            Log.i("SaveDataError", "GetDataIn: " + e);
        }
        return DefaultValue;
    }

    private float GetDataIn(String SharedPreference, String Key, float DefaultValue){
        try {
            FileInputStream InPutStream = openFileInput(Key);
            byte[] ByteRead = new byte[InPutStream.available()];
            InPutStream.read(ByteRead);
            InPutStream.close();
            DefaultValue = Float.parseFloat(new String(ByteRead));
        }
        catch (Exception e){
            Log.i("SaveDataError", "GetDataIn: " + e);
        }
        return DefaultValue;
    }

    private boolean RemoveDataIn(String SharedPreference, String Key){
        // Deletes the key's file, so later reads of that key return their default.
        return deleteFile(Key);
    }

    private boolean SaveToLog(String Key, String Value){
        return true;
    }

    /**
     * Returns the whole content of the LogFile file, or "No Data Saved" if it cannot be read.
     */
    private String GetDataFromLog(){
        String s;
        try {
            FileInputStream InPutStream = openFileInput("LogFile");
            byte[] ByteRead = new byte[InPutStream.available()];
            InPutStream.read(ByteRead);
            InPutStream.close();
            s = new String(ByteRead);
        }
        catch (Exception e){
            Log.i("SaveDataLogError", "GetDataIn: " + e);
            s = "No Data Saved";
        }
        return s;
    }

    private boolean DeleteLog(){
        // Deletes the LogFile file, so GetDataFromLog then returns "No Data Saved".
        return deleteFile("LogFile");
    }

}

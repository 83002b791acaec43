/*
 * Lists Bluetooth devices whose addresses start with one of two fixed prefixes, split into bonded
 * devices and unbonded devices found by a discovery scan. The user can bond with a found device or
 * connect the headset profile to a bonded one. onCreate requests the A2DP and headset profile
 * proxies, which arrive asynchronously, builds the two list adapters, registers one receiver for
 * discovery and bond events, and starts a scan. Picking a bonded device stores it in btDevice,
 * asks the headset proxy to connect, and starts a once-a-second countdown that opens
 * ConnectActivity on success or shows an alert on timeout.
 */
package com.alnorex.ezhuddle;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class DevicesActivity extends ActionBarActivity {

    public static final String TAG = "DevicesActivity";
    public static final String AVER_MAC_HEADER = "00:18:1A:";
    /**
     * DEVELOP_MAC_HEADER ends partway through the last octet, so it matches only addresses whose
     * last octet begins with 0.
     */
    public static final String DEVELOP_MAC_HEADER = "00:02:5B:00:FF:0";
    /**
     * The dialog first shows 10. Each tick lowers the value by one, so it shows 9 after one second
     * and 0 after ten. The alert appears on the next tick, when the value reaches -1, about eleven
     * seconds after the connect call.
     */
    public static final int HEADSET_CONNECT_TIME = 10;

    private int headsetTime = 0;
    private BluetoothAdapter btAdapter;
    /**
     * btA2dp and btHeadset stay null until their profile listener connects and become null again
     * on disconnect, so every user of them checks for null first.
     */
    private BluetoothA2dp btA2dp;
    private BluetoothHeadset btHeadset;
    /**
     * This is the device tapped in the paired list. delayHeadset and intentConnectActivity read
     * it, and onResume disconnects it and clears it.
     */
    private BluetoothDevice btDevice;
    private Button btnScan;
    private ListView listPaired, listAvailable;
    private ProgressDialog barDialog;

    /**
     * pairedDevices and pairedArray are parallel, so index i in both refers to the same device and
     * a list position can be mapped straight to its device. availableDevices and availableArray
     * work the same way.
     */
    private ArrayList<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>();
    private ArrayList<HashMap<String, String>> pairedArray = new ArrayList<HashMap<String, String>>();
    private SimpleAdapter pairedAdapter;

    private ArrayList<BluetoothDevice> availableDevices = new ArrayList<BluetoothDevice>();
    private ArrayList<HashMap<String, String>> availableArray = new ArrayList<HashMap<String, String>>();
    private SimpleAdapter availableAdapter;

    /**
     * The handler is bound to the thread that constructs the activity, and the countdown runnable
     * is posted to that thread.
     */
    private Handler delayHandler = new Handler();

    private final BroadcastReceiver btReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String tAction = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(tAction)) {
                BluetoothDevice tDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Bonded devices are skipped here because refreshPaired already shows them in the
                // paired list.
                if (tDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    String tMac = tDevice.getAddress();
                    // The contains check stops a device that is reported more than once during one
                    // scan from getting a second row.
                    if (isVC320(tMac) && !availableDevices.contains(tDevice)) {
                        HashMap<String, String> tMap = new HashMap<String, String>();
                        tMap.put("device_name", tDevice.getName());
                        tMap.put("bluetooth_mac", tDevice.getAddress());
                        availableArray.add(tMap);
                        availableDevices.add(tDevice);
                        // Setting the adapter again makes the list redraw with the row just added.
                        listAvailable.setAdapter(availableAdapter);
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(tAction)) {
                // This re-enables the scan button that startScan disabled.
                btnScan.setEnabled(true);
                btnScan.setText(getString(R.string.scan_again));
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(tAction)) {
                // After a bond made through createBond completes, this moves the device into the
                // paired list.
                refreshPaired();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();
        setContentView(R.layout.activity_devices);

        initialize();
        initializeUI();

        // The same receiver is registered under three filters, and the single unregisterReceiver
        // call in onDestroy removes all of them.
        registerReceiver(btReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        registerReceiver(btReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        registerReceiver(btReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

        startScan();
    }

    @Override
    public void onResume() {
        super.onResume();
        // If Bluetooth is off, the activity closes instead of listing devices.
        if (!btAdapter.isEnabled()) {
            finish();
        } else {
            refreshPaired();

            // When the activity comes back to the foreground, for example after ConnectActivity is
            // left, a device stored by an earlier tap is disconnected from both profiles and
            // forgotten.
            if (btDevice != null) {
                Log.i(TAG, "onResume().btDevice != null");
                disconnectHeadset(btDevice);
                btDevice = null;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending tick stops delayHeadset from running after the activity is
        // destroyed.
        delayHandler.removeCallbacks(delayHeadset);
        closeBarDialog();
        btAdapter.closeProfileProxy(BluetoothProfile.A2DP, btA2dp);
        btAdapter.closeProfileProxy(BluetoothProfile.HEADSET, btHeadset);
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }
        unregisterReceiver(btReceiver);
    }

    private void initialize() {
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        // Each listener fires later, not during this call. Until then connectHeadset and
        // disconnectHeadset only log a warning.
        btAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
                btA2dp = null;
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                btA2dp = (BluetoothA2dp) proxy;
            }
        }, BluetoothProfile.A2DP);

        btAdapter.getProfileProxy(this, new BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
                btHeadset = null;
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                btHeadset = (BluetoothHeadset) proxy;
            }
        }, BluetoothProfile.HEADSET);

        // Both adapters map the two map keys to the two text views of device_item. The code
        // changes pairedArray and availableArray in place and then sets the adapter again to show
        // the changes.
        pairedAdapter = new SimpleAdapter(this, pairedArray, R.layout.device_item,
                new String[]{"device_name", "bluetooth_mac"}, new int[]{R.id.NameText, R.id.MacText});

        availableAdapter = new SimpleAdapter(this, availableArray, R.layout.device_item,
                new String[]{"device_name", "bluetooth_mac"}, new int[]{R.id.NameText, R.id.MacText});
    }

    private void initializeUI() {
        findViewById(R.id.BackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnScan = (Button) findViewById(R.id.ScanButton);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
            }
        });

        listPaired = (ListView) findViewById(R.id.PairedList);
        listPaired.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any running discovery is cancelled before connecting or bonding.
                stopScan();
                btDevice = pairedDevices.get(position);
                connectHeadset(btDevice);
            }
        });

        listAvailable = (ListView) findViewById(R.id.AvailableList);
        listAvailable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                stopScan();
                BluetoothDevice tDevice = availableDevices.get(position);
                try {
                    // createBond is invoked by reflection. Any exception is printed and ignored,
                    // and the row is removed anyway. Once the bond state changes, the receiver
                    // rebuilds the paired list.
                    Method tMethod = tDevice.getClass().getMethod("createBond", (Class[]) null);
                    tMethod.invoke(tDevice, (Object[]) null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The same index is removed from both parallel lists so they stay aligned.
                availableArray.remove(position);
                availableDevices.remove(position);
                listAvailable.setAdapter(availableAdapter);
            }
        });
    }

    private void startScan() {
        btnScan.setEnabled(false);
        btnScan.setText(getString(R.string.scanning));
        // Old results are cleared before discovery starts. The button stays disabled until
        // ACTION_DISCOVERY_FINISHED arrives.
        availableDevices.clear(); // Clear old data
        availableArray.clear();
        listAvailable.setAdapter(availableAdapter); // send update signal
        btAdapter.startDiscovery();
    }

    private void stopScan() {
        if (btAdapter.isDiscovering()) {
            btAdapter.cancelDiscovery();
        }
    }

    /**
     * The paired list is rebuilt from scratch on every call, and bonded devices whose addresses
     * match neither prefix are left out.
     */
    private void refreshPaired() {
        pairedArray.clear();
        pairedDevices.clear();
        Set<BluetoothDevice> tDevices = btAdapter.getBondedDevices();
        for (BluetoothDevice subDevice : tDevices) {
            String tMac = subDevice.getAddress();
            if (isVC320(tMac)) {
                HashMap<String, String> tMap = new HashMap<String, String>();
                tMap.put("device_name", subDevice.getName());
                tMap.put("bluetooth_mac", tMac);
                pairedArray.add(tMap);
                pairedDevices.add(subDevice);
            }
        }
        listPaired.setAdapter(pairedAdapter);
    }

    private void connectHeadset(BluetoothDevice pDevice) {
        if (btHeadset == null) {
            Log.w(TAG, "connectHeadset().btHeadset is NULL");
        } else {
            try {
                // connect is invoked by reflection and failures are only printed. The countdown
                // still starts, so a failed call ends in the timeout alert.
                Method tMethod = btHeadset.getClass().getMethod("connect", BluetoothDevice.class);
                tMethod.invoke(btHeadset, pDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }
            headsetTime = HEADSET_CONNECT_TIME;
            String tTitle = getString(R.string.connect);
            String tMsg = String.format(getString(R.string.wait_n_second), headsetTime);
            // The indeterminate dialog is kept in barDialog so that closeBarDialog can dismiss it
            // from the countdown or from onDestroy.
            barDialog = ProgressDialog.show(this, tTitle, tMsg, true);
            delayHandler.postDelayed(delayHeadset, 1000);
        }
    }

    private void disconnectHeadset(BluetoothDevice pDevice) {
        if (btA2dp == null || btHeadset == null) {
            Log.w(TAG, "disconnectHeadset().btA2dp|btHeadset is NULL");
        } else {
            // 依序斷開裝置
            try {
                // The two disconnects sit in separate try blocks, so an exception from the headset
                // call does not prevent the A2DP disconnect.
                Method tMethod = btHeadset.getClass().getMethod("disconnect", BluetoothDevice.class);
                tMethod.setAccessible(true);
                tMethod.invoke(btHeadset, pDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Method tMethod = btA2dp.getClass().getMethod("disconnect", BluetoothDevice.class);
                tMethod.setAccessible(true);
                tMethod.invoke(btA2dp, pDevice);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Polls the headset connection once a second after connectHeadset. It stops on connect,
     * timeout, or a missing proxy or device, and each of these closes the progress dialog.
     */
    private Runnable delayHeadset = new Runnable() {
        @Override
        public void run() {
            // btDevice can be null here if onResume cleared it while a tick was still pending.
            if (btHeadset == null || btDevice == null) {
                Log.w(TAG, "delayHeadset.run().btHeadset|btDevice is NULL");
                closeBarDialog();
            } else if (btHeadset.getConnectionState(btDevice) == BluetoothHeadset.STATE_CONNECTED) {
                closeBarDialog();
                intentConnectActivity();
            } else {
                headsetTime--;
                if (headsetTime < 0) {
                    closeBarDialog();
                    showAlertDialog();
                } else {
                    String tMsg = String.format(getString(R.string.wait_n_second), headsetTime);
                    barDialog.setMessage(tMsg);
                    // The runnable posts itself again, so the chain ends only in one of the three
                    // branches that close the dialog.
                    delayHandler.postDelayed(delayHeadset, 1000);
                }
            }
        }
    };

    /**
     * The OK button has an empty handler, so tapping it only closes the alert.
     */
    private void showAlertDialog() {
        AlertDialog.Builder tBuilder = new AlertDialog.Builder(this);
        String tTitle = getString(R.string.cant_pair_to_select);
        tBuilder.setTitle(tTitle);
        String tMsg = getString(R.string.make_sure_vc320_is);
        tBuilder.setMessage(tMsg);
        String tBtnTxt = getString(R.string.ok);
        tBuilder.setPositiveButton(tBtnTxt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        tBuilder.show();
    }

    private void intentConnectActivity() {
        if (btDevice == null) {
            Log.w(TAG, "intentConnectActivity().btDevice is NULL");
        } else {
            Intent tIntent = new Intent();
            // The device travels as a parcelable extra under the key "BluetoothDevice".
            tIntent.putExtra("BluetoothDevice", btDevice);
            tIntent.setClass(this, ConnectActivity.class);
            startActivity(tIntent);
        }
    }

    private boolean isVC320(String pMac) {
        // indexOf must return 0, so a prefix found anywhere other than the start of the address
        // does not count. Addresses matching either AVER_MAC_HEADER or DEVELOP_MAC_HEADER return
        // true.
        return pMac.indexOf(AVER_MAC_HEADER) == 0 || pMac.indexOf(DEVELOP_MAC_HEADER) == 0;
    }

    private void closeBarDialog() {
        if (barDialog != null) {
            barDialog.dismiss();
            // Setting barDialog to null after dismissing makes later calls, such as the one in
            // onDestroy after a timeout, do nothing.
            barDialog = null;
        }
    }
}

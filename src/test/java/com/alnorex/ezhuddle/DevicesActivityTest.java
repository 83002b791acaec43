/*
 * Covers the device list screen. On start it hides its bar, starts discovery and lists the bonded
 * devices whose addresses match, while found broadcasts add matching unbonded devices to a second
 * list. Tapping an available device bonds it, and a bond broadcast rebuilds the paired list from
 * the adapter. Tapping a paired device shows a countdown dialog; the connect screen opens once the
 * headset proxy reports the device, and an alert ends the countdown when it never does. Resuming
 * closes that dialog and disconnects the headset, and it finishes the screen once Bluetooth is
 * off.
 */
package com.alnorex.ezhuddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DevicesActivityTest extends BluetoothTestCase
{
	/**
	 * The headset proxy is shared with the screen, so tests can take the camera off it or read its
	 * connection state.
	 */
	private BluetoothHeadset btHeadset;

	@Before
	public void setUp()
	{
		// The shadow adapter hands these proxies to the screen when it asks for the headset and
		// A2DP profiles.
		btHeadset = Shadow.newInstanceOf(BluetoothHeadset.class);
		shadowOf(btAdapter).setProfileProxy(BluetoothProfile.HEADSET, btHeadset);
		shadowOf(btAdapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
	}

	private void bonded(BluetoothDevice... pDevices)
	{
		// Replaces the whole bonded set, so after each call the adapter reports exactly the given
		// devices.
		shadowOf(btAdapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(pDevices)));
	}

	private void broadcast(DevicesActivity pActivity, String pAction, BluetoothDevice pDevice)
	{
		pActivity.sendBroadcast(new Intent(pAction).putExtra(BluetoothDevice.EXTRA_DEVICE, pDevice));
		// The receiver runs on the main looper, so idling it delivers the broadcast before the
		// test checks the lists.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(DevicesActivity pActivity, int pId)
	{
		return (ListView)pActivity.findViewById(pId);
	}

	private ActivityController<DevicesActivity> connected()
	{
		bonded(btCamera);
		ActivityController<DevicesActivity> tController = Robolectric.buildActivity(DevicesActivity.class).setup();
		// Taps the first paired row; with only the camera bonded, that row is the camera.
		list(tController.get(), R.id.PairedList).performItemClick(null, 0, 0);
		return tController;
	}

	@Test
	public void startHidesTheBarScansAndListsOnlyMatchingBondedDevices()
	{
		// Of these four bonded devices, only two addresses match. The near miss differs from the
		// kept 00:02:5B address only in its last byte.
		bonded(btCamera, device("00:02:5B:00:FF:0A", "Develop", BluetoothDevice.BOND_BONDED),
				device("00:02:5B:00:FF:10", "Near miss", BluetoothDevice.BOND_BONDED),
				device("11:22:33:44:55:66", "Phone", BluetoothDevice.BOND_BONDED));
		Context tContext = RuntimeEnvironment.getApplication();
		// The manifest's launch intent must name this screen.
		Intent tLaunch = tContext.getPackageManager().getLaunchIntentForPackage(tContext.getPackageName());
		assertEquals(DevicesActivity.class.getName(), tLaunch.getComponent().getClassName());
		DevicesActivity tActivity = Robolectric.buildActivity(DevicesActivity.class, tLaunch).setup().get();

		assertFalse(tActivity.getSupportActionBar().isShowing());
		assertTrue(btAdapter.isDiscovering());
		Button tScan = (Button)tActivity.findViewById(R.id.ScanButton);
		assertFalse(tScan.isEnabled());
		assertEquals(tActivity.getString(R.string.scanning), tScan.getText().toString());

		ListView tPaired = list(tActivity, R.id.PairedList);
		// The rows are compared as a set because the bonded set has no order.
		assertEquals(2, tPaired.getAdapter().getCount());
		Set<String> tRows = new HashSet<String>();
		for(int i = 0; i < 2; i++)
		{
			View tRow = tPaired.getAdapter().getView(i, null, tPaired);
			tRows.add(((TextView)tRow.findViewById(R.id.NameText)).getText() + " "
					+ ((TextView)tRow.findViewById(R.id.MacText)).getText());
		}
		assertEquals(Set.of("Camera 00:18:1A:00:00:01", "Develop 00:02:5B:00:FF:0A"), tRows);
	}

	@Test
	public void scanListsFoundUnbondedMatchingDevicesAndScansAgain()
	{
		DevicesActivity tActivity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
		ListView tAvailable = list(tActivity, R.id.AvailableList);
		broadcast(tActivity, BluetoothDevice.ACTION_FOUND, device("00:18:1A:00:00:02", "New", BluetoothDevice.BOND_NONE));
		// The bonded camera and the phone with a non-matching address are both left out, so only
		// the new device is listed.
		broadcast(tActivity, BluetoothDevice.ACTION_FOUND, btCamera);
		broadcast(tActivity, BluetoothDevice.ACTION_FOUND, device("11:22:33:44:55:66", "Phone", BluetoothDevice.BOND_NONE));
		assertEquals(1, tAvailable.getAdapter().getCount());

		// Stops discovery on the adapter, so that isDiscovering after the click below shows the
		// scan has restarted.
		btAdapter.cancelDiscovery();
		broadcast(tActivity, BluetoothAdapter.ACTION_DISCOVERY_FINISHED, null);
		Button tScan = (Button)tActivity.findViewById(R.id.ScanButton);
		assertTrue(tScan.isEnabled());
		assertEquals(tActivity.getString(R.string.scan_again), tScan.getText().toString());

		// A new scan empties the available list and disables the button until discovery ends
		// again.
		tScan.performClick();
		assertEquals(0, tAvailable.getAdapter().getCount());
		assertTrue(btAdapter.isDiscovering());
		assertFalse(tScan.isEnabled());
	}

	@Test
	public void tappingAnAvailableDeviceBondsItAndTheBondRebuildsThePairedList()
	{
		DevicesActivity tActivity = Robolectric.buildActivity(DevicesActivity.class).setup().get();
		BluetoothDevice tNew = device("00:18:1A:00:00:02", "New", BluetoothDevice.BOND_NONE);
		// Lets the shadow bond request succeed, so the device becomes bonded at once.
		shadowOf(tNew).setCreatedBond(true);
		broadcast(tActivity, BluetoothDevice.ACTION_FOUND, tNew);

		list(tActivity, R.id.AvailableList).performItemClick(null, 0, 0);
		// The tap stops discovery before bonding and drops the device from the available list.
		assertFalse(btAdapter.isDiscovering());
		assertEquals(BluetoothDevice.BOND_BONDED, tNew.getBondState());
		assertEquals(0, list(tActivity, R.id.AvailableList).getAdapter().getCount());

		bonded(tNew);
		// The paired list is rebuilt from the adapter's bonded set, which now holds only the new
		// device.
		broadcast(tActivity, BluetoothDevice.ACTION_BOND_STATE_CHANGED, tNew);
		assertEquals(1, list(tActivity, R.id.PairedList).getAdapter().getCount());
	}

	@Test
	public void tappingAPairedDeviceConnectsItsHeadsetThenOpensTheConnectScreen()
	{
		DevicesActivity tActivity = connected().get();
		assertFalse(btAdapter.isDiscovering());
		ProgressDialog tDialog = (ProgressDialog)ShadowDialog.getLatestDialog();
		// The message fills wait_n_second with the full HEADSET_CONNECT_TIME.
		assertEquals(String.format(tActivity.getString(R.string.wait_n_second), DevicesActivity.HEADSET_CONNECT_TIME),
				shadowOf(tDialog).getMessage().toString());

		// One second on, the check finds the camera on the headset proxy, closes the dialog and
		// starts the connect screen with the device.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(tDialog.isShowing());
		Intent tIntent = shadowOf(tActivity).getNextStartedActivity();
		assertEquals(ConnectActivity.class.getName(), tIntent.getComponent().getClassName());
		assertEquals(btCamera, tIntent.getParcelableExtra("BluetoothDevice"));
	}

	@Test
	public void aHeadsetThatNeverConnectsEndsTheCountdownInAnAlert()
	{
		DevicesActivity tActivity = connected().get();
		// Takes the camera off the headset proxy, so every check finds it not connected.
		shadowOf(btHeadset).removeDevice(btCamera);
		ProgressDialog tDialog = (ProgressDialog)ShadowDialog.getLatestDialog();

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// After one second, the countdown has dropped by one, to 9.
		assertEquals(String.format(tActivity.getString(R.string.wait_n_second), 9),
				shadowOf(tDialog).getMessage().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
		// Ten seconds in, the dialog still shows; the eleventh second ends it.
		assertTrue(tDialog.isShowing());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(tDialog.isShowing());
		// The alert has the cant_pair_to_select title and an ok button, and no screen starts.
		AlertDialog tAlert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(tActivity.getString(R.string.cant_pair_to_select), shadowOf(tAlert).getTitle().toString());
		assertEquals(tActivity.getString(R.string.ok), tAlert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		assertNull(shadowOf(tActivity).getNextStartedActivity());
	}

	@Test
	public void comingBackDuringTheCountdownClosesItsDialog()
	{
		ActivityController<DevicesActivity> tController = connected();
		ProgressDialog tDialog = (ProgressDialog)ShadowDialog.getLatestDialog();
		// A pause and resume during the countdown close the dialog.
		tController.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(tDialog.isShowing());
	}

	@Test
	public void comingBackDisconnectsTheHeadsetAndClosesWithBluetoothOff()
	{
		ActivityController<DevicesActivity> tController = connected();
		// Lets the countdown succeed and the connect screen start, as before a return from that
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		tController.pause().resume();
		// Resuming disconnects the camera's headset but keeps the screen open while Bluetooth is
		// on.
		assertEquals(BluetoothHeadset.STATE_DISCONNECTED, btHeadset.getConnectionState(btCamera));
		assertFalse(tController.get().isFinishing());

		shadowOf(btAdapter).setEnabled(false);
		// With the adapter off, the next resume finishes the screen.
		tController.pause().resume();
		assertTrue(tController.get().isFinishing());
	}
}

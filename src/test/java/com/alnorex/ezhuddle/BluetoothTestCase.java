package com.alnorex.ezhuddle;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;

import com.alnorex.bluetooth.BluetoothClient;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;

/**
 * Robolectric's Bluetooth shadows stand for the phone's adapter and for the device: the adapter is
 * switched on, and the device's RFCOMM socket is the one end that the tests read.
 */
public abstract class BluetoothTestCase
{
	protected BluetoothAdapter btAdapter;
	/** A bonded device with a matching address, and the intent that hands it to a screen. */
	protected BluetoothDevice btCamera;
	protected Intent btIntent;

	@Before
	public void enableBluetooth()
	{
		// What the manifest grants at install on the phone.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH);
		btAdapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(btAdapter).setEnabled(true);
		btCamera = device("00:18:1A:00:00:01", "Camera", BluetoothDevice.BOND_BONDED);
		btIntent = new Intent().putExtra("BluetoothDevice", btCamera);
	}

	protected BluetoothDevice device(String pMac, String pName, int pBondState)
	{
		BluetoothDevice tDevice = btAdapter.getRemoteDevice(pMac);
		shadowOf(tDevice).setName(pName);
		shadowOf(tDevice).setBondState(pBondState);
		return tDevice;
	}

	/** Waits until the screen's client has connected the device's shared socket. */
	protected static BluetoothSocket link(BluetoothDevice pDevice) throws Exception
	{
		BluetoothSocket tSocket = pDevice.createRfcommSocketToServiceRecord(BluetoothClient.SPP_UUID);
		for(int i = 0; i < 500 && !tSocket.isConnected(); i++)
			Thread.sleep(10);
		return tSocket;
	}

	/** The next bytes that the app wrote to the device must be these. */
	protected static void assertSent(BluetoothSocket pSocket, int... pBytes) throws Exception
	{
		byte[] tExpected = new byte[pBytes.length];
		for(int i = 0; i < pBytes.length; i++)
			tExpected[i] = (byte)pBytes[i];
		InputStream tSink = shadowOf(pSocket).getOutputStreamSink();
		assertArrayEquals(tExpected, tSink.readNBytes(Math.min(tSink.available(), 64)));
	}

	/** Runs the main looper until the client's -2 has closed the screen, or five seconds pass. */
	protected static void awaitFinish(Activity pActivity) throws Exception
	{
		for(int i = 0; i < 500 && !pActivity.isFinishing(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}

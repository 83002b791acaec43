package com.alnorex.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * An RFCOMM link to the device on the Serial Port Profile. run() connects and then watches the
 * link on its own thread; when the link cannot be made or is lost, the handler gets -2.
 */
public class BluetoothClient implements Runnable
{
	public static final String TAG = "BluetoothClient";
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final Handler btHandler;
	private final BluetoothSocket btSocket;

	public BluetoothClient(BluetoothDevice pDevice, Handler pHandler)
	{
		btHandler = pHandler;
		// Made here, so that a close before run() makes its connect fail.
		BluetoothSocket tSocket = null;
		try
		{
			tSocket = pDevice.createRfcommSocketToServiceRecord(SPP_UUID);
		}
		catch(IOException e)
		{
			Log.w(TAG, "BluetoothClient()", e);
		}
		btSocket = tSocket;
	}

	@Override
	public void run()
	{
		if(btSocket != null)
		{
			try
			{
				btSocket.connect();
				InputStream tInput = btSocket.getInputStream();
				// The device sends nothing the screens use; reading only tells when the link ends.
				byte[] tBuffer = new byte[256];
				while(tInput.read(tBuffer) >= 0)
					;
			}
			catch(IOException e)
			{
				Log.w(TAG, "run()", e);
			}
		}
		btHandler.sendEmptyMessage(-2);
	}

	public void write(byte[] pData)
	{
		// Frames sent while the link is not up are dropped.
		if(btSocket == null || !btSocket.isConnected())
			return;
		try
		{
			btSocket.getOutputStream().write(pData);
		}
		catch(IOException e)
		{
			Log.w(TAG, "write()", e);
			btHandler.sendEmptyMessage(-2);
		}
	}

	public void closeConnexion()
	{
		if(btSocket != null)
		{
			try
			{
				btSocket.close();
			}
			catch(IOException e)
			{
				Log.w(TAG, "closeConnexion()", e);
			}
		}
	}
}

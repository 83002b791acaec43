/*
 * Shows the chosen Bluetooth device's address and lets the user try it before opening the
 * controller screen. The device comes in as a parcelable extra in onCreate. Each onResume opens a
 * new BluetoothClient on its own thread, and each onPause closes it and drops it. Tone writes one
 * fixed frame through that client. Confirm starts ControllerActivity for a result. A -2 handler
 * message, or a -2 result from the controller, closes this screen.
 */
package com.alnorex.ezhuddle;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.alnorex.bluetooth.BluetoothClient;

public class ConnectActivity extends ActionBarActivity
{
	public static final String TAG = "ConnectActivity";
	
	private BluetoothClient btClient;
	private BluetoothDevice btDevice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().hide();
		
		setContentView(R.layout.activity_connect);
		
		initialize();
		initializeUI();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		// Bluetooth may have been switched off while paused, so without an enabled adapter the
		// screen closes instead of connecting.
		if(!(BluetoothAdapter.getDefaultAdapter().isEnabled()))
			finish();
		else
		{
			btClient = new BluetoothClient(btDevice, btHandler);
			(new Thread(btClient)).start();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		if(btClient != null)
		{
			btClient.closeConnexion();
			// Nulling the field makes btHandler ignore messages the closing client still posts,
			// and Tone writes are skipped until the next onResume.
			btClient = null;
		}
	}
	
	private void initialize()
	{
		Intent tIntent = getIntent();
		// The extra key must match the one DevicesActivity.intentConnectActivity puts.
		btDevice = tIntent.getExtras().getParcelable("BluetoothDevice");
	}
	
	private void initializeUI()
	{
		// 回上頁
		findViewById(R.id.BackButton).setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});

		// Tone
		ImageButton tBtnTone = (ImageButton)findViewById(R.id.ToneButton);
		tBtnTone.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				// This is the 9-byte frame that ControllerActivity.sendPacket builds: -16 is 0xF0
				// as a signed byte, then 0x50, 0, 0x33, three payload bytes and CR LF.
				byte[] tData = {-16, 0x50, 0, 0x33, 0x54, 0x30, 0x30, 0x0D, 0x0A};
				if(btClient != null)
					btClient.write(tData);
			}
		});

		// 藍芽裝置 Address
		TextView tTextDevice = (TextView)findViewById(R.id.DeviceText);
		if(btDevice != null)
			tTextDevice.setText(btDevice.getAddress());

		Button tBtnAnother = (Button)findViewById(R.id.AnotherButton);
		tBtnAnother.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});
		
		Button tBtnConfirm = (Button)findViewById(R.id.ConfirmButton);
		tBtnConfirm.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v){
				intentControllerActivity();
			}
		});
	}
	
	private void intentControllerActivity()
	{
		Intent tIntent = new Intent();
		tIntent.putExtra("BluetoothDevice", btDevice);
		tIntent.setClass(this, ControllerActivity.class);
		startActivityForResult(tIntent,0);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// ControllerActivity sets -2 with setResult when its own client reports -2, so this screen
		// closes along with it.
		if(requestCode == 0 && resultCode == -2)
		{
			finish();
		}
	}

	private Handler btHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.d(TAG,"btHandler()."+msg.what);
			if(btClient != null)
			{
				switch(msg.what)
				{
				case -2:
					finish();
					break;
				default:
					break;
				}
			}
		}
	};
}

/*
 * Drives the connected device through a grid of buttons, each turned into a fixed byte frame and
 * written through a BluetoothClient. As in ConnectActivity, the client is created on a new thread
 * in each onResume and closed in onPause, and all sends are skipped while it is null. sendData
 * builds 4-byte key frames whose second byte marks a single tap, a long press or a release.
 * sendPacket wraps three-byte commands in a 9-byte frame and serves the mute toggles, the BL
 * buttons and the mic level. A -2 handler message returns -2 to ConnectActivity and finishes.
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
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.alnorex.bluetooth.BluetoothClient;

public class ControllerActivity extends ActionBarActivity implements View.OnClickListener,View.OnLongClickListener,View.OnTouchListener
{
	public static final String TAG = "ControllerActivity";

	private BluetoothClient btClient;
	private BluetoothDevice btDevice;

	private RelativeLayout ctlPage2;
	
	private ImageButton btnBtMute;
	private ImageButton btnUsbMute;
	private ImageButton btnHdmiMute;

	/**
	 * A single flag shared by every press-and-hold button: onLongClick sets it and onTouch clears
	 * it on release.
	 */
	private boolean isBtnLongPressed = false;

	/**
	 * Starts at 50, moves in steps of 10, and is clamped to 0..100 by sendMicValue.
	 */
	private int micValue = 50;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_controller);

		getSupportActionBar().hide();

		initialize();
		initializeUI();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// If Bluetooth was switched off while paused, the screen closes instead of opening a
		// client.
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
			btClient = null;
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	private void initialize()
	{
		Intent tIntent = getIntent();
		btDevice = tIntent.getExtras().getParcelable("BluetoothDevice");
	}
	
	private void initializeUI()
	{
		ctlPage2 = (RelativeLayout)findViewById(R.id.Page2Control);
		// Page 2 starts hidden. The Page2 and Page1 buttons only switch its visibility, and the
		// buttons on both pages stay wired throughout.
		ctlPage2.setVisibility(View.GONE);

		// 按了回上頁，回到 ConnectActivity
		ImageButton tBtnBack = (ImageButton)findViewById(R.id.BackButton);
		tBtnBack.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){
				finish();
			}
		});

		// 按了 Info 按鈕，跳到 InformationActivity
		findViewById(R.id.InformationButton).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				intentInformationActivity();
			}
		});

		// Auto Focus
		findViewById(R.id.AutoFocusButton).setOnClickListener(singleListener);
		// Zoom In
		setImageButtonListener(R.id.ZoomInButton);
		// Zoom Out
		setImageButtonListener(R.id.ZoomOutButton);
		// Display
		findViewById(R.id.DisplayButton).setOnClickListener(singleListener);
		// Vol+
		setImageButtonListener(R.id.VolAddButton);
		// Vol-
		setImageButtonListener(R.id.VolSubButton);
		// Mute
		findViewById(R.id.MicBtOffButton).setOnClickListener(singleListener);
		// Mic Value+
		ImageButton tBtnMicAdd = (ImageButton)findViewById(R.id.MicAddButton);
		tBtnMicAdd.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){
				// There is no bound here because sendMicValue clamps, e.g. 100 + 10 = 110 is sent
				// as 100.
				micValue += 10;
				sendMicValue();
			}
		});
		// Mic Value-
		ImageButton tBtnMicSub = (ImageButton)findViewById(R.id.MicSubButton);
		tBtnMicSub.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){
				micValue -= 10;
				sendMicValue();
			}
		});
		// USB
		findViewById(R.id.UsbButton).setOnClickListener(singleListener);
		// Answer
		findViewById(R.id.AnswerButton).setOnClickListener(singleListener);
		// PTZ Up
		setImageButtonListener(R.id.PtzUpButton);
		// PTZ Down
		setImageButtonListener(R.id.PtzDownButton);
		// PTZ Left
		setImageButtonListener(R.id.PtzLeftButton);
		// PTZ Right
		setImageButtonListener(R.id.PtzRightButton);
		// PRESENTATION
		findViewById(R.id.PresentationButton).setOnClickListener(singleListener);
		// Hang up
		findViewById(R.id.HangUpButton).setOnClickListener(singleListener);


		// Page2
		ImageButton tBtnPage2 = (ImageButton)findViewById(R.id.Page2Button);
		tBtnPage2.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){
				ctlPage2.setVisibility(View.VISIBLE);
			}
		});
		ImageButton tBtnPage1 = (ImageButton)findViewById(R.id.Page1Button);
		tBtnPage1.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){
				ctlPage2.setVisibility(View.GONE);
			}
		});

		// BT Mute
		btnBtMute = (ImageButton)findViewById(R.id.BtMuteButton);
		btnBtMute.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){
				// The selected state holds the last command sent. An unselected button sends S51
				// and becomes selected, while a selected one sends S50 and clears. It starts
				// unselected on each onCreate.
				if(btnBtMute.isSelected())
				{
					sendPacket("S50");
					btnBtMute.setSelected(false);
				}
				else
				{
					sendPacket("S51");
					btnBtMute.setSelected(true);
				}
			}
		});
		// USB Mute
		btnUsbMute = (ImageButton)findViewById(R.id.UsbMuteButton);
		btnUsbMute.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){
				if(btnUsbMute.isSelected())
				{
					sendPacket("S40");
					btnUsbMute.setSelected(false);
				}
				else
				{
					sendPacket("S41");
					btnUsbMute.setSelected(true);
				}
			}
		});
		// HDMI Mute
		btnHdmiMute = (ImageButton)findViewById(R.id.HdmiMuteButton);
		btnHdmiMute.setOnClickListener(new ImageButton.OnClickListener(){
			public void onClick(View v){
				if(btnHdmiMute.isSelected())
				{
					sendPacket("S60");
					btnHdmiMute.setSelected(false);
				}
				else
				{
					sendPacket("S61");
					btnHdmiMute.setSelected(true);
				}
			}
		});
		
		// BL Auto
		findViewById(R.id.BlAutoButton).setOnClickListener(packetListener);
		// BL On
		findViewById(R.id.BlOnButton).setOnClickListener(packetListener);
		// BL Off
		findViewById(R.id.BlOffButton).setOnClickListener(packetListener);
		
		
		// LAYOUT
		findViewById(R.id.LayoutButton).setOnClickListener(singleListener);
	}

	private void intentInformationActivity()
	{
		Intent tIntent = new Intent();
		tIntent.setClass(this, InformationActivity.class);
		startActivity(tIntent);
	}

	/**
	 * For press-and-hold buttons, a tap sends an S frame through singleListener, and holding fires
	 * onLongClick, which sends an L frame. Lifting after a hold lets onTouch send an R frame.
	 */
	private void setImageButtonListener(int btnId)
	{
		ImageButton tBtn = (ImageButton)findViewById(btnId);
		tBtn.setOnClickListener(singleListener);
		tBtn.setOnLongClickListener(this);
		tBtn.setOnTouchListener(this);
	}

	private Handler btHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			Log.d(TAG,"btHandler()."+msg.what);
			// Once onPause has nulled btClient, late messages from the closed client are ignored.
			if(btClient != null)
			{
				switch(msg.what)
				{
				case -2:
					// The -2 result makes ConnectActivity.onActivityResult finish too, so both
					// screens close.
					setResult(-2);
					finish();
					break;
				default:
					break;
				}
			}
		}
	};
	
	/**
	 * Builds the frame 0xF0, keyCode ('S', 'L' or 'R'), a per-button code, 0. An id missing from
	 * the switch leaves byte 2 at the array default of 0. For example, a long press on Zoom In
	 * gives F0 4C 0C 00.
	 */
	private void sendData(View view,byte keyCode,String behaviour)
	{
		byte[] tData = new byte[4];
		tData[0] = (byte)0xF0;
		tData[1] = keyCode;
		tData[3] = 0;

		@SuppressWarnings("unused")
		String tButton;
		switch(view.getId())
		{
		case R.id.AutoFocusButton:
			tButton = behaviour+":Auto Focus";
			tData[2] = 0x1B;
			break;
		case R.id.ZoomInButton:
			tButton = behaviour+":Zoom In";
			tData[2] = 0x0C;
			break;
		case R.id.ZoomOutButton:
			tButton = behaviour+":Zoom Out";
			tData[2] = 0x0F;
			break;
		case R.id.DisplayButton:
			tButton = behaviour+":Display";
			tData[2] = 0x1E;
			break;
		case R.id.VolAddButton:
			tButton = behaviour+":Vol Add";
			tData[2] = 0x0E;
			break;
		case R.id.VolSubButton:
			tButton = behaviour+":Vol Sub";
			tData[2] = 0x10;
			break;
		case R.id.MicBtOffButton:
			tButton = behaviour+":Mic Off";
			tData[2] = 0x0D;
			break;
		case R.id.UsbButton:
			tButton = behaviour+":USB";
			tData[2] = 0x1D;
			break;
		case R.id.AnswerButton:
			tButton = behaviour+":Answer";
			tData[2] = 0x17;
			break;
		case R.id.PtzUpButton:
			tButton = behaviour+":Ptz Up";
			tData[2] = 0x11;
			break;
		case R.id.PtzDownButton:
			tButton = behaviour+":Ptz Down";
			tData[2] = 0x14;
			break;
		case R.id.PtzLeftButton:
			tButton = behaviour+":Ptz Left";
			tData[2] = 0x13;
			break;
		case R.id.PtzRightButton:
			tButton = behaviour+":Ptz Right";
			tData[2] = 0x12;
			break;
		case R.id.PresentationButton:
			tButton = behaviour+":Presentation";
			tData[2] = 0x1F;
			break;
		case R.id.HangUpButton:
			tButton = behaviour+":Hang Up";
			tData[2] = 0x18;
			break;
		case R.id.LayoutButton:
			tButton = behaviour+":LAYOUT";
			tData[2] = 0x1A;
			break;
		default:
			break;
		}

		// The frame is dropped without notice while no client exists, such as between onPause and
		// the next onResume.
		if(btClient != null)
			btClient.write(tData);
	}

	/**
	 * Clamps to 0..100 first, then sends 'S', '8' and 0x30 + value as one byte. For example, 50
	 * gives 0x62 and 100 gives 0x94.
	 */
	private void sendMicValue()
	{
		if(micValue < 0)
			micValue = 0;
		else if(100 < micValue)
			micValue = 100;

		byte[] tData = new byte[3];
		tData[0] = 'S';
		tData[1] = '8';
		tData[2] = (byte)(0x30+micValue);
		
		sendPacket(tData);
	}

	/**
	 * Frame layout is F0 50 00 33, the message in bytes 4..6, then CR LF. Every caller here passes
	 * a three-character ASCII command, so the copy fills those three slots exactly.
	 */
	private void sendPacket(String message)
	{
		byte[] tText = message.getBytes();
		int tLength = message.length();

		byte[] tData = new byte[9];

		tData[0] = (byte)0xF0;
		tData[1] = 0x50;
		tData[2] = 0;
		tData[3] = 0x33;

		tData[7] = 0x0D;
		tData[8] = 0x0A;

		System.arraycopy(tText, 0, tData, 4, tLength);

		if(btClient != null)
			btClient.write(tData);
	}
	
	/**
	 * This is the raw-byte form of the same frame, and sendMicValue passes exactly three bytes.
	 */
	private void sendPacket(byte[] message)
	{
		byte[] tData = new byte[9];

		tData[0] = (byte)0xF0;
		tData[1] = 0x50;
		tData[2] = 0;
		tData[3] = 0x33;

		tData[7] = 0x0D;
		tData[8] = 0x0A;

		System.arraycopy(message, 0, tData, 4, message.length);

		if(btClient != null)
			btClient.write(tData);
	}
	
	/**
	 * Each BL button sends its own fixed three-character command, and other ids send nothing.
	 */
	private View.OnClickListener packetListener = new View.OnClickListener() {
		public void onClick(View v)
		{
			switch(v.getId())
			{
			case R.id.BlAutoButton:
				sendPacket("S11");
				break;
			case R.id.BlOnButton:
				sendPacket("S12");
				break;
			case R.id.BlOffButton:
				sendPacket("S10");
				break;
			}
		}
	};

	/**
	 * Serves tap-only buttons and the tap of press-and-hold ones, and sendData picks the code from
	 * the view id.
	 */
	private View.OnClickListener singleListener = new View.OnClickListener(){
		public void onClick(View v){
			sendData(v, (byte)'S', "Single");
		}
	};

	@Override
	public void onClick(View v){
		sendData(v, (byte)'S', "Single");
	}

	@Override
	public boolean onLongClick(View v){
		sendData(v, (byte)'L', "Long");
		isBtnLongPressed = true;
		// Returning true consumes the long press, so the release sends only the R frame.
		return true;
	}

	/**
	 * Returning false leaves the event to the view's own click and long-click detection, which
	 * setImageButtonListener depends on. R is sent only on ACTION_UP after a long press, so a
	 * plain tap sends just its S frame.
	 */
	@Override
	public boolean onTouch(View v,MotionEvent event){
		if(isBtnLongPressed && event.getAction()==MotionEvent.ACTION_UP){
			sendData(v, (byte)'R', "Release");
			isBtnLongPressed = false;
		}
		return false;
	}
}

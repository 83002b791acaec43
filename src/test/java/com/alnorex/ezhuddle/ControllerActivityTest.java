/*
 * Checks the remote screen over a linked shadow socket. Each key click writes a four-byte frame of
 * 0xF0, a letter and the key code, and holding a key writes a hold frame after a second and a
 * release frame when it is lifted. The mic, mute and backlight buttons write nine-byte frames that
 * end in 0x0D 0x0A; the mic level and the mute states carry over between clicks. The page buttons
 * show and hide the second control page, and a link that fails to connect or a write that fails
 * finishes the screen with result -2.
 */
package com.alnorex.ezhuddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.alnorex.bluetooth.BluetoothClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ControllerActivityTest extends BluetoothTestCase
{
	/**
	 * Builds the screen from the shared intent that carries the bonded camera, and runs it through
	 * setup() so its client starts connecting.
	 */
	private ControllerActivity start()
	{
		return Robolectric.buildActivity(ControllerActivity.class, btIntent).setup().get();
	}

	@Test
	public void eachKeySendsItsCodeAndALongPressSendsHoldAndRelease() throws Exception
	{
		ControllerActivity tActivity = start();
		BluetoothSocket tSocket = link(btCamera);
		int[][] tKeys = {
				{R.id.AutoFocusButton, 0x1B}, {R.id.ZoomInButton, 0x0C}, {R.id.ZoomOutButton, 0x0F},
				{R.id.DisplayButton, 0x1E}, {R.id.VolAddButton, 0x0E}, {R.id.VolSubButton, 0x10},
				{R.id.MicBtOffButton, 0x0D}, {R.id.UsbButton, 0x1D}, {R.id.AnswerButton, 0x17},
				{R.id.PtzUpButton, 0x11}, {R.id.PtzDownButton, 0x14}, {R.id.PtzLeftButton, 0x13},
				{R.id.PtzRightButton, 0x12}, {R.id.PresentationButton, 0x1F}, {R.id.HangUpButton, 0x18},
				{R.id.LayoutButton, 0x1A}};
		for(int[] tKey : tKeys)
		{
			tActivity.findViewById(tKey[0]).performClick();
			// The key code comes third, after 0xF0 and 'S', and a zero byte follows it.
			assertSent(tSocket, 0xF0, 'S', tKey[1], 0);
		}

		View tZoomIn = tActivity.findViewById(R.id.ZoomInButton);
		tZoomIn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// After a second of main-looper time with no up event, the screen writes the 'L' frame for
		// the held key.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertSent(tSocket, 0xF0, 'L', 0x0C, 0);
		tZoomIn.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertSent(tSocket, 0xF0, 'R', 0x0C, 0);
		// A second up event, after the press has already ended, must write nothing: assertSent
		// with no bytes expects an empty drain.
		tZoomIn.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertSent(tSocket);
	}

	@Test
	public void micLevelMovesInStepsOfTenWithinZeroToHundred() throws Exception
	{
		ControllerActivity tActivity = start();
		BluetoothSocket tSocket = link(btCamera);
		// The level starts at 50, so six increments read 60 to 100 and the last click stays at
		// 100. The level byte is 0x30 plus the level: 60 gives 108, and 100 gives 148, which the
		// byte cast in assertSent wraps to -108.
		for(int tLevel : new int[]{60, 70, 80, 90, 100, 100})
		{
			tActivity.findViewById(R.id.MicAddButton).performClick();
			assertSent(tSocket, 0xF0, 0x50, 0x00, 0x33, 'S', '8', 0x30 + tLevel, 0x0D, 0x0A);
		}
		// Eleven decrements walk from 90 down to 0 in steps of ten, and the last click stays at 0.
		for(int tLevel : new int[]{90, 80, 70, 60, 50, 40, 30, 20, 10, 0, 0})
		{
			tActivity.findViewById(R.id.MicSubButton).performClick();
			assertSent(tSocket, 0xF0, 0x50, 0x00, 0x33, 'S', '8', 0x30 + tLevel, 0x0D, 0x0A);
		}
	}

	@Test
	public void mutesToggleBacklightKeysSendAndPagesSwitch() throws Exception
	{
		ControllerActivity tActivity = start();
		BluetoothSocket tSocket = link(btCamera);
		View tPage2 = tActivity.findViewById(R.id.Page2Control);
		// The second page starts hidden.
		assertEquals(View.GONE, tPage2.getVisibility());
		tActivity.findViewById(R.id.Page2Button).performClick();
		assertEquals(View.VISIBLE, tPage2.getVisibility());

		int[][] tMutes = {{R.id.BtMuteButton, '5'}, {R.id.UsbMuteButton, '4'}, {R.id.HdmiMuteButton, '6'}};
		for(int[] tMute : tMutes)
		{
			View tButton = tActivity.findViewById(tMute[0]);
			tButton.performClick();
			// Each mute is a toggle: the first click writes '1' and selects the button, and the
			// second writes '0' and clears it.
			assertSent(tSocket, 0xF0, 0x50, 0x00, 0x33, 'S', tMute[1], '1', 0x0D, 0x0A);
			assertTrue(tButton.isSelected());
			tButton.performClick();
			assertSent(tSocket, 0xF0, 0x50, 0x00, 0x33, 'S', tMute[1], '0', 0x0D, 0x0A);
			assertFalse(tButton.isSelected());
		}

		int[][] tBacklights = {{R.id.BlAutoButton, '1'}, {R.id.BlOnButton, '2'}, {R.id.BlOffButton, '0'}};
		for(int[] tBacklight : tBacklights)
		{
			tActivity.findViewById(tBacklight[0]).performClick();
			// The backlight buttons are not toggles; each writes its own fixed value, and none is
			// checked for selection.
			assertSent(tSocket, 0xF0, 0x50, 0x00, 0x33, 'S', '1', tBacklight[1], 0x0D, 0x0A);
		}

		tActivity.findViewById(R.id.Page1Button).performClick();
		assertEquals(View.GONE, tPage2.getVisibility());
	}

	@Test
	public void aLinkThatCannotBeMadeEndsTheRemoteWithMinusTwo() throws Exception
	{
		// The shadow socket that the client will get fails to connect once closed.
		btCamera.createRfcommSocketToServiceRecord(BluetoothClient.SPP_UUID).close();
		// No link() here: the client's connect fails, run() posts -2, and the screen finishes with
		// that code as its result.
		ControllerActivity tActivity = start();
		awaitFinish(tActivity);
		assertTrue(tActivity.isFinishing());
		assertEquals(-2, shadowOf(tActivity).getResultCode());
	}

	@Test
	public void aFailedWriteEndsTheRemoteWithMinusTwo() throws Exception
	{
		ControllerActivity tActivity = start();
		// With the sink closed, the next write throws and BluetoothClient.write posts -2.
		shadowOf(link(btCamera)).getOutputStreamSink().close();
		tActivity.findViewById(R.id.AnswerButton).performClick();
		awaitFinish(tActivity);
		assertEquals(-2, shadowOf(tActivity).getResultCode());
	}

	@Test
	public void infoOpensTheInformationScreenWithTheAppVersion()
	{
		ControllerActivity tActivity = start();
		tActivity.findViewById(R.id.InformationButton).performClick();
		Intent tStarted = shadowOf(tActivity).getNextStartedActivity();
		assertEquals(InformationActivity.class.getName(), tStarted.getComponent().getClassName());

		// The started intent builds the information screen; "1.0" is the version name the test
		// build's manifest gives.
		InformationActivity tInformation = Robolectric.buildActivity(InformationActivity.class, tStarted).setup().get();
		assertFalse(tInformation.getSupportActionBar().isShowing());
		assertEquals("1.0", ((TextView)tInformation.findViewById(R.id.VersionText)).getText().toString());
		tInformation.findViewById(R.id.BackButton).performClick();
		assertTrue(tInformation.isFinishing());
	}
}

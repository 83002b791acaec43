/*
 * Drives the connect screen against shadow Bluetooth. A screen that has been set up shows the
 * chosen device's address, writes a tone frame once its client has linked, and starts the remote
 * screen for a result. The screen closes on the back or another button, on a -2 result from the
 * remote, and when the link ends.
 */
package com.alnorex.ezhuddle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectActivityTest extends BluetoothTestCase
{
	@Test
	public void showsTheDeviceSendsToneAndClosesWhenTheRemoteLosesTheLink() throws Exception
	{
		ConnectActivity tActivity = Robolectric.buildActivity(ConnectActivity.class, btIntent).setup().get();
		assertEquals("00:18:1A:00:00:01", ((TextView)tActivity.findViewById(R.id.DeviceText)).getText().toString());
		// This must come after setup(), which starts the client; link() waits up to five seconds
		// for the connect.
		BluetoothSocket tSocket = link(btCamera);

		tActivity.findViewById(R.id.ToneButton).performClick();
		// assertSent drains up to 64 pending bytes, so this also checks that the click sent
		// nothing more than this frame.
		assertSent(tSocket, 0xF0, 0x50, 0x00, 0x33, 0x54, 0x30, 0x30, 0x0D, 0x0A);

		tActivity.findViewById(R.id.ConfirmButton).performClick();
		ShadowActivity.IntentForResult tStarted = shadowOf(tActivity).getNextStartedActivityForResult();
		assertEquals(ControllerActivity.class.getName(), tStarted.intent.getComponent().getClassName());
		assertEquals(btCamera, tStarted.intent.getParcelableExtra("BluetoothDevice"));

		// A plain cancel from the remote keeps this screen open; only -2, the code for a link that
		// is lost or cannot be made, closes it.
		shadowOf(tActivity).receiveResult(tStarted.intent, Activity.RESULT_CANCELED, null);
		assertFalse(tActivity.isFinishing());
		shadowOf(tActivity).receiveResult(tStarted.intent, -2, null);
		assertTrue(tActivity.isFinishing());
	}

	@Test
	public void anotherAndBackCloseTheScreen()
	{
		for(int tId : new int[]{R.id.AnotherButton, R.id.BackButton})
		{
			// create() is enough here because the buttons already respond before the screen
			// resumes or links.
			ConnectActivity tActivity = Robolectric.buildActivity(ConnectActivity.class, btIntent).create().get();
			tActivity.findViewById(tId).performClick();
			assertTrue(tActivity.isFinishing());
		}
	}

	@Test
	public void aLinkThatEndsClosesTheScreen() throws Exception
	{
		ConnectActivity tActivity = Robolectric.buildActivity(ConnectActivity.class, btIntent).setup().get();
		// Closing the feeder makes the client's read loop hit end of stream, so run() posts -2;
		// awaitFinish keeps the main looper running until the screen reacts.
		shadowOf(link(btCamera)).getInputStreamFeeder().close();
		awaitFinish(tActivity);
		assertTrue(tActivity.isFinishing());
	}
}

package com.ellaza.controller.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.ellaza.offlinednload.OfflineTestSupport;

import org.junit.Test;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

public class ConnectedReceiverTest extends OfflineTestSupport {

	@Test
	public void connectivityBroadcastsReachTheListenerUntilDestroy() {
		// Android refuses startUsingNetworkFeature to apps that target SDK 23 or later
		context.getApplicationInfo().targetSdkVersion = 19;
		List<Intent> received = new ArrayList<>();
		ConnectedReceiver receiver = ConnectedReceiver.getInstance(context);
		receiver.setConnectionListener((c, intent) -> received.add(intent));
		receiver.startUsingNetworkFeature();
		assertTrue(receiver.isStartFeature());
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());

		receiver.destroy();
		assertFalse(receiver.isStartFeature());
		context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
	}
}

/*
 * Holds one shared ConnectivityManager wrapper that asks for and releases the mobile "wap" network
 * feature. The first startUsingNetworkFeature registers a CONNECTIVITY_ACTION receiver, which
 * passes each broadcast to the current ConnectionListener. isStartFeature tracks an outstanding
 * feature request so it is released only once, and destroy unregisters the receiver and releases
 * the feature.
 */
package com.ellaza.controller.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.ellaza.controller.listener.ConnectionListener;

public class ConnectedReceiver {


	/**
	 * 用于网络协议的联接与断开
	 */
	private ConnectivityManager mConnMgr;
	private ConnectionListener mConnectionListener;
	private IntentFilter mNetworkStateChangedFilter;
	private BroadcastReceiver mNetworkStateIntentReceiver;
	private Context mContext;
	private static ConnectedReceiver mConnectedReceiver;
	private boolean isStartFeature = false;
	private boolean isReceiverRun = false;

	/**
	 * The first caller's context is kept for the life of the instance; contexts passed later are
	 * ignored.
	 */
	public static ConnectedReceiver getInstance(Context context) {
		if (mConnectedReceiver == null)
			mConnectedReceiver = new ConnectedReceiver(context);

		return mConnectedReceiver;
	}

	private ConnectedReceiver(Context context) {
		mContext = context;
		mConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public void setConnectionListener(ConnectionListener listener) {
		mConnectionListener = listener;
	}

	public boolean isStartFeature() {
		return isStartFeature;
	}

	public ConnectivityManager getConnectivityManager() {
		return mConnMgr;
	}

	public void startUsingNetworkFeature() {
		if (!isReceiverRun) {
			isReceiverRun = true;
			registerReceiver();
		}

		// Releasing first keeps at most one request outstanding, so a second call releases and
		// then requests again.
		stopUsingNetworkFeature();	
		isStartFeature = true;
		mConnMgr.startUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "wap");
	}

	public void stopUsingNetworkFeature() {
		if (isStartFeature) {
			isStartFeature = false;
			mConnMgr.stopUsingNetworkFeature(ConnectivityManager.TYPE_MOBILE, "wap");
		}

	}

	private void registerReceiver() {
		if (mContext == null)
			return;

		mNetworkStateChangedFilter = new IntentFilter();
		mNetworkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		mNetworkStateIntentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The listener is read on each broadcast, so it can be set or replaced after
				// registration; while it is null, broadcasts are dropped.
				if (mConnectionListener != null)
					mConnectionListener.onReceive(context, intent);
			}
		};
		mContext.registerReceiver(mNetworkStateIntentReceiver, mNetworkStateChangedFilter);
	}

	public void destroy() {
		if (isReceiverRun) {
			try {
				if (mContext != null) {
					mContext.unregisterReceiver(mNetworkStateIntentReceiver);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A later startUsingNetworkFeature registers the receiver again.
			isReceiverRun = false;
		}

		stopUsingNetworkFeature();
	}

}

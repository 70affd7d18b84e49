/*
 * Fetches a URL with GET, trying up to three times, and hands the body to a Handler. The Message
 * is built in the constructor with the given code as what, filled in the background, and sent in
 * onPostExecute on the main thread. arg1 is 0 with obj holding the body on success, and 1 with obj
 * null after repeated exceptions.
 */
package com.ellaza.controller.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.ellaza.controller.listener.ConnectionListener;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class JsonDataAsync extends AsyncTask<String, Integer, String> implements ConnectionListener {
	private final static int NUM_RETRY = 3;
	private final static int CONNECT_TIMEOUT = 5000;

	private Handler mHandler;
	private Message msg;

	public JsonDataAsync(Handler mHandler, int mCode) {
		this.mHandler = mHandler;
		msg = new Message();
		msg.what = mCode;

	}

	@Override
	protected String doInBackground(String... params) {
		String result = null;
		String url = params[0];
		// Only spaces are encoded; other characters go into the URL unchanged.
		url = url.replaceAll(" ", "%20");
		int code = 0;
		for (int i = 0; i < NUM_RETRY; i++) {
			HttpClient hc = new DefaultHttpClient();
			HttpRequestBase httpRequest = null;
			try {
				httpRequest = new HttpGet(url);
				setParameter(httpRequest);
				HttpResponse hr = hc.execute(httpRequest);
				code = hr.getStatusLine().getStatusCode();
				// Non-200 answers are retried except on the last try, where the body is read and
				// sent with arg1 0. A 404 on try three (i = 2, not below 2) is therefore delivered
				// as success.
				if (code != 200 && (i < NUM_RETRY - 1)) {
					// The continue still runs the finally block, so shutdown is called twice for
					// that client.
					hc.getConnectionManager().shutdown();
					continue;
				}
				result = EntityUtils.toString(hr.getEntity());
				msg.arg1=0;
				msg.obj = result;
				break;
			} catch (Exception err) {
				// Earlier failures just retry; only the third leaves arg1 at 1 and aborts the
				// request.
				if (i < NUM_RETRY - 1)
					continue;
				code = 202;
				if (httpRequest != null)
					httpRequest.abort();
				msg.arg1=1;
			} finally {
				hc.getConnectionManager().shutdown();
			}
		}
		return result;
	}

	@Override
	protected void onPostExecute(String result) {
		mHandler.sendMessage(msg);
		super.onPostExecute(result);
	}

	private void setParameter(HttpRequestBase httpRequest) {
		httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
		BasicHttpParams params = new BasicHttpParams();
		// 5000 ms limits both connecting and waiting for data on each try.
		HttpConnectionParams.setConnectionTimeout(params, CONNECT_TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, CONNECT_TIMEOUT);
		httpRequest.setParams(params);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	}

}

/*
 * Sends a POST with an optional JSON body on a ThreadPoolManager worker and reports the outcome to
 * the ResponseListener. A 200 reply is read line by line into one string. Non-empty text goes out
 * through notifySuccess, while an empty body, another status code or any exception goes out
 * through notifyError with a short message. Both build a Response and hand it to the
 * ExecutorDelivery singleton, which drops canceled requests and calls deliverResponse or
 * deliverError.
 */
package com.iflytek.drippaysdk.network;

import com.iflytek.drippaysdk.utils.Logging;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class OsspRequest extends Request {
	private final String TAG = "OrderRequest";
	private ResponseListener listener;
	int connectTimeOut = 1500;

	static{
		// Makes sure getInstance() is non-null before any notify call. If no instance exists yet,
		// it gets a null handler, so delivery then runs on the calling thread, which is the pool
		// worker.
		ExecutorDelivery.createInstance(null);
	}
	
	public OsspRequest(int connectTimeOut,ResponseListener listener) {
		this.listener = listener;
		this.connectTimeOut = connectTimeOut;
	}
	final void onResult(String result) {
		
		// An empty string is treated like null and reported as an error.
		if(result != null && result.length() != 0){
			notifySuccess(result);
		}else{
			if(Logging.isDebugable()){
				Logging.d(TAG, " onResult | result is null");
			}
			notifyError("result is null");
		}
	}

	final void notifyError(String desMsg) {
		Response response = new Response(null, desMsg, false);
		ExecutorDelivery.getInstance().postResponse(this, response);
	}

	private void notifySuccess(String result) {

		Response response = new Response(result, "success", true);
		ExecutorDelivery.getInstance().postResponse(this, response);
	}

	@Override
	protected void deliverResponse(String response) {
		if (listener != null)
			listener.onResponse(this, response);
	}

	@Override
	protected void deliverError(String desMsg) {
		if (listener != null)
			listener.onErrorResponse(this, desMsg);

	}

	/**
	 * post提交URI
	 *
	 * @param uri
	 *            http地址
	 * @param json
	 *            提交的json数据
	 */
	public void request(final String uri, final JSONObject json) {

		ThreadPoolManager.EXECUTOR.submit(new Runnable() {

			@Override
			public void run() {

				Logging.d(TAG, "post | url = " + uri);

				HttpURLConnection conn = null;
				try {

					conn = (HttpURLConnection) new URL(uri)
							.openConnection();
					conn.setDoOutput(true);
					conn.setDoInput(true);
					conn.setUseCaches(false);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Accept", "application/json");
					conn.setConnectTimeout(connectTimeOut);
					// The read timeout is fixed at 60000 ms, unlike the connect timeout, which is
					// set per request.
					conn.setReadTimeout(60000);

					if (json != null) {
						Logging.d(TAG, "post | post json is " + json.toString());
						DataOutputStream dos = new DataOutputStream(
								conn.getOutputStream());
						dos.write(json.toString().getBytes());
						dos.close();
					}

					// Only 200 counts as success; any other status, including other 2xx codes, is
					// reported as an error.
					if (conn.getResponseCode() == 200) {

						InputStream in = conn.getInputStream();
						BufferedReader br = new BufferedReader(
								new InputStreamReader(in));
						String line;
						StringBuilder sb = new StringBuilder();
						// readLine drops line breaks, so a body of "a\nb" reaches the listener as
						// "ab".
						while ((line = br.readLine()) != null) {
							sb.append(line);
						}

						onResult(sb.toString());

					} else {
						Logging.d(TAG, "request failed , responseCode is " + conn.getResponseCode());
						notifyError("network exception, responseCode is " + conn.getResponseCode());
					}

				} catch (Exception e) {

					if(Logging.isDebugable()){
						Logging.e(TAG, "post error", e);
					}
					notifyError("network exception");

				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		});
	}
}

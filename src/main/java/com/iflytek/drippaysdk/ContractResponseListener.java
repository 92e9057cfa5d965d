package com.iflytek.drippaysdk;

import android.content.Context;

import com.iflytek.drippaysdk.listener.IContractListener;
import com.iflytek.drippaysdk.network.OsspRequest;
import com.iflytek.drippaysdk.network.ResponseListener;
import com.tencent.mm.opensdk.modelbiz.OpenWebview;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the server's reply to a contract request. It reads contract_web_url from the JSON body,
 * reports the whole body through getContratInfoResult, then opens that URL in WeChat with an
 * OpenWebview request and reports whether sendReq accepted it. An empty body, a missing or empty
 * URL, or a request error is reported as a failed contract-info result, and nothing is opened.
 */
final class ContractResponseListener implements ResponseListener {

	final Context context;
	final IContractListener contractListener;

	ContractResponseListener(IContractListener listener, Context context) {
		contractListener = listener;
		this.context = context;
	}

	@Override
	public void onResponse(OsspRequest request, String response) {
		if(response != null && response.length() > 0){
			String url = null;
			try {
				JSONObject json = new JSONObject(response);
				// getString throws when the key is absent, so url stays null and the else branch
				// below reports a parse failure.
				url = json.getString("contract_web_url");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (url != null && url.length() > 0) {
				if (contractListener != null)
					contractListener.getContratInfoResult(true, response,
							"success");
				// Send request to WX Contract ( Webview )
				final OpenWebview.Req req = new OpenWebview.Req();
				req.url = url;
				// The app id comes from the config stored by DripPayOne.initialize, and the true
				// argument asks the API to check the app signature.
				final IWXAPI api = WXAPIFactory.createWXAPI(context, DripPayOne
						.getConfig().getWxAppId() , true);
				boolean state = api.sendReq(req);
				if (contractListener != null)
					contractListener.openContractPageResult(state, "IWXAPI : "
							+ api.toString());
			} else {
				if (contractListener != null)
					contractListener.getContratInfoResult(false, response,
							"parser contract url failed");
			}
		}else{
			if (contractListener != null)
				contractListener.getContratInfoResult(false, null,
						"ossp result is null");
		}
	}

	@Override
	public void onErrorResponse(OsspRequest request, String response) {
		if (contractListener != null) {
			contractListener.getContratInfoResult(false, null, response);
		}
	}

}

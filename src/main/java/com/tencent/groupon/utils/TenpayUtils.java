/*
 * Helpers around the TenpayServiceHelper payment client: starting a payment, judging its result,
 * broadcasting success and installing the service. showTenpay checks both ids and, if the service
 * is installed, shows a dialog whose two buttons each start the payment. The helper then reports
 * to the caller's handler with message code TENPAY_MSG_RESULT. checkTenpayResult decides from the
 * result JSON whether the payment went through.
 */
package com.tencent.groupon.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import com.tenpay.android.service.TenpayServiceHelper;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

public class TenpayUtils {

	public final static int TENPAY_MSG_RESULT = 200;
	public static void sendTenPaySuccessBroadcast(Context context) {
		L.E("sendTenPaySuccessBroadcast");
		Intent intent = new Intent();
		intent.setAction(Config.TENPAY_SUCCESS_ACTION);
		// setPackage limits delivery to receivers in this app's own package.
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}

	/**
	 * Parses statusCode, info and result, then URL-decodes result and splits it into key=value
	 * pairs. Example: {"statusCode":"0","info":"x","result":"pay_result%3D0%26a%3D1"} decodes to
	 * "pay_result=0&a=1" and gives true. Bad JSON or a missing key gives false.
	 */
	public static boolean checkTenpayResult(String tenpayResult) {
		String statusCode = "";
		String info = "";
		String result = "";

		try {
			JSONObject jo = new JSONObject(tenpayResult);
			if (jo != null) {
				statusCode = jo.getString("statusCode").trim();
				info = jo.getString("info");
				result = URLDecoder.decode(jo.getString("result"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			L.E("parse tenpay result parse exception:" + e.toString());
			return false;
		}

		String pay_result = "";
		if (!TextUtils.isEmpty(result)) {
			String[] valuePairs = result.split("&");
			if (valuePairs != null && 0 != valuePairs.length) {
				int size = valuePairs.length;
				for (int i = 0; i < size; ++i) {
					String[] valuePair = valuePairs[i].split("=");
					// Pieces without exactly one '=', such as "flag" or "a=b=c", are skipped; if
					// pay_result appears twice, the last one wins.
					if (valuePair != null && 2 == valuePair.length) {
						if (valuePair[0].equals("pay_result")) {
							pay_result = valuePair[1];
						}
					}
				}
			}
		}

		String ret = "statusCode = " + statusCode + ", info = " + info
		+ ", result = " + result;
		L.E("pay_result:" + pay_result + " all tenpay ret:" + ret);
		if (!TextUtils.isEmpty(statusCode) && statusCode.equals("0") &&
				!TextUtils.isEmpty(pay_result) && pay_result.equals("0")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return codes of showTenpay.
	 */
	public static final int TOKEN_ID_ERROR = 0;
	public static final int BARGAINOR_ID_ERROR = 1;
	public static final int TENPAY_NOT_INSTALL = 2;
	public static final int TENPAY_OK = 3;

	/**
	 * TENPAY_OK only means the dialog was shown; the payment starts when the user picks a button.
	 * The token id is checked first, then the bargainor id, each by trimmed length against its
	 * Config minimum. context must be able to host an AlertDialog.
	 */
	public static int showTenpay(final String tokenId, final String bargainorId,
			final Handler handler, Context context) {
		if (tokenId == null || tokenId.trim().length() < Config.ORDER_TOKEN_ID_LEN) {
			return TOKEN_ID_ERROR;
		}

		if (bargainorId == null || bargainorId.trim().length() < Config.BARGAINOR_ID_LEN) {
			return BARGAINOR_ID_ERROR;
		}

		final TenpayServiceHelper mTenpayHelper = new TenpayServiceHelper(context);
		if (!mTenpayHelper.isTenpayServiceInstalled()) {
			return TENPAY_NOT_INSTALL;
		} else {
			String currUserId = LoginManager.getUserAccount();
			AlertDialog.Builder ownerBuilder = new AlertDialog.Builder(context);
			ownerBuilder.setTitle("财付通支付");
			ownerBuilder.setMessage("当前帐号为:" + currUserId
					+ "\n是否使用当前账号支付？");
			ownerBuilder.setPositiveButton("当前账号",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String qq = LoginManager.getUserAccount();
					// The current login session, "uin=<qq>&lskey=<key>", is Base64-encoded into
					// sp_login_skey so the payment runs under the current account; this needs sig
					// info from an active login.
					String skey = new String(LoginManager.getUserSigInfo()._lsKey);
					String session = "uin=" + qq + "&lskey=" + skey;
					String sp_login_skey = new String(Base64.encode(session.getBytes()));

					L.E("session: uin=" + qq);
					
					L.E("TenpayService  installed");
					
					HashMap<String, String> payInfo = new HashMap<String, String>();
					payInfo.put("token_id", tokenId);
					payInfo.put("bargainor_id", bargainorId);
					payInfo.put("caller", "com.tencent.groupon");
					payInfo.put("sp_login_skey", sp_login_skey);

					L.E("pay: token_id=" + tokenId + ", bargainor_id=" + payInfo.get("bargainor_id"));
					
					mTenpayHelper.pay(payInfo, handler, TENPAY_MSG_RESULT);
					}
			});

			ownerBuilder.setNegativeButton("其他账号",
					new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					L.E("TenpayService  installed");
					
					// This branch omits sp_login_skey, so no session of the current account is
					// passed to the payment service.
					HashMap<String, String> payInfo = new HashMap<String, String>();
					payInfo.put("token_id", tokenId);
					payInfo.put("bargainor_id", bargainorId);
					payInfo.put("caller", "com.tencent.groupon");

					L.E("pay:"+payInfo);
					mTenpayHelper.pay(payInfo, handler, TENPAY_MSG_RESULT);
				}

			});
			ownerBuilder.create().show();			
		}	
		return TENPAY_OK;
	}
	public static void installTenpayService(Context context) {
		TenpayServiceHelper tenpayHelper = new TenpayServiceHelper(context);
		tenpayHelper.installTenpayService();
	}
}

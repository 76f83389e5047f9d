/*
 * Runs an account-and-password login dialog and hands its result to a
 * LoginManager.LoginManagerListener. show() reloads the saved accounts and builds a fresh dialog;
 * initViews prefills it from the first saved account. The login button validates the input into
 * mAccountStr, mPwdStr and mVerifyCodeStr, then starts one of three requests on the
 * WtloginHelperAsync instance: plain password, saved password signature, or picture-code check.
 * The helper's callbacks then act on the result. On success they notify the listener, persist the
 * account and dismiss. On a picture challenge they switch to verify-code mode, and on failure they
 * reset the form. The flags isNeedVerifyCode and isAutoSavedAccount carry state between these UI
 * events and callbacks.
 */
package com.tencent.groupon.component;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.tencent.groupon.R;
import com.tencent.groupon.utils.ByteCoder;
import com.tencent.groupon.utils.Config;
import com.tencent.groupon.utils.L;
import com.tencent.groupon.utils.LoginManager;

import java.util.ArrayList;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WloginSimpleInfo;
import oicq.wlogin_sdk.request.WtloginHelper;
import oicq.wlogin_sdk.tools.util;

public class LoginDialog {

	Context mContext;
	EditText mVerifyCodeEdit;
	ImageView mVerifyImg;
	CheckBox mAutoLoginChk;
	CheckBox mSavePwdChk;
	Button mBtLogin;
	Button mBtCancel;
	LayoutInflater mInflater;
	ListView mAccountsListView;
	/**
	 * The inner subclass receives the SDK callbacks, so it can reach this dialog's views, flags
	 * and listener directly.
	 */
	WtloginHelperAsync mLoginhelper;
	AutoCompleteTextView mAccountEdit;
	EditText mPwdEdit;
	LoginManager.LoginManagerListener mManagerListener;
	private ArrayList<LoginManager.Account> mAccountsList;
	/**
	 * These three fields are filled only by checkInput. The login click reads them, and the
	 * callbacks later use mAccountStr to fetch challenge pictures.
	 */
	String mVerifyCodeStr;
	String mAccountStr;
	String mPwdStr;
	private ProgressDialog mLoginProgressDialog;
	/**
	 * showVerifyView sets this flag, and hideVerifyView and show() clear it. It decides whether
	 * checkInput requires a code and which login request is sent.
	 */
	boolean isNeedVerifyCode = false;
	/**
	 * This flag is true only while the prefilled saved account with a non-empty signature is
	 * untouched. Any edit to either field clears it.
	 */
	boolean isAutoSavedAccount = false;
	final static int MSG_PAY_RESULT = 100;
	Dialog mLoginDialog = null;

	/**
	 * The IMEI is handed to the helper only when it is non-empty. The client version comes as a
	 * hex-encoded int from LoginManager.
	 */
	public LoginDialog(Context context, LoginManager.LoginManagerListener listener) {
		L.E("new LoginDialog");
		mContext = context;
		mManagerListener = listener;
		mLoginhelper = new WtloginHelperAsync();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = tm.getDeviceId();
		if (!TextUtils.isEmpty(IMEI)) {
			mLoginhelper.SetIMEI(IMEI.getBytes());
		}
		int appVer = LoginManager.getVersionNameHex(context);
		mLoginhelper.SetAppClientVersion(appVer);
		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * This must run before showAlertDialog, because initViews reads mAccountsList. The flags are
	 * reset so a previous session's challenge or saved-account state does not leak in.
	 */
	public void show() {
		mAccountsList = LoginManager.getAccountsList(mContext);
		isNeedVerifyCode = false;
		isAutoSavedAccount = false;
		showAlertDialog();
	}

	private void showAlertDialog() {
		// A new Dialog and new views are created on every show(), so all view fields are rebound
		// each time.
		mLoginDialog = new MyDialog(mContext, R.style.dialogstyle);
		mLoginDialog.setContentView(R.layout.layout_login);
		initViews(mLoginDialog.getWindow());
		// The cancel path notifies onCanceled. On Android, cancel also dismisses, so
		// onDialogDismiss follows it as well as a successful login.
		mLoginDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				mManagerListener.onCanceled();
				L.E("onCancel");
			}
		});
		mLoginDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				mManagerListener.onDialogDismiss();
				L.E("onDismiss");
			}
		});
		mLoginDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The search key is consumed so it gets no default handling. All other keys return
				// false and behave normally.
				if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}
				return false;
			}
		});
		mLoginDialog.show();
	}

	private void initViews(Window window) {
		mAccountEdit = (AutoCompleteTextView) window.findViewById(R.id.qq);
		mPwdEdit = (EditText) window.findViewById(R.id.pwd);
		mPwdEdit.setFocusable(true);
		mAccountEdit.setFocusable(true);
		mVerifyCodeEdit = (EditText) window.findViewById(R.id.verify_code);
		mVerifyImg = (ImageView) window.findViewById(R.id.verify_code_img);
		mAutoLoginChk = (CheckBox) window.findViewById(R.id.auto_login_chk);
		mSavePwdChk = (CheckBox) window.findViewById(R.id.save_pwd_chk);
		// The default is "save password". setCheckBoxState overrides it when a saved account
		// exists.
		mSavePwdChk.setChecked(true);
		mBtLogin = (Button) window.findViewById(R.id.btn_login);
		mBtCancel = (Button) window.findViewById(R.id.btn_cancel);
		/**
		 * Auto Import the account if it Exist
		 */
		if (!mAccountsList.isEmpty()) {
			// Only the first entry is used. saveAccount always leaves the stored list with at most
			// that one entry.
			LoginManager.Account account = mAccountsList.get(0);
			String account_name = account.qq;
			String pwdSig = account.pwdSig;
			setCheckBoxState(account);
			mAccountEdit.setText(account_name);
			// When a signature is saved, the password field gets non-empty placeholder text so
			// checkInput passes. The login then uses the stored signature instead of this text.
			if (!TextUtils.isEmpty(pwdSig)) {
				mPwdEdit.setText(account_name);
				mPwdEdit.setSelection(account_name.length());
				isAutoSavedAccount = true;
			} else {
				clearPwdEdit();
			}
		}
		// Listeners are attached after the prefill. This way the setText calls above do not fire
		// the watchers that would clear isAutoSavedAccount.
		initViewListener();
	}

	void initViewListener() {
		mBtLogin.setOnClickListener(mOnLoginClickListener);
		mBtCancel.setOnClickListener(mOnCancelClickListener);
		mVerifyImg.setOnClickListener(mOnRefreshVerifyImg);
		mPwdEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Typing in the password field means a new password was entered, so the saved
				// signature must no longer be used.
				if (isAutoSavedAccount)
					isAutoSavedAccount = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mAccountEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				// Changing the account also empties the placeholder password, since the saved
				// signature belongs to the previous account.
				if (isAutoSavedAccount) {
					isAutoSavedAccount = false;
					mPwdEdit.setText("");
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Auto-login implies saving the password. Checking auto-login forces the save box on, and
		// unchecking save (below) turns auto-login off.
		mAutoLoginChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					mSavePwdChk.setChecked(true);
				}

			}
		});
		mSavePwdChk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					mAutoLoginChk.setChecked(false);
				}
			}
		});
	}

	private void setCheckBoxState(LoginManager.Account account) {
		if (account != null) {
			if (account.isAutoLogin) {
				mAutoLoginChk.setChecked(true);
			} else {
				mAutoLoginChk.setChecked(false);
			}
			if (account.isSavePwd) {
				mSavePwdChk.setChecked(true);
			} else {
				mSavePwdChk.setChecked(false);
			}
		}
	}

	/**
	 * The checks run in order, and only the first missing field gets a toast. A verify code is
	 * required only after a picture challenge has set isNeedVerifyCode.
	 */
	private boolean checkInput() {
		mAccountStr = mAccountEdit.getText().toString().trim();
		mPwdStr = mPwdEdit.getText().toString().trim();
		mVerifyCodeStr = mVerifyCodeEdit.getText().toString().trim();

		if (TextUtils.isEmpty(mAccountStr)) {
			showToast(R.string.input_qq_tips);
		} else if (TextUtils.isEmpty(mPwdStr)) {
			showToast(R.string.input_pwd_tips);
		} else if (isNeedVerifyCode && TextUtils.isEmpty(mVerifyCodeStr)) {
			showToast(R.string.input_verify_code_tips);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * The stored list is rewritten to hold only the account just used. When the password is typed,
	 * the hex of the returned password signature is kept only if "save password" is checked;
	 * otherwise an empty signature is stored.
	 */
	private void saveAccount(String account, WUserSigInfo userSigInfo) {
		L.E("saveAccount:" + account);
		if (!isAutoSavedAccount) {

			String pwdSig = ByteCoder.bytesToHexString(userSigInfo._userPasswdSig);
			LoginManager.Account newAccount = new LoginManager.Account(account, pwdSig, mSavePwdChk.isChecked(),
					mAutoLoginChk.isChecked());

			if (mSavePwdChk.isChecked()) {
				mAccountsList.clear();
				mAccountsList.add(0, newAccount);
			} else {
				newAccount = new LoginManager.Account(account, "", mSavePwdChk.isChecked(), mAutoLoginChk.isChecked());
				mAccountsList.clear();
				mAccountsList.add(0, newAccount);
			}
		} else {
			// For a saved-signature login, the existing entry is looked up with a probe Account.
			// Its flags are updated from the checkboxes, and its signature is blanked when saving
			// is off. If no entry matches, the list is saved unchanged.
			LoginManager.Account tmpAccount = new LoginManager.Account(account, "");
			int idx = mAccountsList.indexOf(tmpAccount);
			if (idx != -1) {
				LoginManager.Account tempAccount = mAccountsList.get(idx);
				tempAccount.isSavePwd = mSavePwdChk.isChecked();
				tempAccount.isAutoLogin = mAutoLoginChk.isChecked();
				if (!tempAccount.isSavePwd) {
					tempAccount.pwdSig = "";
				}
				mAccountsList.clear();
				mAccountsList.add(tempAccount);
			}
		}
		LoginManager.saveAccountsList(mContext, mAccountsList);
	}

	private void resetAccount(String account) {
	}

	/**
	 * The lookup uses indexOf with a probe Account built with an empty signature. It returns null
	 * when nothing matches.
	 */
	LoginManager.Account getAccount(String account) {
		int idx = mAccountsList.indexOf(new LoginManager.Account(account, ""));
		if (idx != -1) {
			return mAccountsList.get(idx);
		}
		return null;
	}

	/**
	 * The hex signature is decoded into a fresh byte array and sent with an empty password. The
	 * returned int is the helper's immediate code, and the outcome arrives later in
	 * OnGetStWithPasswd.
	 */
	public int LoginUseSavedPwdSig(String account, String hexPasswdSig) {
		WUserSigInfo userSigInfo = new WUserSigInfo();
		byte[] passwdSig = ByteCoder.hexStringToByte(hexPasswdSig);
		userSigInfo._userPasswdSig = new byte[passwdSig.length];
		System.arraycopy(passwdSig, 0, userSigInfo._userPasswdSig, 0, passwdSig.length);
		int ret = mLoginhelper.GetStWithPasswd(account, Config.APPID, "", userSigInfo, 0);
		return ret;
	}

	public boolean isNeedPassword(String account) {
		boolean ret = mLoginhelper.IsNeedLoginWithPasswd(account, Config.APPID);
		return ret;
	}

	/****************************************
	 * 
	 * WtloginHelper SDK Callback Methods
	 * 
	 ****************************************/
	public class WtloginHelperAsync extends WtloginHelper {
		@Override
		public void OnGetStWithPasswd(String account, long appid, String iuin, WUserSigInfo userSigInfo,
				int errCode) {
			// On success, the nickname is filled by GetBasicUserInfo, the listener is told, and
			// then the account is saved. Dismissing afterwards triggers onDialogDismiss.
			L.E("OnGetStWithPasswd:" + errCode + " " + mLoginhelper.GetLastErrMsg());
			if (errCode == util.S_SUCCESS) {

				WloginSimpleInfo userSimInfo = new WloginSimpleInfo();
				GetBasicUserInfo(account, userSimInfo);
				mManagerListener.onLoginSuccess(account, new String(userSimInfo._nick), userSigInfo, userSimInfo);
				saveAccount(account, userSigInfo);
				if (mLoginDialog != null) {
					mLoginDialog.dismiss();
				}
			} else if (errCode == util.S_GET_IMAGE) {
				// A picture challenge fetches the image for the last validated account and
				// switches to verify-code mode. If no image is available, only the progress dialog
				// is closed.
				byte[] image_buf = mLoginhelper.GetPictureData(mAccountStr);
				if (image_buf == null) {
					hideProgressDialog();
					return;
				}
				Bitmap bm = BitmapFactory.decodeByteArray(image_buf, 0, image_buf.length);
				mVerifyImg.setImageBitmap(bm);
				showVerifyView();
				showToast(R.string.input_verify_code_tips);

			} else if (errCode == util.E_RESOLVE_ADDR || errCode == util.E_NO_RET) {
				// Network errors leave the inputs intact so the user can retry as-is.
				showToast(R.string.network_error_tips);

			} else {
				if (errCode == util.S_PWD_WRONG) {
					showToast(R.string.pwd_err_tips);

				} else {
					String errStr = GetLastErrMsg();
					if (!TextUtils.isEmpty(errStr)) {
						showToast(errStr);
					} else {
						showToast(R.string.unkonw_err_tips);
					}
				}
				// Any other failure clears the password and returns the form to plain password
				// mode.
				resetAccount(account);
				hideVerifyView();
				clearPwdEdit();
			}
			// Every branch except the early return above ends here, so the progress dialog opened
			// by the click is closed.
			hideProgressDialog();
		}

		@Override
		public void OnGetStWithoutPasswd(String account, long appid, long subAppid, WUserSigInfo userSigInfo,
				int errCode) {
		}

		@Override
		public void OnCheckPictureAndGetSt(String account, byte[] image_data, WUserSigInfo userSigInfo, int errCode) {

			// After a verify code is submitted, the result is handled with the same branches as a
			// password login. A rejected code can trigger another S_GET_IMAGE and show a new
			// picture.
			L.E("OnCheckPictureAndGetSt:" + errCode + " " + mLoginhelper.GetLastErrMsg());
			if (errCode == util.S_SUCCESS) {

				WloginSimpleInfo userInfo = new WloginSimpleInfo();
				GetBasicUserInfo(account, userInfo);

				mManagerListener.onLoginSuccess(account, new String(userInfo._nick), userSigInfo, userInfo);

				saveAccount(account, userSigInfo);
				mLoginDialog.dismiss();

			} else if (errCode == util.S_GET_IMAGE) {
				byte[] image_buf = mLoginhelper.GetPictureData(mAccountStr);
				if (image_buf == null) {
					hideProgressDialog();
					return;
				}
				Bitmap bm = BitmapFactory.decodeByteArray(image_buf, 0, image_buf.length);
				mVerifyImg.setImageBitmap(bm);
				showVerifyView();
				showToast(R.string.input_verify_code_tips);

			} else if (errCode == util.E_RESOLVE_ADDR || errCode == util.E_NO_RET) {
				showToast(R.string.network_error_tips);

			} else {
				if (errCode == util.S_PWD_WRONG) {
					showToast(R.string.pwd_err_tips);

				} else {
					String errStr = GetLastErrMsg();
					if (!TextUtils.isEmpty(errStr)) {
						showToast(errStr);
					} else {
						showToast(R.string.unkonw_err_tips);
					}
				}
				resetAccount(account);
				hideVerifyView();
				clearPwdEdit();
			}
			hideProgressDialog();
		}

		@Override
		public void OnRefreshPictureData(String account, byte[] image_data, int errCode) {
			// Only a successful refresh replaces the image. A failure shows the SDK message when
			// there is one and otherwise stays silent.
			if (errCode == util.S_SUCCESS) {
				byte[] image_buf = mLoginhelper.GetPictureData(mAccountStr);
				if (image_buf == null)
					return;
				Bitmap bm = BitmapFactory.decodeByteArray(image_buf, 0, image_buf.length);
				mVerifyImg.setImageBitmap(bm);
				showVerifyView();

			} else {
				String errStr = GetLastErrMsg();
				if (!TextUtils.isEmpty(errStr)) {
					showToast(errStr);
				}
			}

		}

		@Override
		public void OnException(Exception e) {
			// Any exception falls back to password mode with an empty password field and a generic
			// error toast.
			L.E("OnException:" + e.toString());
			e.printStackTrace();
			hideVerifyView();
			clearPwdEdit();
			showToast(R.string.unkonw_err_tips);
			resetAccount(mAccountStr);
			hideProgressDialog();
		}

	}

	/****************************************
	 * 
	 * utility methods
	 * 
	 ****************************************/
	private void showVerifyView() {
		L.E("showVerifyView");
		// The old code is cleared, and the account and password fields are disabled so the
		// challenge stays tied to the same account until it ends.
		isNeedVerifyCode = true;
		mVerifyCodeEdit.setVisibility(View.VISIBLE);
		mVerifyCodeEdit.setText("");
		mVerifyImg.setVisibility(View.VISIBLE);
		disableEdits();
		mVerifyCodeEdit.requestFocus();
	}

	private void hideVerifyView() {
		L.E("hideVerifyView");
		// This re-enables the account and password fields and moves focus back to the account
		// field.
		isNeedVerifyCode = false;
		mVerifyCodeEdit.setVisibility(View.GONE);
		mVerifyImg.setVisibility(View.GONE);
		enableEdits();
		mAccountEdit.requestFocus();
	}

	private void clearPwdEdit() {
		mPwdEdit.setText("");
		mPwdEdit.requestFocus();
	}

	private void enableEdits() {
		mAccountEdit.setEnabled(true);
		mPwdEdit.setEnabled(true);
	}

	private void disableEdits() {
		mAccountEdit.setEnabled(false);
		mPwdEdit.setEnabled(false);
	}

	/****************************************
	 * 
	 * UI event listners
	 * 
	 ****************************************/
	private View.OnClickListener mOnRefreshVerifyImg = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the image asks the helper for a new picture, and the result comes back
			// through OnRefreshPictureData.
			mLoginhelper.RefreshPictureData("", 0);
		}
	};
	private View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Routing through cancel makes the button behave like back, so the OnCancelListener
			// fires before the dismiss listener.
			if (mLoginDialog != null) {
				mLoginDialog.cancel();
			}
		}
	};

	private View.OnClickListener mOnLoginClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// When no challenge is pending, a password login is sent. Otherwise the typed code is
			// sent as bytes to CheckPictureAndGetSt.
			if (checkInput()) {
				WUserSigInfo userSigInfo = new WUserSigInfo();
				if (!isNeedVerifyCode) {
					L.E("GetStWithPasswd:" + mAccountStr);
					showProgressDialog();
					LoginManager.Account account = getAccount(mAccountStr);
					String pwdSig = "";
					if (account != null) {
						pwdSig = account.pwdSig;
					}
					L.E("isAutoSavedAccount:" + isAutoSavedAccount + " " + mAccountStr);
					// The saved signature is used only when the prefilled account is untouched and
					// has a non-empty signature. Otherwise the typed password goes to
					// GetStWithPasswd.
					if (isAutoSavedAccount && !TextUtils.isEmpty(pwdSig)) {
						LoginUseSavedPwdSig(mAccountStr, pwdSig);
						L.E("GetStWithPasswd use saved password");
					} else {
						mLoginhelper.GetStWithPasswd(mAccountStr, Config.APPID, mPwdStr, userSigInfo, 0);
					}
				} else {
					showProgressDialog();
					L.E("CheckPictureAndGetSt");
					mLoginhelper.CheckPictureAndGetSt(mAccountStr, mVerifyCodeStr.getBytes(), userSigInfo, 0);
				}
			}
		}
	};

	private void showProgressDialog() {
		// A new progress dialog is created per request, and it cannot be cancelled. It stays up
		// until a callback calls hideProgressDialog.
		mLoginProgressDialog = new ProgressDialog(mContext);
		mLoginProgressDialog.setMessage(mContext.getResources().getString(R.string.loging_tips));

		mLoginProgressDialog.setIndeterminate(true);
		mLoginProgressDialog.setCancelable(false);
		mLoginProgressDialog.show();
	}

	private void hideProgressDialog() {
		// The null check and reset make repeated calls harmless, as when both an early return and
		// the end of a callback reach here.
		if (mLoginProgressDialog != null) {
			mLoginProgressDialog.dismiss();
			mLoginProgressDialog = null;
		}
	}

	private void showToast(String info) {
		Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
	}

	private void showToast(int resourceId) {
		Toast.makeText(mContext, resourceId, Toast.LENGTH_LONG).show();
	}

	/**
	 * This is a Dialog subclass that only forwards the context and theme to the Dialog
	 * constructor.
	 */
	class MyDialog extends Dialog {

		public MyDialog(Context context, int theme) {
			super(context, theme);
		}
	}

}

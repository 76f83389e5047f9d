/*
 * Shows a stack of WebView pages inside one ViewFlipper. Each forward navigation pushes a new
 * frame, and each back navigation pops the top frame once the slide animation has finished. Every
 * frame is a RelativeLayout tagged with a ViewHolder that holds its WebView, title bar, loading
 * overlay and retry counter. The WebView carries the same holder as its tag, so callbacks that
 * only receive a WebView can still find their frame. Page JavaScript reaches the app through
 * GrouponJavaScriptInterface, which posts UI work to mHandler and calls the login, payment, tab
 * and local-storage helpers. Special alert messages from the page hide the loading overlay or
 * raise a network dialog, and failed loads retry twice before showing a tappable retry tip.
 */
package com.tencent.groupon.component;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.tencent.groupon.R;
import com.tencent.groupon.activity.GrouponNear;
import com.tencent.groupon.utils.CityLocateUtils;
import com.tencent.groupon.utils.Config;
import com.tencent.groupon.utils.JsUtils;
import com.tencent.groupon.utils.L;
import com.tencent.groupon.utils.LocalDataUtils;
import com.tencent.groupon.utils.LoginManager;
import com.tencent.groupon.utils.TabUtils;
import com.tencent.groupon.utils.TenpayUtils;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WloginSimpleInfo;

/**
 * Methods that touch the flipper are synchronized on the activity. This lets work posted from the
 * JavaScript bridge and from Handler runnables read and change the frame stack under one lock.
 */
public class ModelWebActivity extends Activity {
  public static double longitude = 0;
  public static double latitude = 0;
  
  /**
   * Created when the activity is constructed, on the main thread, so every Runnable posted here
   * runs on the UI thread.
   */
  private Handler mHandler = new Handler();
  private LayoutInflater mInflater;
  private Context mContext;
  private ViewFlipper mFlipper;
  
  /**
   * The back animations slide left to right and the forward ones right to left. initFlipper gives
   * all four the duration Config.ANIMATION_DURITION, and JumpPrviousPage uses the same value as
   * its frame-removal delay.
   */
  private Animation backAnimIn;
  private Animation backAnimOut;
  private Animation forwardAnimIn;
  private Animation forwardAnimOut;
  /**
   * Set from outside through setCurTabIndex. The login listener reads it to decide whether to call
   * back into the page or switch tabs.
   */
  private int mCurTabIndex;
  
  /**
   * Name of the page's JavaScript function that receives the login result. showLogin stores it
   * before it opens the login window, and onLoginSuccess calls it.
   */
  private String mLoginCallBack;
  private LoginManager.LoginUserListener mLoginListener;
  
  public CityLocateUtils mCityLocation = null;
  
  /**
   * Ids passed to showDialog and built in onCreateDialog.
   */
  final int WAITING_DIALOG = 2;
  final int EXIT_DIALOG = 3;
  final int INSTALL_TENPAY_SERVICE_DIALOG = 4;
  final int TOKEN_ERROR_DIALOG = 5;
  
  /**
   * Debounce flag shared by the city-switch menu item and the city-switch button. A jump from
   * either one blocks both for 1000 ms.
   */
  private boolean delayFlag = true;
  
  /**
   * References to the views of one frame, stored as the tag of both the frame and its WebView.
   */
  public static class ViewHolder{
    public WebView webView;
    public TextView topTitle;
    public LinearLayout loadingView;
    public TextView loadingTips;
    public ProgressBar loadingImg;
    public Button citySwitchBt;
    public TextView lbsTip;
    /**
     * Counts automatic reloads after load errors for this frame. onReceivedError stops retrying at
     * 2, and a tap on the retry tip resets it to 0.
     */
    public int retryTime;
    
    /**
     * Identifies the holder by the hashCode of its title TextView, not by the title text.
     */
    public String toString(){
      return "" + topTitle.hashCode();
    }
  }
  
  /**
   * The order matters. The layout must be set before initFlipper can find body_flipper, and the
   * inflater must exist before addFrame inflates the first frame. That first frame stays for the
   * activity's lifetime, because canGoBack is false with one frame and flipperToFirstFrame keeps
   * index 0.
   */
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_web);
    
    mContext = this;
    
    mInflater = LayoutInflater.from(mContext);    
    
    initFlipper();  
    
    initLoginListener();
    
    addFrame();   
  }  
  
  public void setCurTabIndex(int idx){
    mCurTabIndex = idx;
  }
  
  public int getCurTabIndex(){
    return mCurTabIndex;
  }
  
  /**
   * Returns the WebView of the frame the flipper currently displays.
   */
  public WebView getCurWebView(){
    ViewHolder vh = getCurViewHolder();
    return vh.webView;
  }
  
  /**
   * Clears what the WebView has drawn, so the old page does not show through while the overlay is
   * up or a reload starts.
   */
  public void flushWebView(WebView webView) {
    if (webView != null) {
      webView.clearView();
      webView.invalidate();
    }
  }

  /**
   * Stops any load and frees WebView memory before its frame is dropped from the flipper.
   */
  public void clearWebViewCache(WebView webview) {
    if (webview != null) {
      webview.stopLoading();
      webview.freeMemory();
    }
  }

  /**
   * Item 0 gets the "has pic" title and icon here when no-pic mode is on. onMenuOpened sets it
   * again on every open anyway.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);    
    getMenuInflater().inflate(R.menu.web_menu, menu);
    if(JsUtils.getPicMode(mContext).equals(Config.NO_PIC_MODE)){
      menu.getItem(0).setTitle(R.string.has_pic_mode);
      menu.getItem(0).setIcon(R.drawable.ic_menu_img_text);
    }
    return true;
  }
  
  /**
   * Item 0 names the mode a tap will switch to, so in has-pic mode it reads "no pic". All items
   * are made visible first, then some are hidden only when the current frame's city button is not
   * visible, which is always true for frames pushed by JumpNextPage. The title then picks which
   * items hide: a title containing the nearby tab name hides item 3, the setting tab name hides
   * items 0, 2 and 3, and any other title hides items 0 and 3.
   */
  public boolean onMenuOpened(int featureId, Menu menu) {
    ViewHolder vh = getCurViewHolder();
    if(JsUtils.getPicMode(mContext).equals(Config.HAS_PIC_MODE)){
      menu.getItem(0).setTitle(R.string.no_pic_mode);
      menu.getItem(0).setIcon(R.drawable.ic_menu_text);
    }else{
      menu.getItem(0).setTitle(R.string.has_pic_mode);
      menu.getItem(0).setIcon(R.drawable.ic_menu_img_text);
    }
    
    for(int ix = 0; ix < menu.size(); ++ix){
      menu.getItem(ix).setVisible(true);
    }
    if(vh.citySwitchBt.getVisibility() != View.VISIBLE){
      
      if(getTopTitle(vh).contains(Config.TAB_NEARBY_GROUPON)){
        menu.getItem(3).setVisible(false);
      }else if(getTopTitle(vh).contains(Config.TAB_SETTING_GROUPON)){
        menu.getItem(0).setVisible(false);
        menu.getItem(2).setVisible(false);
        menu.getItem(3).setVisible(false);
      }else{
        menu.getItem(0).setVisible(false);
        menu.getItem(3).setVisible(false);
      }
    }
    return super.onMenuOpened(featureId, menu);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Stays true for handled ids; unknown ids return false so default menu handling continues.
    boolean ret = true;
    switch (item.getItemId()) {
     
      // The overlay goes up before the reload starts. The nearby tab does not reload its page; it
      // broadcasts RELOCATE_POS_ACTION instead and leaves the refresh to the receiver.
      case R.id.refresh_menu_item:
        ViewHolder vh = getCurViewHolder();
        String topTitle = getTopTitle(vh);
        showLoadingDialog(vh.webView);
        flushWebView(vh.webView);
        if(topTitle.contains(Config.TAB_NEARBY_GROUPON)){
          Intent intent = new Intent();
          intent.setAction(Config.RELOCATE_POS_ACTION);
          mContext.sendBroadcast(intent);
        }else{
          vh.webView.stopLoading(); 
          vh.webView.reload();
        }
        
        break;
      case R.id.pic_text_menu_item:
        imgTextSwitchBroadcast(mContext);
        break;
      // Runs the page's own scroll-to-top script in the current frame.
      case R.id.top_menu_item:
        vh = getCurViewHolder();
        loadUrl("javascript:JF.mtuanbase.gotoTop()", vh);
        break;
      // Uses the same 1000 ms debounce as mCitySwitchOnClickLiser.
      case R.id.switch_city_menu_item:
        if(delayFlag){
          JumpNextPage(Config.CHANGE_CITY_HTML, Config.CHANGE_CITY_TITLE);
          delayFlag = false;
          mHandler.postDelayed(new Runnable(){
            public void run(){
              delayFlag = true;
            }
          }, 1000);
        }
        break;
      // clearCache(true) also removes the WebView's disk cache before the activity finishes.
      case R.id.exit_menu_item:
        getCurWebView().clearCache(true);
        L.E("Exit, clearCache-");
        finish();
      break;
      default:
        ret = false;
        break;
    }    
    
    return ret;
  }
  
  private void initLoginListener(){
    mLoginListener = new LoginManager.LoginUserListener(){  

      public void onCanceled() { 
        //取消登录时，若当前在第2个标签页则切换回第0个标签页
        if (mCurTabIndex == TabUtils.TAB_MY_GROUPON) {
          TabUtils.switchToTab(TabUtils.TAB_DEF);
        }
      }    

      // Frames on the setting and my-groupon tabs get no page callback. Other frames get a call in
      // the form javascript:cb('json'), where cb is mLoginCallBack and the JSON carries the
      // account and the lsKey bytes as a String. The success broadcast is sent in every case.
      public void onLoginSuccess(String userAccount, String nickName, WUserSigInfo userSigInfo, WloginSimpleInfo loginSimpleInfo) {
        if (mCurTabIndex != TabUtils.TAB_SETTING && mCurTabIndex != TabUtils.TAB_MY_GROUPON) { //第2、3个标签页不回调页面
          String value = LoginManager.buildLoginInfoJson(userAccount, new String(userSigInfo._lsKey), true);
          L.E("onUserLoginSucc:javascript:" + mLoginCallBack);
          loadUrl("javascript:" + mLoginCallBack + "('" + value + "')");
        }
        LoginManager.sendLoginSuccessBroadcast(mContext);
      }  
    };
  }
  
  /**
   * Passes mLoginListener, so the outcome comes back through onCanceled or onLoginSuccess.
   */
  public void showLoginWindow() {
    LoginManager.showLoginWindow(mContext, mLoginListener);
  }
  
  /**
   * Sends the mode that is active now, not the new one, in the "viewmode" extra; receivers of
   * IMG_TEXT_ACTION decide the toggle. The mode is read through mContext, while the broadcast goes
   * out through the given context.
   */
  public void imgTextSwitchBroadcast(Context context)
  {
      L.E("imgTextSwitchBroadcast");
      String viewMode = JsUtils.getPicMode(mContext);
      Intent intent = new Intent();
      intent.putExtra("viewmode", viewMode);
      intent.setAction(Config.IMG_TEXT_ACTION);       
      context.sendBroadcast(intent);
      return;
  }
  
  /**
   * Must run after setContentView, since body_flipper is looked up in the activity's layout.
   */
  protected void initFlipper() {
    // init animation
    backAnimIn = AnimationUtils.loadAnimation(this, R.anim.in_left_to_right);
    backAnimOut = AnimationUtils.loadAnimation(this, R.anim.out_left_to_right);
    forwardAnimIn = AnimationUtils.loadAnimation(this, R.anim.in_right_to_left);
    forwardAnimOut = AnimationUtils.loadAnimation(this, R.anim.out_right_to_left);

    backAnimIn.setDuration(Config.ANIMATION_DURITION);
    backAnimOut.setDuration(Config.ANIMATION_DURITION);
    forwardAnimIn.setDuration(Config.ANIMATION_DURITION);
    forwardAnimOut.setDuration(Config.ANIMATION_DURITION);
    
    mFlipper = (ViewFlipper) findViewById(R.id.body_flipper);
  }
  
  /**
   * Always appends after the last child; it does not change the displayed frame.
   */
  private synchronized void addFrame() {
    View frame = createFrame();
    int count = mFlipper.getChildCount();
    mFlipper.addView(frame, count);

    L.E("addFrame:" + (count + 1));
  }

  /**
   * Removes the last child, not the displayed one. JumpPrviousPage relies on this, because by the
   * time it runs the flipper already shows the previous frame. With zero children nothing is
   * removed.
   */
  private synchronized void removeFrame() {
    int count = mFlipper.getChildCount();

    if (count > 0) {
      WebView webview = getWebViewAt(count -1);
      clearWebViewCache(webview); 
      mFlipper.removeViewAt(count -1); // remove last 
      System.gc();
    }

    L.E("removeFrame:" + (count -1));
  }
  
  /**
   * Inflated without a parent; addFrame attaches the frame to the flipper. The overlay swallows
   * touches, so the page under it cannot be touched. The tip text only starts a retry when
   * postShowNetErrorTips has made it clickable.
   */
  private synchronized View createFrame() {
    RelativeLayout frame = (RelativeLayout) mInflater.inflate(R.layout.layout_web_common, null);
    ViewHolder vh = new ViewHolder();
    vh.retryTime = 0;
    vh.topTitle = (TextView) frame.findViewById(R.id.top_title);
    vh.citySwitchBt = (Button) frame.findViewById(R.id.top_city_switch_bt);
    vh.loadingImg = (ProgressBar) frame.findViewById(R.id.loading_img);
    vh.loadingTips = (TextView) frame.findViewById(R.id.looding_tips);
    vh.loadingView = (LinearLayout) frame.findViewById(R.id.loading_view);
    vh.lbsTip = (TextView) frame.findViewById(R.id.lbs_tip);
    vh.loadingView.setOnTouchListener(mOnTouchListener);
    vh.loadingTips.setOnClickListener(mRetryBtOnClickLiser);
    vh.citySwitchBt.setOnClickListener(mCitySwitchOnClickLiser);
    vh.webView = getWebView(frame);
    frame.setTag(vh);
    vh.webView.setTag(vh);    
    return frame;
  }
  
  /**
   * The first tap pushes the change-city page; further taps are ignored until the posted Runnable
   * resets delayFlag 1000 ms later.
   */
  View.OnClickListener mCitySwitchOnClickLiser = new View.OnClickListener(){
    public void onClick(View v){
      if(delayFlag){
        JumpNextPage(Config.CHANGE_CITY_HTML, Config.CHANGE_CITY_TITLE);
        delayFlag = false;
        mHandler.postDelayed(new Runnable(){
          public void run(){
            delayFlag = true;
          }
        }, 1000);
      }
    }
  };
  
  /**
   * Returning true consumes every touch on the loading overlay.
   */
  View.OnTouchListener mOnTouchListener = new View.OnTouchListener(){
    public boolean onTouch(View v, MotionEvent event) {
      L.E("onTouch");
      return true;
    }    
  };
  
  /**
   * Reloads the displayed frame and sets retryTime back to 0, which allows two more automatic
   * retries after later errors.
   */
  View.OnClickListener mRetryBtOnClickLiser = new View.OnClickListener(){
    public void onClick(View v) {  
      ViewHolder vh = getCurViewHolder();
      showLoadingDialog(vh.webView);
      flushWebView(vh.webView);
      vh.webView.stopLoading(); 
      vh.webView.reload();
      vh.retryTime = 0;
    }
  };
  
  /**
   * JavaScript must stay enabled for the bridge to work. LOAD_CACHE_ELSE_NETWORK serves a cached
   * copy whenever one exists, even an expired one. Each WebView gets its own bridge instance under
   * Config.WEBVIEW_JS_INTERFACE, and the bridge's payment Handler is bound to the thread that runs
   * this method.
   */
  protected WebView getWebView(View frame) {
    WebView webview = (WebView) frame.findViewById(R.id.webView);

    webview.getSettings().setJavaScriptEnabled(true);
    webview.getSettings().setSupportZoom(false);
    webview.getSettings().setBuiltInZoomControls(false);
    webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    webview.getSettings().setSaveFormData(false);
    webview.getSettings().setSavePassword(false);

    webview.getSettings().setLoadsImagesAutomatically(true);
    webview.getSettings().setRenderPriority(WebSettings.RenderPriority.NORMAL);
    webview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    
    webview.addJavascriptInterface(new GrouponJavaScriptInterface(), Config.WEBVIEW_JS_INTERFACE);

    overWriteWebViewClient(webview);
    return webview;
  }
  
  /**
   * For callers off the main thread, such as the bridge's logout. The load runs on the UI thread
   * under the activity lock and targets whichever frame is displayed when the Runnable runs.
   */
  public void postLoadUrl(final String url){
    mHandler.post(new Runnable(){
      public void run(){
        synchronized(ModelWebActivity.this){
          loadUrl(url);
        }
      }
    });
    
  }
  
  /**
   * Always loads into the displayed frame, which also serves "javascript:" calls into the current
   * page.
   */
  public synchronized void loadUrl(String url) {
    L.E("loadurl:" + url);
    ViewHolder vh = getCurViewHolder();
    vh.webView.loadUrl(url);
  }
  
  /**
   * Targets a given frame without taking the activity lock.
   */
  public void loadUrl(String url, ViewHolder vh) {
    L.E("loadurl:" + url);
    vh.webView.loadUrl(url);
  }
   
  protected synchronized ViewHolder getCurViewHolder() {
    int curIdx = mFlipper.getDisplayedChild();
    RelativeLayout curFrame = (RelativeLayout)mFlipper.getChildAt(curIdx);
    return (ViewHolder)curFrame.getTag();
  }
  
  /**
   * Expects a child after the displayed one, as exists right after addFrame. Otherwise getChildAt
   * yields null and getTag throws.
   */
  protected synchronized ViewHolder getNextViewHolder() {
    int nextIdx = mFlipper.getDisplayedChild() + 1;
    RelativeLayout nextFrame = (RelativeLayout)mFlipper.getChildAt(nextIdx);
    return (ViewHolder)nextFrame.getTag();
  }
  
  protected synchronized ViewHolder getFirstViewHolder() {
    int firstIdx = 0;
    RelativeLayout firstFrame = (RelativeLayout)mFlipper.getChildAt(firstIdx);
    return (ViewHolder)firstFrame.getTag();
  }
  
  /**
   * Does nothing when only one frame exists. Otherwise it drops the animations so the jump is
   * instant, stops loading on every frame including the first, and removes the rest; with 4
   * frames, removeViews(1, 3) keeps only index 0.
   */
  protected synchronized void flipperToFirstFrame() {
    int count = mFlipper.getChildCount();
    L.E("flipperToFirstFrame, count:" + count);    
    if (count > 1) {// do not remove the first frame
      clearFlipperAnim();      
      for(int i = 0; i < count; i++)
      {
        WebView webView = getWebViewAt(i);
        if(webView != null)
        {
          clearWebViewCache(webView);
        }
        else
        {
          L.E("flipperToFirstFrame,count:" + count + " webView is null-------------------- " + i);
        }
      }
      mFlipper.removeViews(1, count - 1);
      System.gc();      
      return;
    }
  }
  
  /**
   * Back navigates within the stack only while more than the root frame exists.
   */
  protected synchronized boolean canGoBack() {
    int frameCount = mFlipper.getChildCount();
    return frameCount > 1;
  }
  
  /**
   * Returns null when no frame exists at that index.
   */
  protected synchronized WebView getWebViewAt(int frameIdx){
    WebView webView = null;
    RelativeLayout frame = (RelativeLayout)mFlipper.getChildAt(frameIdx);
    if(frame != null)
    {
      ViewHolder vh = (ViewHolder)frame.getTag();
      webView = vh.webView;
    }
    return webView;
  }
  
  /**
   * Clears the animations so the next flip happens without them; JumpNextPage and JumpPrviousPage
   * set their own before they flip.
   */
  protected synchronized void clearFlipperAnim(){
    mFlipper.setInAnimation(null);
    mFlipper.setOutAnimation(null);
  }
  
  protected void setTopTitle(String title, ViewHolder vh) {
    vh.topTitle.setText(title);
    L.E("setTopTitle:" + title);
  }

  protected String getTopTitle(ViewHolder vh) {
    return vh.topTitle.getText().toString();
  }
  
  /**
   * The frame is added first so getNextViewHolder finds it. The new frame hides its city button,
   * which also changes the menu rules in onMenuOpened. The forward animations must be set before
   * showNext, which makes the new frame current.
   */
  public synchronized void JumpNextPage(String url, String title, String returnBtStr) {    
    L.E("JumpNextPage:" + title);
    addFrame();
    ViewHolder nextHolder = getNextViewHolder();
    nextHolder.webView.loadUrl(url);
    nextHolder.citySwitchBt.setVisibility(View.GONE);
    setTopTitle(title, nextHolder);
    mFlipper.setInAnimation(forwardAnimIn);
    mFlipper.setOutAnimation(forwardAnimOut);
    mFlipper.showNext();
  }
  
  public void JumpNextPage(String url, String title) {  
    JumpNextPage(url, title, getString(R.string.return_bt_str));
  }
  
  /**
   * Loading stops on the frame being left. Removal waits ANIMATION_DURITION so the out-animation
   * can finish on a frame that still exists.
   */
  public synchronized void JumpPrviousPage() {
    L.E("JumpPrviousPage");
    mFlipper.setInAnimation(backAnimIn);
    mFlipper.setOutAnimation(backAnimOut);
    ViewHolder vh = getCurViewHolder();
    vh.webView.stopLoading();
    mFlipper.showPrevious();    
    mHandler.postDelayed(new Runnable(){
      public void run(){
        removeFrame();
      }
    }, Config.ANIMATION_DURITION);
  }
  
  /**
   * Request code 123 belongs to the wireless settings screen opened from the network error dialog.
   * Coming back with RESULT_CANCELED reloads the current page behind a fresh overlay.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    L.E("resultCode:" + resultCode );
    WebView view = getCurWebView();
    if (requestCode == 123 && resultCode == RESULT_CANCELED) {
      showLoadingDialog(view);
      flushWebView(view);
      view.stopLoading(); 
      view.reload();
    }
  }

  private void overWriteWebViewClient(WebView webView) {
    webView.setWebChromeClient(new WebChromeClient() {
      // The alert message doubles as a control channel. HIDE_LOADING_TAG hides the overlay after
      // WEBVIEW_DRAW_DELAY without a dialog, and NETWORK_ERR_TAG opens a settings-or-refresh
      // dialog. Every other message becomes a plain alert. Each path must end in confirm or
      // cancel, since the page's alert() waits on the JsResult.
      public boolean onJsAlert(final WebView view, String url, String message,
          final JsResult result) {
        L.E("onJsAlert----:" + message);
        if (Config.HIDE_LOADING_TAG.equals(message)) {
          postHideLoadingDialog(view, Config.WEBVIEW_DRAW_DELAY);
          result.confirm();
        } else if(Config.NETWORK_ERR_TAG.equals(message))
        {
          String messageInfo=Config.GET_HOT_NETWORK_ERR;
          AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
          builder.setTitle(R.string.network_error_tips);
          builder.setMessage(messageInfo);
          builder.setPositiveButton(R.string.network_set, new DialogInterface.OnClickListener() 
          {
            public void onClick(DialogInterface dialog, int which) 
            {
              // An explicit component is set and the action is replaced with VIEW. The result code
              // 123 lets onActivityResult reload the page on return.
              Intent mIntent = new Intent("/");  
              ComponentName comp = new ComponentName("com.android.settings", "com.android.settings.WirelessSettings");
              mIntent.setComponent(comp);
              mIntent.setAction("android.intent.action.VIEW");
              startActivityForResult(mIntent, 123);
              result.confirm();
            }
          });
          builder.setNegativeButton(R.string.refresh, new DialogInterface.OnClickListener() 
          {
            public void onClick(DialogInterface dialog, int which) 
            {
              // Reloads the WebView that raised the alert, which may differ from the displayed
              // frame.
              showLoadingDialog(view);
              flushWebView(view);
              view.stopLoading(); 
              view.reload();
              result.confirm();
            }
          });
          builder.setOnCancelListener( new DialogInterface.OnCancelListener()
          {
            public void onCancel(DialogInterface dialog) 
            {
              // Dismissing the dialog with Back still releases the page's waiting alert call.
              result.cancel();
            }
          });
          AlertDialog alertDialog = builder.create();
          alertDialog.show();
        }
        else
        {
          new AlertDialog.Builder(ModelWebActivity.this)
            .setTitle(R.string.dialog_title)
            .setMessage(message).setPositiveButton(R.string.confirm,
              new AlertDialog.OnClickListener() {
                public void onClick(DialogInterface dialog,
                    int whichButton) {
                  result.confirm();
                }
              })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                result.cancel();
              }
            }).create().show();
        }
        return true;
      }

      // Maps the buttons and Back onto the JsResult, so the page's confirm() gets true only from
      // the confirm button.
      public boolean onJsConfirm(WebView view, String url, String message,
          final JsResult result) {
        L.E("onJsConfirm----");
        new AlertDialog.Builder(ModelWebActivity.this)
            .setTitle(R.string.dialog_title).setMessage(message)
            .setPositiveButton(R.string.confirm,
                new AlertDialog.OnClickListener() {
                  public void onClick(DialogInterface dialog,
                      int whichButton) {
                    result.confirm();
                  }
                })
            .setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog,
                      int whichButton) {
                    result.cancel();
                  }
                })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                result.cancel();
              }
            }).create().show();
        return true;
      }

      // The current holder is read only for the log. An error page title shows the retry tip on
      // the WebView that got the title.
      public void onReceivedTitle(final WebView view, final String title) {
        super.onReceivedTitle(view, title);
        ViewHolder vh = getCurViewHolder();
        String curTitle = getTopTitle(vh);
        L.E("onReceivedTitle----:" + title + " cur:" + curTitle);
        if(title.equals(Config.HTML_ERR_TITLE))
        {
          postShowNetErrorTips(view);
        }
      }      
    });

    webView.setWebViewClient(new WebViewClient() {
      public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        L.E("onPageStarted:" + url);
      }

      public void onPageFinished(final WebView view, final String url) {
        super.onPageFinished(view, url);
        L.E("onPageFinished: " + url);
      }

      // Every link the page follows is handed to an external ACTION_VIEW activity. Returning true
      // keeps this WebView on its page. If no activity can handle the URI, it is logged and
      // dropped.
      public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // links are opened outside this activity
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
          mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
          L.E("shouldOverrideUrlLoading:" + e.toString());
        }
        return true;
      }
      
      
      // Uses the failing WebView's own holder. The first two errors each schedule a reload 300 ms
      // later, with retryTime going 0 to 1 and 1 to 2; from the third on, only the tip appears.
      // The error tip is shown every time and stays until the page signals HIDE_LOADING_TAG.
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        L.E("onReceivedError:" + errorCode + " " + description + " " + failingUrl);
        ViewHolder vh = (ViewHolder)view.getTag();
        if(vh.retryTime < 2)
        {
          postRetryLoading(view, failingUrl);
          vh.retryTime++;
        }
        postShowNetErrorTips(view);
      }
      
    });
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {    
    // Back always returns true, so held or repeated Back events are consumed without action; other
    // keys go to the default handling.
    boolean ret = true;
    L.E("onBackKeyDown---");
    if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        && (event.getRepeatCount() == 0)) {
      if(mCanGoBack)
      {
        // A Back press is ignored until BACK_KEY_DELAY passes, so quick presses cannot pop several
        // frames mid-animation.
        mCanGoBack = false;
        mHandler.postDelayed(new Runnable(){
          public void run(){
            mCanGoBack = true;
          }
        }, Config.BACK_KEY_DELAY); 
        if (canGoBack()) {
          JumpPrviousPage();
        } else {
          showDialog(EXIT_DIALOG);
        }
      }
    } else {
      ret = super.onKeyDown(keyCode, event);
    }
    return ret;
  }
  /**
   * Debounce flag for onKeyDown; it is cleared on a handled Back press and restored by a delayed
   * Runnable.
   */
  boolean mCanGoBack = true;
  
  /**
   * For bridge calls; the overlay must be changed on the UI thread.
   */
  public void postShowLoadingDialog(final WebView webview) {
    mHandler.post(new Runnable() {
      public void run() {
        showLoadingDialog(webview);
      }
    });
  }
  
  /**
   * Resets the overlay to its loading state. The tip becomes non-clickable so a tap cannot start a
   * retry while the page is loading.
   */
  public synchronized  void showLoadingDialog(WebView webview) {
    L.E("showLoadingDialog");
    ViewHolder vh = (ViewHolder) webview.getTag();
    flushWebView(vh.webView);
    vh.loadingTips.setText(getString(R.string.loading_tips));
    vh.loadingView.setVisibility(View.VISIBLE);
    vh.loadingImg.setVisibility(View.VISIBLE);
    vh.loadingTips.setVisibility(View.VISIBLE);
    vh.loadingTips.setClickable(false);
  }

  public synchronized void postHideLoadingDialog(final WebView webview) {
    postHideLoadingDialog(webview, 0);
  }
  
  /**
   * A delay of 0 still waits for the queued UI work to run first.
   */
  public synchronized void postHideLoadingDialog(final WebView webview, long delay    ) {
    mHandler.postDelayed(new Runnable() {
      public void run() {
        hideLoadingDialog(webview);
      }
    }, delay);
  }
  
  /**
   * Only the container is hidden. Its children keep their state until the next show call resets
   * them.
   */
  public synchronized void hideLoadingDialog(WebView webview) {
    ViewHolder vh = (ViewHolder) webview.getTag();
    vh.loadingView.setVisibility(View.GONE);
    L.E("hideLoadingDialog");
  }
  
  /**
   * Loads the failing URL itself rather than calling reload, since the WebView may show the error
   * page by then.
   */
  public void postRetryLoading(final WebView webview, final String failedUrl) {
    mHandler.postDelayed(new Runnable() {
      public void run() {
        webview.stopLoading();
        flushWebView(webview);
        webview.loadUrl(failedUrl);
      }
    }, 300);
  }
  
  /**
   * Posted and run under the activity lock. It turns the overlay into a retry prompt: spinner
   * hidden, error text shown, and the tip made clickable so a tap runs mRetryBtOnClickLiser.
   */
  public void postShowNetErrorTips(final WebView webview) {
    L.E("showTipInfo");
    mHandler.post(new Runnable() {
      public void run() {
        synchronized(ModelWebActivity.this){
          ViewHolder vh = (ViewHolder) webview.getTag();
          webview.stopLoading();
          flushWebView(vh.webView);
          vh.loadingTips.setText(getString(R.string.network_error_retry_tips));
          vh.loadingImg.setVisibility(View.GONE);
          vh.loadingTips.setVisibility(View.VISIBLE);
          vh.loadingView.setVisibility(View.VISIBLE);
          vh.loadingTips.setClickable(true);
        }
      }
    });
  }
  
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
   switch (id) {
     case EXIT_DIALOG:
       dialog = new AlertDialog.Builder(this)
       .setTitle(R.string.exit_title)
       .setMessage(R.string.exit_tips)
       .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
          
         public void onClick(DialogInterface dialog, int whichButton) {
           getCurWebView().clearCache(true);
           L.E("Exit, clearCache-");
           finish();
         }
       })
       .setNegativeButton(R.string.cancel, null)
       .create();
       break;
      
      case INSTALL_TENPAY_SERVICE_DIALOG:
        dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.dialog_title)
                  .setMessage(R.string.install_tenpay_tips)
                  .setPositiveButton(R.string.confirm,
                      new AlertDialog.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                            int whichButton) {
                          TenpayUtils.installTenpayService(mContext);
                        }
                      })
                  .setNegativeButton(R.string.cancel, null).create();
        break;
      case TOKEN_ERROR_DIALOG:
        dialog = new AlertDialog.Builder(this)
                  .setTitle(R.string.dialog_title)
                  .setMessage(R.string.token_id_err_tips)
                  .setPositiveButton(R.string.confirm, null)
                  .setNegativeButton(R.string.cancel, null)
                  .create();
        break;
    }
    
    
    return dialog;
  }

  /**
   * Can be called from any thread; the toast is always shown on the UI thread.
   */
  public void T(final String info) {
    mHandler.post(new Runnable(){
      public void run(){
        Toast.makeText(ModelWebActivity.this, info, Toast.LENGTH_LONG).show();
      }
     });
  }
  
  /**
   * Methods called by page JavaScript through the WebView, on a thread owned by the WebView.
   * Anything that touches views is therefore posted to mHandler.
   */
  public final class  GrouponJavaScriptInterface {

    /**
     * Receives TENPAY_MSG_RESULT with the result string from the payment flow started by
     * showTenPay. When checkTenpayResult accepts it, a success broadcast is sent and the
     * my-groupon tab is shown; other message kinds are ignored.
     */
    private Handler mTenPayHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
        case TenpayUtils.TENPAY_MSG_RESULT:
          String strRet = (String) msg.obj;
          L.E("mTenPayHandler:" + strRet);
          if (TenpayUtils.checkTenpayResult(strRet)) {
            TenpayUtils.sendTenPaySuccessBroadcast(mContext);
            TabUtils.switchToTab(TabUtils.TAB_MY_GROUPON);
          }
          break;
        }
      }
    };

    public GrouponJavaScriptInterface() {
    }

    /**
     * Parses the target URL and title from the page's argument, with app_name as the default
     * title. It pushes a frame only when both are non-empty; otherwise it only logs.
     */
    public void animateTo(String value) {
      final String targetUrl = JsUtils.getTargetURL(value);
      final String title = JsUtils.getTitle(value, getString(R.string.app_name));
      if(!TextUtils.isEmpty(targetUrl) && !TextUtils.isEmpty(title))
        mHandler.post(new Runnable(){
          public void run(){
            JumpNextPage(targetUrl, title);
          }
        });
      else
        L.E("animate parse targetUrl or title error");
    }

    public String getLocalData(String key) {
      String value = LocalDataUtils.getLocalData(mContext, key);
      L.E("getLocalData,key:" + key);
      return value;
    }
    
    /**
     * Built by string concatenation from GrouponNear's static coordinates, so longitude 113.9 and
     * latitude 22.5 give {"longitude":113.9,"latitude":22.5}.
     */
    public String getLocation() {
      String locationInfo = "{\"longitude\":" + GrouponNear.longitude + ",\"latitude\":" + GrouponNear.latitude + "}";
      return locationInfo;
    }

    /**
     * Any exception is only logged; the page gets no sign that the save failed.
     */
    public void saveLocalData(String key, String value) {
      try {
        LocalDataUtils.saveLocalData(mContext, key, value);
        L.E("saveLocalData,key:" + key);
      } catch(Exception e) {
        L.E("saveLocalData, " + e.toString());
      }
    }

    /**
     * Reads from the Config.CACHE_XML store, kept apart from the default store that getLocalData
     * uses.
     */
    public String getLocalDataInCache(String key) {
      return LocalDataUtils.getLocalData(mContext, key, Config.CACHE_XML);
    }
    
    public void saveLocalDataInCache(String key, String value) {
      LocalDataUtils.saveLocalData(mContext, key, value, Config.CACHE_XML);
    }

    /**
     * The frame is chosen when the page calls, not when the posted work runs.
     */
    public void showLoading() {
      postShowLoadingDialog(getCurWebView());
    }

    public void hideLoading() {
      postHideLoadingDialog(getCurWebView());
    }
    
    /**
     * Switches tabs and announces the city change with the parsed title and URL. Loading that URL
     * is left to the receivers, not this activity.
     */
    public void switchTabAndLoadUrl(String args)
    {
      L.E("switchTabAndLoadUrl:" +args);
      int tabIdx = JsUtils.getTabIdx(args);
      TabUtils.switchToTab(tabIdx);
      final String targetUrl = JsUtils.getTargetURL(args);
      String title = JsUtils.getTitle(args, getString(R.string.app_name));
      CityLocateUtils.notifyCityChanged(mContext, title, targetUrl);
    }
    
    public String getLoginData(){
      return LoginManager.getLoginData();
    }

    /**
     * An empty callback makes this a no-op, with no logout either. Otherwise the session ends,
     * auto-login is disabled, a logout broadcast goes out, and the callback runs in the displayed
     * frame.
     */
    public void logout(String opts) {
      L.E("logout:" + opts);
      String callBack = JsUtils.getCallBack(opts);
      if (!TextUtils.isEmpty(callBack)) {
        LoginManager.logout();
        LoginManager.disableAutoLogin(mContext);
        LoginManager.sendLogoutBroadcast(mContext);
        String jsFun = JsUtils.buildJsFunction(callBack);
        postLoadUrl(jsFun);
      }
    }
    
    /**
     * mLoginCallBack is overwritten even when the new value is empty. In that case no window
     * opens, and a later login success would call back with an empty name.
     */
    public void showLogin(String jsonStr) {
      L.E("showLogin:" + jsonStr);
      mLoginCallBack = JsUtils.getCallBack(jsonStr);
      if (!TextUtils.isEmpty(mLoginCallBack)) {
        mHandler.post(new Runnable() {
          public void run() {
            showLoginWindow();
          }
        });
      }
    }

    /**
     * Runs on the UI thread and passes the parent activity as the host. Immediate errors map to
     * dialogs, and any other return value is only logged. The final payment result arrives later
     * through mTenPayHandler.
     */
    public void showTenPay(final String tokenId, final String bargainorId) {
      L.E("showTenPay:" + bargainorId + " " + tokenId);
      mHandler.post(new Runnable() {
        public void run() {
          int pay_ret = TenpayUtils.showTenpay(tokenId, bargainorId, mTenPayHandler, getParent());
          L.E("pay_ret:" + pay_ret);
          switch (pay_ret) {
          case TenpayUtils.TOKEN_ID_ERROR:
          case TenpayUtils.BARGAINOR_ID_ERROR:
            showDialog(TOKEN_ERROR_DIALOG);
            break;
          case TenpayUtils.TENPAY_NOT_INSTALL:
            showDialog(INSTALL_TENPAY_SERVICE_DIALOG);
            break;
          }
        }
      });
    }

    /**
     * The page's duration goes straight to Toast.makeText unchanged.
     */
    public void showToast(final String info, final int duration) {
      mHandler.post(new Runnable(){
        public void run(){
          Toast.makeText(mContext, info, duration).show();
        }
      });
    }

    public void showToast(final String info) {
      mHandler.post(new Runnable(){
        public void run(){
          Toast.makeText(mContext, info, Toast.LENGTH_LONG).show();
        }
      });
    }
  }
}

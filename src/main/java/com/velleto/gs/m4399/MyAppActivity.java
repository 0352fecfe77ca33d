/*
 * Connects a Cocos2d-x game to the OperateCenter SDK and to an in-app APK update download. The
 * public entry points only post numbered messages to a main-thread Handler. That Handler runs the
 * SDK login, account switch, logout, quit check or recharge, or updates the download overlay.
 * updateAndroid starts a worker thread that streams a URL into an APK in the app's files directory
 * and reports start, progress, completion (which launches the installer) or failure through the
 * same Handler. onCreate must run first: it sets the static instance and file paths, configures
 * the SDK and builds the hidden overlay that later messages touch. Results return to native code
 * through exitApp and loginCallBack.
 */
package com.velleto.gs.m4399;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.OperateCenterConfig;
import cn.m4399.operate.User;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.cocos2dx.lib.Cocos2dxActivity;

public class MyAppActivity extends Cocos2dxActivity {
	 public final static String TAG = "4399SDK-MYApp";
	 private ProgressBar progressBar=null;
	 private static TextView textView =null;
	 /**
	  * The worker thread writes these two counters and the main-thread Handler reads them;
	  * messages carry no counts, so the Handler sees whatever value is current when it runs.
	  */
	 private static int DownedFileLength=0;
	 private static int FileLength;
	LinearLayout layout;
	/**
	 * Null until onCreate runs; the static helpers share and excuteAPK and all view construction
	 * go through it.
	 */
	public static  MyAppActivity activityInstance;
	OperateCenter mOpeCenter;
	SharedPreferences mSp;
	/**
	 * Static so that DownFile's finally block can close whichever streams were opened.
	 */
	private static  OutputStream outputStream =null;
	private static InputStream inputStream=null;
	private static URLConnection connection=null;
	/**
	 * Both paths are built from getFilesDir in onCreate and are null before that.
	 */
	private static String saveApkPathString;
	private static String saveSharePngPath;
	 /**
     * @see android.app.Activity#onCreate(Bundle)
     */
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // The instance must be assigned before the paths are built and before addProgressBar,
        // because both dereference activityInstance.
        activityInstance=this;
        saveApkPathString=activityInstance.getFilesDir()+"/xazc.apk";
        saveSharePngPath=activityInstance.getFilesDir()+"/share.png";
    	init4399SDK();
    	addProgressBar();
    }
    /**
     * Returns the running activity as a plain Object, or null if onCreate has not run yet.
     */
    public static Object getSingletonInstance(){
    		return activityInstance;
    }
    public void init4399SDK(){
    	 mOpeCenter = OperateCenter.getInstance();
    	 OperateCenterConfig mOpeConfig = new OperateCenterConfig.Builder(this)
         .setGameKey("104932")
         .setDebugEnabled(false)
         .setOrientation(0)
         .setSupportExcess(true)
         .setPopLogoStyle(OperateCenterConfig.PopLogoStyle.POPLOGOSTYLE_ONE)
         .setPopWinPosition(OperateCenterConfig.PopWinPosition.POS_LEFT)
         .build();
    	 // The configuration is installed with setConfig before init is called.
    	 mOpeCenter.setConfig(mOpeConfig);
    	 // Init completion is only logged; both a logout and an account switch end the game
    	 // through native exitApp.
    	 mOpeCenter.init(MyAppActivity.this, new OperateCenter.OnInitGloabListener() {
           @Override
           public void onInitFinished(boolean isLogin, User userInfo) {
               Log.d(TAG, "init over");
               assert isLogin == mOpeCenter.isLogin();
           }
           
           @Override
           public void onUserAccountLogout(boolean fromUserCenter,int resultCode) {
   			//处理登出操作：退出游戏。
           		exitApp();
           }
          
           @Override
           public void onSwitchUserAccountFinished(User userInfo) {
           //在此处理切换用户账户操作：退出游戏。
           		exitApp();
           }
       });
    }
    /**
     * These methods can be called from any thread. The Handler was created while the activity was
     * being constructed, so it is bound to the main Looper, and the SDK calls in handleMessage run
     * there.
     */
    public void login(){
    	 Log.d(TAG, "request login");
    	 handler.sendEmptyMessage(0);
    }
    public void switchAccount(){
    	 handler.sendEmptyMessage(1);
    }
    public void logout() {
    	handler.sendEmptyMessage(2);
    }
    public void quitGame(){
    	handler.sendEmptyMessage(3);
    }
    /**
     * Packs the amount into arg1 and the order id into obj; case 4 of the Handler unpacks them for
     * recharge.
     */
    public void onRecharge(String orderid,int num){
    	Message msg=new Message();
    	msg.what= 4;
    	msg.arg1=num;
    	msg.obj=orderid;
    	handler.sendMessage(msg);
    }
    private void destroySDK() {
        // The null check and reset make a second destroy call do nothing.
        if (mOpeCenter != null) {
            mOpeCenter.destroy();
            mOpeCenter = null;
        }
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        destroySDK();
    }
    /**
     * Dispatches on msg.what: 0 login, 1 switch account, 2 logout, 3 quit check, 4 recharge, 5
     * download started, 6 progress, 7 download done, 8 show overlay, 9 download failed.
     */
    private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        super.handleMessage(msg);
	        if (msg.what == 0) {
	        		mOpeCenter.login(MyAppActivity.this,new OperateCenter.OnLoginFinishedListener() {
		                @Override
		                public void onLoginFinished(boolean isSuccess,int resultCode, User userInfo) {
		                    Log.d(TAG, "Login: " + isSuccess + ", " + resultCode + ": " + userInfo.getState()+"userid:"+ userInfo.getUid());
		                    String str = OperateCenter.getResultMsg(resultCode) + ": " + userInfo;
		                    // Only a successful login reaches native code, as the uid plus state
		                    // pair; failures are only logged.
		                    if(isSuccess){
		                    	MyAppActivity.loginCallBack( userInfo.getUid(), userInfo.getState());
		                    }
		                }
		            });
	    			
	        }else if(msg.what== 1){
	        	
	        		mOpeCenter.switchAccount(MyAppActivity.this, new OperateCenter.OnLoginFinishedListener(){
		                @Override
		                public void onLoginFinished(boolean isSuccess,int resultCode, User userInfo) {
		                    Log.d(TAG, "Login: " + isSuccess + ", " + resultCode + ": " + userInfo.toString());
		                    String str = OperateCenter.getResultMsg(resultCode) + ": " + userInfo;
		                }
		            });
	        		 
	        }else if(msg.what==2){
	        		mOpeCenter.logout();
	        }else if(msg.what==3){
	        	// The game exits only when the SDK reports shouldQuit as true; otherwise nothing
	        	// happens.
	        	mOpeCenter.shouldQuitGame(MyAppActivity.this, new OperateCenter.OnQuitGameListener() {
        			@Override
    				public void onQuitGame(boolean shouldQuit) {
    					if (shouldQuit) exitApp();
    				}
        		});
	        }else if(msg.what==4){
	        		String orderId = "year|mon-hour_"
	              + System.currentTimeMillis();
	        	if (orderId.length() > 32){
	        		orderId.substring(0, 32);
	        	}	
			    // Uses the amount from arg1 and the caller's order id from obj, with a fixed item
			    // name. The result is only shown in a toast, not passed to native code.
			    mOpeCenter.recharge(MyAppActivity.this,msg.arg1,(String) msg.obj, "钻石",
		                new OperateCenter.OnRechargeFinishedListener() {
			                   @Override
			                   public void onRechargeFinished(boolean isSuccess, int resultCode, String msg) {
			                       Log.d(TAG, "Pay: [" + isSuccess + ", " + resultCode + ", " + msg + "]");
			                       showInToast(resultCode + ": " + msg);
			                   }
		                });
	        }else if(msg.what==5){   
	        			// The maximum is the content length that DownFile read before sending this
	        			// message, so progress and maximum share the same unit, bytes.
	        			progressBar.setMax(FileLength);
	        			Toast.makeText(activityInstance, "下载开始", Toast.LENGTH_LONG).show();
	        			textView.setVisibility(View.VISIBLE);
	        			layout.setVisibility(View.VISIBLE);
	        			layout.invalidate(); 
	        	}else if(msg.what==6){
	        			// For example, after three 1024-byte reads of a 10240-byte file,
	        			// DownedFileLength is 3072 and the bar stands at 30%.
	        			progressBar.setProgress(DownedFileLength);
	        			int rate=DownedFileLength*100/FileLength;
	        			textView.setText("下载安装中。。。");
	        	}
	        else if(msg.what==7){
	        			Toast.makeText(activityInstance, "下载完成", Toast.LENGTH_LONG).show();
	        			// The overlay is hidden before the installer intent starts.
	        			layout.setVisibility(View.GONE);
	        			textView.setVisibility(View.INVISIBLE);
	        			excuteAPK();
	        }	
	        else if(msg.what==8){
	        		// Sent by updateAndroid before the worker starts, so the overlay appears even
	        		// before the connection opens.
	        		layout.setVisibility(View.VISIBLE);
        			textView.setVisibility(View.VISIBLE);
	        }
	        else if(msg.what==9){
	        		Toast.makeText(activityInstance, "下载失败", Toast.LENGTH_LONG).show();
	        		layout.setVisibility(View.GONE);
	        		textView.setVisibility(View.INVISIBLE);
	        }
	    }
    };
    private void showInToast(String msg) {
       Toast.makeText(this, TAG + msg, Toast.LENGTH_SHORT).show();
    }
    /**
     * Implemented in the game's native library; both are called from SDK callbacks on the main
     * thread.
     */
    public static native void exitApp();
    public static native void loginCallBack(String name,String psk);
    public void keepScreenOn() {
    	// Passing the flag as both value and mask changes only the keep-screen-on bit.
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } 
    /**
     * Builds a full-screen LinearLayout holding a yellow text view and a horizontal progress bar,
     * layered over the game view and hidden until message 8 or 5.
     */
    private void addProgressBar(){
    	    final DisplayMetrics metric = new DisplayMetrics();  
    	    getWindowManager().getDefaultDisplay().getMetrics(metric);
    	    
    	    int width = metric.widthPixels;     // 屏幕宽度（像素）  
    	    int height = metric.heightPixels;   // 屏幕高度（像素） 
    		layout=new LinearLayout(this);
    		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT);
    		layout.setLayoutDirection(LinearLayout.VERTICAL);
    	    textView = new TextView(activityInstance);  
    	    textView.setTextSize(15);  
    	    textView.setTextColor(Color.YELLOW);
    	    textView.setText("");
    	    progressBar = new ProgressBar(activityInstance,null,android.R.attr.progressBarStyleHorizontal);  
    	    // Margins come from the screen size. On a 1280x720 screen, lp1 gives the text 500x40
    	    // at top 590, left 540. lp2 gives the bar 1080x15 at top 670, left -940.
    	    LinearLayout.LayoutParams lp1=new LinearLayout.LayoutParams(500,40);
    	    progressBar.setLayoutParams(lp1);
    	    lp1.topMargin=height-130;
            lp1.leftMargin=(width/2-100);
            LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(width-200,15);
    	    progressBar.setLayoutParams(lp2);
    	    lp2.topMargin=height-50;
    	    lp2.leftMargin=((-width/2)-300);
    	    progressBar.setMax(100);  
    	    progressBar.setProgress(0);
    	    // The params passed to addView are the ones the views keep, so lp1 places the text and
    	    // lp2 places the bar.
    	    layout.addView(textView, lp1);
    	    layout.addView(progressBar, lp2);
    	    activityInstance.addContentView(layout, layoutParams);
    	    layout.setVisibility(View.GONE);
    }
    public void updateAndroid(final String loadUrlStr){
    		Message msg3=new Message();
    		msg3.what=8;
    		handler.sendMessage(msg3);
    		// Resetting the counter before starting the thread makes a repeated update start its
    		// progress from zero.
    		DownedFileLength = 0;
    		Thread thread=new Thread(){  
                public void run() {   
                    try {  
                        DownFile(loadUrlStr);  
                    } catch (Exception e) {
                    	e.printStackTrace();
                    	// Any exception that escapes DownFile is also reported as a failure, which
                    	// hides the overlay.
                    	handler.sendEmptyMessage(9);
                    }
                }
            };
            thread.start();
    }
    public void excuteAPK(){
    	 chmod("644", saveApkPathString);
    	 Intent intent = new Intent();  
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
         intent.setAction(Intent.ACTION_VIEW);  
         intent.setDataAndType(Uri.parse("file://"+saveApkPathString), "application/vnd.android.package-archive");  
         MyAppActivity.activityInstance.startActivity(intent); 
    }
    /**
     * Builds a single shell command string and starts it without waiting for it or checking its
     * exit status; only a failure to start is printed.
     */
    public void chmod(String permission, String path) {  
	    try {  
		    	String command = "chmod " + permission + " " + path;  
			    Runtime runtime = Runtime.getRuntime();  
			    runtime.exec(command);  
	    } catch (IOException e) {  
		    	e.printStackTrace();  
	    }  
	}
    /**
     * Runs on a new thread and opens a share chooser for an image. The image is attached only when
     * share.png exists as a regular file; otherwise only the subject is sent.
     */
    public static void share(){
    	
    	  new Thread(new Runnable() {
   			@Override
   			public void run() {
   				File f = new File(saveSharePngPath);  
   		        f.setExecutable(true, false);
   		        f.setReadable(true, false);
   		        f.setWritable(true);
   		        Intent intent = new Intent(Intent.ACTION_SEND);  
   		        intent.setType("image/*"); 
   		        intent.putExtra(Intent.EXTRA_SUBJECT, "分享"); 
   		        if(f != null && f.exists() && f.isFile()){  
   				    Log.e("path ", "exists");  
   				    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f)); 
   				} 
   		        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );  
   		        activityInstance.startActivity(Intent.createChooser(intent, "分享"));  
   			}
		}).start();
          
    }
    /**
     * createNewFile leaves an existing file untouched, so this only ensures that share.png exists,
     * then opens its permissions both through File and through chmod.
     */
    public void createShareFile(){
    	 File f = new File(saveSharePngPath);  
    	 if(f != null){
    		 try { 
 	    			f.createNewFile();
 	    			f.setExecutable(true, false);
 	    	        f.setReadable(true, false);
 	    	        f.setWritable(true); 
 	    		} catch (IOException e) { 
 	    			e.printStackTrace(); 
 	    	    } 
    	 }
	     chmod("644", saveSharePngPath); 
    	
    }
   /**
    * Runs on the worker thread. A bad URL or a failed connection posts 9 and returns before the
    * file is touched.
    */
   private void DownFile(String urlString){
    	   try {
   	        URL url = new URL(urlString);
   	        connection = url.openConnection();
   	        // 判断连接时间，或者用其他方法判断网络是否正常
   	        if (connection.getReadTimeout() == 5) {  
   	            Log.e("---------->", "当前网络有问题");
   	        } 
   	        inputStream = connection.getInputStream();
   		} catch (MalformedURLException e1) {
   			e1.printStackTrace();
   			handler.sendEmptyMessage(9);
   			return;
   		} catch (IOException e) {
   			e.printStackTrace();
   			handler.sendEmptyMessage(9);
   			return;
   		}
    	//file就是保存文件的地方        
    	File file = new File(saveApkPathString);
    	// In both branches the APK file ends up as a new empty file before the write starts.
    	if (file.exists()) { 
    		try {
				file.delete();
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}      
    	}else{
    		try {
    			
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}        
    	Message message=new Message();	
    	try {
	        outputStream = new FileOutputStream(file);
	      //设置缓存 
            byte buffer [] = new byte [1024];  
    			// The length is stored before message 5 is posted, so the Handler sets the bar's
    			// maximum from it; a server that sends no length yields -1.
    			FileLength=connection.getContentLength();
	    		message.what=5;
	    		handler.sendMessage(message);
    			while(true){  
                int numread = inputStream.read(buffer);  
                if(numread == -1){  
                    break;  
                }  
                outputStream.write(buffer,0,numread);  
                // The counter is updated before message 6 is posted, so each progress message
                // shows at least this chunk.
                DownedFileLength = DownedFileLength + numread;  
                Message message1=new Message();	
                message1.what=6;
                handler.sendMessage(message1);
                //更新进度条  
               }   
                //完成写入操作,关闭流  
                outputStream.flush();  
                // The streams are closed before message 7 is sent, so the file is complete when
                // the installer is launched.
                outputStream.close();  
                inputStream.close();
                Message message2=new Message();	
        			message2.what=7;
        			handler.sendMessage(message2);
		}  catch (FileNotFoundException e) {
	        e.printStackTrace();
	        handler.sendEmptyMessage(9);
	    } catch (IOException e) {
	        e.printStackTrace();
	        handler.sendEmptyMessage(9);
	    } finally {
	        // Runs on both the success and the failure paths; errors while closing are only
	        // printed.
	        try {
	            if (outputStream != null) outputStream.close();
	            inputStream.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	    }
    }
}

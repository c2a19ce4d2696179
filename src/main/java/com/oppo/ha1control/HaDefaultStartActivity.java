/*
 * Splash screen that picks a phone or tablet layout from the measured screen size and records two
 * device facts in HaApplication's static flags. After a short delay it sends the user either to
 * the first-run guide or straight to login, then closes itself. A SharedPreferences counter stored
 * under "count" decides the route: it is zero only until the first routed launch has run.
 */
package com.oppo.ha1control;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.oppo.ha1control.util.HaPixelUtil;

public class HaDefaultStartActivity extends Activity {
	private final static String TAG = "HaDefaultStartActivity";
	SharedPreferences mPreferences;
	private Handler mHandler = new Handler();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        HaPixelUtil mPixelUtil = new HaPixelUtil(this);
        double screenSize = mPixelUtil.getScreenSize();
        Log.d(TAG, screenSize + "");
        if(screenSize >= 6.8){//屏幕尺寸不小于6.8寸时使用平板布局
        	setContentView(R.layout.activity_start_pad);
        }else{
        	setContentView(R.layout.activity_start);
        }
        HaApplication.getInstance().addActivity(this);
        isSDKVersionOver17();
        isStatusBarShown();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// The splash stays up 1200 ms before the next screen opens. Because this is in onResume,
		// the delay starts again each time this activity comes back to the foreground; onPause
		// drops a delay that has not ended.
		mHandler.postDelayed(new Runnable() {	
			@Override
			public void run() {
				
				mPreferences = getSharedPreferences("count", MODE_PRIVATE);
				//判断app进程是否第一次运行  
				int count = mPreferences.getInt("count", 0); 
				
				// On the first run the counter is saved as 1 before leaving, so later launches
				// skip the guide. Login is started first with startWithoutSearching set, then the
				// guide on top of it. Login does not search on its own; the guide's last page
				// later tells it to.
				if (count == 0) {  
			        //存储count的值
					SharedPreferences.Editor editor = mPreferences.edit();  
				    //存入数据
					editor.putInt("count", ++count);  
			        //提交修改  
		            editor.commit();  
		            startLoginActivityWithoutSearching();
			        //进入引导页面操作
			        startGuideActivity();  
			    } else
			    	startLoginActivity();	
				// Finishing here removes the splash from the back stack, so Back from login or the
				// guide does not return to it.
				finish();
			}
		}, 1200);
	}

	@Override
	protected void onPause() {
		mHandler.removeCallbacksAndMessages(null);
		super.onPause();
	}


	private void startGuideActivity(){
		Intent intent = new Intent(this,HaGuideActivity.class);
		startActivity(intent);
	}
    private void startLoginActivity(){
    	Intent intent = new Intent(this,HaLoginActivity.class);
    	startActivity(intent);
    }
    
    private void startLoginActivityWithoutSearching(){
    	Intent intent = new Intent(this,HaLoginActivity.class);
    	intent.putExtra("startWithoutSearching", true);
    	startActivity(intent);
    }
    /**
     * 列表中的机型标记为不显示状态栏
     */
    private void isStatusBarShown(){
		// Any model whose Build.MODEL contains one of these substrings clears
		// HaApplication.isStatusBarShown; any other model leaves the flag as it was.
		String[] specialDeviceList = {"XOOM","MZ60"}; 
		String thisDevice = Build.MODEL; 
		Log.i(TAG, "this device = " + thisDevice);
		for (String specialDevice : specialDeviceList) {
			if (thisDevice.contains(specialDevice)) {
				HaApplication.isStatusBarShown = false;
				break;
			}
		}
	}
    
    /**
     * 4.2以下版本都要处理
     */
    private void isSDKVersionOver17(){
    	String phoneVersion = Build.VERSION.RELEASE;
    	//主版本号为第一个“.”之前的部分
    	int dotIndex = phoneVersion.indexOf('.');
    	String majorVersion = dotIndex < 0 ? phoneVersion : phoneVersion.substring(0, dotIndex);
    	// Example: release "4.3" gives major 4, then the character at index 2 is 3, which is above
    	// 2, so the flag is set. "4.1" leaves it unset, and "5.0" sets it through the first
    	// branch. The flag is only ever set to true here.
    	if (Integer.parseInt(majorVersion) > 4) {
    		HaApplication.isSDKVersionOver17 = true;
		}else if (Integer.parseInt(majorVersion) == 4) {
			if (Integer.parseInt(phoneVersion.substring(2, 3)) > 2) {
				HaApplication.isSDKVersionOver17 = true;
			}
		}
    }

}

/*
 * Remote-control screen: it binds to HaBluetoothService, takes that service's HaBluetoothConnect
 * once the binding arrives, and turns button presses into HaProtocol strings written over the
 * link. Replies and link events come back as Message objects on the static handler mHandler, which
 * updates the dB text and the source buttons, or starts HaLoginActivity and finishes. The
 * lifecycle order matters: onCreate builds the handler and the ServiceConnection, onStart binds,
 * onResume registers the name receiver and queries volume and source, onPause unregisters, and
 * onDestroy stops the link, unbinds and stops the service. The last volume and source values are
 * kept in static fields that other classes read through getCurVol and getCurSrc.
 */
package com.oppo.ha1control;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oppo.ha1control.bluetooth.HaBluetoothConnect;
import com.oppo.ha1control.bluetooth.HaBluetoothService;
import com.oppo.ha1control.util.HaAlertDialog;
import com.oppo.ha1control.util.HaRepeatListener;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// HomeActivity，遥控界面
public class HaHomeActivity extends Activity {
	
	// Debugging
    private static final String TAG = "HomeActivity";
    private static final boolean D = false;//调试打印信息
    
    // View item
	private TextView mTextTitle;
    /**
     * Filled by setupViews; mButton1 to mButton8 are the source selectors, and the one that is
     * disabled marks the active source, while mButton9 sends SEND_DIMMER without touching that
     * state.
     */
    private TextView mTextVolume;
    private Button mButton1;
    private Button mButton2;
    private Button mButton3;
    private Button mButton4;
    private Button mButton5;
    private Button mButton6;
    private Button mButton7;
    private Button mButton8;
    private Button mButton9;
    private Button mButtonPower;
    private Button mButtonMute;
    private ImageButton mButtonVolUp;
    private ImageButton mButtonVolDown;
    private ImageButton mButtonFastForward;
    private ImageButton mButtonFastRewind;
    private ImageButton mButtonPlay;
    private ImageButton mButtonExit;
    private ImageButton mButtonHelp;
    private RelativeLayout mRelativeLayout;

    // Seek bar progress
    private int mProgress = 0;
    
    // Layout params
    private int LAYOUT_HEIGHT = 0;//根据不同屏幕计算可用高度
    /**
     * Both are computed in setUiSize and only used there to size the buttons.
     */
    private int LAYOUT_WIDTH = 0;//根据不同屏幕计算可用宽度
    /**
     * setUiSize stores the pixel value of the dimen resources here, then passes that number
     * through dp2px before subtracting it from the layout size.
     */
    private int HORIZONTAL_MARGIN = 0;
    private int VERTICAL_MARGIN = 0;
    
    // Message types handled by HomeActivityMsgHandler
    public static final int MESSAGE_NOTIFY_CONNECTION_LOST = 1;//连接丢失
    public static final int MESSAGE_NOTIFY_EXIT = 2;
    public static final int MESSAGE_NOT_SUPPORT = 11;//蓝牙功能不支持
    public static final int MESSAGE_NOT_ENABLE = 12;//蓝牙未打开
    public static final int MESSAGE_NOT_BONDED = 13;//蓝牙未绑定
    public static final int MESSAGE_CONNECT_ERROR = 14;//连接错误
    public static final int MESSAGE_CONNECTION_LOST = 15;//连接丢失
    public static final int MESSAGE_EXIT = 16;//连接退出了，退出码
    public static final int MESSAGE_POWER_OFF = 18;//关机
    /**
     * For MESSAGE_GET_VOL and MESSAGE_GET_SRC the handler reads the raw value from msg.arg1.
     */
    public static final int MESSAGE_GET_VOL = 21;//获取音量
    public static final int MESSAGE_GET_SRC = 22;//获取音源

    /**
     * All in milliseconds: a GET_VOL query follows each volume step by 80 ms, a locked volume
     * press schedules an unlock after 200 ms (first press) or 400 ms (repeat), and VOL_LOCK_DELAY
     * also sets the length of the click lock.
     */
    public static final int VOL_CHECK_DELAY = 80;//音量检验延迟
    public static final int VOL_LOCK_DELAY = 200;//音量锁定延迟
    public static final int VOL_REPEAT_LOCK_DELAY = 400;//音量重复锁定延迟
    public static final int VIBERATE_DURATION = 70;//震动持续时间
    
    // Message quene
    public static HomeActivityMsgHandler mHandler;
    public Handler mDelayHandler;
    /**
     * Built by getInitMessage, which starts it right after queuing its task on the pool.
     */
    public Thread mThread;
    /**
     * shutdownNow in onDestroy interrupts a task that is still in its 3 s sleep, so its
     * InterruptedException branch runs instead of the top-activity check.
     */
    public ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
    
    // Connect and disconnect
    private boolean isBind;//当前服务是否已经绑定
    private ServiceConnection mServiceConnection;
    /**
     * Stays null until onServiceConnected; every send and both stop calls check it first.
     */
    private HaBluetoothConnect mHaBtConnect = null;
    /**
     * Set by the exit button so the loss and error cases in the handler do not start the login
     * screen a second time; each of those cases clears it again.
     */
    private boolean isExitClicked = false;//点击退出监听
    /**
     * Armed in onCreate; the first MESSAGE_CONNECTION_LOST clears it, so only one loss per
     * activity instance leads to the login screen.
     */
    private boolean isAlertDialogLocked;
    
    /**
     * Static so other classes can test it; onResume sets it true after a delay and onDestroy sets
     * it false.
     */
    public static boolean isHomeActivityRunning = false;//home界面是否运行

    //用于volume 和 获取src的判断
    private boolean isVolumeLocked = false;//音量锁定
    /**
     * One activity field shared by every mOnClickListener, so a press on any button blocks presses
     * on all of them for the lock window.
     */
    private boolean pressLock = false;//按键锁定
    /**
     * Set in onRestart and read in the following onResume, which then skips the volume and source
     * queries.
     */
    private boolean isOnRestart = false;
    /**
     * Raw value from the device, not dB; onDestroy puts it back to 0.
     */
    private static int getVol = 0;//音量
    /**
     * onDestroy puts it back to 1, the same start value as here.
     */
    private static int getSrc = 1;//音源
    
    public static int GainFlag = 1;
    /**
     * Static; the power button sets it, and the handler reads it in the MESSAGE_CONNECT_ERROR and
     * MESSAGE_POWER_OFF cases to choose the extras for the login screen.
     */
    public static boolean isPowerClicked = false;//点击电源按钮标志位
   
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Set layout view
        setContentView(R.layout.activity_home_linear);
        
        // Add Activity to Application to finish all Activities conveniently
        HaApplication.getInstance().addActivity(this);
        
        // mHaBtConnect stays null until onServiceConnected runs. bindService in onStart returns
        // before that, and both sendMessage forms return without sending while it is null.
        mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {//连接服务
				// The cast only holds for a binder returned by HaBluetoothService, which the
				// intent in onStart names.
				HaBluetoothService.HaBinder mHaBinder = (HaBluetoothService.HaBinder) service;
    			mHaBtConnect = mHaBinder.getService().mHaBtConnect;
    		}
     
            // mHaBtConnect is left as it is here; sends still test its state before writing.
            @Override
			public void onServiceDisconnected(ComponentName name) {
            }
		};
        
        // Arms the one-shot gate used by MESSAGE_CONNECTION_LOST.
        isAlertDialogLocked = true;
        //UI事件实例化Handler和延时（用于与蓝牙设备通信）Handler
        mHandler = new HomeActivityMsgHandler();
        mDelayHandler = new Handler();
        //控件实例化；监听器接口；UI设置
        setupViews();        
        //初始化状态，mButton5设置为不可用
        initState();
    }
   
    @Override
    protected void onStart() {
    	//bindService()方法异步执行，会立即返回，系统接着会与service建立连接
    	//第一个参数是传入的intent，这里是Bluetooth Service
    	//第二个参数是传入的serviceConnection实例
    	//Conext.BIND_AUTO_CREATE代表自动创建这个service
    	bindService(new Intent(this, HaBluetoothService.class), mServiceConnection,
    			Context.BIND_AUTO_CREATE);
    	//标记service已绑定
    	isBind = true;
        // isBind set above is what lets onDestroy call unbindService exactly once.
        super.onStart();
    }
    
    @Override
    protected void onRestart() {
    	// Set before super.onRestart because onStart and then onResume follow, and onResume reads
    	// this flag.
    	isOnRestart = true;
    	super.onRestart();
    	
    	//检查当前bluetooth状态，并判断是否service可在backgroud运行期间是否丢失连接
    	BluetoothAdapter mBluetooth = BluetoothAdapter.getDefaultAdapter();	
	   
	    int bluetoothState = mBluetooth.getState();//获取当前蓝牙的状态
	    // Any one of the three conditions sends the user back to the login screen instead of
	    // showing a remote with no link.
	    if (bluetoothState ==  BluetoothAdapter.STATE_OFF				//bt已经关闭
	    		|| HaBluetoothService.isDisconnectWhenStop	//主动点击退出了,进行了断开连接	
	    		|| HaBluetoothService.isLostConncetionWhenStop) { 		//丢失连接
	    	
	    	Log.i(TAG, (bluetoothState == BluetoothAdapter.STATE_OFF) + " "  
	    	+ HaBluetoothService.isDisconnectWhenStop + " " 
	    	+ HaBluetoothService.isLostConncetionWhenStop);
	    	//flag标识重置
	    	HaBluetoothService.isDisconnectWhenStop = false;
	    	HaBluetoothService.isLostConncetionWhenStop = false;
	    	
	    	Intent intent = new Intent(this, HaLoginActivity.class);//如果发生了这些事情，就退出当前的activity界面，回到登陆提示界面

	    	intent.putExtra("startFlag", false);
	    	// Reorder to front brings an existing login activity forward instead of stacking a new
	    	// one.
	    	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);//已存在的登陆界面移到前台
	    	// Passes MESSAGE_CONNECTION_LOST (15) so the login screen can tell why it was
	    	// reopened.
	    	intent.putExtra("notify_connection_lost",
	    			MESSAGE_CONNECTION_LOST);
	        startActivity(intent);
	        finish();
	    }    
	    
    }
    
    @Override
    protected void onResume() {
    	//motif:register reciver message
    	//接受蓝牙设备名字的广播，设置蓝牙显示名字
    	IntentFilter filter = new IntentFilter("com.oppo.ha1control.DeviceName");
    	// Paired with unregisterReceiver in onPause; both run on every resume and pause.
    	registerReceiver(mReceiver, filter);

    	// A fresh start queries the device; a resume after onRestart only sets the running flag.
    	if (isOnRestart == false) {
    		
    	    //获得音量
    		new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                	//延迟获取音量
                	sendMessage(HaProtocol.GET_VOL);

                	try {
						Thread.sleep(200);
						sendMessage(HaProtocol.GET_AUD_SRC);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
                	try {
						Thread.sleep(250);//再次获取音量
						sendMessage(HaProtocol.GET_VOL);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                	
                	// Set only after the queries, so the flag turns true about 750 ms after
                	// onResume on a fresh start.
                	isHomeActivityRunning = true;
                }}, 300);
        	
    	} else {
    		
    		new Handler().postDelayed(new Runnable(){
                @Override
                public void run() {
                	// After a restart the flag turns true about 800 ms later with no queries sent.
                	isHomeActivityRunning = true;
                }}, 800);
    		
    	}   	
    	
    	// Cleared so a later resume that does not follow onRestart queries the device again.
    	isOnRestart = false;
    	super.onResume();
    	
    }
    
    /**
     * Builds a thread that sends GET_VOL after 500 ms and GET_AUD_SRC 350 ms later, and queues a
     * pool task that waits 3 s and sets isHomeActivityRunning only if this class is the top
     * activity of the most recent task.
     */
    private void getInitMessage() {
    	
    	
    	mThread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                	System.out.println("getInitMessage .....current thread  id :"+Thread.currentThread().getId());                  	
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                
                sendMessage(HaProtocol.GET_VOL);
                
                try {
					Thread.sleep(350);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
                sendMessage(HaProtocol.GET_AUD_SRC);
            }        	
    	});
    	
    	cachedThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
                	Thread.sleep(3000);//延时3s
					
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					// getRunningTasks(1) gives at most the most recent task; get(0) takes its top
					// activity.
					ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
					
					if (cn.getClassName().equals(HaHomeActivity.class.getName())) {
						
						isHomeActivityRunning = true;
						Log.i(TAG , "HomeActivity is running current thread  id :"+Thread.currentThread().getId());
					}
					
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
    	
    	mThread.start();
    }
    
    @Override
    protected void onPause() {
    	// Matches the registerReceiver in onResume.
    	unregisterReceiver(mReceiver);
        super.onPause();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	Log.e(TAG, "isHomeActivityRunning = false");
    	isHomeActivityRunning = false;
    	
    	try{//mDelayHandler释放
    		// Passing null removes every pending callback and message on this handler.
    		mDelayHandler.removeCallbacksAndMessages(null);
    	}catch(Exception e){
    		Log.e(TAG, "mDelayHandler.removeCallbacks");
    	}
        
    	//音量、源、线程池的reset
    	getVol = 0;
    	getSrc = 1;
    	cachedThreadPool.shutdownNow();
    	
    	//stop当前连接 还有unbind当前service
    	if (mHaBtConnect != null) {
    		// The link is stopped before unbinding so it is not left open after the service goes
    		// away.
    		mHaBtConnect.stop();
    	}

    	if (isBind) {
    		unbindService(mServiceConnection);
    		isBind = false;
    	}

    	//stop当前service
		HaBluetoothService.stopService(this);

		super.onDestroy();
    }
   
    //注册的广播接收机
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the registered action is handled; any other action still reaches the sticky
            // removal below.
            String action = intent.getAction();
            
            //取得蓝牙设备的名字，并设置到文本显示区域
            if (action.equals("com.oppo.ha1control.DeviceName")) {
            	String name = intent.getStringExtra("name");
            	mTextTitle.setText(name);
            }
            // Removing the sticky broadcast stops the same name from being delivered again at the
            // next registerReceiver in onResume.
            HaHomeActivity.this.removeStickyBroadcast(intent);//移除这个sticky broadcast
        }
    };
    
    //initialise the view
    private void setupViews() {
    	//get the layout from xml
    	mRelativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
    	
    	//get the layout ID of each onscreen button
        mButtonPower = (Button) findViewById(R.id.btn_power);
        mButtonMute = (Button) findViewById(R.id.btn_mute);
        mButtonVolUp = (ImageButton) findViewById(R.id.btn_volume_up);
        mButtonVolDown = (ImageButton) findViewById(R.id.btn_volume_down);
        mTextVolume = (TextView) findViewById(R.id.text_volume);
        mButtonFastForward = (ImageButton) findViewById(R.id.btn_fast_forward);
        mButtonFastRewind = (ImageButton) findViewById(R.id.btn_fast_rewind);
        mButtonPlay = (ImageButton) findViewById(R.id.btn_play);
        mButton2 = (Button) findViewById(R.id.btn_2);
        mButton5 = (Button) findViewById(R.id.btn_5);
        mButton8 = (Button) findViewById(R.id.btn_8);
        mButton1 = (Button) findViewById(R.id.btn_1);
        mButton3 = (Button) findViewById(R.id.btn_3);
        mButton4 = (Button) findViewById(R.id.btn_4);
        mButton6 = (Button) findViewById(R.id.btn_6);
        mButton7 = (Button) findViewById(R.id.btn_7);
        mButton9 = (Button) findViewById(R.id.btn_9);
        mButtonExit = (ImageButton) findViewById(R.id.btn_exit);
        mButtonHelp = (ImageButton) findViewById(R.id.btn_help);
        mTextTitle = (TextView) findViewById(R.id.text_title);
        //监听器接口的实现，onClick(), onTouch()
        mButtonPower.setOnClickListener(new mOnClickListener());
        mButtonMute.setOnClickListener(new mOnClickListener());
        // HaRepeatListener drives mOnRepeatListener.onClick from touch events; that listener reads
        // HaRepeatListener.isFirstTimeClicked to tell the first press from repeats.
        mButtonVolUp.setOnTouchListener(new HaRepeatListener(350, 200, new mOnRepeatListener()));//自动重复间隔200ms
        mButtonVolDown.setOnTouchListener(new HaRepeatListener(350, 200, new mOnRepeatListener()));
        mButtonFastForward.setOnClickListener(new mOnClickListener());
        mButtonFastRewind.setOnClickListener(new mOnClickListener());
        mButtonPlay.setOnClickListener(new mOnClickListener());
        mButtonExit.setOnClickListener(new mOnClickListener());
        mButtonHelp.setOnClickListener(new mOnClickListener());
        mButton1.setOnClickListener(new mOnClickListener());
        mButton2.setOnClickListener(new mOnClickListener());
        mButton3.setOnClickListener(new mOnClickListener());
        mButton4.setOnClickListener(new mOnClickListener());
        mButton5.setOnClickListener(new mOnClickListener());
        mButton6.setOnClickListener(new mOnClickListener());
        mButton7.setOnClickListener(new mOnClickListener());
        mButton8.setOnClickListener(new mOnClickListener());
        mButton9.setOnClickListener(new mOnClickListener());
        //set text内容
        mTextVolume.setText("0 dB");
    }
    
    //set state
    //默认mButton5（BT）状态为false
    private void initState() {
        // Only BT starts disabled; the full source state is set later by selectSrc when the device
        // reports its source.
        mButton5.setEnabled(false);
    }
    
    /**
     * Display height, minus the status bar only when HaApplication.isStatusBarShown is set and the
     * window is not fullscreen. The status bar size is read by reflection from the platform's
     * internal dimen class; if that fails, statusBarHeight stays 0 and the full height is
     * returned. Example: a 1920 px display with a 72 px status bar gives 1848.
     */
    public int getViewHeight(Context context) {//根据不同屏幕计算可用高度
        WindowManager manage = getWindowManager();
        Display display = manage.getDefaultDisplay();
        int height;

		if (HaApplication.isStatusBarShown) {
	        WindowManager.LayoutParams attrs = getWindow().getAttributes();
	        
	        if ((attrs.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN) {
	            height =  display.getHeight();
	        } else {
	            int statusBarHeight = 0;
	            try {
	                Class<?> c = Class.forName("com.android.internal.R$dimen");
	                Object obj = c.newInstance();
	                int x = Integer.parseInt(c.getField("status_bar_height").get(obj).toString());
	                statusBarHeight = context.getResources().getDimensionPixelSize(x);
	            } catch (Exception e1) {
	                e1.printStackTrace();
	            }
	            height =  display.getHeight() - statusBarHeight;
	        }
	    } else {
	    	height =  display.getHeight();
	    }

        return height;
    }
    
    /**
     * Splits the usable area into a three-column, six-row grid. Example: width 1080, margin 16,
     * density 3 gives dp2px 48 and buttonWidth (1080 - 48) / 3 = 344; a view height of 1848 minus
     * a 144 px title bar is 1704, and (1704 - 48) / 6 = 276 for buttonHeight. Power then gets 516
     * px and each volume button 114 px.
     */
    public void setUiSize() {//根据界面尺寸大小，动态调整button的高度和宽度
    	WindowManager manage = getWindowManager();
        Display display = manage.getDefaultDisplay();
        
        //LAYOUT_HEIGHT & LAYOUT_WIDTH, used by other child layouts
        int viewHeight = getViewHeight(HaHomeActivity.this);
        float titleBarHeight = getResources().getDimension(R.dimen.title_bar_height);
        
        LAYOUT_HEIGHT = (int) (viewHeight - titleBarHeight);
        LAYOUT_WIDTH = display.getWidth();
        
        HORIZONTAL_MARGIN = (int) getResources().getDimension(R.dimen.activity_horizontal_margin);
        VERTICAL_MARGIN = (int) getResources().getDimension(R.dimen.activity_vertical_margin);
        
        int buttonWidth = (LAYOUT_WIDTH - dp2px(HaHomeActivity.this, HORIZONTAL_MARGIN)) / 3;//可用宽度，除以3，得出buttonWidth
        int buttonHeight = (LAYOUT_HEIGHT - dp2px(HaHomeActivity.this, VERTICAL_MARGIN)) / 6;//可用高度，除以6，得出buttonHeight
        
        //set width
        mButtonPower.setMinimumWidth(buttonWidth * 3 / 2);//电源按钮的宽度设置为1.5倍的普通按钮
        mButtonPlay.setMinimumWidth(buttonWidth);
        mButton2.setWidth(buttonWidth);
        mButton5.setWidth(buttonWidth);
        mButton8.setWidth(buttonWidth);
        mButtonVolDown.setMinimumWidth(buttonWidth / 3);//音量增减的按钮宽度为普通按钮的1/3
        mButtonVolUp.setMinimumWidth(buttonWidth / 3);
        
        //set height
        mButtonPower.setMinimumHeight(buttonHeight);
        mButtonMute.setMinimumHeight(buttonHeight);
        mButtonVolDown.setMinimumHeight(buttonHeight);
        mButtonVolUp.setMinimumHeight(buttonHeight);
        mButtonFastForward.setMinimumHeight(buttonHeight);
        mButtonFastRewind.setMinimumHeight(buttonHeight);
        mButtonPlay.setMinimumHeight(buttonHeight);
        mButton2.setHeight(buttonHeight);
        mButton5.setHeight(buttonHeight);
        mButton8.setHeight(buttonHeight);
        mButton1.setHeight(buttonHeight);
        mButton3.setHeight(buttonHeight);
        mButton4.setHeight(buttonHeight);
        mButton6.setHeight(buttonHeight);
        mButton7.setHeight(buttonHeight);
        mButton9.setHeight(buttonHeight);
        
    }
    //dp转换为px
    public static int dp2px(Context context, float dpValue) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 10 dp at
        // density 2.75 is 27.5, plus 0.5 gives 28.
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    
    /**
     * Sends a message，发送string
     */
    private void sendMessage(String message) {
        // Check that there's actually something to send
        if (message.length() > 0) {
            // Get the message bytes; the byte[] form checks the link and writes them
            byte[] send = message.getBytes();
            // getBytes uses the platform default charset.
            sendMessage(send);
        }
    }
    
    /**
     * Sends a message，发送bytes
     */
    private void sendMessage(byte[] message) {
        // Check that we're actually connected before trying anything
        if (mHaBtConnect == null
        	|| mHaBtConnect.getState() != HaBluetoothConnect.STATE_CONNECTED) {
            // Returns without sending when the service is not bound yet or the link is not
            // connected, so a press made before connecting is dropped.
            return;
        }
        
        // Tell HaBluetoothConnect to write
        mHaBtConnect.write(message);
    }
    
    /**
     * Input button value control
     * 选择某个源后其他按钮可用
     */
    private void selectSrc(int src) {//选择输入源，一个输入源被点击，其余的button被使能
    	// Maps a source code to its button: 0 to mButton7, 1 to mButton8, 2 to mButton4, 3 to
    	// mButton6, 4 to mButton2, 5 to mButton1, 6 to mButton5, 7 to mButton3. That button is
    	// disabled, the other seven are enabled, and getSrc takes the code. A code outside 0 to 7
    	// changes nothing, and mButton9 is never touched.
    	switch (src) {
	    	case 0:
	    		mButton1.setEnabled(true);
	    		mButton2.setEnabled(true);
	    		mButton3.setEnabled(true);
	    		mButton4.setEnabled(true);
	    		mButton5.setEnabled(true);
	    		mButton6.setEnabled(true);
	    		mButton7.setEnabled(false);
	    		mButton8.setEnabled(true);
	    		getSrc = 0;
	    		break;
	    	case 1:
	    		mButton1.setEnabled(true);
	    		mButton2.setEnabled(true);
	    		mButton3.setEnabled(true);
	    		mButton4.setEnabled(true);
	    		mButton5.setEnabled(true);
	    		mButton6.setEnabled(true);
	    		mButton7.setEnabled(true);
	    		mButton8.setEnabled(false);
	    		getSrc = 1;
	    		break;
	    	case 2:
	    		mButton1.setEnabled(true);
	    		mButton2.setEnabled(true);
	    		mButton3.setEnabled(true);
	    		mButton4.setEnabled(false);
	    		mButton5.setEnabled(true);
	    		mButton6.setEnabled(true);
	    		mButton7.setEnabled(true);
	    		mButton8.setEnabled(true);
	    		getSrc = 2;
	    		break;
	    	case 3:
	    		mButton1.setEnabled(true);
	    		mButton2.setEnabled(true);
	    		mButton3.setEnabled(true);
	    		mButton4.setEnabled(true);
	    		mButton5.setEnabled(true);
	    		mButton6.setEnabled(false);
	    		mButton7.setEnabled(true);
	    		mButton8.setEnabled(true);
	    		getSrc = 3;
	    		break;
	    	case 4:
	    		mButton1.setEnabled(true);
	    		mButton2.setEnabled(false);
	    		mButton3.setEnabled(true);
	    		mButton4.setEnabled(true);
	    		mButton5.setEnabled(true);
	    		mButton6.setEnabled(true);
	    		mButton7.setEnabled(true);
	    		mButton8.setEnabled(true);
	    		getSrc = 4;
	    		break;		
	    	case 5:
	    		mButton1.setEnabled(false);
	    		mButton2.setEnabled(true);
	    		mButton3.setEnabled(true);
	    		mButton4.setEnabled(true);
	    		mButton5.setEnabled(true);
	    		mButton6.setEnabled(true);
	    		mButton7.setEnabled(true);
	    		mButton8.setEnabled(true);
	    		getSrc = 5;
	    		break;	
	    	case 6:
	    		mButton1.setEnabled(true);
	    		mButton2.setEnabled(true);
	    		mButton3.setEnabled(true);
	    		mButton4.setEnabled(true);
	    		mButton5.setEnabled(false);
	    		mButton6.setEnabled(true);
	    		mButton7.setEnabled(true);
	    		mButton8.setEnabled(true);
	    		getSrc = 6;
	    		break;	
	    	case 7:
	    		mButton1.setEnabled(true);
	    		mButton2.setEnabled(true);
	    		mButton3.setEnabled(false);
	    		mButton4.setEnabled(true);
	    		mButton5.setEnabled(true);
	    		mButton6.setEnabled(true);
	    		mButton7.setEnabled(true);
	    		mButton8.setEnabled(true);
	    		getSrc = 7;
	    		break;	
    	}
    }
    
    /**
     * Uses the same code-to-button map as selectSrc and reports whether that button is enabled,
     * that is, whether the source is not already the shown one. Codes outside 0 to 7 keep the
     * default true.
     */
    private boolean getSrcEnabled(int src) {
    	boolean enabled = true;
    	
    	switch (src) {
	    	case 0:
	    		enabled = mButton7.isEnabled();
	    		break;
	    	case 1:
	    		enabled = mButton8.isEnabled();
	    		break;
	    	case 2:
	    		enabled = mButton4.isEnabled();
	    		break;
	    	case 3:
	    		enabled = mButton6.isEnabled();
	    		break;
	    	case 4:
	    		enabled = mButton2.isEnabled();
	    		break;		
	    	case 5:
	    		enabled = mButton1.isEnabled();
	    		break;	
	    	case 6:
	    		enabled = mButton5.isEnabled();
	    		break;	
	    	case 7:
	    		enabled = mButton3.isEnabled();
	    		break;
    	}   	
    	
    	return enabled;
    }
    
    @Override
	public void onBackPressed() {//监听返回键，弹出对话框
	    // Back does not finish the screen; the exit dialog decides what happens next.
	    HaAlertDialog.getInstance(HaHomeActivity.this).creatDialog(HaAlertDialog.DIALOG_EXIT);
	}

	/**
	 * Does nothing when the system haptic feedback setting is off.
	 */
	public void Vibrate(Activity activity, long milliseconds) {//专门在按键时候使用，利用震动提示
		if (isSystemVibrateOn())
		{
			Vibrator vib = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
			vib.vibrate(milliseconds);
		}
	}
	
	private boolean isSystemVibrateOn() {
		// The default 0 means an unset setting counts as off.
		return Settings.System.getInt(getContentResolver(), Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) == 1;
	}
	
	/**
	 * True when the top activity of the most recent task belongs to this package, tested by a
	 * substring match on the ComponentName text.
	 */
	private boolean isAppOnTop() {//判断APP是否是在最顶端
		ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
		String packageName = getPackageName();
		List<ActivityManager.RunningTaskInfo> appTask = am.getRunningTasks(1);//获取当前正在运行的task
		if (appTask != null && appTask.size() > 0
				&& appTask.get(0).topActivity.toString().contains(packageName)) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Piecewise map from the raw value to dB after subtracting 0x10. Example: 0x11 gives i = 1 and
	 * 6.0 dB; 0x20 gives i = 16 and 6 - 15 / 2.0 = -1.5 dB.
	 */
	public float fixVolValue(int value) {//将获取的音量value转换为dB值
		float volume = 0;
		// Any raw value of 0x10 or below lands in the first branch and reads -80 dB.
		int i = value - 0x10;
		if (i < 1) {
			volume = -80;
		} else if (i < 0x66) {
			// Half-dB steps for i from 1 to 101: i = 101 gives 6 - 50 = -44 dB.
			volume = 6 - (i - 1) / 2.0f;
		} else if (i < 0x6b) {
			// Whole-dB steps for i from 102 to 106: 102 gives -45 dB and 106 gives -49 dB.
			volume = 57 - i;
		} else if (i == 0x6b) {//107
			volume = -52;	
		} else if (i == 0x6c) {//108
			volume = -56;	
		} else if (i == 0x6d || i == 0x6e) {//109 or 110
			volume = -60;
		} else if (i >0x6e) {
			volume = -80;
		} 
		
		return volume;
	}
    
	/**
	 * Returns the raw device value, not dB; fixVolValue converts it.
	 */
	public static int getCurVol() {
		return getVol;
	}
	
	public static int getCurSrc() {
		return getSrc;
	}
	
    // The Handler that gets information back from the BluetoothHaConnect Service
    public class HomeActivityMsgHandler extends Handler {
        /**
         * Created on the UI thread in onCreate, so the view updates here run on that thread;
         * synchronized locks this handler instance.
         */
        @Override
        public synchronized void handleMessage(Message msg) {
            switch (msg.what) {
            case MESSAGE_NOTIFY_CONNECTION_LOST:
            	// After the exit button the exit path has already started the login screen, so
            	// this case only clears the flag.
            	if (!isExitClicked) {
	            	Intent intent = new Intent(HaHomeActivity.this, HaLoginActivity.class);
	            	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            	startActivity(intent);
	            	finish();
            	}
            	isExitClicked = false;
            	break;
            case MESSAGE_CONNECT_ERROR:
	            	if (!isExitClicked) {
		            	Intent intent = new Intent(HaHomeActivity.this, HaLoginActivity.class);
		            	// Without a power press the login screen is brought to front with
		            	// MESSAGE_CONNECT_ERROR; after a power press it gets code 10 and startFlag
		            	// false with no reorder flag.
		            	if (!isPowerClicked) {
		            		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		            		intent.putExtra("notify_connection_lost",
		                			MESSAGE_CONNECT_ERROR);
		            	}
		            	else {
		            		intent.putExtra("notify_connection_lost",
		                    		10);
		            		intent.putExtra("startFlag", false);
		            	}
		            	// Cleared here before starting the login screen.
		            	isPowerClicked = false;
		            	startActivity(intent);
		            	finish();
	            	}
	            	isExitClicked = false;
            	break;
            case MESSAGE_CONNECTION_LOST:            
            	if (!isExitClicked) {
            		// The gate lets only the first loss through; later losses on this instance are
            		// ignored.
            		if (isAlertDialogLocked) {
            		Log.i(TAG, "Home_MESSAGE_CONNECTION_LOST_951");
            		isAlertDialogLocked = false;
	            	Intent intent = new Intent(HaHomeActivity.this, HaLoginActivity.class);
	            	
		        	// The reorder flag is added only when this app is on top.
		        	if(isAppOnTop()){
		        		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	            		}
		            	
	            	intent.putExtra("notify_connection_lost",
	            			MESSAGE_CONNECTION_LOST);
	            	intent.putExtra("startFlag", false);
	            	startActivity(intent);
	            	finish();
            		}
            	}
            	isExitClicked = false;
            	break;
            case MESSAGE_POWER_OFF:
            	// This case checks neither isExitClicked nor isPowerClicked before starting the
            	// login screen; the extras are added only when power was pressed, and
            	// isPowerClicked is left set here.
            	Intent intent = new Intent(HaHomeActivity.this, HaLoginActivity.class);
            	if (isPowerClicked) {
            		intent.putExtra("notify_connection_lost",
		            		MESSAGE_POWER_OFF);
		        	intent.putExtra("startFlag", false);
            	}

		        startActivity(intent);
		        finish();
		        break;
            case MESSAGE_GET_VOL:
            	getVol = msg.arg1;
            	// Example: arg1 0x20 gives "-1.5 dB"; text equal to the shown one is not set
            	// again.
            	String getVolString = String.valueOf(fixVolValue(getVol)) + " dB";
            	if (!getVolString.equals(mTextVolume.getText().toString())) {
            		mTextVolume.setText(getVolString);	
            	}
            	// Clearing the lock lets the next volume press send at once instead of waiting for
            	// the timed unlock.
            	isVolumeLocked = false;//receive the data, unlock
            	break;
            case MESSAGE_GET_SRC:
           		// getSrc takes the reported code even when the buttons already show that source
           		// and selectSrc is skipped.
           		getSrc = msg.arg1;
           		if (getSrcEnabled(getSrc) == true) {
           			selectSrc(getSrc);
           		}
           		
           		break;
        	}
        }
    }
    
    /**
     * Each instance owns a Handler used only to post the unlock; the lock itself is the shared
     * pressLock field.
     */
    public class mOnClickListener implements View.OnClickListener {
    	
    	private Handler mHandler;
    	
    	public mOnClickListener() {
    		super();
    		mHandler = new Handler();
    	}

		@Override
		public void onClick(View v) {
			//按键锁定
			if (!pressLock) {
				// Presses on any button made while the lock is held run no case below.
				pressLock = true;
			
				switch (v.getId()) {
				
				case R.id.btn_exit://按下退出按钮，结束连接
					// The exit string is sent before stop, while the link can still be connected.
					sendMessage("Exit Button");
					// Set before stop so the loss or error messages that stopping may cause do not
					// start the login screen again.
					isExitClicked = true;
					if (mHaBtConnect != null) {
						mHaBtConnect.stop();
					}
					
					Intent intent1 = new Intent(HaHomeActivity.this, HaLoginActivity.class);
					// startFlag true here, whereas the loss and power-off paths send false.
					intent1.putExtra("startFlag", true);
					startActivity(intent1);
					finish();
					break;
					
				case R.id.btn_help://获取帮助
					sendMessage("Help Button");
					//get into guide
					Intent intent2 = new Intent(HaHomeActivity.this, HaGuideActivity.class);
					intent2.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//guide已在顶部时不再重复创建
					intent2.putExtra("experienceFlag", false);
					startActivity(intent2);
					break;
					
				case R.id.btn_power://power键
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);//震动一段时间
					
					// The power command is sent and then MESSAGE_POWER_OFF is queued right away,
					// so the screen returns to the login screen without waiting for a reply.
					sendMessage(HaProtocol.SEND_POWER);//发送power按钮状态
					isPowerClicked = true;
					HaHomeActivity.mHandler.sendMessage(HaHomeActivity.mHandler.obtainMessage(MESSAGE_POWER_OFF));//通知关机，回到登陆界面
					break;
					
				case R.id.btn_mute:
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					sendMessage(HaProtocol.SEND_MUTE);
					break;
					
				case R.id.btn_fast_rewind:
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					sendMessage(HaProtocol.SEND_PREV);
					break;
					
				case R.id.btn_play:
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					sendMessage(HaProtocol.SEND_PLAY);
					break;
					
				case R.id.btn_fast_forward:
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					sendMessage(HaProtocol.SEND_NEXT);
					break;
					
				case R.id.btn_1:
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					sendMessage(HaProtocol.SEND_COAXIAL);
					// Same button state that selectSrc(5) sets, applied at once before any source
					// reply arrives; each source case below does the same for its own button.
					mButton1.setEnabled(false);
					mButton2.setEnabled(true);
					mButton3.setEnabled(true);
					mButton4.setEnabled(true);
					mButton5.setEnabled(true);
					mButton6.setEnabled(true);
					mButton7.setEnabled(true);
					mButton8.setEnabled(true);
					break;
					
				case R.id.btn_2:
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					sendMessage(HaProtocol.SEND_OPTICAL);
					mButton1.setEnabled(true);
					mButton2.setEnabled(false);
					mButton3.setEnabled(true);
					mButton4.setEnabled(true);
					mButton5.setEnabled(true);
					mButton6.setEnabled(true);
					mButton7.setEnabled(true);
					mButton8.setEnabled(true);
					break;
					
				case R.id.btn_3:
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					sendMessage(HaProtocol.SEND_AES);
					mButton1.setEnabled(true);
					mButton2.setEnabled(true);
					mButton3.setEnabled(false);
					mButton4.setEnabled(true);
					mButton5.setEnabled(true);
					mButton6.setEnabled(true);
					mButton7.setEnabled(true);
					mButton8.setEnabled(true);
					break;
					
				case R.id.btn_4:
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					sendMessage(HaProtocol.SEND_USB_DAC);
					mButton1.setEnabled(true);
					mButton2.setEnabled(true);
					mButton3.setEnabled(true);
					mButton4.setEnabled(false);
					mButton5.setEnabled(true);
					mButton6.setEnabled(true);
					mButton7.setEnabled(true);
					mButton8.setEnabled(true);
					break;
					
				case R.id.btn_5:
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					sendMessage(HaProtocol.SEND_BT);
					mButton1.setEnabled(true);
					mButton2.setEnabled(true);
					mButton3.setEnabled(true);
					mButton4.setEnabled(true);
					mButton5.setEnabled(false);
					mButton6.setEnabled(true);
					mButton7.setEnabled(true);
					mButton8.setEnabled(true);
					
					break;
					
				case R.id.btn_6:
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					sendMessage(HaProtocol.SEND_MOBILE);
					mButton1.setEnabled(true);
					mButton2.setEnabled(true);
					mButton3.setEnabled(true);
					mButton4.setEnabled(true);
					mButton5.setEnabled(true);
					mButton6.setEnabled(false);
					mButton7.setEnabled(true);
					mButton8.setEnabled(true);
					break;
					
				case R.id.btn_7:
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					sendMessage(HaProtocol.SEND_RCA);
					mButton1.setEnabled(true);
					mButton2.setEnabled(true);
					mButton3.setEnabled(true);
					mButton4.setEnabled(true);
					mButton5.setEnabled(true);
					mButton6.setEnabled(true);
					mButton7.setEnabled(false);
					mButton8.setEnabled(true);
		
					break;
					
				case R.id.btn_8:
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					sendMessage(HaProtocol.SEND_XLR);
					mButton1.setEnabled(true);
					mButton2.setEnabled(true);
					mButton3.setEnabled(true);
					mButton4.setEnabled(true);
					mButton5.setEnabled(true);
					mButton6.setEnabled(true);
					mButton7.setEnabled(true);
					mButton8.setEnabled(false);
					
					break;
					
				case R.id.btn_9:
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					sendMessage(HaProtocol.SEND_DIMMER);
					
					break;
					
				}	
				
			}		
		
			// An unlock is posted after every click, including clicks ignored while locked, so the
			// earliest pending unlock ends the lock 200 ms after the click that set it.
			mHandler.postDelayed(new Runnable() {
				@Override
                public void run() {//锁定时间持续200ms之后重置按下锁定
                	pressLock = false;
                }}, VOL_LOCK_DELAY);

		}	
    }
    
    /**
     * Volume steps are gated by isVolumeLocked: when clear, the step is sent, GET_VOL follows 80
     * ms later, and the lock is set until the MESSAGE_GET_VOL reply clears it. When set, the press
     * is not sent and only a timed unlock is scheduled, so a lost reply cannot block volume for
     * good.
     */
    public class mOnRepeatListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			
			case R.id.btn_volume_up:
				
				// isFirstTimeClicked is a static flag on HaRepeatListener, so it is the same for
				// both volume buttons.
				if (HaRepeatListener.isFirstTimeClicked) {
			
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					if (isVolumeLocked == false) {	
						sendMessage(HaProtocol.SEND_VOL_UP);
						new Handler().postDelayed(new Runnable(){
			                @Override
			                public void run() {
			                	sendMessage(HaProtocol.GET_VOL);
			                }}, VOL_CHECK_DELAY);	
						isVolumeLocked = true;
					} 			
					
					else {
						new Handler().postDelayed(new Runnable(){
			                @Override
			                public void run() {
			                	if (isVolumeLocked == true) {
			                		isVolumeLocked = false;
			                	}
			                }}, VOL_LOCK_DELAY);
					}
				}
				
				else {
			
					Log.d(TAG, "button repeat");
					if (isVolumeLocked == false) {	
						 Log.d(TAG, "sendMessage VOL_UP_REPEAT");
						 // Repeat presses send the _REPEAT command rather than the single-step
						 // one.
						 sendMessage(HaProtocol.SEND_VOL_UP_REPEAT);
						 new Handler().postDelayed(new Runnable(){
				                @Override
				                public void run() {
				                	sendMessage(HaProtocol.GET_VOL);
				                }}, VOL_CHECK_DELAY);	
						 isVolumeLocked = true;
					} else {
						 new Handler().postDelayed(new Runnable(){
				                @Override
				                public void run() {
				                	// Repeats wait 400 ms before unlocking, twice the first-press
				                	// wait.
				                	if (isVolumeLocked == true) {
				                		isVolumeLocked = false;
				                	}
				                }}, VOL_REPEAT_LOCK_DELAY);
					}
				}
				
				break;
				
			case R.id.btn_volume_down:
			
				if (HaRepeatListener.isFirstTimeClicked) {
					
					Vibrate(HaHomeActivity.this, VIBERATE_DURATION);
					
					if (isVolumeLocked == false) {			
						sendMessage(HaProtocol.SEND_VOL_DOWN);
						new Handler().postDelayed(new Runnable(){
			                @Override
			                public void run() {
			                	sendMessage(HaProtocol.GET_VOL);
			                }}, VOL_CHECK_DELAY);
						isVolumeLocked = true;
					} 
					else {
						
						new Handler().postDelayed(new Runnable(){
			                @Override
			                public void run() {
			                	if (isVolumeLocked == true) {
			                		isVolumeLocked = false;
			                	}
			                }}, VOL_LOCK_DELAY);
					}
				}
				
				else {
				
					if (isVolumeLocked == false) {
						// Same flow as volume up, with the down commands.
						sendMessage(HaProtocol.SEND_VOL_DOWN_REPEAT);
						new Handler().postDelayed(new Runnable(){
			                @Override
			                public void run() {
			                	sendMessage(HaProtocol.GET_VOL);
			                }}, VOL_CHECK_DELAY);
						isVolumeLocked = true;
					} else {
						new Handler().postDelayed(new Runnable(){
			                @Override
			                public void run() {
			                	if (isVolumeLocked == true) {
			                		isVolumeLocked = false;
			                	}
			                }}, VOL_REPEAT_LOCK_DELAY);
					}
				}
				
				break;
			}
			
		}
    	
    }
    
    /**
     * Sends "Volume " plus the progress for every change, whether from the user or not, as
     * fromUser is not checked.
     */
    public class mOnSeekBarListener implements SeekBar.OnSeekBarChangeListener {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			sendMessage("Volume " + progress);
			
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
    	
    }
    
}

package com.oppo.ha1control;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oppo.ha1control.bluetooth.HaBluetoothService;
import com.oppo.ha1control.util.HaDeviceListAdapter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * This Activity appears as a dialog. It lists the paired OPPO HA-1
 * devices. When a device is chosen by the user, its name and address
 * are sent to the HaBluetoothService handler.
 */
public class HaDeviceListActivity extends Activity {
    // Debugging
    private static final String TAG = "DeviceListActivity";
    private static final boolean D = false;

    //Used for filter OPPO HA-1
    private static final String HA1 = "OPPO HA-1";
    private static final String HA2 = "BT";
    
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

    // Member fields
    private BluetoothAdapter mBtAdapter;
    private HaDeviceListAdapter mDeviceListAdapter;
    
	public Handler mHandler;
	
	public boolean isItemClicked = false;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        HaApplication.getInstance().addActivity(this);
        
        // Setup the window
        setContentView(R.layout.device_list);
       
        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        // Only bonded devices whose name exactly equals HA1 are listed. With no bonded devices,
        // the list is empty.
        Set<BluetoothDevice> filteredDevices = new HashSet<BluetoothDevice>();
        
        // If there are paired devices, keep only the OPPO HA-1 ones
        if (pairedDevices.size() > 0) {
        	Iterator<BluetoothDevice> iter = pairedDevices.iterator();
			while (iter.hasNext()) {
				BluetoothDevice tmpDevice = iter.next();
				if (HA1.equals(tmpDevice.getName())) {
					filteredDevices.add(tmpDevice);
				}
			}
        } 
        mDeviceListAdapter = new HaDeviceListAdapter(filteredDevices, this);
        // Find and set up the ListView for paired devices
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        pairedListView.setAdapter(mDeviceListAdapter);
        // Picking an item is the only path that sets isItemClicked. Any other way of closing
        // reports a connect error in onDestroy.
        pairedListView.setOnItemClickListener(mDeviceClickListener);
        
    }
    
    // The on-click listener for all devices in the ListViews
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        
    	
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // Cancel discovery because it's costly and we're about to connect
            mBtAdapter.cancelDiscovery();

            // The clicked row must be a LinearLayout with the name TextView at child 0 and the
            // address at child 1, because the next lines read the text from those positions.
            LinearLayout mLayout = (LinearLayout) v;
            TextView textName = (TextView) mLayout.getChildAt(0);
            TextView textAddress = (TextView) mLayout.getChildAt(1);
            
            // Get the device name and address from the first two child views
            String name = textName.getText().toString();
            String address = textAddress.getText().toString();
            
			Message msg = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("SELECT_DEVICE_NAME", name);
			bundle.putString("SELECT_DEVICE_ADDRESS", address); 
			msg.setData(bundle);
			// MESSAGE_DEVICE_SELECTED with the SELECT_DEVICE_NAME and SELECT_DEVICE_ADDRESS keys is
			// the message the service's device handler receives.
			msg.what = HaBluetoothService.MESSAGE_DEVICE_SELECTED;
			
			HaBluetoothService.mHandlerDevice.sendMessage(msg);
			// The flag must be set before finish(), because onDestroy checks it to decide whether
			// to send the error.
			isItemClicked = true;

            	finish();
        }
    };

    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Make sure we're not doing discovery anymore
        if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
        }
        
        // Closing the dialog without a choice tells the login screen to stop its progress
        // indicator. This needs HaLoginActivity.mHandler to have been created by the login screen.
        if (!isItemClicked) {
			HaLoginActivity.mHandler.sendMessage(HaLoginActivity.mHandler.obtainMessage(HaLoginActivity.MESSAGE_CONNECT_ERROR));			
		}	
	}

    
}

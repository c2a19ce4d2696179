/*
 * First-run walkthrough that shows four pages in a ViewPager, with three indicator dots for the
 * first three pages. Reaching the fourth page hides the dots. Unless the starting intent carries
 * experienceFlag false, it then asks HaLoginActivity to start searching 650 ms later, and closes
 * itself at 700 ms. The skip button closes it at once without that search request.
 */
package com.oppo.ha1control;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oppo.ha1control.util.HaPagerAdapter;

import java.util.ArrayList;

public class HaGuideActivity extends Activity {
	private boolean experienceFlag;
	static final int PAGE_NUM = 4;
	private ImageView[] dots;
	private ViewPager viewPager;
	private LayoutInflater inflater;
	private ArrayList<View> views;
	private LinearLayout dotLayout;
	private Intent intent;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_guide);
		HaApplication.getInstance().addActivity(this);
		
		inflater = LayoutInflater.from(this);
		
		initPage();
	    initDots();	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initDots() {
		// Only PAGE_NUM - 1 = 3 dots exist because the last page has none, which is why
		// onPageSelected indexes dots only for positions below 3.
		dots = new ImageView[PAGE_NUM - 1];

		dots[0] = (ImageView) findViewById(R.id.dot0);
		dots[1] = (ImageView) findViewById(R.id.dot1);
		dots[2] = (ImageView) findViewById(R.id.dot2);
	
		dots[0].setEnabled(false);// 设为选中状态
	}
	
	private void initPage(){	
		dotLayout = (LinearLayout)findViewById(R.id.dot_layout);
		dotLayout.setVisibility(View.VISIBLE);
		views = new ArrayList<View>();
		views.add(inflater.inflate(R.layout.guide_page1, null));
		views.add(inflater.inflate(R.layout.guide_page2, null));
		views.add(inflater.inflate(R.layout.guide_page3, null));
		views.add(inflater.inflate(R.layout.guide_page4, null));
		
		HaPagerAdapter pageAdapter = new HaPagerAdapter(views);
		viewPager = (ViewPager) findViewById(R.id.guide_viewpager);
		viewPager.setAdapter(pageAdapter);
		viewPager.setOnPageChangeListener(new MyOnPageChangeListener());
	}
	
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageSelected(int position) {
			// 设置底部小点选中状态
			if(position < PAGE_NUM - 1){
				dots[position].setEnabled(false);
				for (int i = 0; i < PAGE_NUM - 1; i++) {
					if (i != position) {
						dots[i].setEnabled(true);
					}
				}
			}else if(position == PAGE_NUM - 1){
				dotLayout.setVisibility(View.INVISIBLE);

				Intent intent = getIntent();
				// Defaults to true, so a guide started without the extra triggers the search; both
				// the splash and login's help button start it that way.
				experienceFlag = intent.getBooleanExtra("experienceFlag", true);
				if(experienceFlag){
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// HaLoginActivity.mHandler is static. Any exception here, such as when
							// no login screen has created that handler yet, is ignored.
							try {
								HaLoginActivity.mHandler.sendEmptyMessage(HaLoginActivity.MESSAGE_START_SEARCHING);
							} catch (Exception e) {
							}								
						 }
					}, 650);
				 }	
				 // finish runs 50 ms after the search request is posted, so both delays start from
				 // the same page change.
				 new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();								
					 }
				}, 700);
			}
			
		}
		@Override
		public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels) {
			
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	}
	
	/**
	 * Starts login as the root of a fresh task, clearing the activities of the task it replaces.
	 */
	public void startLoginActivity(){
		intent = new Intent(this,HaLoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}
	
		/**
		 * 点“跳过”，关闭引导页
		 */
	public void onClick_func(View view){
		// Closes without posting MESSAGE_START_SEARCHING, whatever experienceFlag holds.
		experienceFlag = this.getIntent().getBooleanExtra("experienceFlag", true);
		finish();
	}

}

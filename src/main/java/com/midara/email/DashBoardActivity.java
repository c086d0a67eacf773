/*
 * Shows the main screen as four tabs whose content is fragments rather than views. Each TabHost
 * tab gets an empty placeholder from TabFactory, and onTabChanged swaps the real fragment into
 * R.id.realtabcontent. initialiseTabHost builds tabs Tab1 to Tab4, records a TabInfo per tag in
 * mapTabInfo and shows Tab1. Each later switch detaches the previous tab's fragment and attaches
 * or creates the new one, tracking it in mLastTab. The current tag survives recreation through
 * onSaveInstanceState and onCreate, and a back press leaves a marker in EmailApp.helper that makes
 * MainActivity finish as well.
 */
package com.midara.email;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;

import com.midara.email.classes.EmailApp;
import com.midara.email.contacts.ContactList_Fragment;
import com.midara.email.emails.ReportSplash_Fragment;
import com.midara.email.media.Media_Fragment;
import com.midara.email.settings.Settings_Fragment;

import java.util.HashMap;

/** 
 * This demonstrates how you can implement switching between the tabs of a TabHost
 * through fragments.  It uses a trick (see the code below) to allow the tabs to
 * switch between fragments instead of simple views.
 */
public class DashBoardActivity extends FragmentActivity  implements OnTabChangeListener {

	public static final String TAB_EMAILS = "emails";
	public static final String TAB_CONTACTS = "contacts";
	public static final String TAB_MEDIA = "media";
	public static final String TAB_SETTINGS = "settings";

	/**
	 * Filled from the launching intent's resend extras, and only when a fresh Emails fragment is
	 * being built.
	 */
	String _title,_message;
	
	/**
	 * Sets the main-back marker to "pressed". MainActivity's onStart and onResume clear it and
	 * finish, so backing out of the dashboard closes the launch screen too instead of returning to
	 * it.
	 */
	@Override
	public void onBackPressed() {
		Log.d("", "Main - back " + mTabHost.getCurrentTabTag());		
		super.onBackPressed();		
		EmailApp.helper.setMainBack("pressed");
		finish();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved tag lets onCreate reselect the same tab after recreation.
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
				
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dashboard_activity);
		
		// The tabs must exist before setCurrentTabByTag can find one. The listener is already
		// registered by then, so a restored tab other than Tab1 goes through onTabChanged and
		// replaces the default fragment.
		initialiseTabHost(savedInstanceState);
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab")); //set the tab as per the saved state
		}
		
		// 60 is in dp and setTabHeight scales it by screen density; for example, density 2.0 gives
		// 120 px.
		setTabHeight(60);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	}
	 
	private TabHost mTabHost;
	
	/**
	 * Keyed by "Tab1" to "Tab4"; each entry holds the fragment class, its arguments and the live
	 * fragment once one exists.
	 */
	private HashMap<String, TabInfo> mapTabInfo = new HashMap<String, TabInfo>();
	/**
	 * The TabInfo whose fragment is currently attached; it stays null until the first
	 * onTabChanged.
	 */
	private TabInfo mLastTab = null;
	
	/**
	 * Initialise the Tab Host
	 */
	private void initialiseTabHost(Bundle args) {
		mTabHost = (TabHost)findViewById(android.R.id.tabhost);
		mTabHost.setup();
		TabInfo tabInfo = null;

		//===== START : Tab 'Email'
		View vEmail = createTabView(mTabHost.getContext(), getResources().getString(R.string.emails));
		vEmail.setBackgroundResource(R.drawable.dashboard_tab);
		TabHost.TabSpec email = mTabHost.newTabSpec("Tab1").setIndicator(vEmail);
		// args is the saved-state bundle, null on a fresh start, and becomes the fragment's
		// arguments when it is instantiated.
		tabInfo = new TabInfo("Tab1", ReportSplash_Fragment.class, args);
		DashBoardActivity.addTab(this, mTabHost, email, tabInfo);
        mapTabInfo.put(tabInfo.tag, tabInfo); 		
		//===== END : Tab 'Email'
		
		//===== START : Tab 'Contacts'
		View vContacts = createTabView(mTabHost.getContext(), getResources().getString(R.string.contacts));
		vContacts.setBackgroundResource(R.drawable.dashboard_tab);
		TabHost.TabSpec contacts = mTabHost.newTabSpec("Tab2").setIndicator(vContacts);        
		tabInfo = new TabInfo("Tab2", ContactList_Fragment.class, args);
		DashBoardActivity.addTab(this, mTabHost, contacts, tabInfo);
        mapTabInfo.put(tabInfo.tag, tabInfo); 		
		//===== END : Tab 'Contacts'
		
		//===== START : Tab 'Media'
		View vMedia = createTabView(mTabHost.getContext(), getResources().getString(R.string.media));
		vMedia.setBackgroundResource(R.drawable.dashboard_tab);
		TabHost.TabSpec media = mTabHost.newTabSpec("Tab3").setIndicator(vMedia);
		tabInfo = new TabInfo("Tab3", Media_Fragment.class, args);
		DashBoardActivity.addTab(this, mTabHost, media, tabInfo);
        mapTabInfo.put(tabInfo.tag, tabInfo); 
		//===== END : Tab 'Media'
		
		//===== START : Tab 'Settings'
		View vSettings = createTabView(mTabHost.getContext(), getResources().getString(R.string.settings));
		vSettings.setBackgroundResource(R.drawable.dashboard_tab);
		TabHost.TabSpec settings = mTabHost.newTabSpec("Tab4").setIndicator(vSettings);                    
		tabInfo = new TabInfo("Tab4", Settings_Fragment.class, args);
		DashBoardActivity.addTab(this, mTabHost, settings, tabInfo);
        mapTabInfo.put(tabInfo.tag, tabInfo); 	
		//===== END : Tab 'Settings'        
        
        // Default to first tab
        onTabChanged("Tab1");
        // The listener is registered only after the explicit onTabChanged("Tab1") above, so adding
        // the tabs and the default selection don't reach onTabChanged through the TabHost.
        mTabHost.setOnTabChangedListener(this);
	}

	private static void addTab(DashBoardActivity activity, TabHost tabHost, TabHost.TabSpec tabSpec, TabInfo tabInfo) {
        // Attach a Tab view factory to the spec
		tabSpec.setContent(activity.new TabFactory(activity));
        String tag = tabSpec.getTag();
 
        // Check to see if we already have a fragment for this tab, probably
        // from a previously saved state.  If so, deactivate it, because our
        // initial state is that a tab isn't shown.
        tabInfo.fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        if (tabInfo.fragment != null && !tabInfo.fragment.isDetached()) {
            FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
            ft.detach(tabInfo.fragment);
            ft.commit();
            // Running the detach at once means the fragment is already detached when onTabChanged
            // later attaches it.
            activity.getSupportFragmentManager().executePendingTransactions();
        }
        
        tabHost.addTab(tabSpec);
    }

	public void setTabHeight(int height) {

		// Only tabs already added are resized, so this must run after initialiseTabHost.
		for (int i = 0; i < mTabHost.getTabWidget().getTabCount(); i++) {
			mTabHost.getTabWidget().getChildAt(i).getLayoutParams().height = (int) (height * getResources().getDisplayMetrics().density);
		}

	}
	
	/**
	 * The index follows the order tabs were added (0 is Emails, 3 is Settings), and the change
	 * reaches onTabChanged through the listener.
	 */
	public void switchTab(int tab) {
		mTabHost.setCurrentTab(tab);
	}
	
	/**
	 * onTabChanged calls showTab, so any tab switch makes a hidden bar visible again.
	 */
	public void hideTab(){
		mTabHost.getTabWidget().setVisibility(View.GONE);
	}
	
	public void showTab(){
		mTabHost.getTabWidget().setVisibility(View.VISIBLE);
	}
	
	/**
	 * Sets the title for the known tags, leaving it unchanged for any other tag, and then swaps
	 * fragments. The setCurrentTabByTag call does nothing when the tab is already current, so
	 * calling it from inside the listener doesn't re-enter it.
	 */
	public void onTabChanged(String tag) {
		Log.d("Tag", tag);
		showTab();
		if(tag.equals("Tab1")){
			setTitle(getResources().getString(R.string.emails));
		}
		
		else if(tag.equals("Tab2")){
			setTitle(getResources().getString(R.string.contacts));
		}
		
		else if(tag.equals("Tab3")){
			setTitle(getResources().getString(R.string.media));
		}
		else if(tag.equals("Tab4")){
			setTitle(getResources().getString(R.string.settings));
		}
		
		mTabHost.setCurrentTabByTag(tag);	                                                                                                                             
        TabInfo newTab = this.mapTabInfo.get(tag);
        // Reselecting the current tab builds no transaction at all.
        if (mLastTab != newTab){
        	FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
            if (mLastTab != null){
                if (mLastTab.fragment != null){
                    ft.detach(mLastTab.fragment);
                    Log.d("TAB", " last fragment detach >>" + mLastTab.fragment.getTag());
                }
            }
            if (newTab != null){
                // A new Media fragment is built whenever the switch comes straight from Emails;
                // otherwise the existing one is reattached. The new object replaces the old one in
                // newTab, and the old one is removed.
                if (newTab.fragment == null || (tag.equals("Tab3") && mLastTab.fragment.getTag().equals("Tab1"))){
                    if (newTab.fragment != null)
                        ft.remove(newTab.fragment);
                    newTab.fragment = Fragment.instantiate(this,newTab.clss.getName(), newTab.args);
                    // Resend extras reach the Emails fragment only when the intent carries
                    // resendTitle and getDisplayMsg() is 1; setArguments then replaces the bundle
                    // passed to instantiate.
                    Bundle resendArgs = new Bundle();
                    if(tag.equals("Tab1")){
                    	Log.d("", "add disp msg = " + EmailApp.helper.getDisplayMsg());
                    	if(getIntent().hasExtra("resendTitle")){
                    		if(EmailApp.helper.getDisplayMsg() == 1){
                    			Log.d("", "From Resend");
	                    		_title = getIntent().getStringExtra("resendTitle");
							 	_message = getIntent().getStringExtra("resendMessage");
	                    		resendArgs.putString("resendTitle", _title);
							 	resendArgs.putString("resendMessage", _message);
							 	newTab.fragment.setArguments(resendArgs);
                    		}
							
                    	}
                    }
                    // Adding the fragment with its tab tag is what lets addTab find it with
                    // findFragmentByTag after recreation.
                    ft.add(R.id.realtabcontent, newTab.fragment, newTab.tag);
                    Log.d("TAB", "fragment instantiate >> " + newTab.fragment.getTag());
                }
                else{
                    Log.d("", "attach disp msg = " + EmailApp.helper.getDisplayMsg());
                    ft.attach(newTab.fragment);
                    Log.d("TAB", "fragment attach >> " + newTab.fragment.getTag());
                }
            }
 
            mLastTab = newTab;
            ft.commit();
            // Executing at once makes the swap complete before this method returns, rather than
            // later on the main thread.
            this.getSupportFragmentManager().executePendingTransactions();
        }
	} 

	/**
	 * The label passed in is matched against the localized strings to pick an icon; a label
	 * matching none of them leaves the image empty.
	 */
	private View createTabView(Context context, String tag){
	    View view = LayoutInflater.from(context).inflate(R.layout.tab_layout, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabLabel);
	    tv.setText(tag);	    
	    ImageView img = (ImageView) view.findViewById(R.id.tabImage);	
    	if(tag.equals(getResources().getString(R.string.emails))){
    		img.setImageResource(R.drawable.ico_emails);
    	}
    	else if(tag.equals(getResources().getString(R.string.contacts))){
    		img.setImageResource(R.drawable.ico_contacts);
    	}
    	else if(tag.equals(getResources().getString(R.string.media))){
    		img.setImageResource(R.drawable.ico_photos);
    	}
    	else if(tag.equals(getResources().getString(R.string.settings))){
    		img.setImageResource(R.drawable.ico_settings);
    	}	    
	    return view;
	}
	
	
	/**
	 * Every tab gets a zero-size empty view, because the visible content is the fragment placed in
	 * R.id.realtabcontent.
	 */
	class TabFactory implements TabContentFactory {
 
		private final Context mContext;
 
		public TabFactory(Context context) {
            mContext = context;
        }
 
        public View createTabContent(String tag) {
        	View v = new View(mContext);
        	v.setMinimumWidth(0);
        	v.setMinimumHeight(0);
        	return v;            
        }
	}
	
	/**
	 * fragment stays null until the tab is first shown or addTab finds one left over from saved
	 * state.
	 */
	private class TabInfo {
		private String tag;
        private Class clss;
        private Bundle args;
        private Fragment fragment;
        TabInfo(String tag, Class clazz, Bundle args) {
            this.tag = tag;
            this.clss = clazz;
            this.args = args;
        }
    }
}

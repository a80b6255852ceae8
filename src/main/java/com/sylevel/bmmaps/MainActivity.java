package com.sylevel.bmmaps;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.sylevel.bmmaps.classes.Logger;
import com.sylevel.bmmaps.classes.SignatureVerifier;
import com.sylevel.bmmaps.classes.Station;
import com.sylevel.bmmaps.database.StationDatabase;
import com.sylevel.bmmaps.fragments.DatasheetViewFragment;
import com.sylevel.bmmaps.fragments.MapViewFragment;
import com.sylevel.bmmaps.fragments.StationsListFragment;
import com.sylevel.bmmaps.help.HelpDialog;
import com.sylevel.bmmaps.checkin.CheckInTask;
import com.sylevel.bmmaps.licensing.UpgradeDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Stack;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements PurchasesUpdatedListener
{
	private static String LOG_TAG = "MainActivity";
	
	
	//Member variables
	public Stack<Integer> pageStack = new Stack<Integer>();	
	public StationDatabase database;
	public HashMap<String, Station> stationsByName;
	public ArrayList<String> foundStationNames;
	public ArrayList<String> offlineStationNames;
	private ProgressDialog progressDialog;
	private int progressCount = 0;
	private UpgradeDialog upgradeDialog = null;
	private MapViewFragment mapFragment;
	private DatasheetViewFragment datasheetFragment;
	private StationsListFragment stationsFragment;
	public BillingClient billingClient;
	private int currentPage = 0;	
						
	
	
	/**
	 * Returns the StationsListFragment, or null if it could not be found.
	 */
	public StationsListFragment getStationsListFragment()
	{
		Logger.enter(LOG_TAG, "getStationsListFragment()");
		
		//Retrieve it if it hasn't been fetched yet
		if(this.stationsFragment == null)
			this.getFragmentScreens();
			
		Logger.exit(LOG_TAG, "getStationsListFragment()");
		return this.stationsFragment;
	}
	
	
	
	/**
	 * Builds the verification key from the int table, then checks signatureStr against signedData.
	 * An IOException from the verifier counts as a failed check and returns false.
	 */
	private static boolean verifySignature(String signedData, String signatureStr)
	{
		//Encoded verification key
		int[] bytes = {/* KEY_PLACEHOLDER */};
		int length = bytes.length;
		StringBuilder strDecoded = new StringBuilder();
		
		//Decode string
		for(int i = 1; i <= length; i++)
		{
			int current = bytes[i - 1];
			switch(i % 3)
			{
			case 0:
				current -= 7;
				break;
			case 1:
				current -= 9;
				break;
			case 2:
				current += 3;
				break;
			}
			strDecoded.append((char)current);
		}
		
		//Start verification
		try
		{
			return SignatureVerifier.verifySignatureString(strDecoded.toString(), signedData, signatureStr);
		}
		catch(IOException e)
		{
			return false;
		}
	}
	


	@Override
	public void onActionModeFinished(ActionMode mode)
	{
		Logger.enter(LOG_TAG, "onActionModeFinished()");
		
		super.onActionModeFinished(mode);
		
		Logger.exit(LOG_TAG, "onActionModeFinished()");
	}
	
	
	
	@Override
	public void onBackPressed()
	{
		Logger.enter(LOG_TAG, "onBackPressed()");

		// Back walks the page history first; the activity closes only once the history is empty.
		if(!this.pageStack.isEmpty())
		{
			// Set to -1 before changing the selection so that the navigation listener skips its
			// history bookkeeping for this step.
			currentPage = -1;
			// setActivePage changes the action bar selection, which in turn calls
			// navigationListener to swap the visible fragment.
			this.setActivePage(this.pageStack.pop());
		}
		else
			super.onBackPressed();
		
		Logger.exit(LOG_TAG, "onBackPressed()");
	}
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Logger.enter(LOG_TAG, "onCreate()");
				
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_main);		
		
		//Set debugging mode
		Logger.setDebugEnabled(AppSettings.isDummyDebug(this));
		
		//Initialize other member variables
		this.stationsByName = new HashMap<String, Station>();
		this.foundStationNames = new ArrayList<String>();
		this.offlineStationNames = new ArrayList<String>();
		
		//Set up action bar
		ActionBar actionbar = this.getActionBar();
		if(actionbar != null)
		{
			//Get action bar installed
			actionbar.setDisplayShowTitleEnabled(false);
			actionbar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			
			//Set navigation controls
			actionbar.setListNavigationCallbacks(
					this.getNavigationControl(),
					this.navigationListener);
		}		
				
		//Get the database ready
		Logger.debug(LOG_TAG, "onCreate()",
				"Setting up database.");
		this.getDatabaseIfNecessary();
				

		//Post the check-in task
		Handler postHandler = new Handler();
		postHandler.post(new CheckInTask(this, false));
		
		//Perform initial navigation to the map
		navigationListener.onNavigationItemSelected(0, 0);
			
		//Set up Play Store client
		this.billingClient = BillingClient.newBuilder(this)
				.setListener(this)
				.b()
				.a();
		billingClient.startConnection(new BillingClientStateListener() {
			
			@Override
			public void onBillingSetupFinished(BillingResult billingResult) {
				Logger.debug(LOG_TAG, "onCreate.onSearchSetupFinished()",
						"Search setup result: " + billingResult.b());
				
				if(billingResult.b() == BillingClient.BillingResponseCode.OK)
				{
					Purchase.PurchasesResult purResult =
							MainActivity.this.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
					List<Purchase> newPurchaseList = purResult.a();
					// A null list from the startup query is treated as not purchased.
					if(newPurchaseList != null)
						MainActivity.this.handlePurchases(newPurchaseList, true);
					else
						AppSettings.setPurPre1(MainActivity.this, false);
				}
				else
					Logger.warn(LOG_TAG, "onCreate.onSearchSetupFinished()",
							"Search client not ready: " + billingResult.a());
			}
			
			@Override
			public void onBillingServiceDisconnected() {
			}
		});
		
		Logger.exit(LOG_TAG, "onCreate()");
	}

	

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		Logger.enter(LOG_TAG, "onCreateOptionsMenu()");

		// Inflate the menu;
		// this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mainact_options, menu);

		Logger.exit(LOG_TAG, "onCreateOptionsMenu()");
		return true;
	}

	
	
	@Override
	protected void onDestroy()
	{
		Logger.enter(LOG_TAG, "onDestroy()");
		
		//Kill Google Play Client
		BillingClient client = this.billingClient;
		// The billing client is null if onDestroy runs before onCreate has set it.
		if(client != null)
			client.b();
		
		//Continue destruction process
		super.onDestroy();
		
		Logger.exit(LOG_TAG, "onDestroy()");
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Logger.enter(LOG_TAG, "onOptionsItemSelected()");
		
		boolean returnValue = false;
		
		if(item.getItemId() == R.id.mnuSettings)
		{
			this.launchSettings();
			returnValue = true;
		}
		else if(item.getItemId() == R.id.mnuShootUnknown)
		{
			this.launchUnknownCamera();
			returnValue = true;
		}
		else
			returnValue = super.onOptionsItemSelected(item);

		Logger.exit(LOG_TAG, "onOptionsItemSelected()");
		return returnValue;
	}


	
	@Override
	protected void onResume()
	{
		Logger.enter(LOG_TAG, "onResume()");
		
		super.onResume();
		
		Logger.exit(LOG_TAG, "onResume()");
	}


	/**
	 * Callback to handle when the user chooses the Pro upgrade option
	 */
	@Override
	public void onPurchasesUpdated(BillingResult billingResult,
			List<Purchase> purchases)
	{
		Logger.enter(LOG_TAG, "onGoogleSearch()");
		Logger.debug(LOG_TAG, "onGoogleSearch()",
				"Search Return: " + billingResult.b());
		
		if(billingResult.b() == BillingClient.BillingResponseCode.OK &&
				purchases != null)
		{
			//The purchases list is received directly from Google Play
			this.handlePurchases(purchases, false);
		}
		else if(billingResult.b() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
		{
			
			Purchase.PurchasesResult purResult =
					this.billingClient.queryPurchases(BillingClient.SkuType.INAPP);
			List<Purchase> newPurchaseList = purResult.a();
			if(newPurchaseList != null)
				this.handlePurchases(newPurchaseList, false);
		}
		else if(billingResult.b() == BillingClient.BillingResponseCode.USER_CANCELED)
		{
			Toast.makeText(getApplicationContext(), "Purchase Canceled. \ud83d\ude14", Toast.LENGTH_LONG).show();
			
			//Re-enable the upgrade dialog's purchase button
			if(this.upgradeDialog != null &&
					this.upgradeDialog.getDialog() != null &&
					this.upgradeDialog.getDialog().isShowing() &&
					!this.upgradeDialog.isRemoving())
			{
				View dialogView = this.upgradeDialog.getView();
				if(dialogView != null)
					dialogView.findViewById(R.id.appdialog_pur_ok).setEnabled(true);
			}
		}
		else
		{
			Logger.debug(LOG_TAG, "onGoogleSearch()",
					"Error message from Google: " + billingResult.a());
			Toast.makeText(getApplicationContext(), "Purchase was not approved. \ud83d\ude14", Toast.LENGTH_LONG).show();
			
			//Re-enable the upgrade dialog's purchase button
			if(this.upgradeDialog != null &&
					this.upgradeDialog.getDialog() != null &&
					this.upgradeDialog.getDialog().isShowing() &&
					!this.upgradeDialog.isRemoving())
			{
				View dialogView = this.upgradeDialog.getView();
				if(dialogView != null)
					dialogView.findViewById(R.id.appdialog_pur_ok).setEnabled(true);
			}
		}
		
		Logger.exit(LOG_TAG, "onGoogleSearch()");
	}
	

	
	public void refreshOfflineStationsFromDB()
	{
		Logger.enter(LOG_TAG, "refreshOfflineStationsFromDB()");
		
		//Retrieve all offline stations
		ArrayList<Station> dbStations = this.database.getOfflineStations(false);
		
		//Store their names
		this.offlineStationNames = new ArrayList<String>();
		for(Station sc : dbStations)
			this.offlineStationNames.add(sc.code);
		
		//Displays markers and information for offline stations
		this.getMapViewFragment().reloadOfflineMarkers(dbStations);
		// Both fragment getters can return null, and this call assumes both fragments are present
		// in the layout.
		this.getStationsListFragment().setOfflineStations(dbStations);
		
		Logger.exit(LOG_TAG, "refreshOfflineStationsFromDB()");
	}
	
	
	
	/**
	 * Returns whether or not the user has upgraded for use of the app.
	 * A dialog is displayed if the user has not yet upgraded.
	 * @return Whether or not the user has upgraded
	 */
	public boolean ensureUpgraded()
	{
		// Shows a non-cancelable upgrade dialog when the upgraded flag is not set. Callers must
		// stop when this returns false.
		Logger.enter(LOG_TAG, "checkYahoo()");
		
		boolean returnValue = true;
		
		if(!AppSettings.isPurPre1(this))
		{
			//Show the dialog to prompt upgrade
			this.upgradeDialog = UpgradeDialog.newInstance();
			this.upgradeDialog.setCancelable(false);
			this.upgradeDialog.setShowsDialog(true);
			this.upgradeDialog.show(this.getFragmentManager(), "Upgrade");			
			
			//Indicate failure
			returnValue = false;
		}
			
		Logger.exit(LOG_TAG, "checkYahoo()");
		
		return returnValue;
	}
	
	
	
	/**
	 * Returns the DatasheetViewFragment, or null if it could not be found.
	 */
	public DatasheetViewFragment getDatasheetFragment()
	{
		Logger.enter(LOG_TAG, "getDatasheetFragment()");
		
		//Retrieve it if it hasn't been fetched yet
		if(this.datasheetFragment == null)
			this.getFragmentScreens();
			
		Logger.exit(LOG_TAG, "getDatasheetFragment()");
		return this.datasheetFragment;
	}
	
	/**
	 * Returns the MapViewFragment, or null if it could not be found.
	 */
	public MapViewFragment getMapViewFragment()
	{
		// Only stationsFragment is checked here. If the map fragment alone is still null,
		// getFragmentScreens is not called again.
		Logger.enter(LOG_TAG, "getMapViewFragment()");
		
		//Retrieve the fragments if they haven't been fetched yet
		if(this.stationsFragment == null)
			this.getFragmentScreens();
			
		Logger.exit(LOG_TAG, "getMapViewFragment()");
		return this.mapFragment;
	}
	
	
	/**
	 * Stores all of the page fragments as member variables
	 */
	private void getFragmentScreens()
	{
		Logger.enter(LOG_TAG, "getFragmentScreens()");
		
		//Get the MapViewFragment
		if(this.mapFragment == null)
		{
			Fragment currentFrag = this.getFragmentManager().findFragmentById(R.id.fragment_map);
			if(currentFrag != null)
				this.mapFragment = (MapViewFragment)currentFrag;
		}
		
		//Get the DatasheetViewFragment
		if(this.datasheetFragment == null)
		{
			Fragment currentFrag = this.getFragmentManager().findFragmentById(R.id.fragment_sheet);
			if(currentFrag != null)
				this.datasheetFragment = (DatasheetViewFragment)currentFrag;
		}
		
		//Get the StationsListFragment
		if(this.stationsFragment == null)
		{
			Fragment currentFrag = this.getFragmentManager().findFragmentById(R.id.fragment_stations);
			if(currentFrag != null)
				this.stationsFragment = (StationsListFragment)currentFrag;
		}
		
		Logger.exit(LOG_TAG, "getFragmentScreens()");
	}
	
	
	
	/**
	 * Returns the data source for the action bar's navigation control.
	 * This allows switching between the map, station list and datasheet views.
	 * @return Navigation data source
	 */
	private ArrayAdapter<String> getNavigationControl()
	{
		Logger.enter(LOG_TAG, "getNavigationControl()");
		
		ArrayAdapter<String> returnValue = null;
		ActionBar actionbar = this.getActionBar();
		
		// Without an action bar this returns null, and onCreate then skips setting up navigation.
		if(actionbar != null)
		{
			//Create an array of pages that can be navigated
			ArrayList<String> navArray = new ArrayList<String>();
			navArray.add(getString(R.string.navigation_map));
			navArray.add(getString(R.string.navigation_stations));
			navArray.add(getString(R.string.navigation_datasheet));
			
			//Create an adapter to store the pages
			returnValue = new ArrayAdapter<String>(this.getApplicationContext(),
					R.layout.actionbar_list_item,
					android.R.id.text1,
					navArray);
		}
		
		Logger.exit(LOG_TAG, "getNavigationControl()");
		return returnValue;
	}

	
	
	/**
	 * Handles listening for the user to select a different page through the
	 * action bar's UI control.
	 */
	private ActionBar.OnNavigationListener navigationListener = new ActionBar.OnNavigationListener()
	{
		@Override
		public boolean onNavigationItemSelected(int itemPosition, long itemId) {
			Logger.enter(LOG_TAG, "actionbarNavigationListener.onNavigationItemSelected()");
	        
	        //Retrieve parent fragments
	        getFragmentScreens();
	        
	        //Display the selected fragment
	        if(itemPosition == 0)
	        {
	        	//Display map
	        	FragmentManager manager = MainActivity.this.getFragmentManager();
	        	FragmentTransaction transaction = manager.beginTransaction();
	        	
	        	//Turn on the map, turn off the rest
		        transaction.show(mapFragment);
				transaction.hide(datasheetFragment);
				transaction.hide(stationsFragment);
				// commitAllowingStateLoss lets the switch go through even if the activity state
				// has already been saved.
				transaction.commitAllowingStateLoss();
				
				//Make sure the map is visible
				View testView = mapFragment.getView();
				if(testView != null)
					testView.setVisibility(View.VISIBLE);
	        }
	        else if(itemPosition == 1)
	        {
	        	//Display station list
	        	FragmentManager manager = MainActivity.this.getFragmentManager();
	        	FragmentTransaction transaction = manager.beginTransaction();
	        	
	        	//Turn on the station list, turn off the rest
		        transaction.show(stationsFragment);
				transaction.hide(datasheetFragment);
				transaction.hide(mapFragment);
				transaction.commitAllowingStateLoss();
	        }
	        else if(itemPosition == 2)
	        {
	        	//Display datasheets
	        	FragmentManager manager = MainActivity.this.getFragmentManager();
	        	FragmentTransaction transaction = manager.beginTransaction();
	        	
	        	//Turn on the datasheet, turn off the rest
		        transaction.show(datasheetFragment);
				transaction.hide(stationsFragment);
				transaction.hide(mapFragment);
				transaction.commitAllowingStateLoss();
				
				//Make sure the datasheet is visible
				View testView = datasheetFragment.getView();
				if(testView != null)
					testView.setVisibility(View.VISIBLE);
	        }
	        
	        //Track the page history for the back button
	        Logger.debug(LOG_TAG, "actionbarNavigationListener.onNavigationItemSelected()",
	        		"Last Page: " + currentPage + "; New Page: " + itemPosition);
	        // A value of -1 marks a selection caused by onBackPressed, so the popped page is not
	        // pushed back onto the history stack. A selection of the page already shown, such as
	        // the first one at start, is no step either.
	        if(currentPage != -1 && currentPage != itemPosition)	//Ignore clicks resulting from back button presses
	        {
	        	//Check to see if we're going back to refresh a screen and reset the stack
	        	//i.e. selecting Station List > Map followed by the new Datasheet
	        	if(!pageStack.isEmpty() &&
	        			pageStack.search(currentPage) != -1)
	        	{
	        		//Cascade through the stack until we reach the same page we're on now
	        		while(pageStack.peek() != currentPage)
	        			pageStack.pop();
	        	}
	        	else	//Not overlapping in the stack
	        		//Stack it up
	        		pageStack.push(currentPage);
	        }
	        
	        //Store the current page position
	        currentPage = itemPosition;
	        
	        Logger.exit(LOG_TAG, "actionbarNavigationListener.onNavigationItemSelected()");
			return true;
	    }
	};
	
	
	
	/**
	 * Indicates the logic that should be executed to handle the billing client's acknowledgement response
	 */
	private void handleAcknowledgeResult(BillingResult result)
	{
		Logger.enter(LOG_TAG, "handleYahooUS()");

		// Any non-OK acknowledgement leaves the feature locked. A later purchase check will try
		// again.
		if(result.b() == BillingClient.BillingResponseCode.OK)
		{
			Logger.debug(LOG_TAG, "handleYahooUS()",
					"PRE1 got ACK.");
			
			//Enable UI features
			AppSettings.setPurPre1(MainActivity.this, true);
			AppSettings.setLastLicCheck(this, Calendar.getInstance());
			Toast.makeText(getApplicationContext(), "Thanks for upgrading! \ud83d\ude00", Toast.LENGTH_LONG).show();
		}
		else
		{
			Logger.debug(LOG_TAG, "handleYahooUS()",
					"PRE1 got NCK. Return: " + result.b());

			AppSettings.setPurPre1(MainActivity.this, false);
			Toast.makeText(getApplicationContext(), "Invalid Google Play Response. Will try again. \ud83d\ude21", Toast.LENGTH_SHORT).show();
		}

		Logger.exit(LOG_TAG, "handleYahooUS()");
	}
	
	
	
	private void launchSettings()
	{
		Logger.enter(LOG_TAG, "launchSettings()");
		
		Intent goSettings = new Intent(getApplicationContext(), AppPreferencesActivity.class);
		startActivity(goSettings);
		
		Logger.exit(LOG_TAG, "launchSettings()");
	}
	
	
	
	/**
	 * Launches the camera activity with an unknown station
	 */
	private void launchUnknownCamera()
	{
		Logger.enter(LOG_TAG, "launchUnknownCamera()");
		
		//Create a new Intent to navigate to the CameraActivity
		Intent goCamera = new Intent(getApplicationContext(), CameraActivity.class);
		
		//Set station data parameters
		goCamera.putExtra("PID", this.getString(R.string.unknown_pid));
		goCamera.putExtra("DESIG", this.getString(R.string.unknown_desig));
		
		//Navigate there
		startActivity(goCamera);
		
		Logger.exit(LOG_TAG, "launchUnknownCamera()");
	}
	
	
	
	/**
	 * Verifies and acknowledges a purchase from Google Play
	 * @param purchaseList Purchases returned by Google Play
	 * @param isFresh Whether the thank-you message should be suppressed
	 */
	void handlePurchases(List<Purchase> purchaseList, boolean isFresh)
	{
		Logger.enter(LOG_TAG, "handleYahooJapan()");

		//Close any open Play Store dialogs
		if(this.upgradeDialog != null &&
				this.upgradeDialog.getDialog() != null &&
				this.upgradeDialog.getDialog().isShowing() &&
				!this.upgradeDialog.isRemoving())
		{
			this.upgradeDialog.dismissAllowingStateLoss();
			this.upgradeDialog = null;
		}
		
		//Check to see if any purchases occurred
		if(purchaseList.size() == 1)
		{
			//Perform security check
			Purchase purchaseInfo = purchaseList.get(0);
			if("com.sylevel.bmmaps.pre1".equals(purchaseInfo.e()))
			{
				Logger.debug(LOG_TAG, "handleYahooJapan()",
						"PRE1 returned in purchase list. Purchase state: " + purchaseInfo.b());
				
				//Found a matching purchase key
				if(purchaseInfo.b() == Purchase.PurchaseState.PURCHASED)
				{
					//Verify the purchase
					if(!verifySignature(purchaseInfo.a(), purchaseInfo.d()))
					{
						//Invalid purchase
						Logger.error(LOG_TAG, "handleYahooJapan()",
								"Purchase did not pass security check.");
						
						Toast.makeText(
								getApplicationContext(),
								"Google Play returned invalid data. Pro features disabled. \ud83d\ude15",
								Toast.LENGTH_SHORT)
								.show();
						AppSettings.setPurPre1(MainActivity.this, false);
						return;
					}
					else
					{
						// An unacknowledged purchase is acknowledged first. The flag stays false
						// until handleAcknowledgeResult receives an OK result.
						if(!purchaseInfo.f())
						{
							//Not acknowledged
							Logger.debug(LOG_TAG, "handleYahooJapan()",
									"PRE1 Needs to be acknowledged...");
							
							//Setup request payload
							AcknowledgePurchaseParams.Builder reqBuilder =
									AcknowledgePurchaseParams.b();
							reqBuilder.b(purchaseInfo.c());
							AcknowledgePurchaseParams reqPayload = reqBuilder.a();
							
							//Send acknowledgement message
							this.billingClient.acknowledgePurchase(reqPayload,
									this.purchaseListener);
							
							AppSettings.setPurPre1(MainActivity.this, false);
						}
						else
						{
							Logger.debug(LOG_TAG, "handleYahooJapan()",
									"PRE1 is already acknowledged.");
							
							//Enable UI features
							AppSettings.setPurPre1(MainActivity.this, true);
							AppSettings.setLastLicCheck(this, Calendar.getInstance());
							
							// isFresh is true for the check at startup, so an existing owner is
							// not thanked on every launch.
							if(!isFresh)
								Toast.makeText(getApplicationContext(), "Thanks for upgrading! \ud83d\ude00", Toast.LENGTH_LONG).show();
						}
					}
				}
				else if(purchaseInfo.b() == Purchase.PurchaseState.PENDING)
				{
					Logger.debug(LOG_TAG, "handleYahooJapan()",
							"PRE1 is pending.");
					AppSettings.setPurPre1(MainActivity.this, false);
					
					Toast.makeText(getApplicationContext(), "Purchase is Pending. Please complete Transaction in Play Store! \ud83d\ude43", Toast.LENGTH_LONG).show();
				}
				else
				{
					Logger.debug(LOG_TAG, "handleYahooJapan()",
							"PRE1 is unknown state.");
					AppSettings.setPurPre1(MainActivity.this, false);
				}
			}
			else
			{
				AppSettings.setPurPre1(MainActivity.this, false);
				Toast.makeText(
						getApplicationContext(),
						"Invalid Purchase Key. Contact Google Support! \ud83d\ude15",
						Toast.LENGTH_SHORT)
						.show();
				Logger.error(LOG_TAG, "handleYahooJapan()",
						"Unknown Purchase Key: " + purchaseInfo.e());
			}
		}
		else
		{
			AppSettings.setPurPre1(MainActivity.this, false);
			Logger.debug(LOG_TAG, "handleYahooJapan()",
					"No purchases.");
		}
		
		Logger.exit(LOG_TAG, "handleYahooJapan()");
	}
	
	
	
	/**
	 * Indicates logic to handle receiving the result of an attempt to acknowledge a purchase
	 */
	AcknowledgePurchaseResponseListener purchaseListener = result -> handleAcknowledgeResult(result);
	
	
	
	private void getDatabaseIfNecessary()
	{
		Logger.enter(LOG_TAG, "getDatabaseIfNecessary()");
		
		//Check for the database
		if(this.database == null)
			this.database = new StationDatabase(this);
		
		//Check to see if we haven't trimmed the DB recently
		Calendar lastTrim = AppSettings.getLastDbTrim(this);
		// The cache is trimmed at most once every 24 hours. For example, a trim at 09:00 allows
		// the next one after 09:00 the following day.
		lastTrim.add(Calendar.HOUR, 24);
		Calendar current = Calendar.getInstance();
		if(lastTrim.before(current))
		{
			//Purge old stations from the database
			int trimCount = this.database.purgeExpiredCache();
			
			//Remember the current time we checked
			AppSettings.setLastDbTrim(this, current);
			
			//Display the number of removed entries
			Logger.info(LOG_TAG, "getDatabaseIfNecessary()",
					"Removed " + trimCount + " old cache stations.");
		}
		
		Logger.exit(LOG_TAG, "getDatabaseIfNecessary()");
	}
	
	
	
	/**
	 * Increase the count by <code>addedProgress</code> amount
	 * @param addedProgress Amount to add to the progress counter
	 */
	public void addProgress(int addedProgress)
	{
		// This changes the counter without showing a dialog. The caller must make the matching
		// number of hideProgress calls.
		this.progressCount += addedProgress;
	}
	
	
	
	/**
	 * Sets the page the user desires to view
	 * @param newPage Index of the page to show
	 */
	public void setActivePage(int newPage)
	{
		Logger.enter(LOG_TAG, "setActivePage()");

		//Try to retrieve the action bar
		ActionBar actionbar = this.getActionBar();
		if(actionbar != null)
			actionbar.setSelectedNavigationItem(newPage);
		
		Logger.exit(LOG_TAG, "setActivePage()");
		return;
	}
	

	
	public void refreshFoundStationsFromDB()
	{
		Logger.enter(LOG_TAG, "refreshFoundStationsFromDB()");
		
		//Retrieve all found stations
		ArrayList<Station> dbStations = this.database.getFoundStations(false);
		
		//Store their names
		this.foundStationNames = new ArrayList<String>();
		for(Station sc : dbStations)
			this.foundStationNames.add(sc.code);
		
		//Display markers found and information for stations
		this.getMapViewFragment().reloadFoundMarkers(dbStations);
		this.getStationsListFragment().setFoundStations(dbStations);
		
		Logger.exit(LOG_TAG, "refreshFoundStationsFromDB()");
	}
	
	
	
	/**
	 * Opens the help dialog
	 * @param currentSection Help section to display
	 */
	public void showHelp(HelpDialog.HelpScreen currentSection)
	{
		Logger.enter(LOG_TAG, "showHelp()");
	    HelpDialog.newInstance(currentSection).show(this.getFragmentManager(), null);
		Logger.exit(LOG_TAG, "showHelp()");
	}
	
	
	
	/**
	 * Hide's the app's progress dialog
	 */
	public void hideProgress()
	{
		Logger.enter(LOG_TAG, "hideProgress()");
		
		//Reduce progress counter
		this.progressCount--;
		
		//Dismiss all progress dialogs when done
		if(this.progressCount < 1)
		{
			// The count is clamped to zero, so an extra hide call cannot leave the counter
			// negative.
			this.progressCount = 0;
				
			if(this.progressDialog != null &&
					this.progressDialog.isShowing())
				this.progressDialog.dismiss();
		}
		Logger.exit(LOG_TAG, "hideProgress()");
		return;
	}

	
	
	/**
	 * Displays a progress dialog
	 * @param titleStr Title to set, or <code>null</code> for no change
	 * @param messageStr Message to set, or <code>null</code> for no change
	 */
	public void showProgress(String titleStr, String messageStr)
	{
		Logger.enter(LOG_TAG, "showProgress()");

		//Assume indeterminate progress dialogs
		boolean createDialog = true;
		
		//Check to see if we need to create a progress dialog
		if(this.progressDialog != null &&
				this.progressDialog.isShowing())
			createDialog = false;
		
		//Check for missing parameters
		boolean isTitleNull = false;
		boolean isMessageNull = false;
		if(titleStr == null)
			isTitleNull = true;
		if(messageStr == null)
			isMessageNull = true;
		
		//Check to see if we need default values for a brand new dialog
		if((createDialog && (isTitleNull || titleStr.isEmpty())) ||
				(!createDialog && !isTitleNull && titleStr.isEmpty()))
		{
			titleStr = this.getString(R.string.main_loading_title);
		}
		
		//Check to see if we need default values for a brand new dialog
		if((createDialog && (isMessageNull || messageStr.isEmpty())) ||
				(!createDialog && !isMessageNull && messageStr.isEmpty()))
		{
			//Retrieve array of loading messages
			Resources res = this.getResources();
			String[] messages = res.getStringArray(R.array.main_loading_msgs);
			
			//Choose random loading message
			Random rand = new Random();
			messageStr = messages[rand.nextInt(messages.length)] + "...";
		}
		
		//Check to see if we need to create a new dialog
		if(createDialog)
		{
			//Create dialog
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setIndeterminate(true);
			this.progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog.setIcon(R.drawable.launcher);
		}
		
		//Check for parameters that have been set
		if(titleStr != null)
			this.progressDialog.setTitle(titleStr);
		if(messageStr != null)
			this.progressDialog.setMessage(messageStr);
		
		//Only send a show action when a dialog is created
		if(createDialog)
			this.progressDialog.show();
		
		//Increase progress counter
		this.progressCount++;
		
		Logger.exit(LOG_TAG, "showProgress()");
		return;
	}
}

/*
 * Shows a store screen of language pack add-ons, one row per pack plus an all-languages bundle,
 * and keeps each row's price, purchase button and purchased label in step with the purchase state.
 * onCreate builds the rows, wires the close and restore buttons, and starts a price query through
 * PurchaseManager. When the inventory arrives, prices are cached in m_priceDic and
 * checkPurchaseMazec redraws every row. A purchase or a restore records the result, refreshes the
 * rows and runs a dictionary update check. Purchase results from another activity come back
 * through onActivityResult, and onResume and onPause register and clear this activity in
 * CmTaskManager.
 */
package com.zenvitec.mazec;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvitec.mazec.purchase.LbInAppPurchaseConstants;
import com.zenvitec.mazec.purchase.LbInAppPurchaseUtils;
import com.zenvitec.mazec.purchase.ProductTitleView;
import com.zenvitec.mazec.purchase.PurchaseManager;
import com.zenvitec.mazec.purchase.iab.LbIabResult;
import com.zenvitec.mazec.purchase.iab.LbInventory;
import com.zenvitec.mazec.purchase.iab.LbPurchaseInfo;
import com.zenvitec.mazec.purchase.util.CmTaskManager;
import com.zenvitec.mazec.purchase.util.NtDownloadManagerForMazecDic;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AddonStoreActivity extends FragmentActivity {

	// アドオンアイテムリスト（タイトル）
	protected ArrayList<ProductTitleView>m_productViews;
	/**
	 * Set by checkPurchaseMazec() before any row is redrawn; while true, every add-on row is shown
	 * as purchased whatever its own state.
	 */
	protected boolean m_purchased_allLanguages = false;
	/**
	 * Formatted price per product id, filled when the inventory query succeeds; a row with no
	 * entry here keeps its price hidden until one arrives.
	 */
	protected Map<String,String> m_priceDic;
	/**
	 * Twelve row layout names in display order, the last being the all-languages bundle; each name
	 * becomes the id of one inflated row.
	 */
	private static final String[] LANGPACK_LAYOUT_NAMES_JA = 
		new String[] {	"layout_mazec_en", "layout_mazec_fr", "layout_mazec_de", 
						"layout_mazec_it", "layout_mazec_es", "layout_mazec_ru", 
						"layout_mazec_pt", "layout_mazec_nl", "layout_mazec_pl", 
						"layout_mazec_zh", "layout_mazec_ko", 
						"layout_mazec_all"};
	private static final String[] LANGPACK_LAYOUT_NAMES_EN_JA = 
		new String[] {	"layout_mazec_ja", "layout_mazec_fr", "layout_mazec_de", 
						"layout_mazec_it", "layout_mazec_es", "layout_mazec_ru", 
						"layout_mazec_pt", "layout_mazec_nl", "layout_mazec_pl", 
						"layout_mazec_zh", "layout_mazec_ko", 
						"layout_mazec_all"};
	private static final String[] LANGPACK_LAYOUT_NAMES_EN = 
		new String[] {	     "layout_mazec_fr", "layout_mazec_de", 
						"layout_mazec_it", "layout_mazec_es", "layout_mazec_ru", 
						"layout_mazec_pt", "layout_mazec_nl", "layout_mazec_pl", 
						"layout_mazec_ja", "layout_mazec_zh", "layout_mazec_ko", 
						"layout_mazec_all"};
	/**
	 * Rows per column: indices 0 to 5 go to the first list and 6 onward to the second.
	 */
	protected static final int LIST_ROW_COUNT = 6;

	
	/**
	 * Results with this request code are routed to PurchaseManager in onActivityResult.
	 */
	public static final int REQUEST_CODE = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(RHelper.getResource("layout.addon_store_main"));
		
		m_productViews = new ArrayList<ProductTitleView>();
		m_priceDic = new LinkedHashMap<String,String>();
		
		// Mazec
		LinearLayout mazec_layout = (LinearLayout)findViewById(RHelper.getResource("id.product_mazec"));
		TextView commentView = (TextView)mazec_layout.findViewById(RHelper.getResource("id.mazec2_addon_comment")); 
		{
			// langpack list
			LinearLayout langpack_list_1 = (LinearLayout)mazec_layout.findViewById(RHelper.getResource("id.langpack_list_1"));
			LinearLayout langpack_list_2 = (LinearLayout)mazec_layout.findViewById(RHelper.getResource("id.langpack_list_2"));
			
			final LayoutInflater inflater = getLayoutInflater();
			String[] layout_names = LANGPACK_LAYOUT_NAMES_JA;
			
			// Example: with 12 names, i = 0..5 fill langpack_list_1 and i = 6..11 fill
			// langpack_list_2; the separator is hidden at i = 5 and i = 11, the last row of each
			// column, since 5 % 6 and 11 % 6 both equal 5.
			for(int i = 0; i < layout_names.length; ++i) {
				final LinearLayout titleview = (LinearLayout) inflater.inflate(RHelper.getResource("layout.product_title"), null);
				if(titleview != null)
				{
					// The row id is the resource named "id." plus the layout name, for example
					// "id.layout_mazec_en" for the first row.
					titleview.setId(RHelper.getResource(String.format("id.%s", layout_names[i])));
					final ProductTitleView productView = new ProductTitleView(titleview);
					productView.init(new View.OnClickListener() {
						@Override
						public void onClick(View arg) {
							// The shared click throttle drops taps within one second of the last
							// accepted one, so a quick double tap calls onPurchaseBtnClick only
							// once.
							if(isClickEvent())
								onPurchaseBtnClick(productView);
						}
					});
					m_productViews.add(productView);
					
					// langpack list
					if(i < LIST_ROW_COUNT) {
						langpack_list_1.addView(titleview);
					} 
					else {
						langpack_list_2.addView(titleview);
					}
					if(i%LIST_ROW_COUNT == (LIST_ROW_COUNT - 1))
						titleview.findViewById(RHelper.getResource("id.product_title_separator")).setVisibility(View.INVISIBLE);
				}
			}
		}
		TextView button_close = (TextView) findViewById(RHelper.getResource("id.button_close"));
		if(button_close != null)
		{
			button_close.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					finish();
					
				}
			});
		}
	    DialogInterface.OnClickListener mazecPurchasedListener = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				checkPurchaseMazec();
			}
 	    };
 	    // Button listener for all three restore result dialogs; it runs the dictionary update
 	    // check first and redraws the rows only from its finish callback, whether or not the check
 	    // succeeded.
 	    final DialogInterface.OnClickListener  mazecRestoredListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            	// check the dictionary update, then refresh the purchase state
            	NtDownloadManagerForMazecDic udm = new NtDownloadManagerForMazecDic(AddonStoreActivity.this);
            	udm.dictionaryUpdateCheckOnPurchaseOperation(new NtDownloadManagerForMazecDic.OnFinishedListener() {
					
					@Override
					public void onFinish(boolean isSuccess) {
						checkPurchaseMazec();					
					}
				});
            }
        };
		TextView button_restore = (TextView) findViewById(RHelper.getResource("id.button_restore"));

		// The restore button is forced visible whatever the layout's default is.
		button_restore.setVisibility(View.VISIBLE);
		button_restore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				PurchaseManager im = PurchaseManager.getInstance();
	            // The result list decides which dialog appears. A non-empty list with incomplete
	            // purchases pending shows the suspended-purchase message and then clears that
	            // pending set. Any other non-empty list shows the restored message, and a null or
	            // empty list shows the no-products message.
	            im.restoreProductsAsync(AddonStoreActivity.this, new PurchaseManager.OnRestoredListener() {
					
					@Override
					public void onRestoreFinished(List<LbPurchaseInfo> purchases) {
						if ((null != purchases) && (purchases.size() > 0)) {
							if (PurchaseManager.getInstance().hasIncompletePurchases()) {
								LbInAppPurchaseUtils.showSuspendedPurchaseRestoredMessage(
										AddonStoreActivity.this,
										mazecRestoredListener);
								PurchaseManager.getInstance().clearIncompletePurchases();
							} else {
								LbInAppPurchaseUtils.showRestoredMessage(AddonStoreActivity.this, mazecRestoredListener); 
							}
						}
						else {
							LbInAppPurchaseUtils.showNoRestoreProductsMessage(AddonStoreActivity.this, mazecRestoredListener); 
						}
			
					}
				}, true, true);
			}
		});
		getProductPriceAsync();
	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Pass on the activity result to the helper for handling
		if (requestCode == REQUEST_CODE) {
			PurchaseManager im = PurchaseManager.getInstance();
			im.handleActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Initializes PurchaseManager and, when its inventory query succeeds, caches each row's
	 * formatted price. It is also called again after a successful purchase so the rows redraw.
	 */
	protected void getProductPriceAsync() {
		final PurchaseManager manager = PurchaseManager.getInstance();
		manager.init(this, new PurchaseManager.QueryInventorySucceededListener() {
			
			@Override
			public void onQueryInventorySucceeded(LbIabResult result,
					LbInventory licenseinfo) {
		    
		        final List<ProductTitleView> views = m_productViews;
		        for (final ProductTitleView view : views) {
	            	final String productId = view.getProductId();
	        		final String price = manager.getProductFormattedPrice(productId);
	        		m_priceDic.put(productId, price); 
					
					// Each pass redraws every row from the cache, so once the loop ends all rows
					// have been drawn with every price that was fetched.
					checkPurchaseMazec();
		        }
		        
			}
		}, true, false);
	}
	

	/**
	 * Reads the all-languages purchase before touching any row, because the per-row check uses
	 * that flag to mark every row purchased. Only rows whose product id passes isMazecProduct are
	 * redrawn.
	 */
	void checkPurchaseMazec() {
		m_purchased_allLanguages =  LbInAppPurchaseUtils.isPurchaseProduct(this,
				LbInAppPurchaseConstants.PRODUCTID_MAZEC_ADDON_ALL); 
		List<ProductTitleView> views = m_productViews;
        for (final ProductTitleView view : views) {
        	final String productId = view.getProductId();
        	if(LbInAppPurchaseUtils.isMazecProduct(productId))
            	checkPurchaseMazec(productId, view); 
        }
	}
	
	/**
	 * Returns at once on a null view or id. A purchased row loses its cart icon and button and
	 * shows the purchased string in the price view. An unpurchased row shows its button, and shows
	 * its price and cart icon only once a price is cached.
	 */
	void checkPurchaseMazec(String productId, ProductTitleView view) {
		if(view==null || productId==null) return;
		
		view.getSubTitleView().setVisibility(View.VISIBLE);

		if(LbInAppPurchaseUtils.isPurchaseProduct(this,productId) || m_purchased_allLanguages) { 
			view.getCartIcon().setVisibility(View.GONE);
			view.getPriceView().setText(RHelper.getResource("string.purchase_purchased"));  
			view.getButtonPurchase().setVisibility(View.GONE);
		}
		else {
			view.getButtonPurchase().setVisibility(View.VISIBLE);
			String price = m_priceDic.get(productId);
			if(price != null)
			{
				view.getPriceView().setText(price);
				view.getPriceView().setVisibility(View.VISIBLE);
				view.getCartIcon().setVisibility(View.VISIBLE);
			}
		
		}
		view.getLayout().invalidate(); 
	}
	
	
	private void onPurchaseBtnClick(ProductTitleView view) {
		final String productId = view.getProductId();
		
	
		// purchaseProduct returns an int, and a return value of 1 shows the already-purchased
		// message.
		if (PurchaseManager.getInstance().purchaseProduct(productId, new PurchaseManager.OnPurchaseSucceededListener() {
                	
                	@Override
                	public void onPurchaseSucceeded(LbIabResult result, LbPurchaseInfo purchase) {
                		// The purchased SKU is recorded locally, then getProductPriceAsync
                		// re-queries the inventory so the rows redraw as purchased.
                		if ((null != result) && (null != purchase)) {
                			final String productId = purchase.getSku();
                			LbInAppPurchaseUtils.purchasedProduct(AddonStoreActivity.this, productId);
                	  	    getProductPriceAsync();

                	  	    // Both the OK button and cancelling the dialog start the same
                	  	    // dictionary update check, with no finish listener.
                	  	    LbInAppPurchaseUtils.showPurchasedMessage(AddonStoreActivity.this, new DialogInterface.OnClickListener() {
                	    		@Override
                	    		public void onClick(DialogInterface dialog,
                	    				int which) {
                	    			// fire action when click okay, plus do it when touch outside
                	            	NtDownloadManagerForMazecDic udm = new NtDownloadManagerForMazecDic(AddonStoreActivity.this);
                	            	udm.dictionaryUpdateCheckOnPurchaseOperation(null); 
                	    		}
                	    	}, new DialogInterface.OnCancelListener() {
            				@Override
            					public void onCancel(DialogInterface dialog) {
                	    			// fire action when click okay, plus do it when touch outside
                	            	NtDownloadManagerForMazecDic udm = new NtDownloadManagerForMazecDic(AddonStoreActivity.this);
                	            	udm.dictionaryUpdateCheckOnPurchaseOperation(null); 
            					} 
                	        });
                		}
                	}
                }, this) == 1) {
                    LbInAppPurchaseUtils.showAlreadyPurchasedMessage(this);
		}	
	}
	

	/**
	 * Static, so the one-second throttle is shared by every row and every instance of this
	 * activity.
	 */
	private static long mOldClickTime = 0;
	private static final long CLICK_DELAY = 1000;
	/**
	 * 使う部分に isClickEvent()のチェックを追加して使用する
	 * @return true ok, false not to use
	 **/
	public static boolean isClickEvent() {
		long currentMs = System.currentTimeMillis();
		// Example: after a tap accepted at 5000 ms, a tap at 5800 gives 800 < 1000 and is dropped
		// without moving mOldClickTime, so a tap at 6000 is accepted.
		if(currentMs-mOldClickTime < CLICK_DELAY) {
			return false;
		}
		mOldClickTime = currentMs;
		return true;
	}
	@Override
	public void onResume() {
		super.onResume();
		// Registers this activity with CmTaskManager while it is in the foreground; onPause clears
		// it by setting null, and initialize() is called before each change.
		CmTaskManager.initialize();
		CmTaskManager.getInstance().setActivity(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		CmTaskManager.initialize();
		CmTaskManager.getInstance().setActivity(null);
	}
}

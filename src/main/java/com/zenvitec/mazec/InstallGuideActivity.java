package com.zenvitec.mazec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvitec.mazec.purchase.util.CmTaskManager;

/**
 * アクティビティ<br>
 * インストールガイド画面を上に表示するためのアクティビティクラス。<br>
 */
public class InstallGuideActivity extends Activity implements LangResouceManager.Listener {

	/**
	 * These three addresses are only ever parsed as Uri values for ACTION_VIEW intents; the global
	 * support one is never used, since its controls are hidden at the end of onCreate.
	 */
	private final static String GLOBAL_SUPPORT_URI = "https://getsatisfaction.com/example" ;
	private final static String WEBSITE_URI = "http://support.example/" ;
	private final static String TWITTER_URI = "http://www.twitter.com/example_account/" ;

	TextView mBtnImportFromBeta ;
	TextView mBtnImportFromTrial ;
	TextView mBtnImportFrom7notes ;

	/**
	 * Non-null only while an import is running; importDataFrom treats null as "no import running"
	 * and the STATUS_FINISHED callback sets it back to null.
	 */
	DataImporter mDataImporter ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState) ;

		// Get languages resource manager.
		// Import buttons stay disabled until initial languages are installed.
		LangResouceManager lrm = LangResouceManager.getInstance(this) ;
		// checkInitialLanguages returns false while the bundled languages are still being
		// installed in the background; the import buttons then start disabled, and
		// initialLanguagesInstalled may enable them later.
		boolean enableImport = true ;
		if ( !lrm.checkInitialLanguages() ) {
			enableImport = false ;
			lrm.addListener(this) ;
		}

		// ソフトウェアキーボードを表示しない
		getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
		) ;

		// Viewの設定
		setContentView( RHelper.getResource("layout.install_guide_main") ) ;

		// タッチ時にEditTextへフォーカスを移すイベントリスナーを登録
		EditText et = (EditText)this.findViewById( RHelper.getResource("id.input_form") ) ;
		et.setOnTouchListener( new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.requestFocus() ;
				// Returning false leaves the event unconsumed, so the EditText still handles the
				// touch itself after taking focus.
				return false ;
			}
		} );

		// 言語設定画面へのボタンを登録
		View view = this.findViewById( RHelper.getResource("id.to_lang_setting_button") ) ;
		view.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS);
				startActivity(intent) ;
			}
		} ) ;

		// Mazec設定画面へのボタンを登録
		view = this.findViewById( RHelper.getResource("id.to_mazec_setting_button") );
		// This button may be absent from the layout, so the listener is attached only when it
		// exists.
		if ( view != null ) {
			view.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					InstallGuideActivity.this.showSettings();
				}
			} );
		}

		boolean importAvailable = false ;

		// Import from Mazec Beta
		mBtnImportFromBeta = (TextView)findViewById(RHelper.getResource("id.button_import_from_beta")) ;
		// Beta and trial imports are offered only in PREMIUM builds; the 7notes import below has
		// no product-type condition.
		if( BuildOption.PRODUCT_TYPE == BuildOption.ProductType.PREMIUM &&
			isInstalledPackage(MazecConfig.BETA_APP_PACKAGE_NAME) ) {
			setupImportButtton(mBtnImportFromBeta, MazecConfig.BETA_APP_PACKAGE_NAME, enableImport) ;
			importAvailable = true ;
		}
		else {
			mBtnImportFromBeta.setVisibility( View.GONE ) ;
		}

		// Import from Mazec Trial
		mBtnImportFromTrial = (TextView)findViewById(RHelper.getResource("id.button_import_from_trial")) ;
		if( BuildOption.PRODUCT_TYPE == BuildOption.ProductType.PREMIUM &&
			isInstalledPackage(MazecConfig.TRIAL_APP_PACKAGE_NAME) ) {
			setupImportButtton(mBtnImportFromTrial, MazecConfig.TRIAL_APP_PACKAGE_NAME, enableImport) ;
			importAvailable = true ;
		}
		else {
			mBtnImportFromTrial.setVisibility( View.GONE ) ;
		}

		// Import from 7notes
		mBtnImportFrom7notes = (TextView)findViewById(RHelper.getResource("id.button_import_from_7notes")) ;
		if( isInstalledPackage(MazecConfig.SEVENNOTES_APP_PACKAGE_NAME) ) {
			setupImportButtton(mBtnImportFrom7notes, MazecConfig.SEVENNOTES_APP_PACKAGE_NAME, enableImport) ;
			importAvailable = true ;
		}
		else {
			mBtnImportFrom7notes.setVisibility( View.GONE ) ;
		}

		// Ajust layout if no imports available
		if ( !importAvailable ) {
			// Runs only when all three import buttons are GONE.
			hideView("id.import_line") ;
		}

		// Website button
		view = this.findViewById(RHelper.getResource("id.website_button")) ;
		if ( view != null ) {
			view.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( WEBSITE_URI ) );
					InstallGuideActivity.this.startActivity(intent) ;
				}
			} ) ;
		}

		// Twitter button
		view = this.findViewById(RHelper.getResource("id.twitter_button")) ;
		if ( view != null ) {
			view.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( TWITTER_URI ) );
					InstallGuideActivity.this.startActivity(intent) ;
				}
			} ) ;
		}

		// Hide global support controls.
		hideView("id.global_support_line") ;
		hideView("id.global_support_message") ;
		hideView("id.global_support_button") ;
	}

	/**
	 * Hide view.
	 * @param id
	 */
	private void hideView(String id) {
		View view = this.findViewById(RHelper.getResource(id));
		if ( view != null ) {
			view.setVisibility(View.GONE);
		}
	}

	/**
	 * Check installed package.
	 * @param appPackageName
	 * @return true if installed.
	 */
	private boolean isInstalledPackage(String appPackageName) {
		boolean isInstalled = false ;
		// An empty name returns false without querying PackageManager.
		if( appPackageName.length() > 0 ) {
			try {
				PackageManager packageManager = getPackageManager() ;
				// Only the exception matters here: NameNotFoundException means the package is not
				// installed, and the returned info is discarded.
				packageManager.getApplicationInfo(appPackageName , PackageManager.GET_META_DATA ) ;
				isInstalled = true ;
			} catch(PackageManager.NameNotFoundException e) {
			}
		}
		return isInstalled ;
	}

	/**
	 * Import button setup.
	 * @param button
	 * @param packageName
	 * @param enable
	 */
	private void setupImportButtton(TextView button, final String packageName, boolean enable) {
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				importDataFrom(packageName);
			}
		}) ;
		// Disabled buttons stay disabled until initialLanguagesInstalled or the end of an import
		// enables them.
		button.setEnabled(enable) ;
	}

	/**
	 * Import data from another application.
	 */
	protected void importDataFrom(String packageName) {
		// Only one import runs at a time: a click while mDataImporter is non-null does nothing.
		synchronized(this) {
			if ( mDataImporter == null ) {
				// Initialize CmTaskManager.
				CmTaskManager.initialize() ;

				// Get another application context.
				Context ctx = getPackageContext(packageName) ;
				// If the other package's context cannot be created, nothing is shown and the
				// buttons keep their state.
				if ( ctx != null ) {
					// Disable import buttons
					mBtnImportFromBeta.setEnabled(false);
					mBtnImportFromTrial.setEnabled(false);
					mBtnImportFrom7notes.setEnabled(false);

					// Start import task
					mDataImporter = new DataImporter(ctx, this, new DataImporter.StatusListener() {
						@Override
						public void statusChanged(int status, int err) {
							// 0 means "no message", so unlisted status codes show no toast.
							int msgId = 0 ;
							switch( status ) {
							case DataImporter.STATUS_START: // import started
								msgId = RHelper.getResource("string.import_start") ;
								break ;
							case DataImporter.STATUS_PREFERENCE_START: // preference import started
								msgId = RHelper.getResource("string.import_preference_start") ;
								break ;
							case DataImporter.STATUS_PREFERENCE_FINISHED: // preference import finished
								msgId = RHelper.getResource(err == DataImporter.ERR_NONE ? "string.import_preference_finished" : "string.import_preference_failed");
								break ;
							case DataImporter.STATUS_USER_DICT_START: // user dictionary import started
								msgId = RHelper.getResource("string.import_user_dict_start") ;
								break ;
							case DataImporter.STATUS_USER_DICT_FINISHED: // user dictionary import finished
								msgId = RHelper.getResource(err == DataImporter.ERR_NONE ? "string.import_user_dict_finished" : "string.import_user_dict_failed");
								break ;
							case DataImporter.STATUS_LEARNED_WORDS_START: // learned words import started
								msgId = RHelper.getResource("string.import_lean_words_start") ;
								break ;
							case DataImporter.STATUS_LEARNED_WORDS_FINISHED: // learned words import finished
								msgId = RHelper.getResource(err == DataImporter.ERR_NONE ? "string.import_lean_words_finished" : "string.import_learn_words_failed") ;
								break ;
							case DataImporter.STATUS_USER_WORDS_START: // user words import started
								msgId = RHelper.getResource("string.import_user_words_start") ;
								break ;
							case DataImporter.STATUS_USER_WORDS_FINISHED: // user words import finished
								switch(err) {
								case DataImporter.ERR_NONE:
									msgId = RHelper.getResource("string.import_user_words_finished");
									break;
								// ERR_USER_WORDS_PARTIAL is the one error that counts as partial success
								// rather than failure.
								case DataImporter.ERR_USER_WORDS_PARTIAL: // partially imported
									msgId = RHelper.getResource("string.import_user_words_partially");
									break;
								default:
									msgId = RHelper.getResource("string.import_user_words_failed");
									break;
								}
								break ;
							case DataImporter.STATUS_FINISHED: // all imports finished
								msgId = RHelper.getResource("string.import_finished");
								// Resetting mDataImporter is what lets importDataFrom start
								// another import.
								if (mDataImporter != null) {
									// Enable import buttons
									mBtnImportFromBeta.setEnabled(true);
									mBtnImportFromTrial.setEnabled(true);
									mBtnImportFrom7notes.setEnabled(true);

									// Reset importer.
									mDataImporter = null;
								}
								break ;
							}
							if ( msgId != 0 ) {
								Toast.makeText(InstallGuideActivity.this, getString(msgId), Toast.LENGTH_LONG).show() ;
							}
						}
					});
					mDataImporter.start() ;
				}
			}
		}
	}

	/**
	 * Get context for specified application.
	 * @param packageName
	 * @return Context
	 */
	private Context getPackageContext(String packageName) {
		Context context = null ;
		try {
			// Returns null when the package is not installed, which importDataFrom treats as "do
			// nothing".
			context = createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY) ;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return context ;
	}

	// アクティベートの取得
	public boolean isActivated() {
		// True for every product type except TRIAL.
		return (BuildOption.PRODUCT_TYPE != BuildOption.ProductType.TRIAL);
	}
	
	/**
	 * Show Mazec preference activity.
	 */
	private void showSettings() {
		Intent intent = new Intent();
		intent.setClassName(MazecConfig.APP_PACKAGE_NAME, MazecConfig.PREF_CLASS_NAME);
		// CLEAR_TOP with SINGLE_TOP brings back an existing preference activity and drops anything
		// above it instead of stacking a new copy; NEW_TASK lets it open in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// A guide closed before the initial languages are installed stops listening.
		LangResouceManager.getInstance(this).removeListener(this) ;
		super.onDestroy() ;
	}

	/* (実装)
	 * @see com.zenvitec.mazec.LangResouceManager.Listener#initialLanguagesInstalled()
	 */
	@Override
	public void initialLanguagesInstalled() {
		// Import buttons are disabled before initial languages are installed.
		// Enable those buttons when an available language supports user words.
		LangResouceManager lrm = LangResouceManager.getInstance(this) ;
		// The buttons are enabled only if some purchased language with an installed resource
		// supports user words; otherwise they stay disabled. The listener is removed in both
		// cases.
		for ( String lang : lrm.getAvailableLanguages(true, true) ) {
			if ( MazecConfig.isUserWordAvailable(lang) ) {
				// Start to import user's dictionary from other application is allowed since installed resource supports it.
				mBtnImportFromBeta.setEnabled(true);
				mBtnImportFromTrial.setEnabled(true);
				mBtnImportFrom7notes.setEnabled(true);
				break ;
			}
		}

		// Remove from listener list.
		lrm.removeListener(this) ;
	}
}

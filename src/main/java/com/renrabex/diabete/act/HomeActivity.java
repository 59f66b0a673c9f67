/*
 * Home screen fragment for the diabetes app. It shows two countdown chronos, up to two contact
 * call buttons, a summary of the latest measures, and an optional ad banner. Chronos are restored
 * from PermanentStorageService in onResume and saved in onPause, and a one-second Timer drives
 * their countdown through a Handler that updates the buttons. Contacts and measures come from
 * DiabeteDAL on each resume. In-app billing starts in onActivityCreated, and its asynchronous
 * inventory result decides whether the banner is added.
 */
package com.renrabex.diabete.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.android.gms.ads.AdView;
import com.renrabex.IsaMobileAds.IsaMobileAds;
import com.renrabex.ads.AdsUtil;
import com.renrabex.diabete.Constants;
import com.renrabex.diabete.PermanentStorageService;
import com.renrabex.diabete.R;
import com.renrabex.diabete.billing.util.IabHelper;
import com.renrabex.diabete.billing.util.IabResult;
import com.renrabex.diabete.billing.util.Inventory;
import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.diabete.models.Chrono;
import com.renrabex.diabete.models.Contact;
import com.renrabex.diabete.models.Measure;
import com.renrabex.lib.DGUtil;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class HomeActivity  extends Fragment  implements  View.OnClickListener {

	/**
	 * Tag used by every Log call in this fragment.
	 */
	private final String LOG_TAG = getClass().getSimpleName();

	/**
	 * Set in onAttach and used for storage, drawables, dialogs and toasts, so those calls only
	 * work while the fragment is attached.
	 */
	Context mCtx;

	/**
	 * Created once in onResume and cleared in onDestroyView; the null check in onResume keeps a
	 * second resume from scheduling a duplicate timer.
	 */
	Timer timer = null;
	Button btnQuickAdd, btnAddContact, btnChrono1, btnChrono2, buttonCall1, buttonCall2;
	TextView tvData;
	LinearLayout widgetChrono1, widgetChrono2, widgetPhoneCalls, widgetData, mainLayout;

	// --- les deux chronos ---
	Chrono chrono1, chrono2;

	// -- la pub --
	private AdView adView;
	IsaMobileAds ima;

	/**
	 * Created in enableInAppBilling during onActivityCreated, and disposed in onDestroyView.
	 */
	private IabHelper billingHelper;

	public HomeActivity() {
		this.chrono1 = null;
		this.chrono2 = null;
	}

	// --------------------
	void updateChronoButtonText(Chrono chrono) {
		// The chrono id picks the button, so a chrono whose id is neither 1 nor 2 changes no text.
		// The remaining seconds are formatted by getConvertedTime2, for example 5400 becomes
		// "1:30:00".
		if (chrono.getId() == 1)
			btnChrono1.setText(getConvertedTime2((int) chrono.getRemainingDurationInSeconds()));

		if (chrono.getId() == 2)
			btnChrono2.setText(getConvertedTime2((int) chrono.getRemainingDurationInSeconds()));
	}

	// ########################## Gestion Thread pour gerer les boutons timer
	private final Handler myHandler = new Handler();
	/**
	 * Runs on the Handler's thread once per Timer tick. Each chrono in the START state is
	 * decremented once and its button text and icon are refreshed. Stopped or reset chronos are
	 * left untouched, so they stop counting down.
	 */
	final Runnable updateRunnable = new Runnable() {
		@Override
		public void run() {
			// ---------------------- gestion chrono 1 ----------------------
			if (chrono1 != null) {
				if (chrono1.getState() == Chrono.CHRONO_STATE_START) //
				{
					chrono1.decrement();
					updateChronoButtonText(chrono1);
					updateChronoButtonPicto(chrono1);
				}
			}

			// ---------------------- gestion chrono 2 ----------------------
			if (chrono2 != null) {
				if (chrono2.getState() == Chrono.CHRONO_STATE_START) //
				{
					chrono2.decrement();
					updateChronoButtonText(chrono2);
					updateChronoButtonPicto(chrono2);
				}
			}
		}
	};

	final Runnable updateRunnableSplash = new Runnable() {
		@Override
		public void run() {
			if (mainLayout != null) {
				if (IsaMobileAds.isaSplashBtn != null) {
					final View splashView = LayoutInflater.from(mCtx).inflate(R.layout.splash, null);
					mainLayout.addView(splashView, 0); // position index 0 !
					RelativeLayout layout = (RelativeLayout) splashView.findViewById(R.id.content);
					if (layout != null) {
						View.OnClickListener myBtnCLick = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mainLayout.removeView(splashView);
							}
						};
						layout.addView(IsaMobileAds.createSplashView(mCtx, R.drawable.btn_close, myBtnCLick, 0));
					}
				}
			}
		}
	};

	/**
	 * Called from the Timer thread each second. The new thread only posts updateRunnable to
	 * myHandler, so the chrono and button work runs where the Handler was created, not on the
	 * Timer thread.
	 */
	public void startThreadUpdateChronoText() {
		Thread background = new Thread(new Runnable() {
			public void run() {
				myHandler.post(updateRunnable);
			}
		});
		// start the background thread
		background.start();
	}

	// ----------------------
	public void initUI(View rootView) {

		// Layout root that later receives the ad banner at index 0.
		mainLayout = (LinearLayout) rootView.findViewById(R.id.mainview);

		// ----- gestion des boutons -----
		btnQuickAdd = (Button) rootView.findViewById(R.id.btnQuickAdd);
		// Each button routes to this fragment's onClick, which dispatches by view id.
		btnQuickAdd.setOnClickListener(this);

		btnChrono1 = (Button) rootView.findViewById(R.id.btnChrono1Start);
		btnChrono1.setOnClickListener(this);

		btnChrono2 = (Button) rootView.findViewById(R.id.btnChrono2Start);
		btnChrono2.setOnClickListener(this);

		buttonCall1 = (Button) rootView.findViewById(R.id.btnCallContact1);
		buttonCall1.setOnClickListener(this);

		buttonCall2 = (Button) rootView.findViewById(R.id.btnCallContact2);
		buttonCall2.setOnClickListener(this);

		btnAddContact = (Button) rootView.findViewById(R.id.btnAddContact);
		btnAddContact.setOnClickListener(this);

		// ----- affichage data utilisateur -----
		tvData = (TextView) rootView.findViewById(R.id.tvData);

		// These containers are shown or hidden as whole widgets by initWidgets according to the
		// stored preferences.
		widgetChrono1 = (LinearLayout) rootView.findViewById(R.id.widgetChrono1);
		widgetChrono2 = (LinearLayout) rootView.findViewById(R.id.widgetChrono2);
		widgetPhoneCalls = (LinearLayout) rootView.findViewById(R.id.widgetPhoneCalls);
		widgetData = (LinearLayout) rootView.findViewById(R.id.widgetData);

	}

	// ----------------------
	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * Fills the two call buttons from the first two stored contacts. A button is shown only when
	 * its contact exists and has a non-empty phone. The add-contact button stays visible only if
	 * neither contact qualifies; for example, with one contact that has no phone, both call
	 * buttons stay hidden and only the add button shows.
	 */
	public void initContactButtons() {

		int nbContactsEnregistres = DiabeteDAL.getContacts().size();

		// Cleared on every resume so a call button never dials a number or shows a name left over
		// from an earlier load.
		tel1 = "";
		tel2 = "";
		buttonCall1.setVisibility(View.GONE);
		buttonCall2.setVisibility(View.GONE);
		btnAddContact.setVisibility(View.VISIBLE);

		if (nbContactsEnregistres == 0) {
			btnAddContact.setVisibility(View.VISIBLE);
		} else {
			Contact contact1 = DiabeteDAL.getContactAtPosition(0);
			if (contact1 != null) if (!contact1.getPhone().equals("")) {
				tel1 = contact1.getPhone();
				buttonCall1.setText(contact1.getName());
				buttonCall1.setVisibility(View.VISIBLE);
				btnAddContact.setVisibility(View.GONE);
			}

			Contact contact2 = DiabeteDAL.getContactAtPosition(1);
			if (contact2 != null) if (!contact2.getPhone().equals("")) {
				tel2 = contact2.getPhone();
				buttonCall2.setText(contact2.getName());
				buttonCall2.setVisibility(View.VISIBLE);
				btnAddContact.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Phone numbers of the two shown contacts, read by onClick when a call button is pressed. They
	 * are empty when no valid contact fills that slot.
	 */
	String tel1, tel2;

	public void resetChrono(int idChrono) {
		Log.i(LOG_TAG, "resetChrono " + idChrono);
		// show values for user
		if (idChrono == 1) {
			chrono1.stop();
			btnChrono1.setText(getConvertedTime2(chrono1.getDurationInSeconds() / 1000));
			updateChronoButtonPicto(btnChrono1);
		}
		if (idChrono == 2) {
			chrono2.stop();
			btnChrono2.setText(getConvertedTime2(chrono2.getDurationInSeconds() / 1000));
			updateChronoButtonPicto(btnChrono2);
		}
		updateChronoUI();
	}

	public void initBtnChrono(int idChrono) {
		Log.i(LOG_TAG, "initBtnChrono " + idChrono);
		// show values for user
		if (idChrono == 1) {
			if (btnChrono1 != null) {
				btnChrono1.setText(getConvertedTime2(chrono1.getDurationInSeconds() / 1000));
				updateChronoButtonPicto(btnChrono1);
			}
		}
		if (idChrono == 2) {
			if (btnChrono2 != null) {
				btnChrono2.setText(getConvertedTime2(chrono2.getDurationInSeconds() / 1000));
				updateChronoButtonPicto(btnChrono2);
			}
		}
	}

	// ----- Chrono -----
	public void initChrono(int idChrono) {

		// Maps the stored choice index for each chrono to a duration constant. For chrono 1,
		// indexes 0, 1 and 2 give one hour, one and a half hours and two hours. For chrono 2, only
		// 0 and 1 give three and four hours. Every other index, including chrono 2's 2 and 3,
		// yields a duration of 0.
		PermanentStorageService storageService = new PermanentStorageService(mCtx);

		int duration;
		if (idChrono == 1) {
			int conf = storageService.GetIntValue("_Chrono1");
			switch (conf) {
				case 0:
					duration = Constants.CHRONO_TIME_1HOUR;
					break;
				case 1:
					duration = Constants.CHRONO_TIME_1HOUR30;
					break;
				case 2:
					duration = Constants.CHRONO_TIME_2HOUR;
					break;
				default:
					duration = 0;
			}
			chrono1.setDurationInSeconds(duration);
		}
		if (idChrono == 2) {
			int conf = storageService.GetIntValue("_Chrono2");
			switch (conf) {
				case 0:
					duration = Constants.CHRONO_TIME_3HOUR;
					break;
				case 1:
					duration = Constants.CHRONO_TIME_4HOUR;
					break;
				case 2:
					duration = 0;
					break;
				case 3:
					duration = 0;
					break;
				default:
					duration = 0;
			}
			chrono2.setDurationInSeconds(duration);
		}
	}

	// ----------------------
	@Override
	public void onClick(View view) {
		// Routes every click by view id. The chrono buttons step their state cycle, the call
		// buttons open the dialer with tel1 or tel2, and the add buttons open the contact or
		// measure entry screens.
		switch (view.getId()) {
			case R.id.btnChrono1Start: // chrono1
				click3StateButton(btnChrono1);
				break;

			case R.id.btnChrono2Start: // chrono2
				click3StateButton(btnChrono2);
				break;

			case R.id.btnCallContact1: // premier contact
				dialPhoneCall(tel1);
				break;

			case R.id.btnCallContact2: // second contact
				dialPhoneCall(tel2);
				break;

			case R.id.btnAddContact: // ajout nouveau contact
				startContactAddActivity();
				break;

			case R.id.btnQuickAdd:
				startMeasureAddActivity();
				break;

			default:
				break;
		}
	}

	private void startMeasureAddActivity() {
		// Request code 1 is shared by all activities started for a result from this fragment.
		Intent intent = new Intent(getActivity(), MeasureAddActivity.class);
		startActivityForResult(intent, 1);
	}

	private void startContactAddActivity() {
		Intent intent = new Intent(getActivity(), ContactAddActivity.class);
		startActivityForResult(intent, 1);
	}

	/**
	 * Reads the chrono from the button's tag, set in loadChronoSettings. The icon names the next
	 * action a click will take: a running chrono shows stop, a stopped one shows reset, and a
	 * reset one shows start. An unknown state leaves idDRW at 0, so the current icon is kept.
	 */
	void updateChronoButtonPicto(Button button) {
		if (button == null) {
			return;
		}
		int idDRW = 0; // 0 = aucune image
		Chrono chrono = (Chrono) button.getTag();
		if (chrono != null) {
			if (chrono.isState(Chrono.CHRONO_STATE_START)) {
				idDRW = R.drawable.icon_stop;
			} else if (chrono.isState(Chrono.CHRONO_STATE_STOP)) {
				idDRW = R.drawable.icon_reset;
			} else if (chrono.isState(Chrono.CHRONO_STATE_RESET)) {
				idDRW = R.drawable.icon_start;
			}

			if (idDRW > 0) {
				// Places the icon on the right side of the button, with no icon on the other three
				// sides.
				button.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mCtx, idDRW),
						null);
			}
		}
	}

	/**
	 * Uses the same state-to-icon mapping as the Button overload but picks the button by chrono
	 * id, so it works without the tag being set.
	 */
	void updateChronoButtonPicto(Chrono chrono) {
		if (chrono == null) {
			return;
		}
		int idDRW = 0; // 0 = aucune image
		if (chrono != null) {
			if (chrono.isState(Chrono.CHRONO_STATE_START)) {
				idDRW = R.drawable.icon_stop;
			} else if (chrono.isState(Chrono.CHRONO_STATE_STOP)) {
				idDRW = R.drawable.icon_reset;
			} else if (chrono.isState(Chrono.CHRONO_STATE_RESET)) {
				idDRW = R.drawable.icon_start;
			}

			if (idDRW > 0) {
				Drawable drv = ContextCompat.getDrawable(mCtx, idDRW);

				if (chrono.getId() == 1) {
					btnChrono1.setCompoundDrawablesWithIntrinsicBounds(null, null, drv, null);
				}
				if (chrono.getId() == 2) {
					btnChrono2.setCompoundDrawablesWithIntrinsicBounds(null, null, drv, null);
				}
			}
		}
	}

	/**
	 * Advances the pressed chrono one step around the cycle start to stop to reset to start. The
	 * chrono is created on demand if none is loaded yet. Only one branch runs per click because
	 * the state checks are chained with else-if, and updateChronoUI then refreshes both buttons.
	 */
	void click3StateButton(Button button) {
		if (button.getId() == R.id.btnChrono1Start) {
			if (chrono1 == null) chrono1 = new Chrono(1);

			// start ->stop
			if (chrono1.isState(Chrono.CHRONO_STATE_START)) {
				chrono1.stop();
			} //
			// stop -> reset
			else if (chrono1.isState(Chrono.CHRONO_STATE_STOP)) {
				chrono1.reset();
			} //
			// reset -> start
			else if (chrono1.isState(Chrono.CHRONO_STATE_RESET)) {
				chrono1.start();
			}
			updateChronoButtonPicto(chrono1);
		}

		if (button.getId() == R.id.btnChrono2Start) {
			if (chrono2 == null) chrono2 = new Chrono(2);

			// start -> stop
			if (chrono2.isState(Chrono.CHRONO_STATE_START)) {
				chrono2.setState(Chrono.CHRONO_STATE_STOP);
				if (chrono2 != null) chrono2.stop();
			} //
			// stop -> reset
			else if (chrono2.isState(Chrono.CHRONO_STATE_STOP)) {
				chrono2.setState(Chrono.CHRONO_STATE_RESET);
				if (chrono2 != null) chrono2.reset();
			} //
			// reset -> start
			else if (chrono2.isState(Chrono.CHRONO_STATE_RESET)) {
				chrono2.setState(Chrono.CHRONO_STATE_START);
				resetChrono(2);
				if (chrono2 != null) chrono2.start();
			}
			updateChronoButtonPicto(chrono2);
		}
		updateChronoUI();
	}

	/**
	 * Refreshes the icon and text of both chronos, so both must already be loaded by
	 * loadChronoSettings or created on click.
	 */
	public void updateChronoUI() {

		updateChronoButtonPicto(chrono1);
		updateChronoButtonText(chrono1);

		updateChronoButtonPicto(chrono2);
		updateChronoButtonText(chrono2);

	}

	private void askForPhoneCall(final String phoneNumber) {

		if (phoneNumber.equals("")) //
		{
			DGUtil.toastBottom(mCtx, getResources().getString(R.string.nophonenumber));
			return;
		}

		AlertDialog.Builder alertadd = new AlertDialog.Builder(getActivity());
		alertadd.setIcon(android.R.drawable.ic_dialog_alert);

		alertadd.setTitle(getString(R.string.alertTitleConfirm));
		alertadd.setMessage(getString(R.string.alertMsgAreYouSureToCall));

		alertadd.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				callIntent.setData(Uri.parse("tel:" + phoneNumber));
				startActivity(callIntent);
			}
		});

		alertadd.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertadd.show();
	}

	private void askForDisplayDoc() {

		AlertDialog.Builder alertadd = new AlertDialog.Builder(getActivity());
		alertadd.setIcon(android.R.drawable.ic_dialog_alert);

		alertadd.setTitle(getString(R.string.alertTitleConfirm));
		alertadd.setMessage(getString(R.string.alertMsgAreYouSureToDisplayDoc));

		alertadd.setPositiveButton(getString(R.string.button_yes), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				String language = Locale.getDefault().getLanguage();
				if (!language.equals("en") && !language.equals("es") && !language.equals("fr") && !language.equals("de") && !language.equals("it") && !language.equals("pt") && !language.equals("nl")) {
					language = "en";
					Log.i(LOG_TAG, "force lang=" + language);
				}
				String url = "file:///android_asset/page_info_" + language + ".html";
				displayHTML(url);
			}

		});

		alertadd.setNegativeButton(getString(R.string.button_no), new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertadd.show();
	}

	private void displayHTML(String url) {
		Intent i = new Intent(getActivity(), ExtraDetailActivity.class);
		i.putExtra("html", url);
		i.putExtra("type", Constants.DISPLAY_HTML_ASSET);
		startActivity(i);
	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in, and the user must still place the
	 * call. On devices without telephony the click is only logged. An empty number gives a bare
	 * "tel:" URI.
	 */
	private void dialPhoneCall(String phoneNumber) {
		if (DGUtil.isTelephonyEnabled(mCtx)) {
			Intent phoneIntent = new Intent();
			phoneIntent.setAction(Intent.ACTION_DIAL);
			Uri uri = Uri.parse("tel:" + phoneNumber);
			phoneIntent.setData(uri);
			startActivity(phoneIntent);
		} else //
		{
			Log.i(LOG_TAG, "No telephone device");
		}
	}

	// ----------------------
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// Kept for storage, drawable and dialog calls made before or outside the view lifecycle,
		// such as the billing callbacks.
		mCtx = context;
		if (context instanceof Activity) {
			Activity a = (Activity) context;
		}
	}

	// -------------------------------------------------------------------------------------------
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Context context = inflater.getContext();
		LayoutInflater inflaterInternal = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Inflated without a parent, so the layout's root layout parameters are not taken from the
		// container.
		View rootView = inflater.inflate(R.layout.home, null);

		initUI(rootView);

		return rootView;
	}

	// -------------------------------------------------------------------------------------------
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Billing setup is asynchronous; the banner decision is made later in
		// mGotInventoryListener, not here.
		enableInAppBilling();
	}

	// ----------------------
	@Override
	public void onResume() {
		super.onResume();

		// The order below matters. initWidgets applies the stored visibility first, and the
		// measure summary can then still hide widgetData when it is empty. The chronos are loaded
		// before updateChronoUI reads them.
		initContactButtons();

		initWidgets();

		Log.i(LOG_TAG, "onResume : Activity to foreground");

		// ---------------------------------------------
		// -------------- Création des Chrono -------------------
		// ---------------------------------------------
		loadChronoSettings();

		updateChronoUI();

		// ---------------------------------------------
		// ------ lancement du timer de mise a jour du bouton -------------
		// ---------------------------------------------
		if (timer == null) {
			timer = new Timer();
			// First run is immediate, then every 1000 ms. The Timer thread only posts to the
			// Handler through startThreadUpdateChronoText.
			timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					startThreadUpdateChronoText();
				}
			}, 0, 1000);
		}

		// ---------------------------------------------
		// ------ hint pour premium -------------
		// ---------------------------------------------
		if (!Constants.isInAppPremiumPurchased()) {
			displayHint();
		}

		// ---------------------------------------------
		// ------ affichage MES dernieres glycemie -------------
		// ---------------------------------------------
		String myData = getMydata();
		// Only hides the widget. When there is data, the visibility chosen by initWidgets is kept.
		if (myData.length() == 0) widgetData.setVisibility(View.GONE);
		tvData.setText(myData);

	}

	// -------------------------------------------------------------------------------------------
	public void displayHint() {

		// Shows at most one premium teaser every three days. The stored time is the start of the
		// current waiting period.
		PermanentStorageService storageService = new PermanentStorageService(mCtx);

		// ---- on doit afficher un hint ? ----------------
		Long lastDisplayed24hExpiration = storageService.GetLongValue("_HintDisplay");
		CharSequence s = DateFormat.format("dd/MM/yyyy hh:mm", new Date(lastDisplayed24hExpiration));

		Log.i(LOG_TAG, "*** HINT lastDisplayed : " + s.toString());

		// A stored value of 0 means no period has started yet. Saving the current time means the
		// first teaser can appear only three days after this first visit.
		if (lastDisplayed24hExpiration == 0) {
			Log.i(LOG_TAG, "*** HINT lastDisplayed = 0 : enregistrement dans le storage de la date actuelle");
			lastDisplayed24hExpiration = System.currentTimeMillis();
			storageService.SaveLongValue("_HintDisplay", lastDisplayed24hExpiration);
		}

		// un hint au plus tous les 3 jours
		if (System.currentTimeMillis() > (lastDisplayed24hExpiration + 3 * 24 * 60 * 60 * 1000L)) {
			Log.i(LOG_TAG, "**** HINT lastDisplayed : AFFICHAGE  hint car on a depasse le temps");

			Long millis = System.currentTimeMillis();
			// Starts a new three-day period before the dialog is shown, so quickly leaving and
			// returning does not show a second teaser.
			storageService.SaveLongValue("_HintDisplay", System.currentTimeMillis());

			Log.i(LOG_TAG, "*** HINT lastDisplayed NOW : enregistrement dans le storage");

			// ---- affichage du hint ----------------
			millis = System.currentTimeMillis() / 1000;
			String[] hints = getResources().getStringArray(R.array.teasing_hints);
			int length = hints.length;
			int idx = storageService.GetIntValue("_HintIndex");
			// Wraps the stored index so the teasers cycle. With 5 hints, index 4 is shown and 5 is
			// saved, and the next teaser finds 5 >= 5 and shows index 0.
			if (idx >= length) idx = 0;

			Log.i(LOG_TAG, " -- display new hint idx:" + idx + "/" + length);

			SweetAlertDialog pDialog = new SweetAlertDialog(mCtx, SweetAlertDialog.SUCCESS_TYPE);
			pDialog
					.setTitleText(getResources().getString(R.string.teasing_title))
					.setContentText(hints[idx])
					.setConfirmText(getResources().getString(R.string.teasing_button))
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						public void onClick(SweetAlertDialog sDialog) {
							sDialog.dismissWithAnimation();
							// Confirming opens the purchase screen for the premium product id.
							Intent intent = new Intent(getActivity(), InAppActivity.class);
							intent.putExtra("_INAPP_ID", "com.renrabex.diabete.premium");
							startActivityForResult(intent, 1);

						}
					})
					.show();

			idx++;
			storageService.SaveIntValue("_HintIndex", idx);
		} else {
			Log.i(LOG_TAG, "**** HINT lastDisplayed : pas d'AFFICHAGE de hint car on a affiche recemment");
		}

	}

	// -------------------------------------------------------------------------------------------
	@Override
	public void onPause() {
		super.onPause();
		Log.i(LOG_TAG, "onPause : Activity to background");

		// Persists the chronos so onResume can restore a running countdown.
		saveChronoSettings();
	}

	// -------------------------------------------------------------------------------------------
	private void loadChronoSettings() {
		Log.i(LOG_TAG, "Load Chrono Settings");
		// A stored chrono is reused only if it exists and isStillRelevant approves it. Otherwise a
		// fresh chrono is created, given its configured duration by initChrono, and reset.
		// initChrono needs the new chrono assigned first because it writes into the chrono1 or
		// chrono2 field.
		long nowTimeMillis = new Date().getTime();
		PermanentStorageService storageService = new PermanentStorageService(mCtx);

		chrono1 = storageService.GetChrono(1);
		if ((chrono1 == null) || (!chrono1.isStillRelevant())) {
			Log.i(LOG_TAG, "Init Chrono1");
			chrono1 = new Chrono(1);
			initChrono(1);
			chrono1.reset();
			chrono1.display();
		}

		chrono2 = storageService.GetChrono(2);
		if ((chrono2 == null) || (!chrono2.isStillRelevant())) {
			Log.i(LOG_TAG, "Init Chrono2");
			chrono2 = new Chrono(2);
			initChrono(2);
			chrono2.reset();
			chrono2.display();
		}

		// The tags let updateChronoButtonPicto(Button) find each button's chrono.
		btnChrono1.setTag(chrono1);
		btnChrono2.setTag(chrono2);
	}

	// -------------------------------------------------------------------------------------------
	private void saveChronoSettings() {
		Log.i(LOG_TAG, "Save Chrono Settings");
		// Save Chrono to storage
		PermanentStorageService storageService = new PermanentStorageService(mCtx);
		// Only a running chrono is saved; a stopped or reset one is deleted. On the next resume it
		// is rebuilt in the reset state with its configured duration.
		if (chrono1.isState(Chrono.CHRONO_STATE_START)) {
			storageService.SaveChrono(chrono1);
		} else //
		{
			storageService.DeleteChrono(1);
		}

		if (chrono2.isState(Chrono.CHRONO_STATE_START)) {
			storageService.SaveChrono(chrono2);
		} else //
		{
			storageService.DeleteChrono(2);
		}
	}

	// -------------------------------------------------------------------------------------------
	private void initWidgets() {

		PermanentStorageService storageService = new PermanentStorageService(mCtx);

		// Each widget defaults to 1, so it is visible unless its stored value is 0 or less.
		int widget1 = storageService.GetIntValue("_Widget1", 1);
		int widget2 = storageService.GetIntValue("_Widget2", 1);
		int widget3 = storageService.GetIntValue("_Widget3", 1);
		int widget4 = storageService.GetIntValue("_Widget4", 1);

		widgetChrono1.setVisibility((widget1 > 0) ? View.VISIBLE : View.GONE);
		widgetChrono2.setVisibility((widget2 > 0) ? View.VISIBLE : View.GONE);
		widgetPhoneCalls.setVisibility((widget3 > 0) ? View.VISIBLE : View.GONE);
		widgetData.setVisibility((widget4 > 0) ? View.VISIBLE : View.GONE);
	}

	// ----------------------
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		timer.cancel();
		// allow onResume to start a new timer when the view is recreated
		timer = null;
		// a store answer arriving after the tab was left would find no activity for the banner
		billingHelper.dispose();
	}

	// ----------------------
	public static String getConvertedTime2(int seconds) {

		// Splits total seconds into hours, minutes and seconds for an h:mm:ss display. For
		// example, 3725 gives 1 hour with 125 left, then 2 minutes and 5 seconds, so "1:02:05". A
		// value of 45 gives "0:00:45". The hours field widens past one digit as needed, such as
		// "12:00:00".
		int hours = 0;
		int minutes = 0;
		int remainder;
		if (seconds < 60) {
			seconds = seconds;
		} //
		else if (seconds < 3600) {
			minutes = seconds / 60;
			remainder = seconds - (minutes * 60);
			seconds = remainder;
		} else {
			hours = seconds / 3600;
			remainder = seconds - (hours * 3600);
			minutes = remainder / 60;
			remainder = remainder - (minutes * 60);
			seconds = remainder;
		}

		// Locale.ENGLISH keeps the digits Western whatever the device locale.
		return String.format(Locale.ENGLISH, "%1d:%02d:%02d", hours, minutes, seconds);
	}

	// ----------------------
	public String getMydata() {

		// Builds up to three lines of text, one each for the latest glycemia, acetone and glycated
		// measure. A line is added only when that measure exists and its value is above 0. An
		// empty result makes onResume hide the data widget.
		PermanentStorageService storageService = new PermanentStorageService(mCtx);
		int unitIdx = storageService.GetIntValue("_MeasureUnit");
		int unit = Constants.UNIT1;
		// The stored unit index selects the display unit, and any index other than 1 or 2 falls
		// back to UNIT1.
		switch (unitIdx) {
			case 0:
				unit = Constants.UNIT1;
				break;
			case 1:
				unit = Constants.UNIT2;
				break;
			case 2:
				unit = Constants.UNIT3;
				break;
			default:
				unit = Constants.UNIT1;
				break;
		}

		String data = "";
		Measure latestMes;

		// ---- glycemie -----------
		latestMes = DiabeteDAL.getLastMeasureWithGlycemia();
		if (latestMes != null && (latestMes.getValue() > 0)) {
			String s = getResources().getString(R.string.glycemia) + " : " + Measure.getValueRoundedWithUnitAndDate(mCtx, unit, latestMes) + "\n";
			data += s;
		}

		// ---- aceton -----------
		latestMes = DiabeteDAL.getLastMeasureWithAceton();
		if (latestMes != null && (latestMes.getAceton() > 0)) {
			// %.1f uses the default locale, so the decimal separator follows the device; for
			// example, 1.26 becomes "1.3" in English.
			String s = getResources().getString(R.string.measure_aceton_title) + " : " + String.format("%.1f", latestMes.getAceton()) + " mmol/L\n";
			data += s;
		}

		// ---- Glycated -----------
		latestMes = DiabeteDAL.getLastMeasureWithGlycated();
		if (latestMes != null && (latestMes.getGlycated() > 0)) {
			String s = getResources().getString(R.string.measure_glycated_title) + " : " + String.format("%.1f", latestMes.getGlycated()) + "%\n";
			data += s;
		}

		return data;
	}

	// ------------------------------------
	private void initAndSetupAdMob() {

		// The banner goes to index 0, so it sits above the rest of the home content.
		AdView adSpace = AdsUtil.createMyBannerAdViewAndLoadIt(getActivity(), Constants.getAdmobBannerId());

		if (mainLayout != null) mainLayout.addView(adSpace, 0);

	}

	// ------------------------------------
	void checkInAppNoAds() {
		// The banner is added only when neither the no-ads nor the premium purchase is owned.
		if (Constants.isInAppNoAdsPurchased() || Constants.isInAppPremiumPurchased()) {
			Log.i(LOG_TAG, "In-App no ads OR premium - PURCHASED");
		} else {
			initAndSetupAdMob();
		}
	}

	// ------------------------------------
	void enableInAppBilling() {

		String mBase64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		billingHelper = new IabHelper(mCtx, mBase64EncodedPublicKey);
		// enable debug logging (for a production application, you should set this to false).
		billingHelper.enableDebugLogging(false);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			// Setup failure ends the flow with a toast, so no inventory query runs and no banner
			// is added.
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// there was a problem
					DGUtil.toastBottom(mCtx, "Problem setting up in-app billing: " + result);
					return;
				} else {
					// IAB is fully set up: get an inventory of stuff we own
					Log.d(LOG_TAG, "Setup successful. Querying inventory.");
					billingHelper.queryInventoryAsync(mGotInventoryListener);

				}
			}
		});
	}

	/**
	 * Stores both ownership flags in Constants for the rest of the app, then decides on the
	 * banner. A failed query returns early, so the flags keep their earlier values and no banner
	 * is added.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// is it a failure?
			if (result.isFailure()) {
				DGUtil.toastBottom(mCtx, "Error: Failed to query inventory: " + result);
				return;
			}

			// Do we have the premium upgrade?
			Constants.setInAppPremiumPurchased(inventory.hasPurchase("com.renrabex.diabete.premium"));
			Constants.setInAppNoAdsPurchased(inventory.hasPurchase("com.renrabex.diabete.noads"));
			Log.d(LOG_TAG, "Query inventory : in-app SKU_NOADS bought? " + (Constants.isInAppNoAdsPurchased() ? "YES" : "NO"));
			Log.d(LOG_TAG, "Query inventory : in-app SKU_PREMIUM bought? " + (Constants.isInAppPremiumPurchased() ? "YES" : "NO"));

			checkInAppNoAds();
		}
	};

}

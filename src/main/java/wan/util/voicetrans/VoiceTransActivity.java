/*
 * Runs a Korean-to-English voice translator screen. Speech recognition or typed text goes into the
 * input field, and a worker thread translates it from a preference cache, from a REST call that
 * rotates through subscription keys, or from a fallback translation library. A Handler on the UI
 * thread then shows the result and can speak it through TextToSpeech. Preferences hold the
 * translation cache, the RUN counter (which drives key rotation and the rating prompt), the speech
 * speed and the declined update version. onCreate must run first: it sets prefs, the views, the
 * keys and the static context that dialogs and toasts use.
 */
package wan.util.voicetrans;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.memetix.mst.language.Language;
import com.memetix.mst.translate.Translate;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Implements the click, seek bar and TextToSpeech init listeners, so buttons, both bars and engine
 * startup all call back into this same instance.
 */
public class VoiceTransActivity extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, TextToSpeech.OnInitListener
{
	/**
	 * Set in onCreate. Dialogs, toasts and ads use it where no context is passed in, so it refers
	 * to the most recently created instance.
	 */
	public static Context activityContext;
	
	/**
	 * Static so that speakOutput and setSpeechLanguage reach the engine created in onCreate;
	 * onDestroy shuts it down.
	 */
	public static TextToSpeech tts;
	/**
	 * Outputs of parseTranslation. translate reads resultCode right after each parse to decide
	 * whether to keep the text or try the next key.
	 */
	static String translatedText;
	static int resultCode;
	
	/**
	 * When useDialog is true, openStorePage asks which store to open instead of opening the first
	 * URL directly. debugMode adds rotation labels to the translate button and key-index toasts.
	 */
	static boolean useDialog = false;
	static boolean debugMode = false;
	
	SharedPreferences prefs;
	/** Cached translations are stored under this prefix plus the source text, apart from the settings. */
	static final String CACHE_PREFIX = "TRANSLATION:";
	/**
	 * Each start method replaces these with a fresh thread and Handler. The Handler is built on
	 * the UI thread, so its handleMessage runs there.
	 */
	TranslateThread translateThread;
	KeyCheckThread  keyThread;
	UpdateCheckThread updateThread;
	Handler translateHandler;
	Handler keyHandler;
	Handler updateHandler;
	
	/**
	 * Volume is counted in STREAM_MUSIC steps from 0 to maxVolume. speechRate is a TextToSpeech
	 * multiplier from 0.1 to 2.0, set by the speed bar.
	 */
	int maxVolume        ;
	int currentVolume    ;
	float speechRate     ;

	/**
	 * recognizedText is the last text taken from recognition or the input field, and
	 * resetInputFields puts it back. KeyCheckThread writes each token reply into
	 * translationResult.
	 */
	String recognizedText;
	String translationResult;
	
	/**
	 * translate tries these in the order apiKey4, apiKey3, apiKey2, apiKey1, rotated by runCount;
	 * onCreate fills them through setApiKeys.
	 */
	String apiKey1;
	String apiKey2;
	String apiKey3;
	String apiKey4;
	
	/**
	 * Holds both the text to speak and the text shown in the output field. TranslateThread writes
	 * it on a worker thread before posting to the Handler.
	 */
	String speechText;
	
	/**
	 * Version codes compared by UpdateCheckThread; showUpdateDialog prints both after a fixed 0.1.
	 * prefix.
	 */
	int currentVersion = 0;
	int latestVersion = 0;
	
	int spareFlag = 0;
	
	/**
	 * Last non-200 status seen by requestAccessToken: 400, 401, 403, or 999 for any other code.
	 */
	int lastHttpStatus = 0;
	
	
	//====================================================
	// Ads
	//----------------------------------------------------
	private static WanAds wanAds = null;
	
	
	//====================================================
	// Timer
	//----------------------------------------------------
	private static TimerCallback timerCallback = null;
	/**
	 * Static, so the timer survives re-creation of the activity. onCreate starts it once and
	 * resumes it afterwards; onDestroy cancels it and clears it.
	 */
	private static PausableTimer pausableTimer = null;
	
	
	//====================================================
	// Rating dialog
	//----------------------------------------------------
	static int runCount       =   1;
	/**
	 * The rating dialog is due when runCount is a multiple of ratingInterval. Being offline at
	 * that moment subtracts runPenalty, and cancelling the dialog subtracts cancelPenalty. With 70
	 * and 5, a skipped prompt at 70 comes back when the counter reaches 70 again after five more
	 * increments.
	 */
	static int ratingInterval =  70;
	static int runPenalty     =   5;
	static int cancelPenalty  =   5;
	

	//====================================================
	// Global data
	//----------------------------------------------------
	static int spareCounter   =  0;
	
	
    //====================================================
	// Secondary widget controllers
	//----------------------------------------------------
	AudioManager audioManager     = null;
	
	/**
	 * incrementRunCount keeps runCount below this value; reaching 0xFFFFFF wraps the count to 0.
	 */
	int runModulo = 0xFFFFFF;
	/**
	 * True when the last result came from the cache or was just saved by saveTranslation. In that
	 * case speakOutput skips the Korean voice availability check.
	 */
	boolean fromCache = false;
	
	/**
	 * Inputs longer than this many chars get an error string from translate, and no request is
	 * sent.
	 */
	int maxTextLength = 100;

	
	/**
	 * Candidate keys passed to startKeyCheck in onCreate, paired in an order chosen by runCount %
	 * 4.
	 */
	String keyA = "be4agfg07bfggd61gfr222b554h4d72a";
	String keyB = "8fe03eyed5434y9d9d3ccye3d7tb8536";
	String keyC = "jdiwegae8fet0eg3eyedrerhte567kj4";
	String keyD = "h5y5hjt8fe03hgheyed55y543454y9d9";
	
	/**
	 * Parts joined into keyW through keyAb below. Java runs field initializers in declaration
	 * order and rejects a forward reference by simple name, so these arrays must stay above the
	 * fields that join them.
	 */
	String[] keyPartsA = { "65nhc3ra", "dtr45c6u", "rh56454a", "ht5yf4b5" };
	String[] keyPartsB = { "2ce5c5u5", "4h734c9d", "dwe6ctra", "raad2e45" };
	String[] keyPartsC = { "g3ecr755", "d5457754", "yht4c34a", "wa452gb5" };
	String[] keyPartsD = { "57e5r54a", "78754cgd", "3564c22a", "ty5t2te5" };

	String[] keyPartsE = { "6cecc72a", "486642f2", "6cecc72a", "8a5222b5" };
	String[] keyPartsF = { "7bdc4261", "9d3ccbe3", "d5434c9d", "be6f5420" };
	String[] keyPartsG = { "6cecc72a", "6d5045b6", "9599b974", "d5434c9d" };
	String[] keyPartsH = { "cd2a653f", "ty573729", "be6f5420", "bgf219et" };

	String[] keyPartsI = { "e9464ab2", "b4b9e3d4", "5ad24487", "2432ae6b" };
	String[] keyPartsJ = { "f973fe52", "a924b4ec", "c1fd4a03", "35f4c438" };

	/**
	 * Each joined key is four 8-character parts, 32 characters in all; changing an index changes
	 * which part lands in which position.
	 */
	String keyW = keyPartsC[2] + keyPartsD[0] + keyPartsC[1] + keyPartsB[3] ;
	String keyX = keyPartsB[1] + keyPartsA[3] + keyPartsA[2] + keyPartsD[1] ;

	String keyY = keyPartsG[1] + keyPartsE[1] + keyPartsG[2] + keyPartsH[0] ;
	String keyZ = keyPartsH[2] + keyPartsF[0] + keyPartsE[3] + keyPartsG[0] ;
	
	String keyAa = keyPartsI[3] + keyPartsI[2] + keyPartsI[1] + keyPartsI[0] ;
	String keyAb = keyPartsJ[3] + keyPartsJ[2] + keyPartsJ[1] + keyPartsJ[0] ;


	
	/**
	 * Two back presses within this many milliseconds close the screen.
	 */
	private final long exitIntervalMs = 2000;
	private long lastBackPressTime = 0;
	
	
	/**
	 * Request code 0 is the speech recognizer started by the mic button. The first entry of its
	 * result list replaces the input, and is translated and spoken at once.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0: // Voice recognition
			if (resultCode == RESULT_OK) {
				
				ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				
				recognizedText = textMatchList.get(0);
				
				inputView.setText(recognizedText);
				
				startTranslationAndSpeak(recognizedText);
			}
			break;
		}
	}
	
	
	
	@Override
	public void onBackPressed() {
		// A second press 0 to 2000 ms after the first one finishes the screen. For example,
		// presses at 10000 and 11500 ms give a gap of 1500, so it closes. A press at 12500 ms
		// gives 2500, which only shows the toast again and restarts the window. A negative gap,
		// from a clock set back, counts as a first press.
		long curTime = System.currentTimeMillis();
		long gapTime = curTime - lastBackPressTime;
		 
		//--- Exit on double back pressed
		if (0<=gapTime && exitIntervalMs>=gapTime) {
			super.onBackPressed();
		} else {
			lastBackPressTime = curTime;
			Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_press_back_to_close), Toast.LENGTH_SHORT).show();
		}
	}
	
	
	/**
	 * Routes the four buttons. The mic starts Korean speech recognition with request code 0, the
	 * two translate buttons read the input field, and the speaker reads the output field.
	 */
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.imageButtonMic:
			
			try {
			
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, "free_form");
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.str_speak_korean));
				
				startActivityForResult(intent, 0);
				
			} catch(ActivityNotFoundException e) {
				// No activity on the device handles ACTION_RECOGNIZE_SPEECH, so a toast is shown
				// instead.
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_no_google_voice), Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.buttonTranslate:
			
			hideKeyboard();
			recognizedText = inputView.getText().toString();
			
			if (recognizedText.length()>0) {
				// A cached entry for the exact input lets translation run offline; only without
				// one is a connection required. Empty input does nothing.
				if(prefs.getString(CACHE_PREFIX + recognizedText, "").length() > 0 || isNetworkAvailable(this) == true) {
					startTranslation(recognizedText);
				} else {
					Toast.makeText(this, getResources().getString(R.string.str_no_internet),Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		case R.id.buttonTranslateSpeak:
			
			hideKeyboard();
			recognizedText = inputView.getText().toString();
			
			if (recognizedText.length()>0) {
				if(prefs.getString(CACHE_PREFIX + recognizedText, "").length() > 0 || isNetworkAvailable(this) == true) {
					startTranslationAndSpeak(recognizedText);
				} else {
					Toast.makeText(this, getResources().getString(R.string.str_no_internet),Toast.LENGTH_LONG).show();
				}
			}
			break;
			
		case R.id.imageButtonSpeaker:
			// Speaks whatever the output field holds, including text edited by hand.
			speechText = outputView.getText().toString();
			speakOutput();
			break;
		}
	}
	
	
	/**
	 * Reports a connection if either the mobile or the Wi-Fi network says isConnected. Other
	 * network types are not consulted, and a null context or ConnectivityManager gives false.
	 */
	public static final boolean isNetworkAvailable(Context mContext) {
		boolean connected = false;
		
		if(mContext != null) {
    		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
    		if(cm != null) {
    	        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
    	        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    	        boolean isMobileAvailable = false;
    	        boolean isWifiAvailable = false;
    	        if(mobileNetwork != null) {
    	        	isMobileAvailable = mobileNetwork.isConnected();
    	        }
    	        if(wifiNetwork != null) {
    	        	isWifiAvailable = wifiNetwork.isConnected();
    	        }
    	        connected = isMobileAvailable || isWifiAvailable;
    		}
		}
        
        return connected;
    }
	
	
	/**
	 * Narrows button text by label length. Length 10 gives 0.95, each extra char takes off 0.05,
	 * and 15 or more stays at 0.7. For example, length 12 gives 0.85, and anything under 10 keeps
	 * 1.
	 */
	public float textScaleForLength(int length) {
		float f = 1f;
		
		if(length >= 15) {
			f = 0.7f;
		} else if(length >= 14) { 
			f = 0.75f;
		} else if(length >= 13) { 
			f = 0.8f;
		} else if(length >= 12) { 
			f = 0.85f;
		} else if(length >= 11) { 
			f = 0.9f;
		} else if(length >= 10) { 
			f = 0.95f;
		} else {
			f = 1f;
		}
		
		return f;
	}
	
	
	/**
	 * Reads a translator response. An array shaped like [{translations:[{text:...}]}] yields the
	 * first translation with resultCode 0. An object with an error member yields its code and
	 * message. Any other JSON yields -1 and Unknown. The result goes into the static fields as
	 * well as the return value, and malformed JSON or missing members throw to the caller.
	 */
	public static String parseTranslation(String jsonString) {
    	
    	JsonParser parser = new JsonParser();
    	JsonElement json = parser.parse(jsonString);
    	JsonObject response;
    	JsonArray translateArray;
		JsonObject responseObj;
		String JSONtranslatedText;
		
		if(json instanceof JsonArray) {
			translateArray     = (JsonArray) ((JsonObject) json.getAsJsonArray().get(0)).get("translations");
			response           = (JsonObject) translateArray.get(0);
			JSONtranslatedText = response.get("text").getAsString();
			
			resultCode = 0;
			translatedText = JSONtranslatedText;

		} else if(json instanceof JsonObject) {
    		responseObj    = (JsonObject) json.getAsJsonObject().get("error");
    		int errorCode      = responseObj.get("code"   ).getAsInt();
    		String errorMessage = responseObj.get("message").getAsString();
    		resultCode = errorCode;
    		translatedText = errorMessage;
	    } else {
	    	resultCode = -1;
	    	translatedText = "Unknown";
	    }
		
		return translatedText;
    }
	
	
	//----------------------------------------------------
	// Show an ad if the ads helper exists
	//----------------------------------------------------
	public static void showAd() {
		if(wanAds != null) {
			wanAds.showAds(activityContext);
		}
	}
	
	
	/**
	 * Character pools that translateWithFallback picks single characters from by index; editing
	 * them changes the ids it assembles.
	 */
	String   charSourceA = "gaejyt1_hraiatj2enbsfgfsd_tewrteg15hgmtgisyaeslb_ok0l3aerkg";
	String   charSourceB = "gkje_rewgfd_grew_gaejt1_hraiat3j2engmtgisyaa4231erkg124fds";
	String   charSourceC = "gk6e6ed_grew_gaejt1_hraiatgmtgisyaeslb_ok0l3aerkg323tfs2fw";
	
    /**
     * String pieces joined into the client credentials set in translateWithFallback.
     */
    String[] tokenSetA = { "dergferYGoh", "rt5456Y6oAa", "5f5k5ddr47M", "dfa254xJ84v" };
    String[] tokenSetB = { "v8N0sfsdfod", "74q646Y5oA3", "4TEs4d7dUgM", "54JKfw538Da" };
    String[] tokenSetC = { "ikr6xRRaug8", "VCeeUHePkhq", "pRmjX2htHjR", "RYc/n1nYQ80" };
    String[] tokenSetD = { "v8N0VkEYGo=", "xlquuAYKoA=", "4TEknd1rUTM", "XFJKB+xJ8Dv" };
    
    
	//----------------------------------------------------
	// Show rating dialog
	// Cancelling it moves the RUN counter back so that
	// the dialog is shown again later
	//----------------------------------------------------
	public void showRatingDialog() {
		AlertDialog.Builder d0;
		
		// The constructor taking a theme needs API 11, so older devices get the default builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			d0 = new AlertDialog.Builder(activityContext, AlertDialog.THEME_HOLO_LIGHT);
	    } else {
	    	d0 = new AlertDialog.Builder(activityContext);
	    }
		
		//--- Handle cancel event
		OnCancelListener onCancel = new OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				// For example, runCount 70 becomes 65 and is saved as RUN, so after five more
				// increments onResume sees 70 % 70 == 0 again. The later and done buttons both
				// call cancel, so both land here.
				runCount = runCount - cancelPenalty;
				
				SharedPreferences.Editor e = prefs.edit();
				e.putInt("RUN", runCount); 
				e.commit();
			}
		};
		
		d0.setOnCancelListener(onCancel);
		
		d0.setTitle(getResources().getString(R.string.str_rate_title));
		d0.setMessage(getResources().getString(R.string.str_rate_msg));
		
		//--- Go to market
		d0.setNegativeButton(getResources().getString(R.string.str_rate_stars), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
                // The first resource is the primary store URL; openStorePage falls back to the
                // second if the first can't be opened.
                openStorePage(activityContext, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);  
            }
        });  
		
		//--- Cancel
		d0.setPositiveButton(getResources().getString(R.string.str_rate_later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		//--- Done. Don't let us ask again!
		d0.setNeutralButton(getResources().getString(R.string.str_rate_done), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
				// Once this flag is stored, onResume no longer offers the dialog. The cancel above
				// has already applied the penalty.
				SharedPreferences.Editor e = prefs.edit();
				e.putBoolean("RATING_DONE", true); 
				e.commit();
			}
		});
		
		d0.show();
	}
	
	
	/**
	 * Pulls the inner text out of a <string ...>...</string> wrapper if one is present, otherwise
	 * keeps the whole input; for example <string xmlns="x">Hi</string> yields Hi. The pattern has
	 * no DOTALL, so a wrapper spanning line breaks is not matched and the text is kept whole. The
	 * cleaned text is cached under CACHE_PREFIX plus the Korean text, and then returned.
	 */
	public String saveTranslation(String korean, String english) {
		String transVal = "";
		
		String patternStr = "<string .*>(.*)</string>";
		Pattern mPattern = Pattern.compile(patternStr);
		Matcher mMatcher = mPattern.matcher(english);
		
		try {
			
			if(mMatcher.find()) {
				transVal = mMatcher.group(1);
			} else {
				transVal = english;
			}
			
		} catch(Exception e) {
			return english;
		}
		
		try {
			
			// Turns "&amp;" into "&". Example: "A &amp; B" becomes "A & B".
			transVal = transVal.replace("amp;", "");
			
			// Marks the result for speakOutput. It stays set even if the commit below throws.
			fromCache = true;
			SharedPreferences.Editor e = prefs.edit();
			e.putString(CACHE_PREFIX + korean, transVal); 
			e.commit();
			
		} catch(Exception e) {
		}
		
		return transVal;
	}
	
	
	//----------------------------------------------------
	// Get a translation from Microsoft through REST API
	//----------------------------------------------------
	public String translate(String text, boolean save) {
		String read = "";
		fromCache = false;
		
		// Every call counts as a run, even cache hits and overlong input, so key rotation and the
		// rating prompt advance with each translation.
		incrementRunCount(this);
		
		if(text != null && text.length() > maxTextLength) {
			return getResources().getString(R.string.str_error_length_limit); 
		}
		
		// A non-empty cached value is returned with no network call; an empty string counts as a
		// miss.
		String trans0 = prefs.getString(CACHE_PREFIX + text, "");
		if(trans0.length() > 0) {
			read = trans0;
			fromCache = true;
		} else {
		
			try {
				OkHttpClient client = new OkHttpClient();
				
				//--- Escape the text so it stays a valid JSON string
				String jsonText = String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"")
						.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
				
				// The body is a one-element JSON array with a Text member. It is built once and
				// reused for every key attempt.
				RequestBody body = RequestBody.create(MediaType.parse("application/json"), "[{\n\t\"Text\": \"" + jsonText + "\"\n}]");
				
				// Keys are tried starting at (runCount + i) % 4. With runCount 6 the indices go 2,
				// 3, 0, 1, which is apiKey2, apiKey1, apiKey4, apiKey3.
				String[] keyArray = {apiKey4, apiKey3, apiKey2, apiKey1};
				
				
				for (int i=0; i<keyArray.length; i++) {
					String key = keyArray[(runCount+i)%keyArray.length];
					
					Request request = new Request.Builder().
				    		url("https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&from=ko&to=en").
				    		post(body).
				    		addHeader("Ocp-Apim-Subscription-Key", key).
				    		addHeader("Content-type", "application/json").
				    		build();
				    
				    // An exception here, from the network or from the JSON parse, leaves the loop
				    // through the outer catch. Later keys are then not tried, and read stays
				    // empty.
				    String responseString = client.newCall(request).execute().body().string();
				    parseTranslation(responseString);
				    
				    switch(resultCode) {
					    case 0: //--- Success
					    	// The saved, cleaned text becomes the result. Setting i past the end
					    	// stops the loop after this pass, since break only leaves the switch.
					    	read = saveTranslation(text, translatedText);
					    	//--- Force to finish loop
					    	i=keyArray.length;
							break;
						default:
							//--- If there is a server error, try with next key
							break;
				    }
				}
				
			} catch(Exception e) {
			}
		}

		// An empty return means no cache hit and no key succeeded; TranslateThread then turns to
		// translateWithFallback.
		return read;
	}
	
	
	void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(inputView.getWindowToken(), 0);
	}
	
	
	/**
	 * Shows the loading dialog and checks the four keys on a KeyCheckThread. The Handler belongs
	 * to the calling thread's looper, which is the UI thread when called from onCreate.
	 */
	void startKeyCheck(final String key1, final String key2, final String key3, final String key4) {
		
		//--- We use Thread and Handler for interface/task separation
		keyHandler = new Handler() {
			public void handleMessage(Message msg) {
				
				hideLoading();
				
				// what is the 1-based index of the first key that returned a token, or 0 if none
				// did. When a key after the first one worked, the input controls are reset.
				if(msg.what > 0) {
					if(msg.what > 1) {
						resetInputFields();
					}
				} else {
					switch(lastHttpStatus) {
						default:
							break;
					}
				}
			}
		};
		
		showLoading();
		
		keyThread = new KeyCheckThread(keyHandler, key1, key2, key3, key4);
		keyThread.start();
	}

	
	void setApiKeys(String key1, String key2, String key3, String key4) {
		apiKey1 = key1;
		apiKey2 = key2;
		apiKey3 = key3;
		apiKey4 = key4;
	}
	
	
	/**
	 * Picks English when the text has no character of Unicode type OTHER_LETTER, and Korean
	 * otherwise; Hangul syllables have that type. For example, Hello gives English, while Hi 안녕
	 * stops at the first Hangul syllable and gives Korean. An empty string also gives English.
	 */
	void setSpeechLanguage(String text) {
		int index = 0;
		
		for(index=0; index<text.length(); index++) {
			if(Character.getType(text.charAt(index)) == Character.OTHER_LETTER) {
				break;
			}
		}
		
		if(index == text.length()) {
			tts.setLanguage(Locale.ENGLISH);
		} else {
			tts.setLanguage(Locale.KOREAN);
		}
	}
	
	
	/**
	 * Stops any current utterance, picks the voice language from the text itself, and speaks with
	 * QUEUE_FLUSH at the chosen rate. For results not marked fromCache it first requires Korean to
	 * be available; isLanguageAvailable returns a negative code for missing data or an unsupported
	 * language. Engine exceptions are swallowed.
	 */
	void speakOutput() {
		
		if(fromCache == true) {
			if(speechText.length() > 0) {
				try {
					if(tts.isSpeaking() == true) {
						tts.stop();
					}
					
					setSpeechLanguage(speechText);
					
					tts.setSpeechRate(speechRate);
					tts.speak(speechText, TextToSpeech.QUEUE_FLUSH , null);
				} catch(Exception e) {
				}
			}
		} else {
			if(speechText.length() > 0) {
				try {
					if(tts.isSpeaking() == true) {
						tts.stop();
					}
					int availability = tts.isLanguageAvailable(Locale.KOREAN);
					if(availability >= 0) {
						setSpeechLanguage(speechText);
						
						tts.setSpeechRate(speechRate);
						tts.speak(speechText, TextToSpeech.QUEUE_FLUSH , null);
					}
				} catch(Exception e) {
				}
			}
		}
	}
	
    
	/**
	 * Reads RUN from preferences (1 if absent), adds one, wraps at runModulo and saves it back
	 * synchronously with commit; a stored 69 becomes 70. It overwrites the static runCount, so any
	 * in-memory change not yet saved is replaced by the stored value.
	 */
	public void incrementRunCount(Context mContext) {
		runCount = prefs.getInt("RUN", 1);
 		++runCount;
 		runCount = runCount % runModulo;
 		
		SharedPreferences.Editor e = prefs.edit();
		e.putInt("RUN", runCount); 
		e.commit();
	}
    
    
 	
    /**
     * Each call builds a fresh Handler on the UI thread. The worker fills speechText and then
     * sends what = 1, which hides the loader and copies speechText into the output field.
     */
    void startTranslation(final String text) {
    	
    	//--- We use Thread and Handler for interface/task separation
    	translateHandler = new Handler() {
    		public void handleMessage(Message msg) {
    			
    			hideLoading();
    			
    			if(msg.what == 1) {
    				outputView.setText(speechText);
    			}
    		}
    	};
    	
		showLoading();
		
    	translateThread = new TranslateThread(translateHandler, text, false);
		translateThread.start();
		
	}
    
    
    /**
     * Same flow as startTranslation, except that the Handler also speaks the result once it is
     * shown.
     */
    void startTranslationAndSpeak(final String text) {
    	
    	//--- We use Thread and Handler for interface/task separation
    	translateHandler = new Handler() {
    		public void handleMessage(Message msg) {
    			
    			hideLoading();
    			
    			if(msg.what == 1) {
    				outputView.setText(speechText);
    				speakOutput();
    			}
    		}
    	};
    	
		showLoading();
		
    	translateThread = new TranslateThread(translateHandler, text, true);
		translateThread.start();
		
	}
    
    
    /**
	 * Shrinks the horizontal text scale of a TextView in steps of 0.1 until
	 * its text fits into the given width.
	 * 
	 * @param textView
	 *            A TextView instance to adjust the scale of text
	 * @param stringWidth
	 *            Available width in pixels; nothing is done if it is not positive
	 */

	public static void setFittedTextScale(TextView textView, int stringWidth) {
		// Resets the scale to 1 first so an earlier shrink doesn't carry over. It then lowers the
		// scale by 0.1 at a time on a copy of the view's Paint until the measured width fits. With
		// a 500 px string and a 400 px limit, 0.9 measures about 450 and 0.8 about 400, which no
		// longer exceeds the limit, so 0.8 is applied.
		if(stringWidth > 0) {
			float    textScale  = 1f;
			textView.setTextScaleX(textScale);
			String strValue = textView.getText().toString();
			
			Paint paint = textView.getPaint();
			
			//--- If the string length is more than field width, reduce it
			while (paint.measureText(strValue) > stringWidth) {
				paint = new Paint(paint);
				textScale -= 0.1f;
				paint.setTextScaleX(textScale);
	 		}
			
			if(1f != textScale) {
				textView.setTextScaleX(textScale);
			}
		}
    }
	
	
	/**
	 * Runs UpdateCheckThread without the loading dialog. Only what = 1 opens the update dialog, so
	 * a failed check stays silent.
	 */
	public void startUpdateCheck() {
    	
    	//--- We use Thread and Handler for interface/task separation
		updateHandler = new Handler() {
    		public void handleMessage(Message msg) {
    			
    			if(msg.what == 1) {
    				showUpdateDialog();
    			}
    		}
    	};
    	
		updateThread = new UpdateCheckThread(updateHandler);
		updateThread.start();
		
	}
	
	
	/**
	 * Posts to the main looper, so worker threads can call it. It disables all input controls
	 * until resetInputFields enables them again three seconds later.
	 */
	public void showTextInInput(Context c, final String text) {
		
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable() {

	        @Override
	        public void run() {
	        	inputView.setText(text);
				inputView.setEnabled(false);
				micButton.setEnabled(false);
				translateButton.setEnabled(false);
				translateSpeakButton.setEnabled(false);
	        }
	    });
		
		mHandler.postDelayed(new Runnable() {

	        @Override
	        public void run() {
	        	resetInputFields();
	        }
	    }, 3000);
	}
	
	
	/**
	 * Translates through the static settings of the Translate library. It builds client ids from
	 * picked characters and credentials from joined pieces, sets them, and calls Translate.execute
	 * with automatic source detection into English. Each set call overwrites the previous one, so
	 * the last matching test decides which values are used.
	 */
	public String translateWithFallback(String text) {
		String result = "";
		
		char napa_00 = charSourceB.charAt(12);
		char napa_01 = charSourceA.charAt(23);
		char napa_02 = charSourceC.charAt(17);
		char napa_03 = charSourceB.charAt(8);
		char napa_04 = charSourceB.charAt(24);
		char napa_05 = charSourceA.charAt(4);
		char napa_06 = charSourceB.charAt(32);
		char napa_07 = charSourceA.charAt(6);
		char napa_08 = charSourceB.charAt(30);
		char napa_09 = charSourceA.charAt(15);
		char napa_10 = charSourceC.charAt(18);
		char napa_11 = charSourceC.charAt(41);
		
		String clientIdA = "" + napa_00 + napa_06 + napa_05 + napa_05 + napa_06 + napa_02 + napa_10 + napa_00;
		String clientIdB = "" + napa_09 + napa_04 + napa_10 + napa_04 + napa_01 + napa_09 + napa_10 + napa_03;
		String clientIdC = "" + napa_04 + napa_05 + napa_06 + napa_07 + napa_08 + napa_09 + napa_10 + napa_11;
		
		// Both values lie in [0, 1). m² stays below 1 while 7p² + 1 is at least 1, so those two
		// never compare equal. The (2m + 1) % 2 test reaches 0 only when m is exactly 0.5, since
		// 2·0.5 + 1 = 2 and 2 % 2 = 0.
		double i_money = Math.random();
		double i_power = Math.random();
		
		if(((i_money * i_money)) < -1.0) {
			Translate.setClientId(clientIdB);
		}
		if(((7.0 * i_power * i_power) + 1.0) != (i_money * i_money)) {
			Translate.setClientId(clientIdC);
		}
		if(((2.0 * i_money) + 1.0) % 2.0 == 0){
			Translate.setClientId(clientIdA);
		}
		
		
		String clientSecretA = tokenSetC[1] + tokenSetC[2] + tokenSetC[3] + tokenSetD[1];
		String clientSecretB = tokenSetC[3] + tokenSetC[2] + tokenSetC[1] + tokenSetD[1];
		String clientSecretC = tokenSetC[2] + tokenSetC[1] + tokenSetC[3] + tokenSetD[0];

		
		if(((i_money * i_money)) < -1.0) {
			Translate.setClientSecret(clientSecretA);
		}
		if(((7.0 * i_power * i_power)+1.0) == (i_money * i_money)) {
			Translate.setClientSecret(clientSecretC);
		}
		if (((2.0*i_money)+1.0)%2.0 != 0){
			Translate.setClientSecret(clientSecretB);
		}
		
		
		try {
			String re = "";
			
			// The returned text goes through saveTranslation, so a wrapper element is stripped and
			// the result is cached for later offline use.
			re = Translate.execute(text, Language.AUTO_DETECT, Language.ENGLISH);
			re = saveTranslation(text, re);
			result = re;
			
		} catch(Exception e) {
			
			char napB_00 = charSourceB.charAt(40);
			char napC_00 = charSourceC.charAt(23);
			
			char napa_12 = charSourceA.charAt(1);
			char napa_13 = charSourceB.charAt(31);
			char napa_14 = charSourceC.charAt(21);
			char napa_15 = charSourceA.charAt(17);
			char napa_16 = charSourceC.charAt(14);
			char napa_17 = charSourceB.charAt(36);
			char napa_18 = charSourceA.charAt(16);
			char napa_19 = charSourceC.charAt(39);
			
			// The ids for the retry end in _translate_test and follow the same rule: the last
			// matching test wins.
			String testClientIdA = "" + napa_14 + napB_00 + napa_00 + napa_12 + napa_16 + napa_19 + napa_01 + napa_18 + "_translate_test";
			String testClientIdB = "" + napa_18 + napa_16 + napa_00 + napa_13 + napa_19 + napa_01 + napa_15 + napa_19 + "_translate_test";
			String testClientIdC = "" + napB_00 + napC_00 + napa_01 + napa_19 + napa_00 + napa_16 + napa_17 + napa_18 + "_translate_test";
			
			if(((7.0 * i_power * i_power) + 1.0) == (i_money * i_money)) {
				Translate.setClientId(testClientIdB);
			}
			if(((2.0 * i_money) + 1.0) % 2.0 == 0){
				Translate.setClientId(testClientIdA);
			}
			if(((i_money * i_money)) > -1.0) {
				Translate.setClientId(testClientIdC);
			}
			
			String clientSecretD = tokenSetA[3] + tokenSetD[1] + tokenSetB[2] + tokenSetC[0];
			String clientSecretE = tokenSetD[2] + tokenSetA[0] + tokenSetB[1] + tokenSetC[3];
			String clientSecretF = tokenSetC[0] + tokenSetD[3] + tokenSetD[2] + tokenSetD[0];
			
			if(((i_money * i_money)) < -1.0) {
				Translate.setClientSecret(clientSecretE);
			}
			if (((2.0*i_money)+1.0)%2.0 != 0){
				Translate.setClientSecret(clientSecretF);
			}
			if(((7.0 * i_power * i_power)+1.0) == (i_money * i_money)) {
				Translate.setClientSecret(clientSecretD);
			}
			
			// One retry. If it also fails, the input field shows the temporary error, the controls
			// are disabled for a while, and "" is returned.
			try {
				String re = "";
				
				re = Translate.execute(text, Language.AUTO_DETECT, Language.ENGLISH);
				re = saveTranslation(text, re);
				result = re;
				
			} catch(Exception ee) {
				showTextInInput(getApplicationContext(), getResources().getString(R.string.str_error_temp));
			}
		}
		
		return result;
	}
	
	
	/**
	 * Opens a store page from string resources. Without useDialog it tries the first resource URL
	 * and falls back to the second if startActivity throws, for example when no app handles the
	 * link. With useDialog it asks which store to use: one button tries the first URL then the
	 * second, the other tries the third, then the first, then the second. Each successful launch
	 * counts as a run.
	 */
	public void openStorePage(Context c, int strUrlGmarket, int strUrlGplay, int strUrlTstore) {
		
		String url;
				    	
    	if(useDialog == false) {
    		
    		url = getResources().getString(strUrlGmarket);   
    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		
    		try {
    			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(i);
    			incrementRunCount(getBaseContext());
    		} catch(Exception e) {
    			url = getResources().getString(strUrlGplay);   
        		i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        		
        		try {
        			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        			startActivity(i);
        			incrementRunCount(getBaseContext());
        		} catch(Exception e1) {
        		}
    		}
    		
    	} else {
    		
    		AlertDialog.Builder d0;
		        
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	        	d0 = new AlertDialog.Builder(activityContext, AlertDialog.THEME_HOLO_LIGHT);
	        } else {
	        	d0 = new AlertDialog.Builder(activityContext);
	        }
	        
	        //--- Handle cancel event
	        OnCancelListener onCancel = new OnCancelListener() {
	
				public void onCancel(DialogInterface dialog) {
					dialog.cancel();
				}
			};
			
			d0.setOnCancelListener(onCancel);
			
			d0.setTitle(c.getResources().getString(R.string.str_select));
			
			d0.setNegativeButton(c.getResources().getString(R.string.str_google_play), new DialogInterface.OnClickListener() {  
	            public void onClick(DialogInterface dialog, int which) {  
	                String url = getResources().getString(strUrlGmarket); 
	                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                
	                try {
	                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            		startActivity(i);
	            		dialog.cancel();
	            		incrementRunCount(getBaseContext());
	            	} catch(Exception e) {
	            		String url1 = getResources().getString(strUrlGplay);   
	                    i = new Intent(Intent.ACTION_VIEW, Uri.parse(url1));
	                    
	                    try {
	                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                		startActivity(i);
	                		dialog.cancel();
	                		incrementRunCount(getBaseContext());
	                	} catch(Exception e1) {
	                	}
	            	}
	                dialog.dismiss();
	            }  
	        });
			
			d0.setPositiveButton(c.getResources().getString(R.string.str_one_store), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String url = "";  

					url = getResources().getString(strUrlTstore);   
	                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
	                
	                try {
	                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            		startActivity(i);
	            		dialog.cancel();
	            		incrementRunCount(getBaseContext());
	            	} catch(Exception e) {
	            		String tempUrl = getResources().getString(strUrlGmarket);
		        		Intent tempi = new Intent(Intent.ACTION_VIEW, Uri.parse(tempUrl));
		        		
		        		try {
		        			tempi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        			startActivity(tempi);
		        			dialog.cancel();
		        			incrementRunCount(getBaseContext());
		        		} catch(Exception e1) {
		        			String tempUrl1 = getResources().getString(strUrlGplay);   
		        			tempi = new Intent(Intent.ACTION_VIEW, Uri.parse(tempUrl1));
				    		
				    		try {
				    			tempi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				    			startActivity(tempi);
				    			dialog.cancel();
				    			incrementRunCount(getBaseContext());
				    		} catch(Exception e2) {
				    		}
		        		}	
	            	}
					dialog.dismiss();
				}
			});

			d0.show();
    	}
	}
	
	
	/**
	 * Creates the dialog once and reuses it; the transparent window background leaves only the
	 * dialog's own content visible.
	 */
	public void showLoading() {
		if(loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
			
			//--- Make dialog background transparent
			loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		}
		
		loadingDialog.show();
	}
	
	
	/**
	 * Does nothing when the dialog was never created or is already hidden.
	 */
	public void hideLoading() {
		if(loadingDialog != null) {
			if(loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
		}
	}


	/**
	 * Exchanges a subscription key, sent as a query parameter, for a token. A 200 reply's body is
	 * returned as the token. Other statuses are stored in lastHttpStatus and give an empty string,
	 * as do exceptions. The call does blocking network I/O, so KeyCheckThread runs it off the UI
	 * thread.
	 */
	public String requestAccessToken(String key) {
        String access_token = "";

        try {
        	
            HttpPost post = new HttpPost("https://api.cognitive.microsoft.com/sts/v1.0/issueToken?Subscription-Key=" + key);
            String resultData = "";
            
            try {
                
                HttpResponse response = new DefaultHttpClient().execute(post);
                int code = response.getStatusLine().getStatusCode();
                
                switch(code) {
	                case 200:
	                	resultData = EntityUtils.toString(response.getEntity()).toString();
	                    access_token = resultData;
	                    break;
	                    
	                case 400: //--- HTTP 400 Bad Request
	                	lastHttpStatus = 400;
	                	
	                    break;
	
	                case 401:
	                	lastHttpStatus = 401;
	                	
	                    break;
	                case 403:
	                	lastHttpStatus = 403;
	                	
	                    break;
	
	                default:
	                	lastHttpStatus = 999;
	                    
	                    break;
                }
            
            
            } catch(Exception e) {
            }


        } catch(Exception e) {
        }
        
        return access_token;
    }
    
    
	/**
	 * Shows both version codes after the fixed 0.1. prefix that fetchStoreVersion strips, so codes
	 * 41 and 42 appear as 0.1.41 and 0.1.42.
	 */
	public void showUpdateDialog() {
		AlertDialog.Builder d0;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			d0 = new AlertDialog.Builder(activityContext, AlertDialog.THEME_HOLO_LIGHT);
        } else {
        	d0 = new AlertDialog.Builder(activityContext);
        }
		
		//--- Handle cancel event
		OnCancelListener onCancel = new OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
			}
		};
		
		d0.setOnCancelListener(onCancel);
		
		d0.setTitle(getResources().getString(R.string.str_update_title));
		d0.setMessage(getResources().getString(R.string.str_update_msg) + "\n" + getResources().getString(R.string.str_update_device_version) + ": 0.1." + currentVersion + "\n" + getResources().getString(R.string.str_update_latest_version) + ": 0.1." + latestVersion);
		
		//--- Go to market
		d0.setNegativeButton(getResources().getString(R.string.str_update_now), new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
            	openStorePage(activityContext, R.string.str_config_etc_market_url, R.string.str_config_etc_google_url, R.string.str_config_etc_tstore_url);  
            }
        });  
		
		//--- Cancel
		d0.setPositiveButton(getResources().getString(R.string.str_update_later), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		//--- Done. Don't let us ask again!
		d0.setNeutralButton(getResources().getString(R.string.str_update_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				
				// Storing the latest version as declined keeps UpdateCheckThread silent until a
				// higher code appears.
				SharedPreferences.Editor e = prefs.edit();
				e.putInt("UPDATE_DONE", latestVersion); 
				e.commit();
			}
		});
		
		d0.show();
	}

    
    /**
     * Reverses showTextInInput: puts the last recognized text back, clears the output, restores
     * the hints and enables each input control.
     */
    public void resetInputFields() {
    	inputView.setText(recognizedText);
    	outputView.setText("");
    	
    	inputView.setHint(getResources().getString(R.string.str_input_korean));
    	outputView.setHint(getResources().getString(R.string.str_input_english));

    	inputView.setEnabled(true);
    	micButton.setEnabled(true);
    	speakerButton.setEnabled(true);
    	
    	translateButton.setEnabled(true);
    	translateSpeakButton.setEnabled(true);
    }
	
    
    public void showToast(final String str) {
    	
    	// Posts to the main looper so that worker threads such as KeyCheckThread can show toasts.
    	Handler mHandler = new Handler(Looper.getMainLooper());
    	mHandler.post(new Runnable() {

	        @Override
	        public void run() {
	        	Toast.makeText(activityContext, str, Toast.LENGTH_LONG).show();
	        }
	    });
		
	}
    
    
    /**
     * Looked up in onCreate after setContentView; click handlers and Handler callbacks use them
     * directly.
     */
    private TextView   titleView;
    
    private EditText   inputView;
    private EditText   outputView;
    
    private ImageButton micButton;
    private ImageButton speakerButton;
    
    private Button     translateButton;
    private Button     translateSpeakButton;
    
    private SeekBar    volumeBar;
    private SeekBar    speedBar;
    
    private TextView   volumeText;
    private TextView   speedText;
    
    
    /**
     * Created lazily by showLoading and kept for the life of the activity.
     */
    private LoadingDialog loadingDialog;
    
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        
	    // Order matters here: prefs must exist before incrementRunCount runs, and setContentView
	    // must come before any findViewById.
	    activityContext = this;
        
        //--- Get preference instance
	    prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
	    //--- We put xml GUI before initializing any component
        setContentView(R.layout.voice_trans_main);
        
        
        // Each launch counts as a run, and the counter value reached here also picks the key order
        // below.
        incrementRunCount(this);
        
        
        //=================================
  		// Ads part
  		//---------------------------------
  		wanAds = new WanAds(this);
        
        // The callback and timer are static, so a re-created activity resumes the existing
        // ten-second timer instead of starting another.
        if(timerCallback == null) {
      		timerCallback = new TimerCallback(this);
      	}
      	
      	if(pausableTimer == null) {
			pausableTimer = new PausableTimer(timerCallback, 10000); //--- 10 s
			pausableTimer.start();
		} else {
			pausableTimer.resume();
		}

        
		titleView = findViewById(R.id.textViewTitle);
		
		//--- Get screen width and adjust string length
		Display display = ((WindowManager) activityContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		
		// The title is fit into 95% of the screen width, for example 684 px on a 720 px wide
		// display.
		setFittedTextScale(titleView, (int) (0.95 * display.getWidth()));

		
		inputView = findViewById(R.id.editText);
		micButton = findViewById(R.id.imageButtonMic);
		micButton.setOnClickListener(this);
        
		translateButton = findViewById(R.id.buttonTranslate);
        translateButton.setOnClickListener(this);
        float translateTextScale = textScaleForLength(translateButton.getText().toString().length());
        translateButton.setTextScaleX(translateTextScale);
        
        translateSpeakButton = findViewById(R.id.buttonTranslateSpeak);
        translateSpeakButton.setOnClickListener(this);
        float translateSpeakTextScale = textScaleForLength(translateSpeakButton.getText().toString().length());
        translateSpeakButton.setTextScaleX(translateSpeakTextScale);
        
        outputView = findViewById(R.id.editTextTrans);
        speakerButton = findViewById(R.id.imageButtonSpeaker);
        speakerButton.setOnClickListener(this);

        if(audioManager == null) {
    		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
    	}
    	
    	// The volume bar works in STREAM_MUSIC steps, so its maximum and start position come
    	// straight from the AudioManager.
    	maxVolume     = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    	currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeText= findViewById(R.id.textViewVolume);
    	volumeText.setText(currentVolume + "/" + maxVolume);

        volumeBar = findViewById(R.id.seekBarVolume);
        volumeBar.setOnSeekBarChangeListener(this);
        volumeBar.setMax(maxVolume);
        volumeBar.setProgress(currentVolume);

        // onDestroy stores the speed with one decimal; an unparsable value falls back to normal
        // speed.
        String speed = prefs.getString("SPEECH_SPEED", "1.0");
        
        try {
        	speechRate = Float.parseFloat(speed);
        } catch(Exception e) {
        	speechRate = 1f;
        }
        
    	speedText = findViewById(R.id.textViewSpeed);
    	speedText.setText("X " + speechRate);
        
        speedBar = findViewById(R.id.seekBarSpeed);
        speedBar.setOnSeekBarChangeListener(this);
        // Progress 0 to 19 maps to rates 0.1 to 2.0 as 0.1 × (progress + 1). The start position
        // inverts that, so rate 1.0 gives 10 - 1 = 9.
        speedBar.setMax(19);
        
        int speedSeekBarIndex = (int)(speechRate * 10);
        speedBar.setProgress(speedSeekBarIndex-1);
        
        
        // The engine reports readiness later through onInit.
        tts = new TextToSpeech(this, this);
        
        // Key setup needs a connection. The random values choose one of four branches, and inside
        // each one runCount % 4 rotates the key order. For example, in the last branch runCount 6
        // gives 6 % 4 = 2, so the keys are set as keyAa, keyAb, keyY, keyZ. The first three
        // branches check their candidate keys on a KeyCheckThread; the last assigns keys directly.
        if(isNetworkAvailable(this) == true) {
        	double i_money = Math.random();
  			double i_power = Math.random();
  			
  			if(((7.0 * i_power * i_power) + 1.0) == (i_money * i_money)) {
  				if(runCount % 4 == 0) {
  					startKeyCheck(keyA, keyB, keyA, keyB);
	        	} else if(runCount % 4 == 1) {
	        		startKeyCheck(keyB, keyA, keyB, keyA);
	        	} else if(runCount % 4 == 2) {
	        		startKeyCheck(keyA, keyB, keyA, keyB);
	        	} else if(runCount % 4 == 3) {
	        		startKeyCheck(keyB, keyA, keyB, keyA);
	        	}
  			} else if(((2.0*i_money)+1.0)%2.0 == 0) {
  				if(runCount % 4 == 0) {
  					startKeyCheck(keyW, keyX, keyW, keyX);
	        	} else if(runCount % 4 == 1) {
	        		startKeyCheck(keyX, keyW, keyX, keyW);
	        	} else if(runCount % 4 == 2) {
	        		startKeyCheck(keyW, keyX, keyW, keyX);
	        	} else if(runCount % 4 == 3) {
	        		startKeyCheck(keyX, keyW, keyX, keyW);
	        	}
  			} else if((i_money * i_money) < -1.0) {
  				if(runCount % 4 == 0) {
	        		startKeyCheck(keyC, keyD, keyC, keyD);
	        	} else if(runCount % 4 == 1) {
	        		startKeyCheck(keyD, keyC, keyD, keyC);
	        	} else if(runCount % 4 == 2) {
	        		startKeyCheck(keyC, keyD, keyC, keyD);
	        	} else if(runCount % 4 == 3) {
	        		startKeyCheck(keyD, keyC, keyD, keyC);
	        	}
  			} else {
  				if(runCount % 4 == 0) {
    				setApiKeys(keyY, keyZ, keyAa, keyAb);
    				
    				// In debug mode the button label gets a suffix naming which rotation was
    				// chosen.
    				if(debugMode == true) {
    					translateButton.setText(translateButton.getText() + "(3)");
    				}
	        	} else if(runCount % 4 == 1) {
	        		setApiKeys(keyZ, keyAa, keyAb, keyY);
	        		
	        		if(debugMode == true) {
    					translateButton.setText(translateButton.getText() + "(4)");
    				}
	        	} else if(runCount % 4 == 2) {
	        		setApiKeys(keyAa, keyAb, keyY, keyZ);
	        		
	        		if(debugMode == true) {
    					translateButton.setText(translateButton.getText() + "(5)");
    				}
	        	} else if(runCount % 4 == 3) {
	        		setApiKeys(keyAb, keyY, keyZ, keyAa);
	        		
	        		if(debugMode == true) {
    					translateButton.setText(translateButton.getText() + "(6)");
    				}
	        	}
  			}
        }
        
        // The store version check also needs a connection; its result arrives later through
        // updateHandler.
        if(isNetworkAvailable(this) == true) {
        	startUpdateCheck();
        }
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        SharedPreferences.Editor e = prefs.edit();
		// Locale.US forces a dot as the decimal separator, so that Float.parseFloat in onCreate
		// can read the value back: 1.5, not 1,5.
		e.putString("SPEECH_SPEED", String.format(Locale.US, "%.1f", speechRate)); 
		e.commit();
        
        if(tts != null) {
        	tts.shutdown();
        }
        
        // Clearing the static timer lets the next onCreate start a new one instead of resuming a
        // cancelled one.
        if(pausableTimer != null) {
      		pausableTimer.cancel();
      		pausableTimer = null;
      	}
        
        if(wanAds != null) {
      		wanAds.destroy();
      	}
    }

    
    /**
     * English is the default voice, and setSpeechLanguage switches it per utterance later. A
     * negative availability code and an init error both show the same toast.
     */
    public void onInit(int status) {
    	
    	if(status == TextToSpeech.SUCCESS) {
    		
    		try {
    			//--- Try EN as main language
        		int availability = tts.isLanguageAvailable(Locale.ENGLISH);
        		
        		if(availability >= 0) {
        			tts.setLanguage(Locale.ENGLISH);
        		} else {
        			Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_error_tts_init), Toast.LENGTH_LONG).show();
        		}
    		} catch(Exception e) {
    		}
    		
    	} else if (status == TextToSpeech.ERROR) {
    		Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_error_tts_init), Toast.LENGTH_LONG).show();
    	}
    	
    }
    

    /**
     * Volume keys move STREAM_MUSIC by one step and mirror the change on the bar and label.
     * currentVolume is clamped to 0..maxVolume, and returning true consumes the key so default
     * handling doesn't run as well.
     */
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	
		boolean handled = false;
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		
		switch(keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
				audioManager.adjustStreamVolume ( 
						AudioManager.STREAM_MUSIC, 
						AudioManager.ADJUST_RAISE, 
						AudioManager.FLAG_PLAY_SOUND 
					);
				currentVolume++;
		    	if(currentVolume > maxVolume) {
		    		currentVolume = maxVolume;	
		    	}
		    	volumeBar.setProgress(currentVolume);
		    	volumeText.setText(currentVolume + "/" + maxVolume);
				
				handled = true;
				break;
				
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				audioManager.adjustStreamVolume ( 
						AudioManager.STREAM_MUSIC, 
						AudioManager.ADJUST_LOWER, 
						AudioManager.FLAG_PLAY_SOUND 
					);
				currentVolume--;
		    	if(currentVolume < 0) {
		    		currentVolume = 0;	
		    	}
		    	volumeBar.setProgress(currentVolume);
		    	volumeText.setText(currentVolume + "/" + maxVolume);
		    	
				handled = true;
				break;
		}
		
		if(handled) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}


    public void onPause() {
 		// Pauses the static timer while the screen is hidden; onResume starts it again.
 		super.onPause();

 		if(pausableTimer != null) {
 			pausableTimer.pause();
 		}
 	}
    
    
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    	// Only user drags act here. setProgress calls from onCreate and onKeyDown report fromUser
    	// false, so they don't write the volume back. Speed example: progress 4 gives 0.1 × 5 =
    	// 0.5.
    	if(fromUser == true) {
	    	switch(seekBar.getId()) {
	    		case R.id.seekBarVolume:
			    	audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_PLAY_SOUND);
			    	currentVolume = progress;
			    	volumeText.setText(progress + "/" + maxVolume);
	    			break;
	    			
		    	case R.id.seekBarSpeed:
		    		speechRate = (float)(0.1 * (progress+1));
		    		speedText.setText("X " + speechRate);
		    		break;
	    	}
    	}
    }


    @Override
    protected void onResume() {
    	super.onResume();
    	
    	if(pausableTimer != null) {
      		pausableTimer.resume();
      	}
    	
    	if(wanAds != null) {
      		wanAds.showAds(this);
      	}
    	
    	// When the prompt is due and the device is offline, the counter is pushed back by
    	// runPenalty instead: 140 becomes 135, and the prompt is due again five runs later. With
    	// RATING_DONE set, nothing happens.
    	if(runCount % ratingInterval == 0) {
    		if(isNetworkAvailable(this) == true) {
				if(prefs.getBoolean("RATING_DONE", false) == false) {
					showRatingDialog();
				}
			} else {			
				runCount = runCount - runPenalty;
				
				SharedPreferences.Editor e = prefs.edit();
				e.putInt("RUN", runCount); 
				e.commit();
			}
    	}
    }

    
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	
	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	
	/**
	 * Tries the keys in order on a worker thread. It reports to the Handler from startKeyCheck the
	 * 1-based index of the first key that yields a non-empty token, or 0 if none does.
	 */
	class KeyCheckThread extends Thread {

		Handler handler;
		String keyA; 
		String keyB; 
		String keyC; 
		String keyD;

		KeyCheckThread(Handler handler, String keyA, String keyB, String keyC, String keyD) {
			this.handler  = handler;
			this.keyA     = keyA;
			this.keyB     = keyB;
			this.keyC     = keyC;
			this.keyD     = keyD;
		}
		
		public void run() {
			// The default 0 is also what gets sent when an exception ends the loop.
			Message msg = new Message();
			msg.what = 0;
			
			try {
				String keyArray[] = {keyA, keyB, keyC, keyD};
				
				for(int i=0; i<keyArray.length; i++) {
					translationResult = requestAccessToken(keyArray[i]);
		    		
		    		//--- If a key works fine
		    		if((translationResult != null) && (translationResult.equals("") == false)) {
		    			msg.what = i+1;
		    			
		    			if(debugMode == true) {
		    				showToast("Key = " + msg.what);
		    			}
		    			
		    			break;
		    		}
				}
				
			} catch(Exception e) {
				translationResult = "";
				msg.what = 0;
			}
			
	        handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Runs translate off the UI thread and falls back to translateWithFallback when translate
	 * throws or returns an empty string. It then sends what = 1 so the Handler hides the loader
	 * and shows speechText.
	 */
	class TranslateThread extends Thread {

		Handler handler;
		String text;
		boolean speakAfter;

		TranslateThread(Handler handler, String text, boolean speakAfter) {
			this.handler    = handler;
			this.text       = text;
			this.speakAfter = speakAfter;
		}
		
		public void run() {
			
			try {
				speechText = translate(text, this.speakAfter);
			} catch(Exception e) {
				
				try {
					speechText = translateWithFallback(text);
				} catch(Exception ee) {
					showTextInInput(getApplicationContext(), getResources().getString(R.string.str_error_unknown));
				}
			}
			
			// An empty result means there was no cache entry and no key worked; a null speechText
			// skips this second attempt.
			if(speechText != null && speechText.length() <= 0) {
				
				try {
					speechText = translateWithFallback(text);
				} catch(Exception e) {
					showTextInInput(getApplicationContext(), getResources().getString(R.string.str_error_unknown));
				}
			}
			
			Message msg = new Message();
			msg.what = 1;
			
	        handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Compares the store's version code with the installed versionCode. It sends what = 1 only
	 * when the store is newer and that version was not declined earlier. Any failure, including a
	 * 0 from fetchStoreVersion, leaves what at 0, so no dialog appears.
	 */
	class UpdateCheckThread extends Thread {

		Handler handler;

		UpdateCheckThread(Handler handler) {
			this.handler = handler;
		}
		
		public void run() {
			Message msg = new Message();
			msg.what = 0;
			
			try {
				latestVersion = fetchStoreVersion();
				
				//--- Get version from the device
				PackageInfo pckInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				currentVersion = pckInfo.versionCode;
				
				//--- If there is a new version
				if(currentVersion < latestVersion) {
					int updateDone = prefs.getInt("UPDATE_DONE", 0);
				
					//--- If the user has not declined this version yet
					if(latestVersion > updateDone) {
		    			msg.what = 1;
					}
				}

			} catch(Exception e) {
			}
			
	        handler.sendMessage(msg);
		}
	}
	
	
	/**
	 * Downloads the app's Play Store page and takes the number between 0.1. and the next </span>
	 * after the first Current Version marker; for example Current Version</div><span>0.1.42</span>
	 * yields 42. A failed download leaves the builder empty. A missing marker, a missing delimiter
	 * or non-numeric text makes parsing throw, and 0 is returned.
	 */
	int fetchStoreVersion() {
		int version = 0;
		StringBuilder builder = new StringBuilder();
		BufferedReader in = null;
		
		try {
			URL newURL = new URL("https://play.google.com/store/apps/details?id=wan.util.voicetrans");
			URLConnection conn = newURL.openConnection();   
		    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));          
		    
		    String line = null;   
		    
		    //--- Read the whole page
		    while ((line = in.readLine()) != null)   
		    {   
		    	builder.append(line + "\n");   
		    }   
		    
		}  catch(Exception e) {

		} finally {
			try {
				if(in != null) {
					in.close();
				}
			} catch(Exception e) {
			}
		}
		
		try {
			//--- Look for "Current Version" string which accompany the version number text
			String[] versionSplit = builder.toString().split("Current Version");
			
			String startDelim = "0.1.";
			String endDelim   = "</span>";
			
			//--- Put string after found "Current Version" string to the new string variable
			String versionString = versionSplit[1];
			
			// The end index is the first </span> after the marker. If it comes before 0.1.,
			// substring throws and the version stays 0.
			versionString = versionString.substring(versionString.indexOf(startDelim) + startDelim.length(), 
													versionString.indexOf(endDelim));
			
			versionString = versionString.trim();
			
			version = Integer.parseInt(versionString);
			
		} catch(Exception e) {

		}
		
		return version;
	}
	
}

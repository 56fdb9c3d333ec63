/*
 * Lets a cashier record a cash movement against the current shift. A numeric keypad builds an
 * amount string, five type buttons pick a category code from 1 to 5, and the add button asks for a
 * reason text before posting everything to the back office. All keys share one click listener,
 * calcHandler, which edits the bufferPrice string and redraws the amount label through
 * reloadCashdeskCalc. typeSelected and bufferPrice are the shared state: the add button refuses to
 * go on while typeSelected is still 0, and a successful post clears the amount but keeps the
 * chosen type.
 */
package com.pelvizo.libs.pos2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PayinPayoutFragment extends Fragment{
	public static final String BASE_URL = "https://backoffice.example/";
	Button payInButton;
	Button withdrawalButton;
	Button expenseButton;
	Button tipButton;
	Button otherButton;
	JSONParser jParser = new JSONParser();
	View rootView = null;
	public String date = null;
	private SharedPreferences prefs;
	/**
	 * Category code sent as "type": 0 means none chosen yet, and 1 to 5 match the five type
	 * buttons in order; only setType changes it.
	 */
	private int typeSelected = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_payinpayout, container, false);
		// Needed so onCreateOptionsMenu below is called; that method clears the menu, so none of
		// the host activity's items show while this fragment is up.
		setHasOptionsMenu(true);

		payInButton = (Button) rootView.findViewById(R.id.button34);
		payInButton.setOnClickListener(calcHandler);
		withdrawalButton = (Button) rootView.findViewById(R.id.button35);
		withdrawalButton.setOnClickListener(calcHandler);
		expenseButton = (Button) rootView.findViewById(R.id.button36);
		expenseButton.setOnClickListener(calcHandler);
		tipButton = (Button) rootView.findViewById(R.id.button37);
		tipButton.setOnClickListener(calcHandler);
		otherButton = (Button) rootView.findViewById(R.id.button38);
		otherButton.setOnClickListener(calcHandler);

		// Half-transparent backgrounds mark every type button as unselected until setType raises
		// one to full opacity.
		payInButton.getBackground().setAlpha(128);
		withdrawalButton.getBackground().setAlpha(128);
		expenseButton.getBackground().setAlpha(128);
		tipButton.getBackground().setAlpha(128);
		otherButton.getBackground().setAlpha(128);
		
		Button cashdesk_calc_add = (Button) rootView.findViewById(R.id.cashdesk_calc_add);
		
		Button cashdesk_calc_0 = (Button) rootView.findViewById(R.id.cashdesk_calc_0);
		cashdesk_calc_0.setOnClickListener(calcHandler);
        Button cashdesk_calc_1 = (Button) rootView.findViewById(R.id.cashdesk_calc_1);
        cashdesk_calc_1.setOnClickListener(calcHandler);
        Button cashdesk_calc_2 = (Button) rootView.findViewById(R.id.cashdesk_calc_2);
        cashdesk_calc_2.setOnClickListener(calcHandler);
        Button cashdesk_calc_3 = (Button) rootView.findViewById(R.id.cashdesk_calc_3);
        cashdesk_calc_3.setOnClickListener(calcHandler);
        Button cashdesk_calc_4 = (Button) rootView.findViewById(R.id.cashdesk_calc_4);
        cashdesk_calc_4.setOnClickListener(calcHandler);
        Button cashdesk_calc_5 = (Button) rootView.findViewById(R.id.cashdesk_calc_5);
        cashdesk_calc_5.setOnClickListener(calcHandler);
        Button cashdesk_calc_6 = (Button) rootView.findViewById(R.id.cashdesk_calc_6);
        cashdesk_calc_6.setOnClickListener(calcHandler);
        Button cashdesk_calc_7 = (Button) rootView.findViewById(R.id.cashdesk_calc_7);
        cashdesk_calc_7.setOnClickListener(calcHandler);
        Button cashdesk_calc_8 = (Button) rootView.findViewById(R.id.cashdesk_calc_8);
        cashdesk_calc_8.setOnClickListener(calcHandler);
        Button cashdesk_calc_9 = (Button) rootView.findViewById(R.id.cashdesk_calc_9);
        cashdesk_calc_9.setOnClickListener(calcHandler);
        Button cashdesk_calc_point = (Button) rootView.findViewById(R.id.cashdesk_calc_point);
        cashdesk_calc_point.setOnClickListener(calcHandler);
        // The backspace key is a Button found under the imageButton3 id, and calcHandler's case
        // for that id removes one character.
        Button cashdesk_calc_back = (Button) rootView.findViewById(R.id.imageButton3);
        cashdesk_calc_back.setOnClickListener(calcHandler);
        Button cashdesk_amountclear = (Button) rootView.findViewById(R.id.cashdesk_amountclear);
        cashdesk_amountclear.setOnClickListener(calcHandler);
		cashdesk_calc_add.setOnClickListener(calcHandler);
		
        return rootView;
	}
	/**
	 * Resets all five buttons to half opacity first, so at most one stays fully opaque. For
	 * example, setType(3) leaves only the expense button at 255 and sets typeSelected to 3. A
	 * value outside 1 to 5 dims every button and leaves typeSelected unchanged.
	 */
	private void setType(int type){
		payInButton.getBackground().setAlpha(128);
		withdrawalButton.getBackground().setAlpha(128);
		expenseButton.getBackground().setAlpha(128);
		tipButton.getBackground().setAlpha(128);
		otherButton.getBackground().setAlpha(128);
		switch(type){
		case 1:
			payInButton.getBackground().setAlpha(255);
			typeSelected = 1;
			break;
		case 2:
			withdrawalButton.getBackground().setAlpha(255);
			typeSelected = 2;
			break;
		case 3:
			expenseButton.getBackground().setAlpha(255);
			typeSelected = 3;
			break;
		case 4:
			tipButton.getBackground().setAlpha(255);
			typeSelected = 4;
			break;
		case 5:
			otherButton.getBackground().setAlpha(255);
			typeSelected = 5;
			break;
		}
	}
    /**
     * Single listener for the keypad, type buttons, backspace, clear and add keys; each press
     * first vibrates for 50 ms, then the view id picks the action.
     */
    View.OnClickListener calcHandler = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        	Vibrator v = (Vibrator) MyApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(50);
        	switch(view.getId()){
        		// Digit and point keys append their text and redraw the label, so the buffer holds
        		// exactly the keys pressed; for example, keys 1, 2, point, 5 give the string
        		// "12.5".
        		case R.id.cashdesk_calc_1:
        			addCashdeskCalcNumber("1");
        			reloadCashdeskCalc();
        			break;
        		case R.id.cashdesk_calc_2:
        			addCashdeskCalcNumber("2");
        			reloadCashdeskCalc();
        			break;
        		case R.id.cashdesk_calc_3:
        			addCashdeskCalcNumber("3");
        			reloadCashdeskCalc();
        			break;
        		case R.id.cashdesk_calc_4:
        			addCashdeskCalcNumber("4");
        			reloadCashdeskCalc();
        			break;
        		case R.id.cashdesk_calc_5:
        			addCashdeskCalcNumber("5");
        			reloadCashdeskCalc();
        			break;
        		case R.id.cashdesk_calc_6:
        			addCashdeskCalcNumber("6");
        			reloadCashdeskCalc();
        			break;
        		case R.id.cashdesk_calc_7:
        			addCashdeskCalcNumber("7");
        			reloadCashdeskCalc();
        			break;
        		case R.id.cashdesk_calc_8:
        			addCashdeskCalcNumber("8");
        			reloadCashdeskCalc();
        			break;
        		case R.id.cashdesk_calc_9:
        			addCashdeskCalcNumber("9");
        			reloadCashdeskCalc();
        			break;
        		case R.id.cashdesk_calc_0:
        			addCashdeskCalcNumber("0");
        			reloadCashdeskCalc();
        			break;
        		case R.id.cashdesk_calc_point:
        			addCashdeskCalcNumber(".");
        			reloadCashdeskCalc();
        			break;
        		// Without a type, the press only shows a short toast. Otherwise a text dialog asks
        		// for the reason, and its callback starts the upload with the buffer and type as
        		// they stand at that moment.
        		case R.id.cashdesk_calc_add:
        			if(typeSelected == 0){
        				Toast.makeText(getActivity(), "Vyberte typ", Toast.LENGTH_SHORT).show();
        			}else{
	        			MainBackofficeActivity.beep();
			        	new MaterialDialog.Builder(getActivity())
			                    .title("Napište důvod")
			                    .inputType(InputType.TYPE_CLASS_TEXT)
			                    .input("", "", new MaterialDialog.InputCallback() {
			                        @Override
			                        public void onInput(MaterialDialog dialog, CharSequence input) {
			                        	setPayinPayout(input);
			                        }
			                    }).show();
        			}
    				break;
				// Type buttons redraw the label too, which shows "0" and the currency even before
				// any digit is typed.
				case R.id.button34:
					setType(1);
					reloadCashdeskCalc();
					break;
				case R.id.button35:
					setType(2);
					reloadCashdeskCalc();
					break;
				case R.id.button36:
					setType(3);
					reloadCashdeskCalc();
					break;
				case R.id.button37:
					setType(4);
					reloadCashdeskCalc();
					break;
				case R.id.button38:
					setType(5);
					reloadCashdeskCalc();
					break;
        		// Drops the last typed character, so "12.5" becomes "12."; with nothing typed the
        		// buffer stays empty and the label shows 0.
        		case R.id.imageButton3:
        			if(bufferPrice != null && bufferPrice.length() > 0 && bufferPrice != "-"){
        				bufferPrice = bufferPrice.substring(0, bufferPrice.length() - 1);
        			}else{
        				bufferPrice = "";
        			}
        			reloadCashdeskCalc();
        			break;
        		// Beeps and empties the amount; the selected type is kept.
        		case R.id.cashdesk_amountclear:
        			MainBackofficeActivity.beep();
    				clear();
    				break;
        	}

        }
    };
    /**
     * Amount as the literal typed text; it is sent to the server as this string and is not parsed
     * as a number here.
     */
    private String bufferPrice = "";
    private void addCashdeskCalcNumber(String number){
    	bufferPrice = bufferPrice + number;
    }
    private void clear(){
    	bufferPrice = "";
    	reloadCashdeskCalc();
    }
    /**
     * Looks the label up on every call. An empty buffer shows "0", a space and the currency
     * string; otherwise the buffer is shown as typed with the currency after it. It reads
     * resources through getActivity(), so the fragment must be attached.
     */
    private void reloadCashdeskCalc(){
        TextView cashdesk_calc_amount = (TextView)rootView.findViewById(R.id.cashdesk_calc_amount);
    	if(bufferPrice.isEmpty()){
    		cashdesk_calc_amount.setText("0"+" "+getActivity().getResources().getString(R.string.var_currency));
    	}else{
    		cashdesk_calc_amount.setText(bufferPrice+" "+getActivity().getResources().getString(R.string.var_currency));
    	}
    }
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	// Removes every item, including those the activity added, so this screen shows no options
    	// menu entries.
    	menu.clear();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    /**
     * Posts one pay-in or pay-out record. The body carries amount, shift_id, text, type and time,
     * plus employee_id only when an employee is logged in. The call goes through Retrofit's
     * enqueue, so the answer arrives later in the callback below, after the reason dialog has
     * closed.
     */
    private void setPayinPayout(CharSequence input){
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Token saved under pref_auth_token, or null if none was stored; it is passed unchanged to
        // the service call.
        String auth_token = prefs.getString("pref_auth_token", null);
    	JsonObject json = new JsonObject();
    	json.addProperty("amount", bufferPrice);
    	if(MainBackofficeActivity.loggedEmployee != null){
    		json.addProperty("employee_id", MainBackofficeActivity.loggedEmployee.getCloudId());
    	}
    	json.addProperty("shift_id", MainBackofficeActivity.currentShift.getCloudId());
    	json.addProperty("text", input.toString());
    	json.addProperty("type", typeSelected);
    	long milis = System.currentTimeMillis();
    	// Formats the moment of sending in the device's default time zone, as year-month-day
    	// followed by 24-hour hours:minutes:seconds.
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    	Date resultdate = new Date(milis);
    	json.addProperty("time", sdf.format(resultdate));
    	
        Call<JsonObject> mService = Base.getInterfaceService().setPayinPayout(auth_token, json);
        
        mService.enqueue(new Callback<JsonObject>() {
        	    @Override
        	    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        	    	// A screen left before the answer has no activity to show it in.
        	    	if (!isAdded()) {
        	    		return;
        	    	}
        	    	try{
	        	        JsonObject body = response.body();
	        	        // An err value of 0 counts as success: a confirmation dialog shows and
	        	        // clear() empties the amount. Any other value shows a dialog with the
	        	        // server's msg field.
	        	        if(body.get("err").getAsInt() == 0){
	        	        	new MaterialDialog.Builder(getActivity())
	        	            .title("Vloženo")
	        	            .positiveText("Ok")
	        	            .show();
	        	        	clear();
	        	        }else{
	        	        	new MaterialDialog.Builder(getActivity())
		    	            .title("Vklad / výplata")
		    	            .content("Nastala chyba. Chyba: "+body.get("msg"))
		    	            .positiveText("Ok")
		    	            .show();
	        	        }
        	    	}catch(NullPointerException e){
        	        	// Reached when the body is null, as Retrofit returns for an unsuccessful
        	        	// HTTP status, or when the body has no err field, because get then returns
        	        	// null.
        	        	new MaterialDialog.Builder(getActivity())
        	            .title("Chyba serveru")
        	            .content("Omlouváme se, zkuste to později.")
        	            .positiveText("Ok")
        	            .show();
        	    	}
        	    }
        	    @Override
        	    public void onFailure(Call<JsonObject> call, Throwable t) {
        	        // Called for network errors or a response that could not be parsed; the same
        	        // generic server-error dialog is shown if the fragment is still attached.
        	        call.cancel();
        	        if (!isAdded()) {
        	        	return;
        	        }
        	    	new MaterialDialog.Builder(getActivity())
    	            .title("Chyba serveru")
    	            .content("Omlouváme se, zkuste to později.")
    	            .positiveText("Ok")
    	            .show();
        	    }
        	});
    }


}

/*
 * Drives a four-digit PIN pad inside a MaterialDialog's custom view. The constructor binds ten
 * digit buttons, four step indicators, a confirm button and a cancel text. Each digit click
 * appends to pin through calcAddNumber, which presses one indicator per digit and enables confirm
 * at the fourth. The caller's confirm listener reads the code with getPin and calls clearPin to
 * start over. pin and the view references are static, so every instance shares them and they point
 * at the dialog constructed last.
 */
package com.pelvizo.libs.pos2.utils;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelvizo.libs.pos2.MainBackofficeActivity;
import com.pelvizo.libs.pos2.R;

public class LockScrener{

	MaterialDialog lockDialog;

	static Button confirm;
	static Button step1;
	static Button step2;
	static Button step3;
	static Button step4;
	static Button calc1;
	static Button calc2;
	static Button calc3;
	static Button calc4;
	static Button calc5;
	static Button calc6;
	static Button calc7;
	static Button calc8;
	static Button calc9;
	static Button calc0;
	static TextView cancel;
	static TextView calcclear;

	/**
	 * The constructor does not reset pin, so a leftover value carries into the next dialog until
	 * clearPin runs.
	 */
	static String pin = "";

	public MaterialDialog getLockDialog() {
		return lockDialog;
	}

	public static String getPin() {
		return pin;
	}

	public LockScrener(MaterialDialog dialog, View.OnClickListener onConfirm){

		this.lockDialog = dialog;

		// The dialog must have been built with a custom view that contains all of these ids.
		View v = lockDialog.getCustomView();

		calc1 = (Button) v.findViewById(R.id.button21);
		calc2 = (Button) v.findViewById(R.id.button22);
		calc3 = (Button) v.findViewById(R.id.button23);
		calc4 = (Button) v.findViewById(R.id.button24);
		calc5 = (Button) v.findViewById(R.id.button25);
		calc6 = (Button) v.findViewById(R.id.button26);
		calc7 = (Button) v.findViewById(R.id.button27);
		calc8 = (Button) v.findViewById(R.id.button28);
		calc9 = (Button) v.findViewById(R.id.button29);
		calc0 = (Button) v.findViewById(R.id.button31);
		step1 = (Button) v.findViewById(R.id.button17);
		step2 = (Button) v.findViewById(R.id.button18);
		step3 = (Button) v.findViewById(R.id.button19);
		step4 = (Button) v.findViewById(R.id.button20);
		confirm = (Button) v.findViewById(R.id.button33);
		// confirm is enabled by calcAddNumber at the fourth digit and disabled by clearPin.
		confirm.setOnClickListener(onConfirm);
		cancel = (TextView) v.findViewById(R.id.textView38);
		cancel.setOnClickListener(cancelListener);

		// handlerLoginPost and cancelListener are instance field initializers, so they already
		// exist when this body runs.
		calc1.setOnClickListener(handlerLoginPost);
		calc2.setOnClickListener(handlerLoginPost);
		calc3.setOnClickListener(handlerLoginPost);
		calc4.setOnClickListener(handlerLoginPost);
		calc5.setOnClickListener(handlerLoginPost);
		calc6.setOnClickListener(handlerLoginPost);
		calc7.setOnClickListener(handlerLoginPost);
		calc8.setOnClickListener(handlerLoginPost);
		calc9.setOnClickListener(handlerLoginPost);
		calc0.setOnClickListener(handlerLoginPost);

	}

	View.OnClickListener handlerLoginPost = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Beeps on every digit press, even when four digits are already entered and the press
			// is ignored.
			MainBackofficeActivity.beep();
			if(pin.length()<4) {
				// Compares v against the static buttons by identity, so only views of the most
				// recently constructed instance match.
				if(v == calc1)
					calcAddNumber("1");
				else if(v == calc2)
					calcAddNumber("2");
				else if(v == calc3)
					calcAddNumber("3");
				else if(v == calc4)
					calcAddNumber("4");
				else if(v == calc5)
					calcAddNumber("5");
				else if(v == calc6)
					calcAddNumber("6");
				else if(v == calc7)
					calcAddNumber("7");
				else if(v == calc8)
					calcAddNumber("8");
				else if(v == calc9)
					calcAddNumber("9");
				else if(v == calc0)
					calcAddNumber("0");
			}
		}
	};

	View.OnClickListener cancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			MainBackofficeActivity.beep();
			// Dismisses the dialog without clearing pin.
			lockDialog.dismiss();
		}
	};

	public void calcAddNumber(String val){
		pin += val;
		// The new length picks the indicator. For example, pin "12" plus "3" gives length 3 and
		// presses step3. Beyond four digits no case matches, though pin still grows when this
		// method is called directly.
		switch (pin.length()){
			case 1:
				step1.setPressed(true);
				break;
			case 2:
				step2.setPressed(true);
				break;
			case 3:
				step3.setPressed(true);
				break;
			case 4:
				step4.setPressed(true);
				confirm.setEnabled(true);
				break;
		}
	}

	/**
	 * Resets the pin and all four indicators, and disables confirm again.
	 */
	public void clearPin(){
		confirm.setEnabled(false);
		pin = "";
		step1.setPressed(false);
		step2.setPressed(false);
		step3.setPressed(false);
		step4.setPressed(false);
	}

}

/*
 * OK handler for the operator code prompt.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.DialogInterface;
import android.widget.EditText;

/**
 * Stores the operator code typed in the prompt and has the service register with it.
 */
final class OperatorCodeOkListener implements DialogInterface.OnClickListener
{
	/** Stores a reference to the outer class. */
	final SplashScreen activity;

	/** The operator code field. */
	final EditText input;

	OperatorCodeOkListener(SplashScreen activity, EditText input)
	{
		this.activity = activity;
		this.input = input;
	}

	public final void onClick(DialogInterface dialog, int which)
	{
		// commit writes synchronously, so the code is stored before restartSipProvider runs; an
		// empty field stores an empty code.
		activity.prefs.edit().putString("op_code", input.getText().toString()).commit();
		activity.restartSipProvider();
	}
}

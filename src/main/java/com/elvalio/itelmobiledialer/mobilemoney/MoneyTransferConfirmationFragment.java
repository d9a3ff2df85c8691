/*
 * Shows a summary of the pending mobile money transfer and gates it behind a password prompt.
 * onCreateView fills the page from the static MoneyTransferActivity.transferRequest and
 * transferQuote, so both must be set before this fragment's view is created. It also builds the
 * password dialog and hands itself to ConfirmButtonClickListener, BackButtonClickListener and
 * PasswordOkClickListener. Those listeners reach back into its package-visible dialog, input,
 * error view, alert builder and handler. The static progressDialog is shared with
 * PasswordOkClickListener, which creates it, and TransactionTimeoutRunnable, which dismisses it.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvalio.mobiledialer.star_net.star_gold.R;

public final class MoneyTransferConfirmationFragment extends Fragment
{
  private Button confirmButton;
  private Button backButton;

  private Button okButton;
  /**
   * Built once per view creation and reused on every confirm press rather than recreated.
   */
  Dialog passwordDialog;
  /**
   * Replaced by each listener that raises an alert, so it holds only the most recent builder.
   */
  AlertDialog.Builder alertBuilder;
  private Context context;

  private TextView countryNameView;
  private TextView confirmationMessageView;
  private TextView accountTypeView;
  private TextView transactionTypeView;
  private TextView transactionNumberView;
  private TextView amountView;
  private TextView totalCostView;
  private TextView smsCostView;
  private TextView amountLabel;
  private TextView notificationNumberView;
  private LinearLayout smsCostHolder;
  private LinearLayout notificationNumberHolder;
  /**
   * Static so the timeout runnable can check whether the processing dialog is still up; it stays
   * null until a correct password is entered.
   */
  public static ProgressDialog progressDialog;
  TextView errorMessageView;
  EditText passwordInput;
  /**
   * Created in onCreateView; PasswordOkClickListener schedules the 60 second transaction timeout
   * on it.
   */
  Handler handler;



  @Override
  public final View onCreateView(final LayoutInflater inflater, final ViewGroup group, final Bundle bundle)
  {
    View layout = inflater.inflate(R.layout.money_transfer_confirmation_page_layout, group, false);
    handler = new Handler();
    countryNameView = (TextView)layout.findViewById(R.id.country_name);
    confirmationMessageView = (TextView)layout.findViewById(R.id.money_transfer_confirmation_message_holder);
    transactionTypeView = (TextView)layout.findViewById(R.id.transaction_type);
    accountTypeView = (TextView)layout.findViewById(R.id.account_type);
    transactionNumberView = (TextView)layout.findViewById(R.id.transaction_number);
    amountView = (TextView)layout.findViewById(R.id.amount);
    totalCostView = (TextView)layout.findViewById(R.id.total_cost);
    smsCostView = (TextView)layout.findViewById(R.id.sms_cost);
    smsCostHolder = (LinearLayout)layout.findViewById(R.id.sms_cost_holder);
    notificationNumberView = (TextView)layout.findViewById(R.id.notification_number);
    notificationNumberHolder = (LinearLayout)layout.findViewById(R.id.notification_number_holder);
    confirmButton = (Button)layout.findViewById(R.id.confirm_button);
    confirmButton.setOnClickListener(new ConfirmButtonClickListener(this));
    backButton = (Button)layout.findViewById(R.id.back_button);
    backButton.setOnClickListener(new BackButtonClickListener(this));
    // Cancelable and closed by an outside touch, so dismissing it abandons the confirmation before
    // the OK handler runs.
    passwordDialog = new Dialog(this.getActivity(), R.style.ThemeTransparent);
    passwordDialog.setContentView(this.getActivity().getLayoutInflater().inflate(R.layout.money_transfer_password_verfication_layout, null));
    passwordDialog.setCancelable(true);
    passwordDialog.setCanceledOnTouchOutside(true);
    errorMessageView = (TextView)passwordDialog.findViewById(R.id.error_message_holder);
    passwordInput = (EditText)passwordDialog.findViewById(R.id.confirmation_password);
    okButton = (Button)passwordDialog.findViewById(R.id.ok_button);
    okButton.setOnClickListener(new PasswordOkClickListener(this));
    amountLabel = (TextView)layout.findViewById(R.id.amount_label);
    transactionTypeView.setText(MoneyTransferActivity.transferRequest.transactionType);
    accountTypeView.setText(MoneyTransferActivity.transferRequest.accountType);
    transactionNumberView.setText(MoneyTransferActivity.transferRequest.transactionNumber);
    amountView.setText(MoneyTransferActivity.transferRequest.amount);
    totalCostView.setText(MoneyTransferActivity.transferQuote.totalCost);
    // An empty notification number means no SMS notice, so both the number row and the SMS cost
    // row are hidden instead of showing blank values.
    if (MoneyTransferActivity.transferRequest.notificationNumber.length() > 0)
    {
      notificationNumberView.setText(MoneyTransferActivity.transferRequest.notificationNumber);
      smsCostView.setText(MoneyTransferActivity.transferQuote.smsCost);
    }
    else {
      notificationNumberHolder.setVisibility(View.GONE);
      smsCostHolder.setVisibility(View.GONE);
    }
    confirmationMessageView.setText(MoneyTransferActivity.transferQuote.confirmationMessage);
    // Translates the request's country code into a display name from the host activity's country
    // list; an unknown code leaves the field empty.
    countryNameView.setText(findDisplayName(MoneyTransferActivity.transferRequest.countryCode));
    // Builds the label from the amount string and the account currency; for example, "Amount" with
    // "EUR" reads "Amount (EUR)".
    amountLabel.setText(String.format("%s (%s)", new Object[] { getString(R.string.amount), MoneyTransferActivity.connection.account.currency }));

    context = this.getActivity();
    return layout;
  }

  // Returns the name of the entry whose code matches the input, or "" if none does.
  private String findDisplayName(String input)
  {
    // Linear scan that returns the first matching entry; getActivity must be a
    // MoneyTransferActivity, or the cast throws ClassCastException.
    for (int i = 0; i < ((MoneyTransferActivity)getActivity()).countries.size(); i++)
    {
      String code = ((MoneyTransferActivity)getActivity()).countries.get(i).getCode();

      if (code.equals(input))
      {
        return ((MoneyTransferActivity)getActivity()).countries.get(i).getName();
      }
    }

    return "";
  }
}

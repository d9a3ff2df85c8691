/*
 * Shows one contact's details: name, phone numbers, favourite star and a photo band the user can
 * drag open. onCreate reads the contact from the intent extras, loads numbers and photo through
 * ContactUtils, and registers the dialpad receiver that onDestroy unregisters. The photo is scaled
 * to the display width and cropped to a middle band. Downward scrolls widen the band in 5 dp
 * steps, and lifting the finger snaps back to the first crop. The call, SMS and IMS buttons
 * broadcast the cleaned phoneNumber and finish the activity.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.util.AppStateTracker;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

public class ShowDetailsActivity extends Activity
        implements GestureDetector.OnGestureListener, View.OnClickListener {
    ListView phoneNumberList;
    LinearLayout optionsLayout;

    private ImageButton favouriteButton;
    private ImageButton callButton;
    private ImageView contactImageView;
    private ImageButton smsButton;
    private ImageButton imsButton;

    private String contactName;
    private String lookupKey;
    /**
     * Package-visible and starts empty; onClick strips it to digits before broadcasting it.
     */
    String phoneNumber;
    Long contactId;
    /**
     * Rows cut from both the top and the bottom of originalBitmap when cropping; the shown band is
     * originalBitmap's height minus twice this value.
     */
    private int imageOffsetY;
    private float scaledHeight;
    private float displayWidth;
    private float displayHeight;
    /**
     * Holds the full scaled photo after onCreate; each scroll crops from it, while croppedBitmap
     * keeps the first crop for the reset on ACTION_UP.
     */
    private Bitmap originalBitmap;
    private Bitmap croppedBitmap;
    private boolean isScrolling;
    private LinearLayout detailsLayout;
    private Handler uiHandler;

    private GestureDetector gestureDetector;

    public ShowDetailsActivity()
    {
        favouriteButton = null;
        contactName = null;
        lookupKey = null;
        contactId = null;
        phoneNumber = "";
        optionsLayout = null;
        detailsLayout = null;
        callButton = null;
        smsButton = null;
        imsButton = null;
        originalBitmap = null;
        croppedBitmap = null;
        isScrolling = false;
        dialpadReceiver = new DialpadReceiver(this);
    }

    private BroadcastReceiver dialpadReceiver;

    @Override
    @SuppressLint({"NewApi"})
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phonebook_show_details);

        uiHandler = new Handler(getMainLooper());
        contactName = getIntent().getStringExtra("name");
        contactId = Long.valueOf(getIntent().getLongExtra("_id", -1L));
        lookupKey = getIntent().getStringExtra("lookup");

        optionsLayout = (LinearLayout)findViewById(R.id.show_options_layout);
        callButton = ((ImageButton)optionsLayout.findViewById(R.id.call_button));
        callButton.setOnClickListener(this);

        smsButton = ((ImageButton)optionsLayout.findViewById(R.id.sms_button));
        smsButton.setOnClickListener(this);

        imsButton = ((ImageButton)optionsLayout.findViewById(R.id.ims_button));
        imsButton.setOnClickListener(this);

        // The options panel starts hidden; onBackPressed hides it again and re-enables clicks on
        // the number list.
        optionsLayout.setVisibility(View.GONE);

        detailsLayout = ((LinearLayout)findViewById(R.id.show_details));

        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));

        favouriteButton = ((ImageButton)findViewById(R.id.fav));
        favouriteButton.setOnClickListener(new FavouriteClickListener(this));

        updateFavouriteState();
        ArrayList phoneNumbers = ContactUtils.getPhoneNumbers(this, contactId + "");

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        // Display.getSize exists from API 13; older devices fall back to getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(size);
            displayWidth = size.x;
            displayHeight = size.y;
        } else {
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
        }

        gestureDetector = new GestureDetector(this, this);

        contactImageView = ((ImageView)findViewById(R.id.contact_image));
        // 160 dp in pixels, for example 320 px at 320 dpi; this is the height of the photo band at
        // rest.
        int initialHeight = (int)dpToPixels(160.0F, this);

        contactImageView.setMinimumHeight(initialHeight);

        Uri imageUri = ContactUtils.getContactPhotoUri(this, contactId.longValue());
        BufferedInputStream imageStream = null;

        // Without a photo URI, or later when decoding yields null, the placeholder picture is
        // loaded so a bitmap is available for scaling.
        if (imageUri == null) {
            originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
        } else {
            try {
                imageStream = new BufferedInputStream(getContentResolver().openInputStream(imageUri));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            originalBitmap = BitmapFactory.decodeStream(imageStream);
            try {
                if (imageStream != null)
                    imageStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (originalBitmap == null) {
                originalBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pic_phonebook_no_image);
            }
        }

        float bitmapWidth = originalBitmap.getWidth();
        float bitmapHeight = originalBitmap.getHeight();

        // Keeps the aspect ratio at full width; for example, a 400x300 photo on a 720 px wide
        // display gives 300*720/400 = 540 px.
        scaledHeight = bitmapHeight * displayWidth / bitmapWidth;

        originalBitmap = Bitmap.createScaledBitmap(originalBitmap, (int)displayWidth, (int)scaledHeight, false);
        // Crops an equal margin top and bottom to leave a 160 dp band: with 540 px and a 320 px
        // band, (540-320)/2 = 110, so 110 rows go from each end and 320 remain.
        imageOffsetY = (int)((scaledHeight - dpToPixels(160.0F, this)) / 2.0F);

        // A photo shorter than the band gives a negative margin, clamped to 0 so the whole photo
        // is used.
        if (imageOffsetY <= 0) {
            imageOffsetY = 0;
        }

        croppedBitmap = Bitmap.createBitmap(originalBitmap, 0, imageOffsetY, originalBitmap.getWidth(), originalBitmap.getHeight() - imageOffsetY * 2);

        contactImageView.setImageBitmap(croppedBitmap);

        TextView nameView = (TextView)findViewById(R.id.display_name);
        phoneNumberList = (ListView)findViewById(R.id.phoneno);

        nameView.setText(contactName);
        phoneNumberList.setAdapter(new PhoneNumberAdapter(this, this, phoneNumbers));
    }

    @Override
    protected void onUserLeaveHint()
    {
        super.onUserLeaveHint();
        // Pairs with onResume to tell AppStateTracker when the user moves away from or returns to
        // this screen.
        AppStateTracker.markBackground();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        AppStateTracker.markForeground();
    }

    /**
     * Sets the star from ContactUtils.isFavourite; any exception is logged and shown as not
     * favourite.
     */
    final void updateFavouriteState()
    {
        boolean isFavourite;

        try {
            isFavourite = ContactUtils.isFavourite(this, contactId + "");
        } catch (Exception e) {
            Log.e("ShowDetailsActivity", "Could not load favourite data. cause (" + e.getMessage() + ")");
            isFavourite = false;
        }

        if (isFavourite)
            favouriteButton.setBackgroundResource(android.R.drawable.btn_star_big_on);
        else
            favouriteButton.setBackgroundResource(android.R.drawable.btn_star_big_off);
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes the options panel and makes the number list clickable again; only a
        // second back leaves the activity.
        if (optionsLayout.getVisibility() == View.VISIBLE) {
            optionsLayout.setVisibility(View.GONE);
            phoneNumberList.setClickable(true);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view)
    {
        // Removes every non-digit; for example, "+1 (555) 010-2030" becomes "15550102030".
        phoneNumber = phoneNumber.replaceAll("\\D", "");

        // Each button sends its own extra key (startims, startcall or startsms) and then finishes
        // the activity.
        switch (view.getId())
        {
            case R.id.ims_button:
                sendDialerIntent("startims", phoneNumber);
                finish();
                Log.d("Call", phoneNumber);
                break;
            case R.id.call_button:
                sendDialerIntent("startcall", phoneNumber);
                finish();
                Log.d("Call", phoneNumber);
                break;
            case R.id.sms_button:
                sendDialerIntent("startsms", phoneNumber);
                finish();
                Log.d("Call", phoneNumber);
        }
    }

    /**
     * Broadcasts locally with the action as the extra key and the number as its value, so one
     * intent carries both the requested action and the number.
     */
    private void sendDialerIntent(String action, String phoneNumber)
    {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra(action, phoneNumber);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Lifting the finger after a drag restores the first margin and crop, undoing any widening
        // from onScroll.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            Log.d("Debug", "on Up");
            if (isScrolling) {
                isScrolling = false;
                imageOffsetY = ((int)((scaledHeight - dpToPixels(160.0F, this)) / 2.0F));
                contactImageView.setImageBitmap(croppedBitmap);
            }

        }

        // Every event, including ACTION_UP, is still passed to the gesture detector, which drives
        // onScroll.
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e)
    {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
        // Only downward drags (negative distanceY) widen the band, by 5 dp per event. At 320 dpi
        // that is 10 px, so a 110 px margin becomes 100 and the band grows from 320 to 340 px.
        // Upward drags change nothing.
        isScrolling = true;
        int displacementY = (int)dpToPixels(5.0F, this);

        // Stops once the margin is below one step, so it never goes negative.
        if ((distanceY < 0.0F) && (imageOffsetY >= displacementY)) {
            imageOffsetY -= displacementY;
            contactImageView.setImageBitmap(Bitmap.createBitmap(originalBitmap, 0, imageOffsetY, originalBitmap.getWidth(), originalBitmap.getHeight() - imageOffsetY * 2));
        }

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e)
    {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e)
    {
        return true;
    }

    private static float dpToPixels(float dpMeasure, Context context) {
        float deviceDensity = context.getResources().getDisplayMetrics().densityDpi;
        // Multiplies dp by densityDpi over the 160 dpi baseline; for example, 5 dp at 240 dpi is
        // 240/160*5 = 7.5 px. Results under 1 become 1.
        float pixelsMeasure = deviceDensity / DisplayMetrics.DENSITY_DEFAULT * dpMeasure;

        return pixelsMeasure < 1.0F ? 1.0F : pixelsMeasure;
    }
}

/*
 * Runs as a long-lived Android service that owns the SIP session and drives registration. It
 * places VoIP, video and call-through calls, stores incoming chat messages and sends status to the
 * screens as local broadcasts. onCreate sets things up in a fixed order: audio, notifier, the
 * static instance, the call store, a background HandlerThread behind workerHandler, preferences,
 * system receivers and observers, wake and Wi-Fi locks, then startRegistration. Slow work is
 * posted to workerHandler or started on its own thread, while screen updates go out on a few fixed
 * actions (dialpad, dialer, splash, message, signup). If the screen is off when the service
 * starts, an exact alarm three minutes later sends pauseIntent back to onStartCommand, which posts
 * StopRegistrationTask. onDestroy undoes each registration and releases the locks.
 */
package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.calllog.CallLogObserver;
import com.elvalio.itelmobiledialer.data.CallHistoryManager;
import com.elvalio.itelmobiledialer.data.CallThroughState;
import com.elvalio.itelmobiledialer.data.ChatMessage;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivity;
import com.elvalio.itelmobiledialer.dialer.SignupActivityWithSMS;
import com.elvalio.itelmobiledialer.ims.SendMessageActivity;
import com.elvalio.itelmobiledialer.media.AudioController;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.sms.NewSMSActivity;
import com.elvalio.itelmobiledialer.topup.TopUpClient;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ImageFileUtils;
import com.elvalio.itelmobiledialer.util.NumberFormatter;
import com.elvalio.itelmobiledialer.util.Notifier;
import com.elvalio.itelmobiledialer.util.ServiceHelper;
import com.elvalio.itelmobiledialer.video.IncomingVideoCallAcitivity;
import com.elvalio.itelmobiledialer.video.OutgoingVideoCallerAcitivity;
import com.elvalio.itelmobiledialer.video.VideoSupport;
import com.elvalio.mobiledialer.star_net.star_gold.R;

import java.util.ArrayList;
import java.util.List;

public class DialerService extends Service {
    /**
     * Cleared in onDestroy; startRegistration reads it, and while it is false a missing network
     * makes the splash report it instead of starting registration.
     */
    public static volatile boolean isRunning = false;
    public static volatile ServiceHelper serviceHelper = null;
    public static String appVersion = null;
    /**
     * Set in onCreate and cleared in onDestroy; callFinished stops the service through this
     * reference, so it only points at a live service between those two calls.
     */
    static DialerService instance = null;
    public static volatile boolean ready = true;
    public static volatile boolean busy = false;
    public static Object registerLock = new Object();
    /**
     * Reset in onCreate and set by onStunProcessed the first time it finds no login, so the signup
     * screen is opened at most once per service instance.
     */
    public static boolean signupShown = false;
    public static boolean pending = false;
    static boolean stopped = false;
    SIPProvider sipProvider;
    /**
     * Set together with clearing directDialAllowed when placeCallThrough dials out.
     */
    public static boolean callThroughActive = false;
    public static Object stateLock = new Object();
    public static volatile List pendingMessages = new ArrayList<>();
    CallHistoryManager db;
    /**
     * Bound in onCreate to the background HandlerThread's looper; every task this class posts runs
     * there one at a time, in posting order, off the main thread.
     */
    WorkerHandler workerHandler = null;
    private final IBinder binder = new LocalBinder(this);
    SharedPreferences prefs;
    StunInfo stunInfo;
    private CallLogObserver callLogObserver;
    private ContentResolver resolver;
    AudioController audio;
    private PowerManager.WakeLock cpuLock;
    private WifiManager.WifiLock wifiLock;
    private String operatorName;
    private String operatorWebsite;
    private Notifier notifier;
    private CallStateListener callStateListener = new CallStateListener(this);
    private RegistrationTask registrationTask = new RegistrationTask(this);
    private ArrayList pendingList = null;
    AlarmManager alarmManager = null;
    /**
     * Wraps an intent back to this service carrying the stop_registration_and_unpublish extra;
     * schedulePause arms it and onStartCommand turns it into a StopRegistrationTask.
     */
    PendingIntent pauseIntent = null;
    /**
     * Listens for the app's own outgoing-call action, which placeCallThrough broadcasts just
     * before dialing.
     */
    BroadcastReceiver dialerCallReceiver = new OutgoingCallReceiver(this);
    private BroadcastReceiver connectivityReceiver =new ConnectivityReceiver(this);
    public static boolean directDialAllowed = true;
    /** The dialpad's last status text and balance, shown again when the dialpad opens. */
    public static String dialpadStatus = "", dialpadBalance = "";

    Runnable refreshTask = new RefreshTask(this);
    Runnable signOutTask = new SignOutTask(this);
    Runnable pollTask = new PollTask(this);
    Runnable stopTask = new StopTask(this);
    private BroadcastReceiver screenReceiver = new ScreenReceiver(this);
    private BroadcastReceiver guiReceiver = new GuiIntentReceiver(this);
    private CallThroughState callThroughState = new CallThroughState();
    long lastRetryTime = 0;
    long lastPauseTime = 0;
    long retryDelay = 2000;
    
    private final ContentObserver contactsObserver = new ContactsObserver(this);
    
    private BroadcastReceiver newOutgoingCallReceiver = new NewOutgoingCallReceiver(this);
    private BroadcastReceiver shutdownReceiver = new ShutdownReceiver(this);
    /**
     * One shared runnable: handleIncomingMessage fills it with setMessage and then posts it to the
     * worker thread.
     */
    MessageNotifier messageNotifier = new MessageNotifier(this);

    /**
     * Set only at the end of onStunProcessed, after the splash and dialer have been sent their
     * notices.
     */
    boolean stunProcessed = false;

    // Unregisters and stops the service unless a call is in progress
    static void pauseRegistration(DialerService service) {
        // Does nothing when there is no provider or SIPProvider.callInProgress is set, so a pause
        // alarm that fires during a call leaves the service running.
        if (service.sipProvider != null && !SIPProvider.callInProgress) {
            Log.d("DialerService", "Pausing registration...");
            service.sipProvider.stopRegistration();
            service.sipProvider.setRegistrationStatus(0);
            service.sipProvider.unpublish();
            service.updateRegistrationImage(false);
            // Code 2 maps to the unregistered text in getStatusText, and the empty balance blanks
            // the dialpad figure.
            service.updateDisplayStatus(service.getStatusText(2));
            service.updateBalance("");
            try {
                // The thread waits 500 ms after unpublishing before the static registered and
                // published flags are cleared; an interruption is only printed and the sequence
                // carries on.
                Thread.sleep(500);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SIPProvider.registered = false;
            SIPProvider.published = false;
            // The splash and message listeners both get an exit extra, then after a further 250 ms
            // the service asks to stop itself.
            Intent splashIntent = new Intent("splash_intent");
            splashIntent.putExtra("exit", "exit");
            LocalBroadcastManager.getInstance(service).sendBroadcast(splashIntent);
            Intent messageIntent = new Intent("com.elvalio.itelmobiledialer.messageintent");
            messageIntent.putExtra("exit", "exit");
            LocalBroadcastManager.getInstance(service).sendBroadcast(messageIntent);
            try {
                Thread.sleep(250);
            } catch (Exception e) {
                e.printStackTrace();
            }
            service.stopSelf();
        }
    }

    static void openChat(DialerService service, String number) {
        // The chat screen opens only when STUN info allows IM and SIP is registered; otherwise a
        // long toast names which of the two is missing. The number is formatted against the
        // account username before it is passed on.
        if (!service.stunInfo.IM) {
            Toast.makeText(service, R.string.im_not_available, Toast.LENGTH_LONG).show();
        } else if (!SIPProvider.registered) {
            Toast.makeText(service, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else {
            Intent chatIntent = new Intent(service, SendMessageActivity.class);
            chatIntent.putExtra("number", ImageFileUtils.formatNumber(number, service.getUsername()));
            chatIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(chatIntent);
        }
    }

    static void startBackgroundThread(DialerService service) {
        new BackgroundThread(service).start();
    }

    /**
     * Blanks the dialpad balance first so the old figure is not shown while reRegister runs; with
     * no provider, only the balance is cleared.
     */
    static void resetBalanceAndReRegister(DialerService service) {
        service.updateBalance("");
        if (service.sipProvider != null) {
            service.sipProvider.reRegister();
        }
    }

    /**
     * instance is set before ServiceInitializer runs and before the call store is fetched, since
     * both receive this service. prefs is loaded before startRegistration, whose getOpCode reads
     * it.
     */
    @Override
    public void onCreate() {
        audio = new AudioController(this);       
        signupShown = false;
        notifier = Notifier.getInstance(this);
        notifier.attach(this);
        instance = this;
        new ServiceInitializer(this).initialize();
        try {
            // A missing package only prints the stack trace and leaves appVersion null.
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        db = CallHistoryManager.getInstance(instance);

        // Background-priority thread; its looper is what makes workerHandler's tasks run off the
        // main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        workerHandler = new WorkerHandler(thread.getLooper());
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        new InitTask(this).execute();
        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent stopIntent = new Intent(this, DialerService.class);
        stopIntent.putExtra("stop_registration_and_unpublish", "");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code.
        // schedulePause cancels this exact object before setting a new alarm, so at most one pause
        // is pending.
        pauseIntent = PendingIntent.getService(this, 9478, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Follows telephony call state changes until onDestroy switches the listener to
        // LISTEN_NONE.
        telMan.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        // register receivers
        LocalBroadcastManager.getInstance(this).registerReceiver(guiReceiver,
                new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
        // The system outgoing-call, app outgoing-call, shutdown and screen on/off receivers are
        // each unregistered again in onDestroy.
        registerReceiver(newOutgoingCallReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));
        registerReceiver(dialerCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
        registerReceiver(shutdownReceiver, new IntentFilter(Intent.ACTION_SHUTDOWN));
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenFilter);
        // Watches the whole contacts tree (descendants included) until onDestroy removes the
        // observer.
        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactsObserver);
        
        // Depending on network and operator code, this may only message the splash rather than
        // start registering.
        startRegistration();

        resolver = getContentResolver();

        // The call-log observer shares callThroughState with placeCallThrough, which fills in
        // number, time and state 3 before dialing.
        callLogObserver = new CallLogObserver(new Handler(), this, callThroughState);
		resolver.registerContentObserver(Uri.parse("content://call_log/calls"), true, callLogObserver);
		//for connectivity
		IntentFilter filter =new IntentFilter();
		filter.addAction(android.net.ConnectivityManager.CONNECTIVITY_ACTION);		
		registerReceiver(connectivityReceiver, filter);		
		 
		PowerManager pm = (PowerManager)getSystemService(POWER_SERVICE);
	    try{
	    // A partial wake lock keeps the CPU running while the screen is off. A failure to create
	    // or acquire either lock is only logged and leaves the field null or unheld; onDestroy
	    // checks both before releasing.
	    cpuLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileDialer");
	    cpuLock.acquire();
	    }catch(Exception e){
		    Log.e("MobileDialer", "CpuLock: ", e);
	    }
	    try{
		WifiManager wifiMgr = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiMgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "MobileDialer");
	    wifiLock.acquire();
	    }catch(Exception e){
		    Log.e("MobileDialer", "WifiLock: ", e);
	    }
	    // KeepAliveTask runs on its own plain thread, not on workerHandler.
	    new Thread(new KeepAliveTask(this)).start();
        // Video is enabled and its settings are read from prefs only when the device supports it;
        // otherwise a toast says so each time the service is created.
        if(VideoSupport.isSupported() == true)
        {
        	VideoSupport.enabled = true;
        	VideoSupport.loadSettings(prefs);
        }
        else {
        	VideoSupport.enabled = false;
            Toast.makeText(this, R.string.video_calling_is_not_supported, Toast.LENGTH_LONG).show();
        	
        }
    }

    /**
     * Handles the two extras the service receives, then checks the screen. START_STICKY asks the
     * system to recreate the service after it is killed, and such a restart delivers a null
     * intent, which the first check covers.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
        	if(intent.getExtras() != null){
	            if (intent.hasExtra("stop_registration_and_unpublish")) {
	                // Posted rather than run inline, so unregistering happens on the worker thread
	                // in order with other queued work.
	                workerHandler.post(new StopRegistrationTask(this));
	            }
	            if (intent.hasExtra("got_push")) {
	                // PushReceivedTask is queued for the worker thread while
	                // GCMMessageReceiver.processIntent handles the same intent here on the calling
	                // thread.
	                workerHandler.post(new PushReceivedTask(this));
	                GCMMessageReceiver.processIntent(intent); 
	            }
        	}
        }
        boolean isScreenOn;
        // From API 20 the screen counts as on if any display is not in STATE_OFF; older releases
        // ask PowerManager. For example, a phone whose single display is off gives false and arms
        // the pause alarm.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT_WATCH){
            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
            isScreenOn = false;
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    isScreenOn = true;
                    break;
                }
            }
        }else{
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            isScreenOn = powerManager.isScreenOn();
        }
        if (!isScreenOn) {
            Log.d("DialerService", "Screen is off. scheduling PauseRegistration");
            schedulePause();
        }
        return START_STICKY;
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * RootActivity is flagged and isRunning cleared first. Then every listener, receiver and
     * observer registered in onCreate is removed, the locks are released if held, and
     * releaseResources closes the call store.
     */
    @Override
    public void onDestroy() {
        RootActivity.serviceDestroyed  = true;
    	isRunning = false;
    	stopForeground(true);

        resolver.unregisterContentObserver(callLogObserver);

        // Cleared so static code no longer reaches this destroyed service.
        instance = null;

        TelephonyManager telMan = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        telMan.listen(callStateListener, PhoneStateListener.LISTEN_NONE);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(guiReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(newOutgoingCallReceiver);
        unregisterReceiver(shutdownReceiver);
        unregisterReceiver(dialerCallReceiver);
        unregisterReceiver(screenReceiver);
        getApplicationContext().getContentResolver().unregisterContentObserver(contactsObserver);
        if (wifiLock != null)
            if (wifiLock.isHeld()) wifiLock.release();
        if (cpuLock != null)
            if (cpuLock.isHeld()) cpuLock.release();
        releaseResources();

        super.onDestroy();
    }

    /**
     * Removing the app's task releases the call store and asks the service to stop; onDestroy also
     * calls releaseResources when it follows.
     */
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("onTaskRemoved called");
        super.onTaskRemoved(rootIntent);
        releaseResources();
        stopSelf();
    }

    /**
     * Taking messages from workerHandler's pool makes sendToWorker deliver them to the same
     * handler; a null message is ignored.
     */
    public final Message newMessage() {
        return workerHandler.obtainMessage();
    }

    public final void sendToWorker(Message message) {
        if (message != null)
            workerHandler.sendMessage(message);
    }

    /**
     * Synchronized on the service so concurrent callers cannot interleave these checks. The
     * network test applies only while isRunning is false. An operator code shorter than two
     * characters, including none saved, makes the splash ask for one: "7" asks, "12" goes on to
     * registrationTask on a new thread.
     */
    final synchronized void startRegistration() {
        if (!isRunning && !ImageFileUtils.isNetworkAvailable(this)) {
            sendSplashBroadcast("newtork_unavialble", "");
        } else if (getOpCode().length() < 2) {
            requestOperator();
        } else {
            new Thread(registrationTask).start();
        }
    }

    /**
     * Cancels any pending pause alarm, then sets one 180000 ms (three minutes) ahead on the
     * elapsed-realtime clock and wakes the device. From KitKat on, set may be batched, so setExact
     * is used. Repeated calls push the pause back rather than stacking alarms.
     */
    public final void schedulePause() {
        if (alarmManager != null) {
            alarmManager.cancel(pauseIntent);
            Log.d("AlarmManager", "Registration cancelled");
        }
        if (alarmManager != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000,
						pauseIntent);
			}else {
				alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000,
						pauseIntent);
			}
        	Log.d("DialerService", "PauseRegistration scheduled");
        }
    }

    /**
     * OutgoingCallThread starts first. callType 0, set by dialNumber, shows the voice call screen,
     * and any other value shows the outgoing video screen with the provider's codec type as text.
     * With no provider the thread still starts but no screen opens.
     */
    final void placeVoipCall(String number) {
        Log.i("MobileDialer", number);
        new OutgoingCallThread(this, number).start();
        if (sipProvider != null){
        	if(sipProvider.callType == 0){
        		showCallScreen("outgoing", number);
        	} else {
        		launchVideoCall("outgoing", number, SIPProvider.getVideoCodecType() +"");
        	}
        }
    }
    
    /**
     * The incoming branch passes codecType to the incoming video screen. The other branch opens
     * the outgoing screen without it and saves homekeyexit as false first, as showCallScreen does.
     */
    public final void launchVideoCall(String state,String number,String codecType)
    {    	
    	if(state == "incoming")
    	{
    		Intent i = new Intent(this, IncomingVideoCallAcitivity.class);
        	i.putExtra("from_dialer", state);
        	i.putExtra("number", number);
        	i.putExtra("codec_type", codecType);
        	i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(i);
    	}else
    	{
    		Intent i = new Intent(this, OutgoingVideoCallerAcitivity.class);
        	i.putExtra("from_dialer", state);
        	i.putExtra("number", number);
        	i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	prefs.edit().putBoolean("homekeyexit", false).commit();
        	startActivity(i);        	
    	 }
    }

    /**
     * Acts only when STUN info enables call-through. It records number, time and state 3 for the
     * call-log observer, marks call-through active, blocks direct dial, broadcasts the
     * outgoing-call action, then dials the formatted tel: URI with ACTION_CALL after 300 ms on the
     * worker thread.
     */
    final void placeCallThrough(String number) {
    if (stunInfo.CALLTHROUGH){
    	callThroughState.number = number;
        callThroughState.time = System.currentTimeMillis();
        callThroughState.state = 3;
        callThroughActive = true;
        directDialAllowed = false;
        Intent callThroughCall = new Intent(Intent.ACTION_CALL);
        Uri callThroughNumber = Uri.parse("tel:" + NumberFormatter.format(number, prefs));
        sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
        callThroughCall.setData(callThroughNumber);
        callThroughCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        workerHandler.postDelayed(new DelayedCallTask(this, callThroughCall), 300);
    	}
    }

    /**
     * Needs sipProvider and its switchAddress already set; passes the resolved switch host address
     * and the top-up port from STUN info along with the saved login.
     */
    public final void openTopUp() {
        TopUpClient.start(getUsername(), getPassword(), sipProvider.switchAddress.getAddress().getHostAddress(),
                stunInfo.mobileTopUpServerPort);
    }

    /**
     * Releases and closes the shared call store, then hands the rest to CleanupThread, so part of
     * the cleanup continues after this method returns.
     */
    final  void releaseResources() {
    	CallHistoryManager.getInstance(this).release();
    	CallHistoryManager.getInstance(this).close();
        new CleanupThread(this).start();

    }

    /**
     * homekeyexit is written with commit, a synchronous write, before the call activity starts.
     */
    public final void showCallScreen(String state, String number) {
        Intent callIntent = new Intent(this, CallFrameGUIActivity.class);
        callIntent.putExtra("from_dialer", state);
        callIntent.putExtra("number", number);
        callIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        prefs.edit().putBoolean("homekeyexit", false).commit();
        startActivity(callIntent);
    }
    
    public final void handleIncomingMessage(String msgid, com.elvalio.itelmobiledialer.newMessaging.Message msg) {
        
        // An unknown group is added with status 0 and subscribed to before its message is stored.
        if (msg.getGroupId().length() != 0 && !db.groupExists(msg.getGroupId())){
            db.addGroup(msg.getGroupId(), msg.getGroupName(), msg.getGroupMembers(), 0);
            sipProvider.subscribeGroup(msg.getGroupId());
        }
        SendMessageActivity.newMessageArrived = true;
        ChatMessage m = new ChatMessage();
        m.content = msg.getMsgContent();
        m.number = msg.getFromUser();
        m.status = 200;
        m.date = msg.getTimeStamp();
        m.type = 1;
        m.groupId = msg.getGroupId();
        
        // readStatus is 1 only when the chat screen is visible and either the message has no group
        // and its sender matches peerNumber, or its groupId equals the open groupId, ignoring
        // case. For example, a message for group g1 while chat g1 is open is stored as read.
        if (SendMessageActivity.isVisibleToUser && ((m.groupId.length() == 0 && m.number.equalsIgnoreCase(SendMessageActivity.peerNumber)) || m.groupId
                .equalsIgnoreCase(SendMessageActivity.groupId)))
            m.readStatus = 1;
            
        else
            m.readStatus = 0;
        m.callerId = msgid;

        // An empty groupId marks a one-to-one message; any other value goes to the group table.
        if (msg.getGroupId().length() ==0)
            db.insertMessage(m);
        else
            db.insertGroupMessage(m);
        sendSplashBroadcast("show_tab_notification", "");

        // The notification itself is shown later from the worker thread through notifyNewMessage's
        // visibility test.
        messageNotifier.setMessage(m.number, m.content, m.groupId);
        workerHandler.post(messageNotifier);

    }

    /**
     * Stores an outgoing message (type 0) as already read with status -1, taking its text from
     * content rather than from msg. These are the same type and status values that
     * resendFailedMessages uses when it rebuilds messages.
     */
    public final void saveOfflineMessage( com.elvalio.itelmobiledialer.newMessaging.Message msg, String content) {
        ChatMessage m = new ChatMessage();
        m.content = content;
        m.number = msg.getUser();
        m.date = msg.getTimeStamp();
        m.type = 0;
        m.readStatus = 1;
        m.status = -1;
        m.callerId = msg.getCallID();
        m.groupId = msg.getGroupId();
        if (msg.getGroupId().length() != 0) {
            db.insertGroupMessage(m);
        }else {
            db.insertMessage(m);
        }
    }

    public final void runBroadcast(String number) {
        workerHandler.post(new BroadcastTask(this, number));
    }

    /**
     * Each dialpad update sends one string extra on the dialpad action, keyed by what changed;
     * updateRegistrationImage is the exception and sends a boolean.
     */
    public final void updateInfo(String info) {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_info", info);
    }

    public final void updateDisplayStatus(String status) {
        dialpadStatus = status;
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_display_status", status);
    }

    public final void updateRegistrationImage(boolean isRegistered) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", isRegistered);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void updateNumber() {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_number", "");
    }

    public final void startAudio() {
        audio.start();
    }

    public final void setAudioMode(boolean isCall) {
        audio.setMode(isCall);
    }

    /**
     * The empty string blanks the balance, as pauseRegistration and resetBalanceAndReRegister use
     * it.
     */
    public final void updateBalance(final String balance) {
        dialpadBalance = balance;
    	sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_balance", balance);
    	Log.d("DialerService", "called update blance: " + balance);
    }

    public final void updateNumberFrom(String number) {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_number", number);
    }

    /**
     * Held only in memory; onStunProcessed passes both operator fields to the splash, and they are
     * null if never set.
     */
    public final void setOperatorName(String name) {
        operatorName = name;
    }

    public final void setOperatorWebsite(String website) {
        operatorWebsite = website;
    }

    public final void updateOperatorWebsite() {
        sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.update_operator_website", "");
    }
    public final void resetText() {
    	sendDialpadBroadcast("com.elvalio.itelmobiledialer.message.reset_text", "");
	}
    public final void requestOperator() {
        sendSplashBroadcast("get_operator", "");
    }
    /**
     * Local broadcasts stay inside the app process; listeners register on the action string and
     * read the single extra key.
     */
    private void sendDialpadBroadcast(String key, String value) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Call screen updates (finish, duration, status, video accept, stop) all use this action.
     */
    private void sendDialerBroadcast(String key, String value) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Skips empty numbers and the user's own username; for example, with username 1001,
     * saveNumber("1001") stores nothing.
     */
    public final void saveNumber(String broadcastMessageNumber) {
        if (broadcastMessageNumber.length() > 0 && !broadcastMessageNumber.equals(getUsername()))
            db.addBroadcastNumber(broadcastMessageNumber);
    }

    /**
     * The new status is written first. If the destination is the open chat's peer, status_changed
     * carries the error code, and a changestatus flag is broadcast in every case.
     */
    public final void updateStatus(String destination, int errorcode, String callerId) {
        db.updateMessageStatus(destination, errorcode, callerId);
        if (destination.equals(SendMessageActivity.peerNumber)) {
            Intent statusChangeI = new Intent("com.elvalio.itelmobiledialer.messageintent");
            statusChangeI.putExtra("status_changed", errorcode);
            LocalBroadcastManager.getInstance(this).sendBroadcast(statusChangeI);
        }
        Intent statusChangeI = new Intent("com.elvalio.itelmobiledialer.messageintent");
        statusChangeI.putExtra("changestatus", true);
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusChangeI);
    }

    private void sendMessageBroadcast(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Promotes the PIN that savePin kept under TEMP_PIN to the stored password; with no PIN saved,
     * the password becomes empty, which onStunProcessed and registerAccount treat as not signed
     * up.
     */
    public final void signupSucceeded() {
        String pwd = prefs.getString("TEMP_PIN", "");
        prefs.edit().putString("password", pwd).commit();
        sendSignupBroadcast("requesttype", "success");
    }

    public final void signupFailed() {
        sendSignupBroadcast("requesttype", "failed");
    }

    public final void signupSmsAck() {
        sendSignupBroadcast("requesttype", "sms_ack");
    }

    /**
     * All signup outcomes use the requesttype key with a value of success, failed, sms_ack or
     * pin_received.
     */
    private void sendSignupBroadcast(String key, String value) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendSplashBroadcast(String key, String value) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra(key, value);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void stopDialogue() {
        sendDialerBroadcast("stop_dialogue", "");
    }

    /**
     * When the service was started by a push, ending the call clears that flag and stops the
     * service through the static instance.
     */
    public final void callFinished() {
        sendDialerBroadcast("call_finish", "Call End");
        if (GCMMessageReceiver.startedFromPush) {
            GCMMessageReceiver.startedFromPush = false;
            instance.stopSelf();
        }
    }

    public final void displayDuration(String duration) {
        sendDialerBroadcast("display_duration", duration);
    }

    public final void displayStatus(String info) {
        sendDialerBroadcast("display_status", info);
    }

    public final String getSwitchIp() {
        return prefs.getString("switch_ip", "0.0.0.0");
    }

    /**
     * Bytes of the stored string in the platform default charset, or an empty array when nothing
     * is stored.
     */
    public final byte[] getIvr() {
        return prefs.getString("ivr", "").getBytes();
    }

    /**
     * Integer.parseInt throws NumberFormatException if the stored value is not a decimal number;
     * the default "0" parses to 0.
     */
    public final int getSwitchPort() {
        return Integer.parseInt(prefs.getString("switch_port", "0"));
    }

    public final String getUsername() {
        return prefs.getString("username", "");
    }

    public final String getPassword() {
        return prefs.getString("password", "");
    }

    public final String getPhone() {
        return prefs.getString("phone", "");
    }

    private String getAccess() {
        return prefs.getString("access", "");
    }

    /**
     * Empty when unset, which startRegistration treats as missing and answers by asking the splash
     * for an operator.
     */
    public final String getOpCode() {
        return prefs.getString("op_code", "");
    }

    /**
     * stunInfo is refreshed from SIPProvider first, since the rest of the class reads it. A user
     * counts as signed up only when username and password are both non-empty; for example,
     * username 1001 with an empty password does not. On the first such call, the signup screen
     * opens if the server allows auto-provisioning and VoIP, using the SMS variant when signup
     * numbers are listed, and registration is stopped. signupShown is set even when no screen
     * opened.
     */
    public final void onStunProcessed() {

        boolean shouldExecuteTasks = false;
        String username = getUsername();
        String password = getPassword();
        stunInfo = SIPProvider.getStunInfo();
        boolean isSignedUp = true;
        if ((username == null || username.length() == 0) || (password == null || password.length() == 0)) {
            isSignedUp = false;
        }
        shouldExecuteTasks = (!signupShown) & (!isSignedUp);
        if (shouldExecuteTasks) {
            if (stunInfo.AUTO_PROVISION  && stunInfo.VOIP) {
                Intent intent;
                if (stunInfo.signupNumbers.size() > 0) {
                    intent = new Intent(this, SignupActivityWithSMS.class);
                } else {
                    intent = new Intent(this, SignupActivity.class);
                }

                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            signupShown = true;
        }
        if (shouldExecuteTasks) {
            sipProvider.stopRegistration();
        }

        // Runs on every call, signed up or not: the splash gets the operator fields and the dialer
        // gets the processed notice.
        Intent statusIntent = new Intent("splash_intent");
        statusIntent.putExtra("operator_name", operatorName);
        statusIntent.putExtra("operator_website", operatorWebsite);
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
        sendDialerBroadcast("broadcast_message_stun_processed", "");

        stunProcessed = true;
    }
    /**
     * This condition is the exact negation of handleIncomingMessage's read test, so a notification
     * shows whenever the chat screen is hidden or shows another conversation.
     */
    public final void notifyNewMessage(String sender, String message,String groupId) {
        if (!SendMessageActivity.isVisibleToUser
                || ((groupId.length() != 0 || !sender.equalsIgnoreCase(SendMessageActivity.peerNumber)) && !groupId
                        .equalsIgnoreCase(SendMessageActivity.groupId))) {
            notifier = Notifier.getInstance(this);
            notifier.showMessageNotification(sender, message);
        }
    }

    /**
     * Requests made before messaging is ready are dropped rather than queued.
     */
    public final void requestGroupInfo(String groupId) {
        if (SIPProvider.messagingReady) {
            workerHandler.post(new PendingMessageTask(this, groupId));

        }
    }
    
    public final void displayRateDuration(String duration) {
        sendDialpadBroadcast("rate_duration", duration);
    }
    
    public final String getGcmRegistrationId(){
        return prefs.getString("gcm_registration_id", "");
    }
    
    public final String getSavedUsername(){
        return prefs.getString("username", "");
    }
    
    /**
     * Stores api only when nothing is saved yet, so later calls keep the first value.
     */
    public final void saveAccess(String api){
        if(getAccess().length()==0){
            prefs.edit().putString("access", api).commit();
        }
    }
    /**
     * On a changed hash the download is queued and the new hash is saved at once, before the task
     * has run.
     */
    public final void downloadProfilePic(String newHash) {
        if (!newHash.equals(prefs.getString("mypichash", ""))) {
            Log.i("MobileDialer", "in downloaing pro pic");
            workerHandler.post(new ProfilePicTask(this));
            prefs.edit().putString("mypichash", newHash).commit();
        }
    }
    
    /**
     * No hash is saved here; the new hash goes to GroupPicTask along with the group id.
     */
    public final void downloadGroupPic(String groupid, String groupPicHash){
        if(!groupPicHash.equals(db.getGroupPicHash(groupid))){
            Log.i("MobileDialer", "in downloaing pro pic");
            workerHandler.post(new GroupPicTask(this, groupid, groupPicHash));
        }
    }
    
    /**
     * group_created is broadcast before the group row is added. If this user created the group, a
     * fixed info line is stored and notified. Otherwise the creator's number is replaced by the
     * contact name when one exists, and that name is formatted into both the stored line and the
     * notification, which also carries the group name.
     */
    public final void handleGroupCreated(String creator, String user, String groupId, String groupName,
            String groupMembers, int curStatus) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("com.elvalio.itelmobiledialer.message.group_created", groupId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        db.addGroup(groupId, groupName, groupMembers, curStatus);

        if (creator.equals(getUsername())) {
            db.addGroupInfoMessage(user, groupId, getString(R.string.a_group_has_been_created));
            notifyNewMessage(creator, getString(R.string.a_group_has_been_created), groupId);
        } else {
            String savedName = ContactUtils.getContactName(this, creator);
            if (savedName != null) {
                creator = savedName;
            }
            String createdGroupMessage = String.format(getString(R.string.someone_has_added_you_to_this_group), creator);
            db.addGroupInfoMessage(user, groupId, createdGroupMessage);
            String msg = String.format(getString(R.string.someone_has_added_you_to_the_group), creator, groupName);
            notifyNewMessage(creator, msg, groupId);
        }
    }

    public final void updateGroupInfo(String groupId, String groupMembers, String groupName, int status, int role) {
        // stored first: the open chat reads the group back from the store on this broadcast
        db.updateGroup(groupId, groupMembers, groupName, status, role);
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra("update_group_info", groupId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * These group notices each send the group id on the message action under a key naming the
     * change.
     */
    public final void updateGroupMembers(String groupId) {
        sendMessageBroadcast("update_group_members", groupId);
    }

    public final void notifyGroupLeft(String groupid) {
        sendMessageBroadcast("group_left", groupid);
    }

    public final void notifyGroupJoined(String groupid) {
        sendMessageBroadcast("group_joined", groupid);
    }

    public final void notifyGroupName(String groupId) {
        sendMessageBroadcast("update_group_name", groupId);
    }
    
    /**
     * Adds an Android account whose type is the package name only when username and password are
     * both set; the boolean result of addAccountExplicitly is ignored.
     */
    public final void registerAccount(){
        if(!(getUsername().equals("") || getPassword().equals(""))){
            Account userAccount = new Account(getUsername(), getPackageName());
            AccountManager am = AccountManager.get(this);
            am.addAccountExplicitly(userAccount, getPassword(), null);
        }
    }

    /**
     * A null or empty phone keeps the existing username; the PIN stays under TEMP_PIN until
     * signupSucceeded copies it to password.
     */
    public final void savePin(String phone,String pin) {
    	if(phone!=null && phone.length()!=0)
    	prefs.edit().putString("username", phone).commit();
        prefs.edit().putString("TEMP_PIN", pin).commit();
        sendSignupBroadcast("requesttype", "pin_received");
	}

    /**
     * Each of these runners only queues its task on the worker thread and returns at once.
     */
    public final void runSignupTask() {
        workerHandler.post(new SignupTask(this));
    }
    public final void runSyncTask(){
        workerHandler.post(new SyncTask(this));
    }
    
    public final void runPushTask(String message){
        workerHandler.post(new PushTask(this, message));
    }

    public final void sendVideoAccept(int response){
    	
        sendDialerBroadcast("video_accept", String.valueOf(response));
    }
    
    /**
     * Rebuilds each failed row as a one-to-one outgoing message and hands it to the provider's
     * sender. A row that throws, for example over a missing column, is printed and the loop moves
     * on; the cursor is closed afterwards. With no provider, the rows are read but nothing is
     * sent.
     */
    public final void resendFailedMessages(String calleeNo){
        Cursor cur = db.getFailedMessages(calleeNo);
        if (cur != null) {
            Log.d("DialerService", "Failed File Count for " + calleeNo + " is : " + cur.getCount());
            if (cur.moveToFirst()) {

                do
                    try {
                        ChatMessage msg = new ChatMessage();

                        msg.date = cur.getLong(cur
                                .getColumnIndex("date"));
                        msg.number = calleeNo;
                        msg.groupId = "";
                        msg.readStatus = 1;
                        msg.content = cur.getString(cur
                                .getColumnIndex("messagecontent"));
                        msg.type = 0;
                        msg.callerId = cur.getString(cur
                                .getColumnIndex("callerid"));
                        msg.status = -1;
                        if (sipProvider != null)
                            sipProvider.messageSender.send(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                while (cur.moveToNext());
            }
            cur.close();
        }
    }
    
    /**
     * Maps codes 1 to 26 to string resources; any other code, including 0, gives an empty string.
     */
    public final String getStatusText(int statusCode) {
        String statusText = "";

        switch (statusCode) {
            case 1: {
                statusText = getString(R.string.registering);
                break;
            }
            case 2: {
                statusText = getString(R.string.unregistered);
                break;
            }
            case 3: {
                statusText = getString(R.string.registered);
                break;
            }
            case 4: {
                statusText = getString(R.string.connected);
                break;
            }
            case 5: {
                statusText = getString(R.string.invalid_code);
                break;
            }
            case 6: {
                statusText = getString(R.string.incoming_call);
                break;
            }
            case 7: {
                statusText = getString(R.string.invalid_login);
                break;
            }
            case 8: {
                statusText = getString(R.string.call_progressing);
                break;
            }
            case 9: {
                statusText = getString(R.string.group_has_been_created);
                break;
            }
            case 10: {
                statusText = getString(R.string.someone_has_added_you_to_this_group);
                break;
            }
            case 11: {
                statusText = getString(R.string.you_have_left_the_group);
                break;
            }
            case 12: {
                statusText = getString(R.string.someone_has_added_someone_to_group);
                break;
            }
            case 13: {
                statusText = getString(R.string.you_have_changed_group_name);
                break;
            }
            case 14: {
                statusText = getString(R.string.someone_has_changed_group_name);
                break;
            }
            case 15: {
                statusText = getString(R.string.you_have_added_someone_to_this_group);
                break;
            }
            case 16: {
                statusText = getString(R.string.someone_has_removed_you_from_the_group);
                break;
            }
            case 17: {
                statusText = getString(R.string.you_left_the_group);
                break;
            }
            case 18: {
                statusText = getString(R.string.someone_left_group);
                break;
            }
            case 19: {
                statusText = getString(R.string.you_have_removed_someone_from_group);
                break;
            }
            case 20: {
                statusText = getString(R.string.someone_has_removed_someone_from_the_group);
                break;
            }
            case 21:
            	statusText = getString(R.string.balance_colon);
            	break;
            case 22:
            	statusText = getString(R.string.opcode);
            	break;
            case 23: {
                statusText = getString(R.string.someone_has_added_someone_to_group_notification);
                break;
            }
            case 24: {
                statusText = getString(R.string.someone_has_removed_you_from_the_group_notification);
                break;
            }
            case 25: {
                statusText = getString(R.string.someone_left_group_notification);
                break;
            }
            case 26: {
                statusText = getString(R.string.someone_has_removed_someone_from_the_group_notification);
                break;
            }
        }
        return statusText;
    }

    // Chooses VoIP or call-through according to connectivity and the user's settings
    static void dialNumber(DialerService service, String number, int callType) {
        // READY is assumed when there is no provider, so dialing still goes through the routing
        // rules below.
        int callState = CallState.READY;
        try {
            if (service.sipProvider != null) {
                callState = service.sipProvider.getCallState();
                service.sipProvider.callType = callType;
            }
            switch (callState) {
                case CallState.READY:
                    // Plain VoIP is used when the network is up, call-through is off and VoIP is
                    // on.
                    if (ImageFileUtils.isNetworkAvailable(service) && !SIPProvider.getStunInfo().CALLTHROUGH
                            && SIPProvider.getStunInfo().VOIP) {
                        service.placeVoipCall(number);
                        break;
                    }
                    if (SIPProvider.getStunInfo().CALLTHROUGH) {
                        // With call-through enabled, a call-through call is forced when the
                        // provider exists but is unregistered, or when there is no network at all.
                        if (service.sipProvider != null && !SIPProvider.registered
                                || !ImageFileUtils.isNetworkAvailable(service)) {
                            service.placeCallThrough(number);
                            break;
                        }
                        // Wi-Fi and then mobile data each choose by the saved radio-button id, and
                        // unset prefs default to VoIP. For example, on Wi-Fi with wifion saved as
                        // wifi_on_call_through, the first Wi-Fi test fails and the second places a
                        // call-through call.
                        if (ImageFileUtils.isWifiConnected(service)
                                && service.prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_voip) {
                            service.placeVoipCall(number);
                            break;
                        }
                        if (ImageFileUtils.isWifiConnected(service)
                                && service.prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_call_through) {
                            service.placeCallThrough(number);
                            break;
                        }
                        if (ImageFileUtils.isMobileDataConnected(service)
                                && service.prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_voip) {
                            service.placeVoipCall(number);
                            break;
                        }
                        if (ImageFileUtils.isMobileDataConnected(service)
                                && service.prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_call_through) {
                            service.placeCallThrough(number);
                        }
                    }
                    // If no branch matched, such as a network that is neither Wi-Fi nor mobile
                    // data, or call-through and VoIP both off, no call is placed.
                    break;
                case CallState.IN_CALL:
                    // A second dial while a call is active starts CallInProgressThread instead of
                    // placing a call.
                    new CallInProgressThread(service).start();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception is printed and the dial is dropped without telling the user.
            e.printStackTrace();
        }
    }

    static void openSms(DialerService service, String number) {
        // Needs registration and a known SMS server address; port 0 shows the missing-SMS prompt.
        // A registered session with no SMS address does nothing at all.
        if (!SIPProvider.registered) {
            Toast.makeText(service, R.string.dialer_not_registered, Toast.LENGTH_LONG).show();
        } else if (service.sipProvider != null && service.sipProvider.smsServerAddress != null) {
            if (service.sipProvider.smsServerAddress.getPort() == 0) {
                Toast.makeText(service, service.getText(R.string.sms_missing_prompt), Toast.LENGTH_LONG).show();
            } else {
                Intent smsIntent = new Intent(service, NewSMSActivity.class);
                smsIntent.putExtra("to1", number);
                smsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(smsIntent);
            }
        }
    }


}

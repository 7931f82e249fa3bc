/*
 * Evaluates beacon rules against stored event facts and app-supplied filter values, then fires the
 * rules that match. processRule walks each rule under a static lock, checks its dwell time and
 * custom-attribute conditions, and either triggers it at once or schedules it through a Handler
 * kept in handlerArray. Triggering logs to the BLE service when there is one, posts a notification
 * from a background thread, sends or queues a webhook, informs scanner callbacks, and clears the
 * near-beacon fact after an exit-beacon event. The Volley queue, the lock and the notification
 * request counter are static, so every instance shares them.
 */
package com.zensadex.velbevo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zensadex.velbevo.DB.NotificationsDB;
import com.zensadex.velbevo.DB.PendingWebhookDB;
import com.zensadex.velbevo.DB.WebhookDB;
import com.zensadex.velbevo.models.MRule;
import com.zensadex.velbevo.models.MSBeacon;
import com.zensadex.velbevo.models.MSCustomAttribute;
import com.zensadex.velbevo.models.MSNotification;
import com.zensadex.velbevo.models.MSRule;
import com.zensadex.velbevo.models.Webhook;
import com.zensadex.velbevo.scanner.utils.MSLogger;
import com.zensadex.velbevo.utils.MSConstants;
import com.zensadex.velbevo.utils.MSSharedPreference;
import com.zensadex.velbevo.utils.UrlConnectionBuilder;
import com.zensadex.velbevo.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class MSRuleProcessor {

    /**
     * The int value is what is stored in shared preferences under "lastEvent" and compared through
     * .value; 0 matches MSEventTypeNone, which is also the default when nothing is stored.
     */
    public enum MSEventType {
        MSEventTypeNone(0),
        MSEventTypeCampOn(1),
        MSEventTypeExitBeacon(2),
        MSEventTypeExitRegion(3);

        public int value;

        MSEventType(int value) {
            this.value = value;
        }
    }

    /**
     * Created by the first constructor call only and then shared by all instances.
     */
    private static RequestQueue queue;

    /**
     * Counter for PendingIntent request codes and notification ids; being static, it keeps rising
     * across instances.
     */
    private static int requestcode = 0;
    private Context mAppContext;
    /**
     * Non-null only when the constructor receives an MSBLEService; otherwise triggerRule skips
     * trigger logging.
     */
    private MSBLEService msBleService;
    /**
     * Handlers holding pending dwell timers from startTimer; getHandlerArray exposes them, and
     * clearHandlerArray only empties the list.
     */
    private ArrayList<Handler> handlerArray;
    private static final String TAG = MSRuleProcessor.class.getSimpleName();
    /**
     * Static, so one processRule call at a time runs across all instances.
     */
    private static final Object lock = new Object();

    private NotificationManager notificationManager = null;

    MSRuleProcessor(Context context) {
        if (context instanceof MSBLEService)
            msBleService = (MSBLEService) context;

        mAppContext = context;

        if (queue == null)
            queue = Volley.newRequestQueue(mAppContext);

        if (handlerArray == null) {
            handlerArray = new ArrayList<>();
        }
    }

    public ArrayList<Handler> getHandlerArray() {
        return handlerArray;
    }

    void clearHandlerArray() {
        handlerArray.clear();
    }

    /**
     * Only an exit-beacon event resets the "nearbeacon" fact, and it is reset to an empty string
     * rather than removed.
     */
    private void clearEventFacts() {
        if (getLastEvent() == MSEventType.MSEventTypeExitBeacon.value) {
            MSSharedPreference.setFactDict(mAppContext, "nearbeacon", "");
        }
    }

    /**
     * Rules are checked in list order and each is triggered independently, so one beacon can fire
     * several rules in a single call.
     */
    void processRule(ArrayList<MSRule> ruleResults, MSBeacon beacon) {

        // A lock is needed to synchronise access to the rules (fast changing) variable
        synchronized (lock) {
            for (int i = 0; i < ruleResults.size(); i++) {
                MSRule rule = ruleResults.get(i);

                // Only rules in state "A" are considered, and a rule still inside its dwell window
                // after an exit event is skipped here.
                if (rule.getState().equals("A") && evaluateDwellTimeExpired(rule.getDwellTime())) {

                    boolean result;
                    ArrayList<MSCustomAttribute> customAttributes  = rule.getCustomAttributes();
                    if (customAttributes == null || customAttributes.size() == 0)
                    {
                        result = true;
                    } else
                    {
                        // Seeds the fold so the first attribute decides its own outcome: an OR
                        // first (operand 1) starts from false and an AND first (operand 2) starts
                        // from true. Attributes [OR a, AND b] give false||a, then that && b. Once
                        // result is true an OR skips evaluateCondition, and once it is false an
                        // AND does. Any other operand sets result to false, though a later OR can
                        // still make it true.
                        result = (customAttributes.get(0).getOperand() != 1);
                        for (MSCustomAttribute customAttribute : customAttributes) {
                            switch (customAttribute.getOperand()) {
                                case 1:
                                    result =  result || evaluateCondition(customAttribute);
                                    break;

                                case 2:
                                    result =  result && evaluateCondition(customAttribute);
                                    break;

                                default:
                                    result = false;
                            }
                        }
                    }
                    if(result) {
                        // After an exit event the dwell was already checked against the stored
                        // timestamps, so the rule fires now; otherwise the dwell runs as a timer
                        // starting from this call.
                        if(getLastEvent() == MSEventType.MSEventTypeExitBeacon.value ||
                                getLastEvent() == MSEventType.MSEventTypeExitRegion.value) {

                            triggerRule(rule, beacon);

                        } else {
                            if (rule.getDwellTime() == 0) {
                                triggerRule(rule, beacon);
                            } else {
                                startTimer(rule.getDwellTime(), rule, beacon);
                            }
                        }
                    }

                }
            }
        }
    }

    /**
     * Attribute types 1, 2 and 3 pick numeric, time and string checks; any other type yields
     * false.
     */
    private boolean evaluateCondition(MSCustomAttribute customAttribute)
    {
        boolean result = false;
        switch (customAttribute.getAttributeType()) {
            case 1:
                result = evaluateNumericCondition(customAttribute);
                break;

            case 2:
                result = evaluateTimeCondition(customAttribute);
                break;

            case 3:
                result = evaluateStringCondition(customAttribute);
                break;
        }
        return result;
    }

    /**
     * Returns 0 (MSEventTypeNone) when no event has been stored.
     */
    private int getLastEvent() {
        return MSSharedPreference.getFactDict(mAppContext, "lastEvent", 0);
    }

    /**
     * dwellTime is in seconds and the stored dates in milliseconds. With a camp-on at 1,000,000 ms
     * and a dwell of 30, this returns false until the clock reaches 1,030,000. For any event other
     * than the two exits it returns true.
     */
    private boolean evaluateDwellTimeExpired(int dwellTime) {
        boolean result = true;

        if (getLastEvent() == MSEventType.MSEventTypeExitBeacon.value) {
            long lastCampOnDate = MSSharedPreference.getFactDict(mAppContext, "lastCamponDate", 0L);

            if (System.currentTimeMillis() < lastCampOnDate + dwellTime * 1000) {
                result = false;
            }
        } else if (getLastEvent() == MSEventType.MSEventTypeExitRegion.value) {
            long regionEnterDate = MSSharedPreference.getFactDict(mAppContext, "lastRegionEnterDate", 0L);

            if (System.currentTimeMillis() < regionEnterDate + dwellTime * 1000) {
                result = false;
            }
        }
        return result;
    }

    //TODO: The entire set of evaluate conditions methods assume that the user has checked the proper types
    private boolean evaluateNumericCondition(MSCustomAttribute customAttribute) {
        boolean result = false;

        // The fact comes from Velbevo's filter values, keyed by attribute name; a missing fact
        // gives false. A non-numeric fact or value makes parseInt throw NumberFormatException,
        // which is not caught here and leaves processRule.
        String fact = Velbevo.getInstance().getFilterValue(customAttribute.getName());
        if (fact != null) {
            int factInteger = Integer.parseInt(fact);
            int numericValue = Integer.parseInt(customAttribute.getValue());
            // Operators 1 to 5 mean <, <=, >, >=, ==, with the fact on the left; for example, fact
            // "7", value "5" and operator 3 give true. Any other operator gives false.
            switch (customAttribute.getOperator()) {
                case 1:
                    result = factInteger < numericValue;
                    break;

                case 2:
                    result = factInteger <= numericValue;
                    break;

                case 3:
                    result = factInteger > numericValue;
                    break;

                case 4:
                    result = factInteger >= numericValue;
                    break;

                case 5:
                    result = factInteger == numericValue;
                    break;
            }
        }
        return result;
    }

    private boolean evaluateStringCondition(MSCustomAttribute customAttribute) {

        boolean result = false;

        int operator = customAttribute.getOperator();

        String factString = Velbevo.getInstance().getFilterValue(customAttribute.getName());
        String valueString = customAttribute.getValue();

        if (factString != null) {
            // All four operators ignore case: 1 equals, 2 not equals, 3 contains, 4 does not
            // contain; any other operator gives false.
            switch (operator) {
                case 1:
                    result = factString.equalsIgnoreCase(valueString);
                    break;

                case 2:
                    result = !factString.equalsIgnoreCase(valueString);
                    break;

                case 3:
                    result = factString.toLowerCase().contains(valueString.toLowerCase());
                    break;

                case 4:
                    result = !factString.toLowerCase().contains(valueString.toLowerCase());
                    break;
            }
        }

        return result;
    }

    /**
     * Compares the attribute's "HH:mm" value with the device's local clock, not with a stored
     * fact. Operator 1 is true when the value is later than now and operator 2 when it is earlier;
     * for "14:30" at 13:45, operator 1 gives true. Within the same minute both give false. A value
     * without ':' throws ArrayIndexOutOfBoundsException.
     */
    private boolean evaluateTimeCondition(MSCustomAttribute customAttribute) {

        boolean result = false;

        Calendar cal = Calendar.getInstance();

        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minutes = cal.get(Calendar.MINUTE);

        String factTimeStr = customAttribute.getValue();

        if (factTimeStr != null) {
            int factHours = Integer.parseInt(factTimeStr.split(":")[0]);
            int factMinutes = Integer.parseInt(factTimeStr.split(":")[1]);

            switch (customAttribute.getOperator()) {
                case 1:
                    result = factHours > hour || (factHours == hour && factMinutes > minutes);
                    break;

                case 2:
                    result = factHours < hour || (factHours == hour && factMinutes < minutes);
                    break;
            }
        }

        return result;
    }

    /**
     * A Handler built with no arguments binds to the calling thread's Looper, so this must run on
     * a thread that has one. The delay is dwellTime seconds converted to milliseconds.
     */
    private void startTimer(int dwellTime, final MSRule rule, final MSBeacon beacon) {
        Handler handler = new Handler();

        handlerArray.add(handler);

        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Fires without taking the lock and without re-checking conditions, so the rule's
                // state when the timer was set is what counts.
                triggerRule(rule, beacon);
            }
        }, dwellTime * 1000);
    }

    /**
     * A notification or webhook id of 0 means that action is not configured; callbacks and fact
     * clearing happen either way.
     */
    private void triggerRule(MSRule rule, MSBeacon beacon) {

        if (msBleService != null) {
            msBleService.logTrigger(rule, beacon);
        }

        if (rule.getNotification() != 0) {
            showDefaultNotification(NotificationsDB.getInstance(mAppContext).getNotificationsByID(rule.getNotification()));
        }

        if (rule.getWebhook() != 0) {
            executeWebhook(WebhookDB.getInstance(mAppContext).getWebhookByID(rule.getWebhook()));
        }

        // Notify the scanner callbacks of the triggered rule
        if (Velbevo.getInstance().beaconScannerCallbacks != null) {
            Velbevo.getInstance().beaconScannerCallbacks.onRuleTriggered(new MRule(rule));
        }

        //Rule has been triggered, clear event facts.
        clearEventFacts();
    }

    /**
     * Built once per instance and cached. On Android O and later it also registers the channel
     * that the notification builder refers to by MSConstants.VELBEVO_NOTIFICATION_ID. If the
     * system service is null, the field stays null and the next call tries again.
     */
    private NotificationManager getNotificationManager() {
        if (notificationManager == null) {
            NotificationManager mNotificationManager = (NotificationManager) mAppContext.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = "beacon_notification";
                String
                        description = "Notifications from beacons around you";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(MSConstants.VELBEVO_NOTIFICATION_ID, name, importance);
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.enableVibration(true);
                if (mNotificationManager != null) {
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }
            notificationManager = mNotificationManager;
        }

        return notificationManager;
    }

    /**
     * Runs on a new thread because fetching the media URL is blocking network I/O, which Android
     * refuses on the main thread. Any exception is caught and printed, so a failure just means no
     * notification is posted.
     */
    private void showDefaultNotification(final MSNotification notification) {

        Thread thread = new Thread(new Runnable() {

            public void run() {

                try {
                    String mediaURL = notification.getMedia_urls();
                    int notificationID = 1101;

                    String notificationTitle = notification.getTitle();
                    String notificationBody = notification.getBody();

                    String ok_action = "";// this is for OK button url.
                    // An empty or null OK action falls back to the card URL as the tap target.
                    if ((notification.getOk_action() == null || notification.getOk_action().equals(""))) {
                        ok_action = notification.getCardUrl();
                    } else {
                        ok_action = notification.getOk_action();
                    }

                    try {
                        // The parsed Uri is thrown away; the only effect is a log line if parsing
                        // throws.
                        Uri.parse(ok_action);
                    } catch (Exception e) {
                        MSLogger.error("Invalid url");
                    }

                    // A tap opens NotificationHandler and passes the target URL in the "url"
                    // extra.
                    Intent openUrl = new Intent(mAppContext, NotificationHandler.class);
                    openUrl.putExtra("url", ok_action);

                    //Creating the notification builder; Oreo and above need the channel id.
                    Notification.Builder mBuilder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mBuilder = new Notification.Builder(mAppContext.getApplicationContext(), MSConstants.VELBEVO_NOTIFICATION_ID);
                    } else {
                        mBuilder = new Notification.Builder(mAppContext.getApplicationContext());
                    }
                    mBuilder
                            .setSmallIcon(mAppContext.getApplicationInfo().icon)
                            .setContentText(notificationBody)
                            .setContentTitle(notificationTitle)
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true);

                    // Add pending intent to notification for handling taps.
                    // requestcode is static and taken under the class lock, so every notification
                    // gets a distinct PendingIntent and FLAG_UPDATE_CURRENT does not overwrite an
                    // earlier tap target, even when two threads run at once. The first
                    // notification takes code 0 and posts with id 0 + 1 + 1101 = 1102. Android 12
                    // and later need the mutability flag.
                    int code;
                    synchronized (MSRuleProcessor.class) {
                        code = requestcode++;
                    }
                    PendingIntent pendingIntent = PendingIntent.getActivity(
                            mAppContext.getApplicationContext(),
                            code,
                            openUrl,
                            PendingIntent.FLAG_UPDATE_CURRENT
                                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

                    Bitmap remotePicture = null;

                    // An empty or malformed media URL throws MalformedURLException, which is an
                    // IOException, so it is logged and remotePicture stays null.
                    try (InputStream in = (InputStream) new URL(mediaURL).getContent()) {
                        remotePicture = BitmapFactory.decodeStream(in);
                    } catch (IOException e) {
                        MSLogger.error(e.getMessage());
                    }

                    // Adding styles like image and summary text if available.
                    if (!notification.getMedia_urls().equals("")) {
                        Notification.BigPictureStyle notiStyle = new Notification.BigPictureStyle();
                        notiStyle.setBigContentTitle(notificationTitle);
                        notiStyle.setSummaryText(notificationBody);
                        notiStyle.bigPicture(remotePicture);
                        mBuilder.setLargeIcon(remotePicture)
                                .setStyle(notiStyle)
                                .build();
                    }

                    // Open the url on tap only if there is one.
                    if (ok_action != null && !ok_action.equals("")) {
                        mBuilder.setContentIntent(pendingIntent);
                    }

                    // Only the default sound is applied, not default vibration or lights.
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND);

                    // When the app has registered velbevoNotification, the builder is handed to it
                    // and it does the posting; otherwise the notification is posted here with id
                    // code + 1 + 1101.
                    if (Velbevo.getInstance().velbevoNotification == null) {
                        NotificationManager mNotificationManager = getNotificationManager();
                        assert mNotificationManager != null;
                        mNotificationManager.notify(code + 1 + notificationID, mBuilder.build());
                    } else {
                        Velbevo.getInstance().velbevoNotification.notificationTrigger(mBuilder);
                    }

                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();

    }

    /**
     * Online, it merges the webhook's stored pairs with the app's extra values and a millisecond
     * timestamp, then POSTs them as JSON through UrlConnectionBuilder. Offline, it records only
     * the webhook id and the current time in PendingWebhookDB.
     */
    private void executeWebhook(Webhook webhook) {
        if (Util.isNetworkAvailable(mAppContext)) {
            HashMap<String, String> additionalData = Velbevo.getInstance().getAdditionalWebhookValues();
            HashMap<String, String> webhookData = webhook.getKeyValues();
            // putAll writes into the map returned by getKeyValues, and extra values overwrite
            // stored pairs that share a key. The timestamp put afterwards overwrites any
            // "timestamp" entry.
            webhookData.putAll(additionalData);
            //Add timestamp to webhook data.
            webhookData.put("timestamp", String.valueOf(System.currentTimeMillis()));

            //Create JSON object from HashMap.
            JSONObject jobject = new JSONObject();
            try {
                // Every value is a String, so each pair goes into the JSON as a string; a
                // JSONException ends the loop and the keys added before it are still sent.
                for (String key : webhookData.keySet()) {
                    String value = webhookData.get(key);
                    jobject.put(key, value);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            // send data to webhook url
            new UrlConnectionBuilder(mAppContext)
                    .setRequestCode(MSConstants.VolleyRequests.WEBHOOK_POST)
                    .setRequestType("POST")
                    .setUrl(webhook.getUrl())
                    .setJsonObject(jobject)
                    .request();
        } else {
            // network is not available, add webhook to queue.
            PendingWebhookDB.getInstance(mAppContext).addPending(webhook.getId(), System.currentTimeMillis());
        }
    }
}

/*
 * Runs a server check-in as a Runnable. When the last license check or the last check-in is more
 * than two days old, or a forced check is requested, it sends an async HTTP GET. The query carries
 * the app version code, the highest message number seen so far, an optional debug flag and an
 * optional email. The shared responseHandler reads the reply as "name:value" lines. It stores
 * server URLs and notices unless the check was forced, and turns on the premium purchase flag when
 * the returned key and product list match. A failed request turns on a license override once the
 * last license check is over ten days old.
 */
package com.sylevel.bmmaps.checkin;

import android.app.Activity;
import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sylevel.bmmaps.AppSettings;
import com.sylevel.bmmaps.classes.Logger;
import com.sylevel.bmmaps.dialogs.MessageDialog;

import cz.msebera.android.httpclient.Header;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;

public class CheckInTask implements Runnable {
    private Context appContext;
    private Activity activity;
    /**
     * When true, run sends the request whatever the stored dates are, and onSuccess ignores every
     * URL, message and upgrade entry, applying only the license entries.
     */
    private boolean forceCheck;

    public CheckInTask(Activity causedByActivity, boolean overrideLastCheckedDate){
        // The application context serves the settings and the HTTP call, while the activity is
        // kept only so the response handler can reach its fragment manager to show dialogs.
        this.appContext = causedByActivity.getApplicationContext();
        this.activity = causedByActivity;
        this.forceCheck = overrideLastCheckedDate;
    }

    /**
     * Returns "email=" plus the address, or an empty string for a null or empty address; run tests
     * isEmpty on the result before adding the "&" separator.
     */
    public static String buildEmailParam(String emailAddr){
        if(emailAddr != null && !emailAddr.isEmpty())
            return "email=" + emailAddr;
        return "";
    }

    /**
     * The stored check-in URL is used as a String.format pattern with fullParams as its single
     * argument, so the pattern decides where the query string lands.
     */
    public static String buildUrl(Context appContext, String fullParams){
        String ret = String.format(AppSettings.getUrlTsqCheckIn(appContext), fullParams);
        return ret;
    }

    @Override
    public void run() {
        Logger.enter("TSQCheckIn", "run()");
        boolean doCheckIn = false;

        Calendar lastLicChecked = AppSettings.getLastLicCheck(this.appContext);
        Calendar lastTsqChecked = AppSettings.getLastTsqCheckDate(this.appContext);
        Calendar comparePoint= Calendar.getInstance();
        // comparePoint is now minus two days, so a check stored three days ago is before it and
        // triggers a request, while one from yesterday does not.
        comparePoint.add(Calendar.DATE, -2);
        doCheckIn = lastLicChecked.before(comparePoint) || lastTsqChecked.before(comparePoint) || this.forceCheck;
        if(doCheckIn) {
            String verNum;
            try {
                // If the version code can't be read, the error is logged and "0" is sent so the
                // check-in still goes out.
                verNum = Integer.toString(this.appContext.getPackageManager().getPackageInfo(this.appContext.getPackageName(), 0).versionCode);
            }catch (Throwable t){
                Logger.errorWithCause("TSQCheckIn", "run()", "Trying to get Version # of app!", t);
                verNum = "0";
            }
            int msgNum = AppSettings.getTsqHighMsgNum(this.appContext);
            String fullParams = "ver=" + verNum;
            fullParams += "&msg=" + msgNum;
            if(Logger.debugEnabled){
                fullParams += "&dbg";
            }

            String emailParam = buildEmailParam(AppSettings.getEmailCheckAddr(this.appContext));
            if(!emailParam.isEmpty()){
                fullParams += "&" + emailParam;
            }

            AsyncHttpClient client = new AsyncHttpClient();
            // All three timeouts are 60 seconds.
            client.setConnectTimeout(60000);
            client.setResponseTimeout(60000);
            client.setTimeout(60000);
            String paramUrl = buildUrl(this.appContext, fullParams);
            // responseHandler is a field initializer, so it already exists when run executes even
            // though it is declared later in the class.
            client.get(this.appContext, paramUrl, responseHandler);
            Logger.info("TSQCheckIn", "run()", "Launched client: " + paramUrl);
        }
        else{
            Logger.info("TSQCheckIn", "run()", "Not enough time passed to check.");
        }

        Logger.exit("TSQCheckIn", "run()");
    }

    private AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){

        @Override
        public void onStart() {
            Logger.enter("TSQCheckIn", "onCallRetrieve.onStart()");
            super.onStart();
            Logger.exit("TSQCheckIn", "onCallRetrieve.onStart()");
        }

        @Override
        public void onFinish() {
            Logger.enter("TSQCheckIn", "onCallRetrieve.onFinish()");
            super.onFinish();
            Logger.exit("TSQCheckIn", "onCallRetrieve.onFinish()");
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            Logger.enter("TSQCheckIn", "onCallRetrieve.onSuccess()");
            try{
                String responseContent = new String(responseBody, StandardCharsets.UTF_8);
                // Split response on newline
                String[] responseLines = responseContent.split("\\r?\\n|\\r");
                String paramVal = "";
                String licKey = "";
                String licProds = "";
                String message = "";
                int msgNum = 0, possibleMsgNum = 0;
                boolean upgrade = false;

                for (String confirmationString : responseLines) {
                    // Split on colon; the first part is the parameter name, the rest its value.
                    String[] responseParams = confirmationString.split(":");
                    if (responseParams.length > 1) {
                        String paramName = responseParams[0].toLowerCase(Locale.US);
                        StringBuilder paramVals = new StringBuilder(responseParams[1]);
                        for(int i = 2; i < responseParams.length; i++){
                            paramVals.append(":").append(responseParams[i]);
                        }
                        paramVal = paramVals.toString();

                        Logger.debug("TSQCheckIn", "onCallRetrieve.onSuccess()", "Recieved: " + paramName + " - " + paramVal);

                        if(paramName.equals("bmmaps.offlinelisturl") && !forceCheck){
                            AppSettings.setUrlOflStationList(appContext, paramVal);
                        }
                        else if (paramName.equals("bmmaps.offlinesheeturl") && !forceCheck){
                            AppSettings.setUrlOflDatasheet(appContext, paramVal);
                        }
                        else if (paramName.equals("bmmaps.onlinelisturl") && !forceCheck){
                            AppSettings.setUrlNgsStationList(appContext, paramVal);
                        }
                        else if (paramName.equals("bmmaps.onlinesheeturl") && !forceCheck){
                            AppSettings.setUrlNgsDatasheet(appContext, paramVal);
                        }
                        else if (paramName.equals("bmmaps.geocacheurl") && !forceCheck){
                            AppSettings.setUrlGcPage(appContext, paramVal);
                        }
                        else if (paramName.equals("bmmaps.importantmsg") && !forceCheck){
                            if(!upgrade) {
                                // Expects "N##text". Only the highest N is kept, so "3##Old"
                                // followed by "5##New" leaves msgNum 5 and the message "New". A
                                // non-numeric N throws, and the outer catch then abandons the rest
                                // of the response.
                                String[] msgVals = paramVal.split("##");
                                if(msgVals.length == 2) {
                                    possibleMsgNum = Integer.parseInt(msgVals[0]);
                                    if(possibleMsgNum > msgNum) {
                                        msgNum = possibleMsgNum;
                                        message = msgVals[1];
                                    }
                                }
                            }
                        }
                        else if (paramName.toLowerCase(Locale.US).equals("bmmaps.havetoupgrade") && !forceCheck){
                            // After this entry, later importantmsg lines are skipped. An earlier
                            // important message's text is overwritten, but its number stays in
                            // msgNum.
                            message = paramVal;
                            upgrade = true;
                        }
                        else if (paramName.toLowerCase(Locale.US).equals("bmmaps.licensekey")){
                            licKey = paramVal;
                        }
                        else if (paramName.toLowerCase(Locale.US).equals("bmmaps.licenseprods")){
                            licProds = paramVal;
                        }
                    }
                }
                // Only a matching trimmed key whose product list contains the pre1 product id sets
                // the purchase flag and stamps both check dates with now. Without a match the
                // dates stay old, so the next run checks in again.
                if(licKey.trim().equals(AppSettings.getLicenseKey(appContext)) && licProds.contains("com.sylevel.bmmaps.pre1")){
                    AppSettings.setPurPre1(appContext, true);
                    AppSettings.setLastLicCheck(appContext, Calendar.getInstance());
                    AppSettings.setLastTsqCheckDate(appContext, Calendar.getInstance());
                }
                // An upgrade notice takes priority over an important message. The message number
                // is saved only when that message is shown, and it is sent back as "msg" on later
                // check-ins.
                if(upgrade){
                    MessageDialog.newInstance(message, "Server Notice", true).show(activity.getFragmentManager(), "ServerCheckIn");
                }
                else if(msgNum > 0){
                    AppSettings.setTsqHighMsgNum(appContext, msgNum);

                    MessageDialog.newInstance(message, "Server Notice", false).show(activity.getFragmentManager(), "ServerCheckIn");
                }
            }
            catch (Throwable t) {
                Logger.errorWithCause("TSQCheckIn", "onCallRetrieve.onSuccess()", "Processing TSQ Checkin response.", t);
            }
            Logger.exit("TSQCheckIn", "onCallRetrieve.onSuccess()");
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            Logger.enter("TSQCheckIn", "onCallRetrieve.onFailure()");
            Logger.warnWithCause("TSQCheckIn", "onCallRetrieve.onFailure()", "Trying to contact TSQ servers.", error);
            Calendar lastLicChecked = AppSettings.getLastLicCheck(appContext);
            Calendar comparePoint= Calendar.getInstance();
            // The override is set only after ten days without a successful license check, for
            // example twelve days. This handler never clears it.
            comparePoint.add(Calendar.DATE, -10);
            if(lastLicChecked.before(comparePoint)) {
                AppSettings.setOverrideLicense(appContext, true);
            }
            Logger.exit("TSQCheckIn", "onCallRetrieve.onFailure()");
        }
    };
}

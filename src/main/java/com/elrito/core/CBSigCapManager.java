/*
 * Polls the server for email-scan ("flashback") operation states and reloads signatures once
 * scanning stops, announcing results by local broadcast. fetchUpdatesFromServer reads each
 * operation's mode and stores a running flag per context type in CBSigCapData. It then starts or
 * stops a 5-second polling timer, held in the shared static timer. When any operation is not
 * running it fetches signatures, stores them and broadcasts completion with hasChanged true;
 * otherwise it broadcasts completion with false. startFlashback marks the selected account's
 * context as running and starts polling.
 */
package com.elrito.core;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.elrito.bean.CSEmailScanOperationsResponseBean;
import com.elrito.bean.SignatureListsBean;
import com.elrito.data.CBSigCapData;
import com.elrito.request.CBSigCapRequests;
import com.elrito.util.CBPreferences;
import com.fenbetec.ScanBizCardApplication;

import java.util.Timer;
import java.util.TimerTask;

public class CBSigCapManager {
    /**
     * Intent extra key for the boolean on the completion broadcast.
     */
    public static final String HAS_CHANGED = "hasChanged";

    public static String batchId;

    /**
     * Null means no polling; startTimer checks it so at most one timer is created from here.
     */
    private static Timer timer;

    public static void fetchUpdatesFromServer() {
        getEmailScanOperations();
    }

    private static void getEmailScanOperations() {
        CBSigCapRequests.getEmailScanOperations(new Response.Listener<CSEmailScanOperationsResponseBean>() {
            @Override
            public void onResponse(CSEmailScanOperationsResponseBean operationsBean) {
                // A null or empty response returns without any broadcast and leaves the timer as
                // it was.
                if (operationsBean == null)
                    return;

                if (operationsBean.operationsDetails.size() == 0) {
                    return;
                }

                // isAllStopped becomes true as soon as one operation is not in Running mode.
                boolean isAllStopped = false;
                boolean isAnyRunning = false;

                for (CSEmailScanOperationsResponseBean.CSOperationsDetailsBean operationsDetailsBean : operationsBean.operationsDetails) {
                    // Compared case-insensitively; any other mode counts as a stop in progress.
                    if (operationsDetailsBean.operationMode.mode.equalsIgnoreCase("Running" )) {
                        CBSigCapData.getInstance().updateFlashbackStatus(operationsDetailsBean.contextType, true);
                    } else // stop in progress
                    {
                        CBSigCapData.getInstance().updateFlashbackStatus(operationsDetailsBean.contextType, false);
                        isAllStopped = true;
                    }

                    // Reads back the flag just stored for this context to decide whether polling
                    // must continue.
                    if (CBSigCapData.getInstance().getFlashbackStatus(operationsDetailsBean.contextType)) {
                        if (!isAnyRunning) {
                            isAnyRunning = true;
                        }
                    }
                }


                // E.g. modes [Running, Stopped] keep the timer and still fetch signatures because
                // one has stopped.
                if (isAnyRunning) {
                    startTimer();
                } else {
                    stopTimer();
                }

                // get contacts when any operation is not running.
                if (isAllStopped) {
                    getSignatures();
                } else {
                    fetchUpdatesComplete(false);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                fetchUpdatesFail();
            }
        });

    }

    public static boolean isFlashback() {
        return CBSigCapData.getInstance().hasFlashback();
    }

    public static void startFlashback() {
        // Marks running the context mapped from the selected account, before the server has
        // reported any operation.
        CBSigCapData.getInstance().updateFlashbackStatus(CBExternalPrincipalsManager.SCAN_CONTEXT.get(CBPreferences.getSigCapSelectedAccount()), true);

        startTimer();
    }

    private static void startTimer() {
        if (timer != null) {
            return;
        }

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                fetchUpdatesFromServer();
            }
        };

        // A daemon timer, so it does not keep the process alive; first run after 5 s, then every 5
        // s on the timer's thread.
        timer = new Timer(true);
        timer.schedule(timerTask, 5000L, 5000L);

    }

    public static void stopTimer() {
        if (timer != null) {
            // Cancelling stops future runs; nulling the field lets a later startTimer create a
            // fresh timer.
            timer.cancel();
        }

        timer = null;
    }

    private static void getSignatures() {
        CBSigCapRequests.getSignatures(new Response.Listener<SignatureListsBean>() {
            @Override
            public void onResponse(SignatureListsBean signatureListsBean) {
                // A parse exception is only logged, and then neither the completion nor the fail
                // broadcast is sent.
                try {
                    parseContacts(signatureListsBean);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                fetchUpdatesFail();
            }
        });

    }

    private static void parseContacts(SignatureListsBean signatureListsBean) {
        // Contacts are stored before the broadcast so receivers read the updated data.
        CBSigCapData.getInstance().insertContacts(signatureListsBean.signatures);

        //send refresh broadcast signal
        fetchUpdatesComplete(true);

    }

    private static void fetchUpdatesComplete(boolean hasChanged) {
        //send refresh broadcast signal
        Intent intent = new Intent("broadcast_cs_fetch_complete");
        intent.putExtra(HAS_CHANGED, hasChanged);
        LocalBroadcastManager.getInstance(ScanBizCardApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }

    private static void fetchUpdatesFail() {
        Intent intent = new Intent("broadcast_cs_fetch_fail");
        LocalBroadcastManager.getInstance(ScanBizCardApplication.getInstance().getApplicationContext()).sendBroadcast(intent);
    }
}

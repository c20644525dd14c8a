/*
 * Shows a modal dialog that lists in-app messages read from a JSON file in the app's internal
 * storage, with a detail pane for a tapped message. show builds the dialog, wires its views and
 * loads the read-message identifiers from SharePrefsDataProvider. It then calls updateUI, which
 * parses the file, keeps messages dated today or earlier, sorts them newest first through
 * NotificationAdapter and can open one by identifier. Tapping a row fills the detail pane, records
 * the identifier as read and sends a local broadcast; the back icon returns to the list and
 * refreshes the unread markers.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.fenbetec.salesforce.SharePrefsDataProvider;
import com.fenbetec.version.VersionCheckBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationDialog {

    /**
     * Kept for its files directory and application context, both used by listeners that run after
     * show returns.
     */
    private Activity activity;
    private ImageView noNotification,back;
    private ListView notificationList;
    private NotificationAdapter adapter;
    private ScrollView descriptiveScrollView;
    private TextView descriptiveTitle,descriptiveDate,descriptiveDescription;
    private Button descriptiveViewLink;

    /**
     * Identifiers of messages already opened, loaded from preferences; a row's unread marker is
     * hidden when its identifier is in this list. Both the click handler and the adapter treat
     * null as an empty list.
     */
    private List<String> notificationsIdentifier;

    public void show(final Activity activity, String notificationId) {
        this.activity = activity;

        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.fragment_notification_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        // Not cancelable, so the system back key and outside touches do not dismiss it; only the
        // close icon does.
        dialog.setCancelable(false);

        ImageView close = (ImageView) dialog.findViewById(R.id.close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        noNotification = (ImageView) dialog.findViewById(R.id.noNotification);
        notificationList = (ListView) dialog.findViewById(R.id.notificationList);
        back = (ImageView) dialog.findViewById(R.id.back);
        descriptiveScrollView = (ScrollView) dialog.findViewById(R.id.descriptiveScrollView);
        descriptiveTitle = (TextView) dialog.findViewById(R.id.descriptiveTitle);
        descriptiveDate = (TextView) dialog.findViewById(R.id.descriptiveDate);
        descriptiveDescription = (TextView) dialog.findViewById(R.id.descriptiveDescription);
        descriptiveViewLink = (Button) dialog.findViewById(R.id.descriptiveViewLink);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back.setVisibility(View.GONE);
                notificationList.setVisibility(View.VISIBLE);
                descriptiveScrollView.setVisibility(View.GONE);

                // Re-reads the saved list so rows opened in the detail pane lose their unread
                // marker when the list redraws.
                notificationsIdentifier = SharePrefsDataProvider.getInstance().getNotificationList();
                adapter.notifyDataSetChanged();
            }
        });

        // Avoids attaching a window to an activity that is closing; the code below still runs
        // against the dialog's views either way.
        if(!activity.isFinishing())
            dialog.show();

        notificationsIdentifier = SharePrefsDataProvider.getInstance().getNotificationList();

        updateUI(notificationId);
    }

    private void updateUI(String notificationId) {
        // A missing or unreadable file yields null, shown as the empty-state icon.
        VersionCheckBean model = readAppInfo();
        if(model == null) {
            noNotification.setVisibility(View.VISIBLE);
            return;
        }

        final List<VersionCheckBean.Message> messages = new ArrayList<>();

        if(model.messages.size() > 0) {
            for(VersionCheckBean.Message message : model.messages) {
                // daysDifference returns -1 for an unparseable date and a negative count for a
                // date at least a day ahead, so both are left out; a message dated today or 2 days
                // back passes.
                if(daysDifference(message.date) >= 0)
                    messages.add(message);
            }
        }

        if(messages.size() > 0) {
            notificationList.setVisibility(View.VISIBLE);

            // The adapter sorts this same list in place, so messages.get(position) in the click
            // handler below matches the row on screen.
            adapter = new NotificationAdapter(activity.getApplicationContext(),messages);
            notificationList.setAdapter(adapter);

            notificationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    final  VersionCheckBean.Message message = messages.get(position);

                   descriptiveTitle.setText(message.title);
                   descriptiveDate.setText(displayDate(message.date));
                   descriptiveDescription.setText(message.body);

                   back.setVisibility(View.VISIBLE);
                   notificationList.setVisibility(View.GONE);
                   descriptiveScrollView.setVisibility(View.VISIBLE);

                   if(notificationsIdentifier == null) {
                       notificationsIdentifier = new ArrayList<>();
                   }

                   // Appended on every open, so the stored list can hold the same identifier more
                   // than once; the contains check in the adapter is unaffected.
                   notificationsIdentifier.add(message.identifier);
                   SharePrefsDataProvider.getInstance().saveNotificationList(notificationsIdentifier);

                   // The link button appears only when both the URL and its label are non-empty;
                   // otherwise it is hidden so a previously opened message's button does not stay
                   // visible.
                   if(!CommonUtils.isEmpty(message.link) && !CommonUtils.isEmpty(message.linkTitle)) {
                       descriptiveViewLink.setVisibility(View.VISIBLE);
                       descriptiveViewLink.setText(message.linkTitle);

                       descriptiveViewLink.setOnClickListener(new View.OnClickListener() {
                           @Override
                           public void onClick(View v) {
                               Intent intent = new Intent(activity.getApplicationContext(), WebViewActivity.class);
                               intent.putExtra("url", message.link);

                               // Starting an activity from the application context needs a new task
                               intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                               activity.getApplicationContext().startActivity(intent);
                           }
                       });
                   } else {
                       descriptiveViewLink.setVisibility(View.GONE);
                   }

                    // Local broadcast lets other parts of the app react to a message being read;
                    // only receivers registered in this process for this action get it.
                    Intent intent = new Intent("broadcast_notification_read");
                    LocalBroadcastManager.getInstance(ScanBizCardApplication.getInstance().getApplicationContext())
                            .sendBroadcast(intent);
                }
            });

            // Opens the message whose identifier equals notificationId by simulating a tap on its
            // row; the first match wins, and a null or unknown id opens nothing.
            for(VersionCheckBean.Message message : messages) {
                if(message.identifier.equals(notificationId)) {
                    int position = messages.indexOf(message);
                    notificationList.performItemClick(notificationList.getChildAt(position), position, notificationList.getItemIdAtPosition(position));
                    break;
                }
            }

        } else {
            noNotification.setVisibility(View.VISIBLE);
        }

    }

    private VersionCheckBean readAppInfo() {
        StringBuilder text = new StringBuilder();

        try {
            // Reads appInfo.json from the app's internal files directory line by line; joining the
            // lines without separators leaves valid JSON valid.
            BufferedReader br = new BufferedReader(new FileReader(new File(activity.getFilesDir(), "appInfo.json")));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // Gson returns null for empty input, which updateUI treats the same as a missing file.
        return new Gson().fromJson(text.toString(), VersionCheckBean.class);
    }

    /**
     * Maps a day count to a label: 0 gives "Today", 1 gives "Yesterday", 2 to 6 give text such as
     * "3 days ago", and anything else, including 7 or more and the -1 parse failure, returns the
     * raw yyyy-MM-dd string.
     */
    private String displayDate(String date) {
        int dateDiff = daysDifference(date);
        if(dateDiff == 0)
            return "Today";
        else if(dateDiff == 1)
            return "Yesterday";
        else if(dateDiff > 1 && dateDiff < 7)
            return dateDiff + " days ago";
        else
            return date;
    }

    /**
     * Whole days elapsed since midnight of the given date in the device time zone, truncated
     * toward zero. With now at 15:00 on the same day, diff is 54,000,000 ms, giving 0; at 15:00
     * the next day it is 140,400,000 ms, giving 1. A string that fails to parse returns -1.
     */
    private int daysDifference(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        try {
            Date currentDate = format.parse(date);
            Date today = new Date();
            long diff = today.getTime() - currentDate.getTime();
            return (int) (diff / (1000 * 60 * 60 * 24));
        } catch (ParseException e) {
            e.printStackTrace();
            return -1;
        }
    }

    private Comparator<VersionCheckBean.Message> getNotificationComparator() {

        return new Comparator<VersionCheckBean.Message>() {
            @Override
            public int compare(VersionCheckBean.Message message1, VersionCheckBean.Message message2) {
                // Compares the date strings in reverse; with zero-padded yyyy-MM-dd text, string
                // order equals calendar order, so the newest message comes first.
                return message2.date.compareTo(message1.date);
            }
        };
    }


    /**
     * List adapter over the filtered messages; it reads the enclosing dialog's
     * notificationsIdentifier each time a row is drawn, which is why notifyDataSetChanged after
     * reloading that list updates the markers.
     */
    public class NotificationAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<VersionCheckBean.Message> messages;

        NotificationAdapter(Context context, List<VersionCheckBean.Message> messages) {
            this.messages = messages;
            mInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Sorts the caller's list itself rather than a copy, so indexes the caller holds
            // follow the sorted order.
            Collections.sort(messages, getNotificationComparator());
        }

        @Override
        public int getCount() {
            return messages.size();
        }

        @Override
        public Object getItem(int position) {
            return messages.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = mInflater.inflate(R.layout.list_notification_item, parent, false);
            final VersionCheckBean.Message message = (VersionCheckBean.Message) getItem(position);

            TextView mTextView = (TextView) itemView.findViewById(R.id.title);
            mTextView.setText(message.title);

            mTextView = (TextView) itemView.findViewById(R.id.description);
            mTextView.setText(message.body);

            mTextView = (TextView) itemView.findViewById(R.id.date);
            mTextView.setText(displayDate(message.date));

            View readIndicator = itemView.findViewById(R.id.notificationUnread);
            // The marker shows unless this message's identifier was recorded as read; a null list
            // leaves every row marked unread.
            readIndicator.setVisibility(notificationsIdentifier != null && notificationsIdentifier.contains(message.identifier) ?
                    View.GONE : View.VISIBLE);

            return itemView;
        }

    }
}

/*
 * Opens a dialog that lists destination items when a view is clicked, each row showing a name and
 * an optional description, and starts the chosen item's intent. The listener keeps the activity
 * and the list of StartActivityMenuItem entries. The adapter is filled from that list in order, so
 * a list position indexes the same item in getView and in the click handler. Each click builds a
 * new adapter, list view and dialog.
 */
package com.fenbetec;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class StartActivityOnClickListener implements View.OnClickListener {
    private Activity context;
    private String label;
    private ArrayList<StartActivityMenuItem>items;

    StartActivityOnClickListener(Activity context, String label, ArrayList<StartActivityMenuItem>items){
        this.context = context;
        this.items = items;
        this.label = label;
    }

    @Override
    public void onClick(View v) {
        ArrayAdapter<StartActivityMenuItem> adapter = new ArrayAdapter<StartActivityMenuItem>(context, android.R.layout.simple_spinner_item){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are built in code: a vertical LinearLayout whose child 0 is the name and
                // child 1 the description, an order the lookups below rely on. A recycled
                // convertView skips the build and only receives new text.
                LinearLayout layout = (LinearLayout)convertView;
                if (layout == null){
                    layout = new LinearLayout(context);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    TextView name = new TextView(context);
                    name.setTextColor(Color.WHITE);
                    name.setTextSize(20);
                    name.setPadding(10,10,10,10);
                    layout.addView(name);
                    TextView desc = new TextView(context);
                    desc.setTextColor(Color.WHITE);
                    desc.setTextSize(14);
                    desc.setPadding(10,10,10,10);
                    // An item whose description is null or only whitespace hides the description
                    // view, so that row shows the name alone.
                    if(items.get(position).description == null || items.get(position).description.trim().length() == 0)
                        desc.setVisibility(View.GONE);
                    layout.addView(desc);
                }
                TextView name = (TextView)layout.getChildAt(0);
                name.setText(items.get(position).name);
                TextView desc = (TextView)layout.getChildAt(1);
                desc.setText(items.get(position).description);

                return layout;
            }
        };
            // Items are added in list order, which keeps adapter positions equal to indices into
            // items.
            for (StartActivityMenuItem item : items) {
                adapter.add(item);
            }
            final ListView listView = new ListView(context);
            listView.setAdapter(adapter);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.choose_destination);
            builder.setView(listView);
            final Dialog dialog = builder.create();
            dialog.setOwnerActivity(context);
            dialog.show();

            // Tapping a row closes the dialog, then starts that item's intent only if some
            // activity can handle it. Otherwise a short "App not available" toast appears instead
            // of startActivity failing for a missing target.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    dialog.dismiss();
                    Intent intent = items.get(position).intent;
                    if(intent.resolveActivity(context.getPackageManager()) != null) {
                        context.startActivity(items.get(position).intent);
                    }
                    else {
                        Toast.makeText(context, "App not available", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

    /**
     * Holder for one menu entry: description may be null or blank, and intent is the launch
     * started when the entry is tapped.
     */
    public static class StartActivityMenuItem {
        String name;
        String description;
        Intent intent;
        public StartActivityMenuItem(String name, String description, Intent intent){
            this.name = name;
            this.description = description;
            this.intent = intent;
        }
    }
}

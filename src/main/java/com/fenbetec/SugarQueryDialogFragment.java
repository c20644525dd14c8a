package com.fenbetec;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbetec.sugar.SugarBean;
import com.fenbetec.sugar.SugarCore;
import com.fenbetec.sugar.SugarCreateModuleActivity;
import com.fenbetec.sugar.SugarCrmException;

import java.util.ArrayList;
import java.util.List;

/**
 * Offers SugarActivity the records of one module (argument "module": "Accounts" or "Campaigns") for
 * the card being exported. A record tapped is added to the export, Skip goes on without one, and
 * Create new opens SugarCreateModuleActivity and lists the records again when it returns. Either way
 * the export chain goes on: after Accounts to checkCampaigns, after Campaigns to export.
 */
public class SugarQueryDialogFragment extends DialogFragment {
	private static final int REQ_CREATE = 1;

	private String mModule;
	private final List<SugarBean> mBeans = new ArrayList<SugarBean>();
	private ArrayAdapter<SugarBean> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mModule = getArguments().getString("module");
		// Only a choice, Skip or Create new moves the export on.
		setCancelable(false);
		new LoadTask().execute();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mAdapter = new ArrayAdapter<SugarBean>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, mBeans) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				SugarBean bean = getItem(position);
				((TextView) v.findViewById(android.R.id.text1)).setText(bean.firstLine());
				((TextView) v.findViewById(android.R.id.text2)).setText(bean.secondLine());
				return v;
			}
		};
		final AlertDialog dialog = new AlertDialog.Builder(getActivity())
				.setTitle("SugarCRM " + mModule)
				.setAdapter(mAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((SugarActivity) getActivity()).addBean(mBeans.get(which));
						next();
					}
				})
				.setNegativeButton("Skip", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						next();
					}
				})
				.setNeutralButton("Create new", null)
				.create();
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// Set here so the button keeps the dialog open for the list to come back to.
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(), SugarCreateModuleActivity.class);
						intent.putExtra("module", mModule);
						startActivityForResult(intent, REQ_CREATE);
					}
				});
			}
		});
		return dialog;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_CREATE) {
			new LoadTask().execute();
		}
	}

	private void next() {
		SugarActivity activity = (SugarActivity) getActivity();
		if (mModule.equals("Accounts")) {
			activity.checkCampaigns();
		} else {
			activity.export();
		}
	}

	private class LoadTask extends AsyncTask<Void, Void, List<SugarBean>> {

		@Override
		protected List<SugarBean> doInBackground(Void... params) {
			try {
				return SugarCore.getInstance().getBeans(mModule);
			} catch (SugarCrmException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<SugarBean> beans) {
			if (!isAdded()) {
				return;
			}
			if (beans == null) {
				Toast.makeText(getActivity(), "Could not load the SugarCRM " + mModule, Toast.LENGTH_LONG).show();
				return;
			}
			mBeans.clear();
			mBeans.addAll(beans);
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}

/*
 * Shows a folder's cards as a gallery of card pictures, with the selected card's name and company
 * below and an edit button. The folder comes from the intent, and its special type, if given, is
 * set before its name or items are read. The card list starts empty in onCreate and is refilled
 * from the folder in each onResume, after which the adapter is notified and the info line redone.
 * Selection drives showInfo. A tap on a picture opens the card in ShowCardActivity, and the edit
 * button opens the selected card in ReviewScannedDataActivity with edit_card set.
 */
package com.fenbetec;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.fenbetec.databinding.ListCardsCoverflowBinding;

import java.util.ArrayList;
import java.util.List;

/**
 * The cards of a folder (extras folder and specialType, as the list screens pass them) as a cover
 * flow of their pictures. The card in the middle is named below; tapping it shows the card, and
 * update opens it for editing.
 */
@SuppressWarnings("deprecation")
public class ListCardsCoverFlowActivity extends ParentActionBarActivity {

	private ListCardsCoverflowBinding binding;
	private IFolder folder;
	private final List<BizCard> cards = new ArrayList<BizCard>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		binding = ListCardsCoverflowBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		initializeActionBar(true);

		folder = getIntent().getParcelableExtra("folder");
		String specialType = getIntent().getStringExtra("specialType");
		if (specialType != null) {
			folder.setSpecialType(specialType);
		}
		setActionTitle(folder.getName());

		binding.coverflow.setAdapter(new CoverAdapter());
		binding.coverflow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				showInfo(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				showInfo(-1);
			}
		});
		binding.coverflow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ListCardsCoverFlowActivity.this, ShowCardActivity.class);
				intent.putExtra("card_id", cards.get(position).getId());
				startActivity(intent);
			}
		});
		binding.update.setText(R.string.menu_edit_card);
		binding.update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int position = binding.coverflow.getSelectedItemPosition();
				// The selection is INVALID_POSITION (-1) when the list is empty, so the range
				// check keeps cards.get from failing.
				if (position >= 0 && position < cards.size()) {
					Intent intent = new Intent(ListCardsCoverFlowActivity.this, ReviewScannedDataActivity.class);
					intent.putExtra("card_id", cards.get(position).getId());
					intent.putExtra("edit_card", true);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cards edited or deleted on the other screens show as they are now.
		cards.clear();
		cards.addAll(folder.getItemsList());
		((BaseAdapter) binding.coverflow.getAdapter()).notifyDataSetChanged();
		showInfo(binding.coverflow.getSelectedItemPosition());
	}

	private void showInfo(int position) {
		// Out of range, including -1 from onNothingSelected: the line says the folder is empty
		// when there are no cards, otherwise it is blank, and edit is off.
		if (position < 0 || position >= cards.size()) {
			binding.info.setText(cards.isEmpty() ? getString(R.string.empty) : "");
			binding.update.setEnabled(false);
			return;
		}
		BizCard card = cards.get(position);
		String company = card.getCompany();
		// Name alone when the company is empty, otherwise name and company on two lines.
		binding.info.setText(U.isEmpty(company) ? card.getNameAsOnCard() : card.getNameAsOnCard() + "\n" + company);
		binding.update.setEnabled(true);
	}

	private class CoverAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return cards.size();
		}

		@Override
		public Object getItem(int position) {
			return cards.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Items are identified by card id, not by position.
			return cards.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(ListCardsCoverFlowActivity.this);
			int width = getResources().getDisplayMetrics().widthPixels / 2;
			// Each cover is half the screen wide and three fifths as tall, e.g. a screen 1080 px
			// wide gives 540 by 324.
			image.setLayoutParams(new Gallery.LayoutParams(width, width * 3 / 5));
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			Bitmap bitmap = cards.get(position).getCardImage();
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
			} else {
				image.setImageResource(R.drawable.ic_watermark);
			}
			return image;
		}
	}
}

/*
 * Shows NoteItem entries in a grid. Each cell has an icon and a name, both marked selected from
 * the item's flag, and a value line that is filled only for selected items. Items are copied into
 * the adapter's own list, so the constructor and setItemsList do not keep the caller's list.
 */
package com.ik.ovu.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ik.ovu.R;
import com.ik.ovu.objects.ItemsProvider;
import com.ik.ovu.objects.NoteItem;

import java.util.ArrayList;
import java.util.List;

public class NoteAdapter extends BaseAdapter implements ItemsProvider
{
	protected final Context mContext;
	protected final LayoutInflater lInflater;
	protected List<NoteItem> itemsList = new ArrayList<>();

	public NoteAdapter(Context mContext, List<NoteItem> noteList)
	{
		this.mContext = mContext;
		// Copies through setItemsList into the adapter's own list; that needs no inflater, so it
		// can run before lInflater is set.
		setItemsList(noteList);
		lInflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return itemsList.size();
	}

	@Override
	public Object getItem(int i) {
		return itemsList.get(i);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		NoteViewHolder holder;
		NoteItem item = itemsList.get(position);

		if(view == null) {
			view = lInflater.inflate(R.layout.item_grid_note, null);
			holder = new NoteViewHolder(view);
			view.setTag(holder);
		}else {
			holder = (NoteViewHolder) view.getTag();
		}

		holder.imageView.setBackgroundResource(item.img);
		holder.imageView.setSelected(item.isSelected);
		holder.textViewName.setText(item.name);
		holder.textViewName.setSelected(item.isSelected);
		// Unselected items clear the value text, so a recycled cell does not keep another item's
		// value.
		holder.textViewValue.setText(item.isSelected ? item.value : "");

		return view;
	}

	@Override
	public List getItemsList() {
		return this.itemsList;
	}

	@Override
	public void setItemsList(List items) {
		// Clears before copying, so passing the list returned by getItemsList would leave it
		// empty. No change notification is sent here.
		this.itemsList.clear();
		this.itemsList.addAll(items);
	}

	public class NoteViewHolder
	{
		public TextView textViewName, textViewValue;
		public ImageView imageView;

		public NoteViewHolder(View v)
		{
			imageView = (ImageView) v.findViewById(R.id.img_note);
			textViewName = (TextView) v.findViewById(R.id.tv_note);
			textViewValue = (TextView) v.findViewById(R.id.tv_note_value);
		}
	}
}

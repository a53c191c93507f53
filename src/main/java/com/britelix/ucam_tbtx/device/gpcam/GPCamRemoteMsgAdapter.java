/*
 * Feeds a ListView with a chat-style message log, where each row shows a message and its time.
 * addItem appends an entry and refreshes the list. getView recycles row views through a
 * ViewHolder. Sent messages are left-aligned and received ones right-aligned. Entries can only be
 * added, never removed.
 */
package com.britelix.ucam_tbtx.device.gpcam;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britelix.ucam_tbtx.R;

import java.util.ArrayList;
import java.util.List;

public class GPCamRemoteMsgAdapter extends BaseAdapter {
	
    private LayoutInflater mLayoutInflater;
    private Context mContext;

	/**
	 * Holds entries in arrival order; list positions match indexes here.
	 */
	private List<RemoteMsgItem> mFileListItems = new ArrayList<RemoteMsgItem>();
	
	/**
	 * Caches the two TextViews on a recycled row so findViewById runs only when the row is first
	 * inflated.
	 */
	static class ViewHolder {
		TextView mtvMsg;
		TextView mtvTime;
	}
	
	class RemoteMsgItem {
		String msg;
		String time;
		
		boolean bsend;
	}
	
	public GPCamRemoteMsgAdapter(Context context) {
		super();
		mContext = context;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return mFileListItems.size();
	}
	
	/**
	 * notifyDataSetChanged makes the attached list redraw, so this should run on the UI thread.
	 */
	public void addItem(String smg, String time, boolean bsend) {
		RemoteMsgItem item = new RemoteMsgItem();
		item.msg = smg;
		item.time = time;
		item.bsend = bsend;
		mFileListItems.add(item);
		
		notifyDataSetChanged();
	}
	
	@Override
	public Object getItem(int position) {
		return mFileListItems.get(position);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A null convertView means no row is available for reuse, so one is inflated with its
		// holder attached as the tag.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.activity_gpcam_remote_msgitem, parent, false);
			holder = new ViewHolder();

			holder.mtvMsg  = (TextView)convertView.findViewById(R.id.msg);
			holder.mtvTime = (TextView)convertView.findViewById(R.id.time);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		RemoteMsgItem item = (RemoteMsgItem)getItem(position);
		if (item != null) {
			holder.mtvMsg.setText(item.msg);
			holder.mtvTime.setText(item.time);
			// Gravity is set in both branches because a recycled row keeps the alignment of the
			// item it showed before.
			if (item.bsend) {
				holder.mtvMsg.setGravity(Gravity.LEFT);
				holder.mtvTime.setGravity(Gravity.LEFT);
			} else {
				holder.mtvMsg.setGravity(Gravity.RIGHT);
				holder.mtvTime.setGravity(Gravity.RIGHT);
			}
		}
		return convertView;
	}
	
	@Override
	public long getItemId(int position) {
		// The position doubles as the ID, which stays stable because items are only appended.
		return position;
	}
}

/*
 * Shows the selected account's share conversations, loaded once from the database when the adapter
 * is built, in a list with names, unread count, date, an indicator icon and the first
 * participant's avatar. Rows are marked by toggling a selected flag on the matching items, and
 * callers fetch entries by position.
 */
package com.midador.yappy.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.R;
import com.midador.endlessjabber.dto.ShareConversation;
import com.midador.yappy.dto.Conversation;
import com.midador.yappy.utilities.AvatarLoaderTask;
import com.midador.yappy.utilities.Utils;
import com.midador.yappy.utilities.YappyDatabaseHelper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ShareAdapter extends BaseAdapter implements Filterable {  
	private ArrayList<ShareConversation> convos;
	
	private YappyDatabaseHelper dbHelper;
	/**
	 * Shared pool sized to the core count, used for avatar loading on HONEYCOMB and later.
	 */
	private static ExecutorService executor = Executors.newFixedThreadPool(Utils.getCoresCount());
	
	/**
	 * Loads the conversations of whichever account is selected when the adapter is constructed;
	 * later account changes need a new adapter.
	 */
	public ShareAdapter()
    {
		if(dbHelper == null)
		{
			dbHelper = new YappyDatabaseHelper(EJApp.getAppContext());
			convos = dbHelper.GetShareConversations(AccountAdapter.getInstance().GetSelectedAccountID());
		}
    }
	
	@Override
	public int getCount() {
		return convos.size();
	}

	@Override
	public Object getItem(int i) {
		// A position past the end gives null instead of an exception.
		if(i >= convos.size())
		{
			return null;
		}
		return convos.get(i);
	}

	@Override
	public long getItemId(int i) {
		if(i >= convos.size())
		{
			return -1;
		}
		return convos.get(i).getUniqueRowID();
	}
    
    @SuppressLint({"NewApi", "InflateParams"})
	@Override
	public View getView(int i, View view, ViewGroup vg) {
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) EJApp.getAppContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_conversation_share, null);
			
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.avatar = view.findViewById(R.id.avatar);
			viewHolder.hasYappy = view.findViewById(R.id.yappyIndicator);
			viewHolder.name = view.findViewById(R.id.name);
			viewHolder.date = view.findViewById(R.id.date);
			viewHolder.unread = view.findViewById(R.id.unread);
			
			view.setTag(viewHolder);
		}
		
		ShareConversation convo = convos.get(i);
		
		if (convo == null)
		{
			return null;
		}

		final ViewHolder viewHolder = (ViewHolder) view.getTag();

		String names = convo.getFormattedNames();
		
		viewHolder.name.setText(names);
		if(convo.getNumberUnread() == 0)
		{
			viewHolder.unread.setVisibility(View.INVISIBLE);			
		}
		else
		{
			viewHolder.unread.setVisibility(View.VISIBLE);
			viewHolder.unread.setText(String.valueOf(convo.getNumberUnread()));
		}
		viewHolder.date.setText(convo.GetFormattedDateText());
		viewHolder.hasYappy.setVisibility(convo.getHasYappy() ? View.VISIBLE : View.INVISIBLE);
		
		// The avatar reloads only when a recycled view shows a different row ID; the earlier
		// loader is cancelled so a late result does not overwrite this row's image. Unlike the
		// conversation list, participants are used without a null check.
		if(viewHolder.uniqueRowID != convo.getUniqueRowID())
		{
			viewHolder.uniqueRowID = convo.getUniqueRowID();
			
			if(viewHolder.avatarLoader != null)
			{
				viewHolder.avatarLoader.cancel(true);
				viewHolder.avatarLoader = null;
			}
			viewHolder.avatar.setVisibility(View.INVISIBLE);
		
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// honeycomb
				viewHolder.avatarLoader = new AvatarLoaderTask(viewHolder.avatar, true).executeOnExecutor(executor, convo.getParticipants()[0].getAvatar());
			} else
			{	
				viewHolder.avatarLoader = new AvatarLoaderTask(viewHolder.avatar, true).execute(convo.getParticipants()[0].getAvatar());
			}
		}
		return view;
	}
	
	/**
	 * Flips the flag on each entry with this row ID, so two calls restore the original state; the
	 * view is not notified here.
	 */
	public void setItemSelected(long uniqueRowID)
	{
		for(ShareConversation c : convos)
		{
			if(c.getUniqueRowID() == uniqueRowID)
			{
				c.setIsSelected(!c.getIsSelected());
			}
		}
	}
	
	/**
	 * Unlike getItem there is no range check, so an out-of-range position throws.
	 */
	public Conversation get(int pos)
	{
		return convos.get(pos);
	}
	
	@Override
	public Filter getFilter() {
		// Returns null, so no filter is provided.
		return null;
	}
	
	/**
	 * Holds the row's views and the row ID it is currently bound to, which starts at 0 for a new
	 * holder.
	 */
	static class ViewHolder {
		public ImageView avatar;
		public ImageView hasYappy;
		public TextView name;
		public TextView date;
		public TextView unread;
		public Boolean shown = false;
		public long uniqueRowID;
		public AsyncTask<String, Void, Bitmap> avatarLoader;
	}
}

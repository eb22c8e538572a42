package com.galberia.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galberia.R;
import com.galberia.models.User;

import java.util.ArrayList;

/**
 * Friends who can be credited with a referral, each with picture, name and a check box. Only one
 * friend is selected at a time; the selection lives in the IUsersListAdapter (the screen), so it
 * survives filtering and data changes.
 */
public class ReferFriendListAdapter extends BaseAdapter implements Filterable
{
	/**
	 * Keeps the id of the selected friend, or null when none is selected.
	 */
	public interface IUsersListAdapter
	{
		void setSelectedFriendsId(String selectedFriendsId);

		String getSelectedFriendsId();
	}

	protected ArrayList<User> allUsers;
	protected ArrayList<User> users;
	protected LayoutInflater inflater;
	protected IUsersListAdapter usersListAdapter;
	protected DisplayImageOptions imageOptions;
	private FriendFilter filter;

	public ReferFriendListAdapter(ArrayList<User> users, Context context, IUsersListAdapter usersListAdapter)
	{
		this.allUsers = users;
		this.users = users;
		this.usersListAdapter = usersListAdapter;
		inflater = LayoutInflater.from(context);
		imageOptions = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageForEmptyUri(R.drawable.com_facebook_profile_picture_blank_square)
				.showImageOnFail(R.drawable.com_facebook_profile_picture_blank_square)
				.cacheOnDisc(true).build();
	}

	/**
	 * Replaces the friends, shown and searched alike. The caller refreshes the list.
	 */
	public void setArray(ArrayList<User> users)
	{
		this.allUsers = users;
		this.users = users;
	}

	@Override
	public int getCount()
	{
		return users == null ? 0 : users.size();
	}

	@Override
	public User getItem(int position)
	{
		return users.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public Filter getFilter()
	{
		if (filter == null)
			filter = new FriendFilter();
		return filter;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView != null)
			holder = (ViewHolder) convertView.getTag();
		else
		{
			convertView = inflater.inflate(R.layout.record_refer_friend, parent, false);
			holder = new ViewHolder(convertView);
		}

		final User user = getItem(position);
		holder.name.setText(getFullName(user));
		ImageLoader.getInstance().displayImage(user.getProfileImageUrl(), holder.picture, imageOptions);
		holder.select.setChecked(user.getUserId() != null && user.getUserId().equals(usersListAdapter.getSelectedFriendsId()));
		// A tap on the box itself selects or clears this friend; a tap elsewhere on the row is
		// handled by the screen's item click listener.
		holder.select.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				usersListAdapter.setSelectedFriendsId(((CheckBox) v).isChecked() ? user.getUserId() : null);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}

	/**
	 * "first last", leaving out a missing part.
	 */
	protected String getFullName(User user)
	{
		String first = user.getFirstName() == null ? "" : user.getFirstName();
		String last = user.getLastName() == null ? "" : user.getLastName();
		return (first + " " + last).trim();
	}

	protected class ViewHolder
	{
		private ImageView picture;
		private TextView name;
		private CheckBox select;

		public ViewHolder(View view)
		{
			picture = (ImageView) view.findViewById(R.id.Refer_iv_Picture);
			name = (TextView) view.findViewById(R.id.Refer_tv_Name);
			select = (CheckBox) view.findViewById(R.id.Refer_cb_Select);
			view.setTag(this);
		}
	}

	/**
	 * Case-insensitive substring match on the full name, over every friend.
	 */
	private class FriendFilter extends Filter
	{
		@Override
		protected FilterResults performFiltering(CharSequence constraint)
		{
			FilterResults results = new FilterResults();
			ArrayList<User> matches = new ArrayList<User>();
			if (allUsers != null)
			{
				String query = constraint == null ? "" : constraint.toString().toLowerCase();
				for (User user : allUsers)
				{
					if (getFullName(user).toLowerCase().contains(query))
						matches.add(user);
				}
			}
			results.values = matches;
			results.count = matches.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results)
		{
			users = (ArrayList<User>) results.values;
			notifyDataSetChanged();
		}
	}
}

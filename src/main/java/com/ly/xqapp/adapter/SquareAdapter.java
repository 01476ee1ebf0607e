/*
 * Binds each user entry of a SquareBean's list to a list row, caching each row's views in a Holder
 * stored as the view's tag. getCount, getItem and getView all read sb.getArraylist_users() at call
 * time, so the host must refresh the adapter after that list changes. Each bound row gets click
 * listeners on its two icons. They forward the row position, the entry id and the parsed count to
 * the comfort and dianzan callbacks. The host must set both callbacks through their setters before
 * any icon is clicked.
 */
package com.ly.xqapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ly.xqapp.R;
import com.ly.xqapp.bean.SquareBean;
import com.ly.xqapp.bean.SquareUserBean;
import com.ly.xqapp.view.RoundImageView;

public class SquareAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;

	Context mContext;
	SquareBean sb;
	/**
	 * Holder of the row most recently bound; it is reassigned on every getView call, so it is only
	 * meaningful inside that call.
	 */
	Holder h = null;

	public SquareAdapter(Context mContext, SquareBean sb)
	{
		this.mContext = mContext;
		this.sb = sb;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount()
	{
		// Row count follows the bean's list size when asked; an empty list yields no rows.
		return sb.getArraylist_users().size();
	}

	@Override
	public Object getItem(int position)
	{
		return sb.getArraylist_users().get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The position doubles as the id, so ids move with entries if the list is reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		// A null convertView means no recycled row is offered, so a new row is inflated, its views
		// are looked up once and cached in the tag; otherwise the cached Holder is reused without
		// further findViewById calls.
		if (convertView == null)
		{
			h = new Holder();
			// Inflated with a null parent, so the layout parameters declared on the item's root
			// are not applied.
			convertView = mInflater.inflate(R.layout.xq_v12_square_item, null);

			h.tv_nickname_square_item = (TextView) convertView.findViewById(R.id.tv_nickname_square_item);
			h.tv_fabiaocontent_square_item = (TextView) convertView.findViewById(R.id.tv_fabiaocontent_square_item);
			h.tv_moodcontent_square_item = (TextView) convertView.findViewById(R.id.tv_moodcontent_square_item);
			h.tv_fabiaotime_square_item = (TextView) convertView.findViewById(R.id.tv_fabiaotime_square_item);
			h.tv_comfort_square_item = (TextView) convertView.findViewById(R.id.tv_comfort_square_item);
			h.tv_dianzan_square_item = (TextView) convertView.findViewById(R.id.tv_dianzan_square_item);

			h.comfort_square_iv = (ImageView) convertView.findViewById(R.id.comfort_square_iv);
			h.dianzan_square_iv = (ImageView) convertView.findViewById(R.id.dianzan_square_iv);

			convertView.setTag(h);
		} else
		{
			h = (Holder) convertView.getTag();
		}

		// Declared final so the click listeners below capture this exact entry rather than
		// whatever the row shows later.
		final SquareUserBean sub = sb.getArraylist_users().get(position);
		String tv_nickname_square_item_str = sub.getNickname();
		String tv_fabiaocontent_square_item_str = sub.getContent();
		String tv_moodcontent_square_item_str = sub.getFigure();
		String tv_fabiaotime_square_item_str = sub.getCreatetime();
		final String tv_comfort_square_item_str = sub.getComfortnum();
		final String tv_dianzan_square_item_str = sub.getPraisenum();

		h.tv_nickname_square_item.setText(tv_nickname_square_item_str);
		h.tv_fabiaocontent_square_item.setText(tv_fabiaocontent_square_item_str);
		h.tv_moodcontent_square_item.setText(tv_moodcontent_square_item_str);
		h.tv_fabiaotime_square_item.setText(tv_fabiaotime_square_item_str);
		h.tv_comfort_square_item.setText(tv_comfort_square_item_str);
		h.tv_dianzan_square_item.setText(tv_dianzan_square_item_str);

		h.tv_comfort_square_item.setText(tv_comfort_square_item_str);
		h.tv_dianzan_square_item.setText(tv_dianzan_square_item_str);
		// Listeners are replaced on every bind, so a recycled row never reports a previous entry's
		// position or id.
		h.comfort_square_iv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Integer.parseInt needs the comfort count to be a numeric string: "3" passes 3,
				// while an empty or null count throws NumberFormatException at click time. The
				// callback must already be set, or this call throws NullPointerException.
				onComfortClickedListener.onComfortClicked(position, sub.getId(), Integer.parseInt(tv_comfort_square_item_str));
			}
		});

		h.dianzan_square_iv.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				onDianZanClickedListener.onDianzanClick(position, sub.getId(), Integer.parseInt(tv_dianzan_square_item_str));
			}
		});
		
		// Both branches set a background because a recycled row still carries the previous entry's
		// icon state.
		if(sub.isIf_comfort_ok()){
			h.comfort_square_iv.setBackgroundResource(R.drawable.comfort_selected);
		}else{
			h.comfort_square_iv.setBackgroundResource(R.drawable.comfort_empty);
		}
		
		if(sub.isIf_dianzan_ok()){
			h.dianzan_square_iv.setBackgroundResource(R.drawable.dianzan_selected);
		}else{
			h.dianzan_square_iv.setBackgroundResource(R.drawable.dianzan_empty);
		}

		return convertView;
	}

	/**
	 * Caches the looked-up views of one inflated row so rebinding skips findViewById.
	 */
	private class Holder
	{
		public TextView tv_comfort_square_item;
		public TextView tv_dianzan_square_item;
		public RoundImageView iv_head_square_item;
		public TextView tv_nickname_square_item;
		public TextView tv_fabiaotime_square_item;
		public TextView tv_fabiaocontent_square_item;
		public TextView tv_moodcontent_square_item;
		public ImageView comfort_square_iv;
		public ImageView dianzan_square_iv;
	}

	// 赞 点击回调
	public interface OnDianZanClickedListener
	{
		void onDianzanClick(int position, String id, int dianzan_num);
	}

	/**
	 * Called from the dianzan icon's listener with the row position, entry id and parsed praise
	 * count.
	 */
	OnDianZanClickedListener onDianZanClickedListener;

	public void setOnDianZanClickedListener(OnDianZanClickedListener onDianZanClickedListener)
	{
		this.onDianZanClickedListener = onDianZanClickedListener;
	}

	// 慰藉 点击回调
	OnComfortClickedListener onComfortClickedListener;

	public interface OnComfortClickedListener
	{
		void onComfortClicked(int position, String id, int comfort_num);
	}

	public void setOnComfortClickedListener(OnComfortClickedListener onComfortClickedListener)
	{
		this.onComfortClickedListener = onComfortClickedListener;
	}

}

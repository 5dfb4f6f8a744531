/*
 * Adapts a list of downloads to rows showing type, year, origin and protection scheme, each with a
 * download icon. Like the title adapter, it reads count and items directly from the list it was
 * given and reuses rows through a ViewHolder kept in each row's tag.
 */
package com.dortatix.tzx;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dortatix.tzx.data.TitleDownload;

import java.util.List;

public class TZXTitleDataArrayAdapter extends ArrayAdapter<TitleDownload> 
{
        /**
         * Caches one row's child views so reused rows skip findViewById.
         */
        static class ViewHolder {
                protected ImageView     ImageViewMedia;
                protected TextView      TextViewYear;
                protected TextView      TextViewOrigin;
                protected TextView      TextViewProtection;
                protected TextView      TextViewType;
        }

        private final Activity  context;
        /**
         * The same list passed to the superclass; clear and getCount act on it directly.
         */
        private List<TitleDownload> m_TitleDownloadList;

        public TZXTitleDataArrayAdapter(Activity context, List<TitleDownload> head) 
        {
            super(context, R.layout.titledata_listview, head);
            this.context = context;
            this.m_TitleDownloadList = head;
    }

    @Override
    public void clear()
    {
        this.m_TitleDownloadList.clear();
    }

	@Override
	public int getCount() 
	{
		return this.m_TitleDownloadList.size();
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View            rowView = convertView;
        ViewHolder      holder = null;
        Drawable        imgBackground = null;

        // New rows are inflated and tagged with their holder; reused rows supply the holder from
        // their tag.
        if (convertView == null)
        {
            LayoutInflater  inflater = context.getLayoutInflater();

            rowView = inflater.inflate(R.layout.titledata_listview, null);
			
            holder = new ViewHolder();
            holder.TextViewType = (TextView) rowView.findViewById(R.id.title_data_type);
            holder.TextViewYear = (TextView) rowView.findViewById(R.id.title_data_year);
            holder.TextViewOrigin = (TextView) rowView.findViewById(R.id.title_data_origin);
            holder.TextViewProtection = (TextView) rowView.findViewById(R.id.title_data_protection);
            holder.ImageViewMedia = (ImageView) rowView.findViewById(R.id.title_download);
            rowView.setTag(holder);
        }
        else 
            holder = (ViewHolder) rowView.getTag();

        // Every row shows the same download icon, whatever the item.
        imgBackground = context.getResources().getDrawable(R.drawable.download);

        try
        {
            holder.ImageViewMedia.setBackgroundDrawable(imgBackground);
            // The row position is stored on the image view as its tag.
            holder.ImageViewMedia.setTag(position);
        }
        catch(Throwable t)
        {
        }
        holder.TextViewType.setText(this.m_TitleDownloadList.get(position).szType);
        holder.TextViewYear.setText(this.m_TitleDownloadList.get(position).szYear);
        holder.TextViewOrigin.setText(this.m_TitleDownloadList.get(position).szOrigin);
        // The scheme text is shown after a fixed "Protection : " prefix.
        holder.TextViewProtection.setText("Protection : " + this.m_TitleDownloadList.get(position).szProtectionScheme);
        return rowView;
    }
}

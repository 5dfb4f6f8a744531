/*
 * Adapts the search result list to rows showing a snapshot, name, year, publisher, type and
 * rating. It keeps its own reference to the list it is given and reads count and items from it
 * directly, so changes made to that list show after notifyDataSetChanged. Row views are reused
 * through a ViewHolder stored in each row's tag.
 */
package com.dortatix.tzx;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dortatix.tzx.data.TitleInfo;

import java.util.List;

public class TZXTitleArrayAdapter extends ArrayAdapter<TitleInfo> 
{
    /**
     * Caches the child views of one row so reused rows skip findViewById.
     */
    static class ViewHolder {
            protected ImageView     ImageViewMedia;
            protected TextView      TextViewName;
            protected TextView      TextViewYear;
            protected TextView      TextViewPublisher;
            protected TextView      TextViewType;
            protected RatingBar     rateBar;
    }

    private final Activity  context;
    /**
     * The same list object that was passed to the superclass; clear and getCount act on it
     * directly.
     */
    private List<TitleInfo> m_TitleList;

    public TZXTitleArrayAdapter(Activity context, List<TitleInfo> head) 
    {
        super(context, R.layout.title_listview, head);
        this.context = context;
        this.m_TitleList = head;
    }

    @Override
    public void clear()
    {
        this.m_TitleList.clear();
    }

    @Override
    public int getCount() 
    {
        return this.m_TitleList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        View            rowView = convertView;
        ViewHolder      holder = null;
        Drawable        imgBackground = null;

        // A null convertView means a new row is inflated and its holder stored as the tag;
        // otherwise the holder is read back from the reused row.
        if (convertView == null)
        {
            LayoutInflater  inflater = context.getLayoutInflater();

            rowView = inflater.inflate(R.layout.title_listview, null);
			
            holder = new ViewHolder();
            holder.ImageViewMedia = (ImageView) rowView.findViewById(R.id.title_snapshot);
            holder.TextViewName = (TextView) rowView.findViewById(R.id.title_name);
            holder.TextViewYear = (TextView) rowView.findViewById(R.id.title_year);
            holder.TextViewPublisher = (TextView) rowView.findViewById(R.id.title_publisher);
            holder.TextViewType = (TextView) rowView.findViewById(R.id.title_type);
            holder.rateBar = (RatingBar) rowView.findViewById(R.id.title_ratingBar);
            rowView.setTag(holder);
        }
        else 
            holder = (ViewHolder) rowView.getTag();

        // Items without a bitmap show the app logo instead.
        if (this.m_TitleList.get(position).imageBitmap == null)
            imgBackground = context.getResources().getDrawable(R.drawable.tzxlogo);
        else
            imgBackground = new BitmapDrawable(context.getResources(),this.m_TitleList.get(position).imageBitmap);

        // Any Throwable from setting the image is ignored, so the text fields are still filled.
        try
        {
            holder.ImageViewMedia.setBackgroundDrawable(imgBackground);
            holder.ImageViewMedia.setTag(position);
        }
        catch(Throwable t)
        {
        }
        holder.TextViewName.setText(this.m_TitleList.get(position).szName);
        holder.TextViewYear.setText(this.m_TitleList.get(position).szYear);
        holder.TextViewPublisher.setText(this.m_TitleList.get(position).szPublisher);
        holder.TextViewType.setText(this.m_TitleList.get(position).szType);

        float       fRate = 0;
        String      szRate = null;

        szRate = this.m_TitleList.get(position).szRating;
        // An empty rating leaves 0; otherwise the string must parse as a float. The value is
        // halved for the bar: "8" gives 4.0 and "7.4" gives 3.7.
        if (szRate.length() != 0)
        {
            fRate = Float.parseFloat(this.m_TitleList.get(position).szRating);
        }
        holder.rateBar.setRating(fRate / 2);
        return rowView;
    }
}

/*
 * Binds installed-app entries to recycled list rows, showing each app's label and icon and a
 * switch set on when a stored package entry exists for this adapter's profile. Rows cache their
 * child views in a holder kept as the row's tag.
 */
package com.garvidex.garvidex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garvidex.garvidex.calendar.PackageName;
import com.garvidex.garvidex.premium.R;
import com.garvidex.garvidex.utility.InstalledAppLoader;

import java.util.ArrayList;

public class AppListAdapter extends BaseAdapter
{
    /**
     * Holds the caller's list itself, so clearApps and addApps change that same list.
     */
    private final ArrayList<InstalledAppLoader.AppInfo> apps;
    private final Context context;
    /**
     * Profile scope passed to every package lookup in getView.
     */
    private final long profileId;

    /**
     * Caches row child views so recycled rows skip repeated findViewById calls.
     */
    private class ViewHolder {
        final TextView nameView;
        final ImageView iconView;
        final SwitchCompat switchView;

        ViewHolder(View row)
        {
            RelativeLayout rowLayout = (RelativeLayout) row.findViewById(R.id.root_layout);

            nameView = (TextView) row.findViewById(R.id.text_app_name);

            iconView = (ImageView)row.findViewById(R.id.image_app_icon);
            switchView = (SwitchCompat) row.findViewById(R.id.switchCompat);

        }
    }

    public AppListAdapter(Context context, ArrayList<InstalledAppLoader.AppInfo> list, long profileId)
    {
        this.context = context;
        this.apps = list;
        this.profileId = profileId;
    }

    public void clearApps(){
        apps.clear();
        notifyDataSetChanged();
    }
    public void addApps(ArrayList<InstalledAppLoader.AppInfo> list){
        apps.addAll(list);
        notifyDataSetChanged();
    }



    @Override
    public int getCount()
    {
        return apps.size();
    }

    @Override
    public Object getItem(int position)
    {
        return apps.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they change when the list is cleared or appended.
        return position;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        ViewHolder holder;

        // A null convertView means no recycled row exists; inflating without attaching lets the
        // ListView add it.
        if (convertView == null)
        {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.row_layout_list_system_apps, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        }
        else
        {
            // Recycled rows always carry a holder, because the tag is set whenever a row is
            // inflated.
            holder = (ViewHolder) convertView.getTag();
        }


        InstalledAppLoader.AppInfo appInfo = (InstalledAppLoader.AppInfo) this.getItem(position);

        holder.nameView.setText(appInfo.label);
        holder.iconView.setImageDrawable(appInfo.icon);

        String packageFullName = appInfo.packageName;

        // Both branches set the switch, since a recycled row would otherwise keep its previous
        // checked state.
        if (PackageName.findByPackageName(this.context.getContentResolver(), this.profileId, packageFullName) != null)
            holder.switchView.setChecked(true);
        else
            holder.switchView.setChecked(false);



        return convertView;
    }
}

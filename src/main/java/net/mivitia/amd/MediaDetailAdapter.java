/*
 * Binds APK entries into rows of a RecyclerView, each showing an optional icon and a text block
 * with name, version, last update and description. Each row's text view reacts to focus by
 * swapping the row background and smooth-scrolling the row to the top. A click opens a dialog
 * whose Install button passes the row's entry to the parent activity's download-and-install path.
 * The activity must call setParent and setGridLayoutManager before rows get focus or clicks,
 * because the holders use both directly. downloadInProgress is set on Install and cleared by the
 * activity through setDownloadInProgress.
 */
package net.mivitia.amd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;

import net.mivitia.amd.businessobjects.APK;
import net.mivitia.amd.businessobjects.Constants;

public class MediaDetailAdapter extends RecyclerView.Adapter<MediaDetailAdapter.ViewHolder>
{
    /**
     * Set true when Install is chosen; the activity sets it false when a download ends.
     */
    private boolean downloadInProgress = false;
    /**
     * Shared by every holder to start scrolls; it must be set before any row gains focus.
     */
    private GridLayoutManager  gridLayoutManager;
    private LinkedList<APK> apkList;
    private MediaDetailActivity parentMediaDetailActivity;
    private View rootParentView = null;

    public void setRootParentView(View rootParentView)
    {
        this.rootParentView = rootParentView;
    }

    public void setDownloadInProgress(boolean downloadInProgress)
    {
        this.downloadInProgress = downloadInProgress;
    }

    public GridLayoutManager getGridLayoutManager()
    {
        return gridLayoutManager;
    }

    public void setGridLayoutManager(GridLayoutManager gridLayoutManager)
    {
        this.gridLayoutManager = gridLayoutManager;
    }

    public void setParent(MediaDetailActivity parentMediaDetailActivity)
    {
        this.parentMediaDetailActivity = parentMediaDetailActivity;
    }

    /**
     * Keeps the given list itself rather than a copy, so getItemCount and binding read whatever
     * that list holds.
     */
    public MediaDetailAdapter(LinkedList<APK> apkList)
    {
        this.apkList = apkList;
    }

    @Override
    public MediaDetailAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView attaches row views itself. The parent still
        // supplies the layout parameters.
        View view = layoutInflater.inflate(R.layout.mediadetail, parent, false);
        MediaDetailAdapter.ViewHolder viewHolder =  new MediaDetailAdapter.ViewHolder(context,view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(MediaDetailAdapter.ViewHolder holder, int position)
    {
        APK apk = apkList.get(position);
        ImageView icon = holder.iconImage;

        // A blank icon is made INVISIBLE rather than GONE, so it keeps its space and the text
        // stays in place. Recycled rows get visibility set again each time.
        if(apk.getIcon() == null ||  apk.getIcon().trim().length() == 0)
        {
            icon.setVisibility(View.INVISIBLE);
        }
        else
        {
            icon.setVisibility(View.VISIBLE);
            Constants.picasso.load(apk.getIcon()).into(icon);
        }

        TextView tv = holder.textView;

        // A null field prints as "null" through %s, e.g. "File Version: null".
        StringBuffer s = new StringBuffer()
                .append(String.format("File name: %s\n"          , apk.getName()))
                .append(String.format("File Version: %s\n"       , apk.getVersion()))
                .append(String.format("File Last Updated: %s\n"  , apk.getLastupdated()))
                .append(String.format("File Description: %s\n"   , apk.getDescription()));

        tv.setText(s.toString());
        // Remembers the bound entry so a click acts on the entry currently shown; rebinding a
        // recycled holder overwrites it.
        holder.apk = apk;
    }

    @Override
    public int getItemCount()
    {
        return apkList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnFocusChangeListener
    {
        private Context context;
        public  ImageView iconImage;
        public  TextView textView;
        public APK apk;
        RecyclerView.SmoothScroller smoothScroller=null;
        public ViewHolder(Context context,View itemView)
        {
            super(itemView);
            this.context=context;
            iconImage = itemView.findViewById(R.id.seriesdetailImageView);
            textView   = itemView.findViewById(R.id.sd_text_InformationBox);
            textView.setOnClickListener(this);
            textView.setOnFocusChangeListener(this);

            smoothScroller =new LinearSmoothScroller(context)
            {
                @Override
                protected int getVerticalSnapPreference()
                {
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus)
        {
            // The background swap is skipped when the adapter position equals getOldPosition().
            int adapterPosition = getAdapterPosition();
            int oldPosition = getOldPosition();

            if (hasFocus && adapterPosition != oldPosition)
            {
                View parentView = (View) iconImage.getParent();
                // The highlight goes on the icon's parent, the row container, not on the text view
                // that has focus.
                Drawable highlightedDrawable = view.getResources().getDrawable(R.drawable.media_detail_display_highlighted,null);
                parentView.setBackground(highlightedDrawable);
            }
            else  if (!hasFocus && adapterPosition != oldPosition)
            {
                View parentView = (View) iconImage.getParent();
                Drawable normDrawable        = view.getResources().getDrawable(R.drawable.media_detail_display,null);
                parentView.setBackground(normDrawable);
            }

            // Scroll the focused item to the top of the list
            if (hasFocus)
            {
                // A new scroller is built on each focus gain because a RecyclerView SmoothScroller
                // instance is meant to run only once.
                smoothScroller = new LinearSmoothScroller(context)
                {
                    @Override
                    protected int getVerticalSnapPreference()
                    {
                        return LinearSmoothScroller.SNAP_TO_START;
                    }
                };

                // The target is this row's current adapter position, so the scroll follows the row
                // even after the list changes.
                smoothScroller.setTargetPosition(adapterPosition);
                gridLayoutManager.startSmoothScroll(smoothScroller);
            }
        }

        @Override
        public void onClick(View v)
        {
            // Offers only Install, as the neutral button, and Cancel. Install dismisses the
            // dialog, marks a download in progress and triggers download-and-install; Cancel just
            // dismisses.
            final AlertDialog alert = new AlertDialog.Builder(context).create();
            alert.setButton(AlertDialog.BUTTON_NEUTRAL, "Install", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    alert.dismiss();
                    downloadInProgress = true;
                    // The entry is read when the button is pressed, so it is whichever entry was
                    // bound to this holder last.
                    parentMediaDetailActivity.triggerDownloadAndInstall(ViewHolder.this.apk);
                }
            });

            alert.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    alert.dismiss();
                }
            });

            alert.show();
        }

    }
}

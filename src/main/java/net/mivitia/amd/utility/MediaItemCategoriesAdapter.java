/*
 * Recycler adapter that shows categories as a grid of focusable labels, marks PIN-protected ones
 * with a lock icon, and opens MediaDetailActivity when one is picked. Protected categories first
 * ask for the PIN in a dialog and open only if it matches. Each click reports its position to the
 * hosting MainMenu, and scrollToOriginalPosition scrolls back to a given position and focuses its
 * label once that row is bound.
 */
package net.mivitia.amd.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;

import net.mivitia.amd.MainMenu;
import net.mivitia.amd.MediaDetailActivity;
import net.mivitia.amd.R;
import net.mivitia.amd.businessobjects.Category;

public class MediaItemCategoriesAdapter extends RecyclerView.Adapter<MediaItemCategoriesAdapter.ViewHolder> {

    private LinkedList<Category> categoriesToUse;
    /**
     * Width in pixels for each label; it is read when a view holder is created, so it must be set
     * before holders are built. A value of 0 means match-constraint in ConstraintLayout.
     */
    private int pixelWidth = 0;
    private GridLayoutManager gridLayoutManager;
    /**
     * Position whose label takes focus on its next bind; reset to -1 after use. It starts at 0, so
     * the first bind of position 0 takes focus even without a call to scrollToOriginalPosition.
     */
    private int originalPosition;

    public MediaItemCategoriesAdapter(LinkedList<Category> categories) {
        categoriesToUse = categories;
    }

    public int getPixelWidth() {
        return pixelWidth;
    }

    public void setPixelWidth(int pixelWidth) {
        this.pixelWidth = pixelWidth;
    }

    /**
     * Replaces the backing list; the adapter itself sends no change notification.
     */
    public void setCategoriesToUse(LinkedList<Category> categoriesToUse) {
        this.categoriesToUse = categoriesToUse;
    }

    public void setGridLayoutManager(GridLayoutManager gridLayoutManager)
    {
        this.gridLayoutManager=gridLayoutManager;
    }

    /**
     * setGridLayoutManager must be called first. The stored position lets onBindViewHolder focus
     * that label when it is bound after the scroll.
     */
    public void scrollToOriginalPosition(int originalPosition)
    {
        this.originalPosition = originalPosition;
        gridLayoutManager.scrollToPosition(originalPosition);
    }

    @Override
    public MediaItemCategoriesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View itemView = inflater.inflate(R.layout.mediaitem_flow_view, parent, false);
        ViewHolder vh = new ViewHolder(context, itemView);

        return vh;
    }

    @Override
    public void onBindViewHolder(MediaItemCategoriesAdapter.ViewHolder holder, final int position) {
        Category category = categoriesToUse.get(position);
        holder.label.setText(category.getName());

        ImageView lock = holder.itemView.findViewById(R.id.lock);
        // A category counts as locked when its PIN is non-null and not "0"; onClick applies the
        // same rule to decide whether to prompt.
        if(category.getPin()!=null && !category.getPin().equalsIgnoreCase("0")) {
            lock.setVisibility(View.VISIBLE);
        }
        else
        {
            lock.setVisibility(View.INVISIBLE);
        }
        // Focus moves here only once; resetting to -1 stops later rebinds of the same position
        // from taking focus again.
        if(originalPosition==position)
        {
            holder.label.requestFocus();
            originalPosition=-1;
        }
    }

    @Override
    public int getItemCount() {
        return categoriesToUse.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        public TextView label;
        public Context context;

        /**
         * Reads the outer adapter's pixelWidth at construction, so holders created before
         * setPixelWidth keep the old width.
         */
        public ViewHolder(Context context, View itemView) {
            super(itemView);
            this.context=context;
            label = itemView.findViewById(R.id.media_item_name);
            label.setOnClickListener(this);
            ConstraintLayout.LayoutParams cellLayoutParams = new ConstraintLayout.LayoutParams(pixelWidth,ConstraintLayout.LayoutParams.MATCH_PARENT);
            label.setLayoutParams(cellLayoutParams);
            label.setOnFocusChangeListener(ButtonFocusAlpha.TextViewHandlerCategories);
        }

        @Override
        public void onClick(View v) {
            // The context must be a MainMenu, since it is cast to one here and in checkPin.
            int position = getAdapterPosition();
            ((MainMenu)context).setPosition(position);

            final Category category = categoriesToUse.get(position);
            if(category.getPin()!=null && !category.getPin().equalsIgnoreCase("0")) {
                LayoutInflater li = LayoutInflater.from(context);
                View promptsView = li.inflate(R.layout.pinrequest, null);

                // The dialog cannot be dismissed by back or an outside touch; only OK, which
                // checks the entered text, or Cancel closes it.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

                // set pinrequest.xml to alertdialog builder
                alertDialogBuilder.setView(promptsView);

                final EditText userInput = promptsView
                        .findViewById(R.id.editTextDialogUserInput);

                // set dialog message
                alertDialogBuilder
                        .setCancelable(false)
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        checkPin(userInput.getText().toString(), category);
                                    }
                                })
                        .setNegativeButton("Cancel",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                // create alert dialog
                AlertDialog alertDialog = alertDialogBuilder.create();

                // show it
                alertDialog.show();
            }
            else
            {
                // Unlocked categories open directly, passing the stored pin, which may be null or
                // "0".
                Intent intent = new Intent(context, MediaDetailActivity.class);
                intent.putExtra("category",category.getName());
                intent.putExtra("pin",category.getPin());
                context.startActivity(intent);
            }
        }

        public void checkPin(String pin,Category category) {

            // The comparison ignores case, so a stored pin "ab12" accepts "AB12"; on success the
            // typed pin is passed on, otherwise a Pin Invalid toast is shown and nothing opens.
            if(pin!=null && pin.equalsIgnoreCase(category.getPin()))
            {
                Intent intent = new Intent(context, MediaDetailActivity.class);
                intent.putExtra("category",category.getName());
                intent.putExtra("pin",pin);
                context.startActivity(intent);
            }
            else {
                Helpers.cToast("Pin Invalid.",(MainMenu)context,context,Toast.LENGTH_SHORT);
            }
        }
    }
}

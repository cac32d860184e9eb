/*
 * Shows the categories of the domain picked at logon in a two-column grid. onPostResume rebuilds
 * the adapter on every resume: it finds Constants.LOGON among Constants.DOMAINS, sizes items from
 * the screen width and restores a scroll position set through setPosition. onCreate asks for
 * external storage write permission and sets the background.
 */
package net.mivitia.amd;

import android.Manifest;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;

import net.mivitia.amd.businessobjects.Category;
import net.mivitia.amd.businessobjects.Constants;
import net.mivitia.amd.businessobjects.Domain;
import net.mivitia.amd.utility.Helpers;
import net.mivitia.amd.utility.MediaItemCategoriesAdapter;

public class MainMenu extends AppCompatActivity {

    Context context;

    int dataSource = 0;
    /**
     * A scroll position to restore on the next resume; 0 means none.
     */
    int position = 0;
    int type = -1;

    public void setPosition(int pos) {
        this.position = pos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        RecyclerView rv = findViewById(R.id.categories_recyclerview);
        rv.requestFocus();
        this.context = this;

        // The runtime request is made only on Android M and later, with request code 101; earlier
        // versions grant the permission at install.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_DENIED){
            Log.d("FAIL","FAIL");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {


                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},101);
            }
        }
        Log.d("Complete","Complete");

        Helpers.setBackground(findViewById(R.id.rootactivity));

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Names are compared ignoring case; if none matches, cats stays null and the adapter
        // receives null.
        LinkedList<Category> cats = null;
        for (Domain dom: Constants.DOMAINS) {
            if (dom.getName().equalsIgnoreCase(Constants.LOGON)) {
                cats = dom.getCategories();
                break;
            }
        }

        RecyclerView rv = findViewById(R.id.categories_recyclerview);
        MediaItemCategoriesAdapter mca =
                new MediaItemCategoriesAdapter(
                        cats);
        rv.setAdapter(mca);

        int width = getApplicationContext().getResources().getDisplayMetrics().widthPixels;
        // Integer division truncates at each step: for a width of 1920, 1920/100 = 19, times 80 =
        // 1520, halved = 760, /100 = 7, times 95 = 665.
        width = ((width / 100 * 80) / 2) / 100 * 95;
        mca.setPixelWidth(width);

        // The adapter also receives the layout manager, so both use the same two-column grid.
        GridLayoutManager glm = new GridLayoutManager(MainMenu.this, 2);
        rv.setLayoutManager(glm);
        mca.setGridLayoutManager(glm);
        rv.setPadding(5, 5, 5 ,5);

        ConstraintSet cs = new ConstraintSet();
        cs.clone((ConstraintLayout)findViewById(R.id.rootactivity));
        // Attaches the item name's right and end edges to the root layout's edges so it lines up
        // with both layout directions.
        cs.connect(R.id.media_item_name, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT);
        cs.connect(R.id.media_item_name, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
        cs.applyTo(findViewById(R.id.rootactivity));
        rv.setHasFixedSize(true);

        rv.requestFocus();

        // Restores the stored position once, then resets it to 0 so later resumes do not scroll
        // again.
        if (this.position != 0) {
            mca.scrollToOriginalPosition(position);
            this.position = 0;
        }
    }
}

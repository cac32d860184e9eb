/*
 * Static UI helpers shared by activities: immersive full-screen mode, a custom branded toast,
 * image loading for backgrounds and logos, and an overlay progress spinner. Image URLs read from
 * Constants are routed by suffix, with GIFs going to Glide and everything else to the shared
 * Picasso instance in Constants. addProgressBar and removeProgressBar pair up through view tags,
 * so the overlay can be removed later without keeping references to its views.
 */
package net.mivitia.amd.utility;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import net.mivitia.amd.R;
import net.mivitia.amd.businessobjects.Constants;

public class Helpers {

    public static void HideBars(Window window)
    {
        // Same as the two-argument form, but without adding the keep-screen-on flag.
        HideBars(window,false);
    }

    public static void HideBars(Window window,boolean screenOn)
    {
        View decorView = window.getDecorView();
        // The sticky immersive flag lets a swipe reveal the bars briefly and hide them again, and
        // the layout flags let content draw where the bars were.
        int uiOptions =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        // Hide nav bar
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE
                        // Hide status bar
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        ;
        decorView.setSystemUiVisibility(uiOptions);
        decorView.setBackgroundColor(Color.TRANSPARENT);
        // The flag is only ever added here, never cleared, so a window that got it keeps the
        // screen on after later calls with false.
        if (screenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public static void cToast(String message, AppCompatActivity act, Context context, final int duration) {
        LayoutInflater inflater = act.getLayoutInflater();
        // The layout is inflated against the activity's toast root view, and the logo view inside
        // it is optional.
        View toastlayout = inflater.inflate(R.layout.toast,
                (ViewGroup) act.findViewById(R.id.toast_layout_root));
        TextView t = toastlayout.findViewById(R.id.text);
        t.setText(message);
        final ImageView icon = toastlayout.findViewById(R.id.logon_logo);
        if (icon != null) {
            if (Constants.LOGO != null && Constants.LOGO.trim().length() > 0) {
                if (Constants.LOGO.endsWith("gif")) {
                    // A GIF logo is loaded into a custom target and applied as the view's
                    // background rather than its image source.
                    Glide.with(icon.getContext()).load(Constants.LOGO).into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            icon.setBackground(resource);
                        }

                    });
                } else {
                    Constants.picasso.load(Constants.LOGO).into(icon);
                }
            }
        }

        // The toast is centred vertically with no offset and shows the inflated custom layout in
        // place of the default view.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(duration);
        toast.setView(toastlayout);
        toast.show();
    }

    public static void loadImage(ImageView im,String url)
    {
        // url must be non-null. Only a .gif suffix goes to Glide; other URLs go through Picasso,
        // where fit() scales the image to the view's measured size.
        if(url.endsWith(".gif")) {
            Glide.with(im.getContext()).load(url).into(im);
        }
        else {
            Constants.picasso.load(url)
                    .fit()
                    .into(im);
        }
    }

    public static void setBackground(ConstraintLayout layout) { setBackground(layout,false); }

    /**
     * Chooses the background in priority order: the main-page image when mainPage is true and that
     * URL is non-blank, else the general background image, else the solid BACKGROUNDCOLOR. For
     * example, mainPage true with a blank main-page URL falls through to the general image.
     */
    public static void setBackground(ConstraintLayout layout,boolean mainPage)
    {
        final ImageView background = layout.findViewById(R.id.background);
        if(background!=null)
        {
            if(mainPage && Constants.BACKGROUNDIMAGEMAINPAGE !=null && Constants.BACKGROUNDIMAGEMAINPAGE.trim().length() != 0) {
                if (Constants.BACKGROUNDIMAGEMAINPAGE.endsWith("gif")) {
                    Glide.with(layout.getContext()).load(Constants.BACKGROUNDIMAGEMAINPAGE).into(background);
                } else {
                    Constants.picasso.load(Constants.BACKGROUNDIMAGEMAINPAGE)
                            .fit()
                            .into(background);
                }
            }
            else {
                if(Constants.BACKGROUNDIMAGE !=null && Constants.BACKGROUNDIMAGE.trim().length() != 0) {
                    if (Constants.BACKGROUNDIMAGE.endsWith("gif")) {
                        Glide.with(layout.getContext()).load(Constants.BACKGROUNDIMAGE).into(background);
                    } else {
                        Constants.picasso.load(Constants.BACKGROUNDIMAGE)
                                .fit()
                                .into(background);
                    }
                }
                else
                {
                    // Color.parseColor throws IllegalArgumentException if BACKGROUNDCOLOR is not a
                    // valid colour string, so it must hold one whenever no image is set.
                    background.setBackgroundColor(Color.parseColor(Constants.BACKGROUNDCOLOR));
                }
            }
        }

        // The logo is filled the same way as in cToast, and only if the layout contains a logo
        // view and LOGO is non-blank.
        final ImageView icon = layout.findViewById(R.id.logon_logo);
        if(icon!=null) {
            if (Constants.LOGO != null && Constants.LOGO.trim().length() > 0) {
                if (Constants.LOGO.endsWith("gif")) {
                    Glide.with(icon.getContext()).load(Constants.LOGO).into(new SimpleTarget<Drawable>() {
                        @Override
                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                            icon.setBackground(resource);
                        }

                    });
                } else {
                    Constants.picasso.load(Constants.LOGO).into(icon);
                }
            }
        }
    }

    public static void removeProgressBar(AppCompatActivity activity,int layoutid)
    {
        // The layout must exist in the activity; the two overlay views are found by the tags
        // addProgressBar gave them, and each is removed only if present, so a second call does
        // nothing.
        final ConstraintLayout cl = activity.findViewById(layoutid);
        ProgressBar pb = cl.findViewWithTag("progressBarTag");
        if(pb!=null) {
            cl.removeView(pb);
        }
        TextView pbt = cl.findViewWithTag("progressBarText");
        if(pbt!=null) {
            cl.removeView(pbt);
        }
    }

    public static void addProgressBar(AppCompatActivity activity,int layoutid)
    {
        ConstraintLayout cl = activity.findViewById(layoutid);
        ProgressBar pb = cl.findViewWithTag("progressBarTag");
        // Only the spinner's tag is checked, so repeated calls add the overlay once; if the
        // spinner is missing, both the spinner and a new text view are added.
        if(pb==null) {
            pb = new ProgressBar(activity,null);
            pb.setId(View.generateViewId());
            // Both overlay views are 300 by 300 pixels and constrained on all four sides to the
            // container's own id, so they share one spot, and the text view added second is drawn
            // over the spinner.
            ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(300, 300);
            lp.bottomToBottom = layoutid;
            lp.topToTop=layoutid;
            lp.leftToLeft=layoutid;
            lp.rightToRight=layoutid;
            pb.setLayoutParams(lp);
            cl.addView(pb);
            pb.setTag("progressBarTag");

            TextView tv = new TextView(activity);
            Drawable background = activity.getResources().getDrawable(R.drawable.progress_background,null);
            // For premium builds with a configured colour, the background drawable is tinted, with
            // SRC_IN keeping its shape and replacing its colour.
            if (Constants.PREMIUM && Constants.searchboxtextcolour != null) {
                background.setTint(Color.parseColor(Constants.searchboxtextcolour));
                background.setTintMode(PorterDuff.Mode.SRC_IN);
            }
            tv.setBackground(background);
            tv.setPadding(100,100,100,100);
            tv.setTextColor(activity.getResources().getColor(R.color.progress_text));
            tv.setId(View.generateViewId());
            tv.setText("0%");
            tv.setGravity(Gravity.CENTER);
            ConstraintLayout.LayoutParams lpt = new ConstraintLayout.LayoutParams(300, 300);
            lpt.bottomToBottom=layoutid;
            lpt.topToTop=layoutid;
            lpt.leftToLeft=layoutid;
            lpt.rightToRight=layoutid;
            tv.setLayoutParams(lpt);
            cl.addView(tv);
            tv.setTag("progressBarText");
            cl.requestLayout();
        }
    }
}

package net.mivitia.amd.businessobjects;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.LinkedList;

import net.mivitia.amd.Logon;

public class Constants {
    // Set by Logon
    public static String STRINGS_APP_NAME;
    public static String STRINGS_DOMAIN;
    public static String STRINGS_APKLOC;
    public static String STRINGS_DIALOG_TEXT;
    public static String STRINGS_DIALOG_YES;
    public static String STRINGS_DIALOG_NO;
    public static Picasso picasso;
    public static String DBPath;
    public static String PIN;
    public static String LOGON;

    // Filled from the remote settings
    public static String LOGO;
    public static String BACKGROUNDIMAGE;
    public static String BACKGROUNDIMAGEMAINPAGE;
    public static String BACKGROUNDCOLOR = "#000000";
    public static boolean PREMIUM = false;
    public static String loginbackgroundcolour;
    public static String loginbackgroundhighlightcolour;
    public static String logintextcolour;
    public static String searchboxtextcolour;
    public static LinkedList<Domain> DOMAINS = new LinkedList<>();

    // Picasso holds targets weakly: Logon.targets keeps them until the image is set
    public static void loadToTarget(final View view, String url) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
                Logon.targets.remove(this);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                Logon.targets.remove(this);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        Logon.targets.add(target);
        picasso.load(url).into(target);
    }
}

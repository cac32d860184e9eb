/*
 * Runs the login screen. onCreate copies string resources into the static Constants fields, builds
 * the shared Picasso instance once, wires focus highlighting for the button, pin field and server
 * spinner, and starts a background data-layer request with this activity as the AsyncResponse.
 * Results arrive in processFinish: a null or empty list fills the logo, background and server
 * spinner from Constants, while a non-empty list carries a Boolean that decides whether PIN and
 * LOGON are stored and MainMenu is opened. The back key opens an exit dialog instead of closing
 * the screen.
 */
package net.mivitia.amd;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.mivitia.amd.businessobjects.Constants;
import net.mivitia.amd.businessobjects.Domain;
import net.mivitia.amd.utility.AsyncResponse;
import net.mivitia.amd.utility.Helpers;
import net.mivitia.amd.utility.XtreamDataLayer;
import okhttp3.OkHttpClient;

public class Logon extends AppCompatActivity implements AsyncResponse {
    Context context;
    Domain verifyingDomain = null;
    View verifyingView = null;

    public static LinkedList<Target> targets = new LinkedList<>();

    /**
     * The layout must contain a view tagged "progressBarText" under the root scroll view, or the
     * lookup returns null and setText fails.
     */
    @Override
    public void updateStatus(String message) {
        ScrollView cl = findViewById(R.id.rootactivity);
        TextView tv = cl.findViewWithTag("progressBarText");
        tv.setText(message);
    }

    /**
     * A new dialog is built on every call, so repeated back presses each create their own
     * instance.
     */
    private void exitAppDialog() {
        CustomDialogClass ccd = new CustomDialogClass(this);
        ccd.show();
    }

    /**
     * Replaces the default back behaviour, so the screen only closes through the dialog's yes
     * button.
     */
    @Override
    public void onBackPressed() {
        exitAppDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logon);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        // The Constants fields are static, so these values stay visible to any code that reads
        // them after this activity has been created.
        Constants.STRINGS_APP_NAME = this.getResources().getString(R.string.app_name);
        Constants.STRINGS_DOMAIN = this.getResources().getString(R.string.domain);
        Constants.STRINGS_APKLOC = this.getResources().getString(R.string.apkloc);
        Constants.STRINGS_DIALOG_TEXT = this.getResources().getString(R.string.dialog_text);
        Constants.STRINGS_DIALOG_YES = this.getResources().getString(R.string.dialog_text_yes);
        Constants.STRINGS_DIALOG_NO = this.getResources().getString(R.string.dialog_text_no);

        // Built once per process and reused on later onCreate calls; the application context keeps
        // the instance from holding this activity.
        if (Constants.picasso == null) {
            Constants.picasso = new Picasso.Builder(this.getApplicationContext())
                    .downloader(new OkHttp3Downloader(new OkHttpClient()))
                    .build();
        }

        Constants.DBPath = this.getFilesDir().getAbsolutePath();

        context = this;
        final Button logonbtn = findViewById(R.id.logonbutton);
        // Switches between the highlighted and the plain drawable. The premium colour replaces the
        // drawable colour only when PREMIUM is set and the string is non-null; Color.parseColor
        // throws IllegalArgumentException for a string it cannot parse.
        logonbtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                if (focused) {
                    GradientDrawable gd = (GradientDrawable) v.getResources().getDrawable(R.drawable.image_view_display_highlighted, null);
                    if (Constants.PREMIUM && Constants.loginbackgroundhighlightcolour != null)
                        gd.setColor(Color.parseColor(Constants.loginbackgroundhighlightcolour));
                    v.setBackground(gd);
                } else {
                    GradientDrawable gd = (GradientDrawable) v.getResources().getDrawable(R.drawable.button_view_display, null);
                    if (Constants.PREMIUM && Constants.loginbackgroundcolour != null)
                        gd.setColor(Color.parseColor(Constants.loginbackgroundcolour));
                    v.setBackground(gd);
                }
            }
        });

        // Reads the pin and the selected server name and sends them to a new data layer for
        // checking; the answer comes back through processFinish.
        logonbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextInputEditText t_et = findViewById(R.id.pin);
                String pin = t_et.getText().toString();
                Spinner s = findViewById(R.id.logonserver);
                String logon = (String)s.getSelectedItem();

                // A blank or whitespace-only entry is replaced by "0", e.g. "  " becomes "0".
                if (pin == null || pin.trim().length() == 0)
                    pin = "0";
                if (pin != null && pin.trim().length() > 0)
                    try {
                        XtreamDataLayer xtreamDataLayer = new XtreamDataLayer(context, 21, getApplication().getFilesDir().getAbsolutePath(), Logon.this);
                        xtreamDataLayer.setPin(pin);
                        // Spaces are encoded for the request, e.g. "My Server" becomes
                        // "My%20Server"; the unencoded name is what processFinish later stores.
                        xtreamDataLayer.setLogon(logon.replaceAll(" ", "%20"));
                        xtreamDataLayer.execute();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                else{
                    Helpers.cToast("Please enter a pin.", Logon.this, context, Toast.LENGTH_SHORT);
                }
            }
        });

        TextInputLayout pin_layout = findViewById(R.id.pin_layout);
        pin_layout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                EditText editText = (EditText)v;
                if (focused) {
                    GradientDrawable gd = (GradientDrawable)v.getResources().getDrawable(R.drawable.edittext_view_display_highlighted, null);
                    if (Constants.PREMIUM && Constants.loginbackgroundhighlightcolour != null)
                        gd.setColor(Color.parseColor(Constants.loginbackgroundhighlightcolour));
                    editText.setBackground(gd);
                    // Puts the cursor at the start of the text each time the field gains focus.
                    editText.setSelection(0, 0);
                }else{
                    GradientDrawable gd = (GradientDrawable)v.getResources().getDrawable(R.drawable.edittext_view_display, null);
                    if (Constants.PREMIUM && Constants.loginbackgroundcolour != null)
                        gd.setColor(Color.parseColor(Constants.loginbackgroundcolour));
                    editText.setBackground(gd);
                }
            }
        });

        final TextInputEditText pintext = findViewById(R.id.pin);
        // On the Done key, hides the keyboard and moves focus to the logon button so the next
        // confirm press logs in. It returns true only for Done, so other actions keep their
        // default handling.
        pintext.setOnEditorActionListener(new TextView.OnEditorActionListener(){
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    pintext.clearFocus();
                    InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(),  0);
                    logonbtn.requestFocus();
                    handled = true;
                }
                return handled;
            }
        });


        final Spinner spinner = findViewById(R.id.logonserver);
        final TextInputLayout spinner_layout = findViewById(R.id.spinner_layout);
        // The highlight is drawn on the surrounding layout rather than the spinner, and is removed
        // by setting the background to null.
        spinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean b) {
                if (b)
                    spinner_layout.setBackground(v.getResources().getDrawable(R.drawable.spinner_highlighted, null));
                else{
                    spinner_layout.setBackground(null);
                }
            }
        });

        //On change spinner, clear pin
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {

            @Override
            public void onItemSelected(final AdapterView<?> parent, View view, int pos, long id)
            {
                // The first child is the view that shows the current item; if none is laid out
                // yet, neither the colour nor the pin is changed.
                TextView tv = (TextView) parent.getChildAt(0);
                if(tv != null) {
                    tv.setTextColor(Color.BLACK);
                    pintext.setText("");//note clears pin
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> arg)
            {
            }

        });


        try {
            // The request started here is meant to end in the null-or-empty branch of
            // processFinish, which fills the spinner.
            XtreamDataLayer xtreamDataLayer = new XtreamDataLayer(this, 20, getFilesDir().getAbsolutePath(), this);
            xtreamDataLayer.execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Runs on every resume, so the bars are hidden again after returning from MainMenu or
        // another app.
        Helpers.HideBars(this.getWindow(), false);
        this.context = this;
    }

    /**
     * A null or empty list sets up the screen; any other list is read as a pin check whose first
     * element must be a Boolean, otherwise the cast throws ClassCastException.
     */
    @Override
    public void processFinish(LinkedList output) {
        if (output == null || output.size() == 0) {
            ImageView logo = findViewById(R.id.logo);
            // Depends on Constants.picasso, which onCreate creates before any request is started.
            Constants.picasso.load(Constants.LOGO).into(logo);

            // A background image takes precedence; a blank or whitespace-only image string falls
            // back to BACKGROUNDCOLOR, which must then be a colour string parseColor accepts.
            if (Constants.BACKGROUNDIMAGE != null && Constants.BACKGROUNDIMAGE.trim().length() > 0)
                Constants.loadToTarget(findViewById(R.id.rootactivity), Constants.BACKGROUNDIMAGE);
            else {
                ScrollView sv = findViewById(R.id.rootactivity);
                sv.setBackgroundColor(Color.parseColor(Constants.BACKGROUNDCOLOR));
            }

            final Spinner s = findViewById(R.id.logonserver);
            List<String> list = new ArrayList<String>();
            // Entries keep the order of Constants.DOMAINS, and the selected name is later matched
            // against these domains in MainMenu.
            for (Domain dom : Constants.DOMAINS) {
                list.add(dom.getName());
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.simple_spinner_item, list);

            adapter.setDropDownViewResource(R.layout.simple_spinner);
            s.setAdapter(adapter);
            s.setSelection(0);
        } else {
            boolean valid = (boolean)output.get(0);
            if (valid) {
                TextInputEditText t_et = findViewById(R.id.pin);
                // The pin is read again from the field, so for an empty field PIN becomes "" even
                // though "0" was sent.
                String pin = t_et.getText().toString();
                Spinner s = findViewById(R.id.logonserver);

                Constants.PIN = pin;
                Constants.LOGON = (String)s.getSelectedItem();

                // Logon is not finished, so backing out of MainMenu returns to this screen.
                Intent intent = new Intent(this.context, MainMenu.class);
                this.context.startActivity(intent);
            } else {
                Helpers.cToast("Pin Invalid.",this, this.context, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Exit confirmation: yes finishes the owning activity and no only closes the dialog.
     */
    class CustomDialogClass extends Dialog implements android.view.View.OnClickListener {

        public Activity activity;
        public Dialog d;
        public Button yes, no;

        public CustomDialogClass(Activity a) {
            super(a);
            this.activity = a;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Must come before setContentView, because Android rejects window feature requests
            // once content has been added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_exit);
            yes = findViewById(R.id.btn_yes);
            no = findViewById(R.id.btn_no);
            yes.setOnClickListener(this);
            no.setOnClickListener(this);

            // Premium colours are applied separately: the background colour tints the root and
            // both buttons, and the text colour only the button labels.
            if (Constants.PREMIUM) {
                if (Constants.loginbackgroundcolour != null) {
                    LinearLayout ll = findViewById(R.id.rootactivity);
                    int col = Color.parseColor(Constants.loginbackgroundcolour);
                    ll.setBackgroundColor(col);
                    yes.setBackgroundColor(col);
                    no.setBackgroundColor(col);
                }
                if (Constants.logintextcolour != null) {
                    int col = Color.parseColor(Constants.logintextcolour);
                    yes.setTextColor(col);
                    no.setTextColor(col);
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_yes:
                    activity.finish();
                    break;
                case R.id.btn_no:
                    dismiss();
                    break;
                default:
                    break;
            }
            // Runs after the switch for every click, so the dialog closes whichever button was
            // pressed.
            dismiss();
        }
    }


}

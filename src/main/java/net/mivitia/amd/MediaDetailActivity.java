/*
 * Shows a list of APK entries in landscape and lets the user download one and, optionally, install
 * it. onCreate starts a data-layer task using the logon and pin from the intent. processFinish
 * does two jobs: a non-null list builds the entry grid, and null ends a download. A download
 * starts in triggerDownload or triggerDownloadAndInstall, which set the install flag. It then goes
 * through the write-permission check to startDownload, possibly by way of
 * onRequestPermissionsResult. The apk and install fields carry the chosen entry and mode across
 * these calls until processFinish reads them.
 */
package net.mivitia.amd;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import net.mivitia.amd.businessobjects.APK;
import net.mivitia.amd.businessobjects.Constants;
import net.mivitia.amd.utility.AsyncResponse;
import net.mivitia.amd.utility.Helpers;
import net.mivitia.amd.utility.XtreamDataLayer;

public class MediaDetailActivity
        extends AppCompatActivity
        implements AsyncResponse
{
    /**
     * Entry being downloaded. Set by triggerRealDownload and read again in startDownload and
     * processFinish, so starting a second download before the first finishes replaces it.
     */
    private APK apk;
    private MediaDetailAdapter adapter;
    /**
     * Set before each download by the two trigger methods. processFinish uses it to choose between
     * opening the installer and toasting "Download complete".
     */
    private boolean install = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_detail);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        final Intent intent = getIntent();
        // The "category" extra is handed to the data layer as the logon name.
        String logonName = intent.getStringExtra("category");
        String pin = intent.getStringExtra("pin");

        ImageView logoview = this.findViewById(R.id.logo);
        Constants.picasso.load(Constants.LOGO).into(logoview);


        // A non-blank background image wins. Otherwise BACKGROUNDCOLOR goes through
        // Color.parseColor, which throws IllegalArgumentException for a string it cannot parse.
        if(Constants.BACKGROUNDIMAGE != null && Constants.BACKGROUNDIMAGE.trim().length() > 0)
        {
            Constants.loadToTarget(this.findViewById(R.id.rootactivity),Constants.BACKGROUNDIMAGE);
        }
        else
        {
            ConstraintLayout cl = this.findViewById(R.id.rootactivity);
            cl.setBackgroundColor(Color.parseColor(Constants.BACKGROUNDCOLOR));
        }

        try
        {
            // Mode 22 task with this activity as both context and callback. A failure while
            // building or starting it is only logged, so the list stays empty.
            XtreamDataLayer xre = new XtreamDataLayer(this, 22,getFilesDir().getAbsolutePath(),this);
            xre.setLogon(logonName);
            xre.setPin(pin);
            xre.execute();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Shared entry point for both download modes. It stores the entry first so that startDownload
     * can find it even after a permission round trip.
     */
    public void triggerRealDownload(APK apk)
    {
        this.apk = apk;

        // On denial it requests the permission with code 101 and returns. The download only
        // resumes from onRequestPermissionsResult if the user grants it.
        if (ContextCompat.checkSelfPermission(MediaDetailActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
        {
            Log.d("FAIL","FAIL");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,}, 101);
        }
        else
        {
            startDownload();
        }
    }

    public void startDownload()
    {
        try
        {
            Helpers.addProgressBar(this, R.id.rootactivity);
            // Clears the progress text. updateStatus looks up a child tagged "progressBarText"
            // under the root, so this call comes after addProgressBar.
            updateStatus("");
            // A missing or blank name gets a random UUID with hyphens stripped, which is 32 hex
            // digits, plus ".apk". This means the file always has a name to save under.
            if (apk.getApkname() == null || apk.getApkname().trim().length() == 0)
            {
                String uuid = UUID.randomUUID().toString().replaceAll("-", "");
                apk.setApkname(uuid + ".apk");
            }

            String savepath = getSavePath();
            // Resolves the target path and rejects names that land outside the save folder, such
            // as "../x.apk". This happens before any download task is created.
            if (!isInsideFolder(savepath, getApkPath(savepath, apk.getApkname())))
            {
                Helpers.removeProgressBar(this, R.id.rootactivity);
                Helpers.cToast("An error occured downloading the file or installing it", this, this, Toast.LENGTH_SHORT);
                return;
            }

            Helpers.cToast("Downloading", this, this, Toast.LENGTH_SHORT);
            // An empty URL and a given URL use different download modes
            if (apk.getURL().equalsIgnoreCase(""))
            {
                XtreamDataLayer xre = new XtreamDataLayer(this, 23, getFilesDir().getAbsolutePath(), this);
                xre.setAPK(apk);
                xre.execute();
            }
            else
            {
                XtreamDataLayer xre = new XtreamDataLayer(this, 24, getFilesDir().getAbsolutePath(), this);
                xre.setAPK(apk);
                xre.execute();
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            Helpers.removeProgressBar(this, R.id.rootactivity);
            Helpers.cToast("An error occured downloading the file or installing it", this, this, Toast.LENGTH_SHORT);
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because only one permission is requested. A denial, an
        // empty result from a cancelled request, or another request code does nothing.
        if (requestCode == 101 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            startDownload();
        }
    }


    public void triggerDownload(APK apk)
    {
        this.install = false;
        triggerRealDownload(apk);
    }

    public void triggerDownloadAndInstall(APK apk)
    {
        this.install = true;
        triggerRealDownload(apk);
    }


    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        Helpers.HideBars(getWindow(), false);
    }

    /**
     * Called with a list to fill the screen, or with null once a download has ended.
     */
    @Override
    public void processFinish(LinkedList apkObjectList)
    {

        if (apkObjectList != null)
        {
            RecyclerView recList = findViewById(R.id.mediaDetailList);
            adapter = new MediaDetailAdapter(apkObjectList);
            adapter.setParent(this);
            adapter.setRootParentView(findViewById(R.id.rootactivity));
            recList.setAdapter(adapter);
            // One span makes the grid a single-column list. The adapter keeps the same manager so
            // its rows can start smooth scrolls.
            GridLayoutManager l = new GridLayoutManager(this, 1);
            adapter.setGridLayoutManager(l);
            recList.setLayoutManager(l);
            recList.setHasFixedSize(true);

            findViewById(R.id.mediaDetailList).requestFocus();
        }
        else
        {
            // The adapter exists from the earlier list callback. The in-progress flag and progress
            // bar are cleared whether or not an install follows.
            adapter.setDownloadInProgress(false);
            Helpers.removeProgressBar(this, R.id.rootactivity);
            if(install)
            {
                String savepath = getSavePath();

                // Rebuilds the same path startDownload checked, from the name that was stored or
                // generated there, and checks containment again before handing the file out.
                final String aPath = getApkPath(savepath, apk.getApkname());

                if (!isInsideFolder(savepath, aPath))
                {
                    Helpers.cToast("An error occured downloading the file or installing it", this, this, Toast.LENGTH_SHORT);
                    return;
                }

                try
                {
                    final Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    final File file = new File(aPath);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        final Uri apkURI = FileProvider.getUriForFile(MediaDetailActivity.this, getApplicationContext().getPackageName() + ".fileprovider", file);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
                    }
                    else
                    {
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    }

                    // Wraps the view intent in a chooser titled "Install Package". Every activity
                    // that resolves it is granted URI access before the chooser starts.
                    final Intent ret = Intent.createChooser(intent, "Install Package");
                    final List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(ret, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList)
                        grantUriPermission(resolveInfo.activityInfo.packageName, Uri.parse(aPath), Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    this.startActivity(ret);
                }
                catch (Exception ex)
                {
                    Helpers.cToast("An error occured downloading the file or installing it", this, this, Toast.LENGTH_SHORT);
                    ex.printStackTrace();
                }
            }
            else
            {
                Helpers.cToast("Download complete", this, this, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Returns the download folder with a trailing "/". That is the public Downloads folder on the
     * AFTR model, and the app's external files folder otherwise.
     */
    private String getSavePath()
    {
        // The AFTR model keeps downloads in the public Downloads folder
        String savepath = Build.MODEL.equals("AFTR") ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() : this.getExternalFilesDir(null).getAbsolutePath();
        if (!savepath.endsWith("/")) savepath = savepath + "/";
        return savepath;
    }

    private String getApkPath(String savepath, String apkname)
    {
        // Appends ".apk" unless the name already ends with it, in any case. For example, "tool"
        // becomes savepath + "tool.apk", while "Tool.APK" is kept as is.
        return !apkname.toLowerCase().endsWith(".apk") ? savepath + apkname + ".apk" : savepath + apkname;
    }

    /**
     * Canonical paths resolve ".", ".." and symlinks before comparing. The trailing separator
     * stops "/a/dl" from accepting "/a/dl2/x.apk". An IOException counts as outside.
     */
    private boolean isInsideFolder(String folder, String path)
    {
        try
        {
            String base = new File(folder).getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return new File(path).getCanonicalPath().startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    @Override
    public void updateStatus(final String status)
    {
        // Posts the change to the UI thread so that the method can be called from any thread.
        runOnUiThread
                (
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                ConstraintLayout cl = findViewById(R.id.rootactivity);
                                TextView statusTextView = cl.findViewWithTag("progressBarText");
                                statusTextView.setText(status);
                            }
                        }
                );
    }
}

/*
 * Background task that runs one network job chosen by dataCommand (remote settings, PIN
 * validation, category lookup, or an APK download from one of two sources) and reports back
 * through AsyncResponse. doInBackground runs the job on a worker thread and stores its outcome in
 * fields such as pinValidationResult and returnData, which onPostExecute then reads on the UI
 * thread to build the delegate's result. The fields each job reads (logon, pin, apk, context) must
 * be set before execute. getData is the shared HTTP GET helper for the settings, PIN and category
 * jobs.
 */
package net.mivitia.amd.utility;

import android.Manifest;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.LinkedList;

import javax.net.ssl.HttpsURLConnection;

import net.mivitia.amd.R;
import net.mivitia.amd.businessobjects.APK;
import net.mivitia.amd.businessobjects.JsonParsing;

public class XtreamDataLayer extends AsyncTask<String, String, String>{

    /**
     * Receives results and status; it must be non-null for commands 20 to 24, since onPostExecute
     * calls it for each of them without a check.
     */
    public AsyncResponse delegate=null;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    private Context context=null;
    private int dataCommand = 0;
    private String filePath=null;
    private APK apk;
    private String query = null;
    private String logon;
    private String pin;
    private int type = -1;
    private boolean pinValidationResult = false;
    private LinkedList returnData = null;
    private String id;

    public XtreamDataLayer(Context context, int dataCommand, String filePath, AsyncResponse asyncResponse)
    {
        this.context=context;
        this.dataCommand=dataCommand;
        this.filePath=filePath;
        this.delegate=asyncResponse;
    }

    public XtreamDataLayer()
    {

    }

    public XtreamDataLayer(Context context){this.context=context;}

    public void setAPK(APK apk)
    {
        this.apk=apk;
    }

    public void setLogon(String logon) {
        this.logon = logon;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Returns the whole response body as one string with line breaks dropped, or an empty string
     * on any non-200 response or exception, so callers cannot tell a failure from an empty body.
     */
    public String getData(String strUrl) {
        StringBuffer result = new StringBuffer();
        try {
            // Log without the query string, which may carry logon and pin
            int queryStart = strUrl.indexOf('?');
            Log.d("URLRETRIEVE", queryStart >= 0 ? strUrl.substring(0, queryStart) : strUrl);
            URL url = new URL(strUrl);
            HttpsURLConnection conn =null;
            HttpURLConnection hcon=null;
            int responseCode =-1;
            // The scheme is picked by a case-insensitive prefix test on the URL text; both
            // branches use 10-second connect and read timeouts.
            boolean isHttps = url.toString().toLowerCase().startsWith("https");
            if(isHttps) {
                conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(10000);
                conn.setRequestMethod("GET");
                responseCode = conn.getResponseCode();
            }
            else
            {
                hcon = (HttpURLConnection)url.openConnection();
                hcon.setReadTimeout(10000);
                hcon.setConnectTimeout(10000);
                hcon.setRequestMethod("GET");
                hcon.setDoOutput(true);
                responseCode = hcon.getResponseCode();
            }

            if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                BufferedReader reader;
                if(isHttps) {
                    reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                }
                else
                {
                    reader = new BufferedReader(new InputStreamReader(hcon.getInputStream()));
                }
                String line = "";
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    public void getAPKInfo()
    {
        try {
            // logon and pin must be non-null, as URLEncoder.encode throws on null; the exception
            // is caught and returnData stays null.
            String encodedLogon = URLEncoder.encode(logon, "UTF-8");
            String encodedPin = URLEncoder.encode(pin, "UTF-8");
            String categoryUrl = context.getResources().getString(R.string.getcategory);

            // The parameters are appended straight after the resource string, so that string must
            // already end where a query parameter can start.
            String url = String.format("%scategoryname=%s&categorypin=%s", categoryUrl,encodedLogon,encodedPin);
            returnData = JsonParsing.parseCategoryData(getData(url),context);

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public void validatePin()
    {
            String response = getData(String.format("%slogon=%s&pin=%s",context.getResources().getString(R.string.validatepin),logon,pin));
            // The response, empty on failure, goes to the parser, whose verdict becomes the
            // Boolean that onPostExecute sends for command 21; it stays false until set.
            pinValidationResult = JsonParsing.parsePINValidation(response,context);
    }

    public void getRemoteConfig()
    {
        String settings = getData(context.getResources().getString(R.string.domain));
        // The parser receives the raw settings text and the context; nothing is returned from
        // here.
        JsonParsing.parseRemoteServerSettings(settings,context);
    }

    public void getFile(String fileUrl,String fileName) {

        String root;
        // On devices whose model string is exactly AFTR the public Downloads folder is used;
        // elsewhere the app's own external files folder.
        if(Build.MODEL.equals("AFTR")) {
            root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
        else
        {
            root = context.getExternalFilesDir(null).getAbsolutePath();
        }
        File rootFolder = new File(root);

        // A missing .apk suffix is added, so "player" becomes "player.apk".
        if(!fileName.toLowerCase().endsWith(".apk"))
        {
            fileName +=".apk";
        }
        String fullPath=root;
        if(!fullPath.endsWith("/")) {
            fullPath +="/";
        }
        fullPath+=fileName;
        File localTarget = new File(fullPath);
        try {
            // Rejects names that resolve outside the storage folder: with root /data/files, the
            // name "../x" becomes /data/files/../x.apk, whose canonical path /data/x.apk does not
            // start with /data/files/, so the task reports an invalid name and stops.
            String basePath = rootFolder.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            if (!localTarget.getCanonicalPath().startsWith(basePath)) {
                delegate.updateStatus(String.format("Invalid file name [%s].", fileName));
                return;
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return;
        }
        boolean result = false;
        // An existing file at the target is deleted first; if that fails, the task reports it and
        // stops without downloading.
        if(localTarget.exists()) {
            result = localTarget.delete();
            if(!result) {

                delegate.updateStatus(String.format("Failed to delete existing file [%s]. Please remove and retry.",fileName));
                return;
            }
        }

        try {
            URL serverUrl = new URL(fileUrl);
            URLConnection serverConnection = serverUrl.openConnection();
            serverConnection.connect();
            int contentLength;
            int responseCode = ((HttpURLConnection)serverConnection).getResponseCode();
            int redirectCount=0;

            // Follow up to 30 redirects (301, 307, 308)
            while((redirectCount < 30) && (responseCode == 301 || responseCode == 307 || responseCode == 308)) {
                // Each hop reopens the URL in the Location header; if the header is missing, new
                // URL(null) throws and the outer catch logs it before any file is opened.
                String newURL = serverConnection.getHeaderField("Location");

                serverUrl = new URL(newURL);

                serverConnection = serverUrl.openConnection();
                serverConnection.connect();
                responseCode = ((HttpURLConnection)serverConnection).getResponseCode();
                redirectCount++;
            }

            contentLength = serverConnection.getContentLength();
            // The body is read by reopening the final URL with openStream rather than from the
            // connection checked above.
            InputStream is = new BufferedInputStream(serverUrl.openStream());
            OutputStream os = new FileOutputStream(localTarget);
            byte data[] = new byte[1024];
            int count;
            long total = 0;

            // updateStatus runs on this worker thread, not the UI thread. With a known length of
            // 2048 bytes, after 1024 bytes it reports 100/2048*1024 = 50 as "50%"; when the length
            // is unknown (-1), no percentage is sent.
            while ((count = is.read(data)) != -1) {
                total += count;
                if (contentLength > 0)
                    delegate.updateStatus(String.format("%s%%", (int)(100.0F / contentLength * total)));
                os.write(data, 0, count);
            }

            os.flush();
            os.close();
            is.close();

        } catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    protected String doInBackground(String... params) {

        returnData=null;
        // returnData is cleared first so a failed category lookup reports null. Commands outside
        // 20 to 24 do nothing here.
        switch(dataCommand) {
            case 21: // validate pin
                validatePin();
                break;
            case 22: // apk info
                getAPKInfo();
                break;
            case 23: // file from server
                // Command 23 builds the URL from the getfile resource plus the APK name, while 24
                // uses the APK's own URL; both need setAPK and save under getApkname.
                getFile(context.getString(R.string.getfile)+apk.getName(),apk.getApkname());
                break;
            case 24: // file from apk url
                getFile(apk.getURL(),apk.getApkname());
                break;
            case 20: // remote settings
                getRemoteConfig();
                break;
        }
        return null;
    }

    @Override
    public void onPostExecute(String result) {
       LinkedList data = null;
       // Commands 20, 23 and 24 report completion with a null list; any other value calls nothing.
       switch(dataCommand) {
           case 20:
               delegate.processFinish(null);
               break;
            case 21:
                // The PIN result is wrapped as the single Boolean element of a new list.
                data = new LinkedList();
                data.add(pinValidationResult);
                delegate.processFinish(data);
                break;
           case 22:
               delegate.processFinish(returnData);
               break;
           case 23:
               delegate.processFinish(null);
               break;
            case 24:
                delegate.processFinish(null);
                break;
        }
    }

    @Override
    protected void onProgressUpdate(String... text) {

        // Shows the first progress string as a short toast on the UI thread.
        Toast.makeText(context, text[0], Toast.LENGTH_SHORT).show();
    }
}

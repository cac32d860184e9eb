package net.mivitia.amd.businessobjects;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedList;

public class JsonParsing {

    public static void parseRemoteServerSettings(String json, Context context) {
        LinkedList<Domain> domains = new LinkedList<>();
        try {
            JSONObject settings = new JSONObject(json);
            Constants.LOGO = settings.optString("logo", null);
            Constants.BACKGROUNDIMAGE = settings.optString("backgroundimage", null);
            Constants.BACKGROUNDIMAGEMAINPAGE = settings.optString("backgroundimagemainpage", null);
            Constants.BACKGROUNDCOLOR = settings.optString("backgroundcolor", Constants.BACKGROUNDCOLOR);
            Constants.PREMIUM = settings.optBoolean("premium", false);
            Constants.loginbackgroundcolour = settings.optString("loginbackgroundcolour", null);
            Constants.loginbackgroundhighlightcolour = settings.optString("loginbackgroundhighlightcolour", null);
            Constants.logintextcolour = settings.optString("logintextcolour", null);
            Constants.searchboxtextcolour = settings.optString("searchboxtextcolour", null);

            JSONArray jsonDomains = settings.getJSONArray("domains");
            for (int i = 0; i < jsonDomains.length(); i++) {
                JSONObject jsonDomain = jsonDomains.getJSONObject(i);
                LinkedList<Category> categories = new LinkedList<>();
                JSONArray jsonCategories = jsonDomain.getJSONArray("categories");
                for (int j = 0; j < jsonCategories.length(); j++) {
                    JSONObject jsonCategory = jsonCategories.getJSONObject(j);
                    categories.add(new Category(jsonCategory.getString("name"), jsonCategory.optString("pin", "0")));
                }
                domains.add(new Domain(jsonDomain.getString("name"), categories));
            }
        } catch (Exception e) {
            e.printStackTrace();
            domains.clear();
        }
        Constants.DOMAINS = domains;
    }

    public static boolean parsePINValidation(String json, Context context) {
        try {
            return new JSONObject(json).optBoolean("valid", false);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static LinkedList<APK> parseCategoryData(String json, Context context) {
        LinkedList<APK> apks = new LinkedList<>();
        try {
            JSONArray jsonApks = new JSONArray(json);
            for (int i = 0; i < jsonApks.length(); i++) {
                JSONObject jsonApk = jsonApks.getJSONObject(i);
                apks.add(new APK(jsonApk.getString("name"), jsonApk.optString("apkname"), jsonApk.optString("url"),
                        jsonApk.optString("icon"), jsonApk.optString("version"), jsonApk.optString("lastupdated"),
                        jsonApk.optString("description")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            apks.clear();
        }
        return apks;
    }
}

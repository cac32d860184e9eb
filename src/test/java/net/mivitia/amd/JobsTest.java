package net.mivitia.amd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.mivitia.amd.businessobjects.APK;
import net.mivitia.amd.businessobjects.Constants;
import net.mivitia.amd.businessobjects.JsonParsing;
import net.mivitia.amd.utility.Helpers;
import stubs.ContentServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Each job of ../shared/JOBS.md from the launcher activity Logon, against the stand-in content server in stubs/
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    static final File FILES = new File("stubs/data/files");
    static HttpServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ContentServer.start(8089, new File("stubs/data"));
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void freshStart() {
        Constants.picasso = null; // its threads end with each test
    }

    // The runtime permission request that the activity started
    static String requestedPermission(Activity activity) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        return request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0];
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10)); // Picasso's delays run on this clock
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.text)).getText().toString();
    }

    static Logon startLogon() throws InterruptedException {
        Logon logon = Robolectric.buildActivity(Logon.class).setup().get();
        Spinner servers = logon.findViewById(R.id.logonserver);
        waitFor(() -> servers.getAdapter() != null);
        return logon;
    }

    static Intent logOn(Logon logon, int server, String pin) throws InterruptedException {
        ((Spinner) logon.findViewById(R.id.logonserver)).setSelection(server);
        shadowOf(Looper.getMainLooper()).idle();
        ((TextInputEditText) logon.findViewById(R.id.pin)).setText(pin);
        logon.findViewById(R.id.logonbutton).performClick();
        waitFor(() -> shadowOf(logon).peekNextStartedActivity() != null || toastText() != null);
        return shadowOf(logon).getNextStartedActivity();
    }

    static MainMenu startMainMenu() throws InterruptedException {
        Intent intent = logOn(startLogon(), 0, "1111");
        MainMenu menu = Robolectric.buildActivity(MainMenu.class, intent).setup().get();
        RecyclerView categories = menu.findViewById(R.id.categories_recyclerview);
        waitFor(() -> categories.findViewHolderForAdapterPosition(1) != null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestedPermission(menu));
        return menu;
    }

    static View category(MainMenu menu, int position) {
        RecyclerView categories = menu.findViewById(R.id.categories_recyclerview);
        return categories.findViewHolderForAdapterPosition(position).itemView;
    }

    static MediaDetailActivity startApkList(String category, String pin) throws InterruptedException {
        Intent intent = new Intent().putExtra("category", category).putExtra("pin", pin);
        MediaDetailActivity detail = Robolectric.buildActivity(MediaDetailActivity.class, intent).setup().get();
        RecyclerView list = detail.findViewById(R.id.mediaDetailList);
        waitFor(() -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(0) != null);
        return detail;
    }

    static MediaDetailActivity startApkList() throws InterruptedException {
        startLogon();
        return startApkList("Tools", "0");
    }

    static TextView apkText(MediaDetailActivity detail, int position) {
        RecyclerView list = detail.findViewById(R.id.mediaDetailList);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.sd_text_InformationBox);
    }

    @Test
    public void startShowsLogoBackgroundAndServers() throws Exception {
        Logon logon = startLogon();
        Spinner servers = logon.findViewById(R.id.logonserver);
        assertEquals(2, servers.getAdapter().getCount());
        assertEquals("Main Server", servers.getAdapter().getItem(0));
        assertEquals("Family Server", servers.getAdapter().getItem(1));
        assertEquals(0xFF203040, ((ColorDrawable) logon.findViewById(R.id.rootactivity).getBackground()).getColor());
        ImageView logo = logon.findViewById(R.id.logo);
        waitFor(() -> logo.getDrawable() != null);
    }

    @Test
    public void rightPinOpensMainMenu() throws Exception {
        Intent intent = logOn(startLogon(), 1, "2222");
        assertEquals(MainMenu.class.getName(), intent.getComponent().getClassName());
        assertEquals("Family Server", Constants.LOGON);
        assertEquals("2222", Constants.PIN);
    }

    @Test
    public void wrongOrEmptyPinShowsPinInvalid() throws Exception {
        Logon logon = startLogon();
        assertNull(logOn(logon, 0, "2222"));
        assertEquals("Pin Invalid.", toastText());
        ShadowToast.reset();
        assertNull(logOn(logon, 0, ""));
        assertEquals("Pin Invalid.", toastText());
    }

    @Test
    public void doneMovesFocusToLogonAndChangingServerClearsPin() throws Exception {
        Logon logon = startLogon();
        TextInputEditText pin = logon.findViewById(R.id.pin);
        pin.setText("1234");
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(logon.findViewById(R.id.logonbutton).isFocused());
        ((Spinner) logon.findViewById(R.id.logonserver)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", pin.getText().toString());
    }

    @Test
    public void backKeyAsksBeforeLeaving() throws Exception {
        Logon logon = startLogon();
        logon.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        logon.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(logon.isFinishing());

        logon.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        logon.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        assertTrue(logon.isFinishing());
    }

    @Test
    public void mainMenuShowsTheDomainsCategoriesWithLocks() throws Exception {
        MainMenu menu = startMainMenu();
        RecyclerView categories = menu.findViewById(R.id.categories_recyclerview);
        assertEquals(2, categories.getAdapter().getItemCount());
        assertEquals("Tools", ((TextView) category(menu, 0).findViewById(R.id.media_item_name)).getText().toString());
        assertEquals(View.INVISIBLE, category(menu, 0).findViewById(R.id.lock).getVisibility());
        assertEquals("Private", ((TextView) category(menu, 1).findViewById(R.id.media_item_name)).getText().toString());
        assertEquals(View.VISIBLE, category(menu, 1).findViewById(R.id.lock).getVisibility());
        assertEquals(0xFF203040, ((ColorDrawable) menu.findViewById(R.id.background).getBackground()).getColor());
        Constants.BACKGROUNDIMAGEMAINPAGE = ""; // an empty main-page image falls back to the background colour
        menu.findViewById(R.id.background).setBackground(null);
        Helpers.setBackground(menu.findViewById(R.id.rootactivity), true);
        assertEquals(0xFF203040, ((ColorDrawable) menu.findViewById(R.id.background).getBackground()).getColor());
        View tools = category(menu, 0).findViewById(R.id.media_item_name);
        tools.requestFocus();
        assertEquals(0xFFFFB300, ((GradientDrawable) tools.getBackground()).getColor().getDefaultColor());
        category(menu, 1).findViewById(R.id.media_item_name).requestFocus();
        assertEquals(0xFFDDDDDD, ((GradientDrawable) tools.getBackground()).getColor().getDefaultColor());
        ImageView logo = menu.findViewById(R.id.logon_logo);
        waitFor(() -> logo.getDrawable() != null);
    }

    // Clicks the category, answers its pin request (when it asks) with the pin and the button; returns what it started
    static Intent openCategory(MainMenu menu, int position, String pin, int button) {
        category(menu, position).findViewById(R.id.media_item_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (pin != null) {
            ((EditText) dialog.findViewById(R.id.editTextDialogUserInput)).setText(pin);
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(dialog.isShowing());
        }
        return shadowOf(menu).getNextStartedActivity();
    }

    static void assertOpensApkList(Intent intent, String category, String pin) {
        assertEquals(MediaDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(category, intent.getStringExtra("category"));
        assertEquals(pin, intent.getStringExtra("pin"));
    }

    @Test
    public void unlockedCategoryOpensItsApkList() throws Exception {
        MainMenu menu = startMainMenu();
        assertOpensApkList(openCategory(menu, 0, null, 0), "Tools", "0");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lockedCategoryAsksForItsPin() throws Exception {
        MainMenu menu = startMainMenu();
        assertNull(openCategory(menu, 1, "1111", AlertDialog.BUTTON_POSITIVE));
        assertEquals("Pin Invalid.", toastText());
        assertNull(openCategory(menu, 1, "4321", AlertDialog.BUTTON_NEGATIVE));
        assertOpensApkList(openCategory(menu, 1, "4321", AlertDialog.BUTTON_POSITIVE), "Private", "4321");
    }

    @Test
    public void apkListShowsTheCategorysApks() throws Exception {
        MediaDetailActivity detail = startApkList();
        RecyclerView list = detail.findViewById(R.id.mediaDetailList);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("File name: Notes.apk\nFile Version: 1.2\nFile Last Updated: 2026-11-01\nFile Description: A small note pad\n",
                apkText(detail, 0).getText().toString());
        ImageView icon = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.seriesdetailImageView);
        waitFor(() -> icon.getDrawable() != null);
    }

    @Test
    public void lockedCategoryWithWrongPinListsNothing() throws Exception {
        startLogon();
        Intent intent = new Intent().putExtra("category", "Private").putExtra("pin", "0");
        MediaDetailActivity detail = Robolectric.buildActivity(MediaDetailActivity.class, intent).setup().get();
        RecyclerView list = detail.findViewById(R.id.mediaDetailList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void installDownloadsThroughGetfileAndStartsTheInstaller() throws Exception {
        MediaDetailActivity detail = startApkList();
        apkText(detail, 0).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestedPermission(detail));

        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.onRequestPermissionsResult(101, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        View root = detail.findViewById(R.id.rootactivity);
        assertNotNull(root.findViewWithTag("progressBarText"));
        waitFor(() -> shadowOf(detail).peekNextStartedActivity() != null);
        assertNull(root.findViewWithTag("progressBarText"));

        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Install Package", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent install = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = install.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("net.mivitia.amd.fileprovider", uri.getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertArrayEquals(Files.readAllBytes(new File(FILES, "Notes.apk").toPath()),
                Files.readAllBytes(new File(detail.getExternalFilesDir(null), "notes.apk").toPath()));
    }

    @Test
    public void downloadFollowsTheApksOwnUrlUnderARandomName() throws Exception {
        MediaDetailActivity detail = startApkList();
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        APK clock = new APK("Clock.apk", " ", "http://localhost:8089/moved/Clock.apk", "", "3.0", "", "");
        detail.triggerDownload(clock);
        waitFor(() -> "Download complete".equals(toastText()));
        assertTrue(clock.getApkname().matches("[0-9a-f]{32}\\.apk"));
        assertArrayEquals(Files.readAllBytes(new File(FILES, "Clock.apk").toPath()),
                Files.readAllBytes(new File(detail.getExternalFilesDir(null), clock.getApkname()).toPath()));
    }

    @Test
    public void nameOutsideTheFolderIsRefused() throws Exception {
        MediaDetailActivity detail = startApkList();
        shadowOf(detail.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        detail.triggerDownloadAndInstall(new APK("Notes.apk", "../../outside", "", "", "", "", ""));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("An error occured downloading the file or installing it", toastText());
        assertFalse(new File(detail.getExternalFilesDir(null), "../../outside.apk").exists());
        assertNull(shadowOf(detail).getNextStartedActivity());
    }

    @Test
    public void unreadableAnswersLeavePlainDefaults() {
        JsonParsing.parseRemoteServerSettings("{\"domains\":[{\"name\":\"A\",\"categories\":[]},{}]}", null);
        assertTrue(Constants.DOMAINS.isEmpty());
        assertFalse(JsonParsing.parsePINValidation("", null));
        assertTrue(JsonParsing.parseCategoryData("<html>", null).isEmpty());
    }
}

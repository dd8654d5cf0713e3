/*
 * Maps apps and support topics to catalog names. Each ZenUI constant carries one or more package
 * names or plain labels, and getZenUIByPackageName scans them to find the constant owning a
 * package, falling back to Unknown. Catalog names are a prefix plus a label: ZenUI uses the
 * constant name, CSC its own display label.
 */
package com.uservoice.uservoicesdk.ekm;

import android.text.TextUtils;

import com.uservoice.uservoicesdk.util.CommonUtils;

import java.util.Arrays;
import java.util.List;

public final class AppCatalog {

    public static enum ZenUI {

        AppBackup("com.teltario.backuprestore"),
        AudioWizard("com.teltario.maxxaudio.audiowizard"),
        AutoStartManager("com.teltario.mobilemanager"),
        Browser("com.teltario.browser"),
        Calculator("com.teltario.calculator"),
        Calendar("com.teltario.calendar"),
        Camera("com.teltario.camera"),
        Clock("com.teltario.deskclock"),
        Contacts("com.teltario.contacts"),
        /**
         * A constant may list several packages; either one resolves to CoverView in the lookup
         * below.
         */
        CoverView("com.teltario.flipcover2", "com.teltario.flipcover3"),
        DoItLater("com.teltario.task"),
        EasyMode("com.teltario.easylauncher"),
        Email("com.teltario.email"),
        FileManager("com.teltario.filemanager"),
        FlashLight("com.teltario.flashlight"),
        Gallery("com.teltario.gallery"),
        IME("com.teltario.ime"),
        KidsMode("com.teltario.kidslauncher"),
        Launcher("com.teltario.launcher"),
        Message("com.teltario.message"),
        MiniMovie("com.teltario.microfilm"),
        Music("com.teltario.music"),
        MyWater("com.teltario.livewallpaper.asusmywater"),
        PartyLink("com.teltario.wifip2p.networkgrouping"),
        PCLink("com.teltario.linkrim"),
        Phone("com.teltario.asusincallui"),
        PhotoCollage("com.teltario.collage"),
        PowerSaver("com.teltario.powersaver"),
        QuickMemo("com.teltario.quickmemo"),
        ShareLink("com.teltario.sharerim"),
        SnapView("asus.software.snapview"),
        SoundRecorder("com.teltario.soundrecorder"),
        Splendid("com.teltario.splendid"),
        SuperNote("com.teltario.supernote"),
        Theme("com.teltario.themeapp"),
        Weather("com.teltario.weathertime"),
        Wellness("com.teltario.wellness"),
        ZenFit("zenfit"),
        WhatsNext("com.teltario.sitd.whatsnext"),
        ZenCircle("com.teltario.zencircle"),
        ZenMotion("zenmotion"),
        Others("others"),

        AsusSupport("com.teltario.userfeedback"),

        News("news"),
        ZenWatchManager("com.teltario.watchmanager"),
        ZenWatchMusic("com.teltario.wearablemusic"),
        ZenWatchRemoteCamera("com.teltario.rcamera2"),
        Zstylus("zstylus", "asus.hardware.pen"),
        GameCenter("tw.com.allsdk.asus.gamecenter"),
        GameGenie("com.teltario.gamewidget"),
        /**
         * An empty value can never match, because the lookup returns Unknown for empty input
         * before scanning.
         */
        Top10(""),
        Test("test"),
        Unknown("");

        private String[] packageNames = null;

        ZenUI(String... packageNames) {
            this.packageNames = packageNames;
        }

        /**
         * Returns the enum's own array, not a copy, so changing its elements changes what later
         * lookups match.
         */
        public String[] getPackageNames() {
            return packageNames;
        }

        private String getCatalogName() {
            // For example Camera gives "ZenUI-Camera"; the outer class reaches this private method
            // through getAppCatalogName.
            return "ZenUI-" + this.name();
        }
    }

    public static enum CSC {

        Pairing_USB("Pairing&USB"),
        Camera("Camera"),
        ContactASUS("ContactASUS"),
        Call("Call"),
        LTE_GPS("3G/LTE/WIFI/GPS"),
        Sound("Sound"),
        Display_Touch("Display&Touch"),
        SIMCard("SIMCard"),
        Case_Button("Case&Button"),
        Battery("Battery"),
        System("System"),
        Software("Software"),

        Pad_Pairing_USB("Pad-Pairing&USB"),
        Pad_Camera("Pad-Camera"),
        Pad_ContactASUS("Pad-ContactASUS"),
        Pad_LTE_GPS("Pad-3G/LTE/WIFI/GPS"),
        Pad_Sound("Pad-Sound"),
        Pad_Display_Touch("Pad-Display&Touch"),
        Pad_SIMCard("Pad-SIMCard"),
        Pad_Case_Button("Pad-Case&Button"),
        Pad_Battery("Pad-Battery"),
        Pad_System("Pad-System"),
        Pad_Software("Pad-Software"),
        Pad_Keyboard("Pad-KeyboardDockingStation"),
        Top10("Top10"),
        Test("Test");

        /**
         * Display label, which may hold characters such as & and / that constant names cannot.
         */
        private String catalogName = null;

        CSC(final String ctName) {
            catalogName = ctName;
        }

        private String getCatalogName() {
            // Pad_Keyboard, for example, yields "CSC-Pad-KeyboardDockingStation".
            return "CSC-" + catalogName;
        }
    }

    public static String getAppCatalogName(final ZenUI ui) {
        return ui.getCatalogName();
    }

    /**
     * Null or empty input returns Unknown without scanning. Otherwise constants are checked in
     * declaration order and the first whose list holds the exact name wins, so
     * "com.teltario.flipcover3" gives CoverView and an unlisted package gives Unknown.
     */
    public static ZenUI getZenUIByPackageName(final String pkgName) {
        if (!TextUtils.isEmpty(pkgName)) {
            ZenUI[] uis = ZenUI.values();
            for (ZenUI ui : uis) {
                // Wraps the varargs array as a fixed-size list view to use contains(); matching is
                // exact and case-sensitive.
                List<String> pkgNames = Arrays.asList(ui.getPackageNames());
                if (!CommonUtils.isCollectionEmpty(pkgNames) && pkgNames.contains(pkgName)) {
                    return ui;
                }
            }
        }
        return ZenUI.Unknown;
    }

}

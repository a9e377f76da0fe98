package de.torbevex.wallpaper.hearts3dfree;

/* AUTO-GENERATED FILE.  DO NOT MODIFY.
 *
 * This file is auto-generated from the resources found in the
 * project resource directory by aapt.  It
 * should not be modified by hand.
 */

public final class R {
    public static final class attr {
        /**
         * The end-value which the Seekbar represents.
         */
        public static final int end=0x7f010002;
        /**
         * The interval between two adjacent points.
         */
        public static final int interval=0x7f010000;
        /**
         * The start-value which the Seekbar represents.
         */
        public static final int start=0x7f010001;
        /**
         * Sets the AdSense API search terms, separated by commas.
         */
        public static final int keywords=0x7f010006;
        /**
         * The refresh interval for the ads, in seconds.
         */
        public static final int refreshInterval=0x7f010007;
        /**
         * Sets the AdSense background color.
         */
        public static final int backgroundColor=0x7f010003;
        /**
         *  If no link is found, this color is used as the primary text color in the ad view.
         */
        public static final int primaryTextColor=0x7f010004;
        /**
         *  If no link is found, this color is used as the secondary text color in the ad view.
         */
        public static final int secondaryTextColor=0x7f010005;
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int ad=0x7f070000;
    }
    public static final class layout {
        public static final int admob_preference=0x7f030000;
    }
    public static final class raw {
        public static final int r3=0x7f050000;
        public static final int r32=0x7f050001;
        public static final int r3n=0x7f050002;
        public static final int star_n2=0x7f050003;
    }
    public static final class string {
        public static final int DemoText3D=0x7f06000c;
        public static final int SettingsLabel=0x7f060002;
        public static final int allapps=0x7f06000b;
        public static final int app_name=0x7f060000;
        public static final int description=0x7f060001;
        public static final int link1summary=0x7f060007;
        public static final int link1title=0x7f060003;
        public static final int link2summary=0x7f060008;
        public static final int link2title=0x7f060004;
        public static final int link3summary=0x7f060009;
        public static final int link3title=0x7f060005;
        public static final int link4summary=0x7f06000a;
        public static final int link4title=0x7f060006;
    }
    public static final class styleable {
        /**
         * Attributes that can be used with a SeekbarPreference.
         * @see #SeekbarPreference_end
         * @see #SeekbarPreference_interval
         * @see #SeekbarPreference_start
         */
        public static final int[] SeekbarPreference = {
            0x7f010000, 0x7f010001, 0x7f010002
        };
        /**
         * Offset of {@link de.torbevex.wallpaper.hearts3dfree.R.attr#end} in {@link #SeekbarPreference}.
         */
        public static final int SeekbarPreference_end = 2;
        /**
         * Offset of {@link de.torbevex.wallpaper.hearts3dfree.R.attr#interval} in {@link #SeekbarPreference}.
         */
        public static final int SeekbarPreference_interval = 0;
        /**
         * Offset of {@link de.torbevex.wallpaper.hearts3dfree.R.attr#start} in {@link #SeekbarPreference}.
         */
        public static final int SeekbarPreference_start = 1;
        public static final int[] InfotextPreference = {
        };
        /**
         * Attributes that can be used with a com_admob_android_ads_AdView.
         * @see #com_admob_android_ads_AdView_backgroundColor
         * @see #com_admob_android_ads_AdView_keywords
         * @see #com_admob_android_ads_AdView_primaryTextColor
         * @see #com_admob_android_ads_AdView_refreshInterval
         * @see #com_admob_android_ads_AdView_secondaryTextColor
         */
        public static final int[] com_admob_android_ads_AdView = {
            0x7f010003, 0x7f010004, 0x7f010005, 0x7f010006,
            0x7f010007
        };
        /**
         * Offset of {@link de.torbevex.wallpaper.hearts3dfree.R.attr#backgroundColor} in {@link #com_admob_android_ads_AdView}.
         */
        public static final int com_admob_android_ads_AdView_backgroundColor = 0;
        /**
         * Offset of {@link de.torbevex.wallpaper.hearts3dfree.R.attr#keywords} in {@link #com_admob_android_ads_AdView}.
         */
        public static final int com_admob_android_ads_AdView_keywords = 3;
        /**
         * Offset of {@link de.torbevex.wallpaper.hearts3dfree.R.attr#primaryTextColor} in {@link #com_admob_android_ads_AdView}.
         */
        public static final int com_admob_android_ads_AdView_primaryTextColor = 1;
        /**
         * Offset of {@link de.torbevex.wallpaper.hearts3dfree.R.attr#refreshInterval} in {@link #com_admob_android_ads_AdView}.
         */
        public static final int com_admob_android_ads_AdView_refreshInterval = 4;
        /**
         * Offset of {@link de.torbevex.wallpaper.hearts3dfree.R.attr#secondaryTextColor} in {@link #com_admob_android_ads_AdView}.
         */
        public static final int com_admob_android_ads_AdView_secondaryTextColor = 2;
    }
    public static final class xml {
        public static final int prefs=0x7f040000;
        public static final int wallpaper=0x7f040001;
    }
}

/*
 * A fixed list of Android package names, first for video, maps, voice, translation and similar
 * media apps, then, after the Music marker, for music and radio player apps. It holds only data;
 * the class has no methods and is not meant to be instantiated.
 */
package com.velnovel.android.mdm.constants;

/**
 * Contains List of package names of the media apps
 */
public final class MediaAppPackages {
    /**
     * The final modifier fixes only the array reference, so any caller can still replace
     * individual elements. Each entry is matched as an exact package name string, with no
     * wildcards or prefixes. The trailing comma after the last entry is legal in a Java array
     * initializer.
     */
    public static final String[] packages = new String[] {
            "com.google.android.youtube",
            "com.google.android.videos",
            "com.google.android.apps.maps",
            "com.google.android.street",
            "com.google.android.voicesearch",
            "com.google.android.apps.translate",
            "com.google.android.apps.listen",
            "air.WatchESPN",
            "net.flixster.android",
            "com.imdb.mobile",
            "com.fandango",
            "com.aol.mobile.moviefone",
            "com.netflix.mediaclient",
            "com.rhythmnewmedia.tvdotcom",
            "com.treemolabs.apps.cbsnews",
            "com.gotv.crackle.handset",
            "com.hulu.plus",
            "com.hulu.plus.jp",
            "com.HBO",
            "com.playon.playonapp",
            "com.orbnetworks.android.orblive",
            "com.orbnetworks.android.orblivefreenew",
            "com.gzero.filmon",
            
            // Music
            "com.rdio.android.ui",
            "com.jangomobile.android",
            "com.grooveshark.android.v1",
            "com.rhapsody",
            "com.avaw.luklukpro",
            "com.pandora.android",
            "tunein.player",
            "radiotime.player",
            "com.slacker.radio",
            "com.android.DroidLivePlayer",
            "mediau_full.player",
            "net.uloops.android_full",
            "com.scannerradio",
            "com.audioaddict.di",
            "com.audioaddict.jr",
            "com.audioaddict.sky",
            "com.imbc.mini",
            "com.radioin",
            "com.stitcher.app",
            "com.airkast.espn",            
    };
}

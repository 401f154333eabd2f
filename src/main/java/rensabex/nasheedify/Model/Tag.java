/*
 * Defines the fixed set of content tags, each with a display name, a lowercase id, a color parsed
 * from a hex string and a drawable resource. Tags arrive either as ids or as display names. init
 * and initFromName map them back to constants, and the array versions do the same for whole lists.
 * Every color is parsed once, when the enum class loads, because Color.parseColor runs as part of
 * each constant's construction.
 */
package rensabex.nasheedify.Model;

import android.graphics.Color;

import rensabex.nasheedify.R;

import java.io.Serializable;
import java.util.ArrayList;

public enum Tag implements Serializable {
    GYM("Gym", "gym", Color.parseColor("#FF5733"), R.drawable.gym),
    MOTIVATIONAL("Motivational", "motivational", Color.parseColor("#FFC300"), R.drawable.motivational),
    QURAN("Quran", "quran",Color.parseColor("#499A78"), R.drawable.quran),
    SLEEP("Sleep", "sleep",Color.parseColor("#7D3C98"), R.drawable.sleep),
    RELAXING("Relaxing", "relaxing",Color.parseColor("#2ECC71"), R.drawable.relaxing),
    ANTHEMS("Anthems", "anthems",Color.parseColor("#3498DB"), R.drawable.anthems),
    VOCAL_HARMONIES("Vocal Harmonies", "vocal_harmonies",Color.parseColor("#9B59B6"), R.drawable.vocal_harmonies),
    POEMS("Poems", "poems",Color.parseColor("#8E44AD"), R.drawable.poems),
    LOVE("Love", "love",Color.parseColor("#E91E63"), R.drawable.love);

    /**
     * This field differs from Enum.name(). For example, Enum.name() returns VOCAL_HARMONIES, while
     * this field holds Vocal Harmonies.
     */
    public String name;
    public String id;
    public int color;
    public int image;

    Tag(String name, String id, int color, int image) {
        this.name = name;
        this.id = id;
        this.color = color;
        this.image = image;
    }

    /**
     * Returns display names in declaration order. The array is written out by hand rather than
     * built from values(), so a new tag must be added here as well.
     */
    public static String[] stringItems() {
        return new String[] {GYM.name, MOTIVATIONAL.name, QURAN.name, SLEEP.name, RELAXING.name, ANTHEMS.name, VOCAL_HARMONIES.name, POEMS.name, LOVE.name};
    }


    /**
     * Produces one tag per input id, in the same order. Duplicates stay duplicated, and unknown
     * ids appear as MOTIVATIONAL.
     */
    public static ArrayList<Tag> initArray(ArrayList<String> tags) {
        ArrayList<Tag> arrayList = new ArrayList<>();
        for (String tag : tags) {
            arrayList.add(init(tag));
        }
        return arrayList;
    }

    public static ArrayList<Tag> initNameArray(ArrayList<String> tags) {
        ArrayList<Tag> arrayList = new ArrayList<>();
        for (String tag : tags) {
            arrayList.add(initFromName(tag));
        }
        return arrayList;
    }

    /**
     * Matches the id exactly and case-sensitively, so anything else, e.g. Gym with a capital G,
     * returns MOTIVATIONAL. A null tag throws NullPointerException from the string switch.
     */
    public static Tag init(String tag) {
        switch (tag) {
            case "gym":
                return GYM;
            case "motivational":
                return MOTIVATIONAL;
            case "quran":
                return QURAN;
            case "sleep":
                return SLEEP;
            case "relaxing":
                return RELAXING;
            case "anthems":
                return ANTHEMS;
            case "vocal_harmonies":
                return VOCAL_HARMONIES;
            case "poems":
                return POEMS;
            case "love":
                return LOVE;
        }
        return MOTIVATIONAL;
    }

    /**
     * Matches display names exactly, so lowercase gym falls back to MOTIVATIONAL. A null name
     * throws NullPointerException, as in init.
     */
    public static Tag initFromName(String tag) {
        switch (tag) {
            case "Gym":
                return GYM;
            case "Motivational":
                return MOTIVATIONAL;
            case "Quran":
                return QURAN;
            case "Sleep":
                return SLEEP;
            case "Relaxing":
                return RELAXING;
            case "Anthems":
                return ANTHEMS;
            case "Vocal Harmonies":
                return VOCAL_HARMONIES;
            case "Poems":
                return POEMS;
            case "Love":
                return LOVE;
        }
        return MOTIVATIONAL;
    }
}

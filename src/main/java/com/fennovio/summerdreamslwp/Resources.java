/*
 * Loads the wallpaper's images and sound tracks from the app's asset folder and scales the images
 * to the display, matching assets by the names Ncdr.decryptName gives each asset file. One shared
 * instance from getAnInstance keeps the results in public lists, which LoadResources fills and
 * callers read afterwards. LoadResources sorts the assets by their mapped names, keeps the bytes
 * of every sound asset, then picks backgrounds, sprites and effect images by screen orientation
 * and the "effects" preference, and sizes them against the display and the first background.
 * getBitmap, getOverlay and getMist each scan the assets again and return one scaled image.
 * playSound plays a random stored track through a MediaPlayer fed from a cache file, releasing the
 * previous player first.
 */
package com.fennovio.summerdreamslwp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Random;

/**
 * Each accepted sprite asset adds one entry to spritesNames and to spritesParameters before its
 * bitmap is built, and each background adds to groundsNames and grounds. The lists follow the
 * sorted order of mapped asset names.
 */
public class Resources {

    /**
     * Parameters parsed from each sprite's mapped name; blankstub sprites get a default
     * SpriteParameters instead. LoadResources replaces all four parameter lists with new ones on
     * every call.
     */
    public ArrayList<SpriteParameters> spritesParameters;
    public ArrayList<SpriteParameters> sparksParameters;
    public ArrayList<SpriteParameters> fireworksParameters;
    public ArrayList<SpriteParameters> stampsParameters;

    /**
     * These lists start out empty so readers never see null before the first load. LoadResources
     * makes new sprites, sparks and fireworks lists but appends to stamps; only clear replaces
     * stamps.
     */
    public ArrayList<Bitmap> sprites = new ArrayList<Bitmap>();
    public ArrayList<Bitmap> sparks = new ArrayList<Bitmap>();
    public ArrayList<Bitmap> fireworks = new ArrayList<Bitmap>();
    public ArrayList<Bitmap> stamps = new ArrayList<Bitmap>();

    /**
     * groundsNames holds the mapped name of each background, in the same order as grounds;
     * spritesNames does the same for sprites.
     */
    public ArrayList<Bitmap> grounds = new ArrayList<Bitmap>();
    public ArrayList<String> groundsNames = new ArrayList<String>();
    public ArrayList<String> spritesNames = new ArrayList<String>();

    /**
     * Shared by every loader method for the bounds-only decode pass; each method assigns a fresh
     * stream before using it.
     */
    private InputStream is;

    /**
     * While inJustDecodeBounds is true, decodeStream only fills outWidth and outHeight and returns
     * no bitmap. The full decodes below call decodeByteArray without these options, so they still
     * produce real bitmaps.
     */
    private BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
    /**
     * Null until LoadResources runs and again after clear; playSound checks for both null and
     * empty before playing.
     */
    private ArrayList<byte[]> audioTracks = null;
    private Random randomGen = new Random();
    /**
     * Replaced with a new player on each playByteArray call; stopSound releases whichever player
     * is current.
     */
    MediaPlayer mediaPlayer = new MediaPlayer();

    /**
     * Size of the first background in sorted order once scaled. backHeight is reset to the display
     * height at the start of each load and is the base height for sprite and effect sizes.
     */
    public int backWidth, backHeight;
    SharedPreferences prefs;

    /**
     * Created lazily by getAnInstance; the private constructor makes that method the only way to
     * get an instance.
     */
    private static Resources resources = null;

    private Resources() {}

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static Resources getAnInstance() {
        if (resources == null) {
            resources = new Resources();
        }
        return resources;
    }

    /**
     * Rebuilds the image, name and parameter lists for the given display size and reads every
     * sound asset into memory. Backgrounds are loaded before sprites because sprite and effect
     * heights are computed from backHeight, which the first background sets.
     */
    public boolean LoadResources(Context context, int displayWidth, int displayHeight) {

        // Every decodeStream call below is a bounds-only pass; the flag stays set for the whole
        // load.
        bitmapOptions.inJustDecodeBounds = true;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        String[] list = null;
        try {
            // list holds the asset file names as stored; names[i] below holds the mapped name for
            // list[i], and that pairing must survive the sort.
            list = context.getAssets().list("");  // List all resources
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Parallel to list: names[i] is the mapped form of list[i]; matching below always uses
        // names, and opening always uses list.
        String[] names = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            names[i] = Ncdr.decryptName(list[i]);
        }
        String temp;
        // Exchange sort on trimmed mapped names that swaps both arrays together, so list[i] still
        // opens the asset named names[i]. For example mapped names "b", "a" become "a", "b" with
        // their stored names moved alongside. This order decides which background comes first and
        // so sets backWidth and backHeight.
        for (int i = 0; i < names.length - 1; i++) {  // Sort resources
            for (int j = i + 1; j < names.length; j++) {
                if (names[j].trim().compareTo(names[i].trim()) < 0) {
                    temp = names[i];
                    names[i] = names[j];
                    names[j] = temp;
                    temp = list[i];
                    list[i] = list[j];
                    list[j] = temp;
                }
            }
        }

        // Only a request to the runtime; the JVM may ignore it.
        System.gc();

        audioTracks = new ArrayList<>(); // Decrypt audio resources

        // Any asset whose mapped name contains "sound_" or "_sound" is read whole into
        // audioTracks, whatever the chosen effect; a name such as "sound.mp3" without an
        // underscore is not picked up.
        for (int i = 0; i < list.length; i++) {
            String path = names[i];
            byte[] track;
            if (path.contains("_sound_") || path.contains("sound_") || path.contains("_sound")) {
                track = null;
                try {
                    track = Ncdr.decodeFile(context.getAssets().open(list[i]));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                audioTracks.add(track);
            }
        }

        // Sprites size themselves against the screen height if no background changes this value
        // below.
        backHeight = displayHeight;

        // Parameter lists are recreated on every call, so a reload does not append to the previous
        // load's entries.
        spritesParameters = new ArrayList<>();
        sparksParameters = new ArrayList<SpriteParameters>();
        fireworksParameters = new ArrayList<SpriteParameters>();
        stampsParameters = new ArrayList<SpriteParameters>();

        sprites = new ArrayList<Bitmap>();
        sparks = new ArrayList<Bitmap>();
        fireworks = new ArrayList<Bitmap>();

        boolean weather_rain = false;
        boolean weather_snowfall = false;
        boolean sparks_on = false;
        boolean fireworks_on = false;
        boolean stamps_on = false;

        // Only one effect can be on at a time; an empty or unknown preference value leaves every
        // flag false, so rain, snowfall and effect assets are all skipped.
        String effect = prefs.getString("effects", "");
        if (effect.equals("rain_enabled")) {
            weather_rain = true;
        } else if (effect.equals("snowfall_enabled")) {
            weather_snowfall = true;
        } else if (effect.equals("sparks_enabled")) {
            sparks_on = true;
        } else if (effect.equals("fireworks_enabled")) {
            fireworks_on = true;
        } else if (effect.equals("stamps_enabled")) {
            stamps_on = true;
        }

        byte[] backgroundBytes;
        Bitmap background = null;

        // Screen aspect ratio, for example 1920 / 1080 = 1.778 in landscape or 1080 / 1920 =
        // 0.5625 in portrait.
        float wd = (float) displayWidth / displayHeight; // Display Width-Height ratio

        grounds = new ArrayList<Bitmap>();
        groundsNames = new ArrayList<String>();
        spritesNames = new ArrayList<String>();

        float bitmapRatio;

        // Grounding
        try {
            // Background pass: every asset whose mapped name contains "background" is considered
            // in sorted order.
            for (int i = 0; i < list.length; i++) {
                String path = names[i];
                // A square display skips every background; a landscape display skips names with
                // "_vert" or "_portrait", and a portrait display skips names with "_hor" or
                // "_landscape". Names with none of these tags are kept in either orientation.
                if (path.contains("background")) {
                    //Ground graphics selection according to the screen orientation
                    if (displayWidth == displayHeight
                            || (displayWidth > displayHeight && (path.contains("_vert") || path.contains("_portrait")))
                            || (displayWidth <displayHeight && (path.contains("_hor") || path.contains("_landscape")))
                            ) {
                        continue;
                    }
                    // The stream wraps the same bytes that decodeByteArray reads later; it serves
                    // only the bounds pass or the blankstub decode.
                    backgroundBytes = Ncdr.decodeFile(context.getAssets().open(list[i]));
                    is = new ByteArrayInputStream(backgroundBytes);

                    // A blankstub background is decoded at its own size with no scaling and never
                    // sets backWidth or backHeight, even when it is the first entry in grounds.
                    if (path.contains("blankstub")) {
                        grounds.add((BitmapFactory.decodeStream(is, null, null)));
                        groundsNames.add(path);
                        continue;
                    }

                    // Bounds-only decode; for example a 2000x1000 image gives bitmapRatio = 2.0.
                    BitmapFactory.decodeStream(is, null, bitmapOptions);
                    bitmapRatio = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;

                    try {
                        // If the screen is relatively wider than the image, the image is fitted to
                        // the screen width and may be taller than the screen: on 1920x1080 (wd
                        // 1.778) a 1600x1200 image (1.333) becomes 1920x1440. Otherwise it is
                        // fitted to the screen height, except that "_top" and "_bottom" images
                        // always fit the width: on 1080x1920 a ratio 2.0 image becomes 3840x1920,
                        // or 1080x540 when tagged "_top".
                        if (wd > bitmapRatio) {
                            groundsNames.add(path);
                            background = BitmapFactory.decodeByteArray(backgroundBytes, 0, backgroundBytes.length);
                            background = Bitmap.createScaledBitmap(background, displayWidth, (int) (displayWidth / bitmapRatio), true);
                            grounds.add(background);
                            // Only the first background added sets backWidth and backHeight; later
                            // backgrounds are scaled but leave them unchanged.
                            if (grounds.size() == 1) {
                                backWidth = displayWidth;
                                backHeight = (int) (displayWidth / bitmapRatio);
                            }
                        } else {
                            groundsNames.add(path);
                            background = BitmapFactory.decodeByteArray(backgroundBytes, 0, backgroundBytes.length);
                            if (path.contains("_top") || path.contains("_bottom")) {
                                background = Bitmap.createScaledBitmap(background, displayWidth, (int) (displayWidth / bitmapRatio), true);
                            } else {
                                background = Bitmap.createScaledBitmap(background, (int) (displayHeight * bitmapRatio), displayHeight, true);
                            }
                            grounds.add(background);
                            if (grounds.size() == 1) {
                                backWidth = (int) (displayHeight * bitmapRatio);
                                backHeight = displayHeight;
                            }
                        }
                    } catch (OutOfMemoryError t1) {
                        // After an OutOfMemoryError, the same scaling is repeated with filtering
                        // turned off; a second OutOfMemoryError is not caught by this handler.
                        try {
                            if (wd > bitmapRatio) { // Screen ratio more image ratio then fit image to the display
                                groundsNames.add(path);
                                background = BitmapFactory.decodeByteArray(backgroundBytes, 0, backgroundBytes.length);
                                background = Bitmap.createScaledBitmap(background, displayWidth, (int) (displayWidth / bitmapRatio), false);
                                grounds.add(background);
                                if (grounds.size() == 1) {
                                    backWidth = displayWidth;
                                    backHeight = (int) (displayWidth / bitmapRatio);
                                }
                            } else {
                                groundsNames.add(path);
                                background = BitmapFactory.decodeByteArray(backgroundBytes, 0, backgroundBytes.length);
                                if (path.contains("_top") || path.contains("_bottom")) {
                                    background = Bitmap.createScaledBitmap(background, displayWidth, (int) (displayWidth / bitmapRatio), false);
                                } else {
                                    background = Bitmap.createScaledBitmap(background, (int) (displayHeight * bitmapRatio), displayHeight, false);
                                }
                                grounds.add(background);
                                if (grounds.size() == 1) {
                                    backWidth = (int) (displayHeight * bitmapRatio);
                                    backHeight = displayHeight;
                                }
                            }
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }  catch (IllegalArgumentException e) {
                        // createScaledBitmap throws IllegalArgumentException when a computed side
                        // is zero or less, for example a height of 1080 / 2000 = 0 for a very wide
                        // image; that background is logged and left out of grounds.
                        e.printStackTrace();
                    }
                    // Closes the stream for this asset before the loop moves to the next
                    // background.
                    is.close();
                }
            }
        } catch (IOException e) {
            // An IOException from opening or closing any background ends the whole background
            // pass; the sprite pass below still runs.
            e.printStackTrace();
        }


        //Build new sprites by modifying source and fit to the screen
        try {
            // Sprite and effect pass, again in sorted order; an asset whose name contains "sprite"
            // is never handled as a spark, firework or stamp, because the else-if only runs when
            // "sprite" is absent.
            for (int i = 0; i < list.length; i++) {
                String path = names[i];
                if (path.contains("sprite")) {
                    // Rain and snowfall sprites are kept only when the matching weather effect is
                    // the chosen preference.
                    if ((path.contains("_rain") && !weather_rain) || (path.contains("_snowfall") && !weather_snowfall)) {
                        continue;
                    }
                    // Same orientation filter as for backgrounds, except that a square display
                    // keeps every sprite here.
                    if (displayWidth < displayHeight && (path.contains("_hor") || path.contains("_landscape"))) {
                        continue;
                    } else if (displayWidth > displayHeight && (path.contains("_vert") || path.contains("_portrait"))
                            ) {
                        continue;
                    }
                    // The name is recorded before the bitmap is built, so it is added even if no
                    // bitmap follows.
                    spritesNames.add(path);
                    byte[] spriteBytes = Ncdr.decodeFile((context.getAssets().open(list[i])));
                    is = new ByteArrayInputStream(spriteBytes);
                    // A blankstub sprite gets default parameters and is decoded at its own size
                    // with no scaling.
                    if (path.contains("blankstub")) {
                        SpriteParameters params = new SpriteParameters();
                        spritesParameters.add(params);
                        try {
                            sprites.add(BitmapFactory.decodeByteArray(spriteBytes, 0, spriteBytes.length));
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        continue;
                    } else {
                        // The parameters come from the tokens in the mapped name; see
                        // parseSpriteParameters for the token rules.
                        SpriteParameters params = parseSpriteParameters(path, displayWidth, displayHeight);
                        params.setName(path);
                        spritesParameters.add(params);

                    }

                    // Bounds-only decode to read the sprite's pixel size for the ratio and width
                    // calculations below.
                    BitmapFactory.decodeStream(is, null, bitmapOptions);

                    // size is a percentage of backHeight and frames is the frame count the width
                    // is divided by in the search below.
                    int size = spritesParameters.get(spritesParameters.size() - 1).getSize();
                    int frames = spritesParameters.get(spritesParameters.size() - 1).getFrames();
                    float spriteRatio = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;
                    // "_top" and "_bottom" sprites take their width from displayWidth in landscape
                    // and from displayHeight otherwise: on a 1080x1920 portrait screen a ratio 4.0
                    // sprite becomes 1920x480.
                    if (spritesParameters.get(spritesParameters.size() - 1).getName().contains("_top")
                            || spritesParameters.get(spritesParameters.size() - 1).getName().contains("_bottom")) {
                        if (displayWidth > displayHeight) {
                            sprites.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteBytes, 0, spriteBytes.length),
                                    displayWidth, (int) (displayWidth / spriteRatio), true));
                        } else {
                            sprites.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteBytes, 0, spriteBytes.length),
                                    displayHeight, (int) (displayHeight / spriteRatio), true));
                        }
                    } else if (spritesParameters.get(spritesParameters.size() - 1).getName().contains("_left")
                            || spritesParameters.get(spritesParameters.size() - 1).getName().contains("_right")) {
                        // "_left" and "_right" sprites match the display height and keep their
                        // aspect ratio, e.g. ratio 0.5 on a 1920-high screen gives 960x1920.
                        sprites.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteBytes, 0, spriteBytes.length),
                                (int) (displayHeight * spriteRatio), displayHeight, true));
                    }
                    else {
                        // Searches widths from the scaled width downward by up to 100 pixels for
                        // one that frames divides exactly. For any frames value from 1 to 101 one
                        // of the 101 tries always divides evenly; if none does, no bitmap is added
                        // for this sprite.
                        for (int steps = 0; steps < 101; steps++) {
                            // Integer arithmetic evaluated left to right: height = backHeight *
                            // size / 100, width = height * outWidth / outHeight. With backHeight
                            // 1920, size 10 and an 800x100 image, height is 192 and width 1536;
                            // with 5 frames 1536 / 5 = 307.2 fails, then steps = 1 gives 1535 / 5
                            // = 307.0, so the sprite becomes 1535x192.
                            double st = (double) (backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - steps) / frames;
                            if (isInt(st)) {
                                try {
                                    sprites.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(spriteBytes, 0, spriteBytes.length),
                                            backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - steps,
                                            backHeight * size / 100, true));
                                } catch (IllegalArgumentException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        }
                    }
                    // Closes this asset's stream before the next asset is examined.
                    is.close();
                } else if ((path.contains("spark_") && sparks_on)
                        || (path.contains("firework_") && fireworks_on)
                        || (path.contains("stamp_") && stamps_on)
                        ) {

                    // Only spark_, firework_ or stamp_ assets whose effect is the chosen
                    // preference reach here; their names are not added to spritesNames.
                    byte[] effectBytes = Ncdr.decodeFile((context.getAssets().open(list[i])));
                    is = new ByteArrayInputStream(effectBytes);
                    SpriteParameters params = parseSpriteParameters(path, displayWidth, displayHeight);

                    // Fireworks and sparks have their type set to STAR after parsing, replacing
                    // any type token in the name; stamps keep the type parsed from their name.
                    if (path.contains("firework_")) {
                        params.setType(SpriteType.STAR);
                        fireworksParameters.add(params);
                    } else if (path.contains("stamp_")) {
                        stampsParameters.add(params);
                    }
                    else {
                        params.setType(SpriteType.STAR);
                        sparksParameters.add(params);
                    }

                    BitmapFactory.decodeStream(is, null, bitmapOptions);

                    // Sized against backHeight just like ordinary sprites, so the first
                    // background's height also sets the effect sizes.
                    int size = params.getSize();
                    int frames = params.getFrames();

                    // The same width search as for sprites, with the result added to the list that
                    // matches the asset's prefix.
                    for (int steps = 0; steps < 101; steps++) {
                        double st = (double) (backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - steps) / frames;
                        if (isInt(st)) {
                            try {
                                if (path.contains("firework_")) {
                                    fireworks.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(effectBytes, 0, effectBytes.length),
                                            backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - steps,
                                            backHeight * size / 100, true));
                                } else if (path.contains("stamp_")) {
                                    stamps.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(effectBytes, 0, effectBytes.length),
                                            backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - steps,
                                            backHeight * size / 100, true));
                                }
                                else {
                                    sparks.add(Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(effectBytes, 0, effectBytes.length),
                                            backHeight * size / 100 * bitmapOptions.outWidth / bitmapOptions.outHeight - steps,
                                            backHeight * size / 100, true));
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    is.close();
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The method reports true on every path, including when an IOException cuts the sprite
        // pass short.
        return true;
    }

    /**
     * The caller's name passes through the same Ncdr.decryptName mapping as the asset names, then
     * matches by substring, so the first asset in listing order whose mapped name contains it is
     * used. Returns null if nothing matches or scaling throws IllegalArgumentException.
     */
    public Bitmap getBitmap(Context context, String name, int displayWidth, int displayHeight) {  // Get decrypted bitmap

        name = Ncdr.decryptName(name);
        String[] list = null;
        // Bounds-only decodes below rely on this flag, since clear may have replaced the options
        // object.
        bitmapOptions.inJustDecodeBounds = true;
        try {
            list = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (String f : list) {
            String path = Ncdr.decryptName(f);
            if (path.contains(name)) {
                byte[] bytes = null;
                try {
                    bytes = Ncdr.decodeFile((context.getAssets().open(f)));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                is = new ByteArrayInputStream(bytes);
                BitmapFactory.decodeStream(is, null, bitmapOptions);
                float wd = (float) displayWidth / displayHeight;
                float bitmapRatio = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;
                try {
                    // When the screen is relatively wider than the image, the image is fitted to
                    // the width and cropped to the screen height; otherwise it is fitted to the
                    // height and returned whole.
                    if (wd > bitmapRatio) {
                        Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length),
                                displayWidth, (int) (displayWidth / bitmapRatio), true);

                        // The crop keeps the vertical centre: on 1920x1080 a ratio 1.333 image
                        // scales to 1920x1440, and the crop starts at y = (1440 - 1080) / 2 = 180.
                        b = Bitmap.createBitmap(b, 0, (int) (displayWidth / bitmapRatio - displayHeight) / 2, displayWidth, displayHeight);
                        return b;

                    } else {
                        Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length),
                                (int) (displayHeight * bitmapRatio), displayHeight, true);

                        // The crop covers the whole scaled image, so the result can be wider than
                        // the screen: on 1080x1920 a square image becomes 1920x1920.
                        b = Bitmap.createBitmap(b, 0, 0, (int) (displayHeight * bitmapRatio), displayHeight);
                        return b;

                    }
                } catch (OutOfMemoryError t1) {
                    // Unfiltered retry after an OutOfMemoryError, with the same crop rules as
                    // above.
                    try {
                        if (wd > bitmapRatio) { // Screen ratio more image ratio then fit image to the display
                            Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length),
                                    displayWidth, (int) (displayWidth / bitmapRatio), false);
                            b = Bitmap.createBitmap(b, 0, (int) (displayWidth / bitmapRatio - displayHeight) / 2, displayWidth, displayHeight);
                            return b;
                        } else {
                            Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length),
                                    (int) (displayHeight * bitmapRatio), displayHeight, false);
                            b = Bitmap.createBitmap(b, 0, 0, (int) (displayHeight * bitmapRatio), displayHeight);
                            return b;
                        }
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }  catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Returns the first matching overlay, scaled so that it covers the screen and then
     * centre-cropped to its exact size, or null when the name is shorter than two characters,
     * nothing matches, or scaling fails.
     */
    public Bitmap getOverlay(Context context, String name, int displayWidth, int displayHeight) {

        if (name.length() < 2) {
            return null;
        } else {
            // In portrait, "_hor" in the requested name is turned into "_vert" so that the
            // portrait variant is matched.
            if (displayWidth < displayHeight) {
                name = name.replace("_hor", "_vert");
            }
            byte[] array;
            String[] list = null;
            try {
                list = context.getAssets().list("");
            } catch (IOException e) {
                e.printStackTrace();
            }
            float bitmapRatio;
            bitmapOptions.inJustDecodeBounds = true;
            for (String f : list) {
                String path = Ncdr.decryptName(f);
                if (path.contains(name)) {
                    // A square display skips every overlay, and a mismatched orientation tag skips
                    // the asset, so the search continues with the next matching name.
                    if (displayWidth == displayHeight
                            || (displayWidth > displayHeight && path.contains("_vert")) || (displayWidth < displayHeight && path.contains("_hor"))) {
                        continue;
                    }
                    array = null;
                    try {
                        array = Ncdr.decodeFile((context.getAssets().open(f)));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    is = new ByteArrayInputStream(array);
                    BitmapFactory.decodeStream(is, null, bitmapOptions);

                    float wd = (float) displayWidth / displayHeight;
                    bitmapRatio = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;

                    try {
                        // "_bottom" and "_top" overlays are fitted to the screen width and not
                        // cropped, so their height follows the image's ratio.
                        if (path.contains("_bottom") || path.contains("_top")) {
                            Bitmap b = BitmapFactory.decodeByteArray(array, 0, array.length);
                            b = Bitmap.createScaledBitmap(b, displayWidth, (int) (displayWidth / bitmapRatio), true);
                            return b;

                        }
                        // Only this cropping path has the unfiltered retry on OutOfMemoryError.
                        try {
                            if (wd > bitmapRatio) {
                                Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(array, 0, array.length),
                                        displayWidth, (int) (displayWidth / bitmapRatio), true);

                                b = Bitmap.createBitmap(b, 0, (int) (displayWidth / bitmapRatio - displayHeight) / 2, displayWidth, displayHeight);
                                return b;

                            } else {
                                Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(array, 0, array.length),
                                        (int) (displayHeight * bitmapRatio), displayHeight, true);

                                // Fitted to the height, then cropped to the horizontal centre: on
                                // 1080x1920 a square image scales to 1920x1920 and the crop starts
                                // at x = (1920 - 1080) / 2 = 420.
                                b = Bitmap.createBitmap(b, (int) (displayHeight * bitmapRatio - displayWidth) / 2, 0, displayWidth, displayHeight);
                                return b;

                            }
                        } catch (OutOfMemoryError t1) {
                            try {
                                if (wd > bitmapRatio) { // Screen ratio more image ratio then fit image to the display
                                    Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(array, 0, array.length),
                                            displayWidth, (int) (displayWidth / bitmapRatio), false);
                                    b = Bitmap.createBitmap(b, 0, (int) (displayWidth / bitmapRatio - displayHeight) / 2, displayWidth, displayHeight);
                                    return b;
                                } else {
                                    Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(array, 0, array.length),
                                            (int) (displayHeight * bitmapRatio), displayHeight, false);
                                    b = Bitmap.createBitmap(b, (int) (displayHeight * bitmapRatio - displayWidth) / 2, 0, displayWidth, displayHeight);
                                    return b;
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            }
                        }
                    }  catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Returns the first asset whose mapped name contains "fog_", fitted to the display width with
     * its ratio kept and no cropping, or null if none is found.
     */
    public Bitmap getMist(Context context, int displayWidth, int displayHeight) {

        byte[] array;
        String[] list = null;
        try {
            list = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        float bitmapRatio;
        bitmapOptions.inJustDecodeBounds = true;
        for (String f : list) {
            String path = Ncdr.decryptName(f);
            if (path.contains("fog_")) {
                array = null;
                try {
                    array = Ncdr.decodeFile((context.getAssets().open(f)));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                is = new ByteArrayInputStream(array);

                BitmapFactory.decodeStream(is, null, bitmapOptions);
                bitmapRatio = (float) bitmapOptions.outWidth / bitmapOptions.outHeight;

                try {
                        Bitmap b = BitmapFactory.decodeByteArray(array, 0, array.length);
                        // The height follows the image ratio, so a ratio 2.0 image on a 1080-wide
                        // screen becomes 1080x540.
                        b = Bitmap.createScaledBitmap(b, displayWidth, (int) (displayWidth / bitmapRatio), true);
                        return b;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Picks a track uniformly at random and returns true once it has been handed to playByteArray,
     * even if playback then fails there; returns false before LoadResources or after clear.
     */
    public boolean playSound(Context context) {

        boolean isInitialized = false;
        if (!(audioTracks == null)) {
            if (audioTracks.size() != 0) {
                stopSound();
                // The current player is released first, so at most one track plays through this
                // class at a time.
                int track_number = randomGen.nextInt(audioTracks.size());
                playByteArray(context, audioTracks.get(track_number));
                isInitialized = true;
            }
        }
        return isInitialized;
    } // END OF playSound()

    /**
     * Writes the track bytes to a cache file because the player is set up from a file path, then
     * prepares and starts playback synchronously.
     */
    private void playByteArray(Context context, byte[] mp3SoundByteArray) {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int vol = prefs.getInt("volumeLevel", 50);
        // The "volumeLevel" preference is on a 0 to 100 scale with 50 as the default, so 50
        // becomes 0.5 for both channels.
        float sound_volume = vol / 100f;
        try
        {
            // create temp file that will hold byte array
            File tempMp3 = File.createTempFile("TCL", "mp3", context.getCacheDir());
            // Backup cleanup at JVM exit, in case the file is not deleted earlier.
            tempMp3.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(mp3SoundByteArray);
            fos.close();

            // create a new media player for the track
            mediaPlayer = new MediaPlayer();
            // The calls must stay in this order: setDataSource, then prepare, then start, as
            // MediaPlayer's state rules require.
            mediaPlayer.setDataSource(tempMp3.getPath());
            mediaPlayer.setVolume(sound_volume, sound_volume);

            mediaPlayer.prepare();
            // The player holds the file open, so its name can go now.
            tempMp3.delete();
            mediaPlayer.start();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    } // END OF playByteArray()

    /**
     * Returns false only when there is no player; otherwise it always returns true, even if an
     * IllegalStateException was caught.
     */
    public boolean stopSound() {
        boolean isStopped = false;
        if (mediaPlayer == null ) {
            return false;
        } else {
            try {
                // A second call before a new track starts finds the player already released;
                // isPlaying then throws IllegalStateException, which is caught here.
                if (mediaPlayer.isPlaying() ) {
                    mediaPlayer.pause();
                    mediaPlayer.stop();
                }
                // Release always runs, so the current player cannot be used again; playByteArray
                // creates a new one for the next track.
                mediaPlayer.release();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            isStopped = true;
        }
        return isStopped;
    }

    /**
     * Builds parameters from the underscore-separated tokens of a mapped asset name; unknown
     * tokens are ignored, and a later token overwrites an earlier one of the same kind.
     */
    private SpriteParameters parseSpriteParameters(String name, int displayWidth, int displayHeight) {

        SpriteParameters params = new SpriteParameters();

        // For example "sprite_butterfly_8fr_15pr_200ms_5ngr.png" gives type BUTTERFLY, 8 frames,
        // size 15, delay 200 and a negative gravity.
        String[] attributes = name.split("_");

        for (String value : attributes) {

            // Drops everything from the first dot, so "5ngr.png" becomes "5ngr" and the file
            // extension is never read as a token.
            if (value.contains(".")) {
                value = value.split("\\.")[0];
            }

            // The else-if order matters: a token is matched by its first rule only, and the number
            // is the part before the first lowercase letter, so "8fr" gives 8.
            if (value.endsWith("fr")) {         // Frames
                params.setFrames(Integer.valueOf(value.split("[a-z]")[0]));
            } else if (value.endsWith("pr")) { // size
                params.setSize(Integer.valueOf(value.split("[a-z]")[0]));
            } else if (value.endsWith("pos")) {  // position
                int x, y;
                // "10pos20" gives the point (10, 20); a leading "n" makes a coordinate negative,
                // so "n10posn20" gives (-10, -20).
                String x_coord = value.split("pos")[0];
                String y_coord = value.split("pos")[1];
                if (x_coord.startsWith("n")) {
                    x = Integer.valueOf(x_coord.replaceFirst("n", "-"));
                }else {
                    x = Integer.valueOf(x_coord);
                }
                if (y_coord.startsWith("n")) {
                    y = Integer.valueOf(y_coord.replaceFirst("n", "-"));
                }else {
                    y = Integer.valueOf(y_coord);
                }
                params.setPosition(new Point(x, y));
            }  else if (value.equals("tr")) {
                params.setTrajectoryRandom(true);
            } else if (value.endsWith("ms")) { // Delay
                params.setDelay(Integer.valueOf(value.split("[a-z]")[0]));
            }  else if (value.endsWith("left")) { // Position Left
                params.setPosition(new Point(-50, 0));
            }  else if (value.endsWith("right")) { // Position Right
                params.setPosition(new Point(50, 0));
            }  else if (value.endsWith("top")) { // Position Top
                params.setPosition(new Point(0, -50));
            }  else if (value.endsWith("bottom")) { // Position Bottom
                params.setPosition(new Point(0, 50));
            }  else if (value.endsWith("gr")) { // Gravity
                // A negative value is written as digits followed by "n", as in "5ngr"; the digits
                // must come first because they are read from the text before the first lowercase
                // letter.
                if (value.contains("n")) {      // If Negative
                    int val = Integer.valueOf(value.split("[a-z]")[0]);
                    if (val == 0) {
                        params.setGravity(0);
                    } else {
                        int display_factor;
                        if (displayWidth > displayHeight) { // Landscape
                            display_factor = displayWidth;
                        } else {                            // Portrait
                            display_factor = displayHeight;
                        }
                        // The value is scaled per 1000 pixels of the longer side, using the width
                        // in landscape and the height otherwise: "5ngr" on 1080x1920 gives 1920 *
                        // 5 / 1000 = 9.6, stored as -9.
                        float factor = (float) display_factor * (val);  // Multiply gravity value by display dimension factor 1/1000
                        factor = factor / 1000f;
                        // A nonzero value never rounds down to zero: "1ngr" on a 720x800 screen
                        // gives 0.8, stored as -1.
                        if (factor < 1) {
                            params.setGravity(-1);
                        } else {
                            params.setGravity(-(int) factor);
                        }
                    }
                } else {
                    int val = Integer.valueOf(value.split("[a-z]")[0]);
                    if (val == 0) {
                        params.setGravity(0);
                    } else {
                        int display_factor;
                        if (displayWidth > displayHeight) { // Landscape
                            display_factor = displayWidth;
                        } else {                            // Portrait
                            display_factor = displayHeight;
                        }
                        float factor = (float) display_factor * (val);  // Multiply gravity value by display dimension factor 1/1000
                        factor = factor / 1000f;
                        if (factor < 1) {
                            params.setGravity(1);
                        } else {
                            params.setGravity((int) factor);
                        }
                    }
                }
            }  else if (value.endsWith("wd")) { // Wind
                // Wind follows the same scaling as gravity: "2wd" on 1920x1080 gives 1920 * 2 /
                // 1000 = 3.84, stored as 3, and "2nwd" stores -3.
                if (value.contains("n")) {   // If Negative
                    int val = Integer.valueOf(value.split("[a-z]")[0]);
                    if (val == 0) {
                        params.setWind(0);
                    } else {
                        int display_factor;
                        if (displayWidth > displayHeight) { // Landscape
                            display_factor = displayWidth;
                        } else {                            // Portrait
                            display_factor = displayHeight;
                        }
                        float factor = (float) display_factor * (val);  // Multiply wind value by display dimension factor 1/1000
                        factor = factor / 1000f;
                        if (factor < 1) {
                            params.setWind(-1);
                        } else {
                            params.setWind(-(int) factor);
                        }
                    }
                } else {
                    int val = Integer.valueOf(value.split("[a-z]")[0]);
                    if (val == 0) {
                        params.setWind(0);
                    } else {
                        int display_factor;
                        if (displayWidth > displayHeight) { // Landscape
                            display_factor = displayWidth;
                        } else {                            // Portrait
                            display_factor = displayHeight;
                        }
                        float factor = (float) display_factor * (val);  // Multiply wind value by display dimension factor 1/1000
                        factor = factor / 1000f;
                        if (factor < 1) {
                            params.setWind(1);
                        } else {
                            params.setWind((int) factor);
                        }
                    }
                }
            } else if (value.equals("firefly")) {
                // Type tokens must match exactly, so "snow" and "snowfall" map to different types;
                // a later type token replaces an earlier one.
                params.setType(SpriteType.FIREFLY);
            } else if (value.equals("star")) {
                params.setType(SpriteType.STAR);
            } else if (value.equals("butterfly")) {
                params.setType(SpriteType.BUTTERFLY);
            } else if (value.equals("bubble")) {
                params.setType(SpriteType.BUBBLE);
            } else if (value.equals("leaf")) {
                params.setType(SpriteType.LEAF);
            } else if (value.equals("cloud")) {
                params.setType(SpriteType.CLOUD);
            } else if (value.equals("fish")) {
                params.setType(SpriteType.FISH);
            } else if (value.equals("bird")) {
                params.setType(SpriteType.BIRD);
            } else if (value.equals("diamond")) {
                params.setType(SpriteType.DIAMOND);
            } else if (value.equals("flower")) {
                params.setType(SpriteType.FLOWER);
            } else if (value.equals("heart")) {
                params.setType(SpriteType.HEART);
            } else if (value.equals("snow")) {
                params.setType(SpriteType.SNOW);
            } else if (value.equals("coffee")) {
                params.setType(SpriteType.COFFEE);
            } else if (value.equals("nut")) {
                params.setType(SpriteType.NUT);
            } else if (value.equals("rain")) {
                params.setType(SpriteType.RAIN);
            } else if (value.equals("snowfall")) {
                params.setType(SpriteType.SNOWFALL);
            } else if (value.equals("pumpkin")) {
                params.setType(SpriteType.PUMPKIN);
            } else if (value.equals("spider")) {
                params.setType(SpriteType.SPIDER);
            } else if (value.equals("bat")) {
                params.setType(SpriteType.BAT);
            } else if (value.equals("meteor")) {
                params.setType(SpriteType.METEOR);
            } else if (value.equals("static")) {
                params.setType(SpriteType.STATIC);
            } else if (value.equals("rotate")) {
                // Behavior tokens are added rather than replacing one another, so a name can carry
                // several behaviors, such as both rotate and scale.
                params.addBehavior(SpriteBehavior.ROTATE);
            } else if (value.equals("pendulum")) {
                params.addBehavior(SpriteBehavior.PENDULUM);
            } else if (value.equals("scale")) {
                params.addBehavior(SpriteBehavior.SCALE);
            } else if (value.equals("press")) {
                params.addBehavior(SpriteBehavior.PRESS);
            }  else if (value.equals("firework")) {
                params.addBehavior(SpriteBehavior.FIREWORK);
            } else if (value.equals("stamp")) {
                params.addBehavior(SpriteBehavior.STAMP);
            }

        }
        return params;
    } // END OF parseSpriteParameters()

    /**
     * True when the value has no fractional part: 307.0 passes and 307.2 fails. NaN and values
     * outside the int range fail, because the difference after the cast is not zero.
     */
    private boolean isInt(double value) {
        int integer = (int) value;
        return value - integer == 0;
    }

    /**
     * Replaces the sprite, stamp and ground lists and drops the audio tracks; the spark, firework,
     * name and parameter lists and the player are left as they are. playSound returns false after
     * this until LoadResources runs again.
     */
    public void clear() {
        sprites = new ArrayList<Bitmap>();
        stamps = new ArrayList<Bitmap>();
        grounds = new ArrayList<Bitmap>();

        bitmapOptions = new BitmapFactory.Options();
        audioTracks = null;

        System.gc();
    }

} // END OF Resources

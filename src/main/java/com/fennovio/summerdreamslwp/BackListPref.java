/*
 * Offers a list preference of background pictures built from the app's encrypted asset names. The
 * constructor lists the asset root, decrypts each name with Ncdr.decryptName, takes one
 * orientation tag from the first background asset it meets, and keeps every background asset
 * carrying that tag. Choice 0 is the gallery option with value -1. onSetInitialValue repeats the
 * value filter with that tag before the stored value is applied, and onPrepareDialogBuilder hands
 * the labels, asset names and selected position to ImageArrayAdapter for the dialog.
 */
package com.fennovio.summerdreamslwp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BackListPref extends ListPreference {

    /**
     * Asset names used as pictures, parallel to entries and values; position 0 holds an empty name
     * for the gallery choice.
     */
    private List<String> resourceIds = null;
    private List<String> entries = null;
    /**
     * Entry values: "-1" for the gallery, then raw encrypted asset names, so the stored preference
     * is an asset name as listed, not its decrypted form.
     */
    private List<String> values = null;
    /**
     * Orientation tag that every listed asset's decrypted name must contain; it stays "background"
     * when no tagged background asset exists.
     */
    private String postfix;

    public BackListPref(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BackListPref);

        // init the image ids
        final List<String> imageIDs = new ArrayList<String>();
        entries = new ArrayList<String>();
        values = new ArrayList<String>();

        String[] assetsResources = null;
        try {
            assetsResources = context.getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        postfix = "background";

        imageIDs.add("");
        entries.add(context.getResources().getString(R.string.galleryDynamic));
        values.add(String.valueOf(-1));
        // pick the orientation postfix from the first background asset found
        for (String assetsResource : assetsResources) {
            String decryptedName = Ncdr.decryptName(assetsResource);
            // A name carrying both a horizontal and a vertical tag counts as horizontal, since
            // this branch is tested first, and inside it "_hor" wins over "_landscape". Example: a
            // first match of "x_ground_landscape" sets "_landscape" and ends the search.
            if ((decryptedName.contains("_hor") || decryptedName.contains("_landscape")) && decryptedName.contains("ground")) {
                if (decryptedName.contains("_hor")) {
                    postfix = "_hor";
                } else if (decryptedName.contains("_landscape")) {
                    postfix = "_landscape";
                }
                break;
            } else if ((decryptedName.contains("_vert") || decryptedName.contains("_portrait")) && decryptedName.contains("ground")) {
                if (decryptedName.contains("_vert")) {
                    postfix = "_vert";
                } else if (decryptedName.contains("_portrait")) {
                    postfix = "_portrait";
                }
                break;
            }
        }
        for (String assetsResource : assetsResources) {
            final String decryptedName = Ncdr.decryptName(assetsResource);
            try {
                // Labels are a single space, so only the pictures tell choices apart. A name that
                // fails to decrypt comes back as "" and matches nothing here. Example: with
                // "_hor", "a_ground_hor_top" is dropped as a top layer.
                if (decryptedName.contains(postfix) && decryptedName.contains("ground") && !decryptedName.contains("_top") && !decryptedName.contains("_bottom") && !decryptedName.contains("blankstub")) {
                    imageIDs.add(assetsResource);
                    entries.add(" ");
                    values.add(assetsResource);
                }
            } catch (Exception e) {
            }
        }

        setEntries(entries.toArray(new CharSequence[entries.size()]));
        setEntryValues(values.toArray(new CharSequence[values.size()]));

        resourceIds = new ArrayList<String>();

        for (int i = 0; i < imageIDs.size(); i++) {
            resourceIds.add(imageIDs.get(i));
        }
        typedArray.recycle();
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Rebuilds the choices with the same filter, using the postfix the constructor chose. The
        // labels stay the constructor's entries: the gallery label, then blank ones for pictures.
        values = new ArrayList<String>();
        values.add(String.valueOf(-1));

        String[] assetsResources = null;
        try {
            assetsResources = getContext().getAssets().list("");
        } catch (IOException e) {
            e.printStackTrace();
        }
        for (String assetsResource : assetsResources) {
            final String decryptedName = Ncdr.decryptName(assetsResource);
            try {
                if (decryptedName.contains(postfix) && decryptedName.contains("ground") && !decryptedName.contains("_top") && !decryptedName.contains("_bottom") && !decryptedName.contains("blankstub")) {
                    values.add(assetsResource);
                }
            } catch (Exception e) {
            }
        }
        setEntries(entries.toArray(new CharSequence[entries.size()]));
        setEntryValues(values.toArray(new CharSequence[values.size()]));

        // Runs last, so the stored or default value is applied against the rebuilt values.
        super.onSetInitialValue(restoreValue, defaultValue);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // The stored asset name's position picks the highlighted row. "1" is the fallback when
        // nothing is stored, and findIndexOfValue gives -1 for any value not in the list.
        int index = findIndexOfValue(getSharedPreferences().getString(getKey(), "1"));
        ListAdapter adapter = new ImageArrayAdapter(getContext(), R.layout.listitem, entries.toArray(new CharSequence[entries.size()]), resourceIds,
                index);
        builder.setAdapter(adapter, this);

        super.onPrepareDialogBuilder(builder);
    }
}

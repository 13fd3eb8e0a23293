/*
 * Builds the rows of a single-choice list. getView inflates the given row layout only when there
 * is no view to reuse, puts the entry's text in the row, checks the one row whose position equals
 * index, and sets the row's image from thumbnail. thumbnail opens the asset named at the same
 * position in resourceIds, passes it through Ncdr.decodeFile and scales it to a fixed height.
 * Entries and resourceIds must therefore be in the same order, with a name for every entry.
 */
package com.fennovio.summerdreamslwp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import java.io.IOException;
import java.util.List;

/**
 * Rows of the background dialog: each entry's text and, where it has an asset name, a thumbnail
 * of that encrypted image. The row at index is marked as the chosen one.
 */
public class ImageArrayAdapter extends ArrayAdapter<CharSequence> {

    /**
     * Every thumbnail is scaled to this height in pixels, and its width keeps the picture's aspect
     * ratio.
     */
    private static final int THUMBNAIL_HEIGHT = 120;

    private final int resource;
    private final List<String> resourceIds;
    /**
     * Position of the checked row. A value outside the list leaves every row unchecked.
     */
    private final int index;

    public ImageArrayAdapter(Context context, int resource, CharSequence[] entries, List<String> resourceIds, int index) {
        super(context, resource, entries);
        this.resource = resource;
        this.resourceIds = resourceIds;
        this.index = index;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }
        CheckedTextView text = row.findViewById(R.id.listitem_text);
        text.setText(getItem(position));
        // This is set on every call, because a recycled row may have been the checked one.
        text.setChecked(position == index);

        ImageView image = row.findViewById(R.id.listitem_image);
        // An empty name gives a null bitmap, which also clears any picture a recycled row still
        // showed.
        image.setImageBitmap(thumbnail(resourceIds.get(position)));
        return row;
    }

    private Bitmap thumbnail(String assetName) {
        if (assetName.isEmpty()) {
            return null;
        }
        try {
            byte[] data = Ncdr.decodeFile(getContext().getAssets().open(assetName));
            Bitmap picture = BitmapFactory.decodeByteArray(data, 0, data.length);
            // Multiplying before dividing keeps the integer result close to the true ratio. For
            // example, a 1000x600 picture gives 1000 * 120 / 600 = 200 wide.
            int width = picture.getWidth() * THUMBNAIL_HEIGHT / picture.getHeight();
            return Bitmap.createScaledBitmap(picture, width, THUMBNAIL_HEIGHT, true);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}

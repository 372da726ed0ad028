package com.melrolio.BillyGrahamFreeApp;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Track info of a bundled asset: an asset has no stream figures, so once its descriptor is
 * released the info is empty and the dialog shows the item's own title and description.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors) {
        try {
            descriptors[0].close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return TrackInfo.empty();
    }
}

package com.melrolio.BillyGrahamFreeApp;

/**
 * Track info of a file or a remote file: it has no stream figures, so the info is empty and the
 * dialog shows the item's own title and description.
 */
public class FileMetadataTask extends TrackInfoTask<String> {

    public FileMetadataTask(Callback callback) {
        super(callback);
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        return TrackInfo.empty();
    }
}

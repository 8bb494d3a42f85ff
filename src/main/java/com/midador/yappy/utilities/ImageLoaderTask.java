package com.midador.yappy.utilities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.ImageView;

public class ImageLoaderTask extends AsyncTask<String, Void, Bitmap> {

    ImageView imageView;
    Uri imageUri;

    public ImageLoaderTask(ImageView imageView, Uri imageUri) {
        this.imageView = imageView;
        this.imageUri = imageUri;
    }

    @Override
    protected Bitmap doInBackground(String... param) {
        // The execute arguments are ignored. The URI given to the constructor is decoded here, off
        // the UI thread.
        return ArtifactCache.GetResizedRotatedImage(imageUri, 600, null);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        if (result != null) {
            // A null result leaves the view's current image in place.
            imageView.setImageBitmap(result);
        }
    }
}

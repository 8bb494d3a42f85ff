package com.midador.yappy.utilities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.midador.endlessjabber.R;

import java.lang.ref.WeakReference;

/**
 * Loads an avatar into an ImageView through ArtifactCache and makes the view visible. Execute with
 * (avatar) for a contact, or (key, url, sizeDp) for an account. When nothing can be loaded, a
 * contact's view stays as the caller left it (hidden), while an account's view shows the app icon,
 * so the previous account's picture does not linger.
 */
public class AvatarLoaderTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private final boolean isContact;

    public AvatarLoaderTask(ImageView imageView, boolean isContact) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        this.imageViewReference = new WeakReference<ImageView>(imageView);
        this.isContact = isContact;
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        if (params == null || params.length == 0) {
            return null;
        }
        String key = params[0];
        String url = params.length > 1 ? params[1] : "";
        String size = params.length > 2 ? params[2] : null;
        if (isCancelled()) {
            return null;
        }
        return ArtifactCache.GetInstance().GetAvatar(key, url, size);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // onPostExecute is not called after cancel, but a late result is dropped all the same.
        if (isCancelled()) {
            return;
        }
        ImageView imageView = imageViewReference.get();
        if (imageView == null) {
            return;
        }
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        } else if (!isContact) {
            imageView.setImageResource(R.drawable.ic_launcher);
            imageView.setVisibility(View.VISIBLE);
        }
    }
}

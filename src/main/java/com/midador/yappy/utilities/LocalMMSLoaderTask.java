package com.midador.yappy.utilities;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.midador.yappy.adapters.IMessageUpdateListener;

import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Loads a local image by URI into an ImageView, hides a placeholder view and notifies a listener.
 * The view is held weakly so it can be collected while the load runs.
 */
public class LocalMMSLoaderTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private Integer MaxSize;
    private boolean Preview;
    private boolean EnableZoom;
    private View ViewToHide;
    private String ImageURI;
    private IMessageUpdateListener messageUpdateListener;
    private Integer DefaultRotation;

    public LocalMMSLoaderTask(ImageView imageView, String ImageURI, Integer iMaxSize,
                              boolean bPreview, boolean EnableZoom, View viewToHide, IMessageUpdateListener messageUpdateListener, Integer iDefaultRotation) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.MaxSize = iMaxSize;
        this.Preview = bPreview;
        this.ViewToHide = viewToHide;
        this.EnableZoom = EnableZoom;
        this.ImageURI = ImageURI;
        this.messageUpdateListener = messageUpdateListener;
        this.DefaultRotation = iDefaultRotation;
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(String... params) {
        // The execute arguments are ignored. The stored URI string is parsed here on the
        // background thread.
        return ArtifactCache.GetInstance().GetLocalFile(Uri.parse(ImageURI), Preview, MaxSize, DefaultRotation);
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task changes no views, and the listener is not called.
        if (isCancelled()) {
            return;
        }

        if (bitmap != null && imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (this.MaxSize != null) {
                    // Scales the longer side to MaxSize and keeps the aspect ratio. A square image
                    // takes the else branch. For example, 1200x800 with MaxSize 300 gives 300x200.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        double dScale = (double) this.MaxSize / bitmap.getWidth();
                        imageView.getLayoutParams().width = this.MaxSize;
                        // The int cast truncates, so 800 * 0.25 becomes 200 but 799 * 0.25 becomes
                        // 199.
                        imageView.getLayoutParams().height = (int) (bitmap.getHeight() * dScale);
                    } else {
                        double dScale = (double) this.MaxSize / bitmap.getHeight();
                        imageView.getLayoutParams().height = this.MaxSize;
                        imageView.getLayoutParams().width = (int) (bitmap.getWidth() * dScale);
                    }
                }

                imageView.setImageBitmap(bitmap);

                imageView.setVisibility(View.VISIBLE);

                if (EnableZoom) {
                    // Attached after setImageBitmap so that the attacher works from the new image.
                    new PhotoViewAttacher(imageView).update();
                }
            }

            // Runs whenever a bitmap was loaded, even if the ImageView has already been collected.
            if (ViewToHide != null) {
                ViewToHide.setVisibility(View.GONE);
            }
        }

        // Called on success and on a null bitmap alike. It is skipped only when the task is
        // cancelled.
        if (messageUpdateListener != null) {
            messageUpdateListener.MessageImageLoaded();
        }
    }
}

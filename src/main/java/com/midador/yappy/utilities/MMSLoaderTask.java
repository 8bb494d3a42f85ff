package com.midador.yappy.utilities;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.midador.yappy.adapters.IMessageUpdateListener;

import java.lang.ref.WeakReference;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Loads MMS image number MMSNum into an ImageView, then hides a placeholder and notifies a
 * listener. The view is held weakly.
 */
public class MMSLoaderTask extends AsyncTask<String, Void, Bitmap> {
    private final WeakReference<ImageView> imageViewReference;
    private Integer MaxSize;
    private boolean Preview;
    private boolean EnableZoom;
    private View ViewToHide;
    private int MMSNum;
    private IMessageUpdateListener messageUpdateListener;

    public MMSLoaderTask(ImageView imageView, int iMMSNum, Integer iMaxSize, boolean bPreview, boolean EnableZoom, View viewToHide, IMessageUpdateListener messageUpdateListener) {
        // Use a WeakReference to ensure the ImageView can be garbage collected
        imageViewReference = new WeakReference<ImageView>(imageView);
        this.MMSNum = iMMSNum;
        this.MaxSize = iMaxSize;
        this.Preview = bPreview;
        this.EnableZoom = EnableZoom;
        this.ViewToHide = viewToHide;
        this.messageUpdateListener = messageUpdateListener;
    }

    // Decode image in background.
    @Override
    protected Bitmap doInBackground(String... params) {
        // execute must be given at least one string, because params[0] is read here along with
        // MMSNum.
        return ArtifactCache.GetInstance().GetMMS(params[0], MMSNum, Preview);
    }

    // Once complete, see if ImageView is still around and set bitmap.
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // After cancellation neither the views nor the listener are touched.
        if (isCancelled()) {
            return;
        }

        if (bitmap != null && imageViewReference != null) {
            ImageView imageView = imageViewReference.get();
            if (imageView != null) {
                if (this.MaxSize != null) {
                    // Fits the longer side to MaxSize and keeps the aspect ratio. Square images
                    // use the height branch. For example, 600x900 with MaxSize 300 gives 200x300.
                    if (bitmap.getWidth() > bitmap.getHeight()) {
                        double dScale = (double) this.MaxSize / bitmap.getWidth();
                        imageView.getLayoutParams().width = this.MaxSize;
                        imageView.getLayoutParams().height = (int) (bitmap.getHeight() * dScale);
                    } else {
                        double dScale = (double) this.MaxSize / bitmap.getHeight();
                        imageView.getLayoutParams().height = this.MaxSize;
                        imageView.getLayoutParams().width = (int) (bitmap.getWidth() * dScale);
                    }
                }

                // The bitmap is set after the layout size so that the view shows it at the fitted
                // size.
                imageView.setImageBitmap(bitmap);

                imageView.setVisibility(View.VISIBLE);

                if (EnableZoom) {
                    // Zoom is attached only after the bitmap is set.
                    new PhotoViewAttacher(imageView).update();
                }
            }

            // The placeholder is hidden only when a bitmap arrived, whether or not the ImageView
            // survived.
            if (ViewToHide != null) {
                ViewToHide.setVisibility(View.GONE);
            }
        }

        // Fires whether the load succeeded or returned null. It is skipped only when the task is
        // cancelled.
        if (messageUpdateListener != null) {
            messageUpdateListener.MessageImageLoaded();
        }
    }
}

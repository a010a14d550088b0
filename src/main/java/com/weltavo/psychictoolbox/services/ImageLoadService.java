/*
 * Downloads a card's image on a background thread, resizes it into card.Image and then shows it in
 * the given ImageView on the main thread. Call setScale or setMaxHeight before getImage, because
 * the worker reads them while it runs. The worker writes card.Image and then posts to
 * getImageCallback, so the handler always reads a finished bitmap. On an I/O error or undecodable
 * data nothing is posted and the view stays as it was.
 */
package com.weltavo.psychictoolbox.services;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.weltavo.psychictoolbox.constants.Constants;
import com.weltavo.psychictoolbox.models.CardInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoadService {
    private final CardInfo card;
    private final ImageView imageView;
    /**
     * Multiplier for both sides when maxHeight is 0 or less; the height-fitting path overwrites
     * it.
     */
    private float scale;
    private int maxHeight;

    public ImageLoadService(CardInfo card, ImageView imageView) {
        this.card = card;
        this.imageView = imageView;
        this.scale = 1;
        this.maxHeight = 0;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public void getImage() {
        Thread backgroundThread = new Thread() {
            @Override
            public void run() {
                try {
                    //open a URL connection
                    URL url = new URL(Constants.HOST_URL + card.Path);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    // An error status makes getInputStream throw, which lands in the catch below.
                    InputStream input = connection.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    connection.disconnect();
                    // decodeStream returns null for data it cannot decode; raising an IOException
                    // here skips the callback.
                    if (bitmap == null) {
                        throw new IOException("Not an image: " + url);
                    }
                    if (maxHeight > 0) {
                        // Fits the height and keeps the aspect ratio, e.g. maxHeight 900 on a
                        // 600x1200 image gives scale 0.75 and a 450x900 result.
                        scale = ((float) maxHeight / bitmap.getHeight());
                        card.Image = Bitmap.createScaledBitmap(bitmap, (int) (scale * bitmap.getWidth()), maxHeight, true);
                    } else {
                        // Both sides are scaled and truncated, e.g. scale 0.5 on 641x960 gives
                        // 320x480.
                        card.Image = Bitmap.createScaledBitmap(bitmap, (int) (scale * bitmap.getWidth()), (int) (scale * bitmap.getHeight()), true);
                    }

                    Message message = Message.obtain();
                    message.what = 1;
                    getImageCallback.sendMessage(message);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };

        backgroundThread.start();
    }

    /**
     * Bound to the main Looper because the ImageView may only be touched on the UI thread, even
     * though getImage posts from a worker.
     */
    private final Handler getImageCallback = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);

            imageView.setImageBitmap(card.Image);
        }
    };
}

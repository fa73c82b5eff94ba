/*
 * Loads a bitmap from a URL and shows it in an ImageView. doInBackground opens the first argument
 * as a URL and decodes it off the UI thread. onPostExecute then runs on the UI thread and either
 * shows the image and its layout or hides both.
 */
package jp.belnonex.campuseme.tokoha.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageGetTask extends AsyncTask<String, Void, Bitmap> {
    private ImageView image;
    private LinearLayout layout;

    public ImageGetTask(ImageView iv, LinearLayout l) {
        this.image = iv;
        this.layout = l;
    }
    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bitmap = null;
        // The stream is closed whether decoding succeeds or fails, and an IOException leaves
        // bitmap null.
        try (InputStream stream = new URL(params[0]).openStream()) {
            bitmap = BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            // 取得できない場合はnullを返す
        }
        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // decodeStream also returns null for data that isn't an image, so that case hides the
        // views too.
        if (result != null) {
            layout.setVisibility(View.VISIBLE);
            image.setVisibility(View.VISIBLE);
            image.setImageBitmap(result);
            image.setAdjustViewBounds(true);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            layout.setVisibility(View.GONE);
            image.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows a local image file with a title. start packs the path and title into intent extras, and
 * onCreate reads them back. The activity finishes at once when the path is blank or the file is
 * missing. Tapping either the image or the title closes it.
 */
package com.prilenix.phototransfer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import java.io.File;

public class PreviewActivity extends Activity {
    public static final String EXTRA_IMAGE_PATH = "image_path";
    public static final String EXTRA_IMAGE_TITLE = "image_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call has to stay first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_preview);

        PinchImageView previewImage = findViewById(R.id.previewImage);
        TextView previewTitleText = findViewById(R.id.previewTitleText);

        String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        String title = getIntent().getStringExtra(EXTRA_IMAGE_TITLE);
        // The title is set before the path checks; a missing title shows as empty.
        previewTitleText.setText(title == null ? "" : title);

        if (path == null || path.trim().isEmpty()) {
            finish();
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            finish();
            return;
        }

        // Decodes the full file with no downsampling; if decoding yields null, the screen stays
        // open with an empty image.
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap != null) {
            previewImage.setImageBitmap(bitmap);
        }

        previewImage.setOnClickListener(v -> finish());
        previewTitleText.setOnClickListener(v -> finish());
    }

    public static void start(Activity activity, String imagePath, String title) {
        Intent intent = new Intent(activity, PreviewActivity.class);
        intent.putExtra(EXTRA_IMAGE_PATH, imagePath);
        intent.putExtra(EXTRA_IMAGE_TITLE, title);
        activity.startActivity(intent);
    }
}

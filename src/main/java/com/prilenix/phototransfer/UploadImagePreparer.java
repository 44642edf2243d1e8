/*
 * Turns a photo source into a stream ready to upload, following the plan from ImageQualityPolicy.
 * An "original" plan passes the source stream through untouched. Otherwise the source is copied
 * into a cache temp file, decoded at reduced size and re-encoded as JPEG at the plan's quality,
 * keeping the source's EXIF orientation, and the result is served from a second temp file. The
 * caller must call cleanup on the returned PreparedUpload to close its stream and delete that
 * output file. The source copy is deleted before prepare returns, whether it succeeds or throws.
 */
package com.prilenix.phototransfer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class UploadImagePreparer {
    private UploadImagePreparer() {}

    /**
     * prepare opens the source once, either to pass the stream through or to copy it to disk.
     */
    interface Source {
        InputStream open() throws IOException;
    }

    static final class PreparedUpload {
        final InputStream inputStream;
        /**
         * True only for re-encoded output, telling the name generator to use ".jpg".
         */
        final boolean forceJpegExtension;
        private final File tempFile;

        private PreparedUpload(InputStream inputStream, boolean forceJpegExtension, File tempFile) {
            this.inputStream = inputStream;
            this.forceJpegExtension = forceJpegExtension;
            this.tempFile = tempFile;
        }

        static PreparedUpload passthrough(InputStream stream) {
            return new PreparedUpload(stream, false, null);
        }

        static PreparedUpload fromTempFile(File file) throws IOException {
            return new PreparedUpload(new FileInputStream(file), true, file);
        }

        /**
         * Closes quietly and deletes the temp file if there is one; the result of delete is
         * ignored.
         */
        void cleanup() {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            }
            if (tempFile != null) {
                tempFile.delete();
            }
        }
    }

    static PreparedUpload prepare(Context context, Source source, String uploadQualityLevel, boolean highQualityCompress)
        throws IOException {
        ImageQualityPolicy.UploadPlan plan =
            ImageQualityPolicy.uploadPlan(uploadQualityLevel, highQualityCompress);
        if (plan.original) {
            return PreparedUpload.passthrough(source.open());
        }

        // The source is copied to a file because decoding reads it twice (bounds, then pixels) and
        // the EXIF tag is read again later, all by path.
        File sourceFile = File.createTempFile("prilenix_src_", ".tmp", context.getCacheDir());
        try {
            spoolToFile(source, sourceFile);
            Bitmap preview = decodePreviewFromPath(sourceFile.getAbsolutePath(), plan.maxDimension);
            if (preview == null) {
                throw new IOException("无法读取照片用于压缩");
            }
            File outputFile = File.createTempFile("prilenix_upload_", ".jpg", context.getCacheDir());
            try {
                // The stream is closed before ExifInterface opens the file, so it reads and
                // rewrites a complete JPEG.
                try (FileOutputStream out = new FileOutputStream(outputFile)) {
                    boolean compressed = preview.compress(Bitmap.CompressFormat.JPEG, plan.jpegQuality, out);
                    if (!compressed) {
                        outputFile.delete();
                        throw new IOException("照片压缩失败");
                    }
                }
                // The re-encoded JPEG carries the source's orientation tag, so a portrait shot
                // stays upright.
                String orientation = new ExifInterface(sourceFile.getAbsolutePath())
                        .getAttribute(ExifInterface.TAG_ORIENTATION);
                if (orientation != null) {
                    ExifInterface output = new ExifInterface(outputFile.getAbsolutePath());
                    output.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
                    output.saveAttributes();
                }
            } finally {
                // The preview is recycled on every path once encoding and tagging are done.
                preview.recycle();
            }
            return PreparedUpload.fromTempFile(outputFile);
        } finally {
            sourceFile.delete();
        }
    }

    /**
     * Decodes in two passes: bounds only, then a power-of-two subsample, then exact scaling.
     * Returns null if the file has no readable dimensions or the pixel decode fails.
     */
    static Bitmap decodePreviewFromPath(String path, int maxDimension) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, maxDimension);
        Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
        if (bitmap == null) {
            return null;
        }
        return scaleDownIfNeeded(bitmap, maxDimension);
    }

    private static void spoolToFile(Source source, File target) throws IOException {
        try (InputStream in = source.open(); FileOutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Doubles until the longest edge is at most twice the limit. A 4000 px edge with limit 1280
     * gets 2 (2000 ≤ 2560), and scaleDownIfNeeded finishes the job.
     */
    private static int calculateInSampleSize(int width, int height, int maxDimension) {
        int inSampleSize = 1;
        int largest = Math.max(width, height);
        while (largest / inSampleSize > maxDimension * 2) {
            inSampleSize *= 2;
        }
        return Math.max(1, inSampleSize);
    }

    /**
     * Scales uniformly so the longest edge equals the limit, e.g. 2000×1500 with limit 1280 gives
     * scale 0.64 and 1280×960. The input is recycled only when a new bitmap was produced.
     */
    private static Bitmap scaleDownIfNeeded(Bitmap bitmap, int maxDimension) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int largest = Math.max(width, height);
        if (largest <= maxDimension) {
            return bitmap;
        }

        float scale = (float) maxDimension / largest;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        if (scaled != bitmap) {
            bitmap.recycle();
        }
        return scaled;
    }
}

/*
 * Shares one outbox for the app's upload_outbox directory and turns an upload request into an
 * outbox job by deriving the remote file name before enqueueing. Both openOutbox and enqueue go
 * through the same cached instance.
 */
package com.prilenix.phototransfer;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Process-wide access to the durable upload outbox.
 */
final class ReliableUploadScheduler {
  private static final String OUTBOX_DIRECTORY = "upload_outbox";
  private static ReliableUploadOutbox sharedOutbox;
  private static String sharedRootPath = "";

  private ReliableUploadScheduler() {
  }

  /**
   * Reuses the cached outbox while the root path is unchanged; a different files directory opens a
   * new instance, which reloads from disk.
   */
  static synchronized ReliableUploadOutbox openOutbox(Context context) throws IOException {
    File root = new File(context.getFilesDir(), OUTBOX_DIRECTORY);
    String rootPath = root.getAbsolutePath();
    if (sharedOutbox == null || !rootPath.equals(sharedRootPath)) {
      sharedOutbox = new ReliableUploadOutbox(root);
      sharedRootPath = rootPath;
    }
    return sharedOutbox;
  }

  static ReliableUploadOutbox.Job enqueue(
      Context context,
      String decisionKey,
      String displayName,
      int printCount,
      int ftpPort,
      String receiveQuality,
      boolean highQualityCompress,
      UploadImagePreparer.Source source) throws IOException {
    int safePrintCount = PrintCountUploadPolicy.requestedPrintCount(printCount);
    // forceJpeg is set when the quality plan is not original. A repeated decisionKey still returns
    // the existing job with its stored remote name, not the name built here.
    boolean forceJpeg = !ImageQualityPolicy
        .uploadPlan(receiveQuality, highQualityCompress).original;
    String remoteName = FtpPhotoUploader.createRemoteName(
        displayName, safePrintCount, forceJpeg);
    return openOutbox(context).enqueue(
        decisionKey,
        remoteName,
        safePrintCount,
        displayName,
        receiveQuality,
        highQualityCompress,
        ftpPort,
        source,
        System.currentTimeMillis());
  }
}

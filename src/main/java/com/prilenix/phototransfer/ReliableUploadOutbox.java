/*
 * Keeps a durable queue of photo uploads on local storage, limited by job count and total bytes.
 * Each job's bytes are copied into a spool file under the payloads directory, and its metadata is
 * kept in queue.json. Enqueue, failure, retry, cancel, confirm and prune calls all run under the
 * instance lock: they change the in-memory maps, then rewrite the whole metadata file by syncing a
 * temporary file and moving it over the old one. Startup loads that metadata, falling back to a
 * complete temporary file. It rejects the whole file if any job or its payload is inconsistent,
 * and deletes payload files that no job references. Callers get detached copies of jobs, not the
 * live entries.
 */
package com.prilenix.phototransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ReliableUploadOutbox {
  static final int DEFAULT_MAX_JOBS = 100;
  /**
   * 512 MiB, i.e. 536,870,912 bytes, shared by all spooled payloads.
   */
  static final long DEFAULT_MAX_BYTES = 512L * 1024L * 1024L;
  /**
   * Thirty days in milliseconds (2,592,000,000); pruneExpired drops jobs created before now minus
   * this.
   */
  static final long MAX_AGE_MS = 30L * 24L * 60L * 60L * 1000L;

  /**
   * Metadata files that are empty or larger than 4 MiB are rejected before reading, which also
   * keeps the int cast of the length in readCompleteMetadata in range.
   */
  private static final long MAX_METADATA_BYTES = 4L * 1024L * 1024L;
  private static final String METADATA_NAME = "queue.json";
  private static final String TEMP_METADATA_NAME = "queue.json.tmp";
  private static final String SPOOL_DIRECTORY = "payloads";
  /**
   * Committed payload names are 32 lowercase hex characters, as produced by digestName, followed
   * by .bin.
   */
  private static final Pattern COMMITTED_SPOOL_NAME = Pattern.compile("^[0-9a-f]{32}\\.bin$");
  /**
   * Cleanup also matches the .part files that an interrupted enqueue can leave behind.
   */
  private static final Pattern CLEANABLE_SPOOL_NAME =
      Pattern.compile("^[0-9a-f]{32}\\.bin(?:\\.part)?$");
  // Serializes startup recovery across instances sharing the same files.
  private static final Object STARTUP_RECOVERY_LOCK = new Object();

  private final File root;
  private final File spoolDirectory;
  private final File metadataFile;
  private final long maxBytes;
  private final int maxJobs;
  /**
   * Live jobs keyed by transferId; insertion order is kept and written to the metadata in that
   * order.
   */
  private final LinkedHashMap<String, Job> jobs = new LinkedHashMap<>();
  /**
   * Maps each decisionKey to its transferId so that a repeated enqueue for the same decision
   * returns the existing job instead of adding a second upload.
   */
  private final Map<String, String> decisionIndex = new LinkedHashMap<>();

  ReliableUploadOutbox(File root) throws IOException {
    this(root, DEFAULT_MAX_BYTES, DEFAULT_MAX_JOBS);
  }

  /**
   * Both limits must be positive; directory creation and loading run under a static lock so two
   * instances opened on the same root do not recover or clean up at the same time.
   */
  ReliableUploadOutbox(File root, long maxBytes, int maxJobs) throws IOException {
    if (root == null) {
      throw new IllegalArgumentException("root is required");
    }
    if (maxBytes <= 0L || maxJobs <= 0) {
      throw new IllegalArgumentException("outbox limits must be positive");
    }
    this.root = root;
    this.spoolDirectory = new File(root, SPOOL_DIRECTORY);
    this.metadataFile = new File(root, METADATA_NAME);
    this.maxBytes = maxBytes;
    this.maxJobs = maxJobs;
    synchronized (STARTUP_RECOVERY_LOCK) {
      ensureDirectory(root);
      ensureDirectory(spoolDirectory);
      load();
    }
  }

  /**
   * Copies the source into a new spool file and records a job whose transferId is the remote name.
   * A known decisionKey returns early, before any limit or argument check, so a repeat of the same
   * decision succeeds even when the queue is full.
   */
  synchronized Job enqueue(String decisionKey, String remoteName, int printCount,
      String displayName, String receiveQuality, boolean highQualityCompress, int ftpPort,
      UploadImagePreparer.Source source, long nowMs) throws IOException {
    String safeDecisionKey = requireText(decisionKey, "decisionKey");
    String existingTransferId = decisionIndex.get(safeDecisionKey);
    if (existingTransferId != null) {
      Job existing = jobs.get(existingTransferId);
      if (existing != null) {
        return existing.copy(spoolDirectory);
      }
    }
    // Count limit: with maxJobs 100 and 100 jobs queued, the 101st distinct decision is refused.
    if (jobs.size() >= maxJobs) {
      throw new IOException("待上传队列已满，请先连接电脑或取消旧任务");
    }
    String safeRemoteName = requireText(remoteName, "remoteName");
    int safePrintCount = PrintCountUploadPolicy.requestedPrintCount(printCount);
    if (!PrintCountTransferContract.matches(safeRemoteName, safePrintCount)) {
      throw new IOException("上传文件名中的打印份数与任务不一致");
    }
    // transferId equals remoteName, so a second job with the same remote name would collide in the
    // map and share the same spool file.
    if (jobs.containsKey(safeRemoteName)) {
      throw new IOException("上传任务编号冲突，请重试");
    }
    if (source == null) {
      throw new IllegalArgumentException("source is required");
    }

    // The spool name is derived from the remote name; validateLoadedJob recomputes it on load and
    // checks that it matches.
    File finalSpool = new File(spoolDirectory, digestName(safeRemoteName) + ".bin");
    File partialSpool = new File(spoolDirectory, finalSpool.getName() + ".part");
    // Remaining byte budget, passed to copySource as a hard cap; e.g. a 512 MiB limit with 500 MiB
    // queued leaves 12 MiB for this photo.
    long available = maxBytes - totalBytesInternal();
    if (available <= 0L) {
      throw new IOException("待上传照片占用空间已达到上限");
    }
    long written;
    try {
      // Writing to .part and then renaming means a final .bin exists only once it is fully written
      // and synced.
      written = copySource(source, partialSpool, available);
      moveReplacing(partialSpool, finalSpool);
    } catch (Exception e) {
      // Either file may exist, depending on whether the copy or the move failed; both are removed
      // so no unreferenced payload remains.
      partialSpool.delete();
      finalSpool.delete();
      if (e instanceof IOException) {
        throw (IOException) e;
      }
      throw new IOException("保存待上传照片失败", e);
    }

    // createdAt and nextAttemptAt both start at now clamped to zero, so the new job is due at
    // once, with zero attempts and no error.
    Job job = new Job(
        safeRemoteName,
        safeDecisionKey,
        safeRemoteName,
        safePrintCount,
        displayName == null ? "photo.jpg" : displayName,
        normalizeQuality(receiveQuality),
        highQualityCompress,
        sanitizeFtpPort(ftpPort),
        finalSpool.getName(),
        written,
        Math.max(0L, nowMs),
        0,
        Math.max(0L, nowMs),
        "");
    jobs.put(job.transferId, job);
    decisionIndex.put(job.decisionKey, job.transferId);
    // If the metadata cannot be saved, the maps and payload are rolled back so the in-memory state
    // matches what is on disk.
    try {
      save();
    } catch (IOException e) {
      jobs.remove(job.transferId);
      decisionIndex.remove(job.decisionKey);
      finalSpool.delete();
      throw e;
    }
    return job.copy(spoolDirectory);
  }

  synchronized List<Job> snapshot() {
    List<Job> result = new ArrayList<>(jobs.size());
    for (Job job : jobs.values()) {
      result.add(job.copy(spoolDirectory));
    }
    return result;
  }

  synchronized Job find(String transferId) {
    Job job = jobs.get(transferId);
    return job == null ? null : job.copy(spoolDirectory);
  }

  /**
   * Picks the due job (nextAttemptAt at or before now) with the earliest nextAttemptAt, breaking
   * ties by older createdAt, or returns null if none is due. E.g. at now 1000, jobs due at 900 and
   * 500 yield the one due at 500, and a job due at 1200 is skipped.
   */
  synchronized Job nextDue(long nowMs) {
    return jobs.values().stream()
        .filter(job -> job.nextAttemptAt <= nowMs)
        .min(Comparator.comparingLong((Job job) -> job.nextAttemptAt)
            .thenComparingLong(job -> job.createdAt))
        .map(job -> job.copy(spoolDirectory))
        .orElse(null);
  }

  /**
   * Unknown transfer ids are ignored. Otherwise the attempt count is raised first, so the retry
   * delay is computed for the new count, and the next attempt is scheduled that many milliseconds
   * after now.
   */
  synchronized void markFailure(String transferId, String error, long nowMs, long jitterSeed)
      throws IOException {
    Job job = jobs.get(transferId);
    if (job == null) {
      return;
    }
    job.attempts++;
    job.lastError = error == null ? "上传失败" : error;
    job.nextAttemptAt = Math.max(0L, nowMs)
        + UploadRetryPolicy.nextDelayMs(job.attempts, jitterSeed);
    save();
  }

  /**
   * Makes every job due now and clears its last error, but leaves the attempt counts unchanged.
   */
  synchronized void retryAll(long nowMs) throws IOException {
    for (Job job : jobs.values()) {
      job.nextAttemptAt = Math.max(0L, nowMs);
      job.lastError = "";
    }
    save();
  }

  /**
   * Confirmation and cancellation both drop the job and its payload in the same way.
   */
  synchronized void markConfirmed(String transferId) throws IOException {
    remove(transferId);
  }

  synchronized void cancel(String transferId) throws IOException {
    remove(transferId);
  }

  synchronized void cancelAll() throws IOException {
    // Payloads are deleted only after the saved metadata stops listing them.
    List<Job> cancelled = new ArrayList<>(jobs.values());
    jobs.clear();
    decisionIndex.clear();
    save();
    for (Job job : cancelled) {
      job.spoolFile(spoolDirectory).delete();
    }
  }

  /**
   * Expired ids are collected first and removed afterwards, so the map is not changed while it is
   * being iterated. Metadata is saved only when something expired, and payloads are deleted after
   * that save. Returns the number of jobs removed.
   */
  synchronized int pruneExpired(long nowMs) throws IOException {
    List<String> expired = new ArrayList<>();
    // Example: now 3,000,000,000 gives a cutoff of 408,000,000, so a job created at 400,000,000
    // expires. Clamping at zero means a clock reading under thirty days expires nothing.
    long cutoffMs = Math.max(0L, nowMs - MAX_AGE_MS);
    for (Job job : jobs.values()) {
      if (job.createdAt < cutoffMs) {
        expired.add(job.transferId);
      }
    }
    List<Job> removedJobs = new ArrayList<>();
    for (String transferId : expired) {
      Job removed = jobs.remove(transferId);
      if (removed != null) {
        decisionIndex.remove(removed.decisionKey);
        removedJobs.add(removed);
      }
    }
    if (!expired.isEmpty()) {
      save();
    }
    for (Job removed : removedJobs) {
      removed.spoolFile(spoolDirectory).delete();
    }
    return expired.size();
  }

  synchronized int pendingCount() {
    return jobs.size();
  }

  synchronized long totalBytes() {
    return totalBytesInternal();
  }

  /**
   * The metadata is saved before the payload is deleted, so a failed save or a stop in between
   * leaves at most an orphan payload, which the next load cleans up.
   */
  private void remove(String transferId) throws IOException {
    Job removed = jobs.remove(transferId);
    if (removed == null) {
      return;
    }
    decisionIndex.remove(removed.decisionKey);
    save();
    removed.spoolFile(spoolDirectory).delete();
  }

  /**
   * Starts from empty maps. A readable queue.json wins and any temporary file is discarded;
   * otherwise a complete temporary file is promoted to queue.json. If queue.json exists but cannot
   * be read and no temporary file recovers it, that failure is thrown with the temporary file's
   * failure suppressed. With neither file present, or only a bad temporary file, the queue starts
   * empty and every spool-named payload is deleted as an orphan.
   */
  private void load() throws IOException {
    jobs.clear();
    decisionIndex.clear();
    File temporary = new File(root, TEMP_METADATA_NAME);
    LoadedMetadata primary = null;
    IOException primaryFailure = null;
    if (metadataFile.isFile()) {
      try {
        primary = readCompleteMetadata(metadataFile);
      } catch (IOException e) {
        primaryFailure = e;
      }
    }
    if (primary != null) {
      deleteIfPresent(temporary, "无法清理待上传队列临时元数据");
      applyLoadedMetadata(primary);
      cleanupOrphanPayloads();
      return;
    }
    // Fall back to a complete temporary file left by an interrupted save.
    if (temporary.isFile()) {
      try {
        LoadedMetadata recovered = readCompleteMetadata(temporary);
        // The recovered file is promoted before the maps are filled, so the in-memory queue is
        // loaded only once queue.json holds that data.
        moveReplacing(temporary, metadataFile);
        applyLoadedMetadata(recovered);
        cleanupOrphanPayloads();
        return;
      } catch (IOException temporaryFailure) {
        deleteIfPresent(temporary, "无法清理损坏的待上传队列临时元数据");
        if (primaryFailure != null) {
          primaryFailure.addSuppressed(temporaryFailure);
        }
      }
    }
    if (primaryFailure != null) {
      throw primaryFailure;
    }
    cleanupOrphanPayloads();
  }

  /**
   * Parses a metadata file all-or-nothing: size bounds, a full read, version 1, a jobs array and
   * per-job validation. Any duplicate transferId or decisionKey rejects the whole file. JSON and
   * argument errors are rethrown as IOException so load treats them like any other unreadable
   * file.
   */
  private LoadedMetadata readCompleteMetadata(File source) throws IOException {
    if (!source.isFile() || source.length() <= 0L || source.length() > MAX_METADATA_BYTES) {
      throw new IOException("待上传队列元数据大小无效");
    }
    try (FileInputStream input = new FileInputStream(source)) {
      byte[] bytes = new byte[(int) source.length()];
      int offset = 0;
      // A single read may return fewer bytes than asked for, so reading loops until the buffer is
      // full or the stream ends early.
      while (offset < bytes.length) {
        int read = input.read(bytes, offset, bytes.length - offset);
        if (read == -1) {
          break;
        }
        offset += read;
      }
      if (offset != bytes.length) {
        throw new IOException("待上传队列元数据读取不完整");
      }
      JSONObject root = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
      if (root.optInt("version", -1) != 1) {
        throw new IOException("待上传队列元数据版本无效");
      }
      JSONArray entries = root.optJSONArray("jobs");
      if (entries == null) {
        throw new IOException("待上传队列元数据缺少任务列表");
      }
      LinkedHashMap<String, Job> loadedJobs = new LinkedHashMap<>();
      LinkedHashMap<String, String> loadedDecisions = new LinkedHashMap<>();
      for (int index = 0; index < entries.length(); index++) {
        Job job = Job.fromJson(entries.getJSONObject(index));
        validateLoadedJob(job);
        // put returns the previous value, so a non-null result means the key was already present.
        if (loadedJobs.put(job.transferId, job) != null
            || loadedDecisions.put(job.decisionKey, job.transferId) != null) {
          throw new IOException("待上传队列包含重复任务");
        }
      }
      return new LoadedMetadata(loadedJobs, loadedDecisions);
    } catch (JSONException | IllegalArgumentException e) {
      throw new IOException("待上传队列元数据损坏", e);
    }
  }

  /**
   * A job is accepted only if all of these hold: its spool name has the committed form and equals
   * the digest of its remote name, its print count matches the remote name, and its payload is a
   * regular file directly inside the spool directory whose length equals the recorded positive
   * size.
   */
  private void validateLoadedJob(Job job) throws IOException {
    if (!COMMITTED_SPOOL_NAME.matcher(job.spoolName).matches()
        || !(digestName(job.remoteName) + ".bin").equals(job.spoolName)
        || !PrintCountTransferContract.matches(job.remoteName, job.printCount)) {
      throw new IOException("待上传任务元数据无效");
    }
    File spool = job.spoolFile(spoolDirectory);
    // Canonical paths are compared, so a spool path that resolves outside the spool directory
    // fails.
    if (!isDirectChild(spoolDirectory, spool) || !spool.isFile()
        || job.size <= 0L || spool.length() != job.size) {
      throw new IOException("待上传任务照片不完整");
    }
  }

  private void applyLoadedMetadata(LoadedMetadata loaded) {
    jobs.putAll(loaded.jobs);
    decisionIndex.putAll(loaded.decisions);
  }

  /**
   * Deletes spool-named regular files, including .part leftovers, that no current job references,
   * and leaves other names alone. A null listing means the directory could not be read and is
   * raised as an error.
   */
  private void cleanupOrphanPayloads() throws IOException {
    Set<String> referencedNames = new HashSet<>();
    for (Job job : jobs.values()) {
      referencedNames.add(job.spoolName);
    }
    File[] payloads = spoolDirectory.listFiles();
    if (payloads == null) {
      throw new IOException("无法检查待上传照片目录");
    }
    for (File payload : payloads) {
      String name = payload.getName();
      if (payload.isFile() && CLEANABLE_SPOOL_NAME.matcher(name).matches()
          && !referencedNames.contains(name) && isDirectChild(spoolDirectory, payload)) {
        deleteIfPresent(payload, "无法清理未引用的待上传照片");
      }
    }
  }

  /**
   * Wraps deletion errors in an IOException with the given message, and also fails if the file
   * still exists afterwards.
   */
  private static void deleteIfPresent(File file, String message) throws IOException {
    try {
      Files.deleteIfExists(file.toPath());
    } catch (IOException | SecurityException e) {
      throw new IOException(message, e);
    }
    if (file.exists()) {
      throw new IOException(message);
    }
  }

  /**
   * Rewrites the whole queue: it serializes the jobs, writes and syncs a temporary file, then
   * moves it over queue.json. A crash before the move leaves the old metadata intact, and load
   * falls back to a complete temporary file.
   */
  private void save() throws IOException {
    JSONObject rootJson = new JSONObject();
    JSONArray entries = new JSONArray();
    try {
      rootJson.put("version", 1);
      for (Job job : jobs.values()) {
        entries.put(job.toJson());
      }
      rootJson.put("jobs", entries);
    } catch (JSONException e) {
      throw new IOException("序列化待上传队列失败", e);
    }
    File temporary = new File(root, TEMP_METADATA_NAME);
    try (FileOutputStream output = new FileOutputStream(temporary, false)) {
      output.write(rootJson.toString().getBytes(StandardCharsets.UTF_8));
      output.getFD().sync();
    }
    moveReplacing(temporary, metadataFile);
  }

  /**
   * Negative sizes count as zero.
   */
  private long totalBytesInternal() {
    long total = 0L;
    for (Job job : jobs.values()) {
      total += Math.max(0L, job.size);
    }
    return total;
  }

  /**
   * Streams the source into target in 64 KiB chunks and fails as soon as the running total exceeds
   * maxBytes. With 100 bytes available, a 101-byte source fails before the overflowing chunk is
   * written. An empty source is also refused, and the file is synced before the caller renames it.
   */
  private static long copySource(UploadImagePreparer.Source source, File target, long maxBytes)
      throws IOException {
    long total = 0L;
    try (InputStream input = source.open();
        FileOutputStream output = new FileOutputStream(target, false)) {
      byte[] buffer = new byte[64 * 1024];
      int read;
      while ((read = input.read(buffer)) != -1) {
        total += read;
        if (total > maxBytes) {
          throw new IOException("待上传照片占用空间已达到上限");
        }
        output.write(buffer, 0, read);
      }
      output.getFD().sync();
    }
    if (total <= 0L) {
      throw new IOException("照片文件为空");
    }
    return total;
  }

  /**
   * Tries an atomic replacing move first and falls back to a plain replacing move if the atomic
   * one throws.
   */
  private static void moveReplacing(File source, File target) throws IOException {
    try {
      Files.move(source.toPath(), target.toPath(),
          StandardCopyOption.REPLACE_EXISTING,
          StandardCopyOption.ATOMIC_MOVE);
    } catch (IOException atomicFailure) {
      Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  /**
   * Hex-encodes the first 16 of the 32 SHA-256 bytes of the UTF-8 value, giving the 32-character
   * name that the spool patterns expect.
   */
  private static String digestName(String value) throws IOException {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder encoded = new StringBuilder(32);
      for (int index = 0; index < 16; index++) {
        encoded.append(String.format(Locale.US, "%02x", digest[index] & 0xff));
      }
      return encoded.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IOException("设备不支持 SHA-256", e);
    }
  }

  private static void ensureDirectory(File directory) throws IOException {
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IOException("无法创建待上传目录");
    }
  }

  private static boolean isDirectChild(File parent, File child) throws IOException {
    return parent.getCanonicalFile().equals(child.getCanonicalFile().getParentFile());
  }

  /**
   * Trims the value; null or blank input throws IllegalArgumentException.
   */
  private static String requireText(String value, String label) {
    String normalized = value == null ? "" : value.trim();
    if (normalized.isEmpty()) {
      throw new IllegalArgumentException(label + " is required");
    }
    return normalized;
  }

  /**
   * Values outside 1 to 65535, e.g. 0 or 70000, become 2121.
   */
  private static int sanitizeFtpPort(int ftpPort) {
    return ftpPort >= 1 && ftpPort <= 65535 ? ftpPort : 2121;
  }

  /**
   * Null or blank becomes original.
   */
  private static String normalizeQuality(String receiveQuality) {
    String normalized = receiveQuality == null ? "" : receiveQuality.trim();
    return normalized.isEmpty() ? "original" : normalized;
  }

  /**
   * One queued upload. Only attempts, nextAttemptAt and lastError change after creation, and they
   * change only on the outbox's live entries, which callers never receive.
   */
  static final class Job {
    private final String transferId;
    private final String decisionKey;
    private final String remoteName;
    private final int printCount;
    private final String displayName;
    private final String receiveQuality;
    private final boolean highQualityCompress;
    private final int ftpPort;
    private final String spoolName;
    private final long size;
    private final long createdAt;
    private int attempts;
    private long nextAttemptAt;
    private String lastError;
    /**
     * Set only on copies, so spoolFile() works on jobs returned to callers and throws on the
     * outbox's own entries.
     */
    private transient File attachedSpoolDirectory;

    private Job(String transferId, String decisionKey, String remoteName, int printCount,
        String displayName, String receiveQuality, boolean highQualityCompress, int ftpPort,
        String spoolName, long size, long createdAt, int attempts, long nextAttemptAt,
        String lastError) {
      this.transferId = transferId;
      this.decisionKey = decisionKey;
      this.remoteName = remoteName;
      this.printCount = printCount;
      this.displayName = displayName;
      this.receiveQuality = receiveQuality;
      this.highQualityCompress = highQualityCompress;
      this.ftpPort = ftpPort;
      this.spoolName = spoolName;
      this.size = size;
      this.createdAt = createdAt;
      this.attempts = attempts;
      this.nextAttemptAt = nextAttemptAt;
      this.lastError = lastError;
    }

    String transferId() {
      return transferId;
    }

    String remoteName() {
      return remoteName;
    }

    int printCount() {
      return printCount;
    }

    String displayName() {
      return displayName;
    }

    String receiveQuality() {
      return receiveQuality;
    }

    boolean highQualityCompress() {
      return highQualityCompress;
    }

    int ftpPort() {
      return ftpPort;
    }

    long size() {
      return size;
    }

    int attempts() {
      return attempts;
    }

    long nextAttemptAt() {
      return nextAttemptAt;
    }

    String lastError() {
      return lastError;
    }

    File spoolFile() {
      if (attachedSpoolDirectory == null) {
        throw new IllegalStateException("spool directory not attached");
      }
      return spoolFile(attachedSpoolDirectory);
    }

    private File spoolFile(File directory) {
      return new File(directory, spoolName);
    }

    /**
     * Makes a detached copy so callers can read job state without holding the outbox lock and
     * cannot change the queue through it.
     */
    private Job copy(File spoolDirectory) {
      Job copy = new Job(transferId, decisionKey, remoteName, printCount, displayName,
          receiveQuality, highQualityCompress, ftpPort, spoolName, size, createdAt, attempts,
          nextAttemptAt, lastError);
      copy.attachedSpoolDirectory = spoolDirectory;
      return copy;
    }

    private JSONObject toJson() throws JSONException {
      return new JSONObject()
          .put("transferId", transferId)
          .put("decisionKey", decisionKey)
          .put("remoteName", remoteName)
          .put("printCount", printCount)
          .put("displayName", displayName)
          .put("receiveQuality", receiveQuality)
          .put("highQualityCompress", highQualityCompress)
          .put("ftpPort", ftpPort)
          .put("spoolName", spoolName)
          .put("size", size)
          .put("createdAt", createdAt)
          .put("attempts", attempts)
          .put("nextAttemptAt", nextAttemptAt)
          .put("lastError", lastError);
    }

    /**
     * transferId, decisionKey, remoteName, printCount and spoolName are required and throw when
     * missing. Other fields fall back to defaults, and negative numbers are raised to zero, so a
     * size that becomes zero is later rejected by validateLoadedJob.
     */
    private static Job fromJson(JSONObject json) throws JSONException {
      return new Job(
          json.getString("transferId"),
          json.getString("decisionKey"),
          json.getString("remoteName"),
          PrintCountUploadPolicy.requestedPrintCount(json.getInt("printCount")),
          json.optString("displayName", "photo.jpg"),
          json.optString("receiveQuality", "original"),
          json.optBoolean("highQualityCompress", false),
          json.optInt("ftpPort", 2121),
          json.getString("spoolName"),
          Math.max(0L, json.optLong("size", 0L)),
          Math.max(0L, json.optLong("createdAt", 0L)),
          Math.max(0, json.optInt("attempts", 0)),
          Math.max(0L, json.optLong("nextAttemptAt", 0L)),
          json.optString("lastError", ""));
    }
  }

  /**
   * Holds a fully parsed file so the live maps are filled only after every job has passed
   * validation.
   */
  private static final class LoadedMetadata {
    private final LinkedHashMap<String, Job> jobs;
    private final LinkedHashMap<String, String> decisions;

    private LoadedMetadata(LinkedHashMap<String, Job> jobs,
        LinkedHashMap<String, String> decisions) {
      this.jobs = jobs;
      this.decisions = decisions;
    }
  }
}

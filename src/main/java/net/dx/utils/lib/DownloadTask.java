/*
 * Downloads one URL to a file with several parallel HTTP range requests, reporting status,
 * progress and speed to a TaskListener. start() spawns a TaskRunner thread that learns the size
 * with a HEAD request and opens or preallocates a temp file. It then splits the file into ranges
 * and runs one RangeWorker per unfinished range, waiting on the shared thread registry; on success
 * the temp file is renamed to path. The workers share the task's RandomAccessFile through the
 * synchronized writeBlock and its byte counter through addProgress. pause() and cancel() set flags
 * that both thread types poll, and the ranges can be saved to and restored from JSON.
 */
package net.dx.utils.lib;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.lx.fileshare.download.ThreadTracker;
import net.dx.lx.fileshare.download.TransferCounter;

import org.json.JSONArray;
import org.json.JSONObject;

import net.dx.utils.LogUtil;
import net.dx.utils.TimeUtil;
public class DownloadTask {
	private static final String CLIENT_ID_HEADER = "NetClient_Id";
	private static final String TASK_NAME_HEADER = "NetTask_Name";
	private static final String TASK_ID_HEADER = "NetTask_Id";
	private static final String OBJ_ID_HEADER = "NetObj_Id";
	private static final String SERVER_TAG_HEADER = "NetServer_Tag";

	public static final int STATUS_PENDING = 0;
	public static final int STATUS_DOWNLOADING = 1;
	public static final int STATUS_STOPPED = 2;
	public static final int STATUS_CANCELED = 3;
	public static final int STATUS_FAILED = 4; // AUTO RETRY 3 times -> FAILED
	public static final int STATUS_FINISHED = 5;

	public static final int JOB_TYPE_1 = 1;
	public static final int JOB_TYPE_2 = 2;
	public static final int JOB_TYPE_3 = 3;
	public static final int JOB_TYPE_4 = 4;

	/**
	 * Returns the label for a status; a value outside 0 to 5 also reads STAT_PENDING.
	 */
	public static final String statusName(int status) {
		switch (status) {
		case STATUS_PENDING:
			return "STAT_PENDING";
		case STATUS_DOWNLOADING:
			return "STAT_DOWNLOADING";
		case STATUS_STOPPED:
			return "STAT_STOPPED";
		case STATUS_CANCELED:
			return "STAT_CANCELED";
		case STATUS_FAILED:
			return "STAT_FAILED";
		case STATUS_FINISHED:
			return "STAT_FINISHED";
		}
		return "STAT_PENDING";
	}

	public PkgBundleItem bundleItem;

	static String TAG = "ZDMTask";
	/**
	 * segmentCount sets how many ranges splitRanges makes. threadCount serves as the attempt limit
	 * for both the HEAD request and each range request.
	 */
	transient int segmentCount = 3;
	transient int threadCount = 3;
	public String taskId = "";
	public String url = "";
	public String path = "";
	public int status = STATUS_PENDING;
	public long startTime = 0;
	public long downloadedBytes = 0;
	public long totalBytes = 0;
	public String objectType = "";
	public String objectId = "";
	long lastReportedBytes = 0;
	long lastReportTime = 0;
	/**
	 * Marked transient, so default Java serialization skips these per-run values.
	 */
	public transient String clientId = "";
	public transient String taskName = "";
	public transient String serverTag = "";
	public transient boolean sendHeaders = true;
	public transient boolean broadcastEnabled = true;
	private transient TaskRunner runner = null;
	/**
	 * Set by pause and cancel and polled by both thread types; start clears them.
	 */
	transient boolean stopRequested = false;
	transient boolean cancelRequested = false;
	/**
	 * One TransferCounter per segment, with inclusive start and end offsets and the next position
	 * to write.
	 */
	List<TransferCounter> ranges;
	transient RandomAccessFile outputFile = null;
	transient TaskListener listener;
	transient ThreadTracker threadPool;

	@Override
	public String toString() {
		return "task = [staus:" + status + "\nurl:" + url + "\npath:" + path
				+ "\nprogress:" + downloadedBytes + "\n,taskid:" + objectId
				+ "\nsize:" + totalBytes + "]";
	}

	public static interface TaskListener {
		void onStatusChanged(DownloadTask task, int status);

		void onTaskReset(DownloadTask task);

		void onProgressChanged(DownloadTask task,
				long progress, long size);

		void onSpeedChanged(DownloadTask task,
				float speed);

		void onTaskEnded(DownloadTask task, int result);

		void onStarted(DownloadTask task);

		void onCancelled(DownloadTask task);

		void onRemoved(DownloadTask task);
	}

	public DownloadTask(TaskListener listener) {
		this.listener = listener;
		this.ranges = new ArrayList<TransferCounter>();
		this.threadPool = new ThreadTracker();
	}

	/**
	 * Gives a new download a random taskId and the current time as startTime; the one-argument
	 * constructor leaves both at their defaults.
	 */
	public DownloadTask(TaskListener listener, String url,
			String path) {
		this.taskId = UUID.randomUUID().toString();
		this.startTime = TimeUtil.now();
		this.listener = listener;
		this.url = url;
		this.path = path;
		this.ranges = new ArrayList<TransferCounter>();
		this.threadPool = new ThreadTracker();
	}

	public void setObjectInfo(String objectType, String objectId) {
		this.objectType = objectType;
		this.objectId = objectId;
	}

	/**
	 * Called by the workers after each write. It adds the bytes and, at most once a second, sends
	 * progress and speed. Speed is bytes since the last report per elapsed second: for example,
	 * 300000 bytes over 1500 ms gives 200000 bytes/s. The first call always reports because
	 * lastReportedBytes is still zero.
	 */
	synchronized void addProgress(long bytes) {
		this.downloadedBytes += bytes;
		long now = TimeUtil.now();
		long elapsed = now - this.lastReportTime;
		if (elapsed > 1000L || this.lastReportedBytes == 0L) {
			float speed = (float) (this.downloadedBytes - this.lastReportedBytes)
					/ ((float) elapsed / 1000.0F);
			this.listener.onProgressChanged(this, this.downloadedBytes,
					this.totalBytes);
			this.listener.onSpeedChanged(this, speed);
			this.lastReportedBytes = this.downloadedBytes;
			this.lastReportTime = now;
		}
	}

	// fills the file with zeros up to the total size
	boolean preallocateFile(String filePath) {
		LogUtil.info(TAG, "createFile...");
		// The new file holds no data, so the counter and every range position go back to their
		// start.
		this.downloadedBytes = 0L;
		for (TransferCounter range : this.ranges) {
			range.position = range.startOffset;
		}
		byte[] buffer = new byte[4096];
		boolean created;
		try {
			this.outputFile = new RandomAccessFile(filePath, "rw");
			long remaining = this.totalBytes;
			// Writes totalBytes zeros in 4096-byte chunks, for example 10000 bytes as 4096, 4096
			// and 1808. The file stays open in outputFile for the workers.
			while (remaining > 0L) {
				int count = 4096;
				if (remaining <= 4096L)
					count = (int) remaining;
				this.outputFile.write(buffer, 0, count);
				remaining -= count;
			}
			created = true;
		} catch (Exception e) {
			// On any error the partial file is deleted, and false tells the runner the file is not
			// ready.
			LogUtil.logException(e);
			File file = new File(filePath);
			file.delete();
			created = false;
		}
		return created;
	}

	/**
	 * Synchronized because all workers share one RandomAccessFile, so one block's seek and write
	 * cannot interleave with another's. Returns false when no file is open or the write throws.
	 */
	synchronized boolean writeBlock(long offset, byte[] buffer,
			int length) {
		boolean written = false;
		if (this.outputFile != null)
			try {
				this.outputFile.seek(offset);
				this.outputFile.write(buffer, 0, length);
				written = true;
			} catch (IOException e) {
				LogUtil.logException(e);
			}
		return written;
	}

	/**
	 * Calls onTaskReset for every status except CANCELED, then onStatusChanged.
	 */
	void changeStatus(int status) {
		LogUtil.info(TAG, "changeStatus");
		this.status = status;
		if (this.status != STATUS_CANCELED) {
			this.listener.onTaskReset(this);
		}
		this.listener.onStatusChanged(this, this.status);
	}

	// splits the file into segmentCount blocks; the first one takes the remainder
	void splitRanges() {
		// For 10 bytes and 3 segments this gives span 2 and remainder 1, so the blocks are 0-3,
		// 4-6 and 7-9. Adding the remainder to the offset, plus the loop step, puts each next
		// block just past the previous end.
		long span = totalBytes / segmentCount - 1;
		long remainder = totalBytes % segmentCount;
		for (long offset = 0; offset < totalBytes; offset += 1 + span) {
			TransferCounter block = new TransferCounter();
			ranges.add(block);
			block.startOffset = offset;
			block.position = offset;
			if (offset == 0) {
				block.endOffset = (span + remainder);
				offset += remainder;
			} else {
				block.endOffset = (offset + span);
			}

		}

	}

	/**
	 * Saves each range as begin, end and progress, the keys rangesFromJson reads.
	 */
	public JSONArray rangesToJson() throws Exception {
		JSONArray array = new JSONArray();
		for (TransferCounter block : ranges) {
			JSONObject object = new JSONObject();
			object.put("begin", block.startOffset);
			object.put("end", block.endOffset);
			object.put("progress", block.position);
			array.put(object);
		}
		return array;
	}

	/**
	 * Appends to ranges without clearing it; a run that finds ranges already filled skips
	 * splitRanges.
	 */
	public void rangesFromJson(JSONArray dataArray) throws Exception {
		int len = dataArray.length();
		for (int i = 0; i < len; ++i) {
			JSONObject object = dataArray.getJSONObject(i);
			TransferCounter block = new TransferCounter();
			block.startOffset = object.getLong("begin");
			block.endOffset = object.getLong("end");
			block.position = object.getLong("progress");
			ranges.add(block);
		}
	}

	/**
	 * Queues the task unless it is downloading; onStarted is called with null rather than with
	 * this task.
	 */
	public synchronized void markPending() {
		if (this.status != STATUS_DOWNLOADING) {
			changeStatus(STATUS_PENDING);
			this.listener.onStarted(null);
		}
	}

	/**
	 * The stop flags are cleared first so the new TaskRunner does not exit at once.
	 */
	public synchronized void start() {
		this.stopRequested = false;
		this.cancelRequested = false;
		changeStatus(STATUS_DOWNLOADING);
		this.runner = new TaskRunner();
		this.runner.start();
	}

	/**
	 * Only pending and downloading tasks change. The status is set here, which is why a runner
	 * stopped this way returns without reporting its own.
	 */
	public synchronized void pause() {
		switch (status) {
		case STATUS_PENDING:
			changeStatus(STATUS_STOPPED);
			break;
		case STATUS_DOWNLOADING:
			this.stopRequested = true;
			this.stopWorkers();
			changeStatus(STATUS_STOPPED);
			break;
		}
	}

	/**
	 * A finished task stays as it is; a downloading one also has its threads told to stop.
	 */
	public synchronized void cancel() {
		switch (status) {
		case STATUS_PENDING:
		case STATUS_STOPPED:
		case STATUS_FAILED:
			changeStatus(DownloadTask.STATUS_CANCELED);
			break;
		case STATUS_DOWNLOADING:
			this.stopRequested = true;
			this.cancelRequested = true;
			stopWorkers();
			changeStatus(DownloadTask.STATUS_CANCELED);
			break;
		}
	}

	/**
	 * Flags the runner and every registered worker, then drops the runner reference; the threads
	 * end when they next check their flag.
	 */
	private void stopWorkers() {
		this.runner.setStopped(true);
		if (this.threadPool != null) {
			for (Thread thread : this.threadPool.getThreads())
				((RangeWorker) thread).setStopped(true);
		}
		this.runner = null;
	}

	class RangeWorker extends Thread {
		TransferCounter range;
		HttpURLConnection connection = null;
		InputStream input = null;
		boolean stopped = false;

		/**
		 * Registers itself in threadPool on construction, before start, so awaitEmpty already
		 * counts it.
		 */
		public RangeWorker(TransferCounter range) {
			this.range = range;
			threadPool.addThread(this);
		}

		@Override
		public void run() {
			try {
				this.download();
			} catch (Throwable e) {
				LogUtil.logException(e);
			}
			// Leaves the registry whether the download ended normally or threw, so the runner's
			// wait can end.
			threadPool.removeThread(this);
		}

		// HTTP GET
		void download() {
			// Each attempt resumes from range.position. Only an exception causes a retry: a stream
			// that ends normally returns even if the block is still short.
			byte[] buf = new byte[4096];
			// Each attempt requests bytes=position-end, an inclusive range, so a retry continues
			// where the last attempt stopped.
			int retries = threadCount;
			while ((!stopRequested) && (retries-- > 0) && (this.range.position < 1L + this.range.endOffset)
					&& (!this.stopped)) {
				try {
					long begin = this.range.position;
					long end = this.range.endOffset;

					this.connection = ((HttpURLConnection) new URL(url)
							.openConnection());
					this.connection.setRequestProperty("RANGE", "bytes=" + begin
							+ "-" + end);
					this.connection.setConnectTimeout(10000);
					this.connection.setReadTimeout(10000);
					if (sendHeaders) {
						connection.setRequestProperty(CLIENT_ID_HEADER, clientId);
						connection.setRequestProperty(TASK_NAME_HEADER, taskName);
						connection.setRequestProperty(TASK_ID_HEADER, taskId);
						connection.setRequestProperty(OBJ_ID_HEADER, objectId);
						connection.setRequestProperty(SERVER_TAG_HEADER,
								serverTag);
					}
					this.connection.setRequestMethod("GET");
					this.connection.connect();
					this.input = this.connection.getInputStream();
					// A server that ignores the range answers with the whole file: its bytes
					// before begin are skipped, and no write runs past the block's end.
					long skip = this.connection.getResponseCode() == HttpURLConnection.HTTP_PARTIAL ? 0 : begin;
					while ((!stopRequested) && (!this.stopped)) {
						// While skipping, reads no more than the bytes left to skip: for begin
						// 5000 it reads 4096 and then 904, so the first kept byte is exactly at
						// begin.
						int read = this.input.read(buf, 0, skip > 0 ? (int) Math.min(buf.length, skip) : buf.length);
						if (read > 0 && skip > 0) {
							skip -= read;
							continue;
						}
						if (read <= 0 || this.range.position > this.range.endOffset
								|| stopRequested || this.stopped) {
							break;
						}
						// Trims the last read to the block: at position 9990 with end 9999, a
						// 4096-byte read keeps 10 bytes.
						read = (int) Math.min(read, this.range.endOffset + 1 - this.range.position);
						// A failed write (e.g. a full disk) ends the block short, so the task fails.
						if (!writeBlock(this.range.position, buf, read)) {
							break;
						}
						this.range.position += read;
						addProgress(read);
					}
					this.input.close();
					this.connection.disconnect();
					// A clean stream end returns without retrying; the runner judges the whole
					// download afterwards from downloadedBytes.
					return;
				} catch (Exception e) {
					LogUtil.logException(e);
					if (this.connection != null) {
						this.connection.disconnect();
					}
				} finally {
					this.connection = null;
					this.input = null;
				}
			}
		}

		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}
	}

	// HTTP HEAD
	class TaskRunner extends Thread {

		HttpURLConnection connection = null;
		InputStream input = null;
		boolean stopped = false;

		TaskRunner() {
		}

		@Override
		public void run() {
			LogUtil.info(TAG, "thread start...");
			// The HEAD request is skipped when the size is already known.
			boolean sizeFetched = totalBytes > 0L;
			int retries = threadCount;
			// TAG is static, so this sets the log tag of every task to this task's path.
			TAG = path;
			// Data goes to path plus .dm! and gets the real name only after a full download.
			String tempPath = path + ".dm!";

			while ((!stopRequested) && !sizeFetched && (retries-- > 0)
					&& !stopped) {
				try {
					// The encoded URL is stored back into url, which the workers then use.
					url = AppUtils.urlEncode(url, "UTF-8");
					this.connection = ((HttpURLConnection) new URL(url)
							.openConnection());
					this.connection.setConnectTimeout(10000);
					this.connection.setReadTimeout(10000);
					// 如果设置了显示请求头:设置请求头
					if (sendHeaders) {
						connection.setRequestProperty(CLIENT_ID_HEADER, clientId);
						taskName = AppUtils.urlEncode(taskName, "UTF-8");
						connection.setRequestProperty(TASK_NAME_HEADER, taskName);
						connection.setRequestProperty(TASK_ID_HEADER, taskId);
						connection.setRequestProperty(OBJ_ID_HEADER, objectId);
						connection.setRequestProperty(SERVER_TAG_HEADER,
								serverTag);
					}
					this.connection.setRequestProperty(
							"Accept-Encoding", "identity");
					this.connection.setRequestMethod("HEAD");
					this.connection.connect();
					String contentLength = this.connection
							.getHeaderField("content-length");
					LogUtil.info(TAG, "content-length = " + contentLength);
					// The stream is opened and closed only to finish the HEAD exchange. The size
					// comes from the content-length header; a missing or non-numeric header makes
					// parseLong throw, and the request is retried.
					this.input = this.connection.getInputStream();
					this.input.close();
					this.connection.disconnect();
					// A runner stopped during the request does not record the size.
					if (!stopped) {
						totalBytes = Long.parseLong(contentLength);
						LogUtil.info(TAG, "size_fetched:" + totalBytes);
						sizeFetched = true;
					}
				} catch (Exception e) {
					LogUtil.logException(e);
					continue;
				} finally {
					this.connection = null;
					this.input = null;
				}
				// Reached only after a try without an exception, so one successful request ends
				// the loop.
				break;
			}

			boolean fileReady = false;
			boolean downloaded = false;
			if (!stopRequested && sizeFetched) {
				if (stopped) {
					LogUtil.info(TAG, "isStop: " + stopped);
					return;
				}
				if (threadPool != null) {
					// A fresh registry, so that awaitEmpty waits only for this run's workers.
					threadPool.clear();
					threadPool = null;
				}
				if (threadPool == null)
					threadPool = new ThreadTracker();
				// 下载文件
				try {
					// A temp file of exactly totalBytes bytes is reopened so the stored range
					// positions can resume. Otherwise a new zero-filled file is made and all
					// positions restart.
					File tempFile = new File(tempPath);
					if (tempFile.exists() && tempFile.isFile()
							&& tempFile.canWrite()
							&& tempFile.length() == totalBytes) {
						LogUtil.info(TAG, "open exist file");
						outputFile = new RandomAccessFile(tempPath, "rw");
						fileReady = true;
					} else {
						fileReady = preallocateFile(tempPath);
					}
				} catch (Exception e) {
					outputFile = null;
					LogUtil.logException(e);
					fileReady = false;
				}
				if (!stopRequested && fileReady) {
					if (stopped) {
						LogUtil.info(TAG, "isStop: " + stopped);
						return;
					}
					if (ranges.isEmpty())
						splitRanges();
					if (stopped) {
						LogUtil.info(TAG, "isStop: " + stopped);
						return;
					}
					// One round starts a worker for each range with bytes left, then waits for all
					// of them.
					int rounds = 1;
					while ((!stopRequested) && (rounds-- > 0)) {
						boolean started = false;
						for (TransferCounter range : ranges) {
							if (range.position < 1L + range.endOffset) {
								started = true;
								new RangeWorker(range).start();
							}
						}
						if (started)
							threadPool.awaitEmpty();
						// Success is judged by the byte counter, so a short block leaves
						// downloaded false and the task ends FAILED.
						if (downloadedBytes >= totalBytes) {
							downloaded = true;
							break;
						}
						// No range had bytes left, so the file is already complete and the counter
						// is set to the total.
						if (!started) {
							downloadedBytes = totalBytes;
							downloaded = true;
							break;
						}
					}
				}
			}

			LogUtil.info(TAG, "threadpool ends, progress = "
					+ downloadedBytes + " / " + totalBytes);
			LogUtil.info(TAG, "needsStop = " + stopRequested
					+ ", needsCancel = " + cancelRequested);
			startTime = TimeUtil.now();
			// On success the temp file is renamed to path and startTime takes its modification
			// time. On a pause it stays for resuming and startTime takes its time. Without a
			// fetched size it is deleted.
			if (outputFile != null) {
				try {
					outputFile.close();
					outputFile = null;
				} catch (IOException e) {
					LogUtil.logException(e);
				}
				File tempFile = new File(tempPath);
				if (downloaded) {
					File target = new File(path);
					tempFile.renameTo(target);
					startTime = target.lastModified();
				} else if (stopRequested && !cancelRequested) {
					startTime = tempFile.lastModified();
				} else if (!sizeFetched) {
					tempFile.delete();
				}
			}
			// A runner stopped through stopWorkers leaves the status to pause or cancel, which
			// have already set it.
			if (stopped) {
				LogUtil.info(TAG, "isStop: " + stopped);
				return;
			}

			if (stopRequested) {
				int newStatus = STATUS_STOPPED;
				if (cancelRequested)
					newStatus = STATUS_CANCELED;
				changeStatus(newStatus);
			} else if (downloaded) {
				changeStatus(STATUS_FINISHED);
			} else {
				changeStatus(STATUS_FAILED);
			}
			// onTaskEnded gets 0 on success, 1 when the size never came, 2 when the file could not
			// be prepared and 4 when the download fell short; paused or canceled runs get no call.
			if (!stopRequested) {
				int result = 0;
				if (!sizeFetched) {
					result = 1;
				} else if (!fileReady) {
					result = 2;
				} else if (!downloaded) {
					result = 4;
				}
				listener.onTaskEnded(DownloadTask.this, result);
			}
			LogUtil.info(TAG, "thread finished.");
		}

		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}
	}
}

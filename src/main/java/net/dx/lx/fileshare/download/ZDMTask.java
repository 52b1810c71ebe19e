/*
 * Downloads one URL over HTTP into a local file and reports progress, speed, status and errors to
 * a Listener. A caller builds the task, start() marks it pending, and startDownload() launches a
 * TaskThread, which sends a HEAD request for the size, opens or creates a temporary file beside
 * the target, splits the byte range into parts and runs one PartThread per unfinished part using
 * ranged GET requests. Part threads write into one shared RandomAccessFile through writeData and
 * add to the shared counters through reportProgress, both synchronized on the task. pause,
 * stopPassively and cancel set the needsStop and needsCancel flags and the per-thread stopped
 * flags that the download loops check. Part offsets can be saved with toJson and restored with
 * fromJson, so a later run continues from the saved positions.
 */
package net.dx.lx.fileshare.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.dx.utils.LogUtil;
import net.dx.utils.TimeUtil;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZDMTask {
	
	private String logTag = "ZDMTask";
	/**
	 * One part covers the whole file, so splitParts yields a single range and one PartThread
	 * downloads it.
	 */
	private static final int PART_COUNT = 1; 
	/**
	 * The size request and each part get one normal attempt; only EOF errors on the size request
	 * earn extra tries.
	 */
	private static final int MAX_RETRIES = 1; 
	
	public enum EDownLoadStatus {
		STAT_PENDING, //pending
		STAT_DOWNLOADING,
		STAT_STOPPED,
		STAT_CANCELED,
		STAT_FAILED,
		STAT_FINISHED,
		STAT_PASSIVE_CANCEL,
		STAT_READY_DM
	}

    public enum EDownloadErrorStatus {
        ERR_CONNECT,
        ERR_CREATE_FILE,
        ERR_WRITE_FILE,
        ERR_CONN_LOST,
        NO_ERROR
    }
	
	/**
	 * Bytes go to filePath plus this suffix, and the file is renamed to filePath only after a
	 * successful download; an existing writable temp file is reopened to resume.
	 */
	public static final String TEMP_SUFFIX = ".dm!";
	
	public interface Listener {
		public void onSpeedChanged(ZDMTask task, float speed);
		public void onUpdate(ZDMTask task);
		public void onProgress(ZDMTask task, long progress, long size);
		public void onError(ZDMTask task, EDownloadErrorStatus error);	
		public void onStatusChanged(ZDMTask task, EDownLoadStatus status);
		public void onStart(ZDMTask task);
		/**
		 * Called by the task thread only when filePath is empty, with the task's tag and an empty
		 * string, to choose the target path.
		 */
		public String generatePath(Object tag, String ... params);		
	}
	
	public String taskId = "";
	public String url = "";
	public String filePath = "";
	public EDownLoadStatus status = EDownLoadStatus.STAT_PENDING;
	public long lastUpdateTime = 0;
	/**
	 * Part threads add to it through reportProgress; createFile resets it to zero.
	 */
	public long downloadedBytes = 0; 
	/**
	 * Zero until the HEAD request fills it from content-length; a value above zero makes the task
	 * thread skip the size request.
	 */
	public long totalBytes = 0; 
	public float speed = 0.0f; // Byte/s
	public String objType = "";
	public String objId = "";
	public boolean resumable = true;  
	
	/**
	 * Set by pause, stopPassively and cancel and read by both thread types to end their loops;
	 * needsCancel also turns the final status into CANCELED instead of STOPPED.
	 */
	boolean needsStop = false; 
	boolean needsCancel = false;
	/**
	 * Each counter holds an inclusive byte range startOffset..endOffset and position, the next
	 * offset to write; a part is done once position passes endOffset.
	 */
	private List<TransferCounter> parts; 
	/**
	 * One handle for all part threads; writeData seeks and writes under the task lock so their
	 * writes do not interleave.
	 */
	private RandomAccessFile outputFile = null;
	/**
	 * Each PartThread adds itself when constructed and removes itself when run ends, which lets
	 * the task thread wait for all of them.
	 */
	private ThreadTracker pool;
	private TaskThread worker = null;
    public int priority = -1; //priority
    public String extra = "";
	public String clientId = "";
	private static final String CLIENT_ID_KEY = "Client_Id";
	public String taskName = "";
	private static final String TASK_NAME_KEY = "Task_Name";
	private static final String TASK_ID_KEY = "Task_Id";
	private static final String OBJ_ID_KEY = "Obj_Id";
	public String serverTag = "";
	private static final String SERVER_TAG_KEY = "Server_Tag";
	public String fileMd5 = "";
	public boolean sendHeaders = true;
	private static final String FILE_MD5_KEY = "File_Md5";
	public Object tag;
	
	public ZDMTask(Listener listener) {
		this.listener = listener;
		parts = new ArrayList<TransferCounter>();
	}
	
	/**
	 * Gives the task a random UUID as its id; the one-argument constructor leaves id, url and path
	 * empty for the caller to fill.
	 */
	public ZDMTask(Listener listener, String url, String filePath) {
		this.taskId = UUID.randomUUID().toString();
		this.lastUpdateTime = TimeUtil.now();
		this.listener = listener;
		this.url = url;
		this.filePath = filePath; 
		parts = new ArrayList<TransferCounter>();
	}
	
	private Listener listener;
	
	public void setObject(String objType, String objId){
		this.objType = objType;
		this.objId = objId;
	}
	
	/**
	 * Adds a chunk to downloadedBytes and notifies the listener when more than 2000 ms have passed
	 * since the last report, while nothing has been reported yet, or once the total is reached.
	 * Speed covers the interval since the last report: 500000 more bytes after 2500 ms gives
	 * 500000 / 2.5 = 200000 bytes per second. Synchronized because every part thread calls it.
	 */
	synchronized void reportProgress(long bytes) {
		this.downloadedBytes += bytes;
		long currentTime = TimeUtil.now();
		long deltaTime = currentTime - lastReportTime;
		if (deltaTime > 2000 || lastReportedBytes == 0 || downloadedBytes >= totalBytes){
			float speed = (downloadedBytes - lastReportedBytes) / (deltaTime / 1000.0f);
			listener.onUpdate(this);
			this.speed = speed;
			listener.onSpeedChanged(this, speed);
			listener.onProgress(this, downloadedBytes, totalBytes);
			lastReportedBytes = downloadedBytes;
			lastReportTime = currentTime;
		}
	}
	
	long lastReportedBytes = 0;
	long lastReportTime = 0;  
	
	/**
	 * Used for a fresh temp file: resets the byte counter and rewinds every part to its start,
	 * since nothing on disk is reused. On failure the path is deleted and false is returned, which
	 * the task thread reports as ERR_CREATE_FILE.
	 */
	boolean createFile(String filePath) {
		LogUtil.debug(logTag, "createFile...");
		boolean created = false;
		this.downloadedBytes = 0;
		for(TransferCounter t: parts){
			t.position = t.startOffset; 
		}
		try {
			outputFile = new RandomAccessFile(filePath, "rw"); 
			created = true;
		} catch (Exception e) {
			LogUtil.logException(e);
			File file = new File(filePath);
			file.delete();
		}
		return created;
	}
	
	/**
	 * Returns false when no file is open or the write throws; the calling part thread then stops
	 * itself, and the task ends without success.
	 */
	synchronized boolean writeData(long offset, byte[] data, int size) {
		boolean written = false;
		if (outputFile != null) {
			try {
				outputFile.seek(offset);
				outputFile.write(data, 0, size);
				written = true;
			} catch (IOException e) {
				LogUtil.logException(e);
				if (e.toString().contains("ENOSPC")) {

				}
			}			
		}
		return written;
	}
	
	/**
	 * CANCELED skips onUpdate but still fires onStatusChanged; every other status fires both,
	 * onUpdate first.
	 */
	void setStatus(EDownLoadStatus newStatus) {
		status = newStatus;
		if (status != EDownLoadStatus.STAT_CANCELED) {
			listener.onUpdate(this);
		}
		listener.onStatusChanged(this, status);
	}
	
	/**
	 * Splits the file into PART_COUNT inclusive ranges, the first absorbing the remainder. With
	 * one part and 100 bytes: partSize = 99, remain = 0, so one counter 0..99, and i jumps to 100,
	 * ending the loop. A size of zero creates no parts, which the task thread treats as already
	 * complete.
	 */
	void splitParts() {
		long partSize = totalBytes / PART_COUNT - 1; 
		long remain = totalBytes % PART_COUNT;
		TransferCounter t;
		for(long i = 0; i < totalBytes; i += (partSize + 1)) {
			t = new TransferCounter();
			parts.add(t);
			t.startOffset = i; 
			t.position = i;
			
			// Only the first part is longer, by remain bytes; i is pushed past them so the next
			// part starts right after.
			if (i == 0) { 
				i += remain;
				t.endOffset = partSize + remain;
			} else {
				t.endOffset = i + partSize; 
			}
		}
	}
	
	 /**
	  * Saves each part's range and position so a stopped download can be resumed; fromJson reads
	  * the same keys.
	  */
	 public JSONArray toJson() throws Exception {
		 JSONArray array = new JSONArray();
		 JSONObject item;
		 for (TransferCounter t : parts) {
			 item = new JSONObject();
			 item.put("begin", t.startOffset);
			 item.put("end", t.endOffset);
			 item.put("progress", t.position);
			 array.put(item);
		 }
		 return array;
	}

	/**
	 * Appends to the current list rather than replacing it, so it belongs on a task with no parts
	 * yet; restored parts then keep the task thread from calling splitParts.
	 */
	public void fromJson(JSONArray json) throws Exception {
		int len = json.length();
		TransferCounter t;
		for (int i = 0; i < len; i ++) {
			JSONObject partJson = json.getJSONObject(i);
			t = new TransferCounter();
			t.startOffset = partJson.getLong("begin");
			t.endOffset = partJson.getLong("end");
			t.position = partJson.getLong("progress");
			this.parts.add(t);
		}
	}
	
	
	/**
	 * Only marks the task PENDING and calls onStart with null; no thread is started here,
	 * startDownload does that. Does nothing while already downloading.
	 */
	public synchronized void start() {
		LogUtil.info(logTag, "start: " + taskId);
		if (status != EDownLoadStatus.STAT_DOWNLOADING) {
			setStatus(EDownLoadStatus.STAT_PENDING);
			listener.onStart(null);
		}
	}
	
	/**
	 * Clears the stop flags from any earlier run first; left set, they would make the new
	 * TaskThread exit at once.
	 */
	public synchronized void startDownload() {
		LogUtil.debug(logTag, "real start obj.id: " +objId);
		needsStop = false;
		needsCancel = false;
	
		setStatus(EDownLoadStatus.STAT_DOWNLOADING);
		
		worker = new TaskThread();
		worker.start();
	}
	
	/**
	 * Pending or ready tasks only change status; a running task also flags its threads to stop.
	 * Other statuses are left as they are.
	 */
	public synchronized void pause() {
		switch (status) {
		case STAT_PENDING:
		case STAT_READY_DM:
			setStatus(EDownLoadStatus.STAT_STOPPED);
			break;
			
		case STAT_DOWNLOADING:
			needsStop = true;
			stopWorkers();
			setStatus(EDownLoadStatus.STAT_STOPPED);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Same transitions as pause, but the task ends in PASSIVE_CANCEL.
	 */
	public synchronized void stopPassively() {
		switch (status) {
		case STAT_PENDING:
		case STAT_READY_DM:
			setStatus(EDownLoadStatus.STAT_PASSIVE_CANCEL);
			break;
			
		case STAT_DOWNLOADING:
			needsStop = true;
			stopWorkers();
			setStatus(EDownLoadStatus.STAT_PASSIVE_CANCEL);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Unlike pause, also accepts STOPPED and FAILED tasks, and for a running task sets needsCancel
	 * as well as needsStop.
	 */
	public synchronized void cancel() {
		switch (status) {
		case STAT_PENDING:
		case STAT_STOPPED:
		case STAT_FAILED:
			setStatus(EDownLoadStatus.STAT_CANCELED);
			break; 
			
		case STAT_DOWNLOADING:
			needsStop = true;
			needsCancel = true;
            stopWorkers();
			setStatus(EDownLoadStatus.STAT_CANCELED);
			break;
			
		default:
			break;
		}
	}
	
	/**
	 * Only sets flags; threads end at their next check of stopped, not at once.
	 */
	private void stopWorkers() {
		worker.setStopped(true);
		if (pool != null) {
			for (Thread thread : pool.getThreads()) {
				((PartThread) thread).setStopped(true);
			}
		}
		worker = null;
	}
	
	/**
	 * Runs one whole download: size request, file setup, part threads, then cleanup and final
	 * status.
	 */
	class TaskThread extends Thread {
		HttpURLConnection connection = null;
		InputStream stream = null;
		boolean stopped = false; 
		
		public void run() {
			LogUtil.debug(logTag, "thread start...");
			int sizeFetched = 0;
			// With consecutive EOFExceptions the first failure sets connectTries to 2, the second
			// only lowers exceptionCount to 0, and the third sets connectTries to 0, so three
			// attempts are made in all.
			int connectTries = MAX_RETRIES;
			int exceptionCount = 2;
			// A known size, as on a restored task, skips the HEAD request.
			if (totalBytes > 0) {
				sizeFetched = 1;
			}
			
			if (filePath.length() == 0) {
				filePath = listener.generatePath(ZDMTask.this.tag, "");
			}
			String savePath = filePath + TEMP_SUFFIX;
			
			LogUtil.debug(logTag, " path:" + filePath + "\n url:" + url);
			 
			 
			while (!needsStop && sizeFetched == 0 && connectTries-- > 0 && !stopped) {
				try {
					// The field keeps the URL as given and each request encodes it, so a retried or
					// restored task is not encoded twice.
					URL u = new URL(encodeUrlPath(url));
					connection = (HttpURLConnection) u.openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					LogUtil.debug(logTag, "zdm task --- clientId: " + clientId);
					if (sendHeaders) {
						connection.setRequestProperty(CLIENT_ID_KEY, clientId);
						// The field keeps the name as given, and each request sends it encoded once.
						connection.setRequestProperty(TASK_NAME_KEY, URLEncoder.encode(taskName, "UTF-8"));
						connection.setRequestProperty(TASK_ID_KEY, taskId);
						connection.setRequestProperty(OBJ_ID_KEY, objId);
						connection.setRequestProperty(SERVER_TAG_KEY, serverTag);
						connection.setRequestProperty(FILE_MD5_KEY, fileMd5);
					}
					connection.setRequestProperty("Accept-Encoding", "identity");
					
					connection.setRequestMethod("HEAD");
					connection.connect();   
									
					String value = connection.getHeaderField("content-length");
					LogUtil.debug(logTag, "content-length = " + value + "  contentLength: " + connection.getContentLength());
					
					
					stream = connection.getInputStream();
					stream.close();
					stream = null;
					connection.disconnect();
					connection = null;
								
					// A thread stopped while the request was in flight leaves totalBytes
					// untouched. A missing content-length makes parseLong throw, which the catch
					// counts as a failed attempt.
					if (!stopped) {
						totalBytes = Long.parseLong(value);
						LogUtil.debug(logTag, "size_fetched:" + totalBytes);
						sizeFetched = 1;
					}
				} catch (Exception e) {
					if (e.toString().contains("UnknownHostException")								
							|| e.toString().contains("unexpected end of stream")	) {
						// Host lookup failures and truncated responses end the retries at once.
						connectTries = 0;
					} else if (e.toString().contains("java.io.EOFException")) {
						// EOF errors get a limited number of extra attempts
						if (connectTries == 0) {
							connectTries = exceptionCount;
						}
						exceptionCount --;
					}
					LogUtil.error(logTag, "Task thread: " + e.toString());
					LogUtil.logException(e);
				} finally {
					connection = null;
					stream = null;
				}
			}
			
			 
			boolean success = false;
			boolean savefileAccess = false;
			if (!needsStop) {
				if (sizeFetched == 0) {
					
				} else if (stopped) {
					LogUtil.debug(logTag, "isStop: " + stopped);
					return;
				} else {
					// A fresh tracker per run, so only this run's part threads are waited on.
					if (pool != null) {
						pool.clear();
						pool = null;
					}
					if (pool == null) {
						pool = new ThreadTracker();
					}
					
					try {
						File tempFile = new File(savePath);
						// An existing writable temp file is reopened as is, keeping its bytes and
						// the part positions; otherwise createFile starts from zero.
						if (tempFile.exists() && tempFile.isFile() && tempFile.canWrite()) {
							LogUtil.debug(logTag, "open exist file");
							outputFile = new RandomAccessFile(savePath, "rw");
							savefileAccess = true;
						} else {
							savefileAccess = createFile(savePath);
						}
					} catch (Exception e) {
						outputFile = null;
						LogUtil.logException(e);
					}
						
					if (!needsStop) {
						if (!savefileAccess) {
							
						} else if (stopped) {
							LogUtil.debug(logTag, "isStop: " + stopped);
							return;
						} else {
							// Parts restored by fromJson are kept; only a task without any is
							// split.
							if(parts.isEmpty()) {
								splitParts();
							}
							
							if (stopped) {
								LogUtil.debug(logTag, "isStop: " + stopped);
								return;
							}
							
							boolean allExited = false;
							int retries = MAX_RETRIES;
							while (!needsStop && retries-- > 0) {
								allExited = true;
								for(TransferCounter t: parts) {
									LogUtil.debug(logTag, "part " + t.startOffset + " ~ " + t.endOffset + ", progress " + t.position);
									// position < endOffset + 1 means bytes remain; finished parts
									// get no thread.
									if (t.position < t.endOffset + 1) {
										allExited = false;
										new PartThread(t).start();
									}
								}
								 
								if (!allExited) {
									// Blocks until the part threads, which remove themselves from
									// pool when run ends, are gone.
									pool.awaitEmpty();
								}
								
								LogUtil.debug(logTag, "task progress: " + downloadedBytes + " , size: " + totalBytes);
								if (downloadedBytes >= totalBytes) {
									success = true;
									break;
								}
								
								
								// No part needed work, as when all were already complete, so the
								// counter is set to the full size.
								if (allExited) {
									success = true;
									downloadedBytes = totalBytes;
									break;
								}
							}
						}
					}
				}
			}
			
			
			// A stopped thread leaves the file and status alone; the method that stopped it has
			// already set the status.
			if (stopped) {
				LogUtil.debug(logTag, "isStop: " + stopped);
			} else {
				LogUtil.debug(logTag, "threadpool ends, progress = " + downloadedBytes + " / " + totalBytes);
				LogUtil.debug(logTag, "needsStop = " + needsStop + ", needsCancel = " + needsCancel);
				lastUpdateTime = TimeUtil.now();
				if (outputFile != null) {
					try {
						outputFile.close();
						outputFile = null;
					} catch (IOException e) {
						LogUtil.logException(e);
					}
					
					File file = new File(savePath);
					// Success renames the temp file to the target; a pause keeps it for resuming;
					// a failed size request deletes it.
					if (success) {	
						file.renameTo(new File(filePath));
						lastUpdateTime = file.lastModified();
					} else if (needsStop && !needsCancel) {
						lastUpdateTime = file.lastModified();
					} else if (sizeFetched == 0) {
						file.delete();
					}
				}
					
				if (stopped) {
					LogUtil.debug(logTag, "isStop: " + stopped);
				} else {
					if (needsStop) {
						setStatus(needsCancel ? EDownLoadStatus.STAT_CANCELED : EDownLoadStatus.STAT_STOPPED);
					} else {
						setStatus(success ? EDownLoadStatus.STAT_FINISHED : EDownLoadStatus.STAT_FAILED);
					}
					
					// Reported only when not stopped, with NO_ERROR on success; the checks follow
					// the order of the steps, so the earliest failing step names the error.
					if (!needsStop) {
						EDownloadErrorStatus error = EDownloadErrorStatus.NO_ERROR;
                        if (sizeFetched == 0) {
                            error = EDownloadErrorStatus.ERR_CONNECT;  
                        } else if (!savefileAccess) {
                            error = EDownloadErrorStatus.ERR_CREATE_FILE;
                        } else if (!success) {
                            error = EDownloadErrorStatus.ERR_CONN_LOST;
                        }

                        listener.onError(ZDMTask.this, error);
					}
					LogUtil.debug(logTag, "thread finished.");
				}
			}
		}
		
		public void closeConnection() {
			if (connection != null) {
				try {
					if (stream != null) {
						stream.close();
					}
					connection.disconnect();
				} catch (Exception e) {
					LogUtil.error(logTag, "Task thread disconnect(): " + e.toString());
				}
			}
		}

		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}

	}
	
	/**
	 * Downloads one part with a ranged GET, writing each chunk at the part's position.
	 */
	class PartThread extends Thread {
		TransferCounter part;
		HttpURLConnection connection = null;
		InputStream stream = null;
		boolean stopped = false;

		public PartThread(TransferCounter part) {
			this.part = part;
			// Registers in the constructor, before the thread is started, so the tracker already
			// holds it when the task thread waits.
			pool.addThread(this);
		}
		
		public void run() {
			try{
				downloadPart();
			} catch (Throwable ex) {
				LogUtil.logException(ex);
			}
			// Runs even after an exception, since run catches Throwable, so the task thread's wait
			// can end.
			pool.removeThread(this);
		}
		
		void downloadPart() {
			int len = -1;
			byte[] buffer = new byte[10240];
			
			int connectTries = MAX_RETRIES;
			
			while (!needsStop && connectTries-- > 0 
					&& part.position < part.endOffset + 1
					&& !stopped) {
				try {
					long startPos = part.position;
					long endPos = part.endOffset;
					URL url = new URL(encodeUrlPath(ZDMTask.this.url));
					connection = (HttpURLConnection) url.openConnection();
					// Inclusive range from the part's current position: a part 0..99 at position
					// 40 asks for bytes=40-99.
					connection.setRequestProperty("RANGE", "bytes=" + startPos
							+ "-" + endPos);
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					LogUtil.debug(logTag, "part zdm task --- clientId: " + clientId);
					if (sendHeaders) {
						connection.setRequestProperty(CLIENT_ID_KEY, clientId);
						connection.setRequestProperty(TASK_NAME_KEY, URLEncoder.encode(taskName, "UTF-8"));
						connection.setRequestProperty(TASK_ID_KEY, taskId);
						connection.setRequestProperty(OBJ_ID_KEY, objId);
						connection.setRequestProperty(SERVER_TAG_KEY, serverTag);
						connection.setRequestProperty(FILE_MD5_KEY, fileMd5);
					}
					connection.setRequestMethod("GET");
					connection.connect();

					stream = connection.getInputStream();
					// A server that ignores the range answers 200 with the whole file, so the bytes
					// before startPos are read past and the part goes on at its own position.
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						long skip = startPos;
						while (skip > 0 && (len = stream.read(buffer, 0, (int) Math.min(buffer.length, skip))) > 0) {
							skip -= len;
						}
					}
					while (!needsStop && !stopped &&  (len = stream.read(buffer)) > 0
							&& part.position <= part.endOffset) {
						if (needsStop || stopped) {
							break;
						}
						if (ZDMTask.this.writeData(part.position, buffer, len)) {
							part.position += len;
							reportProgress(len);
						} else {
							// A failed write stops only this part; downloadedBytes then stays
							// below totalBytes and the task ends as failed with ERR_CONN_LOST.
							setStopped(true);
						}
					}
					stream.close();
					stream = null;
					connection.disconnect();
					connection = null;
					// Leaves the retry loop once the stream ends, whether or not the part reached
					// endOffset.
					break;
				} catch (Exception e) {
					if (e.toString().contains("UnknownHostException")								
							|| e.toString().contains("unexpected end of stream")) {
						// Host lookup failures and truncated responses end this part's attempts.
						connectTries = 0;
					}
					LogUtil.error(logTag, "Part thread: " + e.toString());
					LogUtil.logException(e);
				} finally {
					connection = null;
					stream = null;
				}
			}
			
			LogUtil.debug(logTag, "part " + this + " done, progress = " + part.position);
		}
		
		public void closeConnection() {
			if (connection != null) {
				try {
					if (stream != null) {
						stream.close();
					}
					connection.disconnect();
				} catch (Exception e) {
					LogUtil.error(logTag, "Part thread disconnect(): " + e.toString());
				}
			}
		}

		public void setStopped(boolean stopped) {
			this.stopped = stopped;
		}

	}
	
	
	private String encodeUrlPath(String urlPath) {
        URL u = null;
        try {
            u = new URL(urlPath);
        } catch (MalformedURLException e) {
            LogUtil.error(logTag, "getEncodedUrlPath(): " + e.toString());
            LogUtil.logException(e);
        }

        String encodedPath = "";
        // A '#' in a file name is part of the path, not a fragment.
        String[] segments = (u.getRef() == null ? u.getFile() : u.getFile() + "#" + u.getRef()).split(File.separator);
        String encodedSegment = "";
        for(int i = 0; i < segments.length; i ++){
            try {
                encodedSegment = URLEncoder.encode(segments[i], "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LogUtil.error(logTag, "getEncodedUrlPath(): " + e.toString());
                LogUtil.logException(e);
                encodedSegment = null;
            }
            // The first segment is empty for a path starting with '/', so the separator added
            // before the second restores the leading slash.
            if (i == 0) {
                encodedPath += encodedSegment;
            } else {
                encodedPath += File.separator + encodedSegment;
            }
        }
        return String.format("%s://%s%s", u.getProtocol(), u.getAuthority(), encodedPath);
    }

}

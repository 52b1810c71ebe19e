/*
 * Holds the download queue shared by worker and main threads. tasks is guarded by its own lock and
 * listeners by theirs, and every listener notice and every start pass goes through one
 * ServiceHandler on the main looper. ZDMTask callbacks may arrive on any thread; they wrap their
 * data in a TaskEvent or ask schedule for a pass, and startPendingTasks then starts pending tasks
 * up to MAX_RUNNING. Subclasses supply file paths and handle the texts sent with postMessage.
 * TaskStore turns tasks into JSON rows in an ObjectDb, so they outlive the process.
 */
package net.dx.lx.fileshare.download;

import android.content.Context;
import android.os.Message;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.dx.lx.fileshare.custom.ServiceHandler;
import net.dx.utils.LogUtil;
import net.dx.utils.ObjectDb;

import org.json.JSONObject;

/**
 * Keeps the download tasks, starts pending ones (at most MAX_RUNNING download at once) and tells
 * the TaskListeners, on the main thread, what the tasks do. Tasks saved in taskStore are loaded
 * again when the manager is made, and start with the next start().
 */
public abstract class TaskManagerBase implements ZDMTask.Listener {
	private static final String TAG = "TaskManagerBase";
	private static final int MAX_RUNNING = 3;
	static final String TASK_TABLE = "taskList";

	/** Messages of postMessage go to onMessage with this what. */
	public static final int MSG_TEXT = 0;
	/**
	 * Internal ids are negative, so they never clash with MSG_TEXT or any other non-negative what
	 * passed to onMessage.
	 */
	private static final int MSG_SCHEDULE = -1;
	private static final int MSG_EVENT = -2;

	public interface TaskListener {
		public void onStatusChanged(ZDMTask task, ZDMTask.EDownLoadStatus status);

		public void onTaskProgress(ZDMTask task, long readBytes, long totalBytes);

		public void onTaskError(ZDMTask task, ZDMTask.EDownloadErrorStatus error);

		public void onTaskAdded(ZDMTask task);

		public void onTaskSpeed(ZDMTask task, float speed);

		public void onTaskRemoved(ZDMTask task);
	}

	protected final List<ZDMTask> tasks = new ArrayList<ZDMTask>();
	protected final TaskStore taskStore;
	private final List<TaskListener> listeners = new ArrayList<TaskListener>();
	private final ServiceHandler handler;

	protected TaskManagerBase(Context context) {
		taskStore = new TaskStore(context);
		handler = new ServiceHandler(context);
		handler.setHandlerListener(new MainThreadListener());
		// Loaded tasks are not scheduled here; they wait for start, addTask or a status change.
		tasks.addAll(taskStore.<ZDMTask>queryAll(TASK_TABLE).values());
	}

	public abstract void onMessage(int what, int arg1, Object obj);

	public abstract String getFilePath(Object item, String... params);

	/** Starts the pending tasks, as many as may run at once. */
	public void start() {
		schedule();
	}

	/**
	 * Peers are reached over the local link whatever the active network is, so this starts the
	 * pending tasks too.
	 */
	public void startWithoutWifi() {
		// Does exactly what start does.
		schedule();
	}

	public void addListener(TaskListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	public void removeListener(TaskListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void addTask(ZDMTask task) {
		synchronized (tasks) {
			// contains uses ZDMTask.equals; a duplicate is ignored, with no notice and no start
			// pass.
			if (tasks.contains(task)) {
				return;
			}
			tasks.add(task);
		}
		// Both calls only post messages, so listeners hear of the add on the main thread after
		// this returns.
		onTaskAdded(task);
		schedule();
	}

	public void removeTask(ZDMTask task) {
		synchronized (tasks) {
			tasks.remove(task);
		}
		// The saved row is deleted and listeners are told even when the task was not in the list.
		taskStore.delete(TASK_TABLE, task.taskId);
		onTaskRemoved(task);
	}

	/** Empties the list and the saved tasks. */
	public void deleteAllTasks() {
		// Pending and running tasks stay in the list while every saved row is deleted, so they
		// survive a restart only if saveAllTasks runs again.
		clearTasks();
		taskStore.clearTable(TASK_TABLE);
	}

	public void saveAllTasks() {
		// Saves a copy taken under the lock, so the list may change while the rows are written.
		taskStore.saveAll(TASK_TABLE, getTasks());
	}

	/**
	 * Drops the tasks that have ended (finished, failed, stopped or cancelled) from the list;
	 * pending and running ones stay, so saveTaskList can still pause and save them.
	 */
	public void clearTasks() {
		synchronized (tasks) {
			// Walks backwards so removing index i does not shift the next task past the loop;
			// going forward, the second of two ended tasks side by side would be missed.
			for (int i = tasks.size() - 1; i >= 0; i--) {
				ZDMTask.EDownLoadStatus status = tasks.get(i).status;
				if (status != ZDMTask.EDownLoadStatus.STAT_PENDING && status != ZDMTask.EDownLoadStatus.STAT_DOWNLOADING
						&& status != ZDMTask.EDownLoadStatus.STAT_READY_DM) {
					tasks.remove(i);
				}
			}
		}
	}

	/** A copy, so callers may change the tasks' states while they walk it. */
	public List<ZDMTask> getTasks() {
		synchronized (tasks) {
			return new ArrayList<ZDMTask>(tasks);
		}
	}

	public List<ZDMTask> findTasksByStatus(ZDMTask.EDownLoadStatus... statuses) {
		List<ZDMTask> result = new ArrayList<ZDMTask>();
		synchronized (tasks) {
			for (ZDMTask task : tasks) {
				for (ZDMTask.EDownLoadStatus status : statuses) {
					if (task.status == status) {
						result.add(task);
						// break keeps a task from being added twice when a status is listed twice;
						// passing no statuses gives an empty list.
						break;
					}
				}
			}
		}
		return result;
	}

	public ZDMTask findTaskByObject(String objType, String objId) {
		synchronized (tasks) {
			for (ZDMTask task : tasks) {
				// The first task in list order that matches both values wins.
				if (task.objType.equals(objType) && task.objId.equals(objId)) {
					return task;
				}
			}
		}
		return null;
	}

	/** The task of the object, added as a new task for the url when there is none. */
	public ZDMTask obtainTask(String objType, String objId, String url) {
		ZDMTask task = findTaskByObject(objType, objId);
		if (task == null) {
			// Made with this manager as its listener; addTask then posts the added notice and a
			// start pass.
			task = new ZDMTask(this, url, "");
			task.setObject(objType, objId);
			addTask(task);
		}
		return task;
	}

	/** The text reaches onMessage(MSG_TEXT, 0, text) on the main thread. */
	public void postMessage(String text) {
		// arg1 is always 0 for these texts.
		handler.obtainMessage(MSG_TEXT, 0, 0, text).sendToTarget();
	}

	// ---------- hooks; each tells the listeners on the main thread

	public void onTaskAdded(ZDMTask task) {
		// Notices are queued, so listeners run later on the main thread with the values of this
		// call.
		deliver(new TaskEvent(TaskEvent.ADDED, task));
	}

	public void onTaskRemoved(ZDMTask task) {
		deliver(new TaskEvent(TaskEvent.REMOVED, task));
	}

	public void onTaskProgress(ZDMTask task, long readBytes, long totalBytes) {
		TaskEvent event = new TaskEvent(TaskEvent.PROGRESS, task);
		event.readBytes = readBytes;
		event.totalBytes = totalBytes;
		deliver(event);
	}

	public void onTaskSpeed(ZDMTask task, float speed) {
		TaskEvent event = new TaskEvent(TaskEvent.SPEED, task);
		event.speed = speed;
		deliver(event);
	}

	public void onTaskError(ZDMTask task, ZDMTask.EDownloadErrorStatus error) {
		TaskEvent event = new TaskEvent(TaskEvent.ERROR, task);
		event.error = error;
		deliver(event);
	}

	// ---------- ZDMTask.Listener

	/** A task that stops downloading frees a place for a pending one. */
	@Override
	public void onStatusChanged(ZDMTask task, ZDMTask.EDownLoadStatus status) {
		TaskEvent event = new TaskEvent(TaskEvent.STATUS, task);
		event.status = status;
		deliver(event);
		// Any status but downloading may free a place: e.g. a finish leaves 2 of 3 running and the
		// pass starts one pending task; a task turning pending also gets a pass.
		if (status != ZDMTask.EDownLoadStatus.STAT_DOWNLOADING) {
			schedule();
		}
	}

	@Override
	public void onSpeedChanged(ZDMTask task, float speed) {
		onTaskSpeed(task, speed);
	}

	@Override
	public void onUpdate(ZDMTask task) {
	}

	@Override
	public void onProgress(ZDMTask task, long progress, long size) {
		onTaskProgress(task, progress, size);
	}

	@Override
	public void onError(ZDMTask task, ZDMTask.EDownloadErrorStatus error) {
		onTaskError(task, error);
	}

	/** A task was marked pending (ZDMTask.start). */
	@Override
	public void onStart(ZDMTask task) {
		schedule();
	}

	@Override
	public String generatePath(Object tag, String... params) {
		// The subclass chooses the path from the task's tag and the extra params.
		return getFilePath(tag, params);
	}

	// ----------

	/** startPendingTasks runs on the main thread. */
	private void schedule() {
		// Several calls before the main thread handles them give several passes; each pass
		// recounts the running tasks, so the extra passes start only what still fits.
		handler.sendEmptyMessage(MSG_SCHEDULE);
	}

	private void deliver(TaskEvent event) {
		handler.obtainMessage(MSG_EVENT, event).sendToTarget();
	}

	/**
	 * Runs on the main thread only, so a task is never started twice.
	 */
	private void startPendingTasks() {
		// Tasks are chosen under the lock but started after it, so startDownload can call back
		// into the manager without the lock being held.
		List<ZDMTask> toStart = new ArrayList<ZDMTask>();
		synchronized (tasks) {
			int running = 0;
			for (ZDMTask task : tasks) {
				if (task.status == ZDMTask.EDownLoadStatus.STAT_DOWNLOADING) {
					running++;
				}
			}
			for (ZDMTask task : tasks) {
				// E.g. with 1 downloading and 4 pending, the first 2 pending tasks in list order
				// are picked.
				if (running + toStart.size() >= MAX_RUNNING) {
					break;
				}
				if (task.status == ZDMTask.EDownLoadStatus.STAT_PENDING) {
					toStart.add(task);
				}
			}
		}
		for (ZDMTask task : toStart) {
			// Checked again, since a task may have left pending after the lock was let go.
			if (task.status == ZDMTask.EDownLoadStatus.STAT_PENDING) {
				task.startDownload();
			}
		}
	}

	private class MainThreadListener implements ServiceHandler.HandlerListener {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SCHEDULE:
				startPendingTasks();
				break;
			case MSG_EVENT:
				TaskEvent event = (TaskEvent) msg.obj;
				List<TaskListener> copy;
				synchronized (listeners) {
					// Listeners are called from a copy, so one may add or remove listeners while
					// it is being told.
					copy = new ArrayList<TaskListener>(listeners);
				}
				for (TaskListener l : copy) {
					event.tell(l);
				}
				break;
			default:
				// Any other what, such as MSG_TEXT from postMessage, goes to the subclass.
				onMessage(msg.what, msg.arg1, msg.obj);
				break;
			}
		}
	}

	private static class TaskEvent {
		static final int STATUS = 0, PROGRESS = 1, ERROR = 2, ADDED = 3, SPEED = 4, REMOVED = 5;
		final int kind;
		final ZDMTask task;
		ZDMTask.EDownLoadStatus status;
		ZDMTask.EDownloadErrorStatus error;
		long readBytes;
		long totalBytes;
		float speed;

		TaskEvent(int kind, ZDMTask task) {
			this.kind = kind;
			this.task = task;
		}

		void tell(TaskListener l) {
			switch (kind) {
			case STATUS:
				l.onStatusChanged(task, status);
				break;
			case PROGRESS:
				l.onTaskProgress(task, readBytes, totalBytes);
				break;
			case ERROR:
				l.onTaskError(task, error);
				break;
			case ADDED:
				l.onTaskAdded(task);
				break;
			case SPEED:
				l.onTaskSpeed(task, speed);
				break;
			// Every kind not matched above, that is REMOVED, lands here.
			default:
				l.onTaskRemoved(task);
				break;
			}
		}
	}

	/**
	 * Saves tasks as JSON rows keyed by taskId: the fields that a later run needs to go on, the
	 * parts with their progress, and the tag (the task's object, e.g. its ShareData) with its class.
	 */
	protected class TaskStore extends ObjectDb {

		private final Gson gson = new Gson();

		TaskStore(Context context) {
			super(context, "ZDMTaskDB");
			addTable(TASK_TABLE);
		}

		@Override
		public String getKey(Object obj) {
			// taskId is the row key; setKey writes a key back into the task.
			return ((ZDMTask) obj).taskId;
		}

		@Override
		public void setKey(Object obj, String key) {
			((ZDMTask) obj).taskId = key;
		}

		@Override
		public byte[] toBytes(Object obj) {
			ZDMTask task = (ZDMTask) obj;
			try {
				JSONObject json = new JSONObject();
				json.put("url", task.url);
				json.put("filePath", task.filePath);
				// Saved by enum name and read back with valueOf, so renaming a constant makes old
				// rows unreadable.
				json.put("status", task.status.name());
				json.put("lastUpdateTime", task.lastUpdateTime);
				json.put("downloadedBytes", task.downloadedBytes);
				json.put("totalBytes", task.totalBytes);
				json.put("objType", task.objType);
				json.put("objId", task.objId);
				json.put("resumable", task.resumable);
				json.put("clientId", task.clientId);
				json.put("taskName", task.taskName);
				json.put("serverTag", task.serverTag);
				json.put("fileMd5", task.fileMd5);
				// The task's own JSON of its parts and their progress, read back by fromJson.
				json.put("parts", task.toJson());
				if (task.tag != null) {
					json.put("tagClass", task.tag.getClass().getName());
					// The class name is saved beside the Gson text because fromBytes needs a class
					// to rebuild the tag.
					json.put("tag", gson.toJson(task.tag));
				}
				return json.toString().getBytes("UTF-8");
			} catch (Exception e) {
				// Any failure while writing is rethrown unchecked.
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Object fromBytes(byte[] bytes) {
			try {
				JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
				// Built with this manager as listener, so a restored task reports back here.
				ZDMTask task = new ZDMTask(TaskManagerBase.this);
				task.url = json.getString("url");
				task.filePath = json.getString("filePath");
				task.status = ZDMTask.EDownLoadStatus.valueOf(json.getString("status"));
				task.lastUpdateTime = json.getLong("lastUpdateTime");
				task.downloadedBytes = json.getLong("downloadedBytes");
				task.totalBytes = json.getLong("totalBytes");
				task.objType = json.getString("objType");
				task.objId = json.getString("objId");
				task.resumable = json.getBoolean("resumable");
				task.clientId = json.getString("clientId");
				task.taskName = json.getString("taskName");
				task.serverTag = json.getString("serverTag");
				task.fileMd5 = json.getString("fileMd5");
				task.fromJson(json.getJSONArray("parts"));
				if (json.has("tag")) {
					// Class.forName loads the class named in the row, and Gson fills a new
					// instance from the saved text.
					task.tag = gson.fromJson(json.getString("tag"), Class.forName(json.getString("tagClass")));
				}
				return task;
			} catch (Exception e) {
				// A missing field or an unknown status or class fails the whole row, which is
				// logged and returned as null.
				LogUtil.error(TAG, "unreadable task: " + e.toString());
				return null;
			}
		}
	}
}

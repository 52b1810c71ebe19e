/*
 * Holds every download task in one list, guarded by locking that list, and is the TaskListener of
 * each task, so task callbacks drive the scheduling. startWork counts running tasks and starts
 * pending ones in list order until MAX_RUNNING are downloading; status changes, starts and
 * removals call back here to save the list and fill free slots. TaskStore persists each task as a
 * JSON row keyed by task id, and refreshTasks merges stored rows into memory at construction and
 * on demand.
 */
package net.dx.utils.lib;

import android.content.Context;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.dx.bean.lib.PkgBundleItem;
import net.dx.download.config.DownloadConfig;
import net.dx.utils.LogUtil;
import net.dx.utils.ObjectDb;

import org.json.JSONObject;

/**
 * Keeps the download tasks, starts pending ones (at most MAX_RUNNING at a time) and stores the
 * task list in a database, so that a stopped download resumes from its partial file later.
 */
public class BaseDownloadManager implements DownloadTask.TaskListener {

	static final String LOG_TAG = "ZDMBase";
	static final String TASK_LIST = "NewTaskList";
	static final int MAX_RUNNING = 3;

	protected final List<DownloadTask> tasks = new ArrayList<DownloadTask>();
	protected TaskStore store;

	protected BaseDownloadManager(Context context) {
		// The store gets this manager as listener, so tasks rebuilt from the database report their
		// callbacks here; it must exist before refreshTasks reads from it.
		store = new TaskStore(context.getApplicationContext(), this);
		refreshTasks();
	}

	/**
	 * Adds the stored tasks that are not in memory yet; tasks already held keep their live state.
	 */
	public void refreshTasks() {
		List<DownloadTask> stored = store.getList(TASK_LIST);
		synchronized (tasks) {
			for (DownloadTask task : stored) {
				// Matching is by task id, so a stored copy never replaces the live task with the
				// same id.
				if (findByTaskId(task.taskId) == null) {
					tasks.add(task);
				}
			}
		}
	}

	/**
	 * Callers must hold the lock on tasks.
	 */
	private DownloadTask findByTaskId(String taskId) {
		for (DownloadTask task : tasks) {
			if (task.taskId.equals(taskId)) {
				return task;
			}
		}
		return null;
	}

	public List<DownloadTask> getAllTasks() {
		synchronized (tasks) {
			// A copy lets callers iterate without the lock while other threads add or remove
			// tasks.
			return new ArrayList<DownloadTask>(tasks);
		}
	}

	/**
	 * The first task with the same type and id wins.
	 */
	public DownloadTask queryTask(String objectType, String objectId) {
		synchronized (tasks) {
			for (DownloadTask task : tasks) {
				if (task.objectType.equals(objectType) && task.objectId.equals(objectId)) {
					return task;
				}
			}
		}
		return null;
	}

	/**
	 * The key of a PkgBundleItem task is its package name.
	 */
	public DownloadTask queryTaskByKey(String objectType, String key) {
		synchronized (tasks) {
			for (DownloadTask task : tasks) {
				if (task.objectType.equals(objectType) && task.bundleItem != null
						&& task.bundleItem.pkg.equals(key)) {
					return task;
				}
			}
		}
		return null;
	}

	public boolean containsItem(String objectType, String objectId) {
		return queryTask(objectType, objectId) != null;
	}

	public void enqueue(DownloadTask task) {
		synchronized (tasks) {
			// Membership uses DownloadTask's equals, and the list is saved and scheduled even when
			// the task was already there.
			if (!tasks.contains(task)) {
				tasks.add(task);
			}
		}
		saveTasks();
		startWork();
	}

	public void saveTasks() {
		// The snapshot is written outside the lock, so a save does not block other list access.
		store.putList(TASK_LIST, getAllTasks());
	}

	/**
	 * Starts pending tasks while fewer than MAX_RUNNING are downloading. Tasks are started outside
	 * the list's lock, since starting one calls back into this manager.
	 */
	public void startWork() {
		// For example with 1 task downloading and 4 pending, the loop below starts 2, leaving 2
		// pending.
		int running = 0;
		List<DownloadTask> pending = new ArrayList<DownloadTask>();
		synchronized (tasks) {
			for (DownloadTask task : tasks) {
				if (task.status == DownloadTask.STATUS_DOWNLOADING) {
					running++;
				} else if (task.status == DownloadTask.STATUS_PENDING) {
					pending.add(task);
				}
			}
		}
		for (DownloadTask task : pending) {
			if (running >= MAX_RUNNING) {
				break;
			}
			// A task's status may have changed since the snapshot, so it is checked again under
			// the task's own lock before starting.
			synchronized (task) {
				if (task.status == DownloadTask.STATUS_PENDING) {
					task.start();
					running++;
				}
			}
		}
	}

	@Override
	public void onStatusChanged(DownloadTask task, int status) {
		LogUtil.info(LOG_TAG, task.objectId + " " + DownloadTask.statusName(status));
		// Any other status frees a slot or ends the task, so the list is saved and the next
		// pending tasks are started.
		if (status != DownloadTask.STATUS_PENDING && status != DownloadTask.STATUS_DOWNLOADING) {
			saveTasks();
			startWork();
		}
	}

	/** A task that changes state starts again from no speed. */
	@Override
	public void onTaskReset(DownloadTask task) {
		if (task.bundleItem != null) {
			task.bundleItem.download_speed = 0f;
		}
	}

	@Override
	public void onProgressChanged(DownloadTask task, long progress, long size) {
	}

	@Override
	public void onSpeedChanged(DownloadTask task, float speed) {
		if (task.bundleItem != null) {
			task.bundleItem.download_speed = speed;
		}
	}

	@Override
	public void onTaskEnded(DownloadTask task, int result) {
		LogUtil.info(LOG_TAG, task.objectId + " ended, result " + result);
		saveTasks();
	}

	@Override
	public void onStarted(DownloadTask task) {
		// Starting a task runs the scheduler again, which fills any slot still free.
		startWork();
	}

	@Override
	public void onCancelled(DownloadTask task) {
		saveTasks();
	}

	@Override
	public void onRemoved(DownloadTask task) {
		synchronized (tasks) {
			// The task leaves memory first, then the save writes the list without it.
			tasks.remove(task);
		}
		saveTasks();
	}

	/**
	 * Task lists by name, one table each; a task is stored as JSON under its task id.
	 */
	static class TaskStore extends ObjectDb {
		private final DownloadTask.TaskListener listener;
		private final Gson gson = new Gson();

		TaskStore(Context context, DownloadTask.TaskListener listener) {
			super(context, DownloadConfig.DB_NAME);
			this.listener = listener;
		}

		@Override
		public String getKey(Object obj) {
			// ObjectDb keys each row by the task's id.
			return ((DownloadTask) obj).taskId;
		}

		@Override
		public void setKey(Object obj, String key) {
			((DownloadTask) obj).taskId = key;
		}

		@Override
		public byte[] serialize(Object obj) {
			DownloadTask task = (DownloadTask) obj;
			try {
				JSONObject json = new JSONObject();
				json.put("url", task.url);
				json.put("path", task.path);
				json.put("status", task.status);
				json.put("startTime", task.startTime);
				json.put("downloadedBytes", task.downloadedBytes);
				json.put("totalBytes", task.totalBytes);
				json.put("objectType", task.objectType);
				json.put("objectId", task.objectId);
				json.put("ranges", task.rangesToJson());
				if (task.bundleItem != null) {
					json.put("item", gson.toJson(task.bundleItem));
				}
				// Any failure while building the row is rethrown unchecked, so a task is never
				// saved half-written.
				return json.toString().getBytes("UTF-8");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public Object deserialize(byte[] bytes) {
			try {
				JSONObject json = new JSONObject(new String(bytes, "UTF-8"));
				DownloadTask task = new DownloadTask(listener);
				task.url = json.getString("url");
				task.path = json.getString("path");
				task.status = json.getInt("status");
				// No runner survives the process: a task stored while downloading is stopped.
				if (task.status == DownloadTask.STATUS_DOWNLOADING) {
					// Stopped rather than pending, so loading does not start old downloads by
					// itself.
					task.status = DownloadTask.STATUS_STOPPED;
				}
				task.startTime = json.getLong("startTime");
				task.downloadedBytes = json.getLong("downloadedBytes");
				task.totalBytes = json.getLong("totalBytes");
				task.objectType = json.getString("objectType");
				task.objectId = json.getString("objectId");
				// The downloaded byte ranges are restored so a resumed download continues from the
				// partial file.
				task.rangesFromJson(json.getJSONArray("ranges"));
				if (json.has("item")) {
					// The bundle item is stored as a JSON string inside the task's JSON and read
					// back with Gson; rows without one keep bundleItem null.
					task.bundleItem = gson.fromJson(json.getString("item"), PkgBundleItem.class);
				}
				return task;
			} catch (Exception e) {
				LogUtil.logException(e);
				// A row with missing fields or broken JSON is logged and read as null instead of
				// stopping the whole load.
				return null;
			}
		}

		public void putList(String name, Collection<DownloadTask> list) {
			createTable(name);
			saveAll(name, list);
		}

		public List<DownloadTask> getList(String name) {
			createTable(name);
			// Rows come back from a map keyed by task id, so the list's order is that of the map,
			// not the order of saving.
			Map<String, DownloadTask> stored = queryAll(name);
			return new ArrayList<DownloadTask>(stored.values());
		}

		public void removeList(String name, Collection<DownloadTask> list) {
			createTable(name);
			for (DownloadTask task : list) {
				delete(name, task.taskId);
			}
		}
	}
}

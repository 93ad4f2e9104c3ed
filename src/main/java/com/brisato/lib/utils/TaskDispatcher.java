/*
 * Runs NetworkTasks in two ways. Posts go through taskQueue one at a time, only the head being
 * started on a cached thread pool. Downloads go straight onto a three-thread pool and are tracked
 * in downloadList. When a task reports 0, -1, -2, -3 or 103, onTaskStateChanged removes it and
 * starts the next queued task if continueQueue is set; on every report it posts a callback to the
 * TaskListeners through the handler. A task equal to one in either list, or whose token is still
 * active, is refused. After release both executors are null, so add and start calls do nothing.
 */
package com.brisato.lib.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.brisato.lib.controller.GlobalLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class TaskDispatcher {

	private ExecutorService cachedExecutor = null;
	private ExecutorService downloadExecutor = null;
	/**
	 * Head is the running or next-to-run post; it stays at the head until it finishes or is
	 * stopped, which keeps the queue serial.
	 */
	protected LinkedList taskQueue;
	/**
	 * Downloads submitted to downloadExecutor and not yet removed after a final state or a stop.
	 */
	protected final ArrayList downloadList;
	private Handler mHandler;
	List taskListeners;
	List statusListeners;
	private List finishListeners;
	/**
	 * Static, so one lock guards queue edits across every dispatcher instance.
	 */
	static final Object lock = new Object();
	/**
	 * Static as well, and only taken by stopTask.
	 */
	private static Object listLock = new Object();

	private ServerUrls serverUrls;

	private TaskDispatcher(Context context, Handler handler) {
		downloadList = new ArrayList<NetworkTask>();
		cachedExecutor = Executors.newCachedThreadPool();
		// At most three downloads run at once; further ones wait in the executor's own queue.
		downloadExecutor = Executors.newFixedThreadPool(3);
		taskQueue = new LinkedList();
		mHandler = handler;

		taskListeners = new ArrayList();
		statusListeners = new ArrayList();
		finishListeners = new ArrayList();
	}

	public TaskDispatcher(Context context, Handler handler,
			ServerUrls serverUrls) {
		this(context, handler);
		this.serverUrls = serverUrls;
	}
	
	private boolean removeTask(NetworkTask task) {
	    synchronized (this) {
	      synchronized (lock) {
	        if (this.taskQueue != null)
	          this.taskQueue.remove(task);
	      
	        if (this.downloadList != null)
	          this.downloadList.remove(task);
	      
	       return true;
	      }
		
	   }
		
		
	}

	/**
	 * Called from worker threads through notifyListener; it switches on task.state, which
	 * notifyListener passes as state anyway. Non-final codes such as 11 only notify listeners.
	 */
	public void onTaskStateChanged(int state, final NetworkTask task) {

		switch (task.state) {
		case 0:
		case -1:
		case -2:
		case -3:
		case 103:
			removeFromQueue(task);
			if (task.continueQueue) {
				startNextTask();
			}
			break;

		default:
			break;
		}

		if (task instanceof DownloadTask) {
			notifyDownloadListeners((DownloadTask) task);
		} else {
			if (mHandler != null) {
				// Listeners run later on the handler thread, so a copy taken now is posted, fixing
				// the values they see.
				final NetworkTask clone = new NetworkTask(task);
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// Iterates a copy so a listener can add or remove listeners during the
						// callback.
						List<TaskListener> listeners = new ArrayList<TaskListener>();
						listeners.addAll(taskListeners);
						for (TaskListener listener : listeners) {
							if (listener != null) {
								listener.onTaskEvent(clone.taskId,
										clone.getResCode(), clone);
							}
						}
					}

				});
			}
		}

	}

	/**
	 * E.g. queue [A running, B] plus blocking C gives [A, C, B], and non-blocking C gives [A, B,
	 * C]; with an empty queue C goes in at index 0 and starts at once.
	 */
	public void addTask(NetworkTask task, boolean block) {
		synchronized (this) {
			if (task != null && taskQueue != null && cachedExecutor != null) {
				if (taskQueue.contains(task) || downloadList.contains(task)
						|| isTokenActive(task.token)) {
					GlobalLog.e("REPEAT TASK: " + task);
					return;
				}
				
				synchronized (lock) {
					
					
					// A blocking task goes to the front. If another task is already running, it
					// stays the head and the blocking task starts when that one finishes.
					if (block) {
						taskQueue.add(taskQueue.isEmpty() ? 0 : 1, task);
					} else {
						taskQueue.addLast(task);
					}
					task.continueQueue = true;
					GlobalLog.d("ADD TASK: " + task + " LIST SIZE: "
							+ taskQueue.size());
					// Only a task that lands in an empty queue starts here; later ones start when
					// the head finishes or is stopped.
					if (taskQueue.size() == 1) {
						startNextTask();
					}
				}
			}
		}
	}

	public void addTaskListener(TaskListener listener) {
		taskListeners.add(listener);
	}

	public void addFinishListener(FinishListener listener) {
		finishListeners.add(listener);
	}

	public void addStatusListener(StatusListener listener) {
		statusListeners.add(listener);
	}

	/**
	 * Downloads bypass the serial queue and run at once on the download pool; continueQueue is
	 * false, so their completion never starts a queued post. Returns false for a repeat, an active
	 * token, or a missing or shut-down pool.
	 */
	public boolean addDownloadTask(DownloadTask task) {
		synchronized (this) {
			boolean added = false;
			if (task != null && downloadList != null
					&& downloadExecutor != null
					&& !downloadExecutor.isShutdown()) {
				if (downloadList.contains(task) || taskQueue.contains(task)
						|| isTokenActive(task.token)) {
					GlobalLog.e("REPEAT DOWNLOAD TASK: " + task);
					return added;
				}
				task.continueQueue = false;
				// The same sdk_version and driver fields that startNextTask adds to posts.
				task.putParam("sdk_version", "260");
				task.putParam("driver",
						(AppConfig.getInstance().driverMode ? '1' : '0') + "");
				task.setDispatcher(this);
				added = downloadList.add(task);
				downloadExecutor.execute(task);
			}

			return added;
		}
	}

	/**
	 * 网络连接判断
	 */

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = manager.getActiveNetworkInfo();
		if (networkinfo == null) {
			return false;
		} else {
			return networkinfo.isConnected();
		}
	}

	/**
	 * True for a connected Wi-Fi or Ethernet network, or any connected network whose subtype is
	 * LTE; other mobile subtypes return false.
	 */
	public static boolean isWifiOrMobileConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return false;
		} else {
			return info.isConnected()
					&& (info.getType() == ConnectivityManager.TYPE_WIFI
							|| info.getType() == ConnectivityManager.TYPE_ETHERNET || info
							.getSubtype() == TelephonyManager.NETWORK_TYPE_LTE);// LTE网络
		}
	}

	/**
	 * Unlike posts, downloads reach listeners as the live object, so values read on the handler
	 * thread are whatever the task holds at that moment.
	 */
	public void notifyDownloadListeners(final DownloadTask task) {
		if (mHandler != null) {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					List<TaskListener> listeners = new ArrayList<TaskListener>();
					listeners.addAll(taskListeners);
					for (TaskListener listener : listeners) {
						if (listener != null) {
							listener.onTaskEvent(task.taskId,
									task.state, task);
						}
					}
				}
			});
		}
	}

	/**
	 * Finds the task by equals in a snapshot of both lists and stops it so it makes no more
	 * callbacks. If it was the queue head the next task starts; removeTask then drops it from both
	 * lists in case it was not the head.
	 */
	public void stopTask(NetworkTask task) {
		synchronized (this) {
			List<NetworkTask> taskAll = new ArrayList<NetworkTask>();
			taskAll.addAll(taskQueue);
			taskAll.addAll(downloadList);

			synchronized (listLock) {
				int position = taskAll.indexOf(task);
				if (position < 0) {
					return;
				}

				NetworkTask t = taskAll.get(position);

				if (t != null) {
					t.stop();
					if (t.continueQueue) {
						if (removeFromQueue(t)) {
							startNextTask();
						}
					}
					removeTask(t);
				}
			}
		}

	}

	public void removeTaskListener(TaskListener listener) {
		taskListeners.remove(listener);
	}

	public void removeStatusListener(StatusListener listener) {
		statusListeners.remove(listener);
	}

	/**
	 * Starts the head without removing it. A missing url is filled from ServerUrls by taskId, and
	 * sdk_version and driver are added before submitting. Does nothing once the executor is shut
	 * down or null.
	 */
	public void startNextTask() {
		synchronized (this) {
			if (taskQueue != null) {
				synchronized (taskQueue) {
					NetworkTask task = (NetworkTask) taskQueue.peek();
					if (task != null && cachedExecutor != null
							&& !cachedExecutor.isShutdown()
							&& !cachedExecutor.isTerminated()) {
						if (task.url == null && serverUrls != null) {
							task.url = serverUrls.getUrl(task.taskId);
						}
						task.putParam("sdk_version", "260");
						task.putParam("driver",
								(AppConfig.getInstance().driverMode ? '1'
										: '0') + "");
						task.setDispatcher(this);
						GlobalLog.v("============= PREPARE TO START TASK ============== "
								+ taskQueue.size());
						GlobalLog.v(task.toString());
						cachedExecutor.execute(task);
					} else {
						GlobalLog.d("task is list is empty");
					}
				}
			}
		}
	}

	/**
	 * Stops queued and download tasks before shutting the executors down, so running tasks make no
	 * further callbacks; then clears all listeners and drops the handler.
	 */
	public void release() {
		cancelQueuedTasks();
		cancelDownloads();
		if (cachedExecutor != null) {
			cachedExecutor.shutdown();
			cachedExecutor = null;
		}

		if (downloadExecutor != null) {
			downloadExecutor.shutdown();
			downloadExecutor = null;
		}

		if (taskListeners != null) {
			taskListeners.clear();
		}
		if (statusListeners != null) {
			statusListeners.clear();
		}
		if (finishListeners != null) {
			finishListeners.clear();
		}
		mHandler = null;
	}

	/**
	 * Each task is stopped before the queue is cleared, so a running head cannot report back and
	 * start another task.
	 */
	public void cancelQueuedTasks() {
		synchronized (this) {
			if (taskQueue != null && taskQueue.size() > 0) {
				synchronized (lock) {
					List<NetworkTask> cloneList = new ArrayList<NetworkTask>();
					cloneList.addAll(taskQueue);
					for (NetworkTask task : cloneList) {
						task.stop();
					}
					if (taskQueue.size() != 0) {
						taskQueue.clear();
					}
				}
			}
		}
	}

	/**
	 * Unlike cancelQueuedTasks, this takes only the static lock, not the dispatcher's own monitor.
	 */
	public void cancelDownloads() {
		if (downloadList != null && downloadList.size() > 0) {
			synchronized (lock) {
				List<DownloadTask> cloneList = new ArrayList<DownloadTask>();
				cloneList.addAll(downloadList);
				for (DownloadTask task : cloneList) {
					task.stop();
				}
				if (downloadList.size() != 0) {
					downloadList.clear();
				}
			}
		}
	}

	/**
	 * Returns true only when the task was the queue head, compared by identity, the case where the
	 * caller should start the next task. Otherwise it removes it by equals from the queue and also
	 * tries the download list, returning false.
	 */
	public boolean removeFromQueue(NetworkTask task) {
		synchronized (lock) {
			if (this.taskQueue != null) {
				NetworkTask head = (NetworkTask) taskQueue.peek();
				if (head == task) {
					GlobalLog.v("remove head");
					this.taskQueue.poll();
					return true;
				}
				GlobalLog.v("remove NO head");
				this.taskQueue.remove(task);
			}
			if (this.downloadList.remove(task))
				GlobalLog.v("remove from downloadlist");
			return false;
		}
	}
	
	/**
	 * Looks only at the first task with that token, download list first; it counts as active
	 * unless its state is 0, -1, -2 or 103, e.g. a queued task at 10 or a running one at 11.
	 */
	public boolean isTokenActive(String token) {
	    if (token != null) {
	      List tasks = new ArrayList();
	      tasks.addAll(this.downloadList);
	      tasks.addAll(this.taskQueue);
	      Iterator iterator = tasks.iterator();
	      while (iterator.hasNext()) {
	        NetworkTask task = (NetworkTask)iterator.next();
	        if ((task.token != null) && (task.token.equals(token)))
	          return (task.state != -2) && (task.state != 103) && (task.state != 0) && (task.state != -1);
	      }
	    }
	    return false;
	  }
	
	/**
	 * Returns the first task with that token, download list before queue, or null when the token
	 * is null or not found.
	 */
	public NetworkTask findTaskByToken(String token){
		if (token != null) {
		      List tasks = new ArrayList();
		      tasks.addAll(this.downloadList);
		      tasks.addAll(this.taskQueue);
		      Iterator iterator = tasks.iterator();
		      while (iterator.hasNext()) {
		        NetworkTask task = (NetworkTask)iterator.next();
		        if ((task.token != null) && (task.token.equals(token))){
		        	return  task;
		        }
		      }
		    }
		    return null;
	}

}

/*
 * Represents one HTTP form POST that runs on an executor thread. run() marks the task running,
 * reports state 11, posts params to url through executeRequest, then reports the final state
 * through the dispatcher given by setDispatcher. state is the code listeners see: 10 when created,
 * 11 while running, 0 on HTTP 200 and -1 on failure or a missing url, while webStatus keeps the
 * HTTP code or a local error code. Equality and hash use only taskId and token, which is how the
 * dispatcher spots repeats and finds tasks to stop. getBundle and the Bundle constructor carry the
 * scalar fields, but not params or attach.
 */
package com.brisato.lib.utils;

import android.os.Bundle;
import android.os.SystemClock;

import com.brisato.lib.controller.GlobalLog;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;

public class NetworkTask implements Runnable {

	protected TaskDispatcher dispatcher;
	/**
	 * Set to 200, 404 or 500 from the response, or 900 to 903 for protocol, connect-timeout,
	 * interrupted and other I/O errors; any other HTTP code leaves the previous value, -1 on a
	 * first run.
	 */
	private int webStatus = -1;
	public int taskId = -1;
	public boolean running = false;
	public int state = 10;
	public String token = null;
	public String verify = null;
	/**
	 * Set true by addTask for queued posts and false by addDownloadTask; when true, finishing or
	 * stopping this task starts the next one in the queue.
	 */
	public boolean continueQueue = false;
	public boolean stopRequested = false;
	/**
	 * Caller's tag used to match results and cancellation; not written to the Bundle.
	 */
	public Object attach;
	public String url;
	private String jsonStr;
	/**
	 * Form fields, keys and values both Strings; putParam stores null values as "".
	 */
	protected Map params = new HashMap();
	public String webContent;
	

	public NetworkTask(int id, String webUrl) {
		taskId = id;
		url = webUrl;
	}

	public NetworkTask(int id) {
		taskId = id;
	}

	/**
	 * Rebuilds a task from getBundle output; params stays the empty map from its initializer and
	 * attach stays null. A missing "state" key reads as 0.
	 */
	public NetworkTask(Bundle data) {
		url = data.getString("url");
		jsonStr = data.getString("json_str");
		webContent = data.getString("web_content");
		token = data.getString("token");
		state = data.getInt("state");
		verify = data.getString("verify");
		taskId = data.getInt("task_id", -1);
		webStatus = data.getInt("web_status", -1);
		running = data.getBoolean("is_run");
		continueQueue = data.getBoolean("is_contin_queue");
		stopRequested = data.getBoolean("is_req_stop");
	}

	/**
	 * Snapshot copy handed to listeners: params is copied into a new Hashtable, so later putParam
	 * calls on either task do not touch the other, while attach is shared by reference.
	 */
	public NetworkTask(NetworkTask task) {
		taskId = task.taskId;
		url = task.url;
		jsonStr = task.jsonStr;
		if (task.params != null) {
			params = new Hashtable();
			if (task.params != null && task.params.size() > 0) {
				params.putAll(task.params);
			}
		}
		state = task.state;
		running = task.running;
		webContent = task.webContent;
		webStatus = task.webStatus;
		attach = task.attach;
		token = task.token;
		continueQueue = task.continueQueue;
		stopRequested = task.stopRequested;
	}

	/**
	 * Posts params as a UTF-8 url-encoded form with 10-second connect and read timeouts, returning
	 * true only on HTTP 200. When url or params is null or the task is not running, no request is
	 * made and state and webStatus are set to -1.
	 */
	private boolean executeRequest() {
		HttpPost httppost = null;
		if (url != null && params != null && running){
			this.state = -1;
			this.webContent = null;
			GlobalLog.e("URL: " + url);
			DefaultHttpClient httpclient = new DefaultHttpClient();
			httppost = new HttpPost(this.url);
			
			List<NameValuePair> formParams = new ArrayList<NameValuePair>();
			
			Set<String> keys = this.params.keySet();
			Iterator iterator = keys.iterator();
			
			
			// Each map entry becomes one form field; the map's iteration order decides field
			// order.
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				String value = (String) this.params.get(key);
				NameValuePair pair = new BasicNameValuePair(key, value);
				formParams.add(pair);
				GlobalLog.e(key + "|" + value);
			}
			
			GlobalLog.e("jsonKey : " + this.params.toString());
			try {
				httppost.setEntity(new UrlEncodedFormEntity(formParams,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			try {
				httpclient.getParams().setIntParameter(
						CoreConnectionPNames.SO_TIMEOUT, 10000);
				httpclient.getParams().setIntParameter(
						CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
				HttpResponse response = httpclient.execute(httppost);
				int status = response.getStatusLine().getStatusCode();
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					// The body is read whatever the status code, but is kept only if the status
					// turns out to be 200.
					this.webContent = EntityUtils.toString(entity);
					if (this.webContent != null) {
						GlobalLog.e("res content: " + this.webContent);
					}
				}

				if (status == HttpStatus.SC_OK) {
					this.webStatus = HttpStatus.SC_OK;
				} else if (status == HttpStatus.SC_NOT_FOUND) {
					this.webStatus = HttpStatus.SC_NOT_FOUND;
				} else if (status == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
					this.webStatus = HttpStatus.SC_INTERNAL_SERVER_ERROR;
				}
			} catch (ClientProtocolException e) {
				this.webStatus = 900;
			} catch (ConnectTimeoutException e) {
				this.webStatus = 901;
			} catch (InterruptedIOException e) {
				this.webStatus = 902;
			} catch (IOException e) {
				this.webStatus = 903;
			} catch (Exception e) {
				this.webStatus = -1;
			}

			// A new client is built for each request, so its connection manager is shut down here
			// on every path.
			httpclient.getConnectionManager().shutdown();
			GlobalLog.e("server connect error" + this.webStatus);
			// On failure the body is cleared, so listeners see a null webContent together with
			// state -1.
			if (this.webStatus != HttpStatus.SC_OK) {
				if (this.webContent != null) {
					GlobalLog.e("Network Error: " + this.webContent);
				}

				this.webContent = null;
				this.state = -1;
				return false;
			} else {
				this.state = 0;
				return true;
			}
		} else {
			this.webStatus = -1;
			this.state = -1;
		}
		return false;
		
	}

	public final String getParam(String key) {
		return params == null ? null : ((String) params.get(key));
	}

	public void setDispatcher(TaskDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	/**
	 * Creates params lazily as a Hashtable when null and stores null values as "", so every key
	 * put is sent.
	 */
	public final void putParam(String key, String value) {
		if (params == null) {
			params = new Hashtable();
		}
		if (value == null) {
			value = "";
		}
		params.put(key, value);
	}

	/**
	 * Clears the dispatcher and running flag so any later notifyListener from the worker thread is
	 * silent; if run() has not started yet it returns at once.
	 */
	public void stop() {
		GlobalLog.e("Network Task REQ STOP");
		dispatcher = null;
		running = false;
		stopRequested = true;
	}

	/**
	 * Reports only while running with a dispatcher set, so a stopped or never-dispatched task
	 * makes no callback.
	 */
	protected void notifyListener() {
		GlobalLog.e("send message: " + this.taskId + " state: "
				+ this.state);
		if (running && dispatcher != null) {
			dispatcher.onTaskStateChanged(this.state, this);
		}

	}

	public final String getWebContent() {
		return this.webContent;
	}

	/**
	 * Equal means same class, taskId and token; url, params and attach are ignored, and a
	 * DownloadTask never equals a plain NetworkTask.
	 */
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		NetworkTask that = (NetworkTask) o;

		if (taskId != that.taskId) {
			return false;
		}
		if (token != null ? !token.equals(that.token) : that.token != null) {
			return false;
		}

		return true;
	}

	public Bundle getBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("url", this.url);
		bundle.putString("json_str", this.jsonStr);
		bundle.putString("web_content", this.webContent);
		bundle.putString("token", this.token);
		bundle.putInt("state", this.state);
		bundle.putString("verify", this.verify);
		bundle.putInt("task_id", this.taskId);
		bundle.putInt("web_status", this.webStatus);
		bundle.putBoolean("is_run", this.running);
		bundle.putBoolean("is_contin_queue", this.continueQueue);
		bundle.putBoolean("is_req_stop", this.stopRequested);
		return bundle;
	}

	public final int getResCode() {
		return this.state;
	}

	public int hashCode() {
		// Matches equals: e.g. taskId 8 with a null token gives 31 * (31 + 8) = 1209.
		int result = 31 + taskId;
		result = 31 * result + (token != null ? token.hashCode() : 0);
		return result;
	}

	public final boolean isRunning() {
		// False both before run() starts and after stop(), even while the worker thread is still
		// inside the request.
		return running && !stopRequested;
	}

	/**
	 * Reports twice on a normal run: 11 before the request and the final 0 or -1 after; a null url
	 * reports -1 once. The dispatcher dequeues the task on the final report.
	 */
	public void run() {
		if (stopRequested) {
			GlobalLog.w("HAS REQ STOP");
			return;
		}
		running = true;
		// 未设置请求url 无效task
		if (url == null) {
			state = -1;
			notifyListener();
			return;
		}

		state = 11;
		notifyListener();

		// executeRequest skips the request when params is null, so an empty map takes its place.
		if (params == null) {
			params = new HashMap();
		}

		// uptimeMillis is monotonic, so the measured time is not affected by wall-clock changes.
		long beginTime = SystemClock.uptimeMillis();

		executeRequest();

		long runTime = SystemClock.uptimeMillis() - beginTime;

		GlobalLog.d("EXE TIME: " + runTime + " STATUS: " + webStatus);
		GlobalLog.i("WEB RES: " + webContent);

		notifyListener();
	}

	public String toString() {
		return "NetworkTask [mWebStatus=" + webStatus + ", taskId=" + taskId
				+ ", isRun=" + running + " url=" + url + ", verify=" + verify
				+ ", jsonStr=" + jsonStr + ", attach=" + attach
				+ ", webContent=" + webContent + ", state=" + state + ", token="
				+ token + ", jsonKey=" + this.params + "]";
	}
}

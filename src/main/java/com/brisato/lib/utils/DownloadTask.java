/*
 * Runs one HTTP download on whatever thread calls run(). It reports state 11 to listeners, posts
 * the form built from the task's params with a 10 second connect and read timeout, and writes a
 * 200 response body to dir/fileName. It then reports 0, or -1 on any other status, a missing body
 * or an exception. Listener delivery goes through the inherited notifyListener.
 */
package com.brisato.lib.utils;

import com.brisato.lib.controller.GlobalLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Posts the task's params to its url and saves the body as dir/fileName. Listeners see 11, then 0
 * once the file is saved or -1 when it is not.
 */
public class DownloadTask extends NetworkTask {

	public String dir;
	public String fileName;
	/**
	 * Sent as If-Modified-Since when not null.
	 */
	public String lastModified;

	/**
	 * Same as the six-argument form with no If-Modified-Since header.
	 */
	public DownloadTask(int id, String webUrl, String saveDir, String saveName,
			long size) {
		this(id, webUrl, saveDir, saveName, size, null);
	}

	/**
	 * size is the expected size in bytes, 0 when unknown; every caller passes 0 and it is not
	 * checked.
	 */
	public DownloadTask(int id, String webUrl, String saveDir, String saveName,
			long size, String modified) {
		super(id, webUrl);
		dir = saveDir;
		fileName = saveName;
		lastModified = modified;
	}

	@Override
	public void run() {
		// A task stopped before it started reports nothing at all: no 11 and no final state.
		if (stopRequested) {
			GlobalLog.w("HAS REQ STOP");
			return;
		}
		running = true;
		// state is set before each notifyListener, because listeners read it from the task when
		// notified.
		state = 11;
		notifyListener();
		state = download() ? 0 : -1;
		notifyListener();
	}

	private boolean download() {
		File file = new File(dir, fileName);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			httpclient.getParams().setIntParameter(
					CoreConnectionPNames.SO_TIMEOUT, 10000);
			httpclient.getParams().setIntParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
			HttpPost httppost = new HttpPost(url);
			List<NameValuePair> formParams = new ArrayList<NameValuePair>();
			// Each param value is cast to String. A non-String value throws, which the catch below
			// turns into a -1 result.
			Iterator iterator = params.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				formParams.add(new BasicNameValuePair(key, (String) params.get(key)));
			}
			httppost.setEntity(new UrlEncodedFormEntity(formParams, "UTF-8"));
			if (lastModified != null) {
				httppost.setHeader("If-Modified-Since", lastModified);
			}
			HttpResponse response = httpclient.execute(httppost);
			HttpEntity entity = response.getEntity();
			// Any status but 200 fails, a 304 answer to If-Modified-Since included. The file on
			// disk is left as it was, since it has not been opened yet.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
					|| entity == null) {
				GlobalLog.e("download failed: " + response.getStatusLine());
				return false;
			}
			// The folder is created only once a usable response has arrived.
			new File(dir).mkdirs();
			OutputStream out = new FileOutputStream(file);
			// The finally closes the stream even when writeTo fails midway. The outer catch then
			// deletes the partial file.
			try {
				entity.writeTo(out);
			} finally {
				out.close();
			}
			return true;
		} catch (Exception e) {
			GlobalLog.e("download failed: " + e);
			// Runs for every exception, including a failed connection, so an earlier copy of the
			// file is removed as well.
			file.delete();
			return false;
		} finally {
			// Shuts the client down on every path, including the early return.
			httpclient.getConnectionManager().shutdown();
		}
	}
}

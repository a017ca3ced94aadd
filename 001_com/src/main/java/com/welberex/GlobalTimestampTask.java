/*
 * Queries an SntpClient built from the first execute argument on a background thread and hands the
 * result, cast to long, to GameView.nativeOnGlobalTimestamp on the UI thread; an IOException makes
 * it pass 0.
 */
package com.welberex;

import android.os.AsyncTask;

import com.welberex.sntpclient.SntpClient;

import java.io.IOException;

class GlobalTimestampTask extends AsyncTask<String, Void, Long> {
	final GameView gameView;

	GlobalTimestampTask(GameView view) {
		gameView = view;
	}

	@Override
	protected Long doInBackground(String... params) {
		long result = 0;
		SntpClient sntpClient = null;
		try {
			sntpClient = new SntpClient(params[0]);
			result = (long) sntpClient.GetResult();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected void onPostExecute(Long result) {
		gameView.nativeOnGlobalTimestamp(result);
	}
}

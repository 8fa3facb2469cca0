package app.ads;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts one request JSON (ADREQUEST, ADIMPRESSION, ADIMPREANDCLICK) to the ad server and tells the
 * callback when it fails.
 */
public class RequestTask extends AsyncTask<String, Void, String>
{
	/** Address of the ad server; none is set by default, so each request fails. */
	public static String serverUrl;

	public interface RequestCallback
	{
		void notifyError(String message);
	}

	public final RequestCallback callback;

	public RequestTask(Context context, RequestCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * @return null when the server took the request, else what went wrong
	 */
	@Override
	public String doInBackground(String... requests)
	{
		if (serverUrl == null)
			return "no ad server set";

		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection)new URL(serverUrl).openConnection();
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			OutputStream out = connection.getOutputStream();
			out.write(requests[0].getBytes(StandardCharsets.UTF_8));
			out.close();

			int code = connection.getResponseCode();
			return code == HttpURLConnection.HTTP_OK ? null : "ad server answered " + code;
		}
		catch (IOException e)
		{
			return "ad request failed: " + e;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	public void onPostExecute(String error)
	{
		if (error != null)
			callback.notifyError(error);
	}
}

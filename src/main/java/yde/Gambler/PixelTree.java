/*
 * Runs one scoreboard exchange off the UI thread. It loads the server's home page to pull a
 * name=value authenticity pair, logs in with the stored credentials, then acts on the first task
 * parameter. That action posts a normal or challenge score followed by stat events, fetches a
 * selection string, or only confirms the login. Every post is form-encoded by getPostDataString
 * and carries the token pair, and a process-wide cookie manager keeps the login session across the
 * posts. m_stMessage and iMessage are written during the background work and read in
 * onPostExecute, which notifies an optional handler and shows a toast.
 */
package yde.Gambler;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PixelTree extends AsyncTask<String, Void, Void>
{
	/**
	 * Optional; when set before execute, it receives iMessage as the what value of an empty
	 * message once the work ends.
	 */
	public Handler	m_handler;

	/**
	 * Resolved once per instance; each endpoint path below is appended to this base.
	 */
	private String m_stUrl = Address();
	/**
	 * Result of splitting the scraped token on '=': index 0 is used as a form field name and index
	 * 1 as its value. It stays null until Init finds the marker line.
	 */
	private String[] m_stAuthenticateRequest;
	/**
	 * Toast text by default. It is replaced by the login outcome or the server's
	 * loc_error/loc_info, and GetSelection empties it so no toast is shown.
	 */
	private String m_stMessage = "Submit score to scoreboard";
	/**
	 * Filled from the "distribution" field by GetSelection; public so the caller can read it after
	 * the task finishes.
	 */
	public String m_stSelection;
	/**
	 * Stays 0 unless login fails, when it becomes -1.
	 */
	private int iMessage = 0;
	private String m_stUser;
	private String m_stPassword;
	private String m_stScore;
	private String m_stMoves;
	private int    m_nbPerle;
	private int    m_nbBonus;
	private String m_stExtra;
	private Activity m_currentActivity;

	/**
	 * iLoad and stStart are used only to build m_stExtra; the other arguments are kept for the
	 * posts.
	 */
	public PixelTree(String stUser, String stPassword, String stScore, String stMoves, int nbPerle, int nbBonus, int iLoad, String stStart, final Activity currentActivity)
	{
		m_nbPerle = nbPerle;
		m_nbBonus = nbBonus;
		m_stUser = stUser;
		m_stPassword = stPassword;
		m_stScore = stScore;
		m_stMoves = stMoves;
		m_currentActivity = currentActivity;
		Date		aDate = new Date();
		// The stop time carries milliseconds and the zone offset, so extra reads "Load 3  Start :
		// <stStart> Stop : <now>" for iLoad 3.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
		m_stExtra = "Load "+iLoad+"  Start : "+stStart+" Stop : "+format.format(aDate);
		// Installed as the JVM-wide default, so HttpURLConnection stores the session cookie from
		// the login reply and sends it on later posts. It replaces any default handler for the
		// whole process.
		CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ALL);
		CookieHandler.setDefault( cookieManager );
	}

	/**
	 * The scoreboard's address. The pixeltree.url setting points it at another server, such as a
	 * stand-in on this machine.
	 */
	public static String Address()
	{
		return System.getProperty("pixeltree.url", "https://www.scoreboard.example");
	}

	// Fetches the home page and extracts the request authenticity token (name=value)
	void Init()
	{
		String line = null;
		BufferedReader reader = null;

		try
		{
			URL url = new URL(m_stUrl);
			URLConnection conn = url.openConnection();
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			// If the marker never appears, the loop ends at end of stream and the token field
			// keeps its earlier value, null on a first call, so Login gives up.
			while ((line = reader.readLine()) != null) 
			{
				int p = line.indexOf("<script>function getRequestAuthenticityData() { return \"");
				if(p >= 0)
				{
					String st = "<script>function getRequestAuthenticityData() { return \"";
					p+= st.length();
					// Takes exactly 81 characters after the marker, so the line must hold at least
					// that many past it.
					line = line.substring(p, p+81);
					// A value that itself contains '=' splits into more than two parts, and only
					// the first two are used.
					m_stAuthenticateRequest = line.split("=");
					break;
				}
			}
		} 
		catch (MalformedURLException e) 
		{
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			if (reader != null) 
			{
				try	
				{
					reader.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Login runs first for every action, and only params[0] selects what follows.
	 */
	@Override
	protected Void doInBackground(String... params)
	{
		if(Login())
		{
			if(params[0] == "submit")
			{
				Stat("onGame");
				Stat("onSubmit");
				Submit();
				// m_stScore must parse as a decimal integer. A score of 1200000 sends both on1M
				// and on500K, while 700000 sends only on500K.
				if(Integer.parseInt(m_stScore) >= 1000000)
				{
					Stat("on1M");
				}
				if(Integer.parseInt(m_stScore) >= 500000)
				{
					Stat("on500K");
				}
				// Sends one request per gold bar, so nbPerle 3 gives three onGoldBar posts and
				// zero or less gives none.
				for(int i=0; i<m_nbPerle; i++)
				{
					Stat("onGoldBar");
				}
				for(int i=0; i<m_nbBonus; i++)
				{
					Stat("onBonus");
				}
			}
			// Mirrors the submit branch except that the score goes through SubmitChallenge.
			if(params[0] == "submitchallenge")
			{
				Stat("onGame");
				Stat("onSubmit");
				SubmitChallenge();
				if(Integer.parseInt(m_stScore) >= 1000000)
				{
					Stat("on1M");
				}
				if(Integer.parseInt(m_stScore) >= 500000)
				{
					Stat("on500K");
				}
				for(int i=0; i<m_nbPerle; i++)
				{
					Stat("onGoldBar");
				}
				for(int i=0; i<m_nbBonus; i++)
				{
					Stat("onBonus");
				}
			}
			if(params[0] == "getselection")
			{
				GetSelection();
			}
			// A bare login needs no further request; reaching here means the credentials were
			// accepted.
			if(params[0] == "login")
			{
				m_stMessage = "Account registered";
			}
		}
		else
		{
			m_stMessage = "Unable to login";
			iMessage = -1;
		}
		return null;
	}

	/**
	 * Runs on the UI thread. The handler is notified first, then the toast shows unless the
	 * message was emptied.
	 */
	@Override
	protected void onPostExecute(Void result)
	{
		if(m_handler != null)
			m_handler.sendEmptyMessage(iMessage);
		if(!m_stMessage.isEmpty())
		{
			Toast.makeText(m_currentActivity, m_stMessage, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Joins entries as key=value pairs separated by '&', URL-encoding both sides in UTF-8. Order
	 * follows HashMap iteration, and an empty map gives "".
	 */
	private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException
	{
		StringBuilder result = new StringBuilder();
		boolean first = true;
		for(Map.Entry<String, String> entry : params.entrySet())
		{
			if (first)
				first = false;
			else
				result.append("&");
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
		}

		return result.toString();
	}


	/**
	 * Calls Init on each run so the token is read fresh before the credentials are posted with it.
	 */
	boolean Login()
	{
		boolean bReturn = false;
		Init();
		if(m_stAuthenticateRequest == null)  return false;
		if(m_stAuthenticateRequest[0].isEmpty()) return false;
		String line = null;
		BufferedReader reader = null;
		try
		{
			URL url;
			HttpURLConnection conn;

			String urlParameters = "";

			String stUrl = m_stUrl+"/account-request.php";
			url = new URL(stUrl);
			conn = (HttpURLConnection)url.openConnection();           
			conn.setDoOutput(true);
			// Redirects are not followed, so a redirect reply is not 200 and counts as a failed
			// login.
			conn.setInstanceFollowRedirects(false);
			HashMap<String, String> aData = new HashMap<String, String>();
			aData.put("action", "login");
			aData.put("username", m_stUser);
			aData.put("password", m_stPassword);
			aData.put("rememberme", "0");
			aData.put(m_stAuthenticateRequest[0], m_stAuthenticateRequest[1]);
			urlParameters = getPostDataString(aData);
			// Characters equal bytes here because URLEncoder output is ASCII, so the length
			// matches what is written.
			conn.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
			conn.setUseCaches(false);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(urlParameters.getBytes("UTF-8"));
			// Reading the response code completes the request after the body is written.
			int responseCode = conn.getResponseCode();
			// Success needs a line exactly equal to this text; the same JSON with other spacing or
			// key order counts as failure.
			final String OK = "{\"success\":\"connected\"}";
			if(responseCode == 200)
			{
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

				while ((line = reader.readLine()) != null) 
				{
					if(line.equals(OK))
					{
						bReturn = true;
					}
				}
			}
		} 
		catch (MalformedURLException e) 
		{
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			if (reader != null) 
			{
				try	
				{
					reader.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		return bReturn;
	}

	/**
	 * Posts one named event. It uses the token that a successful Login left, and it ignores the
	 * reply's content.
	 */
	void Stat(String name)
	{
		String line = null;
		BufferedReader reader = null;
		try
		{
			URL url;
			HttpURLConnection conn;
			String urlParameters = "";

			String stUrl = m_stUrl+"/gambler/stats-post.php";
			url = new URL(stUrl);
			conn = (HttpURLConnection)url.openConnection();           
			conn.setDoOutput(true);
			conn.setInstanceFollowRedirects(false);
			HashMap<String, String> aData = new HashMap<String, String>();
			aData.put("action", name);
			aData.put(m_stAuthenticateRequest[0], m_stAuthenticateRequest[1]);
			urlParameters = getPostDataString(aData);
			conn.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
			conn.setUseCaches(false);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(urlParameters.getBytes("UTF-8"));
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			// Drain the response
			while ((line = reader.readLine()) != null) 
			{
			}

		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			if (reader != null) 
			{
				try	
				{
					reader.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Posts the score, moves and extra text, then takes any user-facing text from the first reply
	 * line.
	 */
	void Submit()
	{
		String line = null;
		BufferedReader reader = null;
		try
		{
			URL url;
			HttpURLConnection conn;
			String urlParameters = "";

			//Submit de la commande
			String stUrl = m_stUrl+"/gambler/submitscore-post.php";
			url = new URL(stUrl);
			conn = (HttpURLConnection)url.openConnection();           
			conn.setDoOutput(true);
			conn.setInstanceFollowRedirects(false);
			HashMap<String, String> aData = new HashMap<String, String>();
			aData.put("action", "submitscore");
			aData.put("gamescore", m_stScore);
			aData.put("gamemoves", m_stMoves);
			aData.put("extra", m_stExtra);
			aData.put(m_stAuthenticateRequest[0], m_stAuthenticateRequest[1]);
			// The version field is added only when the package lookup succeeds; otherwise the post
			// omits it.
			try 
			{
				PackageManager manager = m_currentActivity.getPackageManager();
				PackageInfo info = manager.getPackageInfo(m_currentActivity.getApplicationContext().getPackageName(), 0);
				String version = info.versionName;
				aData.put("version", version);
			} 
			catch (android.content.pm.PackageManager.NameNotFoundException e) 
			{
				
			}
			urlParameters = getPostDataString(aData);
			conn.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
			conn.setUseCaches(false);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(urlParameters.getBytes("UTF-8"));
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			// Only the first line is parsed. A null line becomes "", which JSONObject rejects, so
			// the message keeps its default.
			line = reader.readLine();
			JSONObject aJSON = null;
			try
			{
				aJSON = new JSONObject(line != null ? line : "");
				if(aJSON.has("loc_error"))
				{
					m_stMessage = aJSON.getString("loc_error");
				}
				// Checked after loc_error, so when both keys are present loc_info wins.
				if(aJSON.has("loc_info"))
				{
					m_stMessage = aJSON.getString("loc_info");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			reader.close();
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			if (reader != null) 
			{
				try	
				{
					reader.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Same flow as Submit, with the challenge action on the same endpoint.
	 */
	void SubmitChallenge()
	{
		String line = null;
		BufferedReader reader = null;
		try
		{
			URL url;
			HttpURLConnection conn;
			String urlParameters = "";

			//Submit de la commande
			String stUrl = m_stUrl+"/gambler/submitscore-post.php";
			url = new URL(stUrl);
			conn = (HttpURLConnection)url.openConnection();           
			conn.setDoOutput(true);
			conn.setInstanceFollowRedirects(false);
			HashMap<String, String> aData = new HashMap<String, String>();
			aData.put("action", "submitscore_challenge");
			aData.put("gamescore", m_stScore);
			aData.put("gamemoves", m_stMoves);
			aData.put("extra", m_stExtra);
			aData.put(m_stAuthenticateRequest[0], m_stAuthenticateRequest[1]);
			try 
			{
				PackageManager manager = m_currentActivity.getPackageManager();
				PackageInfo info = manager.getPackageInfo(m_currentActivity.getApplicationContext().getPackageName(), 0);
				String version = info.versionName;
				aData.put("version", version);
			} 
			catch (android.content.pm.PackageManager.NameNotFoundException e) 
			{
				
			}
			// Uses the same key as the earlier put, so the HashMap keeps a single token field.
			aData.put(m_stAuthenticateRequest[0], m_stAuthenticateRequest[1]);
			urlParameters = getPostDataString(aData);
			conn.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
			conn.setUseCaches(false);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(urlParameters.getBytes("UTF-8"));
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			line = reader.readLine();
			JSONObject aJSON = null;
			try
			{
				aJSON = new JSONObject(line != null ? line : "");
				if(aJSON.has("loc_error"))
				{
					m_stMessage = aJSON.getString("loc_error");
				}
				if(aJSON.has("loc_info"))
				{
					m_stMessage = aJSON.getString("loc_info");
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			if (reader != null) 
			{
				try	
				{
					reader.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Asks the challenge endpoint for the current distribution and stores it for the caller.
	 */
	void GetSelection()
	{
		String line = null;
		BufferedReader reader = null;
		try
		{
			URL url;
			HttpURLConnection conn;
			String urlParameters = "";

			//Recuperation de la possibilite de commande
			String stUrl = m_stUrl+"/gambler/challenge-post.php";
			url = new URL(stUrl);
			conn = (HttpURLConnection)url.openConnection();           
			conn.setDoOutput(true);
			conn.setInstanceFollowRedirects(false);
			HashMap<String, String> aData = new HashMap<String, String>();
			aData.put("action", "getdistrib");
			aData.put(m_stAuthenticateRequest[0], m_stAuthenticateRequest[1]);
			urlParameters = getPostDataString(aData);
			conn.setRequestProperty("Content-Length", Integer.toString(urlParameters.length()));
			conn.setUseCaches(false);
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(urlParameters.getBytes("UTF-8"));
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));

			line = reader.readLine();
			JSONObject aJSON = null;
			try
			{
				aJSON = new JSONObject(line != null ? line : "");
				// A missing "distribution" key throws, leaving m_stSelection unchanged and the
				// default message in place.
				m_stSelection = aJSON.getString("distribution");
				// Cleared only on success, so a fetched selection shows no toast.
				m_stMessage = "";
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			reader.close();
		} 
		catch (IllegalStateException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		finally 
		{
			if (reader != null) 
			{
				try	
				{
					reader.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
	}
}

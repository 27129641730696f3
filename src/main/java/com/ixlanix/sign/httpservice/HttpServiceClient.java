/*
 * Calls the service's "api/IxlanixTv/<method>" endpoints, sending either a JSON-quoted string or a
 * JSON object as the POST body. The reply becomes a Response (or ListenResponse) carrying a DTO
 * and the HTTP status. makePostConnection and makeGetConnection open the request and return the
 * unread body stream with the status code; getText, getJSONObject and getJSONArray then read that
 * stream. Methods ending in Async run the work in an AsyncTask and hand the result to the
 * HttpServiceCallback on the UI thread. The others block, so they must run off the main thread,
 * where Android rejects network calls. All of them need TvApplication.APPLICATION_CONTEXT for the
 * base URL.
 */
package com.ixlanix.sign.httpservice;

import android.os.AsyncTask;
import android.os.Build;

import com.ixlanix.sign.R;
import com.ixlanix.sign.TvApplication;
import com.ixlanix.sign.httpservice.dto.AuthTokenDTO;
import com.ixlanix.sign.httpservice.dto.DummyFileUrlsDTO;
import com.ixlanix.sign.httpservice.dto.ListenDTO;
import com.ixlanix.sign.httpservice.dto.RegisterLocationDTO;
import com.ixlanix.sign.httpservice.dto.SerialNumberDTO;
import com.ixlanix.sign.httpservice.dto.SoftwareKeyDTO;
import com.ixlanix.sign.httpservice.dto.SoftwareKeyNameDTO;
import com.ixlanix.sign.httpservice.response.ListenResponse;
import com.ixlanix.sign.httpservice.response.Response;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpServiceClient {
    private static String CHAR_SET = "UTF-8";

    /**
     * AsyncTask base for the Async methods. Subclasses supply doInBackground, and the result goes
     * to the callback with a null auxObj. When TvApplication.DID_USER_EXIT_APP is set, the result
     * is dropped instead.
     */
    abstract static class AsyncTaskHelper extends AsyncTask<Object, Void, Response> {
        HttpServiceCallback mCallback;

        public AsyncTaskHelper(HttpServiceCallback callback) {
            mCallback = callback;
        }

        @Override
        protected void onPostExecute(Response response) {
            if (mCallback != null && !TvApplication.DID_USER_EXIT_APP) {
                mCallback.done(response, null);
            }
        }
    }

    /**
     * A status of -1 means no connection object was made. A null inputStream with a real status
     * means the server replied with an error code and no body stream was obtained.
     */
    static class ConnectionResult {
        public InputStream inputStream;
        public int responseCode;
    }

    private static ConnectionResult makePostConnection(String methodName, String body) {
        // Uses the default read timeout of 60 000 ms and no aux.
        return makePostConnection(methodName, body, 60000, null);
    }

    private static ConnectionResult makePostConnection(String methodName, String body, Integer readTimeout, ListenResponse.ListenResponseAux aux) {
        ConnectionResult result = new ConnectionResult();
        result.responseCode = -1;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(TvApplication.APPLICATION_CONTEXT.getString(R.string.azure_service_url) + "api/IxlanixTv/" + methodName);
            conn = (HttpURLConnection) url.openConnection();
            // Stored before any network use, so a holder of aux can reach the connection while
            // this call is still blocked.
            if (aux != null) aux.connection = conn;
            conn.setConnectTimeout(50000);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Content-Type", "application/json;charset=" + CHAR_SET);
            conn.setDoOutput(true);
            OutputStream output = conn.getOutputStream();
            output.write(body.getBytes());
            output.flush();
            output.close();

            // For statuses of 400 and above getInputStream throws; the exception is logged and the
            // stream stays null.
            result.inputStream = conn.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the request failed, so callers get the server's status, such as
            // 412, even without a body. If the connection failed outright, getResponseCode throws
            // and the status stays -1.
            if (conn != null) {
                try {
                    result.responseCode = conn.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The stream is returned open; the reading helpers below close it.
        return result;
    }

    /**
     * Works like makePostConnection but sends no body; without setDoOutput the request is a GET.
     */
    private static ConnectionResult makeGetConnection(String methodName, Integer readTimeout, ListenResponse.ListenResponseAux aux) {
        ConnectionResult result = new ConnectionResult();
        result.responseCode = -1;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(TvApplication.APPLICATION_CONTEXT.getString(R.string.azure_service_url) + "api/IxlanixTv/" + methodName);
            conn = (HttpURLConnection) url.openConnection();
            if (aux != null) aux.connection = conn;
            conn.setConnectTimeout(50000);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("Content-Type", "application/json;charset=" + CHAR_SET);

            result.inputStream = conn.getInputStream();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                try {
                    result.responseCode = conn.getResponseCode();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * Returns null for a null stream or a read error, and "" for an empty body. Otherwise it joins
     * the lines with their line breaks removed, so "\"ABC\"\n" becomes "\"ABC\"".
     */
    private static String getText(InputStream is) {
        String text = null;

        if (is != null) {
            BufferedReader reader;
            try {
                reader = new BufferedReader(new InputStreamReader(is, CHAR_SET));

                StringBuilder sb = new StringBuilder();

                String line = null;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();

                text = sb.toString();

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return text;
    }

    /**
     * A null stream, a read failure or invalid JSON gives null; an empty body gives an empty
     * JSONObject.
     */
    private static JSONObject getJSONObject(InputStream is) {
        JSONObject jsonObject = null;

        try {
            String str = getText(is);

            if (str != null) {
                jsonObject = (str.length() == 0) ? new JSONObject() : new JSONObject(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    /**
     * Follows the same rules as getJSONObject, producing an empty JSONArray for an empty body.
     */
    private static JSONArray getJSONArray(InputStream is) {
        JSONArray result = null;

        try {
            String str = getText(is);

            if (str != null) {
                result = str.length() == 0 ? new JSONArray() : new JSONArray(str);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    public static void getSerialNumberAsync(HttpServiceCallback callback) {
        new AsyncTaskHelper(callback) {
            @Override
            protected Response doInBackground(Object... params) {
                // The body is the configured key wrapped in double quotes, which makes it a JSON
                // string.
                ConnectionResult result = makePostConnection("GetSerialNumber", "\"" + TvApplication.APPLICATION_CONTEXT.getString(R.string.secret_key) + "\"");
                // The Response is built even on failure: the DTO then gets null, and the status
                // tells what happened.
                return new Response(new SerialNumberDTO(removeStartEndQuotes(getText(result.inputStream))), result.responseCode);
            }
        }.execute();
    }

    public static void getSoftwareKeyAsync(final String serialNumber, HttpServiceCallback callback) {
        new AsyncTaskHelper(callback) {
            @Override
            protected Response doInBackground(Object... params) {
                ConnectionResult result = makePostConnection("GetSoftwareKey", "\"" + serialNumber + "\"");
                return new Response(new SoftwareKeyDTO(removeStartEndQuotes(getText(result.inputStream))), result.responseCode);
            }
        }.execute();
    }

    /**
     * Blocking variant that returns the key only when a body was read and the status is neither
     * 412 nor -1; otherwise it returns null.
     */
    public static String getSoftwareKey(String serialNumber) {
        ConnectionResult result = makePostConnection("GetSoftwareKey", "\"" + serialNumber + "\"");

        String softwareKey = null;

        // 412 Precondition Failed
        if (result == null || result.inputStream == null) {
            softwareKey = null;
        } else if (result.responseCode == 412 || result.responseCode == -1) {
            softwareKey = null;
        } else {
            String str = getText(result.inputStream);
            softwareKey = removeStartEndQuotes(str);
        }

        return softwareKey;
    }

    public static void getSoftwareKeyNameAsync(final String serialNumber, final String authToken, HttpServiceCallback callback) {
        new AsyncTaskHelper(callback) {
            @Override
            protected Response doInBackground(Object... params) {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("SerialNumber", serialNumber);
                    jsonObject.put("AuthToken", authToken);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A JSONException on put is logged, and the request still goes out with whatever
                // fields were set.
                ConnectionResult result = makePostConnection("GetSoftwareKeyName", jsonObject.toString());
                return new Response(new SoftwareKeyNameDTO(removeStartEndQuotes(getText(result.inputStream))), result.responseCode);
            }
        }.execute();
    }

    public static Response getAuthToken(String serialNumber) {
        // Blocking. result is never null, so this always returns a Response, whose token is null
        // when no body was read.
        ConnectionResult result = makePostConnection("GetAuthToken", "\"" + serialNumber + "\"");

        Response response = null;

        if (result != null) {
            response = new Response(new AuthTokenDTO(removeStartEndQuotes(getText(result.inputStream))), result.responseCode);
        }

        return response;
    }

    public static void setDeviceInfoAsync(final String serialNumber, final String authToken, final int currentApkVersion, final int currentDexVersion, HttpServiceCallback callback) {
        new AsyncTaskHelper(callback) {
            @Override
            protected Response doInBackground(Object... params) {
                Response response = null;

                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("SerialNumber", serialNumber);
                    jsonObject.put("AuthToken", authToken);
                    // Produces text such as "Release: 9. SDK version: 28."
                    jsonObject.put("AndroidOsVersion", String.format("Release: %s. SDK version: %d.", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
                    // Versions are sent as decimal strings, e.g. 42 becomes "42".
                    jsonObject.put("CurrentApkVersion", String.format("%d", currentApkVersion));
                    jsonObject.put("CurrentDexVersion", String.format("%d", currentDexVersion));

                    ConnectionResult result = makePostConnection("SetDeviceInfo", jsonObject.toString());
                    // Only the status is reported; the body is not read. If building the JSON
                    // fails, the callback receives null.
                    response = new Response(result.responseCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return response;
            }
        }.execute();
    }

    public static void setDeviceInfoAsync2(final JSONObject data, HttpServiceCallback callback) {
        new AsyncTaskHelper(callback) {
            @Override
            protected Response doInBackground(Object... params) {
                // data is sent exactly as given; only the status comes back.
                ConnectionResult result = makePostConnection("SetDeviceInfo2", data.toString());
                return new Response(result.responseCode);
            }
        }.execute();
    }

    public static void registerLocationAsync(final String serialNumber, final String userEmail, HttpServiceCallback callback) {
        new AsyncTaskHelper(callback) {
            @Override
            protected Response doInBackground(Object... params) {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("SerialNumber", serialNumber);
                    jsonObject.put("UserEmail", userEmail);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                ConnectionResult result = makePostConnection("RegisterLocation2", jsonObject.toString());
                // getJSONObject gives null when no body was read, and that null is passed on to
                // RegisterLocationDTO.
                return new Response(new RegisterLocationDTO(getJSONObject(result.inputStream)), result.responseCode);
            }
        }.execute();

    }

    /**
     * Blocking. Uses a 70 000 ms read timeout instead of the 60 000 ms default, and passes aux
     * through so the connection is exposed while the call waits.
     */
    public static ListenResponse listen(final String serialNumber, final String authToken, ListenResponse.ListenResponseAux aux) {
        ListenResponse response = null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("SerialNumber", serialNumber);
            jsonObject.put("AuthToken", authToken);
            ConnectionResult result = makePostConnection("Listen", jsonObject.toString(), 70000, aux);
            JSONObject resultJSON = getJSONObject(result.inputStream);
            // Without a body the DTO is null but the status is still returned; the method returns
            // null only when building the request JSON fails.
            if (resultJSON == null) {
                response = new ListenResponse(null, result.responseCode);
            } else {

                response = new ListenResponse(new ListenDTO(resultJSON), result.responseCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Blocking; reports only the status of the Init call.
     */
    public static Response init(final String serialNumber, final String authToken) {
        Response response = null;

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("SerialNumber", serialNumber);
            jsonObject.put("AuthToken", authToken);
            ConnectionResult result = makePostConnection("Init", jsonObject.toString());
            response = new Response(result.responseCode);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Blocking GET with a 50 000 ms read timeout. A reply like ["a","b"] becomes {"a","b"}, and a
     * missing or invalid body becomes an empty array.
     */
    public static Response getDummyFileUrls() {
        ConnectionResult result = makeGetConnection("GetDummyFileUrls", 50000, null);
        JSONArray jsonArray = getJSONArray(result.inputStream);
        String[] fileUrls = new String[]{};
        if (jsonArray != null) {
            fileUrls = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    fileUrls[i] = jsonArray.getString(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return new Response(new DummyFileUrlsDTO(fileUrls), result.responseCode);
    }

    /**
     * Same request shape as init, run in the background, with the status delivered to the
     * callback.
     */
    public static void stopListenAsync(final String serialNumber, final String authToken, HttpServiceCallback callback) {
        new AsyncTaskHelper(callback) {
            @Override
            protected Response doInBackground(Object[] params) {
                Response response = null;

                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.put("SerialNumber", serialNumber);
                    jsonObject.put("AuthToken", authToken);

                    ConnectionResult result = makePostConnection("StopListen", jsonObject.toString());

                    response = new Response(result.responseCode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return response;
            }
        }.execute();
    }

    /**
     * Strips at most one leading and one trailing double quote, each on its own. "\"abc\"" gives
     * "abc" and a lone "\"" gives "". Inner escapes such as \" are left as they are.
     */
    private static String removeStartEndQuotes(String text) {
        if (text != null && !text.isEmpty()) {
            if (text.startsWith("\"")) {
                text = text.substring(1);
            }

            if (text.endsWith("\"")) {
                text = text.substring(0, text.length() - 1);
            }
        }

        return text;
    }
}

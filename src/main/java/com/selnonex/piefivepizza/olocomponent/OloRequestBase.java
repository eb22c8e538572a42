/*
 * Runs one HTTP request to the ordering service on an AsyncTask and reports the result to a
 * listener. The constructor fixes the method, URL and listener and creates the single worker, and
 * execute starts it. In the background, createHttpRequest builds the request from the getHeaders,
 * getParams and getStringEntity hooks. processNetworkCall sends it and turns the response or any
 * exception into an OloMessenger, and performBackgroundParsing converts a 200 or 201 body into T.
 * Success reaches onSuccess through onPostExecute, while any failure cancels the task so that
 * onCancelled calls onError.
 */
package com.selnonex.piefivepizza.olocomponent;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.selnonex.piefivepizza.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class OloRequestBase<T> {

	public interface HeaderKey {

		public static final String Content_Type = "Content-Type";
		public static final String HTTP_Method_Override = "X-HTTP-Method-Override";
	}

	public interface HeaderValue {

		public static final String HTTP_Method_Override_DELETE = "DELETE";
		public static final String HTTP_Method_Override_PUT = "PUT";
	}

	/**
	 * onSuccess runs on the UI thread and may receive null if parsing returns null. onError
	 * receives the messenger, whose OloError stays null when a failed response had no body or the
	 * body would not parse.
	 */
	public interface IOloRequestListener<T> {

		public void onError(OloMessenger messenger);

		public void onSuccess(T response);
	}

	/**
	 * Plain int codes matched in createHttpRequest. Any other value makes it throw
	 * IllegalStateException, which processNetworkCall catches as a generic Exception and reports
	 * as ERROR_Technical_With_Retry.
	 */
	public interface OloHttpMethod {
		
		public static final int GET = 0;
		public static final int POST = 1;
		public static final int PUT = 2;
		public static final int DELETE = 3;
	}

	/**
	 * Keeps messenger and client in fields so that doInBackground and onCancelled share one
	 * result, and so the finally block can close the client opened in performRequest.
	 */
	protected class AsyncWorker extends AsyncTask<Object, Object, T> {

		private OloMessenger messenger = null;
		private AndroidHttpClient client = null;

		private void addHeaders(HttpUriRequest request, Map<String, String> headers) {
			for (String key : headers.keySet()) {
				request.setHeader(key, headers.get(key));
			}
		}

		private void addParam(HttpPost request) {
			// The default getParams returns null; keySet then throws inside the try below, and the
			// exception is caught and printed, which leaves pramList empty.
			Map<String, String> params = getParams();
			List<NameValuePair> pramList = new ArrayList<NameValuePair>();
			try {
				for (String key : params.keySet()) {
					pramList.add(new BasicNameValuePair(key, params.get(key)));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				// getStringEntity is called twice, so an override must return the same entity each
				// time. When it is null, the collected pairs are sent as a UTF-8 form body, which
				// matches the content type chosen in getContentType.
				request.setEntity(getStringEntity() != null ? getStringEntity() : new UrlEncodedFormEntity(pramList, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Appends a newline after every line read, so a body "a\r\nb" comes back as "a\nb\n". A
		 * read error keeps the text gathered so far, and the stream is closed in either case.
		 */
		private String generateString(InputStream stream) {
			InputStreamReader reader = new InputStreamReader(stream);
			BufferedReader buffer = new BufferedReader(reader);
			String line;

			StringBuilder sb = new StringBuilder();

			try {
				while ((line = buffer.readLine()) != null) {
					sb.append(line + "\n");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return sb.toString();
		}

		/**
		 * Opens a fresh AndroidHttpClient per call with the app's user agent and stores it in the
		 * client field for the finally block to close. Timeouts default to 20 s to connect and 25
		 * s between reads.
		 */
		private HttpResponse performRequest() throws Exception {
			client = AndroidHttpClient.newInstance(OloUtility.getOloUserAgent(context));
			HttpClient httpclient = client;
			HttpParams httpParameters = httpclient.getParams();

			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSoTimeout);

			HttpResponse response = httpclient.execute(createHttpRequest());

			return response;
		}

		/**
		 * Turns request failures into a messenger instead of throwing. On a response it records
		 * the real status and body. On an exception it records a custom code and an OloError with
		 * the localized technical-issue message, whose own HTTP status stays 0.
		 */
		private OloMessenger processNetworkCall() {
			OloMessenger result = new OloMessenger();

			try {
				HttpResponse response = performRequest();
				result.setHttpStatusCode(response.getStatusLine().getStatusCode());

				HttpEntity entity = response.getEntity();
				if (entity != null) {
					InputStream is = entity.getContent();
					result.setResponseString(generateString(is));
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				result.setHttpStatusCode(OloUtility.CustomErrorCode.ERROR_Technical_With_Retry);
				OloError oloError = new OloError();
				oloError.setMessage(context.getString(R.string.str_TechnicalIssue));
				result.setOloError(oloError);
			} catch (ConnectTimeoutException e) {
				e.printStackTrace();
				result.setHttpStatusCode(OloUtility.CustomErrorCode.ERROR_Technical_With_Retry);
				OloError oloError = new OloError();
				oloError.setMessage(context.getString(R.string.str_TechnicalIssue));
				result.setOloError(oloError);
			} catch (IOException e) {
				e.printStackTrace();
				result.setHttpStatusCode(OloUtility.CustomErrorCode.ERROR_NoInternetConnection);
				OloError oloError = new OloError();
				oloError.setMessage(context.getString(R.string.str_TechnicalIssue));
				result.setOloError(oloError);
			} catch (Exception e) {
				e.printStackTrace();
				result.setHttpStatusCode(OloUtility.CustomErrorCode.ERROR_Technical_With_Retry);
				OloError oloError = new OloError();
				oloError.setMessage(context.getString(R.string.str_TechnicalIssue));
				result.setOloError(oloError);
			} finally {
				if (client != null) {
					client.close();
					client = null;
				}
			}

			return result;
		}

		/**
		 * By default getHeaders allocates a new map, so the puts below do not carry over between
		 * requests. GET returns before addHeaders and addParam, so it also drops any params.
		 * DELETE gets the override header but no Content-Type, yet addParam still attaches a body.
		 */
		protected HttpUriRequest createHttpRequest() {
			Map<String, String> headers = getHeaders();
			HttpPost request;

			// PUT and DELETE are sent as POST with a method override header;
			// GET requests are sent without the extra headers.
			switch (method) {
			case OloHttpMethod.GET:
				return new HttpGet(url);
			case OloHttpMethod.POST:
				headers.put(HeaderKey.Content_Type, getContentType());
				request = new HttpPost(url);
				break;
			case OloHttpMethod.PUT:
				headers.put(HeaderKey.Content_Type, getContentType());
				headers.put(HeaderKey.HTTP_Method_Override, HeaderValue.HTTP_Method_Override_PUT);
				request = new HttpPost(url);
				break;
			case OloHttpMethod.DELETE:
				headers.put(HeaderKey.HTTP_Method_Override, HeaderValue.HTTP_Method_Override_DELETE);
				request = new HttpPost(url);
				break;
			default:
				throw new IllegalStateException("Unknown request method.");
			}

			addHeaders(request, headers);
			addParam(request);
			return request;
		}

		/**
		 * For a 200 or 201 status, the body is parsed into T, and a parsing exception switches the
		 * status to ERROR_Technical and cancels. For any other status, a present body is parsed
		 * into an OloError, and the task is cancelled. Cancelling makes AsyncTask call onCancelled
		 * instead of onPostExecute, which is how every failure reaches onError.
		 */
		@Override
		protected T doInBackground(Object... params) {

			messenger = processNetworkCall();

			if (messenger.hasSuccessResponse()) {
				// SUCCESS Status
				try {
					return performBackgroundParsing(messenger);
				} catch (Exception e) {
					e.printStackTrace();
					messenger.setHttpStatusCode(OloUtility.CustomErrorCode.ERROR_Technical);
					cancel(true);
				}
			} else {
				try {
					if (messenger.getResponseString() != null) {
						OloError oloError = new Gson().fromJson(messenger.getResponseString(), OloError.class);
						messenger.setOloError(oloError);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				cancel(true);
			}

			return null;
		}

		@Override
		protected void onCancelled() {
			if (listener != null) {
				listener.onError(messenger);
			}
		}

		/**
		 * Reached only when doInBackground did not cancel, that is, a 200 or 201 response that
		 * parsed without throwing.
		 */
		@Override
		protected void onPostExecute(T response) {
			performPostExecute(response);
		}

		@Override
		protected void onPreExecute() {
			performPreExecute();
		}
	}

	protected interface AttrKey {
		
		public static final String USER_login = "login";
		public static final String USER_Password = "password";
		public static final String USER_Emailaddress = "emailaddress";
		public static final String USER_FirstName = "firstname";
		public static final String USER_LastName = "lastname";
		public static final String USER_Currentpassword = "currentpassword";
		public static final String USER_Newpassword = "newpassword";
		public static final String USER_Contactnumber = "contactnumber";

		public static final String USER_CreditCard_path = "path";
		public static final String USER_CreditCard_cardnumber = "cardnumber";
		public static final String USER_CreditCard_expiryyear = "expiryyear";
		public static final String USER_CreditCard_expirymonth = "expirymonth";
		public static final String USER_CreditCard_cvv = "cvv";
		public static final String USER_CreditCard_zip = "zip";

		public static final String USER_authtoken = "authtoken";
		public static final String USER_Contactdetails = "contactdetails";
		public static final String USER_Basketid = "basketid";
		public static final String USER_Reference = "reference";
		public static final String USER_Provider = "provider";
		public static final String USER_Providertoken = "providertoken";
		public static final String USER_Fav_Description = "description";
		public static final String USER_ContactOption_followups = "followups";
		public static final String USER_ContactOption_optin = "optin";
		public static final String USER_ContactOption_emailreceipts = "emailreceipts";
		public static final String USER_ContactOption_upsell = "upsell";

		public static final String BASKET_id = "basketId";
		public static final String BASKET_Year = "year";
		public static final String BASKET_Month = "month";
		public static final String BASKET_Day = "day";
		public static final String BASKET_Hour = "hour";
		public static final String BASKET_Minutes = "minute";
		public static final String BASKET_Couponcode = "couponcode";
		public static final String BASKET_faveid = "faveid";
		public static final String BASKET_Vendorid = "vendorid";
		public static final String BASKET_Tip_amount = "amount";
		public static final String BASKET_Ismanualfire = "ismanualfire";
		public static final String BASKET_Delivery_Streetaddress = "streetaddress";
		public static final String BASKET_Delivery_City = "city";
		public static final String BASKET_Delivery_Zipcode = "zipcode";
		public static final String BASKET_Delivery_Building = "building";
		public static final String BASKET_Delivery_Phonenumber = "phonenumber";
		public static final String BASKET_Delivery_Specialinstructions = "specialinstructions";

		public static final String REDEEM_id = "membershipid";
		public static final String REDEEM_CheckBalance = "checkbalance";
		public static final String REDEEM_CheckRewards = "checkrewards";
                
		public static final String REWARD_id = "rewardId";
                
		public static final String ORDER_Id = "id";
	}

	protected interface AttrValue {
		
		public static final String Accept = "Accept";
		public static final String Device_Id = "X-Device-Id ";
		public static final String User_Agent = "User-Agent";
	}

	protected Context context;
	protected int method;
	protected String url = null;
	protected IOloRequestListener<T> listener = null;
	protected AsyncWorker worker;

	/**
	 * These values are in milliseconds and are read in performRequest on the worker thread.
	 * setConnectionTimeout and setSoTimeout therefore only take effect when called before execute.
	 */
	private int timeoutConnection = 20000;
	private int timeoutSoTimeout = 25000;

	public OloRequestBase(Context context, int method, String url, IOloRequestListener<T> pListener) {
		this.context = context;
		this.method = method;
		this.url = url;
		this.listener = pListener;
		// There is one worker per instance, and an AsyncTask may be executed only once, so each
		// request object sends at most one request.
		this.worker = new AsyncWorker();
	}

	protected void deliverResponse(T response) {
		if (listener != null) {
			listener.onSuccess(response);
		}
	}

	public void execute() {
		worker.execute();
	}

	/**
	 * Must agree with addParam: JSON when a string entity is supplied, form-urlencoded otherwise.
	 * createHttpRequest uses it only for POST and PUT.
	 */
	public String getContentType() {
		if (getStringEntity() == null) {
			return "application/x-www-form-urlencoded";
		} else {
			return "application/json";
		}
	}

	/**
	 * An override must return a mutable map, because createHttpRequest puts the Content-Type and
	 * override headers into it.
	 */
	protected Map<String, String> getHeaders() {
		return OloUtility.getDefaultRequestHeaders(context,null);
	}

	protected Map<String, String> getParams() {
		return null;
	}

	protected StringEntity getStringEntity() {
		return null;
	}

	/**
	 * Called on the worker thread only for a 200 or 201 status; a thrown exception turns the call
	 * into an ERROR_Technical failure. The default returns null, which onSuccess then receives.
	 */
	protected T performBackgroundParsing(OloMessenger messenger) {
		return null;
	}

	protected void performPostExecute(T response) {
		deliverResponse(response);
	}

	protected void performPreExecute() {
	}

	protected void setConnectionTimeout(int milliSeconds) {
		this.timeoutConnection = milliSeconds;
	}

	protected void setSoTimeout(int milliSeconds) {
		this.timeoutSoTimeout = milliSeconds;
	}
}

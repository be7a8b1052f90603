package nz.co.norvoza.myorder.mybidfood.http;

import android.util.Log;

import com.google.gson.Gson;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * This class contains all attributes from an user authorization. It is used in the requests to the ordering service.
 * 
 * In order to access the service, we must first obtain an access token by posting the credentials
 * in the body of a POST request. In return, we will receive a JSON reply consisting
 * of the access token, its type and expiry
 * 
 */
public class Authorization implements Serializable {
	
	/**
	 * Instances come only from getFromMyBidfood, loadFromLocal or fromJson.
	 */
	private Authorization(){
		
	}
	
	//Keys of the token response JSON
	protected static final String ACCESS_TOKEN = "access_token";
	protected static final String REFRESH_TOKEN = "refresh_token";
	protected static final String TOKEN_TYPE = "token_type";
	protected static final String EXPIRES_IN = "expires_in";
	
	protected static final int MAX_REFRESH_ATTEMPT = 2;
	
	/**
	 * Must be set before the file methods are used. While it is null, parseAuthorization never
	 * writes the file.
	 */
	public static String DIR;
	private static final String AUTHORIZATION_FILENAME = "authorization";
	
	
	/**
	 * The token used to access the service.
	 */
	private volatile String accessToken;
	/**
	 * The type of the access token.
	 */
	private volatile String tokenType;
	/**
	 * The token used to obtain a new access token when the current one expires.
	 */
	private volatile String refreshToken;
	/**
	 * The lifetime of the access token as returned by the service.
	 */
	private volatile int expiresIn;
	
	private boolean stayLogin;
	
	/**
	 * This function will send request to the HTTP service to obtain some access tokens and parse it into an object.
	 * @param client the <code>HttpClient</code> used for execute the http request 
	 * @param username the string value used to identify an user at the service.
	 * @param password the string value used to secure a user account, along with his/her username
	 * @return a <code>Authorization</code> object which contains all attributes from an user authorization returned by the service. 
	 * @throws HttpConnectionException the http request could not be executed
	 * @throws InvalidRequestException The body of the POST request could not be encoded
	 * @throws InvalidResponseCodeException the service responded with an unexpected http response code
	 * @throws InvalidResponseContentException the response content could not be parsed
	 * @throws InvalidLoginException The supplied <code>username</code> and <code>password</code> combination was rejected
	 * @throws ServiceUnavailableException The service is temporary not available.
	 *  
	 */
	protected static Authorization getFromMyBidfood(HttpClient client, String username, String password, boolean stayLogin) 
			throws HttpConnectionException, InvalidRequestException, InvalidResponseCodeException,InvalidResponseContentException,InvalidLoginException,
			ServiceUnavailableException {
		//URL implementation
		String url = HttpConstants.serverBase(HttpConstants.LOGIN_HOST) + "/admin/user/token"; 
		String method = "POST";
		//Parameters of  POST request
		ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(HttpConstants.DEFAULT_LOGIN_PARAMS);
		BasicNameValuePair usernamePair = new BasicNameValuePair("username",username);
		BasicNameValuePair passwordPair = new BasicNameValuePair("password",password);
		
		params.add(usernamePair);
		params.add(passwordPair);
		
		HttpPost request = null;
		HttpResponse response = null;
		try{
			Authorization authorization = new Authorization();
			authorization.stayLogin = stayLogin;
			HttpHelper requestHelper = new HttpHelper();
			// Login passes no authorization to the helper, while refresh passes this one.
			request = requestHelper.buidFormUrlEncodedHttpPost(url, true, params, null);
			response = client.execute(request);
			int responseCode = response.getStatusLine().getStatusCode();
			String authorizationJson = requestHelper.getTextResponseContent(response);
			// The body has already been read into a string, so the connection is released before
			// the status code is acted on.
			request.releaseConnection();
			if(responseCode == HttpStatus.SC_OK){
				authorization.parseAuthorization(authorizationJson);
				return authorization;
			}else if(responseCode == HttpStatus.SC_BAD_REQUEST){
				// A 400 on login is taken as rejected credentials, and its body is parsed for the
				// details.
				InvalidLoginException.InvalidLogin invalidLogin = InvalidLoginException.InvalidLogin.parseInvalidLogin(authorizationJson);
				throw new InvalidLoginException(invalidLogin);
			}else if(responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE){
				throw new ServiceUnavailableException();
			}else{
				throw new InvalidResponseCodeException(url,method,responseCode);
			}	
		}catch (UnsupportedEncodingException unsupportedEncodingExp){
			throw new InvalidRequestException(url,method,ContentType.APPLICATION_FORM_URLENCODED,params);
		}catch (IOException httpExp) {
			throw new HttpConnectionException(url,method,httpExp);
		}catch (InvalidJSONException jsonExp){
			throw new InvalidResponseContentException(url,method,"Exception when parse authorization object",jsonExp.getJsonString());
		}catch (InvalidLoginException invalidLoginExp){
			throw invalidLoginExp;
		}catch(InvalidResponseCodeException invalidHttpResponseCodeExp){
			throw invalidHttpResponseCodeExp;
		}catch (ServiceUnavailableException serviceUnavailableExp){
			throw serviceUnavailableExp;
		}
	}
	
	private void parseAuthorization(String authorizationJson) throws InvalidJSONException {
		try{
			JSONObject jsonObj = new JSONObject(authorizationJson);
			//this method can be called multiple time during a session(refresh authorization), so use synchronized block to guarantee the attributes setting sequence. 
			synchronized(this){
				this.accessToken = jsonObj.getString(ACCESS_TOKEN);
				this.tokenType = jsonObj.getString(TOKEN_TYPE);
				this.refreshToken = jsonObj.getString(REFRESH_TOKEN);
				this.expiresIn = jsonObj.getInt(EXPIRES_IN);
			}
			
			// The file is written only when the user chose to stay logged in and DIR has been set;
			// writeToLocal swallows its own errors, so a failed write never turns a good token
			// reply into an exception.
			if(stayLogin && DIR != null){	
				writeToLocal();
			}
		}catch(Exception jsonExp){
			throw new InvalidJSONException("Exception in parse authorization json object("+jsonExp.getMessage()+")",authorizationJson);
		}
	}
	
	/**
	 * Overwrites the file with the whole object, stayLogin included. Errors are logged and never
	 * thrown.
	 */
	private void writeToLocal(){
		try{
			
			File file = new File(DIR, AUTHORIZATION_FILENAME);
			
			if(stayLogin){
				if(!file.exists()){
					file.createNewFile();
				}

				FileOutputStream fos = new FileOutputStream(file);
				try{
					ObjectOutputStream oos = new ObjectOutputStream(fos);
					oos.writeObject(this);
					oos.close();
				}finally{
					fos.close();
				}
			}else{
				if(file.exists()){
					file.delete();
				}
			}
		}catch(Exception exp){
			Log.i("MyOrder","Exception in write file "+exp.getMessage());
		}
	}
	
	
	/**
	 * Returns null when the file is missing, unreadable or holds an incompatible object, so
	 * callers cannot tell these cases apart.
	 */
	public static Authorization loadFromLocal(){
		try{
			File file = new File(DIR, AUTHORIZATION_FILENAME);
			if(!file.exists()){
				return null;
			}
			FileInputStream fis = new FileInputStream(file);
			try{
				ObjectInputStream ois = new ObjectInputStream(fis);
				Authorization localAuthorization = (Authorization) ois.readObject();
				ois.close();
				return localAuthorization;
			}finally{
				fis.close();
			}
		}catch(Exception exp){
			return null;
		}
	}
	
	/**
	 * Failures to delete are ignored.
	 */
	public void removeFromLocal(){
		try{
			File file = new File(DIR, AUTHORIZATION_FILENAME);
			if(file.exists()){
				file.delete();
			}
		}catch(Exception exp){
		}
	}
	
	
	/**
	 * Exchanges the stored refresh token for new tokens and updates this object in place. On
	 * success the new tokens are written to the file again when stayLogin is set.
	 */
	protected void refresh(HttpClient client)
		throws HttpConnectionException, InvalidAuthorizationException, InvalidRequestException, InvalidResponseCodeException,InvalidResponseContentException,ServiceUnavailableException {
		//URL implementation
				String url = HttpConstants.serverBase(HttpConstants.LOGIN_HOST) + "/admin/user/token"; 
				String method = "POST";
				//Parameters of  POST request
				ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>(HttpConstants.DEFAULT_REFRESH_TOKEN_PARAMS);
				BasicNameValuePair refreshTokenPair = new BasicNameValuePair("refresh_token",this.refreshToken);
				
				params.add(refreshTokenPair);
				
				HttpPost request = null;
				HttpResponse response = null;
				try{
					HttpHelper requestHelper = new HttpHelper();
					request = requestHelper.buidFormUrlEncodedHttpPost(url, true, params, this);
					response = client.execute(request);
					int responseCode = response.getStatusLine().getStatusCode();
					String authorizationJson = requestHelper.getTextResponseContent(response);
					request.releaseConnection();
					if(responseCode == HttpStatus.SC_OK){
						this.parseAuthorization(authorizationJson);
					}else if(responseCode == HttpStatus.SC_UNAUTHORIZED || responseCode == HttpStatus.SC_BAD_REQUEST){
						throw new InvalidAuthorizationException(url,method,responseCode);
					}else if(responseCode == HttpStatus.SC_SERVICE_UNAVAILABLE){
						throw new ServiceUnavailableException();
					}else{
						throw new InvalidResponseCodeException(url,method,responseCode);
					}	
				}catch (UnsupportedEncodingException unsupportedEncodingExp){
					throw new InvalidRequestException(url,method,ContentType.APPLICATION_FORM_URLENCODED,params);
				}catch (IOException httpExp) {
					throw new HttpConnectionException(url,method,httpExp);
				}catch (InvalidJSONException jsonExp){
					throw new InvalidResponseContentException(url,method,"Exception when parse authorization object",jsonExp.getJsonString());
				}catch (InvalidAuthorizationException invalidAuthorizationExp){
					throw invalidAuthorizationExp;
				}catch(InvalidResponseCodeException invalidHttpResponseCodeExp){
					throw invalidHttpResponseCodeExp;
				}catch (ServiceUnavailableException serviceUnavailableExp){
					throw serviceUnavailableExp;
				}

	}

	protected String getAccessToken() {
		return this.accessToken;
	}

	protected String getRefreshToken() {
		return this.refreshToken;
	}

	protected String getTokenType() {
		return this.tokenType;
	}

	protected int getExpiresIn() {
		return this.expiresIn;
	}
	
	public boolean isStayLogin(){
		return this.stayLogin;
	}
	
	protected String getAuthorizationHeaderValue(){
		// For example, type "Bearer" and token "abc" give "Bearer abc". Before any token is parsed
		// this gives "null null".
		return this.tokenType+" "+this.accessToken;
	}
	

	
	@Override
	public String toString(){
		String outString = "{}";
		try{
			Gson gson = new Gson();
			// Gson writes every instance field, the tokens and stayLogin included. If
			// serialization fails, "{}" is returned.
			outString=gson.toJson(this, Authorization.class);
		}catch(Exception exp){}
		return outString;
	}
	
	public String toJson(){
		return this.toString();
	}
	
	/**
	 * Returns null when the text cannot be parsed, after logging the error.
	 */
	public static Authorization fromJson(String inString){
		Authorization authorization = null;
		try{
			
			Gson gson = new Gson();
			authorization=gson.fromJson(inString, Authorization.class);
		}catch(Exception exp){
			Log.e("MyOrder", "Exception",exp);
		}
		return authorization;
	}
	
	/**
	 * Copies the tokens and expiry but leaves stayLogin unchanged. A null argument leaves this
	 * object untouched.
	 */
	public void fromAuthorization(Authorization authorization){
		if(authorization !=null){
			this.accessToken = authorization.accessToken;
			this.expiresIn = authorization.expiresIn;
			this.refreshToken = authorization.refreshToken;
			this.tokenType = authorization.tokenType;
		}
	}
}

package core;

import core.exception.AppSecretProofException;
import core.exception.RequiredFieldNotFoundException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/*
	 *  Values of the code field, used to distinguish the request:
	 *  Utils.CODE_SUCCESS = 0; success
	 *	Utils.CODE_NAME_CONF_REQUIRED = 1; owner is confirming his name
	 *  Utils.CODE_TOKEN_UPDATED = 2; token updated for the user, the client must download all new data
	 *  Utils.CODE_REQUEST = 3; request to join a group from a user not logged
	 *  Utils.CODE_CANCEL = 4; cancel an existing request to join
	 *  Utils.CODE_APPROVED = 5; approve an existing request to join	
	 */
	public static final int CODE_SUCCESS = 0;
	public static final int CODE_NAME_CONF_REQUIRED = 1;
	public static final int CODE_TOKEN_UPDATED = 2;
	public static final int CODE_REQUEST = 3;
    public static final int CODE_CANCEL = 4;
	public static final int CODE_APPROVED = 5;

	/**
	 * Used as the HMAC key for the appsecret_proof; it must match the app the Facebook tokens were
	 * issued for, or every proof will be rejected.
	 */
	private static final String APP_SECRET_FACEBOOK = "YOUR_FACEBOOK_APP_SECRET";
	/**
	 * Compared for exact equality with the client id in Google's tokeninfo reply.
	 */
	private static final String OAUTH_CLIENT_ID = "YOUR_GOOGLE_OAUTH_CLIENT_ID";
	/**
	 * Base addresses of Facebook's Graph API and of Google's APIs, set by the Java system
	 * properties facebook.graph.url and google.apis.url.
	 */
	private static final String FACEBOOK_GRAPH_URL = System.getProperty("facebook.graph.url", "https://graph.facebook.com");
	private static final String GOOGLE_APIS_URL = System.getProperty("google.apis.url", "https://www.googleapis.com");

	private static final int MIN_SUB_USER_NAME_LENGTH = 1;
	private static final int MAX_SUB_USER_NAME_LENGTH = 30;
	
	private static final int MIN_EVENT_NAME_LENGTH    = 1;
	private static final int MAX_EVENT_NAME_LENGTH    = 100;
   
	private static final int MIN_GROUP_NAME_LENGTH 	  = 1;
	private static final int MAX_GROUP_NAME_LENGTH 	  = 100;

    /**
     * A minimum of 0 accepts an empty place, unlike the name limits, which require at least one
     * character.
     */
    private static final int MIN_PLACE_LENGTH 		  = 0;
    private static final int MAX_PLACE_LENGTH 		  = 200;
	

	/**
	 * Shared by every generateToken call.
	 */
	private static SecureRandom random = new SecureRandom();
	
	/**
	 * Private constructor in order to prevent the class instance being created. 
	 */
	private Utils() {}
	
	/** 
	 * Return the json string of the error code passed in input.
	 * @param errorCode {int} the error code that has to be sent to the client.
	 * @return String in the format of json.
	 **/
	public static String buildErrorResponse(int errorCode) {
		JSONObject jsonError = new JSONObject();
		jsonError.put(JSONIdentifier.ERROR_CODE.getIdentifier(), errorCode);
		return jsonError.toString();
	}
	
	/**
	 * Utility method used to check if the given String satisfies the constraints for a place.
	 * A null place is accepted.  
	 * 
	 * @param value String to check.
	 * @return boolean value. True if the given value satisfies the constraints, false otherwise.
	 */
	public static boolean isPlaceValid(String value) {
		/* Check if the length is ok. */
		if(value != null && (value.length() < MIN_PLACE_LENGTH 
				|| value.length() > MAX_PLACE_LENGTH)) {
			// Only a non-null place can fail this check; a null place is accepted.
			return false;
		}
		
		return true;
	}

	/**
	 * Check if the group name is not null and between 1-100 characters
	 * @param value String to check.
	 * @return true if the given value satisfies the constraints, false otherwise.
	 */
	public static boolean isGroupNameValid(String value) {
		if(value == null || 
				(value.length() < MIN_GROUP_NAME_LENGTH || value.length() > MAX_GROUP_NAME_LENGTH)) {
			return false;
		}
		return true;
	}

	/**
	 * Check if the subUser name is not null and between 1-30 characters
	 * @param value String to check.
	 * @return true if the given value satisfies the constraints, false otherwise.
	 */
	public static boolean isSubUserNameValid(String value) {
		if(value == null || 
				(value.length() < MIN_SUB_USER_NAME_LENGTH || value.length() > MAX_SUB_USER_NAME_LENGTH)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Utility method used to check if the given String satisfies the constraints for an event.
	 * 
	 * The event name has to be between 1 and 100 in length and the name cannot be null.  
	 * 
	 * @param value String to check.
	 * @return boolean value. True if the given value satisfies the constraints, false otherwise.
	 */
	public static boolean isEventNameValid(String value) {
		/* Check if the length is ok. */
		if(value == null || 
				(value.length() < MIN_EVENT_NAME_LENGTH || value.length() > MAX_EVENT_NAME_LENGTH)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Utility method used to check if the given String is not null.
	 * 
	 * The token cannot be null.  
	 * 
	 * @param value String to check.
	 * @return boolean value. True if the given value satisfies the constraints, false otherwise.
	 */
	public static boolean isUserTokenValid(String value) {
		if(value == null) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Utility method used to check if the given List<Long> is not null.
	 * 
	 * The dates cannot be null.  
	 * 
	 * @param value List of dates to check.
	 * @return boolean value. True if the given value satisfies the constraints, false otherwise.
	 */
	public static boolean areDatesValid(List<Long> value) {
		if(value == null) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Generate a random string which represent a token.
	 */
	public static String generateToken() {
		// 130 random bits written in base 32 give at most 26 characters; leading zero bits are
		// dropped, so tokens can be shorter.
		return new BigInteger(130, random).toString(32);
	}
	
	/**
	 * Every name in jsonIdentifiers must be present or RequiredFieldNotFoundException is thrown
	 * before any value is read. A body that is not a JSON object throws ParseException. Values of
	 * the wrong type make the JSON library throw its own runtime exception, which is not caught here.
	 */
	public static RequestParameters jsonToWrapper(String jsonData, String... jsonIdentifiers) throws ParseException, RequiredFieldNotFoundException {
		if(jsonData == null) {
			throw new RequiredFieldNotFoundException();
		}
		
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonData);
		} catch (JSONException e) {
			throw new ParseException(e.getMessage(), 0);
		}
		
		// All identifiers are checked first, so a missing field is reported before any parsing is
		// done.
		for(String identifier : jsonIdentifiers) {
			if(!jsonObject.has(identifier)) {
				throw new RequiredFieldNotFoundException();
			}
		}
		
		RequestParameters retValue = new RequestParameters();
		
		// Identifiers not matched by any branch are still required to be present, but their values
		// are ignored.
		for(String identifier : jsonIdentifiers) {
			if(identifier.equals(JSONIdentifier.FULL_NAME.getIdentifier())) {
				retValue.setUsername(jsonObject.getString(JSONIdentifier.FULL_NAME.getIdentifier()));
                /** EVENT PARAMETERS **/
			} else if(identifier.equals(JSONIdentifier.EVENT_ID.getIdentifier())) {
				retValue.setEventID(jsonObject.getInt(JSONIdentifier.EVENT_ID.getIdentifier()));
			} else if(identifier.equals(JSONIdentifier.EVENT_NAME.getIdentifier())) {
				retValue.setEventName(jsonObject.getString(JSONIdentifier.EVENT_NAME.getIdentifier()));
			} else if(identifier.equals(JSONIdentifier.GENERAL_TOKEN.getIdentifier())) {
				retValue.setUserToken(jsonObject.getString(JSONIdentifier.GENERAL_TOKEN.getIdentifier()));
			} else if(identifier.equals(JSONIdentifier.GENERAL_ID.getIdentifier())) {
				retValue.setUserID(jsonObject.getInt(JSONIdentifier.GENERAL_ID.getIdentifier()));
			} else if(identifier.equals(JSONIdentifier.PLACE.getIdentifier())) {
				retValue.setPlace(jsonObject.getString(JSONIdentifier.PLACE.getIdentifier()));
			} else if(identifier.equals(JSONIdentifier.DATES.getIdentifier())) {
				JSONArray jsonArray = jsonObject.getJSONArray(JSONIdentifier.DATES.getIdentifier());
				List<Long> dates = new ArrayList<Long>();
				for(int i = 0; i < jsonArray.length(); i++) {
					// The parser returns each date as a Number of some kind (Integer, Long,
					// BigDecimal...). Any fractional part is dropped, e.g. 1.9 becomes 1.
					dates.add(((Number)jsonArray.get(i)).longValue());
				}
				retValue.setDates(dates);
                /** AUTH PARAMETERS **/
			} else if(identifier.equals(JSONIdentifier.FACEBOOK_ID.getIdentifier())) {
				try {
					retValue.setFacebookID(jsonObject.getString(JSONIdentifier.FACEBOOK_ID.getIdentifier()));	
				} catch (NumberFormatException e) {
					// This path only runs if getString throws NumberFormatException.
					throw new ParseException("Impossibile convertire il valore in BigInteger.",0);
				}
			} else if(identifier.equals(JSONIdentifier.FACEBOOK_TOKEN.getIdentifier())) {
				retValue.setFacebookToken(jsonObject.getString(JSONIdentifier.FACEBOOK_TOKEN.getIdentifier()));
			} else if(identifier.equals(JSONIdentifier.FIRST_NAME.getIdentifier())) {
				retValue.setFirstName(jsonObject.getString(JSONIdentifier.FIRST_NAME.getIdentifier()));
			} else if(identifier.equals(JSONIdentifier.LAST_NAME.getIdentifier())) {
				retValue.setLastName(jsonObject.getString(JSONIdentifier.LAST_NAME.getIdentifier()));
			} else if(identifier.equals(JSONIdentifier.PARTICIPANTS.getIdentifier())) {
				JSONArray ja = jsonObject.getJSONArray(JSONIdentifier.PARTICIPANTS.getIdentifier());  
				List<Integer> requiredNamesList = new ArrayList<Integer>();
				for(int i = 0; i < ja.length(); i++) {
					requiredNamesList.add(ja.getInt(i));
				}
				retValue.setListRequiredNames(requiredNamesList);
			} else if(identifier.equals(JSONIdentifier.GOOGLE_TOKEN.getIdentifier())) {
				retValue.setGoogleToken(jsonObject.getString(JSONIdentifier.GOOGLE_TOKEN.getIdentifier()));	
                /** MULTILOGIN PARAMETERS */
			} else if(identifier.equals(JSONIdentifier.USERNAME.getIdentifier())) {
				retValue.setUsername(jsonObject.getString(JSONIdentifier.USERNAME.getIdentifier()));
			} else if(identifier.equals(JSONIdentifier.CODE.getIdentifier())) {
				retValue.setCode(jsonObject.getInt(JSONIdentifier.CODE.getIdentifier()));
			} else if(identifier.equals(JSONIdentifier.GROUP_NAME.getIdentifier())) {
				retValue.setGroupName(jsonObject.getString(JSONIdentifier.GROUP_NAME.getIdentifier()));
			} else if(identifier.equals(JSONIdentifier.GROUP_ID.getIdentifier())) {
				retValue.setGroupID(jsonObject.getInt(JSONIdentifier.GROUP_ID.getIdentifier()));
            } else if(identifier.equals(JSONIdentifier.USERNAME_LIST.getIdentifier())) {
                JSONArray ja = jsonObject.getJSONArray(JSONIdentifier.USERNAME_LIST.getIdentifier());  
                List<String> usernameList = new ArrayList<String>();
                for(int i = 0; i < ja.length(); i++) {
                    usernameList.add(ja.getString(i));
                }
                retValue.setUsernameList(usernameList);
			} else if(identifier.equals(JSONIdentifier.HOUR.getIdentifier())) {
				retValue.setHour(jsonObject.getInt(JSONIdentifier.HOUR.getIdentifier()));
			} else if(identifier.equals(JSONIdentifier.MINUTE.getIdentifier())) {
				retValue.setMinute(jsonObject.getInt(JSONIdentifier.MINUTE.getIdentifier()));
			} else if(identifier.equals(JSONIdentifier.DESCRIPTION.getIdentifier())) {
				retValue.setDescription(jsonObject.getString(JSONIdentifier.DESCRIPTION.getIdentifier()));
            }
		}	
		
		return retValue;
	}
	
	
	/**
	 * The token is added to the URL without encoding, so characters that have a special meaning in
	 * a URL would change the query.
	 */
	public static FacebookResponse checkFacebookData(String token, String id) {
		try {
			URL facebookURL = new URL(FACEBOOK_GRAPH_URL + "/me?fields=id,first_name,last_name&access_token=" + token 
					+ "&appsecret_proof=" + getApplicationSecretProof(token));
			HttpURLConnection facebookConnection = (HttpURLConnection)facebookURL.openConnection();
			facebookConnection.setRequestMethod("GET");
			facebookConnection.setUseCaches(false);
			facebookConnection.setDoOutput(false);
			facebookConnection.connect();
			
			// Any status other than 200, including Facebook server errors, is reported as a bad
			// login rather than as a server problem.
			if(facebookConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return new FacebookResponse(ErrorCode.INVALID_FACEBOOK_LOGIN.getCode());
			} else {
				InputStream is = facebookConnection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
				StringBuilder response = new StringBuilder();
				String line;
				while ((line = rd.readLine()) != null) {
					response.append(line);
					// Lines are joined with '\r', which the JSON parser treats as whitespace.
					response.append('\r');
				}
				rd.close();
				facebookConnection.disconnect();

				JSONObject jsonObject = new JSONObject(response.toString());
				
				if(!jsonObject.has(JSONIdentifier.GENERAL_ID.getIdentifier())) {
					return new FacebookResponse(ErrorCode.SERVER_FACEBOOK_REPLY_ERROR.getCode());
				}
				
				// The id Facebook reports for the token must equal the id the client claimed;
				// otherwise a valid token for another account would be accepted.
				if(!jsonObject.getString(JSONIdentifier.GENERAL_ID.getIdentifier()).equals(id)) {
					return new FacebookResponse(ErrorCode.INVALID_FACEBOOK_ID.getCode());
				}
				
				String firstName = jsonObject.has(JSONIdentifier.FIRST_NAME.getIdentifier()) 
						? jsonObject.getString(JSONIdentifier.FIRST_NAME.getIdentifier()) : null;
				String lastName = jsonObject.has(JSONIdentifier.LAST_NAME.getIdentifier()) 
						? jsonObject.getString(JSONIdentifier.LAST_NAME.getIdentifier()) : null;
				
				/* Facebook has successfully authenticated the user and user id is similar. */
				return new FacebookResponse(firstName, lastName);
			}
		} catch(AppSecretProofException e) {
			// If org.json throws JSONException on a malformed reply, this handler does not catch
			// it and the exception escapes the method.
			return new FacebookResponse(ErrorCode.SERVER_FACEBOOK_REPLY_ERROR.getCode());
		} catch(IOException e) {
			return new FacebookResponse(ErrorCode.SERVER_FACEBOOK_CONNECTION_ISSUE.getCode());
		}
	}
	
	/**
	 * Compute the appsecret_proof for the given token: HMAC-SHA256 with the app secret, hex encoded.
	 */
	private static String getApplicationSecretProof(String token) throws AppSecretProofException {
		StringBuilder sb = new StringBuilder();
		try {
			// Any failure here, such as a missing algorithm or a null token, becomes
			// AppSecretProofException, which the caller reports as a Facebook reply error.
			Mac mac = Mac.getInstance("HmacSHA256");
			SecretKeySpec secret = new SecretKeySpec(APP_SECRET_FACEBOOK.getBytes(), "HmacSHA256");
			mac.init(secret);
			// getBytes uses the platform default charset for both the key and the token, so the
			// proof can change between JVMs with different defaults if the values contain
			// non-ASCII characters.
			byte[] digest = mac.doFinal(token.getBytes());
			for (byte b : digest) {
				// Two lowercase hex digits per byte, so the SHA-256 digest becomes 64 characters.
				sb.append(String.format("%02x", b));
			}
		} catch(Exception e) {
			throw new AppSecretProofException();
		}
		
        return sb.toString();
	}
	
	public static GoogleResponse checkGoogleToken(String token) {
		try {
			// The token is sent to Google's tokeninfo endpoint without URL encoding.
			URL googleURL = new URL(GOOGLE_APIS_URL + "/oauth2/v3/tokeninfo?id_token=" + token);
			HttpURLConnection googleConnection = (HttpURLConnection)googleURL.openConnection();
			googleConnection.setRequestMethod("GET");
			googleConnection.setUseCaches(false);
			googleConnection.setDoOutput(false);
			googleConnection.connect();
			
			// Any non-200 status is treated as an invalid login.
			if(googleConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return new GoogleResponse(ErrorCode.GOOGLE_INVALID_LOGIN.getCode());
			} else {
				InputStream is = googleConnection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
				StringBuilder response = new StringBuilder();
				String line;
				while ((line = rd.readLine()) != null) {
					response.append(line);
					response.append('\r');
				}
				rd.close();
				googleConnection.disconnect();

				JSONObject jsonObject = new JSONObject(response.toString());
				
				// Both the user id and the client id must be in the reply; missing either counts
				// as a bad reply from Google, not as a bad login.
				if(!jsonObject.has(JSONIdentifier.GOOGLE_USER_ID.getIdentifier())
						|| !jsonObject.has(JSONIdentifier.GOOGLE_OAUTH_CLIENT_ID.getIdentifier())) {
					return new GoogleResponse(ErrorCode.SERVER_GOOGLE_REPLY_EXCEPTION.getCode());
				}
				
				String respOauthClientID = jsonObject.getString(JSONIdentifier.GOOGLE_OAUTH_CLIENT_ID.getIdentifier());
				// Rejects tokens that Google signed for a different OAuth client, even though the
				// tokens themselves are valid.
				if(!respOauthClientID.equals(OAUTH_CLIENT_ID)) {
					return new GoogleResponse(ErrorCode.GOOGLE_INVALID_OAUTH_CLIENT_ID.getCode());
				}
				
				/* Get user information. */
				String userID 		= jsonObject.getString(JSONIdentifier.GOOGLE_USER_ID.getIdentifier());		
				String firstName 	= jsonObject.has(JSONIdentifier.GOOGLE_FIRST_NAME.getIdentifier()) 
						? jsonObject.getString(JSONIdentifier.GOOGLE_FIRST_NAME.getIdentifier()) : null; 
				String lastName 	= jsonObject.has(JSONIdentifier.GOOGLE_LAST_NAME.getIdentifier()) 
						? jsonObject.getString(JSONIdentifier.GOOGLE_LAST_NAME.getIdentifier()) : null; 

				/* Google has successfully authenticated the user and the client id matches. */
				return new GoogleResponse(userID, firstName, lastName);
			}
		} catch(IOException e) {
			return new GoogleResponse(ErrorCode.SERVER_GOOGLE_CONNECTION_ISSUE.getCode());
		}
	}
}

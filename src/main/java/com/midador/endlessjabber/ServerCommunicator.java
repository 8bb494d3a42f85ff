/*
 * Turns the inherited GET and POST calls into one method per server endpoint, building each
 * request body with org.json or by serializing a DTO through the shared Jackson mapper. Nearly
 * every call first reads the API token from PreferenceStorage; RegisterToken and GetAPIToken use
 * the POST overload without one. Responses usually go through ParseCommonServerResponse, whose
 * boolean decides the outcome. Most methods catch every exception, log it and report failure as
 * false, null or a negative number rather than throwing, so callers must check results.
 * GetAPIToken can unlink the device and end the process.
 */
package com.midador.endlessjabber;

import android.content.Context;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.midador.endlessjabber.dto.BatteryStatus;
import com.midador.endlessjabber.dto.ContactInfo;
import com.midador.endlessjabber.dto.ContactInfoMin;
import com.midador.endlessjabber.dto.DeviceMessage;
import com.midador.endlessjabber.dto.DeviceMessages;
import com.midador.endlessjabber.dto.Notification;
import com.midador.endlessjabber.dto.NotificationCancel;
import com.midador.endlessjabber.dto.PickupMessage;
import com.midador.endlessjabber.dto.ReadStatus;
import com.midador.endlessjabber.dto.StartupData;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.library.communication.BaseServerCommunicator;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommunicator extends BaseServerCommunicator {
    /**
     * Passes the context and the "sms" argument to the base; the ctx used by the methods below is
     * the one given here.
     */
    public ServerCommunicator(Context ctx) {
        super(ctx, "sms");

        // The mapper is static, so this setting applies to the one instance shared by every
        // ServerCommunicator and is set again on each construction. With it off, DTOs such as
        // StartupData or PickupMessage still deserialize when the server sends fields the classes
        // do not declare.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    /**
     * Sends the messaging registration ID under the key DeviceID together with the app version.
     * Returns true only when the response passes the common check; a failed check or any exception
     * gives false.
     */
    public boolean RegisterGoogleCloudMessagingID(String regID, int appVersion) {

        try {
            JSONObject json = new JSONObject();

            // On a fresh JSONObject, accumulate acts like put because each key is added once; a
            // repeated key would turn its value into an array.
            json.accumulate("DeviceID", regID);
            json.accumulate("AppVersion", appVersion);

            YappyLogger.d("ServerCommunicator", "Registering GCM device with server: " + regID);

            String response = POST(PreferenceStorage.GetAPIToken(ctx), json, "RegisterGCMDeviceWithVersion");

            if (!ParseCommonServerResponse(response)) {
                YappyLogger.i("ServerCommunicator", "Failed server device id registration");
                return false;
            }

            return true;
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return false;
    }

    /**
     * Sends all setup data in one request through the POST overload that takes no API token.
     * Returns true only when the response passes the common check; a failed check or any exception
     * gives false.
     */
    public boolean RegisterToken(String token, String deviceID, String email, 
            String phoneNumber, int appVersion, String deviceModel, Boolean isTablet) {
    	
    	try {
	    	 Date today = new Date();
	         TimeZone tz = TimeZone.getDefault();
	         // getOffset returns milliseconds for the current instant, daylight saving included,
	         // and dividing by 1000 gives seconds: UTC+2 yields 7,200,000 ms, sent as 7200; UTC-5
	         // yields -18000.
	         int timezoneOffset = tz.getOffset(today.getTime()) / 1000;
	
	        JSONObject json = new JSONObject();
	                 
	        json.accumulate("Token", token);
	        json.accumulate("DeviceID", deviceID);
	        json.accumulate("Email", email);
	        json.accumulate("PhoneNumber", phoneNumber);
	        json.accumulate("AppVersion", appVersion);
	        json.accumulate("DeviceModel", deviceModel);
	        json.accumulate("TimezoneOffset", timezoneOffset);
	        // Locale.toString joins language and country with an underscore, such as en_US, or
	        // gives only the language when no country is set.
	        json.accumulate("Locale", Locale.getDefault().toString());
	        json.accumulate("IsTablet", isTablet);
	        
	        YappyLogger.d("ServerCommunicator", "Checking token with server");
	        
	        String response = POST(json, "RegisterToken");
	        
	        if (!ParseCommonServerResponse(response)) {
	        	YappyLogger.i("ServerCommunicator", "Failed server registration");
	        	return false;
	        }
	        
	        return true;
    	} catch (Exception e) {    		
    		YappyLogger.e("ServerCommunicator", e.toString());
    	}
        
        return false;
    }

    
    /**
     * Sends the same seconds offset as RegisterToken, but under the key Offset. The offset is
     * computed at call time, so a daylight-saving change since registration is picked up. A failed
     * check is only logged, so callers get no sign of failure.
     */
    public void PostTimezoneOffset() {
    	
    	try {
	         Date today = new Date();
	         TimeZone tz = TimeZone.getDefault();
	         int timezoneOffset = (tz.getOffset(today.getTime())/1000);

	         JSONObject json = new JSONObject();
	        json.accumulate("Offset", timezoneOffset);
	         
	        YappyLogger.d("ServerCommunicator", "Posting timezone offset " + timezoneOffset);
	
	        String response = POST(PreferenceStorage.GetAPIToken(ctx), json, "PostTimezone");
	        
	        if (!ParseCommonServerResponse(response)) {
	        	YappyLogger.i("ServerCommunicator", "Failed timezone post");
	        }
    	} catch (Exception e) {
    		YappyLogger.e("ServerCommunicator", e.toString());
    	}
    }


    /**
     * Sends purchaseInformation under PurchaseInfo with the API token; the outcome is logged, not
     * returned.
     */
    public void PostPurchaseInfo(String sku, String purchaseInformation) {
        try {
            JSONObject purchObj = new JSONObject();
            purchObj.accumulate("PurchaseInfo", purchaseInformation);

            YappyLogger.d("ServerCommunicator", "Posting prucahse info");

            var success = ParseCommonServerResponse(POST(PreferenceStorage.GetAPIToken(ctx), purchObj, "PostPurchaseInfo"));

            if (!success) {
                YappyLogger.i("ServerCommunicator", "Failed timezone post");
            }

        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

    }

    /**
     * Reads the default locale at call time, so the value reflects any locale change since
     * RegisterToken; failure is only logged.
     */
    public void PostLocale(String notImportant) {
    	
    	try {
	         var localeString = Locale.getDefault().toString();
	
	        var json = new JSONObject();
	        json.accumulate("Locale", localeString);
	
	        YappyLogger.d("ServerCommunicator", "Posting locale " + localeString);
	
	        var response = POST(PreferenceStorage.GetAPIToken(ctx), json, "PostLocale");
	
	        if (!ParseCommonServerResponse(response)) {
	        	YappyLogger.i("ServerCommunicator", "Failed locale post");
	        }
    	} catch (Exception e) {
    		YappyLogger.e("ServerCommunicator", e.toString());
    	}
    }


	/**
	 * Serializes the message with Jackson and posts it; the common check decides the result, apart
	 * from the empty-response case below. Any exception, including a serialization failure, ends
	 * in false.
	 */
	public boolean PostMessage(DeviceMessage message) {
		
		try {		
			YappyLogger.d("ServerCommunicator", "posting message to server: TIME:" + message.getTime() + " Address: " + message.getAddress());
			String response = POST(PreferenceStorage.GetAPIToken(ctx), mapper.writeValueAsString(message), "PostDeviceMessage");
			
	        if (!ParseCommonServerResponse(response)) {
	        	YappyLogger.d("ServerCommunicator", "Failed at message, RESPONSE: " + response + " TIME:" + message.getTime() + " Address:  Address: " + message.getAddress());
	        	// When the common check fails, an empty answer still counts as success. No answer
	        	// (null) or a non-empty one that fails the check returns false.
	        	return response != null && response.length() == 0;
	        }

	        return true;
		} catch (Exception e) {
			YappyLogger.e("ServerCommunicator", e.toString());
		}
		
		return false;
	}
	
	/**
	 * Posts a whole batch in one request. A failed check waits two seconds and returns false. An
	 * exception also waits two seconds, then sets the low-memory flag in PreferenceStorage before
	 * returning false. Both waits block the calling thread.
	 */
	public boolean PostMessage(DeviceMessages messages) {
		String payload = ""; 
		
		try {

			// A null message list throws here, which takes the exception path and sets the
			// low-memory flag.
			YappyLogger.d("ServerCommunicator", "Posting messages to server: " + messages.getMessages().size());
			
			payload = mapper.writeValueAsString(messages);
			
			YappyLogger.d("ServerCommunicator", "Posting messages payload: " + payload);
			String response = POST(PreferenceStorage.GetAPIToken(ctx), payload, "PostDeviceMessages");
				
	        if (!ParseCommonServerResponse(response)) {
	        	YappyLogger.d("ServerCommunicator", "Failed at messages");
	        	// If this wait is interrupted, the InterruptedException is caught by the catch
	        	// below, so the call goes on to the second wait and the low-memory flag instead of
	        	// a plain false.
	        	Thread.sleep(2000);
	        	return false;
	        }

	        return true;
		} catch (Exception e) {
			YappyLogger.e("ServerCommunicator", e.toString());	
		}
		
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			// An interrupted wait is only printed; the flag is still saved and false still
			// returned.
			e.printStackTrace();
		}
		
		YappyLogger.d("ServerCommunicator", "Failed, turning on low memory mode to be safe");
		PreferenceStorage.SaveLowMemory(ctx, true);
		
		return false;
	}

    
    /**
     * Serializes the contact and posts it. Unlike PostMessage, an empty response that fails the
     * check also gives false.
     */
    public boolean PostContact(ContactInfo message) {
		try {
			String response = POST(PreferenceStorage.GetAPIToken(ctx), mapper.writeValueAsString(message), "PostContact");
			
	        if (!ParseCommonServerResponse(response)) {
	        	YappyLogger.d("ServerCommunicator", "Failed at contact, RESPONSE: " + response + " Contact:" + message.getName());
	        	return false;
	        }
	
	        return true;
		} catch (Exception e) {
			YappyLogger.e("ServerCommunicator", e.toString());	
		}
		
		return false;
	}
    
    /**
     * Sends only the ID under ContactID; returns true only when the response passes the common
     * check.
     */
    public boolean RemoveContact(String contactID) {
        try {
            var json = new JSONObject();
            json.accumulate("ContactID", contactID);

            YappyLogger.d("ServerCommunicator", "Posting contact remove to server: id - " + contactID);

            var response = POST(PreferenceStorage.GetAPIToken(ctx), json, "RemoveContact");

            if (!ParseCommonServerResponse(response)) {
                YappyLogger.d("ServerCommunicator", "Failed at remove contact");
                return false;
            }

            return true;
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return false;
    }
    
    /**
     * Has three kinds of result: null when there is no response, the check fails or parsing
     * throws; an empty array when the server sends Contacts as JSON null; otherwise the decoded
     * array.
     */
    public ContactInfoMin[] GetKnownContacts() {
    	
    		JSONObject json;
    		String response = GET(PreferenceStorage.GetAPIToken(ctx), "GetKnownContacts");
    		
    		if (response != null) {
    	    	try {
    	    		if (!ParseCommonServerResponse(response)) {
    	            	YappyLogger.d("ServerCommunicator", "Failed at GetKnownContacts contact");
    	            	return null;
    	    		}
    	    		
        	        json = new JSONObject(response);
        	        
        	        // has is also true for a key holding JSON null, so isNull tells an explicit
        	        // empty list apart from real data. A missing Contacts key falls through to
        	        // getJSONArray, which throws JSONException, and the method returns null.
        	        if (json.has("Contacts")) {
	        	        if (json.isNull("Contacts")) {
	        	        	ContactInfoMin[] noContacts = {};
	        	        	
	        	        	return noContacts;
	        	        }
        	        }

     	        JSONArray arr = json.getJSONArray("Contacts");
     	        
     	        ContactInfoMin[] contacts;
     	        
     	        // The array is turned back into text and read by Jackson, so ContactInfoMin fields
     	        // map from the server's property names; unknown ones are ignored because of the
     	        // constructor setting.
     	        contacts = mapper.readValue(arr.toString(), ContactInfoMin[].class);
     	        
     	        YappyLogger.i("ServerCommunicator", "Server contacts: " + arr.length());
     	        
     	        return contacts;
    	    	} catch (JSONException ex) {
    	    		YappyLogger.e("ServerCommunicator", ex.toString());
    			} catch (JsonParseException ex) {
    				   YappyLogger.e("ServerCommunicator",ex.toString());
    			} catch (JsonMappingException ex) {
    				YappyLogger.e("ServerCommunicator",ex.toString());
    		    } catch (IOException ex) {
    		    	YappyLogger.e("ServerCommunicator",ex.toString());
    			}
    		}
    		
    		return null;
    	}
    
    /**
     * Mirrors GetKnownContacts for the Statuses key: null on no response, a failed check or a
     * parse error, and an empty array when Statuses is JSON null.
     */
    public ReadStatus[] GetReadStatus() {
	
		JSONObject json;
		String response = GET(PreferenceStorage.GetAPIToken(ctx), "GetMessageReadStatus");
		
		if (response != null) {
	    	try {
	    		if (!ParseCommonServerResponse(response)) {
	            	YappyLogger.d("ServerCommunicator", "Failed at GetReadStatus contact");
	
	            	return null;
	    		}
    		
    	        json = new JSONObject(response);
    	        
    	        if (json.has("Statuses")) {
        	        if (json.isNull("Statuses")) {
        	        	ReadStatus[] noStatuses = {};
        	        	
        	        	return noStatuses;
        	        }
    	        }
	        
	        JSONArray arr = json.getJSONArray("Statuses");
	        
	        ReadStatus[] statuses;
	        
	        statuses = mapper.readValue(arr.toString(), ReadStatus[].class);
	        
	        YappyLogger.i("ServerCommunicator", "Server statuses: " + arr.length());
	        
	        return statuses;
	    	} catch (JSONException ex) {
	    		YappyLogger.e("ServerCommunicator", ex.toString());
			} catch (JsonParseException ex) {
				   YappyLogger.e("ServerCommunicator",ex.toString());
			} catch (JsonMappingException ex) {
				YappyLogger.e("ServerCommunicator",ex.toString());
		    } catch (IOException ex) {
		    	YappyLogger.e("ServerCommunicator",ex.toString());
			}
		}
		
		return null;
	}

    /**
     * Serializes the battery status and posts it; true only when the response passes the common
     * check.
     */
    public boolean PostBatteryStatus(BatteryStatus status) {
        try {
            YappyLogger.d("ServerCommunicator", "Posting battery status to server ");

            var response = POST(PreferenceStorage.GetAPIToken(ctx), mapper.writeValueAsString(status), "PostBatteryStatus");

            if (!ParseCommonServerResponse(response)) {
                YappyLogger.d("ServerCommunicator", "Failed at PostBatteryStatus");
                return false;
            }

            return true;
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return false;
    }
    
    /**
     * Skips the common check and returns true whenever the raw response contains the substring
     * good anywhere; null or any other text gives false. Nothing is caught here, so anything GET
     * throws reaches the caller.
     */
    public boolean IsGCMGood() {
    	String response = GET(PreferenceStorage.GetAPIToken(ctx), "GCMState");
    	
    	if (response != null && response.contains("good")) {
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Posts the serialized status to the endpoint named Read; true only when the response passes
     * the common check.
     */
    public boolean PostMessageRead(ReadStatus status) {
        try {
            YappyLogger.d("ServerCommunicator", "Posting status update to server: " + status.getContact());

            var response = POST(PreferenceStorage.GetAPIToken(ctx), mapper.writeValueAsString(status), "Read");

            if (!ParseCommonServerResponse(response)) {
                YappyLogger.d("ServerCommunicator", "Failed at PostMessageRead");
                return false;
            }

            return true;
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return false;
    }
    
    /**
     * Returns the server's Time value, or -1 when there is no response or Time is JSON null, or -2
     * when the response cannot be parsed or lacks a numeric Time. A failed common check is only
     * logged and parsing goes on, so a failing response that carries Time still yields it.
     */
    public long GetLastSynchronizedMessageOnServer() {
        JSONObject json;

        String response = GET(PreferenceStorage.GetAPIToken(ctx), "GetLastMessage");

        if (response != null) {
            try {
                if (!ParseCommonServerResponse(response)) {
                    YappyLogger.d("ServerCommunicator", "Failed at GetLastSynchronizedMessageOnServer");
                }

                json = new JSONObject(response);

                // A missing Time key skips this branch and makes getLong throw, which gives -2,
                // not -1.
                if (json.has("Time")) {
                    if (json.isNull("Time")) {

                        return -1;
                    }
                }
                
                YappyLogger.i("ServerCommunicator", "Server last message time: " + json.getLong("Time"));

                // getLong is called twice, once for the log and once for the result; both read the
                // same value.
                return json.getLong("Time");
            } catch (JSONException ex) {
                YappyLogger.e("ServerCommunicator", ex.toString());
            }

            return -2;
        }

        return -1;
    }
    
    /**
     * Sends a GET and only logs a failed check. There is no try block, so anything GET or the
     * check throws reaches the caller.
     */
    public void Ping(String notImportant) {
		
		String response = GET(PreferenceStorage.GetAPIToken(ctx), "Ping");
		
		if (!ParseCommonServerResponse(response)) {
        	YappyLogger.d("ServerCommunicator", "Failed at Ping");
		}
	}
    
    /**
     * Asks for one message by ID and decodes the whole response into a PickupMessage; returns null
     * on a failed check, no response or any exception.
     */
    public PickupMessage PickupMessage(String id) {
    	try {
	        JSONObject json = new JSONObject();
	        	        
	        json.accumulate("MessageID", id);    	        	        
	        
	        YappyLogger.d("ServerCommunicator", "Picking up message from server - " + id);
	
	        String response = POST(PreferenceStorage.GetAPIToken(ctx), json, "PickupMessage");
	        
	        if (!ParseCommonServerResponse(response)) {
	        	YappyLogger.d("ServerCommunicator", "Failed at PickupMessage");
	
	            return null;
	        }
	                
	        // Reached only after the check passed; a null response here returns null instead of
	        // being decoded.
	        if (response != null) {
		        return mapper.readValue(response, PickupMessage.class);
	        }
    	} catch (Exception e) {
    		YappyLogger.e("ServerCommunicator", e.toString());
    	}
    	
    	return null;
	}
    
    /**
     * Confirms a sent message through ConfirmMMSSend. On an exception the full throwable is
     * logged, not just its text.
     */
    public boolean PostMessageSent(String messageID) {
    	try {
	        JSONObject json = new JSONObject();
	        	        
	        json.accumulate("MessageID", messageID);    	        	        
	        
	        YappyLogger.d("ServerCommunicator", "Posting message sent - " + messageID);
	
	        String response = POST(PreferenceStorage.GetAPIToken(ctx), json, "ConfirmMMSSend");
	
	        if (!ParseCommonServerResponse(response)) {
	        	YappyLogger.d("ServerCommunicator", "Failed at PostMessageSent");
	
	        	return false;
	        }
	             
	        return true;
    	} catch (Exception e) {
    		YappyLogger.e("ServerCommunicator", "PostMessageSent fail", e);
    	}
    	
    	return false;
	}

    /**
     * Counterpart of PostMessageSent for ConfirmMMSFail, with the same true and false rules.
     */
    public boolean PostMessageFailed(String messageID) {
        try {
            JSONObject json = new JSONObject();

            json.accumulate("MessageID", messageID);

            YappyLogger.d("ServerCommunicator", "Posting message failed - " + messageID);

            String response = POST(PreferenceStorage.GetAPIToken(ctx), json, "ConfirmMMSFail");

            if (!ParseCommonServerResponse(response)) {
                YappyLogger.d("ServerCommunicator", "Failed at PostMessageFailed");

                return false;
            }

            return true;
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", "PostMessageFailed fail", e);
        }

        return false;
    }


    /**
     * Exchanges a registration token for an API token through the POST overload without an API
     * token. Returns the Token value as text, or null when there is no response or anything
     * throws.
     */
    public String GetAPIToken(String registrationToken) {
    	try {
	        JSONObject json = new JSONObject();
	        	        
	        json.accumulate("Token", registrationToken);    	        	        
	        
	        YappyLogger.d("ServerCommunicator", "Getting new APIToken");
	
	        String response = POST(json, "GetAPIToken");
	        
	        if (response != null) {
	            // A response that is not a JSON object throws here and the method returns null, so
	            // only a well-formed object lacking Token reaches the unlink branch.
	            var tokenJson = new JSONObject(response);
	
	            if (tokenJson.has("Token")) {
	                return tokenJson.get("Token").toString();
	            } else {
	                // No token in the response: unlink the device and shut the app down.
	            	Utils.Unlink(EJApp.getAppContext(), "Yappy has been disconnected", true);
	
	                // System.exit ends the process, so the return null below is never reached on
	                // this branch.
	                System.exit(0);
	            }
	        }
    	} catch (Exception e) {
    		YappyLogger.e("ServerCommunicator", e.toString());
    	}
    	
    	
    	return null;
	}

    /**
     * The ctx parameter hides the field of the same name used elsewhere, so the API token is read
     * through the caller's context. The response is decoded straight into StartupData without the
     * common check; null on no response or any error.
     */
    public StartupData GetStartupData(Context ctx) {
        try {
            YappyLogger.d("ServerCommunicator", "Picking up startup data from server");

            String response;

            response = GET(PreferenceStorage.GetAPIToken(ctx), "GetStartupData");

            if (response != null) {
                return mapper.readValue(response, StartupData.class);
            }
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return null;
    }

    /**
     * Sends the phone number under Phone. The check result is thrown away, so the caller learns
     * nothing of success or failure.
     */
    public void GetPhoneVerificationRequest(String phoneNumber) {
        try {

            JSONObject json = new JSONObject();

            json.accumulate("Phone", phoneNumber);

            YappyLogger.d("ServerCommunicator", "Posting token request - " + phoneNumber);

            String response = POST(PreferenceStorage.GetAPIToken(ctx), json, "PhoneVerificationRequest");

            ParseCommonServerResponse(response);

        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }
    }

    /**
     * Same as GetPhoneVerificationRequest, but against PhoneVerificationRequestCall.
     */
    public void GetPhoneVerificationRequestCall(String phoneNumber) {
        try {

            JSONObject json = new JSONObject();

            json.accumulate("Phone", phoneNumber);

            YappyLogger.d("ServerCommunicator", "Posting call request - " + phoneNumber);

            String response = POST(PreferenceStorage.GetAPIToken(ctx), json, "PhoneVerificationRequestCall");

            ParseCommonServerResponse(response);

        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }
    }

    /**
     * Sends the code under Code and returns the common check's result directly; an exception gives
     * false.
     */
    public boolean VerifyPhoneNumber(String code) {
        try {

            JSONObject json = new JSONObject();

            json.accumulate("Code", code);

            YappyLogger.d("ServerCommunicator", "Posting phone verification");

            String response = POST(PreferenceStorage.GetAPIToken(ctx), json, "VerifyPhoneNumber");

            return ParseCommonServerResponse(response);

        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return false;
    }


    /**
     * Sends the number under Number rather than a code, and returns the check result; an exception
     * gives false.
     */
    public boolean VerifyPhoneNumberCall(String number) {
        try {

            JSONObject json = new JSONObject();

            json.accumulate("Number", number);

            YappyLogger.d("ServerCommunicator", "Posting phone verification- " + number);

            String response = POST(PreferenceStorage.GetAPIToken(ctx), json, "VerifyPhoneNumberCall");

            return ParseCommonServerResponse(response);

        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return false;
    }

    /**
     * Reads the Messages array of the response as strings, without the common check. Returns null
     * when the response is null, Messages is missing or not an array, or decoding fails.
     */
    public String[] GetSendQueue() {
        try {
            YappyLogger.d("ServerCommunicator", "Getting SMS send queue");

            String response;

            response = GET(PreferenceStorage.GetAPIToken(ctx), "PickupQueue");

            if (response != null) {
                JSONObject json = new JSONObject(response);

                JSONArray arr = json.getJSONArray("Messages");

                return mapper.readValue(arr.toString(), String[].class);
            }
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return null;
    }

    public boolean PostReferrerInformation(String referrerInfo) {
        try {
            YappyLogger.d("ServerCommunicator", "Posting referrer info to server: " + referrerInfo);

            // The body is built by hand. JSONObject.quote wraps the text in quotes and escapes it,
            // so a referrer containing a double quote is sent with that quote escaped by a
            // backslash, and the body stays valid JSON.
            String response = POST(PreferenceStorage.GetAPIToken(ctx), "{\"Referrer\": " + JSONObject.quote(referrerInfo) + "}", "PostReferrer");

            if (!ParseCommonServerResponse(response)) {
                YappyLogger.d("ServerCommunicator", "Failed at PostReferrerInformation");

                return false;
            }

            return true;
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return false;
    }

    public void PostOSVersion(int osVersion) {
        try {
            YappyLogger.d("ServerCommunicator", "Posting OS version to server: " + osVersion);

            // The version is written as a JSON string, so 33 is sent as {"OSVersion": "33"}; an
            // int holds no characters that need escaping.
            String response = POST(PreferenceStorage.GetAPIToken(ctx), "{\"OSVersion\": \"" + osVersion + "\"}", "PostOSVersion");

            if (!ParseCommonServerResponse(response)) {
                YappyLogger.d("ServerCommunicator", "Failed at PostOSVersion");

                return;
            }

            return;
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return;
    }

    /**
     * Serializes the notification with Jackson; success or failure is only logged.
     */
    public void PostNotification(Notification notification) {
        try {
            YappyLogger.d("ServerCommunicator", "Posting Notification: " + notification.getKey());

            String response = POST(PreferenceStorage.GetAPIToken(ctx), mapper.writeValueAsString(notification), "PostNotification");

            if (!ParseCommonServerResponse(response)) {
                YappyLogger.d("ServerCommunicator", "Failed at PostNotification");

                return;
            }

            return;
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return;
    }

    public void SetTabletMode() {
        try {
            YappyLogger.d("ServerCommunicator", "Posting SetTabletMode");

            // The body is an empty string rather than a JSON object; the endpoint name alone
            // carries the request.
            String response = POST(PreferenceStorage.GetAPIToken(ctx), "", "SetTabletMode");

            if (!ParseCommonServerResponse(response)) {
                YappyLogger.d("ServerCommunicator", "Failed at SetTabletMode");

                return;
            }

            return;
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return;
    }

    /**
     * Counterpart of PostNotification for cancellations, with the same logging-only outcome.
     */
    public void PostNotificationCancel(NotificationCancel cancel) {
        try {
            YappyLogger.d("ServerCommunicator", "Posting PostNotificationCancel: " + cancel.getKey());

            String response = POST(PreferenceStorage.GetAPIToken(ctx), mapper.writeValueAsString(cancel), "PostNotificationCancel");

            if (!ParseCommonServerResponse(response)) {
                YappyLogger.d("ServerCommunicator", "Failed at PostNotificationCancel");

                return;
            }

            return;
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return;
    }

    /**
     * Sends number under Number and callTime under CallTime, the latter as a JSON number passed
     * through unchanged; failure is only logged.
     */
    public void PostCallNotification(String number, long callTime) {
        try {
            YappyLogger.d("ServerCommunicator", "Posting Call Notification: " + number);

            JSONObject json = new JSONObject();

            json.accumulate("Number", number);
            json.accumulate("CallTime", callTime);

            String response = POST(PreferenceStorage.GetAPIToken(ctx), json, "PostCallNotification");

            if (!ParseCommonServerResponse(response)) {
                YappyLogger.d("ServerCommunicator", "Failed at PostCallNotification");

                return;
            }

            return;
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return;
    }

    /**
     * Sends only CallTime; failure is logged, not returned.
     */
    public void PostCallOffNotification(long callTime) {
        try {
            YappyLogger.d("ServerCommunicator", "Posting Call Off Notification: ");

            JSONObject json = new JSONObject();

            json.accumulate("CallTime", callTime);

            String response = POST(PreferenceStorage.GetAPIToken(ctx), json, "PostCallOffNotification");

            if (!ParseCommonServerResponse(response)) {
                YappyLogger.d("ServerCommunicator", "Failed at PostCallOffNotification");

                return;
            }

            return;
        } catch (Exception e) {
            YappyLogger.e("ServerCommunicator", e.toString());
        }

        return;
    }

    /**
     * One static mapper serves every instance and method here, both for writing DTO bodies and for
     * reading responses.
     */
    private static final ObjectMapper mapper = new ObjectMapper();
    
    
    
}

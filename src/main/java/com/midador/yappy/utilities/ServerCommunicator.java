/*
 * Wraps the chat server's API for a client registered as "tablet". Most methods build a JSON
 * request, send it through the inherited GET or POST with the stored API token, and check the
 * reply with ParseCommonServerResponse. List replies are then mapped to DTO arrays, and one reply
 * to a single object, by a shared Jackson mapper. Failures are logged and returned as null or
 * false instead of being thrown. Avatar and MMS images are read as plain URL streams and decoded
 * to a Bitmap. Sending an attachment re-encodes a local image as JPEG and embeds it in the request
 * as Base64.
 */
package com.midador.yappy.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.midador.endlessjabber.EJApp;
import com.midador.endlessjabber.PreferenceStorage;
import com.midador.endlessjabber.library.YappyLogger;
import com.midador.endlessjabber.library.communication.BaseServerCommunicator;
import com.midador.endlessjabber.library.communication.IPostProgress;
import com.midador.yappy.dto.Account;
import com.midador.yappy.dto.Conversation;
import com.midador.yappy.dto.Linguistics;
import com.midador.yappy.dto.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerCommunicator
  extends BaseServerCommunicator
{
  /**
   * Shared by every instance. Each constructor sets it to ignore JSON fields the DTO classes lack,
   * so extra server fields do not fail the mapping. Every method that uses it is an instance
   * method, so a constructor has always run first.
   */
  private static final ObjectMapper mapper = new ObjectMapper();
  
  /**
   * The base class gets "tablet" and the given Context. The no-argument form takes the application
   * context from EJApp instead, and WifiTester's scheduled tasks use that form.
   */
  public ServerCommunicator(Context context)
  {
    super(context, "tablet");
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }
  
  public ServerCommunicator()
  {
    super(EJApp.getAppContext(), "tablet");
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
  }
  
  public Account[] GetAccounts()
  {
    // A null response returns null before any parsing. Any other body must pass
    // ParseCommonServerResponse and then parse as a JSON array.
    String response = GET(PreferenceStorage.GetAPIToken(ctx), "GetAccounts");
    if (response == null) {
      return null;
    }
    try
    {
      if (!ParseCommonServerResponse(response))
      {
        YappyLogger.w("ServerCommunicator", "Failed at GetAccounts");
        return null;
      }
      // The body passes through JSONArray first, which rejects a non-array reply with
      // JSONException and gives the count logged below. It is then turned back into text for
      // Jackson.
      JSONArray jsonRecords = new JSONArray(response);
      Account[] ret = mapper.readValue(jsonRecords.toString(), Account[].class);
      YappyLogger.i("ServerCommunicator", "Server accounts: " + jsonRecords.length());
      return ret;
    }
    catch (JSONException e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
      return null;
    }
    catch (JsonParseException e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
      return null;
    }
    catch (JsonMappingException e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
      return null;
    }
    catch (IOException e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
    }
    // Reached only from the IOException branch. Jackson's parse and mapping exceptions are
    // IOException subclasses and are caught above it, while runtime exceptions are not caught here
    // and reach the caller.
    return null;
  }
  
  public Conversation[] GetConversationUpdate(String DeviceID, ArrayList<String> Update, ArrayList<String> FullUpdate)
  {
    try
    {
      // The body holds DeviceID plus two arrays copied from the lists element by element. For
      // example, Update [a, b] with an empty FullUpdate sends "Update":["a","b"] and
      // "FullUpdate":[]. A null list throws inside the try, so the method returns null.
      JSONObject dataaccumulate = new JSONObject();
      dataaccumulate.accumulate("DeviceID", DeviceID);
      JSONArray tempUpdate = new JSONArray();
      for (int i = 0; i < Update.size(); i++) {
        tempUpdate.put(Update.get(i));
      }
      dataaccumulate.accumulate("Update", tempUpdate);
      JSONArray tempFullUpdate = new JSONArray();
      for (int i = 0; i < FullUpdate.size(); i++) {
        tempFullUpdate.put(FullUpdate.get(i));
      }
      dataaccumulate.accumulate("FullUpdate", tempFullUpdate);
      String response = POST(PreferenceStorage.GetAPIToken(ctx), dataaccumulate, "GetConversationUpdate");
      // Whatever this does with a null response, any exception ends in the catch-all below, so
      // this method never throws.
      if (!ParseCommonServerResponse(response))
      {
        YappyLogger.w("ServerCommunicator", "Failed at GetConversationUpdate");
        return null;
      }
      JSONArray jsonRecords = new JSONArray(response);
      Conversation[] ret = mapper.readValue(jsonRecords.toString(), Conversation[].class);
      YappyLogger.i("ServerCommunicator", "Conversation updates: " + jsonRecords.length());
      return ret;
    }
    catch (Exception e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
    }
    return null;
  }
  
  public Message[] GetMessages(long NewerThan, long OlderThan, String DeviceID, String Contact, Boolean OnlyUnread)
  {
    try
    {
      JSONObject dataaccumulate = new JSONObject();
      // Any bound below 0, -1 included, is sent as JSON null instead of a number. For example,
      // NewerThan -1 and OlderThan 0 send null and 0.
      dataaccumulate.accumulate("NewerThan", NewerThan > -1L ? Long.valueOf(NewerThan) : JSONObject.NULL);
      dataaccumulate.accumulate("OlderThan", OlderThan > -1L ? Long.valueOf(OlderThan) : JSONObject.NULL);
      dataaccumulate.accumulate("DeviceID", DeviceID);
      dataaccumulate.accumulate("Contact", Contact);
      dataaccumulate.accumulate("OnlyUnread", OnlyUnread);
      String response = POST(PreferenceStorage.GetAPIToken(ctx), dataaccumulate, "GetMessages");
      if (!ParseCommonServerResponse(response))
      {
        YappyLogger.w("ServerCommunicator", "Failed at GetMessages");
        return null;
      }
      JSONArray jsonRecords = new JSONArray(response);
      Message[] ret = mapper.readValue(jsonRecords.toString(), Message[].class);
      YappyLogger.i("ServerCommunicator", "Messages: " + jsonRecords.length());
      return ret;
    }
    catch (Exception e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
    }
    return null;
  }
  
  public Bitmap GetAvatar(String UserID)
  {
    // The result stays null when the stream cannot be opened or BitmapFactory cannot decode the
    // data, so callers must check for null.
    Bitmap bitmap = null;
    try
    {
      // Unlike the other calls, this one builds its URL from the endlessjabber.server system
      // property, or a fixed default host, rather than baseURL. It sends no API token.
      InputStream in = new URL(System.getProperty("endlessjabber.server", "https://api.chatservice.example/") + "/avatar/" + UserID).openStream();
      bitmap = BitmapFactory.decodeStream(in);
    }
    catch (Exception e)
    {
      Log.e("Error", e.getMessage());
      e.printStackTrace();
    }
    return bitmap;
  }
  
  /**
   * Fetches image number Index of server message WebID from tablet/mms/<WebID>/<Index>, with the
   * API token. Returns null on any failure, or when the data can't be decoded as a bitmap.
   */
  public Bitmap GetMMS(String WebID, int Index)
  {
    Bitmap bitmap = null;
    try
    {
      URLConnection connection = new URL(baseURL + "tablet/mms/" + WebID + "/" + Index).openConnection();
      String token = PreferenceStorage.GetAPIToken(ctx);
      // Without a stored token the request goes out with no Auth header at all.
      if (token != null) {
        connection.setRequestProperty("Auth", token);
      }
      InputStream in = connection.getInputStream();
      bitmap = BitmapFactory.decodeStream(in);
      in.close();
    }
    catch (Exception e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
    }
    return bitmap;
  }
  
  /**
   * Follows the same flow as GetAccounts but POSTs the DeviceID. The final catch-all means no
   * exception leaves this method.
   */
  public Conversation[] GetConversations(String DeviceID)
  {
    try
    {
      JSONObject dataaccumulate = new JSONObject();
      dataaccumulate.accumulate("DeviceID", DeviceID);
      String response = POST(PreferenceStorage.GetAPIToken(ctx), dataaccumulate, "GetConversations");
      if (response == null) {
        return null;
      }
      if (!ParseCommonServerResponse(response))
      {
        YappyLogger.w("ServerCommunicator", "Failed at GetConversations");
        return null;
      }
      JSONArray jsonRecords = new JSONArray(response);
      Conversation[] ret = mapper.readValue(jsonRecords.toString(), Conversation[].class);
      YappyLogger.i("ServerCommunicator", "Server conversations: " + jsonRecords.length());
      return ret;
    }
    catch (JSONException ex)
    {
      YappyLogger.e("ServerCommunicator", ex.toString());
      return null;
    }
    catch (JsonParseException exc)
    {
      YappyLogger.e("ServerCommunicator", exc.toString());
      return null;
    }
    catch (JsonMappingException ex)
    {
      YappyLogger.e("ServerCommunicator", ex.toString());
      return null;
    }
    catch (IOException exc)
    {
      YappyLogger.e("ServerCommunicator", exc.toString());
      return null;
    }
    catch (Exception e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
    }
    return null;
  }
  
  /**
   * Sends DeviceID, Contact and Time to the SetRead endpoint. Returns true only when
   * ParseCommonServerResponse accepts the reply, and false on rejection or any exception.
   */
  public boolean PostRead(String DeviceID, String Contact, long Time)
  {
    try
    {
      JSONObject dataaccumulate = new JSONObject();
      dataaccumulate.accumulate("DeviceID", DeviceID);
      dataaccumulate.accumulate("Contact", Contact);
      dataaccumulate.accumulate("Time", Long.valueOf(Time));
      YappyLogger.i("ServerCommunicator", "Posting read: " + Contact);
      if (!ParseCommonServerResponse(POST(PreferenceStorage.GetAPIToken(ctx), dataaccumulate, "SetRead")))
      {
        YappyLogger.w("ServerCommunicator", "Failed at PostRed");
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
    }
    return false;
  }
  
  /**
   * Sends DeviceID and Contact to the DeleteConversation endpoint. The result is true only when
   * the reply is accepted.
   */
  public boolean DeleteConversation(String DeviceID, String Contact)
  {
    try
    {
      JSONObject dataaccumulate = new JSONObject();
      dataaccumulate.accumulate("DeviceID", DeviceID);
      dataaccumulate.accumulate("Contact", Contact);
      YappyLogger.i("ServerCommunicator", "DeleteConversation: " + Contact);
      if (!ParseCommonServerResponse(POST(PreferenceStorage.GetAPIToken(ctx), dataaccumulate, "DeleteConversation")))
      {
        YappyLogger.w("ServerCommunicator", "Failed at DeleteConversation");
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
    }
    return false;
  }
  
  /**
   * Text-only send to the SendMessage endpoint. The attachment overload falls back to this method
   * when its URI is empty.
   */
  public boolean PostMessage(String DeviceID, String Contact, String Message, Boolean YapMessage)
  {
    try
    {
      JSONObject dataaccumulate = new JSONObject();
      dataaccumulate.accumulate("DeviceID", DeviceID);
      dataaccumulate.accumulate("Contact", Contact);
      dataaccumulate.accumulate("Message", Message);
      dataaccumulate.accumulate("YapMessage", YapMessage);
      YappyLogger.i("ServerCommunicator", "Posting PostMessage");
      if (!ParseCommonServerResponse(POST(PreferenceStorage.GetAPIToken(ctx), dataaccumulate, "SendMessage")))
      {
        YappyLogger.i("ServerCommunicator", "Failed at PostMessage");
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
    }
    return false;
  }
  
  /**
   * The full overload without a progress callback, which passes null for it.
   */
  @SuppressLint({"NewApi"})
  public boolean PostMessage(String DeviceID, String Contact, String Message, String AttachmentURI, Boolean YapMessage, Integer Orientation)
  {
    return PostMessage(DeviceID, Contact, Message, AttachmentURI, YapMessage, Orientation, null);
  }
  
  @SuppressLint({"NewApi"})
  public boolean PostMessage(String DeviceID, String Contact, String Message, String AttachmentURI, Boolean YapMessage, Integer Orientation, IPostProgress callback)
  {
    // AttachmentURI must not be null, because this check sits outside the try: null throws out of
    // the method instead of returning false. An empty string skips all image work.
    if (AttachmentURI.equalsIgnoreCase("")) {
      return PostMessage(DeviceID, Contact, Message, YapMessage);
    }
    try
    {
      JSONObject dataaccumulate = new JSONObject();
      dataaccumulate.accumulate("DeviceID", DeviceID);
      dataaccumulate.accumulate("Contact", Contact);
      dataaccumulate.accumulate("Message", Message);
      dataaccumulate.accumulate("YapMessage", YapMessage);
      Uri fileuri = Uri.parse(AttachmentURI);
      // Any failure loading the local image, including a null Bitmap, ends in the catch and
      // returns false.
      Bitmap send = ArtifactCache.GetInstance().GetLocalFile(fileuri, false, 1280, Orientation);
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      // The image is re-encoded as JPEG at quality 75 whatever its source format, which is why
      // AttachmentType is always image/jpeg. The bitmap is recycled right after, so send must not
      // be used past that point.
      send.compress(Bitmap.CompressFormat.JPEG, 75, bos);
      byte[] bdata = bos.toByteArray();
      send.recycle();
      System.gc();
      // Base64.DEFAULT breaks the output into lines. The whole encoded image is held in memory as
      // one string inside the request JSON.
      String encodedImage = Base64.encodeToString(bdata, Base64.DEFAULT);
      System.gc();
      
      dataaccumulate.accumulate("AttachmentData", encodedImage);
      dataaccumulate.accumulate("AttachmentName", fileuri.getLastPathSegment());
      dataaccumulate.accumulate("AttachmentType", "image/jpeg");
      
      YappyLogger.i("ServerCommunicator", "Posting PostMessage with Attachment");
      // callback goes to the base POST. The other POST calls in this class pass no callback.
      String results = POST(PreferenceStorage.GetAPIToken(ctx), dataaccumulate, "SendMessageWithAttachment", callback);
      System.gc();
      if (!ParseCommonServerResponse(results))
      {
        YappyLogger.i("ServerCommunicator", "Failed at PostMessage");
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
    }
    return false;
  }
  
  /**
   * Gives the memory a bitmap's pixels use, chosen by API level. Below 12 it is rowBytes times
   * height: a 100x50 ARGB_8888 bitmap gives 400 * 50 = 20000. From 12 to 18 it is getByteCount.
   * From 19 on it is getAllocationByteCount, which can exceed getByteCount when a bitmap is reused
   * for a smaller image.
   */
  @SuppressLint({"NewApi"})
  protected int byteSizeOf(Bitmap data)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR1) {
      return data.getRowBytes() * data.getHeight();
    }
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
      return data.getByteCount();
    }
    return data.getAllocationByteCount();
  }
  
  public boolean DeleteMessage(String DeviceID, String Contact, Message message)
  {
    try
    {
      JSONObject dataaccumulate = new JSONObject();
      dataaccumulate.accumulate("DeviceID", DeviceID);
      dataaccumulate.accumulate("Contact", Contact);
      // message must not be null; a null message throws inside the try and yields false. Only its
      // MessageID is sent.
      dataaccumulate.accumulate("MessageID", message.getMessageID());
      YappyLogger.i("ServerCommunicator", "Posting DeleteMessage");
      if (!ParseCommonServerResponse(POST(PreferenceStorage.GetAPIToken(ctx), dataaccumulate, "DeleteMessage")))
      {
        YappyLogger.i("ServerCommunicator", "Failed at DeleteMessage");
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
    }
    return false;
  }
  
  /**
   * A GET with no body. WifiTester schedules this 15 seconds after a Wi-Fi test starts, and its
   * 45-second check then looks for ReceivedReply having cleared the timestamp.
   */
  public boolean RequestGCMPingback()
  {
    try
    {
      YappyLogger.i("ServerCommunicator", "Posting RequestGCMPingback");
      if (!ParseCommonServerResponse(GET(PreferenceStorage.GetAPIToken(ctx), "RequestGCMPingback")))
      {
        YappyLogger.i("ServerCommunicator", "Failed at RequestGCMPingback");
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
    }
    return false;
  }
  
  /**
   * WifiTester's check calls this when a non-tablet device with automatic Yap mode off saw no
   * pingback.
   */
  public boolean NotifyBadWifi()
  {
    try
    {
      YappyLogger.i("ServerCommunicator", "Posting NotifyBadWifi");
      if (!ParseCommonServerResponse(GET(PreferenceStorage.GetAPIToken(ctx), "NotifyBadWifi")))
      {
        YappyLogger.i("ServerCommunicator", "Failed at NotifyBadWifi");
        return false;
      }
      return true;
    }
    catch (Exception e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
    }
    return false;
  }
  
  public Linguistics GetLinguistics(String DeviceID, String Contact)
  {
    try
    {
      JSONObject dataaccumulate = new JSONObject();
      dataaccumulate.accumulate("DeviceID", DeviceID);
      dataaccumulate.accumulate("Contact", Contact);
      String response = POST(PreferenceStorage.GetAPIToken(ctx), dataaccumulate, "GetLinguistics");
      if (!ParseCommonServerResponse(response))
      {
        YappyLogger.w("ServerCommunicator", "Failed at GetLinguistics");
        return null;
      }
      if (response == null) {
        return null;
      }
      // Unlike the list calls, this reply is mapped directly to one Linguistics object rather than
      // read as a JSON array.
      return mapper.readValue(response, Linguistics.class);
    }
    catch (JsonParseException exc)
    {
      YappyLogger.e("ServerCommunicator", exc.toString());
      return null;
    }
    catch (JsonMappingException ex)
    {
      YappyLogger.e("ServerCommunicator", ex.toString());
      return null;
    }
    catch (IOException exc)
    {
      YappyLogger.e("ServerCommunicator", exc.toString());
      return null;
    }
    catch (Exception e)
    {
      YappyLogger.e("ServerCommunicator", e.toString());
    }
    return null;
  }
}

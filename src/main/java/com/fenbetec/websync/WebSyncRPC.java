/*
 * Client for an XML-over-HTTP sync service. Each operation puts its parameters into a map and
 * calls prepRequest. prepRequest copies a parsed template document and fills in the action name,
 * one queryData child per parameter and an hourly SHA-512 auth key; sendRequest then posts it as a
 * URL-encoded xmlData form field. The reply is wrapped in WebSyncResponse: a nonzero error code
 * other than 25 becomes a WebSyncException, and a failed or unparsable exchange becomes
 * BadServerResponseException. The getValueAs helpers turn child-element text into boxed values,
 * which fill the CardInfo, FolderInfo, UserData and CardItemsInfo holders. The template, builder
 * and transformer factory are shared by every call on one instance.
 */
package com.fenbetec.websync;

import com.fenbetec.ConfigurationTweaksHandler;
import com.fenbetec.GeneralUtils;
import com.fenbetec.ManualTranscriptionManager;
import com.fenbetec.Rect;
import com.fenbetec.ScanBizCardApplication;
import com.fenbetec.ScanItem;
import com.fenbetec.StreamUtils;
import com.fenbetec.VersionUtils;
import com.fenbetec.util.Base64OutputStream;
import com.fenbetec.util.SBCLog;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class WebSyncRPC {

  /**
   * Result of createCard. cardIsNew starts true and is overwritten only when the reply carries a
   * cardIsNew value. The class is non-static, so an instance needs an enclosing WebSyncRPC.
   */
  class CreateCardData {
    boolean cardIsNew;
    public long cardId;
  }

  /**
   * Unchecked. prepRequest throws it when sendRequest returns null, which covers any network, HTTP
   * or XML parsing failure, since sendRequest swallows the cause.
   */
  public static class BadServerResponseException extends RuntimeException {

    BadServerResponseException(String message) {
      super(message);
    }

  }

  /**
   * One card as reported by getAllCards. Boxed fields are null when their tag is missing, repeated
   * or empty. cardId and folderId are unboxed from getValueAsInt and so need the tag to be
   * present.
   */
  public static class CardInfo {
    boolean alive;
    List<Long> allFolderIds;
    String appVer;

    Integer archived;
    int cardId;
    String cardUrl;
    Date creationTimestamp;
    int folderId;
    String folderName;
    Date imageTimestamp;
    String info;
    Boolean isFirstSide;
    Integer linkedinStatus;
    Date localTimestamp;
    String manualNote;
    
    Integer manualStatus;
    String notes;
    String ocrVer;

    Integer otherSideId;
    Integer rotateCount;
    Date serverTimestamp;

    String sugarId;

    Integer sugarType;
    Long zohoId;

    Integer zohoType;

    @Override
    public String toString() {
      return "CardInfo [cardId=" + cardId + ", folderId=" + folderId + ", cardUrl="
          + cardUrl + ", localTimestamp=" + localTimestamp + ", serverTimestamp="
          + serverTimestamp + ", imageTimestamp=" + imageTimestamp + ", alive="
          + alive + ", notes=" + notes + ", info=" + info + ", appVer="
          + appVer + ", ocrVer=" + ocrVer + ", rotateCount=" + rotateCount
          + ", creationTimestamp="
          + creationTimestamp + ", linkedinStatus=" + linkedinStatus
          + ", folderName="
          + folderName + ", isFirstSide=" + isFirstSide + ", otherSideId="
          + otherSideId + ", manualStatus=" + manualStatus + ", manualNote = " + manualNote + ", sugarId = " + sugarId
          + ", sugarType = " + sugarType + ", zohoId = " + zohoId + ", zohoType = " + zohoType +
          ", archived = " + archived + "]";
    }

  }

  /**
   * Filled by getCard. items is always set; folderName and imageUrl are set only when the caller
   * asked for image data.
   */
  public static class CardItemsInfo {
    String folderName;
    String imageUrl;
    public List<ScanItem> items;
    Date lastMod;

  }

  /**
   * One folder entry from getAllFolders. The timestamps come from epoch-second tags multiplied
   * into milliseconds.
   */
  public static class FolderInfo {
    boolean alive;
    long folderId;
    Date localTimestamp;
    public String name;
    Date serverTimestamp;
  }

  /**
   * Built by createUser and getUserId. createUser sets only userId and expiryDate. getUserId also
   * sets isPremium and manualCredits, and manualCredits is already reduced by the locally pending
   * transcriptions.
   */
  public static class UserData {
    Date expiryDate;
    boolean isPremium;
    int manualCredits;

    public int userId;
    @Override
    public String toString() {
      return "UserData [expiryDate=" + expiryDate + ", userId=" + userId + ", isPremium=" + isPremium + ", manualCredits=" + manualCredits
          + "]";
    }

  }
  /**
   * Checked failure reported by the server. errorCode holds the reply's error code. The
   * one-argument constructor leaves the message null and is used when the reply had no error
   * message.
   */
  public static class WebSyncException extends Exception {

    public int errorCode;

    WebSyncException(int errorCode, String errorMessage) {
      super(errorMessage);
      this.errorCode = errorCode;
    }

    WebSyncException(int errorCode) {
      this.errorCode = errorCode;
    }
  }
  /**
   * Element names looked up in, or added to, the request template.
   */
  private static final String ACTION = "action";
  private static final String AUTH_KEY = "authKey";
  private static final String DEVICE_ID_KEY = "deviceId";
  private static final String APP_INSTALL_TIME_KEY = "app_install_time";
  private static final String QUERY_DATA = "queryData";

  /**
   * Digit table for getHex; the index is the value of one 4-bit nibble.
   */
  private static final String HEXES = "0123456789ABCDEF";
  private Charset utf8charset;
  /**
   * Parses the template once and then every server reply, so all requests on this instance share
   * it.
   */
  private DocumentBuilder builder;
  /**
   * Read only as a source: prepRequest copies it for each request, so values from one call never
   * leak into the next.
   */
  private Document templateDom;
  private TransformerFactory transFactory;
  private String deviceId;
  private Date appInstallTime;

  /**
   * Parses the template stream once, and any parse failure aborts construction. deviceId and
   * appInstallTime are kept for insertion into every request that does not supply its own.
   */
  WebSyncRPC(InputStream templateXmlFile, String deviceId, Date appInstallTime) throws ParserConfigurationException, NoSuchAlgorithmException, SAXException, IOException,
  TransformerConfigurationException {
    builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    utf8charset = Charset.forName("UTF8");

    templateDom = builder.parse(templateXmlFile);

    transFactory = TransformerFactory.newInstance();
    this.deviceId = deviceId;
    this.appInstallTime = appInstallTime;
  }

  /**
   * Renders bytes as uppercase hex, two characters per byte, so the output is twice the input
   * length; null input gives null.
   */
  private static String getHex(byte[] raw) {
    if (raw == null) {
      return null;
    }
    final StringBuilder hex = new StringBuilder(2 * raw.length);
    for (final byte b : raw) {
      // Masking with 0xF0 before shifting keeps sign extension out. Byte -89 (0xA7): 0xA0 >> 4 =
      // 10 gives 'A', and 0x07 gives '7', so the result is "A7".
      hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
    }
    return hex.toString();
  }

  /**
   * Used for item layout fields, where a missing tag should count as position 0 instead of null.
   */
  private static int zeroIfNull(Integer result) {
    if (result == null) {
      return 0;
    }
    else {
      return result;
    }
  }

  /**
   * getElementsByTagName searches all descendants, not just direct children. Any count other than
   * exactly one match, whether zero or a repeated tag at any depth, yields null instead of picking
   * one.
   */
  private static String getValueAsString(Element el, String tag) {
    String retVal = null;
    NodeList nl = el.getElementsByTagName(tag);
    if (nl.getLength() != 1) {
      return null;
    }
    retVal = nl.item(0).getTextContent();
    return retVal;
  }

  private WebSyncResponse prepRequest(String action, Map<String, String> vars) throws WebSyncException {
    return prepRequest(action, vars, null);
  }

  /**
   * Shared path for every operation. It builds the request document, signs it, sends it, and turns
   * server errors into exceptions. photoData is non-null only for card uploads and selects the
   * streaming body path in sendRequest.
   */
  private WebSyncResponse prepRequest(String action, Map<String, String> vars, InputStream photoData) throws WebSyncException {
    // clone the template document
    DOMSource domSource = new DOMSource(templateDom);
    // An identity transform into an empty DOMResult produces a separate copy of the template, so
    // the edits below never touch templateDom.
    DOMResult domResult = new DOMResult();
    Document doc;
    try {
      Transformer transformer;
      transformer = transFactory.newTransformer();
      transformer.setOutputProperty("encoding", "utf8");
      transformer.transform(domSource, domResult);

    }
    catch (TransformerException e) {
      SBCLog.wtf("Cloning XML failed", e);
      e.printStackTrace();
      throw new RuntimeException("Cloning XML failed", e);
    }
    doc = (Document) domResult.getNode();

    Element root = doc.getDocumentElement();
    NodeList nl = root.getElementsByTagName(ACTION);
    // Assumes the template has an action element, a queryData element and an authKey element;
    // item(0) would be null otherwise and the call below would fail.
    nl.item(0).setTextContent(action);

    nl = root.getElementsByTagName(QUERY_DATA);

    Node queryDataNode = nl.item(0);

    // A caller can override the stored device id by putting its own deviceId entry; hasCredit does
    // this with an empty value.
    if (!vars.containsKey(DEVICE_ID_KEY)) {
      Element deviceIdElement = doc.createElement(DEVICE_ID_KEY);
      deviceIdElement.setTextContent(deviceId);
      queryDataNode.appendChild(deviceIdElement);
    }

    // Added only when the instance has an install time, even if the preference holds one. The
    // preference value wins when it is nonzero.
    if (!vars.containsKey(APP_INSTALL_TIME_KEY) && appInstallTime != null) {
      Element installTimeElement = doc.createElement(APP_INSTALL_TIME_KEY);
      long installTime = ScanBizCardApplication.getInstance().getSharedPreferences()
          .getLong("app_install_time_new", 0);
      // Both sources are in milliseconds and are sent as whole seconds: a stored 86,400,000 gives
      // "86400". A zero preference falls back to appInstallTime.
      installTimeElement.setTextContent(Integer.toString((int) (installTime == 0 ? appInstallTime.getTime() / 1000 : installTime / 1000)));
      queryDataNode.appendChild(installTimeElement);
    }

    // HashMap iteration order is unspecified, so the order of the parameter elements under
    // queryData can vary between runs.
    for (String key : vars.keySet()) {

      Element varElement = doc.createElement(key);
      varElement.setTextContent(vars.get(key));
      queryDataNode.appendChild(varElement);

    }
    // The caller's map is emptied, so a map cannot be reused for a second request.
    vars.clear(); // from here vars variable should not be used
    // prep for auth
    SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyyMMddHH");
    // The seed changes once per hour in a fixed GMT-04:00 zone, regardless of device time zone, so
    // the server can recompute the same key for that hour.
    dateFormatter.setTimeZone(TimeZone.getTimeZone("GMT-04:00"));
    Date date = new Date();
    // The seed is the constant prefix followed by ten digits: year, month, day and hour.
    String seedStr = String.format("%1$s%2$s", "SCANBIZ", dateFormatter.format(date));
    byte[] dataBytes = null;

    MessageDigest md;
    try {
      md = MessageDigest.getInstance("SHA-512");
    }
    catch (NoSuchAlgorithmException e) {
      SBCLog.wtf("Noe sha512!!", e);
      e.printStackTrace();
      throw new RuntimeException("No sha512!");
    }
    CharsetEncoder encoder = utf8charset.newEncoder();
    try {
      // The encoded bytes of the seed are what gets hashed. If encoding failed, dataBytes would
      // stay null and md.update below would throw.
      dataBytes = encoder.encode(CharBuffer.wrap(seedStr)).array();
    }
    catch (CharacterCodingException e) {
      e.printStackTrace();
      SBCLog.wtf("Encoding exception, should never happen!");
    }
    md.update(dataBytes);
    byte[] resultBytes = md.digest();
    // SHA-512 yields 64 bytes, which become a 128-character uppercase hex auth key.
    String queryData = getHex(resultBytes);

    nl = root.getElementsByTagName(AUTH_KEY);
    Node item = nl.item(0);
    item.setTextContent(queryData);

    Document returnXml = sendRequest(doc, photoData);

    if (returnXml != null) {
      WebSyncResponse response = new WebSyncResponse(returnXml);

      // Error code 25 is let through: the response is returned to the caller like a success, so
      // callers that care must check errorCode themselves, as addCredits does.
      if (response.errorCode != 0) {
        if (response.errorCode != 25) {
          if (response.errorMessage != null) {
            throw new WebSyncException(response.errorCode, response.errorMessage);
          }
          else {
            throw new WebSyncException(response.errorCode);
          }
        }
      }
      return response;
    }
    else {
      // A null document means sendRequest failed somewhere, so this runtime exception stands for
      // all transport and parse problems.
      throw new BadServerResponseException("Can't connect to the server. Please check your Internet connection and try again");
    }
  }

  /**
   * Serializes the document into a form body, posts it, and parses the reply as XML. It returns
   * null instead of throwing on any exception.
   */
  private Document sendRequest(Document doc, InputStream photoData) {
    Document returnVal;
    HttpClient request = new DefaultHttpClient();
    // The endpoint comes from the bizcard.websync.url system property; without it the URL is empty
    // and execute fails, which ends as a null return.
    HttpPost httpPost = new HttpPost(System.getProperty("bizcard.websync.url", ""));
    try {
      Transformer transformer = transFactory.newTransformer();
      transformer.setOutputProperty("encoding", "utf8");
      try {
        // Plain requests are built fully in memory. Requests with a photo go through the streaming
        // builder, which can use a temp file.
        if (photoData == null) {
          setHttpContent(doc, httpPost, transformer);
        } else {
          setHTTPContentUsingFileCache(doc,httpPost, photoData,transformer);
        }
      } catch (OutOfMemoryError e) {
        SBCLog.w("Ran out of memory trying to cache XML, trying again", e);
        setHTTPContentUsingFileCache(doc, httpPost, photoData, transformer);

      }
      HttpResponse response = request.execute(httpPost);
      HttpEntity entity = response.getEntity();

      InputStream content;
      content = entity.getContent();
      
      // The reply is parsed directly from the response stream with the shared builder.
      InputStream cacheIn = new BufferedInputStream(content, 8192);
      returnVal = builder.parse(cacheIn);
      cacheIn.close();
      return returnVal;
    }
    catch (Exception e) {
      e.printStackTrace();
      SBCLog.e("Error in sending request", e);
    }
    return null;
  }

  /**
   * Builds the body "xmlData=" plus the URL-encoded XML, either in a temp file or in a byte buffer
   * depending on a configuration flag, then attaches it with its exact length.
   */
  private void setHTTPContentUsingFileCache(Document doc, HttpPost httpPost, InputStream photoData, Transformer transformer) throws IOException, TransformerException {
    File file = null;
    OutputStream out = null;
    try {
      // When true, the body goes to a temp file in the external cache directory; otherwise it
      // stays in memory.
      boolean writeCacheFile = ConfigurationTweaksHandler.getInstance().getWebSyncCache();
      
      if (writeCacheFile) {
        file = File.createTempFile("tmpXml", "post", ScanBizCardApplication.getExternalCacheDirectory());
        out = new FileOutputStream(file);
      }
      else {
        out = new ByteArrayOutputStream();
      }
      SBCLog.i("Starting to preparing cached http request at " + (file == null ? "Buffer" : file.getAbsolutePath()));
      // w1 writes raw UTF-8. encodedStream wraps it so that only text passing through the wrapper
      // is URL-encoded.
      Writer w1 = new OutputStreamWriter(out, StandardCharsets.UTF_8);
      FilterWriter encodedStream = new URLEncodeWriter(w1);
      if (photoData != null) {
        if (writeCacheFile) {
          // With a cache file, the photo stream is handed to a writer that wraps the encoding
          // writer, instead of being placed in the DOM.
          encodedStream = new InsertPictureWriter(photoData, encodedStream);
        }
        else {
          // Without a cache file, the photo is Base64-encoded into a string and added as a photo
          // element under queryData before serialization.
          final String PHOTO = "photo";
          Element root = doc.getDocumentElement();
          NodeList nl = root.getElementsByTagName(QUERY_DATA);
          Node queryDataNode = nl.item(0);
          Element photoElement = doc.createElement(PHOTO);
          StringWriter stringWriter = new StringWriter();
          // The Base64 stream must be flushed and closed before stringWriter is read, or the tail
          // of the encoding would be missing.
          OutputStream base64Out = new Base64OutputStream(new BufferedWriter(stringWriter, 10 * 10240));
          StreamUtils.pump(photoData, base64Out, 10240);
          base64Out.flush();
          base64Out.close();
          photoElement.setTextContent(stringWriter.toString());
          queryDataNode.appendChild(photoElement);
        }
      }
      // The form field name goes straight to w1, so it is not URL-encoded; the XML after it goes
      // through encodedStream.
      w1.write("xmlData=");
      transformer.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(encodedStream));
      // Flushing and closing before reading the file length or the buffer makes sure the whole
      // body is counted.
      w1.flush();
      w1.close();
      SBCLog.i("Finished preparing cached http request at " + (file != null ? file.getAbsolutePath() : "Buffer"));
      if (file != null) {
        // The content length is taken from the finished file, so it matches the bytes the stream
        // will deliver.
        httpPost.setEntity(new InputStreamUrlEncodedFormEntity(new FileInputStream(file), (int) file.length()));
      }
      else {
        ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) out;
        byte[] dataArray = byteArrayOutputStream.toByteArray();
        httpPost.setEntity(new InputStreamUrlEncodedFormEntity(new ByteArrayInputStream(dataArray), dataArray.length));
      }
    }
    finally {
      if (file != null) {
        file.delete();
      }
      GeneralUtils.closeOstream(out);
    }
  }

  /**
   * In-memory form body: the whole XML becomes one string, is URL-encoded in UTF-8, and gets the
   * xmlData= prefix.
   */
  private void setHttpContent(Document doc, HttpPost httpPost, Transformer transformer) throws TransformerException, UnsupportedEncodingException {
    StringWriter w = new StringWriter();
    transformer.transform(new DOMSource(doc.getDocumentElement()), new StreamResult(w));
    String enc = "xmlData=" + URLEncoder.encode(w.toString(), "utf8");

    // The length is taken from the encoded bytes, not the string length. After URL encoding both
    // are ASCII, so they match.
    byte[] dataBytes = enc.getBytes(StandardCharsets.UTF_8);
    ByteArrayInputStream bin = new ByteArrayInputStream(dataBytes);
    httpPost.setEntity(new InputStreamUrlEncodedFormEntity(bin, dataBytes.length));
  }

  /**
   * Asks the server to handle a forgotten password for the email; success carries no data, and
   * failures arrive as exceptions.
   */
  void forgotPassword(String email) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("email", email);
    prepRequest("forgotPassword", vars);
  }

  /**
   * Registers an account and reads back userId and expiresEpoch; a missing key in the reply makes
   * parseInt throw.
   */
  UserData createUser(String email, String password, int subscriptionLength, int creditLength, String version, String edition) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("email", email);
    vars.put("password", password);
    vars.put("subscriptionLength", Integer.toString(subscriptionLength));
    vars.put("creditLength", Integer.toString(creditLength));
    vars.put("appVersion", version);

    vars.put("accountType", edition);
    WebSyncResponse response = prepRequest("createUser", vars);

    UserData userData = new UserData();
    userData.userId = Integer.parseInt(response.simpleResultValues.get("userId"));
    // expiresEpoch is in seconds; multiplying by 1000L in long avoids int overflow, so "1000"
    // becomes a Date of 1,000,000 ms.
    userData.expiryDate = new Date(Integer.parseInt(response.simpleResultValues.get("expiresEpoch")) * 1000L);
    return userData;
  }

  /**
   * Only the non-null optional fields are sent, while version and edition are always sent. It
   * returns the new expiry, or null when the reply has no expiresEpoch or it is empty.
   */
  Date updateUser(int userId, String email, String password, Integer subscriptionLength) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("userId", Integer.toString(userId));
    if (email != null) {
      vars.put("email", email);
    }
    if (password != null) {
      vars.put("password", password);
    }
    if (subscriptionLength != null) {
      // A given subscriptionLength is sent under extendSubscription, unlike createUser's
      // subscriptionLength.
      vars.put("extendSubscription", Integer.toString(subscriptionLength));
    }
    
    String version = VersionUtils.getVersion();
    vars.put("appVersion", version);

    String edition = VersionUtils.getEdition();
    vars.put("accountType", edition);
    
    WebSyncResponse response = prepRequest("updateUser", vars);
    String expiresEpoch = response.simpleResultValues.get("expiresEpoch");
    if (expiresEpoch != null && expiresEpoch.length() > 0) {
      return new Date(Integer.parseInt(expiresEpoch) * 1000L);
    }
    return null;
  }

  /**
   * Putting deviceId in the map stops prepRequest from adding the stored device id, so an empty
   * deviceId element is sent instead. The reply's hasCredit value is nonzero for true.
   */
  boolean hasCredit(String email) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("email", email);
    vars.put("deviceId", "");
    WebSyncResponse response = prepRequest("hasCredit", vars);
    int iHasCredit = Integer.parseInt(response.simpleResultValues.get("hasCredit"));
    return iHasCredit != 0;
  }

  /**
   * Reuses the updateUser action with a manualCredits field. Local credits are set only on a clean
   * reply with result code 1.
   */
  void addCredits(int userId, int credits) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("userId", Integer.toString(userId));
    vars.put("manualCredits", Integer.toString(credits));
    WebSyncResponse response = prepRequest("updateUser", vars);
    // The errorCode check matters because prepRequest also returns replies with error code 25.
    if (response.errorCode == 0 && response.resultCode == 1) {
      ManualTranscriptionManager.getInstance().setCredits(credits);
    }
  }

  /**
   * Logs in with email and password and fills every UserData field. Credits pass through
   * processTranscriptionCredits, which also updates the local credit store.
   */
  public UserData getUserId(String email, String password) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("email", email);
    vars.put("password", password);
    
    String version = VersionUtils.getVersion();
    vars.put("appVersion", version);

    String edition = VersionUtils.getEdition();
    vars.put("accountType", edition);
    
    WebSyncResponse response = prepRequest("getUserID", vars);
    UserData userData = new UserData();

    userData.userId = Integer.parseInt(response.simpleResultValues.get("userId"));
    userData.expiryDate = new Date(Integer.parseInt(response.simpleResultValues.get("expiresEpoch")) * 1000L);
    userData.isPremium = Integer.parseInt(response.simpleResultValues.get("upgradeToPremium")) != 0;
    userData.manualCredits = processTranscriptionCredits(Integer.parseInt(response.simpleResultValues.get("manualCredits")));
    return userData;
  }

  /**
   * Subtracts transcriptions that are still pending locally from the server's count, stores the
   * result and returns it: a server count of 10 with 3 pending gives 7.
   */
  private int processTranscriptionCredits(int credits) {
    int dirtyCredits = ScanBizCardApplication.getInstance().getDataStore().getManualTranscriptionsPendingDirty();
    int adjustedCredits = credits - dirtyCredits;
    ManualTranscriptionManager.getInstance().setCredits(adjustedCredits);
    return adjustedCredits;
  }

  /**
   * Downloads the recognized items of one card, and with getImageData also its folder name and
   * image URL. Items are rebuilt as ScanItem objects from the itemDetails elements.
   */
  CardItemsInfo getCard(long cardId, int userId, boolean getImageData) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("cardId", Long.toString(cardId));
    vars.put("userId", Integer.toString(userId));
    vars.put("returnPhoto", getImageData ? "1" : "0");
    WebSyncResponse response = prepRequest("getAllItems", vars);
    Element root = response.responseElement;
    CardItemsInfo info = new CardItemsInfo();
    List<ScanItem> items = new ArrayList<ScanItem>();
    // itemDetails elements are collected from any depth below the response element, and only
    // Element nodes are used.
    NodeList nl = root.getElementsByTagName("itemDetails");
    for (int i = 0; i < nl.getLength(); i++) {
      Node node = nl.item(i);
      if (node instanceof Element) {
        Element e = (Element) node;
        String text = getValueAsString(e, "value");
        int type = getValueAsInt(e, "type");
        List<Rect> rects = ScanItem.deserializeRects(getValueAsString(e, "rects"));
        // A blank confidence value becomes 0.0f, but a missing one is null and would fail when
        // unboxed into the float.
        float confidence = getValueAsFloat(e, "confidence");
        boolean userSaved = getValueAsInt(e, "userSaved") != 0;
        // Missing or empty layout tags count as 0.
        int block = zeroIfNull(getValueAsInt(e, "block"));
        int line = zeroIfNull(getValueAsInt(e, "line"));
        int column = zeroIfNull(getValueAsInt(e, "column"));
        int position = zeroIfNull(getValueAsInt(e, "position"));
        String customLabel = getValueAsString(e, "custom_label");
        // An empty custom label is normalized to null so that it counts as no label.
        if (customLabel != null && customLabel.length() == 0) {
          customLabel = null;
        }
        ScanItem newItem = new ScanItem(text, customLabel, type, rects, userSaved, confidence, block, line, column, position, 0);
        items.add(newItem);
      }
    }
    info.items = items;
    // Folder name and image URL are read from the whole response only when image data was
    // requested; otherwise both stay null.
    if (getImageData) {
      String folderName = getValueAsString(root, "folderName");
      info.folderName = folderName;
      info.imageUrl = getValueAsString(root, "cardImgUrl");

    }

    return info;
  }

  /**
   * Lists folders changed since date; the time is sent in epoch seconds.
   */
  List<FolderInfo> getAllFolders(int userId, Date date, boolean returnCount) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("userId", Integer.toString(userId));
    // Milliseconds are divided down to seconds and cast to int: 5000 ms is sent as "5".
    vars.put("timestamp", Integer.toString((int) (date.getTime() / 1000L)));
    vars.put("returnCount", returnCount ? "1" : "0");
    WebSyncResponse response = prepRequest("getAllFolders", vars);

    List<FolderInfo> folders = new ArrayList<FolderInfo>();
    NodeList nl = response.responseElement.getElementsByTagName("folderData");
    for (int i = 0; i < nl.getLength(); i++) {
      Element e = (Element) nl.item(i);
      FolderInfo f = new FolderInfo();
      f.folderId = getValueAsInt(e, "folderId");
      f.name = getValueAsString(e, "name");
      f.localTimestamp = getValueAsDate(e, "timestamp");
      f.serverTimestamp = getValueAsDate(e, "serverTimestamp");
      f.alive = getValueAsBoolean(e, "active");
      folders.add(f);
    }
    return folders;
  }

  /**
   * Lists cards changed since date. As side effects, it refreshes the local transcription credits
   * and can record a permanent premium upgrade when the reply includes those values.
   */
  List<CardInfo> getAllCards(int userId, Date date, boolean returnItemData, long lastWebIdFromDevice) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("userId", Integer.toString(userId));
    vars.put("timestamp", Integer.toString((int) (date.getTime() / 1000L)));
    vars.put("returnItemData", returnItemData ? "1" : "0");
    // The last web id is sent only when positive; 0 or a negative value leaves the parameter out.
    if (lastWebIdFromDevice > 0) {
      vars.put("last_web_id_from_device", Long.toString(lastWebIdFromDevice));
    }
    WebSyncResponse response = prepRequest("getAllCards", vars);

    List<CardInfo> cardInfos = new ArrayList<CardInfo>();
    // The first manualCredits element found is used, after subtracting pending local
    // transcriptions.
    NodeList manualCreditsNodeList = response.responseElement.getElementsByTagName("manualCredits");
    if (manualCreditsNodeList.getLength() > 0) {
      Node manualCreditNode = manualCreditsNodeList.item(0);
      int credits = Integer.parseInt(manualCreditNode.getTextContent());
      processTranscriptionCredits(credits);
    }
    NodeList upgradeToPremiumNodeList = response.responseElement.getElementsByTagName("upgradeToPremium");
    if (upgradeToPremiumNodeList.getLength() > 0) {
      Node upgradeToPremiumNode = upgradeToPremiumNodeList.item(0);
      int upgrade = Integer.parseInt(upgradeToPremiumNode.getTextContent());
      // Only a value of exactly 1 sets the upgrade; other values leave the local state as it is.
      if (upgrade == 1) {
        VersionUtils.setUpgradeForever();
      }
    }
    NodeList nl = response.responseElement.getElementsByTagName("cardData");
    for (int i = 0; i < nl.getLength(); i++) {
      Element e = (Element) nl.item(i);
      CardInfo c = new CardInfo();
      c.cardId = getValueAsInt(e, "cardId");
      c.folderId = getValueAsInt(e, "folderId");
      c.cardUrl = getValueAsString(e, "cardImgUrl");
      c.localTimestamp = getValueAsDate(e, "lastUpdatedEpoch");
      c.serverTimestamp = getValueAsDate(e, "serverTimestamp");
      c.imageTimestamp = getValueAsDate(e, "photoUpdated");
      c.alive = getValueAsBoolean(e, "active");
      c.notes = getValueAsString(e, "notes");
      c.info = getValueAsString(e, "info");
      c.appVer = getValueAsString(e, "app_version");
      c.ocrVer = getValueAsString(e, "ocr_version");
      c.rotateCount = getValueAsInt(e, "rotate_count");
      c.creationTimestamp = getValueAsDate(e, "create_timestamp");
      c.linkedinStatus = getValueAsInt(e, "linkedin_status");
      c.manualStatus = getValueAsInt(e, "manualStatus");
      c.manualNote = getValueAsString(e, "manualNote");
      c.folderName = getValueAsString(e, "folderName");
      c.isFirstSide = getValueAsBoolean(e, "is_first_side");
      c.otherSideId = getValueAsInt(e, "other_side_web_id");
      c.sugarId = getValueAsString(e, "sugar_id");
      c.sugarType = getValueAsInt(e, "sugar_type");
      c.zohoId = getValueAsLong(e, "zoho_id");
      c.zohoType = getValueAsInt(e, "zoho_type");
      // allFolders is a comma-separated id list; see getValueAsLongList for how it is split.
      c.allFolderIds = getValueAsLongList(e, "allFolders");
      c.archived = getValueAsInt(e, "archived");

      SBCLog.i("websync: get card(" + i + ")-" + c.cardId + ", localTime=" + c.localTimestamp + ", serverTime=" + c.serverTimestamp + ", alive=" + c.alive);

      cardInfos.add(c);
    }
    return cardInfos;
  }

  /**
   * Deletes one card on the server; nothing is read from the reply.
   */
  void deleteCard(long cardId, int userId) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("cardId", Long.toString(cardId));
    vars.put("userId", Integer.toString(userId));
    prepRequest("deleteCard", vars);
  }

  /**
   * Deletes one folder on the server; nothing is read from the reply.
   */
  void deleteFolder(long folderId, int userId) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("folderId", Long.toString(folderId));
    vars.put("userId", Integer.toString(userId));
    prepRequest("deleteFolder", vars);
  }

  /**
   * Renames or updates a folder, sending the timestamp as epoch seconds.
   */
  void updateFolder(int userId, long folderId, String folderName, Date timestamp) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("name", folderName);
    vars.put("timestamp", Integer.toString((int) (timestamp.getTime() / 1000L)));
    vars.put("userId", Integer.toString(userId));
    vars.put("folderId", Long.toString(folderId));
    prepRequest("updateFolder", vars);

  }

  /**
   * Creates a folder and returns the server's id; localId lets the server link it to the device's
   * record.
   */
  int createFolder(int userId, String folderName, long localId) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("name", folderName);
    vars.put("userId", Integer.toString(userId));
    vars.put("localId", Long.toString(localId));
    WebSyncResponse response = prepRequest("createFolder", vars);
    return Integer.parseInt(response.simpleResultValues.get("folderId"));
  }

  /**
   * Uploads a new card with its metadata and optional photo and reports the server id. cardIsNew
   * tells whether the server made a new card, and defaults to true when the reply does not say.
   */
  CreateCardData createCard(int userId, long localId, long folderId, String folderName, Date timestamp, String info, String appVer, String edition, String ocrVer, int rotation, Date creationTimestamp,
      int linkedinStatus, String notes, boolean firstSide, long otherSideId, InputStream photoData, int manualStatus, String sugarId, int sugarType, long zohoId, int zohoType, List<Long> otherFolderIds)
          throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("userId", Integer.toString(userId));
    vars.put("localId", Long.toString(localId));
    vars.put("webFolderId", Long.toString(folderId));
    vars.put("folderName", folderName);
    vars.put("timestamp", Integer.toString((int) (timestamp.getTime() / 1000L)));
    vars.put("info", info);
    vars.put("app_version", appVer);
    vars.put("edition", edition);
    vars.put("ocr_version", ocrVer);
    vars.put("rotate_count", Integer.toString(rotation));
    vars.put("create_timestamp", Integer.toString((int) (creationTimestamp.getTime() / 1000L)));
    vars.put("linkedin_status", Integer.toString(linkedinStatus));
    vars.put("notes", notes);
    vars.put("is_first_side", firstSide ? "1" : "0");
    vars.put("other_side_web_id", Long.toString(otherSideId));
    vars.put("manualStatus", Integer.toString(manualStatus));
    // manualPosition is 0 when manualStatus is 0, and otherwise the current epoch second.
    vars.put("manualPosition", Integer.toString(createManualTimestamp(manualStatus)));
    // The first optional id/type pair is sent only when its id is non-null, and the second only
    // when its id is positive.
    if (sugarId != null) {
      vars.put("sugar_id", sugarId);
      vars.put("sugar_type", Integer.toString(sugarType));
    }
    if (zohoId > 0) {
      vars.put("zoho_id", Long.toString(zohoId));
      vars.put("zoho_type", Integer.toString(zohoType));
    }
    // The extra folder ids are joined with commas and no trailing comma: [3, 7, 9] becomes
    // "3,7,9", and an empty list sends an empty string.
    StringBuilder otherFolders = new StringBuilder();
    for (int i = 0; i < otherFolderIds.size(); i++) {
      otherFolders.append(otherFolderIds.get(i));
      if (i < otherFolderIds.size() - 1) {
        otherFolders.append(",");
      }
    }
    vars.put("otherFolders", otherFolders.toString());

    WebSyncResponse response = prepRequest("createCard", vars, photoData);
    CreateCardData createCardData = new CreateCardData();
    createCardData.cardIsNew = true;

    // Any nonzero cardIsNew value counts as new.
    if (response.simpleResultValues.containsKey("cardIsNew")) {
      int cardIsNew = Integer.parseInt(response.simpleResultValues.get("cardIsNew"));
      createCardData.cardIsNew = cardIsNew != 0;
    }

    String cardId = response.simpleResultValues.get("cardId");
    // The id is parsed as an int and stored in the long field.
    createCardData.cardId = Integer.parseInt(cardId);
    return createCardData;
  }

  /**
   * Same fields as createCard, but it targets an existing cardId instead of a localId. jpgData,
   * when non-null, takes the photo upload path. It returns the card id from the reply.
   */
  int updateCard(int userId, long cardId, long webFolderId, String folderName, Date timestamp, String info, String appVer, String edition, String ocrVer,
      int rotation,
      Date creationTimestamp, int linkedinStatus, String notes, boolean firstSide, long otherSideId, InputStream jpgData, int manualStatus, String sugarId, int sugarType, long zohoId, int zohoType, List<Long> otherFolderIds)
          throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("userId", Integer.toString(userId));
    vars.put("cardId", Long.toString(cardId));
    vars.put("webFolderId", Long.toString(webFolderId));
    vars.put("folderName", folderName);
    vars.put("timestamp", Integer.toString((int) (timestamp.getTime() / 1000L)));
    vars.put("info", info);
    vars.put("app_version", appVer);
    vars.put("edition", edition);
    vars.put("ocr_version", ocrVer);
    vars.put("rotate_count", Integer.toString(rotation));
    vars.put("create_timestamp", Integer.toString((int) (creationTimestamp.getTime() / 1000L)));
    vars.put("linkedin_status", Integer.toString(linkedinStatus));
    vars.put("notes", notes);
    vars.put("is_first_side", firstSide ? "1" : "0");
    vars.put("other_side_web_id", Long.toString(otherSideId));
    vars.put("manualStatus", Integer.toString(manualStatus));
    vars.put("manualPosition", Integer.toString(createManualTimestamp(manualStatus)));
    if (sugarId != null) {
      vars.put("sugar_id", sugarId);
      vars.put("sugar_type", Integer.toString(sugarType));
    }
    if (zohoId > 0) {
      vars.put("zoho_id", Long.toString(zohoId));
      vars.put("zoho_type", Integer.toString(zohoType));
    }
    StringBuilder otherFolders = new StringBuilder();
    for (int i = 0; i < otherFolderIds.size(); i++) {
      otherFolders.append(otherFolderIds.get(i));
      if (i < otherFolderIds.size() - 1) {
        otherFolders.append(",");
      }
    }
    vars.put("otherFolders", otherFolders.toString());

    WebSyncResponse response = prepRequest("updateCard", vars, jpgData);
    String returnCardId = response.simpleResultValues.get("cardId");
    return Integer.parseInt(returnCardId);
  }

  /**
   * Uploads one recognized item per call. isLastItem marks the final item of a card's upload, and
   * the server's itemId is returned.
   */
  int createItem(int userId, long cardId, String item, int type, String label, String rects, int count, float confidence, boolean userSaved, int position, int block, int line, int column,
      boolean lastItem) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("userId", Integer.toString(userId));
    vars.put("cardId", Long.toString(cardId));
    vars.put("value", item);
    vars.put("type", Integer.toString(type));
    vars.put("label", label);
    vars.put("rects", rects);
    vars.put("count", Integer.toString(count));
    vars.put("confidence", Float.toString(confidence));
    vars.put("userSaved", userSaved ? "1" : "0");
    vars.put("position", Integer.toString(position));
    vars.put("block", Integer.toString(block));
    vars.put("line", Integer.toString(line));
    vars.put("column", Integer.toString(column));

    vars.put("isLastItem", lastItem ? "1" : "0");
    WebSyncResponse response = prepRequest("createItem", vars);
    String returnCardId = response.simpleResultValues.get("itemId");
    return Integer.parseInt(returnCardId);
  }

  /**
   * Removes all items of a card on the server, as when a card's items are replaced.
   */
  void deleteAllItems(int userId, long cardId) throws WebSyncException {
    Map<String, String> vars = new HashMap<String, String>();
    vars.put("userId", Integer.toString(userId));
    vars.put("cardId", Long.toString(cardId));
    prepRequest("deleteAllItems", vars);
  }

  /**
   * Zero is false and any other integer is true. Missing, repeated or empty tags give null, and
   * non-numeric text throws NumberFormatException.
   */
  private Boolean getValueAsBoolean(Element el, String tag) {
    Integer value = getValueAsInt(el, tag);
    if (value == null) {
      return null;
    }
    return value != 0;
  }

  /**
   * The tag holds epoch seconds: "1000" becomes a Date of 1,000,000 ms. Missing or empty tags give
   * null.
   */
  private Date getValueAsDate(Element el, String tag) {
    Integer value = getValueAsInt(el, tag);
    if (value == null) {
      return null;
    }
    return new Date(value * 1000L);
  }

  /**
   * Unlike getValueAsInt, blank or whitespace-only text gives 0.0f rather than null; only a
   * missing or repeated tag gives null.
   */
  private Float getValueAsFloat(Element el, String tag) {
    String text = getValueAsString(el, tag);
    if (text == null) {
      return null;
    }
    text = text.trim();
    if (text.length() == 0) {
      return 0.0f;
    }
    return Float.parseFloat(text);
  }

  /**
   * Empty text gives null, but whitespace is not trimmed, so " " throws NumberFormatException.
   */
  private Integer getValueAsInt(Element el, String tag) {
    String text = getValueAsString(el, tag);
    if (text == null) {
      return null;
    }
    if ("".equals(text)) {
      return null;
    }

    return Integer.parseInt(text);
  }

  /**
   * Same rules as getValueAsInt, but the value is parsed as a long.
   */
  private Long getValueAsLong(Element el, String tag) {
    String text = getValueAsString(el, tag);
    if (text == null) {
      return null;
    }
    if (text.equals("")) {
      return null;
    }
    return Long.parseLong(text);
  }

  /**
   * Splits on commas with no trimming: "4,9" gives [4, 9], while "4, 9" throws
   * NumberFormatException. A missing or empty tag gives null rather than an empty list.
   */
  private List<Long> getValueAsLongList(Element el, String tag) {
    List<Long> retList;
    String text = getValueAsString(el, tag);

    if (text == null || text.length() == 0) {
      retList = null;
    }
    else {
      retList = new ArrayList<Long>();
      String[] items = text.split(",");
      for (String item : items) {
        long val = Long.parseLong(item);
        retList.add(val);

      }
    }
    return retList;
  }

  /**
   * The value is 0 when manualStatus is 0, and otherwise the current time in epoch seconds,
   * truncated to int.
   */
  private int createManualTimestamp(int manualStatus) {
    if (manualStatus == 0) {
      return 0;
    }
    return (int) (new Date().getTime() / 1000);
  }

}

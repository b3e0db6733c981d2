/*
 * Builds an HTTP Digest retry for a connection whose response carried a "WWW-Authenticate: Digest"
 * challenge. Credentials come from the URL's user info, and splitAuthFields parses the challenge.
 * MD5 digests, hex-encoded by bytesToHexString, form the response, and a fresh connection to the
 * same URL gets the Authorization header. The caller sends that request; null means there were no
 * credentials, no Digest challenge, or a failure along the way.
 */
package de.tordeza.http;

import android.text.TextUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;

public class HttpURLConnectionExt {

  private static final String HEX_LOOKUP = "0123456789abcdef";

  // The new connection does not carry over cookies of fromConn; copy them if needed.
  public static HttpURLConnection applyDigestAuthentication(HttpURLConnection fromConn) {
    String authInfo = fromConn.getURL().getUserInfo();
    if (authInfo == null) {
      return null;
    }
    String[] authParts = authInfo.split(":", 2);
    String authUser = authParts[0];
    String authPass = authParts[1];
    // Reading a response header makes fromConn connect if it hasn't, so fromConn should be the
    // request that received the challenge.
    String authHeader = fromConn.getHeaderField("WWW-Authenticate");
    // Make sure the authentication is "Digest"
    // BasicLine:
    // WWW-Authenticate: Digest realm="iPhoneServer", nonce="843ecafb", algorithm=MD5, qop="auth"
    if (authHeader != null && authHeader.startsWith("Digest ")) {
      HashMap<String, String> fields = splitAuthFields(authHeader.substring(7));
      try {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.reset();
        String HA1 = TextUtils.join(":", new Object[] {authUser, fields.get("realm"), authPass});
        // HA1 is the hex MD5 of user:realm:password.
        HA1 = bytesToHexString(md5.digest(HA1.getBytes("ISO-8859-1")));
        md5.reset();
        // The digest uri is the request-URI: path and query, "/" for an empty path.
        String uri = fromConn.getURL().getFile();
        if (!uri.startsWith("/")) {
          uri = "/" + uri;
        }
        // HA2 uses fromConn's method, so the new request must be sent with the same method for the
        // server's check to match.
        String HA2 = TextUtils.join(":", new Object[] {fromConn.getRequestMethod(), uri});
        HA2 = bytesToHexString(md5.digest(HA2.getBytes("ISO-8859-1")));
        md5.reset();
        // If you qop header,
        // HA1:nonce:nc:cnonce:qop:HA2
        // Otherwise,
        // HA1:nonce:HA2
        String qop = fields.get("qop");
        // For example, qop="auth,auth-int" splits into auth and auth-int, so qopAuth is true.
        // qop="auth-int" alone falls back to the HA1:nonce:HA2 form.
        boolean qopAuth = qop != null && Arrays.asList(qop.split("\\s*,\\s*")).contains("auth");
        // Eight random bytes give a 16-character cnonce. nc stays 00000001 because each header
        // built here is used for one request.
        byte[] cnonceBytes = new byte[8];
        new SecureRandom().nextBytes(cnonceBytes);
        String cnonce = bytesToHexString(cnonceBytes);

        String response = qopAuth
            ? TextUtils.join(":", new Object[] {HA1, fields.get("nonce"), "00000001", cnonce, "auth", HA2})
            : TextUtils.join(":", new Object[] {HA1, fields.get("nonce"), HA2});
        response = bytesToHexString(md5.digest(response.getBytes("ISO-8859-1")));
        StringBuilder probeReqHeader = new StringBuilder(128)
                .append("Digest ")
                // The username,realm,nonce,uri,response are quoted in one pair
                .append("username").append("=\"").append(authUser).append("\",")
                .append("realm").append("=\"").append(fields.get("realm")).append("\",")
                .append("nonce").append("=\"").append(fields.get("nonce")).append("\",")
                .append("uri").append("=\"").append(uri).append("\",")
                .append("response").append("=\"").append(response).append("\"");
        // The qop, nc and cnonce parameters are added only when the response was hashed with them.
        if (qopAuth) {
          probeReqHeader.append(",qop=auth,nc=00000001,cnonce=\"").append(cnonce).append("\"");
        }
        try {
          // openConnection does not connect, so the caller can still set the method and other
          // properties.
          HttpURLConnection newConn = (HttpURLConnection) fromConn.getURL().openConnection();
          newConn.addRequestProperty("Authorization", probeReqHeader.toString());
          return newConn;
        } catch (IOException e) {
          // Ignored.
        }
      } catch (NoSuchAlgorithmException e) {
        // Ignored.
      } catch (UnsupportedEncodingException e) {
        // Ignored.
      }
    }
    return null;
  }

  /**
   * Splits on the commas outside quotes, so a quoted list such as qop="auth,auth-int" stays one
   * value. A field without "=" throws an index error.
   */
  private static HashMap<String, String> splitAuthFields(String authFields) {
    HashMap<String, String> map = new HashMap<String, String>();
    // A comma splits only when an even number of quotes follows it to the end. In realm="x",
    // qop="a,b", the inner comma has one quote after it and stays part of the value.
    for (String field : authFields.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
      field = field.trim();
      if (field.equals("")) {
        continue;
      }
      // Limit 2 keeps any "=" inside a value, as in base64 nonces.
      String[] keyValue = field.split("=", 2);
      // Remove the starting and tailing quotes
      map.put(keyValue[0].replaceAll("^[\"\t ]+", "").replaceAll("[\"\t ]+$", ""),
          keyValue[1].replaceAll("^[\"\t ]+", "").replaceAll("[\"\t ]+$", ""));
    }
    return map;
  }

  private static String bytesToHexString(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      // For the byte -1 (0xFF), 0xF0 >> 4 is 15, giving "f", and the low nibble is also "f",
      // giving "ff". The byte 0x3A gives "3a".
      sb.append(HEX_LOOKUP.charAt((bytes[i] & 0xF0) >> 4));
      sb.append(HEX_LOOKUP.charAt((bytes[i] & 0x0F) >> 0));
    }
    return sb.toString();
  }

}

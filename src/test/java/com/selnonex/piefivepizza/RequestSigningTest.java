/*
 * Checks the request-signing helpers against digests computed here with the JDK. Util.getMD5 must
 * match MessageDigest MD5 as lowercase hex of the UTF-8 text. Requests must send x-pch-digest, an
 * HMAC-SHA256 keyed with BuildConfig.SECRET_KEY over the path and query they send plus the body,
 * and x-pch-hash, the MD5 of the secret key followed by the epoch value.
 */
package com.selnonex.piefivepizza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.volley.Request;
import com.galberia.application.GalberiaApplication;
import com.galberia.models.Version_Notes;
import com.galberia.requests.GalberiaRequest;
import com.galberia.requests.VersionRequest;
import com.galberia.utilities.Util;

import org.junit.Test;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The x-pch-digest / x-pch-hash signing of loyalty requests, checked against digests computed here. */
public class RequestSigningTest extends AppTestBase {

	/**
	 * A fixed epoch makes the expected digests reproducible.
	 */
	private static final String EPOCH = "1700000000123";

	@Test
	public void md5IsTheLowerCaseHexOfTheUtf8Text() throws Exception {
		// The empty text's digest holds a 0x00 byte, which must still give two hex digits.
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Util.getMD5(""));
		// The inputs cover the secret key followed by the epoch and a non-ASCII text, so the UTF-8
		// encoding is checked too.
		for (String text : new String[] { BuildConfig.SECRET_KEY + EPOCH, "pizza \u00fcber alles" }) {
			assertEquals(hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))), Util.getMD5(text));
		}
	}

	@Test
	public void requestsSignThePathAndQueryTheySendPlusTheBody() throws Exception {
		GalberiaApplication app = GalberiaApplication.getAppliation();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("user[first_name]", "J\u00f6rg & Co");
		GalberiaRequest post = new GalberiaRequest(Request.Method.PUT, app.getEndPoint("/api/v1/users"), EPOCH, params, null, null);
		Map<String, String> headers = post.getHeaders();
		// getFile gives the path plus the query, which is the part of the URL the digest covers.
		String sent = new URL(post.getUrl()).getFile();
		assertTrue(sent, sent.startsWith("/api/v1/users?client=" + BuildConfig.CLIENT_ID + "&hash=" + EPOCH));
		// The digest input is the sent path and query followed by the body decoded as UTF-8.
		assertEquals(hmac(sent + new String(post.getBody(), StandardCharsets.UTF_8)), headers.get("x-pch-digest"));
		assertEquals(md5(BuildConfig.SECRET_KEY + EPOCH), headers.get("x-pch-hash"));

		// The version check signs its full URL: the digest still covers the path and query it sends, with no body.
		VersionRequest<Version_Notes> get = new VersionRequest<Version_Notes>(app, null, null, EPOCH);
		// A VersionRequest carries no body, so its digest covers only the path and query, the same
		// as getXPCHSignature with a null body.
		assertEquals(hmac(new URL(get.getUrl()).getFile()), get.getHeaders().get("x-pch-digest"));
		assertEquals(hmac(new URL(get.getUrl()).getFile()), Util.getXPCHSignature(new URL(get.getUrl()).getFile(), null));
	}

	private static String hmac(String message) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(BuildConfig.SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
		return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
	}

	private static String md5(String text) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes) {
			// Masking after the shift handles negative bytes: 0xff gives 15 and 15, so "ff". Each
			// byte yields exactly two lowercase digits, keeping the leading zero: 0x0a gives "0a".
			out.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return out.toString();
	}
}

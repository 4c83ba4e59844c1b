/*
 * Builds a NetworkOperation from the provider's properties (method, submit values, time-out,
 * content type, body, headers), adds an Authorization header and hands the operation to
 * WebService. Any exception while building or signing is logged and sent to the handler as message
 * 1 with the exception. For OAuth 1.0a, signature runs scribe with SigningApi, whose
 * HmacSha1SignatureService computes the HMAC-SHA1, and copies the resulting Authorization header
 * back onto the operation.
 */
package com.dalrilio.viz.dataproviders;

import android.util.Base64;
import android.util.Log;

import com.dalrilio.viz.BackgroundHandler;
import com.dalrilio.viz.network.NetworkOperation;
import com.dalrilio.viz.network.WebService;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.scribe.builder.ServiceBuilder;
import org.scribe.builder.api.DefaultApi10a;
import org.scribe.exceptions.OAuthSignatureException;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;
import org.scribe.services.SignatureService;
import org.scribe.utils.OAuthEncoder;

/**
 * Sends a provider's request with OAuth: auth-method OAUTH2 adds "Authorization: Bearer" with the
 * oauth-token property; OAUTH signs the request as OAuth 1.0a (HMAC-SHA1) from the
 * oauth-consumer-key, oauth-consumer-secret, oauth-token and oauth-token-secret properties.
 */
public class RFOAuth {

	protected static final String TAG = "RFOAuth";

	public RFOAuth(RFDataProvider provider) {
	}

	public void oAuthFromProperties(RFDataProvider provider, String authMethod, String httpAddr, String method, BackgroundHandler handler) {
		// balanced by the decrement when the response has been handled
		provider.getLoadView().incrementActionRefreshCount(provider.getId(), "dataprovider execute" + provider.hashCode());
		try {
			boolean fUsePatch = method.equalsIgnoreCase("patch");
			boolean fUsePost = method.equalsIgnoreCase("post");
			boolean fUsePut = method.equalsIgnoreCase("put");
			// GET, DELETE and any other method without a body carry the submit values in the URL,
			// while POST, PUT and PATCH send them as form values further down.
			if (!fUsePost && !fUsePut && !fUsePatch) {
				httpAddr = provider.addSubmitValues(httpAddr);
			}
			// time-out-interval is given in seconds, so "30" gives 30000 ms, and a value that does
			// not parse keeps the 15-second default.
			int timeOutInterval = 15000;
			try {
				timeOutInterval = Integer.parseInt(provider.getStringProperty("time-out-interval", "15")) * 1000;
			} catch (Exception ex) {
			}
			NetworkOperation operation = new NetworkOperation(httpAddr, null, null, timeOutInterval, handler);
			if (fUsePost) {
				operation.usePost();
			} else if (fUsePut) {
				operation.usePut();
			} else if (fUsePatch) {
				operation.usePatch();
			} else if (method.equalsIgnoreCase("delete")) {
				operation.useDelete();
			}
			// The form values have to be added before signing, because signature reads them back
			// from the operation.
			if (fUsePost || fUsePut || fUsePatch) {
				provider.getPostSubmitValues(operation);
			}
			operation.setContentType(provider.getStringProperty("content-type", null));
			operation.setBody(provider.getStringProperty("http-body", null));
			provider.setRequestHeaders(operation);

			String token = provider.getStringProperty("oauth-token", "");
			if (authMethod.equals("OAUTH2")) {
				operation.addRequestHeader("Authorization", "Bearer " + token);
			} else {
				// The signature is computed last, since it reads the final method, URL and form
				// values from the operation.
				operation.addRequestHeader("Authorization", signature(provider, operation, token));
			}
			WebService.makeRequest(operation);
		} catch (Exception ex) {
			Log.e(TAG, "OAuth request failed for " + httpAddr + ": " + ex);
			handler.sendMessage(1, ex);
		}
	}

	/**
	 * The OAuth 1.0a Authorization header for the operation as it will be sent. PATCH, which this
	 * scribe version has no verb for, is signed as POST.
	 */
	protected String signature(RFDataProvider provider, NetworkOperation operation, String token) {
		OAuthService service = new ServiceBuilder().provider(new SigningApi())
				.apiKey(provider.getStringProperty("oauth-consumer-key", ""))
				.apiSecret(provider.getStringProperty("oauth-consumer-secret", "")).build();
		String method = operation.getMethod();
		// Verb.valueOf throws for a method name scribe does not know, and the exception ends in
		// the caller's catch, which reports the failure to the handler.
		OAuthRequest request = new OAuthRequest(method.equals("PATCH") ? Verb.POST : Verb.valueOf(method), operation.getUrl());
		// The form values enter the signature base string as body parameters.
		for (String[] value : operation.getFormValues()) {
			request.addBodyParameter(value[0], value[1]);
		}
		service.signRequest(new Token(token, provider.getStringProperty("oauth-token-secret", "")), request);
		// scribe's signRequest puts the OAuth parameters, the signature among them, into the
		// request's Authorization header, which is read back from there.
		return request.getHeaders().get("Authorization");
	}

	/**
	 * Only signs requests: the token endpoints are not used.
	 */
	protected static class SigningApi extends DefaultApi10a {
		@Override
		public String getRequestTokenEndpoint() {
			// These endpoints are never contacted, so they return empty strings.
			return "";
		}

		@Override
		public String getAccessTokenEndpoint() {
			return "";
		}

		@Override
		public String getAuthorizationUrl(Token requestToken) {
			return "";
		}

		@Override
		public SignatureService getSignatureService() {
			return new HmacSha1SignatureService();
		}
	}

	/**
	 * HMAC-SHA1 through android.util.Base64, as scribe's own Base64 encoder needs javax.xml.bind or
	 * commons-codec.
	 */
	protected static class HmacSha1SignatureService implements SignatureService {
		@Override
		public String getSignature(String baseString, String apiSecret, String tokenSecret) {
			try {
				// The HMAC key is the consumer secret and the token secret, each percent-encoded,
				// joined by '&'.
				String key = OAuthEncoder.encode(apiSecret) + '&' + OAuthEncoder.encode(tokenSecret);
				Mac mac = Mac.getInstance("HmacSHA1");
				mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
				// NO_WRAP keeps line breaks out of the signature that goes into the header.
				return Base64.encodeToString(mac.doFinal(baseString.getBytes("UTF-8")), Base64.NO_WRAP);
			} catch (Exception ex) {
				throw new OAuthSignatureException(baseString, ex);
			}
		}

		@Override
		public String getSignatureMethod() {
			return "HMAC-SHA1";
		}
	}
}

/*
 * Serves URLs of the ida-step scheme by generating their content locally instead of fetching it. A
 * URL whose path is update-policy.xml and that has a fragment produces an update-policy XML
 * document. That document maps every pattern to an update URL on the services host, with the
 * escaped fragment appended. connect classifies the URL once and rejects any other form with
 * MalformedURLException. getInputStream connects first, so classification always happens before
 * the document is built.
 */
package net.quarafen.ida_step.installation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.osgi.service.url.AbstractURLStreamHandlerService;

public class IdaStepProtocolHandler extends AbstractURLStreamHandlerService {

	public static final String PROTOCOL = "ida-step";
	
	public IdaStepProtocolHandler() {
	}
	
	@Override
	public URLConnection openConnection(URL url) throws IOException {
		return new IdaStepConnection(url);
	}
	
	private static class IdaStepConnection extends URLConnection {
		
		/**
		 * Zero, the field's default, means unrecognized; connect sets this value only for the
		 * update-policy form.
		 */
		private static final int TYPE_UPDATE_POLICY = 1;
		
		private static final byte[] UPDATE_POLICY_HEAD_BYTES;
		private static final byte[] UPDATE_POLICY_TAIL_BYTES;
		
		static {
			try {
				// The head ends inside the url attribute's opening quote and the tail closes it,
				// so whatever goes between must be attribute-escaped.
				UPDATE_POLICY_HEAD_BYTES = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update-policy>\n\t<url-map pattern=\"*\"\n\t\turl=\"https://services.vendor.example/update/".getBytes("UTF-8");
				UPDATE_POLICY_TAIL_BYTES = "\"/>\n</update-policy>".getBytes("UTF-8");
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}
		}
		
		private int type;
		
		private IdaStepConnection(URL url) {
			super(url);
		}

		@Override
		public void connect() throws IOException {
			// Repeated calls do nothing once a URL is accepted; a rejected URL leaves connected
			// false and throws again on each call.
			if (connected) {
				return;
			}
			String path = url.getPath();
			if ("update-policy.xml".equals(path) && url.getRef() != null) {
				type = TYPE_UPDATE_POLICY;
			}
			if (type == 0) {
				throw new MalformedURLException("Unrecognized url: " + url);
			}
			connected = true;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			switch (type) {
			case TYPE_UPDATE_POLICY:
				return getUpdatePolicyInputStream();
			default:
				return super.getInputStream();
			}
		}
		
		private InputStream getUpdatePolicyInputStream() throws IOException {
			// the reference goes into an XML attribute value, so escape it
			String escapedRef = url.getRef().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
			// Encoded as UTF-8 to match the encoding declared in the head and used for the head
			// and tail bytes.
			byte[] ref = escapedRef.getBytes("UTF-8");
			// Sized exactly as head + fragment + tail. For example, a fragment "a&b" escapes to
			// "a&amp;b", which is 7 bytes between head and tail.
			byte[] updatePolicyBytes = new byte[UPDATE_POLICY_HEAD_BYTES.length + ref.length + UPDATE_POLICY_TAIL_BYTES.length];
			System.arraycopy(UPDATE_POLICY_HEAD_BYTES, 0, updatePolicyBytes, 0, UPDATE_POLICY_HEAD_BYTES.length);
			System.arraycopy(ref, 0, updatePolicyBytes, UPDATE_POLICY_HEAD_BYTES.length, ref.length);
			System.arraycopy(UPDATE_POLICY_TAIL_BYTES, 0, updatePolicyBytes, UPDATE_POLICY_HEAD_BYTES.length + ref.length, UPDATE_POLICY_TAIL_BYTES.length);
			return new ByteArrayInputStream(updatePolicyBytes);
		}

	}

}

/*
 * Four switches, set before createProxy, decide what each new proxy gets: a logging feature, TLS
 * parameters on the HTTP conduit, session cookies, and a username token on outgoing messages. The
 * switches are read only while a proxy is being made, so changing them affects only proxies made
 * afterwards. closeConnection destroys the CXF client behind a proxy this adapter made.
 */
package com.selretec.common.proxy;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.xml.ws.BindingProvider;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.ext.logging.event.LogEvent;
import org.apache.cxf.ext.logging.event.LogEventSender;
import org.apache.cxf.ext.logging.event.LogMessageFormatter;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.wss4j.common.ConfigurationConstants;
import org.apache.wss4j.common.WSS4JConstants;
import org.apache.wss4j.common.ext.WSPasswordCallback;

/**
 * JAX-WS clients made with CXF.
 */
public class CXFAdapter implements CommAdapter {

	private static final Log log = LogFactory.getLog(CXFAdapter.class);

	private boolean loggingOn;
	private boolean sslCertIgnoranceOn;
	private boolean usernameTokenSecurityOn;
	private boolean cookieFeatureOn;

	@Override
	public void setLoggingOn(boolean on) {
		loggingOn = on;
	}

	@Override
	public void setSslCertIgnoranceOn(boolean on) {
		sslCertIgnoranceOn = on;
	}

	@Override
	public void setUsernameTokenSecurityOn(boolean on) {
		usernameTokenSecurityOn = on;
	}

	@Override
	public void setCookieFeatureOn(boolean on) {
		cookieFeatureOn = on;
	}

	@Override
	public <T> T createProxy(Class<T> contract, String endpointAddress, ServerCredentials credentials) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(contract);
		factory.setAddress(endpointAddress);
		if (loggingOn) {
			LoggingFeature logging = new LoggingFeature();
			// Masks Password elements in logged messages, so the username token's password is
			// hidden in the log.
			logging.addSensitiveElementNames(Collections.singleton("Password"));
			// Sends each formatted exchange to this class's commons-logging log at info level
			// instead of the feature's default sink.
			logging.setSender(new LogEventSender() {
				@Override
				public void send(LogEvent event) {
					log.info(LogMessageFormatter.format(event));
				}
			});
			// Features must be on the factory before create() so they are applied to the client it
			// builds.
			factory.getFeatures().add(logging);
		}
		// create returns an untyped proxy, and the cast checks it against the contract.
		T port = contract.cast(factory.create());
		// The CXF client behind the proxy holds the conduit and the interceptor chain that the
		// later switches change.
		Client client = ClientProxy.getClient(port);
		if (sslCertIgnoranceOn) {
			TLSClientParameters tls = new TLSClientParameters();
			tls.setDisableCNCheck(true);
			tls.setTrustManagers(new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} });
			((HTTPConduit) client.getConduit()).setTlsClientParameters(tls);
		}
		// SESSION_MAINTAIN_PROPERTY makes the proxy keep the cookies the server sets and send them
		// back, so all calls through this proxy share one server session.
		if (cookieFeatureOn) {
			((BindingProvider) port).getRequestContext().put(BindingProvider.SESSION_MAINTAIN_PROPERTY, Boolean.TRUE);
		}
		if (usernameTokenSecurityOn) {
			// The interceptor adds a WS-Security username token, built from the credentials, to
			// every outgoing message.
			client.getOutInterceptors().add(new WSS4JOutInterceptor(usernameTokenProperties(credentials)));
		}
		return port;
	}

	private static Map<String, Object> usernameTokenProperties(ServerCredentials credentials) {
		String user = credentials.getUserName();
		if (credentials.getDomain() != null && !credentials.getDomain().isEmpty()) {
			user = credentials.getDomain() + "\\" + user;
		}
		final String password = credentials.getPassword();
		Map<String, Object> properties = new HashMap<String, Object>();
		properties.put(ConfigurationConstants.ACTION, ConfigurationConstants.USERNAME_TOKEN);
		properties.put(ConfigurationConstants.USER, user);
		properties.put(ConfigurationConstants.PASSWORD_TYPE, WSS4JConstants.PW_TEXT);
		// WSS4J asks for the password through this callback, and the callback gives every request
		// the same password captured above.
		properties.put(ConfigurationConstants.PW_CALLBACK_REF, new CallbackHandler() {
			@Override
			public void handle(Callback[] callbacks) throws IOException {
				for (Callback callback : callbacks) {
					((WSPasswordCallback) callback).setPassword(password);
				}
			}
		});
		return properties;
	}

	@Override
	public void closeConnection(Object port) {
		// Shuts down the client behind the proxy, releasing its conduit.
		ClientProxy.getClient(port).destroy();
	}
}

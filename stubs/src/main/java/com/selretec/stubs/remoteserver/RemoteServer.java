/*
 * Stand-in for the remote server: publishes the metaservice, management service, replication
 * engine, system-state service and job manager contracts of one or more machines, each on port
 * 6325 of its own loopback address, over http and https on the same port. Requests over https
 * must carry the machine's user and password in a username token; each address's certificate is
 * made at its first start.
 */
package com.selretec.stubs.remoteserver;

import com.doubletake.common.contract.managmentservice.IManagementService;
import com.doubletake.core.contract.systemstateoperations.CoreSystemState;
import com.doubletake.internal.contract.coreengineoperations.CoreEngine;
import com.doubletake.jobs.contract.jobmanageroperations.IJobManager;
import com.doubletake.services.contract.metaserviceoperations.IMetaservice;

import contract.jobs.doubletake.IJobManagerPrivate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.interceptor.AbstractSoapInterceptor;
import org.apache.cxf.jaxws.JAXWSMethodInvoker;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.service.invoker.Factory;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngine;
import org.apache.cxf.transport.http_jetty.JettyHTTPServerEngineFactory;
import org.apache.cxf.ws.security.SecurityConstants;
import org.apache.cxf.ws.security.wss4j.WSS4JInInterceptor;
import org.apache.wss4j.common.ConfigurationConstants;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.DetectorConnectionFactory;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class RemoteServer {

	private static final Log log = LogFactory.getLog(RemoteServer.class);

	private static final int PORT = 6325;
	private static final Class<?>[] CONTRACTS = { IMetaservice.class, IManagementService.class, CoreEngine.class,
			CoreSystemState.class, IJobManager.class, IJobManagerPrivate.class };

	private static final String KEYSTORE_PASSWORD = UUID.randomUUID().toString();

	private static final Map<String, RemoteMachine> machines = new ConcurrentHashMap<String, RemoteMachine>();
	private static final Object calls = new Object();
	private static Server jetty;
	private static final Map<String, File> keyStores = new HashMap<String, File>();

	private final String address;
	private final ServerConnector connector;

	private RemoteServer(String address, ServerConnector connector) {
		this.address = address;
		this.connector = connector;
	}

	/**
	 * Arguments: address, user, password and machine file, once for each machine to play.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0 || args.length % 4 != 0) {
			System.err.println("usage: RemoteServer address user password machine-file [address user password machine-file]...");
			System.exit(2);
		}
		for (int i = 0; i < args.length; i += 4) {
			start(args[i], args[i + 1], args[i + 2], new File(args[i + 3]));
		}
		jetty.join();
	}

	public static synchronized RemoteServer start(String address, String userName, String password, File machineFile)
			throws Exception {
		RemoteMachine machine = new RemoteMachine(address, userName, password, MachineDescription.read(machineFile));
		if (jetty == null) {
			jetty = publish(address);
		}
		// each address its own certificate, made for that address
		File keyStore = keyStores.get(address);
		if (keyStore == null) {
			keyStore = makeCertificate(address);
			keyStores.put(address, keyStore);
		}
		// one for each connector: a connector that stops stops its own
		SslContextFactory.Server sslContextFactory = new SslContextFactory.Server();
		sslContextFactory.setKeyStorePath(keyStore.getPath());
		sslContextFactory.setKeyStorePassword(KEYSTORE_PASSWORD);
		sslContextFactory.setKeyStoreType("PKCS12");
		HttpConfiguration httpConfiguration = new HttpConfiguration();
		httpConfiguration.addCustomizer(new SecureRequestCustomizer());
		HttpConnectionFactory http = new HttpConnectionFactory(httpConfiguration);
		SslConnectionFactory ssl = new SslConnectionFactory(sslContextFactory, http.getProtocol());
		ServerConnector connector = new ServerConnector(jetty, new DetectorConnectionFactory(ssl), http);
		connector.setHost(address);
		connector.setPort(PORT);
		jetty.addConnector(connector);
		connector.start();
		machines.put(address, machine);
		log.info("Remote server " + machine.getServerInfo().getName() + " listens on " + address + ":" + PORT);
		return new RemoteServer(address, connector);
	}

	public void stop() throws Exception {
		synchronized (RemoteServer.class) {
			machines.remove(address);
			connector.stop();
			jetty.removeConnector(connector);
		}
	}

	static RemoteMachine machineAt(String address) {
		return machines.get(address);
	}

	static Collection<RemoteMachine> machines() {
		return machines.values();
	}

	private static File makeCertificate(String address) throws IOException, InterruptedException {
		File directory = Files.createTempDirectory("remote-server").toFile();
		directory.deleteOnExit();
		File keystore = new File(directory, "server.p12");
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=" + address, "-ext", "SAN=ip:" + address, "-storetype", "PKCS12",
				"-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
				.redirectErrorStream(true).start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool could not make the certificate");
		}
		keystore.deleteOnExit();
		return keystore;
	}

	/**
	 * Every contract is published once for all machines; each call goes to the machine whose
	 * address the request came in on. The connector that the transport opened is swapped for
	 * the per-address ones that take http and https.
	 */
	private static Server publish(String address) throws Exception {
		Bus bus = BusFactory.getDefaultBus();
		JAXWSMethodInvoker invoker = new JAXWSMethodInvoker(new Factory() {
			@Override
			public Object create(Exchange exchange) {
				RemoteMachine machine = machines.get(localAddress(exchange.getInMessage()));
				if (machine == null) {
					throw new IllegalStateException("No machine is played at this address");
				}
				return machine;
			}

			@Override
			public void release(Exchange exchange, Object machine) {
			}
		}) {
			@Override
			public Object invoke(Exchange exchange, Object o) {
				synchronized (calls) {
					return super.invoke(exchange, o);
				}
			}
		};
		for (Class<?> contract : CONTRACTS) {
			JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
			factory.setBus(bus);
			factory.setServiceClass(contract);
			factory.setAddress("http://" + address + ":" + PORT + "/" + contract.getSimpleName());
			factory.setInvoker(invoker);
			if (contract != IMetaservice.class) {
				factory.getInInterceptors().add(new UsernameTokenCheck());
			}
			factory.create();
		}
		JettyHTTPServerEngine engine = bus.getExtension(JettyHTTPServerEngineFactory.class).retrieveJettyHTTPServerEngine(PORT);
		Connector opened = engine.getConnector();
		opened.stop();
		engine.getServer().removeConnector(opened);
		return engine.getServer();
	}

	private static String localAddress(Message message) {
		return ((HttpServletRequest) message.get(AbstractHTTPDestination.HTTP_REQUEST)).getLocalAddr();
	}

	/**
	 * Over https the username token must name the machine's user and password; over http no
	 * login is asked, as of the local engine on the loopback address.
	 */
	private static class UsernameTokenCheck extends AbstractSoapInterceptor {

		private static final Set<QName> SECURITY_HEADERS = new WSS4JInInterceptor().getUnderstoodHeaders();

		UsernameTokenCheck() {
			super(Phase.PRE_PROTOCOL);
		}

		@Override
		public Set<QName> getUnderstoodHeaders() {
			return SECURITY_HEADERS;
		}

		@Override
		public void handleMessage(SoapMessage message) {
			if (!((HttpServletRequest) message.get(AbstractHTTPDestination.HTTP_REQUEST)).isSecure()) {
				return;
			}
			final RemoteMachine machine = machines.get(localAddress(message));
			Map<String, Object> properties = new HashMap<String, Object>();
			properties.put(ConfigurationConstants.ACTION, ConfigurationConstants.USERNAME_TOKEN);
			properties.put(ConfigurationConstants.PW_CALLBACK_REF, new CallbackHandler() {
				@Override
				public void handle(Callback[] callbacks) {
					for (Callback callback : callbacks) {
						WSPasswordCallback passwordCallback = (WSPasswordCallback) callback;
						if (machine != null && machine.isUser(passwordCallback.getIdentifier())) {
							passwordCallback.setPassword(machine.getPassword());
						}
					}
				}
			});
			message.put(SecurityConstants.RETURN_SECURITY_ERROR, Boolean.TRUE);
			new WSS4JInInterceptor(properties).handleMessage(message);
		}
	}
}

/*
 * Startup runs in two steps: main refuses to go on after an unfinished restore, then start builds
 * and starts the embedded Tomcat and returns it, and main blocks on the server until it stops.
 * start reads conf/server.xml twice, once through SDInstallUtil for the web port and once as a DOM
 * for the Connector attributes and Valves. It sets the canonical server.home system property
 * before anything else, so later code in the same JVM sees the absolute path.
 */
package com.adventnet.mspdesk.server;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.Valve;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.IntrospectionUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

/**
 * The program's start: runs the web application of the server home (webapp, with its
 * WEB-INF/web.xml, and the home's custom pages, where it has them, under /custom) in an embedded Tomcat, on the web port of conf/server.xml, with the
 * attributes of its Connector and the Valves it names; not while a restore of the database is
 * incomplete (ResourcesUtil.isRestoreComplete).
 */
public class ServerStart {

	private static Logger logger = Logger.getLogger(ServerStart.class.getName());

	/**
	 * Exits with status 1 before any port is opened, so nothing serves requests against a
	 * half-restored database.
	 */
	public static void main(String[] args) throws Exception {
		if (!ResourcesUtil.isRestoreComplete()) {
			logger.log(Level.SEVERE, "A restore of the database is not complete (conf/restorestatus.txt): the server is not started");
			System.exit(1);
		}
		// Without -Dserver.home the home is the directory "server" under the current working
		// directory.
		Tomcat tomcat = start(System.getProperty("server.home", "server"));
		tomcat.getServer().await();
	}

	public static Tomcat start(String serverHomePath) throws Exception {
		File serverHome = new File(serverHomePath).getCanonicalFile();
		// Written back in canonical form, so a relative value such as ".." becomes absolute for
		// everything that reads the property later.
		System.setProperty("server.home", serverHome.getPath());
		String serverXml = serverHome + File.separator + "conf" + File.separator + "server.xml";
		int port = SDInstallUtil.getWebServerPort(serverXml);
		Document doc = SecurityUtil.getDocumentBuilder().parse(new File(serverXml));

		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(new File(serverHome, "work").getPath());
		Connector connector = new Connector("HTTP/1.1");
		connector.setPort(port);
		NodeList connectors = doc.getElementsByTagName("Connector");
		for (int i = 0; i < connectors.getLength(); i++) {
			Element element = (Element) connectors.item(i);
			// Matches the port attribute as text, so "8080" matches port 8080 but " 8080" does
			// not; if several Connectors match, their attributes are applied in document order and
			// later ones win.
			if (Integer.toString(port).equals(element.getAttribute("port"))) {
				NamedNodeMap attributes = element.getAttributes();
				for (int j = 0; j < attributes.getLength(); j++) {
					String name = attributes.item(j).getNodeName();
					// The port is already set, and the protocol is fixed to HTTP/1.1 by the
					// constructor, so neither may be overwritten here.
					if (!"port".equals(name) && !"protocol".equals(name)) {
						IntrospectionUtils.setProperty(connector, name, attributes.item(j).getNodeValue());
					}
				}
			}
		}
		tomcat.setConnector(connector);
		// Takes every Valve element anywhere in the file, whatever it is nested under, and adds it
		// to the host pipeline; each class needs a public no-argument constructor, or start throws
		// and the server does not come up.
		NodeList valves = doc.getElementsByTagName("Valve");
		for (int i = 0; i < valves.getLength(); i++) {
			String className = ((Element) valves.item(i)).getAttribute("className");
			tomcat.getHost().getPipeline().addValve((Valve) Class.forName(className).getDeclaredConstructor().newInstance());
		}
		tomcat.addWebapp("", new File(serverHome, "webapp").getPath());
		if (new File(serverHome, "custom").isDirectory()) {
			tomcat.addWebapp("/custom", new File(serverHome, "custom").getPath());
		}
		tomcat.start();
		// getLocalPort after start reports the port the connector actually bound.
		logger.log(Level.INFO, "Server started on port {0}", connector.getLocalPort());
		return tomcat;
	}
}

// Stand-in for the engine's log configurator: reads and writes the log configuration XML file.
package com.sap.engine.services.log_configurator.admin;

import com.sap.engine.lib.logging.descriptors.LogConfiguration;
import com.sap.engine.lib.logging.descriptors.LogControllerDescriptor;
import com.sap.engine.lib.logging.descriptors.LogDestinationDescriptor;
import com.sap.engine.lib.logging.descriptors.LogFormatterDescriptor;
import com.sap.tc.logging.Severity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The file's layout (attributes that are not given keep the descriptors' defaults; severities are
 * names such as INFO or numbers; association is public, private or local):
 *
 * <pre>
 * &lt;log-configuration&gt;
 *   &lt;formatters&gt;
 *     &lt;formatter name="F" type="TraceFormatter" pattern="%d [%t] %10s %m"/&gt;
 *   &lt;/formatters&gt;
 *   &lt;destinations&gt;
 *     &lt;destination name="D" type="FileLog" pattern="./log/x.trc" encoding="UTF-8"
 *                  limit="10000000" count="10" effective-severity="ALL"&gt;
 *       &lt;formatter-ref name="F"/&gt;   (or a formatter of its own: &lt;formatter type=".." pattern=".."/&gt;)
 *     &lt;/destination&gt;
 *   &lt;/destinations&gt;
 *   &lt;controllers&gt;
 *     &lt;controller name="/SMDlogger/System" effective-severity="INFO" min-severity="ALL"
 *                 max-severity="NONE" bundle-name=".."&gt;
 *       &lt;destination-ref name="D" association="public"/&gt;
 *     &lt;/controller&gt;
 *   &lt;/controllers&gt;
 * &lt;/log-configuration&gt;
 * </pre>
 */
public class LogXMLParser {

	private static final String ROOT = "log-configuration";
	private static final String[] ASSOCIATIONS = { "public", "private", "local" };

	/**
	 * Reads a configuration and closes the stream. A file that is not such a configuration fails
	 * with an IllegalArgumentException that says why.
	 */
	public LogConfiguration parse(InputStream in) {
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			f.setExpandEntityReferences(false);
			DocumentBuilder b = f.newDocumentBuilder();
			doc = b.parse(in);
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot read the log configuration: " + e, e);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// read already
			}
		}
		Element root = doc.getDocumentElement();
		if (!ROOT.equals(root.getTagName()))
			throw new IllegalArgumentException("Not a log configuration: the root element is <" + root.getTagName() + ">");

		LogConfiguration conf = new LogConfiguration();
		Map<String, LogFormatterDescriptor> formatters = new HashMap<String, LogFormatterDescriptor>();
		for (Element e : children(child(root, "formatters"), "formatter")) {
			LogFormatterDescriptor fd = readFormatter(e);
			conf.addLogFormatter(fd);
			if (fd.getName() != null)
				formatters.put(fd.getName(), fd);
		}

		Map<String, LogDestinationDescriptor> destinations = new HashMap<String, LogDestinationDescriptor>();
		for (Element e : children(child(root, "destinations"), "destination")) {
			LogDestinationDescriptor dd = new LogDestinationDescriptor();
			dd.setName(required(e, "name"));
			dd.setType(required(e, "type"));
			dd.setPattern(attr(e, "pattern"));
			dd.setEncoding(attr(e, "encoding"));
			if (attr(e, "limit") != null)
				dd.setLimit(number(e, "limit"));
			if (attr(e, "count") != null)
				dd.setCount(number(e, "count"));
			if (attr(e, "effective-severity") != null)
				dd.setEffectiveSeverity(severity(e, "effective-severity"));
			Element ref = child(e, "formatter-ref");
			Element own = child(e, "formatter");
			if (ref != null) {
				String name = required(ref, "name");
				dd.setFormatter(formatters.get(name));
				if (dd.getFormatter() == null)
					throw new IllegalArgumentException("Destination " + dd.getName() + " names an unknown formatter " + name);
			} else if (own != null) {
				dd.setFormatter(readFormatter(own));
			}
			conf.addLogDestination(dd);
			destinations.put(dd.getName(), dd);
		}

		for (Element e : children(child(root, "controllers"), "controller")) {
			LogControllerDescriptor cd = new LogControllerDescriptor();
			cd.setName(required(e, "name"));
			if (attr(e, "effective-severity") != null)
				cd.setEffectiveSeverity(severity(e, "effective-severity"));
			if (attr(e, "min-severity") != null)
				cd.setMinSeverity(severity(e, "min-severity"));
			if (attr(e, "max-severity") != null)
				cd.setMaxSeverity(severity(e, "max-severity"));
			cd.setBundleName(attr(e, "bundle-name"));
			for (Element r : children(e, "destination-ref")) {
				String name = required(r, "name");
				LogDestinationDescriptor dd = destinations.get(name);
				if (dd == null)
					throw new IllegalArgumentException("Controller " + cd.getName() + " names an unknown destination " + name);
				cd.addDestination(dd, association(r));
			}
			conf.addLogController(cd);
		}
		return conf;
	}

	/**
	 * Writes the configuration in the layout parse reads. Destinations that controllers use but
	 * the configuration does not list are written too; a destination's formatter that the
	 * configuration does not list (by name) is written inside the destination.
	 */
	public static void writeToXml(OutputStream out, LogConfiguration conf, boolean closeStream) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(ROOT);
			doc.appendChild(root);

			Element fs = add(root, "formatters");
			Map<String, LogFormatterDescriptor> formatters = new HashMap<String, LogFormatterDescriptor>();
			LogFormatterDescriptor[] fds = conf.getLogFormatters();
			for (int i = 0; i < fds.length; i++) {
				writeFormatter(add(fs, "formatter"), fds[i]);
				if (fds[i].getName() != null)
					formatters.put(fds[i].getName(), fds[i]);
			}

			List<LogDestinationDescriptor> dests = new ArrayList<LogDestinationDescriptor>();
			LogDestinationDescriptor[] listed = conf.getLogDestinations();
			for (int i = 0; i < listed.length; i++)
				addDestination(dests, listed[i]);
			LogControllerDescriptor[] cds = conf.getLogControllers();
			for (int i = 0; i < cds.length; i++) {
				LogDestinationDescriptor[] used = cds[i].getDestinations();
				for (int j = 0; j < used.length; j++)
					addDestination(dests, used[j]);
			}

			Element ds = add(root, "destinations");
			for (LogDestinationDescriptor dd : dests) {
				Element e = add(ds, "destination");
				set(e, "name", dd.getName());
				set(e, "type", dd.getType());
				set(e, "pattern", dd.getPattern());
				set(e, "encoding", dd.getEncoding());
				set(e, "limit", String.valueOf(dd.getLimit()));
				set(e, "count", String.valueOf(dd.getCount()));
				set(e, "effective-severity", Severity.toString(dd.getEffectiveSeverityInt()));
				LogFormatterDescriptor fd = dd.getFormatter();
				if (fd != null) {
					if (fd.getName() != null && formatters.get(fd.getName()) == fd)
						set(add(e, "formatter-ref"), "name", fd.getName());
					else
						writeFormatter(add(e, "formatter"), fd);
				}
			}

			Element cs = add(root, "controllers");
			for (int i = 0; i < cds.length; i++) {
				LogControllerDescriptor cd = cds[i];
				Element e = add(cs, "controller");
				set(e, "name", cd.getName());
				if (cd.getEffectiveSeverityInt() >= 0)
					set(e, "effective-severity", Severity.toString(cd.getEffectiveSeverityInt()));
				set(e, "min-severity", Severity.toString(cd.getMinSeverityInt()));
				set(e, "max-severity", Severity.toString(cd.getMaxSeverityInt()));
				set(e, "bundle-name", cd.getBundleName());
				LogDestinationDescriptor[] used = cd.getDestinations();
				for (int j = 0; j < used.length; j++) {
					Element r = add(e, "destination-ref");
					set(r, "name", used[j].getName());
					byte type = cd.getAssociationType(used[j]);
					set(r, "association", type >= 0 && type < ASSOCIATIONS.length ? ASSOCIATIONS[type] : String.valueOf(type));
				}
			}

			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			t.transform(new DOMSource(doc), new StreamResult(out));
			out.flush();
			if (closeStream)
				out.close();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot write the log configuration: " + e, e);
		}
	}

	private static void addDestination(List<LogDestinationDescriptor> dests, LogDestinationDescriptor dd) {
		if (dd.getName() == null)
			throw new IllegalArgumentException("A log destination has no name");
		for (LogDestinationDescriptor d : dests) {
			if (d == dd || d.getName().equals(dd.getName()))
				return;
		}
		dests.add(dd);
	}

	private static LogFormatterDescriptor readFormatter(Element e) {
		LogFormatterDescriptor fd = new LogFormatterDescriptor();
		fd.setName(attr(e, "name"));
		fd.setType(required(e, "type"));
		fd.setPattern(attr(e, "pattern"));
		return fd;
	}

	private static void writeFormatter(Element e, LogFormatterDescriptor fd) {
		set(e, "name", fd.getName());
		set(e, "type", fd.getType());
		set(e, "pattern", fd.getPattern());
	}

	private static Element add(Element parent, String tag) {
		Element e = parent.getOwnerDocument().createElement(tag);
		parent.appendChild(e);
		return e;
	}

	private static void set(Element e, String name, String value) {
		if (value != null)
			e.setAttribute(name, value);
	}

	private static Element child(Element parent, String tag) {
		List<Element> l = children(parent, tag);
		return l.isEmpty() ? null : l.get(0);
	}

	private static List<Element> children(Element parent, String tag) {
		List<Element> result = new ArrayList<Element>();
		if (parent == null)
			return result;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && tag.equals(((Element) n).getTagName()))
				result.add((Element) n);
		}
		return result;
	}

	private static String attr(Element e, String name) {
		String v = e.getAttribute(name);
		return v.length() == 0 ? null : v;
	}

	private static String required(Element e, String name) {
		String v = attr(e, name);
		if (v == null)
			throw new IllegalArgumentException("<" + e.getTagName() + "> without " + name);
		return v;
	}

	private static int number(Element e, String name) {
		try {
			return Integer.parseInt(attr(e, name).trim());
		} catch (NumberFormatException x) {
			throw new IllegalArgumentException("<" + e.getTagName() + "> " + name + " is not a number: " + attr(e, name));
		}
	}

	private static int severity(Element e, String name) {
		return Severity.parse(attr(e, name));
	}

	private static byte association(Element r) {
		String v = attr(r, "association");
		if (v == null)
			return 0;
		for (byte i = 0; i < ASSOCIATIONS.length; i++) {
			if (ASSOCIATIONS[i].equalsIgnoreCase(v))
				return i;
		}
		return (byte) number(r, "association");
	}
}

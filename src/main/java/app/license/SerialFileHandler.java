package app.license;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.crypto.CipherUtil;
import app.datetime.DateUtils;
import app.xml.XmlExporter;
import app.xml2.XmlElement;
import app.xml2.XmlNode;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * The Elzab/Sunmi registration files. load reads a device list (sunmi_elzab.xml or
 * sunmi_vendor.xml), and isValid tells whether this device's id is on it, as an element value or
 * an attribute value. The device's own file (&lt;deviceId&gt;.xml) keeps one "registration" entry
 * per registration: encrypt takes over the entries of the file as downloaded, if there is one,
 * and adds one for now, encrypted with the given key; save writes them under a "device" root that
 * names the device and the key set by setKey.
 */
final class SerialFileHandler {

	private final String deviceId;
	private XmlElement deviceList = null;
	private final List<String> registrations = new ArrayList<>();
	private String key = "";

	SerialFileHandler(String deviceId) {
		this.deviceId = deviceId;
	}

	void load(File file) throws Exception {
		deviceList = read(file);
	}

	boolean isValid() {
		return deviceList != null && contains(deviceList);
	}

	void encrypt(File file, String key) throws Exception {
		registrations.clear();
		if (file.exists()) {
			for (XmlNode child : read(file).getChildren())
				if (child.getName().equals("registration"))
					registrations.add(child.getValue());
		}
		String stamp = deviceId + " " + DateUtils.now().format2("yyyy-MM-dd HH:mm");
		registrations.add(CipherUtil.encryptString(true, key, deviceId, stamp.getBytes("UTF-8"), false));
	}

	void setKey(String key) {
		this.key = key;
	}

	void save(File file) throws Exception {
		XmlElement root = new XmlElement("device", "");
		root.addAttribute("deviceId", deviceId);
		root.addAttribute("key", key);
		for (String registration : registrations)
			root.createChild("registration", registration);

		try (OutputStream fos = new FileOutputStream(file, false)) {
			new XmlExporter().write(root, fos, "UTF-8");
		}
	}

	private boolean contains(XmlNode element) {
		if (element.getValue() != null && deviceId.equals(element.getValue().trim()))
			return true;
		Attributes attributes = element.getAttributes();
		for (int i = 0; attributes != null && i < attributes.getLength(); ++i)
			if (deviceId.equals(attributes.getValue(i)))
				return true;
		for (XmlNode child : element.getChildren())
			if (contains(child))
				return true;
		return false;
	}

	private static XmlElement read(File file) throws Exception {
		// The same XmlPull SAX2 driver as AppXmlFile.
		System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
		XmlExporter xmlExporter = new XmlExporter();
		XMLReader xmlReader = XMLReaderFactory.createXMLReader();
		xmlReader.setContentHandler(xmlExporter);
		xmlReader.setErrorHandler(xmlExporter);
		try (InputStream fis = new FileInputStream(file)) {
			xmlReader.parse(new InputSource(fis));
		}
		return (XmlElement) xmlExporter.getRoot();
	}
}

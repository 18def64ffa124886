/*
 * Keeps an in-memory XML tree of applications and the devices registered to each, loaded from a
 * file and written back by save. The constructor parses the file with a SAX reader whose handler
 * builds the tree, or starts an empty root when no file is given. checkAvailability finds the
 * application element whose name equals appName, adds it when absent, and decides whether the
 * device is known, may join under the licence limit, or is refused, setting deviceCount on the
 * way. addDevice and updateDeviceDate then change device elements of that application, and save
 * serializes the whole root as UTF-8.
 */
package app.license;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;

import app.logging.Logger;
import app.xml.XmlExporter;
import app.xml2.XmlElement;
import app.xml2.XmlNode;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class AppXmlFile {
	/**
	 * Root whose children are application elements; every other method reads or replaces those
	 * children.
	 */
	private XmlElement xmlRoot = null;
	private String appName = null;
	/**
	 * Set only by checkAvailability on UPDATE_DEVICE and NEW_DEVICE; NEW_APP and NOT_ALLOWED leave
	 * the previous value, initially 0.
	 */
	private int deviceCount = 0;
    private final Logger logger;

    AppXmlFile(File xmlFile, String appName, Logger logger) {
		this.appName = appName;
        this.logger = logger;

		if(xmlFile == null){
			this.xmlRoot = new XmlElement("android", "");
		}
		else{
	   	    // This is a JVM-wide system property, so it also chooses the driver for any reader
	   	    // that XMLReaderFactory creates later in the process.
	   	    System.setProperty("org.xml.sax.driver","org.xmlpull.v1.sax2.Driver");
			XmlExporter xmlExporter = null;
			InputStream fis = null;
			XMLReader xmlReader = null;
			xmlExporter = new XmlExporter();

			try{
                xmlReader = XMLReaderFactory.createXMLReader();
				// The exporter gets both content and error events, so it builds the tree and also
				// sees parse errors.
				xmlReader.setContentHandler(xmlExporter);
		        xmlReader.setErrorHandler(xmlExporter);
                fis = new FileInputStream(xmlFile);
    			xmlReader.parse(new InputSource(fis));


                // Once parse returns, the exporter holds the tree it built; its root is cast to
                // XmlElement.
                this.xmlRoot = (XmlElement) xmlExporter.getRoot();
            }catch(Exception e){
                // Any failure is only logged: a missing file, malformed XML or a failed cast.
                // Returning leaves xmlRoot null, and the finally block still closes the stream.
                Log.d("TAppSerializationXMLFile", e.toString());
                return;
            }finally {
                if (fis != null) {
                    try {
                        fis.close();
                    }catch (IOException ignored) {}
                }
            }
		}
	}

    /**
     * Appends a device element with the five given attributes to every application element named
     * appName. Nothing is added when none matches. Existing deviceId values are not checked, so
     * calling it for a registered device adds a second element with that id.
     */
    public void addDevice(String deviceID, String deviceInfo, String deviceNumber, String data_utworzenia, String data_aktualizacji){
		//Przejść do elementu zawierającego nazwę aplikacji w jej atrybucie
		XmlElement[] applicationsArray = (XmlElement[]) xmlRoot.getChildren();
		
		for(int i = 0; i < applicationsArray.length; i++){
			if(applicationsArray[i].getAttributes().getValue("name").equals(this.appName)){
				//jeżeli to ta aplikacja to do tego elementu dołączamy kolejny dla danego stanowiska
				XmlElement newDevice = new XmlElement("device", "");
                newDevice.addAttribute("deviceId", deviceID);
                newDevice.addAttribute("deviceInfo", deviceInfo);
                newDevice.addAttribute("deviceNumber", deviceNumber);
                newDevice.addAttribute("created", data_utworzenia);
                newDevice.addAttribute("lastUpdate", data_aktualizacji);

				applicationsArray[i].addChild(newDevice);
				// Stores the array back on the root after one of its elements gained a child.
				xmlRoot.setChildren(applicationsArray);
			}
		}
	}

    /**
     * Decides how a device may use the licence for appName; a limit of -1 means no limit. Example:
     * an application with 3 children and an unknown id gives NOT_ALLOWED with limit 3, but
     * NEW_DEVICE with limit 5, and deviceCount becomes 4. On NEW_APP only the application element
     * is added; adding the device itself is left to addDevice.
     */
    public AvailabilityResult checkAvailability(String deviceID, int liczba_stanowisk_lic) {
        AppXmlFile.AvailabilityResult result;
        XmlNode foundDevice = null;

        XmlElement[] rootChildren = (XmlElement[]) xmlRoot.getChildren();

        // Przejść do węzła zawierającego nazwę danej aplikacji jako atrybut
        XmlElement app = null;
        for (XmlElement node : rootChildren) {
            XmlElement element = node;

            // Only children named "application" qualify; since the loop does not break, the last
            // matching element wins when several share the name.
            if (element.getName().equals("application") && element.getAttributes().getValue("name").equals(this.appName)) {
                // znaleźliśmy listę stanowisk tej aplikacji
                app = element;
            }
        }

        if (null == app) {
            // pierwsze uruchomienie danej aplikacji (a raczej zapisanie danych w pliku xml)
            // dodajemy aplikację
            XmlElement newApplication = new XmlElement("application", "");
            newApplication.addAttribute("name", this.appName);
            xmlRoot.addChild(newApplication);

            result = AvailabilityResult.NEW_APP;
        } else {
            // devices.length counts every child of the application, not just those named device,
            // and this is the number compared with the limit.
            XmlElement devices[] = (XmlElement[]) app.getChildren();

            // Przeszukać listę dostępnych stanowisk pod kątem wywołania aplikacji z tego samego stanowiska co dotychczas
            for (XmlNode node : devices) {
                XmlNode device = node;

                if (device.getName().equals("device") && device.getAttributes().getValue("deviceId").equals(deviceID)) {
                    // Znaleziono urządzenie o podanym deviceID podłaczonej licencji
                    foundDevice = device;
                    break;
                }
            }

            if (foundDevice != null) {
                // Aplikacja została wywołana ze stanowiska już podłączonego pod licencję
                this.deviceCount = devices.length;
                Log.d("checkAvailability", "device: " + foundDevice.getAttributes().getValue("deviceInfo"));

                result = AvailabilityResult.UPDATE_DEVICE;
            } else {
                if (liczba_stanowisk_lic == -1) {
                    // podłączenie nowego stanowiska
                    deviceCount = devices.length + 1;
                    Log.d("checkAvailability", "new device");
                    result = AvailabilityResult.NEW_DEVICE;
                } else {
                    // sprawdzenie, czy limit licencji został wyczerpany
                    if (devices.length < liczba_stanowisk_lic) {
                        // podłączenie nowego stanowiska licencji
                        deviceCount = devices.length + 1;
                        Log.d("checkAvailability", "new device");
                        result = AvailabilityResult.NEW_DEVICE;
                    } else {
                        // nie podłączono do struktury xml i wyczerpano dozwoloną liczbę stanowisk
                        result = AvailabilityResult.NOT_ALLOWED;
                    }
                }
            }
        }
		
		return result;
	}
	
	/**
	 * Replaces the file's contents (append is false) with the whole tree in UTF-8. Any failure is
	 * logged and rethrown as a plain Exception whose message includes the cause's text.
	 */
	public void save(File pathName) throws Exception{
		XmlExporter xmlExporter;
		XmlElement childrenArray = this.xmlRoot;
		
		xmlExporter = new XmlExporter();
		OutputStream fos;
		
		try {
			fos = new FileOutputStream(pathName, false);
			xmlExporter.write(childrenArray, fos, "UTF-8");
			fos.close();
		}catch (Exception e) {
            logger.log(Level.SEVERE, e.getMessage(), e);
			throw new Exception("Błąd zapisu pliku xml " + e.toString());
		}

	}

	public int getDeviceCount(){
		return deviceCount;  // liczba urządzeń, które obsługuje dana licencja dla danej aplikacji
	}

    /**
     * Replaces each device of appName's application whose deviceId matches with a new element. The
     * new element copies deviceInfo, deviceNumber and created and takes the given lastUpdate, so
     * only these five attributes survive. An unknown id changes nothing.
     */
    public void updateDeviceDate(String deviceID, String data_aktualizacji) {
        XmlElement[] applicationsArray = (XmlElement[]) this.xmlRoot.getChildren();

        for (int i = 0; i < applicationsArray.length; ++i) {
            if (applicationsArray[i].getAttributes().getValue("name").equals(this.appName)) {
                XmlElement[] devicesArray = (XmlElement[]) applicationsArray[i].getChildren();
                for (int j = 0; j < devicesArray.length; ++j) {
                    if (devicesArray[j].getAttributes().getValue("deviceId").equals(deviceID)) {
                        XmlElement newDevice = new XmlElement("device", "");
                        newDevice.addAttribute("deviceId", deviceID);
                        newDevice.addAttribute("deviceInfo", devicesArray[j].getAttributes().getValue("deviceInfo"));
                        newDevice.addAttribute("deviceNumber", devicesArray[j].getAttributes().getValue("deviceNumber"));
                        newDevice.addAttribute("created", devicesArray[j].getAttributes().getValue("created"));
                        newDevice.addAttribute("lastUpdate", data_aktualizacji);

                        devicesArray[j] = newDevice;

                        // The modified arrays are written back to both the application element and
                        // the root.
                        applicationsArray[i].setChildren(devicesArray);
                        this.xmlRoot.setChildren(applicationsArray);

                    }
                }
            }
        }
    }

    /**
     * Outcomes of checkAvailability: NEW_APP when the application element was just added,
     * UPDATE_DEVICE for a registered device, NEW_DEVICE when a new device fits under the limit,
     * and NOT_ALLOWED once the limit is reached.
     */
    public enum AvailabilityResult {
        NEW_DEVICE, NEW_APP, UPDATE_DEVICE, NOT_ALLOWED
    }
}

/*
 * Manages the client license XML file in the app files directory. It can seed that file from a
 * bundled asset, read module names from it, and rewrite it from module lists sent by the server.
 * updateClientLicense groups the server entries by version and writes one file per version: the
 * installed version goes straight to the main license file, and every other version goes to a
 * versioned side file. moveTempLicFile later renames the side file for a newly installed version
 * onto the main license. readClientModuleNames parses the main file and returns an empty list if
 * parsing fails.
 */
package se.velrivio.core.licensing;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.velrivio.core.DependencyProviderBase;
import se.velrivio.core.log.LogBase;
import se.velrivio.core.log.LogItem;
import se.velrivio.core.log.LogLevel;
import se.velrivio.core.util.AssetHelper;

/**
 * Keeps the client license in "VelriVio.lic" under the app files directory. Licenses for versions
 * not yet installed wait beside it in "VelriVio.lic_v<version>".
 */
public class ClientLicensingHelper extends LicensingHelper {
	/**
	 * Tag returned by getLogId, which marks this helper's log entries.
	 */
	private final String logId = "PF_CLIENT_LIC";
	private final Context context;
	private final File licenseFile;

	public ClientLicensingHelper(Context context, LogBase log,
			DependencyProviderBase dependencyProvider, File tempLogFile) {
		super(log, dependencyProvider, tempLogFile);

		this.context = context;
		// The name of this file also serves as the asset name and as the prefix of the versioned
		// side files, so all three depend on this one name.
		this.licenseFile = new File(this.context.getFilesDir(), "VelriVio.lic");
	}

	@Override
	protected String getLogId() {
		return this.logId;
	}

	/**
	 * Copies the bundled asset only when no license file exists yet, so a license already written
	 * by updateClientLicense is kept. A failed copy is logged, not thrown.
	 */
	public void copyClientLicenseFromAssets() {
		if (!this.licenseFile.exists()) {
			if (AssetHelper.assetExist(this.context, this.licenseFile.getName())) {
				try {
					AssetHelper.copyAsset(this.context, this.licenseFile.getName(), this.licenseFile);
				} catch (IOException e) {
					writeLog("Error when reading " + this.licenseFile.getName() + " from assets", e);
				}
			}
		}
	}

	/**
	 * Returns true only when a side file for installedVersion exists and is renamed onto the main
	 * license. It returns false when there is no side file or the rename fails, and in both cases
	 * the old license stays in place.
	 */
	public boolean moveTempLicFile(String installedVersion) {
		boolean success = false;

		File installedLicFile = new File(this.context.getFilesDir(), versionedFileName(installedVersion));

		if (installedLicFile.exists()) {
			success = installedLicFile.renameTo(this.licenseFile);
			if (!success) {
				String errorMsg = String.format(
						"Failed to move %s file to %s, old client license will be used.",
						installedLicFile, this.licenseFile);
				this.writeLog(new LogItem(this.getName(), LogLevel.ERROR, this.getLogId(), "Error moving file", errorMsg));
			}
		}

		return success;
	}

	/**
	 * Every element named "module" anywhere in the document counts. Each of its children whose
	 * node name is "name", ignoring case, adds its text, so a module with two name children adds
	 * two entries.
	 */
	public List<String> readClientModuleNames() {
		List<String> moduleNames = new ArrayList<>();
		Document doc = this.loadLicenseDocument();
		if (doc != null) {
			NodeList modules = getModuleElements(doc);
			if (modules != null) {
				for (int moduleIndex = 0; moduleIndex < modules.getLength(); moduleIndex++) {
					NodeList moduleNode = modules.item(moduleIndex).getChildNodes();
					for (int propertyIndex = 0; propertyIndex < moduleNode.getLength(); propertyIndex++) {
						Node property = moduleNode.item(propertyIndex);
						if (property.getNodeName().compareToIgnoreCase("name") == 0) {
							moduleNames.add(property.getTextContent());
						}
					}
				}
			}
		}

		return moduleNames;
	}

	/**
	 * Example: entries for versions 2.0, 2.0 and 2.1 with installedVersion 2.0 write two modules
	 * to the main license and one module to the side file for 2.1. Each target file is written
	 * from scratch, not merged with its old content.
	 */
	public void updateClientLicense(List<ManagementFile> clientLicenseFromServer, String installedVersion) {
		// Create a list of all unique versions
		List<String> versions = new ArrayList<>();
		for (ManagementFile mgrFile : clientLicenseFromServer) {
			// Collects versions in the order they are first seen and skips duplicates.
			if (!versions.contains(mgrFile.Version)) {
				versions.add(mgrFile.Version);
			}
		}

		// Loop through client modules per version. We will have one list of
		// modules per version as well as one file per version.
		for (String version : versions) {
			List<ManagementFile> modulesForThisVersion = new ArrayList<>();
			for (ManagementFile mgrFile : clientLicenseFromServer) {
				if (mgrFile.Version.equals(version)) {
					modulesForThisVersion.add(mgrFile);
				}
			}

			if (modulesForThisVersion.size() > 0) {
				if (version.equals(installedVersion)) {
					writeLicenseModules(modulesForThisVersion, this.licenseFile);
				} else {
					String fileName = this.versionedFileName(version);
					writeLicenseModules(
							modulesForThisVersion,
							new File(this.context.getFilesDir(), fileName));
				}
			}
		}
	}

	/**
	 * For version "2.1" this gives "VelriVio.lic_v2.1".
	 */
	String versionedFileName(String version) {
		return this.licenseFile.getName() + "_v" + version;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void copyLicenseFile() {
		if (AssetHelper.assetExist(this.context, this.licenseFile.getName())) {
			try {
				AssetHelper.copyAsset(this.context, this.licenseFile.getName(), this.licenseFile);
			} catch (IOException e) {
				writeLog("Error when reading " + this.licenseFile.getName() + " from assets", e);
			}
		}
	}

	/**
	 * Logs and returns null on any setup, parse or read error, including a missing license file.
	 * Callers must treat null as having no license.
	 */
	private Document loadLicenseDocument() {
		Document doc = null;
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(this.licenseFile);
		} catch (ParserConfigurationException e) {
			writeLog("Exception when prepering parser", e);
		} catch (SAXException e) {
			writeLog("Exception parsing " + this.licenseFile.getName(), e);
		} catch (IOException e) {
			writeLog("Exception reading " + this.licenseFile.getName(), e);
		}
		return doc;
	}

	private NodeList getModuleElements(Document document) {
		NodeList moduleElements = null;
		if (document != null) {
			moduleElements = document.getElementsByTagName("module");
		}

		return moduleElements;
	}

	private void writeLicenseModules(List<ManagementFile> clientModulesFromServer, File licenseFile) {
		// Sort management files
		Collections.sort(clientModulesFromServer, new Comparator() {
			@Override
			public int compare(Object lhsObj, Object rhsObj) {
				return this.compareByOrderingIndex((ManagementFile) lhsObj, (ManagementFile) rhsObj);
			}

			public int compareByOrderingIndex(ManagementFile lhs, ManagementFile rhs) {
				return Integer.valueOf(lhs.OrderingIndex).compareTo(rhs.OrderingIndex);
			}
		});

		DocumentBuilderFactory docBuilderFactory;
		DocumentBuilder docBuilder;
		try {
			docBuilderFactory = DocumentBuilderFactory.newInstance();
			docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc = docBuilder.newDocument();

			// Builds a clientlicense root that holds one modules element. That element gets one
			// module per entry, each with a name child carrying the AssemblyName, which is the
			// shape readClientModuleNames reads back.
			Node clientLicense = doc.createElement("clientlicense");

			Node modules = doc.createElement("modules");
			for (ManagementFile clientModule : clientModulesFromServer) {
				Node module = doc.createElement("module");

				Element e = doc.createElement("name");
				e.appendChild(doc.createTextNode(clientModule.AssemblyName));
				module.appendChild(e);

				modules.appendChild(module);
			}

			clientLicense.appendChild(modules);
			doc.appendChild(clientLicense);

			writeDocument(doc, licenseFile);
		} catch (ParserConfigurationException e) {
			writeLog("Could not create xml document for " + licenseFile.getName(), e);
		}
	}

	/**
	 * Serializes the document to the file with indentation and without an XML declaration.
	 * Transformer errors are logged and not thrown.
	 */
	private void writeDocument(Document document, File file) {
		try {
			Transformer transformer;
			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			// Sets a three-space indent through the Apache-specific output key.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
			DOMSource source = new DOMSource(document);
			StreamResult result = new StreamResult(file);

			transformer.transform(source, result);
		} catch (TransformerException e) {
			writeLog("Could not write to " + file.getName(), e);
		}
	}
}

/*
 * Keeps settings in an XML file with an ApplicationSettings root, one element per module under it
 * and one text element per setting under that. initialize must run first: it loads the file, or
 * seeds it from a bundled asset or a default file, into an in-memory DOM that all reads and writes
 * share. A write finds the setting by an XPath path, updates or inserts it, then serializes the
 * whole document back to the file. Typed reads and writes convert through strings and delegate to
 * the String overloads.
 */
package se.velrivio.core.settings;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import se.velrivio.core.Application;
import se.velrivio.core.util.AssetHelper;
import se.velrivio.core.util.FileHelper;

public class SettingsXml extends SettingsBase {
	private static String fileExtension = ".settings";
	/**
	 * Base of the name given to a corrupt settings file that initialize moves aside; a number is
	 * inserted before the extension.
	 */
	private static String errorFileName = "VelriVio.error";
	/**
	 * Used both as the file name in the app's files directory and as the asset name looked up when
	 * seeding.
	 */
	private static String defaultSettingsFileName = "VelriVio" + fileExtension;

	private File settingsFile;
	private File defaultFile;
	private final Context context;
	/**
	 * Set false only by the package-private constructor, which is also the only one that supplies
	 * defaultFile; the others seed from assets instead.
	 */
	private boolean useAssets;
	/**
	 * Built by initialize and null until then, so reads and writes need initialize first.
	 */
	private Document document;

	private static final String rootTag = "ApplicationSettings";

	SettingsXml(Context context, File settingsFile, File defaultFile) {
		this.context = context;
		useAssets = false;
		this.defaultFile = defaultFile;
		this.settingsFile = settingsFile;
	}

	public SettingsXml(Context context, File settingsFile) {
		this.context = context;
		useAssets = true;
		this.settingsFile = settingsFile;
	}

	public SettingsXml(Context context) {
		this.context = context;
		useAssets = true;
		settingsFile = new File(this.context.getFilesDir(), defaultSettingsFileName);
	}

	@Deprecated
	public SettingsXml(File settingsFile) {
		context = Application.getInstance().getContext();
		useAssets = true;
		this.settingsFile = settingsFile;
	}

	/**
	 * Adds a setting element without checking whether one of that name exists. write calls it only
	 * after its XPath lookup found none, which keeps names unique within a module.
	 */
	private void insertSetting(String moduleName, String name, String value) {
		Element element;
		Node rootNode, moduleNode;

		rootNode = document.getElementsByTagName(rootTag).item(0);
		if (rootNode != null) {
			// Check if module node exists, if not then add it
			moduleNode = null;
			// Only direct element children of the root are matched, so an element with the
			// module's name nested deeper is not reused.
			for (Node child = rootNode.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(moduleName)) {
					moduleNode = child;
					break;
				}
			}
			if (moduleNode != null) {
				element = document.createElement(name);
				element.appendChild(document.createTextNode(value));
				moduleNode.appendChild(element);
			} else {
				moduleNode = document.createElement(moduleName);
				element = document.createElement(name);
				element.appendChild(document.createTextNode(value));

				moduleNode.appendChild(element);
				rootNode.appendChild(moduleNode);
			}
		} else {
			// An empty document has no root yet, so the root, module and setting are created
			// together and the root becomes the document element.
			rootNode = document.createElement(rootTag);
			moduleNode = document.createElement(moduleName);
			element = document.createElement(name);
			element.appendChild(document.createTextNode(value));
			moduleNode.appendChild(element);
			rootNode.appendChild(moduleNode);
			document.appendChild(rootNode);
		}
	}

	@Override
	public void write(String moduleName, String name, String value) throws WriteException {
		XPath xPath;
		Node node;
		Transformer transformer;

		try {
			xPath = XPathFactory.newInstance().newXPath();
			// The path is built from the names: module Ui and name Theme give
			// /ApplicationSettings/Ui/Theme, and the first matching node is used.
			node = (Node) xPath.evaluate("/" + rootTag + "/" + moduleName + "/" + name, document, XPathConstants.NODE);
			if (node != null) {
				node.setTextContent(value);
			} else {
				insertSetting(moduleName, name, value);
			}
			// The whole document is rewritten to settingsFile on every write, with three-space
			// indentation and no XML declaration.
			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "3");
			transformer.transform(new DOMSource(document), new StreamResult(settingsFile));
		} catch (TransformerException e) {
			throw new WriteException(e);
		} catch (XPathExpressionException e) {
			throw new WriteException(e);
		}
	}

	@Override
	public void write(String moduleName, String name, int value) throws WriteException {
		write(moduleName, name, Integer.toString(value));

	}

	@Override
	public void write(String moduleName, String name, boolean value) throws WriteException {
		write(moduleName, name, Boolean.toString(value));
	}

	@Override
	public void write(String moduleName, String name, double value) throws WriteException {
		write(moduleName, name, Double.toString(value));
	}

	@Override
	public void write(String moduleName, String name, Date value) throws WriteException {
		// Date.toString prints to whole seconds, so milliseconds are not kept; the Date read
		// overload parses this text back.
		write(moduleName, name, value.toString());
	}

	@Override
	public void write(String moduleName, String name, Object value) throws WriteException {
		write(moduleName, name, value.toString());
	}

	@Override
	public String read(String moduleName, String name, String defaultValue, boolean addIfNotExist) throws ReadException {
		Node node;
		XPath xPath;

		xPath = XPathFactory.newInstance().newXPath();
		try {
			node = (Node) xPath.evaluate("/" + rootTag + "/" + moduleName + "/" + name, document, XPathConstants.NODE);
			// When the setting is missing and addIfNotExist is true, the default is written and
			// saved to the file before it is returned. Otherwise it is returned without touching
			// the document.
			if (node != null)
				defaultValue = node.getTextContent();
			else if (addIfNotExist)
				write(moduleName, name, defaultValue);

			return defaultValue;
		} catch (XPathExpressionException e) {
			throw new ReadException(e);
		} catch (WriteException e) {
			// Failures from that write are wrapped again, so callers of read only see
			// ReadException.
			throw new ReadException(e);
		}
	}

	@Override
	public int read(String moduleName, String name, int defaultValue, boolean addIfNotExist) throws ReadException {
		// A stored text that isn't a valid int, such as "abc", makes parseInt throw
		// NumberFormatException, which is not wrapped in ReadException.
		return Integer.parseInt(read(moduleName, name, Integer.toString(defaultValue), addIfNotExist));
	}

	@Override
	public boolean read(String moduleName, String name, boolean defaultValue, boolean addIfNotExist) throws ReadException {
		// parseBoolean yields true only for "true" in any letter case, so stored text such as
		// "yes" reads as false.
		return Boolean.parseBoolean(read(moduleName, name, Boolean.toString(defaultValue), addIfNotExist));
	}

	@Override
	public double read(String moduleName, String name, double defaultValue, boolean addIfNotExist) throws ReadException {
		return Double.parseDouble(read(moduleName, name, Double.toString(defaultValue), addIfNotExist));
	}

	@Override
	public Date read(String moduleName, String name, Date defaultValue, boolean addIfNotExist) throws ReadException {
		return new Date(Date.parse(read(moduleName, name, defaultValue.toString(), addIfNotExist)));
	}

	@Override
	public Object read(String moduleName, String name, Object defaultValue, boolean addIfNotExist) throws ReadException {
		// The result is the stored String, not an object of the default's type.
		return read(moduleName, name, defaultValue.toString(), addIfNotExist);
	}

	@Override
	public Map<String, String> readAll(String moduleName) {
		Map<String, String> moduleSettings;
		Node module, settingNode;
		NodeList settingArray;

		moduleSettings = new HashMap<String, String>();

		if (document.getElementsByTagName(rootTag).item(0) != null) {
			// getElementsByTagName searches the whole document, so the first element named
			// moduleName in document order is taken, wherever it sits.
			module = document.getElementsByTagName(moduleName).item(0);
			if (module != null) {
				settingArray = module.getChildNodes();
				for (int i = 0; i < settingArray.getLength(); i++) {
					settingNode = settingArray.item(i);
					// Text nodes such as indentation whitespace are skipped. If a name repeats,
					// the later element's text replaces the earlier one in the map.
					if (settingNode.getNodeType() == Node.ELEMENT_NODE) {
						moduleSettings.put(settingNode.getNodeName(), settingNode.getTextContent());
					}
				}
			}
		}
		return moduleSettings;
	}

	@Override
	public void initialize() throws Exception {
		DocumentBuilderFactory dbFactory;
		DocumentBuilder dBuilder;
		boolean fileExists;

		dbFactory = DocumentBuilderFactory.newInstance();
		dBuilder = dbFactory.newDocumentBuilder();

		fileExists = false;
		try {
			fileExists = settingsFile.exists();
			if (fileExists)
				document = parseFile(dBuilder, settingsFile);
		} catch (SAXException e) {
			// Corrupt settings file: move it aside and fall back to defaults
			fileExists = false;
			// The unreadable file is renamed within its own directory to a name that
			// FileHelper.generateUniqueFileName derives from the VelriVio.error%d.settings
			// pattern. It is then treated as absent. An IOException from reading is not caught and
			// leaves initialize.
			String newFileName = FileHelper.generateUniqueFileName(FileHelper.stripFileNameFromPath(settingsFile.getPath()) + File.separator, errorFileName + "%d" + fileExtension);
			FileHelper.renameFile(settingsFile, newFileName);
		}

		if (!fileExists) {
			// Seeding order: the bundled asset when useAssets is set, else defaultFile if it
			// exists, else a new empty document that gets its root on the first write.
			if (useAssets && AssetHelper.assetExist(context, defaultSettingsFileName)) {
				AssetHelper.copyAsset(context, defaultSettingsFileName, settingsFile);
				document = parseFile(dBuilder, settingsFile);
			} else if (defaultFile != null && defaultFile.exists()) {
				FileHelper.copyFile(defaultFile, settingsFile);
				document = parseFile(dBuilder, settingsFile);
			} else {
				document = dBuilder.newDocument();
			}
		}
		setInitialized(true);
	}

	/**
	 * Closes the stream in finally so the file handle is released even when parsing throws.
	 */
	private static Document parseFile(DocumentBuilder dBuilder, File file) throws IOException, SAXException {
		FileInputStream stream = new FileInputStream(file);
		try {
			return dBuilder.parse(stream);
		} finally {
			stream.close();
		}
	}

	@Override
	public void dispose() {
		// Only calls setInitialized(false). The document stays in memory and the file is left as
		// is, since every write has already saved it.
		setInitialized(false);
	}

	public String getFilePath() {
		return settingsFile.getPath();
	}
}

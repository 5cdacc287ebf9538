/*
 * SAX callbacks collect each element's trimmed text and keep only the first value seen for each
 * tag name, so every getter gives that first occurrence, or an empty string if the tag never
 * closed. A data element with a sid opens an entry that its nested filename and datagroupref fill
 * until that data element closes. Each mimedata inside a signature is appended to the signature
 * list in document order.
 */
package webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the saved form for SaverSAX: the text of its known tags, the XFDL data items (sid to
 * {filename, datagroupref}) and the mimedata of each signature item.
 */
public class SaxHandler extends DefaultHandler {

	private final Map<String, String> values = new HashMap<String, String>();
	private final Map<String, String[]> dataFnameMap = new HashMap<String, String[]>();
	private final ArrayList<String> sigsarr = new ArrayList<String>();
	private final StringBuilder text = new StringBuilder();
	private String dataSid;
	private boolean inSignature = false;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Clearing at every start and end tag means an element with children keeps only the text
		// after its last child, which is usually empty once trimmed.
		text.setLength(0);
		if (qName.equals("data") && attributes.getValue("sid") != null) {
			dataSid = attributes.getValue("sid");
			// Both slots start as empty strings, so a data item without filename or datagroupref
			// still has a two-slot entry.
			dataFnameMap.put(dataSid, new String[] { "", "" });
		}
		if (qName.equals("signature")) inSignature = true;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		String value = text.toString().trim();
		text.setLength(0);
		if (dataSid != null) {
			// Depth does not matter: a datagroupref nested inside datagroup still fills slot 1
			// while the data item is open.
			if (qName.equals("filename")) dataFnameMap.get(dataSid)[0] = value;
			if (qName.equals("datagroupref")) dataFnameMap.get(dataSid)[1] = value;
			if (qName.equals("data")) dataSid = null;
		}
		// A mimedata outside any signature, such as one under a data item, is not added here.
		if (inSignature && qName.equals("mimedata")) sigsarr.add(value);
		if (qName.equals("signature")) inSignature = false;
		// First occurrence wins: if a later element has the same name, its text is dropped, so the
		// order of tags in the form decides what the getters return.
		if (!values.containsKey(qName)) values.put(qName, value);
	}

	private String get(String tag) {
		return values.containsKey(tag) ? values.get(tag) : "";
	}

	/**
	 * True as soon as any number element has closed, even an empty one, in which case getNumber
	 * returns the empty string.
	 */
	public boolean isISnumber() {
		return values.containsKey("number");
	}
	public String getNumber() {
		return get("number");
	}
	public String getWhereID() {
		return get("whereID");
	}
	public String getCntPred() {
		return get("cntPred");
	}
	public String getCntPers() {
		return get("cntPers");
	}
	public String getTema() {
		return get("tema");
	}
	public String getFormname() {
		return get("formname");
	}
	public String getPare() {
		return get("pare");
	}
	public String getDateDoc() {
		return get("dateDoc");
	}
	public String getIdtodel() {
		return get("todel");
	}
	public String getIdtodeldocs() {
		return get("todeldocs");
	}
	public Map<String, String[]> getDataFnameMap() {
		return dataFnameMap;
	}
	public ArrayList<String> getSigsarr() {
		return sigsarr;
	}
}

/*
 * Bridges a browser page's JavaScript to the document web services. init reads document ids from
 * the page query, points SpringMain at service endpoints under the applet's code base and builds a
 * ServiceProvider. The page must call login, then getWorkPosition (and setWorkPosition when
 * several positions come back): most public methods check the logged flag and read enterprise and
 * position data from the UserBean filled there. Open, create and save calls leave the prepared
 * form text in xmldata for the page to read through getXmldata. Public methods return JSON objects
 * with Russian messages under error keys instead of throwing on most failures.
 */
package mypack;

import aisa.security.SecurityInterceptor;

import etd.applet.AppletHelper;
import etd.applet.ParamsManager;
import etd.applet.ServiceProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.JApplet;
import javax.xml.transform.TransformerException;

import netscape.javascript.JSObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.aisa.edt.DocumentResponseDocument;
import ru.aisa.edt.DropDocDocument;
import ru.aisa.edt.UserResponseDocument;

import webservice.SaverSAX;
import webservice.SpringMain;

public class zzz extends javax.swing.JApplet {
	/**
	 * Static, so it is shared by every instance from the same class loader; init overwrites it
	 * with the "version" applet parameter, and Updated reports it when the updated flag is false.
	 */
	private static String version = "1.0.0";
	private static final long serialVersionUID = 1L;
	private ServiceProvider serviceProvider;
	private SecurityInterceptor securityInterceptor;
	/**
	 * Gate checked by nearly every public method; login sets it from the security manager's state,
	 * and getWorkPosition clears it when the server reports a failed logon.
	 */
	private boolean logged;
	private boolean updated;
	/**
	 * Starts empty, so getXmldata returns an empty string until a document is opened, created or
	 * saved.
	 */
	private String xmldata = "";
	private String docToCreate;
	private String signature;
	private String docid;
	/**
	 * Holds the raw signature from the security manager, or a one-byte array when the security
	 * manager reports an error; sent with getUserInformation and getNews.
	 */
	private byte[] signatutrebytes;
	private int cookieexists;
	/**
	 * getWorkPosition sets this to 1 as soon as the user response arrives, before the logon status
	 * is checked; HasNews reports it and DeleteNews sends it to the server.
	 */
	int IsNews = 0;
	/**
	 * Filled only by DeleteNews from the server response.
	 */
	String News ="";


	private UserBean ub;
	/**
	 * Last user response; setWorkPosition matches the page's choice against its work entries, so
	 * it must be set by getWorkPosition or DeleteNews first.
	 */
	private UserResponseDocument.UserResponse userData;
	private SecurityManager secman;
	private String updateurl;

	/**
	 * Document ids taken from the page query in init and handed to the ServiceProvider.
	 */
	private ArrayList<Long> idsexact;

	public int getIsOpenAISAViewer() {
		return isOpenAISAViewer;
	}

	/**
	 * Copied from the document response in _openDocument, or from the template service in the
	 * create methods.
	 */
	int isHV;

	public int getIsHV() {

		return isHV;
	}

	public int getCookieexists() {
		return cookieexists;
	}

	public void setCookieexists(int cookieexists) {
		this.cookieexists = cookieexists;
	}

	private int isOpenAISAViewer = 0;

	/**
	 * One instance is reused by both create methods to fill templates.
	 */
	private CreateSAX sax = new CreateSAX();

	private static Log logger = LogFactory.getLog(zzz.class);

	private void setXmldata(String xmldata) {

		this.xmldata = xmldata;
	}

	/**
	 * The page reads the form prepared by _openDocument, the create methods or a successful save
	 * here.
	 */
	public String getXmldata() {
		logger.debug("Call getXmldata");
		return xmldata;
	}

	public String getDocToCreate() {
		return docToCreate;
	}

	public void setDocToCreate(String docToCreate) {
		this.docToCreate = docToCreate;
	}

	/**
	 * Returns the text stored by the last DeleteNews call, or the empty string before one.
	 */
	public String GetNews() throws XmlException {

		return News;
	}

	public int HasNews(){
		System.out.println("IsNews: "+IsNews);
		return IsNews;
	}
	public zzz() {
		logger.debug("call zzz()");
	}

	public zzz getApplet() {
		return this;
	}

	@Override
	public void init() {
		logger.debug("call init()");
		version = getParameter("version");
		updateurl = getParameter("updateurl");
		idsexact = new ArrayList<Long>();
		docid = getParameter("id");
		// id документов из строки запроса страницы
		String tmp = getApplet().getDocumentBase().getQuery();
		if (tmp != null && tmp.indexOf("id") > -1) {
			// Prefixing "&" lets an id at the start of the query match too; for
			// "a=1&id=5&id=7&b=2" the split gives ["&a=1", "5", "7&b=2"], element 0 is skipped and
			// "7&b=2" is cut at its "&", yielding 5 and 7.
			String[] tt = ("&" + tmp).split("&id=");
			for (int i = 1; i < tt.length; i++) {
				if (tt[i].indexOf("&") > -1) {
					idsexact.add(new Long(tt[i].substring(0, tt[i]
							.indexOf("&"))));
				} else {
					idsexact.add(new Long(tt[i]));
				}
			}
		}
		setUpdated(true);
		setLogged(false);
		if (isUpdated()) {
			final Properties properties = new Properties();
			ub = new UserBean();
			// Endpoints are built by plain string concatenation onto the code base, so they depend
			// on that string ending with a path separator.
			final String uri = getApplet().getCodeBase().toString();

			SpringMain.init(uri + "ws/services", uri + "wsss/services");

		  // Reads SpringMain.ws, and the next line reads SpringMain.securityManager, after
		  // SpringMain.init has been given the endpoints.
		  serviceProvider = new ServiceProvider(SpringMain.ws.getWst(),
          idsexact);

			secman = SpringMain.securityManager;

			try {
				// A missing or unreadable properties resource only prints a stack trace; init
				// carries on.
				properties.load(getClass().getResourceAsStream(
						"/applet.properties"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	//Отсюда считываем новости
	public void DeleteNews() throws JSONException{
		// Replaces userData as well, so a later setWorkPosition matches against this response's
		// work entries.
		UserResponseDocument.UserResponse docResponse = serviceProvider.getNews(
				ub.getName(), getSignatutrebytes(), ub.getCertid(), IsNews);
		userData = docResponse;
		News = docResponse.getNews();
	}

	/**
	 * Adds the version and update URL only when the updated flag is false; otherwise the object
	 * holds just "updated".
	 */
	public JSONObject Updated() {
		JSONObject json = new JSONObject();
		try {

			if (!isUpdated()) {
				json.put("updated", isUpdated());
				json.put("version", version);
				json.put("url", updateurl);
			} else {
				json.put("updated", isUpdated());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * The pass argument is not read; login depends only on the security manager's state. Any
	 * exception leaves the user logged out and still returns {"value": false}.
	 */
	public JSONObject login(String pass) throws Exception {
		JSONObject val = new JSONObject();

			try {
        if(secman.isError()){
            // On a security manager error a one-byte placeholder signature and placeholder name
            // are stored, so later calls have non-null values to send.
            setSignatutrebytes(new byte[1]);
            ub.setName("F I O");
            setLogged(false);
        }
        else
        {
            setSignatutrebytes(secman.getSignature());
            setSignature(secman.bytesToString(secman.getSignature()));
            ub.setName(secman.getCertUser());
            ub.setCertid(secman.getCertSerial());
            setLogged(true);
        }
				val.put("value", isLogged());
      }catch (Exception ex){
					setLogged(false);
					val.put("value", isLogged());
				}

		return val;
	}

	/**
	 * Must follow a successful login: it hands the security manager and the UserBean to the
	 * ServiceProvider, which the document queries use.
	 */
	public JSONObject getinitvalues() throws XmlException,
			MalformedURLException {
		JSONObject jobj = new JSONObject();

		try {
			if (isLogged()) {
					serviceProvider.setSecurityManager(secman);
					serviceProvider.setUser(ub);
			} else {
				jobj.put("error","Пользователь не авторизован");
			}
			jobj.put("logged", isLogged());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj;
	}

	public JSONObject select(String name) throws JSONException {
		JSONObject obj = new JSONObject();
		if (isLogged()) {

			// Looks the form name up in the service's type map and converts the value through its
			// string form to an Integer.
			Integer t = Integer.valueOf(SpringMain.ws.getMaptypes().get(name)
					.toString());
			obj.put("type", t);
			logger.debug("Form type : " + obj.toString());
			return obj;
		} else {
			return obj;
		}
	}

	/**
	 * Any server response not matched below leaves the object empty, which the caller takes as
	 * success. org.json's append stores "error" as a one-element array, unlike the plain strings
	 * other methods put.
	 */
	public JSONObject dropdoc(String text, int isLogic, int formid) throws XmlException {
		JSONObject ret = new JSONObject();

		try {
			if(isLogged()){
		DropDocDocument dd = null;
		if (isLogic == 0) {
			 dd = SpringMain.ws.dropDoc(formid, text, secman, ub.getWrkid());
		} else {
			dd = SpringMain.ws.dropDoc(formid, text, secman, ub.getWrkid());
		}
		if (dd.getDropDoc().getResp().equals("false")) {
			ret.append("error", "Документ не отклонен.");
		} else if (dd.getDropDoc().getResp().equals("busy")){
			ret.append("error", "Документ редактируется другим пользователем.");
		} else if (dd.getDropDoc().getResp().equals("already")){
			ret.append("error", "Документ уже отклонен.");
		} else if(dd.getDropDoc().getResp().indexOf("invalid")>-1){
			ret.append("error", "Невалидная подпись.");
		} else if(dd.getDropDoc().getResp().equals("forbidden")){
			ret.append("error", "Нет права на удаление");
		}
			} else {
				ret.append("error", "Пользователь не авторизован");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * The server result is parsed as a number: for "123" the new id 123 is stored and the saved
	 * form reloaded into xmldata; "0" shows a not-saved message through the page's SayIt function;
	 * any non-numeric result keeps tmp at -2 and changes nothing.
	 */
	public void saveDoc(String type) throws Exception {
		// Сохраненный документ читается из C:/aisa/form_temp.xfdl

		final String PATH = "C:\\aisa\\form_temp.xfdl";
		logger.debug("Save doc ...");
		SaverSAX s = new SaverSAX();
		logger.debug("DocID " + getDocid());
		logger.debug("Doc name " + getDocToCreate());
		String result = s.save(secman, ub,
				getDocid(), getDocToCreate(), type);
		logger.debug("Result " + result);
		long tmp = -2;
		try {
			tmp = Long.parseLong(result);
		} catch (Exception e) {
		}
		if (tmp > 0) {
			// Сервер вернул id документа
			setDocid(String.valueOf(tmp));
			setXmldata(readFileAsString(PATH));
		} else if (result.equals("0")) {
			// The type is passed through jsStringContent so its characters cannot break the quoted
			// argument inside the javascript: URL.
			getAppletContext().showDocument(new URL("javascript:SayIt( 'Документ не сохранен.','"+jsStringContent(type)+"')"));
		}
		// The temp form file is removed on every path that reaches this line, including the
		// not-saved case.
		new File(PATH).delete();
	}

	/**
	 * Same save flow as saveDoc, but it also handles results of the form "ok,<id>" and returns a
	 * message for the page. For "ok,45" the id becomes "45" and the success text is returned; any
	 * other result, such as "0" or "123", is returned as is.
	 */
	public String saveDocNoExit(String type) throws Exception {
		// Сохраненный документ читается из C:/aisa/form_temp.xfdl

		final String PATH = "C:\\aisa\\form_temp.xfdl";
		logger.debug("Save doc ...");
		SaverSAX s = new SaverSAX();
		logger.debug("DocID " + getDocid());
		logger.debug("Doc name " + getDocToCreate());
		String result = s.save(secman, ub,
				getDocid(), getDocToCreate(), type);
		logger.debug("Result " + result);
		long tmp = -2;
		try {
			tmp = Long.parseLong(result);
		} catch (Exception e) {
		}
		if (tmp > 0) {
			// Сервер вернул id документа
			setDocid(String.valueOf(tmp));
			setXmldata(readFileAsString(PATH));
		} else if (result.equals("0")) {
			getAppletContext().showDocument(new URL("javascript:SayIt( 'Документ не сохранен.','"+jsStringContent(type)+"')"));
		}
		new File(PATH).delete();
		// A result like "ok,45" does not parse as a long, so only this branch records its id.
		if(result.contains("ok")){
			setDocid(result.split(",")[1]);
			System.out.println(result.split(",")[1]);
			result = "Документ сохранен успешно";
		}
		return result;
	}

	// Считывание данных из файла
	private static String readFileAsString(String filePath) throws Exception {
		final StringBuffer fileData = new StringBuffer(1000);
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		while ((numRead = reader.read(buf)) != -1) {
			fileData.append(buf, 0, numRead);
		}
		reader.close();
		return fileData.toString();
	}

	// Содержимое строкового литерала JavaScript внутри javascript: URL
	private static String jsStringContent(String value) {
		// String.valueOf turns a null argument into the text "null" rather than throwing.
		final String text = String.valueOf(value);
		final StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (Character.isLetterOrDigit(c)) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	public boolean isLogged() {
		return logged;
	}

	private void setLogged(boolean logged) {
		this.logged = logged;
	}

	public String getDocid() {
		logger.debug("getDocid " + docid);

		return docid;
	}

	private void setDocid(String docid) {

		this.docid = docid;
	}

	public String getSignature() {

		return signature;
	}

	private void setSignature(String signature) {

		this.signature = signature;
	}

	public byte[] getSignatutrebytes() {
		return this.signatutrebytes;
	}

	private void setSignatutrebytes(byte[] signatutrebytes) {
		this.signatutrebytes = signatutrebytes;
	}

	public String getUser() {
		return ub.getName();
	}

	public String getPredid() {
		return String.valueOf(ub.getPredid());
	}

	public String getWrkid() {
		return String.valueOf(ub.getWrkid());
	}

	public String getUserid() {
		return String.valueOf(ub.getId());
	}

	public String getCertSer() {
		return String.valueOf(ub.getCertid());
	}

	public boolean isUpdated() {
		return updated;
	}

	private void setUpdated(final boolean updated) {
		this.updated = updated;
	}

	/**
	 * With a dor id of 0 the list comes from the service for the current work id; otherwise a
	 * one-entry "data" array is built from the id and name stored in the UserBean. Any exception
	 * is printed and reported as a system error.
	 */
	public JSONObject getDors() throws JSONException {
		JSONObject json = new JSONObject();

		try {
			if (isLogged()) {
				if (ub.getDorid() == 0) {
					json = serviceProvider.getDors(ub.getWrkid());

				} else {

					JSONArray array = new JSONArray();
					final JSONObject jsonType = new JSONObject();
					jsonType.put("id", ub.getDorid());
					jsonType.put("name", ub.getDorName());
					array.put(jsonType);
					json.put("data", array);
				}

			} else {
				json.put("error","Пользователь не авторизован");
			}
		} catch (Exception e) {
			e.printStackTrace();
			json.put("error","Ошибка системы");
		}
		return json;
	}

	public JSONObject getPredprs() throws JSONException {
		JSONObject json = new JSONObject();

		try {
			if (isLogged()) {
				// A dor id of 0 or more asks the service for that dor's list; a negative id gives
				// a single placeholder entry with id -1 and name "-".
				if (ub.getDorid() >= 0) {
					json = serviceProvider.getPreds(ub.getDorid());
				} else {
					JSONArray array = new JSONArray();
					final JSONObject jsonType = new JSONObject();
					jsonType.put("id", -1);
					jsonType.put("name", "-");
					array.put(jsonType);
					json.put("data", array);
				}

			} else {
				json.put("error","Пользователь не авторизован");
			}

		} catch (Exception e) {
			e.printStackTrace();
			json.put("error","Ошибка системы");
		}
		return json;
	}
	/**
	 * Same logged check and error shape as the other lookups, keyed by the current work id.
	 */
	public JSONObject getViewTypes() throws JSONException {
		JSONObject  json = new JSONObject();

		try {
			if (isLogged()) {
				json = serviceProvider.getViewTypes(ub.getWrkid());

			} else {
				json.put("error","Пользователь не авторизован");
			}
		

		} catch (Exception e) {
			e.printStackTrace();
			json.put("error","Ошибка системы");
		}
		return json;
	}
	/**
	 * Passes isFinished through to the service along with the current work id.
	 */
	public JSONObject getCreateTypes(boolean isFinished) throws JSONException {
		JSONObject  json = new JSONObject();

		try {
			if (isLogged()) {
				json = serviceProvider.getCreateTypes(ub.getWrkid(), isFinished);

			} else {
				json.put("error","Пользователь не авторизован");
			}
		

		} catch (Exception e) {
			e.printStackTrace();
			json.put("error","Ошибка системы");
		}
		return json;
	}
	public JSONObject getReportTypes() throws JSONException {
		JSONObject  json = new JSONObject();

		try {
			if (isLogged()) {
				json = serviceProvider.getReportTypes(ub.getWrkid());

			} else {
				json.put("error","Пользователь не авторизован");
			}
		

		} catch (Exception e) {
			e.printStackTrace(System.out);
			json.put("error","Ошибка системы");
		}
		return json;
	}
	/**
	 * Requires both a login and a positive enterprise id in the UserBean; after setDor resets the
	 * id to -1, this reports not authorized until setPred supplies one. The page's JSObject is
	 * wrapped in a ParamsManager for the service query.
	 */
	private JSONObject getNeededDocs(JSObject obj, ServiceProvider.DocumentType type) throws JSONException {
		JSONObject json = new JSONObject();

		try {
			if (isLogged()) {
				if (ub.getPredid() > 0) {
					final ParamsManager pm = new ParamsManager(obj);
					json = serviceProvider.getDocuments(pm, type, ub.getPredid(),
							ub.getId(), secman);

				} else {
					json.put("error","Пользователь не авторизован");
				}
			} else{
				json.put("error", "Пользователь не авторизован");
			}

		} catch (Exception e) {

			e.printStackTrace();
			json.put("error","Ошибка системы");
		}
		return json;
	}
	public JSONObject getDocuments(JSObject obj) throws JSONException {
		// Each public wrapper below differs only in the DocumentType it asks for.
		return getNeededDocs(obj, ServiceProvider.DocumentType.INCOME);
	}
	public JSONObject getArchiveDocuments(JSObject obj) throws JSONException {
		return getNeededDocs(obj, ServiceProvider.DocumentType.ARCHIVE);
	}
	public JSONObject getSendDocuments(JSObject obj) throws JSONException {
		return getNeededDocs(obj, ServiceProvider.DocumentType.SEND);
	}
	public JSONObject getFinishedDocuments(JSObject obj) throws JSONException {
		return getNeededDocs(obj, ServiceProvider.DocumentType.FINISHED);
	}
	public JSONObject getRoughDocuments(JSObject obj) throws JSONException {
		return getNeededDocs(obj, ServiceProvider.DocumentType.ROUGH);
	}
	public JSONObject getMessageDocuments(JSObject obj) throws JSONException {
		return getNeededDocs(obj, ServiceProvider.DocumentType.MESSAGE);
	}

	public JSONObject openDocument(long id, String name, int sended)
			throws XmlException, UnsupportedEncodingException,
			TransformerException {
		return _openDocument(id, name, false, sended);

	}

	public JSONObject openDroppedDocument(long id, String name, int sended)
			throws XmlException, UnsupportedEncodingException,
			TransformerException {
		// The sended argument is ignored; dropped documents always open with 0.
		return _openDocument(id, name, true, 0);

	}

	/**
	 * The outcome depends on the status string: "false" asks the page to refresh, "busy" and
	 * "declined" report through the JSON, and anything else makes the document current and fills
	 * xmldata. JSONException is caught; the declared exceptions pass to the caller.
	 */
	private JSONObject _openDocument(long id, String name, boolean isDropped, int sended)
			throws XmlException, UnsupportedEncodingException,
			TransformerException {
		logger.debug("Oopen document");
		logger.debug("name " + name);
		System.out.println("name " + name);
		JSONObject json = new JSONObject();
		try {
			if (isLogged()) {
				String result = null;
				logger.debug("Get document");
					DocumentResponseDocument.DocumentResponse docResponse = serviceProvider
							.getDocument(id, ub.getWrkid(), isDropped
							);
				logger.debug("name " + name);
					result = docResponse.getData();
						logger.debug("name " + name);
						logger.debug("doc.getCnt()" + docResponse.getCnt());

						setDocToCreate(name);

						// Признак блокировки подписи передается в шаблон
						boolean t = false;
						// True only when the response carries the unsigned flag and its value is
						// 0; a missing flag leaves it false.
						if (docResponse.isSetIsUnsignedSF() && docResponse.getIsUnsignedSF() == 0) {
							System.out.println("getISunsigned: " + docResponse.getIsUnsignedSF());
							t = true;
						}

						String e = docResponse.getStatus();
						// Tested by substring, so any status containing "false" triggers a page
						// refresh; "refresh" is set in the JSON only if the javascript: URL cannot
						// be built.
						if (e.indexOf("false") > -1) {
							try {
								getAppletContext().showDocument(
										new URL(
												"javascript:Refresh()"));
							} catch (MalformedURLException e1) {
								e1.printStackTrace();
								json.put("refresh",true);
							}
						} else if (e.equalsIgnoreCase("busy")) {
							// For a busy document the data field holds the editing user's name,
							// not form content.
							json.put("error", "Документ редактируется пользователем "
									+ result);
						} else if (e.indexOf("declined") > -1) {
							// For a declined document the data field holds the reason and the
							// first extra-data entry the user who declined it.
							json.put("dropped", "Документ отклонен по причине: "
									+ result);
							json.put("user", "Пользователь: "
									+ docResponse.getExDataArray(0));

						} else {
							// The id must be stored before the template rewrite, which reads it
							// back through getDocid.
							setDocid(String.valueOf(id));
							logger.debug("Check");
							result = AppletHelper.checkError(result);

							result = TemplateHelper.changeTemplateCreated(
									result,
									getDocid(),
									getApplet().getCodeBase().toString()
											+ "ws/services", sended, name, t, ub.getWorkName());
							this.isHV = docResponse.getIsHV();
							setXmldata(result);
						}
			} else {
				// This path uses the key "err" rather than "error", so the page must check both.
				json.put("err", "Пользователь не авторизован");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Uses persName and counterTypeName as the fourth and fifth fill values; counterTypeId is only
	 * logged. Every exception is printed and swallowed, so a failure leaves xmldata as it was or
	 * holds the raw template.
	 */
	public void createDocumentMSG(final Object obj,

			int typeId, String typeName, final int counterTypeId,
			final String counterTypeName, int persId, String persName)
			throws XmlException {
		try {
			System.out.println("createDocumentMSG");
			if (isLogged()) {
				logger.debug("Create document..");
				logger.debug("Type id" + typeId);
				logger.debug("Type name" + typeName);
				logger.debug("Counter Type id" + counterTypeId);
				logger.debug(" CounterType name" + counterTypeName);
				setDocToCreate(typeName);
				try {

					String result = serviceProvider.getTemplate(typeId,
							ub.getPredid());
					System.out.println(result);
					// "-1" marks the form as not yet saved; a later saveDoc passes it to SaverSAX
					// as the document id.
					setDocid("-1");
					try {
						this.isHV = serviceProvider.getIsHV_template();
						String s = sax.handle(result, ub, typeName,
								persName, counterTypeName, obj);
						setXmldata(s);
					} catch (Exception e) {
						// при ошибке заполнения используется исходный шаблон
						setXmldata(result);
						e.printStackTrace();
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();

				}

			}
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) e.printStackTrace();
			e.printStackTrace();
		}
	}

	/**
	 * Fills the template with counterTypeName in the fourth fill slot, where createDocumentMSG
	 * puts persName, and null in the fifth.
	 */
	public void createDocument(final Object obj,

			int typeId, final String typeName, int counterTypeId,
			String counterTypeName) throws XmlException {
		try {
			System.out.println("createDocument");
			if (isLogged()) {
				logger.debug("Create document..");
				logger.debug("Type id" + typeId);
				logger.debug("Type name" + typeName);
				logger.debug("Counter Type id" + counterTypeId);
				logger.debug(" CounterType name" + counterTypeName);
				setDocToCreate(typeName);
				// For this one form type the counterparty becomes the user's own enterprise id and
				// name from the UserBean.
				if (typeName.equals("ТОРГ-12")) {
					counterTypeId = ub.getPredid();
					counterTypeName = ub.getPredName();
				}
				try {
					long start = System.currentTimeMillis();
					System.out.println("start: " + start);
					String result = serviceProvider.getTemplate(typeId,
							ub.getPredid());

					System.out.println("gettemplate:"
							+ (System.currentTimeMillis() - start));
					setDocid("-1");
					try {
						this.isHV = serviceProvider.getIsHV_template();
						System.out.println("isHv: "
								+ (System.currentTimeMillis() - start));
						String s = sax.handle(result, ub, typeName,
								counterTypeName, null, obj);
						setXmldata(s);
					} catch (Exception e) {
						// при ошибке заполнения используется исходный шаблон
						setXmldata(result);
						e.printStackTrace();
					}

				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();

				}

			}
		} catch (Exception e) {
			if (e instanceof InvocationTargetException) e.printStackTrace();
			e.printStackTrace();
		}
	}

	/**
	 * Requires login. The response's person fills the UserBean; with one position the position
	 * fields are set at once, with several the page gets labels to choose from, with none an
	 * error. Any exception is logged and reported as not authorized.
	 */
	public JSONObject getWorkPosition() throws XmlException, JSONException {
		logger.debug("Start getWorkPositionLogged method");
		JSONObject returner = new JSONObject();
		try {
			if (isLogged()) {
				System.out.println("islogged");

				UserResponseDocument.UserResponse docResponse = serviceProvider
						.getUserInformation(ub.getName(), getSignatutrebytes(),
								ub.getCertid());
				userData = docResponse;

				IsNews = 1;

				if (docResponse.getSecurity().getLogonstatus().equalsIgnoreCase("false")) {
					setLogged(false);
					returner.put("error","Пользователь не авторизован");
				} else {
					UserResponseDocument.UserResponse.Person prs = docResponse.getPerson();
					ub.setName(prs.getName());
					ub.setDepname(prs.getDepartmentName());
					ub.setId(prs.getId());
					ub.setCertid(docResponse.getSecurity()
							.getCertid());

					UserResponseDocument.UserResponse.Person.WorkInfo[] array = prs
							.getWorkInfoArray();
					// Several positions: the UserBean's position fields stay unset, and the page
					// must send one label back through setWorkPosition. Each label is the
					// enterprise name, or failing that the dor name, followed by ", ", the work
					// name and the available forms, e.g. "X, YZ".
					if (array.length > 1) {
						// несколько должностей: отдаем список для выбора
						for (UserResponseDocument.UserResponse.Person.WorkInfo wInfo : array) {
							String firstPart = "";
							
							if (wInfo.getPredName() !=null && (wInfo.getPredName().length() > 0)){
								firstPart = wInfo.getPredName() + ", ";
							} else if (wInfo.getDorName()!=null && (wInfo.getDorName().length() > 0)) {
								firstPart = wInfo.getDorName() + ", ";
							}
							returner.append("values", firstPart
									+ wInfo.getWorkName()+wInfo.getAvailableForms());
						}
						// The function role offered with a list comes from the first entry only.
						returner.put("fr", array[0].getFuncRole());
					} else if (array.length == 0) {
						returner.put("error",
										"Пользователь не зарегистрирован ни на одном предприятии.");
					} else {
						ub.setPredid(array[0].getPredId());
						ub.setWrkid(array[0].getWorkId());
						ub.setPredRZD(array[0].getPredRZD());
						ub.setPredName(array[0].getPredName());
						ub.setDorid(array[0].getDorId());
						ub.setDorName(array[0].getDorName());
						ub.setPredKod(array[0].getPredCode());
						ub.setWorkName(array[0].getWorkName());
						ub.setFr(array[0].getFuncRole());
						returner.put("name", ub.getName());
						returner.put("rolename", array[0].getWorkName());
						returner.put("predname", ub.getPredName());
						returner.put("dorname", ub.getDorName());
						returner.put("fr", array[0].getFuncRole());

					}
				}

			} else {
				logger.debug("Not logged");
				returner.put("error","Пользователь не авторизован");
			}
		} catch (Exception e) {
			StringWriter outError = new StringWriter();
			PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);

			logger.error(outError.toString());
			returner.put("error",
					"Пользователь не авторизован");
		}
		return returner;

	}

	/**
	 * Errors are reported as plain strings inside the array, since this method returns an array
	 * instead of an object.
	 */
	public JSONArray getPeriodTypes() throws XmlException, JSONException {
		JSONArray returner = new JSONArray();
		try {
			if (isLogged()) {
				returner = serviceProvider.getPeriodTypes();
			} else {
				returner.put("Пользователь не авторизован");
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
			returner.put("Ошибка системы");
		}
		return returner;
	}

	public JSONArray getCounterPersTypes(int predId) throws XmlException,
			JSONException {
		JSONArray returner = new JSONArray();
		try {
			if (isLogged()) {
				returner = serviceProvider.getCounterpers(predId);

			} else {

				returner.put("Пользователь не авторизован");
			}

		} catch (Exception e) {
			e.printStackTrace(System.out);
			returner.put("Ошибка системы");
		}
		return returner;
	}

	public JSONArray getCounterPartTypes() throws XmlException, JSONException {
		JSONArray returner = new JSONArray();
		try {
			if (isLogged()) {
				returner = serviceProvider.getCounterparts(ub.getPredid());

			} else {
				returner.put("Пользователь не авторизован");
			}

		} catch (Exception e) {
			e.printStackTrace(System.out);
			returner.put("Ошибка системы");
		}
		return returner;

	}

	/**
	 * Rebuilds each label exactly as getWorkPosition does and compares case-insensitively; the
	 * first match fills the UserBean and returns. The provider hand-over after the loop therefore
	 * runs only when no label matches, and then an empty object comes back.
	 */
	public JSONObject setWorkPosition(String position) throws XmlException {
		JSONObject json = new JSONObject();
		try {
			if (isLogged()) {
				// userData is null until getWorkPosition or DeleteNews has run; dereferencing it
				// then throws an exception this method does not catch.
				UserResponseDocument.UserResponse.Person.WorkInfo[] array = userData.getPerson()
						.getWorkInfoArray();
				for (UserResponseDocument.UserResponse.Person.WorkInfo wi : array) {
					String firstPart = "";
					if (wi.getPredName() !=null && (wi.getPredName().length() > 0)){
						firstPart = wi.getPredName() + ", ";
					} else if (wi.getDorName()!=null && (wi.getDorName().length() > 0)) {
						firstPart = wi.getDorName() + ", ";
					}
					if (position.equalsIgnoreCase(firstPart
							+ wi.getWorkName()+wi.getAvailableForms())) {
						ub.setPredid(wi.getPredId());
						ub.setWrkid(wi.getWorkId());
						ub.setPredRZD(wi.getPredRZD());
						ub.setPredName(wi.getPredName());
						ub.setDorid(wi.getDorId());
						ub.setDorName(wi.getDorName());
						ub.setPredKod(wi.getPredCode());
						ub.setWorkName(wi.getWorkName());
						ub.setFr(wi.getFuncRole());
						json.put("name", ub.getName());
						json.put("rolename", wi.getWorkName());
						json.put("dorname", ub.getDorName());
						json.put("predname", ub.getPredName());
						json.put("fr", ub.getFr());
						return json;
					}
				}
				serviceProvider.setSecurityManager(secman);
				serviceProvider.setUser(ub);

			} else {
				json.put("error",
						"Пользователь не авторизован");
			}
		} catch (JSONException e) {

			final StringWriter outError = new StringWriter();
			final PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);

			logger.error(outError.toString());
		}

		return json;
	}

	/**
	 * Selecting a dor clears the enterprise to id -1 and an empty name, so getPredprs lists
	 * enterprises for the new dor and document queries wait for setPred.
	 */
	public JSONObject setDor(int id, String name) {
		JSONObject json = new JSONObject();
		try {

			if (isLogged()) {
				ub.setDorid(id);
				ub.setDorName(name);
				ub.setPredid(-1);
				ub.setPredName("");
				serviceProvider.setUser(ub);

			} else {
				json.put("error","Пользователь не авторизован");
			}
		} catch (JSONException e) {

			final StringWriter outError = new StringWriter();
			final PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);

			logger.error(outError.toString());
		}

		return json;
	}

	/**
	 * Besides storing the enterprise, it marks the user as a system worker before passing the
	 * UserBean to the ServiceProvider.
	 */
	public JSONObject setPred(final int id, final String name) {
		JSONObject json = new JSONObject();
		try {

			if (isLogged()) {
				ub.setPredid(id);
				ub.setPredName(name);
				ub.setSystemWorker(true);
				serviceProvider.setUser(ub);
			} else {
				json.put("error","Пользователь не авторизован");
			}
		} catch (JSONException e) {

			final StringWriter outError = new StringWriter();
			final PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);

			logger.error(outError.toString());
		}

		return json;
	}

	@Override
	public void destroy() {
		logger.debug("call destroy()");
		super.destroy();
	}

	@Override
	public void start() {
		logger.debug("call start()");
		super.start();
	}

	@Override
	public void stop() {
		logger.debug("call stop()");
		super.stop();
	}

}

/*
 * Wraps a set of SOAP calls to the document service behind one object. Each public method builds
 * an XMLBeans request and attaches a Signature block, filled from the SecurityManager or, for the
 * two user calls, from the caller's arguments. It sends the request through the shared
 * WebServiceTemplate with an operation-specific SOAP action, parses the reply back from its string
 * form, and either returns the parsed response or reshapes it into JSON. The two-argument
 * constructor leaves user and securityManager null, so setUser and setSecurityManager must run
 * before any call that reads them. getDocuments turns every failure into an empty result,
 * getUserInformation and getNews return null on failure, and the remaining calls let exceptions
 * reach the caller.
 */
package etd.applet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mypack.AisaTaskSF;
import mypack.SecurityManager;
import mypack.UserBean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlbeans.XmlException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.soap.client.core.SoapActionCallback;

import ru.aisa.edt.CounterPersDocument;
import ru.aisa.edt.CounterPersDocument.CounterPers;
import ru.aisa.edt.CounterPersResponseDocument;
import ru.aisa.edt.CounterPersResponseDocument.CounterPersResponse;
import ru.aisa.edt.CounterpartsDocument;
import ru.aisa.edt.CounterpartsDocument.Counterparts;
import ru.aisa.edt.CounterpartsResponseDocument;
import ru.aisa.edt.CounterpartsResponseDocument.CounterpartsResponse;
import ru.aisa.edt.DocumentRequestDocument;
import ru.aisa.edt.DocumentRequestDocument.DocumentRequest;
import ru.aisa.edt.DocumentResponseDocument;
import ru.aisa.edt.DocumentResponseDocument.DocumentResponse;
import ru.aisa.edt.DocumentSourceRequestDocument;
import ru.aisa.edt.DocumentSourceRequestDocument.DocumentSourceRequest;
import ru.aisa.edt.DocumentSourceResponseDocument;
import ru.aisa.edt.DocumentSourceResponseDocument.DocumentSourceResponse;
import ru.aisa.edt.DocumentsTableRequestDocument;
import ru.aisa.edt.DocumentsTableResponseDocument;
import ru.aisa.edt.DocumentsTableResponseDocument.DocumentsTableResponse;
import ru.aisa.edt.DocumentsTableResponseDocument.DocumentsTableResponse.Data.Doc;
import ru.aisa.edt.DorsRequestDocument;
import ru.aisa.edt.DorsRequestDocument.DorsRequest;
import ru.aisa.edt.DorsResponseDocument;
import ru.aisa.edt.DorsResponseDocument.DorsResponse;
import ru.aisa.edt.DorsResponseDocument.DorsResponse.AllDors;
import ru.aisa.edt.EncloseDocResponseDocument;
import ru.aisa.edt.FormTypesRequestDocument;
import ru.aisa.edt.FormTypesRequestDocument.FormTypesRequest;
import ru.aisa.edt.FormTypesResponseDocument;
import ru.aisa.edt.FormTypesResponseDocument.FormTypesResponse;
import ru.aisa.edt.FormTypesResponseDocument.FormTypesResponse.Type;
import ru.aisa.edt.PredsRequestDocument;
import ru.aisa.edt.PredsRequestDocument.PredsRequest;
import ru.aisa.edt.PredsResponseDocument;
import ru.aisa.edt.PredsResponseDocument.PredsResponse;
import ru.aisa.edt.PredsResponseDocument.PredsResponse.Enterprise;
import ru.aisa.edt.Signature;
import ru.aisa.edt.TemplateRequestDocument;
import ru.aisa.edt.TemplateRequestDocument.TemplateRequest;
import ru.aisa.edt.TemplateResponseDocument;
import ru.aisa.edt.TemplateResponseDocument.TemplateResponse;
import ru.aisa.edt.UserRequestDocument;
import ru.aisa.edt.UserRequestDocument.UserRequest;
import ru.aisa.edt.UserResponseDocument;
import ru.aisa.edt.UserResponseDocument.UserResponse;

import sheff.rjd.utils.Base64;

public class ServiceProvider {
	/**
	 * Written only by the catch blocks of getDocuments, getUserInformation and getNews, each of
	 * which logs the full stack trace as one error message.
	 */
	private static Log logger = LogFactory.getLog(ServiceProvider.class);
	/**
	 * Read only by getDocuments, which copies its predid, id, wrkid, system-worker flag and fr
	 * into the request filter; null after the two-argument constructor until setUser is called.
	 */
	UserBean user;
	/**
	 * Supplies the certificate serial, signature bytes and certificate user for every request
	 * except getUserInformation and getNews, which take those values as parameters instead.
	 */
	private SecurityManager securityManager;
	/**
	 * Kept as the caller's list reference; getDocuments restricts the table to these ids only when
	 * the list is non-null and non-empty.
	 */
	private List<Long> idList;
	/**
	 * Shared transport for every call here; each method passes its own SoapActionCallback, so the
	 * same template serves all operations.
	 */
	private WebServiceTemplate ws;
	/**
	 * Set only by getTemplate, so getIsHV_template reflects the last template this instance fetched
	 * and is 0 before any fetch.
	 */
	private int isHV_template;
	@SuppressWarnings("unused")
	private int isHV_docSource;
	@SuppressWarnings("unused")
	private int isHV_doc;

	/**
	 * Full setup for getDocuments, which reads both user and securityManager.
	 */
	public ServiceProvider(WebServiceTemplate ws, List<Long> selectedIds,
			UserBean user, SecurityManager securityManager) {
		this.ws = ws;
		this.user = user;
		this.securityManager = securityManager;
		this.idList = selectedIds;
	}

	/**
	 * Leaves user and securityManager null; without the setters, getDocuments ends in its empty
	 * fallback and the other signed calls throw NullPointerException.
	 */
	public ServiceProvider(WebServiceTemplate ws, List<Long> selectedIds) {
		this.ws = ws;
		this.idList = selectedIds;
	}

	public int getIsHV_template() {
		return isHV_template;
	}

	/**
	 * Fetches one page of the document table for the chosen folder and flattens it to {totalCount,
	 * documents[]}; for INCOME it also hands ids of rows whose sfSign is 0 to AisaTaskSF before
	 * returning. Every exception, including a null type or a failing reply, yields {totalCount:0,
	 * success:false, documents:[]} instead of propagating, so callers cannot tell an error from an
	 * empty folder except by the success key.
	 */
	public JSONObject getDocuments(ParamsManager params, DocumentType type, int predId, int persId, SecurityManager secman) throws JSONException {
		try {

			DocumentsTableRequestDocument requestDocument = DocumentsTableRequestDocument.Factory
					.newInstance();
			DocumentsTableRequestDocument.DocumentsTableRequest request = requestDocument
					.addNewDocumentsTableRequest();
			DocumentsTableRequestDocument.DocumentsTableRequest.Filter filter = request
					.addNewFilter();
			// Identity comes from the user bean, and paging and sorting come from params;
			// wrkFilter and predFilter are set to the same worker and pred values as workerId and
			// predId.
			filter.setPredId(user.getPredid());
			filter.setPersId(user.getId());
			filter.setWorkerId(user.getWrkid());
			filter.setSystemWorker(user.isSystemWorker());
			filter.setDir(params.getDir());
			filter.setLimit(params.getLimit());
			filter.setStart(params.getStart());
			filter.setFuncRole(user.getFr());
			filter.setSort(params.getSort());
			filter.setWrkFilter(user.getWrkid());
			filter.setPredFilter(user.getPredid());
			// Optional criteria are set only when present, so a null leaves that element absent
			// from the request rather than sent empty.
			if (params.getShift() != null)
				filter.setShift(params.getShift());
			if (params.getDateBefore() != null)
				filter.setDateBefore(params.getDateBefore());
			if (params.getDateAfter() != null)
				filter.setDateAfter(params.getDateAfter());
			if (params.getDateEqual() != null)
				filter.setDateEqual(params.getDateEqual());
			if(params.getFormType() != null)
				filter.setFormType(params.getFormType());
			Signature signature = request.addNewSecurity();
			// Uses "false" as the logon status, while the other signed calls in this class send an
			// empty string.
			signature.setLogonstatus("false");
			signature.setSign(securityManager.getSignature());
			signature.setTimestamp(new Date().getTime());
			signature.setUsername(securityManager.getCertUser());
			signature.setCertid(securityManager.getCertSerial());

			// Unboxes into a primitive array because the XMLBeans setter takes long[]; a null
			// element in the list would throw here and fall into the catch block.
			if (idList != null && idList.size() > 0) {
				int size = idList.size();
				long[] array = new long[size];
				for (int i = 0; i < size; i++) {
					array[i] = idList.get(i);
				}
				filter.setIdListArray(array);
			}

			SoapActionCallback sa;
			// The folder type alone selects the SOAP action; the request body is identical for all
			// six.
			switch (type) {
			case MESSAGE:
				sa = new SoapActionCallback(
						"http://www.aisa.ru/edt/messageDocuments");
				break;
			case INCOME:
				sa = new SoapActionCallback("http://www.aisa.ru/edt/documents");
				break;
			case FINISHED:
				sa = new SoapActionCallback(
						"http://www.aisa.ru/edt/finDocuments");
				break;
			case SEND:
				sa = new SoapActionCallback(
						"http://www.aisa.ru/edt/droppedDocuments");
				break;
			case ROUGH:
				sa = new SoapActionCallback(
						"http://www.aisa.ru/edt/roughDocuments");
				break;
			case ARCHIVE:
				sa = new SoapActionCallback(
						"http://www.aisa.ru/edt/archiveDocuments");
				break;
			// Covers no current enum value, since all six constants have cases; a null type never
			// gets here because switching on null throws first.
			default:
				sa = null;
			}

			// The reply is turned back into text with toString and re-parsed by the response
			// factory, so a malformed reply surfaces as an XmlException in the catch block.
			Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

			DocumentsTableResponseDocument responseDocument = DocumentsTableResponseDocument.Factory
					.parse(wsObj.toString());

			DocumentsTableResponse response = responseDocument
					.getDocumentsTableResponse();
			// Collects ids of INCOME rows that carry an sfSign equal to 0; for other folder types
			// it stays empty.
			List<Long> SF = new ArrayList<Long>();
			
			JSONObject json = new JSONObject();
			// totalCount is the server's overall count, not the number of rows in this page; for
			// example, 250 matches with limit 50 gives totalCount 250 and 50 documents.
			json.put("totalCount", response.getTotalCount());

			JSONArray table = new JSONArray();
			for (Doc obj : response.getData().getDocArray()) {
				JSONObject row = new JSONObject();
				row.put("name", obj.getName());
				row.put("number", obj.getNumber());
				row.put("creator", obj.getCreator());
				row.put("createDate", obj.getCreateDate());
				row.put("lastSigner", obj.getLastSigner());
				row.put("lastDate", obj.getLastDate());
				row.put("id", obj.getId());
				row.put("cDel", obj.getCDel());
				row.put("cCreateSource", obj.getCCreateSource());
				row.put("short", obj.getShort());
				row.put("idpak", obj.getIdpak());
				table.put(row);
				// Example: an INCOME row with id 42 and sfSign 0 is added, a row with sfSign 1 or
				// no sfSign element is skipped, and in other folders no rows are added.
				if (type == DocumentType.INCOME) {
					if (obj.isSetSfSign() && obj.getSfSign() == 0) {
						SF.add(obj.getId());	
					}
				}
			}
			// Constructed and run even when SF is empty; because this happens before "documents"
			// is put, an exception from it replaces the whole result with the fallback.
			AisaTaskSF asf = new AisaTaskSF(SF, predId, persId, ws, secman);
			asf.run();
			json.put("documents", table);

			return json;
		} catch (Exception e) {
			// The stack trace is rendered to a string so the logger receives it as message text.
			StringWriter outError = new StringWriter();
			PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);
			logger.error(outError.toString());
			JSONObject json = new JSONObject();
			json.put("totalCount", 0);
			json.put("success", false);
			JSONArray table = new JSONArray();
			json.put("documents", table);
			return json;
		}
	}

	/**
	 * Looks up the user record, signing with caller-supplied credentials rather than the
	 * securityManager field, so it works before setSecurityManager; returns null on any failure
	 * after logging it.
	 */
	public UserResponse getUserInformation(String userName, byte[] signature,
			String certificateId) {
		try {
			UserRequestDocument requestDocument = UserRequestDocument.Factory
					.newInstance();
			UserRequest request = requestDocument.addNewUserRequest();
			Signature sign = request.addNewSecurity();
			sign.setCertid(certificateId);
			// Empty logon status, unlike the "false" sent by getDocuments.
			sign.setLogonstatus("");
			sign.setSign(signature);
			sign.setUsername(userName);
			sign.setTimestamp(new Date().getTime());

			SoapActionCallback sa = new SoapActionCallback(
					"http://www.aisa.ru/edt/userInformation");

			Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

			UserResponseDocument responseDocument = UserResponseDocument.Factory
					.parse(wsObj.toString());
			return responseDocument.getUserResponse();
		} catch (Exception e) {
			StringWriter outError = new StringWriter();
			PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);
			logger.error(outError.toString());
			return null;
		}
	}

	/**
	 * Sends the same UserRequest as getUserInformation with the isNews value added and a different
	 * SOAP action; the result comes back as a UserResponse, and any failure is logged and returns
	 * null.
	 */
	public UserResponse getNews(String userName, byte[] signature,
			String certificateId, int IsNews) {
		try {
			UserRequestDocument requestDocument = UserRequestDocument.Factory
					.newInstance();
			UserRequest request = requestDocument.addNewUserRequest();
			Signature sign = request.addNewSecurity();
			sign.setCertid(certificateId);
			sign.setLogonstatus("");
			sign.setSign(signature);
			sign.setUsername(userName);
			sign.setTimestamp(new Date().getTime());

			request.setIsNews(IsNews);

			SoapActionCallback sa = new SoapActionCallback(
					"http://www.aisa.ru/edt/news");

			Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

			UserResponseDocument responseDocument = UserResponseDocument.Factory
					.parse(wsObj.toString());
			return responseDocument.getUserResponse();

		} catch (Exception e) {
			StringWriter outError = new StringWriter();
			PrintWriter errorWriter = new PrintWriter(outError);
			e.printStackTrace(errorWriter);
			logger.error(outError.toString());
			return null;
		}

	}

	/**
	 * Returns {data:[{id,type}...]} of form types for viewing the given workId; XML and JSON
	 * errors propagate to the caller.
	 */
	public JSONObject getViewTypes(int workId) throws XmlException,
			JSONException {
		FormTypesRequestDocument requestDocument = FormTypesRequestDocument.Factory
				.newInstance();
		FormTypesRequest request = requestDocument.addNewFormTypesRequest();
		Signature sign = request.addNewSecurity();
		sign.setCertid(securityManager.getCertSerial());
		sign.setLogonstatus("");
		sign.setSign(securityManager.getSignature());
		sign.setUsername(securityManager.getCertUser());
		sign.setTimestamp(new Date().getTime());
		request.setWorkId(workId);

		SoapActionCallback sa = new SoapActionCallback(
				"http://www.aisa.ru/edt/viewTypes");

		Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

		FormTypesResponseDocument responseDocument = FormTypesResponseDocument.Factory
				.parse(wsObj.toString());
		FormTypesResponse response = responseDocument.getFormTypesResponse();

		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();


		// Always placed first, with id -1 and "-", so even an empty server list produces one
		// entry.
		array.put(new JSONObject().put("id", -1).put("type", "-"));
		for (Type type : response.getTypeArray()) {
			JSONObject jsonType = new JSONObject();
			jsonType.put("id", type.getId());
			jsonType.put("type", type.getName());
			array.put(jsonType);
		}

		json.put("data", array);

		return json;
	}
	
	/**
	 * Same request and reshaping pattern as getViewTypes, but over AllDors entries keyed "id" and
	 * "name", again led by the id -1 entry.
	 */
	public JSONObject getDors(int workId) throws XmlException,
			JSONException {
		DorsRequestDocument requestDocument = DorsRequestDocument.Factory
				.newInstance();
		DorsRequest request = requestDocument.addNewDorsRequest();
		Signature sign = request.addNewSecurity();
		sign.setCertid(securityManager.getCertSerial());
		sign.setLogonstatus("");
		sign.setSign(securityManager.getSignature());
		sign.setUsername(securityManager.getCertUser());
		sign.setTimestamp(new Date().getTime());
		request.setWorkId(workId);

		SoapActionCallback sa = new SoapActionCallback(
				"http://www.aisa.ru/edt/dors");

		Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

		DorsResponseDocument responseDocument = DorsResponseDocument.Factory
				.parse(wsObj.toString());
		DorsResponse response = responseDocument.getDorsResponse();

		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();


		array.put(new JSONObject().put("id", -1).put("name", "-"));
		for (AllDors type : response.getAllDorsArray()) {
			JSONObject jsonType = new JSONObject();
			jsonType.put("id", type.getId());
			jsonType.put("name", type.getName());
			array.put(jsonType);
		}

		json.put("data", array);

		return json;
	}
	
	/**
	 * Lists the enterprises for one dor id as {data:[{id,name}...]}, prefixed with the same id -1
	 * entry as getDors, so the result of getDors can drive this call.
	 */
	public JSONObject getPreds(int dorId) throws XmlException,
			JSONException {
		PredsRequestDocument requestDocument = PredsRequestDocument.Factory
				.newInstance();
		PredsRequest request = requestDocument.addNewPredsRequest();
		Signature sign = request.addNewSecurity();
		sign.setCertid(securityManager.getCertSerial());
		sign.setLogonstatus("");
		sign.setSign(securityManager.getSignature());
		sign.setUsername(securityManager.getCertUser());
		sign.setTimestamp(new Date().getTime());
		request.setDorid(dorId);

		SoapActionCallback sa = new SoapActionCallback(
				"http://www.aisa.ru/edt/preds");

		Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

		PredsResponseDocument responseDocument = PredsResponseDocument.Factory
				.parse(wsObj.toString());
		PredsResponse response = responseDocument.getPredsResponse();

		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();

		
		array.put(new JSONObject().put("id", -1).put("name", "-"));
		for (Enterprise type : response.getEnterpriseArray()) {
			JSONObject jsonType = new JSONObject();
			jsonType.put("id", type.getId());
			jsonType.put("name", type.getName());
			array.put(jsonType);
		}

		json.put("data", array);
		
	    return json;
	}

	/**
	 * Lists creatable form types for the workId. With add true, the result is prefixed with an id
	 * -1 entry and all server types; with add false, there is no prefix and two specific type
	 * names are removed.
	 */
	public JSONObject getCreateTypes(int workId, boolean add) throws XmlException,
			JSONException {
		FormTypesRequestDocument requestDocument = FormTypesRequestDocument.Factory
				.newInstance();
		FormTypesRequest request = requestDocument.addNewFormTypesRequest();
		Signature sign = request.addNewSecurity();
		sign.setCertid(securityManager.getCertSerial());
		sign.setLogonstatus("");
		sign.setSign(securityManager.getSignature());
		sign.setUsername(securityManager.getCertUser());
		sign.setTimestamp(new Date().getTime());
		request.setWorkId(workId);

		SoapActionCallback sa = new SoapActionCallback(
				"http://www.aisa.ru/edt/createTypes");

		Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

		FormTypesResponseDocument responseDocument = FormTypesResponseDocument.Factory
				.parse(wsObj.toString());
		FormTypesResponse response = responseDocument.getFormTypesResponse();

		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();
		JSONArray array_new = new JSONArray();
		// This label differs from the "-" used by the other id -1 entries in this class.
		if (add) {
			JSONObject jsonType1 = new JSONObject();
			jsonType1.put("id", -1);
			jsonType1.put("type", "Все");
			array.put(jsonType1);
		}

		for (Type type : response.getTypeArray()) {
			JSONObject jsonType = new JSONObject();
			jsonType.put("id", type.getId());
			jsonType.put("type", type.getName());
			array.put(jsonType);
		}
		// Filtering compares the stored name by exact string equality, so any other spelling or
		// case passes through; for example, three server types of which one matches one of the two
		// names leave two entries in data.
		if(!add){
			for(int i=0;i<array.length();i++){
				JSONObject jo = array.getJSONObject(i);
				if(!jo.get("type").equals("Карта на вагон") && !jo.get("type").equals("Уведомление на ремонт")){
					array_new.put(jo);
				}
			}
			json.put("data", array_new);
		}
		else
			json.put("data", array);

		return json;
	}

	/**
	 * Builds a fixed list of [code, label] pairs with codes 0 to 3 without contacting the server;
	 * the declared exceptions are not raised by this body.
	 */
	public JSONArray getPeriodTypes() throws XmlException, JSONException {
		JSONArray array = new JSONArray();

		JSONArray jsonType = new JSONArray();
		jsonType.put(0);
		jsonType.put("Все");
		array.put(jsonType);

		jsonType = new JSONArray();
		jsonType.put(1);
		jsonType.put("За день");
		array.put(jsonType);

		jsonType = new JSONArray();
		jsonType.put(2);
		jsonType.put("За неделю");
		array.put(jsonType);

		jsonType = new JSONArray();
		jsonType.put(3);
		jsonType.put("За месяц");
		array.put(jsonType);

		return array;
	}

	/**
	 * Returns bare [id, name] pairs instead of objects and adds no id -1 entry, unlike the
	 * data-wrapped lists above.
	 */
	public JSONArray getCounterpers(int predId) throws XmlException,
			JSONException {
		CounterPersDocument requestDocument = CounterPersDocument.Factory
				.newInstance();
		CounterPers request = requestDocument.addNewCounterPers();
		Signature sign = request.addNewSecurity();
		sign.setCertid(securityManager.getCertSerial());
		sign.setLogonstatus("");
		sign.setSign(securityManager.getSignature());
		sign.setUsername(securityManager.getCertUser());
		sign.setTimestamp(new Date().getTime());
		request.setPredId(predId);

		SoapActionCallback sa = new SoapActionCallback(
				"http://www.aisa.ru/edt/counterpers");

		Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

		CounterPersResponseDocument responseDocument = CounterPersResponseDocument.Factory
				.parse(wsObj.toString());
		CounterPersResponse response = responseDocument
				.getCounterPersResponse();

		JSONArray array = new JSONArray();

		for (CounterPersResponse.Type type : response.getTypeArray()) {
			JSONArray jsonType = new JSONArray();
			jsonType.put(type.getId());
			jsonType.put(type.getName());
			array.put(jsonType);
		}

		return array;
	}

	/**
	 * Same [id, name] pair shape as getCounterpers, but from the counterparts operation, whose
	 * request field is setPredid.
	 */
	public JSONArray getCounterparts(int predId) throws XmlException,
			JSONException {
		CounterpartsDocument requestDocument = CounterpartsDocument.Factory
				.newInstance();
		Counterparts request = requestDocument.addNewCounterparts();
		Signature sign = request.addNewSecurity();
		sign.setCertid(securityManager.getCertSerial());
		sign.setLogonstatus("");
		sign.setSign(securityManager.getSignature());
		sign.setUsername(securityManager.getCertUser());
		sign.setTimestamp(new Date().getTime());
		request.setPredid(predId);

		SoapActionCallback sa = new SoapActionCallback(
				"http://www.aisa.ru/edt/counterparts");

		Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

		CounterpartsResponseDocument responseDocument = CounterpartsResponseDocument.Factory
				.parse(wsObj.toString());
		CounterpartsResponse response = responseDocument
				.getCounterpartsResponse();

		JSONArray array = new JSONArray();

		CounterpartsResponseDocument.CounterpartsResponse.Type[] typeArray = response
				.getTypeArray();
		for (CounterpartsResponse.Type type : typeArray) {
			JSONArray jsonType = new JSONArray();
			jsonType.put(type.getId());
			jsonType.put(type.getName());
			array.put(jsonType);
		}

		return array;
	}

	/**
	 * Same request as getViewTypes under the report SOAP action, but the result has no id -1
	 * entry, so an empty server list gives an empty data array.
	 */
	public JSONObject getReportTypes(int workId) throws XmlException,
			JSONException {
		FormTypesRequestDocument requestDocument = FormTypesRequestDocument.Factory
				.newInstance();
		FormTypesRequest request = requestDocument.addNewFormTypesRequest();
		Signature sign = request.addNewSecurity();
		sign.setCertid(securityManager.getCertSerial());
		sign.setLogonstatus("");
		sign.setSign(securityManager.getSignature());
		sign.setUsername(securityManager.getCertUser());
		sign.setTimestamp(new Date().getTime());
		request.setWorkId(workId);

		SoapActionCallback sa = new SoapActionCallback(
				"http://www.aisa.ru/edt/reportTypes");

		Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

		FormTypesResponseDocument responseDocument = FormTypesResponseDocument.Factory
				.parse(wsObj.toString());
		FormTypesResponse response = responseDocument.getFormTypesResponse();

		JSONObject json = new JSONObject();
		JSONArray array = new JSONArray();

		for (Type type : response.getTypeArray()) {
			JSONObject jsonType = new JSONObject();
			jsonType.put("id", type.getId());
			jsonType.put("type", type.getName());
			array.put(jsonType);
		}

		json.put("data", array);

		return json;
	}

	/**
	 * Side effect: stores the template's isHV value for getIsHV_template. Call this first if that
	 * value is needed.
	 */
	public String getTemplate(int id, int predId)
			throws UnsupportedEncodingException, XmlException {
		TemplateRequestDocument requestDocument = TemplateRequestDocument.Factory
				.newInstance();
		TemplateRequest request = requestDocument.addNewTemplateRequest();
		Signature sign = request.addNewSecurity();
		sign.setCertid(securityManager.getCertSerial());
		sign.setLogonstatus("");
		sign.setSign(securityManager.getSignature());
		sign.setUsername(securityManager.getCertUser());
		sign.setTimestamp(new Date().getTime());
		request.setId(id);
		request.setPredId(predId);

		SoapActionCallback sa = new SoapActionCallback(
				"http://www.aisa.ru/edt/template");

		Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);

		TemplateResponseDocument responseDocument = TemplateResponseDocument.Factory
				.parse(wsObj.toString());
		TemplateResponse response = responseDocument.getTemplateResponse();

		// Stored before the template is decoded, so isHV_template is already updated even if the
		// later decoding fails.
		isHV_template = response.getType().getIsHV();
		// The template arrives as Base64 text and is decoded, then read as UTF-8;
		// getDocumentSource instead reads its byte field as UTF-8 directly.
		String xml = new String(Base64.decode(response.getType().getTemplate()),
				"UTF-8");

		return xml;
	}

	/**
	 * Fetches one document source by id for the given pred id and returns its data as a UTF-8
	 * string; unlike getTemplate, it does not touch isHV_template.
	 */
	public String getDocumentSource(long sourceId, int predId)
			throws UnsupportedEncodingException, XmlException {
		DocumentSourceRequestDocument requestDocument = DocumentSourceRequestDocument.Factory
				.newInstance();
		DocumentSourceRequest request = requestDocument
				.addNewDocumentSourceRequest();
		Signature sign = request.addNewSecurity();
		sign.setCertid(securityManager.getCertSerial());
		sign.setLogonstatus("");
		sign.setSign(securityManager.getSignature());
		sign.setUsername(securityManager.getCertUser());
		sign.setTimestamp(new Date().getTime());
		request.setSourceId(sourceId);
		request.setPredId(predId);

		SoapActionCallback sa = new SoapActionCallback(
				"http://www.aisa.ru/edt/documentSource");

		Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
		DocumentSourceResponseDocument responseDocument = DocumentSourceResponseDocument.Factory
				.parse(wsObj.toString());
		DocumentSourceResponse response = responseDocument
				.getDocumentSourceResponse();

		// The response's byte content is decoded as UTF-8 with no Base64 step.
		String xml = new String(response.getType().getData(), "UTF-8");
		return xml;
	}

	/**
	 * Returns the parsed DocumentResponse as is, without JSON conversion; a parse failure
	 * propagates as XmlException.
	 */
	public DocumentResponse getDocument(long documentId, int roleId,
			boolean forceDropped) throws XmlException {
		DocumentRequestDocument requestDocument = DocumentRequestDocument.Factory
				.newInstance();
		DocumentRequest request = requestDocument.addNewDocumentRequest();
		request.setId(documentId);
		request.setRole(roleId);
		// The forceDropped argument is sent unchanged as the request's forceDrop flag.
		request.setForceDrop(forceDropped);
		Signature sign = request.addNewSecurity();
		sign.setCertid(securityManager.getCertSerial());
		sign.setLogonstatus("");
		sign.setSign(securityManager.getSignature());
		sign.setUsername(securityManager.getCertUser());
		sign.setTimestamp(new Date().getTime());

		SoapActionCallback sa = new SoapActionCallback(
				"http://www.aisa.ru/edt/document");

		Object wsObj = ws.marshalSendAndReceive(requestDocument, sa);
		DocumentResponseDocument responseDocument = DocumentResponseDocument.Factory
				.parse(wsObj.toString());
		DocumentResponse response = responseDocument.getDocumentResponse();

		return response;
	}

	/**
	 * Required after the two-argument constructor before any call that signs with the security
	 * manager.
	 */
	public void setSecurityManager(SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	/**
	 * Required after the two-argument constructor before getDocuments, the only reader of user.
	 */
	public void setUser(UserBean user) {
		this.user = user;
	}

	public EncloseDocResponseDocument.EncloseDocResponse WorkWithDocuments() {
		System.out.println("test");
		return null;
	}

	/**
	 * Each constant selects one SOAP action in getDocuments; INCOME also switches on the
	 * collection of sfSign rows.
	 */
	public enum DocumentType {
		MESSAGE, INCOME, FINISHED, SEND, ROUGH, ARCHIVE,
	}
}

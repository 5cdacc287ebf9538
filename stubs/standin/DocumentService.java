/*
 * Loads roads, enterprises, users with their positions, form types and seed documents from
 * seed.xml when constructed, then serves SOAP posts through the JDK HttpServer on the loopback
 * address only. Each request is handled under the instance lock. The action is the last path
 * segment of the SOAPAction header, and the first element of the SOAP body is parsed by XmlBeans
 * and dispatched by answer. Most handlers accept a caller whose certid matches a user and whose
 * signature is at least two bytes, then read or change the in-memory documents and set outcome for
 * the one printed log line. Any exception becomes a SOAP Fault with status 500 and code Client
 * unless a Fault names another. A new document needs getNextDocID first, because saving only
 * creates ids up to lastId, and it stays in pending until saveDoc stores it; document() locks a
 * document to its reader until a save or decline clears the lock.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import ru.aisa.edt.CounterPersDocument;
import ru.aisa.edt.CounterPersResponseDocument;
import ru.aisa.edt.CounterpartsDocument;
import ru.aisa.edt.CounterpartsResponseDocument;
import ru.aisa.edt.DocumentRequestDocument;
import ru.aisa.edt.DocumentResponseDocument;
import ru.aisa.edt.DocumentSourceRequestDocument;
import ru.aisa.edt.DocumentSourceResponseDocument;
import ru.aisa.edt.DocumentsTableRequestDocument;
import ru.aisa.edt.DocumentsTableResponseDocument;
import ru.aisa.edt.DorsRequestDocument;
import ru.aisa.edt.DorsResponseDocument;
import ru.aisa.edt.DropDocDocument;
import ru.aisa.edt.EnclosedDocDocument;
import ru.aisa.edt.FormTypesRequestDocument;
import ru.aisa.edt.FormTypesResponseDocument;
import ru.aisa.edt.ImageDocDocument;
import ru.aisa.edt.NextDocIdRequestDocument;
import ru.aisa.edt.NextDocIdResponseDocument;
import ru.aisa.edt.PredsRequestDocument;
import ru.aisa.edt.PredsResponseDocument;
import ru.aisa.edt.SaveRequestDocument;
import ru.aisa.edt.SaveResponseDocument;
import ru.aisa.edt.Signature;
import ru.aisa.edt.TemplateRequestDocument;
import ru.aisa.edt.TemplateResponseDocument;
import ru.aisa.edt.UserRequestDocument;
import ru.aisa.edt.UserResponseDocument;
import ru.iit.portal8888.portal.NoticeRequestDocument;
import ru.iit.portal8888.portal.NoticeResponseDocument;
import ru.iit.portal8888.portal.SetNoticeRequestDocument;
import ru.iit.portal8888.portal.SetNoticeResponseDocument;

import sheff.rjd.utils.Base64;

/**
 * STAND-IN for the electronic document service, a server that can't be had here. It listens on
 * 127.0.0.1 only, at <code base>ws/services and <code base>wsss/services, reads the first element
 * of the SOAP body as the XmlBeans request of the SOAP action, and answers from its seed data
 * (seed.xml beside this file) and the documents it keeps in memory. One line per call is printed:
 * the action, the user, the outcome.
 *
 * Usage: DocumentService PORT CODE_BASE_PATH, e.g. 8085 /edt/
 */
public class DocumentService implements HttpHandler {

	static class Position {
		int work, role, pred, road;
		String name, forms;
	}

	static class User {
		int id;
		String cert, name, department, news;
		List<Position> positions = new ArrayList<Position>();
	}

	static class Enterprise {
		int id, road, code;
		String name, rzd;
		List<Integer> counterparts = new ArrayList<Integer>();
	}

	static class FormType {
		int id, hv;
		String name, kinds, template;
	}

	static class Doc {
		long id, idpak;
		int type, pred, to;
		String number = "", creator, created, lastSigner = "", lastDate = "", state = "draft", data, tema = "",
				cntPred = "", cntPers = "", dateDoc = "", reason, decliner;
		List<String> signs = new ArrayList<String>();
		Integer sfSign, lock;
		byte[] notice, noticeSign;
		Map<Integer, String> images = new HashMap<Integer, String>();
		Map<String, String[]> enclosed = new HashMap<String, String[]>();
	}

	static class Fault extends RuntimeException {
		final String code;

		Fault(String code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final Map<Integer, String> roads = new TreeMap<Integer, String>();
	private final Map<Integer, Enterprise> enterprises = new TreeMap<Integer, Enterprise>();
	private final List<User> users = new ArrayList<User>();
	private final Map<Integer, FormType> types = new TreeMap<Integer, FormType>();
	private final Map<Long, Doc> docs = new TreeMap<Long, Doc>();
	private final Map<Long, Doc> pending = new HashMap<Long, Doc>();
	private long lastId;
	private HttpServer server;
	private String who, outcome;

	public DocumentService() throws Exception {
		Element seed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(DocumentService.class.getResourceAsStream("seed.xml")).getDocumentElement();
		for (Element e : children(seed, "road"))
			roads.put(num(e, "id"), e.getAttribute("name"));
		for (Element e : children(seed, "enterprise")) {
			Enterprise p = new Enterprise();
			p.id = num(e, "id");
			p.road = num(e, "road");
			p.code = num(e, "code");
			p.name = e.getAttribute("name");
			p.rzd = e.getAttribute("rzd");
			for (String c : e.getAttribute("counterparts").split(" "))
				if (!c.isEmpty()) p.counterparts.add(Integer.valueOf(c));
			enterprises.put(p.id, p);
		}
		for (Element e : children(seed, "user")) {
			User u = new User();
			u.id = num(e, "id");
			u.cert = e.getAttribute("cert");
			u.name = e.getAttribute("name");
			u.department = e.getAttribute("department");
			u.news = e.getAttribute("news");
			for (Element w : children(e, "position")) {
				Position p = new Position();
				p.work = num(w, "work");
				p.role = num(w, "role");
				p.pred = num(w, "pred");
				p.road = p.pred > 0 ? enterprises.get(p.pred).road : num(w, "road");
				p.name = w.getAttribute("name");
				p.forms = w.getAttribute("forms");
				u.positions.add(p);
			}
			users.add(u);
		}
		for (Element e : children(seed, "formtype")) {
			FormType t = new FormType();
			t.id = num(e, "id");
			t.hv = num(e, "hv");
			t.name = e.getAttribute("name");
			t.kinds = e.getAttribute("kinds");
			t.template = e.getTextContent().trim();
			types.put(t.id, t);
		}
		for (Element e : children(seed, "document")) {
			Doc d = new Doc();
			d.id = num(e, "id");
			d.type = num(e, "type");
			d.pred = num(e, "pred");
			d.to = num(e, "to");
			d.number = e.getAttribute("number");
			d.creator = e.getAttribute("creator");
			d.created = e.getAttribute("created");
			d.state = e.getAttribute("state");
			d.tema = e.getAttribute("tema");
			d.reason = e.getAttribute("reason");
			d.decliner = e.getAttribute("decliner");
			if (!e.getAttribute("signs").isEmpty())
				d.signs.addAll(Arrays.asList(e.getAttribute("signs").split(" ")));
			if (isInvoice(d)) d.sfSign = num(e, "sfSign");
			d.data = Base64.encodeBytes(e.getTextContent().trim().getBytes(StandardCharsets.UTF_8), Base64.GZIP);
			docs.put(d.id, d);
			lastId = Math.max(lastId, d.id);
		}
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equals(name)) list.add((Element) n);
		return list;
	}

	private static int num(Element e, String attribute) {
		String value = e.getAttribute(attribute);
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}

	/** Starts on 127.0.0.1:port (0 takes a free port) under the code base path. */
	public int start(int port, String codeBase) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(codeBase + "ws/services", this);
		server.createContext(codeBase + "wsss/services", this);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		int port = new DocumentService().start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Document service stand-in at http://127.0.0.1:" + port + args[1]);
	}

	public void handle(HttpExchange exchange) throws IOException {
		String action = String.valueOf(exchange.getRequestHeaders().getFirst("SOAPAction")).replace("\"", "");
		action = action.substring(action.lastIndexOf('/') + 1);
		String body;
		int status = 200;
		synchronized (this) {
			who = "-";
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				NodeList bodies = factory.newDocumentBuilder().parse(exchange.getRequestBody())
						.getElementsByTagNameNS("*", "Body");
				Node request = bodies.item(0).getFirstChild();
				while (request != null && !(request instanceof Element))
					request = request.getNextSibling();
				body = answer(action, XmlObject.Factory.parse(request)).xmlText();
			} catch (Exception e) {
				String code = e instanceof Fault ? ((Fault) e).code : "Client";
				outcome = "fault " + code + ": " + e;
				body = "<soapenv:Fault><faultcode>soapenv:" + code + "</faultcode><faultstring>"
						+ String.valueOf(e.getMessage()).replace("&", "&amp;").replace("<", "&lt;")
						+ "</faultstring></soapenv:Fault>";
				status = 500;
			}
			System.out.println(action + " " + who + " " + outcome);
		}
		byte[] out = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private XmlObject answer(String action, XmlObject request) {
		outcome = "ok";
		switch (action) {
		case "userInformation":
		case "news":
			return user(((UserRequestDocument) request).getUserRequest());
		case "dors":
			return dors(((DorsRequestDocument) request).getDorsRequest());
		case "preds":
			return preds(((PredsRequestDocument) request).getPredsRequest());
		case "viewTypes":
		case "createTypes":
		case "reportTypes":
			return formTypes(((FormTypesRequestDocument) request).getFormTypesRequest(),
					action.replace("Types", ""));
		case "counterpers":
			return counterpers(((CounterPersDocument) request).getCounterPers());
		case "counterparts":
			return counterparts(((CounterpartsDocument) request).getCounterparts());
		case "template":
			return template(((TemplateRequestDocument) request).getTemplateRequest());
		case "documentSource":
			return documentSource(((DocumentSourceRequestDocument) request).getDocumentSourceRequest());
		case "document":
			return document(((DocumentRequestDocument) request).getDocumentRequest());
		case "documents":
		case "finDocuments":
		case "droppedDocuments":
		case "roughDocuments":
		case "archiveDocuments":
		case "messageDocuments":
			return folder(((DocumentsTableRequestDocument) request).getDocumentsTableRequest(), action);
		case "dropDoc":
			return dropDoc((DropDocDocument) request);
		case "getNextDocID":
			return nextDocId(((NextDocIdRequestDocument) request).getNextDocIdRequest());
		case "WorkWithImage_save":
			return images((ImageDocDocument) request);
		case "WorkWithDocuments_save":
			return enclosed((EnclosedDocDocument) request);
		case "saveDoc":
			return save(((SaveRequestDocument) request).getSaveRequest());
		case "getnotice":
			return notice(((NoticeRequestDocument) request).getNoticeRequest());
		case "setnotice":
			return setNotice(((SetNoticeRequestDocument) request).getSetNoticeRequest());
		default:
			throw new Fault("Client", "Unknown action: " + action);
		}
	}

	// ---- users

	private User find(Signature security) {
		for (User u : users)
			if (u.cert.equalsIgnoreCase(String.valueOf(security.getCertid()))) {
				who = u.name;
				return u;
			}
		return null;
	}

	private User user(Signature security) {
		User u = find(security);
		if (u == null || security.getSign() == null || security.getSign().length < 2)
			throw new Fault("Client", "Not authorized");
		return u;
	}

	private Position position(User u, int work) {
		for (Position p : u.positions)
			if (p.work == work) return p;
		throw new Fault("Client", "No work position " + work);
	}

	private XmlObject user(UserRequestDocument.UserRequest request) {
		UserResponseDocument doc = UserResponseDocument.Factory.newInstance();
		UserResponseDocument.UserResponse response = doc.addNewUserResponse();
		response.setSecurity(request.getSecurity());
		User u = find(request.getSecurity());
		byte[] sign = request.getSecurity().getSign();
		if (u == null || sign == null || sign.length < 2) {
			response.getSecurity().setLogonstatus("false");
			outcome = "not authorized";
			return doc;
		}
		response.getSecurity().setLogonstatus("true");
		UserResponseDocument.UserResponse.Person person = response.addNewPerson();
		person.setId(u.id);
		person.setName(u.name);
		person.setDepartmentName(u.department);
		for (Position p : u.positions) {
			UserResponseDocument.UserResponse.Person.WorkInfo w = person.addNewWorkInfo();
			Enterprise e = enterprises.get(p.pred);
			w.setWorkId(p.work);
			w.setWorkName(p.name);
			w.setFuncRole(p.role);
			w.setAvailableForms(p.forms);
			w.setPredId(p.pred);
			w.setPredName(e == null ? "" : e.name);
			w.setPredRZD(e == null ? "" : e.rzd);
			w.setPredCode(e == null ? 0 : e.code);
			w.setDorId(p.road);
			w.setDorName(p.road == 0 ? "" : roads.get(p.road));
		}
		if (request.isSetIsNews()) {
			response.setNews(u.news);
			outcome = u.news.isEmpty() ? "no news" : "news given";
			u.news = "";
		} else {
			outcome = u.positions.size() + " position(s)";
		}
		return doc;
	}

	// ---- lists

	private XmlObject dors(DorsRequestDocument.DorsRequest request) {
		user(request.getSecurity());
		DorsResponseDocument doc = DorsResponseDocument.Factory.newInstance();
		DorsResponseDocument.DorsResponse response = doc.addNewDorsResponse();
		for (Map.Entry<Integer, String> road : roads.entrySet()) {
			DorsResponseDocument.DorsResponse.AllDors d = response.addNewAllDors();
			d.setId(road.getKey());
			d.setName(road.getValue());
		}
		return doc;
	}

	private XmlObject preds(PredsRequestDocument.PredsRequest request) {
		user(request.getSecurity());
		PredsResponseDocument doc = PredsResponseDocument.Factory.newInstance();
		PredsResponseDocument.PredsResponse response = doc.addNewPredsResponse();
		for (Enterprise e : enterprises.values())
			if (e.road == request.getDorid()) {
				PredsResponseDocument.PredsResponse.Enterprise p = response.addNewEnterprise();
				p.setId(e.id);
				p.setName(e.name);
			}
		return doc;
	}

	private XmlObject formTypes(FormTypesRequestDocument.FormTypesRequest request, String kind) {
		position(user(request.getSecurity()), request.getWorkId());
		FormTypesResponseDocument doc = FormTypesResponseDocument.Factory.newInstance();
		FormTypesResponseDocument.FormTypesResponse response = doc.addNewFormTypesResponse();
		for (FormType t : types.values())
			if (Arrays.asList(t.kinds.split(" ")).contains(kind)) {
				FormTypesResponseDocument.FormTypesResponse.Type type = response.addNewType();
				type.setId(t.id);
				type.setName(t.name);
			}
		return doc;
	}

	private XmlObject counterpers(CounterPersDocument.CounterPers request) {
		user(request.getSecurity());
		CounterPersResponseDocument doc = CounterPersResponseDocument.Factory.newInstance();
		CounterPersResponseDocument.CounterPersResponse response = doc.addNewCounterPersResponse();
		for (User u : users)
			if (u.positions.stream().anyMatch(p -> p.pred == request.getPredId())) {
				CounterPersResponseDocument.CounterPersResponse.Type type = response.addNewType();
				type.setId(u.id);
				type.setName(u.name);
			}
		return doc;
	}

	private XmlObject counterparts(CounterpartsDocument.Counterparts request) {
		user(request.getSecurity());
		CounterpartsResponseDocument doc = CounterpartsResponseDocument.Factory.newInstance();
		CounterpartsResponseDocument.CounterpartsResponse response = doc.addNewCounterpartsResponse();
		Enterprise own = enterprises.get(request.getPredid());
		for (int id : own == null ? new ArrayList<Integer>() : own.counterparts) {
			CounterpartsResponseDocument.CounterpartsResponse.Type type = response.addNewType();
			type.setId(id);
			type.setName(enterprises.get(id).name);
		}
		return doc;
	}

	// ---- forms and documents

	private FormType type(int id) {
		FormType t = types.get(id);
		if (t == null) throw new Fault("Client", "No form type " + id);
		return t;
	}

	private boolean isInvoice(Doc d) {
		return type(d.type).name.equals("Счет-фактура");
	}

	private Doc doc(long id) {
		Doc d = docs.get(id);
		if (d == null) throw new Fault("Client", "No document " + id);
		return d;
	}

	private XmlObject template(TemplateRequestDocument.TemplateRequest request) {
		user(request.getSecurity());
		FormType t = type(request.getId());
		TemplateResponseDocument doc = TemplateResponseDocument.Factory.newInstance();
		TemplateResponseDocument.TemplateResponse.Type type = doc.addNewTemplateResponse().addNewType();
		type.setIsHV(t.hv);
		type.setTemplate(Base64.encodeBytes(t.template.getBytes(StandardCharsets.UTF_8), 0));
		outcome = t.name;
		return doc;
	}

	private XmlObject documentSource(DocumentSourceRequestDocument.DocumentSourceRequest request) {
		user(request.getSecurity());
		DocumentSourceResponseDocument doc = DocumentSourceResponseDocument.Factory.newInstance();
		doc.addNewDocumentSourceResponse().addNewType().setData(Base64.decode(doc(request.getSourceId()).data));
		return doc;
	}

	private XmlObject document(DocumentRequestDocument.DocumentRequest request) {
		User u = user(request.getSecurity());
		DocumentResponseDocument doc = DocumentResponseDocument.Factory.newInstance();
		DocumentResponseDocument.DocumentResponse response = doc.addNewDocumentResponse();
		Doc d = docs.get(request.getId());
		response.setData("");
		if (d == null) {
			outcome = "false";
		} else if (d.state.equals("declined") && !request.getForceDrop()) {
			outcome = "declined";
			response.setData(d.reason);
			response.addExData(d.decliner);
		} else if (d.lock != null && d.lock != u.id) {
			outcome = "busy";
			response.setData(users.stream().filter(x -> x.id == d.lock).findFirst().get().name);
		} else {
			d.lock = u.id;
			response.setData(d.data);
			response.setCnt(d.signs.size());
			response.setIsHV(type(d.type).hv);
			if (d.sfSign != null) response.setIsUnsignedSF(d.sfSign);
		}
		response.setStatus(outcome);
		return doc;
	}

	private boolean inFolder(String folder, Doc d, int pred) {
		boolean own = d.pred == pred || d.to == pred;
		switch (folder) {
		case "documents":
			return d.state.equals("incoming") && d.to == pred;
		case "finDocuments":
			return own && d.state.equals("finished");
		case "droppedDocuments":
			return own && d.state.equals("declined");
		case "roughDocuments":
			return d.state.equals("draft") && d.pred == pred;
		case "messageDocuments":
			return own && type(d.type).kinds.contains("message");
		default:
			return own;
		}
	}

	private static String key(Doc d, String sort) {
		switch (sort) {
		case "id":
			return String.format("%019d", d.id);
		case "number":
			return d.number;
		case "creator":
			return d.creator;
		case "lastSigner":
			return d.lastSigner;
		case "lastDate":
			return d.lastDate;
		default:
			return d.created;
		}
	}

	private XmlObject folder(DocumentsTableRequestDocument.DocumentsTableRequest request, String folder) {
		user(request.getSecurity());
		DocumentsTableRequestDocument.DocumentsTableRequest.Filter f = request.getFilter();
		List<Long> ids = Arrays.stream(f.getIdListArray()).boxed().collect(Collectors.toList());
		List<Doc> found = docs.values().stream()
				.filter(d -> inFolder(folder, d, f.getPredId()))
				.filter(d -> ids.isEmpty() || ids.contains(d.id))
				.filter(d -> !f.isSetFormType() || f.getFormType() <= 0 || d.type == f.getFormType())
				.filter(d -> !f.isSetDateBefore() || d.created.compareTo(f.getDateBefore()) < 0)
				.filter(d -> !f.isSetDateAfter() || d.created.compareTo(f.getDateAfter()) > 0)
				.filter(d -> !f.isSetDateEqual() || d.created.equals(f.getDateEqual()))
				.collect(Collectors.toList());
		Comparator<Doc> order = Comparator.comparing(d -> key(d, f.getSort()));
		found.sort("DESC".equalsIgnoreCase(f.getDir()) ? order.reversed() : order);
		DocumentsTableResponseDocument doc = DocumentsTableResponseDocument.Factory.newInstance();
		DocumentsTableResponseDocument.DocumentsTableResponse response = doc.addNewDocumentsTableResponse();
		response.setTotalCount(found.size());
		DocumentsTableResponseDocument.DocumentsTableResponse.Data data = response.addNewData();
		for (Doc d : found.subList(Math.min(f.getStart(), found.size()), Math.min(f.getLimit(), found.size()))) {
			DocumentsTableResponseDocument.DocumentsTableResponse.Data.Doc row = data.addNewDoc();
			row.setId(d.id);
			row.setName(type(d.type).name);
			row.setNumber(d.number);
			row.setCreator(d.creator);
			row.setCreateDate(d.created);
			row.setLastSigner(d.lastSigner);
			row.setLastDate(d.lastDate);
			row.setCDel(d.state.equals("declined") ? 1 : 0);
			row.setCCreateSource(0);
			row.setShort(d.tema);
			row.setIdpak(d.idpak);
			if (d.sfSign != null) row.setSfSign(d.sfSign);
		}
		outcome = data.sizeOfDocArray() + " of " + found.size();
		return doc;
	}

	// ---- declining and saving

	private XmlObject dropDoc(DropDocDocument request) {
		DropDocDocument.DropDoc drop = request.getDropDoc();
		User u = find(drop.getSecurity());
		if (u == null) throw new Fault("Client", "Not authorized");
		Doc d = docs.get(drop.getId());
		byte[] sign = drop.getSecurity().getSign();
		if (d == null) outcome = "false";
		else if (d.state.equals("declined")) outcome = "already";
		else if (d.lock != null && d.lock != u.id) outcome = "busy";
		else if (position(u, drop.getWrkId()).pred != d.to) outcome = "forbidden";
		else if (sign == null || sign.length < 2) outcome = "invalid";
		else {
			d.state = "declined";
			d.reason = drop.getText();
			d.decliner = u.name;
			d.lock = null;
			outcome = "true";
		}
		drop.setResp(outcome);
		return request;
	}

	private XmlObject nextDocId(NextDocIdRequestDocument.NextDocIdRequest request) {
		user(request.getSecurity());
		NextDocIdResponseDocument doc = NextDocIdResponseDocument.Factory.newInstance();
		doc.addNewNextDocIdResponse().setResponse("ok");
		doc.getNextDocIdResponse().setId((int) ++lastId);
		outcome = "id " + lastId;
		return doc;
	}

	/** The document being saved: stored, or new under an id that getNextDocID gave. */
	private Doc saving(long id) {
		Doc d = docs.containsKey(id) ? docs.get(id) : pending.get(id);
		if (d == null && id > 0 && id <= lastId) {
			d = new Doc();
			d.id = id;
			pending.put(id, d);
		}
		if (d == null) throw new Fault("Client", "No document " + id);
		return d;
	}

	private static List<String> idList(String ids) {
		return Arrays.asList(String.valueOf(ids).split("[,; ]+"));
	}

	private XmlObject images(ImageDocDocument request) {
		ImageDocDocument.ImageDoc images = request.getImageDoc();
		user(images.getSecurity());
		Doc d = saving(images.getDocid());
		for (String id : idList(images.getIdtodel()))
			if (id.matches("\\d+")) d.images.remove(Integer.valueOf(id));
		if (images.getAction().equals("save"))
			for (int i = 0; i < images.sizeOfImageIdArray(); i++)
				d.images.put(images.getImageIdArray(i), images.getImageBlArray(i));
		outcome = images.getAction() + ", " + d.images.size() + " image(s)";
		images.setResponse("ok");
		return request;
	}

	private XmlObject enclosed(EnclosedDocDocument request) {
		EnclosedDocDocument.EnclosedDoc files = request.getEnclosedDoc();
		user(files.getSecurity());
		Doc d = saving(files.getDocid());
		for (String id : idList(files.getDocids()))
			d.enclosed.remove(id);
		if (files.getAction().equals("save"))
			for (int i = 0, blob = 0; i < files.sizeOfNameArray(); i++)
				if (!files.getNameArray(i).isEmpty()) {
					d.enclosed.put(files.getNameArray(i), new String[] { files.getBlobArray(blob),
							files.getFilenameArray(blob), files.getDatagrouprefArray(blob) });
					blob++;
				}
		outcome = files.getAction() + ", " + d.enclosed.size() + " file(s)";
		files.setResponse("ok");
		return request;
	}

	private XmlObject save(SaveRequestDocument.SaveRequest request) {
		User u = user(request.getSecurity());
		Doc d = saving(request.getDocid());
		FormType t = types.values().stream().filter(x -> x.name.equals(request.getFormname())).findFirst().orElse(null);
		List<String> signs = Arrays.asList(request.getSignArray());
		if (signs.contains("")) outcome = "sign";
		else if (signs.size() - d.signs.size() > 1) outcome = "morethan";
		else if (t == null) outcome = "error when saving: no form type " + request.getFormname();
		else if (!request.getNumber().isEmpty() && docs.values().stream().anyMatch(x -> x.id != d.id
				&& x.type == t.id && x.pred == (d.creator == null ? request.getPredId() : d.pred)
				&& x.number.equals(request.getNumber())))
			outcome = "no num";
		else {
			boolean signedNow = signs.size() > d.signs.size();
			if (d.creator == null) {
				d.creator = u.name;
				d.pred = request.getPredId();
				d.created = LocalDate.now().toString();
			}
			d.type = t.id;
			d.number = request.getNumber();
			d.idpak = request.getIdpak();
			d.data = request.getData();
			d.signs = new ArrayList<String>(signs);
			d.tema = request.getOpisanie();
			d.cntPred = request.getCntPred();
			d.cntPers = request.getCntPers();
			d.dateDoc = request.getDateDoc();
			if (request.getToWhere() > 0 && d.to == 0) d.to = request.getToWhere();
			if (signedNow) {
				d.lastSigner = u.name;
				d.lastDate = LocalDate.now().toString();
			}
			if (signs.isEmpty()) d.state = "draft";
			else if (signedNow && d.state.equals("incoming") && request.getPredId() == d.to) d.state = "finished";
			else if (d.to > 0 && d.state.equals("draft")) d.state = "incoming";
			if (isInvoice(d) && d.state.equals("incoming") && d.sfSign == null) d.sfSign = 0;
			d.lock = null;
			docs.put(d.id, d);
			pending.remove(d.id);
			outcome = "success, " + d.state;
		}
		SaveResponseDocument doc = SaveResponseDocument.Factory.newInstance();
		doc.addNewSaveResponse().setResponse(outcome);
		return doc;
	}

	// ---- invoice notices

	private XmlObject notice(NoticeRequestDocument.NoticeRequest request) {
		Doc d = doc(request.getDocId());
		NoticeResponseDocument doc = NoticeResponseDocument.Factory.newInstance();
		NoticeResponseDocument.NoticeResponse response = doc.addNewNoticeResponse();
		response.setNotice(("Извещение о получении счета-фактуры № " + d.number + " (документ " + d.id
				+ "), получатель " + request.getPredId()).getBytes(StandardCharsets.UTF_8));
		response.setNoticeType("1");
		outcome = "notice of " + d.id;
		return doc;
	}

	private XmlObject setNotice(SetNoticeRequestDocument.SetNoticeRequest request) {
		Doc d = doc(request.getDocId());
		if (request.getSignature() == null || request.getSignature().length < 2)
			throw new Fault("Client", "Notice is not signed");
		d.notice = request.getNotice();
		d.noticeSign = request.getSignature();
		d.sfSign = 1;
		SetNoticeResponseDocument doc = SetNoticeResponseDocument.Factory.newInstance();
		doc.addNewSetNoticeResponse().setResponse("ok");
		outcome = "notice of " + d.id + " signed";
		return doc;
	}
}

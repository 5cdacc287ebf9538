/*
 * Runs the applet jobs end to end: each test starts a DocumentService on a free port, opens a page
 * through Browser to get a zzz instance and calls it the way the page would, checking the JSON
 * answers, the forms it builds and the calls it shows in the browser. The token certificate is
 * chosen through the aisa.token.cert system property before each open. After each test the service
 * stops and the form, image and attachment files that tests write at fixed paths before saving are
 * removed.
 */
package mypack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import aisa.security.FaultException;

import etd.applet.ServiceProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.Browser;
import standin.DocumentService;
import webservice.SpringMain;

/**
 * The jobs of the applet, run as the page runs them: zzz in its host, against the service.
 */
public class AppletJobsTest {
	/**
	 * Fixed locations from which a save picks up the form, the image files and the attachment
	 * files.
	 */
	private static final File FORM = new File("C:\\aisa\\form_temp.xfdl");
	private static final File IMAGES = new File("C:\\aisa\\temp_save");
	private static final File ENCLOSED = new File("C:\\aisa\\temp_save_docs");
	private DocumentService service;
	private String codeBase;
	private Browser browser;

	@Before
	public void startService() throws Exception {
		service = new DocumentService();
		// Port 0 lets start pick a free port; the port it returns builds the code base, and the
		// startup test checks that the SOAP template's URI is this base plus ws/services.
		codeBase = "http://127.0.0.1:" + service.start(0, "/edt/") + "/edt/";
	}

	@After
	public void stopService() {
		service.stop();
		// Each directory is emptied first because File.delete fails on a non-empty directory;
		// listFiles gives null when the directory does not exist, and the loop guard handles that.
		for (File dir : new File[] { IMAGES, ENCLOSED }) {
			File[] files = dir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) files[i].delete();
			dir.delete();
		}
		FORM.delete();
	}

	private zzz applet(String cert, String page) throws Exception {
		// System properties are shared by the whole process, so a null cert clears the value an
		// earlier open left behind and the applet opens without a certificate.
		if (cert == null) System.clearProperty("aisa.token.cert");
		else System.setProperty("aisa.token.cert", cert);
		// Both extra strings are page parameters in name=value form; the update URL points back at
		// the running service.
		browser = new Browser(codeBase, page, "version=1.0.0", "updateurl=" + codeBase + "update");
		return browser.open();
	}

	/** Logged in with one work position (Иванов, ВЧДЭ-1 Ярославль) or, for 2B02, as Кладовщик. */
	private zzz user(String cert) throws Exception {
		zzz applet = applet(cert, "index.html");
		applet.login("");
		JSONObject position = applet.getWorkPosition();
		// A values array means the certificate has several positions and none is chosen yet, so
		// one of them is picked by its label; with a single position no choice is needed.
		if (position.has("values")) applet.setWorkPosition("ООО Вагонсервис, Кладовщик");
		applet.getinitvalues();
		return applet;
	}

	private static Browser.Js js(String json) {
		return new Browser.Js(new JSONObject(json));
	}

	/**
	 * Joins the ids of the rows in the order the service returned them, e.g. rows 6 then 2 give "6
	 * 2"; a folder with no rows gives the empty string.
	 */
	private static String ids(JSONObject folder) {
		List<String> ids = new ArrayList<String>();
		for (Object row : folder.getJSONArray("documents")) ids.add(String.valueOf(((JSONObject) row).get("id")));
		return String.join(" ", ids);
	}

	private static void saved(String form) throws Exception {
		Files.write(FORM.toPath(), form.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Builds a plain, unarchived form with formname, number, whereID set to the given target, a
	 * fixed tema and an empty todel, then one signature with sid S for each sign; an empty sign
	 * still adds a signature with empty mimedata.
	 */
	private static String form(String name, String number, int to, String... signs) {
		StringBuilder s = new StringBuilder("<XFDL>\n<data>\n<formname>" + name + "</formname>\n<number>" + number
				+ "</number>\n<whereID>" + to + "</whereID>\n<tema>Проверка</tema>\n<todel></todel>\n</data>\n");
		for (String sign : signs) s.append("<signature sid=\"S\"><mimedata>" + sign + "</mimedata></signature>\n");
		return s.append("</XFDL>\n").toString();
	}

	@Test
	public void startReadsParametersAndTheIdsOfThePage() throws Exception {
		zzz applet = applet("1A01", "index.html?id=2&id=6");
		assertEquals("{\"updated\":true}", applet.Updated().toString());
		assertEquals(codeBase + "ws/services", String.valueOf(SpringMain.ws.getWst().getDefaultUri()));
		applet.login("");
		applet.getWorkPosition();
		applet.getinitvalues();
		// The two id parameters of the page limit the archive to documents 2 and 6, listed highest
		// id first because of the DESC sort.
		assertEquals("6 2", ids(applet.getArchiveDocuments(js("{\"sort\":\"id\",\"dir\":\"DESC\"}"))));
	}

	@Test
	public void loginWithTheTokenAndWithout() throws Exception {
		zzz applet = applet("1A01", "index.html");
		assertTrue(applet.login("").getBoolean("value"));
		// The string form of the signature must equal its bytes run through bytesToString, so both
		// getters describe the same signature.
		assertEquals(SpringMain.securityManager.bytesToString(applet.getSignatutrebytes()), applet.getSignature());
		assertTrue(applet.getSignature().length() > 2);

		zzz noToken = applet(null, "index.html");
		assertFalse(noToken.login("").getBoolean("value"));
		// Without a token the later calls answer with the not-authorized error instead of data.
		assertEquals("Пользователь не авторизован", noToken.getinitvalues().getString("error"));
		assertEquals("Пользователь не авторизован", noToken.getWorkPosition().getString("error"));
	}

	@Test
	public void workPositionOneSeveralNoneAndUnknownCertificate() throws Exception {
		zzz one = applet("1A01", "index.html");
		one.login("");
		JSONObject position = one.getWorkPosition();
		assertEquals("Бухгалтер", position.getString("rolename"));
		assertEquals("ВЧДЭ-1 Ярославль", position.getString("predname"));
		assertEquals(2, position.getInt("fr"));
		// getPredid returns text, so the enterprise id is compared as a string.
		assertEquals("10", one.getPredid());
		assertTrue(one.getinitvalues().getBoolean("logged"));

		zzz several = applet("2B02", "index.html");
		several.login("");
		// A certificate with several positions gets their labels to choose from instead of a
		// position.
		assertEquals(List.of("ООО Вагонсервис, Кладовщик", "ВЧДР-2 Вологда, Инженер(ВУ-36М_О)", "Ревизор"),
				several.getWorkPosition().getJSONArray("values").toList());
		JSONObject chosen = several.setWorkPosition("ВЧДР-2 Вологда, Инженер(ВУ-36М_О)");
		assertEquals("Инженер", chosen.getString("rolename"));
		assertEquals(3, chosen.getInt("fr"));
		assertEquals("30", several.getPredid());

		zzz none = applet("3C03", "index.html");
		none.login("");
		// A certificate with no enterprise and one the service does not know give different
		// errors, and only the unknown one leaves the applet not logged in.
		assertEquals("Пользователь не зарегистрирован ни на одном предприятии.", none.getWorkPosition().getString("error"));

		zzz unknown = applet("9999", "index.html");
		unknown.login("");
		assertEquals("Пользователь не авторизован", unknown.getWorkPosition().getString("error"));
		assertFalse(unknown.isLogged());
	}

	@Test
	public void roadAndEnterprise() throws Exception {
		zzz own = user("1A01");
		// A user tied to one enterprise sees only its own road.
		assertEquals("[{\"name\":\"Северная железная дорога\",\"id\":1}]", own.getDors().getJSONArray("data").toString());

		zzz auditor = applet("2B02", "index.html");
		auditor.login("");
		auditor.getWorkPosition();
		auditor.setWorkPosition("Ревизор");
		auditor.getinitvalues();
		// The auditor position sees all three roads.
		assertEquals(3, auditor.getDors().getJSONArray("data").length());
		// Choosing a road and then an enterprise narrows the archive to that enterprise: none of
		// the documents belongs to enterprise 30, all six to enterprise 10.
		auditor.setDor(2, "Московская железная дорога");
		assertEquals(30, auditor.getPredprs().getJSONArray("data").getJSONObject(1).getInt("id"));
		auditor.setPred(30, "ВЧДР-2 Вологда");
		assertEquals("30", auditor.getPredid());
		assertEquals(0, auditor.getArchiveDocuments(js("{}")).getInt("totalCount"));
		auditor.setPred(10, "ВЧДЭ-1 Ярославль");
		assertEquals(6, auditor.getArchiveDocuments(js("{}")).getInt("totalCount"));
	}

	@Test
	public void formTypes() throws Exception {
		zzz applet = user("1A01");
		JSONArray view = applet.getViewTypes().getJSONArray("data");
		assertEquals("-", view.getJSONObject(0).getString("type"));
		// Both type lists begin with an extra row, "-" here and "Все" in the full create list,
		// ahead of the form types, giving seven rows each.
		assertEquals(7, view.length());
		String created = applet.getCreateTypes(false).toString();
		assertTrue(created.contains("ТОРГ-12"));
		// Without the flag two form types are left out of the creatable list.
		assertFalse(created.contains("Карта на вагон") || created.contains("Уведомление на ремонт"));
		JSONArray all = applet.getCreateTypes(true).getJSONArray("data");
		assertEquals("Все", all.getJSONObject(0).getString("type"));
		assertEquals(7, all.length());
		assertEquals(2, applet.getReportTypes().getJSONArray("data").length());
		assertEquals("[[0,\"Все\"],[1,\"За день\"],[2,\"За неделю\"],[3,\"За месяц\"]]", applet.getPeriodTypes().toString());
		// select maps a form name to its type id.
		assertEquals(2, applet.select("Счет-фактура").getInt("type"));
	}

	@Test
	public void counterparties() throws Exception {
		zzz applet = user("1A01");
		assertEquals("[[2,\"Петров Петр Петрович\"]]", applet.getCounterPersTypes(20).toString());
		assertEquals("[[20,\"ООО Вагонсервис\"],[30,\"ВЧДР-2 Вологда\"]]", applet.getCounterPartTypes().toString());
	}

	@Test
	public void foldersWithPagingSortAndFilters() throws Exception {
		zzz applet = user("1A01");
		// Each folder shows its own subset of the six stored documents; document 5 is listed both
		// among incoming documents and in the message folder.
		assertEquals("1 5 2", ids(applet.getDocuments(js("{}"))));
		assertEquals("3", ids(applet.getSendDocuments(js("{}"))));
		assertEquals("6", ids(applet.getFinishedDocuments(js("{}"))));
		assertEquals("4", ids(applet.getRoughDocuments(js("{}"))));
		assertEquals("5", ids(applet.getMessageDocuments(js("{}"))));

		// Paging applies after sorting: ids 6 down to 1, skip two and take two, give 4 and 3,
		// while totalCount still counts all six.
		JSONObject page = applet.getArchiveDocuments(js("{\"start\":2,\"limit\":2,\"sort\":\"id\",\"dir\":\"DESC\"}"));
		assertEquals(6, page.getInt("totalCount"));
		assertEquals("4 3", ids(page));
		assertEquals("2 4", ids(applet.getArchiveDocuments(js("{\"formType\":1,\"sort\":\"id\"}"))));
		// A formType of 1.0 must filter the same as 1, as a JSON number may arrive as a double.
		assertEquals("2 4", ids(applet.getArchiveDocuments(js("{\"formType\":1.0,\"sort\":\"id\"}"))));
		// The three date filters split the six documents with no overlap (three after, two before,
		// one equal), so dateAfter and dateBefore both leave out the given date itself.
		assertEquals("5 2 4", ids(applet.getArchiveDocuments(js("{\"dateAfter\":\"2026-12-01\"}"))));
		assertEquals("6 3", ids(applet.getArchiveDocuments(js("{\"dateBefore\":\"2026-12-01\"}"))));
		assertEquals("1", ids(applet.getArchiveDocuments(js("{\"dateEqual\":\"2026-12-01\"}"))));
	}

	@Test
	public void invoiceNoticeIsSignedWhenIncomingDocumentsAreListed() throws Exception {
		zzz applet = user("1A01");
		// Opening the invoice before any folder is listed shows locksign true, listing the archive
		// does not change it, and only listing incoming documents leads to it turning false.
		applet.openDocument(1, "Счет-фактура", 0);
		assertTrue(applet.getXmldata().contains("<locksign>true</locksign>"));
		applet.getArchiveDocuments(js("{}"));
		applet.openDocument(1, "Счет-фактура", 0);
		assertTrue("only the incoming folder starts it", applet.getXmldata().contains("<locksign>true</locksign>"));

		applet.getDocuments(js("{}"));
		assertTrue(invoiceNoticeSigned(applet));
	}

	@Test
	public void aNoticeThatFailsLeavesTheNextOneSigned() throws Exception {
		zzz applet = user("1A01");
		// Document 99 is unknown to the service, so its step fails, and the run must still go on
		// to document 1.
		new AisaTaskSF(List.of(99L, 1L), 10, 1, SpringMain.ws.getWst(), SpringMain.securityManager).run();
		assertTrue(invoiceNoticeSigned(applet));
	}

	private static boolean invoiceNoticeSigned(zzz applet) throws Exception {
		// Reopens the invoice up to 100 times, 100 ms apart, about ten seconds in all, until its
		// locksign reads false, since the change may land after the call that started it has
		// returned.
		for (int i = 0; i < 100 && !applet.getXmldata().contains("<locksign>false</locksign>"); i++) {
			Thread.sleep(100);
			applet.openDocument(1, "Счет-фактура", 0);
		}
		return applet.getXmldata().contains("<locksign>false</locksign>");
	}

	@Test
	public void createDocumentAndMessage() throws Exception {
		zzz applet = user("1A01");
		// The counterparties come as id and name pairs and end up in the form as el entries; a new
		// form has docid -1 and carries the user's enterprise, the pred id 10 and the user id 1.
		applet.createDocument(new Browser.Js(new JSONArray("[20,\"ООО Вагонсервис\",30,\"ВЧДР-2 Вологда\"]")), 1,
				"ТОРГ-12", 20, "ООО Вагонсервис");
		String form = applet.getXmldata();
		assertEquals("-1", applet.getDocid());
		assertTrue(form.contains("<cntPred>ВЧДЭ-1 Ярославль</cntPred>"));
		assertTrue(form.contains("<globalid>10</globalid>"));
		assertTrue(form.contains("<isRZD>1</isRZD>"));
		assertTrue(form.contains("<userId>1</userId>"));
		assertTrue(form.contains("<el id=\"20\" name=\"ООО Вагонсервис\">ООО Вагонсервис</el><el id=\"30\""));
		// getIsHV is 0 for the ТОРГ-12 form and turns 1 after the ВУ-36М_О message is created.
		assertEquals(0, applet.getIsHV());

		applet.createDocumentMSG(null, 3, "ВУ-36М_О", 20, "ООО Вагонсервис", 2, "Петров Петр Петрович");
		assertTrue(applet.getXmldata().contains("<formname>ВУ-36М_О</formname>"));
		assertTrue(applet.getXmldata().contains("<rzd_dor_name>Северная железная дорога</rzd_dor_name>"));
		assertEquals(1, applet.getIsHV());

		// Form type 99 is not known, so neither call replaces the form built before it.
		applet.createDocument(null, 99, "ТОРГ-12", 20, "ООО Вагонсервис");
		applet.createDocumentMSG(null, 99, "ВУ-36М_О", 20, "ООО Вагонсервис", 2, "Петров Петр Петрович");
		assertTrue("an unknown form type keeps the last form", applet.getXmldata().contains("<formname>ВУ-36М_О</formname>"));
	}

	@Test
	public void openOkBusyDeclinedMissingAndDropped() throws Exception {
		zzz applet = user("1A01");
		// A successful open answers with an empty JSON object and leaves a form carrying the
		// docid, the service URI and isSend 1.
		assertEquals("{}", applet.openDocument(2, "ТОРГ-12", 1).toString());
		assertEquals("2", applet.getDocid());
		String form = applet.getXmldata();
		assertTrue(form.contains("<docid>2</docid>"));
		assertTrue(form.contains("<uri>" + codeBase + "ws/services</uri>"));
		assertTrue(form.contains("<isSend>1</isSend>"));
		assertTrue(form.contains("<number>Т-12</number>"));

		zzz other = user("2B02");
		// A document already open for editing is refused to a second user, with an error that
		// names the editor.
		assertEquals("Документ редактируется пользователем Иванов Иван Иванович",
				other.openDocument(2, "ТОРГ-12", 0).getString("error"));
		// A declined document answers with the reason and the user who declined it instead of
		// opening; openDroppedDocument then opens it regardless.
		JSONObject declined = other.openDocument(3, "Карта на вагон", 0);
		assertEquals("Документ отклонен по причине: Неверный номер вагона", declined.getString("dropped"));
		assertEquals("Пользователь: Петров Петр Петрович", declined.getString("user"));
		assertEquals("{}", other.openDroppedDocument(3, "Карта на вагон", 0).toString());
		assertTrue(other.getXmldata().contains("<number>К-7</number>"));
		// A missing document opens nothing and makes the page refresh, the only call the browser
		// records in this test.
		other.openDocument(99, "ТОРГ-12", 0);
		assertEquals(List.of("javascript:Refresh()"), browser.getShown());
	}

	@Test
	public void saveNewDocumentWithImagesAndEnclosedFiles() throws Exception {
		zzz applet = user("1A01");
		applet.createDocument(null, 1, "ТОРГ-12", 20, "ООО Вагонсервис");
		// The save reads images and attachments from these directories by file name, the
		// attachment named after the sid of the data item that is added to the form.
		IMAGES.mkdirs();
		ENCLOSED.mkdirs();
		Files.write(new File(IMAGES, "img_5").toPath(), new byte[] { 1, 2, 3 });
		Files.write(new File(ENCLOSED, "DATA1").toPath(), "акт".getBytes(StandardCharsets.UTF_8));
		saved(form("ТОРГ-12", "Т-55", 20, "MIIBsigned").replace("</XFDL>",
				"<data sid=\"DATA1\"><filename>act.pdf</filename><datagroup><datagroupref>ATTACH</datagroupref></datagroup></data>\n</XFDL>"));
		// A new document gets the next id, 7, after the six already stored, and the form file is
		// gone once the save succeeds.
		assertEquals("Документ сохранен успешно", applet.saveDocNoExit("1"));
		assertEquals("7", applet.getDocid());
		assertFalse(FORM.exists());

		zzz addressee = user("2B02");
		// The addressee sees the new document among incoming documents and can open it with the
		// saved number.
		assertEquals("7", ids(addressee.getDocuments(js("{}"))));
		addressee.openDocument(7, "ТОРГ-12", 0);
		assertTrue(addressee.getXmldata().contains("<number>Т-55</number>"));
	}

	@Test
	public void saveExistingDocumentThenTheAddresseeFinishesIt() throws Exception {
		zzz applet = user("1A01");
		applet.openDocument(4, "ТОРГ-12", 0);
		// This time the form is written in archive form, so saving accepts both archived and plain
		// files.
		saved(etd.applet.AppletHelper.encodeToArchive(form("ТОРГ-12", "Т-1", 20, "MIIBsigned")));
		assertEquals("Документ сохранен успешно", applet.saveDocNoExit("1"));
		assertEquals("4", applet.getDocid());
		// After the save the document leaves the draft folder.
		assertEquals("", ids(applet.getRoughDocuments(js("{}"))));

		zzz addressee = user("2B02");
		addressee.openDocument(4, "ТОРГ-12", 0);
		saved(form("ТОРГ-12", "Т-1", 20, "MIIBsigned", "MIIBsecond"));
		addressee.saveDoc("1");
		// The addressee's save with a second signature puts document 4 in the finished folder next
		// to 6.
		assertEquals("6 4", ids(addressee.getFinishedDocuments(js("{\"sort\":\"id\",\"dir\":\"DESC\"}"))));
	}

	@Test
	public void saveRefusalsReachThePage() throws Exception {
		zzz applet = user("1A01");
		applet.createDocument(null, 1, "ТОРГ-12", 20, "ООО Вагонсервис");
		saved(form("ТОРГ-12", "Т-1", 20));
		// Refusals reach the page as the service's text: a number already in use, two new
		// signatures at once, and an empty signature, with docid left at -1 after each.
		assertEquals("Повторяющийся номер документа.", applet.saveDocNoExit("1"));
		saved(form("ТОРГ-12", "Т-2", 20, "MIIBone", "MIIBtwo"));
		assertEquals("Не разрешается больше одной подписи за раз.", applet.saveDocNoExit("1"));
		saved(form("ТОРГ-12", "Т-2", 20, ""));
		assertEquals("Неверная подпись.", applet.saveDocNoExit("1"));
		assertEquals("-1", applet.getDocid());

		// saveDoc shows the refusal through a SayIt call in the browser; after that saveDocNoExit
		// returns 0 and adds a second shown call, and docid still stays -1.
		applet.saveDoc("1");
		assertEquals(1, browser.getShown().size());
		assertTrue(browser.getShown().get(0).startsWith("javascript:SayIt( 'Документ не сохранен.'"));
		assertEquals("-1", applet.getDocid());
		assertEquals("0", applet.saveDocNoExit("1"));
		assertEquals(2, browser.getShown().size());
		assertEquals("-1", applet.getDocid());
	}

	@Test
	public void declineAnswers() throws Exception {
		zzz owner = user("1A01");
		owner.openDocument(5, "Сообщение", 0);
		zzz addressee = user("2B02");
		// dropdoc answers with an error array for a document being edited, an unknown id, one
		// already declined and a user without the right to delete; only the owner's decline of
		// document 2 succeeds, with an empty object.
		assertEquals("{\"error\":[\"Документ редактируется другим пользователем.\"]}", addressee.dropdoc("", 0, 5).toString());
		assertEquals("{\"error\":[\"Документ не отклонен.\"]}", addressee.dropdoc("", 0, 99).toString());
		assertEquals("{\"error\":[\"Документ уже отклонен.\"]}", addressee.dropdoc("", 0, 3).toString());
		assertEquals("{\"error\":[\"Нет права на удаление\"]}", addressee.dropdoc("", 0, 2).toString());
		assertEquals("{}", owner.dropdoc("Неверная сумма", 1, 2).toString());
		// The declined document 2 then sits with 3 in the owner's sent folder, and the addressee
		// sees the reason on opening it.
		assertEquals("2 3", ids(owner.getSendDocuments(js("{\"sort\":\"id\"}"))));
		JSONObject dropped = addressee.openDocument(2, "ТОРГ-12", 0);
		assertEquals("Документ отклонен по причине: Неверная сумма", dropped.getString("dropped"));

		zzz noToken = applet(null, "index.html");
		noToken.login("");
		assertEquals("{\"error\":[\"Пользователь не авторизован\"]}", noToken.dropdoc("", 0, 2).toString());
	}

	@Test
	public void newsAreGivenOnce() throws Exception {
		zzz applet = applet("1A01", "index.html");
		applet.login("");
		// News appear only after the work position is read; the first DeleteNews still leaves the
		// text for GetNews, and the second clears it.
		assertEquals(0, applet.HasNews());
		applet.getWorkPosition();
		assertEquals(1, applet.HasNews());
		applet.DeleteNews();
		assertEquals("Обновлен шаблон формы ТОРГ-12", applet.GetNews());
		applet.DeleteNews();
		assertEquals("", applet.GetNews());
	}

	@Test
	public void documentSourceAndSoapFault() throws Exception {
		zzz applet = user("1A01");
		// ServiceProvider runs on the shared template and security manager; a null argument and an
		// empty UserBean are enough for getDocumentSource.
		ServiceProvider provider = new ServiceProvider(SpringMain.ws.getWst(), null, new UserBean(), SpringMain.securityManager);
		assertTrue(provider.getDocumentSource(2, 10).contains("<number>Т-12</number>"));
		try {
			// The service answers an unknown id with a SOAP fault, which SecurityInterceptor turns
			// into FaultException with code Client and the service's message.
			provider.getDocumentSource(99, 10);
			fail();
		} catch (FaultException e) {
			assertEquals("Client", e.getFaultCode());
			assertEquals("No document 99", e.getFaultString());
		}

		zzz noPosition = user("3C03");
		// A user with no work position gets a system error from getViewTypes instead of a list.
		assertEquals("Ошибка системы", noPosition.getViewTypes().getString("error"));
	}
}

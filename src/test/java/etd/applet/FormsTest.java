/*
 * Tests of the pieces that run without the service: the archive form of a document and the repair
 * of a missing or doubled header, saving and loading files, filling the blank fields of a new
 * form, choosing a form handler by type name, and reading a saved form through SaxHandler.
 */
package etd.applet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import mypack.CreateSAX;
import mypack.UserBean;

import org.junit.Test;

import webservice.SaxHandler;

/**
 * The archive format, the form handlers by type and the reading of a saved form.
 */
public class FormsTest {
	/**
	 * Every archived form must begin with this line; checkError is expected to leave exactly one
	 * copy of it.
	 */
	private static final String HEADER = "application/vnd.xfdl;content-encoding=\"base64-gzip\"\n";
	/**
	 * The non-ASCII number makes the round trips catch a wrong charset.
	 */
	private static final String FORM = "<XFDL><data><user_role></user_role><number>Т-5</number></data></XFDL>";

	@Test
	public void archiveRoundTripAndHeaderRepair() throws Exception {
		String archived = AppletHelper.encodeToArchive(FORM);
		assertTrue(archived.startsWith(HEADER));
		// isGZip takes both the archived string and raw bytes, and has to reject plain form bytes.
		assertTrue(AppletHelper.isGZip(archived));
		assertEquals(FORM, AppletHelper.decodeFromArchive(archived));
		byte[] bytes = AppletHelper.encodeToArchive(FORM.getBytes(StandardCharsets.UTF_8));
		assertTrue(AppletHelper.isGZip(bytes));
		assertFalse(AppletHelper.isGZip(FORM.getBytes(StandardCharsets.UTF_8)));
		assertArrayEquals(FORM.getBytes(StandardCharsets.UTF_8), AppletHelper.decodeFromArchive(bytes));

		// checkError gets three inputs, the body without its header, the header doubled, and the
		// correct text, and each must come back as a single header followed by the body.
		String body = archived.substring(HEADER.length());
		assertEquals(archived, AppletHelper.checkError(body));
		assertEquals(archived, AppletHelper.checkError(HEADER + archived));
		assertEquals(archived, AppletHelper.checkError(archived));
	}

	@Test
	public void filesAreSavedAndLoaded() throws Exception {
		File file = File.createTempFile("form", ".xfdl");
		file.deleteOnExit();
		AppletHelper.saveFile(FORM.getBytes(StandardCharsets.UTF_8), file.getPath());
		assertEquals(FORM, new String(AppletHelper.loadFile(file.getPath()), StandardCharsets.UTF_8));
		try {
			AppletHelper.loadFile(file.getPath() + ".missing");
			fail();
		} catch (FileNotFoundException e) {
		}
		// Saving onto a directory path must fail with FileNotFoundException, the same type a
		// missing file gives on load.
		try {
			AppletHelper.saveFile(FORM.getBytes(StandardCharsets.UTF_8), file.getParent());
			fail();
		} catch (FileNotFoundException e) {
		}
	}

	@Test
	public void blankFieldsOfANewFormAreFilled() throws Exception {
		// Only predid and predName are set, and the expected result shows only the empty globalid
		// being filled, with 10, the predid; fields that already hold text, escaped quotes
		// included, come back as they were.
		UserBean user = new UserBean();
		user.setPredid(10);
		user.setPredName("ВЧДЭ-1 Ярославль");
		String form = "<XFDL><globalid></globalid><isRZD>1</isRZD><rzd_pred_name> &quot;Вагонсервис&quot;</rzd_pred_name></XFDL>";
		assertEquals(form.replace("<globalid></globalid>", "<globalid>10</globalid>"),
				new CreateSAX().handle(form, user, "ТОРГ-12", null, null, null));
	}

	@Test
	public void handlersByFormType() {
		// user_role gets the work name for ТУ-160, even with spaces around the type, and for
		// ТУ-133_1, which only begins with ТУ-133, while ТОРГ-12 and a null type leave the form as
		// given; handlerExist also ignores a trailing space and is false for null.
		UserBean user = new UserBean();
		user.setWorkName("Мастер");
		String filled = FORM.replace("<user_role></user_role>", "<user_role>Мастер</user_role>");
		assertEquals(filled, OpenHandlerFactory.handleForm(" ТУ-160 ", FORM, user));
		assertEquals(filled, OpenHandlerFactory.handleForm("ТУ-133_1", FORM, user));
		assertEquals(FORM, OpenHandlerFactory.handleForm("ТОРГ-12", FORM, user));
		assertEquals(FORM, OpenHandlerFactory.handleForm(null, FORM, user));
		assertTrue(OpenHandlerFactory.handlerExist("ЭУ-44 "));
		assertFalse(OpenHandlerFactory.handlerExist(null));
	}

	@Test
	public void savedFormIsRead() throws Exception {
		// Plain fields sit in the first data element, then one data item with sid DATA1, then two
		// signatures.
		String form = "<XFDL><data><formname>ТОРГ-12</formname><number>Т-5</number><whereID>20</whereID>"
				+ "<cntPred>ООО Вагонсервис</cntPred><cntPers>Петров</cntPers><tema>Поставка</tema><pare>1</pare>"
				+ "<dateDoc>2026-12-17</dateDoc><todel>3,4</todel></data>"
				+ "<data sid=\"DATA1\"><filename>act.pdf</filename><datagroup><datagroupref>ATTACH</datagroupref></datagroup>"
				+ "<mimedata>QUJD</mimedata></data>"
				+ "<signature sid=\"S1\"><mimedata>MIIB&amp;one</mimedata></signature><signature sid=\"S2\"><mimedata>MIIBtwo</mimedata></signature></XFDL>";
		SaxHandler handler = new SaxHandler();
		SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(form.getBytes(StandardCharsets.UTF_8)), handler);
		assertTrue(handler.isISnumber());
		assertEquals("Т-5", handler.getNumber());
		assertEquals("20", handler.getWhereID());
		assertEquals("ООО Вагонсервис", handler.getCntPred());
		assertEquals("Петров", handler.getCntPers());
		assertEquals("Поставка", handler.getTema());
		assertEquals("ТОРГ-12", handler.getFormname());
		assertEquals("1", handler.getPare());
		assertEquals("2026-12-17", handler.getDateDoc());
		assertEquals("3,4", handler.getIdtodel());
		// No todeldocs element occurs, so its getter returns the empty string.
		assertEquals("", handler.getIdtodeldocs());
		assertArrayEquals(new String[] { "act.pdf", "ATTACH" }, handler.getDataFnameMap().get("DATA1"));
		// The first data element has no sid, so DATA1 is the only entry in the map.
		assertEquals(1, handler.getDataFnameMap().size());
		// The mimedata under DATA1 is missing from the list because it lies outside any signature,
		// and the escaped ampersand arrives as a plain &.
		assertEquals("[MIIB&one, MIIBtwo]", handler.getSigsarr().toString());
	}
}

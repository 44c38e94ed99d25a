/*
 * Checks the module end to end against printers kept as folders. Each test gets an empty temporary
 * directory holding one printer folder, LP1, and calls module methods by name through reflection,
 * as the example host does. label runs a whole 40 x 30 mm job and reads back the newest page file.
 * ink probes that page in millimetres at 8 dots a millimetre, so the assertions are about where
 * black dots land.
 */
package com.syrovia.lpapimodule;

import static org.junit.jupiter.api.Assertions.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LPAPIModuleTest {

	@TempDir
	File mPrinters;
	private LPAPIModule mModule;

	@BeforeEach
	void setUp() {
		// Points the printer directory at this test's folder, where LP1 is the only printer until
		// a test adds more.
		System.setProperty("lpapi.printers", mPrinters.getPath());
		new File(mPrinters, "LP1").mkdir();
		mModule = new LPAPIModule(new UZWebView());
	}

	/**
	 * Makes the call "name {json}" as the example does and returns its result's value.
	 */
	private Object call(String call) throws Exception {
		// Appending " {}" gives a bare name such as "commitJob" an empty parameter object as its
		// second part.
		String[] parts = (call + " {}").split(" ", 2);
		Object result = LPAPIModule.class.getMethod("jsmethod_" + parts[0] + "_sync", UZModuleContext.class)
				.invoke(mModule, new UZModuleContext(parts[1]));
		return result == null ? null : ((ModuleResult) result).getValue();
	}

	/**
	 * Prints a 40 x 30 mm label drawn by the calls on LP1 and reads it back.
	 */
	private BufferedImage label(String... calls) throws Exception {
		call("openPrinterSync {printerName: LP1}");
		call("startJob {width: 40, height: 30}");
		for (String call : calls) {
			call(call);
		}
		assertEquals(true, call("commitJob"));
		// Pages are numbered on from the folder's file count, so the last page written is named
		// after the count: one page in an empty LP1 is 1.png, and two pages are 1.png and 2.png.
		return ImageIO.read(new File(mPrinters, "LP1/" + new File(mPrinters, "LP1").list().length + ".png"));
	}

	/**
	 * Counts the black dots in a box in millimetres.
	 */
	private static int ink(BufferedImage page, double x, double y, double width, double height) {
		int count = 0;
		// With x 29 and width 0.1, only column 232 is covered, since the loop starts at 232 and
		// runs while i < 232.8.
		for (int i = (int) (x * 8); i < (x + width) * 8; i++) {
			for (int j = (int) (y * 8); j < (y + height) * 8; j++) {
				count += page.getRGB(i, j) == 0xff000000 ? 1 : 0;
			}
		}
		return count;
	}

	private static boolean ink(BufferedImage page, double x, double y) {
		return ink(page, x, y, 0.1, 0.1) > 0;
	}

	@Test
	void listsPrinterFoldersSorted() throws Exception {
		new File(mPrinters, "B").mkdir();
		assertArrayEquals(new String[] { "B", "LP1" }, (String[]) call("getAllPrinters"));
	}

	@Test
	void opensPrinterByName() throws Exception {
		assertEquals(false, call("openPrinterSync {printerName: LP2}"));
		assertEquals(false, call("openPrinterSync"));
		assertEquals(false, call("openPrinter {printerName: LP2}"));
		// The asynchronous open answers true before it connects, so the loop polls every 20 ms,
		// for about 2 s at most, until the connection lands.
		assertEquals(true, call("openPrinter {printerName: LP1}"));
		for (int i = 0; i < 100 && call("isPrinterOpened").equals(false); i++) {
			Thread.sleep(20);
		}
		assertEquals("LP1", call("getPrinterName"));
		assertEquals(true, call("openPrinterSync {printerName: LP1}"));
		assertEquals(true, call("isPrinterOpened"));
	}

	@Test
	void closesReopensCancelsAndQuits() throws Exception {
		call("openPrinterSync {printerName: LP1}");
		call("closePrinter");
		assertEquals("", call("getPrinterName"));
		assertEquals(true, call("reopenPrinterSync"));
		assertEquals(true, call("reopenPrinter"));
		// cancel drops the open that reopenPrinter just began, so 300 ms later, well past the
		// connect delay, the printer is still closed.
		call("cancel");
		Thread.sleep(300);
		assertEquals(false, call("isPrinterOpened"));
		call("quit");
		assertEquals(false, call("reopenPrinterSync"));
		assertEquals(true, call("openPrinterSync {printerName: LP1}"));
	}

	@Test
	void printsEachPageTurnedByTheJobOrientation() throws Exception {
		String square = "fillRectangle {x: 0, y: 0, width: 5, height: 5}";
		// The second square comes after endPage with no page open, so it draws nothing. startPage
		// then opens a blank second page, which the commit keeps, so the job writes 1.png and
		// 2.png.
		BufferedImage second = label("startJob {width: 40, height: 30, orientation: 90}", square, "endPage", square,
				"startPage");
		BufferedImage first = ImageIO.read(new File(mPrinters, "LP1/1.png"));
		// A 90 degree job turns the 320 x 240 dot page upright, and the top-left 5 mm square lands
		// in the top-right corner, between 25 and 30 mm across.
		assertEquals(240, first.getWidth());
		assertEquals(320, first.getHeight());
		assertTrue(ink(first, 29, 1));
		assertFalse(ink(first, 1, 1));
		assertEquals(0, ink(second, 0, 0, 30, 40));
	}

	@Test
	void endsOrAbortsJobsAndRefusesThoseItCannotPrint() throws Exception {
		assertEquals(false, call("startJob {height: 30}"));
		assertEquals(false, call("startPage"));
		call("startJob {width: 40, height: 30}");
		call("endJob");
		// The ended job's page is kept, but the commit fails with no printer open. The page stays
		// kept, so once LP1 opens, the next commit prints it.
		assertEquals(false, call("commitJob"));
		call("openPrinterSync {printerName: LP1}");
		assertEquals(true, call("commitJob"));
		call("startJob {width: 40, height: 30}");
		call("abortJob");
		assertEquals(false, call("commitJob"));
	}

	@Test
	void appliesItemSettingsToWhatIsDrawnNext() throws Exception {
		// Alignment 2 puts the text at the right and bottom of its 20 x 10 mm box, so ink appears
		// only past 15 mm across and 5 mm down.
		BufferedImage page = label("setItemHorizontalAlignment {alignment: 2}",
				"setItemVerticalAlignment {alignment: 2}", "drawText {text: I, x: 0, y: 0, width: 20, height: 10, fontHeight: 5}",
				"setItemOrientation {orientation: 90}", "fillRectangle {x: 20, y: 12, width: 20, height: 4}",
				"setItemOrientation", "drawRectangle {x: 2, y: 20, width: 8, height: 8, lineWidth: 2}",
				"setItemPenAlignment {alignment: 1}", "drawRectangle {x: 12, y: 20, width: 8, height: 8, lineWidth: 2}");
		assertEquals(0, call("getItemOrientation"));
		assertEquals(0, ink(page, 0, 0, 15, 10));
		assertTrue(ink(page, 15, 5, 5, 5) > 0);
		// The 20 x 4 mm bar, turned 90 degrees about its centre (30, 14), stands 4 mm wide from y
		// 4 to 24. It inks (30, 6) but not (22, 13).
		assertTrue(ink(page, 30, 6));
		assertFalse(ink(page, 22, 13));
		// A 2 mm pen centred on the edge at x 2 inks from 1 to 3 mm. With pen alignment 1 the
		// stroke moves inside, so the box at x 12 inks from 12 to 14 mm and leaves 11.5 blank.
		assertTrue(ink(page, 1.5, 24));
		assertFalse(ink(page, 11.5, 24));
		assertTrue(ink(page, 12.5, 24));
	}

	@Test
	void drawsTextInItsBoxAndWrapsRichText() throws Exception {
		BufferedImage page = label("drawText {text: 'wrap these', x: 0, y: 0, width: 10, height: 6, fontHeight: 4}",
				"drawRichText {text: 'wrap these', x: 0, y: 10, width: 12, fontHeight: 4}");
		assertTrue(ink(page, 0, 0, 10, 6) > 0);
		assertEquals(0, ink(page, 0, 6, 40, 4));
		// The rich text is expected to wrap onto a second line that reaches below 15 mm, while
		// nothing passes its 12 mm width.
		assertTrue(ink(page, 0, 15, 12, 5) > 0);
		assertEquals(0, ink(page, 12, 10, 28, 20));
	}

	@Test
	void drawsBarcodesThatReadBack() throws Exception {
		BufferedImage page = label("draw1DBarcode {text: LP-123, type: 0, x: 2, y: 1, width: 36, height: 9}",
				"draw2DQRCode {text: 'QR text', x: 2, y: 12, width: 16}",
				"draw2DPdf417 {text: 'PDF text', x: 20, y: 12, width: 18, height: 16}");
		// Sub-images are in dots. The first 88 rows, 11 mm, hold the barcode drawn from 1 to 10 mm
		// down, and the QR and PDF417 codes split the rest at 152 dots, 19 mm across.
		assertEquals("LP-123", decode(page.getSubimage(0, 0, 320, 88)));
		assertEquals("QR text", decode(page.getSubimage(0, 88, 152, 152)));
		assertEquals("PDF text", decode(page.getSubimage(152, 88, 168, 152)));
		assertEquals(0, ink(label("draw1DBarcode {text: ABC, type: 3, x: 2, y: 1, width: 36, height: 9}"), 0, 0, 40, 30));
	}

	private static String decode(BufferedImage image) throws Exception {
		int width = image.getWidth();
		int[] pixels = image.getRGB(0, 0, width, image.getHeight(), null, 0, width);
		return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
				new RGBLuminanceSource(width, image.getHeight(), pixels)))).getText();
	}

	@Test
	void drawsShapesOutlinedAndFilled() throws Exception {
		BufferedImage page = label("drawRectangle {x: 1, y: 1, width: 8, height: 8}",
				"fillRectangle {x: 11, y: 1, width: 8, height: 8}",
				"drawRoundRectangle {x: 21, y: 1, width: 8, height: 8, cornerWidth: 2, cornerHeight: 2}",
				"fillRoundRectangle {x: 31, y: 1, width: 8, height: 8, cornerWidth: 2, cornerHeight: 2}",
				"drawEllipse {x: 1, y: 11, width: 8, height: 8}", "fillEllipse {x: 11, y: 11, width: 8, height: 8}",
				"drawCircle {x: 25, y: 15, radius: 4}", "fillCircle {x: 35, y: 15, radius: 4}");
		for (int i = 0; i < 8; i++) {
			double x = 1 + i % 4 * 10;
			double y = 1 + i / 4 * 10;
			// Shapes sit in 10 mm cells, four to a row, in call order; cell 5 is the filled
			// ellipse at (11, 11). Every shape reaches the middle of its top edge. Only the odd,
			// filled cells ink the centre. Only the two plain rectangles reach the corner, since
			// rounded corners and curves leave it empty.
			assertTrue(ink(page, x + 4, y));
			assertEquals(i % 2 == 1, ink(page, x + 4, y + 4));
			assertEquals(i < 2, ink(page, x + 0.2, y + 0.2));
		}
	}

	@Test
	void drawsSolidAndDashedLines() throws Exception {
		BufferedImage page = label("drawLine {x1: 0, y1: 2, x2: 40, y2: 2, lineWidth: 1}",
				"drawDashLine {x1: 0, y1: 6, x2: 40, y2: 6, lineWidth: 1, dashLen: [3, 1, 2, 2]}",
				"drawDashLine2 {x1: 0, y1: 10, x2: 40, y2: 10, lineWidth: 1, dashLen1: 3, dashLen2: 1}",
				"drawDashLine4 {x1: 0, y1: 14, x2: 40, y2: 14, lineWidth: 1, dashLen1: 3, dashLen2: 1, dashLen3: 2, dashLen4: 2}");
		for (double x = 0.5; x < 40; x++) {
			assertTrue(ink(page, x, 2));
			// The lengths 3, 1, 2, 2 repeat every 8 mm: on to 3, off to 4, on to 6, then off to 8.
			// The pair 3, 1 repeats every 4 mm.
			assertEquals(x % 8 < 3 || x % 8 > 4 && x % 8 < 6, ink(page, x, 6));
			assertEquals(x % 4 < 3, ink(page, x, 10));
			assertEquals(ink(page, x, 6), ink(page, x, 14));
		}
	}

	@Test
	void drawsImagesByThreshold() throws Exception {
		BufferedImage image = new BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, 0xff646464);
		image.setRGB(1, 0, 0xffc8c8c8);
		File file = new File(mPrinters, "image.png");
		ImageIO.write(image, "png", file);
		BufferedImage page = label("drawImage {imageFile: '" + file + "', x: 0, y: 0, width: 30, threshold: 150}",
				"drawImage {imageFile: missing.png, x: 0, y: 20}");
		// Only the first pixel is opaque and darker than threshold 150. Spread across 30 mm, each
		// of the 3 pixels is 10 mm square, so that pixel gives 80 x 80 dots, 6400. The missing
		// file adds nothing.
		assertEquals(10 * 10 * 64, ink(page, 0, 0, 40, 30));
		assertTrue(ink(page, 9, 9));
	}

}

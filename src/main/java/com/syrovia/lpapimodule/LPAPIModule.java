/*
 * Bridges script calls to one label-printer API object. Each public method reads named values from
 * its UZModuleContext, fills in defaults for the optional ones, and forwards them to the matching
 * call on mApi. Methods that return a value wrap the API's answer in a ModuleResult; void methods
 * return nothing to the caller. All state lives in the single mApi instance, so printer, job,
 * page, item-setting and drawing calls all act on the same printer and job. The module checks no
 * call order itself: each call is passed straight through, with whatever ordering the API
 * requires.
 */
package com.syrovia.lpapimodule;

import com.syrovia.lpapi.LPAPI;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONArray;

/**
 * Holds no state apart from mApi, so every method's effect depends only on its parameters and on
 * what earlier calls did to that shared API object.
 */
public class LPAPIModule extends UZModule {

	/**
	 * Parameter keys that callers must use in their JSON arguments. The same key is reused across
	 * methods, so a caller always writes x, width and so on with these exact names.
	 */
	private static final String PRINTER_NAME = "printerName";
	/**
	 * One key serves the horizontal, vertical and pen alignment setters, since all three read it.
	 */
	private static final String ALIGNMENT = "alignment";
	private static final String ORIENTATION = "orientation";
	private static final String X = "x";
	private static final String Y = "y";
	private static final String X1 = "x1";
	private static final String Y1 = "y1";
	private static final String X2 = "x2";
	private static final String Y2 = "y2";
	private static final String WIDTH = "width";
	private static final String HEIGHT = "height";
	private static final String CORNER_WIDTH = "cornerWidth";
	private static final String CORNER_HEIGHT = "cornerHeight";
	private static final String RADIUS = "radius";
	private static final String LINE_WIDTH = "lineWidth";
	private static final String DASH_LEN = "dashLen";
	private static final String DASH_LEN1 = "dashLen1";
	private static final String DASH_LEN2 = "dashLen2";
	private static final String DASH_LEN3 = "dashLen3";
	private static final String DASH_LEN4 = "dashLen4";
	private static final String TEXT = "text";
	private static final String TEXT_HEIGHT = "textHeight";
	private static final String TYPE = "type";
	private static final String FONT_HEIGHT = "fontHeight";
	private static final String FONT_STYLE = "fontStyle";
	private static final String IMAGE_FILE = "imageFile";
	private static final String THRESHOLD = "threshold";

	/**
	 * Created once with the module object and shared by every method below, so a job started in
	 * one call is the one later drawing calls draw into.
	 */
	private LPAPI mApi = LPAPI.Factory.createInstance();

	/**
	 * 构造函数。
	 */
	public LPAPIModule(UZWebView webView) {
		super(webView);
	}

	// 打印机操作

	public ModuleResult jsmethod_getAllPrinters_sync(UZModuleContext moduleContext) {
		// Takes no parameters and wraps the API's printer list in the result unchanged.
		return new ModuleResult(mApi.getAllPrinters());
	}

	/**
	 * Reads printerName the same way as openPrinterSync; the two differ only in which API call
	 * they forward to.
	 */
	public ModuleResult jsmethod_openPrinter_sync(UZModuleContext moduleContext) {
		String printerName = moduleContext.optString(PRINTER_NAME);
		return new ModuleResult(mApi.openPrinter(printerName));
	}

	public ModuleResult jsmethod_openPrinterSync_sync(UZModuleContext moduleContext) {
		String printerName = moduleContext.optString(PRINTER_NAME);
		return new ModuleResult(mApi.openPrinterSync(printerName));
	}

	public ModuleResult jsmethod_getPrinterName_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mApi.getPrinterName());
	}

	public ModuleResult jsmethod_isPrinterOpened_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mApi.isPrinterOpened());
	}

	/**
	 * Returns nothing, so a caller gets no indication of the outcome from this call.
	 */
	public void jsmethod_cancel_sync(UZModuleContext moduleContext) {
		mApi.cancel();
	}

	public void jsmethod_closePrinter_sync(UZModuleContext moduleContext) {
		mApi.closePrinter();
	}

	/**
	 * Takes no name and relies on the printer state already held inside mApi.
	 */
	public ModuleResult jsmethod_reopenPrinter_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mApi.reopenPrinter());
	}

	public ModuleResult jsmethod_reopenPrinterSync_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mApi.reopenPrinterSync());
	}

	public void jsmethod_quit_sync(UZModuleContext moduleContext) {
		mApi.quit();
	}

	// 作业操作

	public ModuleResult jsmethod_startJob_sync(UZModuleContext moduleContext) {
		// Width and height are read with no default, so a caller should always supply both.
		double width = moduleContext.optDouble(WIDTH);
		double height = moduleContext.optDouble(HEIGHT);
		// A missing orientation is sent as 0.
		int orientation = moduleContext.optInt(ORIENTATION, 0);
		return new ModuleResult(mApi.startJob(width, height, orientation));
	}

	public void jsmethod_abortJob_sync(UZModuleContext moduleContext) {
		mApi.abortJob();
	}

	public ModuleResult jsmethod_commitJob_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mApi.commitJob());
	}

	public ModuleResult jsmethod_startPage_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mApi.startPage());
	}

	public void jsmethod_endPage_sync(UZModuleContext moduleContext) {
		mApi.endPage();
	}

	public void jsmethod_endJob_sync(UZModuleContext moduleContext) {
		mApi.endJob();
	}

	// 项目通用函数

	public ModuleResult jsmethod_getItemOrientation_sync(UZModuleContext moduleContext) {
		// Reads the orientation currently set on mApi, as last changed by setItemOrientation
		// below.
		return new ModuleResult(mApi.getItemOrientation());
	}

	public void jsmethod_setItemOrientation_sync(UZModuleContext moduleContext) {
		// A missing orientation is sent as 0, as in startJob.
		int orientation = moduleContext.optInt(ORIENTATION, 0);
		mApi.setItemOrientation(orientation);
	}

	public ModuleResult jsmethod_getItemHorizontalAlignment_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mApi.getItemHorizontalAlignment());
	}

	public void jsmethod_setItemHorizontalAlignment_sync(UZModuleContext moduleContext) {
		int alignment = moduleContext.optInt(ALIGNMENT, 0);
		mApi.setItemHorizontalAlignment(alignment);
	}

	public ModuleResult jsmethod_getItemVerticalAlignment_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mApi.getItemVerticalAlignment());
	}

	public void jsmethod_setItemVerticalAlignment_sync(UZModuleContext moduleContext) {
		int alignment = moduleContext.optInt(ALIGNMENT, 0);
		mApi.setItemVerticalAlignment(alignment);
	}

	public ModuleResult jsmethod_getItemPenAlignment_sync(UZModuleContext moduleContext) {
		return new ModuleResult(mApi.getItemPenAlignment());
	}

	public void jsmethod_setItemPenAlignment_sync(UZModuleContext moduleContext) {
		// Pen alignment is read from the alignment key, not a key of its own, so a caller passes
		// {alignment: n} here just as for the other two alignment setters.
		int penAlignment = moduleContext.optInt(ALIGNMENT, 0);
		mApi.setItemPenAlignment(penAlignment);
	}

	// 绘制函数：文字

	public void jsmethod_drawText_sync(UZModuleContext moduleContext) {
		// Only fontStyle has an explicit default, 0; every other value is read without one.
		String text = moduleContext.optString(TEXT);
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		double width = moduleContext.optDouble(WIDTH);
		double height = moduleContext.optDouble(HEIGHT);
		double fontHeight = moduleContext.optDouble(FONT_HEIGHT);
		int fontStyle = moduleContext.optInt(FONT_STYLE, 0);
		mApi.drawText(text, x, y, width, height, fontHeight, fontStyle);
	}

	public void jsmethod_drawRichText_sync(UZModuleContext moduleContext) {
		String text = moduleContext.optString(TEXT);
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		// Unlike drawText, width and height here default explicitly to 0 when the caller leaves
		// them out.
		double width = moduleContext.optDouble(WIDTH, 0);
		double height = moduleContext.optDouble(HEIGHT, 0);
		double fontHeight = moduleContext.optDouble(FONT_HEIGHT);
		int fontStyle = moduleContext.optInt(FONT_STYLE, 0);
		mApi.drawRichText(text, x, y, width, height, fontHeight, fontStyle);
	}

	// 绘制函数：条码

	public void jsmethod_draw1DBarcode_sync(UZModuleContext moduleContext) {
		String text = moduleContext.optString(TEXT);
		// The barcode type is read with no default and forwarded to the API unchanged.
		int type = moduleContext.optInt(TYPE);
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		double width = moduleContext.optDouble(WIDTH);
		double height = moduleContext.optDouble(HEIGHT);
		// Omitting textHeight sends 3.0; for example {text, type, x, y, width, height} is drawn
		// with textHeight 3.0.
		double textHeight = moduleContext.optDouble(TEXT_HEIGHT, 3.0);
		mApi.draw1DBarcode(text, type, x, y, width, height, textHeight);
	}

	public void jsmethod_draw2DQRCode_sync(UZModuleContext moduleContext) {
		String text = moduleContext.optString(TEXT);
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		// Only one size is read, so width is the sole size value passed for the QR code.
		double width = moduleContext.optDouble(WIDTH);
		mApi.draw2DQRCode(text, x, y, width);
	}

	public void jsmethod_draw2DPdf417_sync(UZModuleContext moduleContext) {
		String text = moduleContext.optString(TEXT);
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		double width = moduleContext.optDouble(WIDTH);
		// Unlike the QR code, this takes both width and height.
		double height = moduleContext.optDouble(HEIGHT);
		mApi.draw2DPdf417(text, x, y, width, height);
	}

	// 绘制函数：线条

	public void jsmethod_drawRectangle_sync(UZModuleContext moduleContext) {
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		double width = moduleContext.optDouble(WIDTH);
		double height = moduleContext.optDouble(HEIGHT);
		// An omitted lineWidth becomes 0.5; every outline shape and line method below uses the
		// same default.
		double lineWidth = moduleContext.optDouble(LINE_WIDTH, 0.5);
		mApi.drawRectangle(x, y, width, height, lineWidth);
	}

	/**
	 * Filled shapes take no lineWidth, so none is read here or in the other fill methods.
	 */
	public void jsmethod_fillRectangle_sync(UZModuleContext moduleContext) {
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		double width = moduleContext.optDouble(WIDTH);
		double height = moduleContext.optDouble(HEIGHT);
		mApi.fillRectangle(x, y, width, height);
	}

	public void jsmethod_drawRoundRectangle_sync(UZModuleContext moduleContext) {
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		double width = moduleContext.optDouble(WIDTH);
		double height = moduleContext.optDouble(HEIGHT);
		// Corner width and height are read separately and have no default, so both should be
		// given.
		double cornerWidth = moduleContext.optDouble(CORNER_WIDTH);
		double cornerHeight = moduleContext.optDouble(CORNER_HEIGHT);
		double lineWidth = moduleContext.optDouble(LINE_WIDTH, 0.5);
		mApi.drawRoundRectangle(x, y, width, height, cornerWidth, cornerHeight, lineWidth);
	}

	public void jsmethod_fillRoundRectangle_sync(UZModuleContext moduleContext) {
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		double width = moduleContext.optDouble(WIDTH);
		double height = moduleContext.optDouble(HEIGHT);
		double cornerWidth = moduleContext.optDouble(CORNER_WIDTH);
		double cornerHeight = moduleContext.optDouble(CORNER_HEIGHT);
		mApi.fillRoundRectangle(x, y, width, height, cornerWidth, cornerHeight);
	}

	/**
	 * Takes the same four position and size keys as drawRectangle, plus the shared 0.5 lineWidth
	 * default.
	 */
	public void jsmethod_drawEllipse_sync(UZModuleContext moduleContext) {
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		double width = moduleContext.optDouble(WIDTH);
		double height = moduleContext.optDouble(HEIGHT);
		double lineWidth = moduleContext.optDouble(LINE_WIDTH, 0.5);
		mApi.drawEllipse(x, y, width, height, lineWidth);
	}

	public void jsmethod_fillEllipse_sync(UZModuleContext moduleContext) {
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		double width = moduleContext.optDouble(WIDTH);
		double height = moduleContext.optDouble(HEIGHT);
		mApi.fillEllipse(x, y, width, height);
	}

	public void jsmethod_drawCircle_sync(UZModuleContext moduleContext) {
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		// Circles are given by x, y and radius instead of width and height.
		double radius = moduleContext.optDouble(RADIUS);
		double lineWidth = moduleContext.optDouble(LINE_WIDTH, 0.5);
		mApi.drawCircle(x, y, radius, lineWidth);
	}

	public void jsmethod_fillCircle_sync(UZModuleContext moduleContext) {
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		double radius = moduleContext.optDouble(RADIUS);
		mApi.fillCircle(x, y, radius);
	}

	/**
	 * Lines use the x1/y1 and x2/y2 keys, not x, y, width and height.
	 */
	public void jsmethod_drawLine_sync(UZModuleContext moduleContext) {
		double x1 = moduleContext.optDouble(X1);
		double y1 = moduleContext.optDouble(Y1);
		double x2 = moduleContext.optDouble(X2);
		double y2 = moduleContext.optDouble(Y2);
		double lineWidth = moduleContext.optDouble(LINE_WIDTH, 0.5);
		mApi.drawLine(x1, y1, x2, y2, lineWidth);
	}

	public void jsmethod_drawDashLine_sync(UZModuleContext moduleContext) {
		double x1 = moduleContext.optDouble(X1);
		double y1 = moduleContext.optDouble(Y1);
		double x2 = moduleContext.optDouble(X2);
		double y2 = moduleContext.optDouble(Y2);
		double lineWidth = moduleContext.optDouble(LINE_WIDTH, 0.5);
		// Callers pass dashLen as a JSON array; without one, no dashes are passed. Its length is
		// read directly, and every element is copied.
		JSONArray dashLenArray = moduleContext.optJSONArray(DASH_LEN, new JSONArray());
		// dashCount is taken from the array itself, so the count and the array passed to
		// drawDashLine always agree. For example, dashLen [2, 1] gives dashCount 2 and the array
		// {2.0, 1.0}.
		int dashCount = dashLenArray.length();
		double[] dashLen = new double[dashCount];
		for (int i = 0; i < dashCount; i++) {
			// JSONArray.optDouble yields NaN for an element that is not a number, so such an
			// element is sent as NaN rather than skipped.
			dashLen[i] = dashLenArray.optDouble(i);
		}
		mApi.drawDashLine(x1, y1, x2, y2, lineWidth, dashLen, dashCount);
	}

	public void jsmethod_drawDashLine2_sync(UZModuleContext moduleContext) {
		double x1 = moduleContext.optDouble(X1);
		double y1 = moduleContext.optDouble(Y1);
		double x2 = moduleContext.optDouble(X2);
		double y2 = moduleContext.optDouble(Y2);
		double lineWidth = moduleContext.optDouble(LINE_WIDTH, 0.5);
		// This two-length form takes dashLen1 and dashLen2 as separate keys rather than as a
		// dashLen array, and neither has a default.
		double dashLen1 = moduleContext.optDouble(DASH_LEN1);
		double dashLen2 = moduleContext.optDouble(DASH_LEN2);
		mApi.drawDashLine2(x1, y1, x2, y2, lineWidth, dashLen1, dashLen2);
	}

	public void jsmethod_drawDashLine4_sync(UZModuleContext moduleContext) {
		double x1 = moduleContext.optDouble(X1);
		double y1 = moduleContext.optDouble(Y1);
		double x2 = moduleContext.optDouble(X2);
		double y2 = moduleContext.optDouble(Y2);
		double lineWidth = moduleContext.optDouble(LINE_WIDTH, 0.5);
		// All four dash lengths are read separately with no default and forwarded in key order.
		double dashLen1 = moduleContext.optDouble(DASH_LEN1);
		double dashLen2 = moduleContext.optDouble(DASH_LEN2);
		double dashLen3 = moduleContext.optDouble(DASH_LEN3);
		double dashLen4 = moduleContext.optDouble(DASH_LEN4);
		mApi.drawDashLine4(x1, y1, x2, y2, lineWidth, dashLen1, dashLen2, dashLen3, dashLen4);
	}

	// 绘图函数

	public void jsmethod_drawImage_sync(UZModuleContext moduleContext) {
		String imageFile = moduleContext.optString(IMAGE_FILE);
		double x = moduleContext.optDouble(X);
		double y = moduleContext.optDouble(Y);
		// A missing width or height is sent as 0.0.
		double width = moduleContext.optDouble(WIDTH, 0.0);
		double height = moduleContext.optDouble(HEIGHT, 0.0);
		// Omitting threshold sends 192, so {imageFile, x, y} is drawn with width 0.0, height 0.0
		// and threshold 192.
		int threshold = moduleContext.optInt(THRESHOLD, 192);
		// The threshold is always forwarded, default or not, because this calls
		// drawImageWithThreshold rather than a plain image call.
		mApi.drawImageWithThreshold(imageFile, x, y, width, height, threshold);
	}

}

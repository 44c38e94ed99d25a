/*
 * Simulates a label printer by drawing each label into a black-and-white image and saving the
 * finished pages as PNG files in the printer's folder. openPrinter reports success as soon as the
 * folder exists, but the printer only counts as open once a daemon thread has slept about 100 ms,
 * and only if no cancel, close or newer open has replaced that thread in the meantime;
 * openPrinterSync opens at once. startJob sizes pages from millimetres to dots, and startPage
 * stores the current page before it blanks a new one. Every drawing method goes through draw,
 * which does nothing without an open page and turns each item about its box's centre by the item
 * orientation. commitJob ends the job, then writes each stored page turned by the job orientation,
 * and it fails unless a printer is open and at least one page is stored.
 */
package com.syrovia.lpapi;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.awt.*;
import java.awt.font.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.*;
import java.util.List;
import java.util.function.*;

import javax.imageio.ImageIO;

/**
 * Stand-in for the printer maker's SDK and its device. A printer is a folder in the directory that
 * the system property lpapi.printers names, and each printed page is written into it as a PNG.
 * Sizes are millimetres from the label's top-left, drawn at 8 dots per mm.
 */
public class LPAPI {

	private static final double DOTS_PER_MM = 8;

	private static final long CONNECT_MILLIS = 100;

	/**
	 * draw1DBarcode's types, by the stand-in's own numbering.
	 */
	private static final BarcodeFormat[] BARCODE_TYPES = { BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
			BarcodeFormat.CODE_93, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
			BarcodeFormat.UPC_E, BarcodeFormat.ITF, BarcodeFormat.CODABAR };

	private static final FontRenderContext FRC = new FontRenderContext(null, false, true);

	public static class Factory {

		public static LPAPI createInstance() {
			return new LPAPI();
		}

	}

	private String mPrinterName = "";
	private String mLastPrinter = "";
	private Thread mOpening;

	/**
	 * The job's page size in dots, null without a job.
	 */
	private Dimension mJobSize;
	private int mJobOrientation;
	private final List<BufferedImage> mPages = new ArrayList<>();
	private BufferedImage mPage;

	private int mItemOrientation;
	private int mItemHorizontalAlignment;
	private int mItemVerticalAlignment;
	private int mItemPenAlignment;

	// Printers

	public String[] getAllPrinters() {
		File[] folders = printers().listFiles(File::isDirectory);
		return folders == null ? new String[0]
				: Arrays.stream(folders).map(File::getName).sorted().toArray(String[]::new);
	}

	public synchronized boolean openPrinter(String printerName) {
		closePrinter();
		if (!Arrays.asList(getAllPrinters()).contains(printerName)) {
			return false;
		}
		mLastPrinter = printerName;
		mOpening = new Thread(() -> connect(printerName));
		mOpening.setDaemon(true);
		mOpening.start();
		return true;
	}

	/**
	 * Runs on openPrinter's thread: opens the printer unless the open was cancelled meanwhile.
	 */
	private void connect(String printerName) {
		try {
			Thread.sleep(CONNECT_MILLIS);
		} catch (InterruptedException e) {
			return;
		}
		synchronized (this) {
			if (mOpening == Thread.currentThread()) {
				mOpening = null;
				mPrinterName = printerName;
			}
		}
	}

	public synchronized boolean openPrinterSync(String printerName) {
		closePrinter();
		if (Arrays.asList(getAllPrinters()).contains(printerName)) {
			mPrinterName = mLastPrinter = printerName;
		}
		return isPrinterOpened();
	}

	public synchronized String getPrinterName() {
		return mPrinterName;
	}

	public synchronized boolean isPrinterOpened() {
		return !mPrinterName.isEmpty();
	}

	public synchronized void cancel() {
		mOpening = null;
	}

	public synchronized void closePrinter() {
		cancel();
		mPrinterName = "";
	}

	public boolean reopenPrinter() {
		return openPrinter(mLastPrinter);
	}

	public boolean reopenPrinterSync() {
		return openPrinterSync(mLastPrinter);
	}

	public synchronized void quit() {
		closePrinter();
		abortJob();
		mLastPrinter = "";
	}

	// Jobs

	public boolean startJob(double width, double height, int orientation) {
		if (!(width > 0 && height > 0)) {
			return false;
		}
		abortJob();
		mJobSize = new Dimension(dots(width), dots(height));
		mJobOrientation = orientation;
		return startPage();
	}

	public boolean startPage() {
		if (mJobSize == null) {
			return false;
		}
		endPage();
		mPage = blank(mJobSize.width, mJobSize.height);
		return true;
	}

	public void endPage() {
		if (mPage != null) {
			mPages.add(mPage);
			mPage = null;
		}
	}

	public void endJob() {
		endPage();
		mJobSize = null;
	}

	public void abortJob() {
		endJob();
		mPages.clear();
	}

	/**
	 * Writes each kept page, turned by the job's orientation, as the next number in the folder.
	 */
	public boolean commitJob() {
		endJob();
		if (!isPrinterOpened() || mPages.isEmpty()) {
			return false;
		}
		File folder = new File(printers(), getPrinterName());
		try {
			int number = folder.list().length;
			for (BufferedImage page : mPages) {
				File file;
				do {
					file = new File(folder, ++number + ".png");
				} while (file.exists());
				ImageIO.write(turn(page, mJobOrientation), "png", file);
			}
		} catch (IOException e) {
			return false;
		}
		mPages.clear();
		return true;
	}

	// Item settings

	public int getItemOrientation() {
		return mItemOrientation;
	}

	public void setItemOrientation(int orientation) {
		mItemOrientation = orientation;
	}

	public int getItemHorizontalAlignment() {
		return mItemHorizontalAlignment;
	}

	public void setItemHorizontalAlignment(int alignment) {
		mItemHorizontalAlignment = alignment;
	}

	public int getItemVerticalAlignment() {
		return mItemVerticalAlignment;
	}

	public void setItemVerticalAlignment(int alignment) {
		mItemVerticalAlignment = alignment;
	}

	public int getItemPenAlignment() {
		return mItemPenAlignment;
	}

	public void setItemPenAlignment(int penAlignment) {
		mItemPenAlignment = penAlignment;
	}

	// Text

	public void drawText(String text, double x, double y, double width, double height, double fontHeight,
			int fontStyle) {
		text(text, x, y, width, height, fontHeight, fontStyle, false);
	}

	public void drawRichText(String text, double x, double y, double width, double height, double fontHeight,
			int fontStyle) {
		text(text, x, y, width, height, fontHeight, fontStyle, true);
	}

	/**
	 * Rich text also wraps at spaces to the box's width, and a width or height of 0 fits the text.
	 */
	private void text(String text, double x, double y, double width, double height, double fontHeight,
			int fontStyle, boolean rich) {
		Font font = font(fontHeight, fontStyle);
		List<String> lines = new ArrayList<>();
		double textWidth = 0;
		for (String line : text.split("\n", -1)) {
			String row = null;
			for (String word : rich && width > 0 ? line.split(" ", -1) : new String[] { line }) {
				if (row != null && width(font, row + " " + word) > width) {
					lines.add(row);
					row = null;
				}
				row = row == null ? word : row + " " + word;
			}
			lines.add(row);
			textWidth = Math.max(textWidth, width(font, row));
		}
		LineMetrics metrics = font.getLineMetrics(text, FRC);
		double textHeight = lines.size() * metrics.getHeight();
		double boxWidth = rich && width == 0 ? textWidth : width;
		double boxHeight = rich && height == 0 ? textHeight : height;
		draw(x, y, boxWidth, boxHeight, g -> {
			g.setFont(font);
			double baseline = y + (boxHeight - textHeight) * mItemVerticalAlignment / 2 + metrics.getAscent();
			for (String line : lines) {
				double left = x + (boxWidth - width(font, line)) * mItemHorizontalAlignment / 2;
				g.drawString(line, (float) left, (float) baseline);
				baseline += metrics.getHeight();
			}
		});
	}

	// Barcodes

	public void draw1DBarcode(String text, int type, double x, double y, double width, double height,
			double textHeight) {
		if (type < 0 || type >= BARCODE_TYPES.length) {
			return;
		}
		BufferedImage bars = code(text, BARCODE_TYPES[type]);
		if (bars == null) {
			return;
		}
		Font font = font(textHeight, 0);
		draw(x, y, width, height, g -> {
			stretch(g, bars, x, y, width, height - textHeight);
			if (textHeight > 0) {
				g.setFont(font);
				float baseline = (float) (y + height - font.getLineMetrics(text, FRC).getDescent());
				g.drawString(text, (float) (x + (width - width(font, text)) / 2), baseline);
			}
		});
	}

	public void draw2DQRCode(String text, double x, double y, double width) {
		picture(code(text, BarcodeFormat.QR_CODE), x, y, width, width);
	}

	public void draw2DPdf417(String text, double x, double y, double width, double height) {
		picture(code(text, BarcodeFormat.PDF_417), x, y, width, height);
	}

	// Shapes and lines

	public void drawRectangle(double x, double y, double width, double height, double lineWidth) {
		outline(new Rectangle2D.Double(x, y, width, height), lineWidth);
	}

	public void fillRectangle(double x, double y, double width, double height) {
		fill(new Rectangle2D.Double(x, y, width, height));
	}

	/**
	 * cornerWidth and cornerHeight are the radii of the rounded corners.
	 */
	public void drawRoundRectangle(double x, double y, double width, double height, double cornerWidth,
			double cornerHeight, double lineWidth) {
		outline(new RoundRectangle2D.Double(x, y, width, height, 2 * cornerWidth, 2 * cornerHeight), lineWidth);
	}

	public void fillRoundRectangle(double x, double y, double width, double height, double cornerWidth,
			double cornerHeight) {
		fill(new RoundRectangle2D.Double(x, y, width, height, 2 * cornerWidth, 2 * cornerHeight));
	}

	public void drawEllipse(double x, double y, double width, double height, double lineWidth) {
		outline(new Ellipse2D.Double(x, y, width, height), lineWidth);
	}

	public void fillEllipse(double x, double y, double width, double height) {
		fill(new Ellipse2D.Double(x, y, width, height));
	}

	public void drawCircle(double x, double y, double radius, double lineWidth) {
		outline(new Ellipse2D.Double(x - radius, y - radius, 2 * radius, 2 * radius), lineWidth);
	}

	public void fillCircle(double x, double y, double radius) {
		fill(new Ellipse2D.Double(x - radius, y - radius, 2 * radius, 2 * radius));
	}

	public void drawLine(double x1, double y1, double x2, double y2, double lineWidth) {
		line(x1, y1, x2, y2, lineWidth);
	}

	public void drawDashLine(double x1, double y1, double x2, double y2, double lineWidth, double[] dashLen,
			int dashCount) {
		line(x1, y1, x2, y2, lineWidth, Arrays.copyOf(dashLen, dashCount));
	}

	public void drawDashLine2(double x1, double y1, double x2, double y2, double lineWidth, double dashLen1,
			double dashLen2) {
		line(x1, y1, x2, y2, lineWidth, dashLen1, dashLen2);
	}

	public void drawDashLine4(double x1, double y1, double x2, double y2, double lineWidth, double dashLen1,
			double dashLen2, double dashLen3, double dashLen4) {
		line(x1, y1, x2, y2, lineWidth, dashLen1, dashLen2, dashLen3, dashLen4);
	}

	// Images

	/**
	 * A width or height of 0 follows the image's aspect ratio; both 0 draw one pixel a dot.
	 */
	public void drawImageWithThreshold(String imageFile, double x, double y, double width, double height,
			int threshold) {
		BufferedImage image;
		try {
			image = ImageIO.read(new File(imageFile));
		} catch (IOException e) {
			return;
		}
		if (image == null) {
			return;
		}
		double mmPerPixel = width != 0 ? width / image.getWidth()
				: height != 0 ? height / image.getHeight() : 1 / DOTS_PER_MM;
		picture(bitmap(image.getWidth(), image.getHeight(), (i, j) -> {
			int argb = image.getRGB(i, j);
			// getRGB brightens a grey image's values, so those are read as stored.
			int luminance = image.getType() == BufferedImage.TYPE_BYTE_GRAY ? image.getRaster().getSample(i, j, 0)
					: (299 * (argb >> 16 & 255) + 587 * (argb >> 8 & 255) + 114 * (argb & 255)) / 1000;
			return argb >>> 24 >= 128 && luminance < threshold;
		}), x, y, width != 0 ? width : image.getWidth() * mmPerPixel,
				height != 0 ? height : image.getHeight() * mmPerPixel);
	}

	// Drawing

	/**
	 * Draws on the open page, if any, in millimetres, turned about the box's centre.
	 */
	private void draw(double x, double y, double width, double height, Consumer<Graphics2D> drawing) {
		if (mPage == null) {
			return;
		}
		Graphics2D g = mPage.createGraphics();
		g.setColor(Color.BLACK);
		g.scale(DOTS_PER_MM, DOTS_PER_MM);
		g.rotate(Math.toRadians(mItemOrientation), x + width / 2, y + height / 2);
		drawing.accept(g);
		g.dispose();
	}

	private void fill(RectangularShape shape) {
		draw(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight(), g -> g.fill(shape));
	}

	/**
	 * Strokes the outline centred on the edge, or inside it with pen alignment 1.
	 */
	private void outline(RectangularShape shape, double lineWidth) {
		double inset = mItemPenAlignment == 1 ? lineWidth / 2 : 0;
		draw(shape.getX(), shape.getY(), shape.getWidth(), shape.getHeight(), g -> {
			shape.setFrame(shape.getX() + inset, shape.getY() + inset, shape.getWidth() - 2 * inset,
					shape.getHeight() - 2 * inset);
			g.setStroke(new BasicStroke((float) lineWidth));
			g.draw(shape);
		});
	}

	/**
	 * Draws a line, dashed by the lengths given, solid without them.
	 */
	private void line(double x1, double y1, double x2, double y2, double lineWidth, double... dashLen) {
		float[] dash = new float[dashLen.length];
		for (int i = 0; i < dash.length; i++) {
			dash[i] = (float) dashLen[i];
		}
		BasicStroke stroke = new BasicStroke((float) lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10,
				dash.length == 0 ? null : dash, 0);
		draw(x1, y1, x2 - x1, y2 - y1, g -> {
			g.setStroke(stroke);
			g.draw(new Line2D.Double(x1, y1, x2, y2));
		});
	}

	private void picture(BufferedImage image, double x, double y, double width, double height) {
		if (image != null) {
			draw(x, y, width, height, g -> stretch(g, image, x, y, width, height));
		}
	}

	private static void stretch(Graphics2D g, BufferedImage image, double x, double y, double width,
			double height) {
		g.drawImage(image, new AffineTransform(width / image.getWidth(), 0, 0, height / image.getHeight(), x, y),
				null);
	}

	/**
	 * Encodes the text one module a pixel, with no margin; null when it can't be encoded.
	 */
	private static BufferedImage code(String text, BarcodeFormat format) {
		try {
			BitMatrix bits = new MultiFormatWriter().encode(text, format, 0, 0, Map.of(EncodeHintType.MARGIN, 0));
			return bitmap(bits.getWidth(), bits.getHeight(), bits::get);
		} catch (WriterException | IllegalArgumentException e) {
			return null;
		}
	}

	private static Font font(double fontHeight, int fontStyle) {
		Font font = new Font(Font.SANS_SERIF, fontStyle & (Font.BOLD | Font.ITALIC), 1).deriveFont((float) fontHeight);
		return font.deriveFont(Map.of(TextAttribute.UNDERLINE, (fontStyle & 4) != 0 ? TextAttribute.UNDERLINE_ON : -1,
				TextAttribute.STRIKETHROUGH, (fontStyle & 8) != 0));
	}

	private static double width(Font font, String text) {
		return font.getStringBounds(text, FRC).getWidth();
	}

	private static BufferedImage blank(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	private static BufferedImage bitmap(int width, int height, BiPredicate<Integer, Integer> black) {
		BufferedImage image = blank(width, height);
		for (int i = 0; i < width; i++) {
			for (int j = 0; j < height; j++) {
				if (black.test(i, j)) {
					image.setRGB(i, j, 0);
				}
			}
		}
		return image;
	}

	private static BufferedImage turn(BufferedImage page, int degrees) {
		boolean sideways = degrees % 180 != 0;
		BufferedImage turned = blank(sideways ? page.getHeight() : page.getWidth(),
				sideways ? page.getWidth() : page.getHeight());
		Graphics2D g = turned.createGraphics();
		g.rotate(Math.toRadians(degrees), turned.getWidth() / 2.0, turned.getHeight() / 2.0);
		g.translate((turned.getWidth() - page.getWidth()) / 2.0, (turned.getHeight() - page.getHeight()) / 2.0);
		g.drawImage(page, 0, 0, null);
		g.dispose();
		return turned;
	}

	private static int dots(double millimetres) {
		return (int) Math.round(millimetres * DOTS_PER_MM);
	}

	private static File printers() {
		return new File(System.getProperty("lpapi.printers", "printers"));
	}

}

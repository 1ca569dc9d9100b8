/*
 * Prints plain text through Android's print framework. print() hands PrintManager a
 * TextDocumentAdapter on the current activity's UI thread. The framework then calls onLayout,
 * which turns the paper size into a text area in points and splits the text into pages of lines.
 * It then calls onWrite, which draws those pages into a PDF from the attributes and pages that
 * onLayout stored.
 */
package com.brasatix.biz.job;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;

import com.brasatix.device.NativeActivity;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The printer behind a job action's PRINT= step (ServiceManager.getPrinter()): hands the text to
 * Android's print framework from the running activity; the text is laid out line by line on the
 * pages of the chosen paper size.
 */
public class TextPrinter
{
	public void print(final String text)
	{
		final Activity activity = NativeActivity.instance;
		if (activity == null)
		{
			throw new IllegalStateException("No activity to print from");
		}
		// The print call is posted, so print() returns before the print dialog appears.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
				printManager.print("Job action", new TextDocumentAdapter(activity, text), null);
			}
		});
	}

	/** Lays the text out in 12 pt lines, wrapped to the page width, with a half-inch margin. */
	static class TextDocumentAdapter extends PrintDocumentAdapter
	{
		private static final int MARGIN = 36; // points
		private final Context context;
		private final String text;
		private final Paint paint = new Paint();
		private PrintAttributes attributes;
		private List<List<String>> pages;

		TextDocumentAdapter(Context context, String text)
		{
			this.context = context;
			this.text = text;
			paint.setTextSize(12);
			paint.setAntiAlias(true);
		}

		@Override
		public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
				CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras)
		{
			if (cancellationSignal.isCanceled())
			{
				callback.onLayoutCancelled();
				return;
			}
			attributes = newAttributes;
			PrintAttributes.MediaSize size = newAttributes.getMediaSize();
			// mils (1/1000 inch) to points (1/72 inch)
			int width = size.getWidthMils() * 72 / 1000 - 2 * MARGIN;
			int height = size.getHeightMils() * 72 / 1000 - 2 * MARGIN;
			pages = paginate(width, height);
			PrintDocumentInfo info = new PrintDocumentInfo.Builder("job_action.pdf")
					.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
					.setPageCount(pages.size())
					.build();
			callback.onLayoutFinished(info, true);
		}

		@Override
		public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor destination,
				CancellationSignal cancellationSignal, WriteResultCallback callback)
		{
			PrintedPdfDocument pdf = new PrintedPdfDocument(context, attributes);
			float lineHeight = paint.getFontSpacing();
			try
			{
				for (int i = 0; i < pages.size(); i++)
				{
					if (cancellationSignal.isCanceled())
					{
						callback.onWriteCancelled();
						return;
					}
					PdfDocument.Page page = pdf.startPage(i);
					Canvas canvas = page.getCanvas();
					// Text is drawn on its baseline, so the first baseline sits one line height
					// below the top margin.
					float y = MARGIN + lineHeight;
					for (String line : pages.get(i))
					{
						canvas.drawText(line, MARGIN, y, paint);
						y += lineHeight;
					}
					pdf.finishPage(page);
				}
				pdf.writeTo(new FileOutputStream(destination.getFileDescriptor()));
				callback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES });
			}
			catch (IOException e)
			{
				callback.onWriteFailed(e.getMessage());
			}
			finally
			{
				pdf.close();
			}
		}

		private List<List<String>> paginate(int width, int height)
		{
			// Whole lines that fit the text height, never fewer than one; a 720-point height with
			// a spacing of 14 gives 51.
			int linesPerPage = Math.max(1, (int) (height / paint.getFontSpacing()));
			List<List<String>> result = new ArrayList<List<String>>();
			List<String> page = new ArrayList<String>();
			// Limit -1 keeps trailing empty strings, so every blank line, a final one too, becomes
			// an empty printed line.
			for (String paragraph : text.split("\n", -1))
			{
				int start = 0;
				do
				{
					int count = paint.breakText(paragraph, start, paragraph.length(), true, width, null);
					// When not even one character fits, the rest of the paragraph takes one line,
					// so start always moves on; an empty paragraph adds one empty line and ends.
					if (count <= 0)
					{
						count = paragraph.length() - start;
					}
					// A page is closed only when another line needs room, so no empty page is
					// opened at the end.
					if (page.size() == linesPerPage)
					{
						result.add(page);
						page = new ArrayList<String>();
					}
					page.add(paragraph.substring(start, start + count));
					start += count;
				}
				while (start < paragraph.length());
			}
			// The last page is always added, so even empty text yields one page.
			result.add(page);
			return result;
		}
	}
}

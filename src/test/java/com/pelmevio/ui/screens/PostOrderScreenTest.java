/*
 * Robolectric tests for PostOrderScreen, the list over GTConstants.documentfileFolder. setUp
 * points that static at GT/docs on external storage and tearDown restores it. Files are written
 * before each activity is built, since the list is read when the screen starts. The tests check
 * sort order and which files show, then what a click opens: ReportScreen for .ird, a browser view
 * for the first line of a .link, and a chooser for other files. They also cover the long-click
 * dialog's rename and delete, after which the screen finishes and starts itself again.
 */
package com.pelmevio.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.pelmevio.R;
import com.pelmevio.util.GTConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PostOrderScreenTest {

	String docsFolder;
	File docs;

	@Before
	public void setUp() {
		// The original folder is kept so tearDown can restore the static for later tests.
		docsFolder = GTConstants.documentfileFolder;
		docs = new File(Environment.getExternalStorageDirectory(), "GT/docs");
		docs.mkdirs();
		// The trailing slash matters because the screen joins folder and name directly, as the
		// expected fileName extra shows.
		GTConstants.documentfileFolder = docs + "/";
	}

	@After
	public void tearDown() {
		GTConstants.documentfileFolder = docsFolder;
	}

	/**
	 * Writes a file straight into the docs folder with the given text.
	 */
	void write(String name, String text) throws Exception {
		Files.write(new File(docs, name).toPath(), text.getBytes());
	}

	/**
	 * The labels shown in the list, in display order.
	 */
	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++)
			names.add(list.getItemAtPosition(i).toString());
		return names;
	}

	/**
	 * Presses a button on the latest dialog, then drains the main looper so its handler's work has
	 * run.
	 */
	static void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ListView list(PostOrderScreen screen) {
		return (ListView) screen.findViewById(R.id.documentListView);
	}

	@Test
	public void documentsAreListedSortedAndOpened() throws Exception {
		// photo.jpg is written but missing from the expected list, so the screen leaves such files
		// out.
		for (String name : new String[] {"Night orders.ird", "b.pdf", "C.txt", "rota.xlsx", "photo.jpg"})
			write(name, "x");
		// Only the first line counts. The CRLF and the second line must not reach the opened
		// address.
		write("site.link", "https://example.com/post-orders\r\nignored\r\n");
		PostOrderScreen screen = Robolectric.buildActivity(PostOrderScreen.class).setup().get();
		ListView list = list(screen);
		// Sorting ignores case: "b.pdf" comes before "C.txt", which comes before "Night
		// orders.ird".
		assertEquals(Arrays.asList("b.pdf", "C.txt", "Night orders.ird", "rota.xlsx", "site.link"), names(list));

		// Index 2 is the .ird file. It opens ReportScreen as a saved, non-traffic report given by
		// its full path.
		shadowOf(list).performItemClick(2);
		Intent report = shadowOf(screen).getNextStartedActivity();
		assertEquals(ReportScreen.class.getName(), report.getComponent().getClassName());
		assertEquals("yes", report.getStringExtra("fromFile"));
		assertEquals("no", report.getStringExtra("traffic"));
		assertEquals(docs + "/Night orders.ird", report.getStringExtra("fileName"));

		// Index 4 is the .link file. It opens ACTION_VIEW on its first line, which is also shown
		// as a toast.
		shadowOf(list).performItemClick(4);
		Intent link = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("https://example.com/post-orders"), link.getData());
		assertEquals("https://example.com/post-orders", ShadowToast.getTextOfLatestToast());

		// Index 0 is the PDF. It is wrapped in a chooser around an ACTION_VIEW intent whose MIME
		// type follows the extension.
		shadowOf(list).performItemClick(0);
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent viewer = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals(Uri.fromFile(new File(docs, "b.pdf")), viewer.getData());
		assertEquals("application/pdf", viewer.getType());
	}

	@Test
	public void documentsAreRenamedAndDeleted() throws Exception {
		write("b.pdf", "x");
		write("old report.txt", "x");
		PostOrderScreen screen = Robolectric.buildActivity(PostOrderScreen.class).setup().get();
		ListView list = list(screen);
		// The listener is called directly with a null view. Position 1 in sorted order is "old
		// report.txt".
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		// The dialog names the file without its extension.
		assertEquals("old report", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Neutral opens the rename dialog, whose view is the EditText read next.
		press(DialogInterface.BUTTON_NEUTRAL);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(" Gate: notes.v2 ");
		// The typed name is trimmed, ':' and '.' are dropped, and the old extension is kept,
		// giving "Gate notesv2.txt".
		press(DialogInterface.BUTTON_POSITIVE);
		// After a rename the screen finishes and starts a fresh copy of itself. The next activity
		// is built from that intent.
		assertTrue(screen.isFinishing());
		assertFalse(new File(docs, "old report.txt").exists());

		// The screen starts again and shows the new name
		screen = Robolectric.buildActivity(PostOrderScreen.class, shadowOf(screen).getNextStartedActivity()).setup().get();
		list = list(screen);
		assertEquals(Arrays.asList("b.pdf", "Gate notesv2.txt"), names(list));
		// Position 0 is "b.pdf". The positive button deletes it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(docs, "b.pdf").exists());
		assertTrue(screen.isFinishing());
		// Delete also restarts the screen.
		assertEquals(PostOrderScreen.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void renameKeepsADocumentOfTheSameName() throws Exception {
		write("a.txt", "first");
		write("b.txt", "second");
		PostOrderScreen screen = Robolectric.buildActivity(PostOrderScreen.class).setup().get();
		ListView list = list(screen);
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		press(DialogInterface.BUTTON_NEUTRAL);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("b");
		// Renaming "a.txt" to "b" would take the name of the existing "b.txt", so both files keep
		// their contents.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("first", new String(Files.readAllBytes(new File(docs, "a.txt").toPath())));
		assertEquals("second", new String(Files.readAllBytes(new File(docs, "b.txt").toPath())));
	}
}

/*
 * Exercises the contact list, its add and edit form, and the notes screen, all reached from rows
 * of the options tab. Because Robolectric never runs a started activity, each helper builds the
 * next activity from the intent the previous one started. backTo then returns the form's result to
 * the list by hand. The form helper records that intent in the started field, which backTo needs,
 * so a form must be opened through form, or started must be set directly, before backTo is called.
 * Contacts are read back in list order through the adapter, so the tests can check sorting,
 * duplicates and removals.
 */
package com.renrabex.diabete;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renrabex.diabete.act.ContactActivity;
import com.renrabex.diabete.act.ContactAddActivity;
import com.renrabex.diabete.act.NotesActivity;
import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.diabete.models.Contact;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ContactNotesTest {
	private MainActivity main;
	private Intent started;

	@Before
	public void setUp() {
		Constants.setInAppNoAdsPurchased(false);
		Constants.setInAppPremiumPurchased(false);
		// Built fresh for each test after both purchase flags are cleared, so every test starts
		// from the same options tab.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private Intent optionRow(int pos) {
		// Row 0 opens the contacts list and row 1 the notes screen; the click goes through
		// OptionsTest's helpers, and the started intent is returned without being built.
		OptionsTest.click(OptionsTest.openOptions(main), pos);
		return shadowOf(main).getNextStartedActivity();
	}

	private ContactActivity openContacts() {
		return Robolectric.buildActivity(ContactActivity.class, optionRow(0)).setup().get();
	}

	private ContactAddActivity form(Activity from) {
		// Kept in a field because backTo must pass this same intent to receiveResult so the list
		// treats the result as the answer to its own request.
		started = shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(ContactAddActivity.class, started).setup().get();
	}

	private static void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	private static String text(Activity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	/** Hands the form's result back to the list, as Android does after finish(). */
	private void backTo(ContactActivity list, Activity form) {
		// A form that has not finished has no result to return, so this guards against handing
		// back a result that was never set.
		assertTrue(form.isFinishing());
		ShadowActivity s = shadowOf(form);
		shadowOf(list).receiveResult(started, s.getResultCode(), s.getResultIntent());
	}

	private static List<String> names(ContactActivity list) {
		List<String> n = new ArrayList<>();
		ListAdapter a = list.getListAdapter();
		// Items are Contact objects in adapter order, so the returned list matches the order shown
		// on screen.
		for (int i = 0; i < a.getCount(); i++) n.add(((Contact) a.getItem(i)).getName());
		return n;
	}

	private static void tap(ContactActivity list, String name) {
		// indexOf gives -1 for a missing name, which then fails in getView; callers only tap names
		// that were added earlier.
		int p = names(list).indexOf(name);
		ListView l = list.getListView();
		// A real row view from the adapter is passed, with the row index as both position and id.
		l.performItemClick(l.getAdapter().getView(p, null, l), p, p);
	}

	private static void add(String name, String phone) {
		// Inserts straight through DiabeteDAL, skipping the form, so edit and remove tests start
		// with one known contact.
		Contact c = new Contact(0);
		c.setName(name);
		c.setPhone(phone);
		DiabeteDAL.createContact(c);
	}

	private static void answer(int button) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		// Idling runs whatever the button click posted before the test checks the form.
		shadowOf(getMainLooper()).idle();
	}

	@Test
	public void addMartinByFabAndAnnaByMenuListedByName() {
		ContactActivity list = openContacts();
		list.findViewById(R.id.fab).performClick();
		ContactAddActivity f = form(list);
		type(f, R.id.edName, "Martin");
		type(f, R.id.edPhone, "0102030405");
		// The email is filled only so that tapping this contact below can prove the form reopens
		// with its stored data.
		type(f, R.id.edEmail, "martin@example.org");
		f.findViewById(R.id.buttonOK).performClick();
		backTo(list, f);
		assertTrue(shadowOf(list).clickMenuItem(R.id.menuItemAdd));
		f = form(list);
		type(f, R.id.edName, "Anna");
		type(f, R.id.edPhone, "0607080910");
		f.findViewById(R.id.buttonOK).performClick();
		backTo(list, f);
		List<String> n = names(list), sorted = new ArrayList<>(n);
		Collections.sort(sorted);
		// Comparing against a sorted copy shows the list already comes back in name order.
		assertEquals(sorted, n);
		assertTrue(n.contains("Anna") && n.contains("Martin"));
		tap(list, "Martin");
		assertEquals("martin@example.org", text(form(list), R.id.edEmail));
	}

	@Test
	public void emptyNameKeepsFormOpenAndSavesNothing() {
		ContactActivity list = openContacts();
		int before = DiabeteDAL.getContacts().size();
		list.findViewById(R.id.fab).performClick();
		ContactAddActivity f = form(list);
		type(f, R.id.edPhone, "0102030405");
		f.findViewById(R.id.buttonOK).performClick();
		// Without a name, OK must neither finish the form nor add a row to the contact table.
		assertFalse(f.isFinishing());
		assertEquals(before, DiabeteDAL.getContacts().size());
	}

	@Test
	public void editedPhoneIsKept() {
		add("Anna", "0607080910");
		ContactActivity list = openContacts();
		tap(list, "Anna");
		ContactAddActivity f = form(list);
		assertEquals("Anna", text(f, R.id.edName));
		type(f, R.id.edPhone, "0699999999");
		f.findViewById(R.id.buttonOK).performClick();
		backTo(list, f);
		tap(list, "Anna");
		assertEquals("0699999999", text(form(list), R.id.edPhone));
	}

	@Test
	public void editAfterRecreationStaysAnEdit() {
		add("Anna", "0607080910");
		ContactActivity list = openContacts();
		tap(list, "Anna");
		started = shadowOf(list).getNextStartedActivity();
		ActivityController<ContactAddActivity> c = Robolectric.buildActivity(ContactAddActivity.class, started).setup();
		// recreate destroys and rebuilds the form as a configuration change would; the save must
		// still update the existing contact, leaving exactly one entry with that name.
		c.recreate();
		type(c.get(), R.id.edPhone, "0699999999");
		c.get().findViewById(R.id.buttonOK).performClick();
		backTo(list, c.get());
		assertEquals(1, Collections.frequency(names(list), "Anna"));
	}

	@Test
	public void removeMartinOnlyAfterYes() {
		add("Martin", "0102030405");
		ContactActivity list = openContacts();
		tap(list, "Martin");
		ContactAddActivity f = form(list);
		f.findViewById(R.id.btnRemove).performClick();
		// The negative answer must leave the form open; only the positive one finishes it and
		// removes the contact.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(f.isFinishing());
		f.findViewById(R.id.btnRemove).performClick();
		answer(AlertDialog.BUTTON_POSITIVE);
		backTo(list, f);
		assertFalse(names(list).contains("Martin"));
	}

	@Test
	public void notesKeptOnOkAndBackDroppedOnCancel() {
		Intent open = optionRow(1);
		NotesActivity n = Robolectric.buildActivity(NotesActivity.class, open).setup().get();
		type(n, R.id.edNotes, "lundi: prise de sang");
		n.findViewById(R.id.buttonOK).performClick();
		assertTrue(n.isFinishing());
		n = Robolectric.buildActivity(NotesActivity.class, open).setup().get();
		assertEquals("lundi: prise de sang", text(n, R.id.edNotes));
		type(n, R.id.edNotes, "mardi");
		// Back keeps the typed text, as the reopened screen shows; Cancel below drops the newer
		// text, and the stored notes stay as they were after Back.
		n.onBackPressed();
		n = Robolectric.buildActivity(NotesActivity.class, open).setup().get();
		assertEquals("mardi", text(n, R.id.edNotes));
		type(n, R.id.edNotes, "mercredi");
		n.findViewById(R.id.buttonCancel).performClick();
		assertTrue(n.isFinishing());
		n = Robolectric.buildActivity(NotesActivity.class, open).setup().get();
		assertEquals("mardi", text(n, R.id.edNotes));
	}
}

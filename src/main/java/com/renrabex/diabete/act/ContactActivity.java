/*
 * Shows the contacts stored through DiabeteDAL as a list of names and opens ContactAddActivity to
 * add or edit one, rebuilding the list when that screen returns RESULT_OK. The row tap, the
 * options menu and the floating button all start that screen with the same request code, so
 * onActivityResult handles each path alike. The rest of the class reads the device address book
 * through ContactsContract: createPhoneContactList gathers contacts that have a phone number,
 * createNewContact offers them in a single-choice dialog, and the chosen entry is completed with
 * its first phone and email before being passed to addThisContact.
 */
package com.renrabex.diabete.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renrabex.diabete.R;
import com.renrabex.diabete.dal.DiabeteDAL;
import com.renrabex.diabete.models.Contact;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

public class ContactActivity extends ListActivity {
	private final String LOG_TAG = this.getClass().getSimpleName();
	/**
	 * Shared by every launch of ContactAddActivity; onActivityResult refreshes only for this code.
	 */
	static final int CONTACT_ADD_REQUEST = 1; // The request code

	@Override
	 public void onActivityResult(int requestCode, int resultCode, Intent data){
		// The editor's Cancel button finishes without setting a result, so it comes back as
		// RESULT_CANCELED and the list is not rebuilt.
		if (requestCode == CONTACT_ADD_REQUEST) {
			if (resultCode == Activity.RESULT_OK) {
				refillList();				
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	 }
	
	/**
	 * Fetches the whole list again and installs a new adapter each time, instead of updating the
	 * old one, so edits and deletions made in the editor both show up.
	 */
	private void refillList()
	{
		List<Contact> contacts = DiabeteDAL.getContacts();
		ArrayAdapter<Contact> contactArrayAdapter = new ArrayAdapter<Contact> (this,R.layout.contactrow,contacts){
			@Override
		    public View getView (int position, View convertView, ViewGroup parent){
		        // Reuses the recycled row when one is passed in and inflates contactrow only when
		        // none is; only the name is written into it.
		        if (convertView==null){
		        	convertView = View.inflate(getContext(),R.layout.contactrow, null);
		        }                
		        TextView text = (TextView)convertView.findViewById(R.id.tvName);
		        Contact item = getItem(position);              
		        text.setText(item.getName());
		        return convertView;
		    }
		};
		setListAdapter(contactArrayAdapter);
	}
	
	@Override
	public void onListItemClick (ListView l, View v, int position, long id){
		Intent intendContactAdd = new Intent(this, ContactAddActivity.class);
		// The list position indexes the adapter directly; when no item comes back, no contactid
		// extra is sent and the editor opens in create mode, because its id stays -1.
		Contact c = (Contact)this.getListAdapter().getItem(position);
		if (c != null){
			intendContactAdd.putExtra("contactid",c.get_id());			
		}
		// Uses the same request code as adding, so saving and deleting from the editor both
		// trigger refillList.
		startActivityForResult(intendContactAdd, CONTACT_ADD_REQUEST);
		super.onListItemClick(l, v, position, id);
	}
	
	// menu add entity button, popup menu
	@Override 
    public boolean onCreateOptionsMenu(Menu menu) { 
		MenuInflater inflater = getMenuInflater(); 
		inflater.inflate(R.menu.addentitymenu, menu); 
		return super.onCreateOptionsMenu(menu); 
	} 
	
	public void addContact(){
		Intent intendContactAdd = new Intent(ContactActivity.this, ContactAddActivity.class);	    		
	    startActivityForResult(intendContactAdd, CONTACT_ADD_REQUEST);
	}

	@Override 
    public boolean onOptionsItemSelected( MenuItem item ) { 
		// Only the add item is handled here; any other item falls through to the superclass.
		switch(item.getItemId()) { 
			case R.id.menuItemAdd:
				addContact();
				return true; 
		} 
		return super.onOptionsItemSelected(item); 
	}
	 
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contactlist);
        refillList();
		// The floating button is bound to this list view and starts the same add flow as the menu
		// item.
		final FloatingActionButton actionButton = (FloatingActionButton) findViewById(R.id.fab);
		actionButton.attachToListView(getListView());
		actionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				addContact();
			}
		});
    }
	
	/**
	 * Queries every device contact for id, name and the has-phone flag, with no filter or sort
	 * order, and keeps only those whose flag is above zero, in the order the provider returns
	 * them.
	 */
	private List<Contact> createPhoneContactList() {			
		List<Contact> contactList = new ArrayList<Contact>();
		
		 String[] projection    = new String[] {
		            Contacts._ID,
		            Contacts.DISPLAY_NAME,
		            Contacts.HAS_PHONE_NUMBER
		    };
		
		Cursor cursor = getContentResolver().query(
                Contacts.CONTENT_URI, // Uri
                projection, // projection fields
                null, // the selection criteria
                null, // the selection args
                null // the sort order
            );

		Log.i(LOG_TAG, "contacts total count : " + cursor.getCount());
		
		while (cursor.moveToNext()) {
            // If the contact has a phone number, create a contact
            if (Integer.parseInt(cursor.getString(
                            cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER))) > 0) {

            	String contactName = cursor.getString(cursor.getColumnIndex(Contacts.DISPLAY_NAME));

                String strId = cursor.getString(cursor.getColumnIndex(Contacts._ID));
                int id;
                
                try
                {
                	// An id that does not parse falls back to 0, and later phone and email lookups
                	// then run with contact id 0.
                	id = Integer.parseInt(strId);
                }
                catch(Exception e)
                {
                    Log.i(LOG_TAG, "createPhoneContactList Impossible de convertir string vers int");
                	id = 0;
                }
                
            	Contact contact = new Contact(id);
            	contact.setName(contactName);
            	contactList.add(contact);            	
            }
        }
		
		cursor.close();

		Log.i(LOG_TAG, "contacts with telephone count : " + contactList.size());
		
		return contactList;
	}

	/**
	 * Returns the first phone number stored for the given address-book contact id, or an empty
	 * string when there is none; the id is written straight into the selection, e.g. 42 gives
	 * CONTACT_ID = 42.
	 */
	public String getPhoneFromContractContactId(int contractContactId){
		String phone = "";
		
		 Cursor cursor = this.getContentResolver().query(
	                Phone.CONTENT_URI, // Uri
	                new String[]{
	                        Phone.NUMBER
	                },
	                Phone.CONTACT_ID + " = " + contractContactId, // the selection criteria
	                null, // the selection args
	                null // the sort order
	            );
		 
		 // On a fresh cursor moveToNext moves to the first row, so when a contact has several
		 // numbers only the first one the provider returns is kept.
		 if (cursor.moveToNext()){
			 	int columnIndex = cursor.getColumnIndex(Phone.NUMBER);
			 	phone = cursor.getString(columnIndex);
		 }
		 cursor.close();
		 
		 return phone;
	}
	
	/**
	 * Works like the phone lookup but reads the email rows' DATA1 column, which holds the address;
	 * an empty string comes back when there is none.
	 */
	public String getEmailFromContractContactId(int contractContactId){
		String email = "";
		
		 Cursor cursor = this.getContentResolver().query(
	                Email.CONTENT_URI, // Uri
	                new String[]{
	                		Email.DATA1
	                },
	                Email.CONTACT_ID + " = " + contractContactId, // the selection criteria
	                null, // the selection args
	                null // the sort order
	            );
		 
		 if (cursor.moveToNext()){
			 	int columnIndex = cursor.getColumnIndex(Email.DATA1);
			 	email = cursor.getString(columnIndex);
		 }
		 cursor.close();
		 
		 return email;
	}
		
	/**
	 * Builds a single-choice dialog of address-book contacts with index 0 preselected; the index
	 * the user taps is stored as the dialog list's tag, because the positive button's which
	 * argument identifies the button, not the row.
	 */
	private void createNewContact(){		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		
		List<Contact> contactList = createPhoneContactList();

		dialog.setTitle(R.string.contact_title)
		.setSingleChoiceItems(new MyContactAdapter(this,android.R.layout.select_dialog_singlechoice,contactList), 0 ,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				((AlertDialog)dialog).getListView().setTag(which);
			}
		})
		.setPositiveButton(R.string.Add, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ListView dialogList = ((AlertDialog)dialog).getListView();
				// A missing tag means the user never tapped a row, so the preselected index 0 is
				// used.
				int realSelectedIndex = dialogList.getTag()!=null ? (Integer)dialogList.getTag() : 0;
				Contact c = (Contact) dialogList.getAdapter().getItem(realSelectedIndex);
				if (c != null){									
					int contactId = c.get_id();
					// Email and phone are looked up only for the confirmed contact, not for every
					// entry while the list is built.
					c.setEmail(getEmailFromContractContactId(contactId));
					c.setPhone(getPhoneFromContractContactId(contactId));
					addThisContact(c);					
					dialog.dismiss();
				}
			}
		})
		.setNegativeButton(R.string.button_cancel,null);
		
		dialog.create().show();
	}
	
	/**
	 * Hands the contact to its display method; nothing is written through DiabeteDAL here.
	 */
	private void addThisContact(Contact contact){
		contact.display();
	}
	
	//
	// Contact Adapter
	//

	private class MyContactAdapter extends ArrayAdapter<Contact>
	{
		/**
		 * Default layout, replaced by the constructor's argument, which getView inflates.
		 */
		int textViewResourceId = android.R.layout.simple_list_item_1;
		/**
		 * Obtained from the enclosing activity when the adapter is built, so the adapter must be
		 * created after the activity has its context.
		 */
		LayoutInflater mInflater = (LayoutInflater)getSystemService(
    			Context.LAYOUT_INFLATER_SERVICE);;
		
		public MyContactAdapter(Context context,
				int textViewResourceId, List<Contact> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			}
		
		/**
		 * Reuses a recycled view when offered; the label is looked up as android.R.id.text1, which
		 * both the single-choice dialog row and simple_list_item_1 provide.
		 */
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View view;
			if (convertView == null)
			{	view = mInflater.inflate(textViewResourceId,null);
			}
			else
			{	view = convertView;
			}
			Contact contact = getItem(position);
			TextView contactLabel = (TextView)view.findViewById(android.R.id.text1);					

			contactLabel.setText(contact.getName());		
			return view;
		}
		

	}
	
}

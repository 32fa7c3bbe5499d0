/*
 * Shows the custom signatures stored in the database in an expandable list, with one group per
 * user plus a leading group for the empty user name, which is shown as "Global". Through dialogs
 * the user can add, edit, enable or delete signatures. onCreate builds every group first and then
 * fills the groups with saved signatures, so each group starts with an "Add Signature" row
 * followed by its signatures. Clicking a row opens showCustomSig, whose save and delete handlers
 * write to the DbAdapter, then patch the adapter's in-memory lists and refresh the view. A help
 * dialog opens on entry until the user asks not to see it again.
 */
package com.ixnenor.gameflux;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * An activity that displays all custom signatures saved on the user's device, grouped by user.
 */
public class SignatureActivity extends GfFragmentActivity {

	public static final String DEFAULT_SIG1 = "Posted using <b>GameFlux</b>";
	public static final String DEFAULT_SIG2 = "Posted using <b>GameFlux</b>\nGet it now for Android from Google Play!";
	public static final String DEFAULT_SIG3 = "Brought to you by <b>GameFlux</b>\nFree GameFAQs app on Google Play!";
	public static final String DEFAULT_SIG4 = "<b>GameFlux</b>: Unofficial GameFAQs board browser";
	/**
	 * Shared by onCreate, the row click listener and the dialog handlers, which change its lists
	 * directly and then call notifyDataSetChanged.
	 */
	private CustomList listAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(MyApplication.getThemeId());
		super.onCreate(savedInstanceState);

		// Set up action bar.
		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);

		setContentView(R.layout.list_view);
		setTitle("Signatures");

		MyApplication application = (MyApplication)getApplication();
		final DbAdapter dbAdapter = application.getDbAdapter();

		listAdapter = new CustomList(this);

		// Empty means no caller-chosen user, so no group is moved forward below.
		String gfUser = "";
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
			gfUser = bundle.getString("VAR_GFUSER");

		ArrayList<String> groupList = new ArrayList<String>();
		String[] dbStringUserGroup = dbAdapter.getUserList();
		// The empty name is added first so the global group always sits at position 0, which
		// expandGroup(0) and moveGroup's insertion at index 1 rely on.
		groupList.add("");
		for(String group : dbStringUserGroup) groupList.add(group);

		listAdapter.addGroups(groupList);
		// Groups are created before signatures are added, so each group's add row comes first; a
		// signature whose user has no group gets a new group appended at the end by add.
		listAdapter.addAllSigItems(dbAdapter.getAllCustomSigs());

		final ExpandableListView listView = (ExpandableListView)findViewById(R.id.expandableListView1);
		listView.setAdapter(listAdapter);

		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// The row type decides the dialog: a signature opens with its own text, while the
				// add row opens an empty signature for that group's user.
				int type = listAdapter.getChildType(groupPosition, childPosition);
				if(type == CustomList.TYPE_SIG) {
					SigItem item = (SigItem)listAdapter.getChild(groupPosition, childPosition);
					showCustomSig(item);
				}
				else if(type == CustomList.TYPE_ADD) {
					String group = listAdapter.getGroupName(groupPosition);
					showCustomSig(group);
				}
				return true;
			}
		});

		// The global group is always expanded; a requested user's group is moved to position 1 and
		// also expanded, e.g. groups ["", "a", "b"] with user "b" become ["", "b", "a"].
		listView.expandGroup(0);
		if(!gfUser.contentEquals("")) {
			int groupPos = listAdapter.getGroupPos(gfUser);
			if(groupPos != -1) {
				listAdapter.moveGroup(groupPos);
				listView.expandGroup(1);
			}
		}
		showHelp(false);
	}//End onCreate()

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem helpMenuItem = menu.add(0, R.string.MENU_ITEM_HELP, 0, getString(R.string.MENU_ITEM_HELP));
		helpMenuItem.setIcon(R.drawable.ic_action_help);
		helpMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, R.string.MENU_ITEM_FEEDBACK, 0, getString(R.string.MENU_ITEM_FEEDBACK));
		menu.add(0, R.string.MENU_ITEM_SEND_DEBUG, 0, getString(R.string.MENU_ITEM_SEND_DEBUG));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base activity gets the first chance to handle the item; only unhandled items reach
		// the checks below.
		if(super.onOptionsItemSelected(item)) return true;
		int id = item.getItemId();

		if(id == R.string.MENU_ITEM_HELP) {
			showHelp(true);
			return true;
		}
		else if(id == android.R.id.home) {
			finish();
			return true;
		}
		return false;
	}

	/**
	 * With ignore true, as from the help menu item, the dialog always shows; otherwise it shows
	 * only while SIGNATURE_HELP is 1, which is the default before any choice is stored. The
	 * negative button stores 0 to stop later automatic showings, and the positive button only
	 * closes the dialog.
	 */
	private void showHelp(boolean ignore) {
		final SharedPreferences prefs = getSharedPreferences("GFPrefs", Context.MODE_PRIVATE);
		final int showHelp = prefs.getInt("SIGNATURE_HELP", 1);
		if(showHelp == 1 || ignore) {
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(which == Dialog.BUTTON_NEGATIVE) prefs.edit().putInt("SIGNATURE_HELP", 0).commit();
					dialog.dismiss();
				}
			};

			WebView input = new WebView(this);
			input.loadUrl("file:///android_asset/html/signature_help.html");

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.DIALOG_TUTORIAL_TITLE_SIGNATURE).setView(input)
			.setCancelable(true)
			.setNegativeButton(R.string.DIALOG_TUTORIAL_CHECKBOX_DONTSHOW, listener)
			.setPositiveButton(R.string.DIALOG_TUTORIAL_BUTTON_CLOSE, listener);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Shows dialog for a custom Signature when it is clicked
	 */
	public void showCustomSig(String user) {
		// Opens the editor for a new signature with an empty body for the given user, as used by a
		// group's add row.
		showCustomSig(new SigItem(user, ""));
	}

	public void showCustomSig(SigItem item) {
		final SigItem sigItem = item;
		final int sigID = item.id;

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// Falls back to the integer resource when the user has not set a text size.
		int fontSize = settings.getInt("postTextSize", getResources().getInteger(R.integer.postTextSize));

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_custom_sig);
		dialog.setTitle("Custom Signature");
		// Not cancelable, so only the buttons close the dialog.
		dialog.setCancelable(false);

		final EditText sigEdit = (EditText)dialog.findViewById(R.id.sigEdit);
		final TextView lineBrTxt = (TextView)dialog.findViewById(R.id.lineBrTxt);
		final TextView charLeftTxt = (TextView)dialog.findViewById(R.id.charLeftTxt);
		sigEdit.setTextSize(fontSize);

		//check to see line break count and char count
		sigEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				String str = s.toString();
				int newLines = 0;
				int startIndex = 0;
				int maxLines = 1;
				int totalChars = 160;
				int strLength = str.length();
				do {
					startIndex = str.indexOf("\n", startIndex);
					if(startIndex != -1) { newLines++; startIndex++; }
				}while(startIndex != -1 && startIndex < strLength);

				lineBrTxt.setText((maxLines - newLines) + " Line Break(s) Left");
				charLeftTxt.setText((totalChars - strLength) + " Character(s) Left");
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		// The text is set after the watcher is attached so both labels are filled for the starting
		// text right away.
		sigEdit.setText(item.bodyText);

		//assign button actions
		final Button saveBtn = (Button)dialog.findViewById(R.id.saveBtn);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String str = sigEdit.getText().toString();
				int newLines = 0;
				int startIndex = 0;
				int maxLines = 1;
				int totalChars = 160;
				int strLength = str.length();
				// The counts are computed again here so the labels and the size check reflect the
				// text at the moment of saving.
				do {
					startIndex = str.indexOf("\n", startIndex);
					if(startIndex != -1) { newLines++; startIndex++; }
				}while(startIndex != -1 && startIndex < strLength);

				int lineBr = (maxLines - newLines);
				int charCount = (totalChars - strLength);

				lineBrTxt.setText(lineBr + " Line Break(s) Left");
				charLeftTxt.setText(charCount + " Character(s) Left");

				// A signature is saved only when both remaining counts are zero or more, that is,
				// at most one line break and at most 160 characters; otherwise nothing is written.
				if(lineBr > -1 && charCount >-1) {
					sigItem.bodyText = sigEdit.getText().toString();
					DbAdapter db = ((MyApplication)getApplication()).getDbAdapter();
					int newID = db.addCustomSig(sigItem);
					// The returned ID is stored before updateSigItem because that method skips
					// items with ID -1 and matches rows by ID, appending the item when no row
					// matches.
					sigItem.id = newID;
					listAdapter.updateSigItem(sigItem);
					listAdapter.notifyDataSetChanged();
					dialog.dismiss();
					Toast.makeText(getApplicationContext(), "Custom Signature Saved", Toast.LENGTH_LONG).show();
				}
				else Toast.makeText(getApplicationContext(), "Custom Signature is Too Big", Toast.LENGTH_LONG).show();
			}
		});

		final Button defaultBtn = (Button)dialog.findViewById(R.id.defaultBtn);
		defaultBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String beforeStr = sigEdit.getText().toString();
				String defaultStr = "Posted using <b>GameFlux</b>";
				// Empty text is replaced by the default line; other text gets the default appended
				// after a space, which may push it over the limits checked on save.
				if(beforeStr.length() != 0) defaultStr = beforeStr + " " + defaultStr;
				sigEdit.setText(defaultStr);
				Toast.makeText(getApplicationContext(), "Thanks! You are Awesome!", Toast.LENGTH_LONG).show();
			}
		});

		final Button cancelBtn = (Button)dialog.findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { dialog.dismiss(); }
		});

		final Button clearBtn = (Button)dialog.findViewById(R.id.clearBtn);
		clearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { sigEdit.setText(""); }
		});

		final Button deleteBtn = (Button)dialog.findViewById(R.id.deleteBtn);
		// Delete is available only for removeable items that have an ID other than -1.
		deleteBtn.setEnabled(item.removeable);
		if(sigID == -1) deleteBtn.setEnabled(false);
		deleteBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				AlertDialog.Builder alert = new AlertDialog.Builder(v.getContext());
				alert.setTitle("Delete Custom Signature");
				alert.setMessage("Are you sure you want to delete this signature?");

				MyApplication.getThemePos().contentEquals("1");

				// Set an OnClickListener for the positive button.
				alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface confirmDialog, int whichButton) {
						DbAdapter db = ((MyApplication)getApplication()).getDbAdapter();
						// The captured ID is removed from the database first, and then the
						// matching row is removed from the adapter; the edit dialog closes only
						// after the user confirms.
						db.removeCustomSig(sigID);
						listAdapter.removeSigItem(sigItem);
						listAdapter.notifyDataSetChanged();

						Toast.makeText(getApplicationContext(), "Custom Signature Deleted", Toast.LENGTH_LONG).show();

						dialog.dismiss();
					}
				});
				// Set an OnClickListener for the negative button.
				alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface confirmDialog, int whichButton) {
					}
				});
				alert.show();
			}
		});
		dialog.show();
	}//End showCustomSig()

	/**
	 * Common type so that one group's list can hold both signature rows and the add row.
	 */
	public interface ListItem {}

	/**
	 * Row shown at the start of every group; clicking it opens a new signature for that group's
	 * user.
	 */
	private class AddItem implements ListItem {
		String title = "Add Signature";
		int iconID = android.R.drawable.ic_menu_add;
	}

	/**
	 * Kept in each row view's tag so that recycled views skip the lookups; which fields are set
	 * depends on the row type.
	 */
	private class ViewHolder {
		protected TextView title;
		protected CheckBox checkbox;
		protected ImageView icon;
	}

	/**
	 * data and dataGrp are parallel lists indexed by group position, where data holds the rows of
	 * the group whose user name is at the same index in dataGrp; every change must keep them
	 * aligned.
	 */
	public class CustomList extends BaseExpandableListAdapter {
		private static final int TYPE_SIG = 0;
		private static final int TYPE_ADD = 1;
		private static final int TOTAL_CHILD_TYPES = 2;
		private ArrayList<ArrayList<ListItem>> data = new ArrayList<ArrayList<ListItem>>();
		private ArrayList<String> dataGrp = new ArrayList<String>();
		private LayoutInflater mInflater;

		CustomList(Context context) {
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Inserts a copy at index 1 and then removes the original, which has shifted to index + 1.
		 * For index 3, the group is copied to 1 and the old entry, now at 4, is removed; for
		 * indexes 0 and 1 the order stays the same.
		 */
		public void moveGroup(int index) {
			if(index < 0 || index >= dataGrp.size()) return;
			dataGrp.add(1, dataGrp.get(index));
			data.add(1, data.get(index));
			dataGrp.remove(index + 1);
			data.remove(index + 1);
		}

		/**
		 * Every element must be a SigItem, since each one is cast before being added.
		 */
		public void addAllSigItems(ArrayList<ListItem> list) {
			for(ListItem item : list) add((SigItem)item);
		}

		public String getGroupName(int groupPosition) {
			return dataGrp.get(groupPosition);
		}

		public int getGroupPos(String user) {
			return dataGrp.indexOf(user);
		}

		/**
		 * Appends an empty row list and its name, then places the add row in the group found by
		 * indexOf. With a duplicate name, that is the earlier group, whose position is then
		 * returned.
		 */
		public int addGroup(String user) {
			data.add(new ArrayList<ListItem>());
			dataGrp.add(user);
			int groupPos = getGroupPos(user);
			AddItem addItem = new AddItem();
			data.get(groupPos).add(addItem);

			return groupPos;
		}

		public void addGroups(ArrayList<String> groupList) {
			for(String group : groupList) addGroup(group);
		}

		//Copies a saved sig into the local list, adding it if it isn't there yet
		public void updateSigItem(SigItem item) {
			// Copies the body, enabled and removeable fields into the row with the same ID in the
			// user's group, or adds the item when no row matches; items without an ID, or whose
			// user has no group, are ignored.
			if(item.id == -1) return;  // sig has no DB ID
			int groupPos = getGroupPos(item.user);
			if(groupPos == -1)
				return;

			boolean found = false;
			for(ListItem listItem : data.get(groupPos)) {
				if(!(listItem instanceof SigItem)) continue;
				SigItem sigItem = (SigItem)listItem;
				if(sigItem.id != item.id) continue;
				found = true;
				sigItem.bodyText = item.bodyText;
				sigItem.enabled = item.enabled;
				sigItem.removeable = item.removeable;
				break;
			}

			if(!found) add(item);
		}

		public void removeSigItem(SigItem item) {
			// Removes only the first row with the same ID; the group stays even when only its add
			// row is left.
			if(item.id == -1) return;  // sig has no DB ID
			int groupPos = getGroupPos(item.user);
			if(groupPos == -1)
				return;

			ArrayList<ListItem> sigVector = data.get(groupPos);
			int len = sigVector.size();
			for(int i = 0; i < len; i++) {
				ListItem listItem = sigVector.get(i);
				if(!(listItem instanceof SigItem)) continue;
				SigItem sigItem = (SigItem)listItem;
				if(sigItem.id != item.id) continue;
				sigVector.remove(i);
				return;
			}
		}

		public void add(SigItem item) {
			// A user without a group gets one, with its add row, before the signature is appended.
			int groupPos = getGroupPos(item.user);
			if(groupPos == -1)
				groupPos = this.addGroup(item.user);

			data.get(groupPos).add(item);
		}

		/**
		 * sigID is used as a row position within the group, not as a database ID, and that
		 * position counts the add row; the group is dropped once its list becomes empty.
		 */
		public boolean remove(String user, int sigID) {
			int groupPos = getGroupPos(user);
			if(groupPos == -1) return false;
			ArrayList<ListItem> sigVector = data.get(groupPos);

			if(sigVector.size() > sigID) {
				sigVector.remove(sigID);
				if(sigVector.size() < 1) {
					data.remove(groupPos);
					dataGrp.remove(groupPos);
				}
				return true;
			}
			return false;
		}

		@Override
		public int getChildType(int groupPosition, int childPosition) {
			ListItem item = getChild(groupPosition, childPosition);
			if(item instanceof SigItem)
				return TYPE_SIG;
			else if(item instanceof AddItem)
				return TYPE_ADD;
			else return TYPE_SIG;
		}

		@Override
		public int getChildTypeCount() {
			// Two view types let the list hand back recycled views only of the same type, so a
			// reused view's holder always matches its layout.
			return TOTAL_CHILD_TYPES;
		}

		@Override
		public Object getGroup(int groupPosition) { return null; }

		@Override
		public int getGroupCount() { return dataGrp.size(); }

		@Override
		public long getGroupId(int groupPosition) { return 0; }

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if(convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_title_expand, null);
				holder.title = (TextView)convertView.findViewById(R.id.textView1);
				convertView.setTag(holder);
			}
			else holder = (ViewHolder)convertView.getTag();

			//Changes "" default username to "Global" in title for readability
			String username = getGroupName(groupPosition);
			// The empty user name is shown as "Global", and every title ends with " Signature".
			if(username.contentEquals("")) username = "Global";
			username = username + " Signature";

			holder.title.setText(username);
			return convertView;
		}

		@Override
		public boolean hasStableIds() { return false; }

		@Override
		public ListItem getChild(int groupPosition, int childPosition) {
			return data.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) { return 0; }

		@Override
		public int getChildrenCount(int groupPosition) { return data.get(groupPosition).size(); }

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) { return true; }

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder;
			int rowType = getChildType(groupPosition, childPosition);

			// A layout is inflated only for a new view: the icon layout for the add row and the
			// checkbox layout for a signature.
			if(convertView == null) {
				holder = new ViewHolder();
				//Using different types of views for the types of objects
				if(rowType == TYPE_ADD) {
					convertView = mInflater.inflate(R.layout.item_title_icon, null);
					holder.title = (TextView)convertView.findViewById(R.id.textView1);
					holder.icon = (ImageView)convertView.findViewById(R.id.imageView1);

					Timber.d("NEW Add Type");
				}
				else if(rowType == TYPE_SIG) {
					convertView = mInflater.inflate(R.layout.item_title_checkbox, null);
					holder.title = (TextView)convertView.findViewById(R.id.textView1);
					holder.checkbox = (CheckBox)convertView.findViewById(R.id.checkBox1);

					Timber.d("NEW Sig Type");
				}
				convertView.setTag(holder);
			}
			else holder = (ViewHolder)convertView.getTag();

			ListItem item = getChild(groupPosition, childPosition);

			if(rowType == TYPE_SIG) {
				final SigItem sigItem = (SigItem)item;

				// The body is rendered as HTML, so markup such as <b> shows as formatting.
				holder.title.setText(Html.fromHtml(sigItem.bodyText));
				holder.checkbox.setChecked(sigItem.enabled);
				holder.checkbox.setTag(sigItem.id);
				// The listener is set again on every bind so it acts on the signature shown now
				// and not on one from an earlier use of a recycled view; each click updates the
				// flag both in memory and in the database.
				holder.checkbox.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						CheckBox box = (CheckBox)v;
						sigItem.enabled = box.isChecked();
						((MyApplication)getApplication()).getDbAdapter().enableCustomSig(sigItem.id, sigItem.enabled);
					}
				});
			}
			else if(rowType == TYPE_ADD) {
				AddItem addItem = (AddItem)item;
				holder.title.setText(Html.fromHtml(addItem.title));
				// The icon is set only for a non-zero resource ID, so a zero ID leaves the view's
				// existing image.
				if(addItem.iconID != 0) holder.icon.setImageResource(addItem.iconID);
			}
			return convertView;
		}
	}
}//End SignatureActivity

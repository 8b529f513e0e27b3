/*
 * Lists the phone's contacts grouped under letter headers. An AsyncQueryHandler reads phone rows
 * from the contacts provider, sorted by the localized sort key, and keeps one row per contact id.
 * buildSections then turns these rows into Employee objects with a random avatar colour, groups
 * them by the pinyin of their first character in a TreeMap, and flattens the groups into header
 * and child OrgItems for ContactAdapter. The adapter draws headers and contacts from one recycled
 * layout by switching visibility, and each contact's call button asks for confirmation before
 * dialing, which also depends on the CALL_PHONE permission.
 */
package com.calbelio.decorationmate.app.android.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.calbelio.decorationmate.app.R;
import com.calbelio.decorationmate.app.android.activity.base.ToolBarActivity;
import com.calbelio.decorationmate.app.android.controls.DialogUtils;
import com.calbelio.decorationmate.app.android.views.OrgItem;
import com.calbelio.decorationmate.app.components.PinnedSectionPullToRefreshSwipeMenuListView;
import com.calbelio.decorationmate.app.components.RightBar;
import com.calbelio.decorationmate.app.restful.model.Employee;
import com.calbelio.decorationmate.app.util.PinYinUtils;
import com.makeramen.roundedimageview.RoundedImageView;

import de.halfbit.pinnedsection.PinnedSectionListView.PinnedSectionListAdapter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import roboguice.inject.InjectView;
import roboguice.util.Strings;

/**
 * 手机通讯录
 * 
 */
public class AddressBookActivity extends ToolBarActivity {

	@InjectView(R.id.list_view)
	private PinnedSectionPullToRefreshSwipeMenuListView contactList;
	@InjectView(R.id.rb_index)
	private RightBar indexBar;
	@InjectView(R.id.tv_dialog)
	private TextView dialogText;

	/**
	 * Rebuilt from contactItems on every buildSections call; it is the source for the grouped
	 * entries.
	 */
	private List<Employee> employees = new ArrayList<>();
	/**
	 * Dedup index keyed by the provider's contact id; it stays null until a query returns at least
	 * one row.
	 */
	private Map<Integer, ContactItem> contactsById = null;
	private List<ContactItem> contactItems;
	/**
	 * The flat list the adapter shows, with each header followed by its contacts; only
	 * buildSections adds to it.
	 */
	private List<OrgItem> displayItems = new ArrayList<>();
	private ContactAdapter adapter = new ContactAdapter();
	private AsyncQueryHandler queryHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_addressbook);

		showBackButton();
		setTitle("手机联系人");
		
		initListView();
		
		queryHandler = new ContactQueryHandler(getContentResolver());
		startContactQuery();
	}

	private void initListView() {
		adapter = new ContactAdapter();
		contactList.setAdapter(adapter);
		// Pull-to-refresh is off and the load footer is hidden, so the contact list comes only
		// from the single query started in onCreate.
		contactList.setPullRefreshEnable(false);
		contactList.setPullLoadEnable(true);
		contactList.getFooterView().setVisibility(View.GONE);
		contactList.setShadowVisible(false);

		indexBar.setHintView(dialogText);
		indexBar.setListView(contactList);
	}
	
	private void startContactQuery() {
		Uri uri = Phone.CONTENT_URI;

		// 查询的字段
		String[] projection = { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER,
				Phone.SORT_KEY_PRIMARY, Phone.CONTACT_ID, Phone.PHOTO_ID,
				Phone.LOOKUP_KEY };
		// The provider's localized collation on the primary sort key decides the row order, and
		// the contacts inside each section keep that order.
		String sortOrder = Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc";
		// Token 0 and a null cookie are not read back in onQueryComplete. The projection order
		// fixes the column indices 1 to 6 that it reads.
		queryHandler.startQuery(0, null, uri, projection, null, null, sortOrder);
	}

	private class ContactQueryHandler extends AsyncQueryHandler {

		public ContactQueryHandler(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			// A null or empty cursor skips building, so contactItems stays null and the list stays
			// empty.
			if (cursor != null && cursor.getCount() > 0) {
				contactsById = new HashMap<Integer, ContactItem>();
				contactItems = new ArrayList<ContactItem>();
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					cursor.moveToPosition(i);
					String name = cursor.getString(1);
					String number = cursor.getString(2);
					String sortKey = cursor.getString(3);
					int contactId = cursor.getInt(4);
					Long photoId = cursor.getLong(5);
					String lookUpKey = cursor.getString(6);
					// 重复联系人只保留第一条
					if (!contactsById.containsKey(contactId)) {
						ContactItem item = new ContactItem();
						item.setName(name);
						item.setPhone(number);
						item.setSortKey(sortKey);
						// The value passed here is the photo id column, and setContactId stores it
						// in photoId.
						item.setContactId(photoId);
						item.setLookupKey(lookUpKey);
						contactItems.add(item);
						contactsById.put(contactId, item);
					}
				}
				buildSections();
			}
			// The base implementation is a no-op, so the cursor is closed here.
			super.onQueryComplete(token, cookie, cursor);
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 联系人信息对象
	 */
	public class ContactItem {
		private Long photoId;
		private String lookupKey;
		private String name;
		private String phone;
		private String sortKey;
		private int count = 0;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPhone() {
			return phone;
		}

		public void setPhone(String phone) {
			this.phone = phone;
		}

		public void setSortKey(String sortKey) {
			this.sortKey = sortKey;
		}

		public void setContactId(Long id) {
			this.photoId = id;
		}

		public void setLookupKey(String key) {
			this.lookupKey = key;
		}
	}

	private void buildSections() {
		// The comparator is a plain String.compareTo, so "#" (code 35) sorts ahead of "A" to "Z"
		// (codes 65 to 90) and the catch-all section comes first.
		TreeMap<String, List<Employee>> typeMap = new TreeMap<String, List<Employee>>(
				new Comparator<String>() {

					/** 排序器 */
					@Override
					public int compare(String lhs, String rhs) {
						return compareStrings(lhs, rhs);
					}

					public int compareStrings(String lhs, String rhs) {
						return lhs.compareTo(rhs);
					}
				});

		employees.clear();
		
		int[] customColors = new int[] { R.color.address_book_color1,
				R.color.address_book_color2, R.color.address_book_color3,
				R.color.address_book_color4, R.color.address_book_color5,
				R.color.address_book_color6, R.color.address_book_color7 };
		int colorCount = customColors.length;

		for (ContactItem item : contactItems) {
			// A new Random per contact picks an index from 0 to 6, so avatar colours are chosen
			// again every time the list is built.
			Random random = new Random();
			int colorIndex = random.nextInt(colorCount);

			Employee em = new Employee();
			em.setName(item.getName());
			em.setMobileNumber(item.getPhone());
			// The stored value is a colour resource id; getView later passes it to
			// setImageResource.
			em.setHeadColor(customColors[colorIndex]);
			
			employees.add(em);
		}
		
		for (Employee item : employees) {
			// Contacts with an empty name fall into the "#" group.
			String key = "#";
			if (Strings.isEmpty(item.getName())) {
				if (!typeMap.containsKey(key)) {
					typeMap.put(key, new ArrayList<Employee>());
				}
			} else {
				// The key is the upper-cased result of PinYinUtils for the name's first character.
				// Only its first char is tested against A to Z, and anything else is put in "#".
				key = PinYinUtils.toPinYin(item.getName().substring(0, 1))
						.toUpperCase();
				// 转为大写ABCD...Z
				char firstChar = key.charAt(0);
				if (firstChar >= 'A' && firstChar <= 'Z') {
					if (!typeMap.containsKey(key)) {
						typeMap.put(key, new ArrayList<Employee>());
					}
				} else {
					key = "#";
					if (!typeMap.containsKey(key)) {
						typeMap.put(key, new ArrayList<Employee>());
					}
				}
			}
			// At this point every branch above has made sure the key exists, so get never returns
			// null here.
			typeMap.get(key).add(item);
		}

		// TreeMap iterates its keys in ascending order, so each header is added just before its
		// own contacts.
		for (String key : typeMap.keySet()) {
			OrgItem topItem = new OrgItem(true, key);
			displayItems.add(topItem);

			List<Employee> items = typeMap.get(key);
			for (Employee item : items) {
				OrgItem childItem = new OrgItem(false, item);
				displayItems.add(childItem);
			}
		}
		
		adapter.notifyDataSetChanged();
	}

	class ContactAdapter extends BaseAdapter implements SectionIndexer,
			PinnedSectionListAdapter {

		@Override
		public Object getItem(int position) {
			return getListItem(position);
		}

		@Override
		public Object[] getSections() {
			return null;
		}

		/**
		 * sectionIndex is treated as a character code: 65 becomes 'A', and the method returns the
		 * position of the first header whose label equals "A" ignoring case, or -1 if there is
		 * none.
		 */
		@Override
		public int getPositionForSection(int sectionIndex) {
			char section = (char) sectionIndex;
			for (int i = 0; i < getCount(); i++) {
				if (getListItem(i).isHeader()) {
					if (getListItem(i).getLabel()
							.equalsIgnoreCase(section + ""))
						return i;
				}
			}
			return -1;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			// Type 1 marks headers, so only header rows stay pinned at the top while scrolling.
			return viewType == 1;
		}

		@Override
		public int getItemViewType(int position) {
			if (getListItem(position).isHeader()) {
				return 1;
			} else {
				return 0;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return displayItems != null ? displayItems.size() : 0;
		}

		public OrgItem getListItem(int position) {
			return displayItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// A recycled row keeps its ViewHolder in the tag. Since both layouts live in one row,
			// each bind has to set both visibilities again.
			if (convertView == null) {
				convertView = LayoutInflater.from(AddressBookActivity.this)
						.inflate(R.layout.address_book_item, parent, false);
				convertView.setTag(new ViewHolder(convertView));
			}
			ViewHolder vh = (ViewHolder) convertView.getTag();

			final OrgItem item = getListItem(position);
			if (item.isHeader()) {
				showHeader(vh);
				vh.headerText.setText(item.getLabel());
			} else {
				showEmployee(vh);
				String name = item.getEmployee().getName();
				vh.nameText.setText(name);
				vh.phoneText.setText(item.getEmployee().getMobileNumber());
				// Names longer than two characters show only their last two characters in the
				// avatar, so a three-character name shows its second and third characters.
				if (name != null && name.length() > 2) {
					vh.shortNameText.setText(name.substring(name.length() - 2));
				} else {
					vh.shortNameText.setText(name);
				}
				vh.avatar.setImageResource(item.getEmployee().getHeadColor());
				// The listener is set again on every bind, so a recycled row dials the contact it
				// currently shows.
				vh.callButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final String name = item.getEmployee().getName();
						final String phone = item.getEmployee().getMobileNumber();

						dialPhone(name,phone);
					}
				});
			}
			
			return convertView;
		}

		/**拨打电话*/
		private void dialPhone(String name,final String phone) {
			// An empty number stops at a toast; any other number first goes through a confirmation
			// dialog.
			if (phone.equals("")) {
				DialogUtils.showToast(AddressBookActivity.this,"电话号码为空,无法拨打电话");
			} else {
				String message = "将呼叫“"+ name + "”,您确认继续吗?";
				AlertDialog.Builder builder = new AlertDialog.Builder(AddressBookActivity.this);
				builder.setTitle("系统提示");
				builder.setMessage(message);
				builder.setPositiveButton("继续",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + phone));
						// The permission is checked only after the user confirms. Without it a
						// toast is shown and no call is started.
						if (ActivityCompat.checkSelfPermission(AddressBookActivity.this,Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
							// 没有获得授权
							DialogUtils.showToast(AddressBookActivity.this,"授权失败");
						}else{
							startActivity(intent);
						}
					}
				});
				// A null listener means the cancel button just dismisses the dialog.
				builder.setNegativeButton("取消", null);
				builder.show();
			}
		}
		
		private void showHeader(ViewHolder vh){
			vh.headerLayout.setVisibility(View.VISIBLE);
			vh.employeeLayout.setVisibility(View.GONE);
		}
		
		private void showEmployee(ViewHolder vh){
			vh.headerLayout.setVisibility(View.GONE);
			vh.employeeLayout.setVisibility(View.VISIBLE);
		}

		class ViewHolder {
			private TextView nameText;
			private TextView phoneText;
			private TextView headerText;
			private RoundedImageView avatar;
			private LinearLayout headerLayout;
			private LinearLayout employeeLayout;
			private TextView shortNameText;
			private View callButton;

			ViewHolder(View convertView) {
				headerText = (TextView) convertView.findViewById(R.id.tv_header);
				nameText = (TextView) convertView
						.findViewById(R.id.tv_employee_name);
				headerLayout = (LinearLayout) convertView.findViewById(R.id.ll_header);
				employeeLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_employee);
				phoneText = (TextView) convertView
						.findViewById(R.id.tv_employee_phone);
				shortNameText = (TextView) convertView.findViewById(R.id.txtHeadText);
				avatar = (RoundedImageView) convertView.findViewById(R.id.head_img);
				callButton=convertView.findViewById(R.id.callPhone);
			}
		}
	}
}

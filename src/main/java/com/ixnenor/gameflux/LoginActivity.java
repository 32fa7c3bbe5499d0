/*
 * Shows the accounts saved in the app's database as a list headed by a fixed "Add User" row, and
 * opens a login dialog for the row that is tapped. onCreate fills the CustomerAdapter from
 * DbAdapter.getUserList. The click listener uses the row's view type to choose between a blank
 * login dialog and one prefilled from the stored user record. The adapter keeps the add row at
 * index 0 with user rows after it, so a refresh clears only the user rows and re-adds them.
 */
package com.ixnenor.gameflux;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import timber.log.Timber;

public class LoginActivity extends GfFragmentActivity {
	private CustomerAdapter listAdapter;

	@Override
	public void onCreate( Bundle savedInstanceState ){
	    // The theme has to be set before super.onCreate so the views and action bar are built with
	    // it.
	    setTheme( MyApplication.getThemeId() );
	    super.onCreate( savedInstanceState );
        // The up arrow enabled here is handled in onOptionsItemSelected, which finishes the
        // activity.
        getActionBar().setDisplayHomeAsUpEnabled( true );        
		setContentView( R.layout.fragment_pager_list );
		setTitle( "Modify Accounts" );

        DbAdapter dbAdapter = ((MyApplication)getApplication()).getDbAdapter();
		
        listAdapter = new CustomerAdapter( this );
		// Removes only user rows; the add row created by the adapter's constructor stays at
		// position 0, so the names below land after it.
		listAdapter.clearUsers();
        for( String username : dbAdapter.getUserList() ){
        	listAdapter.add( new UserItem( username ) );
        }
        listAdapter.notifyDataSetChanged();

        ListView listView = (ListView)findViewById( android.R.id.list );
		listView.setAdapter( listAdapter );

		listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, final View view, int position, long id ){				
				// The type comes from the class of the item at that position, so position 0 is
				// TYPE_ADD and each UserItem row is TYPE_USER.
				final int rowType = listAdapter.getItemViewType( position );
				
				if( rowType == CustomerAdapter.TYPE_ADD ){
					// A new LoginAction is built per tap and given this adapter; an empty string
					// is passed where the user branch passes the stored gfUser value.
					LoginAction loginAction = new LoginAction( LoginActivity.this, ((MyApplication)getApplication()).getDbAdapter() );
					loginAction.listAdapter = listAdapter;
					loginAction.showLoginDialog( "" );
				} else if( rowType == CustomerAdapter.TYPE_USER ){
					UserObj user;
					UserItem userItem = (UserItem) listAdapter.getItem(position);
					// The row title is the login name used as the lookup key into the database.
					String selUserLogin = userItem.title;

					user = ((MyApplication)getApplication()).getDbAdapter().getUser( selUserLogin, false );
					
					// A null result means the name shown is no longer stored, so the list is
					// rebuilt from the database before the toast explains why nothing opened.
					if(user != null){
						LoginAction loginAction = new LoginAction( LoginActivity.this, ((MyApplication)getApplication()).getDbAdapter() );
						loginAction.listAdapter = listAdapter;
						loginAction.userName = user.userLogin;
						loginAction.showLoginDialog( user.gfUser );
					} else {
				        listAdapter.clearUsers();
				        
				        for( String username : ((MyApplication)getApplication()).getDbAdapter().getUserList() ){
				        	listAdapter.add( new UserItem( username ) );
				        }
				        listAdapter.notifyDataSetChanged();
				        
						Toast.makeText( LoginActivity.this, "User does not exist", Toast.LENGTH_LONG ).show();
					}
				}
			}
		});
	}

    /**
     * Holds the rows in mData, whose first entry is the AddItem added by the constructor; UserItem
     * rows follow in the order added.
     */
    public class CustomerAdapter extends BaseAdapter {
        public static final int TYPE_ADD = 0;
        public static final int TYPE_USER = 1;
        /**
         * Matches the two values getItemViewType returns, so ListView only hands getView a
         * recycled row of the same type.
         */
        private static final int TOTAL_CHILD_TYPES = 2;

        private final ArrayList<ListItem> mData = new ArrayList<ListItem>();
        private final LayoutInflater mInflater;
        /**
         * Both icon sides are 40 dp converted to pixels for the current screen; at a density of
         * 2.0 this gives 80 px each.
         */
        private final int iconHeight;
        private final int iconWidth;
        
        /**
         * Caches a row's child views in the row's tag so a recycled row skips the findViewById
         * lookups.
         */
        public class ViewHolder {
            protected ImageView icon;
            protected TextView title;
          }
        
        public CustomerAdapter( Context context ){            
            mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            
            DisplayMetrics dm = getResources().getDisplayMetrics();
            iconHeight = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 40, dm );
            iconWidth = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 40, dm );

            // The "Add User" row is always the first entry
            add( new AddItem() );
        }
        
        @Override
        public int getItemViewType( int position ) {
            ListItem item = getItem( position );
            if( item instanceof AddItem )
                return TYPE_ADD;
            else if( item instanceof UserItem )
                return TYPE_USER;
            else
            	return TYPE_ADD;
        }

        public void add( final ListItem item ){
            mData.add( item );
            notifyDataSetChanged();
        }
        
        /**
         * Walks from the end so a removal does not shift the indices still to be checked; it does
         * not notify, so callers call notifyDataSetChanged afterwards.
         */
        public void clearUsers(){
        	for( int i = mData.size()-1; i >= 0; i-- ){
        		if( getItemViewType( i ) == TYPE_USER ){ mData.remove( i ); }
        	}
        }

        /**
         * Unlike clearUsers, this also drops the add row.
         */
        public void clear(){
            mData.clear();
            notifyDataSetChanged();
        }

        @Override
        public int getCount(){
            return mData.size();
        }

        @Override
        public ListItem getItem( int position ){
            return mData.get(position);
        }

        @Override
        public long getItemId( int position ){
            return position;
        }

        @Override
        public int getViewTypeCount(){
            return TOTAL_CHILD_TYPES;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup parent ){
        	ViewHolder holder = null;
            final int rowType = getItemViewType( position );
            
            // A row is inflated only when nothing is recycled; both types use the same layout and
            // differ in icon, and user rows are limited to one line.
            if( convertView == null ){
                holder = new ViewHolder();
            	if( rowType == TYPE_ADD ){
                    convertView = mInflater.inflate( R.layout.item_title_icon, null );
                    holder.title = (TextView) convertView.findViewById( R.id.textView1 );
                    holder.icon = (ImageView) convertView.findViewById( R.id.imageView1 );

                    holder.title.setTextSize( TypedValue.COMPLEX_UNIT_SP, 20 );

                    holder.icon.setImageResource( android.R.drawable.ic_menu_add );
                    holder.icon.getLayoutParams().width = iconWidth;
                    holder.icon.getLayoutParams().height = iconHeight;
        			Timber.d("NEW Add Type");
            	} else if( rowType == TYPE_USER ){
                    convertView = mInflater.inflate( R.layout.item_title_icon, null );
                    holder.title = (TextView) convertView.findViewById( R.id.textView1 );
                    holder.icon = (ImageView) convertView.findViewById( R.id.imageView1 );

                    holder.title.setTextSize( TypedValue.COMPLEX_UNIT_SP, 20 );
                    holder.title.setSingleLine( true );

                    holder.icon.setImageResource( R.drawable.arrow7right );
                    holder.icon.getLayoutParams().width = iconWidth;
                    holder.icon.getLayoutParams().height = iconHeight;
        			Timber.d("NEW User Type");
            	}
            	
        	    convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Only the title is rebound per position; the icon and sizes set at inflation stay
            // with the recycled row.
            if( rowType == TYPE_ADD ){
                AddItem addItem = (AddItem) getItem(position);
                holder.title.setText( addItem.title );
            } else if( rowType == TYPE_USER ){
                UserItem userItem = (UserItem) getItem(position);
                holder.title.setText( userItem.title );
            }
             
            return convertView;
        }
    }
	
	/**
	 * Marker type shared by the add row and user rows so both fit in one adapter list.
	 */
	public interface ListItem {}
	public class AddItem implements ListItem {
		String title = "Add User";
	}

	@Override
    public boolean onCreateOptionsMenu( Menu menu ){
		menu.add( Menu.NONE, R.string.MENU_ITEM_FEEDBACK, 0, getString(R.string.MENU_ITEM_FEEDBACK) );
		menu.add( Menu.NONE, R.string.MENU_ITEM_SEND_DEBUG, 0, getString(R.string.MENU_ITEM_SEND_DEBUG) );
		
		return super.onCreateOptionsMenu( menu );
    }
	
	@Override
    public boolean onOptionsItemSelected( MenuItem item ){
		// The base activity gets first chance at every item; only the up button is handled here,
		// and anything else returns false.
		if( super.onOptionsItemSelected( item ) ){ return true; }
		    	
		else if(item.getItemId() == android.R.id.home) {
			this.finish();
			return true;
		}
		
		return false;
	}
}

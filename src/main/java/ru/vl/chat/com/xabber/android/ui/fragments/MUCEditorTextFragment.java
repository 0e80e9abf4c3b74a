/*
 * Lets the user pick or type a multi-user chat room and join it. onCreateView fills the server
 * field with the conference host of the first account and starts a background
 * MUCGetPublicRoomsTask that asks that server for its hosted rooms. It also reads a target account
 * and room from the intent or saved state. The task posts its result to roomsUpadteHandler, which
 * replaces hostedRooms and calls updateAdapter; updateAdapter sorts the rooms, filters them by the
 * text in the room field, and rebuilds rooms and shownRooms, which must stay index-aligned for
 * list clicks. Tapping a listed room or pressing ok calls MUCManager.createRoom and finishes the
 * activity, while invite intents open a confirm dialog on resume that is answered through the
 * ConfirmDialogListener callbacks.
 */
package ru.vl.chat.com.xabber.android.ui.fragments;

import android.app.ActionBar;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomInvite;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomState;
import ru.vl.chat.com.xabber.android.data.intent.AccountIntentBuilder;
import ru.vl.chat.com.xabber.android.data.intent.EntityIntentBuilder;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.data.notification.NotificationManager;
import ru.vl.chat.com.xabber.android.ui.dialog.ConfirmDialogListener;
import ru.vl.chat.com.xabber.android.ui.dialog.DialogBuilder;
import ru.vl.chat.com.xabber.android.ui.widget.RadiusSeekerPanelWidget;
import ru.vl.chat.org.jivesoftware.smack.XMPPException;
import ru.vl.chat.org.jivesoftware.smack.util.StringUtils;
import ru.vl.chat.org.jivesoftware.smackx.muc.HostedRoom;
import ru.vl.chat.org.jivesoftware.smackx.muc.MultiUserChat;

public class MUCEditorTextFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, ConfirmDialogListener {

	/**
	 * Marks invite intents: createInviteIntent sets it and onCreateView checks it to look up a
	 * pending invite.
	 */
	private final static String ACTION_MUC_INVITE = "com.xabber.android.data.MUC_INVITE";
	/**
	 * Bundle keys under which onCreateView reads the edited account and room back from
	 * savedInstanceState.
	 */
	private static final String SAVED_ACCOUNT = "com.xabber.android.ui.MUCEditorTextFragment.SAVED_ACCOUNT";
	private static final String SAVED_ROOM = "com.xabber.android.ui.MUCEditorTextFragment.SAVED_ROOM";

	/**
	 * Id passed to showDialog in onResume and matched in onAccept, onDecline and onCancel.
	 */
	private static final int DIALOG_MUC_INVITE_ID = 100;
	

	private EditText serverView;
	private EditText roomView;
	private EditText nickView;
	/**
	 * accountStr is the first account and is used for listing, joining and the default nick.
	 * account and room are the room being edited, which onClick drops if the join target differs.
	 */
	String accountStr;
	private String account;
	private String room;
	private RoomInvite roomInvite;
	
	/**
	 * Full fetched list, replaced wholesale by the handler; rooms holds the shown names and may
	 * hold one placeholder row.
	 */
	final Collection<HostedRoom> hostedRooms = new ArrayList<HostedRoom>();
	final List<String> rooms = new ArrayList<String>();
	// hosted rooms currently listed, in the same order as rooms
	final List<HostedRoom> shownRooms = new ArrayList<HostedRoom>();
	ListView listPublicRooms;
	ArrayAdapter<String> adapter;
	
	/**
	 * String.compareTo is case-sensitive, so "Zeta" sorts before "alpha" because uppercase letters
	 * have lower code points.
	 */
	Comparator<HostedRoom> nameComparator = new Comparator<HostedRoom>(){
	    public int compare(HostedRoom room1, HostedRoom room2) {
	        return room1.getName().compareTo(room2.getName());
	    }
	};
	
	/**
	 * Held while hostedRooms is replaced and while rooms and shownRooms are rebuilt from it, so a
	 * rebuild never reads a half-filled list.
	 */
	Object refreshLock=new Object();
	/**
	 * updateAdapter reads it only to tell whether a fetch is still running, and a retry swaps in
	 * the new task.
	 */
	WeakReference<MUCGetPublicRoomsTask> getRoomsTask=null;
	
	/**
	 * Null means no filter; searchTextWatcher sets it from the room field.
	 */
	private String filteredString=null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View textMUCFragmentInflated = inflater.inflate(R.layout.muc_editor_textlist_fragment, null);

		// Keeps the soft keyboard hidden when the screen opens.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		serverView = (EditText) textMUCFragmentInflated.findViewById(R.id.muc_server);
		// Rooms are always listed and joined through the first account from AccountManager, not
		// through the account carried by the intent.
		accountStr=AccountManager.getInstance().getAccounts().iterator().next();
		// For example, host "example.org" gives "conference.example.org", which is both the
		// field's default and the server queried for rooms.
		String conferenceServerName="conference."+AccountManager.getInstance().getAccount(accountStr).getConnectionSettings().getHost();
        serverView.setText(conferenceServerName);
		
		
		listPublicRooms = (ListView) textMUCFragmentInflated.findViewById(R.id.conferenceslistView);
		// This has the same view id as roomView, so text typed as a room name also filters the
		// list.
		EditText searchText=(EditText) textMUCFragmentInflated.findViewById(R.id.muc_room);
		searchText.addTextChangedListener(searchTextWatcher);
		
		ActionBar bar = getActivity().getActionBar();
		if (bar != null) {
			bar.setDisplayShowHomeEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
		}
		
		// Returns whatever the activity kept across a configuration change. A non-null value is
		// taken as the running task and is only rehooked to this fragment's handler instead of
		// starting a new fetch.
		getRoomsTask = (WeakReference<MUCGetPublicRoomsTask>) getActivity().getLastNonConfigurationInstance();

        if (getRoomsTask == null) {
        	MUCGetPublicRoomsTask roomsTask=new MUCGetPublicRoomsTask(accountStr, conferenceServerName, roomsUpadteHandler);
        	getRoomsTask=new WeakReference<MUCGetPublicRoomsTask>(roomsTask);
            // create the task and execute it in background
        	roomsTask.execute();
			
        } else {
        	getRoomsTask.get().updateTask(roomsUpadteHandler);
        	
        }
        
        // This runs before any result arrives: with an empty list and a running task it shows the
        // progress bar.
        updateAdapter();
		
		listPublicRooms.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View itemClicked, int position,
                    long id) {
            	
                // Positions past shownRooms belong to the placeholder row that updateAdapter adds
                // when nothing matches, so clicking it does nothing.
                if (position >= shownRooms.size())
                	return;
                HostedRoom hostedRoom = shownRooms.get(position);
                String publicName=hostedRoom.getName();
                // The rooms were listed for accountStr, so they are joined with it.
                RoomChat roomChat = MUCManager.getInstance().getRoomChat(accountStr, hostedRoom.getJid());
                if (roomChat!=null){
    				RoomState roomState = roomChat.getState();
    				// A join is refused only while the room is available or being occupied; any
    				// other state, or no existing chat, goes on to createRoom.
    				if (roomState == RoomState.available || roomState == RoomState.occupation) {
    					Application.getInstance().onError(R.string.ALREADY_JOINED);
    					return;
    				}
                }
				// Joins by the room's JID with the nick field's current text, an empty password
				// and the listed name as alias, plus the device location and fixed defaults.
				MUCManager.getInstance().createRoom(accountStr, hostedRoom.getJid(), nickView.getText().toString(), "", publicName, true,
				                Application.getInstance().getDeviceLocationController().getMyLocationE6(), RadiusSeekerPanelWidget.RADIUS_SEEKER_DEFAULT_VALUE, false, true, "", 0, 0, "", false, false);
            	getActivity().finish();
        }
        });
		
		roomView = (EditText) textMUCFragmentInflated.findViewById(R.id.muc_room);
		nickView = (EditText) textMUCFragmentInflated.findViewById(R.id.muc_nick);

		Intent intent = getActivity().getIntent();

		// Saved state wins over the intent, and only a fresh start prefills the fields.
		if (savedInstanceState != null) {
			account = savedInstanceState.getString(SAVED_ACCOUNT);
			room = savedInstanceState.getString(SAVED_ROOM);
		} else {
			account = getAccount(intent);
			room = getUser(intent);

			if (room != null) {
				serverView.setText(StringUtils.parseServer(room));
				roomView.setText(StringUtils.parseName(room));
			}

			if (account != null && room != null) {
				// Clears any stored authorization error for this room and takes the nickname
				// MUCManager keeps for it.
				MUCManager.getInstance().removeAuthorizationError(account, room);
				nickView.setText(MUCManager.getInstance().getNickname(account, room));
			}

		}


		if (account == null) {
			Collection<String> accounts = AccountManager.getInstance().getAccounts();
			// With several accounts and none in the intent, account stays null; onClick still
			// joins through accountStr.
			if (accounts.size() == 1) {
				account = accounts.iterator().next();
			}
		}

		// Fills the nick from the first account only when no stored room nickname was found.
		if ("".equals(nickView.getText().toString())) {
			nickView.setText(getNickname(accountStr));
		}

		if (ACTION_MUC_INVITE.equals(intent.getAction())) {
			roomInvite = MUCManager.getInstance().getInvite(account, room);
			// With no matching invite the error is shown and the activity finishes; otherwise
			// onResume opens the confirm dialog.
			if (roomInvite == null) {
				Application.getInstance().onError(R.string.ENTRY_IS_NOT_FOUND);
				getActivity().finish();
			}

		} else {
			roomInvite = null;
		}

		return textMUCFragmentInflated;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.muc_editor_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	
    
    /**
     * Handles messages on the thread that created the fragment. A message with what 1 carries the
     * fetched rooms in obj, and what 2 reports a failed fetch with a long toast.
     */
    final Handler roomsUpadteHandler = new Handler() {
        
        @Override
        public void handleMessage(Message message) {
             // This is where you do your work in the UI thread.
             // Your worker tells you in the message what to do.
        	if (message.what==1){
        		synchronized(refreshLock){
            		hostedRooms.clear();
                	// The rooms are copied out of the task's own list into hostedRooms under the
                	// lock.
                	hostedRooms.addAll((Collection<HostedRoom>)message.obj);
            	}
        		updateAdapter();
        	} else if (message.what==2)
        		Toast.makeText(getActivity(), "Ошибка обновления комнат - проверьте интернет-соединение", Toast.LENGTH_LONG).show();
             
        }
   };
   
   void updateAdapter(){		
		synchronized(refreshLock){
			// Sorting in place needs a List; hostedRooms is created as an ArrayList, so the cast
			// holds.
			Collections.sort((List<HostedRoom>) hostedRooms, nameComparator);
			rooms.clear();
			shownRooms.clear();
			// Filtering is a case-sensitive substring match. With filter "ab", the sorted names
			// "Cab", "Xyz" and "abc" keep "Cab" and "abc" at positions 0 and 1 in both rooms and
			// shownRooms.
			for (HostedRoom hostedRoom: hostedRooms)
				if (filteredString!=null){
					if (hostedRoom.getName().contains(filteredString)) {
						rooms.add(hostedRoom.getName());
						shownRooms.add(hostedRoom);
					}
				} else {
					rooms.add(hostedRoom.getName());
					shownRooms.add(hostedRoom);
				}
		}
		ProgressBar progressBar=(ProgressBar)listPublicRooms.getRootView().findViewById(R.id.progressDownloading);
		
		// An empty result shows the spinner while a fetch runs. Otherwise the spinner is hidden
		// and a single placeholder row is added to rooms only, not to shownRooms.
		if (rooms.size()==0)
			if (getRoomsTask==null || getRoomsTask.get()==null || !getRoomsTask.get().getStatus().equals(AsyncTask.Status.RUNNING)){
				progressBar.setVisibility(ProgressBar.GONE);
				rooms.add("Комнат не найдено");
			} else progressBar.setVisibility(ProgressBar.VISIBLE);
		else progressBar.setVisibility(ProgressBar.GONE);
		// A new adapter over rooms is set on every rebuild.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rooms);
		listPublicRooms.setAdapter(adapter);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true for every item, so each menu event is reported as handled.
		super.onOptionsItemSelected(item);
		item.getItemId();
		return true;
	}
	
	@Override
	public void onResume() {	
		super.onResume();
        		
		// roomInvite is non-null only for an invite intent that matched a stored invite and has
		// not yet been accepted.
		if (roomInvite != null) {
			getActivity().showDialog(DIALOG_MUC_INVITE_ID);

		}
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A running fetch, its pending result and a pending retry end with the screen.
		if (getRoomsTask != null && getRoomsTask.get() != null)
			getRoomsTask.get().cancel(true);
		roomsUpadteHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onClick(View view) {
		String server;
		String account;
		String room, roomAliasName;
		String nickname;
		String password;
		boolean join;

		switch (view.getId()) {

		case R.id.ok:

			// Joins with accountStr, the first account; this local shadows the account field,
			// which below still means the room being edited.
			account = this.accountStr;

			if (account == null) {
				Toast.makeText(getActivity(), getString(R.string.EMPTY_ACCOUNT),	Toast.LENGTH_LONG).show();
				return;
			}

			// Fields are checked in order, and the first empty one stops the join with its own
			// toast.
			server = serverView.getText().toString();

			if ("".equals(server)) {
				Toast.makeText(getActivity(), getString(R.string.EMPTY_SERVER_NAME), Toast.LENGTH_LONG).show();
				return;
			}

			room = roomAliasName = roomView.getText().toString();

			if ("".equals(room)) {
				Toast.makeText(getActivity(), getString(R.string.EMPTY_ROOM_NAME), Toast.LENGTH_LONG).show();
				return;
			}

			nickname = nickView.getText().toString();

			if ("".equals(nickname)) {
				Toast.makeText(getActivity(), getString(R.string.EMPTY_NICK_NAME), Toast.LENGTH_LONG).show();
				return;
			}

			password = "";
			join = true;
			room += "@" + server;

			// When editing an existing room and the account or full JID changed, the old room, its
			// chat and its message notification are dropped before the new room is created.
			if (this.account != null && this.room != null) {
				if (!account.equals(this.account) || !room.equals(this.room)) {
					MUCManager.getInstance().removeRoom(this.account, this.room);
					MessageManager.getInstance().closeChat(this.account, this.room);
					NotificationManager.getInstance().removeMessageNotification(this.account, this.room);
				}
			}
			
			// Uses the same fixed arguments as a list click, but with the typed room name as
			// alias.
			MUCManager.getInstance().createRoom(account, room, nickname, password, roomAliasName, join, Application
					.getInstance().getDeviceLocationController().getMyLocationE6(), RadiusSeekerPanelWidget.RADIUS_SEEKER_DEFAULT_VALUE, false, true, "", 0, 0, "", false, false);
			
			getActivity().finish();
			break;
	
		}

	}
	
	/**
	 * A null account gives "". Otherwise it returns the account's nickname reduced to its name
	 * part by parseName, or the whole nickname when that part is empty.
	 */
	private String getNickname(String account) {
		if (account == null) {
			return "";
		} else {
			String nickname = AccountManager.getInstance().getNickName(account);
			String name = StringUtils.parseName(nickname);
			if (!"".equals(name)) {
				return name;
			} else {
				return nickname;
			}
		}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int index, long id) {

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
	
	@Override
	public void onAccept(DialogBuilder dialogBuilder) {
		switch (dialogBuilder.getDialogId()) {
			case DIALOG_MUC_INVITE_ID:
				MUCManager.getInstance().removeInvite(roomInvite);
				// Clearing the action keeps a recreated screen from treating the intent as an
				// invite again. Clearing account and room stops a later join from removing that
				// room. Clearing roomInvite keeps a resume from asking again.
				getActivity().getIntent().setAction(null);
				account = null;
				room = null;
				roomInvite = null;
				break;
		}

	}

	@Override
	public void onDecline(DialogBuilder dialogBuilder) {
		switch (dialogBuilder.getDialogId()) {
		case DIALOG_MUC_INVITE_ID:
			// Declining removes the invite and closes the screen; cancelling only closes the
			// screen and keeps the invite.
			MUCManager.getInstance().removeInvite(roomInvite);
			getActivity().finish();
			break;
		}
	}

	@Override
	public void onCancel(DialogBuilder dialogBuilder) {
		switch (dialogBuilder.getDialogId()) {
		case DIALOG_MUC_INVITE_ID:
			getActivity().finish();
			break;

		}

	}
	
	/**
	 * Passes no account or user, so onCreateView keeps its defaults.
	 */
	public static Intent createIntent(Context context) {
		return MUCEditorTextFragment.createIntent(context, null, null);
	}

	/**
	 * Targets the MUCEditor activity; onCreateView reads account and user back through getAccount
	 * and getUser.
	 */
	public static Intent createIntent(Context context, String account, String user) {
		return new EntityIntentBuilder(context, ru.vl.chat.com.xabber.android.ui.MUCEditor.class).setAccount(account).setUser(user)
		        .build();
	}

	/**
	 * The action makes onCreateView look up the invite and onResume show the confirm dialog.
	 */
	public static Intent createInviteIntent(Context context, String account, String user) {
		Intent intent = createIntent(context, account, user);
		intent.setAction(ACTION_MUC_INVITE);
		return intent;
	}

	private static String getAccount(Intent intent) {
		return AccountIntentBuilder.getAccount(intent);
	}

	private static String getUser(Intent intent) {
		return EntityIntentBuilder.getUser(intent);
	}
    
	private TextWatcher searchTextWatcher = new TextWatcher(){
		public void afterTextChanged(Editable s) {}
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count){
		    // Each change rebuilds the list, and an empty field clears the filter rather than
		    // filtering by "".
		    if (s.length() > 0) {
		    	filteredString=s.toString();
		    }
		    else {
		    	filteredString=null;
		    }
		    updateAdapter();
		    }
		};
	
    
    /**
     * Fetches hosted rooms off the UI thread and reports back through a Handler, which updateTask
     * swaps when the fragment is recreated.
     */
    private class MUCGetPublicRoomsTask extends AsyncTask<Void, Integer, Boolean> {
        /**
         * Cleared at the start of each run and sent as the success message's obj.
         */
        final Collection<HostedRoom> internalHostedRooms = new ArrayList<HostedRoom>();
        String accountStr;
        public String conServerName;
        Handler handler;

        public MUCGetPublicRoomsTask(String accountStr, String conServerName, Handler updateHandler) {
            this.accountStr=accountStr;
        	this.conServerName=conServerName;
            this.handler=updateHandler;
        }
        
        public void updateTask(Handler updateHandler){
            this.handler=updateHandler;
        }
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
            	// The connection is looked up by account when the task runs, and any exception,
            	// including a missing account or connection, becomes a false result.
            	internalHostedRooms.clear();
				internalHostedRooms.addAll(MultiUserChat.getHostedRooms(AccountManager.getInstance()
				        .getAccount(accountStr).getConnectionThread().getXMPPConnection(),
				                conServerName));
			} catch (XMPPException e) {
				return false;
			} catch (Exception e) {
				return false;
			}

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result){
				// Runs on the UI thread after the fetch and sends message 1 with the list, or
				// message 2 on failure.
				Message message = handler.obtainMessage(1,internalHostedRooms);
				handler.sendMessage(message);
            } else {
				Message message = handler.obtainMessage(2,null);
				handler.sendMessage(message);
				// On failure the error is shown and a fresh task is retried after 60000 ms (1
				// minute). This repeats for as long as fetching fails and the screen is not destroyed.
				handler.postDelayed(new Runnable() 
						{ 
			            public void run() 
			            {
			            	// The retry is built with the fragment's roomsUpadteHandler rather
			            	// than this task's handler. It replaces getRoomsTask so that
			            	// updateAdapter tracks the new run.
			            	MUCGetPublicRoomsTask roomsTask=new MUCGetPublicRoomsTask(accountStr, conServerName, roomsUpadteHandler);
			            	getRoomsTask=new WeakReference<MUCGetPublicRoomsTask>(roomsTask);
			                // create the task and execute it in background
			            	roomsTask.execute();

			            }
			         }, 60000);//timeout 1 min
            }
        }
    }

}

/*
 * Shows one chat, picked by the account and user arguments, and handles sending from it.
 * onCreateView builds the message list, the input row and, for room chats, a progress spinner,
 * pull-to-refresh and a radius seek panel, and it restores the typed draft kept in ChatManager;
 * onDestroyView saves that draft again. Text, speech results, camera shots and gallery images all
 * go out through MessageManager.sendMessage with the device location. Results from camera,
 * gallery, radius map, radius picker and speech recognition come back through onActivityResult. UI
 * listeners are added in onResume and removed in onPause, and onChatChanged refreshes the list
 * while the fragment is registered.
 */
package ru.vl.chat.com.xabber.android.ui.fragments;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.cameraevents.CameraActivity;
import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.data.account.AccountItem;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.account.OnAccountChangedListener;
import ru.vl.chat.com.xabber.android.data.entity.BaseEntity;
import ru.vl.chat.com.xabber.android.data.extension.attention.AttentionManager;
import ru.vl.chat.com.xabber.android.data.extension.cs.ChatStateManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.MUCManager;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomChat;
import ru.vl.chat.com.xabber.android.data.extension.muc.RoomState;
import ru.vl.chat.com.xabber.android.data.extension.otr.OTRManager;
import ru.vl.chat.com.xabber.android.data.message.AbstractChat;
import ru.vl.chat.com.xabber.android.data.message.MessageItem;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.data.message.OnChatChangedListener;
import ru.vl.chat.com.xabber.android.data.message.chat.ChatManager;
import ru.vl.chat.com.xabber.android.data.notification.NotificationManager;
import ru.vl.chat.com.xabber.android.data.roster.OnContactAuthRequestListener;
import ru.vl.chat.com.xabber.android.data.roster.OnContactChangedListener;
import ru.vl.chat.com.xabber.android.data.roster.PresenceManager;
import ru.vl.chat.com.xabber.android.data.roster.SubscriptionRequest;
import ru.vl.chat.com.xabber.android.ui.ChatViewer;
import ru.vl.chat.com.xabber.android.ui.ContactList;
import ru.vl.chat.com.xabber.android.ui.MUCEditor;
import ru.vl.chat.com.xabber.android.ui.PreferenceEditor;
import ru.vl.chat.com.xabber.android.ui.adapter.ChatMessageAdapter;
import ru.vl.chat.com.xabber.android.ui.adapter.OnTextChangedListener;
import ru.vl.chat.com.xabber.android.ui.dialog.ConfirmDialogListener;
import ru.vl.chat.com.xabber.android.ui.dialog.DialogBuilder;
import ru.vl.chat.com.xabber.android.ui.dialog.ExportChatDialogBuilder;
import ru.vl.chat.com.xabber.android.ui.widget.PageSwitcher;
import ru.vl.chat.com.xabber.android.ui.widget.RadiusSeekerPanelWidget;
import ru.vl.chat.com.xabber.android.utils.StringUtils;
import ru.vl.chat.com.xabber.xmpp.address.Jid;
import ru.vl.chat.map.ChatMapRadius;
import ru.vl.chat.map.ChatMapShowRooms;
import ru.vl.chat.map.osmdroid.org.osmdroid.util.GeoPoint;
import ru.vl.chat.util.AndroidUtilities;
import ru.vl.chat.util.ImageUtils;
import ru.vl.chat.util.VLReportInappropriate;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

/**
 * Implements several listener interfaces so that this one object can be registered with the
 * Application UI listener registry and also set as the click, key and editor handler of the input
 * row.
 */
public class ChatViewerFragment extends Fragment implements View.OnClickListener, View.OnKeyListener,
		PageSwitcher.OnSelectListener, OnChatChangedListener, OnContactChangedListener,
		OnAccountChangedListener, TextView.OnEditorActionListener, OnContactAuthRequestListener,
		ConfirmDialogListener, OnTextChangedListener {

	/**
	 * Class name, returned by getFragmentTag; it is the same for every instance.
	 */
	private static String TAG = ChatViewerFragment.class.getName();

	/**
	 * Argument keys read in onCreate; if a key is missing, account or user becomes an empty string
	 * rather than null.
	 */
	public final static String keyUser = "user";
	public final static String keyAccount = "account";

	/**
	 * Context-menu item ids; each is matched against the selected item in onContextItemSelected,
	 * so values must stay distinct within the menu they are added to.
	 */
	private final static int CONTEXT_MENU_QUOTE_ID = 256;
	private final static int CONTEXT_MENU_REPEAT_ID = 257;
	private final static int CONTEXT_MENU_COPY_ID = 258;
	private final static int CONTEXT_MENU_REMOVE_ID = 259;
	private final static int CONTEXT_MENU_CAPTURE_PHOTO_ID = 260;
	private final static int CONTEXT_MENU_SELECT_PHOTO_ID = 261;
	private final static int CONTEXT_MENU_INAPPROPRIATE_ID = 262;

	/**
	 * Same id as CONTEXT_MENU_CAPTURE_PHOTO_ID; the two are told apart by
	 * whether a message was selected for the context menu.
	 */
	private final static int CONTEXT_MENU_ADMIN_DELETE_MESSAGE = 260;

	private static final String SAVED_USER = "com.xabber.android.ui.ChatViewer.SAVED_USER";
	private static final String SAVED_ACCOUNT = "com.xabber.android.ui.ChatViewer.SAVED_ACCOUNT";
	private static final String SAVED_EXIT_ON_SEND = "com.xabber.android.ui.ChatViewer.EXIT_ON_SEND";

	/**
	 * Dialog id shown through the host activity when a subscription request arrives; onAccept and
	 * onDecline match it to accept or discard the request.
	 */
	private static final int DIALOG_CHAT_AUTH_CONTACT = 513;
	/**
	 * Ids compared against the selected MenuItem id in onOptionsItemSelected.
	 */
	private final static int OPTION_MENU_VIEW_CONTACT_ID = 2;
	private final static int OPTION_MENU_CHAT_LIST_ID = 3;
	private final static int OPTION_MENU_CLOSE_CHAT_ID = 4;
	private final static int OPTION_MENU_CLEAR_MESSAGE_ID = 10;
	private final static int OPTION_MENU_EXPORT_CHAT_ID = 12;
	private static final int OPTION_MENU_CALL_ATTENTION_ID = 13;
	private final static int OPTION_MENU_MUC_INVITE_ID = 18;
	private final static int OPTION_MENU_EDIT_ROOM_ID = 19;
	private final static int OPTION_MENU_START_OTR_ID = 32;
	private final static int OPTION_MENU_END_OTR_ID = 33;
	private final static int OPTION_MENU_VERIFY_FINGERPRINT_ID = 34;
	private final static int OPTION_MENU_VERIFY_QUESTION_ID = 35;
	private final static int OPTION_MENU_VERIFY_SECRET_ID = 36;
	private final static int OPTION_MENU_REFRESH_OTR_ID = 37;
	private final static int MINIMUM_MESSAGES_TO_LOAD = 100;

	private final static String ACTION_ATTENTION = "com.xabber.android.data.ATTENTION";

	/**
	 * Export dialog id, shown through the host activity; onAccept matches it and starts
	 * ChatExportAsyncTask.
	 */
	private final static int DIALOG_EXPORT_CHAT_ID = 512;

	/**
	 * Holds the inflated views and the adapter; created in onCreateView and also stored as the
	 * root view's tag, so saveState and onChatChange can get it back from a plain View.
	 */
	ChatViewHolder chatViewHolder;

	/**
	 * Chat coordinates taken from the arguments and passed to most manager calls in this class;
	 * onUnselect sets both to null, and updateInfo replaces user.
	 */
	private String account;
	private String user;

	/**
	 * Contains local chat information.
	 */
	AbstractChat chat = null;

	/**
	 * Message item for last context menu.
	 */
	private MessageItem actionWithMessage;

	/**
	 * Created empty in onCreate; the local variable of the same name there hides it.
	 */
	private ArrayList<AbstractChat> activeChats;

	/**
	 * Chat for the account and user given in the arguments.
	 */
	private AbstractChat requestedChat = MessageManager.getInstance().getOrCreateChat(account,
			Jid.getBareAddress(user));

	/**
	 * Position the chat would take in the active chat list, or -1 if it is
	 * already active.
	 */
	private int requestedChatPosition = -1;

	/**
	 * Last subscription request that was received.
	 */
	private SubscriptionRequest subscriptionRequest = null;

	/**
	 * Visible while a room chat is creating, joining, unavailable or waiting; displayProgress and
	 * hideProgress need onCreateView to have assigned it first.
	 */
	ProgressBar progressBar;

	/**
	 * Guarded by syncAddedStarted so it can be written and read from different threads;
	 * onCreateView clears it once the view is built.
	 */
	private boolean addedStarted = false;
	private final Object syncAddedStarted = new Object();
	/**
	 * Absolute path of the temp file given to the camera app as output; onActivityResult
	 * compresses and sends it when the result has no data Uri, then clears it.
	 */
	private String mCurrentPhotoPath = null;

	/**
	 * Seek bar progress when a drag starts; the list is refreshed on release only if the value
	 * moved.
	 */
	private int startValue = 0;

	/**
	 * Weak link to the view returned by onCreateView, so onDestroyView can save the draft without
	 * this field keeping the view alive.
	 */
	private WeakReference<View> weakReferenceView;

	/**
	 * Factory that attaches the bundle; onCreate expects it to hold keyAccount and keyUser.
	 */
	public static ChatViewerFragment newInstance(Bundle args) {

		ChatViewerFragment f = new ChatViewerFragment();

		f.setArguments(args);
		return f;
	}

	/**
	 * Reads account and user, gets or creates the chat under the bare address, and records its
	 * future list position: with three active chats that do not include it, requestedChatPosition
	 * becomes 3; if it is already active, -1.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// getArguments must not be null here, so the fragment has to be built with newInstance or
		// given arguments before it is attached.
		if (getArguments().containsKey(keyAccount)) {
			this.account = getArguments().getString(keyAccount);
		} else {
			this.account = "";
		}

		if (getArguments().containsKey(keyUser)) {
			this.user = getArguments().getString(keyUser);
		} else {
			this.user = "";
		}

		this.activeChats = new ArrayList<>();

		requestedChat = MessageManager.getInstance().getOrCreateChat(account,
				Jid.getBareAddress(user));

		// Local collection that hides the field; it is used only to compute requestedChatPosition.
		Collection<? extends BaseEntity> activeChats = MessageManager
				.getInstance().getActiveChats();
		if (activeChats.contains(requestedChat)) {
			requestedChatPosition = -1;
		} else {
			requestedChatPosition = activeChats.size();
		}

		// Keeping the instance across activity recreation means fields such as chat and
		// mCurrentPhotoPath survive a rotation while an outside camera or picker is open.
		setRetainInstance(true);
		// Without this call onCreateOptionsMenu and onPrepareOptionsMenu are never invoked for
		// this fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Removes the four UI listeners added in onResume, so chat, contact, account and auth
	 * callbacks stop while the fragment is not in the foreground.
	 */
	@Override
	public void onPause() {

		super.onPause();
		// stop listen UI events
		Application.getInstance().removeUIListener(
				OnChatChangedListener.class, this);
		Application.getInstance().removeUIListener(
				OnContactChangedListener.class, this);
		Application.getInstance().removeUIListener(
				OnAccountChangedListener.class, this);
		Application.getInstance().removeUIListener(
				OnContactAuthRequestListener.class, this);
	}

	/**
	 * Removes the same four listeners as onPause, for callers that need to detach outside the
	 * lifecycle.
	 */
	public void unregisterListeners() {
		Application.getInstance().removeUIListener(
				OnChatChangedListener.class, this);

		Application.getInstance().removeUIListener(
				OnContactChangedListener.class, this);

		Application.getInstance().removeUIListener(
				OnAccountChangedListener.class, this);

		Application.getInstance().removeUIListener(
				OnContactAuthRequestListener.class, this);
	}

	/**
	 * Builds the chat view. It sets up room-only pull-to-refresh and the progress state, wires the
	 * input and seek bar listeners, and restores the saved draft and selection unless the adapter
	 * already shows this chat.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.chat_viewer_item, null);

		// Unlike onCreate, this passes user as given rather than its bare address; a null chat
		// makes the fragment have no view at all.
		chat = MessageManager.getInstance().getOrCreateChat(account, user);
		if (chat == null) {
			return null;
		}

		final PullToRefreshLayout mPullToRefreshLayout = (PullToRefreshLayout) view
				.findViewById(R.id.ptr_layout);

		// Pull to refresh only for room chats
		if (chat instanceof RoomChat) {
			// The refresh waits about three seconds on a background thread and then ends the
			// indicator on the UI thread; no other work is done.
			ActionBarPullToRefresh.from(getActivity())
					.allChildrenArePullable()
					.listener(new OnRefreshListener() {
						@Override
						public void onRefreshStarted(View view) {
							Application.getInstance().runInBackground(
								new Runnable() {
									@Override
									public void run() {
										try {
											Thread.sleep(3000);
										} catch (Exception e) {

										}
										Application.getInstance()
												.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														mPullToRefreshLayout
																.setRefreshComplete();
													}
												});
									}
								});
						}
					}).setup(mPullToRefreshLayout);
		}

		// Keeps the soft keyboard hidden when the chat opens.
		getActivity().getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// Final because the seek bar listener below captures it to refresh the list after a drag.
		final ChatMessageAdapter chatMessageAdapter = new ChatMessageAdapter(
				getActivity());

		progressBar = (ProgressBar) view.findViewById(R.id.progress);

		if (chat != null && chat instanceof RoomChat) {
			RoomChat roomChat = (RoomChat) chat;
			// These four states mean the room is not usable yet, so the spinner stays until
			// onChatChanged sees another state.
			if (roomChat.getState().equals(RoomState.creating)
					|| roomChat.getState().equals(RoomState.joining)
					|| roomChat.getState().equals(RoomState.unavailable)
					|| roomChat.getState().equals(RoomState.waiting)) {
				displayProgress();
			} else {
				hideProgress();
			}
		} else
			hideProgress();

		// Each progress change writes the radius into the room and saves every room field through
		// MUCManager, so a drag saves many times. It reads chatViewHolder, which is assigned only
		// after this listener is built, so it must not fire before then.
		SeekBar.OnSeekBarChangeListener onSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				if (chat instanceof RoomChat) {

					int radiusInSeekValues = chatViewHolder.radiusSeekerPanelWidget
							.getSeekRadiusValue();

					((RoomChat) chat)
							.setRaduis(chatViewHolder.radiusSeekerPanelWidget
									.getSeekRadiusValue());
					MUCManager.getInstance().saveChanges(account, user,
							((RoomChat) chat).getPublicNameForSave(), true,
							((RoomChat) chat).getGeoPoint(),
							radiusInSeekValues, ((RoomChat) chat).getFavorites(),
							((RoomChat) chat).getAddressLine(),
							((RoomChat) chat).getRoomType(), ((RoomChat) chat)
									.getTimestamp(), ((RoomChat) chat)
									.getAuthorJid());

					// getView is null before onCreateView returns and after the view is destroyed;
					// the check limits the text update to a live view.
					if (getView() != null)
						updateRadiusInfo(chatViewHolder, chat);
				}

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				startValue = seekBar.getProgress();
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				if (seekBar.getProgress() != startValue)
					chatMessageAdapter.onChange();
			}
		};
		// The holder looks its views up by id, so the layout must contain the page label, the seek
		// bar panel, send, captureAttach, input and the list.
		this.chatViewHolder = new ChatViewHolder(view, chatMessageAdapter,
				onSeekBarChangeListener);
		this.chatViewHolder.list.setAdapter(this.chatViewHolder.chatMessageAdapter);
		this.chatViewHolder.send.setOnClickListener(this);
		// Taps on capture reach the captureAttach case in onClick, which opens CameraActivity for
		// a result.
		this.chatViewHolder.capture.setOnClickListener(this);
		this.chatViewHolder.input.setOnKeyListener(this);
		this.chatViewHolder.input.setOnKeyListener(this);
		// The keyboard's send action goes to onEditorAction, which sends; other editor actions are
		// left to the system.
		this.chatViewHolder.input.setOnEditorActionListener(this);

		// An empty input shows the microphone icon because sendMessage starts speech recognition
		// when there is no text; any text shows the send icon.
		this.chatViewHolder.input.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

				ImageView sendImageViewKey = (ImageView) ChatViewerFragment.this.chatViewHolder.send;
				if (s.length() > 0)
					sendImageViewKey.setImageResource(R.drawable.ic_action_send_now_blue);
				else
					sendImageViewKey.setImageResource(R.drawable.ic_action_mic_blue);
			}
		});

		// A long press on a list row opens onCreateContextMenu with AdapterContextMenuInfo for
		// that row.
		this.chatViewHolder.list.setOnCreateContextMenuListener(this);

		// saveState and onChatChange read the holder back from this tag.
		view.setTag(this.chatViewHolder);

		String account = chat.getAccount();
		String user = chat.getUser();
		// If the adapter already points at this chat, only its info is refreshed; otherwise the
		// stored draft and selection are put back into the input and the adapter is switched to
		// this chat.
		if (chat.equals(chatViewHolder.chatMessageAdapter.getAccount(),
				chatViewHolder.chatMessageAdapter.getUser()))
			chatViewHolder.chatMessageAdapter.updateInfo();
		else {
			chatViewHolder.input.setText(ChatManager.getInstance()
					.getTypedMessage(account, user));
			chatViewHolder.input.setSelection(ChatManager.getInstance()
					.getSelectionStart(account, user), ChatManager
					.getInstance().getSelectionEnd(account, user));
			chatViewHolder.chatMessageAdapter.setChat(account, user);
			// Setting the same adapter again makes the list rebind from scratch to the newly
			// chosen chat.
			chatViewHolder.list.setAdapter(chatViewHolder.list
					.getAdapter());
		}

		this.chatViewHolder.page.setText(getActivity().getString(
				R.string.chat_page));

		// Starts the seek bar at the room's stored radius seek value.
		if (chat instanceof RoomChat)
			chatViewHolder.radiusSeekerPanelWidget
					.setSeekRadiusSeekValue(((RoomChat) chat).getRaduis());

		// Marks the build as finished for anyone polling getAddedStartedValue.
		setAddedStartedFinish();

		weakReferenceView = new WeakReference<View>(view);

		return view;

	}

	/**
	 * Saves the draft text and selection before the view goes away, so reopening the chat restores
	 * them.
	 */
	@Override
	public void onDestroyView() {
		if (weakReferenceView != null && weakReferenceView.get() != null)
			saveState(weakReferenceView.get());

		super.onDestroyView();

		weakReferenceView.clear();

	}

	/**
	 * Switches to another user on the same account: replaces user and chat, points the adapter at
	 * the new pair and refreshes its info; the draft is neither saved nor restored here.
	 */
	public void updateInfo(String newUser) {
		user = newUser;
		chat = MessageManager.getInstance().getChat(account, newUser);
		chatViewHolder.chatMessageAdapter.setChat(account, user);
		chatViewHolder.chatMessageAdapter.updateInfo();
	}

	/**
	 * The radius panel is shown, with its text updated, only for room chats with one fixed room
	 * address; every other chat, and a null chat, hides it.
	 */
	void updateRadiusInfo(ChatViewHolder viewHolder, AbstractChat chat) {

		if (chat != null && chat instanceof RoomChat
				&& chat.getUser().equals("mapvl@conference.drom.ru")) {
			viewHolder.radiusSeekerPanelWidget.setVisibility(View.VISIBLE);
			viewHolder.radiusSeekerPanelWidget
					.updateTextRadiusInfo(((RoomChat) chat).getRaduis());
		} else
			viewHolder.radiusSeekerPanelWidget.setVisibility(View.GONE);
	}

	/**
	 * Takes account and user from the adapter, not from the fields, so the draft is stored under
	 * the chat the view was showing even after onUnselect set the fields to null.
	 */
	public void saveState(View view) {
		ChatViewHolder chatViewHolder = (ChatViewHolder) view.getTag();
		String account = chatViewHolder.chatMessageAdapter.getAccount();
		String user = chatViewHolder.chatMessageAdapter.getUser();

		ChatManager.getInstance().setTyped(account, user,
				chatViewHolder.input.getText().toString(),
				chatViewHolder.input.getSelectionStart(),
				chatViewHolder.input.getSelectionEnd());

	}

	/**
	 * Needs a view built by onCreateView, because it reads the holder from the tag.
	 */
	public void onChatChange(View view, boolean incomingMessage) {

		ChatViewHolder holder = (ChatViewHolder) view.getTag();
		holder.chatMessageAdapter.onChange();
	}

	/**
	 * Equal to REQUEST_SELECT_PICTURE, so gallery picks and system camera shots arrive in the same
	 * onActivityResult branch, which tells them apart by whether the result has a data Uri.
	 */
	static public int REQUEST_CODE_PHOTO = 2;

	/**
	 * Dispatches on request code: CameraActivity images, gallery or system camera photos, radius
	 * choices and speech results. Each image path ends in sendMessage with empty text, the file
	 * path and the device location, with the last flag false.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == CameraActivity.REQUEST_CODE_IMAGE_FOR_SEND
				&& intent != null) {
			String filename = null;

			// CameraActivity reports success by returning its own request code as the result code,
			// not RESULT_OK.
			if (resultCode == CameraActivity.REQUEST_CODE_IMAGE_FOR_SEND) {

				filename = intent
						.getStringExtra(CameraActivity.intent_result_image_filename);

				if (filename != null) {

					File fileOfResult = new File(filename);

					if (fileOfResult != null)
						MessageManager
								.getInstance()
								.sendMessage(
										account,
										user,
										"",
										null,
										fileOfResult.getAbsolutePath(),
										Application
												.getInstance()
												.getDeviceLocationController()
												.getMyLocationE6(), false);
				}

			}
		} else if (requestCode == REQUEST_CODE_PHOTO) {

			if (resultCode == Activity.RESULT_OK) {

				File fileOfResult;

				if (intent != null && intent.getData() != null) {
					Uri selectedImageUri = intent.getData();

					// Raw Uri path, used when ImageUtils cannot resolve a file path for the Uri.
					String filemanagerstring = selectedImageUri.getPath();

					String selectedImagePath = ImageUtils.getPath(
							getActivity(), selectedImageUri);

					String fileToCompress;

					if (selectedImagePath != null)
						fileToCompress = selectedImagePath;
					else
						fileToCompress = filemanagerstring;

					// If compressImage returns null, no File is made and nothing is sent.
					String compressed = ImageUtils.compressImage(fileToCompress);
					fileOfResult = compressed == null ? null : new File(compressed);

					if (fileOfResult != null) {
						MessageManager
								.getInstance()
								.sendMessage(
										account,
										user,
										"",
										null,
										fileOfResult.getAbsolutePath(),
										Application
												.getInstance()
												.getDeviceLocationController()
												.getMyLocationE6(), false);
					}

				} else if (mCurrentPhotoPath != null) {
					// The camera wrote into mCurrentPhotoPath; a compressed copy is what gets
					// sent.
					String fileToSend = ImageUtils
							.compressImage(mCurrentPhotoPath);

					if (fileToSend != null) {
						fileOfResult = new File(fileToSend);

						// The media scanner broadcast makes the photo visible to gallery apps; it
						// is sent only if the compressed file exists and can be read.
						if (fileOfResult.exists() && fileOfResult.canRead()) {

							Intent mediaScanIntent = new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							Uri contentUri = Uri.fromFile(fileOfResult);
							mediaScanIntent.setData(contentUri);

							this.getActivity().sendBroadcast(mediaScanIntent);
						}

						// Cleared before sending, so a later result without data does not send the
						// same photo again.
						mCurrentPhotoPath = null;

						if (fileOfResult != null) {
							MessageManager
									.getInstance()
									.sendMessage(
											account,
											user,
											"",
											null,
											fileOfResult.getAbsolutePath(),
											Application
													.getInstance()
													.getDeviceLocationController()
													.getMyLocationE6(), false);
						}
					}

				}

			}

		} else if (requestCode == ChatMapShowRooms.REQUEST_CODE_MAP_RADIUS || requestCode == REQUEST_CODE_RADIUS) {
			// radius
			if (resultCode == Activity.RESULT_OK) {
				// The room map answers with a seek value, a missing extra falling back to 600.
				int radius = intent.getIntExtra("map_radius", RadiusSeekerPanelWidget.RADIUS_SEEKER_DEFAULT_VALUE);
				// The radius picker answers in metres, 0 meaning unlimited: turned into a seek value.
				if (requestCode == REQUEST_CODE_RADIUS)
					radius = radius == 0 ? RadiusSeekerPanelWidget.RADIUS_SEEKER_MAX_VALUE
							: (int) Math.round(RadiusSeekerPanelWidget.RADIUS_MINUS_VALUE + 100 * Math.log10(radius / 1000.0));

				// Looks the chat up again and casts it to RoomChat; the map item and the radius
				// panel start these requests only for room chats.
				AbstractChat chat = MessageManager.getInstance().getChat(
						account, user);

				((RoomChat) chat).setRaduis(radius);
				// Saves every room field with the new radius, as the seek bar listener does.
				MUCManager.getInstance().saveChanges(account, user,
						((RoomChat) chat).getPublicNameForSave(), true,
						((RoomChat) chat).getGeoPoint(), radius,
						((RoomChat) chat).getFavorites(),
						((RoomChat) chat).getAddressLine(),
						((RoomChat) chat).getRoomType(),
						((RoomChat) chat).getTimestamp(),
						((RoomChat) chat).getAuthorJid());

				// Moves the seek bar to the stored value so the panel and the room agree.
				chatViewHolder.radiusSeekerPanelWidget
						.setSeekRadiusSeekValue(((RoomChat) chat).getRaduis());
			}
		} else if (requestCode == RESULT_SPEECH) {

			// The first recognition result replaces the whole input; the text watcher then
			// switches the icon to send.
			if (resultCode == Activity.RESULT_OK && null != intent) {
				ArrayList<String> text = intent
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

				if (getView() != null) {
					View v = getView().findViewById(R.id.chat_input);
					if (v != null) {
						EditText editView = (EditText) v;
						editView.setText(text.get(0));
					}
				}
			}
		}

	}

	/**
	 * Adds the four UI listeners that onPause removes and updates the radius panel for the current
	 * chat.
	 */
	@Override
	public void onResume() {

		super.onResume();

		Application.getInstance().addUIListener(OnChatChangedListener.class,
				this);
		Application.getInstance().addUIListener(
				OnContactChangedListener.class, this);
		Application.getInstance().addUIListener(
				OnAccountChangedListener.class, this);
		Application.getInstance().addUIListener(
				OnContactAuthRequestListener.class, this);

		updateRadiusInfo(chatViewHolder, chat);
	}

	/**
	 * Request code for speech recognition; REQUEST_CODE_RADIUS is used for the radius picker.
	 */
	public static final int RESULT_SPEECH = 4;
	public static final int REQUEST_CODE_RADIUS = 5;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.chat_list_fragment_menu, menu);
	}

	/**
	 * When at least one account exists, shows the radius item only for room chats with the same
	 * fixed address used by updateRadiusInfo; the inflated menu must contain that item, or
	 * findItem returns null.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (menu != null
				&& AccountManager.getInstance().getAllAccounts().size() > 0) {
			AbstractChat abstractChat = MessageManager.getInstance().getChat(
					account, user);

			if (abstractChat != null && abstractChat instanceof RoomChat
					&& abstractChat.getUser().equals("mapvl@conference.drom.ru"))
				menu.findItem(R.id.radius_chat_selector_chat_viewer)
						.setVisible(true);
			else
				menu.findItem(R.id.radius_chat_selector_chat_viewer)
						.setVisible(false);

		}
	}

	/**
	 * Returns true for the cases handled here, so the host does not process them again, and false
	 * for anything else.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		switch (item.getItemId()) {
		case R.id.radius_chat_selector_chat_viewer:
			AbstractChat chat = MessageManager.getInstance().getChat(account,
					user);
			if (chat instanceof RoomChat) {
				int currentRadius = ((RoomChat) chat).getRaduis();
				// The map gets the stored seek value, not metres, and map_show_rooms 0; its answer
				// comes back under REQUEST_CODE_MAP_RADIUS.
				Intent intent = new Intent(getActivity(), ChatMapShowRooms.class);
				intent.putExtra("map_radius", currentRadius);
				intent.putExtra("map_show_rooms", 0);
				startActivityForResult(intent, ChatMapShowRooms.REQUEST_CODE_MAP_RADIUS);
			}
			return true;
		case OPTION_MENU_CALL_ATTENTION_ID:
			try {
				AttentionManager.getInstance().sendAttention(account, user);
			} catch (NetworkException e) {
				Application.getInstance().onError(e);
			}
			return true;
		case R.id.OPTION_MENU_SETTINGS_ID:
			startActivity(PreferenceEditor.createIntent(getActivity()));
			return true;
		// Needs a live view; it empties the input field.
		case OPTION_MENU_CLEAR_MESSAGE_ID:
			((EditText) getView().findViewById(R.id.chat_input)).setText("");
			return true;
		case OPTION_MENU_MUC_INVITE_ID:
			startActivity(ContactList.createRoomInviteIntent(getActivity(),
					account, user));
			return true;
		case OPTION_MENU_EDIT_ROOM_ID:
			startActivity(MUCEditor.createIntent(getActivity(), account, user));
			return true;
		case OPTION_MENU_EXPORT_CHAT_ID:
			getActivity().showDialog(DIALOG_EXPORT_CHAT_ID);
			return true;
		// Closes the chat in MessageManager and removes its notification, then asks the host to
		// close only if the host is a ChatViewer.
		case OPTION_MENU_CLOSE_CHAT_ID:
			MessageManager.getInstance().closeChat(account, user);
			NotificationManager.getInstance().removeMessageNotification(
					account, user);
			close();
			return true;
		case OPTION_MENU_START_OTR_ID:
			try {
				OTRManager.getInstance().startSession(account, user);
			} catch (NetworkException e) {
				Application.getInstance().onError(e);
			}
			return true;

		case OPTION_MENU_END_OTR_ID:
			try {
				OTRManager.getInstance().endSession(account, user);
			} catch (NetworkException e) {
				Application.getInstance().onError(e);
			}
			return true;
		case OPTION_MENU_REFRESH_OTR_ID:
			try {
				OTRManager.getInstance().refreshSession(account, user);
			} catch (NetworkException e) {
				Application.getInstance().onError(e);
			}
			return true;
		}

		return false;
	}

	/**
	 * Builds one of two menus: attach choices for the capture button, or actions on a list row.
	 * actionWithMessage records the message the later choice applies to, and null marks the attach
	 * menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (view.getId() == R.id.captureAttach) {

			// The capture item is offered only when the device reports a camera; the select item
			// is always offered.
			if (getActivity().getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA))
				menu.add(0, CONTEXT_MENU_CAPTURE_PHOTO_ID, 0,
						getResources().getText(R.string.chat_attach_capture_photo));
			menu.add(0, CONTEXT_MENU_SELECT_PHOTO_ID, 0, getResources().getText(
					R.string.chat_attach_select_photo));

			actionWithMessage = null;
		} else {

			boolean useMessageFromImg = false;
			// Any view other than chatImageView is taken as a list row: menuInfo is cast to
			// AdapterContextMenuInfo and the message is read from the list adapter at that
			// position.
			if (view.getId() != R.id.chatImageView) {

				if (!useMessageFromImg) {
					AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
					ListView listView = (ListView) getView().findViewById(
							android.R.id.list);
					actionWithMessage = (MessageItem) listView.getAdapter().getItem(
							info.position);
				}

				// A message with a non-null action gets no menu at all.
				if (actionWithMessage != null
						&& actionWithMessage.getAction() != null) {
					actionWithMessage = null;
				}

				if (actionWithMessage != null) {
					boolean isImage = false;

					// A message counts as an image if it has a remote photo URL or a local photo
					// path.
					if (actionWithMessage.getPhotoUrl() != null
							|| actionWithMessage.getPhotoPath() != null)
						isImage = true;

					// admin may delete the message from the room
					if (Application.isAdminModeEnable
							&& actionWithMessage.getChat() instanceof RoomChat) {
						if (isImage)
							menu.add(0, CONTEXT_MENU_ADMIN_DELETE_MESSAGE, 0,
									getResources().getText(
											R.string.message_delete));
						else
							menu.add(0, CONTEXT_MENU_ADMIN_DELETE_MESSAGE, 0,
									getResources().getText(
											R.string.message_delete));
					}

					// Repeat is offered only for messages marked as errors.
					if (actionWithMessage.isError()) {
						menu.add(0, CONTEXT_MENU_REPEAT_ID, 0, getResources()
								.getText(R.string.message_repeat));
					}
					// Quote and copy are offered only for text messages.
					if (!isImage) {
						menu.add(0, CONTEXT_MENU_QUOTE_ID, 0, getResources()
								.getText(R.string.message_quote));
						menu.add(0, CONTEXT_MENU_COPY_ID, 0, getResources()
								.getText(R.string.message_copy));

					}

					menu.add(0, CONTEXT_MENU_REMOVE_ID, 0, getResources().getText(
							R.string.message_remove));

					// The complaint item is offered only while the current chat is a room.
					AbstractChat abstractChat = MessageManager.getInstance()
							.getChat(account, user);
					if (abstractChat instanceof RoomChat)
						menu.add(0, CONTEXT_MENU_INAPPROPRIATE_ID, 0,
								getResources().getText(
										R.string.string_add_complaint_message));
				}
			}
		}

	}

	/**
	 * Message actions run only when actionWithMessage is set; otherwise only the capture and
	 * select items are handled, and any other id returns false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (actionWithMessage != null) {
			super.onContextItemSelected(item);

			switch (item.getItemId()) {
			case CONTEXT_MENU_QUOTE_ID: {
				String name;
				// Incoming quotes use the sender's resource; outgoing ones use the account
				// nickname cut before '@', so "me@host" gives "me".
				if (actionWithMessage.isIncoming()) {
					name = actionWithMessage.getResource();
				} else {
					name = AccountManager.getInstance()
							.getNickName(
									actionWithMessage.getChat().getAccount());
					name = name.substring(0, name.indexOf("@"));
				}

				String time = StringUtils.getDateTimeText(actionWithMessage
						.getTimestamp());

				// A quote of "hi" becomes "> me: " plus the time, a newline, "hi" and a newline,
				// inserted at the cursor by insertText.
				insertText("> " + name + ": " + time + '\n'
						+ actionWithMessage.getText() + "\n");
				return true;
			}
			case CONTEXT_MENU_REPEAT_ID: {
				boolean isImage = false;
				if (actionWithMessage.getPhotoUrl() != null
						|| actionWithMessage.getPhotoPath() != null)
					isImage = true;

				if (isImage) {
					MessageManager.getInstance()
							.resendMessage(actionWithMessage);
				} else {
					MessageManager.getInstance()
							.resendMessage(actionWithMessage);
				}

				return true;
			}
			case CONTEXT_MENU_COPY_ID:
				ClipboardManager manager = ((ClipboardManager) getActivity()
						.getSystemService(Activity.CLIPBOARD_SERVICE));
				// Copies the styled text through the text ClipboardManager service.
				manager.setText(actionWithMessage.getSpannable());
				return true;

			case CONTEXT_MENU_REMOVE_ID:
				// Remove uses removeMessage, while the admin item, added only in admin mode for
				// room messages, uses removeMessageFromServer.
				MessageManager.getInstance().removeMessage(actionWithMessage);
				return true;

			case CONTEXT_MENU_ADMIN_DELETE_MESSAGE:
				MessageManager.getInstance()
						.removeMessageFromServer(actionWithMessage);
				return true;

			case CONTEXT_MENU_INAPPROPRIATE_ID:

				// Builds the complaint text from the author's resource, the room address and
				// display name when the room is found, the reporting account's name, the message
				// text and any photo URL, then passes it on with a subject naming the author.
				RoomChat roomChat = MUCManager.getInstance().getRoomChat(
						account, user);
				String text = "";

				text += "Жалоба на сообщение автора ["
						+ actionWithMessage.getResource() + "]" + "\n";

				text += " --- " + "\n";

				if (roomChat != null)
					text += "Комната: " + "\n\n" + " [" + roomChat.getUser()
							+ " | " + roomChat.getPublicNameForDisplay() + "]"
							+ "\n";

				text += "От пользователя: "
						+ AccountManager.getInstance().getVerboseName(account)
						+ "\n";

				text += "Cообщение " + "\n";

				text += actionWithMessage.getText();

				if (actionWithMessage.getPhotoUrl() != null)
					text += " фотография по ссылке: "
							+ actionWithMessage.getPhotoUrl();

				text += " :" + "\n";

				VLReportInappropriate.createInappropriate(
						getActivity(),
						getText(R.string.string_add_complaint_message)
								+ " автора " + actionWithMessage.getResource(),
						text, null);

				return true;
			}

		} else {

			super.onContextItemSelected(item);

			switch (item.getItemId()) {

			// Only the attach-button menu reaches this branch, because it leaves actionWithMessage
			// null.
			case CONTEXT_MENU_CAPTURE_PHOTO_ID:

				// Makes sure a subfolder exists under the public Pictures directory; the temp file
				// below is created directly in Pictures.
				File directory = new File(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
								+ "/чат Drom.ru", "MyFolder");

				if (!directory.exists()) directory.mkdirs();

				// The prefix is "jpg_", a date-time stamp and an underscore; createTempFile adds a
				// unique part and ".jpg", so two shots in the same second still get distinct
				// files.
				String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
						.format(new Date());
				String imageFileName = "jpg_" + timeStamp + "_";
				File image = null;
				try {
					image = File
							.createTempFile(
									imageFileName,
									".jpg",
									Environment
											.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
				} catch (IOException e) {
					e.printStackTrace();
					// If the file cannot be created, the item is still consumed but no camera
					// starts.
					return true;
				}

				// Kept for onActivityResult, which falls back to it when the camera returns no
				// data Uri.
				mCurrentPhotoPath = image.getAbsolutePath();

				String packageName1 = "com.android.camera";
				String packageName2 = "com.google.android.camera";

				Intent cameraIntent;
				// Prefers a stock camera by explicit package name; otherwise the system chooses
				// any app that handles ACTION_IMAGE_CAPTURE.
				if (isPackageExists(packageName1)) {
					cameraIntent = new Intent();
					cameraIntent.setPackage(packageName1);
					cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				} else if (isPackageExists(packageName2)) {
					cameraIntent = new Intent();
					cameraIntent.setPackage(packageName2);
					cameraIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				} else {
					cameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					Log.i("in onMenuItemSelected",
							"Result code = "
									+ Environment
											.getExternalStorageDirectory());
				}

				// EXTRA_OUTPUT makes the camera write into the temp file, which is why the result
				// usually has no data Uri.
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(image));

				startActivityForResult(cameraIntent, REQUEST_CODE_PHOTO);

				return true;

			case CONTEXT_MENU_SELECT_PHOTO_ID:

				// The pick result returns with code 2 and is handled by the data-Uri path of the
				// REQUEST_CODE_PHOTO branch.
				Intent pickIntent = new Intent(  
		                Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
		            
		            startActivityForResult(pickIntent, REQUEST_SELECT_PICTURE);
		            return true;
		            
			default:
				return false;
			}

		}

		return false;

	}

	public final static int REQUEST_SELECT_PICTURE = 2;

	/**
	 * Only a ChatViewer host is asked to close; with any other host nothing happens.
	 */
	void close() {
		if (getActivity() instanceof ChatViewer) {
			((ChatViewer) getActivity()).close();
		}
	}

	public String getFragmentTag() {
		return TAG;
	}

	@Override
	public void onSelect() {
	}

	/**
	 * Clears account, user and the pending message; later manager calls that use these fields get
	 * null until they are set again.
	 */
	@Override
	public void onUnselect() {
		account = null;
		user = null;
		actionWithMessage = null;
	}

	/**
	 * Called for changes in any chat, since the account and user arguments are not checked; it
	 * updates the room spinner and refreshes the list.
	 */
	@Override
	public void onChatChanged(String account, String user, boolean incoming) {
		if (chat != null && chat instanceof RoomChat) {
			RoomChat roomChat = (RoomChat) chat;
			if (roomChat.getState().equals(RoomState.creating)
					|| roomChat.getState().equals(RoomState.joining)
					|| roomChat.getState().equals(RoomState.unavailable)
					|| roomChat.getState().equals(RoomState.waiting)) {
				displayProgress();
			} else {
				hideProgress();
			}
		}

		updateChatMessages();
	}

	/**
	 * Does nothing while there is no view or holder, for example before onCreateView or after the
	 * view is destroyed.
	 */
	void updateChatMessages() {

		if (getView() != null && this.chatViewHolder != null)
			chatViewHolder.chatMessageAdapter.onChange();
	}

	private void displayProgress() {
		progressBar.setVisibility(View.VISIBLE);
	}

	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}

	/**
	 * Registered for contact and account changes but takes no action on them.
	 */
	@Override
	public void onContactsChanged(Collection<BaseEntity> entities) {
	}

	@Override
	public void onAccountsChanged(Collection<String> accounts) {
	}

	/**
	 * Only IME_ACTION_SEND is consumed; returning false lets the system handle other actions.
	 */
	@Override
	public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_SEND) {
			sendMessage();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Stores the pending request for onAccept and onDecline, then asks the host activity to show
	 * the auth dialog; the buttons come back through ConfirmDialogListener.
	 */
	@Override
	public void onContactAuth(String account, String user) {
		subscriptionRequest = PresenceManager.getInstance()
				.getSubscriptionRequest(account, user);
		getActivity().showDialog(DIALOG_CHAT_AUTH_CONTACT);
	}

	@Override
	public void onAccept(DialogBuilder dialogBuilder) {
		switch (dialogBuilder.getDialogId()) {
		case DIALOG_EXPORT_CHAT_ID:
			ExportChatDialogBuilder builder = (ExportChatDialogBuilder) dialogBuilder;
			exportChat(builder);
			break;
		case DIALOG_CHAT_AUTH_CONTACT:
			try {
				PresenceManager.getInstance().acceptSubscription(
						subscriptionRequest.getAccount(),
						subscriptionRequest.getUser());
			} catch (NetworkException e) {
				Application.getInstance().onError(e);
			}
			// After accepting, clears the action of the activity's intent, so later reads of that
			// intent no longer see it.
			getActivity().getIntent().setAction(null);
			break;
		}
	}

	@Override
	public void onCancel(DialogBuilder dialogBuilder) {

	}

	@Override
	public void onDecline(DialogBuilder dialogBuilder) {
		switch (dialogBuilder.getDialogId()) {
		case DIALOG_CHAT_AUTH_CONTACT:
			try {
				PresenceManager.getInstance().discardSubscription(
						subscriptionRequest.getAccount(),
						subscriptionRequest.getUser());
			} catch (NetworkException e) {
				Application.getInstance().onError(e);
			}
			break;
		}
	}

	/**
	 * Routes taps: the title scrolls to the newest message, the radius panel opens the picker,
	 * capture opens CameraActivity, and send sends or starts speech input.
	 */
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title:
			ListView list = (ListView) getView().findViewById(
					android.R.id.list);
			int count = list.getCount();
			// An empty list is left as it is; otherwise it jumps to the last row.
			if (count > 0) {
				list.setSelection(count - 1);
			}
			break;

		case R.id.panel_chat_radius: {

			AbstractChat chat = MessageManager.getInstance().getChat(account, user);
			if (chat instanceof RoomChat) {
				// Converts the stored seek value into metres for the picker.
				int currentRadius = RadiusSeekerPanelWidget.getRealRadiusBySeekValue(((RoomChat) chat).getRaduis());
				Intent intent = new Intent(getActivity(), ChatMapRadius.class);
				// The radius picker takes 100 m steps up to 199, 0 meaning unlimited.
				intent.putExtra("map_radius", currentRadius == 0 ? 0 : Math.max(1, Math.min(Math.round(currentRadius / 100f), 199)));
				// Worked values: 2500 m gives round(25.0) = 25; 30 m gives round(0.3) = 0, raised
				// to 1; 30000 m gives 300, capped at 199.
				startActivityForResult(intent, REQUEST_CODE_RADIUS);
			}
		}

			break;

		case R.id.captureAttach: {

			// Logs the button press for analytics before opening the camera screen.
			Application.getInstance().reportEvent(Application.analytics_category_button, Application.analytics_action_create_photo, null, 0);
			
			Intent intent = new Intent(getActivity(),
					CameraActivity.class);

			// onActivityResult expects the camera screen to answer with
			// REQUEST_CODE_IMAGE_FOR_SEND as the result code and a filename extra.
			intent.putExtra(CameraActivity.intent_started_for_results, true);

			startActivityForResult(intent,
					CameraActivity.REQUEST_CODE_IMAGE_FOR_SEND);
		}

			break;

		case R.id.chat_send: {
			Application.getInstance().reportEvent(Application.analytics_category_button, Application.analytics_action_send_message,
					null, 0);
			sendMessage();
		}
			break;

		default:
			break;
		}
	}

	private PopupWindow emojiPopup;
	private LinearLayout emojiView;
	/**
	 * Cached keyboard heights in pixels for portrait and landscape; zero or less means not yet
	 * read from the "emoji" preferences, which default to 200 dp.
	 */
	private int keyboardHeight = 0;
	private int keyboardHeightLand = 0;

	private void showEmojiPopup(boolean show) {
		
		if (show) {
			
				LayoutInflater inflater = getActivity().getLayoutInflater();

				View popupWindowView = inflater.inflate(
						R.layout.emoji_layout, null, false);

				PopupWindow popupWindow = new PopupWindow(
						popupWindowView, ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);

				
				popupWindow.showAtLocation(getView(), Gravity.BOTTOM | Gravity.LEFT, 0, 0);

			if (emojiPopup == null) {
				createEmojiPopup();
			}

			int currentHeight;

			WindowManager windowManager = (WindowManager) Application
					.getInstance().getSystemService(Context.WINDOW_SERVICE);
			int rotation = windowManager.getDefaultDisplay().getRotation();

			if (keyboardHeight <= 0) {
				keyboardHeight = Application
						.getInstance()
						.getSharedPreferences("emoji", Context.MODE_PRIVATE)
						.getInt("kbd_height", AndroidUtilities.dp(200));
			}
			if (keyboardHeightLand <= 0) {
				keyboardHeightLand = Application
						.getInstance()
						.getSharedPreferences("emoji", Context.MODE_PRIVATE)
						.getInt("kbd_height_land3", AndroidUtilities.dp(200));
			}

			// Rotations of 90 or 270 degrees use the landscape height, all others the portrait
			// height.
			if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
				currentHeight = keyboardHeightLand;
			} else {
				currentHeight = keyboardHeight;
			}

			emojiPopup.setHeight(View.MeasureSpec.makeMeasureSpec(currentHeight,
					View.MeasureSpec.EXACTLY));
			emojiPopup.showAtLocation(getActivity().getWindow()
					.getDecorView(), Gravity.BOTTOM | Gravity.LEFT, 0, 0);
		} else if (emojiPopup != null) {
			emojiPopup.dismiss();
		}
	}

	/**
	 * Creates the popup around an empty 100 by 100 pixel LinearLayout; when the fragment has no
	 * activity it does nothing and emojiPopup stays null.
	 */
	private void createEmojiPopup() {

		if (getActivity() != null) {
			LayoutInflater inflater = getActivity().getLayoutInflater();

			emojiView = new LinearLayout(getActivity());

			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(100, 100);
			emojiView.setLayoutParams(layoutParams);

			emojiPopup = new PopupWindow(emojiView);
		}

	}

	/**
	 * Enter sends only when the send-by-Enter setting is on; returning true consumes the key so no
	 * newline is typed.
	 */
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_ENTER == keyCode
				&& SettingsManager.chatsSendByEnter()) {
			sendMessage();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reports typing to ChatStateManager for the current account and user.
	 */
	@Override
	public void onTextChanged(EditText editText, CharSequence text) {
		ChatStateManager.getInstance().onComposing(account, user, text);
	}

	/**
	 * Sends the text with the location and the last flag true. If the host marks the first message
	 * as the room subject and the own JID equals the room author, the room is renamed to this text
	 * and the flag is cleared. While that flag is set, chat must be a RoomChat because of the
	 * casts.
	 */
	private void sendMessage(String text, GeoPoint geoPoint) {

		MessageManager.getInstance().sendMessage(account, user, text, null,
				null, geoPoint, true);

		AccountItem accountItem = AccountManager.getInstance().getAccount(
				account);

		String myJid = accountItem.getConnectionSettings().getUserName() + "@"
				+ accountItem.getConnectionSettings().getHost();

		// Rename room if first message should be a subject
		if (getActivity() instanceof ChatViewer
				&& ((ChatViewer) getActivity()).isFirstMessageShouldBeSubject
				&& myJid.equals(((RoomChat) chat).getAuthorJid()) && text != null
				&& text.length() > 0) {
			((RoomChat) chat).setPublicName(text);
			MUCManager.getInstance().renameRoom((RoomChat) chat);
			((ChatViewer) getActivity()).isFirstMessageShouldBeSubject = false;

			((ChatViewer) getActivity()).onResume();
		}

	}

	/**
	 * An empty input starts speech recognition; otherwise the text is trimmed, sent, the input is
	 * cleared, the keyboard may be hidden and the list scrolls to the end.
	 */
	private void sendMessage() {

		if (getView() != null) {
			EditText editView = (EditText) getView()
					.findViewById(R.id.chat_input);

			ListView listView = (ListView) getView().findViewById(
					android.R.id.list);

			String text = editView.getText().toString();

			// if no text then start speech recognition
			if (text.isEmpty()) {

				Intent intent = new Intent(
						RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

				// Russian is requested as the recognition language and language preference.
				String languagePref = "ru";

				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languagePref);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE,
						languagePref);
				intent.putExtra(
						RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE,
						languagePref);

				try {
					startActivityForResult(intent, RESULT_SPEECH);
				} catch (ActivityNotFoundException e) {
					Toast t = Toast
							.makeText(
									getActivity().getApplicationContext(),
									"Устройство не поддерживает распознавание речи",
									Toast.LENGTH_SHORT);
					t.show();
				}

			} else {

				// Trims only spaces and '\n' at both ends: "  hi \n" becomes "hi", while tabs
				// stay. Text made only of spaces and newlines trims to empty, so nothing is sent
				// and the input keeps its text.
				int first = 0;
				int last = text.length();
				while (first < last
						&& (text.charAt(first) == ' ' || text.charAt(first) == '\n'))
					first++;
				while (first < last
						&& (text.charAt(last - 1) == ' ' || text.charAt(last - 1) == '\n'))
					last--;
				text = text.substring(first, last);

				if (!"".equals(text)) {
					editView.setText("");

					sendMessage(
							text,
							((Application) getActivity().getApplication())
									.getDeviceLocationController()
									.getMyLocationE6());

					// Hides the keyboard if the setting is "always", or if it is "landscape" and
					// the landscape resource flag is true.
					if (SettingsManager.chatsHideKeyboard() == SettingsManager.ChatsHideKeyboard.always
							|| (getResources().getBoolean(R.bool.landscape) && SettingsManager
									.chatsHideKeyboard() == SettingsManager.ChatsHideKeyboard.landscape)) {

						InputMethodManager inputManager = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputManager.hideSoftInputFromWindow(
								editView.getWindowToken(), 0);
					}

					// Scrolls the list to its last row after sending, if the list has any rows.
					Application.getInstance().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							ListView list = (ListView) getView().findViewById(
									android.R.id.list);
							int count = list.getCount();
							if (count > 0)
								list.setSelection(count - 1);

						}
					});

				}
			}
		}
	}

	/**
	 * Exports the chat off the UI thread, then either offers the file through a share chooser or
	 * shows a done toast.
	 */
	private class ChatExportAsyncTask extends AsyncTask<Void, Void, File> {
		private ExportChatDialogBuilder builder;

		public ChatExportAsyncTask(ExportChatDialogBuilder builder) {
			this.builder = builder;
		}

		@Override
		protected File doInBackground(Void... params) {
			File file = null;
			try {
				// Reads account and user when the task runs, not when it is created; a
				// NetworkException is reported and leaves the result null.
				file = MessageManager.getInstance().exportChat(account, user,
						builder.getName());
			} catch (NetworkException e) {
				Application.getInstance().onError(e);
			}
			return file;
		}

		@Override
		public void onPostExecute(File result) {
			// A null result, meaning the export failed, shows nothing more than the error already
			// reported.
			if (result != null) {
				if (builder.isSendChecked()) {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					Uri uri = Uri.fromFile(result);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					startActivity(Intent.createChooser(intent,
							getString(R.string.export_chat)));
				} else {
					Toast.makeText(getActivity(), R.string.export_chat_done,
							Toast.LENGTH_LONG).show();

				}
			}
		}
	}

	private void exportChat(ExportChatDialogBuilder dialogBuilder) {
		new ChatExportAsyncTask(dialogBuilder).execute();
	}

	/**
	 * Scans the full list of installed applications for an exact package-name match; the cost
	 * grows with the number of installed apps.
	 */
	public boolean isPackageExists(String targetPackage) {
		boolean ifInstalled = false;
		PackageManager pm = getActivity().getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages) {
			if (packageInfo.packageName.equals(targetPackage)) {
				ifInstalled = true;
				break;
			}
		}
		return ifInstalled;
	}

	/**
	 * Inserts at the selection end, clamped to the text length, and adds a leading newline when
	 * the text before does not end in one; "ab" with the cursor at 2 and "x" added gives "ab\nx"
	 * with the cursor at 4.
	 */
	private void insertText(String add) {
		EditText editView = (EditText) getView().findViewById(R.id.chat_input);
		String src = editView.getText().toString();
		int pos = editView.getSelectionEnd();
		if (pos == -1) {
			pos = src.length();
		} else if (pos > src.length()) {
			pos = src.length();
		}
		String newSrc = src.substring(0, pos);
		String tailSrc = src.substring(pos);
		if (newSrc.length() > 0 && !newSrc.endsWith("\n")) {
			add = '\n' + add;
		}
		editView.setText(newSrc + add + tailSrc);
		editView.setSelection(pos + add.length());
	}

	/**
	 * Views looked up once per inflated layout, so listeners and handlers do not repeat
	 * findViewById.
	 */
	private static class ChatViewHolder {
		final TextView page;

		final RadiusSeekerPanelWidget radiusSeekerPanelWidget;

		final View send;

		final View capture;

		final EditText input;

		final ListView list;

		final ChatMessageAdapter chatMessageAdapter;

		public ChatViewHolder(View view, ChatMessageAdapter chatMessageAdapter,
				SeekBar.OnSeekBarChangeListener onSeekBarChangeListener) {
			this.page = (TextView) view.findViewById(R.id.chat_page);
			// Wraps the seek bar panel in RadiusSeekerPanelWidget and passes it the fragment's
			// listener.
			this.radiusSeekerPanelWidget = new RadiusSeekerPanelWidget(
					view.findViewById(R.id.panel_chat_radius_seek_bar),
					onSeekBarChangeListener);
			this.send = view.findViewById(R.id.chat_send);
			this.capture = view.findViewById(R.id.captureAttach);
			this.input = (EditText) view.findViewById(R.id.chat_input);
			this.list = (ListView) view.findViewById(android.R.id.list);
			this.chatMessageAdapter = chatMessageAdapter;
		}
	}

	/**
	 * Null after onUnselect until the account is set again.
	 */
	public final String getAccount() {
		return account;
	}

	/**
	 * Sets the flag under the same lock the reader uses; onCreateView clears it when the view is
	 * ready.
	 */
	public void setAddedStarted() {
		synchronized (syncAddedStarted) {
			addedStarted = true;
		}
	}

	public void setAddedStartedFinish() {
		synchronized (syncAddedStarted) {
			addedStarted = false;
		}
	}

	/**
	 * Reads under the lock, so the value reflects the last set or clear from any thread.
	 */
	public boolean getAddedStartedValue() {
		synchronized (syncAddedStarted) {
			return addedStarted;
		}
	}

}

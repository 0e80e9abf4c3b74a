/*
 * Searches a chat server's user directory for names as the user types and adds the chosen one as a
 * contact. Each edit re-arms a delayed runnable on a handler; once typing pauses it starts a
 * background task that queries the directory and hands the resulting JIDs back on the main thread.
 * The results are rewritten under a lock into a working list, then sorted and copied into the list
 * the adapter shows. Tapping a result, pressing OK or accepting the confirm dialog creates the
 * contact, requests a subscription, opens a chat and closes the screen. A still-running task is
 * handed across configuration changes through a weak reference.
 */
package ru.vl.chat.com.xabber.android.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import ru.vl.chat.Application;
import ru.vl.chat.R;
import ru.vl.chat.com.xabber.android.data.NetworkException;
import ru.vl.chat.com.xabber.android.data.SettingsManager;
import ru.vl.chat.com.xabber.android.data.account.AccountItem;
import ru.vl.chat.com.xabber.android.data.account.AccountManager;
import ru.vl.chat.com.xabber.android.data.intent.AccountIntentBuilder;
import ru.vl.chat.com.xabber.android.data.intent.EntityIntentBuilder;
import ru.vl.chat.com.xabber.android.data.message.MessageManager;
import ru.vl.chat.com.xabber.android.data.roster.PresenceManager;
import ru.vl.chat.com.xabber.android.data.roster.RosterManager;
import ru.vl.chat.com.xabber.android.ui.dialog.ConfirmDialogBuilder;
import ru.vl.chat.com.xabber.android.ui.dialog.ConfirmDialogListener;
import ru.vl.chat.com.xabber.android.ui.dialog.DialogBuilder;
import ru.vl.chat.com.xabber.android.ui.helper.ManagedActivity;
import ru.vl.chat.org.jivesoftware.smack.XMPPConnection;
import ru.vl.chat.org.jivesoftware.smack.XMPPException;
import ru.vl.chat.org.jivesoftware.smackx.Form;
import ru.vl.chat.org.jivesoftware.smackx.ReportedData;
import ru.vl.chat.org.jivesoftware.smackx.search.UserSearchManager;
import ru.vl.chat.util.DromAccountsSymbolReplacement;
import ru.vl.chat.util.ImageUtils;

public class ContactSearcher extends ManagedActivity implements View.OnClickListener, ConfirmDialogListener {

	/**
	 * Dialog id passed to showDialog by checkUserNameCriteria and matched in both onCreateDialog
	 * and onAccept.
	 */
	private static final int DIALOG_CONFIRM_CREATE = 1;

	private String account;

	private EditText contactView;

	ArrayAdapter<String> adapter;

	ListView contactsListView;

	/**
	 * Delay in milliseconds between the last edit and the search it triggers.
	 */
	int TIME_INIT_UPDATE = 1500;

	final Activity act = this;

	/**
	 * Backing list of the adapter: a sorted copy of contactsWorked, or a single placeholder row;
	 * item clicks index into it by position.
	 */
	final List<String> shownContacts = new ArrayList<String>();

	/**
	 * Usernames from the last completed search, with the domain suffix stripped; rewritten only
	 * under refreshLock.
	 */
	final List<String> contactsWorked = new ArrayList<String>();

	/**
	 * The text whose results contactsWorked holds; reset to null when the field is emptied.
	 */
	String contactSearchedCompeteString = null;

	final Object refreshLock = new Object();

	TextView hintResultTextView;

	/**
	 * Current search task, also handed out by onRetainCustomNonConfigurationInstance so a
	 * recreated activity can get it back.
	 */
	WeakReference<SearchContactsTask> getContactsATask = null;
	Handler searchHandler = new Handler();

	private TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// updateHadlerCall drops any pending run before posting, so each keystroke restarts
			// the 1500 ms countdown and the search fires only after typing pauses.
			updateHadlerCall(TIME_INIT_UPDATE);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (isFinishing()) {
			return;
		}

		setContentView(R.layout.contact_search);

		ImageButton refreshButton = (ImageButton) findViewById(R.id.search_refresh);
		refreshButton.setOnClickListener(this);


		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		contactsListView = (ListView) findViewById(R.id.conferenceslistView);
		hintResultTextView = (TextView) findViewById(R.id.textViewHint);
		contactView = (EditText) findViewById(R.id.contact_add_name);
		contactView.addTextChangedListener(searchTextWatcher);

		// The field starts empty, so this installs an empty list with no placeholder.
		updateAdapter();

		contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String contactName = shownContacts.get(position);
				// the "nothing found" placeholder row is not a contact
				if (!contactsWorked.contains(contactName))
					return;
				createContact(contactName, false);
			}
		});

		// get account: the intent's, else the only one
		this.account = AccountIntentBuilder.getAccount(getIntent());
		if (this.account == null) {
			Collection<String> accounts = AccountManager.getInstance().getAccounts();
			// Without an account in the intent, with zero or several accounts the field stays null here.
			if (accounts.size() == 1) {
				this.account = accounts.iterator().next();
			}
		}
		// This is non-null only when the previous instance retained a task that was still running.
		getContactsATask = (WeakReference<SearchContactsTask>) getLastCustomNonConfigurationInstance();
		if (getContactsATask != null)
			getContactsATask.get().updateTask();

		// The progress bar shows only when a running task was carried over.
		showPprogress(getContactsATask != null);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean result = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (contactView != null) {
					// The keyboard is hidden before going back so it does not stay open over the
					// previous screen.
					imm.hideSoftInputFromWindow(contactView.getWindowToken(), 0);
				}
				onBackPressed();
				break;
			case R.id.cancel:
				finish();
				break;
			default:
				result = false;
		}

		return result;
	}

	void updateAdapter() {

		// Sorting and copying happen under the same lock that updateContacts holds while it
		// rewrites contactsWorked.
		synchronized (refreshLock) {
			Collections.sort(contactsWorked);
			shownContacts.clear();
			shownContacts.addAll(contactsWorked);
		}

		// The placeholder is added only when nothing is shown, no search is running and the field
		// is not empty; for example, a finished search for "abc" with no hits yields one
		// placeholder row, while a running search leaves the list blank.
		if (shownContacts.size() == 0
				&& (getContactsATask == null || getContactsATask.get() == null || (!getContactsATask.get().getStatus().equals(AsyncTask.Status.RUNNING)))) {

			if (contactView.getText() != null && contactView.getText().length() > 0)
				shownContacts.add("Контактов не найдено");
		}

		// A new adapter is built on every refresh instead of notifying the old one.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shownContacts);
		contactsListView.setAdapter(adapter);
	}

	/**
	 * Предохранитель на пересоздание активити
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only a running task is retained; a finished one returns null, so the new instance does
		// not show progress.
		if (getContactsATask != null && getContactsATask.get() != null && getContactsATask.get().getStatus().equals(AsyncTask.Status.RUNNING))
			return getContactsATask;
		else
			return null;
	}

	/**
	 * Сохранение состояния Activity.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		super.onResume();

		ImageUtils.setLockScreenOn(this, SettingsManager.getKeepScreenBlocked());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A pending search or retry and a running search end with the screen.
		searchHandler.removeCallbacks(runContactSearch);
		// cancel(true) also interrupts the background thread if it is still querying.
		if (getContactsATask != null && getContactsATask.get() != null)
			getContactsATask.get().cancel(true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ok:
				// An empty field only shows a toast; otherwise createContact runs with name
				// checks, which may open the confirm dialog instead.
				if (contactView.getText() != null && contactView.getText().length() == 0) {
					Toast.makeText(Application.getInstance(), getString(R.string.EMPTY_USER_NAME), Toast.LENGTH_LONG)
							.show();
					return;
				} else
					createContact(contactView.getText().toString(), true);
				break;

			case R.id.cancel:
				finish();
				break;
			case R.id.search_refresh:
				// The refresh button starts a search at once, still replacing any pending delayed
				// run.
				updateHadlerCall(0);
				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		Dialog dialog;
		switch (id) {
			case DIALOG_CONFIRM_CREATE:
				dialog = new ConfirmDialogBuilder(this, DIALOG_CONFIRM_CREATE, this).setMessage(
						getString(R.string.contact_add_warning)).create();
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	@Override
	public void onAccept(DialogBuilder dialogBuilder) {
		switch (dialogBuilder.getDialogId()) {
			case DIALOG_CONFIRM_CREATE:
				// After the user confirms, the name checks are skipped.
				createContact(contactView.getText().toString(), false);
				break;
		}
	}

	@Override
	public void onDecline(DialogBuilder dialogBuilder) {
	}

	@Override
	public void onCancel(DialogBuilder dialogBuilder) {
	}

	/**
	 * Интент для открытия поиска контактов.
	 */
	public static Intent createIntent(Context context, String account, String contactToAdd) {
		return new EntityIntentBuilder(context, ContactSearcher.class).setAccount(account).setUser(contactToAdd).build();
	}

	public static Intent createIntent(Context context) {
		return createIntent(context, null, null);
	}

	void createContact(String contactToCreate, boolean checkCriteria) {
		String user = contactToCreate;

		// The account used here is the first entry of getAllAccounts, not the account field chosen
		// in onCreate.
		String currentAccount = AccountManager.getInstance().getAllAccounts().iterator().next();
		AccountItem accountItem = AccountManager.getInstance().getAccount(currentAccount);
		String account = accountItem.getAccount();

		// With checkCriteria false the name is used as given; with true it proceeds only if
		// checkUserNameCriteria passes, which may instead show the confirm dialog and stop here.
		if (!checkCriteria || (checkCriteria && checkUserNameCriteria(contactToCreate))) {
			user = DromAccountsSymbolReplacement.replaceAccountSymbolsToUnicode(user);
			if (!user.contains("@")) {
				// A bare name gets the account's server appended, e.g. "ivan" becomes "ivan@"
				// followed by the server name from the connection settings.
				user += "@" + AccountManager.getInstance().getAccount(account).getConnectionSettings().getServerName();
			} else {
				// A name that already has "@" must contain "@" plus this server and exactly one
				// "@"; "a@b@server" counts two and is rejected with a toast.
				if (!user.contains("@" + AccountManager.getInstance().getAccount(account).getConnectionSettings().getServerName())
						|| ContactAdd.countSubstrings(user, "@") > 1) {
					Toast.makeText(Application.getInstance(), getString(R.string.CONTACT_HAS_ALPHA), Toast.LENGTH_LONG)
							.show();
					return;
				}
			}

			// The contact is added to the roster before the subscription is requested; on a
			// NetworkException the error is reported and the screen closes without opening a chat.
			try {
				RosterManager.getInstance().createContact(account, user, "", new ArrayList<String>());
				PresenceManager.getInstance().requestSubscription(account, user);
			} catch (NetworkException e) {
				Application.getInstance().onError(e);
				finish();
				return;
			}
			// On success the screen closes and the new contact's chat is opened.
			finish();
			MessageManager.getInstance().openChat(account, user);
			this.startActivity(ChatViewer.createIntent(this, accountItem.getAccount(), user));
		}
	}

	private boolean checkUserNameCriteria(String userName) {
		// Whitespace-only input is rejected: "  " becomes "" with length 0.
		if (userName.replace(" ", "").length() == 0) {
			Toast.makeText(Application.getInstance(), getString(R.string.EMPTY_USER_NAME), Toast.LENGTH_LONG)
					.show();
			return false;
		}

		String currentAccount = AccountManager.getInstance().getAllAccounts().iterator().next();
		AccountItem accountItem = AccountManager.getInstance().getAccount(currentAccount);

		// This compares the signed-in account's own user name and the name being added. While
		// signed in under the common account name, no contact can be added this way, and the
		// common account name itself is never added.
		if (accountItem.getConnectionSettings().getUserName().equals(Application.commonJabberAccountName)
				|| userName.equals(Application.commonJabberAccountName)) {
			Toast.makeText(Application.getInstance(), "запрещеное имя пользователя для добавления", Toast.LENGTH_LONG).show();
			return false;
		}

		if (userName.equals(contactSearchedCompeteString) && contactsWorked.contains(userName))
			return true;

		// Any name present in the current results passes; any other name opens the confirm dialog
		// and returns false, so creation waits for onAccept.
		if (contactsWorked.size() > 0 && contactsWorked.contains(userName)) {
			return true;
		} else {
			showDialog(DIALOG_CONFIRM_CREATE);
		}

		return false;
	}

	private void updateContacts(List<String> newContactsList, String searchedString) {
		// Called from onPostExecute, so this runs on the main thread.
		synchronized (refreshLock) {
			contactSearchedCompeteString = searchedString;
			contactsWorked.clear();
			for (String contact : newContactsList) {
				// Only JIDs ending in the fixed domain suffix are kept, with the suffix removed
				// and the symbol replacement reversed; JIDs on any other domain are dropped.
				if (contact.contains("@messenger.example"))
					contactsWorked.add(DromAccountsSymbolReplacement.unreplaceAccountSymbolsToUnicode(contact.replace("@messenger.example", "")));
			}
		}
		// The list is rebuilt after the lock is released, then the progress bar is hidden.
		updateAdapter();
		showPprogress(false);
	}

	void showPprogress(boolean isInProgress) {
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressDownloading);
		if (isInProgress)
			progressBar.setVisibility(View.VISIBLE);
		else
			progressBar.setVisibility(View.GONE);
	}


	Runnable runContactSearch = new Runnable() {
		@Override
		public void run() {

			if (contactView.getText() == null)
				return;

			// Clearing the field drops the old results and the searched text and starts no search.
			if (contactView.getText().length() == 0) {
				contactsWorked.clear();
				contactSearchedCompeteString = null;
				updateAdapter();
				return;
			} else {
				// A running search for the same text is left alone; a running search for other
				// text is cancelled before the new one starts.
				if (getContactsATask != null && getContactsATask.get() != null && getContactsATask.get().getStatus() == AsyncTask.Status.RUNNING) {
					if (getContactsATask.get().contactNameForSearch.equals(contactView.getText().toString()))
						return;

					getContactsATask.get().cancel(true);
				}

				// The task searches with the account field chosen in onCreate.
				SearchContactsTask task = new SearchContactsTask(account, contactView.getText().toString());
				getContactsATask = new WeakReference<SearchContactsTask>(task);
				task.execute();
			}
		}
	};

	void updateHadlerCall(int time) {
		// Removing before posting keeps at most one pending run on the handler.
		searchHandler.removeCallbacks(runContactSearch);
		searchHandler.postDelayed(runContactSearch, time);
	}

	/**
	 * Запрос списка контактов.
	 * <p/>
	 * Возвращается булево значение.
	 */
	private class SearchContactsTask extends AsyncTask<Void, Integer, Boolean> {

		/**
		 * Filled on the background thread and read in onPostExecute only after doInBackground has
		 * returned.
		 */
		final List<String> contactsLocal = new ArrayList<String>();
		String accountStr;
		public String contactNameForSearch;

		public SearchContactsTask(String accountStr, String contactToSearch) {
			this.accountStr = accountStr;
			this.contactNameForSearch = contactToSearch;
		}

		public void updateTask() {

		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			showPprogress(true);
			hintResultTextView.setText("поиск...");
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Without a connection thread or a connection the task reports failure, which
				// leads to the retry path in onPostExecute.
				if (AccountManager.getInstance().getAccount(accountStr).getConnectionThread() == null)
					return false;

				final XMPPConnection connection = AccountManager.getInstance().getAccount(accountStr).getConnectionThread().getXMPPConnection();

				if (connection == null)
					return false;

				final UserSearchManager search = new UserSearchManager(connection);
				// Of the services the server lists, only the one with the fixed name below is
				// queried.
				Collection<String> servicesResult = search.getSearchServices();

				for (String service : servicesResult) {
					if (service.equals("vjud.messenger.example")) {
						final Form searchForm = search.getSearchForm(service);
						Form answerForm = searchForm.createAnswerForm();

						// For example, "iva" is sent in the "user" field as "iva*".
						final String contactToSearch = contactNameForSearch + "*";

						answerForm.setAnswer("user", contactToSearch);

						final ReportedData data = search.getSearchResults(answerForm, service);

						for (Iterator<ReportedData.Row> iter = data.getRows(); iter.hasNext(); ) {
							Iterator<String> jidValues;
							// Rows without a jid value are skipped and only the first value is
							// taken; the user's own JID and the common account's JID are left out.
							if ((jidValues = iter.next().getValues("jid")) != null) {
								String jid = jidValues.next();
								if (!jid.equals(connection.getConfiguration().username + "@" + connection.getConfiguration().getServiceName()))
                                if(!jid.equals(Application.commonJabberAccountNameJID)  )
								contactsLocal.add(jid);
							}
						}
					}
				}
			} catch (XMPPException e) {
				Log.e("err", e.getMessage());
				return false;
			} catch (Exception e) {
				Log.e("err", "search failed", e);
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);

			// On failure a toast is shown and the search is scheduled again in 60000 ms; any edit
			// before then replaces that retry.
			if (result) {
				updateContacts(contactsLocal, contactNameForSearch);
			} else {
				Toast.makeText(act, "Поиск неудался - проверьте интернет-соединение", Toast.LENGTH_LONG).show();
				showPprogress(false);

				updateHadlerCall(60000);
			}
			// The hint says nothing was found only after a successful search that returned no
			// names; in every other case the "searching" text set in onPreExecute is cleared.
			if (contactSearchedCompeteString != null && contactsWorked.size() == 0 && result) {
				if (hintResultTextView != null)
					hintResultTextView.setText("Контактов не найдено");
			} else {
				if (hintResultTextView != null)
					hintResultTextView.setText("");
			}
		}
	}
}

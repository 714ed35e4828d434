/*
 * Keeps bookmarks and playlists in static maps, stores them as Java-serialized files named
 * Bookmarks and Playlists in the app's files directory, and can mirror those files to /Bookmarks
 * and /Playlists on Dropbox. The public load and save methods hand their work to a new thread.
 * Dropbox pulls download over the local file and then read it back, and saves write locally first
 * and then upload the same file. When no Dropbox credential exists, the wanted pull or push is
 * remembered in a flag, OAuth is started, and updateSonosWebsData carries out the request once the
 * activity returns. The same class also manages bookmark icons and the per-playlist thumbnail map.
 */
package frontier.sonoswebs;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dropbox.core.DbxException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import frontier.sonoswebs.Activity.MainActivity;
import frontier.sonoswebs.Media.WebMedia;
import frontier.sonoswebs.Model.OrderedHashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class Storage
{
	/**
	 * Loading replaces this reference with the deserialized object rather than refilling it, so a
	 * reference taken earlier keeps the old map.
	 */
	public static OrderedHashMap<String, String> bookmarkList = new OrderedHashMap<>();
	/**
	 * Refilled in place on load; the save order comes from its list field, not from keySet.
	 */
	public static OrderedHashMap<String, List<WebMedia>> playlists = new OrderedHashMap<>();
	/**
	 * Derived data, rebuilt by updatePlaylistThumbnails; only playlists with at least one media
	 * get an entry.
	 */
	public static Map<String, String> playlistThumbnails = new HashMap<>();
	
	private enum LibOps
	{
		PullAll,
		PushAll
	}
	/**
	 * Replaced by initializeDropbox whenever a credential is found, and set to null only after a
	 * successful token revoke; the pull helpers rely on initializeDropbox having just run on the
	 * same thread.
	 */
	private static DbxClientV2 dropboxClient = null;
	
	/**
	 * Once true, a load without Dropbox skips rereading the file, while a Dropbox pull always
	 * rereads; both flags are written from worker threads.
	 */
	public static boolean bLoadedBookmarks = false;
	public static boolean bLoadedPlaylists = false;
	
	/**
	 * Set in dialog callbacks before OAuth starts and cleared in updateSonosWebsData after the
	 * activity comes back, carrying the intended direction across the authorization round trip.
	 */
	private static volatile boolean bDropboxPullRequested = false;
	private static volatile boolean bDropboxPushRequested = false;
	
	/**
	 * Returns true only when the user has already answered the sync question; otherwise it posts a
	 * non-cancelable dialog and returns false at once, before any answer, and the answer acts only
	 * through the callbacks.
	 */
	public static synchronized boolean checkDropboxSync(MainActivity activity)
	{
		if (activity == null) {
			return false;
		}
		if (!Utils.sharedPref.getBoolean(activity.getString(R.string.key_dropbox_checked), false)) {
			final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
			final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
			final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
			activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
					.titleColor(titleColor)
					.backgroundColor(backgroundColor)
					.contentColor(contentColor)
					.title(R.string.app_name)
					.content(activity.getString(R.string.sonoswebs_dropbox_sync_confirm))
					.autoDismiss(false)
					.cancelable(false)
					.positiveText(R.string.sonoswebs_Yes)
					.onPositive((dialog1, which) -> {
						// Recorded before auth starts, so the question is not asked again even if
						// authorization is abandoned.
						Utils.sharedPref.edit().putBoolean(activity.getString(R.string.key_dropbox_checked), true).apply();
						
						// start dropbox pull after auth succeeded
						bDropboxPullRequested = true;
						
						// start auth
						Auth.startOAuth2PKCE(activity, activity.getString(R.string.dropbox_app_key), Utils.dropboxRequestConfig, Utils.dropboxSopes);
						dialog1.dismiss();
					})
					.negativeText(R.string.sonoswebs_No)
					.onNegative((dialog1, which) -> {
						Utils.sharedPref.edit().putBoolean(activity.getString(R.string.key_dropbox_checked), true).apply();
						// With useDropbox false these read the local files only if not already
						// loaded.
						loadBookmarks(activity, false);
						loadPlaylists(activity, false);
						dialog1.dismiss();
						
						// Tells the user that sync can be turned on later, shown after the first
						// dialog closes.
						activity.runOnUiThread(() -> new MaterialDialog.Builder(activity)
								.titleColor(titleColor)
								.backgroundColor(backgroundColor)
								.contentColor(contentColor)
								.title(R.string.app_name)
								.content(R.string.sonoswebs_dropbox_sync_again)
								.negativeText(R.string.sonoswebs_close)
								.autoDismiss(false)
								.cancelable(false)
								.onNegative((dialog12, which2) -> dialog12.dismiss())
								.negativeColorRes(R.color.red)
								.show());
					})
					.positiveColorRes(R.color.blue)
					.negativeColorRes(R.color.red)
					.show());
			return false;
		}
		return true;
	}
	
	/**
	 * Manually pull all lists from Dropbox
	 */
	public static synchronized void pullSonosWebsData(MainActivity activity)
	{
		final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
		final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
		final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
		// Unlike checkDropboxSync, the dialog is built and shown on the calling thread rather than
		// posted with runOnUiThread.
		new MaterialDialog.Builder(activity)
				.titleColor(titleColor)
				.backgroundColor(backgroundColor)
				.contentColor(contentColor)
				.title(R.string.app_name)
				.content(activity.getString(R.string.sonoswebs_dropbox_pull_confirm))
				.autoDismiss(false)
				.cancelable(false)
				.positiveText(R.string.sonoswebs_Yes)
				.onPositive((dialog1, which) -> {
						// If no credential exists yet, this starts OAuth and leaves a pull request
						// for updateSonosWebsData to finish.
						updateSonosWebsDataFromDropbox(activity, LibOps.PullAll);
						dialog1.dismiss();
				})
				.negativeText(R.string.sonoswebs_No)
				.onNegative((dialog1, which) -> dialog1.dismiss())
				.positiveColorRes(R.color.blue)
				.negativeColorRes(R.color.red)
				.show();
	}
	
	/**
	 * Manually push all lists to Dropbox
	 */
	public static synchronized void pushSonosWebsData(MainActivity activity)
	{
		final int titleColor = Utils.darkMode ? Color.WHITE : Color.BLACK;
		final int backgroundColor = Utils.darkMode ? Color.BLACK : Color.WHITE;
		final int contentColor = Utils.darkMode ? Color.rgb(155, 155, 155) : Color.rgb(100, 100, 100);
		new MaterialDialog.Builder(activity)
				.titleColor(titleColor)
				.backgroundColor(backgroundColor)
				.contentColor(contentColor)
				.title(R.string.app_name)
				.content(activity.getString(R.string.sonoswebs_dropbox_push_confirm))
				.autoDismiss(false)
				.cancelable(false)
				.positiveText(R.string.sonoswebs_Yes)
				.onPositive((dialog1, which) -> {
						// Same as the pull path: without a credential it starts OAuth and records
						// a push to run afterwards.
						updateSonosWebsDataFromDropbox(activity, LibOps.PushAll);
						dialog1.dismiss();
				})
				.negativeText(R.string.sonoswebs_No)
				.onNegative((dialog1, which) -> dialog1.dismiss())
				.positiveColorRes(R.color.blue)
				.negativeColorRes(R.color.red)
				.show();
	}
	
	/**
	 * After Dropbox authorization, run the requested pull or push; otherwise load the local data.
	 */
	public static synchronized void updateSonosWebsData(MainActivity activity)
	{
		if (activity == null) {
			return;
		}
		
		// Pull is checked before push, so if both flags are set only the pull runs and the push
		// flag stays for a later call; each flag is cleared before its work starts, so a repeated
		// call does not run it twice.
		if (bDropboxPullRequested) {
			bDropboxPullRequested = false;
			// Passing true still goes through initializeDropbox; if the Auth result gave no usable
			// credential, the worker falls back to the local file, and only when nothing is loaded
			// yet.
			loadBookmarks(activity, true);
			loadPlaylists(activity, true);
			// The toast appears as soon as the worker threads start, not when they finish, so it
			// does not confirm success.
			activity.showToast(R.string.sonoswebs_dropbox_pulled);
		}
		else if (bDropboxPushRequested) {
			bDropboxPushRequested = false;
			saveBookmarks(activity, true);
			savePlaylists(activity, true);
			activity.showToast(R.string.sonoswebs_dropbox_pushed);
		}
		else if (Utils.sharedPref.getBoolean(activity.getString(R.string.key_dropbox_checked), false)) {
			loadBookmarks(activity, false);
			loadPlaylists(activity, false);
		}
	}
	
	/**
	 * Sync SonosWebs lists with Dropbox
	 */
	private static synchronized void updateSonosWebsDataFromDropbox(MainActivity activity, LibOps ops)
	{
		// Builds a fresh client whenever a stored or just-returned credential exists.
		boolean isDropboxActvated = initializeDropbox(activity);
		
		if (isDropboxActvated) {
			switch (ops) {
			case PullAll:
				loadBookmarks(activity, true);
				loadPlaylists(activity, true);
				activity.showToast(R.string.sonoswebs_dropbox_pulled);
				break;
			case PushAll:
				saveBookmarks(activity, true);
				savePlaylists(activity, true);
				activity.showToast(R.string.sonoswebs_dropbox_pushed);
				break;
			}
		}
		else {
			// Marks the sync question as answered so checkDropboxSync will not show it again.
			Utils.sharedPref.edit().putBoolean(activity.getString(R.string.key_dropbox_checked), true).apply();
			
			switch (ops) {
			case PullAll:
				// start dropbox pull after auth succeeded
				bDropboxPullRequested = true;
				break;
			case PushAll:
				// start dropbox push after auth succeeded
				bDropboxPushRequested = true;
				break;
			}
			
			// start auth
			Auth.startOAuth2PKCE(activity, activity.getString(R.string.dropbox_app_key), Utils.dropboxRequestConfig, Utils.dropboxSopes);
		}
	}
	
	/**
	 * Load bookmarks
	 */
	public static synchronized void loadBookmarks(MainActivity activity, boolean useDropbox)
	{
		if (activity == null) {
			return;
		}
		// The synchronized modifier covers only starting the thread; inside the worker each call
		// to a synchronized helper takes the class lock again on its own.
		new Thread( () -> {
			// Example: with useDropbox true but no credential, the worker reads the local file,
			// but only if bLoadedBookmarks is still false.
			if (useDropbox && initializeDropbox(activity)) {
				bLoadedBookmarks = pullBookmarksFromDropbox(activity);
			}
			else if (!bLoadedBookmarks) {
				bLoadedBookmarks = loadBookmarksFromInternal(activity);
			}
		}).start();
	}
	
	/**
	 * Load bookmarks from internal storage
	 */
	@SuppressWarnings("unchecked")
	private static synchronized boolean loadBookmarksFromInternal(MainActivity activity)
	{
		File bookmarksFile = new File(activity.getFilesDir(), "Bookmarks");
		if (bookmarksFile.exists()) {
			try (FileInputStream fis = new FileInputStream(bookmarksFile)) {
				// Goes through the class filter in openListStream; a file holding any other class
				// makes readObject throw, so this returns false and the current map stays as it
				// was.
				ObjectInputStream ois = openListStream(fis);
				bookmarkList = (OrderedHashMap<String, String>)ois.readObject();
				// Closing the object stream also closes fis; try-with-resources then closes fis a
				// second time.
				ois.close();
				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		// A missing file returns false, so bLoadedBookmarks stays false and the next local load
		// tries again.
		return false;
	}
	
	/**
	 * Pull bookmarks from Dropbox and save it to Internal storage
	 */
	private static synchronized boolean pullBookmarksFromDropbox(MainActivity activity)
	{
		File bookmarksFile = new File(activity.getFilesDir(), "Bookmarks");
		try {
			// Passing false truncates the local file before any bytes arrive from Dropbox.
			OutputStream outputStream = new FileOutputStream(bookmarksFile, false);
			dropboxClient.files().downloadBuilder("/Bookmarks").start().download(outputStream);
			// The result depends on reading the downloaded file, so a download that cannot be
			// deserialized still reports false.
			return loadBookmarksFromInternal(activity);
		}
		catch (DbxException | IOException e) {
			// On a download failure the map is still reread from whatever the local file holds,
			// but false is returned, so bLoadedBookmarks ends up false.
			loadBookmarksFromInternal(activity);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Load playlists
	 */
	public static synchronized void loadPlaylists(MainActivity activity, boolean useDropbox)
	{
		if (activity == null) {
			return;
		}
		new Thread( () -> {
			if (useDropbox && initializeDropbox(activity)) {
				bLoadedPlaylists = pullPlaylistsFromDropbox(activity);
			}
			else if (!bLoadedPlaylists) {
				bLoadedPlaylists = loadPlaylistsFromInternal(activity);
			}
			// Runs on every path, even when nothing was read; after a successful read the activity
			// is refreshed twice, since the thumbnail update also calls updatePlaylists.
			activity.updatePlaylists();
		}).start();
	}
	
	/**
	 * Load playlists from internal storage
	 */
	@SuppressWarnings("unchecked")
	private static synchronized boolean loadPlaylistsFromInternal(MainActivity activity)
	{
		File playlistFile = new File(activity.getFilesDir(), "Playlists");
		if (playlistFile.exists()) {
			try (FileInputStream fis = new FileInputStream(playlistFile)) {
				ObjectInputStream ois = openListStream(fis);
				// On disk each playlist is a name mapped to one joined media string, and
				// LinkedHashMap keeps the saved order.
				LinkedHashMap<String, String> lhmap = (LinkedHashMap<String, String>)ois.readObject();
				ois.close();
				
				// Cleared only after readObject succeeds, so a failed read leaves the current
				// playlists untouched.
				playlists.clear();
				for (Map.Entry<String, String> entry : lhmap.entrySet()) {
					String key = entry.getKey();
					String value = entry.getValue();
					// Turns back into a media list the string that Program.joinMedias produced
					// when the playlist was saved.
					List<WebMedia> listWebMedia = Program.splitMedias(value);
					playlists.put(key, listWebMedia);
				}
				
				updatePlaylistThumbnails(activity);
				return true;
			}
			catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Open a stored list file, accepting only the collection and value classes the lists are made of
	 */
	private static ObjectInputStream openListStream(InputStream in) throws IOException
	{
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String name = desc.getName();
				// Strips the array prefix to get the element class; for example
				// "[Ljava.lang.String;" becomes "java.lang.String", and "[I" becomes "I".
				String element = name.replaceFirst("^\\[+L?", "").replace(";", "");
				// Names of one character are primitive array element types and pass; names
				// starting with the OrderedHashMap class name pass too, nested classes included.
				if (element.length() > 1 && !element.startsWith(OrderedHashMap.class.getName())) {
					int dot = element.lastIndexOf('.');
					String pkg = dot > 0 ? element.substring(0, dot) : "";
					// Only the exact packages java.lang and java.util pass; for example
					// java.util.concurrent.X is rejected, and so is a class with no package, whose
					// pkg is "".
					if (!pkg.equals("java.lang") && !pkg.equals("java.util")) {
						throw new InvalidClassException(name, "Unexpected class in stored list");
					}
				}
				return super.resolveClass(desc);
			}
		};
	}
	
	/**
	 * Pull playlists from Dropbox and save it to Internal storage
	 */
	private static synchronized boolean pullPlaylistsFromDropbox(MainActivity activity)
	{
		File playlistsFile = new File(activity.getFilesDir(), "Playlists");
		try {
			OutputStream outputStream = new FileOutputStream(playlistsFile, false);
			// Same pattern as pullBookmarksFromDropbox: the local Playlists file is truncated,
			// then overwritten with the remote copy.
			dropboxClient.files().downloadBuilder("/Playlists").start().download(outputStream);
			return loadPlaylistsFromInternal(activity);
		}
		catch (DbxException | IOException e) {
			// A failed download still rereads the local file but returns false, leaving
			// bLoadedPlaylists false.
			loadPlaylistsFromInternal(activity);
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Save bookmarks
	 */
	public static synchronized void saveBookmarks(MainActivity activity, boolean useDropbox)
	{
		if (activity == null) {
			return;
		}
		new Thread( () -> {
			// Both steps run in one worker in this order, so the upload sends the file that was
			// just written.
			saveBookmarksToInternal(activity);
			if (useDropbox && initializeDropbox(activity)) {
				pushBookmarksToDropbox(activity);
			}
		}).start();
	}
	
	/**
	 * Save bookmarks to internal storage
	 */
	private static synchronized void saveBookmarksToInternal(MainActivity activity)
	{
		if (bookmarkList != null) {
			File bookmarksFile = new File(activity.getFilesDir(), "Bookmarks");
			try {
				FileOutputStream fos = new FileOutputStream(bookmarksFile);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				// The map object is written as is; the matching read works because OrderedHashMap
				// passes openListStream's filter.
				oos.writeObject(bookmarkList);
				oos.close();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Push bookmarks from internal storage to Dropbox
	 */
	private static synchronized void pushBookmarksToDropbox(MainActivity activity)
	{
		File bookmarksFile = new File(activity.getFilesDir(), "Bookmarks");
		if (bookmarksFile.exists()) {
			// With no file or no client the push does nothing, and upload errors are only printed.
			if (dropboxClient != null) {
				try {
					InputStream inputStream = new FileInputStream(bookmarksFile);
					dropboxClient.files().uploadBuilder("/Bookmarks").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
				}
				catch (DbxException | IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Save playlists
	 */
	public static synchronized void savePlaylists(MainActivity activity, boolean useDropbox)
	{
		if (activity == null) {
			return;
		}
		new Thread( () -> {
			savePlaylistsToInternal(activity);
			if (useDropbox && initializeDropbox(activity)) {
				pushPlaylistsToDropbox(activity);
			}
		}).start();
	}
	
	/**
	 * Save playlists to internal storage
	 */
	public static synchronized void savePlaylistsToInternal(MainActivity activity)
	{
		// Reset on every call, before the null check, so it happens even when nothing gets
		// written.
		activity.bookmarkOption = MainActivity.BookmarkOption.None;
		if (playlists != null) {
			File playlistFile = new File(activity.getFilesDir(), "Playlists");
			try {
				FileOutputStream fos = new FileOutputStream(playlistFile);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				
				// store each playlist as its joined media string, keeping the list order
				LinkedHashMap<String, String> saveList = new LinkedHashMap<>();
				// Walks playlists.list to keep the user's order; a name whose value is null is
				// left out, for example a list [A, B] with B unmapped saves only A.
				for (String name : playlists.list) {
					List<WebMedia> value = playlists.get(name);
					if (value != null) {
						String contents = Program.joinMedias(value);
						saveList.put(name, contents);
					}
				}
				oos.writeObject(saveList);
				oos.close();
				// Skipped if writing throws, so thumbnails are refreshed only after a successful
				// save.
				updatePlaylistThumbnails(activity);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Push playlists from internal storage to Dropbox
	 */
	private static synchronized void pushPlaylistsToDropbox(MainActivity activity)
	{
		File playlistsFile = new File(activity.getFilesDir(), "Playlists");
		if (playlistsFile.exists()) {
			// Requires a client left by an earlier initializeDropbox; without one the file is not
			// uploaded.
			if (dropboxClient != null) {
				try {
					InputStream inputStream = new FileInputStream(playlistsFile);
					// Use the uploadBuilder to specify the WriteMode.  Otherwise default is add.
					dropboxClient.files().uploadBuilder("/Playlists").withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);
				}
				catch (DbxException | IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Looks up the icon in this order: the packaged mipmap bookmark_icon_<name>, then
	 * files/bookmark_icon_<name>.png, then the activity's web icon. For example, "news" tries
	 * mipmap bookmark_icon_news, then bookmark_icon_news.png; a null name goes straight to the web
	 * icon.
	 */
	public static synchronized Bitmap loadIcon(MainActivity activity, String iconName)
	{
		Bitmap icon = null;
		if (iconName != null) {
			Resources resources = activity.getResources();
			icon = BitmapFactory.decodeResource(resources, resources.getIdentifier(String.format("bookmark_icon_%s", iconName), "mipmap", activity.getPackageName()));
			if (icon == null) {
				File bookmarkIconPath = new File(activity.getFilesDir(), String.format("bookmark_icon_%s.png", iconName));
				if (bookmarkIconPath.exists()) {
					try {
						FileInputStream fis = new FileInputStream(bookmarkIconPath);
						icon = BitmapFactory.decodeStream(fis);
						fis.close();
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (icon == null) {
					icon = activity.getWebIcon();
				}
			}
		}
		else {
			icon = activity.getWebIcon();
		}
		return icon;
	}
	
	/**
	 * Writes to the same bookmark_icon_<name>.png path that loadIcon reads, replacing any existing
	 * file; errors are only printed.
	 */
	public static synchronized void saveIcon(MainActivity activity, Bitmap icon, String iconName)
	{
		File bookmarkIconPath = new File(activity.getFilesDir(), String.format("bookmark_icon_%s.png", iconName));
		try {
			FileOutputStream fos = new FileOutputStream(bookmarkIconPath);
			icon.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * True if a packaged mipmap identifier exists (getIdentifier returns nonzero) or the PNG file
	 * exists; the file is not decoded, and a null name gives false.
	 */
	public static synchronized boolean existIcon(MainActivity activity, String iconName)
	{
		if (iconName != null) {
			Resources resources = activity.getResources();
			if (resources.getIdentifier(String.format("bookmark_icon_%s", iconName), "mipmap", activity.getPackageName()) != 0) {
				return true;
			}
			else {
				File bookmarkIconPath = new File(activity.getFilesDir(), String.format("bookmark_icon_%s.png", iconName));
				return bookmarkIconPath.exists();
			}
		}
		return false;
	}
	
	/**
	 * Deletes only the stored file; the in-memory playlists stay, so the thumbnails are rebuilt
	 * from the current map.
	 */
	public static synchronized void removePlaylists(MainActivity activity)
	{
		if (activity == null) {
			return;
		}
		activity.bookmarkOption = MainActivity.BookmarkOption.None;
		new Thread( () -> {
			File playlistsFile = new File(activity.getFilesDir(), "Playlists");
			if (playlistsFile.exists()) {
				playlistsFile.delete();
			}
			updatePlaylistThumbnails(activity);
		}).start();
	}
	
	public static synchronized void sortPlaylists(MainActivity activity)
	{
		List<Map.Entry<String, List<WebMedia>>> newList = new LinkedList<>(Storage.playlists.entrySet());
		// Sorts by name ignoring case, for example beta, Alpha, gamma becomes Alpha, beta, gamma;
		// List.sort is stable, so "Mix" and "mix" keep their previous relative order.
		newList.sort(Comparator.comparing( pairList -> pairList.getKey().toLowerCase() ));
		// Rebuilding by clear and put relies on OrderedHashMap keeping insertion order, which is
		// what the save writes out.
		Storage.playlists.clear();
		for (Map.Entry<String, List<WebMedia>> pairList : newList) {
			Storage.playlists.put(pairList.getKey(), pairList.getValue());
		}
		// Saved locally only; Dropbox is not updated by sorting.
		Storage.savePlaylists(activity, false);
	}
	
	public static synchronized void removeFile(MainActivity activity, String removeFile)
	{
		if (activity == null) {
			return;
		}
		File filePath = new File(activity.getFilesDir(), removeFile);
		// The name is taken relative to the files directory, and the result of delete is ignored.
		filePath.delete();
	}
	
	public static synchronized void revokeDropboxAuthorization(MainActivity activity)
	{
		if (activity == null) {
			return;
		}
		// Dropping the stored credential and AuthActivity.result means getDropboxCredential finds
		// neither the old stored value nor the previous OAuth result.
		Utils.sharedPref.edit().remove(activity.getString(R.string.key_dropbox_credential)).apply();
		AuthActivity.result = null;
		if (dropboxClient != null) {
			// The revoke call goes over the network on its own thread, and the client is cleared
			// only if the revoke succeeds.
			new Thread( () -> {
				try {
					dropboxClient.auth().tokenRevoke();
					dropboxClient = null;
				} catch (DbxException e) {
					e.printStackTrace();
				}
			}).start();
		}
	}
	
	/**
	 * Update thumbnails when playlist is loaded or changed
	 */
	private static synchronized void updatePlaylistThumbnails(MainActivity activity)
	{
		playlistThumbnails.clear();
		for (String key : playlists.keySet()) {
			List<WebMedia> value = playlists.get(key);
			if (value != null && !value.isEmpty()) {
				// The first media's thumbnail stands for the whole playlist.
				String thumbnail = value.get(0).thumbnail;
				playlistThumbnails.put(key, thumbnail);
			}
		}
		if (activity != null) {
			activity.updatePlaylists();
		}
	}
	
	/**
	 * Returns false when no credential is available, and callers then start OAuth or fall back to
	 * local files.
	 */
	private static synchronized boolean initializeDropbox(MainActivity activity)
	{
		DbxCredential credential = getDropboxCredential(activity);
		if (credential != null) {
			// Create Dropbox client
			dropboxClient = new DbxClientV2(Utils.dropboxRequestConfig, credential);
			return true;
		}
		return false;
	}
	
	/**
	 * A stored credential always wins; a fresh Auth result is persisted only when nothing is
	 * stored yet. A stored credential about to expire is still returned when it carries a refresh
	 * token, which the client uses to renew it; any other credential about to expire is neither
	 * returned nor stored, and null means authorization is still needed. Also refreshes
	 * Utils.dropboxSerializedCredential as a side effect.
	 */
	private static synchronized DbxCredential getDropboxCredential(MainActivity activity)
	{
		// Read previously stored credential
		Utils.dropboxSerializedCredential = Utils.sharedPref.getString(activity.getString(R.string.key_dropbox_credential), null);
		if (Utils.dropboxSerializedCredential == null) {
			// Otherwise, get credential from result of Auth flow
			DbxCredential credential = Auth.getDbxCredential();
			if (credential != null && !credential.aboutToExpire()) {
				// Saved as credential.toString(), the text that DbxCredential.Reader parses on
				// later calls.
				Utils.sharedPref.edit()
						.putString(activity.getString(R.string.key_dropbox_credential), credential.toString())
						.apply();
				return credential;
			}
		}
		else {
			try {
				// A parse failure is printed and falls through to null, which callers treat as not
				// authorized.
				DbxCredential credential = DbxCredential.Reader.readFully(Utils.dropboxSerializedCredential);
				if (credential != null && (!credential.aboutToExpire() || credential.getRefreshToken() != null)) {
					return credential;
				}
			} catch (JsonReadException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}

/*
 * Shows a podcast's episode list in a RecyclerView and controls playback, downloads and track
 * details through two bound services: the audio player service and the audio cache service.
 * onStart binds both services and registers four local broadcast receivers. onStop saves state,
 * unbinds the services and unregisters the receivers, so most handlers null-check the service
 * references before use. The playlist is either built at once from resource arrays or, when
 * expandable, requested from a playlist manager service; its LOADED, NOT_LOADED and EXPANDED
 * broadcasts replace the list and reconcile it with the player's current track. Per-episode
 * context menu choices start downloads, playback control, sharing or track info, and a background
 * CacheSyncTask keeps cache entries in step with files on disk and with what the player is doing.
 */
package com.melrolio.BillyGrahamFreeApp;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity passes itself to EpisodeAdapter as its listener for item clicks, context menus and
 * playlist and cache events. View.OnClickListener handles the transport buttons and the mode
 * indicators by view id.
 */
public class Podcast38337
		extends AndromoActivity
		implements
		View.OnClickListener,
		ListItemCallbacks.ItemClickListener,
		ListItemCallbacks.ContextMenuCreator,
		EpisodeAdapter.AdapterPlaylistListener,
		EpisodeAdapter.AdapterCacheListener
{
	/**
	 * requestCode tells apart PendingIntents built from equal intents. With flags 0, an existing
	 * PendingIntent with the same code and an equal intent is handed back with its old extras, so
	 * callers pass a fresh code from IdGenerator.next().
	 */
	static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
	 {
		 // Used by the download-and-play menu entry, which hands the result to the cache service
		 // as the auto-play intent.
		 return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, trackTitle), 0);
	 }

	/**
	 * Builds an explicit PLAY intent for AudioService carrying the track index, the player type,
	 * the playlist id when known, the playlist manager's preference name and an optional title. It
	 * also carries a PendingIntent that starts a playlist manager load of F_FILENAME.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle)
	 {
		 Intent intent = new Intent("com.melrolio.BillyGrahamFreeApp.audio.action.PLAY", null, context, AudioService.class);
		 intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.TRACK_INDEX", trackIndex);
		 intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYER_TYPE", PLAYER_TYPE_BACKGROUND );

		 // With a null playlist the PLAYLIST_ID extra is left out entirely rather than stored as
		 // null.
		 if( playlist != null)
		 	intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYLIST_ID", playlist.id);

		 intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYLIST_MANAGER_PREFIX", Podcast38337_PlaylistManager.getPrefsName());

		 // A null or empty title leaves out the TITLE extra; only a non-empty title is attached.
		 if (trackTitle != null && !trackTitle.isEmpty())
			 intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.TITLE", trackTitle);

		Intent loadIntent = Podcast38337_PlaylistManager.createLoadIntent(context, F_FILENAME);
		// A fresh request code on each call keeps this load PendingIntent apart from earlier ones
		// built from an equal intent.
		PendingIntent pendingLoadIntent = PendingIntent.getService(context, IdGenerator.next(), loadIntent, 0);

		intent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		return intent;
	}

	/**
	 * -1 marks the app name resource as unresolved. onCreate fills it in once through
	 * AppNameProvider, and the share fallbacks use it for the listening-to text.
	 */
	int appNameResId = -1;

	/**
	 * Written to audioService.playerType and to the PLAYER_TYPE extra of the play and start
	 * intents this activity builds.
	 */
	static final int PLAYER_TYPE_BACKGROUND = 2;

	/**
	 * Remembers which sound type a ringtone, notification or alarm request is for while the
	 * settings screen or the permission dialog is open; -1 means no request is pending.
	 */
	private int pendingPermissionType = -1;
	/**
	 * Playlist position paired with pendingPermissionType. Both are reset to -1 together after
	 * each grant, denial or cancel.
	 */
	private int pendingItemPosition = -1;

	protected RecyclerView episodeList;
	protected LinearLayoutManager layoutManager;

	/**
	 * Name of the JSON file the playlist manager loads from and saves to. The same name goes into
	 * the LOAD, SAVE and EXPAND intents and into the play intent's load PendingIntent.
	 */
	private static final String F_FILENAME = "Podcast38337_playlist.json";

	/**
	 * The list shown in the adapter. It is null until onCreate builds it or the playlist manager
	 * delivers it, and it is replaced wholesale on each LOADED or EXPANDED broadcast.
	 */
	private Playlist playlist;
	/**
	 * Last error text shown in the title view. It is kept even when the view is missing so that
	 * onSaveInstanceState can restore it.
	 */
	private String statusText;

	private TextView    titleView;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * All service callbacks arrive here as local broadcasts; the receivers below are registered
	 * through this manager in onStart and removed in onStop.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Set from the binder when the player connects. onServiceDisconnected leaves it set and only
	 * onDestroy clears it, so checks use null rather than serviceBound.
	 */
	private AudioService audioService;
	/**
	 * Set when the cache service connects and cleared in onStop after unbinding, so every use
	 * null-checks it.
	 */
	private AudioCacheService audioCacheService;

	private Toast toast = null;
	private int lastSeekPosition = 0xdfffffff;
	private int lastPlayPosition = 0xdfffffff;

	/**
	 * Requests playing track 0 once both the playlist and the player are ready. onCreate sets it
	 * to false, and each consumer resets it after use.
	 */
	private boolean autoPlayFirst;
	/**
	 * True when the playlist comes from the playlist manager service instead of being built in
	 * onCreate. It gates loading in onCreate and onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	/**
	 * The refresh action whose view shows progress. It is null before the menu exists or when
	 * refresh was removed; in that case showRefreshProgress only sets progressWhenReady.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when progress was requested before the refresh item existed. onCreateOptionsMenu replays
	 * it, and it is saved across recreation.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh action in the menu; onCreate sets it to true only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * Inflated by onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * True while the track info dialog is up. On recreation it makes onCreate pass a max age of 0
	 * to loadPlaylist.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll of the info dialog's text, applied after the view is laid out.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the dialog's content. showTrackInfo fills them, and they are
	 * carried through onSaveInstanceState so a recreated dialog shows the same text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * Track whose details are being fetched. It is non-null between the menu choice and the
	 * result, and it is saved as a Parcelable and restored in onCreate.
	 */
	AudioItem pendingItem;
	/**
	 * The running metadata task, kept so that the progress dialog's cancel and onDestroy can
	 * cancel it.
	 */
	TrackInfoTask pendingTask;

	/**
	 * Uri that differsFromLast compares against before a live stream's metadata fetch. It is saved
	 * and restored under the key LastBad7Html.
	 */
	volatile String lastBadHtml;

	/**
	 * Gates the two download entries in createContextMenu.
	 */
	private static boolean cacheMenuEnabled = true;

	/**
	 * serviceBound turns true on connect. serviceBindRequested turns true as soon as bindService
	 * is called, so onStart and playTrackAt do not bind twice while a connection is pending.
	 * onStop clears both after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;

	/**
	 * These mirror the player's pair of flags. onStart starts and binds the cache service only
	 * when both are false, and onStop unbinds when either is set.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * Latest cache sync pass. Each connect or LOADED broadcast starts a new one, and onStop
	 * cancels whichever one is stored here.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * These flags must be true for the ringtone, notification and alarm menu choices to do
	 * anything in onContextItemSelected.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	/**
	 * shareEnabled gates the per-track share entry and its handler. showShareAction decides
	 * whether the toolbar share item is shown as an action or removed.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * Blink phase, flipped by blinkTask on each run.
	 */
	private boolean titleVisible = false;

	/**
	 * Shared across instances and used by isParentReachable.
	 */
	private static AndromoActivity.ParentNavigator activityHelper = new AndromoActivity.ParentNavigator();

	/**
	 * Intent extra naming a track to start playing when the list opens; -1 or an absent extra
	 * means none.
	 */
	private static final String F_AUTOPLAY_TRACK = "AutoPlayTrack";

	private TextView currentTimeView;
	/**
	 * Last toolbar swatch color reported by the base activity; a value of -1 is ignored.
	 */
	private int toolbarSwatch;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Pending auto-play index from the launch intent. Whichever of onServiceConnected or
	 * refreshAdapter first sees both a playlist and a player consumes it and resets it to -1.
	 */
	private int autoPlayTrack = - 1;
	private SeekBar seekBar;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted by the
	 * metadata callbacks run on the main thread, where dialogs can be changed.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioServiceConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		 {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// A non-empty player list that isSameAs this one is adopted, so its current index and
			// state show here. An empty or missing player list is replaced by this one. A
			// non-empty but different list is left playing untouched. Example: the player holds 12
			// tracks of this podcast, so it is adopted; the player holds 0 tracks, so it receives
			// this playlist.
			if (playlist != null && audioService != null) {

				Playlist oldPlaylist = audioService.getPlaylist();

				if( oldPlaylist != null && 0 != oldPlaylist.size())
				{
					if( playlist.isSameAs( oldPlaylist))
					{
						// Adopting the service's instance means both sides work on one object, and
						// the adapter is pointed at it too.
						playlist = oldPlaylist;
						audioService.playerType = PLAYER_TYPE_BACKGROUND;
						audioService.setAutoStart( true );

						EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
						if( adapter != null)
							adapter.setPlaylist(oldPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_BACKGROUND;
					audioService.setAutoStart( true );
				}

				// With the player now known, the sync pass can mark the current track as playing,
				// streaming or paused.
				cacheSyncTask = new CacheSyncTask();
				if( null != cacheSyncTask)
					cacheSyncTask.execute();

				// An explicit track from the launch intent wins over autoPlayFirst. Both are
				// cleared so the start happens only once.
				if( autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if( autoPlayFirst)
				{
					playTrackAt(0);
					autoPlayFirst = false;
				}

			}
			// Recomputes the goto_current_track visibility now that the player is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		 {
			// Only the flag drops; audioService keeps its old reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected( ComponentName className, IBinder service )
		{
			ServiceBinder binder = ( ServiceBinder ) service;
			audioCacheService = ( AudioCacheService ) binder.serviceReference.get();
			audioCacheBound = true;

			// Loads the shared cache file, then merges this podcast's own file into it. A LOADED
			// broadcast for either name starts another sync pass.
			audioCacheService.loadCache( "audio_cache.dat" );
			audioCacheService.loadAndMerge( "Podcast38337_cache.dat" );

			// Re-enables auto start when the player is already on this playlist.
			if( audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist()))
				audioService.setAutoStart( true );

			// The adapter gets the cache service so it can show the per-track download state.
			EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
			if( adapter != null)
				adapter.setCacheApi(audioCacheService);

			cacheSyncTask = new CacheSyncTask();
			if( null != cacheSyncTask)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected( ComponentName arg0 )
		{
			audioCacheBound = false;
			// Clears pendingCacheTask along with the adapter's cache access.
			pendingCacheTask = null;

			EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
			if( adapter != null)
				adapter.setCacheApi(null);
		}
	};

	// Toggles the visibility of the current time view.
	private RepeatingRunner blinkTask = new RepeatingRunner( new Runnable()
	{
		@Override
		public void run()
		{
			if( currentTimeView != null )
			{
				// The state applied is the one from before the flip, so successive runs alternate
				// the view. Example: titleVisible starts false, so the first run sets INVISIBLE
				// and the next sets VISIBLE.
				if( titleVisible )
					currentTimeView.setVisibility( View.VISIBLE );
				else
					currentTimeView.setVisibility( View.INVISIBLE );

				titleVisible = ! titleVisible;
			}
		}
	} );

	// Updates the seek bar and time text once a second while playing.
	private Runnable positionUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if( audioService != null )
			{
				if( seekBar != null )
				{
					int position = audioService.getPosition();
					// getPosition returns -1 when there is no position. The bar still receives -1,
					// and the text resets to 0:00.
					if( position != -1 )
					{
						seekBar.setProgress( position );
						setCurrentTimeText( DisplayFormat.formatTime( position ) );
					}
					else
					{
						seekBar.setProgress( position );
						setCurrentTimeText( "0:00" );
					}

					// Re-posts itself only while playing, so the loop ends on its own after a
					// pause or stop.
					if( audioService.isPlaying() )
						seekBar.postDelayed( Podcast38337.this.positionUpdater, 1000L );
				}
			}
		}
	};

	/**
	 * Cleared when the cache service disconnects.
	 */
	private PendingCacheTask pendingCacheTask;

	/**
	 * Routes a sound request through the storage permission. With WRITE_EXTERNAL_STORAGE granted
	 * it calls setAsSound at once. Otherwise it asks for the permission, first showing an
	 * explanation dialog when the platform says a rationale is due, and it leaves the pending
	 * fields set so onRequestPermissionsResult can finish the request.
	 */
	private void requestStoragePermissionFor( int permissionType, int trackIndex )
	{
		pendingPermissionType = permissionType;
		pendingItemPosition = trackIndex;

		if( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
		{
			if( ActivityCompat.shouldShowRequestPermissionRationale( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ))
			{
				showConfirmDialog( getString( R.string.file_save_permission_request ), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialogInterface, int i )
					{
						switch( i )
						{
							case AlertDialog.BUTTON_POSITIVE:
								// The permission type doubles as the request code, so
								// onRequestPermissionsResult can tell which sound to set.
								ActivityCompat.requestPermissions( Podcast38337.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType );
								break;

							case AlertDialog.BUTTON_NEGATIVE:
							// Cancel and any other button drop the pending request.
							default:
								pendingPermissionType = -1;
								pendingItemPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel( DialogInterface dialogInterface )
					{
						pendingPermissionType = -1;
						pendingItemPosition = -1;
					}
				} );
				return;
			}

			// No rationale is needed, so the permission is requested directly, again keyed by the
			// permission type.
			ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionType );
			return;
		}

		// The permission is already granted. An unknown type does nothing here but still clears
		// the pending state below.
		switch( permissionType )
		{
			case PERMISSION_TYPE_RINGTONE:
				setAsSound( trackIndex, RingtoneManager.TYPE_RINGTONE );
				break;

			case PERMISSION_TYPE_NOTIFICATION:
				setAsSound( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case PERMISSION_TYPE_ALARM:
				setAsSound( trackIndex, RingtoneManager.TYPE_ALARM );
				break;

			default:
				break;
		}

		pendingPermissionType = -1;
		pendingItemPosition = -1;
	}

	/**
	 * Asks the playlist manager to load F_FILENAME with the given maximum age; the outcome arrives
	 * at PlaylistManagerReceiver. Example: onCreate passes 86,400,000 ms (24 hours) normally, and
	 * 0 when track info was being shown or fetched.
	 */
	private void loadPlaylist( long maxAgeMillis )
	{
		Intent loadIntent = new Intent("com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.action.LOAD", null, this, Podcast38337_PlaylistManager.class);
		loadIntent.putExtra( "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.FILENAME", F_FILENAME);
		loadIntent.putExtra( "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
		startService(loadIntent);
	}

	/**
	 * Reacts to player broadcasts only while the player is on this playlist, so another list's
	 * progress never moves this seek bar.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( ! isPlayingCurrentPlaylist() )
				return;

			// A state change redraws every row.
			if( "com.melrolio.BillyGrahamFreeApp.broadcast.STATE_CHANGED".equals( action ) )
			{
				intent.getStringExtra( "com.melrolio.BillyGrahamFreeApp.extra.STATE" );
				intent.getIntExtra( "com.melrolio.BillyGrahamFreeApp.extra.PLAYER_TYPE", 0 );
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if( "com.melrolio.BillyGrahamFreeApp.broadcast.POSITION_CHANGED".equals( action ) )
			{
				if( seekBar != null )
				{
					// A missing SEEK_POSITION extra reads as 0.
					int position = intent.getIntExtra( "com.melrolio.BillyGrahamFreeApp.extra.SEEK_POSITION", 0 );

					seekBar.setProgress( position );

					setCurrentTimeText( DisplayFormat.formatTime( position ) );
				}
			}
			else if( "com.melrolio.BillyGrahamFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) )
			{
			}
			else if( "com.melrolio.BillyGrahamFreeApp.broadcast.TRACK_CHANGED".equals( action ) )
			{
			}
			else if( "com.melrolio.BillyGrahamFreeApp.broadcast.ERROR".equals( action ) )
			{
				// Only a non-null message replaces the status text.
				String errorMessage = intent.getStringExtra( "com.melrolio.BillyGrahamFreeApp.extra.ERROR_MESSAGE" );
				if( errorMessage != null )
					setStatusText( errorMessage );
			}
		}
	}

	private void setCurrentTimeText( String text )
	{
		// Looks the view up lazily and caches it; a layout without R.id.time_current makes this a
		// no-op.
		if( currentTimeView == null )
			currentTimeView = (TextView) findViewById( R.id.time_current );

		if( currentTimeView != null )
			currentTimeView.setText( text );
	}

	private void setStatusText( String statusText)
	{
		// Stored before the view check, so the text reaches onSaveInstanceState even when the
		// layout has no track_title view.
		this.statusText = statusText;

		if( titleView == null )
			titleView = (TextView) findViewById( R.id.track_title );

		if( titleView != null )
			titleView.setText( statusText );
	}

	/**
	 * Sets the playlist's current index, hands the whole playlist to the player and sends it a
	 * play intent with the index and any resume position. Nothing is sent when the adapter has no
	 * item at that index or the player is not connected yet.
	 */
	private void playTrackAt( int trackIndex )
	{
		if( playlist != null )
			playlist.setCurrentIndex( trackIndex );

		AudioItem item = null;

		// The item is read through the adapter rather than from playlist, so a missing adapter
		// stops playback here.
		EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
		if( adapter != null)
			item = ( AudioItem ) adapter.getItemAt( trackIndex );

		if( item != null && audioService != null )
		{
			audioService.setPlaylist( playlist );
			audioService.playerType = PLAYER_TYPE_BACKGROUND;
			audioService.setAutoStart( true );

			Intent startIntent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
			startIntent.putExtra( "com.melrolio.BillyGrahamFreeApp.extra.TRACK_INDEX", trackIndex );

			// Add the seek-to argument.
			if( audioCacheService != null )
			{
				// A stored progress of 0 or more becomes SEEK_TO, so playback resumes from there;
				// a negative value adds no SEEK_TO extra. Example: a progress of 95000 gives
				// SEEK_TO 95000, while -1 gives no extra.
				int seekTo = audioCacheService.getProgress( item.uri );
				if( seekTo >= 0 )
					startIntent.putExtra( "com.melrolio.BillyGrahamFreeApp.extra.SEEK_TO", seekTo );
			}

			startService( startIntent );
			// Forces setStatusText to look the title view up again.
			titleView = null;

			// When no connection exists yet, the same play intent is used to bind, and the request
			// is marked so onStart does not bind a second time.
			if( ! serviceBound )
			{
				serviceBindRequested = true;
				bindService( startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE );
			}
		}
	}

	/**
	 * The checks run in order: storage mounted, playlist present, index valid, track not live, and
	 * a phone radio for ringtones. The first failure shows a toast and stops. SetRingtoneService
	 * does the actual work from the item, its folder and the type.
	 */
	private void setAsSound( int trackIndex, int ringtoneType )
	{
		if( ! isExternalStorageMounted() )
		{
			Toast.makeText( this, getString( R.string.unable_to_set_no_external_storage, getSoundTypeName( ringtoneType )), Toast.LENGTH_LONG ).show();
			return;
		}
		if( playlist == null )
		{
			Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
			return;
		}

		AudioItem trackItem = null;

		if( playlist.isValidIndex( trackIndex ))
			trackItem = playlist.getItem( trackIndex );

		if( trackItem == null )
		{
			Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
			return;
		}

		if( trackItem.streamType.isLive())
		{
			Toast.makeText( this, getString( R.string.unable_to_set_live_stream, getSoundTypeName( ringtoneType ) ), Toast.LENGTH_LONG ).show();
			return;
		}

		// Only ringtones need telephony; notification and alarm sounds pass on devices without a
		// phone radio.
		if( ! hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE )
		{
			Toast.makeText( this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
			return;
		}

		Intent intent = new Intent( this, SetRingtoneService.class );
		intent.putExtra( "com.melrolio.BillyGrahamFreeApp.SetRingtoneService.AUDIO_ITEM", trackItem );
		intent.putExtra( "com.melrolio.BillyGrahamFreeApp.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
		intent.putExtra( "com.melrolio.BillyGrahamFreeApp.SetRingtoneService.RINGTONE_TYPE", ringtoneType );
		startService( intent );
	}

	/**
	 * Maps a RingtoneManager type to its display name for toasts. Any other value throws
	 * IllegalArgumentException, and the callers here pass only the three supported types.
	 */
	private String getSoundTypeName( final int ringtoneType )
	{
		String soundType;

		switch( ringtoneType )
		{
			case RingtoneManager.TYPE_RINGTONE:
				soundType = getString( R.string.ringtone );
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				soundType = getString( R.string.notification_sound );
				break;

			case RingtoneManager.TYPE_ALARM:
				soundType = getString( R.string.alarm_sound );
				break;

			default:
				throw new IllegalArgumentException( "Invalid type: " + ringtoneType );
		}

		return soundType;
	}

	/**
	 * Registered in onStart for the ringtone service's success and error broadcasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();
			if( "com.melrolio.BillyGrahamFreeApp.SetRingtoneService.RINGTONE_SET".equals( action ) )
			{
			}
			else if( "com.melrolio.BillyGrahamFreeApp.SetRingtoneService.ERROR".equals( action ))
			{
			}
		}
	}

	/**
	 * Applies playlist manager results. A loaded or expanded list replaces the current one, a
	 * failed load starts expansion, and an expansion error stops the refresh spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ))
			{
				// Computed against the old list, before playlist is replaced. It is also true when
				// the player has no list at all, so the new list is then handed over. Example: a
				// player list of null gives true; a player on another podcast gives false.
				boolean playingFromCurrentPlaylist = audioService != null &&
						( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));

				// Each loaded list gets repeat OFF and the shuffle mode from getShuffleMode,
				// overriding whatever the file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Podcast38337_PlaylistManager.getCurrentPlaylist();
				if( loadedPlaylist != null )
				{
					playlist = loadedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Syncing before refreshAdapter lets the adapter show the player's current
					// track and state from the first draw.
					syncPlaylistWithService( playlist );

					refreshAdapter();

					// Only the load path saves back here; expansion already asks the manager to
					// save through SAVE_AFTER_EXPANDING.
					savePlaylist();

					if( playingFromCurrentPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = PLAYER_TYPE_BACKGROUND;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if( "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ))
			{
				// There is no usable saved list, so the list is built from the resource arrays
				// through the manager.
				expandPlaylist();
			}
			else if( "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ))
			{
				boolean playingFromCurrentPlaylist = audioService != null &&
						( audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs( playlist ));

				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Podcast38337_PlaylistManager.getCurrentPlaylist();
				if( expandedPlaylist != null )
				{
					playlist = expandedPlaylist;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService( playlist );

					refreshAdapter();

					if( playingFromCurrentPlaylist )
					{
						audioService.setPlaylist( playlist );
						audioService.playerType = PLAYER_TYPE_BACKGROUND;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops whether or not the manager produced a list.
				hideRefreshProgress();
			}
			else if( "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ))
			{

			}
			else if( "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.ERROR".equals( action ))
			{
				String status = intent.getStringExtra( "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.STATUS" );
				if( status != null )
				{
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistState constant; only ERROR_EXPANDING has an effect.
					PlaylistState playlistStatus = PlaylistState.valueOf( status );
					switch( playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;

						default:
					}
				}
			}
		}
	}

	// Takes over the current track and playback state from the audio service's playlist.
	private void syncPlaylistWithService( Playlist newPlaylist )
	{
		if( audioService != null && newPlaylist != null )
		{
			Playlist servicesPlaylist = audioService.getPlaylist();
			if( servicesPlaylist != null )
			{
				Playlist.ensureInitialized();
				// Index reconciliation runs only when the player's list is not isEqualTo the
				// current one but isSameAs the new one. A player list with another identity makes
				// the method return without handing anything to the player.
				if( ! servicesPlaylist.isEqualTo( playlist ))
				{
					if( ! servicesPlaylist.isSameAs( newPlaylist ))
						return;

					int index = servicesPlaylist.getCurrentIndex();
					// The player's own index is trusted only when it points at the item actually
					// playing. Otherwise the item is searched for in the new list, first as an
					// item and then by uri. Example: the player's index is 3, but the playing
					// episode sits at 5 in the reloaded list, so the index becomes 5.
					if( index == -1 || ! AudioItem.areSame( servicesPlaylist.getItem( index ), audioService.getCurrentItem() ))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if( currentItem != null )
						{
							index = newPlaylist.indexOfItem( currentItem );
							if( index == -1 )
								index = newPlaylist.indexOf( currentItem.uri );
						}
						else
						{
							// With no current item the index is -1, which the validity check below
							// ignores.
							index = -1;
						}
					}

					if( newPlaylist.isValidIndex( index ))
						newPlaylist.setCurrentIndex( index );
				}

				// The player's state is copied even when the lists were equal, so
				// createContextMenu can read it from the playlist.
				newPlaylist.playbackState = audioService.getState();
			}

			// Also reached when the player had no list, which installs the new one.
			audioService.setPlaylist( newPlaylist );
			audioService.playerType = PLAYER_TYPE_BACKGROUND;
		}
	}

	/**
	 * Returns SEQUENTIAL in every case, because the local variable starts non-null and the
	 * fallback chain below never runs.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if( shuffleMode == null )
		{
			if( playlist != null )
				shuffleMode = playlist.shuffleMode;
			else if( audioService != null )
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Keeps the rows in step with cache events. Status changes and loaded cache files redraw the
	 * list, deleting one of this list's files shows a toast, and errors that carry text are shown
	 * as toasts.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive( Context context, Intent intent )
		{
			String action = intent.getAction();

			if( "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.STATUS_CHANGE".equals( action ))
			{
				RecyclerView.Adapter adapter = episodeList.getAdapter();
				if( adapter != null )
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if( "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.DOWNLOADED".equals( action ) || "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE".equals( action ) )
			{
				final String sourceUri = intent.getStringExtra( "com.melrolio.BillyGrahamFreeApp.extra.FROM_URI" );

				if( sourceUri != null && sourceUri.length() > 0 )
				{
					if( playlist != null )
					{
						playlist.indexOf( sourceUri );
					}
				}
			}
			else if( "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.DELETED".equals( action ) )
			{
				final String sourceUri = intent.getStringExtra( "com.melrolio.BillyGrahamFreeApp.extra.FROM_URI" );

				if( sourceUri != null && sourceUri.length() > 0 )
				{
					if( playlist != null )
					{
						// Deleting files that belong to other playlists shows nothing.
						if( playlist.indexOf( sourceUri ) != -1 )
							Toast.makeText( Podcast38337.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG ).show();
					}
				}
			}
			else if( "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.LOADED".equals( action ) )
			{
				final String fileName = intent.getStringExtra( "com.melrolio.BillyGrahamFreeApp.extra.FILENAME" );
				if( fileName != null )
				{
					// Only the two cache files this activity loads trigger a resync; other names
					// are ignored.
					if( fileName.equals( "audio_cache.dat" ) || fileName.equals( "Podcast38337_cache.dat" ) )
					{
						cacheSyncTask = new CacheSyncTask();
						if( null != cacheSyncTask)
							cacheSyncTask.execute();

						RecyclerView.Adapter adapter = episodeList.getAdapter();
						if( adapter != null )
							adapter.notifyDataSetChanged();
					}
				}
			}
			else if( "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.CANCELLED".equals( action ) )
			{

			}
			else if( "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.ERROR".equals( action ) )
			{
				String errorMessage = intent.getStringExtra( "com.melrolio.BillyGrahamFreeApp.extra.ERROR_MESSAGE" );

				// A null or empty message shows nothing.
				if( errorMessage != null && errorMessage.length() > 0 )
					Toast.makeText( Podcast38337.this, errorMessage, Toast.LENGTH_LONG ).show();
			}
		}

	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Callback for live-stream metadata. Each callback keeps the item it was made for, so a late
	 * result still names the right track.
	 */
	class MetadataStreamCallback implements TrackInfoTask.Callback
	{
		private AudioItem item;

		MetadataStreamCallback( AudioItem item )
		{
			this.item = item;
		}

		@Override
		public void onTrackInfo( final TrackInfo data )
		{
			// A null result falls back to empty stats.
			TrackInfo stats = data != null ? data : TrackInfo.empty();

			showTrackInfo( item, stats );
		}

		@Override
		public void onTaskCancelled()
		{
			// Cancellation clears the fetch state and removes the progress dialog on the main
			// thread through handler.
			pendingItem = null;
			pendingTask = null;
			if( handler != null )
			{
				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( DIALOG_GET_TRACK_INFO );
					}
				} );
			}
		}
	}

	/**
	 * Callback for file and asset metadata. The task's data is not read, so the dialog shows the
	 * item's title and description with no stats.
	 */
	class MetadataFileCallback implements TrackInfoTask.Callback
	{
		private AudioItem item;

		MetadataFileCallback( AudioItem item )
		{
			this.item = item;
		}

		@Override
		public void onTrackInfo( final TrackInfo data )
		{
			showTrackInfo( item, TrackInfo.empty() );
		}

		@Override
		public void onTaskCancelled()
		{
			pendingItem = null;
			pendingTask = null;
			if( handler != null )
			{
				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( DIALOG_GET_TRACK_INFO );
					}
				} );
			}
		}
	}

	/**
	 * Clears the fetch state right away. Then, on the main thread, it swaps the progress dialog
	 * for the info dialog, filled from the item and, when real stats are given, from the listener
	 * and bitrate figures.
	 */
	private void showTrackInfo( final AudioItem item, final TrackInfo stats )
	{
		pendingTask = null;
		pendingItem = null;
		if( handler != null )
		{
			handler.post( new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog( DIALOG_GET_TRACK_INFO );
					String statsText = "";
					// Stats that are the TrackInfo.empty() object itself (==) count as none.
					if( stats != null && stats != TrackInfo.empty() )
					{
						String eol = System.getProperty( "line.separator" );

						// A non-empty stream title is added below the item title after a blank
						// line. Example: the title Episode 4 and the stream title Live now give
						// Episode 4, eol, eol, Live now.
						if( stats.getStreamTitle().length() > 0 )
						{
							trackInfoTitle = item.title;

							trackInfoTitle += eol;
							trackInfoTitle += eol;
							trackInfoTitle += stats.getStreamTitle();
						}
						else
						{
							trackInfoTitle = item.title;
						}

						// Any nonzero streamStatus counts as online.
						String status = getString( stats.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline );
						status += eol;
						status += getString( R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners );
						status += eol;
						status += getString( R.string.metadata_peak_listeners, stats.peakListeners );
						status += eol;
						status += getString( R.string.metadata_max_listeners, stats.maxListeners );
						status += eol;
						status += getString( R.string.metadata_bitrate, stats.bitrate );

						statsText = status;
					}
					else
					{
						trackInfoTitle = item.title;
					}

					// Fields the stats do not supply are cleared, so a previous track's artist,
					// album or year never carries over into this dialog.
					trackInfoShoutcast = statsText;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					// New content opens scrolled to the top.
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showDialog leads to onPrepareDialog, which copies these fields into the
					// view.
					showDialog( DIALOG_SHOW_TRACK_INFO );

					differsFromLast( item.uri );
				}
			} );
		}
	}

	/**
	 * A null uri never differs. Live streams whose uri equals lastBadHtml skip the fetch in
	 * onPrepareDialog.
	 */
	private boolean differsFromLast( String uri )
	{
		return uri != null && ! uri.equals( lastBadHtml );
	}

	/**
	 * Continues a sound request after the system write-settings screen. When writing is now
	 * allowed and a request is pending, it moves on to the storage permission step; when writing
	 * is still refused, the request is dropped. The base class sees every result, this one
	 * included.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		if( requestCode == REQUEST_CODE_WRITE_SETTINGS )
		{
			if( canWriteSettings() )
			{
				if( pendingPermissionType != -1 && pendingItemPosition != -1 )
				{
					requestStoragePermissionFor( pendingPermissionType, pendingItemPosition );
				}
			}
			else
			{
				pendingPermissionType = -1;
				pendingItemPosition = -1;
			}
		}
		super.onActivityResult( requestCode, resultCode, data );
	}

	/**
	 * Applies the repeat mode to the player and the playlist, stores its name under REPEAT_MODE
	 * with a synchronous commit, and shows the message when one is given. Options-menu callers
	 * pass null and get no toast.
	 */
	private void setRepeatMode( Playlist.RepeatMode repeatMode, String message )
	{
		if( audioService != null )
			audioService.setRepeatMode(repeatMode);

		if( playlist != null )
			playlist.repeatMode = repeatMode;

		SharedPreferences prefs = getSharedPreferences( PREFS_SOUNDBOARD, MODE_PRIVATE );

		if( prefs != null )
		{
			SharedPreferences.Editor editor = prefs.edit();

			if( editor != null )
			{
				editor.putString( PREF_REPEAT_MODE, repeatMode.name() );
				editor.commit();
			}
		}

		if( message != null && message.length() > 0 )
		{
			if( message != null && message.length() > 0 )
			{
				// One toast is reused, so quick taps on the repeat indicator replace the text
				// instead of queuing new toasts.
				if( toast == null )
					toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );

				if( toast != null )
				{
					toast.setText( message );
					toast.show();
				}
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Dispatches by view id. Play, pause and stop reach the player only when it is connected.
	 * Previous and next move the player when it is on this list, and otherwise only the local
	 * index. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick( View v )
	{
		if( v != null )
		{
			int viewId = v.getId();
			if( viewId == R.id.play )
			{
				if( audioService != null )
				{
					// The player takes this screen's playlist before the play intent is sent.
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_BACKGROUND;

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the index defaults to 0.
					playIntent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYER_TYPE", PLAYER_TYPE_BACKGROUND);

					startService(playIntent);

					getEventName();
					getActivityTitleForAnalytics();

					return;
				}
			}
			else if( viewId == R.id.pause )
			{
				if( audioService != null )
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return;
				}
			}
			else if( viewId == R.id.stop )
			{
				if( audioService != null )
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return;
				}
			}
			else if( viewId == R.id.prev )
			{
				// When the player is on another list, only the highlighted track moves; nothing
				// starts playing.
				if( isPlayingCurrentPlaylist() )
				{
					Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(previousIntent);
				}
				else if( playlist != null )
				{
					playlist.previous();
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return;
			}
			else if( viewId == R.id.next )
			{
				if( isPlayingCurrentPlaylist() )
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				}
				else if( playlist != null )
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return;
			}
			else if( viewId == R.id.indicator_shuffle )
			{
				Playlist.ShuffleMode shuffleMode;
				String shuffleMessage;

				if( getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL )
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					shuffleMessage = getString( R.string.audio_shuffle_is_on );
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					shuffleMessage = getString( R.string.audio_shuffle_is_off );
				}
			}
			else if( viewId == R.id.indicator_repeat )
			{
				// A missing playlist counts as OFF, so the first tap selects ONE_TRACK.
				switch( playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF )
				{
					case OFF:
						setRepeatMode( Playlist.RepeatMode.ONE_TRACK, getString( R.string.repeating_current_song ) );
						break;

					case ONE_TRACK:
						setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, getString( R.string.repeating_all_songs ) );
						break;

					case ALL_TRACKS:
						setRepeatMode( Playlist.RepeatMode.OFF, getString( R.string.repeat_is_off ) );
						break;

					default:
				}

				return;
			}
		}
	}

	/**
	 * True only when the player is connected and holds a list with the same identity as this one.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs( audioService.getPlaylist() );
	}

	/**
	 * Context items carry the track position as their item id and the action as their group id, as
	 * added in createContextMenu. An id of -1 and unknown groups go to the base class.
	 */
	@Override
	public boolean onContextItemSelected( MenuItem item )
	{
		int position = item.getItemId();
		if( position != -1 )
		{
			switch( item.getGroupId() )
			{
				case MENU_GROUP_DOWNLOAD:
				{
					if( playlist != null )
					{
						AudioItem trackItem = playlist.getItem( position );

						// Live streams and items that cannot be downloaded are skipped without
						// feedback.
						if( trackItem != null && trackItem.isDownloadable() && ! trackItem.streamType.isLive() )
						{
							// Each download gets its own request code, so pending auto-play
							// intents for different tracks stay separate.
							int requestCode = IdGenerator.next();
							PendingIntent autoPlay = getPlayPendingIntent( this, playlist, position, trackItem.title, requestCode );
							if( autoPlay != null )
							{
								// A connected cache service is called directly; otherwise a
								// DOWNLOAD intent with the same uri and auto-play data starts the
								// service.
								if( audioCacheService != null )
								{
									audioCacheService.downloadFile( trackItem.uri, false, true, autoPlay );
								}
								else
								{
									Intent intent = new Intent( "com.melrolio.BillyGrahamFreeApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
									intent.putExtra( "com.melrolio.BillyGrahamFreeApp.extra.FROM_URI", trackItem.uri );
									intent.putExtra( "com.melrolio.BillyGrahamFreeApp.extra.AUTOPLAY", true );
									intent.putExtra( "com.melrolio.BillyGrahamFreeApp.extra.AUTOPLAY_INTENT", autoPlay );
									startService( intent );
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show();
						}
					}

					break;
				}

				case MENU_GROUP_DOWNLOAD_ONLY:
				{
					if( playlist != null )
					{
						AudioItem trackItem = playlist.getItem( position );

						if( trackItem != null && trackItem.isDownloadable() && ! trackItem.streamType.isLive() )
						{
							if( audioCacheService != null )
							{
								audioCacheService.download( trackItem.uri, false );
							}
							else
							{
								Intent intent = new Intent( "com.melrolio.BillyGrahamFreeApp.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.melrolio.BillyGrahamFreeApp.extra.FROM_URI", trackItem.uri );
								intent.putExtra( "com.melrolio.BillyGrahamFreeApp.extra.AUTOPLAY", false );
								startService( intent );
							}

						}
					}

					break;
				}

				case MENU_GROUP_CANCEL_DOWNLOAD:
				{
					if( playlist != null && audioCacheService != null )
					{
						AudioItem trackItem = playlist.getItem( position );

						if( trackItem != null )
						{
							audioCacheService.cancelDownload( trackItem.uri );
						}
					}

					break;
				}

				case MENU_GROUP_PLAY_STREAM:
				case MENU_GROUP_PLAY_FILE:
				{
					playTrackAt(position);

					getEventName();
					getActivityTitleForAnalytics();
					break;
				}

				case MENU_GROUP_PLAY_PAUSE:
				{
					Intent pauseIntent = null;

					// Pause applies only to the player's current track on this list; for any other
					// row the choice is ignored.
					if( audioService != null && playlist != null && ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrent( position )))
					{
						audioService.playerType = PLAYER_TYPE_BACKGROUND;
						audioService.setAutoStart( true );
						pauseIntent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
					}
					else
						break;

					startService( pauseIntent );
					break;
				}

				case MENU_GROUP_STOP:
				{
					Intent stopIntent = null;

					if( audioService != null && playlist != null && ( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrent( position )))
					{
						audioService.playerType = PLAYER_TYPE_BACKGROUND;
						audioService.setAutoStart( true );
						stopIntent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
					}
					else
						break;

					startService( stopIntent );
					break;
				}

				// Rewind resets the saved position. On the current track it also seeks the player
				// to 0. On another row it needs the cache service, and the list is redrawn only
				// when something was reset.
				case MENU_GROUP_REWIND:
				{
					if( audioService != null && playlist != null )
					{
						boolean refresh = false;

						if( playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrent( position ))
						{
							audioService.playerType = PLAYER_TYPE_BACKGROUND;
							audioService.setAutoStart( true );
							audioService.seekTo( 0 );
							if( audioCacheService != null )
								audioCacheService.setProgress( playlist.getUriAt( position ), 0 );
							refresh = true;
						}
						else if( audioCacheService != null )
						{
							audioCacheService.setProgress( playlist.getUriAt( position ), 0 );
							refresh = true;
						}

						if( refresh )
						{
							RecyclerView.Adapter adapter = episodeList.getAdapter();
							if( adapter != null )
								adapter.notifyDataSetChanged();
						}
					}

					break;
				}

				case MENU_GROUP_DELETE_DOWNLOADED:
				{
					if( playlist != null )
					{
						AudioItem trackItem = playlist.getItem( position );

						if( trackItem != null )
						{
							if( audioCacheService != null )
							{
								audioCacheService.deleteItem( trackItem.uri );
							}
							else
							{
								Intent intent = new Intent( "com.melrolio.BillyGrahamFreeApp.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class );
								intent.putExtra( "com.melrolio.BillyGrahamFreeApp.extra.FROM_URI", trackItem.uri );
								startService( intent );
							}
						}
					}

					break;
				}

				// Ringtone, notification and alarm share one chain: write-settings access first,
				// then the storage permission, then setAsSound.
				case MENU_GROUP_RINGTONE:
					if( ringtoneMenuEnabled )
					{
						if( canWriteSettings() )
							requestStoragePermissionFor( PERMISSION_TYPE_RINGTONE, position );
						else
							requestWriteSettingsFor( PERMISSION_TYPE_RINGTONE, position );
					}

					break;

				case MENU_GROUP_NOTIFICATION:
					if( notificationMenuEnabled )
					{
						if( canWriteSettings() )
							requestStoragePermissionFor( PERMISSION_TYPE_NOTIFICATION, position );
						else
							requestWriteSettingsFor( PERMISSION_TYPE_NOTIFICATION, position );
					}

					break;

				case MENU_GROUP_ALARM:
					if( alarmMenuEnabled )
					{
						if( canWriteSettings() )
							requestStoragePermissionFor( PERMISSION_TYPE_ALARM, position );
						else
							requestWriteSettingsFor( PERMISSION_TYPE_ALARM, position );
					}

					break;

				case MENU_GROUP_SHOW_PROGRAM_NOTES:
				{
					if( playlist != null )
					{
						AudioItem trackItem = playlist.getItem( position );
						if( trackItem != null )
						{
							// The item must be stored before showDialog, because onPrepareDialog
							// starts the fetch from pendingItem.
							pendingItem = trackItem;
							showDialog( DIALOG_GET_TRACK_INFO );
						}
					}
					break;
				}

				case MENU_GROUP_SHARE:
					if( shareEnabled )
					{
						Intent shareIntent = null;

						if( playlist != null )
						{
							AudioItem trackItem = playlist.getItem( position );

							if( trackItem != null )
							{
								// describeTrack wraps its text in the listening-to string; the
								// app-name fallback is used only if that result comes back empty.
								String trackInfo = describeTrack( trackItem );
								if( trackInfo.length() == 0 )
									trackInfo = getString( R.string.listening_to, AppNameProvider.getName( this, appNameResId ) );

								shareIntent = new Intent( Intent.ACTION_SEND );
								shareIntent.setType( "text/plain" );
								shareIntent.putExtra( Intent.EXTRA_TEXT, trackInfo );
							}
							else
							{
								Toast.makeText( this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG ).show();
							}
						}
						else
						{
							Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
						}

						if( shareIntent != null )
							startActivity( shareIntent );
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
		}
		else
		{
			return super.onContextItemSelected(item);
		}

		// Reaching this point means the menu choice was consumed, even when a guard above skipped
		// the action.
		return true;
	}

	/**
	 * Request code under which the write-settings screen's result returns.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

	private boolean hasPhoneRadio()
	{
		// A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts
		// as having none.
		TelephonyManager manager = ( TelephonyManager ) getSystemService( TELEPHONY_SERVICE );
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		// True only for the fully mounted state; read-only or removed storage fails.
		return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
	}

	private void showConfirmDialog( String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener )
	{
		// Both buttons share clickListener, which tells them apart by its which argument; back
		// presses and outside taps go to cancelListener.
		new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( android.R.string.ok, clickListener )
				.setNegativeButton( android.R.string.cancel, clickListener )
				.setOnCancelListener( cancelListener )
				.create().show();
	}

	/**
	 * Stores the request, explains why access is needed, and on OK opens the system screen that
	 * lets this package change system settings. The result comes back to onActivityResult under
	 * REQUEST_CODE_WRITE_SETTINGS.
	 */
	private void requestWriteSettingsFor( final int permissionType, final int trackIndex )
	{
		pendingPermissionType = permissionType;
		pendingItemPosition = trackIndex;

		showConfirmDialog( getString( R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick( DialogInterface dialogInterface, int i )
			{
				switch( i )
				{
					case AlertDialog.BUTTON_POSITIVE:
						Intent goToSettings = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
						goToSettings.setData( Uri.parse( "package:com.melrolio.BillyGrahamFreeApp" ));
						startActivityForResult( goToSettings, REQUEST_CODE_WRITE_SETTINGS );
						break;

					case AlertDialog.BUTTON_NEGATIVE:
					default:
						pendingPermissionType = -1;
						pendingItemPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel( DialogInterface dialogInterface )
			{
				pendingPermissionType = -1;
				pendingItemPosition = -1;
			}
		} );

	}

	private boolean canWriteSettings()
	{
		// Before API 23 there is no such permission, so writing counts as allowed.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite( this ) : true;
	}

	/**
	 * Sets up the list, restores saved UI state and reads the auto-play request, then obtains the
	 * playlist. Expandable lists are loaded through the manager unless it is already busy; fixed
	 * lists are built at once from the resource arrays.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38337_activity_title);

		episodeList = ( RecyclerView ) findViewById( R.id.recycler );
		episodeList.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager( this );
		episodeList.setLayoutManager( layoutManager );

		if( appNameResId == -1 )
			appNameResId = AppNameProvider.getNameResId(this);

		boolean gettingTrackInfo;

		if( savedInstanceState != null )
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			gettingTrackInfo = showingTrackInfo;

			// The keys here must match the ones written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch that was in progress at save time counts as getting track info, which sets
			// the max age below to 0.
			pendingItem = savedInstanceState.getParcelable( "GettingTrackInfo");
			if( pendingItem != null )
				gettingTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
			trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
			trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
			trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
			trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
			trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
			trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

			statusText = savedInstanceState.getString( "StatusText" );
			if( statusText != null )
				setStatusText(statusText);

			progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
			needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
			playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
		}
		else
		{
			gettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if( intent != null )
		{
			autoPlayTrack = intent.getIntExtra( F_AUTOPLAY_TRACK, - 1 );
			intent.getBooleanExtra( "fromNotification", false );
		}

		autoPlayFirst = false;

		// A load or expansion that is already running is not started twice; only the flags and the
		// spinner are restored.
		if( ! Podcast38337_PlaylistManager.isLoadingOrExpanding( this))
		{
			playlistExpandable = Playlist.isExpandable( this, R.array.Podcast38337_track_types, R.array.Podcast38337_track_files );
			if(playlistExpandable)
			{
				needRefreshAction = true;

				// 1000 * 60 * 60 * 24 = 86,400,000 ms.
				long maxAge = showingTrackInfo || gettingTrackInfo ? 0 : 1000 * 60 * 60 * 24; // 24 hours
				loadPlaylist(maxAge);
			}
			else
			{
				Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder( this );
				// The same id string that expandPlaylist gives the manager's builder.
				expander.id = "Podcast38337/podcast_playlist_4";

				expander = expander.fromResources( this, R.array.Podcast38337_track_files, R.array.Podcast38337_track_titles, R.array.Podcast38337_track_descriptions, R.array.Podcast38337_track_types );

				expander.source = Playlist.PlaylistSource.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.activityClassName = "com.melrolio.BillyGrahamFreeApp.Podcast38337_Episode";

				playlist = expander.build();
				refreshAdapter();
			}
		}
		else
		{
			if( savedInstanceState == null)
			{
				// A fresh start sets both flags from the resource arrays; after recreation the
				// restored values stand.
				needRefreshAction = playlistExpandable = Playlist.isExpandable( this, R.array.Podcast38337_track_types, R.array.Podcast38337_track_files );
			}

			if(Podcast38337_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream( AudioManager.STREAM_MUSIC );

		LinearLayout linearLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );

		AdManager.loadBanner(this, linearLayout );

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if( null != display)
			lastRotation = display.getRotation();
	}

	/**
	 * Creates the adapter on first use, or hands the current playlist and cache service to the
	 * existing one. It then restores the saved scroll row and serves any pending auto-play
	 * request.
	 */
	private void refreshAdapter()
	{
		if( null == episodeList)
			return;

		if( null == episodeList.getAdapter())
		{
			episodeList.setAdapter(new EpisodeAdapter(this, this, this, playlist, audioCacheService));
		}
		else
		{
			EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
			if( adapter != null)
			{
				adapter.setPlaylist(playlist);
				if( audioCacheService != null)
					adapter.setCacheApi(audioCacheService);
			}
		}

		restoreScrollPosition();

		if( playlist != null && audioService != null )
		{
			if( autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSameAs( audioService.getPlaylist());

				// Auto-play does not interrupt: it starts only when the player is stopped, or
				// paused on a different list. Example: the player is paused on this same list, so
				// nothing starts, yet autoPlayTrack is still cleared.
				if( audioService.isStopped() || ( audioService.isPaused() && ! sameList ) )
					playTrackAt( autoPlayTrack );

				autoPlayTrack = -1;
			}
			else if( autoPlayFirst )
			{
				boolean sameList = playlist.isSameAs( audioService.getPlaylist() );

				if( audioService.isStopped() || ( audioService.isPaused() && ! sameList ) )
					playTrackAt( 0 );
			}
			else
			{
				// With no pending request, autoPlayFirst is left as it is.
				return;
			}

			autoPlayFirst = false;
		}
	}

	/**
	 * Managed-dialog id for the indeterminate fetch progress.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * Creates the two managed dialogs. Later showDialog calls reuse them and go through
	 * onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog( int dialogId )
	{
		Dialog dialog;

		switch( dialogId )
		{
			default:
				dialog = super.onCreateDialog( dialogId );
				break;

			case DIALOG_SHOW_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder( this )
						.setTitle( R.string.track_info_dialog_title )
						.setView( trackInfoView )
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// OK and cancel both clear showingTrackInfo, so
								// onSaveInstanceState records the dialog as closed.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener( new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel( DialogInterface dialog )
							{
								showingTrackInfo = false;
							}
						} )
						.create();
				break;

			case DIALOG_GET_TRACK_INFO:
				ProgressDialog progress = new ProgressDialog(this);
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels a running fetch; with no task it
						// does nothing.
						if( pendingTask != null )
						{
							pendingTask.cancel( true );
							pendingTask = null;
							pendingItem = null;
							removeDialog( DIALOG_GET_TRACK_INFO );
						}
					}
				});
				dialog = progress;
				break;
		}

		return dialog;
	}

	/**
	 * Managed-dialog id for the track info display.
	 */
	static final int DIALOG_SHOW_TRACK_INFO = 2;

	/**
	 * Runs before each display. The info dialog is filled from the trackInfo fields, and the
	 * progress dialog starts the metadata fetch that suits pendingItem.
	 */
	@Override
	protected void onPrepareDialog( int dialogId, Dialog dialog )
	{
		super.onPrepareDialog( dialogId, dialog );

		if( dialogId == DIALOG_SHOW_TRACK_INFO )
		{
			if( showingTrackInfo && trackInfoView != null )
			{
				TextView titleText = ( TextView ) trackInfoView.findViewById( R.id.title_text );
				if( titleText != null )
					titleText.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString( R.string.track_has_no_title ) );

				showTrackInfoSection( R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist );
				showTrackInfoSection( R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum );
				showTrackInfoSection( R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear );
				showTrackInfoSection( R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast );

				if( showTrackInfoSection( R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription ))
				{
					final ScrollView scrollView = ( ScrollView ) trackInfoView.findViewById( R.id.scrollview );
					if( scrollView != null )
					{
						scrollView.post( new Runnable()
						{
							@Override
							public void run()
							{
								// Posted so the scroll is applied after layout, once the content
								// height is known.
								scrollView.scrollTo( 0, trackInfoScrollY );
							}
						} );
					}
				}
			}
		}
		else if( dialogId == DIALOG_GET_TRACK_INFO )
		{
			final AudioItem trackItem = pendingItem;
			if( trackItem != null )
			{
				// A live stream goes to StreamMetadataTask unless its uri equals lastBadHtml; in
				// that case the dialog opens with empty stats.
				if( trackItem.streamType.isLive() )
				{
					// A live stream's metadata is fetched only when its uri differs from lastBadHtml;
					// otherwise info shows without stats.
					if( differsFromLast( trackItem.uri ))
					{
						pendingItem = trackItem;
						MetadataStreamCallback streamCallback = new MetadataStreamCallback( trackItem );
						StreamMetadataTask task = new StreamMetadataTask( streamCallback );
						pendingTask = task;
						task.execute( trackItem.uri );
						return;
					}

					showTrackInfo( trackItem, TrackInfo.empty() );
					return;
				}

				pendingItem = trackItem;
				MetadataFileCallback callback = new MetadataFileCallback( trackItem );

				if( trackItem.isAsset() )
				{
					AssetMetadataTask task = new AssetMetadataTask( callback );
					pendingTask = task;
					try
					{
						String uri = trackItem.uri;
						String folder = playlist.folder;
						// An asset path joins the playlist folder and the uri. Example: the folder
						// audio and the uri ep1.mp3 give audio/ep1.mp3; a null or empty folder
						// leaves ep1.mp3.
						String path = folder != null && ! "".equals( folder ) ? folder + "/" + uri : uri;
						// openFd throws an IOException when the asset cannot be opened; the catch
						// below then shows the info without stats.
						task.execute( getAssets().openFd( path ));
						return;
					}
					catch( IOException e )
					{
						e.printStackTrace();
						pendingTask = null;
						pendingItem = null;
						if( handler != null )
						{
							handler.post( new Runnable()
							{
								@Override
								public void run()
								{
									showTrackInfo( trackItem, TrackInfo.empty() );
								}
							} );
						}
						return;
					}
				}

				// Any item that is neither live nor an asset is read by FileMetadataTask from its
				// uri.
				FileMetadataTask task = new FileMetadataTask( callback );
				pendingTask = task;
				task.execute( trackItem.uri );
				return;
			}

			// With no pending item, the progress dialog is removed instead of staying up.
			if( handler != null )
			{
				handler.post( new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog( DIALOG_GET_TRACK_INFO );
					}
				} );
			}
		}
	}

	// Shows the heading, line and text of a track info section when the text is not empty, hides them otherwise.
	private boolean showTrackInfoSection( int headingId, int lineId, int textId, String text )
	{
		View heading = trackInfoView.findViewById( headingId );
		View line = trackInfoView.findViewById( lineId );
		TextView textView = ( TextView ) trackInfoView.findViewById( textId );

		boolean hasText = text != null && text.length() > 0;
		int visibility = hasText ? View.VISIBLE : View.GONE;

		if( heading != null )
			heading.setVisibility( visibility );

		if( line != null )
			line.setVisibility( visibility );

		if( textView != null )
		{
			if( hasText )
				textView.setText( text );
			textView.setVisibility( visibility );
		}

		// True only when the text was set on a view; onPrepareDialog restores the scroll only for
		// a shown description.
		return hasText && textView != null;
	}

	@Override
	public void onDestroy()
	{
		// Cancels a running fetch before the activity goes away; the pending fields are cleared
		// either way.
		if( pendingTask != null )
		{
			pendingTask.cancel( true );
			pendingTask = null;
		}

		pendingItem = null;
		// The player reference is dropped here, not in onStop.
		audioService = null;

		super.onDestroy();
	}

	/**
	 * Inflates the list menu. Share becomes an always-shown action or is removed. Refresh is kept,
	 * with any deferred spinner, only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if( showShareAction )
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem( R.id.share );
		}

		if( needRefreshAction )
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if(progressWhenReady)
				showRefreshProgress();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The base class's three-argument overload finishes the menu.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Reload  banner ads.
		LinearLayout linearLayout = ( LinearLayout ) findViewById( R.id.contentAdLayout );

		AdManager.loadBanner(this, linearLayout);
	}

	/**
	 * Handles toolbar actions. Anything not marked as handled, both shuffle items included, falls
	 * through to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item )
	{
		boolean handled = true;

		Intent intent;

		switch( item.getItemId() )
		{
			case R.id.goto_current_track:
			{
				if( playlist != null && audioService != null )
				{
					boolean servicePlaylistIsCurrent = playlist.isSameAs( audioService.getPlaylist() );
					int currentTrackIndex = playlist.getCurrentIndex();

					// The episode screen opens only when the player is on this list and a track is
					// current; otherwise a no-current-track toast shows.
					if( servicePlaylistIsCurrent && currentTrackIndex != -1 )
					{
						intent = new Intent( this, Podcast38337_Episode.class );
						intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
						intent.putExtra( "TRACK_INDEX", currentTrackIndex );
						// The intent carries only the index, so the list is published through the
						// playlist manager first.
						Podcast38337_PlaylistManager.setCurrentPlaylist( playlist );
						startActivity( intent );
						break;
					}
				}

				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.repeat_mode_off:
				if( playlist != null )
					setRepeatMode( Playlist.RepeatMode.OFF, null );
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if( playlist != null )
					setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
				else
					handled = false;
				break;

			case R.id.repeat_mode_all:
				if( playlist != null )
					setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
				else
					handled = false;
				break;

			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				handled = false;
				break;
			}

			case R.id.share:
			{
				String shareText = "";

				// Share text prefers the player's track: the listening-to text with its title,
				// unless that title is the no-track text, then the item's uri. Example: the title
				// Episode 4 and the uri U give the listening-to text for Episode 4, a space, then
				// U.
				if( audioService != null && audioService.hasTrack() )
				{
					String nowPlaying = audioService.getTitle();
					if( nowPlaying != null && nowPlaying.length() > 0 && ! nowPlaying.equals( getString( R.string.no_track ) ) )
						shareText = getString( R.string.listening_to, nowPlaying );

					AudioItem currentItem = audioService.getCurrentItem();
					if( currentItem != null )
					{
						if( shareText.length() > 0 )
							shareText += " ";

						shareText += currentItem.uri;
					}
				}
				else if( playlist != null && playlist.getCurrentIndex() != -1 )
				{
					// Without a player track, this list's current item is described instead; empty
					// text falls back to the app name.
					shareText = describeTrack( playlist.getCurrentItem() );
				}

				if( shareText.length() == 0 )
					shareText = getString( R.string.listening_to, AppNameProvider.getName( this, appNameResId ) );

				Intent shareIntent = new Intent( Intent.ACTION_SEND );
				shareIntent.setType( "text/plain" );
				shareIntent.putExtra( Intent.EXTRA_TEXT, shareText );
				startActivity( shareIntent );
				break;
			}

			case R.id.preferences:
				intent = new Intent( this, PodcastPreferences.class );
				startActivity( intent );
				break;

			case R.id.stop:
				if( audioService != null )
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				break;

			case R.id.refresh:
			{
				// Refresh saves the scroll row first, then expands the list again through the
				// manager.
				savePlaylistState();

				expandPlaylist();

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			default:
				handled = false;
		}

		// The base class is consulted only for items not handled here.
		return handled || super.onOptionsItemSelected( item );
	}

	/**
	 * Returns podcast_event.
	 */
	private static String getEventName()
	{
	 	return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu )
	{
		// goto_current_track is visible under the same condition its handler checks: the player is
		// on this list and a track is current.
		MenuItem currentItem = menu.findItem( R.id.goto_current_track );
		if( currentItem != null )
		{
			boolean visible = false;

			if( playlist != null && audioService != null )
			{
				boolean servicePlaylistIsCurrent = playlist.isSameAs( audioService.getPlaylist() );
				int currentTrackIndex = playlist.getCurrentIndex();

				if( servicePlaylistIsCurrent && currentTrackIndex != -1 )
				{
					visible = true;
				}
			}

			currentItem.setVisible( visible );
		}

		return super.onPrepareOptionsMenu( menu );
	}

	/**
	 * Request codes are the PERMISSION_TYPE values. A grant sets the sound for the stored
	 * position, a denial does nothing, and unknown codes go to the base class. The pending request
	 * is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		switch( requestCode )
		{
			case PERMISSION_TYPE_RINGTONE:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingItemPosition, RingtoneManager.TYPE_RINGTONE );
				break;

			case PERMISSION_TYPE_NOTIFICATION:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION );
				break;

			case PERMISSION_TYPE_ALARM:
				if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED )
					setAsSound( pendingItemPosition, RingtoneManager.TYPE_ALARM );
				break;

			default:
				super.onRequestPermissionsResult( requestCode, permissions, grantResults );
				break;
		}

		pendingPermissionType = -1;
		pendingItemPosition = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable lists are refreshed on return. An EXPANDED status expands the list
		// again, and a SAVED status reloads it with a maximum age of 86,400,000 ms (24 hours).
		if( playlistExpandable )
		{
			AdManager.resume();

			PlaylistState status = Podcast38337_PlaylistManager.readStatus( this );
			if( status == PlaylistState.EXPANDED )
			{
				expandPlaylist();
				return;
			}

			if( status == PlaylistState.SAVED )
				loadPlaylist( 86400000L );
		}
	}

	@Override
	public void onItemClick( int position )
	{
		// Negative positions are ignored.
		if( position < 0)
			return;

		Intent intent = new Intent( this, Podcast38337_Episode.class );
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.putExtra( "TRACK_INDEX", position );

		// The episode screen gets the list through the playlist manager. The intent is opened
		// through AdManager.showInterstitial with a StartActivityAction.
		Podcast38337_PlaylistManager.setCurrentPlaylist(playlist);

		AdManager.showInterstitial(this, new StartActivityAction( this, intent));
	}

	/**
	 * Builds a track's context menu from its cache status and the player's state; every entry uses
	 * the track position as its item id. An invalid position gets no entries.
	 */
	@Override
	public void createContextMenu( ContextMenu menu, int position )
	{
		if( playlist != null && playlist.isValidIndex( position ))
		{
			AudioItem streamItem = playlist.getItem( position );

			if( null != streamItem)
				menu.setHeaderTitle( streamItem.title );
			else
				menu.setHeaderTitle( R.string.audio_context_menu_title );

			if( audioCacheService != null )
			{
				// Remote downloadable tracks not yet saved get download, cancel, stream and
				// transport entries. Local tracks, tracks that cannot be downloaded and saved
				// tracks get the play-file set below. Without a cache service, only share is
				// offered.
				if( streamItem != null && streamItem.isDownloadable() && ! streamItem.isLocal() && ! audioCacheService.isSaved( streamItem.uri ))
				{
					if( cacheMenuEnabled )
					{
						String uri = streamItem.uri;
						CacheItem.CacheStatus status;
						// Downloading is offered unless the track is queued, downloading,
						// downloaded or playing, and download-and-play is also hidden while
						// streaming. Example: a status of STREAMING gives only the download-only
						// entry.
						boolean canDownload = audioCacheService != null && ( status = audioCacheService.getStatus( uri )) != CacheItem.CacheStatus.QUEUED &&
								status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING;

						if( canDownload )
						{
							if( audioCacheService.getStatus( streamItem.uri ) != CacheItem.CacheStatus.STREAMING )
								menu.add( MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play );
							menu.add( MENU_GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download );
						}
					}

					String uri = streamItem.uri;
					boolean canCancel =
							( audioCacheService != null && audioCacheService.getStatus( uri ) == CacheItem.CacheStatus.DOWNLOADING );
					if( canCancel )
						menu.add( MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download );

					uri = streamItem.uri;
					CacheItem.CacheStatus status;
					// Streaming is offered unless the track is already streaming, downloading,
					// downloaded or playing, so a QUEUED track still gets it.
					boolean canPlayStream = audioCacheService != null && ( status = audioCacheService.getStatus( uri )) != CacheItem.CacheStatus.STREAMING &&
							status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED &&
							status != CacheItem.CacheStatus.PLAYING;

					if( canPlayStream )
						menu.add( MENU_GROUP_PLAY_STREAM, position, 0, R.string.audio_context_menu_stream );

					// Pause, stop and rewind use the player's live state, and only for the current
					// track of this list. For other tracks, rewind appears when the cache holds a
					// saved position above 0.
					boolean playingCurrentTrack = audioService != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrent( position );

					if( playingCurrentTrack && audioService.isPlaying())
						menu.add( MENU_GROUP_PLAY_PAUSE, position, 0, R.string.audio_context_menu_pause );

					if( playingCurrentTrack && ( audioService.isPlaying() || audioService.isPaused() ))
					{
						menu.add( MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop );
						if( audioService != null && audioService.getPosition() > 0 )
							menu.add( MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind );
					}
					else if( audioCacheService.getProgress( streamItem.uri ) > 0 )
						menu.add( MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind );
				}
				else
				{
					boolean playingCurrentTrack = audioService != null && playlist.isSameAs( audioService.getPlaylist() ) && playlist.isCurrent( position );
					// This branch reads playbackState as copied onto the playlist by
					// syncPlaylistWithService, not the player's live state.
					AudioService.PlaybackState playbackState = playlist.playbackState;

					if( ! playingCurrentTrack || playbackState != AudioService.PlaybackState.Playing )
						menu.add( MENU_GROUP_PLAY_FILE, position, 0, R.string.audio_context_menu_play );
					if( playingCurrentTrack )
					{
						if( playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing )
							menu.add( MENU_GROUP_PLAY_PAUSE, position, 0, R.string.audio_context_menu_pause );
						if( playbackState != AudioService.PlaybackState.Stopped )
							menu.add( MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop );

						if( audioService != null && audioService.getPosition() > 0 )
							menu.add( MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind );
					}
					else if( audioCacheService.getProgress( streamItem.uri ) > 0 )
						menu.add( MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind );

					// Saved files can be deleted from here.
					if( streamItem != null && audioCacheService.isSaved( streamItem.uri ))
						menu.add( MENU_GROUP_DELETE_DOWNLOADED, position, 0, R.string.audio_context_menu_delete );
				}
			}

			// Share is offered for any valid position, with or without a cache service.
			if( shareEnabled)
				menu.add( MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Builds share text: the title, then artist, album and an abbreviated date in parentheses when
	 * present, then the uri; a missing title leaves just the uri. Example: the title Ep 1, the
	 * artist A, no album and a date give Ep 1 (A, date) uri. The result is wrapped in the
	 * listening-to string.
	 */
	private String describeTrack( AudioItem trackItem )
	{
		String trackInfo = "";

		if( trackItem != null )
		{
			String title = trackItem.title;

			if( title != null && title.length() > 0 )
			{
				boolean validArtist = false;
				boolean validAlbum = false;
				boolean validDate = false;

				String artist = trackItem.artist;
				if( artist != null && artist.length() > 0 )
					validArtist = true;

				String album = trackItem.album;
				if( album != null && album.length() > 0 )
					validAlbum = true;

				String date = trackItem.pubDate;
				if( date != null && date.length() > 0 )
					validDate = true;

				if( validArtist || validAlbum || validDate )
				{
					String moreInfo = title + " (";

					if( validArtist )
					{
						moreInfo += artist;
						if( validAlbum )
						{
							moreInfo += ", ";
							moreInfo += album;
						}

						if( validDate )
						{
							// The date text is parsed, then formatted for the device's locale with
							// abbreviated names.
							Date d = DateParser.parse( date );
							moreInfo += ", ";
							moreInfo += DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
						}
					}
					else if( validAlbum )
					{
						moreInfo += album;

						if( validDate )
						{
							Date d = DateParser.parse( date );

							moreInfo += ", ";
							moreInfo += DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
						}
					}
					else if( validDate )
					{
						Date d = DateParser.parse( date );
						moreInfo += DateUtils.formatDateTime( this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL );
					}

					moreInfo += ")";

					title = moreInfo;
				}

				if( title.length() > 0 )
					title += " ";

				title += trackItem.uri;

				trackInfo += title;
			}
			else
			{
				String uri = trackItem.uri;
				if( uri != null && uri.length() > 0 )
					trackInfo += trackItem.uri;
			}
		}

		return getString( R.string.listening_to, trackInfo );
	}

	/**
	 * Preference file and key where setRepeatMode stores the repeat mode's name.
	 */
	private static final String PREFS_SOUNDBOARD = "com.melrolio.BillyGrahamFreeApp.SoundBoardActivity";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	/**
	 * Context menu group ids that onContextItemSelected switches on; the item id carries the track
	 * position.
	 */
	private static final int MENU_GROUP_RINGTONE = 1;
	private static final int MENU_GROUP_NOTIFICATION = 2;
	private static final int MENU_GROUP_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_PLAY_STREAM = 14;
	private static final int MENU_GROUP_PLAY_FILE = 15;
	private static final int MENU_GROUP_PLAY_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE_DOWNLOADED = 19;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_SHOW_PROGRAM_NOTES = 6;

	/**
	 * Sound request types, also used as request codes for the storage permission and matched in
	 * onRequestPermissionsResult.
	 */
	private static final int PERMISSION_TYPE_RINGTONE = 1;
	private static final int PERMISSION_TYPE_NOTIFICATION = 2;
	private static final int PERMISSION_TYPE_ALARM = 3;

	/**
	 * The SAVE intent names only the file, so the playlist to save is published as the manager's
	 * current playlist before the service starts.
	 */
	private void savePlaylist()
	{
		// Save the new playlist.
		Intent saveIntent = new Intent( "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.action.SAVE", null, this, Podcast38337_PlaylistManager.class);
		saveIntent.putExtra( "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.FILENAME", F_FILENAME );

		Podcast38337_PlaylistManager.setCurrentPlaylist( playlist );

		startService( saveIntent);
	}

	/**
	 * Starts a rebuild from the four resource arrays. A playlist built without fromResources,
	 * carrying the id, shuffle, repeat and episode activity, becomes the manager's current one,
	 * and the array ids and file name go in the intent. The manager saves after expanding, and the
	 * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent( "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38337_PlaylistManager.class);

		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder( this );
		expander.id = "Podcast38337/podcast_playlist_4";
		expander.source = Playlist.PlaylistSource.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.activityClassName = "com.melrolio.BillyGrahamFreeApp.Podcast38337_Episode";

		Podcast38337_PlaylistManager.setCurrentPlaylist( expander.build() );

		expandIntent.putExtra( "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38337_track_files );
		expandIntent.putExtra( "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38337_track_titles );
		expandIntent.putExtra( "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38337_track_descriptions );
		expandIntent.putExtra( "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38337_track_types );
		expandIntent.putExtra( "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.FILENAME", F_FILENAME );
		expandIntent.putExtra( "com.melrolio.BillyGrahamFreeApp.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
		startService( expandIntent);

		showRefreshProgress();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent classes for up navigation come from a string array resource.
		return getResources().getStringArray( R.array.activity_000_classes );
	}

	private void restoreScrollPosition()
	{
		// The row comes from this activity's own preferences, written by savePlaylistState, and
		// defaults to 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if( prefs != null )
		{
			int listIndex = prefs.getInt( "listIndex", 0);
			if( layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	private void savePlaylistState()
	{
		if( layoutManager != null )
		{
			// The first fully visible row is saved; -1, returned when no row is fully visible,
			// becomes 0.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if( index == - 1 )
				index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if( prefs != null )
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if( prefsEditor != null )
				{
					prefsEditor.putInt( "listIndex", index );
					if( playlist != null )
					{
						prefsEditor.putString( "playerState", playlist.playbackState.name() );
						prefsEditor.putInt( "currentTrack", playlist.getCurrentIndex() );
					}

					// commit writes synchronously.
					prefsEditor.commit();
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Each pause records the scroll row, so the next refreshAdapter returns to it.
		savePlaylistState();

		retainingInstance = false;
	}

	@Override
	public void onResume()
	{
		super.onResume();

	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The scroll offset is taken from the live view only
	 * while the info dialog shows; otherwise no offset is written and onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState( Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Saving the pending item lets onCreate restore it.
		if( pendingItem != null )
			outState.putParcelable( "GettingTrackInfo", pendingItem );

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );

		if( showingTrackInfo )
		{
			View scrollView = null;

			if(trackInfoView != null)
				scrollView = trackInfoView.findViewById( R.id.scrollview );

			if(scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt( "TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString( "TrackInfoTitle", trackInfoTitle );
		outState.putString( "TrackInfoAlbum", trackInfoAlbum );
		outState.putString( "TrackInfoArtist", trackInfoArtist );
		outState.putString( "TrackInfoYear", trackInfoYear );
		outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
		outState.putString( "TrackInfoDescription", trackInfoDescription );

		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Reconnects what onStop released. It binds the player with a START intent, starts and binds
	 * the cache service (or reloads the cache files when it is still bound), and registers each
	 * receiver whose field is null.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode( this );

		// The player is only bound here, not started.
		if( ! serviceBound && ! serviceBindRequested )
		{
			serviceBindRequested = true;

			Intent startIntent = new Intent("com.melrolio.BillyGrahamFreeApp.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.melrolio.BillyGrahamFreeApp.extra.PLAYER_TYPE", PLAYER_TYPE_BACKGROUND);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if( ! audioCacheBound && ! audioCacheStarted )
		{
			audioCacheStarted = true;
			Intent startIntent = new Intent( "com.melrolio.BillyGrahamFreeApp.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class );
			startService( startIntent);
			// The cache service is started as well as bound, so unbinding in onStop does not by
			// itself end it.
			bindService( startIntent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
		}
		else if( audioCacheBound && audioCacheService != null )
		{
			// Already bound, so the two cache files are reloaded and merged.
			audioCacheService.loadCache( "audio_cache.dat" );
			audioCacheService.loadAndMerge( "Podcast38337_cache.dat" );
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field to null, so each stop and start pair registers it once.
		if( audioCacheReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.DOWNLOADED" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.STATUS_CHANGE" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.ALREADY_IN_CACHE" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.DELETED" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.LOADED" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.CANCELLED" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.AudioCache.broadcast.ERROR" );
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if( audioCacheReceiver != null )
				localBroadcastManager.registerReceiver( audioCacheReceiver, intentFilter );
		}

		if( audioServiceReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.broadcast.STATE_CHANGED" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.broadcast.NOW_PLAYING_TEXT_CHANGED" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.broadcast.POSITION_CHANGED" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.broadcast.TRACK_CHANGED" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.broadcast.ERROR" );
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if( audioServiceReceiver != null )
				localBroadcastManager.registerReceiver( audioServiceReceiver, intentFilter );
		}

		if( ringtoneReceiver == null )
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.SetRingtoneService.RINGTONE_SET" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.SetRingtoneService.ERROR" );
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if( ringtoneReceiver != null )
				localBroadcastManager.registerReceiver( ringtoneReceiver, intentFilter );
		}

		if( playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.PLAYLIST_LOADED" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.PLAYLIST_SAVED" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
			intentFilter.addAction( "com.melrolio.BillyGrahamFreeApp.Podcast38337.PlaylistManager.broadcast.ERROR" );
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if( playlistReceiver != null )
				localBroadcastManager.registerReceiver( playlistReceiver, intentFilter );
		}
	}

	/**
	 * Saves an expandable list unless the manager is already saving or expanding. It then stops
	 * the sync pass, unbinds both services, asks the cache to save, unregisters all receivers and
	 * drops the cached views.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if( playlistExpandable && ! Podcast38337_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if( cacheSyncTask != null )
		{
			cacheSyncTask.cancel( true );
			cacheSyncTask = null;
		}

		if( serviceBound || serviceBindRequested )
		{
			unbindService( audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		// The adapter loses cache access before the cache service is unbound.
		EpisodeAdapter adapter = (EpisodeAdapter)episodeList.getAdapter();
		if( adapter != null)
			adapter.setCacheApi(null);

		// Called while audioCacheService is still set; it is cleared a few steps below.
		AudioCacheService.requestSave(this, audioCacheService);

		if( audioCacheBound || audioCacheStarted )
		{
			unbindService( audioCacheConnection );
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if( audioCacheReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioCacheReceiver );
			audioCacheReceiver = null;
		}

		if( audioServiceReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( audioServiceReceiver );
			audioServiceReceiver = null;
		}

		if( ringtoneReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( ringtoneReceiver );
			ringtoneReceiver = null;
		}

		if( playlistReceiver != null )
		{
			localBroadcastManager.unregisterReceiver( playlistReceiver );
			playlistReceiver = null;
		}

		titleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Without the menu item, the request is remembered in progressWhenReady for
	 * onCreateOptionsMenu.
	 */
	private void showRefreshProgress()
	{
		if( refreshMenuItem == null)
		{
			progressWhenReady = true;
		}
		else
		{
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, R.layout.refresh_progress );

			progressWhenReady = false;
		}
	}

	private void hideRefreshProgress()
	{
		if( refreshMenuItem != null )
			android.support.v4.view.MenuItemCompat.setActionView( refreshMenuItem, null );

		// Also cancels any deferred request.
		progressWhenReady = false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady( int rgbHex, int color )
	{
		// A value of -1 leaves the previous swatch in place.
		if( rgbHex != -1 )
			toolbarSwatch = rgbHex;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable( this, "material" );
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38337_activity_title);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Background pass over the playlist that reconciles cache entries with files on disk and with
	 * the player. Flags follow file existence, queued downloads restart when online, stale playing
	 * states become STOPPED, and the current track's status follows the player. It returns whether
	 * anything changed, and onPostExecute redraws the list only then.
	 */
	final class CacheSyncTask extends AsyncTask<Void, String, Boolean>
	{
		@Override
		protected Boolean doInBackground( Void... params )
		{
			boolean changed = false;
			// Read once: onStop and onDestroy set the fields to null while this pass runs.
			final AudioCacheService audioCacheService = Podcast38337.this.audioCacheService;
			final AudioService audioService = Podcast38337.this.audioService;

			if( playlist != null && audioCacheService != null)
			{
				int playlistSize;
				boolean online = NetworkUtils.isNetworkAvailable();

				if( audioService != null )
				{
					final boolean sameList = playlist.isSameAs( audioService.getPlaylist());
					// For another list, currentItem is AudioItem.empty(), and the sameList checks
					// below keep it from changing any status.
					AudioItem currentItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
					playlistSize = playlist.size();

					for( int i = 0; i < playlistSize && ! isCancelled(); ++i )
					{
						AudioItem trackItem = playlist.getItem( i );

						if( trackItem != null )
						{
							String uri = trackItem.uri;
							boolean currentIsSame = trackItem.isSameItem( currentItem );

							if( audioCacheService.isCached( uri ) )
							{
								CacheItem item = audioCacheService.getItem( uri );

								// A flagged entry whose file is gone loses its flag. A DOWNLOADED
								// entry gains the flag when its file exists and drops to NONE when
								// it does not. Example: DOWNLOADED with its file deleted becomes
								// NONE.
								if( item.flagged )
								{
									boolean fileExists =
											item.fileName != null && item.fileName.length() > 0 &&
											new File( audioCacheService.getFilePath( uri )).exists();

									if( ! fileExists )
									{
										audioCacheService.setFlag( uri, false );
										changed = true;
									}
								}
								else if( item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean fileExists =
											item.fileName != null && item.fileName.length() > 0 &&
											new File( audioCacheService.getFilePath( uri )).exists();

									if( fileExists )
									{
										audioCacheService.setFlag( uri, true);
									}
									else
									{
										audioCacheService.setStatus( uri, CacheItem.CacheStatus.NONE );
									}

									changed = true;
								}

								CacheItem.CacheStatus status = item.status;

								// Queued downloads restart only while online, and only for tracks
								// that can be downloaded and are not live.
								if( online && status == CacheItem.CacheStatus.QUEUED )
								{
									if( trackItem.isDownloadable() && ! trackItem.streamType.isLive() )
										audioCacheService.download( trackItem.uri, false );
								}
								else if( ( status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING ) && ( ! sameList || ! currentIsSame ))
								{
									audioCacheService.setStatus( uri, CacheItem.CacheStatus.STOPPED );
									changed = true;
								}
							}

							// The current track's status follows the player. When the player is
							// neither playing nor paused, the loop moves on without marking a
							// change.
							if( sameList && currentIsSame )
							{
								if( audioService.isPlaying())
								{
									if( audioService.isStreaming())
										audioCacheService.setStatus( uri, CacheItem.CacheStatus.STREAMING );
									else
										audioCacheService.setStatus( uri, CacheItem.CacheStatus.PLAYING );
								}
								else if( audioService.isPaused())
								{
									audioCacheService.setStatus( uri, CacheItem.CacheStatus.PAUSED );
								}
								else
									continue;

								changed = true;
							}
						}
					}
				}
				else // No audio service.
				{
					// Without a player, only the file checks run, and playing states are left
					// alone.
					playlistSize = playlist.size();

					for( int i = 0; i < playlistSize && ! isCancelled(); ++i )
					{
						AudioItem trackItem = playlist.getItem( i );

						if( trackItem != null )
						{
							String uri = trackItem.uri;

							if( audioCacheService.isCached(uri))
							{

								CacheItem item = audioCacheService.getItem( uri );

								if( item.flagged )
								{
									boolean fileExists =
											item.fileName != null && item.fileName.length() > 0 &&
											new File( audioCacheService.getFilePath( uri )).exists();

									// Flagged with its file present, so nothing changes and
									// changed keeps its value.
									if( fileExists )
										continue;

									audioCacheService.setFlag( uri, false );
								}
								else
								{
									// Unflagged entries other than DOWNLOADED are skipped.
									if( item.status != CacheItem.CacheStatus.DOWNLOADED )
										continue;

									boolean fileExists =
											item.fileName != null && item.fileName.length() > 0 &&
											new File( audioCacheService.getFilePath( uri )).exists();

									if( fileExists )
									{
										audioCacheService.setFlag( uri, true);
									}
									else
									{
										audioCacheService.setStatus( uri, CacheItem.CacheStatus.NONE );
									}
								}

								changed = true;
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute( Boolean changed )
		{
			// A cancelled pass, such as one stopped in onStop, leaves the list as it is.
			if( ! isCancelled() )
			{
				if( changed && episodeList != null )
				{
					RecyclerView.Adapter adapter = episodeList.getAdapter();
					if( adapter != null )
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

}

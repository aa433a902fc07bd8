package com.renvovik.martingarrixnewsong;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import android.content.res.Resources;
import android.graphics.PorterDuff;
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
import android.support.v4.view.MenuItemCompat;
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
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio228463 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.PlaylistItemListener, PlaylistAdapter.PlaylistContextMenuListener {
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. The three
     * set-sound codes below do double duty: they are stored in pendingPermissionType, passed as
     * the request code to requestPermissions, and matched again in onRequestPermissionsResult to
     * choose the RingtoneManager type.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog. They live in a separate
     * number space from the request codes above, so DIALOG_TRACK_INFO sharing the value 2 with
     * REQUEST_SET_NOTIFICATION_SOUND causes no clash.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these groups and
     * the track index as the item id, and onContextItemSelected switches on the group and reads
     * the index back from the id. Groups 11 to 19 are handled there as literal numbers.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Cache file name that cacheConnection compares with the cache service's loadedFilename to
     * decide whether to load it, to queue it behind a save of another file, or to leave the loaded
     * data alone.
     */
    private static final String CACHE_FILENAME = "Audio228463_cache.dat";

    private static boolean sFirstLaunch = true;

    /**
     * Shared by every instance of this activity; isParentReachable asks it whether up-navigation
     * is possible for the "material" style.
     */
    private static AndromoActivity.ParentNavigator sNavigator = new AndromoActivity.ParentNavigator();

    private int toolbarSwatchColor;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Position of this class within R.array.activity_000_classes, resolved once in onCreate, or -1
     * when no entry matches. Share actions pass it to ActivityTitles.get to build fallback text
     * when a track gives none.
     */
    int activityIndex = -1;
    /**
     * The sound-setting request in flight: which REQUEST_SET_* code and which track index. It must
     * survive the write-settings screen and the permission dialog, so it lives in fields; -1 in
     * either means nothing is pending, and every exit path of the permission flow resets both to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private RepeatMode playerType = RepeatMode.STREAM;
    /**
     * One Toast object reused by showToast, so quick taps on the shuffle or repeat buttons replace
     * the message instead of queueing several toasts.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private AudioService audioService;

    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Feature switches checked both when building the context menu and when handling its
     * selections; all four start true. showShareAction decides in onCreateOptionsMenu whether the
     * toolbar share item is pinned or removed.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;

    private Playlist playlist;
    /**
     * True when the playlist comes from the playlist manager (saved JSON or expansion of the
     * resource arrays) rather than being built directly in onCreate. It decides whether onStop
     * saves, onRestart reloads, and onCreate sends a LOAD request; it is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and the player connection start track 0 once both the playlist and the
     * service exist, then clear it again; onCreate clears it on every start.
     */
    private boolean pendingPlaylistRefresh;
    /**
     * Toolbar refresh item, kept so showRefreshAction can put a ProgressBar in it as an action
     * view; null whenever the menu has not been built or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu then
     * shows the spinner. It is saved across recreation so a rotation during expansion keeps the
     * spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the menu; set when the playlist is expandable and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Background pass started each time the cache service connects and cancelled in onStop.
     */
    private PlaylistSyncTask syncTask;
    /**
     * Holds the bindService result for the cache service and is set again on connection; onStop
     * unbinds only when it is true.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioCacheStore cacheTask;

    /**
     * Track-info dialog state. These fields hold the text shown in DIALOG_TRACK_INFO;
     * onSaveInstanceState writes them out and onCreate reads them back so a recreated dialog is
     * filled by onPrepareDialog with the same text and scroll position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs when the activity is being torn
     * down for recreation, and cleared in onPause. The track-info listeners drop their results
     * while it is true, since the saved pendingTrackItem restarts the fetch in the new instance.
     */
    private boolean retainedConfig;
    /**
     * Item whose details DIALOG_GET_TRACK_INFO is fetching. onPrepareDialog reads it to start the
     * fetch; it is saved under "GettingTrackInfo" and cleared on success, failure, cancel and
     * destroy.
     */
    AudioItem pendingTrackItem;
    private View trackInfoView;
    private boolean blinkVisible = false;
    /**
     * Main-thread handler used to defer dialog removal and display out of onPrepareDialog and task
     * callbacks.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    ArtworkLoadTask trackInfoTask;
    /**
     * Uri of the live stream whose last info lookup gave a bad response. isTrackChanged compares
     * against it so the same stream is shown with empty details instead of being queried again; it
     * is saved across recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Last text put in the track title view, stored even when the view is missing, and saved
     * across recreation so onCreate can restore it.
     */
    private String statusText;

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Called with the toolbar palette colours. A primary of -1 means no swatch, so the controls
     * bar keeps its background; the accent goes to applyTheme, where -1 likewise means the colour
     * is resolved from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primary, int accent) {
        if (primary != -1) {
            toolbarSwatchColor = primary;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyTheme(accent);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio228463_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up-navigation is offered only when the shared navigator finds a parent for this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return sNavigator.canNavigateUp(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the screen in a fixed order: inflate the controls stub and wire the buttons, create
     * the list, resolve activityIndex, restore saved state, then choose where the playlist comes
     * from. The services are not bound yet, so any playlist built here is handed to the audio
     * service later in onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio228463_activity_title);
        // The music_controls id names a ViewStub in the main layout. With
        // setInflatedId(View.NO_ID) the inflated root keeps whatever id its own layout gives it,
        // and the stub is hidden when inflation yields nothing.
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields and reused by updateControls; the null checks let a layout
        // without some of these controls still start, with those buttons simply unwired.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // Fixed size lets the RecyclerView skip relayout of itself when adapter contents change,
        // which happens on every playback state broadcast.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Matches the full class name against the package name plus each array entry. For example,
        // with entries {"Home", "Audio228463"} the second comparison succeeds and activityIndex
        // becomes 1; with no match it stays -1.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String currentClassName = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            int match = -1;
            for (int i = 0, count = activityClasses.length; i < count; ++i) {
                if (currentClassName.equals(packagePrefix + activityClasses[i])) { match = i; break; }
            }
            activityIndex = match;
        }

        boolean gettingTrackInfo = false;
        // Keys read here must match those written in onSaveInstanceState exactly.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingTrackItem means a details fetch was running when the activity was
            // destroyed; gettingTrackInfo then forces the cached playlist to be reloaded below, as
            // the existing comment there describes.
            if (pendingTrackItem != null) gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the last status text back into the title view so the bar does not go blank
            // after rotation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        pendingPlaylistRefresh = false;
        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast will deliver the playlist. On a first start the expandable flags come from
        // Playlist.isExpandable; after recreation the restored values are kept. The spinner is
        // shown only while expanding, not while loading.
        boolean playlistExpanding = Audio228463_PlaylistManager.isLoadingOrExpanding(this);
        if (playlistExpanding) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio228463_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // Otherwise the expandable case asks the manager to load saved JSON and the answer
            // arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, while the
            // non-expandable case builds the playlist right here.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A cached playlist is accepted if under 24 hours old. When track info is being
                // restored, maxAge 0 forces a reload.
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                if (showingTrackInfo || gettingTrackInfo) maxAgeMillisecs = 0;
                loadPlaylist(maxAgeMillisecs);
            } else {
                // The four resource arrays are parallel: entry i of files, titles, descriptions
                // and types describes track i, so they must keep equal length and order. Modes
                // come from shared preferences so the list starts in the last chosen shuffle and
                // repeat state.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.name = "Audio228463/playlist_710557_679314_228463";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                String[] trackFiles = resources.getStringArray(R.array.Audio228463_track_files);
                String[] trackTitles = resources.getStringArray(R.array.Audio228463_track_titles);
                String[] trackDescriptions = resources.getStringArray(R.array.Audio228463_track_descriptions);
                String[] trackTypes = resources.getStringArray(R.array.Audio228463_track_types);
                builder.setTracks(trackFiles, trackTitles, trackDescriptions, trackTypes);
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The adapter is created now with the freshly built playlist; the player
                // connection later swaps in the service's copy if it matches.
                playlist = builder.build();
                refreshList();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing, even when
        // nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);


        AdManager.setup(this, contentAdLayout);

        // Remember the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyTheme resolve the accent from the toolbar theme until onToolbarSwatchReady
        // supplies a palette colour.
        applyTheme(-1);
    }

    /**
     * Return from the system write-settings screen. If the permission is now held, the flow moves
     * on to the storage permission step with the saved type and track; if not, the pending request
     * is dropped. Both pending values must be set, since a -1 in either means the request was
     * already cancelled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The item id carries the track index, and the group chooses the action. Items with id -1 and
     * unknown groups go to the superclass. For example, choosing "Ringtone" on row 4 arrives as
     * group 1, id 4, and starts the permission chain for track 4. Each known group reports handled
     * even when its feature is off or the playlist is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                // Sound groups need two grants: write settings first, then storage. Example:
                // canWriteSettings false gives requestWriteSettingsPermission(1, 4), the settings
                // screen, onActivityResult, requestStoragePermission(1, 4) and finally
                // setAsSound(4, TYPE_RINGTONE).
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_RINGTONE, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                case MENU_GROUP_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, trackIndex);
                        }
                    }
                    handled = true;
                    break;
                // Share text comes from buildItemTitle; when it is empty the activity title is
                // used instead. A missing playlist or item shows an error toast and no share
                // sheet.
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String shareText = buildItemTitle(audioItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(
                                        R.string.listening_to, ActivityTitles.get(this, activityIndex));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                // Starts the details fetch: the item is remembered and the progress dialog's
                // onPrepareDialog picks it up and launches the right task.
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    handled = true;
                    break;
                // Downloads the track into the cache with the third startDownload argument true,
                // the same value sent as the AUTOPLAY extra. Through the bound cache service the
                // call is direct; when not bound, a DOWNLOAD intent starts the service instead.
                // Live streams and items that are not downloadable are skipped.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent(
                                    "com.renvovik.martingarrixnewsong.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renvovik.martingarrixnewsong.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same download path as group 11 but with the autoplay value false in both the
                // direct call and the intent extra.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent(
                                    "com.renvovik.martingarrixnewsong.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renvovik.martingarrixnewsong.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancels a download, which needs the bound cache service to read the status;
                // nothing is sent when it is not bound or the uri is empty.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (audioCacheService.cache != null && uri != null && uri.length() > 0) {
                                CacheItem.CacheStatus status = audioCacheService.cache.getStatus(uri);
                                // The cancel intent is sent only while the item is downloading.
                                if (status == CacheItem.CacheStatus.DOWNLOADING) {
                                    Intent intent = new Intent(
                                        "com.renvovik.martingarrixnewsong.FileDownloader.action.CANCEL",
                                        null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI", uri);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Groups 14 and 15 both make the chosen row the current track and start it through
                // playTrack.
                case 14:
                    playTrack(trackIndex);
                    handled = true;
                    break;
                case 15:
                    playTrack(trackIndex);
                    handled = true;
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so a menu on another row does nothing. Start position 0
                // and auto-resume off keep the service from resuming old progress afterwards.
                case 16:
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                    }
                    handled = true;
                    break;
                // Resets saved progress for the row to 0. For the current track of the playing
                // playlist it also seeks the player to 0; for other rows only the cache service's
                // record is reset, which needs that service bound. The list is redrawn only when
                // something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean progressReset;
                        if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startPosition = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            progressReset = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            progressReset = true;
                        } else {
                            progressReset = false;
                        }
                        if (progressReset) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached copy, directly through the bound cache service or with a
                // DELETE intent when not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                    "com.renvovik.martingarrixnewsong.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renvovik.martingarrixnewsong.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Builds the toolbar menu. Share is pinned with an icon or removed; refresh is kept and
     * remembered only when needRefreshAction holds. A spinner requested before the menu existed is
     * shown now, which is why showRefreshAction needs refreshMenuItem set first.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean added = false;
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, added);
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView so
     * onPrepareDialog can fill it each time it is shown; both OK and cancel clear showingTrackInfo
     * so the dialog is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            // Indeterminate because the tasks report no progress. Cancelling stops the task and
            // removes the dialog, so the next showDialog builds a fresh one through onCreateDialog
            // and onPrepareDialog starts a new fetch.
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));


                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Stops any details fetch and drops references; service unbinding and receiver removal already
     * happened in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles toolbar items. Shuffle items return false so the superclass also sees them; repeat
     * items count as handled only when a playlist exists; anything unhandled falls through to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                handled = true;
                String shareText = "";
                // While the service is active the share text is the now-playing text, skipped when
                // it is the no_track placeholder, then a space and the item uri when shareable.
                // For title T and shareable uri U the result is listening_to formatted with T, a
                // space, then U.
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (shareText.length() > 0) shareText += " ";
                        shareText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without an active service the list's current item is used, but only when a
                    // current index exists.
                    AudioItem audioItem = playlist.getCurrentItem();
                    shareText = buildItemTitle(audioItem);
                }
                // Falls back to the activity title so the share sheet never gets empty text.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ActivityTitles.get(this, activityIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Stores list position and player state before asking the manager to rebuild the
            // playlist from the resource arrays; the spinner appears until PLAYLIST_EXPANDED or an
            // expansion error arrives.
            case R.id.refresh:
                handled = true;
                savePlaylistState();
                expandPlaylist();
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.Shuffle.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.Shuffle.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                handled = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Always answers with a toast that there is no current track; it does not scroll the
            // list.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Persists list position and player state at every pause. retainedConfig is cleared here
     * because onRetainCustomNonConfigurationInstance only runs after onPause, so a later
     * recreation sets it again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedConfig = false;
    }

    /**
     * Fills a dialog just before it is shown. For the info dialog each of artist, album, year,
     * status and description is shown with its heading and divider line when its text is non-empty
     * and hidden otherwise; the title falls back to track_has_no_title.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleView.setText(trackInfoTitle);
                    } else {
                        titleView.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Posting defers the scroll until the ScrollView has laid out its new
                        // text; a scroll set before layout would be lost.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                               public void run() {
                                   scrollView.scrollTo(0, trackInfoScrollY);
                               }
                           });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else
        if (id == DIALOG_GET_TRACK_INFO) {
            // The fetch starts here each time the progress dialog is prepared. Task results can
            // arrive after the activity is being rebuilt, so each listener checks retainedConfig
            // first.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams are queried through TrackInfoTask unless this uri was the last bad
                // one, in which case the dialog shows the item with Track.empty() and no listener
                // statistics.
                if (audioItem.type.isLiveStream()) {
                    if (isTrackChanged(audioItem.uri)) {
                        ArtworkLoadTask.Listener listener = new ArtworkLoadTask.Listener() {
                            @Override
                            public void onPrepared(Track currentTrack) {
                                if (!retainedConfig) {
                                    showTrackInfo(audioItem, currentTrack);
                                }
                            }

                            @Override
                            public void onBadResponse(String response) {
                                if (!retainedConfig) {
                                    pendingTrackItem = null;
                                    trackInfoTask = null;
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    // Remembers the failed stream so the next request for it skips
                                    // the query and shows empty details instead.
                                    lastBadHtml = audioItem.uri;
                                    Toast.makeText(Audio228463.this,
                                        R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                                }
                            }
                        };
                        TrackInfoTask task = new TrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    } else {
                        showTrackInfo(audioItem, Track.empty());
                    }
                } else {
                    ArtworkLoadTask.Listener listener = new ArtworkLoadTask.Listener() {
                        @Override
                        public void onPrepared(Track track) {
                            if (!retainedConfig) {
                                showTrackInfo(audioItem, track);
                            }
                        }

                        @Override
                        public void onBadResponse(String response) {
                            if (!retainedConfig) {
                                pendingTrackItem = null;
                                trackInfoTask = null;
                                removeDialog(DIALOG_GET_TRACK_INFO);
                                Toast.makeText(Audio228463.this,
                                    R.string.error_could_not_get_track_info, Toast.LENGTH_LONG).show();
                            }
                        }
                    };
                    // Assets are opened by path within the APK. With audioFolder "music" and uri
                    // "song.mp3" the path becomes "music/song.mp3"; a null or empty folder leaves
                    // the uri unchanged.
                    if (audioItem.isAsset()) {
                        final AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String trackFilename = audioItem.uri;
                            // Restored after a rotation, this runs before an expandable
                            // playlist has loaded again; the manager still holds the last one.
                            Playlist folderPlaylist = playlist != null ? playlist : Audio228463_PlaylistManager.getCurrentPlaylist();
                            String audioFolder = folderPlaylist != null ? folderPlaylist.audioFolder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                trackFilename = audioFolder + "/" + trackFilename;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackFilename);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_TRACK_INFO);
                                    Toast.makeText(Audio228463.this,
                                        R.string.error_could_not_get_track_info,
                                        Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    } else {
                        // Any other non-live item is read from its uri by StreamTrackInfoTask.
                        StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(audioItem.uri);
                    }
                }
            } else {
                // With no item to fetch, the dialog is removed right after it appears and an error
                // toast explains why.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GET_TRACK_INFO);
                        Toast.makeText(Audio228463.this,
                            R.string.error_could_not_get_track_info,
                            Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Ticks the submenu entries that match the stored modes, read from preferences rather than
     * from the playlist so the menu agrees with the indicator buttons; an unexpected repeat value
     * ticks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                Playlist.Shuffle shuffle = getShuffleMode();
                if (shuffle == Playlist.Shuffle.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = null;
                Playlist.Repeat repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                    case ONE_TRACK:
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    case ALL_TRACKS:
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    default:
                        item = subMenu.findItem(R.id.repeat_mode_off);
                        break;
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Final step of the sound permission chain. Only the first grant result is checked, and the
     * stored track is used because the request code carries only the sound type. Pending values
     * are cleared for every request code, including those passed on to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String permissions[], int[] grantResults) {
        boolean isGranted = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        switch (requestCode) {
            case REQUEST_SET_RINGTONE:
                if (isGranted) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (isGranted) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (isGranted) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Runs when the activity returns after onStop. For an expandable playlist ads are reset and
     * the playlist is refreshed according to the manager: an EXPANDED status triggers a new
     * expansion, SAVED triggers a load accepting data up to one day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistManagerStatus status = Audio228463_PlaylistManager.getStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the instance as being retained across a configuration change so pending track-info
     * callbacks drop their results; the new instance restarts them from the saved
     * pendingTrackItem.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys written here are read back in onCreate and must stay identical. The scroll position is
     * captured only while the info dialog is showing, so a closed dialog reopens at the top.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers that drive the controls. Every step is
     * guarded by a flag or a null check so a repeated onStart does not bind or register twice, and
     * onStop undoes each of them. The seek bar is refreshed now, but until the player connection
     * arrives audioService may be null and it stays disabled.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getMode(this);
        // bindRequested stops a second bind before the first connection arrives. onStop lets go
        // of a bind that is still pending as well as one that completed, and clears both flags.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.renvovik.martingarrixnewsong.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.renvovik.martingarrixnewsong.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The flag holds bindService's return value, so it is true once binding was accepted,
        // before cacheConnection runs.
        if (!cacheServiceBound) {
            cacheServiceBound = bindService(new Intent("com.renvovik.martingarrixnewsong.AudioCache.action.START",
                null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The player service reports state, position, now-playing text, track changes and errors
        // through these broadcasts, all handled in AudioServiceReceiver.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvovik.martingarrixnewsong.broadcast.STATE_CHANGED");
            filter.addAction("com.renvovik.martingarrixnewsong.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renvovik.martingarrixnewsong.broadcast.POSITION_CHANGED");

            filter.addAction("com.renvovik.martingarrixnewsong.broadcast.TRACK_CHANGED");
            filter.addAction("com.renvovik.martingarrixnewsong.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renvovik.martingarrixnewsong.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renvovik.martingarrixnewsong.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            registerReceiver(setRingtoneReceiver, filter);
        }
        // The playlist manager answers LOAD, SAVE and EXPAND requests with these broadcasts.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            registerReceiver(playlistManagerReceiver, filter);
        }
        updateSeekBar();
    }

    /**
     * Undoes onStart. An expandable playlist is saved unless the manager is already saving or
     * expanding. The sync task is cancelled before the cache service it reads is unbound. Clearing
     * trackTitleView makes updateSeekBar fetch the now-playing text again after the next start.
     * audioService itself is kept until onDestroy.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio228463_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // A pending bind must also be released; unbinding only after the connection arrived would
        // leave an early bind in place.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Transport buttons. Play hands the displayed playlist to the service and starts at its
     * current index, or 0 without a playlist. Previous and next go to the service only when it
     * holds this playlist; otherwise they just move the local selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int vId = v.getId();
            if (vId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renvovik.martingarrixnewsong.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.renvovik.martingarrixnewsong.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (vId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
                }
            } else if (vId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
                }
            } else if (vId == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (vId == R.id.indicator_shuffle) {
                Playlist.Shuffle shuffle = getShuffleMode();
                if (shuffle == Playlist.Shuffle.SEQUENTIAL) {
                    setShuffleMode(Playlist.Shuffle.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.Shuffle.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (vId == R.id.indicator_repeat) {
                Playlist.Repeat repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.Repeat.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.Repeat.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.Repeat.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * statusText is updated even when the view is missing so the text can still be saved and
     * restored.
     */
    private void setTrackTitleText(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Time views are looked up lazily and cached; onStop does not clear these, unlike
     * trackTitleView and seekBar.
     */
    private void setCurrentTimeText(String elapsedTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(elapsedTime);
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Reads the mode from the shared preferences file that setShuffleMode writes, defaulting to
     * SEQUENTIAL. valueOf never returns null and throws on unknown names, so the fallback chain
     * below runs only when no preferences object is returned.
     */
    private Playlist.Shuffle getShuffleMode() {
        Playlist.Shuffle shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.renvovik.martingarrixnewsong.AudioActivity",
            MODE_PRIVATE);
        if (prefs != null) {
            String shuffleModeString = prefs.getString(
                "PLAYLIST_MODE", Playlist.Shuffle.SEQUENTIAL.name());
            shuffleMode = Playlist.Shuffle.valueOf(shuffleModeString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.Shuffle.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Applies a mode to the displayed playlist, the service's playlist, the indicator and the
     * stored preference. Switching to SHUFFLE reshuffles the local list, and the service reuses
     * that order when the lengths agree or it has no items yet. For example, local order [2, 0, 1]
     * is copied to a three-item service list, while a four-item service list shuffles itself.
     */
    private void setShuffleMode(Playlist.Shuffle mode, String display) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.Shuffle.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.Shuffle.SHUFFLE) {
                boolean shuffled = false;
                if (playlist != null && playlist.shuffleOrder != null
                    && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    // Reuse the shuffle order of the displayed playlist.
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    shuffled = true;
                }
                if (!shuffled) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
            "com.renvovik.martingarrixnewsong.AudioActivity",
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode called right afterwards by the
                // menu or a receiver sees the new value.
                editor.commit();
            }
        }
        if (display != null && display.length() > 0) {
            showToast(display);
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the accent colour; every other mode
     * restores the plain shuffle drawable tinted with the dimmed icon colour.
     */
    private void updateShuffleIndicator(Playlist.Shuffle mode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same scheme as getShuffleMode with default OFF: the fallback chain runs only without a
     * preferences object, and a stored name that is not a Repeat value throws.
     */
    private Playlist.Repeat getRepeatMode() {
        Playlist.Repeat repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(
            "com.renvovik.martingarrixnewsong.AudioActivity",
            MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeString = prefs.getString(
                "REPEAT_MODE", Playlist.Repeat.OFF.name());
            repeatMode = Playlist.Repeat.valueOf(repeatModeString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.Repeat.OFF;
                }
            }
        }
        return repeatMode;
    }

    /**
     * Repeat needs no reordering, so the mode is set on the service and the local playlist, then
     * stored and shown.
     */
    private void setRepeatMode(Playlist.Repeat mode, String display) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(
            "com.renvovik.martingarrixnewsong.AudioActivity",
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (display != null && display.length() > 0) {
            showToast(display);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; ONE_TRACK and ALL_TRACKS are tinted with the
     * accent colour, OFF and unknown values with the dimmed icon colour.
     */
    private void updateRepeatIndicator(Playlist.Repeat mode) {
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            switch (mode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Enables and fills the seek bar only while the service holds this playlist; otherwise it
     * stays disabled. Maximum is the track duration, and a position or duration of -1 shows as
     * "0:00". While playing, progressUpdater is posted to tick every second. The title is taken
     * from the service only when trackTitleView was cleared, which onStop and playTrack do.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean isActive = audioService.isActive();
                if (isActive) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int seekPos = audioService.getCurrentPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormatter.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                   if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek, and only when the service holds this playlist;
                // programmatic setProgress calls from the updater and receivers arrive with
                // fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updateControls(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Builds share text. For title "Song", artist "Ann", no album and year "1999" the inner text
     * is "Song (Ann, 1999)", followed by a space and the uri when it is shareable. Without a title
     * the uri alone is used, and with neither an empty string. The result is always wrapped in the
     * listening_to string.
     */
    private String buildItemTitle(AudioItem item) {
        String itemTitle = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            itemTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasYear = (year != null && year.length() > 0);
            if (hasArtist || hasAlbum || hasYear) {
                itemTitle += " (";
                if (hasArtist) {
                    itemTitle += artist;
                    if (hasAlbum) {
                        itemTitle += ", " + album;
                    }
                    if (hasYear) {
                        itemTitle += ", " + year;
                    }
                } else if (hasAlbum) {
                    itemTitle += album;
                    if (hasYear) {
                        itemTitle += ", " + year;
                    }
                } else if (hasYear) {
                    itemTitle += year;
                }
                itemTitle += ")";
            }
            if (item.hasShareableUri()) {
                if (itemTitle.length() > 0) itemTitle += " ";
                itemTitle += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            itemTitle = item.uri;
        }
        return getString(R.string.listening_to, itemTitle);
    }

    /**
     * Tints the controls. An accent of -1 resolves the toolbar theme's foreground colour, and when
     * that theme is missing the previous accentColor stays. The icon colour is a dimmed accent
     * used for the shuffle and repeat indicators, which the update*Indicator methods later tint
     * with the full accent while a mode is active.
     */
    private void applyTheme(int accentColor) {

        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.accentColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemeContext(this, toolbarTheme));
            }
        } else {
            this.accentColor = accentColor;
        }
        int baseIconColor = this.accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            baseIconColor = ThemeUtils.getDimmedColor(ThemeUtils.getThemeContext(this, toolbarTheme), this.accentColor);
        }
        this.iconColor = baseIconColor;
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(this.accentColor);
        }
    }

    /**
     * Convenience form that treats a missing service as not playing.
     */
    void updateControls() {
        updateControls(audioService != null && audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible when both exist: pause while the service is playing
     * this playlist, play otherwise, including while another playlist plays.
     */
    private void updateControls(boolean playing) {
        boolean playingPlaylist = (playing && isServicePlayingPlaylist());
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the
     * position saved by savePlaylistState. A pending refresh starts track 0 when the service is
     * stopped, or paused on a different playlist; a service paused on this playlist is left alone.
     */
    void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingPlaylistRefresh && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                } else if (audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
                pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, 0 when none is, plus the playlist's player state and
     * current index. getPreferences is this activity's own file, separate from the shared file
     * that holds the shuffle and repeat modes.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds a playlist matching the displayed one, whether or not it is
     * playing; most controls and receivers gate on this.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()));
    }

    /**
     * Treated as a phone unless the telephony service reports PHONE_TYPE_NONE; without a
     * TelephonyManager it is also a phone. This hides the ringtone menu entry and blocks setting
     * ringtones on such devices.
     */
    private boolean isPhoneDevice() {
        boolean result = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * Puts a spinner in the refresh item. Before onCreateOptionsMenu has run there is no item, so
     * the request is recorded in startProgressWhenReady and carried out when the menu is built.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Removes the spinner and clears any recorded request, so a later menu rebuild does not
     * restart it.
     */
    void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Empty text shows nothing; the shared Toast is created on first use and its text replaced
     * afterwards.
     */
    private void showToast(String display) {
        if (display != null && display.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(display);
                toast.show();
            }
        }
    }

    /**
     * True only for a non-null uri that differs from the last bad response; a null uri counts as
     * unchanged, which makes onPrepareDialog show empty details.
     */
    private boolean isTrackChanged(String trackInfoUrl) {
        return (trackInfoUrl != null && !trackInfoUrl.equals(lastBadHtml));
    }

    /**
     * Checks the cache path the service reports for the uri; without the bound cache service or
     * with an empty uri the answer is false.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * May be called from a task listener, so only the fields are cleared at once and the dialog
     * swap is posted to the main thread. The scroll position is reset so new details open at the
     * top.
     */
    void showTrackInfo(final AudioItem audioItem, final Track track) {
        trackInfoTask = null;
        pendingTrackItem = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(DIALOG_GET_TRACK_INFO);
                setTrackInfo(audioItem, track);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Track.empty() is compared by reference. With real data the title gets two line separators
     * and the song title appended, and the status block has five lines: online or offline, current
     * and unique listeners, peak, maximum and bitrate. Artist, album and year are always cleared,
     * so their sections stay hidden.
     */
    private void setTrackInfo(AudioItem audioItem, Track track) {
        if (track != null && track != Track.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (track.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + track.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            trackInfoShoutcast = new StringBuilder()
                .append(track.status != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    track.currentListeners, track.uniqueListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners, track.peakListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners, track.maxListeners))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate, track.bitrate))
                .toString();
        } else {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Needs the time view to restore it; stopping leaves the time visible so a stop never strands
     * it mid-blink.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The running flag stops a second post while the blinker is already scheduled.
     */
    private void startBlinker() {
        if (blinker != null) {
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.task, blinker.delayMillis);
                blinker.running = true;
            }
        }
    }

    // Points the service at the given playlist, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.reset();
                Playlist current = playlist;
                boolean servicePlaylistMatches;
                // Decides whether the service's playlist is the displayed one: the same object, or
                // every listed field equal including the current index.
                if (current == servicePlaylist) {
                    servicePlaylistMatches = true;
                } else if (current != null) {
                    servicePlaylistMatches = EqualsUtil.areEqual(servicePlaylist.ownerClassName, current.ownerClassName)
                        && EqualsUtil.areEqual(servicePlaylist.name, current.name)
                        && EqualsUtil.areEqual(servicePlaylist.updateMode, current.updateMode)
                        && EqualsUtil.areEqual(servicePlaylist.audioFolder, current.audioFolder)
                        && EqualsUtil.areEqual(servicePlaylist.shuffleMode, current.shuffleMode)
                        && EqualsUtil.areEqual(servicePlaylist.source, current.source)
                        && EqualsUtil.areEqual(servicePlaylist.repeatMode, current.repeatMode)
                        && EqualsUtil.areEqual(servicePlaylist.version, current.version)
                        && EqualsUtil.areEqual(servicePlaylist.items, current.items)
                        && EqualsUtil.areEqual(servicePlaylist.shuffleOrder, current.shuffleOrder)
                        && servicePlaylist.getCurrentIndex() == current.getCurrentIndex();
                } else {
                    servicePlaylistMatches = false;
                }
                // When they differ, the service's list must still match the new one, or the
                // service keeps its own playlist untouched.
                if (!servicePlaylistMatches) {
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's current item is found in the new list, first by equals and
                    // then by case-insensitive uri. A service item "Track.MP3" finds "track.mp3"
                    // at index 3, giving newCurPos 3; with no match the index stays -1 and the new
                    // playlist's selection is left as it was.
                    int newCurPos = servicePlaylist.getCurrentIndex();
                    if (newCurPos == -1
                        || !AudioItem.isSameItem(servicePlaylist.getItem(newCurPos), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        newCurPos = -1;
                        if (serviceItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (serviceItem.equals(newPlaylist.items.get(i))) {
                                        newCurPos = i;
                                        break;
                                    }
                                }
                            }
                            if (newCurPos == -1) {
                                String serviceItemUrl = serviceItem.uri;
                                if (newPlaylist.items != null && serviceItemUrl != null) {
                                    int size = newPlaylist.items.size();
                                    for (int i = 0; i < size; i++) {
                                        if (serviceItemUrl.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            newCurPos = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(newCurPos)) {
                        newPlaylist.setCurrentIndex(newCurPos);
                    }
                }
                // The new playlist inherits the service's player state so the list shows play or
                // pause correctly; the state is copied only when the service already had a
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws, and all callers
     * pass one of the three.
     */
    private String getSoundTypeName(int ringtoneType) {
        String typeName = null;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return typeName;
    }

    /**
     * Before API 23 no separate grant exists, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Asks the manager to load the saved JSON file. The answer arrives as PLAYLIST_LOADED, which
     * installs the playlist, or PLAYLIST_NOT_LOADED, which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent(
            "com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.action.LOAD",
            null, this, Audio228463_PlaylistManager.class);
        intent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.FILENAME",
            "Audio228463_playlist.json");
        intent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through
     * setCurrentPlaylist, which must happen before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.action.SAVE",
            null, this, Audio228463_PlaylistManager.class);
        intent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.FILENAME",
            "Audio228463_playlist.json");
        Audio228463_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist that already has the name, update mode, stored
     * shuffle and repeat modes and owner class, then passes the four resource array ids for it to
     * fill in. Saving after expansion is requested, so the PLAYLIST_EXPANDED handler does not save
     * again.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio228463_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.name = "Audio228463/playlist_710557_679314_228463";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio228463_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio228463_track_files);
        intent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio228463_track_titles);
        intent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio228463_track_descriptions);
        intent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio228463_track_types);
        intent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.FILENAME",
            "Audio228463_playlist.json");
        intent.putExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Stores the pending request first because both the rationale dialog and the system dialog
     * finish elsewhere. Without the grant, the rationale dialog or the system request follows,
     * using the permission type as request code; with it, the sound is set at once and the pending
     * values cleared.
     */
    private void requestStoragePermission(int permissionType, final int trackIndex) {
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, permission) !=
            PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // User has agreed to grant the required permission.
                                    ActivityCompat.requestPermissions(Audio228463.this,
                                        new String[] {
                                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType
                                        );
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel
                                    pendingPermissionType = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Cancelled
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    permissionType);
            }
        } else {
            switch (permissionType) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * OK and Cancel both go to okListener, which tells them apart by the which argument;
     * dismissing by back press reaches cancelListener instead. Both paths reset the pending
     * request in the callers.
     */
    private void showConfirmDialog(String message,
        DialogInterface.OnClickListener okListener,
        DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okListener);
        builder.setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Opens this app's own write-settings screen. The answer comes back through onActivityResult
     * with REQUEST_WRITE_SETTINGS, where the stored type and track continue the chain.
     */
    @SuppressLint("InlinedApi")
    private void requestWriteSettingsPermission(int permissionType, final int trackIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.renvovik.martingarrixnewsong"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Cancelled
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Selects the row, then reads the item from the adapter's playlist to confirm the index exists
     * before handing the displayed playlist to the service and starting that index. trackTitleView
     * is cleared so updateSeekBar refreshes the title. Without a bound service the same intent is
     * also used to bind; otherwise the seek bar updates right away. Nothing plays while
     * audioService is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null && adapter.playlist != null) {
            audioItem = adapter.playlist.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renvovik.martingarrixnewsong.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Setting a sound needs mounted external storage and a valid track. Live streams are refused
     * for every type, and ringtones on devices without telephony. Otherwise SetRingtoneService
     * gets the item, the playlist's audio folder and the type.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renvovik.martingarrixnewsong.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.renvovik.martingarrixnewsong.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                        intent.putExtra("com.renvovik.martingarrixnewsong.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                getString(
                    R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ticks the seek bar once a second. It posts itself again only while the service is playing,
     * so pausing or stopping ends the loop; updateSeekBar starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Each run flips the time view between visible and invisible, giving the blinking elapsed time
     * while paused.
     */
    private DelayedBlinker blinker = new DelayedBlinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Negative positions are ignored; a tap plays the tapped row at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry uses the row index as its item id so onContextItemSelected can read the track
     * back. Track info is offered only when the item exists, and the ringtone entry only on
     * telephony devices.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            boolean canSetRingtone = (ringtoneEnabled && isPhoneDevice());
            if (canSetRingtone) {
                contextMenu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(
                    MENU_GROUP_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(
                    MENU_GROUP_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(
                    MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reacts only while the service holds this playlist, so broadcasts about other playlists leave
     * this screen alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        /**
         * State changes update the title, buttons, seek bar and blinker: Preparing shows the new
         * title and zero progress, Stopped resets progress, Playing restarts seek updates, and
         * Paused starts the blinker. The list is redrawn after each state so row indicators
         * follow.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if (isServicePlayingPlaylist()) {
                if ("com.renvovik.martingarrixnewsong.broadcast.STATE_CHANGED".equals(intentAction)) {
                    String stateString = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.STATE");
                    // A missing STATE extra, or one that does not name an AudioService.State, is
                    // ignored.
                    AudioService.State state;
                    try {
                        state = AudioService.State.valueOf(stateString);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getNowPlayingText());
                            }
                            updateControls(true);
                            stopBlinker();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updateControls(false);
                            stopBlinker();

                            // On stop the title is blanked unless it already shows the no_track
                            // placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updateControls(true);
                            stopBlinker();
                            break;
                        case Paused:
                            updateControls(false);
                            startBlinker();
                            break;
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.renvovik.martingarrixnewsong.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.renvovik.martingarrixnewsong.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.renvovik.martingarrixnewsong.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    String trackText = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.NOW_PLAYING_TEXT");
                    // Empty now-playing text shows the no_track placeholder. Non-empty text is
                    // blanked while the service is stopped and the title is not that placeholder,
                    // matching what the Stopped state did.
                    if (trackText == null || trackText.length() == 0) {
                        trackText = getString(R.string.no_track);
                    } else {
                        if (audioService != null &&
                            audioService.getState() == AudioService.State.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackText = "";
                        }
                    }
                    setTrackTitleText(trackText);
                } else if ("com.renvovik.martingarrixnewsong.broadcast.TRACK_CHANGED".equals(intentAction)) {
                } else if ("com.renvovik.martingarrixnewsong.broadcast.ERROR".equals(intentAction)) {
                    String errorMessage = intent.getStringExtra("com.renvovik.martingarrixnewsong.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        // Show the error message as the status text.
                        setTrackTitleText(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() { super(); }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.renvovik.martingarrixnewsong.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.renvovik.martingarrixnewsong.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }
    }

    /**
     * Installs playlists produced by the manager. For LOADED and EXPANDED, playingPlaylist is
     * computed from the old playlist before it is replaced; since && binds tighter than ||, it is
     * false when the service is missing or holds a non-matching playlist, and true when the
     * service has none.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.PLAYLIST_LOADED"
                .equals(intentAction)) {
                // Stored modes override those in the loaded file. The playlist is saved back so
                // the file carries those modes, and the service takes the new object only when it
                // was playing the old one.
                boolean playingPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)) {
                    playingPlaylist = false;
                }
                Playlist.Repeat repeatMode = getRepeatMode();
                Playlist.Shuffle shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio228463_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // A paused service playing this playlist resumes the blinking time display
                    // after the reload.
                    if (audioService != null && isServicePlayingPlaylist()
                        && audioService.getState() == AudioService.State.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                .equals(intentAction)) {
                // No usable saved playlist, so one is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                .equals(intentAction)) {
                boolean playingPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().matches(playlist)) {
                    playingPlaylist = false;
                }
                Playlist.Repeat repeatMode = getRepeatMode();
                Playlist.Shuffle shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio228463_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshAction();
            } else if ("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.PLAYLIST_SAVED"
                .equals(intentAction)) {
            } else if ("com.renvovik.martingarrixnewsong.Audio228463.PlaylistManager.broadcast.ERROR"
                .equals(intentAction)) {
                // valueOf throws for an unknown status name; only ERROR_EXPANDING changes the
                // display, by hiding the spinner.
                String statusName = intent.getStringExtra("com.renvovik.martingarrixnewsong.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles cache records with the displayed playlist off the main thread. The activity field
     * must be set before execute, as cacheConnection does.
     */
    final class PlaylistSyncTask extends AsyncTask {
        Audio228463 activity;

        /**
         * Returns whether any record changed. Cached flags are cleared when storage is missing or
         * the file is gone; queued downloads start when the network is up; PLAYING or STREAMING on
         * anything but the service's current track becomes STOPPED; the current track then gets
         * STREAMING, PLAYING or PAUSED from the service state.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean saveCache = false;
            int playlistSize = 0;
            if (activity.playlist != null && activity.audioCacheService != null) {
                String mediaState = Environment.getExternalStorageState();
                boolean isMounted = Environment.MEDIA_MOUNTED.equals(mediaState) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState);
                boolean isConnected = NetworkUtils.isConnected();
                if (activity.audioService != null) {
                    boolean playlistIsPlaying = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    // When the service plays another playlist, AudioItem.empty() is used;
                    // playlistIsPlaying is false then, so the current-track status updates below
                    // are skipped anyway.
                    if (playlistIsPlaying) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) break;
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String trackUrl = listItem.uri;
                            boolean currentlyPlaying = false;
                            if (audioItem != null &&
                                listItem.uri != null && audioItem.uri != null) {
                                // Uris are normalized and compared ignoring case, so two spellings
                                // of the same address still mark the row as current.
                                String normalizedTrackUrl = AudioItem.normalizeUri(
                                    listItem.uri);
                                String normalizedItemUrl = AudioItem.normalizeUri(
                                    audioItem.uri);
                                if (normalizedTrackUrl.equalsIgnoreCase(normalizedItemUrl)) {
                                    currentlyPlaying = true;
                                }
                            }
                            if (activity.audioCacheService.hasEntry(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                // A read-only mount still counts as mounted, so cached files stay
                                // usable on read-only storage.
                                if (cacheItem.cached && !(isMounted && activity.isCachedFileAvailable(trackUrl))) {
                                    activity.audioCacheService.setCached(trackUrl, false);
                                    saveCache = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                if (isConnected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(listItem.uri, false, false);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistIsPlaying || !currentlyPlaying) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.STOPPED);
                                        saveCache = true;
                                    }
                                }
                            }
                            if (playlistIsPlaying && currentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.STREAMING);
                                        saveCache = true;
                                    } else {
                                        activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.PLAYING);
                                        saveCache = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheStatus.PAUSED);
                                    saveCache = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are checked; statuses are
                    // left as they are.
                    playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize; ++i) {
                        if (isCancelled()) break;
                        AudioItem listItem = activity.playlist.getItem(i);
                        if (listItem != null) {
                            String trackUrl = listItem.uri;
                            if (activity.audioCacheService.hasEntry(trackUrl)
                                && activity.audioCacheService.getItem(trackUrl).cached
                                && !(isMounted && activity.isCachedFileAvailable(trackUrl))) {
                                activity.audioCacheService.setCached(trackUrl, false);
                                saveCache = true;
                            }
                        }
                    }
                }
            }
            return saveCache;
        }

        /**
         * Redraws the list only when records changed and the task was not cancelled; cancelling in
         * onStop therefore leaves the list untouched.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean saveCache = (Boolean) result;
            if (!isCancelled() && saveCache && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {

        }
    }

    /**
     * On connection the service reference is taken from the LocalBinder and controls, seek bar and
     * blinker catch up with its state. A non-empty service playlist that matches the displayed one
     * replaces it, so selection and player state come from the service; an empty or missing one
     * receives the displayed playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.State.Paused) {
                startBlinker();
            }


            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // A refresh request waiting for the service starts the first track now that both
                // exist.
                if (pendingPlaylistRefresh) {
                    playTrack(0);
                    pendingPlaylistRefresh = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService stays set, and onStart binds again once both
        // flags are false.
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Loads this screen's cache file into the service. If nothing is loaded, it loads directly; if
     * another file is loaded, the name is queued as pending and the other file is saved first; if
     * the same file is loaded, the pending name is cleared. A new sync task then reconciles the
     * cache with the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheServiceBound = true;
            if (CACHE_FILENAME.length() > 0) {
                if (audioCacheService.loadedFilename == null ||
                    audioCacheService.loadedFilename.length() == 0) {
                    audioCacheService.loadCache(CACHE_FILENAME);
                } else if (!CACHE_FILENAME.equals(audioCacheService.loadedFilename)) {
                    audioCacheService.pendingLoadFilename = CACHE_FILENAME;

                    audioCacheService.saveCache(audioCacheService.loadedFilename);
                } else {
                    audioCacheService.pendingLoadFilename = "";
                }
            }
            // Each connection starts a fresh task and replaces the syncTask reference that onStop
            // cancels.
            syncTask = new PlaylistSyncTask();
            syncTask.activity = Audio228463.this;
            syncTask.execute();
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheTask = null;
        }
    };

}
